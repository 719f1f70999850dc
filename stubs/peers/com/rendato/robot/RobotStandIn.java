/*
 * Stands in for the robot: the Bluetooth device the program reaches over RFCOMM (100-byte frames),
 * in its target firmware and in its bootloader. It is paired in Robolectric's Bluetooth adapter and
 * talks through the feeder and sink of ShadowBluetoothSocket, reading only what available() reports
 * and answering each command with one write (a line ending "\r\n", padded with 'X' to 102 bytes;
 * the loopback reply is the 22 bytes "<LOOPBACK_TEST_BYTE>\r\n").
 */
package com.rendato.robot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class RobotStandIn implements Runnable {
    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    static final int FRAME = 100, PIPE = 1024;

    public final BluetoothDevice device;
    /** In its bootloader it answers the mode request with <BOOT>; PRGFL and IMGFL put it there. */
    public volatile boolean inBootloader;
    /** Every command frame it received, as text. */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    /** Its state, reported by GETST: battery (raw level), charger, motor runtimes, temperature. */
    public volatile int battery = 400, temperature = 31, iMotorRuntime, uMotorRuntime;
    public volatile boolean charging;
    /** What it was flashed with: the program, its version, and image chunks by number. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile String firmwareVersion;
    public final Map<Integer, byte[]> imageChunks = Collections.synchronizedMap(new TreeMap<Integer, byte[]>());

    private BluetoothSocket socket;
    private boolean wasConnected;
    private final Thread thread = new Thread(this, "robot");
    private volatile boolean running = true;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private byte[] pending = new byte[0];
    // bootloader transfer: 'C' command frames, 'B' program chunks, 'I' image chunks
    private char expect = 'C';
    private int fileSize, chunkSize = 4096, received, imageLeft, imageNext;
    private byte[] chunk;

    /** Pairs a robot of this name and address in the default adapter and starts it. */
    public static RobotStandIn pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        RobotStandIn robot = new RobotStandIn(device);
        robot.thread.setDaemon(true);
        robot.thread.start();
        return robot;
    }

    RobotStandIn(BluetoothDevice device) {
        this.device = device;
        socket = socket();
    }

    /** Something happens to the robot that it reports on its own (e.g. "FALST=1", "COUNT=42"). */
    public void event(String line) {
        events.add(line);
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join(2000);
    }

    private BluetoothSocket socket() {
        try {
            return device.createRfcommSocketToServiceRecord(SPP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(10);
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled() || !socket.isConnected()) {
                    if (wasConnected) {
                        // the phone closed the link or turned Bluetooth off: the link is gone, the
                        // next connection comes on a fresh socket
                        socket.close();
                        ShadowBluetoothDevice.reset();
                        socket = socket();
                        wasConnected = false;
                        pending = new byte[0];
                        expect = 'C';
                    }
                    continue;
                }
                wasConnected = true;
                InputStream sink = shadowOf(socket).getOutputStreamSink();
                int n = sink.available();
                if (n > 0) {
                    byte[] got = new byte[n];
                    n = sink.read(got, 0, n);
                    byte[] all = new byte[pending.length + n];
                    System.arraycopy(pending, 0, all, 0, pending.length);
                    System.arraycopy(got, 0, all, pending.length, n);
                    pending = all;
                }
                int need;
                while (pending.length >= (need = expect == 'B' ? chunkSize : expect == 'I' ? chunkSize + 15 : FRAME)) {
                    byte[] unit = new byte[need];
                    System.arraycopy(pending, 0, unit, 0, need);
                    byte[] rest = new byte[pending.length - need];
                    System.arraycopy(pending, need, rest, 0, rest.length);
                    pending = rest;
                    handle(unit);
                }
                while (!events.isEmpty()) {
                    answer(events.remove(0));
                }
            } catch (Exception e) {
                // the link broke; keep serving the next one
            }
        }
    }

    private void handle(byte[] unit) throws Exception {
        if (expect == 'B') {
            expect = 'C';
            chunk = new byte[Math.min(chunkSize, fileSize - received)];
            System.arraycopy(unit, 0, chunk, 0, chunk.length);
            answer("<ACKD>");
            return;
        }
        if (expect == 'I') {
            byte[] data = new byte[chunkSize];
            System.arraycopy(unit, 0, data, 0, chunkSize);
            int end = chunkSize;
            while (end < unit.length && unit[end] != 0) end++;
            String sent = new String(unit, chunkSize, end - chunkSize, StandardCharsets.US_ASCII);
            if (!sent.equals(Long.toString(hash(data)))) {
                answer("<INCORRECT_DATA>");
                return;
            }
            imageChunks.put(imageNext++, data);
            if (--imageLeft > 0) {
                answer("<ACKD>");
            } else {
                expect = 'C';
                inBootloader = false;
                answer("<IMG_UPDATE_SUCCESS>");
            }
            return;
        }
        String f = new String(unit, StandardCharsets.ISO_8859_1);
        frames.add(f);
        System.out.println("Robot <- " + printable(f));
        if (f.startsWith("<LOOPBACK_TEST_BYTE>")) {
            System.out.println("Robot -> <LOOPBACK_TEST_BYTE>");
            write("<LOOPBACK_TEST_BYTE>\r\n".getBytes(StandardCharsets.US_ASCII));
        } else if (f.startsWith("<MODR>")) {
            answer(inBootloader ? "<BOOT>" : "<TRGF>");
        } else if (f.startsWith("VEL1=")) {
            iMotorRuntime++;
            answer("ACK=1");
            answer("CPL=1");
        } else if (f.startsWith("VEL2=")) {
            iMotorRuntime++;
            answer("ACK=2");
        } else if (f.startsWith("IMG1=")) {
            answer("ACK=3");
        } else if (f.startsWith("RGB1=")) {
            answer("ACK=4");
        } else if (f.startsWith("GETST")) {
            answer(stats());
        } else if (f.startsWith("PRGFL") || f.startsWith("IMGFL")) {
            inBootloader = true;
        } else if (f.startsWith("<PRG_TFM>") || f.startsWith("<ERASE_FLASH>")) {
            if (f.startsWith("<PRG_TFM>")) firmware.reset();
            answer("<ACK>");
        } else if (f.startsWith("<FILE_SIZE=")) {
            fileSize = Integer.parseInt(value(f, "<FILE_SIZE="));
            answer("<ACK>");
        } else if (f.startsWith("<FILE_ADDRESS=")) {
            answer("<ACK>");
        } else if (f.startsWith("<FIRMWARE_VER=")) {
            firmwareVersion = value(f, "<FIRMWARE_VER=");
            answer("<ACK>");
        } else if (f.startsWith("<CHUNK_SIZE=")) {
            chunkSize = Integer.parseInt(value(f, "<CHUNK_SIZE="));
            answer("<ACK>");
        } else if (f.startsWith("<RECEIVE_BULK_DATA>")) {
            received = 0;
            expect = 'B';
            answer("<ACKD>");
        } else if (f.startsWith("<HASH=")) {
            long mine = hash(chunk);
            answer("<HASH=" + mine + ">");
            if (Long.toString(mine).equals(value(f, "<HASH="))) {
                firmware.write(chunk);
                received += chunk.length;
                expect = received < fileSize ? 'B' : 'C';
                answer("<ACK><FLASH_PROGRAMMED>");
            } else {
                expect = 'B';
                answer("<INCORRECT_DATA>");
            }
        } else if (f.startsWith("<END_OF_BULK_DATA>")) {
            inBootloader = false;
            answer("<ACK>");
        } else if (f.startsWith("<PRG_EXF=")) {
            String[] v = value(f, "<PRG_EXF=").split("_");
            imageLeft = Integer.parseInt(v[0]);
            imageNext = Integer.parseInt(v[1]);
            expect = 'I';
            answer("<ACK>");
        } else {
            answer("ACK");
        }
    }

    /** The frame's leading text, without its 'X' padding. */
    static String printable(String frame) {
        int end = 0;
        while (end < frame.length() && frame.charAt(end) >= ' ' && frame.charAt(end) <= '~') end++;
        while (end > 0 && frame.charAt(end - 1) == 'X') end--;
        return frame.substring(0, end);
    }

    private static String value(String frame, String tag) {
        return frame.substring(tag.length(), frame.indexOf('>', tag.length()));
    }

    /** The STAT line in the layout of the phone's stats reader (offsets from "STAT"). */
    private String stats() {
        char[] s = new char[63];
        java.util.Arrays.fill(s, '0');
        "STAT=".getChars(0, 5, s, 0);
        for (int comma : new int[] {8, 36, 42, 48, 55, 58, 60, 62}) s[comma] = ',';
        put(s, 5, 3, battery);
        put(s, 37, 5, iMotorRuntime);
        put(s, 43, 5, uMotorRuntime);
        put(s, 56, 2, temperature);
        put(s, 59, 1, charging ? 1 : 0);
        put(s, 61, 1, battery < 364 ? 1 : 0);
        return new String(s);
    }

    private static void put(char[] s, int at, int len, int value) {
        String v = String.format("%0" + len + "d", value);
        v.getChars(v.length() - len, v.length(), s, at);
    }

    /** The bootloader's chunk hash (32-bit add/shift/xor over unsigned bytes). */
    static long hash(byte[] key) {
        int hash = 0;
        for (byte b : key) {
            hash += (b & 0x0ff);
            hash += (hash << 10);
            hash ^= (hash >> 6);
        }
        hash += (hash << 3);
        hash ^= (hash >> 11);
        hash += (hash << 15);
        return hash;
    }

    private void answer(String text) throws Exception {
        System.out.println("Robot -> " + text);
        byte[] line = new byte[FRAME + 2];
        java.util.Arrays.fill(line, (byte) 'X');
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, line, 0, t.length);
        line[FRAME] = '\r';
        line[FRAME + 1] = '\n';
        write(line);
    }

    /** One write per answer, once the phone has read the previous one (the link's reader completes one reply at a time). */
    private void write(byte[] bytes) throws Exception {
        Thread.sleep(20);
        InputStream phone = socket.getInputStream();
        long deadline = System.currentTimeMillis() + 2000;
        while (phone.available() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        if (phone.available() + bytes.length > PIPE) return;
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(bytes);
        feeder.flush();
    }
}
