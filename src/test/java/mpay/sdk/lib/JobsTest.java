package mpay.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mpay.sdk.lib.interfaces.BluetoothListener;

/** One test a job of the SDK, through BTLib as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private Application context;
	private final Events events = new Events();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@Test
	public void job1_setUpAndStart() {
		BTLib lib = new BTLib(context, true);
		lib.setBTListener(events.as(BluetoothListener.class));
		assertTrue(lib.btStart());
		assertEquals(Arrays.asList("onBluetoothState(true)"), events.list());
		assertEquals("MPay_Lib_V1.7", lib.GetSDKVersion());
		lib.btStop();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, 10));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events.list().size());

		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", false);
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth", false);
		Exception e = assertThrows(Exception.class, () -> new BTLib(context, false));
		assertEquals("no support BlueTooth!", e.getMessage());
	}
}
