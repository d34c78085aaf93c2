/*
 * Static helpers for a hex-text command protocol. They convert between hex text, byte arrays,
 * binary strings, integers and characters. They append and check one-byte XOR check values
 * (getCommandCRC, isCRCCorrect) and one-byte sums (getCommandBCC, isBCCCorrect). They split
 * payloads into numbered frames by filling placeholders in a template, format 12-digit cent
 * amounts, and run Triple-DES ECB on hex data. Inputs are expected as two hex characters per byte.
 * Hex output is uppercase in some methods and lowercase in others (asciiToHex, hexToBinary,
 * binaryToHex, convertStringToHex).
 */
package mpay.sdk.lib.util;

import android.util.Log;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {

	public final static String	Util_TAG				= "Util";
	
	/**
	 * Emits each byte's bits most significant first: bit i is byte i/8 shifted left by i%8 and
	 * tested against 0x80, so byte 0x05 gives "00000101". An empty array gives "".
	 */
	public static String toBinary( byte[] bytes )
	{
	    StringBuilder sb = new StringBuilder(bytes.length * Byte.SIZE);
	    for( int i = 0; i < Byte.SIZE * bytes.length; i++ )
	        sb.append((bytes[i / Byte.SIZE] << i % Byte.SIZE & 0x80) == 0 ? '0' : '1');
	    return sb.toString();
	}
	
	/**
	 * Returns the two lowest bytes of the binary number in reverse order, low byte first. For
	 * example, "1000000001" is 513, so toByteArray gives {0x02,0x01} and the result is
	 * {0x01,0x02}. A one-byte value gives {b,0}. When toByteArray adds a leading 0x00 sign byte,
	 * as for "11111111" giving {0x00,0xFF}, the last-two-bytes branch still yields {0xFF,0x00}.
	 */
	public static byte[] getRoger(String rogerCode)
	{
		byte	result[] = new byte[2];
		byte[] tmpbytes = new BigInteger(rogerCode, 2).toByteArray();
		if(tmpbytes.length == 1)
		{
			result[0] = tmpbytes[0];
		}
		else if( tmpbytes.length > 1 )
		{
			result[1] = tmpbytes[tmpbytes.length-2];
			result[0] = tmpbytes[tmpbytes.length-1];
		}
		return result;
	}
    
	/**
	 * Appends the XOR of every byte as two uppercase hex digits. For example, "0102" becomes
	 * "010203", and an empty string becomes "00". An odd-length input makes the final substring
	 * throw. A XOR of bytes never exceeds 0xFF, so padding to two digits is all the width handling
	 * needed.
	 */
	public static String getCommandCRC(String commandHexString)
    {
    	long Crc = 0;
        String hexTable = "";
        for(int i = 0; i < commandHexString.length(); i += 2)
        {
            long hex = Long.parseLong(commandHexString.substring(i, i + 2), 16);
            Crc ^= hex;
        }
        hexTable = Long.toHexString(Crc).toUpperCase();
        if(hexTable.length() == 1)
        {
            hexTable = "0" + hexTable;
        }
        commandHexString += hexTable;
        return commandHexString;
    }
	
	public static String getCommandBCC(String commandHexString)
    {
		// The first six hex characters (three bytes) are left out of the sum but kept in the
		// returned string.
		String trimCommandHexString = commandHexString.substring(6);
    	long Crc = 0;
        String hexTable = "";
        for(int i = 0; i < trimCommandHexString.length(); i += 2)
        {
            long hex = Long.parseLong(trimCommandHexString.substring(i, i + 2), 16);
            Crc += hex;
        }
        // Only the low byte of the sum is kept. For example, bytes F0 and F0 sum to 0x1E0, giving
        // "1E0" and then "E0".
        hexTable = Long.toHexString(Crc).toUpperCase();
        if(hexTable.length() == 1)
        {
            hexTable = "0" + hexTable;
        } else if (hexTable.length() > 2) {
        	hexTable = hexTable.substring(hexTable.length() - 2, hexTable.length());
        }
        commandHexString += hexTable;
        return commandHexString;
    }
    
    
    /**
     * Splits off the last two characters and recomputes the XOR over the rest. The comparison is
     * case-sensitive against uppercase digits, so a lowercase check value such as "0a" never
     * matches.
     */
    public static boolean isCRCCorrect(String commandHexString) {
    	String commandCRC = "";
    	commandCRC = commandHexString.substring(commandHexString.length()-2, commandHexString.length());
    	commandHexString = commandHexString.substring(0, commandHexString.length()-2);
    	String calcCommandCRC = "";
    	calcCommandCRC = getCommandCRC(commandHexString);
    	// getCommandCRC returned the body plus two digits, so this substring isolates just the
    	// recomputed digits.
    	calcCommandCRC = calcCommandCRC.substring(commandHexString.length(), commandHexString.length()+2);
        if (commandCRC.equals(calcCommandCRC)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Checks a trailing sum byte without calling getCommandBCC. The sum here covers the bytes
     * after the first eight hex characters of the body, then keeps its low byte as two uppercase
     * digits.
     */
    public static boolean isBCCCorrect(String commandHexString) {
    	String commandBCC = "";
    	commandBCC = commandHexString.substring(commandHexString.length()-2, commandHexString.length());
    	commandHexString = commandHexString.substring(0, commandHexString.length()-2);
        String trimCommandHexString = commandHexString.substring(8);
        long Crc = 0;
        String hexTable = "";
        for(int i = 0; i < trimCommandHexString.length(); i += 2)
        {
            long hex = Long.parseLong(trimCommandHexString.substring(i, i + 2), 16);
            Crc += hex;
        }
        hexTable = Long.toHexString(Crc).toUpperCase();
        if(hexTable.length() == 1)
        {
            hexTable = "0" + hexTable;
        }
        if (hexTable.length() > 2) {
        	hexTable = hexTable.substring(hexTable.length() - 2, hexTable.length());
        }
        if (commandBCC.equals(hexTable)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Cuts data into chunks of at most maxLength characters, with only the last chunk shorter. For
     * example, "ABCDE" with 2 gives AB, CD, E. An empty string with a different maxLength gives an
     * empty list.
     */
    public static LinkedList splitStringInLength(String data, int maxLength) {
    	LinkedList hexList = new LinkedList();
    	if (data.length() == maxLength) {
    		hexList.add(data);
    		return hexList;
    	} else {
	    	Pattern pattern = Pattern.compile(".{1," + String.valueOf(maxLength) + "}");
	    	Matcher matcher = pattern.matcher(data);
	    	while (matcher.find()) {
	    		hexList.add(data.substring(matcher.start(), matcher.end()));
	    	}
    	}
	    return hexList;
    }
    
    /**
     * Builds one frame per chunk from a template containing <DATA>, ND and NN. ND becomes the part
     * index followed by the part count, in unpadded hex. For example, two parts give "12" and
     * "22", and a lone part gets "00" instead. Since each number is unpadded, ND widens once it
     * passes 15.
     */
    public static String[] splitCommandInLength(String replaceCommandHex, String data, int maxLength) {
	    Pattern pattern = Pattern.compile(".{1,"+String.valueOf(maxLength)+"}");
	    Matcher matcher = pattern.matcher(data);
	    int length = 0;
	    LinkedList hexList = new LinkedList();
	    String hex = "";
	    while (matcher.find()) {
	    	hex = data.substring(matcher.start(), matcher.end());
	        hexList.add(replaceCommandHex.replaceAll("<DATA>", hex));
	        length += 1;
	    }
	    String[] hexStringsTable = (String[]) hexList.toArray(new String[hexList.size()]);
	    String number = intToHexNoFormat(length);
	    if (hexStringsTable.length == 1) {
	    	hexStringsTable[0] = hexStringsTable[0].replaceAll("ND", "00");
	    }
	    for (int i = 0; i < hexStringsTable.length; i+=1) {
	    	hexStringsTable[i] =  hexStringsTable[i].replaceAll("ND", intToHexNoFormat(i+1) + number);
	    	// NN is filled after ND so that the byte count includes the final ND digits. It counts
	    	// bytes after the first six hex characters, and NN's own two characters are still
	    	// present when measured.
	    	hexStringsTable[i] = hexStringsTable[i].replaceAll("NN", intToHex((hexStringsTable[i].length()-6)/2));
	    }
	    return hexStringsTable;
    }
    
    /**
     * Like splitCommandInLength, but noteType is prepended only to the first chunk after
     * splitting, so the first frame carries more data than maxLength. DN becomes the count
     * followed by the index.
     */
    public static String[] splitReversalCommandInLength(String replaceCommandHex, String noteType, String data, int maxLength) {
	    Pattern pattern = Pattern.compile(".{1,"+String.valueOf(maxLength)+"}");
	    Matcher matcher = pattern.matcher(data);
	    int length = 0;
	    LinkedList hexList = new LinkedList();
	    String hex = "";
	    while (matcher.find()) {
	    	if (length==0) {
	    		hex = noteType + data.substring(matcher.start(), matcher.end());
	    	} else {
	    		hex = data.substring(matcher.start(), matcher.end());
	    	}
    		hexList.add(replaceCommandHex.replaceAll("<DATA>", hex));
	        length += 1;
	    }
	    String[] hexStringsTable = (String[]) hexList.toArray(new String[hexList.size()]);
	    String number = intToHexNoFormat(length);
	    for (int i = 0; i < hexStringsTable.length; i+=1) {
	    	hexStringsTable[i] =  hexStringsTable[i].replaceAll("DN", number+intToHexNoFormat(i+1));
	    	if (i==0) {
	    		// The first frame subtracts 12 characters and the others 10 before halving into a
	    		// byte count. intToHexForReversalLen turns a count of 256 into "00".
	    		hexStringsTable[i] = hexStringsTable[i].replaceAll("NN", intToHexForReversalLen((hexStringsTable[i].length()-12)/2));
	    	} else {
	    		hexStringsTable[i] = hexStringsTable[i].replaceAll("NN", intToHexForReversalLen((hexStringsTable[i].length()-10)/2));
	    	}
	    }
	    return hexStringsTable;
    }
    
    
    /**
     * True only when the fourth byte (hex characters 6 and 7) is "0A", in either case. Short or
     * null input falls into the catch and returns false.
     */
    public static boolean haveNextPackageToSend(String responseHexString) {
    	try {
    		if ("0A".equals(responseHexString.substring(6, 8).toUpperCase().trim())) {
    			return true;
    		} else {
    			return false;
    		}
    	} catch (Exception e) {
    		return false;
    	}
    }
    public static boolean isPackageFinished(String responseHexString) {
    	try {
    		// Compares the two single hex characters of the second byte, its high and low nibble.
    		// Short input throws, and the catch then treats the package as finished.
    		if((responseHexString.substring(2, 3).toUpperCase().trim()).equals(responseHexString.substring(3, 4).toUpperCase().trim())) {
    			return true;
    		} else {
    			return false;
    		}
    	} catch (Exception e) {
    		return true;
    	}
    }
    
    
    /**
     * Appends each character code as lowercase hex with no padding, so "A1" gives "4131" and a
     * code below 0x10 yields one digit.
     */
    public static String asciiToHex(String ascii) {
	    StringBuilder hex = new StringBuilder();
	    for (int i = 0; i < ascii.length(); i++) {
	        hex.append(Integer.toHexString(ascii.charAt(i)));
	    }
	    return hex.toString();
	}
    
    

	public static String hexToBinary(String hexdata) { 
		String bindata = "";
		// No zero padding, so "0F" gives "1111". Values beyond the long range throw
		// NumberFormatException.
		bindata = Long.toBinaryString(Long.parseLong(hexdata, 16)); 
		return bindata; 
	}
	
	public static String hexStringToBinary(String hexdata) { 
		// left-pad with zeros to at least 8 bits
		String bindata = "";
		// For example, "5" gives "101" and is padded to "00000101". Values over 8 bits keep every
		// bit.
		bindata = Integer.toBinaryString(Integer.parseInt(hexdata, 16)); 
		while (bindata.length() < 8) {
			bindata = "0"+bindata;
		}
		return bindata; 
	}
	
	/**
	 * Lowercase output, padded only up to two digits, so "101" gives "05". The empty-string guard
	 * avoids parseLong throwing.
	 */
	public static String binaryToHex(String Binary) {
		String returnValue = "";
		if (Binary.equals("")) {
			return "";
		}
		returnValue = Long.toHexString(Long.parseLong(Binary, 2));
		if (returnValue.length() == 1) {
			returnValue = "0"+returnValue;
		}
		return returnValue;
	}
    
    /**
     * Each pair of characters forms one byte, high digit shifted left by 4. An odd length makes
     * charAt(i+1) throw.
     */
    public static byte[] hexStringToByteArray(String hex) {  
        int l = hex.length();  
        byte[] data = new byte[l / 2];  
        for (int i = 0; i < l; i += 2) {  
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)  
                                 + Character.digit(hex.charAt(i+1), 16));  
        }  
        // Every decoded array is passed to Commands.LogCommand, including the key and data arrays
        // of TriDesEncryption and TriDesDecryption.
        Commands.LogCommand(data);
        return data;  
    }
    
    public static String byte2hex(byte[] b) {
    	String hs = "";
    	String stmp = "";
    	for (int n = 0; n < b.length; n++) {
    		// Masking with 0xFF stops sign extension. Without it, (byte)0xF0 would print as
    		// "fffffff0" rather than "f0".
    		stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
    		if (stmp.length() == 1)
    			hs = hs + "0" + stmp;
    		else
    			hs = hs + stmp;
    	}
    	return hs.toUpperCase();
    }
    
    public static String changeHexString2CharString(String data) {
    	
    	String decString = "";
    	char decChar;
    	for (int i=0; i<data.length(); i+=2) {
    		String temp = data.substring(i, i+2);
    		// Each pair becomes one char from 0 to 255. An odd length throws at substring.
    		decChar = (char) Integer.parseInt(temp, 16);
    		decString += decChar;
    	}
    	return decString;
    }
    
    public static String ReverseShorthex(String hexdata) {  
    	if (hexdata.length() != 4) {
    		return null;
    	}
        // Swaps the two bytes of a four-digit value, so "1234" gives "3412". Any other length
        // returns null.
        hexdata = hexdata.substring(2, 4)+hexdata.substring(0, 2);  

        return hexdata;  
    }  
    
    
    public static int hexToInt(String data) { 
		int i;
		try {
			// Bad input returns -1. That value cannot be told apart from a parsed "-1", and values
			// above 0x7FFFFFFF such as "FFFFFFFF" overflow parseInt and also give -1.
			i = Integer.parseInt(data, 16);
		} catch (NumberFormatException e) {
			i = -1;
		}
		return i; 
	}
    
    
    public static String hexToASCII(String hexValue) {    	
        StringBuilder output = new StringBuilder();
        // An odd length returns "" rather than decoding a partial string.
        if (hexValue.length()%2 != 0) {
        	return "";
        }
        for (int i = 0; i < hexValue.length() - 1; i += 2) {
            String str = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }
    
   private static boolean firstFlag = false;
   private static boolean secondFlag = false;
	
	public static final String MANCHESTER_0 = "01";
	public static final String MANCHESTER_1 = "10";
	public static final String MANCHESTER_SYNC = "01010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101";
	public static final String MANCHESTER_BIT_START = "10";
	public static final String MANCHESTER_BIT_END = "01";
	public static final byte MANCHESTER_LOW = (byte) 0x80;
	public static final byte MANCHESTER_HIGH = (byte) 0x7f;
	
	 
	/**
	  * int to hex, and if hex length %2 not equal 0, then "0" is prepended <br>
	  * <p> 
	  * if input num is 0xAFF, then it return 0AFF 
	  *  
	  * @param num
	  * @return
	  */
	 public static String intToHex(int num) {
		 String hexStr = "";
		 try {
			// A negative num yields eight two's-complement digits, for example "FFFFFFFF".
			hexStr = Integer.toHexString(num).toUpperCase();
		} catch (Exception e) {
		}
		 if (hexStr.length() % 2 != 0) {
			hexStr = "0"+hexStr;
		}
		return hexStr;
	 }
	 
	 /**
	  * Pads odd-length hex with a leading zero, except that 256 ("100") becomes "00". Other values
	  * above 255 keep all their digits, so 300 gives "012C".
	  */
	 public static String intToHexForReversalLen(int num) {
		 String hexStr = "";
		 try {
			hexStr = Integer.toHexString(num).toUpperCase();
		} catch (Exception e) {
		}
		 if (hexStr.length() % 2 != 0) {
			if (num == 256) {
				hexStr = "00";
			} else {
				hexStr = "0"+hexStr;
			}
		}
		return hexStr;
	 }
	 
	 public static String intToHexForLen(String valueHex) {
		 // The value is the byte length of valueHex plus 2. For example, 20 characters give 12,
		 // which is "C", then "00C", then "000C". Short results are padded to four digits, and
		 // longer ones only to even length.
		 int valueLength = valueHex.length()/2+2;
		 String hexStr = "";
		 try {
			hexStr = Integer.toHexString(valueLength).toUpperCase();
		} catch (Exception e) {
		}
		 if (hexStr.length() < 3) {
			 hexStr = "00"+hexStr;
			 if (hexStr.length() % 2 != 0) {
				 hexStr = "0"+hexStr;
			 }
		 } else {		 
			 if (hexStr.length() % 2 != 0) {
				 hexStr = "0"+hexStr;
			 }
		 }
		return hexStr;
	 }
	 
	 public static String StringForLen(String valueHex) {
		 // Same padding as intToHexForLen, but without adding 2. For example, 6 characters give
		 // "0003".
		 int valueLength = valueHex.length()/2;
		 String hexStr = "";
		 try {
			hexStr = Integer.toHexString(valueLength).toUpperCase();
		} catch (Exception e) {
		}
		 if (hexStr.length() < 3) {
			 hexStr = "00"+hexStr;
			 if (hexStr.length() % 2 != 0) {
				 hexStr = "0"+hexStr;
			 }
		 } else {		 
			 if (hexStr.length() % 2 != 0) {
				 hexStr = "0"+hexStr;
			 }
		 }
		return hexStr;
	 }
	 
	 /**
	  * Left-pads with zeros up to fillLength, so 255 with 4 gives "00FF". A longer result is never
	  * cut, and a fillLength of -1 disables padding.
	  */
	 public static String longToHex(long num, int fillLength) {
		 String hexStr = "";
		 try {
			hexStr = Long.toHexString(num).toUpperCase();
		} catch (Exception e) {
		}
		 if (fillLength != -1) {
			 int offsetPosition = fillLength-hexStr.length();
			 String fillString = "";
			 if (offsetPosition > 0) {
				 for (int i=0; i<offsetPosition; i++) {
					 fillString += "0";
				 }
			 }
			 hexStr = fillString+hexStr;
		 }
		return hexStr;
	 }
	 
	 /**
	  * int to hex, no format <br>
	  * <p>
	  * if input num 256, then it return 100
	  *  
	  * @param num
	  * @return
	  */
	 public static String intToHexNoFormat(int num) {
		 // Produces the part numbers for the ND and DN placeholders, so the width varies with the
		 // value.
		 String hexStr = "";
		 try {
			 hexStr = Integer.toHexString(num).toUpperCase();
		} catch (Exception e) {
		}
		return hexStr;
	 }
	
	 public static byte[] longToBytes(long x) {
		    byte[] bytes = new byte[8];
		    // Writes big-endian: the last array slot gets the lowest byte. bytesToLong reverses
		    // this.
		    for(int i = bytes.length-1; i >= 0; i--) {
		        bytes[i] = (byte)(x&0x00000000000000FF);
		        x = x>>8;
		    }
		    return bytes;
		}
	 
	 public static long bytesToLong(byte[] bytes) {
		    long y = 0;
		    int h = 0;
		    // Reads exactly the first eight bytes, so shorter arrays throw. The 0xFF mask keeps
		    // negative bytes from setting the high bits.
		    for(int x = 0;x < 8;x++) {
		        h = ((int)bytes[x])&0x00FF;
		        y <<= 8;
		        y |= h;
		    }
		    return y;
		}
	 
    public static String convertStringToHex(String s) {
    	  char[] chars = s.toCharArray();
    	  StringBuffer hex = new StringBuffer();
    	  for (int i = 0; i < chars.length; i++) {
    	    // Produces the same result as asciiToHex: lowercase digits and no per-character
    	    // padding.
    	    hex.append(Integer.toHexString((int) chars[i]));
    	  }
    	  return hex.toString();
    }
    
    
	 public static String bytesToHexString(byte[] data) {    
	        StringBuffer sb = new StringBuffer();    
	        for (int i = 0; i < data.length; i++) {    
	            String hex = Integer.toHexString(data[i] & 0xFF);    
	            if (hex.length() == 1) {    
	                hex = '0' + hex;   
	            }
	            sb.append(hex.toUpperCase());    
	        }  
	        return sb.toString();    
	        }    

	 /**
	  * Converts only the first dataLength bytes. A length beyond the array throws.
	  */
	 public static String bytes2HexString(byte[] data, int dataLength) {
		 String hexString = "";
		 for (int i = 0; i < dataLength; i++) {
			 String hex = Integer.toHexString(data[i] & 0xFF);
			 if (hex.length() == 1) {
				 hex = "0" + hex;
			 }
			 hexString = hexString + hex.toUpperCase();
		 }
		 return hexString;
	 }

	 public static int convertHexStringToInt(String hexString) {
		 // Unlike hexToInt, invalid or overflowing input throws NumberFormatException.
		 int value = Integer.parseInt(hexString, 16);
		 return value;
	 }

	 public static String getStringRightPart(String data, int partLength) {
		 // Returns the last partLength characters. Null, empty or already-short strings come back
		 // unchanged.
		 if (data != null && !"".equals(data) && data.length() > partLength) {
			 return data.substring(data.length() - partLength, data.length());
		 }
		 return data;
	 }

	 public static boolean isStringEmpty(String data) {
		 // Null, blank, or the literal text "null" after trimming all count as empty.
		 if (data != null && !"".equals(data.trim()) && !"null".equals(data.trim())) {
			 return false;
		 }
		 return true;
	 }

	 /**
	  * Formats an amount as a 12-digit string of cents, e.g. 5.23 = 000000000523
	  * @param amount
	  * @return
	  */
	 public static String formatAmount(String amount) {
		// For example, "5.23" keeps "23", drops the dot to "523", and pads to "000000000523". "7"
		// becomes "7.00" and then "000000000700". "5.2" gains one zero. With more than two
		// fractional digits nothing is trimmed, so "5.234" becomes "000000005234".
		String amountString = amount;
		int dotIndex = amount.indexOf(".");
		// for whole number, let it add "."
		if ((dotIndex == -1) && amountString.length() < 12) {
			amountString += ".00";
			dotIndex = amountString.indexOf(".");
		}
		// pad the fractional part to two digits
		int lastPartLength = 2 - amountString.substring(dotIndex+1).length();
		for (int i=0; i < lastPartLength; i++) {
			amountString += "0";
		}
		// remove original "." sign
		amountString = amountString.replace(".", "");
		//add left fill digits
		String amountFillString = "";
		for (int i=0; i<12-amountString.length();i++) {
			amountFillString += "0";
		}
		amountString = amountFillString+amountString;
		return amountString;
	}


	/**
	 * Removes everything but digits and dots from the given text.
	 */
	public static String findAount(String price_name) {
		// For example, "USD 1,234.50" gives "1234.50", since commas are removed too.
		String patternStr = "[^0-9.]";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(price_name);
		return matcher.replaceAll("").trim();
	}


	/**
	 * Convert a string of cents (e.g. 000000000523) to a decimal amount (e.g. 5.23)
	 * @param amountHex
	 * @return
	 */
	public static String HexStringToAmount(String amountHex) {
		// For example, "000000000523" becomes "0000000005.23" and then "5.23". Double.toString
		// changes the shape, though: "000000000500" gives "5.0", and amounts of ten million or
		// more appear in exponent form such as "1.0E7". Inputs shorter than two characters throw.
		int amountStringLength = amountHex.length();
		String amountIntegerString = amountHex.substring(0, amountStringLength-2);
		String amountIntegerStringAfterDot = amountHex.substring(amountStringLength-2);
		String amountString = amountIntegerString+"."+amountIntegerStringAfterDot;
		double amountInt = Double.parseDouble(amountString);
		String amountDisplayString = String.valueOf(amountInt);
		return amountDisplayString;
	}


	public static String TriDesEncryption(String key, String input){
		byte[] keyBytes=hexStringToByteArray(key);
		byte[] key2=new byte[24];
		// A 16-byte key is extended to 24 bytes by repeating its first eight bytes after it,
		// giving the K1 K2 K1 layout. Keys of other lengths are used as they are.
		if(keyBytes.length==16){
			System.arraycopy(keyBytes,0,key2,0,16);
			System.arraycopy(keyBytes,0,key2,16,8);
		}else{
			key2=keyBytes;
		}
		SecretKeySpec deskey=null;

		try{
			deskey = new SecretKeySpec(key2, "DESede");
		}catch(Exception e){e.printStackTrace();return null;}

		Cipher c1;
		try {
			// With NoPadding, the input must be a multiple of eight bytes, or doFinal throws. Any
			// such exception, including from a bad key length at init, prints a stack trace and
			// returns null.
			c1 = Cipher.getInstance("DESede/ECB/NoPadding");
			c1.init(Cipher.ENCRYPT_MODE, deskey);
			byte[] clearBytes=hexStringToByteArray(input);

			byte[] encrypted = c1.doFinal(clearBytes);

			return byte2hex(encrypted);
		} catch (Exception e) {e.printStackTrace();return null;}
	}


	/**
	 * Returns the bytes before the first 0xFF byte, or the input itself if there is none.
	 */
	private static byte[] trimAtFF(byte[] input)
	{
		int length=0;
		for(int i=0;i< input.length;i++){
			if(input[i]==(byte) 0xFF){
				break;
			}else{
				length++;
			}
		}

		// When no 0xFF is found, the same array object is returned rather than a copy.
		if(length!=input.length){
			byte[] b=new byte[length];
			System.arraycopy(input,0,b,0,length);
			return b;
		}else{
			return input;
		}
	}

	public static String TriDesDecryption(String key, String data){
		byte[] keyBytes=hexStringToByteArray(key);
		byte[] key2=new byte[24];
		// Expands the key as in TriDesEncryption. The same null-on-exception rule and
		// multiple-of-eight-bytes input rule apply.
		if(keyBytes.length==16){
			System.arraycopy(keyBytes,0,key2,0,16);
			System.arraycopy(keyBytes,0,key2,16,8);
		}else{
			key2=keyBytes;
		}
		SecretKeySpec deskey=null;

		try{
			deskey = new SecretKeySpec(key2, "DESede");
		}catch(Exception e){e.printStackTrace();return null;}

		Cipher c1;
		try {
			c1 = Cipher.getInstance("DESede/ECB/NoPadding");
			c1.init(Cipher.DECRYPT_MODE, deskey);
			byte[] decrBytes=hexStringToByteArray(data);

			byte[] decrypted = c1.doFinal(decrBytes);

			// The returned hex stops before the first 0xFF byte of the decrypted data, and
			// everything after it is dropped.
			return byte2hex(trimAtFF(decrypted));
		} catch (Exception e) {e.printStackTrace();return null;}
	}
}
