/*
 * Holds one Bluetooth device's name, address, bond state and signal strength; equality compares
 * name, address and bond state but never the signal strength.
 */
package mpay.sdk.lib.model;

import java.util.Objects;

public class DevItem {
	public String dev_name;
	public String dev_address;
	public boolean dev_isBond;
	public int dev_rssi;

	public DevItem(String deviceName, String devAddress, boolean isBond, int devRssi) {
		dev_name = deviceName;
		dev_address = devAddress;
		dev_isBond = isBond;
		dev_rssi = devRssi;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DevItem)) {
			return false;
		} else {
			DevItem di = (DevItem) o;
			// The name check is one-sided: a null name here matches any name, but a set name here
			// fails against a null name on the other item.
			if (dev_name != null && !dev_name.equals(di.dev_name))
				return false;
			// dev_address must be non-null on this item, or this line throws NullPointerException.
			if (!dev_address.equals(di.dev_address))
				return false;
			if (dev_isBond != di.dev_isBond)
				return false;
			return true;
		}
	}

	/**
	 * Built from the fields that equals always compares, so equal items hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(dev_address, dev_isBond);
	}

}
