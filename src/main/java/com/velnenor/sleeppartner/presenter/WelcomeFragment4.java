package com.velnenor.sleeppartner.presenter;

import com.velnenor.sleeppartner.R;

/**
 * Introduction page: the wake-up alarm.
 */
public class WelcomeFragment4 extends WelcomePageFragment {

    public WelcomeFragment4() {
        super(R.layout.welcome_fragment_4);
    }
}
