/*
 * Receives robot byte data, a connection status code and a device list; @Keep stops code shrinking
 * from removing these.
 */
package com.rendato.app_bluetooth.device;

import android.support.annotation.Keep;

@Keep
public interface RobotCallback {
    void RobotMessageCallback(byte[] byteData);

    void RobotConnectCallback(int status);

    void GetRobotList(Object object);
}
