/*
 * Single-method callback that receives an ImageLoaderLogic.CallbackValue through onFinished.
 */
package com.jalmetia.logic_myme.image.loader;

public interface ILLFinishedCallback {
    void onFinished(ImageLoaderLogic.CallbackValue value);
}
