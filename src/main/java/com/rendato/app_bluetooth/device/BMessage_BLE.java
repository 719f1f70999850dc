package com.rendato.app_bluetooth.device;

/**
 * Queue item passed from the stream reader to the RX dispatch loop; a null buffer with type
 * "SHUTDOWN" ends the loop.
 */
public class BMessage_BLE
{
    String data;
    public String type;
    public byte[] bdata;
    public int len;
    int id;

    public BMessage_BLE(String d, byte[] buf, int l, int resid)
    {
        if (buf == null || buf.length == 0)
            bdata = null;
        else
            bdata = new byte[buf.length];
        type = d;
        len = l;
        id = resid;
        // bdata is the clone of buf whenever buf is non-null; the array made above is always
        // replaced, so an empty buf gives an empty clone.
        if (buf != null)
            bdata = buf.clone();
    }
}
