package com.ad4screen.sdk.common;

import java.util.Date;

/**
 * The SDK's source of the current time.
 */
public final class Clock {

    private static final Clock INSTANCE = new Clock();

    private Clock() {
    }

    public static Clock getInstance() {
        return INSTANCE;
    }

    /**
     * Each call builds a new Date holding the current time.
     */
    public Date now() {
        return new Date();
    }
}
