package com.rendato.app_bluetooth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import comm.rendato.app_bluetooth.comm.CommHandler;
import comm.rendato.app_bluetooth.comm.handler.Message;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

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
}
