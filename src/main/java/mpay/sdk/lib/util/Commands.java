/*
 * Holds the reader protocol's command templates and status tables, plus static helpers that read
 * fixed character positions of a reader response written as a hex string. The status code sits at
 * characters 6–8 and the first data byte at 8–10. Each table entry has the form "code;text" and is
 * split on ';' during lookup. splitCardInfoData cuts a card-info hex string at marker bytes and
 * turns each piece into text.
 */
package mpay.sdk.lib.util;

import android.util.Log;

/**
 * This class contain Commands.
 * 
 */
public class Commands {

	public static final String Commands_TAG = "Commands";
	
	
	/********************************************/
	/***************** Commands *****************/
	/********************************************/
	//Send Next packet.
	public static final String RESPONSE_CAN_SEND_NEXT = "1C00010A17";
	public static final String COMMAND_PLEASE_SEND_NEXT = "1B0003252600";
	
	private static boolean sendInProgress = false;
	
	 /**
	  * Each entry has four ';'-separated fields: request template, response template, command
	  * name, and a two-digit number equal to the entry's index in this array, e.g. "GetVersion;04"
	  * sits at index 4.
	  */
	 public static final String[] COPMMANDS = {"<DATA>;;Debug;00",
		"1B00021011;1CNDNNSW;MagneticCardRead;01",
		"1B00022519;1C00NNSW;GetSingularVersion;02",
		"1BNDNN2520<DATA>;1C00NNSW;SetUseVersion;03",
		"1B00022521;1C00NNSW;GetVersion;04",
		"1BNDNN2522<DATA>;1C00NNSW;SetBluetoothDeviceName;05",
		"1B00022524;1C00NNSW;GetReaderSN;06",
		"1BNDNN2525<DATA>;1C00NNSW;SetReaderSN;07",
		"1B0002252B;1C00NNSW;DetectBattery;08", 
		"1B0003252CTT;1C00NNSW;SetSleepTimer;09",  
		"1B00022535;1C00NNSW;ICCStatus;10", 
		"1B00022536;1C00NNSW;ICCPowerOn;11", 
		"1B00022537;1C00NNSW;ICCPowerOff;12",
		"1BNDNN2538<DATA>;1CNDNNSW;ICCAccess;13",
		"1B00022540;1C00NNSW;GetCardInfo;14",
		"1B00023511;1C00NNSW;PICCActivate;15",
		"1B00023512;1C00NNSW;PICCDeactivate;16",
		"1B00023513;1C00NNSW;PICCRate;17",
		"1BNDNN3514<DATA>;1CNDNNSW;PICCAccess;18",
		"1BNDNN3515<DATA>;1C00NNSW;MifareAuth;19",
		"1BNDNN3516<DATA>;1CNDNNSW;MifareReadBlock;20",
		"1BNDNN3517<DATA>;1C00NNSW;MifareWriteBlock;21",
		"1BNDNN3518<DATA>;1C00NNSW;MifareIncrement;22",
		"1BNDNN3519<DATA>;1C00NNSW;MifareDecrement;23",
		"1B00032534II;1C00NNSW;SetICCPort;24",
		"1B00032600TT;1C00NNSW;SelectMemoryCardType;25",
		"1B00022601;1C00NNSW;MemoryCardPowerOn;26",
		"1B00022602;1C00NNSW;MemoryCardGetType;27",
		"1BNDNN2603<DATA>;1C00NNSW;MemoryCardReadData;28",
		"1BNDNN2604<DATA>;1C00NNSW;MemoryCardWriteData;29",
		"1B00022605;1C00NNSW;MemoryCardPowerOff;30",
		"1B00052607000001;1C00NNSW;MemoryCardReadErrorCounter;31",
		"1BNDNN2608<DATA>;1C00NNSW;MemoryCardVerifyPSC;32",
		"1B000526090000LL;1C00NNSW;MemoryCardGetPSC;33",
		"1BNDNN260A<DATA>;1C00NNSW;MemoryCardModifyPSC;34",
		"1B00052700<DATA>;1C00NNSW;MemoryCardReadDataWithProtectBit;35",
		"1BNDNN2701<DATA>;1C00NNSW;MemoryCardWriteDataWithProtectBit;36",
		"1B00022800;1C00NNSW;MemoryCardReadProtectionData;37",
		"1BNDNN2801<DATA>;1C00NNSW;MemoryCardWriteProtectionData;38",
		"1B00022527;1C00NNSW;GiveUpAction;39",
	 };

	
	/********************************************/
	/*************** Commands Response***********/
	/********************************************/
	public static final String[] RESPONSE = {
		"00;PASS",
		"01;Command error",
		"02;Parameter error",
		"03;CRC error",
		"04;Time out",
		"05;Mag card not swipe",
		"06;Passwords not pressed",
		"0A;Next package",
		"0B;Re-send package",
		"0C;Entry sleep mode",
		"10;Magnetic data error",
		"11;Can't found RSA key",
		"12;Smart card removed",
		"13;Smart card power on error",
		"14;Smart card APDU error",
		"15;Smart card power off error",
		"16;Smart card type not support",
		"17;Card reader lock",
		"18;Non encrypt",
		"19;Encrypt mode error",
		"20;PSAM power on error",
		"21;PSAM operation error",
		"22;Cancel the transaction",
		"23;Data length error",
		"24;Data error",
		"A0;Please insert card or swipe",
		"A1;Swipe error ,please try again",
		"A2;Please entry pin",
		"A3;Please Use IC Card",
		"A4;Demote IC Card Transaction",
		"A5;Read IC Card",
	};
	
	/**
	 * Looked up with the data byte at characters 8–10 of an ICC status response.
	 */
	public static final String[] ICC_STATE_RESPONSE = {
		"00;Card not insert",
		"01;Card inserted",
	};
	
	/**
	 * Looked up with the data byte at characters 8–10 of a battery response, e.g. "03" gives
	 * "Full".
	 */
	public static final String[] BATTERY_STATE_RESPONSE = {
		"00;Empty",
		"01;1/3",
		"02;2/3",
		"03;Full",
		"04;Clear ",
		"05;Charging",
	};
	
	
	/**
	 * Log send commands.
	 * 
	 * @param values Commands command
	 */
	public static void LogCommand(byte[] values) {
		// Each byte becomes two lowercase hex digits, with negative bytes shown unsigned (-1 gives
		// "ff"), followed by a comma after every fourth byte and a space otherwise.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			buffer.append(String.format("%02x", values[i]));
			if ((i + 1) % 4 == 0)
				buffer.append(",");
			else
				buffer.append(" ");
		}
	}

	/**
	 * Get response message from commands.
	 * 
	 * @param values Commands response
	 * @return String of response
	 */
	public static String getResponseMessage(String values) {
		String result = "";
		try{
			// For "1C00010A17", characters 6–8 are "0A", so the loop returns "Next package"; a
			// code missing from RESPONSE leaves the empty string.
			String index = values.substring(6, 8).toUpperCase().trim();
			for (int i = 0; i < RESPONSE.length; i++) {
				String[] respones = RESPONSE[i].split(";");
				if (respones[0].equals(index)) {
					result = respones[1];
					break;
				}
			}
		
		}catch(IndexOutOfBoundsException e){
			// Only a response shorter than eight characters reaches here, and it reports
			// RESPONSE[1], "Command error"; a null argument is not caught.
			String[] respones = RESPONSE[1].split(";");
			result = respones[1];
		}
		return result;
	}
	
	/**
	 * Return the responseIndex
	 */
	public static String getResponseIndex(String values) {
		String index = "";
		// There is no guard: input shorter than eight characters throws
		// StringIndexOutOfBoundsException to the caller.
		index = values.substring(6, 8).toUpperCase().trim();
		return index;
	}

	
	/**
	 * IC Card Status is error
	 */
	public static String getICCStatusResponseMessage(String values){
		String result = "";
		try{
			// The code comes from the first data byte, after the status code; an unlisted code
			// returns the empty string.
			String index = values.substring(8, 10).toUpperCase().trim();
			for (int i = 0; i < ICC_STATE_RESPONSE.length; i++) {
				String[] respones = ICC_STATE_RESPONSE[i].split(";");
				if (respones[0].equals(index)) {
					result = respones[1];
					break;
				}
			}
		}catch(IndexOutOfBoundsException e){
			String[] responses = ICC_STATE_RESPONSE[1].split(";");
			result = responses[1];
		}
		return result;
	}
	
	public static String getBatteryStatusResponseMessage(String values){
		String result = "";
		try{
			// Codes 00 to 05 map to a level or charge state; any other two characters return the
			// empty string.
			String index = values.substring(8, 10).toUpperCase().trim();
			for (int i = 0; i < BATTERY_STATE_RESPONSE.length; i++) {
				String[] respones = BATTERY_STATE_RESPONSE[i].split(";");
				if (respones[0].equals(index)) {
					result = respones[1];
					break;
				}
			}
		}catch(IndexOutOfBoundsException e){
			String[] responses = BATTERY_STATE_RESPONSE[1].split(";");
			result = responses[1];
		}
		
		return result;
	}
	
	/**
	 * Receive's data length error.
	 */
	public static String getReceiveLengthErrorMessage(){
		return "Data length error";
	}
	
	/**
	 * CRC error.
	 * 
	 * @return message for error.
	 */
	public static String getCRCErrorMessage(){
		// RESPONSE[3] is the "03;CRC error" entry, and each call also logs at error level.
		String[] responese = RESPONSE[3].split(";");
		Log.e(Commands_TAG,"CRC Error!!!!");
		return responese[1];
	}
	
	/**
	 * Receive data log tag
	 * 
	 * @param values Receive data from reader board.
	 * @return Data parameters.
	 */
	public static String getDataParameters(String values){
		
		// Drops the eight header and status characters and the final two; for "1C00030041C3" the
		// result is "41". Input shorter than ten characters throws.
		return values.substring(8, values.length()-2);
	}
	
	/**
	 * Split data into card info.
	 * 
	 * @param value Card magnetic hex.
	 * @return card info (NO, name,date...)
	 */
	//[0]-->原始資料；[1]-->pan;[2]-->Name;[3]-->Date
	public static String[] splitCardInfoData(String value){
		
		String[] cardInfo = new String[4];
		
		cardInfo[0] = value;
		
		// Markers are located by their last occurrence, so the same two hex digits appearing later
		// inside a field move the cut point.
		int panStart = value.lastIndexOf("A1");
		int nameStart = value.lastIndexOf("B1");
		int dateStart = value.lastIndexOf("C1");
		
		// Requires the markers in the order A1, B1, C1; if a later marker comes first or is
		// absent, substring throws StringIndexOutOfBoundsException.
		String pan = Util.hexToASCII(value.substring(panStart + 2, nameStart));
		String name = Util.hexToASCII(value.substring(nameStart + 2, dateStart));
		String date = Util.hexToASCII(value.substring(dateStart + 2, value.length()));
		
		int panLength = 0;
		if(pan.equals("")){
			cardInfo[1] = "NO PAN";
		}else{
			panLength = pan.length();
		}
		
		if(panLength <= 0){
			cardInfo[1] = "PAN Length : Length Error";
		}else{
			cardInfo[1] = pan;
		}
		
		if(name.equals("")){
			cardInfo[2] = "NO Holder Name";
		}else{
			cardInfo[2] = name;
		}
		
		if(date.equals("")){
			cardInfo[3] = "NO Expired Date";
		}else{
			// Inserts a slash after the first two characters, e.g. "2512" becomes "25/12"; a
			// one-character date throws here.
			cardInfo[3] = date.substring(0, 2) + "/" + date.substring(2, date.length());
		}
		
		return cardInfo;
	}

};
