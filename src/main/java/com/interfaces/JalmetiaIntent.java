package com.interfaces;

/**
 * A feature ("intent") with the API version it speaks, as the phone and the device declare them.
 */
public interface JalmetiaIntent {
    String getName();

    String getVersion();
}
