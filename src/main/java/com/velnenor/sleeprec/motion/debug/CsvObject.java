package com.velnenor.sleeprec.motion.debug;

/**
 * A generic CSV object.
 * Implementation must provide the {@code toCsvString()} method that returns a CSV string.
 *
 */
public interface CsvObject {

    /**
     * Returns a CSV string.
     *
     * @return The CSV string representing this object.
     */
    String toCsvString();
}
