/*
 * Shows the sleep judge result in a dialog with a sign and a message picked from the judge value.
 * newInstance stores the value in the fragment arguments and onCreateDialog reads it back. It then
 * sets text and background for good, not good, bad or any other value and builds a light-themed
 * AlertDialog with a single done button. When the dialog closes, onDismiss notifies an optional
 * listener set through setOnDismissListener.
 */
package com.velnenor.sleeppartner.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeprec.judge.Judge;

/**
 * DialogFragment that shows the sleep judge result.
 */
public class SleepJudgeDialogFragment extends DialogFragment {

    /**
     * Arguments key for judge type.
     */
    private static final String ARG_JUDGE = "judge";

    /**
     * When the dismiss is called, those listener methods are called.
     */
    public OnDismissListener mListener;

    /**
     * Return new instance of SleepJudgeDialogFragment.
     * 
     * @param judge to show based on.
     * @return instance
     */
    public static SleepJudgeDialogFragment newInstance(final int judge) {
        // Use this factory rather than the constructor so the judge value lands in the arguments
        // bundle.
        final SleepJudgeDialogFragment fragment = new SleepJudgeDialogFragment();
        final Bundle args = new Bundle();
        // The framework keeps arguments when it recreates the fragment, so the judge survives, for
        // example, a rotation.
        args.putInt(ARG_JUDGE, judge);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt returns 0 if the key is absent, and that value goes through the switch like any
        // other.
        final int judge = getArguments().getInt(ARG_JUDGE);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_sleep_judge_dialog, null);

        final String title = getActivity().getString(R.string.sleep_judge_dialog);
        final String neutral = getActivity().getString(R.string.sleep_judge_dialog_done);

        final TextView signTextView = (TextView) view.findViewById(R.id.sleep_judge_dialog_sign_text);
        final TextView messageView = (TextView) view.findViewById(R.id.sleep_judge_dialog_message);

        // Anything but good, not good or bad is shown as not available.
        switch (judge) {
            case Judge.GOOD:
                signTextView.setText(getActivity().getString(
                        R.string.sleep_judge_dialog_sign_text_good));
                signTextView.setBackgroundResource(R.drawable.sheep_w_sign7);
                messageView.setText(getActivity().getString(R.string.sleep_judge_dialog_text_good));
                break;
            case Judge.NOT_GOOD:
                signTextView.setText(getActivity().getString(
                        R.string.sleep_judge_dialog_sign_text_not_good));
                signTextView.setBackgroundResource(R.drawable.sheep_w_sign8);
                messageView.setText(getActivity()
                        .getString(R.string.sleep_judge_dialog_text_not_good));
                break;
            case Judge.BAD:
                signTextView.setText(getActivity().getString(
                        R.string.sleep_judge_dialog_sign_text_bad));
                signTextView.setBackgroundResource(R.drawable.sheep_w_sign9);
                messageView.setText(getActivity().getString(R.string.sleep_judge_dialog_text_bad));
                break;
            default:
                signTextView.setText(
                        getActivity().getString(R.string.sleep_judge_dialog_sign_text_na));
                // The not-available case reuses the good-result background; only its texts differ.
                signTextView.setBackgroundResource(R.drawable.sheep_w_sign7);
                messageView.setText(getActivity().getString(R.string.sleep_judge_dialog_text_na));
                break;
        }

        // With a null click listener the done button just closes the dialog, which then runs
        // onDismiss.
        return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setPositiveButton(neutral, null)
                .setView(view)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is a plain field, not kept in the arguments, so a recreated fragment has
        // none until setOnDismissListener is called again; the null check covers that.
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    /**
     * Set the listener on the OnDismissListener set.
     * 
     * @param listener to be notified when the event happened.
     */
    public void setOnDismissListener(OnDismissListener listener) {
        // Replaces any earlier listener; passing null turns the notification off.
        mListener = listener;
    }

    /**
     * Callback called after on dismiss.
     */
    public interface OnDismissListener {
        /**
         * Called on dismiss.
         */
        void onDismiss();
    }

}
