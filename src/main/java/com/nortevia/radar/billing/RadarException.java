package com.nortevia.radar.billing;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class RadarException extends Exception {
    // Parameterless Constructor
    public RadarException() {
    }

    // Constructor that accepts a message
    public RadarException(String message) {
        super(message);
    }
}
