package com.example.bootloadertestf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import comm.rendato.app_bluetooth.comm.TransportLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootloaderLibraryTest {

    @Test
    public void chunksOf4096BytesCarryTheOneAtATimeHash() {
        BootloaderLibrary lib = new BootloaderLibrary();
        BootloaderLibrary.DataDetails d = lib.data_details;
        // Jenkins' one-at-a-time hash of "a" is 0xca2e9442, kept as a sign-extended int
        d.dataBytes = "a".getBytes();
        d.length = 1;
        assertArrayEquals("a".getBytes(), d.getChunk(4096));
        assertEquals(-902917054L, d.currHash);

        byte[] file = new byte[10000];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        d = lib.new DataDetails();
        d.dataBytes = file;
        d.length = file.length;
        assertArrayEquals(Arrays.copyOfRange(file, 0, 4096), d.getChunk(4096));
        // the offset moves only once the robot has the chunk
        assertArrayEquals(Arrays.copyOfRange(file, 0, 4096), d.getChunk(4096));
        d.updateCount();
        d.getChunk(4096);
        d.updateCount();
        assertArrayEquals(Arrays.copyOfRange(file, 8192, 10000), d.getChunk(4096));
        d.updateCount();
        assertNull(d.getChunk(4096));
        assertEquals(3, d.count);

        byte[] hash = new byte[15];
        System.arraycopy("-902917054".getBytes(), 0, hash, 0, 10);
        assertArrayEquals(hash, lib.longToBytes(-902917054L));
    }

    @Test
    public void aRejectedChunkGoesAgainAndAFailedUpdateStops() {
        final List<Boolean> results = new ArrayList<>();
        final List<byte[]> sent = new ArrayList<>();
        BootloaderLibrary lib = library(results);
        // the link to the robot, keeping what is sent
        lib.applicationLayer.transportLayer = new TransportLayer() {
            public synchronized boolean sendCommand(byte[] line) { sent.add(line.clone()); return true; }
        };
        byte[] file = new byte[10000];
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7);
        lib.data_details.dataBytes = file;
        lib.data_details.length = file.length;
        lib.data_details.totalCount = 3;

        // a program chunk refused after its hash: the same chunk again
        lib.state = "<HASH=1>";
        assertTrue(lib.checkreceivedData("<INCORRECT_DATA>"));
        assertTrue(lib.checkreceivedData("<INCORRECT_DATA>"));
        assertArrayEquals(Arrays.copyOf(file, 4096), sent.get(0));
        assertArrayEquals(sent.get(0), sent.get(1));
        // an image chunk refused: the same chunk again, with its hash after it
        lib.state = "SEND_DATA";
        assertTrue(lib.checkreceivedData("<INCORRECT_DATA>"));
        assertArrayEquals(Arrays.copyOf(file, 4096), Arrays.copyOf(sent.get(2), 4096));
        assertArrayEquals(lib.longToBytes(lib.data_details.currHash), Arrays.copyOfRange(sent.get(2), 4096, 4111));

        assertFalse(lib.checkreceivedData("<FIRMWARE_UPDATE_FAILURE>"));
        assertEquals(Arrays.asList(false, false), results);
        assertEquals(3, sent.size());
    }

    @Test
    public void everyLineOfAReadIsParsedAndTheDroppedHashAnswerIsForgotten() throws Exception {
        final ConcurrentLinkedQueue<byte[]> reads = new ConcurrentLinkedQueue<>();
        final List<String> sent = new CopyOnWriteArrayList<>();
        BootloaderLibrary lib = library(new ArrayList<Boolean>());
        // the link to the robot: each read hands over what the robot wrote at once
        lib.applicationLayer.transportLayer = new TransportLayer() {
            public int getMode() { return 1; }
            public int getInputStreamAvailable() { byte[] b = reads.peek(); return b == null ? 0 : b.length; }
            public byte[] readBuffer(int length) { return reads.poll(); }
            public synchronized boolean sendDataCommand(byte[] line) { sent.add(new String(line).replace("X", "")); return true; }
            public synchronized boolean sendCommand(byte[] line) { sent.add("chunk " + line.length); return true; }
        };
        lib.fileSize = lib.data_details.length = 10000;
        lib.data_details.dataBytes = new byte[10000];
        lib.state = BootloaderLibrary.PROGRAM_TARGET_FIRMWARE;
        lib.beginListenForData();
        try {
            // two replies in one read: both move the handshake on
            reads.add("<ACK>\r\n<ACK>\r\n".getBytes());
            await(sent, 2);
            assertEquals(Arrays.asList("<FILE_SIZE=10000>", "<FILE_ADDRESS=61440>"), sent);

            // the line answering a hash is dropped whole; the next line stands alone
            sent.clear();
            lib.state = "<RECEIVE_BULK_DATA>";
            lib.data_hash_sent = true;
            reads.add("<ACK>\r\n".getBytes());
            reads.add("<ACKD>\r\n".getBytes());
            await(sent, 1);
            assertEquals(Arrays.asList("chunk 4096"), sent);
        } finally {
            lib.stopListenThread();
        }
    }

    /** A library whose callback keeps each result it reports. */
    static BootloaderLibrary library(final List<Boolean> results) {
        BootloaderLibrary lib = new BootloaderLibrary();
        lib.init(new BootloaderCallback() {
            public void errorCallBack(boolean ok) { results.add(ok); }
            public void progressStatusCallBack(int progress) { }
            public void updateProgramCallback() { }
            public void updateImagecallback() { }
            public void connectSuccess() { }
        }, null);
        return lib;
    }

    static void await(List<String> sent, int size) throws InterruptedException {
        for (int i = 0; i < 50 && sent.size() < size; i++) Thread.sleep(100);
    }
}
