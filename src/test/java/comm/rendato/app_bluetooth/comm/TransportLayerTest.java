package comm.rendato.app_bluetooth.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.rendato.app_bluetooth.device.RobotCallback;
import com.rendato.app_bluetooth.device.bluetoothDevice;
import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.robot.RobotStandIn;

import comm.rendato.app_bluetooth.comm.message.commandInterface;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TransportLayerTest {

    final List<Object> seen = new ArrayList<>();
    RobotStandIn robot;
    ApplicationLayer link;

    @After
    public void stop() throws InterruptedException {
        if (link != null) link.shutDown();   // its reader thread would spin on
        if (robot != null) robot.stop();
    }

    /** The program's link layer, connected through the adapter to a device named "miko" at ..:AB:12. */
    ApplicationLayer connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        link = new ApplicationLayer(new RobotCallback() {
            public void RobotMessageCallback(byte[] data) { seen.add(new String(data, StandardCharsets.ISO_8859_1)); }
            public void RobotConnectCallback(int code) { seen.add(code); }
            public void GetRobotList(Object list) {}
        });
        link.onCreateView("MIKO_AB12");
        long deadline = System.currentTimeMillis() + 5000;
        while (!seen.contains(DeviceLayer.STATE_CONNECTED) && System.currentTimeMillis() < deadline) sleep(20);
        assertTrue(link.transportLayer.isConnected());
        return link;
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    static byte[] frame(int start, int type, int id, int count, byte[] data, int end) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (int v : new int[] {start, type, id, count}) f.write(ByteUtils.convertToBytes(v), 0, 3);
        f.write(data, 0, data.length);
        f.write(ByteUtils.convertToBytes(end), 0, 3);
        return f.toByteArray();
    }

    @Test
    public void sendDataCutsMessagesIntoPaddedFramesEachAcknowledged() {
        robot = RobotStandIn.pair("miko", "00:11:22:33:AB:12");
        ApplicationLayer link = connect();
        final List<String> done = new ArrayList<>();
        link.transportLayer.setcommInterface(new commandInterface() {
            public boolean recv_callback(int id, byte[] buffer, int len) { done.add(id + ":" + len); return true; }
        });
        byte[] message = new byte[200];
        for (int i = 0; i < message.length; i++) message[i] = (byte) ('a' + i % 26);

        assertTrue(link.transportLayer.sendMessage(message, 200, 7));

        assertEquals(3, robot.frames.size());
        for (int i = 0; i < 3; i++) {
            byte[] f = robot.frames.get(i).getBytes(StandardCharsets.ISO_8859_1);
            byte[] data = Arrays.copyOfRange(message, 85 * i, Math.min(200, 85 * i + 85));
            byte[] padded = Arrays.copyOf(data, 85);
            Arrays.fill(padded, data.length, 85, (byte) 'X');
            assertArrayEquals(frame(60, AckMessage.TYPE_PHONE, i + 1, 7, padded, 62), f);
        }
        // each frame waited for the robot's answer, which reached the application
        long deadline = System.currentTimeMillis() + 2000;
        while (seen.size() < 4 && System.currentTimeMillis() < deadline) sleep(20);
        assertEquals(3, seen.size() - 1);
        assertTrue(done.isEmpty());
    }

    /** A link to a robot that never answers, whose sends wait 300 ms for an ack. */
    ApplicationLayer silentLink() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice silent = adapter.getRemoteDevice("00:11:22:33:AB:12");
        shadowOf(silent).setName("miko");
        shadowOf(adapter).setBondedDevices(Collections.singleton(silent));
        ApplicationLayer link = connect();
        ReflectionHelpers.setField(link.transportLayer, "ack_timeout_ms", 300);
        return link;
    }

    @Test
    public void withoutAnAckTheSendGivesUpAndTheLinkIsReportedLost() throws Exception {
        ApplicationLayer link = silentLink();
        byte[] frame = new byte[100];
        Arrays.fill(frame, (byte) 'X');

        long start = System.currentTimeMillis();
        link.sendData(frame, true);

        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(100, shadowOf(((bluetoothDevice) link.transportLayer.getDevice()).getBluetoothSocket()).getOutputStreamSink().available());
        assertEquals(DeviceLayer.STATE_DISCONNECTED, seen.get(seen.size() - 1));
        assertFalse(link.transportLayer.isConnected());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void aFrameShorterThanThreeBytesIsStillSent() throws Exception {
        ApplicationLayer link = silentLink();

        assertFalse(link.transportLayer.sendRaw(new byte[] {'O', 'K'}, true));   // sent, but no ack comes

        assertEquals(2, shadowOf(((bluetoothDevice) link.transportLayer.getDevice()).getBluetoothSocket()).getOutputStreamSink().available());
    }

    @Test
    public void readDataChecksStartTagAckIdBotMessageAndEndTag() {
        TransportLayer t = new TransportLayer();
        t.mode = 0;
        final List<String> got = new ArrayList<>();
        t.setcommInterface(new commandInterface() {
            public boolean recv_callback(int id, byte[] buffer, int len) {
                got.add(id + ":" + len + ":" + new String(buffer, 0, 5, StandardCharsets.US_ASCII));
                return true;
            }
        });
        byte[] data = new byte[85];
        Arrays.fill(data, (byte) 'X');
        System.arraycopy("hello".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 5);

        assertTrue(t.read_data(frame(60, AckMessage.TYPE_BOT, 4, 5, data, 62)));
        assertTrue(t.read_data(frame(60, AckMessage.TYPE_PHONE, 0, 5, data, 62)));   // echoes the id sent last (none yet)
        assertEquals(Arrays.asList("1:5:hello", "2:5:hello"), got);

        assertFalse(t.read_data(Arrays.copyOf(frame(60, AckMessage.TYPE_BOT, 4, 5, data, 62), 99)));
        assertFalse(t.read_data(frame(61, AckMessage.TYPE_BOT, 4, 5, data, 62)));
        assertFalse(t.read_data(frame(60, AckMessage.TYPE_PHONE, 1, 5, data, 62)));
        assertFalse(t.read_data(frame(60, AckMessage.TYPE_BOT, 4, 0, data, 62)));
        assertFalse(t.read_data(frame(60, 3, 4, 5, data, 62)));
        assertEquals(2, got.size());
        // the data goes up before the end tag is checked
        assertFalse(t.read_data(frame(60, AckMessage.TYPE_BOT, 4, 5, data, 63)));
        assertEquals(3, got.size());
    }

    @Test
    public void oneAndTwoByteFieldsReadAsTheirValue() {
        assertEquals(Integer.valueOf(0x12), ByteUtils.fromBytes(new byte[] {0x12}, 0, 1));
        assertEquals(Integer.valueOf(0x1234), ByteUtils.fromBytes(new byte[] {0x12, 0x34}, 0, 2));
        assertEquals(Integer.valueOf(0x123456), ByteUtils.fromBytes(new byte[] {0x12, 0x34, 0x56}, 0, 3));
    }

    @Test
    public void signedMagnitudesFrom32768KeepBothBytes() {
        assertArrayEquals(new byte[] {(byte) 0x9C, 0x40, 1}, ByteUtils.convertToBytesSigned(40000));
        assertArrayEquals(new byte[] {(byte) 0x9C, 0x40, 2}, ByteUtils.convertToBytesSigned(-40000));
        assertArrayEquals(new byte[] {0x01, 0x2C, 2}, ByteUtils.convertToBytesSigned(-300));
    }
}
