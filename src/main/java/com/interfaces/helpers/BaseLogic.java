package com.interfaces.helpers;

import com.interfaces.JalmetiaIntent;

/**
 * A logic that serves one intent of the device.
 */
public abstract class BaseLogic {
    public abstract JalmetiaIntent getIntent();
}
