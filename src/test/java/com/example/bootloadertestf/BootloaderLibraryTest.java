package com.example.bootloadertestf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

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
}
