/*
 * Holds numeric message ids and the callback through which received packets are delivered by id.
 * These ids fill the id field of AryaMessage. @Keep stops code shrinking from renaming or removing
 * the interface.
 */
package comm.rendato.app_bluetooth.comm.message;

import android.support.annotation.Keep;

/**
 * The Interface commandInterface.
 */
@Keep()
public interface commandInterface {
	
	/** The DATA_MESSAGE. */
	public static final int	DATA_MESSAGE			= 1;

	/** The ACK_MESSAGE. */
	public static final int	ACK_MESSAGE				= 2;

    public static final int	IMAGE_MESSAGE			= 3;

    public static final int	MOTION_MESSAGE			= 4;

    public static final int	LCD_MESSAGE				= 5;

    public static final int	GESTURE_MESSAGE			= 6;

    public static final int	POWER_MESSAGE			= 7;

    public static final int	STATS_MESSAGE			= 8;

    public static final int	BOOTLOADER_MESSAGE		= 9;
    
    public static final int	INFO_MESSAGE 			= 10;
    
    public static final int SPEECH_MESSAGE 			= 11;

    public static final int AUDIO_MESSAGE 			= 12;
    
    public static final int DELAY_MESSAGE 			= 13;

    /**
     * Shares the value 5 with LCD_MESSAGE, so a callback that switches on id cannot tell the two
     * apart.
     */
    public static final int RGB_MESSAGE 			= 5;

    public static final int MOTION2_MESSAGE			= 21;

    public static final int ATTRIBUTION_MESSAGE		= 50;

	/**
	 * Receives a message id, its byte buffer and the data length reported with it.
	 */
	boolean recv_callback(int id, byte[] buffer, int data_len);
}
