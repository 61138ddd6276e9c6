/*
 * Debug fragment that drives a TtsManager from one edit box and three buttons. Each edit stores
 * the typed text in mTtsText. The start button cancels any existing manager and builds a new one
 * with that text, the choose-engine button asks the current manager to speak it, and the stop
 * button cancels it. When speech completes, the fragment requests speech again with the latest
 * text. On destroy, the manager is cancelled and dropped.
 */
package com.velnenor.sleepcare.ttsmanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class TtsDebugActivityFragment extends Fragment implements TtsManagerListener {

    private TtsManager mTtsManager;
    /**
     * Holds the latest text from the edit box and stays null until the user types; it is read at
     * click or callback time, so later edits change what is spoken next.
     */
    private String mTtsText;

    public TtsDebugActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tts_debug, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateViews(view);
    }

    private void updateViews(View view) {
        EditText ttsEdit = (EditText) view.findViewById(R.id.tts_edittext);
        ttsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mTtsText = s.toString();
            }
        });

        Button startTtsButton = (Button) view.findViewById(R.id.tts_start_button);
        startTtsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTtsManager(mTtsText);
            }
        });


        Button chooseEngineAndSpeakButton =
                (Button) view.findViewById(R.id.choose_engine_and_speak_button);
        chooseEngineAndSpeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the start button is pressed, or after onDestroy has cleared the field,
                // there is no manager and the click does nothing.
                if (mTtsManager != null) {
                    mTtsManager.chooseEngineAndSpeak(mTtsText);
                }
            }
        });

        Button stopTtsButton = (Button) view.findViewById(R.id.tts_stop_button);
        stopTtsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTtsManager != null) {
                    mTtsManager.cancel();
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // Cancels before super.onDestroy so no manager is left speaking for a destroyed fragment.
        stopTtsManager();
        super.onDestroy();
    }

    @Override
    public void onInitCompleted(boolean couldInitTts) {

    }

    @Override
    public void onSpeechCompleted() {
        // Passes the current mTtsText, which may differ from the text the manager was constructed
        // with.
        mTtsManager.chooseEngineAndSpeak(mTtsText);
    }

    private void startTtsManager(String text) {
        // Cancels the earlier manager before its reference is overwritten, so no previous instance
        // keeps running unreferenced.
        stopTtsManager();
        mTtsManager = new TtsManager(getActivity().getApplicationContext(), this, text);
    }

    private void stopTtsManager() {
        if (mTtsManager != null) {
            mTtsManager.cancel();
            // Clearing the field makes the button handlers skip their calls until start is pressed
            // again.
            mTtsManager = null;
        }
    }
}
