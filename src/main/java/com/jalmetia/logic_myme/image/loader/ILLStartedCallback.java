/*
 * Single-method callback, willExecuteAsync, with no arguments or result.
 */
package com.jalmetia.logic_myme.image.loader;

public interface ILLStartedCallback {
    void willExecuteAsync();
}
