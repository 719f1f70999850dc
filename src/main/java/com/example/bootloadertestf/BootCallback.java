package com.example.bootloadertestf;

/**
 * What BootDownload reports to its owner: the download progress of the current update out of the
 * total, the end of the whole update, and an event code for Unity.
 */
public interface BootCallback {

    public void downloadStatus(int total, int current, int progress);

    public void bootCallback(boolean status);

    public void sendEventUnity(int code);
}
