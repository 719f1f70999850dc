package com.rendato.arya.comm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        Logger.emailId = "emailId";
        Logger.contextMiko = null;
        Logger.firstTime = true;
        Log.firebaseFileName = "";
    }

    boolean uploadFlag() {
        return ctx.getSharedPreferences("FileUpload", Context.MODE_PRIVATE).getBoolean("FileUploadFlag", false);
    }

    @Test
    public void errorsStayInLogcatUnlessTheIdsMatch() {
        Logger.contextMiko = ctx;
        Log.e("T", "only logcat");
        assertEquals("only logcat", ShadowLog.getLogsForTag("T").get(0).msg);
        assertEquals(0, ctx.getFilesDir().list().length);
        assertFalse(uploadFlag());
    }

    @Test
    public void matchingIdsAppendLinesToTheSessionFile() throws Exception {
        Logger.contextMiko = ctx;
        Logger.emailId = Logger.emailIdFirebase;
        Log.e("T", "first");
        Log.e("T", "fetch http://127.0.0.1:18080/x");
        Log.e("T", "second");

        assertTrue(uploadFlag());
        File session = new File(ctx.getFilesDir(), Log.firebaseFileName);
        assertTrue(Log.firebaseFileName.matches("emailIdFirebase_\\d+:\\d+_Log.txt"));
        String[] lines = new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("\\d\\d:\\d\\d:\\d\\d  T: first "));
        assertTrue(lines[1].endsWith("  T: second "));
        assertTrue(ShadowLog.getLogsForTag("T").stream().anyMatch(l -> l.msg.equals("true fetch http://127.0.0.1:18080/x")));
    }
}
