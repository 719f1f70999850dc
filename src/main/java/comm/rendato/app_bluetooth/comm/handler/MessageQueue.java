package comm.rendato.app_bluetooth.comm.handler;

import com.rendato.arya.comm.utils.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * MessageQueue class holds the messages for handler threads.
 * This is similar to Android MessageQueue
 */
public class MessageQueue {

    private boolean mBlocked ;
    Message mMessages;

    /**
     * A message is a shutdown marker only when its tag is this value and its object's string form
     * is "100".
     */
    public static int SHUTDOWN = 100;
 
    BlockingQueue queue;
    int size = 1024,length;
 
    private static String TAG = MessageQueue.class.getName();
    
    private boolean mQuiting = false;
    final Lock lock = new ReentrantLock();
    /**
     * One permit, so only one thread at a time can block in take(); shutdown() waits on the same
     * permit.
     */
    Semaphore semaphore;
    
    /**
     * Instantiates a new message queue.
     */
    public MessageQueue()
    {
        queue = new ArrayBlockingQueue<Object>(size);
    	semaphore = new Semaphore(1);
    	
    }
    
    /**
     * Instantiates a new message queue.
     * 
     * @param size
     *            BlockingQueue size
     */
    public MessageQueue(int size)
    {
    	this.size = size;
        queue = new ArrayBlockingQueue<Object>(this.size);
    	semaphore = new Semaphore(1);
    }
        
    /**
     * Adds the message to the BlockingQueue.
     * 
     * @param message
     *            message that is added to the queue
     */
    public synchronized void add(Message message)
    {
    	// ArrayBlockingQueue.add throws when the queue is full; the message is then dropped and
    	// only logged.
    	try{
    		Log.e(TAG, "adding message to queue");
    		queue.add(message);
    		Log.e(TAG, "completed adding message to queue");
    	}
	    catch(Exception e)
	    {
	    	Log.e(TAG, e.getMessage());
	    }
    }
  
    /**
     * Check whether the Shutdown message is received or not.
     * 
     * @param msg
     *            received message
     * @return true, if message is a shutdown message
     */
    public boolean checkShutdown(Message msg)
    {
    	// Both the tag and the object text must match, so a normal message that only uses tag 100
    	// is still delivered.
    	if(msg.getObject() != null)
    	{
    		String value = msg.getObject().toString();
    		if(value.equals("" + SHUTDOWN) && msg.getTag() == SHUTDOWN)
    		{
    			return true;
    		}
    	}
		return false;
    }

    /**
     * Clear all the messages (by calling BlockingQueue's clear) currently in the queue.
     */
    void clear()
    {
    	Log.e(TAG, "cleariong all the messages");
    	queue.clear();
    	Log.e(TAG, "completed cleariong all the messages");
    }
    
    /**
     * Get the number of elements in the queue.
     * 
     * @return int value of current length of the queue
     */
    public int getLength() {
        return queue.size();
    }


    /**
     * Get the size of the queue.
     * 
     * @return size of queue
     */
    public int getSize() {
        // Remaining plus used gives the fixed capacity, e.g. 1000 + 24 = 1024 for the default
        // queue.
        return queue.remainingCapacity() + queue.size();
    }
    
    /**
     * Check whether the queue is in quit state or not.
     * 
     * @return true, if the queue quit state.
     */
	public boolean ismQuiting() {
		return mQuiting;
	}
	

    /**
     * Gets the message from the queue. This method uses a Semaphore.
     *
     * @return the next message, or null when quitting, on shutdown or when interrupted
     */
    public Message next() {
    	
    	Message message = null;
    	boolean held = false;
    	
    	try{
    		Log.a(TAG, "locking semaphore");
    		Log.a(TAG, "obtained locking semaphore");
			semaphore.acquire();
			held = true;
    		Log.a(TAG, "completed locking semaphore");
    		// Checked before take(), so once quitting no thread starts a new blocking wait.
    		if (mQuiting) {
    	    		semaphore.release();
    			return null;
    		}
    			
        		// Blocks until a message arrives; shutdown() puts the marker here to wake a
        		// waiting consumer.
        		message = (Message)queue.take();
        		if(checkShutdown(message))
        		{
		    		// Every exit path releases the permit, otherwise shutdown() would wait forever
		    		// on acquire.
		    		semaphore.release();
		    		Log.a(TAG, "release semaphore");
        			return null;
        		}
	    		semaphore.release();
	    		Log.a(TAG, "not null release semaphore");
			} catch (InterruptedException e) {
	    		Log.a(TAG, ":" + e.getMessage());
        		// Interrupted in acquire, the permit was never taken and is not released.
        		if (held) semaphore.release();
        		return null;
    		}
            return message;
    }
    
    /**
     * Set quit state to true and clear all the messages in the queue. This method calls the clear()
     * and shutdown() method.
     * 
     */
    void quit() {
        // Only the first call clears and posts the shutdown marker.
        if (!mQuiting) {
            mQuiting = true;
            // Clearing first leaves room for the marker and discards pending work.
            clear();
            shutdown();
        }
    }
    
	/**
     * Switch SIZE(capacity of queue) of queue to new entered size.
     * 
     * @param size
     *            new value of SIZE
     */
    public void setSize(int size) {
        this.size = size;
        queue = null;
        // Messages in the old queue are discarded; a consumer already blocked in take() keeps
        // waiting on the old queue.
        queue = new ArrayBlockingQueue<Object>(this.size);
    }

    /**
     * Set the value of queue's state.
     * 
     * @param quiting
     *            true, will set queue in quiting state
     */
    public void setmQuiting(boolean quiting) {
        mQuiting = quiting;
    }

    /**
     * Set queue's state quiting. This function adds a message with message tag SHUTDOWN.
     * 
     */
    public void shutdown() {
    	Message message = new Message();
    	message.setTag(SHUTDOWN);
    	message.setObject(""+message.getTag());
    	
		Log.e(TAG, "adding shutdown message");
		// The marker goes through add(), so it is lost if the queue is full.
		add(message);
		Log.e(TAG, "completed adding shutdown message");
		
    	try {
			Log.e(TAG, "waiting for queue to be available");
			// Returns at once if no consumer holds the permit; otherwise waits until that consumer
			// leaves next().
			semaphore.acquire();
			semaphore.release();
			Log.e(TAG, "queue is empty");
		} catch (InterruptedException e) {
			Log.e(MessageQueue.class.getName(), e.getMessage() + "");
		}
    }


}
