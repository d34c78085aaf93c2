package mpay.sdk.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver
{

	private BTLib btLib;

	BluetoothStateReceiver(BTLib btlib)
	{
		btLib = btlib;
	}

	public final void onReceive(Context context, Intent intent)
	{
		// Other actions are ignored.
		if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
		{
			// Missing extras fall to default. Only off and on are reported; the
			// turning-on and turning-off states are ignored.
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE))
			{
			case BluetoothAdapter.STATE_OFF:
				// adapter turned off
				if (btLib.bluetoothListener != null)
				{
					btLib.bluetoothListener.onBluetoothState(false);
				}
				break;
			case BluetoothAdapter.STATE_ON:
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
}
