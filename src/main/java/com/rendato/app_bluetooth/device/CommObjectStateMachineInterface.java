/*
 * Declares ten no-argument actions for a communication state machine: connecting, enabling,
 * running, error, pairing and scanning.
 */
package com.rendato.app_bluetooth.device;

public interface CommObjectStateMachineInterface
{
    void doConnect();
    void doDisconnect();
    void doEnable();
    void doDisable();
    void doExitRun();
    void doRun();
    void doError();
    void doPair();
    void doScan();
    void endScan();

}
