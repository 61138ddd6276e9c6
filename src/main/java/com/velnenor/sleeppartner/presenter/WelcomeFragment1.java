/*
 * First welcome page: the base fragment inflates welcome_fragment_1 as its view.
 */
package com.velnenor.sleeppartner.presenter;

import com.velnenor.sleeppartner.R;

/**
 * Introduction page: the welcome.
 */
public class WelcomeFragment1 extends WelcomePageFragment {

    public WelcomeFragment1() {
        super(R.layout.welcome_fragment_1);
    }
}
