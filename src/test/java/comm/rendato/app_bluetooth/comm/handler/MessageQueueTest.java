package comm.rendato.app_bluetooth.comm.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

    static Message message(int tag, Object obj) {
        Message m = new Message();
        m.setTag(tag);
        m.setObject(obj);
        return m;
    }

    @Test
    public void messagesComeInOrderAndAFullQueueDropsAndLogs() {
        MessageQueue q = new MessageQueue(2);
        Message a = message(1, "a"), b = message(MessageQueue.SHUTDOWN, "not a shutdown"), c = message(3, "c");
        q.add(a);
        q.add(b);
        q.add(c);
        assertEquals(2, q.getLength());
        assertTrue(ShadowLog.getLogsForTag(MessageQueue.class.getName()).stream()
                .anyMatch(l -> l.msg.equals("Queue full")));
        assertSame(a, q.next());
        assertSame(b, q.next());
        assertEquals(0, q.getLength());
    }

    @Test(timeout = 10000)
    public void shutdownWakesAWaitingConsumerWithNull() throws Exception {
        MessageQueue q = new MessageQueue();
        AtomicReference<Object> got = new AtomicReference<>("nothing yet");
        Thread consumer = new Thread(() -> got.set(q.next()));
        consumer.start();
        long deadline = System.currentTimeMillis() + 5000;
        while (consumer.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("nothing yet", got.get());
        q.shutdown();
        consumer.join(5000);
        assertFalse(consumer.isAlive());
        assertNull(got.get());
    }

    static void waitUntilWaiting(Thread t) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (t.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @Test(timeout = 10000)
    public void aConsumerInterruptedBeforeItGetsThePermitReleasesNone() throws Exception {
        MessageQueue q = new MessageQueue();
        Thread holder = new Thread(() -> q.next());
        holder.start();
        waitUntilWaiting(holder);   // holds the permit, waits in take()
        Thread second = new Thread(() -> q.next());
        second.start();
        waitUntilWaiting(second);   // waits for the permit
        second.interrupt();
        second.join(5000);
        assertEquals(0, q.semaphore.availablePermits());
        q.shutdown();
        holder.join(5000);
        assertEquals(1, q.semaphore.availablePermits());
    }
}
