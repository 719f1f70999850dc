package com.boot.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecompressTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unpacksFilesAndFoldersAndRefusesEntriesOutside() throws Exception {
        File zip = tmp.newFile("game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            String[][] entries = {{"top.txt", "top"}, {"img/", null}, {"img/a.bin", "abc"},
                    {"../evil.txt", "evil"}, {"img/../../evil2.txt", "evil"}, {"snd/deep/b.wav", "b"}};
            for (String[] e : entries) {
                out.putNextEntry(new ZipEntry(e[0]));
                if (e[1] != null) out.write(e[1].getBytes());
                out.closeEntry();
            }
        }
        File dest = new File(tmp.getRoot(), "out");
        new Decompress(zip.getPath(), dest.getPath() + "/").unzip();

        assertEquals("top", read(new File(dest, "top.txt")));
        assertEquals("abc", read(new File(dest, "img/a.bin")));
        // no entry names the folders of snd/deep/b.wav
        assertEquals("b", read(new File(dest, "snd/deep/b.wav")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "evil2.txt").exists());
        assertTrue(new File(dest, "img").isDirectory());
    }
}
