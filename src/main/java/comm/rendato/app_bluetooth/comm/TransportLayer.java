/*
 * Splits outgoing byte messages into fixed-size frames and reports replies and connection changes
 * upward. Each frame is a start tag, an acknowledgement header, a padded data chunk and an end
 * tag, all DEFAULT_BUFFER_SIZE bytes long, and it is written through the device layer held in
 * comm. With ackmode on, transmit blocks in wait_for_ack on a one-permit semaphore until
 * handleMessage receives incoming data and calls setACK, or until the timeout ends. Device state
 * events change comm_flag, which gates every write, and are forwarded to the CommHandler built by
 * setApplicationHandler. Results go back to the commandInterface given to setcommInterface.
 */
package comm.rendato.app_bluetooth.comm;

import com.rendato.app_bluetooth.device.bluetoothDevice;
import com.rendato.arya.comm.device.CommObject;
import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.handler.Message;
import comm.rendato.app_bluetooth.comm.message.AryaMessage;
import comm.rendato.app_bluetooth.comm.message.commandInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the device layer's callback, wired in the constructor and again in startCommunication,
 * so device events arrive in handleMessage.
 */
public class TransportLayer implements CommHandler.Callback {
    /**
     * Frame size in bytes for both sending and parsing. It is public and not final, so a change
     * affects later send_data and read_data calls, but effective_buffer is computed only once in
     * the constructor and would not follow it.
     */
    public static int DEFAULT_BUFFER_SIZE = 100;
    private static String TAG = "TransportLayer";
    /**
     * When false, every transmitted frame counts as acknowledged at once and wait_for_ack returns
     * true without touching the semaphore.
     */
    public boolean ackmode = true;
    /**
     * Payload bytes per frame: the frame size minus the start tag, header and end tag sizes.
     */
    public int effective_buffer = 0;
    public CommObject comm;
    /**
     * name of the connected device
     */
    private String mConnectedDeviceName;
    /**
     * Holds one fair permit. wait_for_ack takes it and then waits for a second one that only
     * setACK supplies. setACK releases only when no permit is free, so the count stays at 0 or 1
     * and repeated replies cannot pile up permits.
     */
    private final Semaphore timer_mutex = new Semaphore(1, true);
    /**
     * How long wait_for_ack waits for a reply after its 100 ms pause.
     */
    private int ack_timeout_ms = 10000;
    /**
     * True between the CONNECTED and DISCONNECTED events, and cleared when a reconnect or a
     * sendRaw fails. transmit, sendCommand and sendDataCommand write nothing while it is false.
     */
    private boolean comm_flag = false;
    public int buffer_size = 0;
    int waitACK = 0;
    boolean shutDown = false;
    /**
     * read_data parses frames only when this is 0. The default of 1, and any value other than 0,
     * makes read_data return true without reading the array.
     */
    int mode = 1;
    /**
     * Last byte array delivered by a READ_MESSAGE event, as returned by getACKMessage.
     */
    byte[] ackdata = null;
    /**
     * When true, transmit skips both the write and the acknowledgement wait and reports success as
     * long as the device is on and connected.
     */
    public boolean mictesting = false;
    int id = 0;
    commandInterface app;
    private AckMessage ackmsg;
    private StartTag stag;
    private EndTag etag;
    private AckMessage replyack;
    byte[] buffer;
    /**
     * messaging
     */
    CommHandler applicationlayer;

    /**
     * A single byte used to fill the unused tail of the last data chunk in a message.
     */
    byte[] pad_tag;

    public TransportLayer() {
        /**
         * allocate the default buffer size
         */
        setBufferSize(DEFAULT_BUFFER_SIZE);
        pad_tag = new byte[1];
        pad_tag[0] = (byte) 'X';

        ackmsg = new AckMessage();
        stag = new StartTag();
        etag = new EndTag();
        replyack = new AckMessage();
        // The device layer gets this object as its callback, so its state and read events come
        // back through handleMessage.
        comm = new CommObject(null);
        comm.deviceLayer = new bluetoothDevice(null);
        comm.deviceLayer.callback = this;

        // For example, with a 4-byte start tag, an 8-byte header and a 4-byte end tag, 100 - 8 - 4
        // - 4 leaves 84 payload bytes per frame.
        effective_buffer = DEFAULT_BUFFER_SIZE - replyack.getSize() - stag.getSize() - etag.getSize();
        Log.e(TAG, "Completed transport layer " + effective_buffer);
    }

    /**
     * Sends msg as a series of frames, one transmit call per frame, stopping at the first frame
     * that fails. On failure it reports a null result to app and returns false. In ack mode,
     * success means every frame was acknowledged in time.
     */
    private boolean send_data(AryaMessage msg) {
        boolean status = false;
        Log.e(TAG, "Arya in send data");

        // Computed from ackmsg, while the constructor and read_data use replyack. Both are
        // AckMessage instances.
        int datasize = DEFAULT_BUFFER_SIZE - ackmsg.getSize() - stag.getSize() - etag.getSize();

        // One frame buffer is reused for every frame. Each pass writes the tags, the header and
        // exactly datasize payload or pad bytes, so no bytes are left over from the previous
        // frame.
        byte[] actualsend = new byte[DEFAULT_BUFFER_SIZE];

        /*
         * send the entire message
         */
        int remaining = msg.getLen();
        int send = 0;

        int updatecount = 0;

        // A message of length 0 never enters the loop, sends no frame and returns true.
        while (send < msg.getLen() && remaining > 0) {

            // Each frame gets a fresh id. read_data accepts a TYPE_PHONE reply only if it echoes
            // the id of the frame sent last.
            ackmsg.updateId();
            ackmsg.setType(AckMessage.TYPE_PHONE);
            Log.e(TAG, "update message id " + ackmsg.getId());
            updatecount = 0;
            byte[] sp = stag.packbytes();
            System.arraycopy(sp, 0, actualsend, updatecount, sp.length);
            updatecount += sp.length;
            /**
             * message header
             */
            ackmsg.setCount(msg.getId());
            byte[] tmp = ackmsg.packbytes();
            System.arraycopy(tmp, 0, actualsend, updatecount, tmp.length);
            updatecount += tmp.length;
            Log.e(TAG, "ACK message length is " + tmp.length);
            // With a chunk size of 80 and a 200-byte message, the passes send 80 and 80 bytes, and
            // then the last 40 bytes followed by 40 pad bytes. send reaches 200, remaining reaches
            // 0, and the loop ends.
            if (remaining <= datasize) {
                /**
                 * the rest fits into one data chunk, pad it up to the chunk size
                 */
                System.arraycopy(msg.getBdata(), send, actualsend, updatecount, remaining);
                updatecount += remaining;
                for (int tr = 0; tr < datasize - remaining; tr++, updatecount++) {
                    actualsend[updatecount] = pad_tag[0];
                }

                send = send + remaining;
                byte[] ep = etag.packbytes();
                System.arraycopy(ep, 0, actualsend, updatecount, ep.length);
                updatecount += ep.length;

            } else {


                System.arraycopy(msg.getBdata(), send, actualsend, updatecount, datasize);
                updatecount += datasize;
                byte[] ep = etag.packbytes();
                System.arraycopy(ep, 0, actualsend, updatecount, ep.length);
                updatecount += ep.length;
                send = send + datasize;


            }/**
             * adjust the remaining
             */
            remaining = msg.getLen() - send;
            // transmit blocks here for up to about the ack timeout plus 100 ms for each frame in
            // ack mode.
            if (transmit(actualsend) == false) {
                //send unsuccessful
                Log.e("ZZ", "Arya false in send data");
                // app must have been set through setcommInterface, or this call fails on a null
                // reference.
                app.recv_callback(AckMessage.TYPE_PHONE, null, 0);
                status = false;
                setACK(0);
                return status;
            } else {
                // Without acknowledgements, app is told after every frame, not once per message,
                // and setACK resets waitACK.
                if (ackmode == false) {
                    app.recv_callback(AckMessage.TYPE_PHONE, null, 0);
                    setACK(0);
                }
                Log.e("ZZ", "Arya transmit successful " + send + ":" + remaining);
            }
        }

        Log.e("ZZ", "Arya true in send data remaining and send ");
        status = true;

        return status;
    }

    /**
     * Ends with a zero-length array rather than null, because setBufferSize(0) allocates a new
     * empty buffer.
     */
    public void clearBuffer() {
        buffer = null;
        setBufferSize(0);
    }

    /**
     * Does nothing while the device is off. The address is stored before the connect is triggered.
     */
    public void connect(String address) {
        if (isOn()) {
            Log.e(TAG, "Device is on connecting to " + address);
            comm.setDeviceAddress(address);

            comm.triggerConnect();
        }
    }

    public void enable() {
        comm.triggerEnable();
    }

    public byte[] getACKMessage() {
        return ackdata;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getBufferSize() {
        return buffer_size;
    }

    public DeviceLayer getDevice() {
        return comm.deviceLayer;
    }

    /**
     * Returns -1 when there is no device layer, which keeps it apart from a real count of 0.
     */
    public int getInputStreamAvailable() {
        int ret = -1;
        if (comm.deviceLayer != null) {
            ret = comm.deviceLayer.getInputStreamAvailable();
        }

        return ret;
    }

    /**
     * @return the ins
     */
    public InputStream getIns() {
        return comm.deviceLayer.getIns();
    }

    public ArrayList<String> getList() {
        ArrayList<String> ret = null;

        if (comm.deviceLayer != null) {
            ret = comm.deviceLayer.getDevices();
        }

        return ret;
    }

    /**
     * @return the mode
     */
    public int getMode() {
        return comm.deviceLayer.getMode();
    }

    /**
     * @return the outs
     */
    public OutputStream getOuts() {
        return comm.deviceLayer.getOuts();
    }

    /**
     * Not synchronized, so it can run setACK while another thread is blocked in transmit holding
     * this object's monitor. It forwards to applicationlayer, which stays null until
     * setApplicationHandler is called. It always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            Log.e(TAG, "error is handling message");
        } else {
            Log.e(TAG, "handle message ");
            Message appmessagecopy;
            Log.e(TAG, "handle message " + msg.getTag());
            switch (msg.what) {
                case DeviceLayer.MESSAGE_STATE_CHANGE:
                    // For this event the object is expected to be an Integer state code, or the
                    // cast fails.
                    int state = (int) msg.getObject();
                    Log.e(TAG, "MESSAGE_STATE_CHANGE: " + state);
                    switch (state) {
                        case DeviceLayer.STATE_ENABLED:
                            Log.e(TAG, "Device enabled");
                            applicationlayer.dispatchMessage(msg);
                            break;
                        case DeviceLayer.STATE_DISABLED:
                            Log.e(TAG, "device disabled");

                            // Clears the device's enabled flag so that isOn, and with it every
                            // send path, reports off.
                            setOn(false); //device disabled
                            applicationlayer.dispatchMessage(msg);
                            break;
                        case DeviceLayer.STATE_CONNECTED:
                            comm_flag = true;
                            Log.e("ZZ", "setting the connect flag to true,starting the receiver thread");
                            applicationlayer.dispatchMessage(msg);
                            break;
                        case DeviceLayer.STATE_DISCONNECTED:
                            Log.e(TAG, "Device is disconnected");
                            comm_flag = false;
                            applicationlayer.dispatchMessage(msg);
                            break;
                        // Restarts the read thread and marks the link as connected. The
                        // application handler hears of it only when the restart fails, and then
                        // comm_flag is cleared too.
                        case DeviceLayer.STATE_RECONNECT:
                            comm.deviceLayer.stopReadThread();
                            comm_flag = true;

                            if (comm.deviceLayer.startReadThread() == false) {
                                Log.e(TAG, "Error starting read thread,critical error");
                                comm_flag = false; //stopping readthread means both conditions must go together
                                applicationlayer.dispatchMessage(msg);
                            }
                            break;

                        case DeviceLayer.STATE_CONNECTING:
                            applicationlayer.dispatchMessage(msg);
                            break;
                        // Checked inside the state switch, so the name is recorded only when the
                        // state value equals this constant.
                        case DeviceLayer.MESSAGE_DEVICE_NAME:
                            mConnectedDeviceName = msg.getString();
                            break;
                        default:
                            break;
                    }

                    break;
                case DeviceLayer.READ_MESSAGE:
                    // Any incoming data, whatever its content, counts as the acknowledgement:
                    // setACK below releases a waiting wait_for_ack.
                    ackdata = (byte[]) msg.getObject();
                    Log.e(TAG, "message read by the read thread");
                    if (ackdata != null) {
                        Log.e(TAG, "ACK Data received is " + new String(ackdata) + ":" + (ackdata.length > 0 ? ackdata[0] + "" : "") + ":" + (ackdata.length > 101 ? ackdata[100] + ":" + ackdata[101] : ":") + "::" + (ackdata.length));
                        setACK(0);
                        // Both branches build a copy tagged BOT_MESSAGE and pass the original msg
                        // to the application handler.
                        if (ackdata.length > 0 && (ackdata[0] == 65 || ackdata[0] == 67)) {
                            Log.e(TAG, "message is not an ack message");
                            appmessagecopy = new Message();
                            appmessagecopy.setObject(ackdata);
                            appmessagecopy.setTag(DeviceLayer.BOT_MESSAGE);
                            applicationlayer.dispatchMessage(msg);
                        } else {
                            Log.e(TAG, "message is not an ack message");
                            appmessagecopy = new Message();
                            appmessagecopy.setObject(ackdata);
                            appmessagecopy.setTag(DeviceLayer.BOT_MESSAGE);
                            applicationlayer.dispatchMessage(msg);
                        }
                    } else {
                        Log.e(TAG, "data received is null");
                    }

                    Log.e(TAG, "received message ");

                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public boolean isConnected() {
        return comm_flag;
    }

    public boolean isOn() {
        // Reports off when there is no device layer, so callers that check isOn first avoid a null
        // device.
        return comm.deviceLayer != null ? comm.deviceLayer.isOn() : false;
    }

    public boolean isScanning() {
        return comm.deviceLayer.isScanning();
    }

    public byte[] readBuffer(int length) {
        return comm.deviceLayer != null ? comm.deviceLayer.readBuffer(length) : null;
    }

    /**
     * In mode 0, checks one received frame: its length, the start tag, the header rules by type,
     * and the end tag. On success it gives the payload to app. It returns false at the first
     * failed check and true when no parsing is done.
     */
    public boolean read_data(byte[] arr) {
        boolean status = true;
        if (mode != 1) {
            if (mode == 0) {
                // Worked out the same way as effective_buffer.
                int actualdata = DEFAULT_BUFFER_SIZE - replyack.getSize() - stag.getSize() - etag.getSize();
                // A null or short array is rejected before any unpack, so the unpack calls below
                // never read past the end.
                if (arr == null || arr.length < stag.getSize() + replyack.getSize() + actualdata + etag.getSize()) {
                    Log.e(TAG, "Error in received frame length " + (arr == null ? -1 : arr.length));
                    status = false;
                    return status;
                }
                byte[] decodeddata = new byte[DEFAULT_BUFFER_SIZE];
                int readcount = 0;
                //read the start tag
                Log.e(TAG, "verifying the start tag " + stag.getId() + ":" + readcount);
                stag.unpackbytes(arr, readcount);
                if (stag.getId() != stag.DEFAULT_ID) {
                    Log.e(TAG, "Error in verifying the start tag " + stag.getId());
                    status = false;
                    return status;
                }
                readcount += stag.getSize();
                replyack.unpackbytes(arr, readcount);
                int tmptype = replyack.getType();
                Log.e(TAG, "verifying the ack tag " + ackmsg.getId() + ":" + tmptype);
                // A phone-type header is a reply to this side's last frame and must carry the id
                // of the frame sent last.
                if (tmptype == AckMessage.TYPE_PHONE) {
                    /**
                     * verify if same id returned
                     */
                    Log.e(TAG, "ack return message " + replyack.getId() + ":" + replyack.getType());
                    if (ackmsg.getId() != replyack.getId()) {
                        Log.e(TAG, "Error in verifying the ack tag " + ackmsg.getId() + ":" + replyack.getType());
                        status = false;
                        return status;
                    }
                } else if (tmptype == AckMessage.TYPE_BOT) {
                    //verifying if this is a valid bot message
                    Log.e(TAG, "bot generated message " + replyack.getId() + ":" + replyack.getType() + ":" + replyack.getCount());
                    // A frame started by the bot needs a non-negative id and a positive count.
                    if (replyack.getId() < 0 || replyack.getCount() <= 0) {
                        Log.e(TAG, "Error in verifying the ack tag " + replyack.getId() + ":" + replyack.getId());
                        status = false;
                        return status;
                    }
                } else {
                    /**
                     * invalid bot or other ack message
                     */
                    Log.e(TAG, "invalid the ack tag " + replyack.getId() + ":" + replyack.getType());
                    status = false;
                    return status;
                }

                readcount += replyack.getSize();


                Log.e("ZZZ", "array lengh " + arr.length + ":" + readcount);
                //read the contents
                if (tmptype == AckMessage.TYPE_BOT || tmptype == AckMessage.TYPE_PHONE) {
                    Log.e(TAG, "copying the data for processing " + tmptype + ":" + readcount);
                    // decodeddata is DEFAULT_BUFFER_SIZE long, so the bytes after actualdata stay
                    // zero.
                    System.arraycopy(arr, readcount, decodeddata, 0, actualdata);

                    // The payload is delivered before the end tag is checked, so a false result
                    // from a bad end tag comes after app has already received the data.
                    app.recv_callback(tmptype, decodeddata, replyack.getCount());
                }

                readcount += actualdata;

                //read the end tag
                Log.e(TAG, "verifying the end tag " + readcount);
                etag.unpackbytes(arr, readcount);
                if (etag.getId() != etag.DEFAULT_ID) {
                    status = false;
                    Log.e(TAG, "Error in verifying the end tag " + etag.getId());
                    return status;
                }
            }
        }
        return status;
    }

    /**
     * send to the device
     */
    public synchronized boolean sendCommand(byte line[]) {
        boolean raw_return = false;
        try {
            if (this.isOn() && this.isConnected()) {
                comm.deviceLayer.write(line);
                Log.e("ZZ", "complete writing data " + line.length);
                raw_return = true;
            } else {
                Log.e("ZZ", "socket is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return raw_return;
    }

    /**
     * Same as sendCommand, but it also logs the bytes decoded as a platform-default String.
     */
    public synchronized boolean sendDataCommand(byte line[]) {
        boolean raw_return = false;
        try {
            if (this.isOn() && this.isConnected()) {
                Log.e("errrr", "Sending Data :" + new String(line));
                comm.deviceLayer.write(line);
                Log.e(TAG, "complete writing data " + line.length);
                raw_return = true;
            } else {
                Log.e("ZZ", "socket is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return raw_return;
    }

    /**
     * Wraps the bytes in an AryaMessage with an empty name and sends it through the framed path.
     * The call blocks until every frame is done or one fails.
     */
    public boolean sendMessage(byte[] data, int len, int type) {
        boolean status = false;
        AryaMessage msg = new AryaMessage("", data, len, type);
        Log.e("TIME", "adding message in queue" + System.currentTimeMillis());
        status = send_data(msg);
        return status;
    }

    /**
     * Sends the given bytes as one unframed frame through transmit, waiting for an acknowledgement
     * in ack mode. A failure disables the device and clears comm_flag.
     */
    public synchronized boolean sendRaw(byte[] line, boolean ack) {
        boolean raw_return = false;

        if (transmit(line) == false) {
            //send unsuccessful
            Log.e("ZZ", "Arya false in send data");
            comm.deviceLayer.disable();
            comm_flag = false;
        } else {
            if (ackmode == false) {
                setACK(0);

                raw_return = true;
            } else {
                raw_return = true;
            }

        }
        return raw_return;
    }

    /**
     * Called on each incoming READ_MESSAGE and after failed or unacknowledged sends. The release
     * happens only when the permit count is zero.
     */
    public void setACK(int type) {
        waitACK = type;
        if (timer_mutex != null) {
            if (timer_mutex.availablePermits() <= 0) {
                Log.e(TAG, "releasing mutex");
                timer_mutex.release();
            } else {
                Log.e(TAG, "not relasing mutex");
            }
        }
    }

    /**
     * Must be called before device events arrive, because handleMessage dispatches to the handler
     * created here.
     */
    public void setApplicationHandler(CommHandler.Callback call) {


        applicationlayer = new CommHandler(call);

    }

    public void setBuffer(byte[] myBuffer) {
        this.buffer = myBuffer;
    }

    /**
     * Replaces the buffer with a new zero-filled array, and the old contents are dropped.
     */
    public void setBufferSize(int buffer_size) {
        this.buffer_size = buffer_size;
        buffer = new byte[this.buffer_size];
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(int mode) {
        // Changes the device layer's mode, not this class's mode field that read_data checks.
        comm.deviceLayer.setMode(mode);
    }

    public void setOn(boolean on) {
        Log.e(this.TAG, "setting enable flag" + on);
        comm.deviceLayer.enabled = on;
    }

    public void setcommInterface(commandInterface app) {
        this.app = app;
    }

    /**
     * Stops the read thread first, then, if the device is still on and connected, calls send_data
     * repeatedly with no retry limit until it returns true. Exceptions are only logged.
     */
    public void shutdown() {
        try {
            shutDown = true;

            if (comm.deviceLayer != null) {
                comm.deviceLayer.stopReadThread();
            }
            if (isOn() && isConnected()) {

                //send a shutdown message for the bot
                boolean status = false;
                while (status == false) {

                    status = send_data(new AryaMessage("SHUTDOWN", null, 0, -1));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "shutdown error " + e.getMessage());
        }
        shutDown = true;
    }

    /**
     * Sets the callback again before the enable, so the device layer's first events reach
     * handleMessage.
     */
    public void startCommunication() {
        Log.e(TAG, "Starting communication..");
        comm.deviceLayer.setCallback(this);
        comm.triggerEnable();
    }

    public void startScan() {
        comm.triggerScan();
    }

    /**
     * Shuts down and asks for a disable, then polls for it. If the device still reports on after
     * the wait, it is disabled directly.
     */
    public void stop() {
        try {
            shutdown();
            comm.triggerDisable();

            /**
             * wait up to ten seconds for the device to turn off
             */
            int wait = 0;
            // Checks 100 times at 100 ms intervals, giving about ten seconds at most.
            while (isOn() && wait < 100) {
                wait++;
                Thread.sleep(100);
            }
            if (isOn()) {
                //disable did not happen, force it
                comm.deviceLayer.disable();
            }
        } catch (Exception e) {
            Log.e(
                    TAG, "error disabling comm" + e.getMessage());
        }
    }

    public void stopScan() {
        comm.endScan();
    }

    /**
     * sending messages to the comm interface
     */
    public synchronized boolean transmit(byte line[]) {
        boolean raw_return = false;

        if (isOn() && isConnected()) {
            Log.e("ZZ", "Arya : IN TRANSMIT");


            /**
             * send commmand
             */
            Log.e("ZZ" + id, "sending the command: " + Arrays.toString(line));
            // sendCommand is also synchronized on this object, and the reentrant monitor lets the
            // call go ahead.
            if (mictesting == false) {
                if (sendCommand(line) == true) {
                    raw_return = true;
                }
            } else {
                raw_return = true;
            }

            if (raw_return == true || mictesting == true) {
                /**
                 * wait for the acknowledgement up to the ack timeout
                 */
                boolean results = false;
                Log.e("ZZ" + id, "waiting for data acknowledgement");
                if (mictesting == false) {
                    results = this.wait_for_ack();
                }

                if (results == true || mictesting == true) {
                    Log.e("ZZ" + id, "Arya : BT 299 ACK successful");
                    raw_return = true;

                } else {
                    Log.e("ZZ" + id, "Arya : BT 306 NACK or timeout");
                    raw_return = false;
                }
            }
        }

        return raw_return;
    }

    public void unpairDevices() {
        comm.deviceLayer.unpairDevice();
    }

    /**
     * Returns true when a setACK release arrives within the timeout. It takes the only permit,
     * then tries for another that setACK supplies. A reply that comes during the 100 ms pause
     * makes the second try succeed at once. Either way the permit is returned, so the count is
     * back to 1 for the next frame.
     */
    public boolean wait_for_ack() {
        boolean status = false;
        if (ackmode == false) {
            /**
             * no ack processing. return normal
             */
            status = true;
        } else {
            try {

                /**
                 * apply timer and mutex
                 */

                timer_mutex.acquire();
                // Gives a reply that comes quickly a moment to arrive before the timed wait.
                Thread.sleep(100);
                status = false;
                try {

                    Log.e("ZZ", "Arya waiting for sema lock " + status);
                    // Blocks for up to ack_timeout_ms. A timeout gives false.
                    status = timer_mutex.tryAcquire(
                            ack_timeout_ms,
                            TimeUnit.MILLISECONDS);
                    Log.e("ZZ", "Arya succesfful sema lock " + status);
                    if (status == true) {

                        Log.e(TAG, "releasing timer");
                        timer_mutex.release();
                    } else {
                        timer_mutex.release();
                    }
                } catch (InterruptedException ie) {
                    // On interrupt here, the permit taken earlier is not returned. The count stays
                    // at zero until a later setACK releases it.
                    Log.e("ZZ", "Arya interrupted tl 498" + ie.getMessage());
                }
            } catch (InterruptedException ie) {
                // An interrupt before the first permit is taken returns false without waiting.
                Log.e("ZZ", "Sema lock fail");
                return status;
            }


        }
        return status;
    }
}
