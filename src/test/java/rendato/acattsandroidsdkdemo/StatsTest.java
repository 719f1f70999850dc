package rendato.acattsandroidsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    static String reading(String head) {
        char[] s = Arrays.copyOf(head.toCharArray(), 63);
        Arrays.fill(s, head.length(), 63, '0');
        return new String(s);
    }

    @Test
    public void updateParamsReadsFromStatAndRejectsShortOrMalformedReadings() {
        final Stats stats = new Stats();

        // text before "STAT" is dropped; the fields are read at their offsets from it
        stats.updateParams("ACK" + reading("STAT=380"));
        assertEquals("50", stats.generateBattString());

        // too short: the reading is -1 and the enquiry stops
        stats.timer = new Timer();
        stats.updateParams("STAT=380,000");
        assertEquals("-1", stats.generateBattString());
        assertThrows(IllegalStateException.class, () -> stats.timer.schedule(new TimerTask() {
            public void run() {}
        }, 1000));

        // no STAT, or no number where one is read: the reply is not handled
        assertThrows(StringIndexOutOfBoundsException.class, () -> stats.updateParams(reading("CPL=1")));
        assertThrows(NumberFormatException.class, () -> stats.updateParams(reading("STAT=ab0")));
    }

    /** Waits (at most 5 s) for a timer tick past this count; the ticks only count, as no robot is asked. */
    static void tickPast(Stats stats, int time) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; stats.time <= time; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startEnquiryAgainOrAfterStopPollsAgain() throws Exception {
        Stats stats = new Stats();
        stats.triggerStats(false);
        try {
            stats.startEnquiry();
            tickPast(stats, 1);
            stats.startEnquiry();
            tickPast(stats, 2);
            stats.stopEnquiry();
            shadowOf(Looper.getMainLooper()).idle();
            int stopped = stats.time;
            stats.startEnquiry();
            tickPast(stats, stopped);
        } finally {
            stats.stopEnquiry();
        }
    }
}
