/*
 * Moves bytes from the device's Bluetooth socket to its handler through two threads and a bounded
 * queue. The inner streamReader thread, started by run(), polls the socket input stream, gathers
 * bytes into frames and queues each finished frame as a "reply" through addWork(). run() itself
 * takes queued items one at a time and dispatches each as a READ_MESSAGE. Both loops end on the
 * shared volatile shuttingDown flag. shutDown() sets that flag and queues a SHUTDOWN item so that
 * a run() blocked in take() wakes up.
 */
package com.rendato.app_bluetooth.device;

import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.CommHandler;
import comm.rendato.app_bluetooth.comm.DeviceLayer;
import comm.rendato.app_bluetooth.comm.TransportLayer;
import comm.rendato.app_bluetooth.comm.handler.Message;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RXThread_BLE extends Thread
{
    public CommHandler mHandler;
    bluetoothDevice mDevice;
    Thread streamReader;
    /**
     * Holds at most 500 items; once it is full, put() in addWork() blocks the reader thread until
     * run() takes one.
     */
    private BlockingQueue<BMessage_BLE> ReplyQueue = new ArrayBlockingQueue<BMessage_BLE>(500);
    /**
     * Shared stop flag, read by both loops and by addWork(). Nothing in this class sets it back to
     * false, so once set, new frames are dropped for good.
     */
    volatile Boolean shuttingDown = false;
    int scount = 0;

    public RXThread_BLE(bluetoothDevice pDevice)
    {
        mHandler = pDevice.getHandler();
        mDevice = pDevice;
        // Creating a read thread, as startReadThread() does, ends any mode 1 set earlier.
        mDevice.mode = 0;  // data mode

        streamReader = new Thread(new Runnable()
        {
            public int blength = TransportLayer.DEFAULT_BUFFER_SIZE;

            @Override
            public void run()
            {
                try
                {
                    InputStream ins = null;
                    if(mDevice != null)
                    {
                        Log.e("ZZ", "mSocket is no");
                    }
                    if(mDevice.getBluetoothSocket() == null)
                    {
                        Log.e("ZZ", "socket is null");
                    }

                    Log.e("ZZ", "get stream");

                    // A null socket is only logged above; this call then throws, and the catch
                    // block stops both threads.
                    ins = mDevice.getBluetoothSocket().getInputStream();
                    // finalbuffer is reused for every frame; BMessage_BLE clones the array, so
                    // each queued reply keeps its own bytes.
                    byte[] buffer = new byte[blength+3];  // buffer store for the stream
                    byte[] finalbuffer = new byte[blength+3];  // buffer store for the stream
                    int bytes = 0, tempbytes;
                    while (!shuttingDown)
                    {
                        if (mDevice.getBluetoothSocket() == null)
                        {
                            Log.e("GG", "linbrary socket is null");
                            return;
                        }
                        int totalRead = 0;
                        if(mDevice.mode == 1)  // boot mode: the stream is not read here
                        {
                            sleep(100);
                            continue;
                        }
                        if (ins.available() > 0)
                        {
                            Log.e("ZZ", "reading the data stream ");
                            tempbytes = ins.available();
                            // Caps the frame at 103 bytes: with 90 bytes held and 20 available,
                            // tempbytes becomes 13, so bytes can reach at most 103.
                            if (bytes + tempbytes > 103)
                                tempbytes = 103 - bytes;

                            totalRead = ins.read(buffer, bytes, tempbytes);
                            // read() may return fewer bytes than tempbytes, so bytes grows only by
                            // the count actually read.
                            bytes += totalRead;
                            Log.e("DDDD","number of bytes read are "+totalRead+":"+bytes);
                            String mess =new String(buffer);

                            // A full frame is 102 or 103 bytes. bytes is reset so the next frame
                            // is written from index 0 over the old contents, and blength bytes are
                            // copied out.
                            if (bytes >= 102)
                            {
                                Log.e("DDDD", "completed reading data of bytes read are "+totalRead+":"+bytes+":"+buffer[101]+":"+buffer[100]);
                                bytes = 0;
                                System.arraycopy(buffer, 0, finalbuffer, 0, blength);
                                addWork("reply",finalbuffer,0,0);
                            }
                            else {
                                // short loopback and boot replies are complete at 22 or 25 bytes
                                if (mess.contains("<LOOPBACK_TEST_BYTE>") || (mess.contains("<BOOT>"))) {
                                    // Only exact counts complete a short reply: a loopback reply
                                    // held at 24 bytes is not sent and keeps growing toward the
                                    // 102-byte rule.
                                    if ((bytes == 22) || (bytes == 25)) {
                                        Log.e("DDDD", "completed reading data of bytes read are " + totalRead + ":" + bytes + ":" + buffer[101] + ":" + buffer[100]);
                                        bytes = 0;
                                        System.arraycopy(buffer, 0, finalbuffer, 0, blength);
                                        addWork("reply", finalbuffer, 0, 0);

                                    }

                                }
                            }

                        }



                    }
                    Log.e("GG", "shutting down the library");
                } catch (Exception e)
                {
                    e.printStackTrace();
                    // Any read error also stops run(): cancel() sets the shared flag and queues the
                    // wake-up item for take().
                    cancel();
                    Log.e("RXTHREAD", "error in read thread,shutting down thre threads");

                }
            }
        });
    }

    /**
     * Wraps the data in a BMessage_BLE, which copies it, and queues it; len and reqId are stored
     * as given. Frames arriving after shuttingDown is set are logged and dropped, and a failed put
     * is only printed.
     */
    public void addWork(String type, byte[] data, int len, int reqId)
    {
        if (shuttingDown)
        {
            Log.e("ZZZ", "shuting down the library aaa");
        }
        else
        {
            try
            {
                Log.e("MIKO","before adding message to queue "+ReplyQueue.size()+":");
                ReplyQueue.put(new BMessage_BLE(type, data, len, reqId));
                Log.e("MIKO","After adding the message to the queue");
            } catch (Exception e)
            {
                e.printStackTrace();
                Log.e("EE","error");
            }
        }
    }

    /**
     * Swallows the InterruptedException declared by shutDown(), so it can be called from the
     * reader's catch block and from bluetoothDevice.
     */
    public void cancel()
    {

        try
        {
            shutDown();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends STATE_RECONNECT through the device's handler; bluetoothDevice.handleMessage() answers
     * that state with reConnect().
     */
    public void reset()
    {
        Log.e("RXThread","calling reset");

        Message message = new Message();
        message.setTag(DeviceLayer.MESSAGE_STATE_CHANGE);
        message.setObject(DeviceLayer.STATE_RECONNECT);
        mHandler.dispatchMessage(message);
    }

    @Override
    public void run()
    {
        Log.e("ZZ", "starting tx thread 1");
        // The reader starts here, not in the constructor, so frames are queued only once this
        // consumer loop is about to run.
        streamReader.start();
        Log.e("ZZ", "starting tx thread 2 ");
        while (!shuttingDown)
        {
            try
            {
                BMessage_BLE reply = null;
                Log.e("MIKO", "waiting for messages");

                reply = ReplyQueue.take();


                Log.e("MIKO", "completed waiting for messages");
                // == compares references. It matches the item from shutDown() because equal string
                // literals are one shared instance, but a "SHUTDOWN" string built at runtime would
                // be treated as data.
                if (reply.type == "SHUTDOWN")
                {
                    Log.e("MIKO", "ZZZZZZZZ shutting down the RX Thread");
                    shuttingDown = true;
                    continue;
                }

                // A missing socket ends dispatching at once; the cleanup after the loop then sets
                // the flag that stops the reader too.
                if (mDevice.getBluetoothSocket() == null)
                {
                    Log.e("MIKO", "linbrary socket is null");
                    break;
                } else
                {
                    if (reply.bdata == null)
                    {
                        Log.e("MIKO", "skipping Writing data " + reply.type + ":");
                        continue;
                    }
                    byte[] buffer = reply.bdata;
                    Message m = new Message();
                    m.setTag(DeviceLayer.READ_MESSAGE);
                    m.setObject(buffer);
                    Log.e("MIKO","before dispatch message");
                    // The message object is the frame's own cloned array.
                    mHandler.dispatchMessage(m);
                    Log.e("MIKO","after dispatch message");
                }

            } catch (Exception e)
            {
                Log.e("MIKO", "error in sending socket data"+e.getMessage()+":");
                e.printStackTrace();
                // Any exception, including an interrupt during take(), ends the loop.
                break;
            }
        }
        Log.e("MIKO", "leaving rx thread");
        // Drops frames still queued, and the SHUTDOWN item if the loop ended before taking it;
        // setting the flag also stops the reader loop.
        ReplyQueue.clear();
        shuttingDown = true;
        Log.e("MIKO", "completed thread execution");
    }

    /**
     * Sets the flag before queuing, so addWork() rejects new frames while the SHUTDOWN item waits.
     * put() bypasses that check and is retried until it succeeds, since every exception, an
     * interrupt included, is caught inside the loop; with 500 items queued it blocks until run()
     * takes one.
     */
    public void shutDown() throws InterruptedException
    {
        shuttingDown = true;
        Log.e("XXX", "Sending the shutdown message");
        while (true)
        {
            try
            {
                ReplyQueue.put(new BMessage_BLE("SHUTDOWN", null, 0, -1));
                break;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }
}
