package rendato.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.boot.download.ApiClient;
import com.boot.download.TutorialGet;
import com.boot.download.TutorialResponse;
import com.rendato.server.RestStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APISTest {

    @Test
    public void loginAndParametersReturnTheServersAnswerAndNullOnFailure() throws Exception {
        Properties settings = new Properties();
        settings.load(RuntimeEnvironment.getApplication().getAssets().open("klug/miko.properties"));
        String host = settings.getProperty("NET_URL");
        RestStandIn server = new RestStandIn(host, Files.createTempDirectory("updates").toFile());
        try {
            server.addUser("parent@example.com", "secret", "Asha");
            server.addParameter("parent@example.com", "MIKO_AB12", "7", "bedtime", "Story at eight");
            APIS.init(host);

            LoginResponseModel login = APIS.loginAPI("parent@example.com", "secret", "token-1", "1");
            assertEquals("1", login.settings.success);
            assertEquals("Asha", login.data.get(0).name);
            assertEquals("token-1", server.users.get("parent@example.com").get("token"));
            login = APIS.loginAPI("parent@example.com", "wrong", "token-2", "1");
            assertEquals("0", login.settings.success);
            assertEquals(0, login.data.size());

            ArrayList<ParameterAPIResponse.Record> records = APIS.parameter_api("parent@example.com", "MIKO_AB12");
            assertEquals("bedtime", records.get(0).getvName());
            assertEquals("Story at eight", records.get(0).getDescription());
            assertNull(APIS.parameter_api("parent@example.com", "MIKO_FFFF"));

            APIS.analytics_thread("parent@example.com", "MyMikoApp", "ROBOT_CONNECTION_SUCCESSFUL:MIKO_AB12");
            Map<String, String> row = new HashMap<>();
            row.put("user", "parent@example.com");
            row.put("game", "MyMikoApp");
            row.put("type", "ROBOT_CONNECTION_SUCCESSFUL:MIKO_AB12");
            row.put("total", "0");
            row.put("value", "1");
            assertTrue(server.analytics.contains(row));
        } finally {
            server.stop();
        }
        assertNull(APIS.loginAPI("parent@example.com", "secret", "token-1", "1"));
        assertNull(APIS.parameter_api("parent@example.com", "MIKO_AB12"));
    }

    @Test
    public void aFailedAnswerIsAskedForAgainAndATokenGoesInTheAuthorizationHeader() throws Exception {
        final List<String> tokens = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            tokens.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            byte[] body = (tokens.size() == 1 ? "busy" : "{\"status\":\"success\",\"flag\":\"1\"}").getBytes();
            ex.sendResponseHeaders(tokens.size() == 1 ? 503 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            ApiClient.setHost("http://127.0.0.1:" + server.getAddress().getPort());
            TutorialResponse answer = ApiClient.createService(TutorialGet.class, "Bearer kid-token").get("kid").execute().body();
            assertEquals("1", answer.getFlag());
            assertEquals(Arrays.asList("Bearer kid-token", "Bearer kid-token"), tokens);
        } finally {
            server.stop(0);
        }
    }
}
