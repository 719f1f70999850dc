package com.rendato.arya.comm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.ParentApp;

@RunWith(RobolectricTestRunner.class)
public class MikoPropertiesTest {

    Activity act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).create().get();
        // the parent app, whose files folder the settings name
        ParentApp.install();
        forget();
    }

    @After
    public void forget() {
        mikoProperties.properties = null; // the singleton, so no test sees another's settings
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void settingsComeFromTheAssetsWithDefaultsForAbsentKeys() {
        mikoProperties p = mikoProperties.getInstance(act);
        assertEquals(p, mikoProperties.getInstance(act));
        assertFalse(new File(p.getBaseDIR(), "miko.properties").exists());
        assertEquals("http://127.0.0.1:18080", p.getNetURL());
        assertEquals("http://127.0.0.1:18080/graphapi/game/WS/", p.getBaseURL());
        assertTrue(p.getBluetooth());
        // absent keys
        assertEquals(80, p.getSpeed());
        assertEquals("Miko", p.getGame());
        assertNull(p.getCity());
        assertNull(p.getVersion());
        assertEquals("", p.getpropVal("NOPE"));
        assertTrue(p.getA2DP());
    }

    @Test
    public void outsideCopyIsMadeOnceAndReadAfterwards() throws Exception {
        mikoProperties p = mikoProperties.getInstance(act);
        File outside = new File(p.getBaseDIR(), "miko.properties");
        String asset = read(new File("src/main/assets/klug/miko.properties"));

        assertTrue(p.checkPropertiesFileExternal());
        assertEquals(asset, read(outside));

        try (FileOutputStream out = new FileOutputStream(outside, true)) {
            out.write("SPEED=55\nBLUETOOTH=OFF\n".getBytes());
        }
        assertTrue(p.checkPropertiesFileExternal());
        assertTrue(read(outside).endsWith("SPEED=55\nBLUETOOTH=OFF\n"));

        p.init();
        assertEquals(55, p.getSpeed());
        assertFalse(p.getBluetooth());
        assertEquals("http://127.0.0.1:18080", p.getNetURL());
    }

    @Test
    public void encryptedFileDecryptsToTheSameProperties() throws Exception {
        assertEquals("com.miko.uid",
                act.getPackageManager().getPackageInfo(act.getPackageName(), 0).sharedUserId);
        mikoProperties p = mikoProperties.getInstance(act);
        File f = new File(act.getFilesDir(), "miko.enc");
        String text = mikoProperties.getFileContent(new File("src/main/assets/klug/miko.properties"));
        p.encrypt(f, text.getBytes());
        assertFalse(read(f).contains("127.0.0.1"));

        Properties back = p.decryptFile(f);
        Properties plain = new Properties();
        plain.load(act.getAssets().open("klug/miko.properties"));
        assertEquals(plain, back);
    }

    @Test
    public void assetFolderIsCopiedToStorage() throws Exception {
        mikoProperties p = mikoProperties.getInstance(act);
        // a folder without subfolders: Robolectric lists a subfolder's files as "audio/beep.wav"
        assertTrue(p.moveAssetToStorageDir("klug/audio"));
        File copy = new File(Environment.getExternalStorageDirectory(), ".klug/audio/beep.wav");
        assertEquals(read(new File("src/main/assets/klug/audio/beep.wav")), read(copy));
    }
}
