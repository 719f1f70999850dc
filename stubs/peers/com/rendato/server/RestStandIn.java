// Stands in for the maker's REST server: the form POSTs of the Retrofit interfaces of
// com.boot.download and rendato.apis under NET_URL + "/graphapi/game/WS/orientdb/" (and the two
// absolute /graphapi/game/WS/ paths), the update files of a folder, and the speed test files.
package com.rendato.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class RestStandIn {

    static final String API = "/graphapi/game/WS/";
    static final String ORIENTDB = API + "orientdb/";

    /** One update the server offers: its file lies in the folder. */
    static class Game {
        String id, type, shippedVersion, version, file, description;
        int rangeMin;
    }

    final String netUrl;
    final File folder;
    final HttpServer server;
    final byte[] speedTestImage = new byte[256 * 1024];
    final Gson gson = new Gson();

    final Map<String, Game> games = new LinkedHashMap<>();
    /** robot name -> game id -> the robot's record of that game */
    public final Map<String, Map<String, Map<String, Object>>> robots = new LinkedHashMap<>();
    /** user name -> password, name, device token, tutorial flag */
    public final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    /** user name + robot id -> parameter records */
    final Map<String, List<Map<String, String>>> parameters = new LinkedHashMap<>();
    public final List<Map<String, String>> stats = new ArrayList<>();
    public final List<Map<String, String>> analytics = new ArrayList<>();

    /** Listens on the host and port of netUrl (NET_URL of the settings), serving files from folder. */
    public RestStandIn(String netUrl, File folder) throws IOException, InterruptedException {
        this.netUrl = netUrl;
        this.folder = folder;
        new Random().nextBytes(speedTestImage);
        URI uri = URI.create(netUrl);
        HttpServer s = null;
        // another build on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 180000; s == null; Thread.sleep(500)) {
            try {
                s = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        server = s;
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addGame(String id, String type, String shippedVersion, String version,
                                     String file, String description, int rangeMin) {
        Game g = new Game();
        g.id = id; g.type = type; g.shippedVersion = shippedVersion; g.version = version;
        g.file = file; g.description = description; g.rangeMin = rangeMin;
        games.put(id, g);
    }

    public synchronized void addRobot(String name) {
        robots.put(name, new LinkedHashMap<String, Map<String, Object>>());
    }

    public synchronized void addUser(String username, String password, String name) {
        Map<String, String> u = new LinkedHashMap<>();
        u.put("password", password);
        u.put("name", name);
        u.put("tutorial", "0");
        users.put(username, u);
    }

    public synchronized void addParameter(String username, String robotId, String id, String name, String description) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("ID", id);
        r.put("vName", name);
        r.put("description", description);
        r.put("mod_flag", "0");
        r.put("parent_mod_flag", "0");
        r.put("executed_before", "0");
        List<Map<String, String>> list = parameters.get(username + "/" + robotId);
        if (list == null) parameters.put(username + "/" + robotId, list = new ArrayList<>());
        list.add(r);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                File f = new File(folder, path.substring(7));
                if (!f.isFile() || !f.getParentFile().equals(folder)) reply(ex, 404, "text/plain", "no such file".getBytes());
                else reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (path.equals("/speed_test/download/random750x750.jpg")) {
                reply(ex, 200, "image/jpeg", speedTestImage);
            } else if (path.equals("/speed_test/upload.php")) {
                reply(ex, 200, "text/plain", ("received " + body.length + " bytes").getBytes());
            } else {
                Object answer = answer(path, form(new String(body, "UTF-8")));
                if (answer == null) reply(ex, 404, "text/plain", ("no path " + path).getBytes());
                else reply(ex, 200, "application/json", gson.toJson(answer).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    synchronized Object answer(String path, Map<String, String> f) throws Exception {
        switch (path) {
            case ORIENTDB + "game/status": {
                Map<String, Map<String, Object>> records = robots.get(f.get("robot"));
                if (records == null) return status("error", "Robot " + f.get("robot") + " not found");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Game g : games.values()) {
                    Map<String, Object> row = records.get(g.id);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", g.id);
                    m.put("gameName", g.file);
                    m.put("GameVersion", g.shippedVersion);
                    m.put("iVersion", g.version);
                    m.put("flag", row != null && g.version.equals(row.get("iVersion")) ? "1" : "0");
                    m.put("status", row);
                    list.add(m);
                }
                Map<String, Object> m = status("success", "");
                m.put("botName", f.get("robot"));
                m.put("game", list);
                return m;
            }
            case ORIENTDB + "game/download": {
                Game g = games.get(f.get("gameId"));
                if (g == null) return status("error", "No game " + f.get("gameId"));
                // size and hash are taken from the file as it is now
                byte[] data = Files.readAllBytes(new File(folder, g.file).toPath());
                Map<String, Object> m = status("success", "");
                m.put("iGameId", g.id);
                m.put("vName", g.file);
                m.put("Type", g.type);
                m.put("iVersion", g.version);
                m.put("Version", g.shippedVersion);
                m.put("vDescription", g.description);
                m.put("Location", g.file);
                m.put("GameRangeMin", g.rangeMin);
                m.put("vImage", (data.length + 4095) / 4096);
                m.put("size", data.length);
                m.put("Hash_code", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))));
                m.put("response", netUrl + "/files/" + g.file);
                return m;
            }
            case ORIENTDB + "robot_record/update":
            case ORIENTDB + "robot_record/insert": {
                Map<String, Map<String, Object>> records = robots.get(f.get("robot"));
                if (records == null || !games.containsKey(f.get("id"))) return status("error", "No robot or game");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("iGameId", f.get("id"));
                row.put("iVersion", f.get("version"));
                row.put("GameVersion", f.get("gamedownload"));
                row.put("GameRangeMin", Integer.parseInt(f.get("min")));
                row.put("GameRangeMax", Integer.parseInt(f.get("max")));
                row.put("No_Images", f.containsKey("imagecount") ? f.get("imagecount") : f.get("max"));
                records.put(f.get("id"), row);
                return status("success", "");
            }
            case ORIENTDB + "tutorial/select":
            case ORIENTDB + "tutorial/update": {
                Map<String, String> u = users.get(f.get("name"));
                if (u == null) return status("error", "User not found");
                if (path.endsWith("update")) u.put("tutorial", "1");
                Map<String, Object> m = status("success", "");
                m.put("flag", u.get("tutorial"));
                return m;
            }
            case ORIENTDB + "app_version/select": {
                for (Game g : games.values()) {
                    if (g.type.equals("apk") && g.description.equals(f.get("package"))) {
                        Map<String, Object> m = status("success", "");
                        m.put("version", g.version);
                        return m;
                    }
                }
                Map<String, Object> m = status("error", null);
                m.put("result", "No package " + f.get("package"));
                return m;
            }
            case ORIENTDB + "stats/update":
                stats.add(f);
                return status("success", "");
            case ORIENTDB + "analytics/insert":
                analytics.add(f);
                return "success";
            case ORIENTDB + "user_properties/select": {
                List<Map<String, String>> records = parameters.get(f.get("vEmailId") + "/" + f.get("vRobotId"));
                Map<String, Object> m = status(records == null ? "error" : "success", records == null ? "No properties" : "");
                m.put("records", records);
                return m;
            }
            case API + "parent_login": {
                Map<String, String> u = users.get(f.get("vEmail"));
                boolean ok = u != null && u.get("password").equals(f.get("vPassword"));
                Map<String, Object> settings = new LinkedHashMap<>();
                settings.put("success", ok ? "1" : "0");
                settings.put("message", ok ? "Login successful" : "Invalid email or password");
                settings.put("fields", Arrays.asList("email", "name", "parent_user_id", "push_notification", "status"));
                List<Map<String, String>> data = new ArrayList<>();
                if (ok) {
                    u.put("token", f.get("vDevice_Token"));
                    Map<String, String> d = new LinkedHashMap<>();
                    d.put("email", f.get("vEmail"));
                    d.put("name", u.get("name"));
                    d.put("parent_user_id", Integer.toString(new ArrayList<>(users.keySet()).indexOf(f.get("vEmail")) + 1));
                    d.put("push_notification", f.get("vflag"));
                    d.put("status", "1");
                    data.add(d);
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("data", data);
                m.put("settings", settings);
                return m;
            }
            case API + "app_configuration": {
                Map<String, String> u = users.get(f.get("vEmail"));
                Map<String, Object> m = status(u == null ? "error" : "success", u == null ? "User not found" : "");
                if (u != null) m.put("name", u.get("name"));
                return m;
            }
        }
        return null;
    }

    static Map<String, Object> status(String status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("message", message);
        return m;
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
