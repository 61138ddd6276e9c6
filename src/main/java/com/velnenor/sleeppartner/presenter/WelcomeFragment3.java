package com.velnenor.sleeppartner.presenter;

import com.velnenor.sleeppartner.R;

/**
 * Introduction page: the sleep log.
 */
public class WelcomeFragment3 extends WelcomePageFragment {

    public WelcomeFragment3() {
        super(R.layout.welcome_fragment_3);
    }
}
