/*
 * Records app and device events as timestamped use-history rows in the content provider.
 * saveAction hands the action to this IntentService so the insert runs on its worker thread, while
 * saveActionBlocking performs the same insert on the caller's thread. Both paths reach
 * handleIntent, which maps the intent action to a UseHistory type and inserts a row only when a
 * mapping is found. The AppUse constants name the app's own actions recognised alongside the
 * system user-present and power broadcasts.
 */
package com.velnenor.sleeprec.sensor;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.sleeprec.content.UseHistory;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.DebugLog;

import org.joda.time.DateTime;

public class UseHistorySaver extends IntentService {

    public static class AppUse {
        public static final String ACTION_DISMISS_ALRAM = "com.velnenor.sleeprec.sensor.ACTION_DISMISS_ALRAM";

        public static final String ACTION_CANCEL_SNOOZE = "com.velnenor.sleeprec.sensor.ACTION_CANCEL_ALRAM";

        public static final String ACTION_SCREEN_ON = "com.velnenor.sleeprec.sensor.ACTION_SCREEN_ON";

        public static final String ACTION_SCREEN_OFF = "com.velnenor.sleeprec.sensor.ACTION_SCREEN_OFF";

        public static final String ACTION_SNOOZE_ALRAM = "com.velnenor.sleeprec.sensor.ACTION_SNOOZE_ALRAM";

    }

    /**
     * Returns immediately; the row is written later on the service's worker thread.
     */
    public static void saveAction(Context context, String action) {
        Intent intent = new Intent(context, UseHistorySaver.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Runs the provider insert on the calling thread, so callers wait for the write to finish.
     */
    public static void saveActionBlocking(Context context, String action) {
        Intent intent = new Intent(context, UseHistorySaver.class);
        intent.setAction(action);
        handleIntent(context, intent);
    }

    public UseHistorySaver() {
        super("UseHistorySaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent, which is skipped.
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();

        handleIntent(context, intent);

    }

    private static void handleIntent(Context context, Intent intent) {
        DebugLog.d("action:" + intent.getAction());

        // The intent must carry a non-null action, since switching on a null string throws
        // NullPointerException.
        UseHistory history = new UseHistory();

        // The timestamp is taken when the intent is handled, so actions queued through saveAction
        // are stamped when processed, not when sent.
        DateTime now = DateTime.now();
        history.setTimeStamp(now);
        // Map the action to a use history type; unknown actions keep Type.NONE and are not stored
        switch (intent.getAction()) {
        case Intent.ACTION_USER_PRESENT:
            history.setType(UseHistory.Type.ACTION_USER_PRESENT);
            break;
        case Intent.ACTION_POWER_CONNECTED:
            history.setType(UseHistory.Type.ACTION_POWER_CONNECTED);
            break;
        case Intent.ACTION_POWER_DISCONNECTED:
            history.setType(UseHistory.Type.ACTION_POWER_DISCONNECTED);
            break;
        case AppUse.ACTION_DISMISS_ALRAM:
            history.setType(UseHistory.Type.ACTION_DISMISS_ALRAM);
            break;
        case AppUse.ACTION_SNOOZE_ALRAM:
            history.setType(UseHistory.Type.ACTION_SNOOZE_ALARM);
            break;
        case AppUse.ACTION_CANCEL_SNOOZE:
            history.setType(UseHistory.Type.ACTION_CANCEL_SNOOZE);
            break;
        case AppUse.ACTION_SCREEN_ON:
            history.setType(UseHistory.Type.ACTION_SCREEN_ON);
            break;
        case AppUse.ACTION_SCREEN_OFF:
            history.setType(UseHistory.Type.ACTION_SCREEN_OFF);
            break;
        }

        // Actions with no mapping leave the type at NONE and produce no row.
        if (history.getType() != UseHistory.Type.NONE) {
            ContentResolver resolver = context.getContentResolver();
            // One row per recognised action; duplicate actions produce separate rows with their
            // own timestamps.
            resolver.insert(SleeprecContract.UseHistories.CONTENT_URI, history.toContentValues());
        }

    }
}
