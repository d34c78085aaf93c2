package mpay.sdk.lib.interfaces;

/**
 * Command Listener for Command APIs.
 * This listener will provide the firmware Commands.
 * 
 */
public interface CommandListener {
	/*
	 * Receive data from reader.
	 * 
	 * @param state The receive data state.
	 * @param command The reader command.
	 * @param data The receive data result.
	 */
	public void onReaderResponse(int state, String command, String data);

	/*
	 * Receive data from SDK.
	 * 
	 * @param state The receive data state.
	 * @param command The reader command.
	 * @param data The receive data result.
	 */
	public void onSDKResponse(int state, String command, String data);
	//MSR
	/**
	 * This command is used to enable/disable magnetic card interface of Reader. This command can only be executed
	 * after the command "GetSingular_version" is executed. The setting will reset to default after you restart the
	 * Bluetooth connection if this command is not execute again. The default value of magnetic card interface is
	 * enable.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onSetUseVersion(boolean enable);

	/**
	 * This command is used to get version and configuration information from the reader. The configuration
	 * information includes BIT7_PIN_PASS, BIT6_PIN_NO_KEY_IN, BIT5_ICC, BIT4_PICC, BIT3_μ_SD card,
	 * BIT2_MAGNETIC_CARD. The value of configuration: If the bit is “1”, it is configured, Otherwise it is not
	 * configured. The value of version: Version AA.BB.CC.DD indicates that the software version is:
	 * [f/w:AA.BB.CC.DD]
	 */
	public void onGetVersion(boolean enable, String data);
	
	/**
	 * Reports whether the reader accepted the new Bluetooth device name sent by the
	 * "SetBluetoothDeviceName" command; no data comes back with it.
	 */
	public void onSetBluetoothDeviceName(boolean enable);
	
	
	/**
	 * This command is used to get reader serial number.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data The receive data result.
	 */
	public void onGetReaderSN(boolean enable, String data);

	/**
	 * This command is used to set reader serial number.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onSetReaderSN(boolean enable);

	/**
	 * This command is used to detect the battery state.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data The received result data.
	 */
	public void onDetectBattery(boolean enable, String data);

	/**
	 * This function is to set the sleep time of the reader. After receiving this command response, the reader enters
	 * sleep mode and i t will wake up after pressing the power key.
	 * The reader enters sleep mode if it has not been used for “time” seconds. If “time” is 0, it will not automatically
	 * enter sleep mode when it is not in use.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onSetSleepTimer(boolean enable);
	
	//Smart Card
	/**
	 * This function is for detecting IC card status.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data The status: 00: Card is not insert. 01: Card is inserted.
	 */
	public void onICCStatus(boolean enable, String data);
	
	/**
	 * This function is for power on the insert smart card.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data The smart card ATR information value (HEX).
	 */
	public void onICCPowerOn(boolean enable, String data);
	
	/**
	 * This function is for power off the insert smart card.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onICCPowerOff(boolean enable);
	
	/**
	 * This function is for access the APDU command of the inserted smart card.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data The receive data result. (Variable)
	 */
	public void onICCAccess(boolean enable, String data);
	
	/**
	 * The command for get the recorded card information.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data The received original information.
	 * @param cardNumber The received card number information.
	 * @param cardName The received card name information.
	 * @param cardDate The received card date information.
	 */
	public void onGetCardInfo(boolean enable, String data, String cardNumber, String cardName, String cardDate);
	
	//Mifare
	/**
	 * This function is to activate Smart Card component of card reader. After activation, card reader can detect card,
	 * close the SAM slot and return ATR signal. If power cycle the reader, Smart Card component will be disabled by
	 * default. That means command "MifareActivate" must be executed before smart card transaction. 
	 * 
	 * @param enable The received result. (true/false)
	 * @param data card ID
	 */
	public void onPICCActivate(boolean enable, String data);

	/**
	 * This function is to deactivate Smart Card component of card reader. After deactivation, card reader cannot
	 * activate Smart Card component
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onPICCDeactivate(boolean enable);

	/**
	 * This command is used to set the baud rate for accessing MIFARE cards. The set baud rate can only be active when
	 * the command is sent and the MIFARE cardpressed based on ISO14443-3. The baud rate will reset to default value
	 * after the card is pressed the second or after the Reader power cycles. The default baud rate is 106kbits/s
	 * 
	 * @param enable The received result. (true/false)
	 * @param data D7~D4 – TX_RATE D3~D0 – RX_RATE Status: 1 – 106 kbits/s. 2 – 212 kbits/s. 4 – 424 kbits/s. 8 – 848
	 *            kbits/s.
	 */
	public void onPICCRate(boolean enable, String data);

	/**
	 * This command is used to transmit the data from host to card and the data from card to host can be getter. If the
	 * data length exceeds the limitation of the USB or Bluetooth
	 * 
	 * @param enable The received result. (true/false)
	 * @param data ICC-card response data.
	 */
	public void onPICCAccess(boolean enable, String data);

	/**
	 * Mifare authentication success or fail
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMifareAuth(boolean enable);

	/**
	 * This command is used to read block data from mifare card.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data Return data from card.
	 */
	public void onMifareReadBlock(boolean enable, String data);

	/**
	 * This command is used to write block data into Mifare cards.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMifareWriteBlock(boolean enable);

	/**
	 * This command is used to increase the values of the blocks in Mifare card. The increased values will become
	 * effective immediately but will not be saved into internal E2 memory in case of Mifare card.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMifareIncrement(boolean enable);

	/**
	 * This command is used to decrease the values of the blocks in Mifare card. The increased values will become
	 * effective immediately but will not be saved into internal E2 memory in case of Mifare card.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMifareDecrement(boolean enable);
	
	//Memory Card
	/**
	 * This command is used to set the using port. It is considered as ICC port if port numbet = 0, otherwise, it is
	 * configured as PICC port.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onSetICCPort(boolean enable);

	/**
	 * This command is used to select memory card type. If 2 command parameters are “0” and “1”, command
	 * “Get_MCardType” will return “UNKNOWN”. if 2 command parameters are “0” and “2”, 3 command bytes will be
	 * “0003 0xFFF1”
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onSelectMemoryCardType(boolean enable);

	/**
	 * This command is used to activate Memory Card component of card reader. After activation, card reader can detect
	 * card and return ATR signal (only for memory contact card that is compliant with ISO7816).
	 * 
	 * @param enable The received result. (true/false)
	 * @param data Return data from card.
	 */
	public void onMemoryCardPowerOn(boolean enable, String data);

	/**
	 * This command is used to get the type of the selected memory card.
	 * 
	 * @param enable The received result. (true/false)
	 * @param cardType The memory card type.
	 * @param data Return data from card.
	 */
	public void onMemoryCardGetType(boolean enable, String cardType, String data);

	/**
	 * This command is used to read the data of the selected memory card. The <offset> is absolute and the memory data
	 * type. Memory Type - Offset, Byte = 0; Bit = 1.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data Return data from card.
	 */
	public void onMemoryCardReadData(boolean enable, String data);

	/**
	 * This command is used to write the data to the selected memory card.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMemoryCardWriteData(boolean enable);

	/**
	 * This command is used to de-activate Memory Card component of card reader. After de-activation, card reader cannot
	 * activate Memory Card
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMemoryCardPowerOff(boolean enable);

	/**
	 * This command is used to read error counter of a secured memory card.
	 * 
	 * @param enable The received result. (true/false)
	 * @param counter The error counter (0~ 255).
	 */
	public void onMemoryCardReadErrorCounter(boolean enable, int counter);

	/**
	 * This command is used to transmit cardholder’s PSC code to the memory card to get authentication. Baud rate for
	 * Memory Card is always 9600bps.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMemoryCardVerifyPSC(boolean enable);

	/**
	 * This command is used to get PSC code of any secured memory card that is previously defined. Baud rate for
	 * Memory Card is always 9600bps.
	 * 
	 * @param enable The received result. (true/false)
	 * @param pscCodeData The memory card PSC-code data.
	 */
	public void onMemoryCardGetPSC(boolean enable, String pscCodeData);

	/**
	 * This command is used to modify PSC code of a secured card. Baud rate for Memory Card is always 9600bps.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMemoryCardModifyPSC(boolean enable);

	/**
	 * This command is used to read data from a secured memory card. Data is also provided with protection bits.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data Return data from card.
	 */
	public void onMemoryCardReadDataWithProtectBit(boolean enable, String data);

	/**
	 * This command is used to write data to a secured memory card. Data is also provided with protection bits. Card
	 * reader response with “PASS” if the command is successful, otherwise an error code will be sent.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMemoryCardWriteDataWithProtectBit(boolean enable);

	/**
	 * This command is used to get Internal Protection data from a secured memory card. It is only available for some
	 * cards. Please see the note to get a previous memory card type that this command can be used.
	 * 
	 * @param enable The received result. (true/false)
	 * @param data Return data from card.
	 */
	public void onMemoryCardReadProtectionData(boolean enable, String data);

	/**
	 * This command is used to set Internal Protection data to a secured memory card.It is only available for some
	 * cards. Please see the note to get a previous memory card type that this command can be used.
	 * 
	 * @param enable The received result. (true/false)
	 */
	public void onMemoryCardWriteProtectionData(boolean enable);
	
	//Check Card Reader is keep on IC or MSR mode action.
	public void onGiveUpAction(boolean enable);
}
