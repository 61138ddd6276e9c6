/*
 * Second welcome page: the base fragment inflates welcome_fragment_2 as its whole view.
 */
package com.velnenor.sleeppartner.presenter;

import com.velnenor.sleeppartner.R;

/**
 * Introduction page: the bedtime support.
 */
public class WelcomeFragment2 extends WelcomePageFragment {

    public WelcomeFragment2() {
        super(R.layout.welcome_fragment_2);
    }
}
