package com.boot.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootDownloadRulesTest {

    @Test
    public void versionsCompareByNumberPart() {
        assertEquals(1, BootDownload.versionCompare("3.2.19", "3.3.0"));
        assertEquals(-1, BootDownload.versionCompare("1.10", "1.9"));
        assertEquals(0, BootDownload.versionCompare("1.2", "1.2"));
        assertEquals(1, BootDownload.versionCompare("1.2", "1.2.1"));
        assertEquals(-1, BootDownload.versionCompare("2100", "3.3.0"));

        BootDownload b = new BootDownload(null, null);
        assertTrue(b.reqUpdate("10", "9"));
        assertFalse(b.reqUpdate("2", "2"));
        assertFalse(b.reqUpdate("1", "2"));
        assertFalse(b.reqUpdate("1.1", "1"));
    }

    @Test
    public void md5IsThirtyTwoHexDigitsAndNullForAMissingFile() throws Exception {
        BootDownload b = new BootDownload(null, null);
        File f = File.createTempFile("md5", ".bin");
        Files.write(f.toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", b.checkHashMd5(f));
        Files.write(f.toPath(), "jk8ssl".getBytes());
        assertEquals("0000000018e6137ac2caab16074784a6", b.checkHashMd5(f));
        f.delete();
        assertNull(b.checkHashMd5(f));
    }
}
