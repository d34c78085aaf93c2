package mpay.sdk.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cardreader.StandInReader;
import mpay.sdk.lib.interfaces.BluetoothListener;
import mpay.sdk.lib.interfaces.CommandListener;
import mpay.sdk.lib.util.Commands;
import mpay.sdk.lib.util.FileUtil;
import mpay.sdk.lib.util.Util;

/** One test a job of the SDK, through BTLib as an app uses it, with the stand-in reader. */
public class JobsTest extends SdkTestBase {
	/**
	 * Gives job15 a fresh directory for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void job1_setUpAndStart() {
		lib = new BTLib(context, true);
		lib.setBTListener(events.as(BluetoothListener.class));
		assertTrue(lib.btStart());
		assertEquals(LE, lib.getBTMode());
		// Starting reports the adapter state once, as on.
		assertEquals(Arrays.asList("onBluetoothState(true)"), events.list());
		assertEquals("MPay_Lib_V1.7", lib.GetSDKVersion());
		lib.btStop();
		// After btStop, an adapter turning off (state 10, STATE_OFF) no longer reaches the
		// listener, so the count stays at one.
		adapterTurns(10);
		assertEquals(1, events.list().size());

		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", false);
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth", false);
		// With neither Bluetooth feature present, the constructor throws.
		Exception e = assertThrows(Exception.class, () -> new BTLib(context, false));
		assertEquals("no support BlueTooth!", e.getMessage());
		lib = null;
	}

	@Test
	public void job2_adapterState() {
		start(LE);
		// Right after start, state changes are not reported; reporting begins with
		// resumeListenBluetooth.
		adapterTurns(10);
		assertTrue(events.list().isEmpty());
		lib.resumeListenBluetooth();
		// States 10, 11 and 12 are STATE_OFF, STATE_TURNING_ON and STATE_ON. Only off and on
		// produce calls, so 11 adds nothing and there are two events.
		adapterTurns(10);
		adapterTurns(11);
		adapterTurns(12);
		assertEquals(Arrays.asList("onBluetoothState(false)", "onBluetoothState(true)"), events.list());
		lib.pauseListenBluetooth();
		// After pausing, another off broadcast leaves the count at two.
		adapterTurns(10);
		assertEquals(2, events.list().size());
	}

	private void adapterTurns(int state) {
		// Sends an adapter state change the way the system would, then lets 50 ms pass so
		// registered receivers get it before the next assertion.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		StandInReader.run(50);
	}

	@Test
	public void job3_transportMode() {
		// A phone without BLE: set up in mode 1, it connects to a classic reader and gets answers.
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", false);
		// On this phone without LE, building with false gives the classic mode.
		lib = new BTLib(context, false);
		assertEquals(CLASSIC, lib.getBTMode());
		lib.setCommandListener(events.as(CommandListener.class));
		assertTrue(lib.btStart());
		new StandInReader(context, "Card Reader", ADDRESS, CLASSIC, true);
		assertTrue(lib.connectBTDeviceByAddress(ADDRESS));
		assertTrue(StandInReader.runUntil(lib::isConnectBTDevice, 10000));
		answers(() -> lib.cmdGetVersion(10000), "onGetVersion(true, V1.00)");
		lib.btStop();
		// The LE feature is restored so that the second part runs on a phone with both features.
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);

		start(CLASSIC);
		assertEquals(CLASSIC, lib.getBTMode());
		// The dual mode is accepted while the phone has both features; 0 is rejected with an
		// exception.
		lib.setBTMode(DUAL);
		assertEquals(DUAL, lib.getBTMode());
		Exception e = assertThrows(Exception.class, () -> lib.setBTMode(0));
		assertEquals("Invalid mode!!!", e.getMessage());
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth", false);
		// Once the classic feature is gone, asking for dual mode leaves the SDK in LE.
		lib.setBTMode(DUAL);
		assertEquals(LE, lib.getBTMode());
	}

	@Test
	public void job4_scan() {
		start(LE);
		new StandInReader(context, "Card Reader", ADDRESS, LE, false);
		// The scan is timed from here and must end 20000 ms later, within 100 ms.
		long start = SystemClock.uptimeMillis();
		assertTrue(lib.scanBTDevice());
		StandInReader.run(19800);
		// At 19800 ms the reader has been reported once, as not bonded at RSSI -60, and scan over
		// has not come yet.
		assertEquals(Arrays.asList("onBluetoothDeviceScaning()", "onBluetoothDeviceFound(Card Reader " + ADDRESS + " false -60)"), events.list());
		StandInReader.runUntil(() -> events.list().size() == 3, 1000);
		assertEquals("onBluetoothDeviceScanOver()", events.list().get(2));
		assertEquals(20000, SystemClock.uptimeMillis() - start, 100);
	}

	@Test
	public void job4_scanInMode3_classicDiscoveryAfterHalfTheTime() {
		start(DUAL);
		new StandInReader(context, "LE Reader", "00:11:22:33:44:56", LE, false);
		new StandInReader(context, "Classic Reader", ADDRESS, CLASSIC, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		lib.scanBTDevice();
		StandInReader.run(19800);
		// In mode 3 the classic discovery starts only after the LE part of about 20 s: it is not
		// running at 19800 ms, but it is within the next 400 ms.
		assertFalse(adapter.isDiscovering());
		assertTrue(StandInReader.runUntil(adapter::isDiscovering, 400));
		StandInReader.runUntil(() -> events.list().contains("onBluetoothDeviceScanOver()"), 20000);
		// Discovery adds the bonded classic reader at RSSI -70 after the LE one, and the scan ends
		// with a single scan-over call.
		assertEquals(Arrays.asList("onBluetoothDeviceScaning()", "onBluetoothDeviceFound(LE Reader 00:11:22:33:44:56 false -60)",
				"onBluetoothDeviceFound(Classic Reader " + ADDRESS + " true -70)", "onBluetoothDeviceScanOver()"), events.list());
	}

	@Test
	public void job5_connectByAddress() {
		start(DUAL);
		new StandInReader(context, "Card Reader", ADDRESS, LE, false);
		// An address with five of the six octets is refused with false.
		assertFalse(lib.connectBTDeviceByAddress("00:11:22:33:44"));
		assertTrue(lib.connectBTDeviceByAddress(ADDRESS));
		expect("onBluetoothDeviceConnecting()", "onBluetoothDeviceConnected()");
		assertTrue(lib.isConnectBTDevice());
	}

	@Test
	public void job5_connectByAddress_classic() {
		start(CLASSIC);
		new StandInReader(context, "Card Reader", ADDRESS, CLASSIC, false);
		assertTrue(lib.connectBTDeviceByAddress(ADDRESS));
		expect("onBluetoothDeviceConnecting()", "onBluetoothDeviceConnected()");
		assertTrue(lib.isConnectBTDevice());
	}

	@Test
	public void job6_connectByName_scansBondsThenConnects() {
		start(LE);
		StandInReader reader = new StandInReader(context, "Card Reader", ADDRESS, LE, false);
		// Upper case still finds the reader named Card Reader, so the name match ignores case. The
		// unbonded reader is scanned for, bonded and then connected, in that order.
		assertTrue(lib.connectBTDeviceByName("CARD READER"));
		expect("onBluetoothDeviceScaning()", "onBluetoothDeviceFound(Card Reader " + ADDRESS + " false -60)",
				"onBluetoothDeviceBounding()", "onBluetoothDeviceBoundSuccess()", "onBluetoothDeviceConnecting()",
				"onBluetoothDeviceConnected()");
		// Bonding set the PIN 0000 on the device.
		assertEquals("0000", new String(shadowOf(reader.device).getPin()));
		assertTrue(lib.isConnectBTDevice());
	}

	@Test
	public void job6_connectByName_bondedReaderAtOnce() {
		start(LE);
		// A reader that is already bonded is connected without a scan or bond step.
		new StandInReader(context, "Card Reader", ADDRESS, LE, true);
		assertTrue(lib.connectBTDeviceByName("Card Reader"));
		expect("onBluetoothDeviceConnecting()", "onBluetoothDeviceConnected()");
	}

	@Test
	public void job7_disconnect() {
		StandInReader reader = connected(LE, LE);
		// The silent reader never answers, so GetVersion stays pending and GetReaderSN waits
		// behind it. Waiting for one received frame makes sure the first command went out.
		reader.setSilent(true);
		lib.cmdGetVersion(3000);
		lib.cmdGetReaderSN(10000);
		StandInReader.runUntil(() -> reader.received().size() == 1, 10000);
		// Disconnecting makes isConnectBTDevice false at once. Over the next 5000 ms, which is
		// past the 3000 ms timeout, the pending command reports no timeout and the queued one is
		// never sent, so the disconnect is the only call.
		lib.disconnectBTDevice();
		assertFalse(lib.isConnectBTDevice());
		StandInReader.run(5000);
		assertEquals(Arrays.asList("onBluetoothDeviceDisconnected()"), events.list());
		assertEquals(1, reader.received().size());
	}

	@Test
	public void job7_disconnect_classic() {
		connected(CLASSIC, CLASSIC);
		lib.disconnectBTDevice();
		expect("onBluetoothDeviceDisconnected()");
		assertFalse(lib.isConnectBTDevice());
	}

	@Test
	public void job8_readerManagementCommands() {
		managementCommands(connected(LE, LE));
	}

	@Test
	public void job8_readerManagementCommands_classic() {
		managementCommands(connected(CLASSIC, CLASSIC));
	}

	/**
	 * Runs the management commands in a fixed order, each waiting for its answer, and then checks
	 * the nine frames in the same order. A set is seen through the following get, for example
	 * V2.10 and AABBCCDD. In the name frame 1B0008252253686F702031 the length 0008 counts two
	 * command bytes plus the six ASCII bytes of Shop 1. The sleep timer 30 is sent as the single
	 * byte 1E.
	 */
	private void managementCommands(StandInReader reader) {
		answers(() -> lib.cmdGetVersion(10000), "onGetVersion(true, V1.00)");
		answers(() -> lib.cmdSetUseVersion("V2.10", 10000), "onSetUseVersion(true)");
		answers(() -> lib.cmdGetVersion(10000), "onGetVersion(true, V2.10)");
		answers(() -> lib.cmdSetBluetoothDeviceName("Shop 1", 10000), "onSetBluetoothDeviceName(true)");
		// Setting the Bluetooth name renames the reader's device.
		assertEquals("Shop 1", reader.device.getName());
		answers(() -> lib.cmdSetReaderSN("AABBCCDD", 10000), "onSetReaderSN(true)");
		answers(() -> lib.cmdGetReaderSN(10000), "onGetReaderSN(true, AABBCCDD)");
		reader.setBattery(2);
		// Battery level 2 is reported as 2/3.
		answers(() -> lib.cmdDetectBattery(10000), "onDetectBattery(true, 2/3)");
		answers(() -> lib.cmdSetSleepTimer(30, 10000), "onSetSleepTimer(true)");
		answers(() -> lib.cmdGiveUpAction(10000), "onGiveUpAction(true)");
		// Name as ASCII hex, SN as given, each behind a length field that counts the command bytes.
		assertEquals(Arrays.asList("1B00022521", "1B2C68DF2CFBFCCA91C5", "1B00022521", "1B0008252253686F702031",
				"1B00062525AABBCCDD", "1B00022524", "1B0002252B", "1B0003252C1E", "1B00022527"), withoutCrc(reader));
	}

	/**
	 * Asserts the CRC of each received frame, then strips it, which is the last byte or two hex
	 * digits.
	 */
	private static List<String> withoutCrc(StandInReader reader) {
		List<String> frames = new ArrayList<>();
		for (String frame : reader.received()) {
			assertTrue(frame, Util.isCRCCorrect(frame));
			frames.add(frame.substring(0, frame.length() - 2));
		}
		return frames;
	}

	@Test
	public void job9_magneticCardInfo() {
		StandInReader reader = connected(LE, LE);
		reader.swipeCard("4761739001010010", "DOE/JOHN", "2712");
		// The raw answer is A1 with the PAN in ASCII hex, B1 with the holder name and C1 with the
		// expiry. It is followed by the three parsed fields, with 2712 shown as 27/12.
		answers(() -> lib.cmdGetCardInfo(10000), "onGetCardInfo(true, A134373631373339303031303130303130B1444F452F4A4F484EC132373132, "
				+ "4761739001010010, DOE/JOHN, 27/12)");
	}

	@Test
	public void job10_contactIcCard() {
		StandInReader reader = connected(LE, LE);
		// Before a card is inserted, the status reads Card not insert.
		answers(() -> lib.cmdICCStatus(10000), "onICCStatus(true, Card not insert)");
		reader.insertIccCard("3B6800000073C84013009000");
		// The APDU answer is registered before the access command that needs it.
		reader.setApduAnswer("00A404000E315041592E5359532E4444463031", "6FD641129301BCA7FF64F852284F9A341ABE3DF3");
		answers(() -> lib.cmdICCStatus(10000), "onICCStatus(true, Card inserted)");
		answers(() -> lib.cmdSetICCPort(1, 10000), "onSetICCPort(true)");
		answers(() -> lib.cmdICCPowerOn(10000), "onICCPowerOn(true, 3B6800000073C84013009000)");
		answers(() -> lib.cmdICCAccess("00A404000E315041592E5359532E4444463031", 10000),
				"onICCAccess(true, 6FD641129301BCA7FF64F852284F9A341ABE3DF3)");
		answers(() -> lib.cmdICCPowerOff(10000), "onICCPowerOff(true)");
		// The third frame, SetICCPort(1), has length 0003: two command bytes and the port.
		assertEquals("1B00032534", withoutCrc(reader).get(2).substring(0, 10));
		// The fifth frame, ICCAccess, has length 0x15 = 21: two command bytes and the 19-byte
		// APDU.
		assertEquals("1B00152538", withoutCrc(reader).get(4).substring(0, 10));
	}

	@Test
	public void job11_contactlessAndMifare() {
		StandInReader reader = connected(LE, LE);
		reader.putContactlessCard("04A1B2C3");
		reader.setApduAnswer("0084000008", "1122334455667788" + "9000");
		// Block 5 is in the Mifare value-block form, and its first four bytes hold 0x64 = 100.
		reader.setMifareBlock(5, "64000000" + "9BFFFFFF" + "64000000" + "05FA05FA");
		answers(() -> lib.cmdPICCActivate(10000), "onPICCActivate(true, 04A1B2C3)");
		answers(() -> lib.cmdPICCRate(10000), "onPICCRate(true, 00)");
		answers(() -> lib.cmdPICCAccess("0084000008", 10000), "onPICCAccess(true, 11223344556677889000)");
		answers(() -> lib.cmdMifareAuth("60", 4, "FFFFFFFFFFFF", 10000), "onMifareAuth(true)");
		answers(() -> lib.cmdMifareWriteBlock(4, "00112233445566778899AABBCCDDEEFF", 10000), "onMifareWriteBlock(true)");
		answers(() -> lib.cmdMifareReadBlock(4, 10000), "onMifareReadBlock(true, 00112233445566778899AABBCCDDEEFF)");
		answers(() -> lib.cmdMifareIncrement(5, "0A000000", 10000), "onMifareIncrement(true)");
		answers(() -> lib.cmdMifareDecrement(5, "05000000", 10000), "onMifareDecrement(true)");
		// Incrementing by 0x0A and decrementing by 0x05 leave 0x64 + 0x0A - 0x05 = 0x69 in the low
		// byte.
		assertEquals("69000000", reader.getMifareBlock(5).substring(0, 8));
		answers(() -> lib.cmdPICCDeactivate(10000), "onPICCDeactivate(true)");
		// Key type, block, then key.
		assertEquals("1B000A35156004FFFFFFFFFFFF", withoutCrc(reader).get(3));
		// The increment frame has length 7: two command bytes, block 05 and the four value bytes.
		assertEquals("1B0007351805" + "0A000000", withoutCrc(reader).get(6));
	}

	@Test
	public void job12_memoryCards() {
		StandInReader reader = connected(LE, LE);
		// Type 02 is named SLE4442; its PSC starts as FFFFFF with an error counter of 3.
		reader.insertMemoryCard("02", "A2131091", "FFFFFF");
		answers(() -> lib.cmdSelectMemoryCardType("02", 10000), "onSelectMemoryCardType(true)");
		answers(() -> lib.cmdMemoryCardPowerOn(10000), "onMemoryCardPowerOn(true, A2131091)");
		answers(() -> lib.cmdMemoryCardGetType(10000), "onMemoryCardGetType(true, 0x02, SLE4442)");
		answers(() -> lib.cmdMemoryCardReadErrorCounter(10000), "onMemoryCardReadErrorCounter(true, 3)");
		answers(() -> lib.cmdMemoryCardVerifyPSC(3, "FFFFFF", 10000), "onMemoryCardVerifyPSC(true)");
		// After FFFFFF is verified, ModifyPSC sets 123456, which GetPSC then returns.
		answers(() -> lib.cmdMemoryCardModifyPSC(3, "123456", 10000), "onMemoryCardModifyPSC(true)");
		answers(() -> lib.cmdMemoryCardGetPSC(3, 10000), "onMemoryCardGetPSC(true, 123456)");
		answers(() -> lib.cmdMemoryCardWriteData("00", "20", 4, "11223344", 10000), "onMemoryCardWriteData(true)");
		answers(() -> lib.cmdMemoryCardReadData("00", "20", 4, 10000), "onMemoryCardReadData(true, 11223344)");
		answers(() -> lib.cmdMemoryCardWriteDataWithProtectBit("00", "30", 2, "AABB", 10000), "onMemoryCardWriteDataWithProtectBit(true)");
		// Data written with the protect bit reads back with 01 after each byte, so AABB becomes
		// AA01BB01.
		answers(() -> lib.cmdMemoryCardReadDataWithProtectBit("00", "30", 2, 10000), "onMemoryCardReadDataWithProtectBit(true, AA01BB01)");
		answers(() -> lib.cmdMemoryCardWriteProtectionData("00", "00", 4, "0F0F0F0F", 10000), "onMemoryCardWriteProtectionData(true)");
		answers(() -> lib.cmdMemoryCardReadProtectionData(10000), "onMemoryCardReadProtectionData(true, 0F0F0F0F)");
		answers(() -> lib.cmdMemoryCardPowerOff(10000), "onMemoryCardPowerOff(true)");
		// The PSC goes behind 0000 and its length.
		assertEquals("1B000826080000" + "03FFFFFF", withoutCrc(reader).get(4));
		// GetPSC(3) sends 00 and then 0003, which gives length 5.
		assertEquals("1B0005260900" + "0003", withoutCrc(reader).get(6));
	}

	@Test
	public void job13_commandQueueAndErrors() {
		StandInReader reader = connected(LE, LE);
		// With the reader silent, DetectBattery goes out and GetVersion waits in the queue.
		reader.setSilent(true);
		lib.cmdDetectBattery(3000);
		lib.cmdGetVersion(10000);
		StandInReader.runUntil(() -> reader.received().size() == 1, 10000);
		reader.setSilent(false);
		// Commands run one at a time, so the battery timeout, code 4, is reported before the
		// version answer.
		expect("onSDKResponse(4, Time out, DetectBattery)", "onGetVersion(true, V1.00)");

		// Without a swiped card the reader answers with error 5, which comes through
		// onReaderResponse rather than onSDKResponse.
		answers(() -> lib.cmdGetCardInfo(10000), "onReaderResponse(5, Mag card not swipe, GetCardInfo)");

		reader.setSilent(true);
		lib.cmdGetReaderSN(10000);
		// Four frames so far: battery, version, card info and SN.
		StandInReader.runUntil(() -> reader.received().size() == 4, 10000);
		// The check byte of this raw answer does not fit, so the pending GetReaderSN fails with
		// SDK code 3.
		reader.sendRaw("1C000500AABBCCDD00");
		expect("onSDKResponse(3, CRC error, GetReaderSN)");
	}

	@Test
	public void job14_frameAndDataHelpers() {
		assertEquals("1B000225211D", Util.getCommandCRC("1B00022521"));
		// isCRCCorrect checks the last byte, so changing 17 to 18 fails.
		assertTrue(Util.isCRCCorrect("1C00010A17"));
		assertFalse(Util.isCRCCorrect("1C00010A18"));
		// The BCC is the low byte of a sum: 01 + 02 + FF = 0x102 gives 02.
		assertEquals("1B00030102FF02", Util.getCommandBCC("1B00030102FF"));
		assertTrue(Util.isBCCCorrect("1C0003000102FF02"));
		assertEquals("414243", Util.asciiToHex("ABC"));
		assertEquals("ABC", Util.hexToASCII("414243"));
		// hexStringToBinary pads to eight bits per hex byte, while binaryToHex gives two lowercase
		// digits.
		assertEquals("00001010", Util.hexStringToBinary("0A"));
		assertEquals("0a", Util.binaryToHex("1010"));
		// For data AABBCCDD the length is 0006, its four bytes plus two, the same count the
		// SetReaderSN frame carries. In the split below, chunks of four hex digits give
		// 1B0005250A12AABB: N and D become package 1 of 2, and NN becomes 05, the five bytes
		// behind it.
		assertEquals("0006", Util.intToHexForLen("AABBCCDD"));
		// Package index and count, then a length that counts the bytes behind it.
		assertArrayEquals(new String[] {"1B0005250A12AABB", "1B0005250A22CCDD"},
				Util.splitCommandInLength("1B00NN250AND<DATA>", "AABBCCDD", 4));
		// Amounts are twelve digits in cents, and HexStringToAmount turns them back.
		assertEquals("000000000523", Util.formatAmount("5.23"));
		assertEquals("5.23", Util.HexStringToAmount("000000000523"));
		// A 16-byte key, as 32 hex digits, also works.
		String key = "0123456789ABCDEFFEDCBA9876543210";
		String encrypted = Util.TriDesEncryption(key, "1122334455667788");
		assertEquals("1122334455667788", Util.TriDesDecryption(key, encrypted));
		assertEquals("Full", Commands.getBatteryStatusResponseMessage("1C000200030100"));
		assertEquals("Card inserted", Commands.getICCStatusResponseMessage("1C000200010100"));
		assertEquals("Smart card removed", Commands.getResponseMessage("1C00011213"));
		// Empty name and expiry fields give NO Holder Name and NO Expired Date, and the PAN 31
		// reads as 1.
		assertEquals(Arrays.asList("A1" + "31" + "B1" + "C1", "1", "NO Holder Name", "NO Expired Date"),
				Arrays.asList(Commands.splitCardInfoData("A131B1C1")));
	}

	@Test
	public void job15_fileLog() throws Exception {
		String root = folder.getRoot().getPath() + "/MPay/";
		// getFilePath creates the root directory and returns the file inside it.
		File file = FileUtil.getFilePath(root, "log.txt");
		assertTrue(new File(root).isDirectory());
		assertEquals(new File(root, "log.txt"), file);

		// appendLog writes sdcard/MPay/MPay_log.txt under the working directory (target/test-cwd).
		FileUtil.makeRootDirectory("sdcard");
		File log = FileUtil.getFilePath("sdcard/MPay/", "MPay_log.txt");
		// The log may hold lines from an earlier run, so it is deleted first; after that, each
		// appendLog call adds one line.
		log.delete();
		FileUtil.appendLog("first");
		FileUtil.appendLog("second");
		assertEquals(Arrays.asList("first", "second"), Files.readAllLines(log.toPath()));
	}
}
