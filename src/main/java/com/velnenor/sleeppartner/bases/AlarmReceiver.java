/*
 * Handles this app's alarm broadcasts: cancelling a snooze, and firing an alarm either directly or
 * from the light-sleep notify action. A firing alarm arrives as Parcel bytes in an extra and is
 * rebuilt into an Alarm. It is then ignored if stale, handed to SleeprecService to wait for light
 * sleep if it has a positive window, or shown. Showing it starts the alert service and posts an
 * ongoing notification whose full-screen intent opens an alert activity chosen by lock state.
 */
package com.velnenor.sleeppartner.bases;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.TargetActivity;
import com.velnenor.sleeppartner.Util;
import com.velnenor.sleeppartner.WakeappApplication;
import com.velnenor.sleeppartner.WakeappGAHelper;
import com.velnenor.sleeppartner.sleeplog.SaveLogsAsyncTask;
import com.velnenor.sleeprec.SleeprecService;
import com.velnenor.sleeprec.util.DebugLog;

/**
 * Glue class: connects AlarmAlert IntentReceiver to AlarmAlert activity.
 * Passes through the Alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /** If the alarm is older than STALE_WINDOW, ignore. */
    private final static int STALE_WINDOW = 30 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("onReceive=" + intent.getAction());
        
        // The killed action is accepted without any work, so it does not reach the unknown-intent
        // branch below.
        if ("com.velnenor.sleeppartner.xperialabs.alarm_killed".equals(intent.getAction())) {
            // The alarm has been killed; nothing to do
        	
        } else if ("com.velnenor.sleeppartner.xperialabs.cancel_snooze".equals(intent.getAction())) {
        
        	// Cancelling a snooze saves the logs in the background, tagged with the cancel action
        	// string, then reports the event and stops the recording service.
        	SaveLogsAsyncTask saveLogstask = new SaveLogsAsyncTask(context);
        	saveLogstask.execute("com.velnenor.sleeprec.sensor.ACTION_CANCEL_ALRAM");
        	// The cast requires the application context to be a WakeappApplication; otherwise it
        	// throws ClassCastException.
        	WakeappGAHelper.onCancelSnooze((WakeappApplication)context.getApplicationContext());
        	
        	Util.showNotificationForQuestionnaireIfNeeded(context);
        	SleeprecService.stop(context);
        	
        	Alarms.saveSnoozeAlert(context, -1, -1);
        } else if ("com.velnenor.sleeppartner.xperialabs.ALARM_ALERT".equals(intent.getAction())
        		|| "com.velnenor.sleeprec.intent.action.ACTION_NOTIFY_WHEN_LIGHT_SLEEP".equals(intent.getAction())) {

            Alarm alarm = null;

            // Grab the alarm from the intent; it arrives as marshalled raw bytes
            // and is unmarshalled here.
            final byte[] data;
            // The two actions carry the alarm under different extra keys, but both hold bytes in
            // the Parcel format that Alarm.writeToParcel produces.
            if("com.velnenor.sleeprec.intent.action.ACTION_NOTIFY_WHEN_LIGHT_SLEEP".equals(intent.getAction())) {
            	Log.d("obtain raw_data from SMART-ALARM intent");
                data = intent.getByteArrayExtra(
                		"com.velnenor.sleeprec.intent.extra.raw_data");
            }else{
            	Log.d("obtain raw_data from normal alarm intent");
                data = intent.getByteArrayExtra(
                		"intent.extra.alarm_raw");
            }

            // A missing extra leaves alarm null, which the check below handles.
            if (data != null) {
                Parcel in = Parcel.obtain();
                in.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so the position must
                // be rewound before createFromParcel reads the fields.
                in.setDataPosition(0);
                alarm = Alarm.CREATOR.createFromParcel(in);
                // Recycling returns the Parcel to the pool, so the alarm must already be fully
                // read from it.
                in.recycle();
            }
            
            if (alarm == null) {
            	Log.wtf("Failed to parse the alarm from the intent");
                
                // Make sure we set the next alert if needed.
                Alarms.setNextAlert(context, 0);
                // Returning here means a malformed intent never posts a notification.
                return;
            }

            
            // Disable the snooze alert if this alarm is the snooze.
            Alarms.disableSnoozeAlert(context, alarm.id);
            // Disable this alarm if it does not repeat.
            
            if(!"com.velnenor.sleeprec.intent.action.ACTION_NOTIFY_WHEN_LIGHT_SLEEP".equals(intent.getAction())) {
                Log.v("alarm.window=" + alarm.window);
            	// When the window is positive the alarm is not disabled on the normal action. On
            	// the light-sleep action it is disabled regardless of its window.
            	if(alarm.window<=0){
                    Alarms.disableAlarmIfNotRepeat(context, alarm);
            	}
            } else {
                Alarms.disableAlarmIfNotRepeat(context, alarm);
            }
            final long now = System.currentTimeMillis();
            Log.v("Recevied alarm set for " + Log.formatTime(alarm.time));

            // STALE_WINDOW is 30 min, which is 1,800,000 ms. For an alarm set for 07:00, a
            // broadcast at 07:31 is ignored, while one at 07:29 goes on.
            if (now > alarm.time + STALE_WINDOW) {
            	Log.v("Ignoring stale alarm");
            } else if(!"com.velnenor.sleeprec.intent.action.ACTION_NOTIFY_WHEN_LIGHT_SLEEP".equals(intent.getAction()) && alarm.window>0) {
            	Log.d("============ Start SmartWakeUp. window "+ alarm.window+"[min]  ============");
            	// The alarm is marshalled back into the same byte form this receiver reads. The
            	// window is passed as is and is logged as minutes.
            	Parcel out = Parcel.obtain();
            	alarm.writeToParcel(out, 0);
            	out.setDataPosition(0);
            	SleeprecService.startNotifyOnLightSleep(context, alarm.window, out.marshall());
            	out.recycle();
            }else{
            	// The wake lock is taken before the service and activity start, so the CPU stays
            	// awake for the alert.
            	AlarmAlertWakeLock.acquireCpuWakeLock(context);
            	Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            	// This closes open system dialogs and the notification shade so the alert screen
            	// is not hidden behind them.
            	context.sendBroadcast(closeDialogs);

            	//If the device is locked, use a fullscreen alarm screen
            	//If the device is unlocked, show the regular AlarmAlert activity              
            	Class dst = AlarmAlert.class;
            	{
            		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService (Context. KEYGUARD_SERVICE );
            		// This is true while the keyguard restricts input, that is, while the device
            		// is locked.
            		if(keyguardManager.inKeyguardRestrictedInputMode()){
            			DebugLog.d("inKeyguardRestrictedInputMode()==true -> use AlarmAlertFullScreen");
            			dst = AlarmAlertFullScreen.class;
            		}
            	}

            	Intent newIntent = new Intent("com.velnenor.sleeppartner.xperialabs.ALARM_ALERT");
            	newIntent.putExtra("intent.extra.alarm", alarm);
            	// Setting the package makes the service intent resolve only inside this app; newer
            	// Android releases reject implicit service intents.
            	newIntent.setPackage(context.getPackageName());
            	context.startService(newIntent);

            	// The notification's content intent always opens AlarmAlert, while the full-screen
            	// intent uses dst.
            	Intent intentActivity = new Intent(context, AlarmAlert.class);
            	intentActivity.putExtra("intent.extra.alarm", alarm);
            	// Using alarm.id as the request code with FLAG_UPDATE_CURRENT keeps one
            	// PendingIntent per alarm and component, and replaces its extras with this alarm.
            	PendingIntent p = PendingIntent.getActivity(context, alarm.id, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT);

            	// Use the alarm's label or the default label as the ticker text and main text of the notification.
            	String label = alarm.getLabelOrDefault(context);

            	intentActivity = new Intent(context, dst);
            	intentActivity.putExtra("intent.extra.alarm", alarm);
            	// NEW_TASK is needed to start an activity from a receiver context. NO_USER_ACTION
            	// keeps the launch from counting as a user action.
            	intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            	Notification.Builder builder = new Notification.Builder(context);

            	builder.setSmallIcon(R.drawable.white_icon_01)
            	.setTicker(label)
            	.setWhen(alarm.time)
            	.setContentTitle(label)
            	.setContentText(context.getString(R.string.alarm_notify_text))
            	.setContentIntent(p)
            	.setOngoing(true)
            	.setFullScreenIntent(PendingIntent.getActivity(context, alarm.id, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT), true);
            	Notification n = builder.build();

            	NotificationManager nm = getNotificationManager(context);
            	Log.v("NotificationManager.notify()");
            	// Posting under alarm.id lets a later cancel or notify with the same id replace
            	// this notification.
            	nm.notify(alarm.id, n);
            }
        }else {
        	Log.d("Unknown intent, go to bail...=>" + intent.getAction());
        }
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * This replaces the alarm's notification with a plain one saying the alert was silenced after
     * timeoutMinutes, which opens TargetActivity when tapped.
     */
    private void updateNotification(Context context, Alarm alarm, int timeoutMinutes) {
        NotificationManager nm = getNotificationManager(context);
        if (alarm == null) {
            Log.v("Cannot update notification for killer callback");
        } else {
            // The intent to open the app if the notification is pressed.
            Intent intent = new Intent(context, TargetActivity.class);
            // With flags 0, an existing PendingIntent for the same id and TargetActivity is reused
            // as is.
            PendingIntent p = PendingIntent.getActivity(context,
                    alarm.id, intent, 0);

            // Update the notification to indicate that the alert has been
            // silenced.
            String label = alarm.getLabelOrDefault(context);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.white_icon_01)
                    .setTicker(label)
                    .setWhen(alarm.time)
                    .setContentTitle(label)
                    .setContentText(context.getString(R.string.alarm_alert_alert_silenced,
                            timeoutMinutes))
                    .setContentIntent(p);
            Notification n = builder.build();
            // Cancelling first removes the ongoing alert notification posted under the same id
            // before the silenced one is posted.
            nm.cancel(alarm.id);
            nm.notify(alarm.id, n);
        }
    }
}
