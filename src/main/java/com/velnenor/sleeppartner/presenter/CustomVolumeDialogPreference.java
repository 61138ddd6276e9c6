/*
 * Preference dialog that sets the alarm or music stream volume with a seek bar while a sample
 * sound loops. The constructor reads the stream type and the sound uri from the CustomVolume
 * attributes and falls back to a packaged resource uri. Each seek bar move writes the system
 * stream volume at once. onDialogClosed restores the volume saved at opening unless OK was
 * pressed, then stops and releases the player. The sample starts only when the seek bar is
 * touched.
 */
package com.velnenor.sleeppartner.presenter;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeprec.util.DebugLog;

import java.io.IOException;

public class CustomVolumeDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * The sound played in the dialog: the uri attribute, or the packaged fallback.
     */
    private Uri mUri;

    /**
     * streamType=alarm, music
     * uri=(local uri)
     * @param context
     * @param attrs
     */
    public CustomVolumeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Positions 0 and 1 of the CustomVolume styleable hold the stream type and the uri.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomVolume);
        String streamType = a.getString(0);
        String uri  = a.getString(1);
        // A TypedArray must be recycled once read; both strings are already copied out.
        a.recycle();

        // A missing or empty uri attribute uses the packaged resource instead.
        if (!TextUtils.isEmpty(uri)) {
            mUri = Uri.parse(uri);
        } else {
            String fileName = "android.resource://" + context.getPackageName() + "/2131231180";
            mUri = Uri.parse(fileName);
        }

        DebugLog.d("streamType=" + streamType);
        DebugLog.d("uri=" + mUri);

        // Calling equals on the constant keeps a null streamType from throwing. "alarm" and
        // "music" map to their streams; anything else, null included, gives Integer.MIN_VALUE.
        if (StreamType.ALARM.equals(streamType)) {
            mStreamType = AudioManager.STREAM_ALARM;
        } else if (StreamType.MUSIC.equals(streamType)) {
            mStreamType = AudioManager.STREAM_MUSIC;
        } else {
            mStreamType = Integer.MIN_VALUE;
        }
    }

    @Override
    protected View onCreateDialogView() {
        DebugLog.d("");

        View view = ((LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_volume_dialog_pref, null);
        SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        // The range runs from 0 to the stream's maximum. setProgress comes before the listener is
        // attached, so opening the dialog writes no volume.
        seekbar.setMax(mAudioManager.getStreamMaxVolume(mStreamType));

        // Kept so that onDialogClosed can put it back on cancel.
        mOriginalVolume = mAudioManager.getStreamVolume(mStreamType);
        seekbar.setProgress(mOriginalVolume);
        seekbar.setOnSeekBarChangeListener(this);

        // play sound
        mMediaPlayer = new MediaPlayer();
        // On error the player is stopped, released and nulled, so the null checks later skip it.
        // Returning true marks the error as handled.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                DebugLog.e("Error occurred while playing audio.");
                mp.stop();
                mp.release();
                mMediaPlayer = null;
                return true;
            }
        });

        try {
            mMediaPlayer.setDataSource(getContext(), mUri);
            mMediaPlayer.setAudioStreamType(mStreamType);
            // Looping keeps the sound going for as long as the user adjusts the bar.
            mMediaPlayer.setLooping(true);
            // prepare is synchronous. Only an IOException is caught; the player is then released
            // and nulled, and the dialog works without sound.
            mMediaPlayer.prepare();
            // Full player volume, so what is heard depends only on the stream volume being set.
            mMediaPlayer.setVolume(1.0f, 1.0f);
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        DebugLog.d("");

        // if canceled, recover original volume
        if (!positiveResult) {
            // Flag 0 restores the volume without showing the system volume panel.
            mAudioManager.setStreamVolume(mStreamType, mOriginalVolume, 0);
        }

        // Null when preparing failed or the error listener already released it.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        super.onDialogClosed(positiveResult);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        DebugLog.d("value=" + progress);
        // Written at once for every change, so the looping sound follows the bar.
        mAudioManager.setStreamVolume(mStreamType, progress, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        DebugLog.d("");
        if (mMediaPlayer != null) {
            // Starts on every touch; calling start on a player that is already playing keeps it
            // playing.
            mMediaPlayer.start();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        DebugLog.d("");
    }

    private AudioManager mAudioManager;

    private int mOriginalVolume;

    private MediaPlayer mMediaPlayer;

    private int mStreamType;

    /**
     * The attribute values matched in the constructor to pick the audio stream.
     */
    public interface StreamType {
        String ALARM = "alarm";
        String MUSIC = "music";
    }
}
