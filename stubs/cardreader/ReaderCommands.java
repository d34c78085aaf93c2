/*
 * Stand-in for the card reader's firmware (the reader is a device these machines do not have).
 * It reads the frames that the SDK sends (1B, two length bytes, command, data, XOR byte), keeps
 * what the set commands carry and the cards that its user inserts, and computes each answer
 * frame (1C, two length bytes, status, data, XOR byte).
 */
package cardreader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ReaderCommands {
	static final int OK = 0x00, COMMAND_ERROR = 0x01, PARAMETER_ERROR = 0x02, CRC_ERROR = 0x03,
			NOT_SWIPED = 0x05, CARD_REMOVED = 0x12, TYPE_NOT_SUPPORTED = 0x16, DATA_ERROR = 0x24;

	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	/** The command frames received, in hex. */
	final List<String> received = new ArrayList<>();

	// The reader's own settings.
	String version = "V1.00";
	String name;
	String serialNumber = "0000000001";
	int battery = 3;
	int sleepTimer;
	int iccPort;

	// The cards its user inserts.
	String[] magneticCard;
	String iccAtr;
	String piccUid;
	final byte[] mifare = new byte[64 * 16];
	int mifareSector = -1;
	String memoryType;
	String memoryAtr;
	final byte[] memory = new byte[1024];
	final boolean[] protectedBytes = new boolean[memory.length];
	byte[] protection = new byte[4];
	byte[] psc;
	int pscTries = 3;
	String selectedMemoryType;
	final Map<String, String> apduAnswers = new HashMap<>();

	ReaderCommands(String name) {
		this.name = name;
		for (int sector = 0; sector < 16; sector++) {
			byte[] trailer = bytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
			System.arraycopy(trailer, 0, mifare, (sector * 4 + 3) * 16, 16);
		}
	}

	/** Takes the bytes the SDK wrote; returns the answer frames of the frames they complete. */
	synchronized byte[][] receive(byte[] chunk) {
		pending.write(chunk, 0, chunk.length);
		byte[] buffer = pending.toByteArray();
		int start = 0;
		List<byte[]> answers = new ArrayList<>();
		while (true) {
			while (start < buffer.length && buffer[start] != 0x1B) {
				start++;
			}
			if (buffer.length - start < 3) {
				break;
			}
			int length = ((buffer[start + 1] & 0xFF) << 8) | (buffer[start + 2] & 0xFF);
			int end = start + 3 + length + 1;
			if (buffer.length < end) {
				break;
			}
			byte[] frame = Arrays.copyOfRange(buffer, start, end);
			received.add(hex(frame));
			answers.add(answer(frame));
			start = end;
		}
		pending.reset();
		pending.write(buffer, start, buffer.length - start);
		return answers.toArray(new byte[0][]);
	}

	private byte[] answer(byte[] frame) {
		int xor = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			xor ^= frame[i];
		}
		if ((byte) xor != frame[frame.length - 1]) {
			return frame(CRC_ERROR, "");
		}
		String command = hex(Arrays.copyOfRange(frame, 3, 5));
		byte[] data = Arrays.copyOfRange(frame, 5, frame.length - 1);
		try {
			return execute(command, data);
		} catch (IndexOutOfBoundsException e) {
			return frame(PARAMETER_ERROR, "");
		}
	}

	private byte[] execute(String command, byte[] data) {
		switch (command) {
			case "2520": version = ascii(data); return frame(OK, "");
			case "2521": return frame(OK, hex(version.getBytes(StandardCharsets.US_ASCII)));
			case "2522": name = ascii(data); return frame(OK, "");
			case "2524": return frame(OK, serialNumber);
			case "2525": serialNumber = hex(data); return frame(OK, "");
			case "252B": return frame(OK, String.format("%02X", battery));
			case "252C": sleepTimer = data[0] & 0xFF; return frame(OK, "");
			case "2527": return frame(OK, "");
			case "2534": iccPort = data[0] & 0xFF; return frame(OK, "");
			case "2535": return frame(OK, iccAtr == null ? "00" : "01");
			case "2540":
				if (magneticCard == null) {
					return frame(NOT_SWIPED, "");
				}
				String track = "A1" + hex(magneticCard[0].getBytes(StandardCharsets.US_ASCII)) + "B1"
						+ hex(magneticCard[1].getBytes(StandardCharsets.US_ASCII)) + "C1" + hex(magneticCard[2].getBytes(StandardCharsets.US_ASCII));
				magneticCard = null;
				return frame(OK, track);
			default:
				break;
		}
		if (command.startsWith("253")) {
			return icc(command, data);
		}
		if (command.startsWith("351")) {
			return picc(command, data);
		}
		if (command.startsWith("26") || command.startsWith("27") || command.startsWith("28")) {
			return memoryCard(command, data);
		}
		return frame(COMMAND_ERROR, "");
	}

	private byte[] icc(String command, byte[] data) {
		if (iccAtr == null) {
			return frame(CARD_REMOVED, "");
		}
		switch (command) {
			case "2536": return frame(OK, iccAtr);
			case "2537": return frame(OK, "");
			case "2538": return frame(OK, apdu(data));
			default: return frame(COMMAND_ERROR, "");
		}
	}

	private String apdu(byte[] command) {
		String answer = apduAnswers.get(hex(command));
		// ISO 7816: an instruction the card does not know.
		return answer == null ? "6D00" : answer;
	}

	private byte[] picc(String command, byte[] data) {
		if (piccUid == null) {
			return frame(CARD_REMOVED, "");
		}
		int block = data.length > 0 ? data[0] & 0xFF : 0;
		switch (command) {
			case "3511": mifareSector = -1; return frame(OK, piccUid);
			case "3512": mifareSector = -1; return frame(OK, "");
			case "3513": return frame(OK, "00");
			case "3514": return frame(OK, apdu(data));
			case "3515":
				block = data[1] & 0xFF;
				int trailer = (block / 4 * 4 + 3) * 16;
				int keyAt = (data[0] & 0xFF) == 0x61 ? trailer + 10 : trailer;
				if (!Arrays.equals(Arrays.copyOfRange(data, 2, 8), Arrays.copyOfRange(mifare, keyAt, keyAt + 6))) {
					mifareSector = -1;
					return frame(DATA_ERROR, "");
				}
				mifareSector = block / 4;
				return frame(OK, "");
			default:
				break;
		}
		if (block / 4 != mifareSector) {
			return frame(DATA_ERROR, "");
		}
		switch (command) {
			case "3516": return frame(OK, hex(Arrays.copyOfRange(mifare, block * 16, block * 16 + 16)));
			case "3517":
				// Writes any block of the authenticated sector, including the sector trailer and
				// block 0, without checking access bits. A real MIFARE Classic card refuses writes
				// that its access conditions forbid and keeps block 0 read-only.
				System.arraycopy(data, 1, mifare, block * 16, 16);
				return frame(OK, "");
			default:
				// Increment and decrement: a value block holds value, ~value, value, then the address.
				int value = littleEndian(mifare, block * 16);
				int operand = littleEndian(data, 1);
				// Reads the first four bytes as the value without checking that the block is in
				// value-block form. A MIFARE Classic card rejects increment and decrement on a
				// block that is not in that form.
				value = command.equals("3518") ? value + operand : value - operand;
				for (int i = 0; i < 4; i++) {
					byte b = (byte) (value >> (8 * i));
					mifare[block * 16 + i] = b;
					mifare[block * 16 + 4 + i] = (byte) ~b;
					mifare[block * 16 + 8 + i] = b;
				}
				return frame(OK, "");
		}
	}

	private byte[] memoryCard(String command, byte[] data) {
		if (command.equals("2600")) {
			selectedMemoryType = String.format("%02X", data[0]);
			return frame(OK, "");
		}
		if (memoryType == null) {
			return frame(CARD_REMOVED, "");
		}
		if (!memoryType.equals(selectedMemoryType)) {
			return frame(TYPE_NOT_SUPPORTED, "");
		}
		switch (command) {
			case "2601": return frame(OK, memoryAtr);
			case "2602": return frame(OK, memoryType);
			case "2605": return frame(OK, "");
			case "2607": return frame(OK, String.format("%02X", pscTries));
			case "2608":
				// 00 00, the code's length, the code.
				if (pscTries == 0 || !Arrays.equals(Arrays.copyOfRange(data, 3, data.length), psc)) {
					pscTries = Math.max(0, pscTries - 1);
					return frame(DATA_ERROR, "");
				}
				pscTries = 3;
				return frame(OK, "");
			case "2609": return frame(OK, hex(Arrays.copyOf(psc, data[2] & 0xFF)));
			case "260A":
				psc = Arrays.copyOfRange(data, 3, data.length);
				return frame(OK, "");
			case "2800": return frame(OK, hex(protection));
			default:
				break;
		}
		// Address high, address low, length, then the bytes to write.
		int address = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		int length = data[2] & 0xFF;
		byte[] bytes = Arrays.copyOfRange(data, 3, data.length);
		switch (command) {
			case "2603": return frame(OK, hex(Arrays.copyOfRange(memory, address, address + length)));
			case "2700":
				StringBuilder withBits = new StringBuilder();
				for (int i = address; i < address + length; i++) {
					withBits.append(String.format("%02X%02X", memory[i], protectedBytes[i] ? 1 : 0));
				}
				return frame(OK, withBits.toString());
			case "2604":
			case "2701":
				for (int i = 0; i < length; i++) {
					if (protectedBytes[address + i]) {
						return frame(DATA_ERROR, "");
					}
				}
				System.arraycopy(bytes, 0, memory, address, length);
				if (command.equals("2701")) {
					Arrays.fill(protectedBytes, address, address + length, true);
				}
				return frame(OK, "");
			case "2801":
				System.arraycopy(bytes, 0, protection, address, length);
				return frame(OK, "");
			default:
				return frame(COMMAND_ERROR, "");
		}
	}

	/** An answer frame: 1C, the length of status and data, status, data, XOR of all bytes. */
	static byte[] frame(int status, String dataHex) {
		byte[] data = bytes(dataHex);
		byte[] frame = new byte[data.length + 5];
		frame[0] = 0x1C;
		frame[1] = (byte) ((data.length + 1) >> 8);
		frame[2] = (byte) (data.length + 1);
		frame[3] = (byte) status;
		System.arraycopy(data, 0, frame, 4, data.length);
		for (int i = 0; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		return frame;
	}

	private static int littleEndian(byte[] bytes, int at) {
		return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16 | (bytes[at + 3] & 0xFF) << 24;
	}

	private static String ascii(byte[] data) {
		return new String(data, StandardCharsets.US_ASCII);
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
