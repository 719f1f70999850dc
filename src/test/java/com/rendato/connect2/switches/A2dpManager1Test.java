package com.rendato.connect2.switches;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.PhoneA2dp;

@RunWith(RobolectricTestRunner.class)
public class A2dpManager1Test {

    @Test
    public void togglesBondedDevicesThroughTheSwitcherService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice robot = adapter.getRemoteDevice("00:11:22:33:AB:CD");
        shadowOf(robot).setName("Miko_ABCD");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(robot)));
        PhoneA2dp phone = new PhoneA2dp(app);
        phone.inRange.add(robot);

        // Robolectric neither creates nor binds a service: it is created here as Android would on
        // bindService, and Robolectric hands its binder to the connection.
        Intent intent = new Intent(app, BluetoothSwitcherService.class);
        BluetoothSwitcherService service = Robolectric.buildService(BluetoothSwitcherService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothSwitcherService.class), service.onBind(intent));

        A2dpManager1 manager = new A2dpManager1();
        manager.init(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothSwitcherService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertEquals(0, manager.toggleDeviceState("miko_abcd"));
        assertEquals(Arrays.asList(robot), phone.proxy.getConnectedDevices());
        assertEquals(0, manager.toggleDeviceState("Miko_ABCD"));
        assertEquals(Collections.emptyList(), phone.proxy.getConnectedDevices());
        assertEquals(-1, manager.toggleDeviceState("Headset"));
    }

    @Test
    public void toggleBeforeTheAudioProxyArrivesIssuesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice robot = adapter.getRemoteDevice("00:11:22:33:AB:CD");
        shadowOf(robot).setName("Miko_ABCD");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(robot)));

        // the switcher service has not connected yet, so no audio proxy has been handed over
        A2dpManager1 manager = new A2dpManager1();
        manager.init(activity);
        assertEquals(-1, manager.toggleDeviceState("Miko_ABCD"));
        manager.close();
    }
}
