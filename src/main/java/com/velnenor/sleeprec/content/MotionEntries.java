package com.velnenor.sleeprec.content;

import java.util.ArrayList;

/**
 * Utility class to hold a collection of
 * {@link com.velnenor.sleeprec.content.MotionEntry} objects.
 */
public class MotionEntries extends ArrayList<MotionEntry> {
}
