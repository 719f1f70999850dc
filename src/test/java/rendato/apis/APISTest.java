package rendato.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rendato.server.RestStandIn;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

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
            assertEquals("ROBOT_CONNECTION_SUCCESSFUL:MIKO_AB12", server.analytics.get(0).get("type"));
        } finally {
            server.stop();
        }
        assertNull(APIS.loginAPI("parent@example.com", "secret", "token-1", "1"));
        assertNull(APIS.parameter_api("parent@example.com", "MIKO_AB12"));
    }
}
