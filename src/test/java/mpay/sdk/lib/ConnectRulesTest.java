package mpay.sdk.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

import cardreader.StandInReader;

/** The rules that connecting rests on: timeouts, the retry of a dual-mode reader, names, bonding. */
public class ConnectRulesTest extends SdkTestBase {

	/** A bonded reader of the given type that answers no link, and a connect by address to it, in its mode. */
	private StandInReader connectingToAReaderThatDoesNotAnswer(int type) {
		// The reader is bonded, so no scan or bond step comes first. Both flags are false, so
		// neither link answers; the dual-mode test shows that a true second flag alone lets
		// classic succeed.
		start(type);
		StandInReader reader = new StandInReader(context, "Card Reader", ADDRESS, type, true);
		reader.setAnswersLink(false, false);
		lib.connectBTDeviceByAddress(ADDRESS);
		return reader;
	}

	@Test
	public void aReaderThatDoesNotAnswerInTimeFailsAndItsGattIsClosed() {
		StandInReader reader = connectingToAReaderThatDoesNotAnswer(LE);
		// At 9800 ms only connecting has been reported, so the LE attempt gives up later, around
		// 10 s, and expect then waits for the failure.
		StandInReader.run(9800);
		assertEquals(Arrays.asList("onBluetoothDeviceConnecting()"), events.list());
		expect("onBluetoothDeviceConnecting()", "onBluetoothDeviceConnectFailed()");
		// The GATT the SDK opened is closed once the attempt fails.
		assertTrue(shadowOf(shadowOf(reader.device).getBluetoothGatts().get(0)).isClosed());
		assertFalse(lib.isConnectBTDevice());
	}

	@Test
	public void aClassicAttemptThatTimesOutIsDroppedForGood() {
		connectingToAReaderThatDoesNotAnswer(CLASSIC);
		// Within 12 s a classic attempt fails exactly once, and no retry or further call follows.
		StandInReader.run(12000);
		assertEquals(Arrays.asList("onBluetoothDeviceConnecting()", "onBluetoothDeviceConnectFailed()"), events.list());
		assertFalse(lib.isConnectBTDevice());
	}

	@Test
	public void connectingAgainBeforeTheReaderAnswersClosesTheFirstGatt() {
		StandInReader reader = connectingToAReaderThatDoesNotAnswer(LE);
		// The reader answers from now on, and a second connect made before the first one settled
		// closes the first GATT at once.
		reader.setAnswersLink(true, true);
		lib.connectBTDeviceByAddress(ADDRESS);
		assertTrue(shadowOf(shadowOf(reader.device).getBluetoothGatts().get(0)).isClosed());
		assertTrue(StandInReader.runUntil(lib::isConnectBTDevice, 10000));
	}

	@Test
	public void stoppingTheSdkDuringAClassicConnectClosesItsSocket() throws Exception {
		StandInReader reader = connectingToAReaderThatDoesNotAnswer(CLASSIC);
		BluetoothSocket socket = reader.device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// The socket counts as connected while its connect() waits for the reader.
		assertTrue(StandInReader.runUntil(socket::isConnected, 5000));
		// btStop closes the socket, so it no longer counts as connected.
		lib.btStop();
		assertFalse(socket.isConnected());
	}

	@Test
	public void aConnectDuringTheClassicDiscoveryOfMode3StopsIt() {
		start(DUAL);
		new StandInReader(context, "Card Reader", ADDRESS, LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		lib.scanBTDevice();
		// Mode 3 starts its classic discovery only about 20 s into the scan, hence the wait of up
		// to 21000 ms.
		assertTrue(StandInReader.runUntil(adapter::isDiscovering, 21000));
		// The connect is accepted and ends discovery before it returns.
		assertTrue(lib.connectBTDeviceByAddress(ADDRESS));
		assertFalse(adapter.isDiscovering());
		assertTrue(StandInReader.runUntil(lib::isConnectBTDevice, 10000));
	}

	@Test
	public void aQppReaderWhoseNotifyCharacteristicCanAlsoBeReadGetsNotificationsOn() {
		start(LE);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setType(LE);
		// A primary service fff0 with characteristic fff7, which has both NOTIFY and READ, plus
		// the 0x2902 client configuration descriptor that has to be written to turn notifications
		// on.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, 0);
		BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
		notify.addDescriptor(config);
		service.addCharacteristic(notify);
		// Runs when the SDK connects. It offers the service, wraps the SDK's callback so that
		// service discovery goes straight through while descriptor-write answers come later on the
		// main looper, and then posts a connected state change.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(service);
			BluetoothGattCallback sdk = shadowOf(gatt).getGattCallback();
			Handler main = new Handler(Looper.getMainLooper());
			// As a real reader, it answers a descriptor write later, not inside the call.
			shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onServicesDiscovered(BluetoothGatt g, int status) {
					sdk.onServicesDiscovered(g, status);
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
					main.post(() -> sdk.onDescriptorWrite(g, descriptor, status));
				}
			});
			main.post(() -> sdk.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED));
		});
		lib.connectBTDeviceByAddress(ADDRESS);
		StandInReader.run(500);
		// After 500 ms the SDK has written ENABLE_NOTIFICATION_VALUE, so the extra READ property
		// did not keep it from enabling notifications.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
	}

	@Test
	public void aDualModeReaderIsTriedOverClassicAfterHalfTheTime() {
		start(DUAL);
		StandInReader reader = new StandInReader(context, "Card Reader", ADDRESS, DUAL, true);
		// Only the classic link answers.
		reader.setAnswersLink(false, true);
		long start = SystemClock.uptimeMillis();
		lib.connectBTDeviceByAddress(ADDRESS);
		StandInReader.runUntil(lib::isConnectBTDevice, 8000);
		long took = SystemClock.uptimeMillis() - start;
		// The switch to classic comes at half of the roughly 10 s LE timeout, so the connect lands
		// between 5000 and 7000 ms.
		assertTrue("" + took, took >= 5000 && took < 7000);
		expect("onBluetoothDeviceConnecting()", "onBluetoothDeviceConnected()");
		// Commands then work over the classic link.
		answers(() -> lib.cmdGetReaderSN(10000), "onGetReaderSN(true, 0000000001)");
	}

	@Test
	public void inMode3AnLeReadersAnswersReachTheSdk() {
		// The SDK is in mode 3 and the reader is LE only.
		connected(DUAL, LE);
		answers(() -> lib.cmdGetReaderSN(10000), "onGetReaderSN(true, 0000000001)");
	}

	@Test
	public void aNameThatNoReaderHasEndsInConnectFailed() {
		start(LE);
		new StandInReader(context, "Card Reader", ADDRESS, LE, false);
		// With a name no reader has, even the reader that is present is not reported as found; by
		// 9800 ms only scanning has been reported, and the failure follows.
		lib.connectBTDeviceByName("Other Reader");
		StandInReader.run(9800);
		assertEquals(Arrays.asList("onBluetoothDeviceScaning()"), events.list());
		expect("onBluetoothDeviceScaning()", "onBluetoothDeviceConnectFailed()");
	}

	@Test
	public void aRefusedBondEndsInBoundAndConnectFailed() {
		start(LE);
		StandInReader reader = new StandInReader(context, "Card Reader", ADDRESS, LE, false);
		reader.setRefusesBond(true);
		lib.connectBTDeviceByName("Card Reader");
		expect("onBluetoothDeviceScaning()", "onBluetoothDeviceFound(Card Reader " + ADDRESS + " false -60)",
				"onBluetoothDeviceBounding()", "onBluetoothDeviceBoundFailed()", "onBluetoothDeviceConnectFailed()");
		// After the refused bond the attempt is over: 12 more seconds bring no call and no
		// connection.
		StandInReader.run(12000);
		assertTrue(events.list().isEmpty());
		assertFalse(lib.isConnectBTDevice());
	}
}
