// Stands in for the maker's WebSocket chat server at WEB_URL: it logs the user in, hands out a
// session key and the encryption mode, and answers each sentence with an expression block (speech,
// lights, a motion) or plain text computed from the sentence, graphs and popups included.
package com.rendato.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ChatStandIn extends WebSocketServer {

    /** One logged-in client: its key, how many messages it sent, the graph it is in. */
    static class Session {
        SecretKey key;
        int received;
        String user = "", robot = "", graph, location = "";
        final Set<String> graphsDone = new LinkedHashSet<>();
    }

    static final List<String> QUESTION = java.util.Arrays.asList("what", "who", "where", "why", "how", "when", "which");

    final int mode;
    final Gson gson = new Gson();
    final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    /** Every message received, decrypted, in order. */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /** Listens on the host and port of webUrl (WEB_URL of the settings); mode 1 encrypts, 0 does not. */
    public ChatStandIn(String webUrl, int mode) throws IOException, InterruptedException {
        super(new InetSocketAddress(URI.create(webUrl).getHost(), URI.create(webUrl).getPort()));
        this.mode = mode;
        // another build on this machine may still hold the port for a moment
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try (ServerSocket probe = new ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(getAddress());
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** Starts listening and returns once a client can connect. */
    @Override
    public void start() {
        super.start();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            try (Socket s = new Socket(getAddress().getAddress(), getAddress().getPort())) {
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /**
     * Closes the connections, stops, and frees the port. Java-WebSocket 1.3.0's stop closes them while
     * holding the list its selector thread needs to remove a closing one (a deadlock), and leaves its
     * selector open, which keeps the socket bound.
     */
    @Override
    public void stop() throws IOException, InterruptedException {
        for (WebSocket conn : new ArrayList<>(sessions.keySet())) {
            conn.close(1001);
        }
        for (long end = System.currentTimeMillis() + 5000; !connections().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        super.stop();
        try {
            java.lang.reflect.Field selector = WebSocketServer.class.getDeclaredField("selector");
            selector.setAccessible(true);
            ((java.nio.channels.Selector) selector.get(this)).close();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sessions.put(conn, new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("Chat error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session s = sessions.get(conn);
        if (s == null) {
            return;
        }
        try {
            if (s.key != null && mode == 1) {
                text = crypt(Cipher.DECRYPT_MODE, s.key, text);
            }
        } catch (Exception e) {
            System.out.println("Chat: cannot decrypt " + text);
            return;
        }
        heard.add(text);
        System.out.println("Chat <- " + text);
        s.received++;
        if (text.startsWith("LD_DETAILS:") || text.startsWith("LD_DETAILS_NEW:")) {
            String[] f = text.substring(text.indexOf(':') + 1).split(",");
            s.user = f[0];
            s.robot = f.length > 2 ? f[2] : "";
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                s.key = generator.generateKey();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            s.received = 1;
            reply(conn, "1>>>" + Base64.getEncoder().encodeToString(s.key.getEncoded()) + ">>>" + mode);
            return;
        }
        if (s.key == null) {
            reply(conn, "error");
            return;
        }
        String answer = answer(s, text);
        if (answer == null) {
            return;
        }
        String message = s.received + ">>>" + answer;
        System.out.println("Chat -> " + message);
        try {
            reply(conn, mode == 1 ? crypt(Cipher.ENCRYPT_MODE, s.key, message) : message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer to one message, or null for those that get none. */
    String answer(Session s, String text) {
        if (text.startsWith("V2_PROCESS:")) {
            // a sentence with its timestamp: V2_PROCESS:sentence^^time
            int end = text.lastIndexOf("^^");
            text = text.substring("V2_PROCESS:".length(), end < 0 ? text.length() : end);
        }
        if (text.startsWith("Start_Graph:")) {
            s.graph = text.substring("Start_Graph:".length());
            return block(expression(Collections.<String>emptyList(), "start_graph:" + s.graph, null, false));
        }
        if (text.startsWith("Start_Graph1:")) {
            // a popup: Unity shows it as a notification
            return "Graph_Popup~" + text.substring("Start_Graph1:".length());
        }
        if (text.equals("End_Graph") || text.equals("End_Convo") || text.startsWith("END_EVENT")) {
            return s.graph == null ? null : endGraph(s);
        }
        if (text.startsWith("COMPLETE_EVENT:")) {
            s.graphsDone.add(text.substring("COMPLETE_EVENT:".length()));
            return null;
        }
        if (text.startsWith("update_location~")) {
            s.location = text.substring("update_location~".length());
            return null;
        }
        if (text.equals("Start_Convo") || text.startsWith("START_NOTIFICATIONS")) {
            return null;
        }
        if (text.startsWith("get_recommendation")) {
            List<String> graphs = new ArrayList<>(s.graphsDone);
            return "GET_RECOMMENDATION~" + (graphs.isEmpty() ? "null" : String.join(",", graphs));
        }
        return sentence(s, text.trim());
    }

    /** A sentence of the child's: a graph ends on a goodbye; a question gets plain text, the rest an expression. */
    String sentence(Session s, String sentence) {
        List<String> words = new ArrayList<>();
        for (String w : sentence.toLowerCase().split("[^a-z0-9*']+")) {
            if (!w.isEmpty()) words.add(w);
        }
        if (words.isEmpty()) {
            return "NORESP";
        }
        if (s.graph != null && (words.contains("bye") || words.contains("goodbye") || words.contains("stop"))) {
            return endGraph(s);
        }
        if (sentence.endsWith("?") || QUESTION.contains(words.get(0))) {
            if (words.contains("name")) {
                return "My name is " + (s.robot.isEmpty() ? "your robot" : s.robot) + ".";
            }
            if (words.contains("where") && !s.location.isEmpty()) {
                return "You are in " + s.location.split(",")[0] + ".";
            }
            return "I don't know yet: " + sentence;
        }
        String speech = "You said " + sentence + ". That has " + words.size() + (words.size() == 1 ? " word." : " words.");
        if (s.graph != null) {
            speech = speech + " Say bye to finish.";
        }
        return block(expression(words, speech, speech, true));
    }

    String endGraph(Session s) {
        String graph = s.graph;
        s.graph = null;
        String base = graph.endsWith("_start") ? graph.substring(0, graph.length() - "_start".length()) : graph;
        s.graphsDone.add(base);
        return block(expression(Collections.<String>emptyList(), "end_graph:" + base + "_complete_end", null, false));
    }

    /** The expression JSON: speech (tx), and for answers a rim light (rx) and a turn (mx) from the words. */
    JsonObject expression(List<String> words, String speech, String display, boolean body) {
        JsonObject tts = new JsonObject();
        tts.addProperty("length", speech.length());
        tts.addProperty("time", 0);
        tts.addProperty("data", speech);
        tts.addProperty("data_dsp", display == null ? "" : display);
        JsonObject e = new JsonObject();
        e.add("tx", msg(1, tts));
        if (body) {
            int letters = 0;
            for (String w : words) letters += w.length();
            JsonObject light = new JsonObject();
            light.addProperty("pattern", 1);
            light.addProperty("rate", 0);
            light.addProperty("color", 1 + letters % 6);
            light.addProperty("time", 0);
            e.add("rx", msg(1, light));
            JsonObject turn = new JsonObject();
            turn.addProperty("linear", 0);
            turn.addProperty("angular", Math.min(90, 10 * words.size()));
            turn.addProperty("time", 500);
            turn.addProperty("type", 1);
            JsonObject mx = msg(1, turn);
            mx.addProperty("motion_type", 1);
            e.add("mx", mx);
        }
        return e;
    }

    static JsonObject msg(int loop, JsonObject frame) {
        JsonArray seq = new JsonArray();
        seq.add(frame);
        JsonObject m = new JsonObject();
        m.addProperty("loop", loop);
        m.addProperty("seqCount", 1);
        m.add("seq", seq);
        return m;
    }

    static String block(JsonObject expression) {
        String json = expression.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<block><expression>" + json + "</expression></block>";
    }

    void reply(WebSocket conn, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        conn.send(gson.toJson(o));
    }

    /** AES/ECB/PKCS5, Base64 outside: what the client's encryptText and decryptText do. */
    static String crypt(int direction, SecretKey key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(direction, key);
        if (direction == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
