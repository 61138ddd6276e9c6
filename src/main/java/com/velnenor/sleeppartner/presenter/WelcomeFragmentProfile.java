package com.velnenor.sleeppartner.presenter;

import com.velnenor.sleeppartner.R;

/**
 * Introduction page: the sleep and wake-up targets.
 */
public class WelcomeFragmentProfile extends WelcomePageFragment {

    public WelcomeFragmentProfile() {
        super(R.layout.welcome_fragment_profile);
    }
}
