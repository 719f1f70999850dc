/*
 * Receives the boolean outcome of A2DPManager's connection attempts.
 */
package com.rendato.connect2;

import android.support.annotation.Keep;

@Keep
public interface A2DPCallback {
    void connectStatus(boolean status);
}
