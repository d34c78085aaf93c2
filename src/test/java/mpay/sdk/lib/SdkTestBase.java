package mpay.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardreader.StandInReader;
import mpay.sdk.lib.interfaces.BluetoothListener;
import mpay.sdk.lib.interfaces.CommandListener;

/** A phone with Bluetooth on, the SDK as an app sets it up, and the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	static final String ADDRESS = "00:11:22:33:44:55";
	static final int CLASSIC = 1, LE = 2, DUAL = 3;
	Application context;
	final Events events = new Events();
	BTLib lib;

	@Before
	public void setUpPhone() {
		context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void stopSdk() {
		if (lib != null) {
			lib.btStop();
		}
	}

	/** BTLib with the app's listeners, in the given mode, started. */
	BTLib start(int mode) {
		lib = new BTLib(context, false);
		lib.setBTListener(events.as(BluetoothListener.class));
		lib.setCommandListener(events.as(CommandListener.class));
		lib.setBTMode(mode);
		assertTrue(lib.btStart());
		return lib;
	}

	/** A bonded reader of the given type, connected by address in the given mode. */
	StandInReader connected(int mode, int type) {
		start(mode);
		StandInReader reader = new StandInReader(context, "Card Reader", ADDRESS, type, true);
		assertTrue(lib.connectBTDeviceByAddress(ADDRESS));
		assertTrue(StandInReader.runUntil(lib::isConnectBTDevice, 10000));
		events.clear();
		return reader;
	}

	/** Runs until the listeners have heard as many calls as expected, then checks them. */
	void expect(String... calls) {
		StandInReader.runUntil(() -> events.list().size() >= calls.length, 10000);
		StandInReader.run(100);
		assertEquals(Arrays.asList(calls), events.list());
		events.clear();
	}

	/** Sends one command and checks the one answer that its listener hears. */
	void answers(Runnable command, String call) {
		command.run();
		expect(call);
	}
}
