package com.zenvero.advista.sdk;

/**
 * Result of AdvistaSdk.init, delivered on the main thread.
 */
public interface InitListener {
    void onInitSuccess();

    void onInitFailed(int code, String message);
}
