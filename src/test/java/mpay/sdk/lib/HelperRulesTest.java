/*
 * Checks the data helpers and answer parsers at their edges: card info without a PAN, named and
 * unnamed memory card types, amount formatting, a 24-byte triple-DES key with FF padding, and the
 * BCC sum.
 */
package mpay.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

import cardreader.StandInReader;
import mpay.sdk.lib.util.Commands;
import mpay.sdk.lib.util.Util;

/** The rules of the data helpers and of the parsed answers. */
public class HelperRulesTest extends SdkTestBase {

	@Test
	public void cardInfoWithoutPanSaysSo() {
		// Tag A1 with nothing after it, so there is no PAN. Then B1 with the holder name and C1
		// with the expiry, both in ASCII hex.
		String info = "A1" + "B1" + Util.asciiToHex("JOHN") + "C1" + Util.asciiToHex("2712");
		// The first element is the raw input; the missing PAN becomes an error text, and 2712
		// becomes 27/12.
		assertEquals(Arrays.asList(info, "PAN Length : Length Error", "JOHN", "27/12"),
				Arrays.asList(Commands.splitCardInfoData(info)));
	}

	@Test
	public void memoryCardTypesAreNamedAndAnUnknownCodeIsNot() {
		StandInReader reader = connected(LE, LE);
		reader.insertMemoryCard("0B", "A2131091", "FFFFFF");
		answers(() -> lib.cmdSelectMemoryCardType("0B", 10000), "onSelectMemoryCardType(true)");
		// Type 0B is named AT24C02.
		answers(() -> lib.cmdMemoryCardGetType(10000), "onMemoryCardGetType(true, 0x0B, AT24C02)");
		reader.insertMemoryCard("07", "A2131091", "FFFFFF");
		answers(() -> lib.cmdSelectMemoryCardType("07", 10000), "onSelectMemoryCardType(true)");
		// Type 07 is accepted and reported, but without a name.
		answers(() -> lib.cmdMemoryCardGetType(10000), "onMemoryCardGetType(true, 0x07, null)");
	}

	@Test
	public void amountsGetTwoDecimalsAndTwelveDigits() {
		// Twelve digits in cents: 12 becomes 1200 and 5.2 becomes 520, each padded with leading
		// zeros.
		assertEquals("000000001200", Util.formatAmount("12"));
		assertEquals("000000000520", Util.formatAmount("5.2"));
	}

	@Test
	public void tripleDesTakesA24ByteKeyAndDecryptionEndsAtFF() {
		// Forty-eight hex digits give a 24-byte key.
		String key = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";
		String encrypted = Util.TriDesEncryption(key, "11223344FFFFFFFF");
		// The FF padding added before encryption is cut off after decryption.
		assertEquals("11223344", Util.TriDesDecryption(key, encrypted));
	}

	@Test
	public void bccKeepsTheLowByteOfTheSum() {
		// FF + FF + 01 = 0x1FF, whose low byte FF is appended.
		assertEquals("1B0003FFFF01FF", Util.getCommandBCC("1B0003FFFF01"));
		// FE is not the low byte of that sum, so the check fails.
		assertFalse(Util.isBCCCorrect("1C0003000102FE"));
	}
}
