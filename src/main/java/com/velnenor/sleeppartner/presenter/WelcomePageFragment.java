package com.velnenor.sleeppartner.presenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An introduction page of the welcome pager: a picture, a title and a text, from its layout.
 */
public abstract class WelcomePageFragment extends Fragment {

    private final int mLayoutId;

    protected WelcomePageFragment(int layoutId) {
        mLayoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(mLayoutId, container, false);
    }
}
