package comm.rendato.app_bluetooth.comm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.rendato.app_bluetooth.device.RobotCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindRobotsTest {

    static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The robot lists that the program reports for these bonded devices. */
    static List<Object> lists(BluetoothAdapter adapter, Set<BluetoothDevice> bonded) {
        shadowOf(adapter).setBondedDevices(bonded);
        final List<Object> lists = new ArrayList<>();
        new ApplicationLayer(new RobotCallback() {
            public void RobotMessageCallback(byte[] byteData) {}
            public void RobotConnectCallback(int requestCode) {}
            public void GetRobotList(Object object) { lists.add(object); }
        }).getPairedDevicesList();
        return lists;
    }

    @Test
    public void pairedRobotsAreListedUnderTheirNames() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device(adapter, "00:11:22:33:AB:CD", "miko"));
        bonded.add(device(adapter, "00:11:22:33:44:55", "Miko_1234"));
        bonded.add(device(adapter, "00:11:22:33:44:66", "Headset"));

        assertEquals(Arrays.asList(Arrays.asList("Miko_ABCD", "Miko_1234")), lists(adapter, bonded));
    }

    @Test
    public void aBondedDeviceWhoseNameIsNotKnownIsLeftOut() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(adapter.getRemoteDevice("00:11:22:33:44:77"));   // name not cached
        bonded.add(device(adapter, "00:11:22:33:AB:CD", "miko"));

        assertEquals(Arrays.asList(Arrays.asList("Miko_ABCD")), lists(adapter, bonded));
    }
}
