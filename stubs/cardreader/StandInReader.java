/*
 * Stand-in for the Bluetooth card reader, a device these machines do not have. It sits on
 * Robolectric's shadow Bluetooth adapter as a remote device: it is seen by LE scans and classic
 * discoveries, answers bonding with the bond-state broadcast, serves the GATT service and the
 * RFCOMM socket that the SDK opens, and answers each command frame through ReaderCommands.
 * run and runUntil move Robolectric's main looper on, step by step, and give the SDK's
 * background threads real time between the steps.
 */
package cardreader;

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
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothSocket;

public final class StandInReader {
	private static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
	private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final long STEP_MILLIS = 50;
	private static final List<StandInReader> readers = new ArrayList<>();

	private final Context context;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	public final BluetoothDevice device;
	private final int type;
	private final ReaderCommands commands;
	private volatile boolean silent;
	private volatile boolean classicLink;
	private boolean answersGatt = true;
	private boolean refusesBond;
	private boolean bondAnswered;
	private boolean discoveryAnswered;
	private long discoveryLeft;
	private BluetoothGatt gatt;
	private BluetoothGattCallback sdkCallback;
	private BluetoothSocket socket;
	private final ConcurrentLinkedQueue<byte[]> toSocket = new ConcurrentLinkedQueue<>();
	private volatile boolean closed;

	/** A reader of the given type (1 classic, 2 LE, 3 dual), bonded or not. */
	public StandInReader(Context context, String name, String address, int type, boolean bonded) {
		this.context = context;
		this.type = type;
		this.commands = new ReaderCommands(name);
		this.classicLink = type == 1;
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(type);
		shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		if (bonded) {
			bond();
		}
		if ((type & 2) != 0) {
			shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
		}
		if ((type & 1) != 0) {
			serveSocket();
		}
		synchronized (readers) {
			for (StandInReader old : readers) {
				old.closed |= old.context != context;
			}
			readers.removeIf(reader -> reader.closed);
			readers.add(this);
		}
	}

	// ---- what its user sets ----

	/** Answers no command frame (the timeout path). */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** Whether a connection attempt is answered, over BLE (GATT) and over classic (RFCOMM). */
	public void setAnswersLink(boolean ble, boolean classic) {
		answersGatt = ble;
		if (socket != null && !classic) {
			shadowOf(socket).blockConnect();
		}
	}

	public void setRefusesBond(boolean refuses) {
		refusesBond = refuses;
	}

	public void swipeCard(String pan, String holder, String expiryYYMM) {
		synchronized (commands) {
			commands.magneticCard = new String[] {pan, holder, expiryYYMM};
		}
	}

	public void insertIccCard(String atrHex) {
		synchronized (commands) {
			commands.iccAtr = atrHex;
		}
	}

	/** The answer that the inserted chip card gives to one APDU. */
	public void setApduAnswer(String apduHex, String answerHex) {
		synchronized (commands) {
			commands.apduAnswers.put(apduHex.toUpperCase(), answerHex);
		}
	}

	public void putContactlessCard(String uidHex) {
		synchronized (commands) {
			commands.piccUid = uidHex;
		}
	}

	public void setMifareBlock(int block, String hex16Bytes) {
		synchronized (commands) {
			System.arraycopy(ReaderCommands.bytes(hex16Bytes), 0, commands.mifare, block * 16, 16);
		}
	}

	public String getMifareBlock(int block) {
		synchronized (commands) {
			return ReaderCommands.hex(Arrays.copyOfRange(commands.mifare, block * 16, block * 16 + 16));
		}
	}

	/** A memory card of the given type code (02 SLE4442, 04 SLE4428, 0A AT24C01, …). */
	public void insertMemoryCard(String typeCode, String atrHex, String pscHex) {
		synchronized (commands) {
			commands.memoryType = typeCode;
			commands.memoryAtr = atrHex;
			commands.psc = ReaderCommands.bytes(pscHex);
		}
	}

	public void setBattery(int level) {
		synchronized (commands) {
			commands.battery = level;
		}
	}

	/** The command frames received so far, in hex. */
	public List<String> received() {
		synchronized (commands) {
			return new ArrayList<>(commands.received);
		}
	}

	/** Sends bytes to the SDK as the reader would, whatever they hold. */
	public void sendRaw(String hex) {
		deliver(ReaderCommands.bytes(hex));
	}

	// ---- the world turning ----

	/** Moves the looper on for the given time. */
	public static void run(long millis) {
		runUntil(() -> false, millis);
	}

	/** Moves the looper on until done holds or the time is up; tells whether done held. */
	public static boolean runUntil(BooleanSupplier done, long millis) {
		for (long t = 0; t <= millis; t += STEP_MILLIS) {
			if (done.getAsBoolean()) {
				return true;
			}
			List<StandInReader> live;
			synchronized (readers) {
				live = new ArrayList<>(readers);
			}
			for (StandInReader reader : live) {
				reader.step();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return done.getAsBoolean();
	}

	private void step() {
		if (closed) {
			return;
		}
		advertise();
		answerBond();
	}

	private void advertise() {
		if ((type & 2) != 0) {
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
				callback.onLeScan(device, -60, new byte[0]);
			}
		}
		if ((type & 1) == 0) {
			return;
		}
		if (!adapter.isDiscovering()) {
			discoveryAnswered = false;
		} else if (!discoveryAnswered) {
			discoveryAnswered = true;
			// A classic inquiry runs about 12 s.
			discoveryLeft = 12000;
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
		} else if ((discoveryLeft -= STEP_MILLIS) <= 0) {
			adapter.cancelDiscovery();
			context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
	}

	private void answerBond() {
		byte[] pin = shadowOf(device).getPin();
		if (pin == null || bondAnswered) {
			return;
		}
		if (device.getBondState() != BluetoothDevice.BOND_BONDING) {
			bondState(BluetoothDevice.BOND_BONDING);
			return;
		}
		bondAnswered = true;
		if (refusesBond || !"0000".equals(new String(pin, StandardCharsets.US_ASCII))) {
			bondState(BluetoothDevice.BOND_NONE);
		} else {
			bond();
			bondState(BluetoothDevice.BOND_BONDED);
		}
	}

	private void bond() {
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
	}

	private void bondState(int state) {
		shadowOf(device).setBondState(state);
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
	}

	// ---- answering frames ----

	private void onFrameBytes(byte[] chunk, boolean classic) {
		classicLink = classic;
		byte[][] answers = commands.receive(chunk);
		if (!commands.name.equals(device.getName())) {
			shadowOf(device).setName(commands.name);
		}
		if (!silent) {
			for (byte[] answer : answers) {
				deliver(answer);
			}
		}
	}

	private void deliver(byte[] bytes) {
		if (classicLink) {
			toSocket.add(bytes);
			return;
		}
		if (sdkCallback == null) {
			return;
		}
		// A notification carries at most 20 bytes.
		for (int at = 0; at < bytes.length; at += 20) {
			BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(CHARACTERISTIC,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			notification.setValue(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20)));
			sdkCallback.onCharacteristicChanged(gatt, notification);
		}
	}

	// ---- BLE link ----

	private void onNewGatt(BluetoothGatt newGatt) {
		if (!answersGatt) {
			return;
		}
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadowOf(newGatt).addDiscoverableService(service);
		shadowOf(newGatt).allowCharacteristicNotification(characteristic);
		BluetoothGattCallback callback = shadowOf(newGatt).getGattCallback();
		shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				callback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				callback.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				callback.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
				callback.onCharacteristicWrite(g, written, status);
				onFrameBytes(written.getValue().clone(), false);
			}
		});
		gatt = newGatt;
		sdkCallback = callback;
		classicLink = false;
		// The link comes up once connectGatt has returned to the SDK.
		new Handler(Looper.getMainLooper()).post(() ->
				callback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
	}

	// ---- classic link ----

	private void serveSocket() {
		try {
			// Robolectric hands every caller the same socket: the one the SDK opens.
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowBluetoothSocket shadow = shadowOf(socket);
		InputStream fromSdk = shadow.getOutputStreamSink();
		OutputStream toSdk = shadow.getInputStreamFeeder();
		// One long-lived thread reads and writes the pipes, so neither end sees its peer thread die.
		Thread server = new Thread(() -> {
			byte[] buffer = new byte[1024];
			boolean linked = false;
			try {
				while (!closed) {
					// Once the SDK closes a link that was up, the reader's end closes too.
					boolean up = socket.isConnected();
					if (linked && !up) {
						toSdk.close();
						return;
					}
					linked |= up;
					int count = fromSdk.available() > 0 ? fromSdk.read(buffer) : 0;
					if (count > 0) {
						onFrameBytes(Arrays.copyOf(buffer, count), true);
					}
					for (byte[] answer; (answer = toSocket.poll()) != null; ) {
						toSdk.write(answer);
						toSdk.flush();
					}
					Thread.sleep(5);
				}
			} catch (IOException | InterruptedException e) {
				// The link is gone.
			}
		}, "stand-in reader socket");
		server.setDaemon(true);
		server.start();
	}
}
