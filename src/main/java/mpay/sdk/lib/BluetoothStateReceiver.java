package mpay.sdk.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver
{

	private BTLib btLib;

	private BluetoothStateReceiver(BTLib btlib)
	{
		btLib = btlib;
	}

	public final void onReceive(Context context, Intent intent)
	{
		// Compared against the literal action string; other actions are ignored.
		if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED"))
		{
			// Missing extras fall to default. Only off (10) and on (12) are reported; the
			// turning-on and turning-off states are ignored.
			switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE))
			{
			case 10:
				// adapter turned off
				if (btLib.bluetoothListener != null)
				{
					btLib.bluetoothListener.onBluetoothState(false);
				}
				break;
			case 12:
				// adapter turned on
				if (btLib.bluetoothListener != null)
				{
					btLib.bluetoothListener.onBluetoothState(true);
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * This package-level constructor is the one BTLib uses; the byte argument is unused.
	 */
	BluetoothStateReceiver(BTLib btlib, byte unused)
	{
		this(btlib);
	}
}
