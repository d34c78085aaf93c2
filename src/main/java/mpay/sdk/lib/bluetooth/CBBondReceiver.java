/*
 * Broadcast receiver that follows pairing of the device held in bondDevice. Bond-state changes for
 * that device are logged and passed to onBoundStateChange. When bonding completes or is dropped,
 * the receiver also unregisters itself. Pairing requests for that device are answered through
 * BTUtil with a fixed PIN, and the broadcast is then aborted so it stops here.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mpay.sdk.lib.util.BTUtil;

/**
 * 包內使用：
 * 藍芽配對訊息過濾receiver
 */
final class CBBondReceiver extends BroadcastReceiver {
	private CommonBTdevice commonDevice;

	CBBondReceiver(CommonBTdevice commonDevice) {
    	this.commonDevice = commonDevice;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Broadcasts for other devices are ignored; bondDevice must be non-null here, because
			// equals is called on it.
			if (!this.commonDevice.bondDevice.equals(bluetoothDevice)) {
				return;
			}

			int bondState = bluetoothDevice.getBondState();
			switch (bondState) {
			case BluetoothDevice.BOND_BONDING:
				if (CommonBTdevice.debugFlag) {
					Log.d("CommonBTdevice", "正在配對......");
				}
				break;
			case BluetoothDevice.BOND_BONDED:
				if (CommonBTdevice.debugFlag) {
					Log.d("CommonBTdevice", "完成配對");
				}
				// Checking and clearing bondReceiver keeps the unregister from running twice for
				// one registration.
				if (this.commonDevice.bondReceiver != null) {
					this.commonDevice.mContext.unregisterReceiver(this);
					this.commonDevice.bondReceiver = null;
				}
				break;
			case BluetoothDevice.BOND_NONE:
				if (CommonBTdevice.debugFlag) {
					Log.d("CommonBTdevice", "取消配對");
				}
				if (this.commonDevice.bondReceiver != null) {
					this.commonDevice.mContext.unregisterReceiver(this);
					this.commonDevice.bondReceiver = null;
				}

				break;
			default:
				break;
			}

			// Called for every state, including BOND_BONDING and values the switch ignores.
			this.commonDevice.onBoundStateChange(bondState);
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			if (CommonBTdevice.debugFlag) {
				Log.d("CommonBTdevice", "輸入配對Pin......");
			}
			BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			try {
				if (this.commonDevice.bondDevice == null || !bluetoothDevice.equals(this.commonDevice.bondDevice)) {
					return;
				}

				BTUtil.autoBond(this.commonDevice.bondDevice.getClass(), this.commonDevice.bondDevice, "0000");
				BTUtil.createBond(this.commonDevice.bondDevice.getClass(), this.commonDevice.bondDevice);
				BTUtil.cancelPairingUserInput(this.commonDevice.bondDevice.getClass(), this.commonDevice.bondDevice);

				Log.d("CommonBTdevice", "取消broadcast");
				// abortBroadcast only has effect for an ordered broadcast, where it keeps
				// lower-priority receivers from getting the request.
				this.abortBroadcast();
			} catch (Exception e) {
				e.printStackTrace();
				if (CommonBTdevice.debugFlag) {
					Log.e("CommonBTdevice", "輸入配對Pin出錯！");
				}
			}
		}
	}
}
