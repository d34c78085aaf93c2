package mpay.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;

import cardreader.StandInReader;
import mpay.sdk.lib.util.Util;

/** The rules of the command queue and of reading answers. */
public class QueueRulesTest extends SdkTestBase {

	/**
	 * Connects in the same mode as the reader type, then silences the reader, so each command
	 * frame is recorded but left unanswered until the test answers it or its timeout runs out.
	 */
	private StandInReader silentReader(int type) {
		StandInReader reader = connected(type, type);
		reader.setSilent(true);
		return reader;
	}

	private static void sent(StandInReader reader, int frames) {
		// Waits up to 10 s until the reader has recorded exactly the given count of command frames
		// since it was made.
		assertTrue(StandInReader.runUntil(() -> reader.received().size() == frames, 10000));
	}

	@Test
	public void anAnswerInPiecesIsReadOnceWhole() {
		StandInReader reader = silentReader(CLASSIC);
		lib.cmdGetReaderSN(10000);
		sent(reader, 1);
		// The length 0005 covers status 00 plus four data bytes, so this frame is incomplete; no
		// listener call may come until CCDD and the XOR byte 19 arrive.
		reader.sendRaw("1C000500AABB");
		StandInReader.run(300);
		assertTrue(events.list().isEmpty());
		reader.sendRaw("CCDD19");
		expect("onGetReaderSN(true, AABBCCDD)");
	}

	@Test
	public void aNextPackageStatusWaitsForTheLastPackageAndItsDataIsKept() {
		StandInReader reader = silentReader(LE);
		inTwoPackages(reader, () -> lib.cmdICCAccess("0084000008", 10000), "onICCAccess(true, AABB9000)");
		inTwoPackages(reader, () -> lib.cmdPICCAccess("0084000008", 10000), "onPICCAccess(true, AABB9000)");
		inTwoPackages(reader, () -> lib.cmdMemoryCardReadData("00", "20", 4, 10000), "onMemoryCardReadData(true, AABB9000)");
		inTwoPackages(reader, () -> lib.cmdMemoryCardReadDataWithProtectBit("00", "30", 2, 10000),
				"onMemoryCardReadDataWithProtectBit(true, AABB9000)");
		inTwoPackages(reader, () -> lib.cmdMemoryCardReadProtectionData(10000), "onMemoryCardReadProtectionData(true, AABB9000)");
	}

	/** The reader answers with a next-package status that holds data, then with the last package. */
	private void inTwoPackages(StandInReader reader, Runnable command, String call) {
		// The same reader serves five commands, so the frame count is taken before each one.
		int frames = reader.received().size();
		command.run();
		sent(reader, frames + 1);
		// Status 0A with data AABB is the next-package status, with length 0003 for the status and
		// two bytes; the expected AABB9000 shows that this data is put in front of the last
		// package's data.
		reader.sendRaw(Util.getCommandCRC("1C00030AAABB"));
		StandInReader.run(1000);
		assertTrue(events.list().isEmpty());
		reader.sendRaw(Util.getCommandCRC("1C0003009000"));
		expect(call);
	}

	@Test
	public void cancelCurrentCommandMovesToTheNextAtOnce() {
		StandInReader reader = silentReader(LE);
		lib.cmdGetVersion(3000);
		lib.cmdGetReaderSN(10000);
		// Only the version frame has gone out; the serial-number command waits behind it.
		sent(reader, 1);
		reader.setSilent(false);
		lib.cancelCurrentCommand();
		expect("onGetReaderSN(true, 0000000001)");
		// Six seconds passes the cancelled command's 3000 ms timeout, so any late timeout call
		// would show here.
		StandInReader.run(6000);
		assertTrue(events.list().isEmpty());
		// With nothing pending or queued, a cancel does nothing and the queue still works.
		lib.cancelCurrentCommand();
		answers(() -> lib.cmdGetVersion(10000), "onGetVersion(true, V1.00)");
	}

	@Test
	public void cancelAllCommandsDropsTheQueueAndItsTimeout() {
		StandInReader reader = silentReader(LE);
		lib.cmdGetVersion(3000);
		lib.cmdGetReaderSN(3000);
		lib.cmdDetectBattery(3000);
		sent(reader, 1);
		lib.cancelAllCommands();
		// Six seconds passes all three 3000 ms timeouts, yet there must be no call and no second
		// frame.
		StandInReader.run(6000);
		assertTrue(events.list().isEmpty());
		assertEquals(1, reader.received().size());
	}

	@Test
	public void commandsGoTheDelayApart() {
		StandInReader reader = connected(LE, LE);
		lib.SetCommandDelayTime(1000);
		lib.cmdGetVersion(10000);
		lib.cmdGetReaderSN(10000);
		StandInReader.runUntil(() -> !events.list().isEmpty(), 10000);
		long answered = SystemClock.uptimeMillis();
		// Just after the first answer, the second command must still wait for the delay.
		assertEquals(1, reader.received().size());
		sent(reader, 2);
		long apart = SystemClock.uptimeMillis() - answered;
		// The window of 950 to 1600 ms allows for the 50 ms looper steps and the short sleep after
		// each.
		assertTrue("" + apart, apart >= 950 && apart < 1600);
	}
}
