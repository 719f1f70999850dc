/*
 * Connects a speech-driven robot app to a chat server over a WebSocket and plays the server's
 * replies as expressions, speech, audio and motion. Recognized speech enters through process, is
 * swear-word masked and sent by webSocketSend, and replies come back through the client's
 * onMessage, which decrypts them and hands them to setResponse to build and play ExpressionMsg
 * lists. Login runs in a fixed order: init opens the socket, onOpen sends the login line and sets
 * count to 1, and the first reply carries the AES key and encryption mode before startTutorial
 * runs. Background threads poll connectivity every ten seconds, time out unanswered questions, run
 * delays and perform a loopback and mode-request handshake with the robot after an A2DP
 * connection. Most state lives in plain fields shared between these threads and the socket
 * callbacks.
 */
package rendato.interaction.interaction;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.annotation.Keep;
import android.util.Base64;

import com.boot.download.UserDetails;
import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.connect2.A2DPManager;
import com.google.gson.Gson;
import com.lansalix.audio.AudioPlayer;
import com.lansalix.message.AttributionFrame;
import com.lansalix.message.AttributionMsg;
import com.lansalix.message.AudioMsg;
import com.lansalix.message.TTSFrame;
import com.lansalix.message.TTSMsg;
import com.lansalix.synthesis.AcapelaSpeechSynthesis;

import comm.rendato.app_bluetooth.comm.ApplicationLayer;
import comm.rendato.app_bluetooth.comm.message.commandInterface;

import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.acattsandroidsdkdemo.DatabaseHandler;
import rendato.acattsandroidsdkdemo.DelayFrame;
import rendato.acattsandroidsdkdemo.DelayMsg;
import rendato.acattsandroidsdkdemo.Motion2Msg;
import rendato.apis.APIS;
import rendato.apis.ParameterAPIResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import recognizer.GSpeechRecognizer;

public class SocialInteraction_SpeechChat extends SocialInteraction {

	/**
	 * Live WebSocket connection. init replaces it, and clientClose, doEnd and
	 * retryInternetConnection set it to null, so callers check it for null before use.
	 */
	WebSocketClient client;
	/**
	 * Marker strings for the robot handshake after an A2DP connection: LOOPBACK_TEST_BYTE and
	 * MODE_REQUEST are sent, and a reply containing BOOTLOADER_FIRMWARE or TARGET_FIRMWARE ends
	 * the handshake.
	 */
	public static final String BOOTLOADER_FIRMWARE = "<BOOT>";
	public static final String TARGET_FIRMWARE = "<TRGF>";
	public static final String LOOPBACK_TEST_BYTE = "<LOOPBACK_TEST_BYTE>";
	public static final String MODE_REQUEST = "<MODR>";
	/**
	 * send_bootloader_data and send_modr_request are one-shot requests that bootLoaderThread polls
	 * every 100 ms and clears as soon as it acts on them. start_Trigger_internet_loss is set when
	 * the socket closes in learn_with_miko mode.
	 */
	public boolean send_bootloader_data, start_Trigger_internet_loss;
	public boolean send_modr_request;
	/**
	 * Time of the last send. replyMonitorThread reads only its seconds field to set up its waiting
	 * window.
	 */
	Calendar questionSend;
	mikoProperties properties;
	String[] robotChatSentence;
	String text;
	AndroidUnityInterface uinterface = null;
	/**
	 * True from onOpen until clientClose. webSocketSend transmits only while both this and
	 * internet_flag are true.
	 */
	boolean web_socket_enable = false;
	/**
	 * clearTimeout sets timeout_exit and joins timeout_thread when one exists.
	 */
	boolean timeout_exit = false;
	Thread timeout_thread = null;
	Thread internetThread = null;
	/**
	 * Last result of CheckInternet, refreshed in onOpen and by internetCheckRunnable every ten
	 * seconds. While it is false, onMessage ignores replies and calls noInternet instead.
	 */
	boolean internet_flag = false;
	/**
	 * Message sequence counter. onOpen sets it to 1 after sending the login line, so the next
	 * reply is read as the key exchange. Each successful send adds one, and numbered replies are
	 * compared against it.
	 */
	int count = 0;
	/**
	 * Sequence numbers the server reported as timed out, in arrival order. A later reply whose
	 * number equals the head entry is dropped, and the entry is removed.
	 */
	ArrayList<String> time_out_arr = new ArrayList<String>();
	/**
	 * answerReceivedFlag is set by onMessage and cleared on each send. replyMonitorThread stops
	 * waiting as soon as it turns true.
	 */
	public boolean answerReceivedFlag = false;
	public boolean questionSndFlag = false;
	/**
	 * Seconds that replyMonitorThread waits for an answer before it raises INTERNET_LOSS.
	 */
	public final int MAX_WAITING_REPLY_TIME = 10;
	String filterSentence = "";
	/**
	 * Swear-word table used to mask outgoing text. On first run the constructor fills it from an
	 * asset.
	 */
	DatabaseHandler databaseHandler;

	/**
	 * Builds a 100-byte frame for SendData: every byte is set to 'X' as padding, then the string's
	 * bytes are copied over the start. For LOOPBACK_TEST_BYTE, its 20 characters fill bytes 0 to
	 * 19 and 80 'X' bytes follow. The copy length is the character count, so the string must be at
	 * most 100 single-byte characters or arraycopy throws.
	 */
	public static byte[] generate100ByteData(String string) {
		byte data[] = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = 'X';
		}
		System.arraycopy(string.getBytes(), 0, data, 0, string.length());
		return data;
	}

	/**
	 * Turns an XML reply into text through org.json's XML.toJSONObject. Inside the root block
	 * element, each entry of an expression array is reparsed as JSON, and its tx.seq[0].data_dsp
	 * is appended with a newline; entries that fail are skipped. If expression is not an array,
	 * getJSONArray throws, and the single value's tx.seq[0].data (not data_dsp) is returned
	 * instead.
	 */
	private static String convert(String xml) throws JSONException {
		JSONObject xmlJSONObj = XML.toJSONObject(xml);
		xmlJSONObj.toString();
		JSONObject jsonObj = xmlJSONObj.getJSONObject("block");
		String strings = "";
		try {
			JSONArray jsonArray = jsonObj.getJSONArray("expression");
			for (int i = 0; i < jsonArray.length(); i++) {
				String exp = jsonArray.getString(i);
				try {
					JSONObject object = new JSONObject(exp);
					String str = object.getJSONObject("tx").getJSONArray("seq")
							.getJSONObject(0).getString("data_dsp");
					strings = strings + str + "\n";
					System.out.println(str);
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
			String exp = jsonObj.getString("expression");
			JSONObject object = new JSONObject(exp);
			String str = object.getJSONObject("tx").getJSONArray("seq")
					.getJSONObject(0).getString("data");
			strings = str + "\n";
			System.out.println(str);
		}
		return strings;
	}

	/**
	 * Wraps plain text in a single-frame TTSMsg with time 0 and a length equal to the character
	 * count. setResponse uses it for replies that are not XML.
	 */
	public static TTSMsg create_TTS(String data) {
		TTSMsg msg = new TTSMsg();
		TTSFrame frame = new TTSFrame();
		frame.setData(data);
		frame.setLength(data.length());
		frame.setTime(0);
		msg.playFrame(frame);
		return msg;
	}

	/**
	 * Builds a one-frame DelayMsg the same way. setResponse uses it for expression text that
	 * contains delay=.
	 */
	public static DelayMsg delay_parse(String data) {
		DelayMsg msg = new DelayMsg();
		DelayFrame frame = new DelayFrame();
		frame.setData(data);
		frame.setLength(data.length());
		frame.setTime(0);
		msg.playFrame(frame);
		return msg;
	}

	/**
	 * Probes properties.getNetURL with 5-second connect and read timeouts and tolerates short
	 * outages. connectFailCount counts consecutive failures, and false is returned only from the
	 * third failure onward. Example: two failed probes return true with the count at 1 and then 2,
	 * the third returns false, and any success resets the count to 0. A MalformedURLException
	 * leaves the count unchanged. During a mini game no probe is made and true is returned. The
	 * method is synchronized because onOpen, the watchdog and retryInternetConnection call it from
	 * different threads.
	 */
	public synchronized boolean CheckInternet() {

		boolean internet = false;

		if (!uinterface.inMiniGame) {

			try {
				URL url = new URL(properties.getNetURL());
				URLConnection urlConnection = url.openConnection();
				urlConnection.setReadTimeout(5000);
				urlConnection.setConnectTimeout(5000);
				urlConnection.connect();
				Log.e(TAG, "Internet Connected");
				connectFailCount = 0;
				return true;
			} catch (ConnectException cex) {
				Log.e(TAG, "Sorry, No Internet Connection");
				connectFailCount++;
				if (connectFailCount >= 3) {
					return false;
				} else {
					return true;
				}

			} catch (MalformedURLException mfe) {
				Log.e(TAG, "Sorry, No Internet Connection");
				if (connectFailCount >= 3) {
					return false;
				} else {
					return true;
				}
			} catch (IOException ioe) {
				Log.e(TAG,
						"Sorry, No Internet Connection message:"
								+ ioe.getMessage());
				connectFailCount++;
				if (connectFailCount >= 3) {
					return false;
				} else {
					return true;
				}
			}

		} else {
			internet = true;
			Log.e("Internet", "True");
			connectFailCount = 0;
		}

		return internet;
	}

	/**
	 * Single send path for everything that goes to the server: login lines, graph control headers,
	 * location updates and user speech. It updates UI and trigger state, masks swear words in
	 * plain text and echoes the result to the UI. It then sends the message, optionally
	 * timestamped and AES-encrypted, when internet_flag and web_socket_enable are both true;
	 * otherwise it resets the display and runs noInternet on a new thread. Returns true after a
	 * send or after starting the offline path, and false for null, empty or failed sends. It calls
	 * itself to send Start_Convo.
	 */
	public boolean webSocketSend(String s) {

		boolean flag = false;
		Log.e(TAG, "s1 :" + s);
		try {
			// A null message means nothing was recognized. The rim is reset, the idle expression
			// plays, the recognizer trigger is bumped and keyword listening is re-enabled.
			if (s == null) {
				default_rim();
				uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION, "",
						true);
				speechreco.incTrigger();
				uinterface.keyDetection(true);

			} else {

				// An empty string gets the same reset, but only while the socket is up.
				if (s.length() < 1) {
					if (web_socket_enable) {
						default_rim();
						uinterface.sendEvent(
								AndroidUnityInterface.PLAY_EXPRESSION, "", true);
						speechreco.incTrigger();
						uinterface.keyDetection(true);

					}
				} else {

					boolean needFilter = false;
					boolean isTextMsg = false;

					// isTextMsg marks user text that may be filtered: any non-blank message except
					// location updates and notification starts.
					if (s.trim().length() > 0)
						if (!s.trim().startsWith("update_location"))
							if (!s.trim().startsWith("START_NOTIFICATIONS"))
								isTextMsg = true;

					String headerMsg = s.trim();

					// protocol header messages are neither filtered nor wrapped with a timestamp
					boolean isHeader = false;
					if (headerMsg.contains("LD_DETAILS:")
							|| headerMsg.contains("LD_DETAILS_NEW:")
							|| headerMsg.contains("Start_Graph:")
							|| headerMsg.startsWith("Start_Graph1:")
							|| headerMsg.startsWith("END_EVENT")
							|| headerMsg.startsWith("End_Graph")
							|| headerMsg.startsWith("Start_Convo")
							|| headerMsg.startsWith("End_Convo")
							|| headerMsg.startsWith("START_NOTIFICATIONS")
							|| headerMsg.startsWith("update_location")
							|| headerMsg.startsWith("PROCESS_MESSAGE")
							|| headerMsg.startsWith("get_recommendation")) {
						isHeader = true;
					}

					// With recommendations enabled, get_recommendation requests are not treated as
					// user text.
					if (properties.getRecommendation()) {
						if (isTextMsg
								&& !s.trim().startsWith("get_recommendation"))
							isTextMsg = true;
						else
							isTextMsg = false;
					}

					if (isTextMsg && !isHeader)
					{
						needFilter = true;
					}

					if (s.trim().contains("Server Error")) {
						if (s.trim().contains("HTML PUBLIC")) {

						} else {

						}
					}
					boolean graphStart = false;
					boolean endGraph = false;

					// End_Convo, End_Graph and END_EVENT finish a graph, but only End_Graph and
					// END_EVENT also run end_graph_routine. A Start_Graph message sends
					// Start_Convo first when learn_with_miko is set, so the server receives
					// Start_Convo before the graph request. It also stores the message in
					// start_graph_name.
					if (s.trim().contains("End_Convo")
							|| s.trim().contains("End_Graph")
							|| s.trim().contains("END_EVENT")) {
						endGraph = true;
					}
					if (s.trim().contains("Start_Graph:")
							|| s.trim().contains("Start_Graph1:")) {
						graphStart = true;
					}

					if (endGraph) {
						uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION, "", true);
						if(s.trim().contains("End_Graph") || s.trim().contains("END_EVENT")){
							end_graph_routine();
						}
					} else if (graphStart) {
						uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION, "", false);

						if (uinterface.learn_with_miko) {
							Log.e(TAG, "sending start convo");
							webSocketSend("Start_Convo");
						}

						Log.e(TAG, "Sending start convo from web socket client:" + uinterface.learn_with_miko);
						start_graph_name = s;
					} else if (s.trim().equals("Start_Convo")) {
						Log.e("ZZ", "Nothing to play");
					}

					if (needFilter) {
						// mask words found in the swear word list
						filterSentence = s;
						// Example: 'you darn fool' with 'darn' in the table becomes 'you d**n fool
						// ', keeping the first and last letters, starring the inner ones and
						// leaving a trailing space. The lookup lowercases each word, but the
						// masking keeps the original case.
						robotChatSentence = s.trim().split(" ");

						if (robotChatSentence != null) {
							filterSentence = "";
							for (String word : robotChatSentence) {
								if (databaseHandler.wordExist(word.toLowerCase())) {
									filterSentence = filterSentence
											+ word.charAt(0)
											+ getAsterisk(word.length())
											+ word.charAt(word.length() - 1) + " ";
								} else {
									filterSentence = filterSentence + word + " ";
								}
							}
						}

						Log.e(TAG, "s1:" + s + "\t" + "filterSentence: "
								+ filterSentence);

						// The masked text goes only to the UI. The unmasked s is what is sent to
						// the server further down.
						uinterface.sendEvent(
								AndroidUnityInterface.RUN_SPEECH_RECO,
								filterSentence, true);
					}

					// An exact End_Graph in learn_with_miko mode also halts speech, audio, delays
					// and expressions through stop_all.
					if (s.trim().equals("End_Graph")
							&& uinterface.learn_with_miko) {
						Log.e(TAG,
								"End_graph is called in Botly classroom");
						speechreco.resetTrigger();

						stop_all();
					}

					// Any actual send resets the recognizer trigger, except location and
					// notification messages.
					if (internet_flag && web_socket_enable) {

						if (!s.startsWith("update_location"))
							if (!s.startsWith("START_NOTIFICATIONS"))
								speechreco.resetTrigger();

						if (client != null && web_socket_enable) {
							try {
								String msgx = s;
								Log.e("zz", "s1:" + msgx);
								// In notification mode, plain text goes out as
								// V2_PROCESS:<text>^^<timestamp>. Headers are sent unchanged.
								if (properties.getNotification()) {
									if (!isHeader) {
										// send timestamp with the text
										msgx = "V2_PROCESS:"
												+ s
												+ "^^"
												+ AndroidUnityInterface
														.getTimeStamp();

									}
								}
								// These three assignments arm the reply check: replyMonitorThread
								// reads questionSend and waits until onMessage sets
								// answerReceivedFlag.
								questionSend = Calendar.getInstance();
								questionSndFlag = true;
								answerReceivedFlag = false;
								// encryption_mode 1 comes from the login reply. The text is then
								// AES-encrypted and Base64 encoded by encryptText.
								if (encryption_mode == 1) {
									client.send(encryptText(msgx));
								} else {
									client.send(msgx);
								}
								Log.e(TAG, " sent text is "
										+ (encryption_mode == 1 ? encryptText(msgx) : msgx));

								// restrict_time exempts control messages from the reply timeout.
								// The header checks use equals, so they match only the bare
								// keywords: Start_Graph:g_x, for example, is not exempt and does
								// start a monitor.
								boolean restrict_time = false;
								if (headerMsg.equals("END_EVENT")
										|| headerMsg.equals("Start_Graph:")
										|| headerMsg.equals("Start_Graph1:")
										|| headerMsg.equals("End_Graph")
										|| s.equals("End_Convo")
										|| s.equals("Start_Convo")
										|| s.startsWith("update_location")
										|| s.startsWith("START_NOTIFICATIONS")) {
									restrict_time = true;
								}

								if (properties.getRecommendation()) {
									if (restrict_time
											|| s.startsWith("get_recommendation"))
										restrict_time = true;
									else
										restrict_time = false;
								}

								// Only one monitor runs at a time. If one is already running, a
								// further send sets replyMonitorBreak, so the running monitor
								// leaves at its next one-second tick, normally without raising
								// INTERNET_LOSS, and no new monitor starts for this message.
								if (!replyMonitorStarted) {
									if (!restrict_time) {
										try {
											Log.e(TAG,
													"starting speed thread :");

											replyMonitorBreak = false;
											replyMonitorStarted = true;
											new Thread(replyMonitorThread).start();
										} catch (Exception e) {
											Log.e(TAG,
													"error in speedthread to true.");
											e.printStackTrace();
											replyMonitorBreak = true;
										}

									}
								} else {
									Log.e(TAG,
											"setting speedthread to true.");
									replyMonitorBreak = true;
								}

								// count rises by one for each successful send. onMessage compares
								// it with the number each reply carries.
								count++;
								flag = true;

							} catch (Exception e) {
								Log.e(
										TAG,
										"error in encryption and sending "
												+ e.getMessage());
								e.printStackTrace();
							}
						} else {
							if (web_socket_enable == false) {
								uinterface.sendEvent(
										AndroidUnityInterface.PLAY_EXPRESSION,
										"", true);
								Log.e(TAG, "web socket is false ");
							}

						}
					} else {
						// The socket is down or the network is offline. The idle display is shown,
						// and noInternet escalates on its own thread because it may call init,
						// which blocks while connecting. flag is still returned as true on this
						// path.
						default_rim();
						speechreco.incTrigger();
						uinterface.sendEvent(
								AndroidUnityInterface.PLAY_EXPRESSION, "", true);
						Log.e(
								TAG,
								"checking the flags "
										+ internet_flag
										+ ":"
										+ web_socket_enable);

						try {

							Thread t = new Thread(new Runnable() {
								public void run() {
									Log.e("ZZ",
											"In websocket send: "
													+ internet_flag + ":"
													+ web_socket_enable);
									noInternet();
								}
							});
							t.start();
						} catch (Exception e) {

							e.printStackTrace();
						}

						flag = true;
					}
				}
			}
		} catch (Exception e) {
			uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION, "",
					true);
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * Marks the graph finished and turns off auto-trigger. Key detection is switched off and then
	 * back on unless learn_with_miko is set, so it ends up enabled outside that mode and disabled
	 * inside it.
	 */
	public void end_graph_routine() {
		end_graph_flag = true;
		Log.e(TAG, "calling the end graph routine");
		uinterface.autotriggerEnable(false);
		uinterface.keyDetection(false);
		if (!uinterface.learn_with_miko)
			uinterface.keyDetection(true);
	}

	/**
	 * Gson target for each socket frame; only the top-level message field is read. A value of
	 * error makes onMessage call noInternet.
	 */
	class Response {
		String message;
	}

	/**
	 * Turns the Base64 key from the login reply into an AES key. The key size follows the decoded
	 * length; for example, 16 bytes gives AES-128.
	 */
	public SecretKey decodeKeyFromString(String key) {
		byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
		return new SecretKeySpec(keyBytes, 0, keyBytes.length,
				"AES");
	}

	/**
	 * Encrypts with AES in ECB mode and PKCS5 padding under the static SEC_KEY, then
	 * Base64-encodes without line breaks so the result fits one text frame. SEC_KEY must already
	 * be set from the login reply; before that, Cipher.init throws and webSocketSend's catch logs
	 * the error. The text bytes use the default charset.
	 */
	public String encryptText(String plainText) throws Exception {
		byte[] raw;
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SEC_KEY);
		raw = cipher.doFinal(plainText.getBytes());
		return Base64.encodeToString(raw, Base64.NO_WRAP);
	}

	/**
	 * Exact inverse of encryptText, with the same key and transformation. A wrong key or altered
	 * text usually fails in doFinal with a padding error, which onMessage logs without playing
	 * anything.
	 */
	public String decryptText(String encodedText) throws Exception {
		byte[] raw;
		Log.e(TAG, "descrypting text");
		raw = Base64.decode(encodedText, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SEC_KEY);
		byte[] stringBytes = cipher.doFinal(raw);
		return new String(stringBytes);
	}

	/**
	 * Static, so it is shared by all instances. Every successful login reply replaces it.
	 */
	private static SecretKey SEC_KEY;

	/**
	 * Spoken by noInternet when the connection is lost. speechEnd detects these texts with
	 * contains so it can send SOCKET_CONNECTION_FAIL again.
	 */
	String INTERNET_CONNECTION_LOST_SPEECH_1 = "Oh no! The internet seems to be on a break. Attempting to reconnect.";
	String INTERNET_CONNECTION_LOST_SPEECH_2 = "Oh no! The internet seems to be on a break. Attempting to reconnect.";
	String INTERNET_CONNECTION_LOST_SPEECH_3 = "Oh my god!  Looks like the internet just went on vacation. I need you to restart the app.";

	/**
	 * Plays one server reply. Login responses, HTML and text ending in == are ignored, and
	 * recommendation and popup replies become UI events. Any other reply stops keyword detection
	 * and is parsed either as a block XML document of expression elements or as plain text to
	 * speak, then played through playExpression. Markers in the first frame of a message change
	 * graph state, and start_graph or end_graph returns early without playing anything collected
	 * so far. Finally, keyword detection and the trigger expression are restored from
	 * start_graph_flag and end_graph_flag.
	 */
	@Override
	public synchronized void setResponse(String text) {

		if (text != null) {
			text.trim();
		}

		Log.e("ERROR", "answering expression " + text);
		if (text.trim().contains("LD_DETAILS:")
				|| text.trim().contains("LD_DETAILS_NEW:")
				|| text.trim().contains("HTML")
				|| text.endsWith("==")) {

		} else {
			// 'GET_RECOMMENDATION~null' clears the recommendations, and any other payload such as
			// 'GET_RECOMMENDATION~a:b' is passed on as is. Splitting on the whole marker leaves
			// arr[0] empty and puts the payload in arr[1].
			if (properties.getRecommendation()
					&& text.trim().startsWith("GET_RECOMMENDATION~")) {
				uinterface.recommendation_flag = false;
				String arr[] = text.split("GET_RECOMMENDATION~");
				if (arr.length > 1) {
					Log.e(TAG, "recommendation are as follow:" + arr[1]);
					if (!arr[1].contains(":") && arr[1].equals("null"))
						uinterface.sendEvent(
								AndroidUnityInterface.RECOMMENDATION, "", false);
					else
						uinterface.sendEvent(
								AndroidUnityInterface.RECOMMENDATION, arr[1],
								true);
				}
			} else if (text.trim().startsWith("Graph_Popup")) {
				// arr is split on the whole Graph_Popup~ marker, so with one marker arr[1] is
				// everything after it. For example, Graph_Popup~x~y gives an arr of length 2, and
				// the else branch sends 'x~y~~'. Popups are shown only in notification mode and
				// only once the user's tutorial is done.
				String arr[] = text.split("Graph_Popup~");
				if (arr.length > 1 && !(arr[1].equals("null"))) {
					Log.e(TAG, "running the popop:" + arr[1]);
					boolean tutorialDone = uinterface.downloader
							.getTutorial(user.getUsername());
					if (properties.getNotification()) {
						if (tutorialDone) {
							if (arr.length == 4)
								uinterface.sendEvent(
										AndroidUnityInterface.START_NOTIFICATION,
										arr[1] + "~" + arr[2] + "~" + arr[3],true);
							else
								uinterface.sendEvent(
										AndroidUnityInterface.START_NOTIFICATION,
										arr[1] + "~" + "" + "~",true);
						}


					}
				}
			} else {

				// Any regular reply hides pending recommendations and stops keyword detection
				// while it plays.
				if (properties.getRecommendation())
					uinterface.sendEvent(AndroidUnityInterface.RECOMMENDATION,
							"", false);

				if (speechreco != null) {
					Log.e(TAG,
							"Stop speech recognition before entering process data");
					uinterface.keyDetection(false);
				}

				ArrayList<ExpressionMsg> expressions = new ArrayList<ExpressionMsg>();

				// The graph flags are reset for each reply and rebuilt from the markers found
				// below.
				start_graph_flag = false;
				end_graph_flag = false;
				estatus = false;

				if (text != null && text.length() > 1) {
					// Merges back-to-back block elements so the text parses as one XML document.
					// For example, '<block>A</block> <block>B</block>' becomes
					// '<block>AB</block>'; this works only when exactly one space separates them.
					text = text.replace("</block> <block>", "");
					try {

						// isXMLLike chooses between the expression-document path and speaking the
						// text directly.
						if (isXMLLike(text)) {

							Log.e("ERROR", "string is xml " + text);
							DocumentBuilderFactory factory = DocumentBuilderFactory
									.newInstance();
							DocumentBuilder builder;

							builder = factory.newDocumentBuilder();
							Document doc = builder.parse(new ByteArrayInputStream((""
									+ text).getBytes("UTF-8")));
							String name = doc.getDocumentElement()
									.getNodeName();

							// Only a block root is accepted. Any other XML reply is dropped
							// without restoring the display.
							if (!(name.equalsIgnoreCase("block"))) {
								System.out.println("check data");
								return;
							}

							NodeList expList = doc
									.getElementsByTagName("expression");

							Log.e("ERROR", "number of expressions :"
									+ expList.getLength());

							// Each child node of each expression element is handled as one
							// expression string. Node types are not checked at this level, so text
							// nodes are processed too.
							for (int tempexp = 0; tempexp < expList
									.getLength(); tempexp++) {

								Node node = expList.item(tempexp);

								if (node.getNodeType() == Node.ELEMENT_NODE) {

									NodeList expressionNodeList = node
											.getChildNodes();

									Log.e("ERROR",
											"number of node elements :"
													+ expressionNodeList
															.getLength());

									for (int tempnode = 0; tempnode < expressionNodeList
											.getLength(); tempnode++) {

										Node nod = expressionNodeList
												.item(tempnode);

										String string = nod
												.getTextContent();

										Log.e(
												"ERROR",
												"value of expression string is :"
														+ string);

										// Text containing delay= becomes a delay message;
										// everything else is parsed as a full expression.
										if (string.contains("delay=")) {
											ExpressionMsg msg = new ExpressionMsg();
											msg.dx = delay_parse(string);
											expressions.add(msg);
										} else {
											ExpressionMsg msg = AndroidUnityInterface.loadExpressionString(string);
											Log.e(
													TAG,
													"processing the message "
															+ string);
											// This attribution check and the TTS check below apply
											// nearly the same marker rules to the first frame of
											// each message.
											if (msg.getAttributionMsg() != null) {

												ArrayList<AttributionFrame> fms = msg
														.getAttributionMsg()
														.getSeq();
												Log.e(TAG,
														"checking the arraylist");
												if (fms != null)
													if (fms.size() > 0) {

														AttributionFrame frame = fms
																.get(0);
														String s1 = frame
																.getData();

														Log.e(TAG,
																"S1:" + s1);
														Log.e(
																TAG,
																"bbbbbbbbbbbbbbbbbbbbbbbbbbbb"
																		+ uinterface.recommendation_graph_flag
																		+ ":"
																		+ uinterface.recommendation_flag);
														if (properties != null) {
															Log.e(
																	TAG,
																	"AAAAAAAAAAAAAAAAAAAAAAAA"
																			+ uinterface.recommendation_graph_flag
																			+ ":"
																			+ uinterface.recommendation_flag);
															if (properties
																	.getRecommendation()) {
																Log.e(
																		TAG,
																		"Recommendation is on "
																				+ uinterface.recommendation_graph_flag
																				+ ":"
																				+ uinterface.recommendation_flag);
																// A recommendation is fetched once per question.
																// process sets recommendation_flag, and it is
																// cleared here after get_recommendation is sent,
																// unless a recommendation graph is running.
																if (uinterface.recommendation_flag
																		&& !uinterface.recommendation_graph_flag) {
																	Log.e(
																			TAG,
																			"sending recommendation");
																	webSocketSend("get_recommendation");
																	uinterface.recommendation_flag = false;

																} else {
																	Log.e(
																			TAG,
																			"Recommendation is off1 ");
																}
															} else {
																Log.e(
																		TAG,
																		"Recommendation is off");
															}
														}

														// Internal Error text is blanked in the TTS frame,
														// so the rest of the expression still plays but
														// nothing is spoken.
														if (s1.contains("Internal Error")) {

															Log.e(
																	TAG,
																	"contains internal error in tts replacing data with empty string");

															msg.getTTSMsg()
																	.getSeq()
																	.get(0)
																	.setData("");
															Log.e(
																	TAG,
																	"S1:"
																			+ s1);
														}

														// end_conversation tells the UI that the graph ended
														// and drops the speech, but the expression itself is
														// still kept.
														if (s1.contains("end_conversation")) {
															uinterface
																	.sendEvent(
																			AndroidUnityInterface.SEND_UNITY_END_GRAPH_EVENT,
																			"End_Graph",
																			true);

															msg.clearTTSMsg();
														}

														// end_indicator marks the graph finished but lets
														// the expression play. end_graph ends the graph
														// right away.
														if (s1.contains("end_indicator")) {
															msg.clearAttributionMsg();
															end_graph_flag = true;
														} else if (s1.contains("end_graph")) {
															Log.e(
																	TAG,
																	"found end graph 1 att "
																			+ s1);
															// Example: 'end_graph:g_reminder_complete_end'
															// splits into two parts, so key detection stops, the
															// idle expression and speech events fire, and a
															// motion stop expression plays. The demo-complete
															// marker also calls endTutorial.
															String[] str_arr = s1
																	.split(":");
															if (str_arr != null) {
																if (str_arr.length > 1) {
																	Log.e(
																			TAG,
																			"found end graph 2 att "
																					+ str_arr[1]
																					+ ":"
																					+ str_arr.length);

																	uinterface
																			.keyDetection(false);

																	if (s1.contains("end_graph:g_reminder_complete_end")) {
																		Log.e(
																				TAG,
																				"Sending play expression on receiving reminder complete end");
																		uinterface
																				.sendEvent(
																						AndroidUnityInterface.PLAY_EXPRESSION,
																						"",
																						true);

																		uinterface
																				.sendEvent(
																						AndroidUnityInterface.SPEAK_TTS,
																						"",
																						true);

																		ExpressionMsg stopMsg = AndroidUnityInterface
																				.loadExpressionString(AndroidUnityInterface.motion_stop);
																		AndroidUnityInterface
																				.playExpression(stopMsg);

																	}

																	if(s1.startsWith("end_graph:g_miko_demo_complete_end")){
																		uinterface.endTutorial();
																	}
																}
															}

															end_graph_flag = true;

															end_graph_routine();

															// Returning here skips playback of every expression
															// collected so far from this reply, and also skips
															// the key-detection logic at the end of the method.
															return;
														} else if (s1
																.contains("start_graph")
																|| frame.getData_dsp()
																		.contains(
																				"start_graph")) {
															// start_graph, found in either the data or the
															// data_dsp text, disables key detection and enables
															// auto-trigger, turning key detection back on only
															// in learn_with_miko mode. It then returns without
															// playing.
															Log.e(
																	TAG,
																	"stopping speech recognition in stop graph");
															start_graph_flag = true;
															uinterface
																	.keyDetection(false);
															Log.e(
																	TAG,
																	"found start_graph ");
															if (uinterface.learn_with_miko)
																uinterface
																		.keyDetection(true);
															uinterface
																	.autotriggerEnable(true);
															return;
														}
													}
											}
											// Same marker handling for the first TTS frame, with
											// three differences. end_indicator clears the speech
											// instead of the attribution. end_graph also sends the
											// end-graph UI event in learn_with_miko mode.
											// start_graph never turns key detection back on.
											if (msg.getTTSMsg() != null) {
												ArrayList<TTSFrame> fms = msg.getTTSMsg()
														.getSeq();
												Log.e(TAG,
														"checking the arraylist");
												if (fms != null)
													if (fms.size() > 0) {
														TTSFrame frame = fms
																.get(0);
														String s1 = frame
																.getData();
														Log.e(TAG,
																"S1:" + s1);
														Log.e(
																TAG,
																"bbbbbbbbbbbbbbbbbbbbbbbbbbbb"
																		+ uinterface.recommendation_graph_flag
																		+ ":"
																		+ uinterface.recommendation_flag);
														if (properties != null) {
															Log.e(
																	TAG,
																	"AAAAAAAAAAAAAAAAAAAAAAAA"
																			+ uinterface.recommendation_graph_flag
																			+ ":"
																			+ uinterface.recommendation_flag);
															if (properties
																	.getRecommendation()) {
																Log.e(
																		TAG,
																		"Recommendation is on "
																				+ uinterface.recommendation_graph_flag
																				+ ":"
																				+ uinterface.recommendation_flag);
																if (uinterface.recommendation_flag
																		&& !uinterface.recommendation_graph_flag) {
																	Log.e(
																			TAG,
																			"sending recommendation");
																	webSocketSend("get_recommendation");
																	uinterface.recommendation_flag = false;

																} else {
																	Log.e(
																			TAG,
																			"Recommendation is off1 ");
																}
															} else {
																Log.e(
																		TAG,
																		"Recommendation is off");
															}
														}

														if (s1.contains("Internal Error")) {

															Log.e(
																	TAG,
																	"contains internal error in tts replacing data with empty string");

															msg.getTTSMsg()
																	.getSeq()
																	.get(0)
																	.setData("");
															Log.e(
																	TAG,
																	"S1:"
																			+ s1);
														}

														if (s1.contains("end_conversation")) {
															uinterface
																	.sendEvent(
																			AndroidUnityInterface.SEND_UNITY_END_GRAPH_EVENT,
																			"End_Graph",
																			true);

															msg.clearTTSMsg();
														}

														if (s1.contains("end_indicator")) {

															msg.clearTTSMsg();
															end_graph_flag = true;
														} else if (s1.contains("end_graph")) {
															Log.e(
																	TAG,
																	"found end graph 1xx"
																			+ s1);
															String[] str_arr = s1
																	.split(":");
															if (str_arr != null) {
																if (str_arr.length > 1) {
																	Log.e(
																			TAG,

																			"found end graph 2xx"
																					+ str_arr[1]
																					+ ":"
																					+ str_arr.length);

																	uinterface
																			.keyDetection(false);

																	if (s1.contains("end_graph:g_reminder_complete_end")) {
																		Log.e(
																				TAG,
																				"Sending play expression on receiving reminder complete end");
																		uinterface
																				.sendEvent(
																						AndroidUnityInterface.PLAY_EXPRESSION,
																						"",
																						true);

																		uinterface
																				.sendEvent(
																						AndroidUnityInterface.SPEAK_TTS,
																						"",
																						true);

																		ExpressionMsg stopMsg = AndroidUnityInterface
																				.loadExpressionString(AndroidUnityInterface.motion_stop);
																		AndroidUnityInterface
																				.playExpression(stopMsg);

																	}

																	if(s1.startsWith("end_graph:g_miko_demo_complete_end")){
																		uinterface.endTutorial();
																	}
																}
															}

															end_graph_flag = true;

															if (uinterface.learn_with_miko)
																uinterface
																		.sendEvent(
																				AndroidUnityInterface.SEND_UNITY_END_GRAPH_EVENT,
																				"End_Graph",
																				true);
															end_graph_routine();
															return;
														}
														else if (s1
																.contains("start_graph")
																|| frame.getData_dsp()
																		.contains(
																				"start_graph")) {
															Log.e(
																	TAG,
																	"stopping speech recognition in stop graph");
															start_graph_flag = true;
															uinterface
																	.keyDetection(false);
															Log.e(
																	TAG,
																	"found start_graph ");
															uinterface
																	.autotriggerEnable(true);
															return;
														}
													}
											}
											// Reached only when no start or end graph marker
											// returned early.
											expressions.add(msg);
										}
									}
								}
							}
							// The start-of-speech notice goes out before playback. estatus records
							// whether playExpression reported success.
							speechStarted();
							estatus = AndroidUnityInterface
									.playExpression(expressions);

						} else {
							Log.e("ERROR", "its is only string"
									+ text);

							ArrayList<ExpressionMsg> textExp = new ArrayList<ExpressionMsg>();

							// Plain text is spoken over the const_blue expression, then a second
							// const_blue expression restores the rim. NORESP skips the speech and
							// plays only the rim.
							if (!text.equals("NORESP")) {
								ExpressionMsg speechExp = AndroidUnityInterface
										.loadExpressionString(AndroidUnityInterface.const_blue);
								speechExp.tx = create_TTS(text);
								textExp.add(speechExp);
							}

							ExpressionMsg rimExp = AndroidUnityInterface
									.loadExpressionString(AndroidUnityInterface.const_blue);
							textExp.add(rimExp);
							AndroidUnityInterface.playExpression(textExp);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "error in processing answer");
						uinterface.sendEvent(
								AndroidUnityInterface.PLAY_EXPRESSION, "",
								true);
						default_rim();
					}
				} else {
					Log.e("ERROR", "Empty String");
					uinterface.sendEvent(
							AndroidUnityInterface.PLAY_EXPRESSION, "", true);
					default_rim();

				}

				// If playback finished and AndroidUnityInterface.state is false, the reply counts
				// as the end of the graph.
				if (estatus)
					if (!AndroidUnityInterface.state) {
						Log.e(TAG, "ending the expression flag TTT");
						end_graph_flag = true;
					}

				// Sets key detection after a reply. With no graph end, it is re-enabled. After an
				// end, it is re-enabled with auto-trigger off outside learn_with_miko mode and
				// left off inside it. When trigger_value is 1 and the recognizer's trigger is set,
				// the idle expression event follows, with its flag true only when the graph ended.
				if (!start_graph_flag) {

					Log.e(TAG, "starting keyword :" + start_graph_flag
							+ ":" + end_graph_flag);

					if (!end_graph_flag) {
						Log.e(TAG, "no starting the graph");
						uinterface.keyDetection(true);

					} else if (end_graph_flag && !uinterface.learn_with_miko) {
						uinterface.autotriggerEnable(false);
						uinterface.keyDetection(true);

					} else if (end_graph_flag && uinterface.learn_with_miko) {

						uinterface.keyDetection(false);
					}

					if (uinterface.trigger_value.equals("1"))
						if (speechreco.getTrigger()) {
							Log.e(TAG,
									"sending play expression after start keyword");
							if (end_graph_flag) {
								uinterface.sendEvent(
										AndroidUnityInterface.PLAY_EXPRESSION,
										"", true);
							} else {
								uinterface.sendEvent(
										AndroidUnityInterface.PLAY_EXPRESSION,
										"", false);
							}
						}
				}
			}

		}
	}

	/**
	 * Per-reply state that setResponse and end_graph_routine write and the end of setResponse
	 * reads.
	 */
	boolean estatus = false;
	boolean start_graph_flag = false;
	boolean end_graph_flag = false;

	Thread task_thread;

	/**
	 * Plays the const_blue expression, which the rest of the code uses as the reset display after
	 * errors, empty input and finished speech.
	 */
	public void default_rim() {

		Log.e(TAG, "Default rim called");
		ExpressionMsg exp = AndroidUnityInterface
				.loadExpressionString(AndroidUnityInterface.const_blue);
		AndroidUnityInterface.playExpression(exp);
	}

	/**
	 * Returns 0 and does nothing else.
	 */
	@Override
	public int doProcess() {

		return 0;
	}

	/**
	 * Delay timer run by delay_start. It sleeps in 400 ms steps and stops once count*400 reaches
	 * delay or stop() is called, then sets AndroidUnityInterface.delay_complete. The check comes
	 * after each sleep, so the wait runs one step long: delay 1000 checks 0, 400, 800 and 1200 and
	 * ends after 1600 ms, and delay 0 still sleeps 400 ms. A stopped or interrupted task also sets
	 * delay_complete.
	 */
	class Task implements Runnable {
		int delay = 0;
		boolean exit_flag = false;

		public Task(int delay) {
			this.delay = delay;
			this.exit_flag = false;
		}

		@Override
		public void run() {
			int count = 0;
			while (true) {
				try {
					Thread.sleep(400);
					if ((count * 400) >= delay)
						break;
					if (exit_flag == true)
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				count++;
			}
			exit_flag = true;
			AndroidUnityInterface.delay_complete = true;
		}

		public void stop() {
			exit_flag = true;
		}

	}

	Task delayTask;

	/**
	 * Starts a new delay. Any running Task is stopped and joined first, so at most one runs at a
	 * time. The join can wait up to one 400 ms step, and the old task marks delay_complete before
	 * the new one starts.
	 */
	@Override
	public void delay_start(int delay) {

		if (delayTask != null) {
			if (task_thread != null) {
				try {
					delayTask.stop();
					task_thread.join();
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}

		delayTask = new Task(delay);
		task_thread = new Thread(delayTask);
		task_thread.start();

	}

	/**
	 * Stops and joins the current Task. task_thread is cleared so a later delay_start skips the
	 * join, while delayTask stays set.
	 */
	@Override
	public void delay_stop() {
		if (delayTask == null) {

		} else {
			delayTask.stop();
		}
		if (task_thread == null) {

		} else {
			try {
				task_thread.join();
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
		task_thread = null;

	}

	/**
	 * When false, process neither sends nor answers recognized speech, and speechStarted and
	 * speechEnd skip the start-button and robot-reply events.
	 */
	boolean interation_mode = false;

	@Override
	public void setInteractionMode(boolean interaction_flag) {
		this.interation_mode = interaction_flag;
	}

	@Override
	public boolean getInteractionMode() {

		return interation_mode;
	}

	/**
	 * In offline mode, init builds the client without connecting, and process answers speech
	 * locally through setResponse instead of sending it.
	 */
	boolean set_offline_mode = false;

	@Override
	public void setOfflineMode(boolean offline_flag) {
		this.set_offline_mode = offline_flag;
	}

	public boolean getOfflineMode() {
		return set_offline_mode;
	}

	/**
	 * Both branches call webSocketSend, so the notification setting makes no difference here.
	 */
	public boolean sendMessage(String s) {
		boolean flag = false;

		if (properties.getNotification())
			flag = webSocketSend(s);
		else
			flag = webSocketSend(s);

		return flag;
	}

	/**
	 * Asks the timeout thread to exit and waits for it to finish. onMessage calls this for every
	 * reply that is not a timeout notice.
	 */
	public void clearTimeout() {
		if (timeout_thread != null) {
			timeout_exit = true;
			try {

				timeout_thread.join();
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Tears down the socket and resets session state: web_socket_enable is turned off, and count
	 * and encryption_mode go back to 0, so the next login reply is read as a key exchange again.
	 * closeBlocking runs only for an open connection; closed, closing or still-connecting ones are
	 * simply dropped. onClose calls this while the connection is already closing, so no nested
	 * close runs.
	 */
	@Override
	public void clientClose() {
		web_socket_enable = false;
		count = 0;
		try {
			if (client != null)
				if (!(client.getConnection().isClosed()
						|| client.getConnection().isClosing() || client
							.getConnection().isConnecting())) {
					client.closeBlocking();
				}

		} catch (Exception e) {
			Log.e(TAG, "exception while closing" + e.getMessage());
			e.printStackTrace();
		}

		client = null;
		encryption_mode = 0;
		Log.e(TAG, "complete onClose");
	}

	/**
	 * Consecutive failed probes in CheckInternet, reset to 0 on success or during a mini game.
	 */
	int connectFailCount = 0;

	/**
	 * Runs once login succeeds, called from onMessage. New users get the demo graph. Returning
	 * users get the first active notification popup from the parameter API and, if the connection
	 * dropped mid-session in learn_with_miko mode, a pending Start_Convo. After that, every user
	 * gets the watermark check, a location update, Start_Convo in learn_with_miko mode and a
	 * cleared internet-loss state.
	 */
	public void startTutorial() {
		boolean tutorialDone = uinterface.downloader.getTutorial(user
				.getUsername());

		if (tutorialDone == false) {
			startGraph("g_miko_demo_start");
			uinterface.startTutorial(tutorialDone);
		} else {
			uinterface.startTutorial(tutorialDone);

			ArrayList<ParameterAPIResponse.Record> flagRecords = APIS
					.parameter_api(user.getUsername(), "1");
			boolean isPopup = false;

			if (flagRecords != null) {
				Log.e(TAG, "received flag response");
				// Only records whose name starts with notification_flag and whose mod_flag is not
				// 0 count. The first match sends UI_POPUPS with UI_EVENT:<name> and ends the
				// search; with no match, UI_POPUPS goes out false.
				for (int i = 0; i < flagRecords.size(); i++) {
					ParameterAPIResponse.Record rec = flagRecords.get(i);

					Log.e(TAG, "received record 1 " + rec.getvName()
							+ ":" + rec.getMod_flag() + ":"
							+ rec.getParent_mod_flag() + ":"
							+ rec.getExecuted_before());

					if (rec.getvName() != null) {
						if (rec.getvName().startsWith("notification_flag")) {
							String mod_flag = rec.getMod_flag();
							String parent_mod_flag = rec.getParent_mod_flag();
							Log.e(TAG, "the mod flags for parametes "
									+ rec.getvName() + "~" + mod_flag + "~"
									+ parent_mod_flag);
							if (mod_flag != null) {
								if (!mod_flag.equals("0")) {
									Log.e(TAG,
											"seding the ui popups notifcations as true");
									isPopup = true;
									uinterface.sendEvent(
											AndroidUnityInterface.UI_POPUPS,
											"UI_EVENT:" + rec.getvName(), true);
									break;
								}
							}
						}
					}
				}

			} else {
				Log.e(TAG,
						"the response is null from the parameter api call");
			}

			if (isPopup == false) {
				uinterface.sendEvent(AndroidUnityInterface.UI_POPUPS, "", false);
			}

			Log.e(TAG, "sending_start_convo:" + sending_start_convo);

			Log.e(TAG, "Sending End Graph");
			// internetCheckRunnable sets sending_start_convo when the connection is lost in
			// learn_with_miko mode. The conversation is resumed here once, and the flag is
			// cleared.
			if (sending_start_convo && uinterface.learn_with_miko) {
				sending_start_convo = false;
				webSocketSend("Start_Convo");
				Log.e(TAG, "Starting Graph:" + start_graph_name);
				uinterface.keyDetection(false);
				uinterface.autotriggerEnable(true);
			}

		}

		if (properties.getWaterMark()) {
			String packagename = act.getPackageName();
			Log.e(TAG, "checking google playstore version for the package"
					+ packagename);
			// getVersion result: 1 shows watermark 2, 0 shows watermark 1, and any other value
			// shows none.
			int version = uinterface.downloader.getVersion(packagename);
			if (version == 1) {
				Log.e(TAG, "App is beta version");
				uinterface.sendEvent(AndroidUnityInterface.WATERMARK, "2", true);
			} else if (version == 0) {
				Log.e(TAG, "app update available");
				uinterface.sendEvent(AndroidUnityInterface.WATERMARK, "1", true);
			} else {
				Log.e(TAG, "app is of proper version");
			}

		}

		String loc = uinterface.getLocation();

		// The location goes out as update_location~<loc>. webSocketSend neither filters this
		// message nor starts a reply monitor for it.
		if (loc != null) {
			Log.e(TAG, "sending location : update_location~" + loc);

			uinterface.web_socket_location_send = true;
			webSocketSend("update_location~" + loc);
		} else {
			Log.e(TAG, "Unable to get location");
		}

		if (uinterface.learn_with_miko) {
			Log.e(TAG,
					"sending Start Convo if you are on learn with botly screen");
			webSocketSend("Start_Convo");
		}

		// A successful login clears any internet-loss state shown earlier and resets the loss
		// counter.
		if (internetLoss) {
			Log.e(TAG, "sending internet loss flag as false");
			uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", false);
			internetLoss = false;
		}
		AndroidUnityInterface.internet_loss_count = 0;

	}

	@Override
	public void startTutorial1() {

		// Shows the onboarding screen only when the onboarding property is set.
		if (properties.onboaring()) {
			uinterface.sendEvent(AndroidUnityInterface.ONBOARD_SCREEN, "",true);
		}

	}

	/**
	 * Copies credentials into the static user that init logs in with. The password is masked in
	 * the log.
	 */
	@Override
	public void setUserData(UserDetails mikoDetails) {
		user.setUsername(mikoDetails.getUsername());
		user.setPassword(mikoDetails.getPassword());
		user.setBotname(mikoDetails.getBotname());
		Log.e(TAG,
				"user details updating " + user.getUsername() + ":"
						+ "****" + ":" + user.getBotname());

	}

	/**
	 * 0 sends plain text. 1, received in the login reply, encrypts sends and decrypts replies.
	 * clientClose resets it to 0.
	 */
	private int encryption_mode = 0;
	/**
	 * Counts :timeout:: frames received from the server.
	 */
	private int timeout_count = 0;
	/**
	 * Static, so the credentials outlive any single instance.
	 */
	static UserDetails user = new UserDetails();

	/**
	 * Guard for retryInternetConnection. When true, one reconnect attempt may claim it and set it
	 * false; the close callbacks set it true again.
	 */
	boolean init_started = true;
	/**
	 * Escalation counter for noInternet. onOpen resets it, and so does the third spoken message.
	 */
	int internet_count = 0;
	/**
	 * Whether an INTERNET_LOSS true event is outstanding. startTutorial clears it after a login.
	 */
	public boolean internetLoss = false;

	/**
	 * Connectivity watchdog, started from onOpen when no watchdog thread is recorded. Every 10
	 * seconds it refreshes internet_flag and drops a client whose socket is not enabled once the
	 * network is back. On loss in learn_with_miko mode it ends the session and queues Start_Convo
	 * for after reconnection, and it raises INTERNET_LOSS while offline. It stops only when
	 * runnable_break is set by doEnd or a robot disconnect, after sending INTERNET_LOSS false. An
	 * exception sets internet_flag false, and the loop continues.
	 */
	Runnable internetCheckRunnable = new Runnable() {

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(10000);

					internet_flag = CheckInternet();
					Log.e(TAG, "internet flag status " + internet_flag
							+ ":" + web_socket_enable);
					if (!web_socket_enable && internet_flag) {
						if (client != null)
							client.closeBlocking();
						client = null;
					}
					if (!internet_flag)
						if (uinterface.learn_with_miko) {
							Log.e(TAG,
									"learn_with_miko: "
											+ uinterface.learn_with_miko);
							Log.e(TAG,
									"Ending graph in Botly's Classroom as internet is lost");
							uinterface.sendEvent(
									AndroidUnityInterface.SEND_UNITY_END_GRAPH_EVENT,
									"End_Graph", true);
							uinterface.sendEvent(
									AndroidUnityInterface.PLAY_EXPRESSION, "",
									true);
							sending_start_convo = true;
							uinterface.autotriggerEnable(false);
							uinterface.keyDetection(false);
						}
					if (runnable_break) {
						uinterface.sendEvent(
								AndroidUnityInterface.INTERNET_LOSS, "", false);
						Log.e("zz", "Breaking Runnable");
						runnable_break = false;
						break;
					}

					if (!internet_flag) {
						uinterface.sendEvent(
								AndroidUnityInterface.INTERNET_LOSS, "", true);
						internetLoss = true;
					}
				} catch (Exception e) {
					Log.e(TAG, "Thread closed msg:" + e.getMessage());
					e.printStackTrace();
					internet_flag = false;
				}
			}

		}

	};

	boolean runnable_break = false;

	/**
	 * Returns a string of length minus two stars, used to mask a word's inner letters; for
	 * example, 4 gives '**'. For a length of 2 or less the loop does not run and the result is
	 * empty.
	 */
	public String getAsterisk(int length) {
		String stars = "";
		for (int i = 0; i < length - 2; i++) {
			stars = stars + "*";
		}

		return stars;
	}

	/**
	 * Escalating reaction to a lost connection, counted by internet_count. With the popup flag
	 * set, it only speaks the first message and raises INTERNET_LOSS. Otherwise, calls 1 to 3
	 * speak message 1 and reconnect, calls 4 to 6 speak message 2 and reconnect, and the 7th
	 * speaks message 3, resets the count to 0 and does not reconnect. onOpen resets the count, so
	 * only failures without a successful open add up. Reconnecting calls init, which blocks while
	 * connecting.
	 */
	public void noInternet() {
		internet_count++;
		if (uinterface.internet_pop_up_flag) {
			setResponse(INTERNET_CONNECTION_LOST_SPEECH_1);
			uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
		}
		else if (internet_count <= 3) {
			setResponse(INTERNET_CONNECTION_LOST_SPEECH_1);
			if (uinterface.learn_with_miko) {
				uinterface.sendEvent(
						AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "",
						true);
			}
			clientClose();
			init(user);
		} else if (internet_count <= 6) {
			setResponse(INTERNET_CONNECTION_LOST_SPEECH_2);
			if (uinterface.learn_with_miko) {
				uinterface.sendEvent(
						AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "",
						true);
			}
			clientClose();
			init(user);
		} else if (internet_count > 6) {
			setResponse(INTERNET_CONNECTION_LOST_SPEECH_3);
			if (uinterface.learn_with_miko) {
				uinterface.sendEvent(
						AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "",
						true);
			}
			internet_count = 0;
		}

	}

	/**
	 * Opens the WebSocket to properties.getWebURL using Draft_17 and a 10-second connect timeout,
	 * closing any existing client first. The anonymous client drives the session: onOpen logs in,
	 * onMessage handles timeouts, the login key reply and numbered replies, and the close
	 * callbacks raise INTERNET_LOSS unless doEnd ran. connectBlocking waits for the handshake, so
	 * init is run on worker threads. In offline mode the client is built but not connected, and a
	 * failure closes the partial client and is only logged.
	 */
	void init(final UserDetails mikoDetails) {

		Log.e(TAG, "user details for websocket loging are " + mikoDetails.getUsername()+ ":" + mikoDetails.getBotname());
			try {
				String key3=properties.getWebURL();

				final URI uri1 = new URI(key3);
				Log.e(TAG, "connecting to websocket service " + key3);
				if (client != null) {
					Log.e(TAG, "websocket already exisits ");
					client.closeBlocking();
					client = null;

					// Replacing a live client counts as a connection loss unless doEnd was
					// pressed.
					if (!doEndPressed) {

						doEndPressed = false;
						Log.e(TAG, "sending internet loss as true 1");
						internetLoss = true;
					}
				}
				client = new WebSocketClient(uri1, new Draft_17(), null, 10000) {
					// Confirms the network, marks the socket usable and sends the login line:
					// LD_DETAILS:user,password, or in notification mode LD_DETAILS_NEW, which adds
					// the bot name and app version when versionInfo is on. count is then set to 1
					// so the next reply is read as the login reply. If the probe fails, the socket
					// is disabled and noInternet runs.
					@Override
					public void onOpen(ServerHandshake handshakedata) {
						try {
							internet_flag = CheckInternet();
							boolean connected = internet_flag;
							web_socket_enable = true;
							internet_count = 0;
							if (connected) {
								Log.e("TAG", "onOpen successfully");

								if (!properties.getNotification())
									webSocketSend("LD_DETAILS:"
											+ mikoDetails.getUsername() + ","
											+ mikoDetails.getPassword());
								else {
									String packagename = uinterface.act
											.getPackageName();
									Log.e(TAG, "package name is "
											+ uinterface.downloader
													.getPackageVersionName(packagename)
											+ ":" + packagename);
									if (properties.versionInfo())
										webSocketSend("LD_DETAILS_NEW:"
												+ mikoDetails.getUsername()
												+ ","
												+ mikoDetails.getPassword()
												+ ","
												+ uinterface.getNBotName()
												+ ","
												+ uinterface.downloader
														.getPackageVersionName(packagename));
									else
										webSocketSend("LD_DETAILS_NEW:"
												+ mikoDetails.getUsername()
												+ ","
												+ mikoDetails.getPassword());
								}
								count = 1;
								Log.e(
										TAG,
										"login details are LD_DETAILS:"
												+ mikoDetails.getUsername()
												+ ","
												+ "****");
								Log.e("TAG", "onOpen completed sending data");
								// A watchdog thread starts only when none is recorded.
								// RobotConnectCallback(2) clears internetThread so that a later
								// open starts a new one.
								if (internetThread == null) {
									internetThread = new Thread(
											internetCheckRunnable);
									Log.e(TAG,
											"starting the internet thread");
									internetThread.start();
								}

							} else {
								web_socket_enable = false;
								Log.e("ZZ", "Connectivity is false in onOpen websocket");
								noInternet();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "error during opening handle" + e.getMessage());
						}
					}

					// Handles each server frame. Frames containing :timeout:: record the timed-out
					// sequence number. Other frames are JSON with a message field, and the value
					// error calls noInternet. The first reply after login, with count 1 and
					// encryption 0, splits on >>> into at least three parts: the Base64 key and
					// the mode. Later replies have the form number>>>text; they are decrypted when
					// encryption_mode is 1, dropped if the number heads time_out_arr, and
					// otherwise passed to setResponse. While internet_flag is false, frames call
					// noInternet instead.
					@Override
					public void onMessage(String message) {
						try {
							Log.e(TAG, "onMessage successfully " + message);
							boolean connected = internet_flag;
							answerReceivedFlag = true;
							questionSndFlag = false;
							if (connected) {

								// Example: ':timeout::7' appends '7', and a later '7>>>hello' is
								// then dropped once.
								if (message.contains(":timeout::")) {
									timeout_count++;
									if (timeout_count > 3) {
									}
									time_out_arr.add(message.split("::")[1]);
								} else {
									clearTimeout();
									Gson gson = new Gson();

									Response resp = gson.fromJson(message, Response.class);

									if (resp.message.equals("error")) {
										Log.e("TAG", " Server not responding " + message);
										noInternet();

									} else {

										String message1 = resp.message;

										// The decrypt path runs for every reply except the login
										// reply, which arrives with count 1 and encryption_mode 0.
										if ((count != 1)
												|| (encryption_mode != 0)) {

											try {
												if (encryption_mode == 1) {
													message1 = decryptText(resp.message);
												}
												Log.e("TAG: ", message1);

												// A reply without >>> throws here and is only
												// logged, so nothing is played.
												String response = message1.split(">>>")[1];
												String item = message1.split(">>>")[0];
												boolean valid_flag = true;
												if (time_out_arr.size() > 0) {
													if (time_out_arr.get(0)
															.equals(item)) {
														time_out_arr.remove(0);
														valid_flag = false;
													} else {
														valid_flag = true;
													}
												}
												if (valid_flag) {

													try {
														// count moves up by one when the reply's number is
														// ahead of it; for example, count 3 with reply 5
														// gives 4. A non-numeric item is logged, and the
														// reply still plays.
														int count_receive = Integer.parseInt(item);
														if (count < count_receive)
															count = count
																	+ 1;
													} catch (Exception e) {
														e.printStackTrace();
													}

													Log.e(TAG,"Resoonse:" + response);
													setResponse(response);
												} else {
													Log.e(
															TAG,
															"valid flag is fale,not showing the answer");
												}
											} catch (Exception e) {
												Log.e("TAG",
														" encrption not working correctly "
																+ e.getMessage());
											}

										} else {
											// first reply after login carries the session key and encryption mode
											if (message1.split(">>>").length > 2) {
												// A third part that is not a number makes parseInt
												// throw; the outer catch logs it, and startTutorial
												// does not run.
												SEC_KEY = decodeKeyFromString(message1.split(">>>")[1]);
												encryption_mode = Integer
														.parseInt(message1
																.split(">>>")[2]);
												Log.e(
														TAG,
														"login is successful "
																+ encryption_mode
																+ ":"
																+ String.valueOf(SEC_KEY));
												startTutorial();
											} else {
												Log.e("TAG",
														" Login error ");
											}
										}
									}
								}
							} else {
								Log.e("ZZ", "OnMessage connectivity is false");
								noInternet();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "error during processing response "+ e.getMessage());
						}
					}

					// Errors are only logged. Recovery is left to the close callbacks and the
					// watchdog.
					@Override
					public void onError(final Exception e) {
						Log.e("TAG", "onError successfully");
						e.printStackTrace();
						Log.e("TAG", "onError complete");
					}

					// After a close, this allows a new retry, raises INTERNET_LOSS unless doEnd
					// caused the close, and resets session state through clientClose. If no
					// conversation has started and no logout is in progress, the close counts as a
					// failed first connection. In learn_with_miko mode, the graph is ended and
					// start_Trigger_internet_loss is set.
					@Override
					public void onClose(int code, String reason, boolean remote) {
						Log.e("TAG", "onClose successfully :" + reason + ":" + remote);
						init_started = true;
						if (!doEndPressed) {
							Log.e(TAG,
									"sending internet loss as true 3");
							uinterface.sendEvent(
									AndroidUnityInterface.INTERNET_LOSS, "",
									true);
							internetLoss = true;
						}
						clientClose();
						if (!uinterface.CONVO_START_FLAG
								&& !AndroidUnityInterface.LOGOUT_FLAG) {
							uinterface.sendEvent(
									AndroidUnityInterface.SOCKET_CONNECTION_FAIL,
									"", false);
							uinterface.updateNotification("Botly isn't connected");
							Log.e(
									TAG,
									"error while establishing socket connection for first time");
						}
						Log.e("zz", "learn_with_miko:" + uinterface.learn_with_miko);
						if (uinterface.learn_with_miko) {
							uinterface.sendEvent(
									AndroidUnityInterface.SEND_UNITY_END_GRAPH_EVENT,
									"End_Graph", true);
							uinterface.keyDetection(false);
							start_Trigger_internet_loss = true;

						}
					}

					// Closing callbacks only re-arm retryInternetConnection; onClosing also raises
					// the same loss signal as onClose unless doEnd ran.
					@Override
					public void onCloseInitiated(int code, String reason) {
						Log.e("TAG",
								"onCloseInitiated successfully :" + reason);
						init_started = true;
					}

					@Override
					public void onClosing(int code, String reason,
							boolean remote) {
						Log.e("TAG", "onClosing successfully :" + reason
								+ ":" + remote);
						init_started = true;

						if (!doEndPressed) {
							Log.e(TAG,
									"sending internet loss as true 2");
							uinterface.sendEvent(
									AndroidUnityInterface.INTERNET_LOSS, "",
									true);
							internetLoss = true;
						}
					}

				};
				// Skipped in offline mode; otherwise this waits for the handshake to finish.
				if (!getOfflineMode())
					client.connectBlocking();
			} catch (Exception e) {
				e.printStackTrace();
				if (client != null)
					client.close();
				Log.e(TAG, "Error in connection " + e.getMessage());
			}

	}

	@Override
	@Keep
	public void findRobots() {
		// Asks the Bluetooth layer for its list of paired devices.
		if (binterface != null)
			binterface.getPairedDevicesList();
	}

	/**
	 * obj must be an ArrayList of strings; any other type fails at the cast.
	 */
	@Override
	@Keep
	public void GetRobotList(Object obj) {

		ArrayList<String> listdevices = (ArrayList<String>) obj;
		uinterface.sendBotListUnity(listdevices);
	}

	@Override
	public void initComplete(boolean initTTS) {
		Log.e(TAG, "initComplete speech reco");
		uinterface.sendEvent(AndroidUnityInterface.INIT_TTS, "", initTTS);
	}

	/**
	 * Robot handshake after an A2DP connection, started by connectStatus. Every 100 ms it sends
	 * any requested frame: first the loopback test, then the mode request once
	 * RobotMessageCallback has seen the loopback echoed. A reply containing the bootloader or
	 * target firmware marker sets bootLoaderThreadStop, which ends the loop and is reset for the
	 * next run. Without Bluetooth, the replies are simulated by feeding the loopback string and
	 * then TARGET_FIRMWARE straight into RobotMessageCallback. After 50 polls with no stop, it
	 * reports status 2.
	 */
	Thread bootLoaderThread = new Thread(new Runnable() {

		public void run() {
			// Local poll counter, separate from the count field.
			int count = 0;

			while (true) {

				if (send_bootloader_data) {
					Log.e("zz", "Sending <LOOPBACK_TEST_BYTE>");

					if (properties.getBluetooth()) {
						byte b[] = generate100ByteData(LOOPBACK_TEST_BYTE);
						SendData(b, true);
						send_bootloader_data = false;

					} else {
						send_bootloader_data = false;
						new Thread(new Runnable() {
							public void run() {
								byte b[] = LOOPBACK_TEST_BYTE.getBytes();
								RobotMessageCallback(b);
							}
						}).start();

					}

				}

				if (send_modr_request) {
					if (properties.getBluetooth()) {
						byte b2[] = generate100ByteData(MODE_REQUEST);
						SendData(b2, true);
						send_modr_request = false;
					} else {
						send_modr_request = false;
						new Thread(new Runnable() {
							public void run() {
								byte b[] = TARGET_FIRMWARE.getBytes();
								RobotMessageCallback(b);
							}
						}).start();
					}
				}
				if (bootLoaderThreadStop == true) {
					Log.e("zz", "bootLoaderThreadStop :"
							+ bootLoaderThreadStop);
					bootLoaderThreadStop = false;
					break;
				} else {
					count++;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}

					// 50 polls of 100 ms each give about five seconds for the whole handshake.
					if (count >= 50) {
						Log.e(TAG,
								"did not get a loopback test reply,hence calling robot disconnect");
						RobotConnectCallback(2);
						break;
					}
				}
			}
		}
	});

	public boolean bootLoaderThreadStop;

	public void stopbootLoaderThread() {
		bootLoaderThreadStop = true;
	}

	/**
	 * replyMonitorStarted keeps a second monitor from starting. replyMonitorBreak asks the running
	 * one to stop early.
	 */
	boolean replyMonitorStarted = false;
	boolean replyMonitorBreak = false;

	// waits about ten seconds for a reply to the last question sent
	Thread replyMonitorThread = new Thread(new Runnable() {

		// Counts one tick per second starting from the seconds field of questionSend, so minute
		// wraparound does not matter. Sent at second 55, the limit is 65, and the loop runs for
		// current 55 through 65: eleven one-second sleeps. It exits early when an answer arrives
		// or replyMonitorBreak is set. Only a full timeout without an answer raises INTERNET_LOSS,
		// and not during logout.
		public void run() {
			int current = questionSend.get(Calendar.SECOND);
			int limit = current + MAX_WAITING_REPLY_TIME;
			Log.e("zz", "inside reply monitor thread");
			replyMonitorStarted = true;
			while (current <= limit && !answerReceivedFlag) {
				if (replyMonitorBreak) {
					Log.e(TAG, "breaking from speed thread");
					replyMonitorBreak = false;
					break;
				}
				current++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (current >= limit && !answerReceivedFlag) {
				Log.e("zz", "response not yet received client closing");
				if (!AndroidUnityInterface.LOGOUT_FLAG) {
					uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
				}
			}
			replyMonitorStarted = false;
		}
	});

	/**
	 * Status 0 reports success on a new thread that has a Looper. Status 1 reports failure. Status
	 * 2 also stops the watchdog, clears internetThread and shuts the session down with doEnd. Any
	 * other value clears bluetooth_flag. Every case sends an analytics event.
	 */
	@Override
	public void RobotConnectCallback(int status) {
		if (status == 0) {

			Log.e(TAG, "connection successful");
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						Looper.prepare();
						Log.e("ZZ", "unity interface initSpeechSynthesis");

						APIS.analytics_api(uinterface.getUserData()
								.getUsername(), "MyMikoApp",
								"ROBOT_CONNECTION_SUCCESSFUL:"
										+ uinterface.getNBotName() + ":"
										+ uinterface.mobile_name);

						uinterface.sendEvent(AndroidUnityInterface.ROBOT_CONNECT, "",true);
						uinterface.bluetooth_status = true;
						Log.e("ZZ", "unity interface done send event");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();

		} else if (status == 1) {
			APIS.analytics_api(uinterface.getUserData().getUsername(),
					"MyMikoApp",
					"ROBOT_CONNECTION_FAILURE:" + uinterface.getNBotName()
							+ ":" + uinterface.mobile_name);
			uinterface.sendEvent(AndroidUnityInterface.ROBOT_CONNECT, "",false);
			uinterface.bluetooth_status = false;
			Log.e(TAG, "connection error 1");
			uinterface.updateNotification("Botly isn't connected");
		} else if (status == 2) {
			APIS.analytics_api(uinterface.getUserData().getUsername(),
					"MyMikoApp", "ROBOT_CONNECTION_FAILURE:"
							+ uinterface.getNBotName() + ":"
							+ uinterface.mobile_name);
			uinterface.bluetooth_status = false;
			Log.e(TAG, "connection error 2");
			uinterface.sendEvent(AndroidUnityInterface.ROBOT_CONNECT, "",
					false);
			uinterface.updateNotification("Botly isn't connected");
			runnable_break = true;
			internetThread = null;

			this.doEnd();
		} else {
			APIS.analytics_api(uinterface.getUserData().getUsername(),
					"MyMikoApp",
					"ROBOT_CONNECTION_FAILURE:" + uinterface.getNBotName()
							+ ":" + uinterface.mobile_name);
			uinterface.bluetooth_flag = false;
			Log.e(TAG, "connection error >2");
			uinterface.sendEvent(AndroidUnityInterface.ROBOT_CONNECT, "",
					false);
		}
	}

	/**
	 * Dispatches robot reply text by prefix or content, in this order, so specific patterns come
	 * first: MSTAT=3 is tested before the general STAT= check it would also match. Handshake
	 * markers move bootLoaderThread on or end it. A bootloader reply records a firmware update in
	 * the downloader and disconnects with status 2 on a new thread, while TARGET_FIRMWARE
	 * completes the connection.
	 */
	@Override
	public void RobotMessageCallback(final byte[] packetData) {

		if (packetData != null) {

			final String callbackString = new String(packetData);
			Log.e(TAG, "callbackString : " + callbackString);

			if (callbackString.startsWith("ACK=1")) {
				Log.e("ack", "VEL1 ACK:" + callbackString);
			} else if (callbackString.startsWith("ACK=2")) {
				Log.e("ack", "VEL2 ACK:" + callbackString);
			} else if (callbackString.startsWith("ACK=3")) {
				Log.e("ack", "IMG ACK:" + callbackString);
			} else if (callbackString.startsWith("ACK=4")) {
				Log.e("ack", "RGB ACK:" + callbackString);
			}

			else if (callbackString.startsWith("MSTAT=3")) {
				Log.e("ack", "Switched to3 wheels" + callbackString);
				uinterface.mstat = 1;
				uinterface.two_wheel_flag = false;
				uinterface.sendEvent(AndroidUnityInterface.MOTION_PLAY,
						callbackString,false);

			} else if (callbackString.contains("STAT=")) {
				Log.e("ack", "STAT:" + callbackString);
				new Thread(new Runnable() {
					public void run() {
						uinterface.sendEvent(AndroidUnityInterface.ROBOT_STATS,
								callbackString, false);

					}
				}).start();

			} else if (callbackString.contains(LOOPBACK_TEST_BYTE)) {

				send_modr_request = true;

			} else if (callbackString.contains(BOOTLOADER_FIRMWARE)) {
				boolean success = uinterface.downloader.updateRecord(
						uinterface.downloader.getNRobotName(),
						uinterface.downloader.firmware_gameID, "0", "1", 0, 0);
				Log.e(TAG, "Update Bootloader Record Status: " + success
						+ "  :  " + uinterface.downloader.getNRobotName());

				stopbootLoaderThread();

				new Thread(new Runnable() {
					public void run() {

						RobotConnectCallback(2);

					}
				}).start();

			} else if (callbackString.contains(TARGET_FIRMWARE)) {

				stopbootLoaderThread();
				uinterface.sendEvent(AndroidUnityInterface.A2DP_CONNECT, "",true);
				Log.e("zz", "Botly is connected from handler");
				uinterface.updateNotification("Botly is connected");
			}
			else if (callbackString.startsWith("CPL=1")) {
				Log.e("ack", "Motion/VEL1 Completion:" + callbackString);
				uinterface.sendEvent(AndroidUnityInterface.MOTION_PLAY,
						callbackString, false);
			} else if (callbackString.startsWith("CPL=3")) {
				Log.e("ack", "RGB Completion:" + callbackString);
			} else if (callbackString.startsWith("CPL=4")) {
				Log.e("ack", "Image Completion:" + callbackString);
			} else if (callbackString.contains("COUNT=")) {
				// COUNT= frames carry digits followed by 'X' padding, so 'COUNT=123XXX' gives 123.
				// Without an 'X', indexOf returns -1 and substring throws.
				int index = callbackString.indexOf('X');
				int encoder = Integer.parseInt(callbackString.substring(6,
						index));
				Log.e("OMMMM", "Count=====" + encoder);
				// Each value is stored at the current pointer, and the pointer then advances by
				// one.
				uinterface.encoderCount[uinterface.encoderCountPointer] = encoder;

				uinterface.encoderCountPointer++;
			} else if (callbackString.contains("IMUST=2")) {
				uinterface.imust = 2;
			} else if (callbackString.contains("IMUST=1")) {
				uinterface.imust = 1;
			} else if (callbackString.contains("FALST=1")) {
				uinterface.fallstatus = 1;
				uinterface.sendEvent(AndroidUnityInterface.MOTION_PLAY, callbackString, false);
				uinterface.two_wheel_flag = false;
			} else if (callbackString.contains("FALST=2")) {
				uinterface.fallstatus = 2;
				uinterface.two_wheel_flag = true;
			} else {
				Log.e("err", "something new:" + callbackString);
			}

		}
	}

	/**
	 * Loads properties if setParams has not, and maps the popup setting inversely: getPOPUP false
	 * turns internet_pop_up_flag on. It then creates and starts the speech synthesizer with this
	 * class as its callback.
	 */
	@Override
	public void initSynthesis() {
		Log.e(TAG, "calling synthesis.initSpeechSynthesis();");

		if (properties == null) {
			properties = mikoProperties.getInstance(act);
		}


		if (!properties.getPOPUP()) {
			Log.e(TAG, "internet flag is false");
			uinterface.internet_pop_up_flag = true;

		} else {
			Log.e(TAG, "internet flag is true");
			uinterface.internet_pop_up_flag = false;
		}

		AndroidUnityInterface.p.getSpeechMode();
		synthesis = new AcapelaSpeechSynthesis();
		synthesis.callback = this;
		synthesis.setParams(act, "json");
		synthesis.enable = true;
		synthesis.initSpeechSynthesis();
		Log.e(TAG, "completed calling synthesis.initSpeechSynthesis();");
	}

	/**
	 * Sends TTS_START only in interaction mode.
	 */
	@Override
	public void speechStarted() {

		Log.e(TAG, "Completed speaking yy");



		if (uinterface != null)
			if (getInteractionMode()) {

				Log.e(TAG, "showing the start button");
				uinterface.sendEvent(AndroidUnityInterface.TTS_START,"", true);
			}

	}

	/**
	 * Runs after speech ends. SPEAK_TTS is always sent to the UI. In interaction mode, the display
	 * text goes to the UI as ROBOT_REPLY, and internet-loss messages send SOCKET_CONNECTION_FAIL
	 * again in learn_with_miko mode. Finally, the rim resets unless the current game is KBC. speak
	 * calls this directly when speech is skipped in silent or paused mode, so the same follow-up
	 * still runs.
	 */
	@Override
	public void speechEnd() {
		Log.e(TAG, "Completed speaking xx :"
				+ synthesis.getText() + " : " + synthesis.getDtext());
		if (uinterface != null) {
			uinterface.sendEvent(AndroidUnityInterface.SPEAK_TTS, "",true);

			if (getInteractionMode()) {

				Log.e(TAG, "interaction mode is true");
				String robotSay[] = synthesis.getDtext().trim().split("~");

				// Example: with attribution enabled, display text 'Hi~src' is sent whole; with it
				// disabled, only 'Hi' is sent. Text without ~ is sent unchanged.
				String sendEventRobotSay = robotSay.length > 1 ? properties
						.enableAttribution() ? synthesis.getDtext().trim()
						: robotSay[0] : synthesis.getDtext().trim();

				Log.e(TAG, "Sending robot repy");
				uinterface.sendEvent(AndroidUnityInterface.ROBOT_REPLY,
						sendEventRobotSay,true);



				if (synthesis.getDtext().contains(
						INTERNET_CONNECTION_LOST_SPEECH_1)
						|| synthesis
								.getDtext()
								.contains(INTERNET_CONNECTION_LOST_SPEECH_2)
						|| synthesis
								.getDtext()
								.contains(INTERNET_CONNECTION_LOST_SPEECH_3)) {
					if (uinterface.learn_with_miko) {
						// refire socket connection failed event when tts ends from internet loss message
						uinterface.sendEvent(
								AndroidUnityInterface.SOCKET_CONNECTION_FAIL, "",
								true);

					}
				}
				Log.e(TAG, "after handling internet lost message");

			}

		}


		Log.e(TAG, "checking kbc flag" + AndroidUnityInterface.p.getGame());
		if (AndroidUnityInterface.p.getGame().equals("KBC"))
		{
			Log.e(TAG, "not called in kbc");
		}
		else
		{
			Log.e(TAG, "calling default rim");
			default_rim();
		}
	}

	@Override
	public void initSpeechReco() {
		Log.e(TAG, "initComplete speech reco");
		// Creates a new recognizer with this class as its callback; its initialization result
		// later arrives in onInit.
		speechreco = new GSpeechRecognizer(act);
		speechreco.callback = this;
		speechreco.setParams(act, "");
		speechreco.enable = true;
		speechreco.initSpeechRecognizer();
	}

	@Override
	public void speak(String s) {

		// The text is stored in the synthesizer before speaking, so speechEnd can read it back
		// with getText.
		synthesis.setText(s);
		synthesis.speak(synthesis.getText());

	}

	@Override
	public void shutdownAudio() {

	}

	@Override
	public void shutdownSpeechReco() {
		if (speechreco != null) {
			speechreco.shutdown();
			speechreco = null;
		}
	}

	@Override
	public void setBluetooth(boolean blueoothState) {

		if (blueoothState) {
			binterface.setBluetooth(1);
		} else {
			binterface.setBluetooth(0);
		}

	}

	@Override
	public void resetPendingBluetoothACKs() {

		if (binterface != null)
			binterface.resetACK();
	}

	@Override
	public void shutdownSynthesis() {

		if (synthesis != null) {
			synthesis.shutdown();
			synthesis = null;
		}

	}

	/**
	 * Frames go out only while bluetooth_flag is set; otherwise they are dropped with a log line.
	 */
	@Override
	public void SendData(byte[] b, boolean ack) {
		if (uinterface.bluetooth_flag) {
			binterface.sendData(b, ack);
			Log.e(TAG, "SendData Completed sending data");
		} else {

			Log.e(TAG, "SendData not sending data");
		}

	}

	/**
	 * Stops the recognizer when an expression starts.
	 */
	@Override
	public void start_expression() {

		if (uinterface.trigger_value.equals("1"))
			Log.e(TAG, "Get auto trigger flag: " + speechreco.getTrigger());

		if (speechreco != null) {
			speechreco.stop();
		}

	}

	/**
	 * The keyword was heard: the delayed green expression plays, the UI is told listening began
	 * and the busy flag is set, which process clears later.
	 */
	@Override
	public void onKeyWordStart() {

		Log.e(TAG, "SSSSSS onkyword start");

		startCallback();

		uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION, "", false);
		uinterface.setBusy(true); // set the busy flag when the key word is recognized

	}

	@Override
	public void onKeyWordStart1() {

		Log.e(TAG, "sending the analytics stats");

		uinterface.sendEvent(AndroidUnityInterface.SEND_KEYWORD_STATS, "", true);

	}

	@Override
	public void startCallback() {

		ExpressionMsg exp = AndroidUnityInterface
				.loadExpressionString(AndroidUnityInterface.const_green_delayed_1_sec);
		AndroidUnityInterface.playExpression(exp);
	}

	/**
	 * Handles the final recognition result s. In two-wheel mode it first sends three VEL2 motion
	 * frames, with steer 5, 8 and 6 and pauses of 700, 200 and 800 ms, then clears two_wheel_flag.
	 * Next it restores audio routing when mic testing, raises INTERNET_LOSS when offline, re-arms
	 * recommendations, updates the busy flag and stops keyword listening. In interaction mode,
	 * offline input is answered locally and other input is sent with sendMessage; null input
	 * resets the display and restarts keyword listening.
	 */
	@Override
	public void process(String s) {
		Log.e("ERROR", "answering expression 11" + s + ":");
		Log.e(TAG, "SSSSS completed listening");
		if (uinterface.two_wheel_flag) {
			Log.e("OMMMMM", "two wheel motion stop");
			Motion2Msg msg = new Motion2Msg();

			msg.setSteer(5);
			msg.setType(commandInterface.MOTION2_MESSAGE);
			msg.setMotiontype(Motion2Msg.M2);
			msg.setSeqCount(0);
			msg.setSeq(null);
			msg.setLoop(1);
			byte stopPacked[] = msg.packbytes();
			// Each frame is 100 bytes: the five ASCII bytes VEL2=, the packed Motion2Msg, then 'X'
			// padding. It is handed to uinterface.getEvent as a MOTION_PLAY2 event.
			byte stopFrame[] = new byte[100];
			stopFrame[0] = 'V';
			stopFrame[1] = 'E';
			stopFrame[2] = 'L';
			stopFrame[3] = '2';
			stopFrame[4] = '=';
			System.arraycopy(stopPacked, 0, stopFrame, 5, stopPacked.length);
			for (int i = (5 + stopPacked.length); i < stopFrame.length; i++)
				stopFrame[i] = 'X';
			String stopHex = "";
			for (int i = 0; i < stopFrame.length; i++) {
				// Bytes are logged as hex. toHexString widens negative bytes to eight digits, for
				// example -1 as ffffffff, so the logged length can exceed 200.
				String ss = Integer.toHexString(stopFrame[i]);
				if (ss.length() < 2)
					ss = "0" + ss;
				stopHex = stopHex + ss;
			}
			Log.e("ImageUIHandler", "motion params to be sent are ::"
					+ stopHex + ":::" + stopHex.length());
			// The same AndroidUnityData object is reused for all three frames, with new bytes set
			// each time.
			AndroidUnityData data = new AndroidUnityData();
			data.setBdata(stopFrame);
			data.setCode(AndroidUnityInterface.MOTION_PLAY2);
			uinterface.getEvent(data);

			try {
				Thread.sleep(700);
			} catch (Exception ee) {

			}

			msg.setSteer(8);
			msg.setType(commandInterface.MOTION2_MESSAGE);
			msg.setMotiontype(Motion2Msg.M2);
			msg.setSeqCount(0);
			msg.setSeq(null);
			msg.setLoop(1);
			byte steer8Packed[] = msg.packbytes();
			byte steer8Frame[] = new byte[100];
			steer8Frame[0] = 'V';
			steer8Frame[1] = 'E';
			steer8Frame[2] = 'L';
			steer8Frame[3] = '2';
			steer8Frame[4] = '=';
			System.arraycopy(steer8Packed, 0, steer8Frame, 5, steer8Packed.length);
			for (int i = (5 + steer8Packed.length); i < steer8Frame.length; i++)
				steer8Frame[i] = 'X';
			String steer8Hex = "";
			for (int i = 0; i < steer8Frame.length; i++) {
				String ss = Integer.toHexString(steer8Frame[i]);
				if (ss.length() < 2)
					ss = "0" + ss;
				steer8Hex = steer8Hex + ss;
			}
			Log.e("ImageUIHandler", "motion params to be sent are ::"
					+ steer8Hex + ":::" + steer8Hex.length());
			data.setBdata(steer8Frame);
			data.setCode(AndroidUnityInterface.MOTION_PLAY2);
			uinterface.getEvent(data);

			try {
				Thread.sleep(200);
			} catch (Exception ee) {

			}

			msg.setSteer(6);
			msg.setType(commandInterface.MOTION2_MESSAGE);
			msg.setMotiontype(Motion2Msg.M2);
			msg.setSeqCount(0);
			msg.setSeq(null);
			msg.setLoop(1);
			byte steer6Packed[] = msg.packbytes();
			byte steer6Frame[] = new byte[100];
			steer6Frame[0] = 'V';
			steer6Frame[1] = 'E';
			steer6Frame[2] = 'L';
			steer6Frame[3] = '2';
			steer6Frame[4] = '=';
			System.arraycopy(steer6Packed, 0, steer6Frame, 5, steer6Packed.length);
			for (int i = (5 + steer6Packed.length); i < steer6Frame.length; i++)
				steer6Frame[i] = 'X';
			String steer6Hex = "";
			for (int i = 0; i < steer6Frame.length; i++) {
				String ss = Integer.toHexString(steer6Frame[i]);
				if (ss.length() < 2)
					ss = "0" + ss;
				steer6Hex = steer6Hex + ss;
			}
			Log.e("ImageUIHandler", "motion params to be sent are ::"
					+ steer6Hex + ":::" + steer6Hex.length());
			data.setBdata(steer6Frame);
			data.setCode(AndroidUnityInterface.MOTION_PLAY2);
			uinterface.getEvent(data);

			uinterface.two_wheel_flag = false;

			try {
				Thread.sleep(800);
			} catch (InterruptedException ee) {

				ee.printStackTrace();
			}
		} else {
			Log.e("OMMMMM", "two wheel flag false process");
		}

		if (mictesting) {
			Log.e(TAG, "stopping bluetooth sco");
			amanager.setMode(AudioManager.MODE_NORMAL);
			amanager.stopBluetoothSco();
			amanager.setBluetoothScoOn(false);
			amanager.setBluetoothA2dpOn(true);
		}

		if (!((internet_flag) && (web_socket_enable))) {
			uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
			internetLoss = true;
		}

		if (properties.getRecommendation()) {
			uinterface.recommendation_flag = true;
			uinterface.recommendation_graph_flag = false;

		}

		// Busy stays set only in learn_with_miko mode for null, empty, Start_Convo or End_Convo
		// input; otherwise it is cleared. Outside that mode, even null input clears it. The null
		// check comes first, so the trim calls never see null.
		if (!((s == null) || ((s.trim().equals("End_Convo")) || (s.trim()
				.equals("Start_Convo"))) || (s.isEmpty()))
				|| (!uinterface.learn_with_miko))
			uinterface.setBusy(false);

		try {
			if (speechreco != null) {
				speechreco.stopKeyWord();
			}

			// Outside interaction mode nothing is answered or sent.
			if (getInteractionMode()) {

				if (getOfflineMode()) {
					Log.e(TAG, "processing offline mode");
					uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION,
							"", true);
					setResponse(s);
				} else {
					if (s == null) {
						Log.e("ERROR", "Empty String");
						default_rim();
						uinterface.sendEvent(
								AndroidUnityInterface.PLAY_EXPRESSION, "",
								true);

						speechreco.startKeyword();
					} else

					{
						sendMessage(s);

						return;
					}

				}
			}
		} catch (Exception e) {
			uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION, "",
					true);
			e.printStackTrace();

			Log.e(TAG, "error in sending data");

		}
	}

	/**
	 * Result of an A2DP connect. Success queues the loopback test and starts the handshake on a
	 * fresh thread; failure reports the robot as disconnected.
	 */
	@Override
	public void connectStatus(boolean status) {

		Log.e(TAG,"a2dp connection status to be checked " + status);
		if (status) {
			APIS.analytics_api(uinterface.getUserData().getUsername(),
					"MyMikoApp", "A2DP_CONNECT_SUCCESSFUL:"
							+ uinterface.getNBotName() + ":"
							+ uinterface.mobile_name);
			send_bootloader_data = true;
			// a thread runs once, so each A2DP connection shakes hands on a new one
			new Thread(bootLoaderThread).start();

		} else {
			uinterface.sendEvent(AndroidUnityInterface.ROBOT_CONNECT, "",
					false);
			Log.e("zz", "Botly isn't connected from handler");
			uinterface.updateNotification("Botly isn't connected");
			APIS.analytics_api(uinterface.getUserData().getUsername(),
					"MyMikoApp",
					"A2DP_CONNECT_ERROR:" + uinterface.getNBotName() + ":"
							+ uinterface.mobile_name);
		}

	}

	/**
	 * Drops a four-byte header, unpacks a DelayMsg and reads its first frame as text such as
	 * 'delay=1500'. The first six characters are dropped, and 1500 is passed to delay_start. Data
	 * shorter than four bytes fails at the array allocation, and a non-integer remainder fails in
	 * parseInt.
	 */
	@Override
	public void delay(final byte[] data) {
		DelayMsg msg = new DelayMsg();
		byte[] packet = new byte[data.length - 4];
		System.arraycopy(data, 4, packet, 0, packet.length);

		for (int idd = 0; idd < packet.length; idd++) {
			Log.e(TAG, "rrr:" + packet[idd]);
		}
		msg.unpackbytes(packet);
		String s1 = new String(msg.getSeq().get(0).getData());
		s1 = s1.substring(6, s1.length());
		Log.e(TAG, "delay is " + s1);
		delay_start(Integer.parseInt(s1));

	}

	/**
	 * Reuses or creates the A2DP manager and runs its init with false on a worker thread. When the
	 * Bluetooth layer reports status 0, it reports a failed connection right away instead.
	 */
	@Override
	public void disconnectA2DP(final String device) {
		if (manager == null) {
			manager = new A2DPManager();
		}
		manager.application = act;
		manager.callback = this;
		if (binterface.getBluetoothStatus() != 0) {
			new Thread(new Runnable() {
				public void run() {
					manager.init(device, false);
				}
			}).start();
		} else {
			connectStatus(false);
		}
	}

	/**
	 * Same as the one-argument form, except that method 0 uses init and any other value uses
	 * init_new.
	 */
	@Override
	public void disconnectA2DP(final String device, final int method) {
		if (manager == null) {
			manager = new A2DPManager();
		}
		manager.application = act;
		manager.callback = this;
		if (binterface.getBluetoothStatus() != 0) {
			new Thread(new Runnable() {
				public void run() {
					if (method == 0) {
						manager.init(device, false);
					} else {
						manager.init_new(device, false);
					}
				}
			}).start();
		} else {
			connectStatus(false);
		}
	}

	/**
	 * Always creates a new manager. With Bluetooth status 0, no A2DP connect is attempted, and
	 * connectStatus(true) is reported on a worker thread, which starts the handshake.
	 */
	@Override
	public void initA2DP(final String device) {
		manager = new A2DPManager();
		manager.application = act;
		manager.callback = this;
		if (binterface.getBluetoothStatus() != 0) {
			Log.e(TAG, "bluetooth status is true ");
			new Thread(new Runnable() {
				public void run() {
					manager.init(device, true);
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				public void run() {
					Log.e(TAG, "bluetooth status is false ");
					connectStatus(true);
				}
			}).start();
		}
	}

	@Override
	public void initA2DP(final String device, final int method) {
		manager = new A2DPManager();
		manager.application = act;
		manager.callback = this;
		if (binterface.getBluetoothStatus() != 0) {
			Log.e(TAG, "bluetooth status is true ");
			new Thread(new Runnable() {
				public void run() {
					if (method == 0) {
						manager.init(device, true);
					} else {
						manager.init_new(device, true);
					}
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				public void run() {
					Log.e(TAG, "bluetooth status is false ");
					connectStatus(true);
				}
			}).start();
		}
	}

	AudioManager amanager;

	/**
	 * Field initializers run before the constructor body, so with mictesting false here amanager
	 * is never fetched. process uses amanager only when mictesting is true.
	 */
	boolean mictesting = false;
	/**
	 * doEnd sets this so the close callbacks treat the close as intended and skip INTERNET_LOSS.
	 */
	boolean doEndPressed = false;

	/**
	 * Binds to the AndroidUnityInterface singleton, creates the Bluetooth application layer with
	 * this class as its callback and opens the swear-word database. For one specific app package,
	 * it fills an empty table on a worker thread from the swearWords.csv asset.
	 */
	public SocialInteraction_SpeechChat() {
		uinterface = AndroidUnityInterface.getInstance();
		if (mictesting) {
			amanager = (AudioManager) uinterface.act
					.getSystemService(Context.AUDIO_SERVICE);
		}
		binterface = new ApplicationLayer(this);
		databaseHandler = new DatabaseHandler(uinterface.act);
		if ((uinterface.act.getPackageName().equals("com.miko.parent"))) {

			if (databaseHandler.isTableEmpty()) {
				Log.e(TAG, "Database is Empty inserting data");
				Thread worker = new Thread() {
					public void run() {
						String json = "";

						ArrayList<String> arr = new ArrayList<String>();
						BufferedReader br = null;
						try {
							br = new BufferedReader(new InputStreamReader(uinterface.act.getAssets().open("swearWords.csv"), "UTF-8"));

							String line;
							// Lines are joined without separators, so only commas delimit entries.
							// Entries shorter than two characters after trimming are skipped, and
							// the rest are stored untrimmed.
							while ((line = br.readLine()) != null) {
								json += line;
							}

							String rows[] = json.split(",");

							for (String word : rows) {
								if (word.trim().length() > 1) {
									arr.add(word);
								}
							}
							android.util.Log.e("zz", "all word added");
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (br != null) {
								try {
									br.close();
								} catch (IOException e) {
								}
							}
						}

						Log.e(TAG, "inserting record in database :" + arr.size());
						databaseHandler.insertWords(arr);
					}
				};
				worker.start();
			}
		}

	}

	/**
	 * True only when the whole string matches an opening tag, any content and a closing tag with
	 * the same name. '<block>..</block>' is true, while 'hello' and '<a>x</a> tail' are false. The
	 * backreference makes the outer tags agree, and DOTALL lets the content span lines. The trim
	 * applies only to the start check, so leading whitespace makes the match fail.
	 */
	public static boolean isXMLLike(String inXML) {
		boolean retBool = false;
		Pattern pattern;
		Matcher matcher;

		if (inXML != null && inXML.trim().length() > 0
				&& inXML.trim().startsWith("<")) {
			String regExpression = "<(\\S+?)(.*?)>(.*?)</\\1>";
			pattern = Pattern.compile(regExpression, Pattern.DOTALL
					+ Pattern.MULTILINE);
			matcher = pattern.matcher(inXML);

			retBool = matcher.matches();
			System.out.println("Matcher " + matcher);
			System.out.println("pattern " + pattern);
			System.out.println("retBool " + retBool);
		}

		return retBool;
	}

	/**
	 * Speaks a TTS packet that follows a four-byte header. The first frame's text is spoken as is,
	 * and when it contains ~, the second part becomes the display text shared through
	 * AndroidUnityInterface.TTStext. In silent mode or while TTS is paused, speechEnd runs
	 * immediately so the follow-up events still fire.
	 */
	@Override
	public void speak(byte[] data) {

		TTSMsg msg = new TTSMsg();
		byte[] packet = new byte[data.length - 4];
		System.arraycopy(data, 4, packet, 0, packet.length);

		msg.unpackbytes(packet);
		ArrayList<TTSFrame> fms = msg.getSeq();
		if (fms != null) {

			if (fms.size() > 0) {

				Log.e("zz",
						"Speak = "
								+ new String(msg.getSeq().get(0)
										.getData()));
				if (new String(msg.getSeq().get(0).getData())
						.contains("~")) {
					String arr[] = new String(
							msg.getSeq().get(0).getData())
							.split("~");
					synthesis.setText(new String(msg.getSeq().get(0).getData()));
					synthesis.setDtext(arr[1]);
					AndroidUnityInterface.TTStext = synthesis.getDtext();
				} else {
					synthesis.setText(new String(msg.getSeq().get(0)
									.getData()));
				}

				if (AndroidUnityInterface.p.isSilentMode()) {
					Log.e(TAG,"Not speaking tts as silent mode is on");
					speechEnd();
				} else {
					try {
						Log.e(TAG, "speech is text:" + synthesis.getText());
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					if(!AndroidUnityInterface.pause_tts_flag)
					{
						synthesis.speak(synthesis.getText().trim());
					}
					else
					{
						speechEnd();
					}
				}


			}
		}

	}

	/**
	 * Attribution packets are normalized to speech~display[~attribution] before speaking, with a
	 * missing speech or display text filled from the other. For example, '~Hi' becomes 'Hi~Hi',
	 * and 'Hi~Hi there~src' keeps src only when attribution is enabled. The frame text must split
	 * into at least two parts, because arr[1] is read unconditionally.
	 */
	@Override
	public void speak(byte[] data, boolean isDdata) {

		if (!isDdata) {
			speak(data);
		} else {
			AttributionMsg msg = new AttributionMsg();
			byte[] packet = new byte[data.length - 4];
			System.arraycopy(data, 4, packet, 0, packet.length);

			msg.unpackbytes(packet);
			ArrayList<AttributionFrame> fms = msg.getSeq();
			if (fms != null) {

				if (fms.size() > 0) {

					String str = new String(msg.getSeq()
							.get(0).getData());
					Log.e("zz", "Speak = " + str);
					String arr[] = str.split("~");

					// parts are speech text, display text and optional attribution
					String attribution = "";
					if (arr.length >= 3) {
						attribution = arr[2];
					}
					String speechText = arr[0];
					String displayText = arr[1];
					if (displayText.length() > 0) {
						if (speechText.length() > 0) {
							str = speechText + "~" + displayText;
						} else {
							str = displayText + "~" + displayText;
						}
					} else {
						str = speechText + "~" + speechText;
					}
					if (attribution.length() > 0 && properties.enableAttribution()) {
						str = str + "~" + attribution;
					}

					synthesis.setText(str);
					if (str.contains("~")) {
						String arr1[] = str.split("~");
						synthesis.setText(str);
						synthesis.setDtext(arr1[1]);
						AndroidUnityInterface.TTStext = synthesis.getDtext();
					} else {
						synthesis.setText(str);

					}
					if (AndroidUnityInterface.p.isSilentMode()) {
						Log.e(TAG,"Not speaking tts as silent mode is on");
						speechEnd();
					} else {
						try {
							Log.e(TAG,"speech is text:" + synthesis.getText());
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
						if(!AndroidUnityInterface.pause_tts_flag)
						{
							synthesis.speak(synthesis.getText().trim());
						}
						else
						{
							speechEnd();
						}
					}

				}
			}
		}
	}

	@Override
	public void audio(final String filename) {

		// Plays the named file through the player that initAudio created.
		audio.play(filename);
	}

	/**
	 * Reads a file name and a pause time from the first frame after the four-byte header and plays
	 * the file on the UI thread. Nothing happens when initAudio has not created a player.
	 */
	@Override
	public void audio(final byte[] data) {
		AudioMsg msg = new AudioMsg();
		byte[] packet = new byte[data.length - 4];
		System.arraycopy(data, 4, packet, 0, packet.length);

		for (int idd = 0; idd < packet.length; idd++) {

			Log.e(TAG, ":" + packet[idd]);

		}

		msg.unpackbytes(packet);

		final String filename = new String(
				msg.getSeq().get(0).getData());
		final int pauseTime = msg.getSeq().get(0).getTime();

		Log.e(TAG, "klug.audio is " + filename + ":" + pauseTime);

		if (audio != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						Log.e(TAG,
								"playing klug.audio file from the assets klug/audio/"
										+ filename);

						audio.play(filename, pauseTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void audioEnd() {

		Log.e(TAG, "klug.audio End");
		// Reports to the UI that audio playback finished.
		if (uinterface != null) {
			uinterface.sendEvent(AndroidUnityInterface.PLAY_AUDIO, "", true);
		}
	}

	/**
	 * Shuts the session down: expressions, key detection, speech, audio and delays stop, along
	 * with the Bluetooth layer, the watchdog and the socket. The watchdog stops through
	 * runnable_break, on its next ten-second pass. doEndPressed is set before the close so the
	 * close callbacks skip INTERNET_LOSS. client.close does not wait for the close to complete.
	 */
	@Override
	public int doEnd() {

		if (uinterface != null) {
			AndroidUnityInterface.expression_exit = true;
		}
		uinterface.keyDetection(false);

		if (synthesis != null) {
			synthesis.doStop();
			audio.stop();
			delay_stop();

			shutdownSynthesis();
			shutdownAudio();
		}

		if (binterface != null) {
			binterface.shutDown();
		}

		doEndPressed = true;

		runnable_break = true;
		if (client != null) {
			Log.e("zz", "Closing in doEnd");

			client.close();
		}
		client = null;

		return 0;
	}

	@Override
	public void OnSpeechError() {
		uinterface.sendEvent(AndroidUnityInterface.SPEECH_RECO_ERROR,"", true);
	}

	/**
	 * Switches from keyword spotting to full recognition.
	 */
	@Override
	public void runSpeechReco() {
		if (speechreco != null) {

			Log.e(TAG, "starting speech reco");
			speechreco.stopKeyWord();

			speechreco.start();
			speechreco.resume();
		}
	}

	/**
	 * Stops the recognizer on the UI thread.
	 */
	@Override
	public void stopSpeechReco() {
		if (speechreco != null) {

			Log.e(TAG, "starting speech reco");
			act.runOnUiThread(new Runnable() {
				public void run() {
					speechreco.doStop();

				}
			});
		}

	}

	/**
	 * Must run before anything that sends or connects, because those paths read properties.
	 */
	@Override
	public void setParams(Activity act, String params) {
		this.act = act;
		this.params = params;

		properties = mikoProperties.getInstance(this.act);

	}

	/**
	 * Starts the Bluetooth layer on its own thread with a Looper prepared for that thread, and
	 * returns 0 at once.
	 */
	@Override
	public int doInit() {

		Log.e("ZZ", "inside doinit");

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {

					Looper.prepare();
					Log.e("ZZ", "String bluetooth");
					binterface.onCreateView(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();

		return 0;
	}

	@Override
	public void initSocialInteraction() {
		doInit();
	}

	/**
	 * Once the recognizer is ready, the socket is opened on a new thread, because init blocks
	 * while connecting.
	 */
	@Override
	public void onInit(boolean initialized) {
		if (initialized) {
			Log.e(TAG, "speech reco initialization done " + user + ":" + user.getUsername());
			uinterface.sendEvent(AndroidUnityInterface.INIT_SPEECK_RECO, "", true);
			new Thread(new Runnable() {
				public void run() {
					Log.e(TAG, "runing the websocket initialization threads");
					init(user);
				}
			}).start();
		}
	}

	@Override
	public void partialSpeech(int index, int len) {
	}

	/**
	 * User-requested reconnect on a worker thread. With a network and init_started true, it claims
	 * the attempt, waits 5 seconds, then reports INTERNET_LOSS based on send_remove_internet_popup
	 * and web_socket_enable before calling init. With a network but a retry already claimed, it
	 * only reports the socket state. Without a network, it drops the client and escalates through
	 * noInternet.
	 */
	@Override
	public void retryInternetConnection() {
		new Thread(new Runnable() {
			public void run() {
				Log.e(TAG, "retry init User");
				if (CheckInternet()) {
					Log.e(TAG, "init_started:" + init_started);
					if (init_started) {
						init_started = false;
						uinterface.send_remove_internet_popup = true;
						try {
							Log.e(TAG, "inside internet pop up thread");
							Thread.sleep(5000);
							if (uinterface.send_remove_internet_popup) {
								Log.e(TAG, "message has not been send to unity ");
								uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
								uinterface.send_remove_internet_popup = false;
							} else if (!web_socket_enable) {
								Log.e(TAG, "checking internet");
								uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
							} else {
								Log.e(TAG, "message has been send to unity ");
								uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", false);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", false);
						}
						init(user);
					} else {
						Log.e(TAG, "inside else ");
						if (web_socket_enable) {
							uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", false);
						} else {
							uinterface.sendEvent(AndroidUnityInterface.INTERNET_LOSS, "", true);
						}
					}
				} else {
					client = null;
					noInternet();
					init_started = true;
				}
			}
		}).start();
	}

	@Override
	public void sendUpdatedLocation(String location) {
		Log.e(TAG, "Sending Updated Location:" + location);
		webSocketSend(location);
	}

	/**
	 * In plain mode, count is raised here and again by a successful webSocketSend, so one call
	 * raises it by two; in encrypted mode it rises by one. startPopup, completePopup and
	 * startGraph count the same way.
	 */
	@Override
	public void endPopup(String s) {

		if (encryption_mode == 1) {
			try {
				webSocketSend("END_EVENT:" + s);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("JAVA SWING CLIENT",
						" encrytion not working correctly ");
			}
		} else {
			webSocketSend("END_EVENT:" + s);
			count++;
		}
	}

	@Override
	public void startPopup(String s) {

		if (encryption_mode == 1) {
			try {
				webSocketSend("Start_Graph1:" + s);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("JAVA SWING CLIENT",
						" encrytion not working correctly ");
			}
		} else {
			webSocketSend("Start_Graph1:" + s);
			count++;
		}
	}

	public void completePopup(String s) {
		if (encryption_mode == 1) {
			try {
				webSocketSend("COMPLETE_EVENT:" + s);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("JAVA SWING CLIENT",
						" encrytion not working correctly ");
			}
		} else {
			webSocketSend("COMPLETE_EVENT:" + s);
			count++;
		}

	}

	/**
	 * sending_start_convo queues a Start_Convo for after reconnection. start_graph_name holds the
	 * last Start_Graph message sent.
	 */
	boolean sending_start_convo = false;
	String start_graph_name = "";

	@Override
	public void startGraph(String s) {

		if (encryption_mode == 1) {
			try {
				Log.e(TAG, "XXXXXXXXXXX Starting the graph");
				webSocketSend("Start_Graph:" + s);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("JAVA SWING CLIENT",
						" encrytion not working correctly ");
			}
		} else {
			webSocketSend("Start_Graph:" + s);
			count++;
		}
	}

	@Override
	public void initAudio() {
		// The player calls back into this class, for example through audioEnd.
		audio = new AudioPlayer(act);
		audio.act = this;
	}

	/**
	 * Stops speech, audio, delays and the recognizer, and sets the static expression flags so
	 * running and queued expressions stop. Audio is stopped only when a synthesizer exists.
	 */
	public void stop_all() {
		Log.e("zz", "sopping TTTTT");
		if (synthesis != null)
			synthesis.doStop();
		if (synthesis != null)
			audio.stop();
		delay_stop();
		AndroidUnityInterface.send_stop_expression_flag = true;
		AndroidUnityInterface.expression_exit = true;
		uinterface.keyDetection(false);
		if (speechreco != null) {
			speechreco.stop();
		}
		Log.e(TAG,
				"stopping all the expressions that are in process and in the future TTTT");
	}

	@Override
	public void onBegin() {

		// Plays the const_green expression when recognition begins.
		ExpressionMsg exp = AndroidUnityInterface
				.loadExpressionString(AndroidUnityInterface.const_green);
		AndroidUnityInterface.playExpression(exp);
		Log.e(TAG, "entered on begin");
	}

	/**
	 * A recognizer error resets the display and clears the busy flag set in onKeyWordStart.
	 */
	@Override
	public void onError() {
		uinterface.sendEvent(AndroidUnityInterface.PLAY_EXPRESSION, "", true);
		uinterface.setBusy(false);
	}

	/**
	 * On the UI thread, the recognizer is exited and then paused if it is initialized; otherwise
	 * key detection is turned off.
	 */
	@Override
	public void pauseSpeechReco() {

		if (speechreco != null) {

			Log.e(TAG, "pausing speech reco");
			act.runOnUiThread(new Runnable() {
				public void run() {

					speechreco.doExit();
					if (speechreco.getInit()) {
						Log.e(TAG,
								"speeh reco is running pausing the recognition");

						speechreco.pause();
					} else {
						uinterface.keyDetection(false);
					}

				}
			});
		}

	}
}
