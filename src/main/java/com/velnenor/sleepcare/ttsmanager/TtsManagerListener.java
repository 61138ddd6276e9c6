/*
 * Callbacks reporting whether engine initialization succeeded and when speech ends.
 */
package com.velnenor.sleepcare.ttsmanager;

public interface TtsManagerListener {
    void onInitCompleted(boolean couldInitTts);

    void onSpeechCompleted();
}
