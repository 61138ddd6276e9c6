/*
 * Shows a dialog asking the user to take a questionnaire and passes the answer back to its host
 * activity. onAttach casts the activity to QuestionnaireDialogListener and keeps it.
 * onCreateDialog builds an AlertDialog whose accept and later buttons call that listener with this
 * fragment.
 */
package com.velnenor.sleeppartner.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.velnenor.sleeppartner.R;

/**
 * Dialog fragment asking the user to answer a questionnaire.
 */
public class QuestionnaireDialogFragment extends DialogFragment {

    /**
     * Host activity stored in onAttach; both button handlers call it.
     */
    private QuestionnaireDialogListener mListener;

    /**
     * Interface for click listener.
     */
    public interface QuestionnaireDialogListener {
        /**
         * Called when the user accepts.
         * 
         * @param dialog the dialog that was clicked.
         */
        public void onDialogPositiveClick(DialogFragment dialog);

        /**
         * Called when the user postpones.
         * 
         * @param dialog the dialog that was clicked.
         */
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.questionnaire_dialog, null);

        String title = getActivity().getString(R.string.questionnaire_request);
        String positive = getActivity().getString(R.string.questionnaire_accept);
        // The "later" label goes on the negative button, so postponing reaches
        // onDialogNegativeClick.
        String neutral = getActivity().getString(R.string.questionnaire_later);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveButton(positive,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Passes the fragment, not the DialogInterface, so the host can
                                // tell which dialog fragment answered.
                                mListener.onDialogPositiveClick(QuestionnaireDialogFragment.this);
                            }
                        })
                .setNegativeButton(neutral,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mListener.onDialogNegativeClick(QuestionnaireDialogFragment.this);
                            }
                        }).setView(view).create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, rather than
            // later on a click.
            mListener = (QuestionnaireDialogListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's description so the log names the host that lacks the
            // interface.
            throw new ClassCastException(activity.toString()
                    + " must implement QuestionnaireDialogListener");
        }
    }

}
