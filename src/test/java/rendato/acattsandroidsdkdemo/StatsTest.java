package rendato.acattsandroidsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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
}
