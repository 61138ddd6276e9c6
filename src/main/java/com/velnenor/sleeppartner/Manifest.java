/*
 * Holds the name string of the app's custom broadcast-receive permission.
 */
package com.velnenor.sleeppartner;

public final class Manifest {
    public final static class permission {
        public static final String RECEIVE_BROADCASTS = "com.velnenor.sleeppartner.xperialabs.permission.RECEIVE_BROADCASTS";
    }
}
