package mpay.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;

import cardreader.StandInReader;

/** The rules of the command queue and of reading answers. */
public class QueueRulesTest extends SdkTestBase {

	private StandInReader silentReader(int type) {
		StandInReader reader = connected(type, type);
		reader.setSilent(true);
		return reader;
	}

	private static void sent(StandInReader reader, int frames) {
		assertTrue(StandInReader.runUntil(() -> reader.received().size() == frames, 10000));
	}

	@Test
	public void anAnswerInPiecesIsReadOnceWhole() {
		StandInReader reader = silentReader(CLASSIC);
		lib.cmdGetReaderSN(10000);
		sent(reader, 1);
		reader.sendRaw("1C000500AABB");
		StandInReader.run(300);
		assertTrue(events.list().isEmpty());
		reader.sendRaw("CCDD19");
		expect("onGetReaderSN(true, AABBCCDD)");
	}

	@Test
	public void aNextPackageStatusWaitsForTheLastPackage() {
		StandInReader reader = silentReader(LE);
		lib.cmdICCAccess("0084000008", 10000);
		sent(reader, 1);
		reader.sendRaw("1C00010A17");
		StandInReader.run(1000);
		assertTrue(events.list().isEmpty());
		reader.sendRaw("1C00030090008F");
		expect("onICCAccess(true, 9000)");
	}

	@Test
	public void cancelCurrentCommandMovesToTheNextAtOnce() {
		StandInReader reader = silentReader(LE);
		lib.cmdGetVersion(3000);
		lib.cmdGetReaderSN(10000);
		sent(reader, 1);
		reader.setSilent(false);
		lib.cancelCurrentCommand();
		expect("onGetReaderSN(true, 0000000001)");
		StandInReader.run(6000);
		assertTrue(events.list().isEmpty());
	}

	@Test
	public void cancelAllCommandsDropsTheQueueAndItsTimeout() {
		StandInReader reader = silentReader(LE);
		lib.cmdGetVersion(3000);
		lib.cmdGetReaderSN(3000);
		lib.cmdDetectBattery(3000);
		sent(reader, 1);
		lib.cancelAllCommands();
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
		assertEquals(1, reader.received().size());
		sent(reader, 2);
		long apart = SystemClock.uptimeMillis() - answered;
		assertTrue("" + apart, apart >= 950 && apart < 1600);
	}
}
