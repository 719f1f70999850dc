/*
 * Turns a Bluetooth address into an integer id by dropping the colons and reading the result as
 * hexadecimal.
 */
package com.rendato.connect2.switches;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceUtils {
	public static int getDeviceId(BluetoothDevice device)
    {

		return getDeviceId(device.getAddress());
    }
	

    public static int getDeviceId(String address)
    {
       // Invalid addresses give 0.
       if (BluetoothAdapter.checkBluetoothAddress(address) == false)
       {
          return 0;
       }
       
       final StringBuilder sb = new StringBuilder(address);
       
       // Valid addresses never have adjacent colons, so advancing after a deletion skips no colon.
       for (int i = 0; i < sb.length(); ++i)
       {
          if (sb.charAt(i) == ':')
          {
             sb.deleteCharAt(i);
          }
       }
       
       // The cast keeps the low 32 bits: "00:11:22:33:44:55" gives 0x22334455.
       return (int)Long.parseLong(sb.toString(), 16);
    }
}
