import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardreader.StandInReader;
import mpay.sdk.lib.BTLib;
import mpay.sdk.lib.interfaces.BluetoothListener;
import mpay.sdk.lib.interfaces.CommandListener;
import mpay.sdk.lib.model.DevItem;

/**
 * An app's use of the SDK, against the stand-in reader of stubs/: scan, connect over BLE, a few
 * reader commands, disconnect. It prints what the listeners receive. Run it by name:
 * mvn -q test -Dtest=ReaderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() {
		// The phone: Bluetooth with BLE, switched on; the reader nearby, with a card swiped.
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		StandInReader reader = new StandInReader(context, "Card Reader", "00:11:22:33:44:55", 2, false);
		reader.swipeCard("4761739001010010", "DOE/JOHN", "2712");

		BTLib lib = new BTLib(context, true);
		lib.setBTListener(printing(BluetoothListener.class));
		lib.setCommandListener(printing(CommandListener.class));
		lib.btStart();

		lib.scanBTDevice();
		StandInReader.run(21000);

		lib.connectBTDeviceByAddress("00:11:22:33:44:55");
		StandInReader.runUntil(lib::isConnectBTDevice, 10000);

		lib.cmdGetVersion(3000);
		lib.cmdSetReaderSN("AABBCCDD", 3000);
		lib.cmdGetReaderSN(3000);
		lib.cmdDetectBattery(3000);
		lib.cmdGetCardInfo(3000);
		StandInReader.run(3000);

		lib.disconnectBTDevice();
		System.out.println("isConnectBTDevice: " + lib.isConnectBTDevice());
		lib.btStop();
	}

	/** A listener that prints each call it gets. */
	private static <T> T printing(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			for (int i = 0; args != null && i < args.length; i++) {
				if (args[i] instanceof DevItem) {
					DevItem item = (DevItem) args[i];
					args[i] = item.dev_name + " " + item.dev_address + " bonded=" + item.dev_isBond + " rssi=" + item.dev_rssi;
				}
			}
			System.out.println(method.getName() + (args == null ? "()" : Arrays.toString(args)));
			return null;
		}));
	}
}
