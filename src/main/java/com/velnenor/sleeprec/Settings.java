package com.velnenor.sleeprec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton over the default SharedPreferences that notifies listeners when the
 * service-enabled flag changes.
 */
public class Settings {

    private static class Keys {
        public static final String SERVICE_ENABLED = "service_enabled";
    }

    /**
     * The singleton.
     */
    private static volatile Settings sSettings = null;

    /**
     * Preferences.
     */
    private SharedPreferences mPreferences;

    /**
     * Listeners.
     */
    private List<SettingsListener> mListeners = new ArrayList<SettingsListener>();

    /**
     * Change listener.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (Keys.SERVICE_ENABLED.equals(key)) {
                // Re-reads the stored value instead of taking it from the parameter, so it always
                // matches isServiceEnabled().
                boolean enabled = isServiceEnabled();
                dispatchServiceStateChanged(enabled);
            }
        }
    };

    /**
     * Register status.
     */
    private boolean mRegistered = false;

    private Settings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Get singleton instance of Settings.
     *
     * @param context The context, providing the SharedPreferences.
     * @return The Singleton instance of our Settings.
     */
    public static Settings getInstance(Context context) {
        // The first caller's context picks the preferences; contexts passed later are ignored.
        synchronized (Settings.class) {
            if (sSettings == null) {
                sSettings = new Settings(context);
            }
        }
        return sSettings;
    }

    /**
     * Add a SettingsListener.
     *
     * @param l The SettingsListener to add.
     */
    public synchronized void addSettingsListener(SettingsListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
            // The preference listener stays registered only while at least one SettingsListener
            // exists. Adding a duplicate has no effect.
            if (!mRegistered && !mListeners.isEmpty()) {
                mPreferences.registerOnSharedPreferenceChangeListener(mChangeListener);
                mRegistered = true;
            }
        }
    }

    /**
     * Removes a SettingsListener.
     *
     * @param l The SettingsListener to remove.
     */
    public synchronized void removeSettingsListener(SettingsListener l) {
        if (mListeners.contains(l)) {
            mListeners.remove(l);
            // Unregisters when the last listener is removed; removing an unknown listener does
            // nothing.
            if (mRegistered && mListeners.isEmpty()) {
                mPreferences.unregisterOnSharedPreferenceChangeListener(mChangeListener);
                mRegistered = false;
            }
        }
    }

    /**
     * Set if service is enabled or not.
     *
     * @param enabled The enabled status of Service.
     */
    public void setServiceEnabled(boolean enabled) {
        // commit() writes synchronously, and registered listeners are notified of the change.
        mPreferences.edit().putBoolean(Keys.SERVICE_ENABLED, enabled).commit();
    }

    /**
     * Get if service is enabled or not.
     *
     * @return True if enabled.
     */
    public boolean isServiceEnabled() {
        // Returns false when the flag has never been set.
        return mPreferences.getBoolean(Keys.SERVICE_ENABLED, false);
    }

    /**
     * Dispatch service state.
     *
     * @param enabled The status of service.
     */
    private synchronized void dispatchServiceStateChanged(boolean enabled) {
        // Runs under the Settings lock, and listeners are called while that lock is held. The loop
        // walks a copy, so a listener may add or remove listeners from its callback.
        for (SettingsListener l : new ArrayList<SettingsListener>(mListeners)) {
            l.onServiceStateChanged(enabled);
        }
    }

    /**
     * Listener interface.
     */
    public interface SettingsListener {

        /**
         * Service state had change.
         *
         * @param enabled The new state of Service.
         */
        void onServiceStateChanged(boolean enabled);
    }
}
