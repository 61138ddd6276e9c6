package com.velnenor.sleepcare.ttsmanager;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * Speaks a text through the platform's text-to-speech: once its engine is ready, and again on
 * each chooseEngineAndSpeak, telling the listener when it is ready and when a text is spoken.
 */
public class TtsManager implements TextToSpeech.OnInitListener {

    private static final String UTTERANCE_ID = "ttsmanager";

    private final TtsManagerListener mListener;

    private final String mText;

    private TextToSpeech mTts;

    private boolean mReady;

    public TtsManager(Context context, TtsManagerListener listener, String text) {
        mListener = listener;
        mText = text;
        mTts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (mTts == null) {
            return;
        }
        mReady = status == TextToSpeech.SUCCESS;
        mListener.onInitCompleted(mReady);
        if (mReady) {
            mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    mListener.onSpeechCompleted();
                }

                @Override
                public void onError(String utteranceId) {
                }
            });
            chooseEngineAndSpeak(mText);
        }
    }

    /** Speaks in the device's language when the engine has it, else in the engine's own. */
    public void chooseEngineAndSpeak(String text) {
        if (!mReady || mTts == null) {
            return;
        }
        if (mTts.isLanguageAvailable(Locale.getDefault()) >= TextToSpeech.LANG_AVAILABLE) {
            mTts.setLanguage(Locale.getDefault());
        }
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
    }

    public void cancel() {
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
            mTts = null;
            mReady = false;
        }
    }
}
