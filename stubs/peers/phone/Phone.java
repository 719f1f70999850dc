/*
 * Stands in for the phone's networks as the program reads them: Robolectric's connectivity manager
 * leaves every network's type name empty, where the phone names them "WIFI", "MOBILE".
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    /** Sets the phone's network of this type, named, connected or not. */
    public static void network(int type, String name, boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
    }
}
