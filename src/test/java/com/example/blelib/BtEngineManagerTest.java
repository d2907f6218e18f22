/*
 * Runs BtEngineManager end to end against Robolectric's Bluetooth shadows, with a ProtocolManager
 * installed as the GATT callback and an anonymous MyData recording what the library reports back.
 * setUp builds the manager, the protocol layer and the listener fresh for each test. Each test
 * then connects by address and feeds simulated connection changes, discovered services or
 * notifications through the shadow device. Assertions read the shadow's GATT objects, the
 * application's broadcast log and the recorded listener events, so connect must run before any
 * GATT can be fetched.
 */
package com.example.blelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Robolectric's Bluetooth shadows play the radio and the peripheral; the library is wired as a caller wires it. */
@RunWith(RobolectricTestRunner.class)
public class BtEngineManagerTest {

	/**
	 * Used for every connect and compared against the EXTRA_DEVICE extra of the connected
	 * broadcast.
	 */
	private static final String ADDRESS = "00:11:22:33:AA:BB";

	/**
	 * Listener callbacks append labels in arrival order, so a whole connection sequence can be
	 * checked as one list.
	 */
	private final List<String> events = new ArrayList<>();
	private byte[] received;
	private boolean throwOnData;
	private final MyData myData = new MyData() {
		public void todo(byte[] value) {
			if (throwOnData) {
				throw new IllegalStateException("listener failed");
			}
			received = value;
		}
		public void todoConnected() { events.add("connected"); }
		public void todoDisconnected_failed() { events.add("failed"); }
		public void todoDisconnected() { events.add("disconnected"); }
		public void todoConnecting() { events.add("connecting"); }
	};

	private Application app;
	private BtEngineManager bt;
	private ProtocolManager pm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		bt = new BtEngineManager(app);
		// ProtocolManager is given the manager and the listener, then registered back on the
		// manager, so the manager holds it as its callback and a connect hands it to the GATT.
		pm = new ProtocolManager(app, bt, ProtocolManager.DEFAULT_PORT, myData);
		bt.setBtCallBack(pm);
		bt.setMyData(myData);
	}

	private ShadowBluetoothDevice connect() {
		assertTrue(bt.connectBtDevice(ADDRESS));
		// Looking the device up again by the same address yields the shadow that tracks the GATT
		// connectBtDevice opened.
		return shadowOf(bt.mBluetoothAdapter.getRemoteDevice(ADDRESS));
	}

	private BluetoothGatt gatt(ShadowBluetoothDevice device) {
		// Index 0 is the first GATT opened on this device, which is the one a reconnect is
		// expected to close.
		return device.getBluetoothGatts().get(0);
	}

	/**
	 * RX is writable and TX notifies and carries the CCCD descriptor, so discovery can find the
	 * descriptor it writes to enable notifications.
	 */
	private BluetoothGattService uartService() {
		BluetoothGattService service = new BluetoothGattService(BtEngineManager.RX_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(BtEngineManager.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BtEngineManager.TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(BtEngineManager.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(tx);
		return service;
	}

	/**
	 * Broadcasts accumulate across a test, so the last entry reflects the most recent event.
	 */
	private Intent lastBroadcast() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		return intents.get(intents.size() - 1);
	}

	@Test
	public void scanAddsAndRemovesTheCallersCallback() {
		BluetoothAdapter.LeScanCallback callback = (device, rssi, scanRecord) -> { };
		bt.startscan(callback);
		assertTrue(shadowOf(bt.mBluetoothAdapter).getLeScanCallbacks().contains(callback));
		bt.stopscan(callback);
		assertTrue(shadowOf(bt.mBluetoothAdapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void connectByAddressRunsTheGattThroughTheCallback() {
		ShadowBluetoothDevice device = connect();
		assertEquals(BluetoothProfile.STATE_CONNECTING, bt.getConnectState());
		assertSame(pm, shadowOf(gatt(device)).getGattCallback());
		// A second connect to the same address still succeeds and closes the GATT opened by the
		// first.
		assertTrue(bt.connectBtDevice(ADDRESS));
		assertTrue(shadowOf(gatt(device)).isClosed());
		// A fresh manager keeps the null-address check apart from the connection opened above.
		assertFalse(new BtEngineManager(app).connectBtDevice(null));
	}

	@Test
	public void connectionEventsReachMyDataAndBroadcasts() {
		ShadowBluetoothDevice device = connect();
		device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);
		assertEquals(BtEngineManager.ACTION_GATT_CONNECTING, lastBroadcast().getAction());
		device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(BtEngineManager.ACTION_GATT_CONNECTED, lastBroadcast().getAction());
		assertEquals(ADDRESS, lastBroadcast().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
		device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(BtEngineManager.ACTION_GATT_DISCONNECTED, lastBroadcast().getAction());
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, bt.getConnectState());
		device.simulateGattConnectionChange(133, BluetoothProfile.STATE_CONNECTED);
		assertEquals(List.of("connecting", "connected", "disconnected", "failed"), events);
	}

	@Test
	public void serviceDiscoveryEnablesNotificationsOnTheUartService() {
		ShadowBluetoothDevice device = connect();
		// The service must be offered before the connected change, because discovery follows that
		// change and reads the shadow's discoverable services.
		shadowOf(gatt(device)).addDiscoverableService(uartService());
		device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(BtEngineManager.ACTION_GATT_SERVICES_DISCOVERED, lastBroadcast().getAction());
		// The last bytes written being the enable-notification value shows the CCCD write happened
		// after discovery.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt(device)).getLatestWrittenBytes());
		assertTrue(bt.isConnected());
	}

	@Test
	public void serviceDiscoveryWithoutUartServiceBroadcastsNoSupport() {
		ShadowBluetoothDevice device = connect();
		// Only the DIS service is offered, so the UART service lookup finds nothing.
		shadowOf(gatt(device)).addDiscoverableService(new BluetoothGattService(BtEngineManager.DIS_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY));
		device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(BtEngineManager.DEVICE_DOES_NOT_SUPPORT_UART, lastBroadcast().getAction());
	}

	@Test
	public void notificationBytesReachMyDataAndListenerErrorsStayInside() {
		ShadowBluetoothDevice device = connect();
		// The characteristic comes from a freshly built service, and the callback is invoked
		// directly, so no discovery is needed here.
		BluetoothGattCharacteristic tx = uartService().getCharacteristic(BtEngineManager.TX_CHAR_UUID);
		byte[] value = {1, 2, 3};
		tx.setValue(value);
		shadowOf(gatt(device)).getGattCallback().onCharacteristicChanged(gatt(device), tx, value);
		assertArrayEquals(value, received);
		throwOnData = true;
		// There is no assertion: the test passes only if the listener's exception does not escape
		// the callback.
		shadowOf(gatt(device)).getGattCallback().onCharacteristicChanged(gatt(device), tx, value);
	}

	@Test
	public void writeSendsBytesToRxOnlyWhileConnected() {
		ShadowBluetoothDevice device = connect();
		shadowOf(gatt(device)).addDiscoverableService(uartService());
		device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		byte[] data = {4, 5, 6};
		bt.writeBtMsg(data);
		assertArrayEquals(data, shadowOf(gatt(device)).getLatestWrittenBytes());
		device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// After the disconnect the write is dropped, so the last written bytes are still {4, 5,
		// 6}.
		bt.writeBtMsg(new byte[] {9});
		assertArrayEquals(data, shadowOf(gatt(device)).getLatestWrittenBytes());
	}

	@Test
	public void disconnectCloseAndExitReleaseTheConnection() {
		ShadowBluetoothDevice device = connect();
		bt.disconnectBtDevice();
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, bt.getConnectState());
		// Closing releases the GATT and clears the stored address; exitBt then drops the adapter
		// reference.
		bt.closeBtConection();
		assertTrue(shadowOf(gatt(device)).isClosed());
		assertNull(bt.mBluetoothDeviceAddress);
		bt.exitBt();
		assertNull(bt.mBluetoothAdapter);
	}
}
