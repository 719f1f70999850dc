/*
 * Stands in for the phone's Bluetooth A2DP service (the hidden IBluetoothA2dp that the platform's
 * BluetoothA2dp proxy calls), which Robolectric does not model: its A2DP proxy keeps a device list
 * but connect and disconnect change nothing. This one links the devices in range as the phone's
 * stack would, in the proxy's list and in the adapter's A2DP profile state.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.AttributionSource;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PhoneA2dp extends IBluetoothA2dp.Default {
    /** Devices whose A2DP sink answers (a robot that is switched on and near). */
    public final Set<BluetoothDevice> inRange = new HashSet<>();
    public final BluetoothA2dp proxy;
    private final BluetoothAdapter adapter;

    /** Makes this service the one behind the A2DP proxy that the default adapter hands out. */
    public PhoneA2dp(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        proxy = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(BluetoothAdapter.class, adapter));
        ReflectionHelpers.setField(proxy, "mService", this);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Override
    public boolean connect(BluetoothDevice device, AttributionSource source) {
        if (!inRange.contains(device)) {
            return false;
        }
        shadowOf(proxy).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Override
    public boolean disconnect(BluetoothDevice device, AttributionSource source) {
        if (proxy.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        shadowOf(proxy).removeDevice(device);
        if (proxy.getConnectedDevices().isEmpty()) {
            shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        }
        return true;
    }
}
