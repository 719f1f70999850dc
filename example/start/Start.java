package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the program under Robolectric with Unity's part played by {@link Unity}:
 * {@code java start.Start events.txt}. The events file is handed on as the system property "events".
 */
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("events", args[0]);
        }
        Result result = new JUnitCore().run(Unity.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // the program's own threads (Bluetooth, timers, sockets) would keep the JVM running
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
