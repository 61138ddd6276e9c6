/*
 * Each start command must carry the parcelled alarm. It stops any sound and vibration already
 * running and starts them again for that alarm. Stopping the service ends both. An intent without
 * an alarm stops the service, and this includes the null intent the system delivers when it
 * restarts a sticky service.
 */
package com.velnenor.sleeppartner.bases;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;

/**
 * Plays the ringing alarm's sound in a loop, and vibrates when the alarm asks for it, until it
 * is stopped.
 */
public class AlarmSoundService extends Service {

    /**
     * With repeat index 0, vibrate waits 500 ms, vibrates 500 ms, and loops from the start until
     * cancel().
     */
    private static final long[] VIBRATE_PATTERN = {500, 500};

    MediaPlayer mMediaPlayer;

    private Vibrator mVibrator;

    @Override
    public void onCreate() {
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Alarm alarm = intent == null ? null : (Alarm) intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
        if (alarm == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Stopping first means a second start while ringing releases the old player instead of
        // leaving it playing.
        stop();
        play(alarm);
        return START_STICKY;
    }

    private void play(Alarm alarm) {
        Log.v("AlarmSoundService.play() " + alarm.id + " alert " + alarm.alert);
        // With no alert URI there is no sound, but vibration below still runs.
        if (alarm.alert != null) {
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(this, alarm.alert);
                // The stream type is set before prepare(), so playback uses the alarm stream and
                // its volume.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (Exception e) {
                Log.v("Cannot play " + alarm.alert + ": " + e);
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        if (alarm.vibrate) {
            mVibrator.vibrate(VIBRATE_PATTERN, 0);
        }
    }

    private void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // cancel() runs whether or not vibration was started.
        mVibrator.cancel();
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound.
        return null;
    }
}
