package com.velnenor.sleeppartner.bases;

/**
 * The ringing alarm while the device is unlocked: the full-screen alert in a dialog window.
 */
public class AlarmAlert extends AlarmAlertFullScreen {
}
