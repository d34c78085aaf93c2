package mpay.sdk.lib.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.lang.reflect.Method;

/**
 * Bluetooth helpers: the pairing calls of BluetoothDevice that an app cannot call directly are
 * invoked through the class passed in, and their exceptions reach the caller.
 */
public class BTUtil {

	/**
	 * Sets the PIN used to pair the device.
	 */
	public static boolean autoBond(Class btClass, BluetoothDevice device, String pin) throws Exception {
		Method setPin = btClass.getMethod("setPin", byte[].class);
		return (Boolean) setPin.invoke(device, pin.getBytes());
	}

	public static boolean createBond(Class btClass, BluetoothDevice device) throws Exception {
		Method createBond = btClass.getMethod("createBond");
		return (Boolean) createBond.invoke(device);
	}

	public static boolean cancelBondProcess(Class btClass, BluetoothDevice device) throws Exception {
		Method cancelBondProcess = btClass.getMethod("cancelBondProcess");
		return (Boolean) cancelBondProcess.invoke(device);
	}

	public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice device) throws Exception {
		Method cancelPairingUserInput = btClass.getMethod("cancelPairingUserInput");
		return (Boolean) cancelPairingUserInput.invoke(device);
	}

	/**
	 * Names the GATT property bits that are set, e.g. 0x18 gives "WRITE NOTIFY".
	 */
	public static String getCharPropertie(int property) {
		int[] bits = {BluetoothGattCharacteristic.PROPERTY_BROADCAST, BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE,
				BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
		String[] names = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits.length; i++) {
			if ((property & bits[i]) != 0) {
				sb.append(sb.length() > 0 ? " " : "").append(names[i]);
			}
		}
		return sb.toString();
	}
}
