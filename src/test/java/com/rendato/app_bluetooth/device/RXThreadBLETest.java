package com.rendato.app_bluetooth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import comm.rendato.app_bluetooth.comm.CommHandler;
import comm.rendato.app_bluetooth.comm.handler.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RXThreadBLETest {

    final List<String> replies = new CopyOnWriteArrayList<>();

    void waitFor(int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        while (replies.size() < n && System.currentTimeMillis() < deadline) Thread.sleep(10);
        Thread.sleep(100);
    }

    static byte[] line(String text, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) 'X');
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, b, 0, text.length());
        b[length - 2] = '\r';
        b[length - 1] = '\n';
        return b;
    }

    @Test
    public void readerAssemblesFullFramesAndTheShortLoopbackReply() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice robot = adapter.getRemoteDevice("00:11:22:33:AB:12");
        shadowOf(robot).setName("MIKO_AB12");
        shadowOf(adapter).setBondedDevices(Collections.singleton(robot));
        bluetoothDevice link = new bluetoothDevice(null);
        link.setCallback(new CommHandler.Callback() {
            public boolean handleMessage(Message m) {
                if (m.what == 2) replies.add(new String((byte[]) m.getObject(), StandardCharsets.ISO_8859_1));
                return true;
            }
        });
        link.enable();
        assertTrue(link.connect("MIKO_AB12"));
        long deadline = System.currentTimeMillis() + 5000;
        while (!link.isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        try {
            assemble(shadowOf(link.getBluetoothSocket()));
        } finally {
            link.stopReadThread();   // its reader would spin on
        }
    }

    void assemble(ShadowBluetoothSocket socket) throws Exception {
        OutputStream robotSays = socket.getInputStreamFeeder();

        // a 102-byte frame arriving in two pieces is one reply of its first 100 bytes
        byte[] ack = line("ACK=1", 102);
        robotSays.write(ack, 0, 50);
        Thread.sleep(100);
        assertEquals(0, replies.size());
        robotSays.write(ack, 50, 52);
        waitFor(1);
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).startsWith(new String(ack, 0, 100, StandardCharsets.ISO_8859_1)));

        // the loopback reply is complete at 22 bytes; another 22-byte line waits for 102
        robotSays.write("<LOOPBACK_TEST_BYTE>\r\n".getBytes(StandardCharsets.US_ASCII));
        waitFor(2);
        assertEquals(2, replies.size());
        assertTrue(replies.get(1).startsWith("<LOOPBACK_TEST_BYTE>\r\n"));
        byte[] cpl = line("CPL=1", 102);
        robotSays.write(cpl, 0, 22);
        Thread.sleep(200);
        assertEquals(2, replies.size());
        robotSays.write(cpl, 22, 80);
        waitFor(3);
        assertEquals(3, replies.size());
        assertTrue(replies.get(2).startsWith("CPL=1XXX"));
    }

    /** A link connected to the robot "MIKO_AB12", with the other devices bonded too. */
    bluetoothDevice connectedLink(BluetoothDevice... others) throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice robot = adapter.getRemoteDevice("00:11:22:33:AB:12");
        shadowOf(robot).setName("MIKO_AB12");
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(Arrays.asList(others));
        bonded.add(robot);
        shadowOf(adapter).setBondedDevices(bonded);
        bluetoothDevice link = new bluetoothDevice(null);
        link.setCallback(new CommHandler.Callback() {
            public boolean handleMessage(Message m) { return true; }
        });
        link.enable();
        assertTrue(link.connect("MIKO_AB12"));
        long deadline = System.currentTimeMillis() + 5000;
        while (!link.isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(link.isConnected());
        return link;
    }

    @Test(timeout = 20000)
    public void aReadErrorAlsoEndsTheDispatchThread() throws Exception {
        bluetoothDevice link = connectedLink();
        link.stopReadThread();
        final CountDownLatch drop = new CountDownLatch(1);
        ReflectionHelpers.setField(shadowOf(link.getBluetoothSocket()), "inputStream", new InputStream() {
            public int read() throws IOException { throw new IOException("link lost"); }
            public int available() throws IOException {
                try { drop.await(); } catch (InterruptedException e) { }
                throw new IOException("link lost");
            }
        });
        link.startReadThread();
        Thread rx = ReflectionHelpers.getField(link, "mrxthread");
        long deadline = System.currentTimeMillis() + 5000;
        while (rx.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) Thread.sleep(10);
        drop.countDown();
        rx.join(3000);
        assertFalse(rx.isAlive());
    }

    @Test(timeout = 20000)
    public void anAdapterResetClosesTheConnectedSocket() throws Exception {
        bluetoothDevice link = connectedLink();
        android.bluetooth.BluetoothSocket socket = link.getBluetoothSocket();
        link.stopThreadsSocketBA();
        assertFalse(socket.isConnected());
    }

    @Test(timeout = 20000)
    public void aWriteThatFailsReportsNoBytesWritten() throws Exception {
        bluetoothDevice link = connectedLink();
        try {
            shadowOf(link.getBluetoothSocket()).getOutputStreamSink().close();   // the link drops
            assertEquals(-1, link.write(line("ACK=1", 100)));
        } finally {
            link.stopReadThread();
        }
    }

    @Test(timeout = 20000)
    public void aNameMatchingNoBondedDeviceDoesNotReuseTheLastRobot() throws Exception {
        bluetoothDevice link = connectedLink();
        try {
            assertFalse(link.connect("MIKO_CD34"));
        } finally {
            link.stopReadThread();
        }
    }

    @Test(timeout = 20000)
    public void unpairingRemovesOnlyTheRobotsBond() throws Exception {
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        bluetoothDevice link = connectedLink(headset);
        try {
            Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice d : bonded) {
                shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
                shadowOf(d).setCreatedBond(true);
            }
            link.unpairDevice();
            for (BluetoothDevice d : bonded) {
                assertEquals(d.getName(), d == headset ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE, d.getBondState());
            }
        } finally {
            link.stopReadThread();
        }
    }
}
