/*
 * Carries one queued item: a type tag, a length, a request id and a byte array cloned from the
 * caller's buffer, or null when no buffer is given.
 */
package com.rendato.app_bluetooth.device;

public class BMessage_BLE
{
    String data;
    public String type;
    public byte[] bdata;
    public int len;
    int id;

    public BMessage_BLE(String type, byte[] buf, int len, int id)
    {
        if (buf == null || buf.length == 0)
            bdata = null;
        else
            bdata = new byte[buf.length];
        this.type = type;
        this.len = len;
        this.id = id;
        if (buf != null)
            bdata = buf.clone();
    }
}
