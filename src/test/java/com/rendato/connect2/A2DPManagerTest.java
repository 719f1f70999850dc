package com.rendato.connect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.IBluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import phone.PhoneA2dp;

@RunWith(RobolectricTestRunner.class)
public class A2DPManagerTest {
    Application app;
    BluetoothAdapter adapter;
    PhoneA2dp phone;
    BluetoothDevice robot, headset;
    final List<Boolean> statuses = Collections.synchronizedList(new ArrayList<Boolean>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        robot = device("00:11:22:33:AB:CD", "miko");
        headset = device("00:11:22:33:44:55", "Headset");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(robot, headset)));
        phone = new PhoneA2dp(app);
        Bt_iadl.A2DPstatus = 0;
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    A2DPManager manager() {
        A2DPManager manager = new A2DPManager();
        manager.application = app;
        manager.callback = statuses::add;
        return manager;
    }

    /** init_new's proxy listener runs at once or on the main looper; its search and 5 s waits run on a thread. */
    List<Boolean> initNew(String name) throws InterruptedException {
        statuses.clear();
        manager().init_new(name, true);
        shadowOf(Looper.getMainLooper()).idle();
        return awaitStatus();
    }

    List<Boolean> awaitStatus() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (statuses.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return statuses;
    }

    @Test
    public void profileProxyMethodConnectsTheRobotsA2dp() throws Exception {
        phone.inRange.add(robot);
        assertEquals(Arrays.asList(true), initNew("Miko_ABCD"));
        assertEquals(Arrays.asList(robot), phone.proxy.getConnectedDevices());
    }

    @Test
    public void profileProxyMethodWaitsOffTheMainThread() throws Exception {
        phone.inRange.add(robot);
        statuses.clear();
        long start = System.currentTimeMillis();
        manager().init_new("Miko_ABCD", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertEquals(Arrays.asList(true), awaitStatus());
    }

    @Test
    public void initNewFindsTheRobotByAddressOrNameAndChecksWhoIsConnected() throws Exception {
        // the robot is off: connect is asked for, nothing links
        assertEquals(Arrays.asList(false), initNew("Miko_ABCD"));

        // a headset holds A2DP: the robot, found by its full name, is connected as well
        BluetoothDevice named = device("00:11:22:33:12:34", "Miko_1234");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, named)));
        phone.inRange.addAll(Arrays.asList(headset, named));
        phone.connect(headset, null);
        assertEquals(Arrays.asList(true), initNew("Miko_1234"));
        assertTrue(phone.proxy.getConnectedDevices().contains(named));

        // no bonded "miko" with the name's address fragment, no device of that name
        assertEquals(Arrays.asList(false), initNew("Miko_9999"));
    }

    @Test
    public void serviceMethodStartsConnectorWhichStopsAtTheBluetoothBinding() throws Exception {
        phone.inRange.add(robot);
        final A2DPManager manager = manager();
        Thread init = new Thread(() -> manager.init("Miko_ABCD", false));
        init.start();
        long deadline = System.currentTimeMillis() + 5000;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Connector.class.getName(), started.getComponent().getClassName());
        assertEquals("Miko_ABCD", started.getStringExtra("ID"));
        assertFalse(started.getBooleanExtra("operation", true));

        // Robolectric records the start; the service runs here as Android would run it. It finds the
        // robot and binds the system IBluetooth service, which no package offers here: no binding,
        // so no broadcast reaches connectA2DP and Bt_iadl.A2DPstatus stays 0.
        Robolectric.buildService(Connector.class, started).create().startCommand(0, 1);
        assertFalse(Bt_iadl.mIsBound);
        init.join(20000);
        assertFalse(init.isAlive());
        assertEquals(Arrays.asList(false), statuses);
        assertTrue(phone.proxy.getConnectedDevices().isEmpty());
    }

    @Test
    public void connectorFindsTheDeviceByAddressOrName() {
        BluetoothDevice named = device("00:11:22:33:12:34", "Miko_1234");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(robot, named)));
        assertEquals(Service.START_NOT_STICKY, connector().serviceInit("Miko_ABCD"));
        assertEquals(Service.START_NOT_STICKY, connector().serviceInit("Miko_1234"));
        assertEquals(Service.START_REDELIVER_INTENT, connector().serviceInit("Miko_9999"));
        assertEquals(Service.START_NOT_STICKY, connector().serviceInit(null));
    }

    @Test
    public void aBondedDeviceWhoseNameIsNotYetKnownIsPassedOver() throws Exception {
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:AB:EF");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(unnamed)));
        assertEquals(Service.START_REDELIVER_INTENT, connector().serviceInit("Miko_ABEF"));
        assertEquals(Arrays.asList(false), initNew("Miko_ABEF"));
    }

    Connector connector() {
        return Robolectric.buildService(Connector.class).create().get();
    }

    @Test
    public void connectorConnectsThroughTheBluetoothServiceBinderOnOlderSystems() throws Exception {
        phone.inRange.add(robot);
        ShadowServiceManager.addBinderService(Context.BLUETOOTH_SERVICE, IBluetoothA2dp.class, phone);
        connector().connectBluetoothA2dp("Miko_ABCD");
        long deadline = System.currentTimeMillis() + 5000;
        while (phone.proxy.getConnectedDevices().isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(robot), phone.proxy.getConnectedDevices());
    }

    @Test
    public void routeDeviceSendsMediaToA2dpOrToTheSpeaker() throws Exception {
        A2DPManager manager = manager();
        AudioManager audio = (AudioManager) app.getSystemService("audio");
        manager.routeDevice(true);
        awaitRoute(audio, false, true);
        manager.routeDevice(false);
        awaitRoute(audio, true, false);
    }

    /** The routing thread's last step is the SCO start or stop, which Robolectric's AudioManager does not record. */
    void awaitRoute(AudioManager audio, boolean speaker, boolean a2dp) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!(audio.isSpeakerphoneOn() == speaker && audio.isBluetoothA2dpOn() == a2dp)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(speaker, a2dp), Arrays.asList(audio.isSpeakerphoneOn(), audio.isBluetoothA2dpOn()));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void config1FollowsAclBroadcasts() {
        A2DPManager manager = manager();
        manager.config1();
        manager.config1();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.a2dpstatus);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.a2dpstatus);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)).size());
    }
}
