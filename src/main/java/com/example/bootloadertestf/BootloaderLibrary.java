/*
 * Runs a Bluetooth bootloader session that flashes a program or image file, read from storage,
 * onto a named robot. A start method loads the file into a DataDetails cursor, sets the mode flags
 * and connects. The connect callback, optionally after an A2DP link, sends a loopback probe and
 * starts a listener thread. That thread splits incoming bytes into newline-terminated lines and
 * hands each one to checkreceivedData, a state machine keyed on the last command sent (the state
 * field) and the reply text, which then sends the next command or data chunk. Outcomes and
 * progress reach the caller through BootloaderCallback, and the flag fields are shared between the
 * callbacks, the listener and the helper threads.
 */
package com.example.bootloadertestf;

import android.app.Activity;
import android.content.Context;

import com.rendato.app_bluetooth.device.RobotCallback;
import com.rendato.arya.comm.utils.Log;
import com.rendato.connect2.A2DPCallback;
import com.rendato.connect2.A2DPManager;

import comm.rendato.app_bluetooth.comm.ApplicationLayer;
import comm.rendato.app_bluetooth.comm.DeviceLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class BootloaderLibrary
{

	private static String TAG = "BootloaderLibrary";
	/**
	 * ACK and ACKD never match each other in contains checks, because "<ACKD>" does not hold
	 * "<ACK>" (a D follows the K).
	 */
	private static final String ACK = "<ACK>";
	private static final String ACKD = "<ACKD>";
	public static final String TARGET_FIRMWARE = "<TRGF>";
	public static final String BOOTLOADER_FIRMWARE = "<BOOT>";
	public static final String MODE_REQUEST = "<MODR>";
	public static final String PROGRAM_TARGET_FIRMWARE = "<PRG_TFM>";
	/**
	 * Prefix only; sentImageTarget appends two four-digit counts and the closing bracket.
	 */
	public static final String PROGRAM_EXECUTE_FLASH = "<PRG_EXF=";

	Activity activity;
	/**
	 * Bytes per data frame: every chunk is padded to this size, and it is also announced to the
	 * robot as CHUNK_SIZE.
	 */
	public static int dataChunkSize = 4096;
	/**
	 * Sent in decimal, so the robot receives <FILE_ADDRESS=61440>.
	 */
	public static int fileAddress = 0xf000;

	/**
	 * Length of the loaded array, which is the requested file_size, announced as FILE_SIZE.
	 */
	int fileSize = 0;

	ApplicationLayer applicationLayer;
	A2DPManager a2dpManager;
	BootloaderCallback callback;
	Thread workerThread = null;
	/**
	 * Volatile because stopListenThread writes it from other threads while the listener loop polls
	 * it.
	 */
	volatile boolean stopWorker;
	/**
	 * These flags pick the path taken on a bootloader reply; program_update_flag is cleared once
	 * PRG_TFM is sent, and image_update_flag once PRG_EXF is sent.
	 */
	boolean program_update_flag = false;
	boolean image_update_flag = false;
	/**
	 * Set after a HASH command goes out; the listener then discards the next complete line instead
	 * of parsing it.
	 */
	boolean data_hash_sent = false;
	/**
	 * When true, the connect callback skips the A2DP link and goes straight to the loopback probe;
	 * both start methods set it, and a completed update clears it.
	 */
	public boolean skip_A2DP_flag = false;

	public String bot_name;

	/**
	 * Text of the last command sent, padded to 100 bytes with X, or the marker SEND_DATA;
	 * checkreceivedData matches on it with contains.
	 */
	public String state = null;
	private long send_data_hash = 0;

	/**
	 * Set by sendDataProgram: true after a chunk was sent, so the next <ACKD> is answered with that
	 * chunk's hash rather than more data.
	 */
	private boolean isEnd_of_datachunk;
	/**
	 * Set by sendDataProgram once getChunk returns null, meaning every byte of the file has gone out.
	 */
	private boolean isEnd_of_BulkData;

	/**
	 * Read cursor over the loaded file: getChunk copies the bytes at offset without moving it, and
	 * updateCount advances offset by the last chunk's size, so a chunk can be re-read until the
	 * robot confirms it.
	 */
	public class DataDetails
	{
		int offset = 0;
		byte[] dataBytes = null;
		int length = 0;
		int remaining = 0;
		byte[] currChunk = null;
		int curr_chunk_size = 0;
		/**
		 * Hash of the unpadded chunk last returned by getChunk, sent in the HASH command.
		 */
		long currHash = 0;
		/**
		 * count is the number of chunks confirmed so far and totalCount is ceil(length /
		 * dataChunkSize); their ratio drives the progress reports.
		 */
		int count = 0;
		int totalCount = 0;
		int image_chunk_start;
		int num_image_chunk;

		/**
		 * Returns up to pgmLength bytes from offset and records them as the current chunk and
		 * hash. With length 10000 and 4096-byte chunks, offsets 0 and 4096 give 4096 bytes, offset
		 * 8192 gives 1808 (8192 + 4096 >= 10000), and offset 10000 gives 0 bytes and so null.
		 */
		public byte[] getChunk(int pgmLength)
		{
			int chunk_length = pgmLength;
			if (offset + pgmLength >= length)
				chunk_length = length - (offset);

			Log.e(TAG, "current offset is " + offset + ":" + pgmLength + ":" + length + ":" + chunk_length);

			if (chunk_length <= 0)
			{
				// No more to send!
				return null;
			}

			byte[] chunk = new byte[chunk_length];
			System.arraycopy(dataBytes, offset, chunk, 0, chunk_length);
			currChunk = chunk;
			curr_chunk_size = chunk_length;

			currHash = doHash(currChunk);

			return chunk;

		}

		public int getImage_chunk_start()
		{
			return image_chunk_start;

		}

		public int getNum_image_chunk()
		{
			return num_image_chunk;
		}

		public void setImage_chunk_start(int image_chunk_start)
		{
			this.image_chunk_start = image_chunk_start;

		}

		public void setNum_image_chunk(int num_image_chunk)
		{
			this.num_image_chunk = num_image_chunk;
		}

		/**
		 * Must follow a confirmed getChunk; each call moves offset by curr_chunk_size, so calling
		 * it twice skips a chunk.
		 */
		public void updateCount()
		{
			count++;
			offset += curr_chunk_size;
		}

	}

	DataDetails data_details = new DataDetails();

	/**
	 * Runs once A2DPManager reports. On success it sends the loopback probe that starts the
	 * flashing conversation; on failure it reports an error.
	 */
	A2DPCallback a2dpcallback = new A2DPCallback()
	{

		@Override
		public void connectStatus(boolean status)
		{
			if (status)
			{
				Log.e(TAG, "a2dp callback is a success");
				callback.connectSuccess();
				if (!sendLoopBack())
				{
					Log.e(TAG, "error in connecting to robot");
					sentStatus(false);
				}
			}

			else
			{
				Log.e(TAG, "a2dp callback is a failure");
				Log.e(TAG, "error in robot connect");
				sentStatus(false);
			}
		}

	};

	RobotCallback robotCallback = 
			new RobotCallback() {
		// On connect, the work moves to a new thread so the sleeps do not block the callback. Mode
		// 1 is set first because the listener idles while the transport mode is 0.
		public void RobotConnectCallback(int code) {
			Log.e("err", "Inside BluetoothCallback code:" + code);
			if(DeviceLayer.STATE_CONNECTED == code) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						applicationLayer.transportLayer.setMode(1);
						if(skip_A2DP_flag) {
							Log.e(TAG, "Skipped A2DP connection! Proceeding for firmware/image update...");
							callback.connectSuccess();
							if (!sendLoopBack())
							{
								Log.e(TAG, "error in connecting to robot");
								sentStatus(false);
							}
						}
						else {
							try {
								// Waits 5000 ms before starting A2DP.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							initA2DP(getBotName());
						}
					}

				}).start();
			} else {
				Log.e(TAG, "error in robot connect");
				sentStatus(false);
			}
		}

		// Only logs. For a STAT= reply it takes characters 5 to 8, the four after a leading STAT=,
		// as the voltage text; a message shorter than nine characters throws.
		public void RobotMessageCallback(final byte[] byteData) {
			Log.e("err", "Inside RobotMessageCallback byte[]x:" + new String(byteData));
			String message=new String(byteData);
			Log.e(TAG,"callback message is " + message);
			if(message.contains("STAT=")){
				String volt=message.substring(5, 9);
				Log.e(TAG,"battery voltage is " + volt);

			}
		}

		public void GetRobotList(Object object) {
			Log.e("err", "Inside GetRobotList Object c:" + (String)object);
		}

	};


	/**
	 * One-at-a-time style hash: each unsigned byte is added and mixed in with shifts, then three
	 * final mixing steps run. All arithmetic wraps in a 32-bit int, so the returned long is that
	 * int sign-extended and can be negative. An empty array gives 0.
	 */
	private long doHash(byte[] key)
	{
		int i = 0;
		int hash = 0;
		while (i != key.length)
		{
			hash += (key[i] & 0x0ff);
			hash += (hash << 10);
			hash ^= (hash >> 6);
			i++;
		}
		hash += (hash << 3);
		hash ^= (hash >> 11);
		hash += (hash << 15);
		return hash;

	}

	/**
	 * Must be called before any other method; it builds the ApplicationLayer that routes
	 * connection events and messages to robotCallback.
	 */
	public void init(BootloaderCallback bootloaderCallback, Activity myActivity)

	{
		
		callback = bootloaderCallback;
		activity = myActivity;
		applicationLayer = new ApplicationLayer(robotCallback);
	}

	/**
	 * Resets the per-transfer state, and both start methods call it first. Clearing
	 * isEnd_of_datachunk matters for images, since the ACKD branch that sends a HASH is taken only
	 * while that flag is true.
	 */
	public void init()
	{
		isEnd_of_BulkData = false;
		isEnd_of_datachunk = false;
		data_details = new DataDetails();
		send_data_hash = 0;

	}

	/**
	 * Sends the loopback probe, which sets state, and only then restarts the listener so the
	 * echoed reply is matched against it. Returns false if the send fails.
	 */
	public boolean sendLoopBack()
	{

		if (sendCommand("<LOOPBACK_TEST_BYTE>") == null)
		{
			Log.e(TAG, "error sending loopback commadn ");
			return false;
		}
		else
		{

			beginListenForData();
		}
		return true;
	}

	/**
	 * Sends PRGFL as a 100-byte frame through sendDataCommand without touching state; used when
	 * the robot answers from its target firmware, before reconnecting.
	 */
	public boolean sendprgfl()
	{

		byte[] sendByte = generate100ByteData("PRGFL");
		Log.e("errrr",
				"DATA SENDING:" + new String(sendByte) + ":"
						+ new String(sendByte).length());
		return applicationLayer.transportLayer.sendDataCommand(sendByte);
	}

	public boolean dataChunkCheck()
	{
		return isEnd_of_datachunk;
	}

	public boolean getdataEnd()
	{
		return isEnd_of_BulkData;
	}

	/**
	 * Same framing as sendprgfl, for the image path.
	 */
	public boolean imgfl()
	{

		byte[] sendByte = generate100ByteData("IMGFL");
		Log.e("errrr",
				"DATA SENDING:" + new String(sendByte) + ":"
						+ new String(sendByte).length());
		return applicationLayer.transportLayer.sendDataCommand(sendByte);
	}

	/**
	 * Does nothing when getBluetoothStatus() returns 0. Otherwise A2DPManager.init runs on its own
	 * thread, and its result arrives in a2dpcallback.
	 */
	public void initA2DP(final String bot_name)
	{
		if (applicationLayer.getBluetoothStatus() != 0)
		{
			a2dpManager = new A2DPManager();
			a2dpManager.application = activity;
			a2dpManager.callback = a2dpcallback;
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					a2dpManager.init(bot_name, true);

				}
			}).start();

		}
	}

	/**
	 * Logs and passes status straight to errorCallBack; the true case is how success is reported.
	 */
	public void sentStatus(boolean status)
	{
		Log.e(TAG, "error callback status " + status);
		if (!status)
		{
			callback.errorCallBack(status);
		}
		else
		{
			callback.errorCallBack(status);
		}
	}

	/**
	 * Builds the image command from the chunk count and start, each zero-padded to four digits: 3
	 * chunks from 12 gives <PRG_EXF=0003_0012>. Returns the padded frame, which is now also in
	 * state, or null if sending failed.
	 */
	public String sentImageTarget()
	{
		Log.e("ZZZZZZZZZZZ",
				"we are in the bootloader firmware the connect function");

		String ret = sendCommand(PROGRAM_EXECUTE_FLASH
				+ String.format("%04d", data_details.getNum_image_chunk())
				+ "_"
				+ String.format("%04d", data_details.getImage_chunk_start())
				+ ">");
		if (ret == null)
		{
			Log.e(TAG, "error in sendTarget Program");
			return null;
		}

		else
			Log.e(TAG, "sending image target");

		return ret;
	}

	/**
	 * Starts the program path in the bootloader; the ACK to this frame begins the header sequence.
	 */
	public String sentProgramTarget()
	{
		Log.e("ZZZZZZZZZZZ",
				"we are in the bootloader firmware the connect function");
		String ret = sendCommand(PROGRAM_TARGET_FIRMWARE);
		if (ret == null)
		{
			Log.e(TAG, "error in sendTarget Program");
			return null;
		}
		return ret;
	}

	/**
	 * Frames the command to 100 bytes and sends it. state is replaced only on success, so a failed
	 * send leaves the previous state and returns null. The returned string is the whole padded
	 * frame, X filler included.
	 */
	public String sendCommand(String command)
	{
		byte[] sendByte = generate100ByteData(command);
		String state = new String(sendByte);
		if (!applicationLayer.transportLayer.sendDataCommand(sendByte))
		{
			return null;
		}

		else
		{
			this.state = state;
		}

		return state;
	}

	/**
	 * Returns false only when the file cannot be read. Otherwise it returns true once the transfer
	 * is set up, even when bot_name is null, in which case errorCallBack(true) is called instead
	 * of connecting. The rest runs asynchronously from the connect callback.
	 */
	public boolean start_program_flash(String filename, int file_size, String bot_name)
	{
		init();
		byte[] fileData = getFromSdcard(filename, file_size);
		if (fileData == null)
		{
			Log.e(TAG, "error reading file from SD Card");
			callback.errorCallBack(false);
		}

		else
		{
			fileSize = fileData.length;
			Log.e(TAG, "Program file size: " + fileSize);
			data_details = new DataDetails();
			data_details.dataBytes = fileData;

			data_details.length = fileData.length;
			data_details.offset = 0;
			data_details.remaining = fileData.length;

			// For example, 10000 bytes in 4096-byte chunks gives 3.
			data_details.totalCount = (int) Math.ceil((double) data_details.length / dataChunkSize);
			Log.e(TAG, "Total chunk count: " + data_details.totalCount);

			program_update_flag = true;
			image_update_flag = false;
			// Flashing always skips A2DP; the flag is cleared again when an update completes.
			skip_A2DP_flag = true;
			if (bot_name != null)
			{
				connect(bot_name);
			}
			else
				callback.errorCallBack(true);

			return true;

		}

		return false;

	}

	/**
	 * Same setup as start_program_flash, plus the chunk start and count that sentImageTarget
	 * sends; the image flag routes the bootloader reply to PRG_EXF.
	 */
	public boolean start_image_flash(String filename, int size,
	                                 String bot_name, int image_chunk_start, int num_image_chunk)
	{

		init();
		byte[] fileData = getFromSdcard(filename, size);
		if (fileData == null)
		{
			Log.e(TAG, "error reading file from SD Card");
			callback.errorCallBack(false);
		}
		else
		{
			fileSize = fileData.length;
			Log.e(TAG, "Image file size: " + fileSize);
			data_details = new DataDetails();
			data_details.setImage_chunk_start(image_chunk_start);
			data_details.setNum_image_chunk(num_image_chunk);
			data_details.dataBytes = fileData;

			data_details.length = fileData.length;
			data_details.offset = 0;
			data_details.remaining = fileData.length;

			data_details.totalCount = (int) Math.ceil((double) data_details.length / dataChunkSize);
			Log.e(TAG, "Total chunk count: " + data_details.totalCount);

			image_update_flag = true;
			program_update_flag = false;
			skip_A2DP_flag = true;
			if (bot_name != null) connect(bot_name);
			else callback.errorCallBack(true);

			return true;
		}
		return false;
	}

	/**
	 * Stores the name for later reconnects through getBotName. A null or empty name returns false
	 * with no callback, and an exception from onCreateView is reported as errorCallBack(false). A
	 * true result only means the connection was started; the outcome arrives in robotCallback.
	 */
	public boolean connect(String bot_name)
	{
		this.bot_name = bot_name;
		boolean retval = false;
		try
		{
			if (bot_name != null && !bot_name.isEmpty())
			{

				applicationLayer.onCreateView(bot_name);
				retval = true;
			}
		}
		catch (Exception e)
		{
			Log.e("TAG", "Exception :::" + e.getMessage());
			callback.errorCallBack(false);
		}
		return retval;
	}

	/**
	 * Appends data plus CRLF to a fixed stats file, creating the file if it is absent. The
	 * directory is not created, so if it is absent the write ends in the caught IOException, which
	 * is only logged. context is used only for a log line.
	 */
	private void writeToFile(String data, Context context)
	{
		try
		{
			Log.e(TAG, "File path: " + context.getFilesDir());

			File statsFile = new File("/mnt/sdcard/bootloader/",
					"Rendato_MIKO_Factory_Stats.txt");
			Log.e(TAG, "checking new file " + statsFile.getAbsolutePath());
			if (!statsFile.exists())
			{
				Log.e(TAG, "Creating new file " + statsFile.getAbsolutePath());
				statsFile.createNewFile();
				statsFile.setWritable(true);
			}

			FileOutputStream outputStream = new FileOutputStream(statsFile, true);
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);
			writer.write(data);
			writer.write("\r\n");
			writer.close();
		}
		catch (IOException error)
		{
			Log.e("Exception", "File write failed: " + error.toString());
		}
	}

	/**
	 * Called for FSTATS= replies from checkreceivedData; it needs activity, so init(callback,
	 * activity) must have run first.
	 */
	public void storeFactoryStatsInFile(String data)
	{
		Log.e(TAG, "Factory Stats Parse: "+data);
		writeToFile(data, activity);
	}

	/**
	 * Replaces any running listener: it signals, interrupts and joins the old worker before
	 * starting a new one, so only one thread reads the transport. If the join is interrupted,
	 * errors are reported, but a new worker is still started.
	 */
	void beginListenForData()
	{
		Log.e(TAG, "Listening..");
		stopWorker = false;
		if (workerThread != null)
		{
			Log.e(TAG, "b4 stop");
			stopListenThread();
			workerThread.interrupt();
			try
			{
				workerThread.join();
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, "error in waiting for thread to join");
				sentStatus(false);
				callback.errorCallBack(false);
				e.printStackTrace();
			}

		}

		stopWorker = false;
		workerThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					int byteread;
					// Holds the current line. count survives across reads, so a line split between
					// reads is rebuilt. More than 1024 bytes without a newline throws, and the
					// catch below reports an error.
					byte buffer[] = new byte[1024];
					int count = 0;
					while (!Thread.currentThread().isInterrupted() && !stopWorker)
					{

						// Polls every 100 ms until a transport exists and its mode is non-zero.
						if (applicationLayer.transportLayer == null)
						{
							Thread.sleep(100);
							continue;
						}
						else
						{
							byteread = applicationLayer.transportLayer.getInputStreamAvailable();
							if (applicationLayer.transportLayer.getMode() == 0)
							{
								Thread.sleep(100);
								continue;
							}
						}

						if (byteread > 0)
						{
							byte byteBuffer[] = applicationLayer.transportLayer.readBuffer(byteread);

							for (int i = 0; i < byteBuffer.length; i++)
							{
								byte b = byteBuffer[i];
								Log.e("AAAAA", "data is " + b);
								if (b == 0x0A)
								{// end of string reached
									// The line that follows a HASH command is dropped unparsed.
									if (data_hash_sent)
									{
										data_hash_sent = false;
										count = 0;
									}
									else
									{
										byte[] lineBytes = new byte[count];
										Log.e(TAG, "copyting bytes from source buffer " + count);
										System.arraycopy(buffer, 0, lineBytes, 0, lineBytes.length);
										Log.e(TAG, " bytes from source buffer " + lineBytes.length);
										String receivedData = new String(lineBytes, "US-ASCII");
										String byteValues = "";
										for (int j = 0; j < lineBytes.length; j++)
										{
											byteValues += lineBytes[j];
										}
										Log.e(TAG, "received bytes are " + byteValues);
										// A false result ends the listener, which then reports
										// failure.
										if (!checkreceivedData(receivedData))
										{
											Log.e(TAG, "error on data or exit the thread");
											stopWorker = true;
											sentStatus(false);
											callback.errorCallBack(false);
											count = 0;
											// break only leaves the byte scan; the while loop then
											// exits because stopWorker is set.
											break;
										}
										else
										{
											Log.e(TAG, "validated received data");
										}
										// The scan goes on, so a further line in the same read
										// is parsed too.
										count = 0;
									}
								}
								else
								{
									buffer[count] = b;
									count++;
								}
							}
						}

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.e(TAG, "Error in receiving data " + e.getMessage());
					stopWorker = true;
					callback.errorCallBack(false);
					sentStatus(false);
				}

				// stopWorker stays true after any exit, so a fresh beginListenForData call is
				// needed to read again.
				stopWorker = true;
				Log.e("ZZZ", "complete executing the worker thread");

			}
		});

		workerThread.start();
	}

	public void stopListenThread()
	{
		stopWorker = true;
	}

	/**
	 * Makes a 100-byte frame of X filler with the command's bytes at the start; "<MODR>" gives
	 * those six bytes followed by 94 X. It copies cmd.length() bytes, which equals the byte count
	 * only for ASCII, and a command longer than 100 throws.
	 */
	public static byte[] generate100ByteData(String cmd)
	{
		byte sendByte[] = new byte[100];
		for (int i = 0; i < 100; i++)
		{
			sendByte[i] = 'X';
		}
		byte[] cmdBytes = cmd.getBytes();
		System.arraycopy(cmdBytes, 0, sendByte, 0, cmd.length());
		return sendByte;

	}

	/**
	 * Reads until file_size bytes are in or the stream ends. A shorter file leaves the rest zero,
	 * but the array is still file_size long, so that size is what gets flashed. Any exception
	 * while opening or reading yields null; a negative size throws before the try.
	 */
	public static byte[] getFromSdcard(String filename, int file_size)
	{
		byte[] bytes = new byte[file_size];
		Log.e(TAG, "Filename: " + filename);
		Log.e(TAG, "File size: " + file_size);
		try (FileInputStream fis = new FileInputStream(filename))
		{
			int size = 0;
			while (size < file_size)
			{
				int read = fis.read(bytes, size, file_size - size);
				if (read < 0)
					break;
				size = size + read;
			}
		}
		catch (Exception e)
		{
			bytes = null;
			Log.e(TAG, "error reading file from sd card " + filename + ":" + e.getMessage());

		}

		return bytes;
	}

	/**
	 * Dispatches one reply line on state and the reply text; the first matching branch wins, so
	 * order matters. Returns false to make the listener stop and report failure; any exception,
	 * including one from a null state, also returns false.
	 */
	public boolean checkreceivedData(String receivedData)
	{
		Log.e(TAG, "xxReceived Command  :" + receivedData + ":" +
				state + ":");

		try
		{

			// Factory stats that arrive during a mode request are stored here, ahead of the branch
			// below, which would otherwise take the reply.
			if (state.contains(MODE_REQUEST)
					&& receivedData.contains("FSTATS="))
			{
				Log.e("ZZZZZZZZZZZ", "Received factory stats");
				storeFactoryStatsInFile(receivedData);
			}
			else if (state.contains("<LOOPBACK_TEST_BYTE>") ||
					state.contains(MODE_REQUEST))
			{
				// Handshake: an echoed loopback is answered with a mode request.
				if (state.contains("<LOOPBACK_TEST_BYTE>")
						&& receivedData.contains("<LOOPBACK_TEST_BYTE>"))
				{
					if (sendCommand(MODE_REQUEST) == null)
						return false;
					else
						Log.e(TAG, "sending mdoe request command ");
				}
				else if (state.contains(MODE_REQUEST)
						&& receivedData.contains(BOOTLOADER_FIRMWARE))
				{
					Log.e(TAG, "Received bootloader mode");
					Log.e(TAG, "Interrupting main thread..." + program_update_flag + ":" + image_update_flag);
					// Both flags are checked in turn, so the program command is sent before the
					// image one; each flag is cleared once its command has been sent.
					if (program_update_flag)
					{
						Log.e(TAG, "Initiating program update procedure...");
						if (sentProgramTarget() == null) return false;
						program_update_flag = false;
					}
					if (image_update_flag)
					{
						Log.e(TAG, "Initiating image update procedure...");
						if (sentImageTarget() != null)
						{
							image_update_flag = false;
						}
						else
						{
							return false;
						}
					}
				}
				else if (state.contains(MODE_REQUEST)
						&& receivedData.contains(TARGET_FIRMWARE))
				{
					Log.e("ZZZZZZZZZZZ", "we are in the target firmware the connect function");

					// In the target firmware, the matching switch command is sent and the session
					// is restarted. The listener is stopped and then joined from a new thread,
					// because this code runs on the listener itself; after 8000 ms the robot is
					// reconnected. The flag stays set, so a later BOOT reply takes the bootloader
					// branch.
					if (program_update_flag)
					{
						sendprgfl();
						stopListenThread();
						Thread firmwareUpdateThread = new Thread(new Runnable()
						{

							@Override
							public void run()
							{
								workerThread.interrupt();
								try
								{
									workerThread.join();
									Thread.sleep(8000);
									connect(getBotName());
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								Log.e("ZZZZZZZZZZZ", "calling the connect function");
							}
						});
						firmwareUpdateThread.start();

					}
					else if (image_update_flag)
					{
						imgfl();
						stopListenThread();
						Thread firmwareUpdateThread = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								workerThread.interrupt();
								try
								{
									workerThread.join();
									Thread.sleep(8000);
									connect(getBotName());
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								Log.e("ZZZZZZZZZZZ", "calling the connect function");
							}
						});
						firmwareUpdateThread.start();
					}
					else
					{
						Log.e(TAG, "no image of flash update,exiting thread");
					}

				}

			}

			else if (receivedData.contains("FSTATS="))
			{

				Log.e("ZZZZZZZZZZZ", "Received factory stats");
				storeFactoryStatsInFile(receivedData);
			}
			else if (receivedData.contains(ACK))
			{

				// Each ACK advances the header sequence according to state: PRG_TFM, FILE_SIZE,
				// FILE_ADDRESS, FIRMWARE_VER, CHUNK_SIZE, ERASE_FLASH, then RECEIVE_BULK_DATA. A
				// PRG_EXF state instead starts sending image chunks at once.
				if (state.contains(PROGRAM_EXECUTE_FLASH)
				)
				{
					Log.e(TAG, "sending the image data");
					state = "SEND_DATA";
					if (!sendDataImage()) return false;

				}
				else if (state.contains(PROGRAM_TARGET_FIRMWARE))
				{
					String cmd = "<FILE_SIZE=" + fileSize + ">";

					if (sendCommand(cmd) == null)
					{
						Log.e(TAG, "cannot send file size");
						return false;
					}
					else Log.e(TAG, "1   :" + cmd);

				}
				else if (state.contains("<FILE_SIZE="))
				{
					String cmd = "<FILE_ADDRESS=" + fileAddress + ">";

					if (sendCommand(cmd) == null)
					{
						Log.e(TAG, "cannot send file FILE_ADDRESS");
						return false;
					}
					else
						Log.e(TAG, "2   :" + cmd);

				}
				else if (state.contains("<FILE_ADDRESS="))
				{
					if (sendCommand("<FIRMWARE_VER=V1.00>") == null)
					{
						Log.e(TAG, "cannot send file FIRMWARE_VER");
						return false;
					}
					else
						Log.e(TAG, "3   :" + "<FIRMWARE_VER=V1.00>");

				}
				else if (state.contains("<FIRMWARE_VER="))
				{
					String cmd = "<CHUNK_SIZE=" + dataChunkSize + ">";

					if (sendCommand(cmd) == null)
					{
						Log.e(TAG, "cannot send file DATA_CHUNK_SIZE");
						return false;
					}
					else Log.e(TAG, "3   :" + cmd);

				}
				else if (state.contains("<CHUNK_SIZE="))
				{
					if (sendCommand("<ERASE_FLASH>") == null)
					{
						Log.e(TAG, "cannot send file DATA_CHUNK_SIZE");
						return false;
					}
					else Log.e(TAG, "3   :" + "<ERASE_FLASH>");
				}
				else if (state.contains("<ERASE_FLASH>"))
				{
					if (sendCommand("<RECEIVE_BULK_DATA>") == null)
					{
						Log.e(TAG, "cannot send file RECEIVE_BULK_DATA");
						return false;
					}
					else
						Log.e(TAG, "3   :" + "<RECEIVE_BULK_DATA>");
				}

				else if (receivedData.contains("<FLASH_PROGRAMMED>"))
				{
					// The flashed chunk is confirmed, so advance past it and send the next; when
					// getChunk finds nothing left, END_OF_BULK_DATA goes out instead. This test is
					// on the reply text, so it fires whenever state no longer matches an earlier
					// branch, for example after a HASH frame.
					data_details.updateCount();
					if (!sendDataProgram())
					{
						return false;
					}
					else
					{

						Log.e(TAG, "isEnd_of_BulkData:" + getdataEnd());
						if (getdataEnd())
						{
							if (sendCommand("<END_OF_BULK_DATA>") == null)
							{
								Log.e(TAG, "cannot send file RECEIVE_BULK_DATA");
								return false;
							}
							else
								Log.e(TAG, "3   :" + "<END_OF_BULK_DATA>");
						}
					}
				}
				else if (state.contains("<END_OF_BULK_DATA>"))
				{
					// The ACK of END_OF_BULK_DATA ends the program update; success is reported
					// after the listener thread has been joined.
					Log.e(TAG, "Firmware update process complete! Setting A2DP connection mandatory");
					skip_A2DP_flag = false;
					stopListenThread();
					Thread firmwareUpdateThread = new Thread(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								workerThread.interrupt();
								workerThread.join();
								sentStatus(true);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								callback.errorCallBack(false);
								Log.e(TAG, "Error in starting start_program_flash");
							}
						}
					});
					firmwareUpdateThread.start();
				}
			}
			else if (receivedData.contains(ACKD))
			{
				// after a data chunk is acknowledged, its hash is sent before the next chunk
				if ((state.contains("SEND_DATA") || state.contains("<HASH=")) && dataChunkCheck())
				{
					// isEnd_of_datachunk is set only by sendDataProgram, so image transfers never
					// take this branch and fall through to the SEND_DATA branch below.
					String cmd = "<HASH=" + data_details.currHash + ">";
					if (sendCommand(cmd) == null)
					{
						Log.e(TAG, "cannot send file HASH");
						return false;
					}
					else
					{
						data_hash_sent = true;
						Log.e(TAG, "5   :" + cmd);
					}
				}
				else if (state.contains("<RECEIVE_BULK_DATA>"))
				{
					// First program chunk; from here on, state is SEND_DATA or a HASH frame.
					Log.e(TAG, "sending the data");
					state = "SEND_DATA";
					if (!sendDataProgram()) return false;
				}
				else if (state.contains("SEND_DATA"))
				{
					// Image chunks are confirmed by ACKD alone: advance past the chunk and send
					// the next.
					data_details.updateCount();
					Log.e(TAG, "sending the data");
					state = "SEND_DATA";
					if (!sendDataImage()) return false;
				}
			}
			else if (receivedData.contains("<IMG_UPDATE_SUCCESS>"))
			{
				Log.e(TAG, "Image update process complete! Setting A2DP connection mandatory");
				skip_A2DP_flag = false;
				// Reports 50, the top of the halved progress values sent during the transfer.
				callback.progressStatusCallBack(50);
				stopListenThread();
				Thread imageUpdateThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						workerThread.interrupt();
						try
						{
							workerThread.join();
							callback.errorCallBack(true);
						}
						catch (InterruptedException e)
						{
							callback.errorCallBack(false);
							e.printStackTrace();
						}
						Log.e("ZZZZZZZZZZZ", "calling the connect function");
					}
				});
				imageUpdateThread.start();
			}
			else if (receivedData.contains("<FIRMWARE_UPDATE_SUCCESS>"))
			{
				// Reports success before the listener is stopped; the helper thread reports it
				// again through errorCallBack(true) after the join.
				sentStatus(true);
				stopListenThread();
				Thread firmwareUpdateThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							workerThread.interrupt();
							workerThread.join();
							callback.errorCallBack(true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							callback.errorCallBack(false);
							Log.e(TAG, "Error in starting start_program_flash");
						}
					}
				});
				firmwareUpdateThread.start();
			}
			else if (receivedData.contains("<FIRMWARE_UPDATE_FAILURE>"))
			{
				sentStatus(false);
				callback.errorCallBack(false);
				stopListenThread();
				Thread firmwareUpdateThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							workerThread.interrupt();
							workerThread.join();
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Log.e(TAG, "Error in starting start_program_flash");
						}
					}
				});
				firmwareUpdateThread.start();
				// Returning false makes the listener report failure once more and stop.
				return false;
			}
			else if (receivedData.contains("<INCORRECT_DATA>"))
			{
				// Resends the chunk at the unchanged offset: with state SEND_DATA it goes out in
				// image framing, and otherwise through sendDataProgram.
				if (state.contains("SEND_DATA"))
				{
					Log.e(TAG, "sending the data");
					state = "SEND_DATA";
					if (!sendDataImage()) return false;
				}
				else if (!sendDataProgram())
				{
					return false;
				}
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e(TAG, "error in check received data " + ex.getMessage());
			return false;
		}
		return true;
	}

	public boolean sendDataProgram()
	{
		Log.e(TAG, "senddatax-->");
		// Program chunks go out as exactly dataChunkSize bytes, with a short last chunk
		// zero-padded, while the hash sent later covers only the real bytes.
		byte[] data = data_details.getChunk(dataChunkSize);
		byte[] paddedChunk = new byte[dataChunkSize];

		Log.e(TAG, "completed gettting the chunk ");
		if (data == null)
		{
			Log.e(TAG, "completed gettting the chunk,chunk is null ");
			// End reached: set the flag the FLASH_PROGRAMMED branch checks, and clear
			// isEnd_of_datachunk so a later ACKD no longer sends a HASH.
			isEnd_of_BulkData = true;
			isEnd_of_datachunk = false;
			callback.progressStatusCallBack(50);
		}
		else
		{
			isEnd_of_datachunk = true;
			System.arraycopy(data, 0, paddedChunk, 0, data.length);

			Log.e(TAG, "sending the chunk data");
			// transmit data command
			if (!applicationLayer.transportLayer.sendCommand(paddedChunk))
			{
				Log.e(TAG, "ERROR IN SENDING DATA");
				return false;
			}
			Log.e(TAG, "completed sending the chunk data");
			Log.e(TAG, "Value length" + data.length);
			// count is the number of chunks already confirmed, so the first send reports 0; for
			// example, count 1 of 3 gives 33, reported as 16.
			int progress = (int) ((float) data_details.count / data_details.totalCount * 100);
			Log.e(TAG, "Bootloader process progress: "+progress);
			callback.progressStatusCallBack(progress/2);
		}

		return true;
	}

	/**
	 * Sends the current chunk padded to dataChunkSize, followed by its hash as 15 ASCII bytes,
	 * which makes 4111 bytes with the defaults. Unlike the program path, the hash covers the
	 * padded chunk and travels in the same frame, and the end flags are left untouched.
	 */
	public boolean sendDataImage()
	{
		boolean res = false;
		Log.e(TAG, "sendDataImage-->");
		byte[] data = data_details.getChunk(dataChunkSize);

		Log.e(TAG, "completed gettting the chunk ");

		byte[] paddedChunk = new byte[dataChunkSize];
		System.arraycopy(data, 0, paddedChunk, 0, data.length);

		byte[] hash = longToBytes(doHash(paddedChunk));

		byte[] totalByte = new byte[hash.length + dataChunkSize];

		System.arraycopy(paddedChunk, 0, totalByte, 0, paddedChunk.length);
		System.arraycopy(hash, 0, totalByte, paddedChunk.length, hash.length);
		Log.e(TAG, "sending the chunk data");
		// transmit data command
		if (!applicationLayer.transportLayer.sendCommand(totalByte))
		{
			Log.e(TAG, "ERROR IN SENDING DATA");
		}

		else
		{
			res = true;
			Log.e(TAG, "completed sending the chunk data");
			Log.e(TAG, "Value length" + data.length);
			int progress = (int) ((float) data_details.count / data_details.totalCount * 100);
			Log.e(TAG, "Bootloader process progress: "+progress);
			callback.progressStatusCallBack(progress/2);

		}
		return res;
	}

	/**
	 * Writes the decimal text of x into a 15-byte array, ends it with a 0 byte and leaves the rest
	 * 0; -123 gives '-', '1', '2', '3', 0 and ten more zeros. An int-range hash takes at most 11
	 * characters, so it fits, while a value needing 15 or more characters throws.
	 */
	public byte[] longToBytes(long x)
	{
		String data = x + "";
		byte[] bytes = new byte[15];
		int size = data.length();
		byte[] digits = data.getBytes();
		for (int i = 0; i < size; i++)
		{
			bytes[i] = digits[i];
		}
		bytes[size] = 0;
		return bytes;
	}

	public String getBotName()
	{
		return bot_name;
	}

}
