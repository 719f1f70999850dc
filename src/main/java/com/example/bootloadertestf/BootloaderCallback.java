package com.example.bootloadertestf;

/**
 * What BootloaderLibrary reports while it flashes the robot: an error or the end, the progress in
 * percent, an update of the program or of the images, and a successful connection.
 */
public interface BootloaderCallback {

    public void errorCallBack(boolean status);

    public void progressStatusCallBack(int progress);

    public void updateProgramCallback();

    public void updateImagecallback();

    public void connectSuccess();
}
