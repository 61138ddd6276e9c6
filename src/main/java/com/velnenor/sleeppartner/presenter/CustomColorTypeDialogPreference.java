/*
 * Preference dialog that picks a blue light filter type on a seek bar from 0 to 10 and previews it
 * as the bar moves. onCreateDialogView loads the stored type into both fields. Each move updates
 * mCurrentType and the preview. onDialogClosed stores the type and asks OverlayService to update
 * only when OK is pressed with a changed value.
 */
package com.velnenor.sleeppartner.presenter;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.view.overlayanime.BlueLightFilter;
import com.velnenor.sleeppartner.service.OverlayService;
import com.velnenor.sleeprec.util.DebugLog;

public class CustomColorTypeDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private Context mContext;
    private int mOriginalType;
    private int mCurrentType;
    private BlueLightFilter mFilter;

    public CustomColorTypeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    @Override
    protected View onCreateDialogView() {
        DebugLog.d("");

        // Both values are reloaded each time the dialog opens, so a canceled edit leaves nothing
        // behind.
        mOriginalType  = SleepPartnerPrefs.getBlueLightFilterType(mContext);
        mCurrentType = mOriginalType;

        View view = ((LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_color_type_dialog_pref, null);
        SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        seekbar.setMax(10);
        // Set before the listener is attached, so opening the dialog triggers no
        // onProgressChanged. updateFilter below shows the starting preview instead.
        seekbar.setProgress(mOriginalType);
        seekbar.setOnSeekBarChangeListener(this);
        // The preview draws on preview_filter inside the dialog.
        mFilter = new BlueLightFilter(view.findViewById(R.id.preview_filter), mContext);

        updateFilter();

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        DebugLog.d("positiveResult=" + positiveResult);

        // When the value is unchanged, the write and the service update are both skipped.
        if (positiveResult && mOriginalType != mCurrentType) {
            DebugLog.d("setBlueLightFilterType=" + mCurrentType);
            SleepPartnerPrefs.setBlueLightFilterType(mContext, mCurrentType);
            OverlayService.updateIfNeeded(mContext);
        }

        super.onDialogClosed(positiveResult);
    }

    private void updateFilter() {
        DebugLog.d("type=" + mCurrentType);

        mFilter.previewOverlayFilter(mCurrentType);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored; any progress change becomes the current type.
        mCurrentType = progress;
        updateFilter();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
