package mpay.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import java.util.Arrays;

import org.junit.Test;

import cardreader.StandInReader;

/** The rules that connecting rests on: timeouts, the retry of a dual-mode reader, names, bonding. */
public class ConnectRulesTest extends SdkTestBase {

	@Test
	public void aReaderThatDoesNotAnswerInTimeFailsAndItsGattIsClosed() {
		start(LE);
		StandInReader reader = new StandInReader(context, "Card Reader", ADDRESS, LE, true);
		reader.setAnswersLink(false, false);
		lib.connectBTDeviceByAddress(ADDRESS);
		StandInReader.run(9800);
		assertEquals(Arrays.asList("onBluetoothDeviceConnecting()"), events.list());
		expect("onBluetoothDeviceConnecting()", "onBluetoothDeviceConnectFailed()");
		assertTrue(shadowOf(shadowOf(reader.device).getBluetoothGatts().get(0)).isClosed());
		assertFalse(lib.isConnectBTDevice());
	}

	@Test
	public void aClassicAttemptThatTimesOutIsDroppedForGood() {
		start(CLASSIC);
		StandInReader reader = new StandInReader(context, "Card Reader", ADDRESS, CLASSIC, true);
		reader.setAnswersLink(false, false);
		lib.connectBTDeviceByAddress(ADDRESS);
		StandInReader.run(12000);
		assertEquals(Arrays.asList("onBluetoothDeviceConnecting()", "onBluetoothDeviceConnectFailed()"), events.list());
		assertFalse(lib.isConnectBTDevice());
	}

	@Test
	public void aDualModeReaderIsTriedOverClassicAfterHalfTheTime() {
		start(DUAL);
		StandInReader reader = new StandInReader(context, "Card Reader", ADDRESS, DUAL, true);
		reader.setAnswersLink(false, true);
		long start = SystemClock.uptimeMillis();
		lib.connectBTDeviceByAddress(ADDRESS);
		StandInReader.runUntil(lib::isConnectBTDevice, 8000);
		long took = SystemClock.uptimeMillis() - start;
		assertTrue("" + took, took >= 5000 && took < 7000);
		expect("onBluetoothDeviceConnecting()", "onBluetoothDeviceConnected()");
		answers(() -> lib.cmdGetReaderSN(10000), "onGetReaderSN(true, 0000000001)");
	}

	@Test
	public void inMode3AnLeReadersAnswersReachTheSdk() {
		connected(DUAL, LE);
		answers(() -> lib.cmdGetReaderSN(10000), "onGetReaderSN(true, 0000000001)");
	}

	@Test
	public void aNameThatNoReaderHasEndsInConnectFailed() {
		start(LE);
		new StandInReader(context, "Card Reader", ADDRESS, LE, false);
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
		StandInReader.run(12000);
		assertTrue(events.list().isEmpty());
		assertFalse(lib.isConnectBTDevice());
	}
}
