/*
 * Drives a card reader through an asynchronous command channel. Commands are queued and started
 * one at a time on a dedicated worker thread, and the hex-encoded response frames are parsed and
 * routed to listener callbacks. enqueueCommand adds a SendCommand to commandQueue and posts
 * nextCommandTask to the worker Handler, keeping at least commandDelay between commands.
 * finishCommand, cancelCurrentCommand and cancelAllCommands clear the pending state and then
 * schedule or drop what follows. Subclasses supply the transport through the abstract sendCommand,
 * getCommand and clearCommand hooks, while onDataReceived checks each frame's length and CRC and
 * picks a CommandListener callback by comparing currentAction with the action names in
 * Commands.COPMMANDS.
 */
package mpay.sdk.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mpay.sdk.lib.interfaces.CommandListener;
import mpay.sdk.lib.interfaces.DataListener;
import mpay.sdk.lib.interfaces.NextListener;
import mpay.sdk.lib.interfaces.TimeoutListener;
import mpay.sdk.lib.util.Commands;
import mpay.sdk.lib.util.Util;

/**
 * Implements DataListener so that onDataReceived can be called as a callback; it reads the
 * buffered frame through the subclass's getCommand.
 */
public abstract class CommonLib
  implements DataListener
{
  private static boolean sending = false;
  /**
   * Static, so these flags are shared by every instance; this class only reads them, through
   * isDebugEnabled and isFileLogEnabled.
   */
  private static boolean debugEnabled = false;
  private static boolean fileLogEnabled = false;
  public static final String CommonLib_TAG = "CommonLib";
  /**
   * Handed to each SendCommand at the moment it is enqueued, so changing it later does not alter
   * commands already waiting in the queue.
   */
  private long commandTimeout = 0L;
  /**
   * Minimum gap in SystemClock.elapsedRealtime milliseconds between the end of one command and the
   * start of the next; zero lets the next command be posted with no wait.
   */
  private long commandDelay = 0L;
  public Context context = null;
  /**
   * Compared in onDataReceived with the third ';'-separated field of each COPMMANDS entry to
   * choose a callback; a value that matches no entry makes onDataReceived do nothing after the CRC
   * check.
   */
  public String currentAction = "";
  /**
   * Attached to every command enqueued after SetCmdParam until it is set again.
   */
  private Object cmdParam = null;

  /**
   * Not assigned in this class; GetResponseParam returns whatever same-package code or a subclass
   * stores here, and null otherwise.
   */
  Object responseParam = null;
  /**
   * Collects response payload for the current action; multi-package responses append one package
   * per frame, and clearAll empties it once the action completes or fails.
   */
  public StringBuilder sb = new StringBuilder();
  public CommandListener cmdCall = null;
  /**
   * Asked for the next package while a multi-package response is arriving; it must be set before
   * those actions run, or onDataReceived throws.
   */
  public NextListener nextCall = null;
  public TimeoutListener timeoutCall = null;

  /**
   * Raw list of SendCommand entries; every read and change of it in this class happens while
   * holding queueLock.
   */
  List commandQueue = new ArrayList<>();
  Object queueLock = new Object();

  /**
   * Worker thread whose Looper runs the posted nextCommandTask and timeoutTask; Start creates it
   * and Stop quits it.
   */
  private HandlerThread workerThread = null;
  /**
   * Null before Start and after Stop; enqueueCommand and finishCommand call it without a null
   * check, so Start must run before any command is queued.
   */
  Handler handler = null;
  /**
   * True from the moment nextCommandTask is posted until the command finishes or is cancelled, so
   * enqueueCommand posts the runner only when nothing is in flight.
   */
  boolean commandPending = false;
  /**
   * Starts at 0, so the first enqueue sees a gap equal to the whole elapsedRealtime uptime and
   * normally posts the runner at once.
   */
  private long lastCommandTime = 0L;
  /**
   * Removed from the handler by cancelTimeout whenever a command completes or is cancelled.
   */
  Runnable timeoutTask = new TimeoutRunnable(this);

  /**
   * Posted to the handler to start the next queued command; the commandPending flag keeps
   * enqueueCommand from posting it a second time.
   */
  private Runnable nextCommandTask = new CommandQueueRunner(this);

  public static File fpath;

  /**
   * Used by every completion and cancel path; if handler is null, the NullPointerException is
   * caught and printed instead of reaching the caller.
   */
  final void cancelTimeout() {
    try { this.handler.removeCallbacks(this.timeoutTask); } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static boolean isDebugEnabled()
  {
    return debugEnabled;
  }

  static boolean isFileLogEnabled()
  {
    return fileLogEnabled;
  }

  public Object GetResponseParam()
  {
    return this.responseParam;
  }

  public void SetCmdParam(Object param)
  {
    this.cmdParam = param;
  }

  /**
   * Only stores the context; Start must still be called before commands can be queued.
   */
  public CommonLib(Context context)
  {
    this.context = context;
  }

  /**
   * Calling Start again on a running instance keeps the existing worker thread and only empties
   * the queue and the pending state.
   */
  protected void Start() {
    if (this.handler != null) {
      cancelAllCommands();
      return;
    }
    this.workerThread = new HandlerThread("AsyncCmd");
    this.workerThread.start();
    this.handler = new Handler(this.workerThread.getLooper());
  }

  /**
   * Cancels queued work before dropping the handler so that no nextCommandTask or timeoutTask
   * stays posted on the looper being quit; any exception is printed and swallowed.
   */
  protected void Stop() {
    try {
      if (this.handler != null) {
        cancelAllCommands();
        this.handler = null;
      }
      if (this.workerThread == null) {
        return;
      }
      this.workerThread.quit();
      this.workerThread = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String GetSDKVersion()
  {
    return "MPay_Lib_V1.7";
  }

  public String GetCurrentAction()
  {
    return this.currentAction;
  }

  /**
   * Protected, so only subclasses wire up the next-package listener that multi-package responses
   * need.
   */
  protected void setNextListener(NextListener NextCall)
  {
    this.nextCall = NextCall;
  }

  public void setCommandListener(CommandListener cmdListener) {
    this.cmdCall = cmdListener;
  }

  public void setCommandTimeoutListener(TimeoutListener timeoutListener) {
    this.timeoutCall = timeoutListener;
  }

  /**
   * Appends a command and, if none is in flight, schedules the queue runner so that at least
   * commandDelay separates it from the previous finish or cancel. If a command is already pending,
   * the new one just waits in the queue until finishCommand reschedules the runner.
   */
  final void enqueueCommand(String action, String command, boolean paramBoolean1, boolean paramBoolean2)
  {
    synchronized (this.queueLock) {
      SendCommand sendCmd = new SendCommand(this, action, command, true, this.cmdParam, this.commandTimeout);
      this.commandQueue.add(sendCmd);
      if (!this.commandPending) {
        this.commandPending = true;
        long currentTime;
        // Example: with commandDelay 300 and lastCommandTime 1000, a call at 1100 posts the runner
        // after 300 - (1100 - 1000) = 200 ms, while a call at 1400 sees a gap of 400 and posts it
        // at once.
        if ((currentTime = SystemClock.elapsedRealtime()) - this.lastCommandTime >= this.commandDelay) {
          this.handler.post(this.nextCommandTask);
        } else {
          long delay = this.commandDelay - (currentTime - this.lastCommandTime);
          this.handler.postDelayed(this.nextCommandTask, delay);
        }
      }
    }
  }

  /**
   * Called after each fully handled response. It stops the timeout, clears the pending flag,
   * records the time and, if more commands are queued, posts the runner after a full commandDelay.
   * It does not remove any entry from the queue itself.
   */
  private void finishCommand() {
    cancelTimeout();
    synchronized (this.queueLock) {
      this.commandPending = false;
      this.lastCommandTime = SystemClock.elapsedRealtime();
      if (!this.commandQueue.isEmpty()) {
        this.commandPending = true;
        this.handler.postDelayed(this.nextCommandTask, this.commandDelay);
      }
    }
  }

  /**
   * Cancels the running or scheduled command and starts the next one after commandDelay. If
   * nothing is pending, it drops the head of the queue instead, if there is one.
   */
  public void cancelCurrentCommand() {
    // Both the timeout and any runner that is posted but has not run are removed, so a cancelled
    // command gets neither a timeout callback nor a delayed start.
    cancelTimeout();
    synchronized (this.queueLock) {
      if (this.handler != null) {
        this.handler.removeCallbacks(this.nextCommandTask);
      }
      if (!this.commandPending && !this.commandQueue.isEmpty()) {
        this.commandQueue.remove(0);
      } else {
        this.commandPending = false;
      }
      // Recording the time here makes the next command wait the full commandDelay from the cancel
      // rather than from the last finish.
      this.lastCommandTime = SystemClock.elapsedRealtime();
      if (!this.commandQueue.isEmpty()) {
        this.commandPending = true;
        this.handler.postDelayed(this.nextCommandTask, this.commandDelay);
      }
    }
  }

  /**
   * Empties the queue and the pending state without touching sb or the receive buffer; call
   * clearAll as well to drop partial response data.
   */
  public void cancelAllCommands() {
    cancelTimeout();
    synchronized (this.queueLock) {
      this.commandPending = false;
      if (!this.commandQueue.isEmpty()) {
        this.commandQueue.clear();
      }
      if (this.handler != null) {
        this.handler.removeCallbacks(this.nextCommandTask);
      }
    }
  }

  /**
   * Applies only to commands enqueued after this call.
   */
  public void SetCommandTimeout(long timeout) {
    this.commandTimeout = timeout;
  }

  /**
   * Read at each scheduling step, so a runner that is already posted keeps the delay it was posted
   * with.
   */
  public void SetCommandDelayTime(long delay) {
    this.commandDelay = delay;
  }

  /**
   * Transport hooks implemented by subclasses: getCommand must return the received frame as a hex
   * string for onDataReceived to parse, and clearCommand must empty that receive buffer.
   */
  protected abstract void sendCommand(String command, boolean addCRC);

  protected abstract void sendCommand(String[] commands);

  protected abstract void clearCommand();

  protected abstract String getCommand();

  /**
   * When true, a frame shorter than its length field announces is kept for more data instead of
   * ending with a length error.
   */
  protected abstract boolean isStreamMode();

  /**
   * Resets both the collected payload and the subclass receive buffer; every final response path
   * calls it before finishCommand.
   */
  public void clearAll()
  {
    this.sb.delete(0, this.sb.length());
    clearCommand();
  }

  @Override
  public void onDataReceived()
  {
    // Without a CommandListener, the data is ignored and the receive buffer is left as it is.
    if (this.cmdCall == null) {
      return;
    }
    String commandStr;
    // At least six hex characters are needed before the two-byte length field at characters 2 to 5
    // can be read; shorter input just waits for the next call.
    if ((commandStr = getCommand()).length() >= 6)
    {
      // Expected frame length in hex characters, from the length field
      int dataLength = ((Util.hexToInt(commandStr.substring(2, 6)) << 1) + 8);
      // Example: a field of 0005 means 5 bytes, so 5 << 1 = 10 hex characters plus 8 gives 18, and
      // a 14-character buffer fails this check.
      if (commandStr.length() < dataLength) {
        // Outside stream mode a short frame is final: the length error is reported and the command
        // is finished. In stream mode the frame stays buffered until more data makes it long
        // enough.
        if (!isStreamMode()) {
          this.cmdCall.onSDKResponse(Util.hexToInt("23"), Commands.getReceiveLengthErrorMessage(), this.currentAction);
          clearAll();
          finishCommand();
        }
        return;
      }
      // The response code is taken before the CRC check but is only used after the check passes.
      String responseCode = Commands.getResponseIndex(commandStr);
      // A CRC failure ends the command the same way a length error does, so no action callback
      // runs for a corrupt frame.
      if (!Util.isCRCCorrect(commandStr)) {
        this.cmdCall.onSDKResponse(Util.hexToInt("03"), Commands.getCRCErrorMessage(), this.currentAction);
        clearAll();
        finishCommand();
        return;
      }
      // Each branch matches currentAction with the third ';'-separated field of one COPMMANDS
      // entry, from 3 through 39. Code 00 gives that action's success callback; any other code
      // goes to onReaderResponse as an int together with its message. Both outcomes then clear the
      // buffers and finish the command. An action matching no entry leaves the frame buffered and
      // the command pending.
      if (Commands.COPMMANDS[3].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onSetUseVersion(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[4].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          // The version payload passes through Util.hexToASCII before delivery, whereas the
          // serial-number branch below hands on the raw string.
          this.sb.append(Commands.getDataParameters(commandStr));
          this.cmdCall.onGetVersion(true, Util.hexToASCII(this.sb.toString()));
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[5].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onSetBluetoothDeviceName(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[6].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getDataParameters(commandStr));
          this.cmdCall.onGetReaderSN(true, this.sb.toString());
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[7].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onSetReaderSN(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[8].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          // Battery and ICC status replies go through their own Commands formatters instead of
          // getDataParameters.
          this.sb.append(Commands.getBatteryStatusResponseMessage(commandStr));
          this.cmdCall.onDetectBattery(true, this.sb.toString());
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[9].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onSetSleepTimer(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[10].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getICCStatusResponseMessage(commandStr));
          this.cmdCall.onICCStatus(true, this.sb.toString());
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[11].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getDataParameters(commandStr));
          this.cmdCall.onICCPowerOn(true, this.sb.toString());
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[12].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onICCPowerOff(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[13].split(";")[2].equals(this.currentAction)) {
        // A multi-package response does not finish the command. It keeps the package's data in sb,
        // waits 500 ms on the calling thread, asks the next package through nextCall and keeps the
        // timeout and pending flag as they are. nextCall must be set for these actions, or this
        // throws.
        if (Util.haveNextPackageToSend(commandStr)) {
          this.sb.append(Commands.getDataParameters(commandStr));
          SystemClock.sleep(500L);
          this.nextCall.onBoardReadyReceiveNext();
          clearCommand();
        } else {
          if (responseCode.equals("00")) {
            this.sb.append(Commands.getDataParameters(commandStr));
            this.cmdCall.onICCAccess(true, this.sb.toString());
          } else {
            this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
          }

          clearAll();
          finishCommand();
        }
      } else if (Commands.COPMMANDS[14].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getDataParameters(commandStr));
          // splitCardInfoData must return at least four fields, because indexes 0 to 3 are read
          // without a length check.
          String CardInfoStr = this.sb.toString();
          String[] CardInfo = Commands.splitCardInfoData(CardInfoStr);
          this.cmdCall.onGetCardInfo(true, CardInfo[0], CardInfo[1], CardInfo[2], CardInfo[3]);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[15].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getDataParameters(commandStr));
          this.cmdCall.onPICCActivate(true, this.sb.toString());
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[16].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onPICCDeactivate(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[17].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getDataParameters(commandStr));
          this.cmdCall.onPICCRate(true, this.sb.toString());
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[18].split(";")[2].equals(this.currentAction)) {
        // Follows the same multi-package flow as the ICC access branch; because clearAll runs on
        // the final package either way, packages already collected in sb are dropped when that
        // final code is not 00.
        if (Util.haveNextPackageToSend(commandStr)) {
          this.sb.append(Commands.getDataParameters(commandStr));
          SystemClock.sleep(500L);
          this.nextCall.onBoardReadyReceiveNext();
          clearCommand();
        } else {
          if (responseCode.equals("00")) {
            this.sb.append(Commands.getDataParameters(commandStr));
            this.cmdCall.onPICCAccess(true, this.sb.toString());
          } else {
            this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
          }

          clearAll();
          finishCommand();
        }
      } else if (Commands.COPMMANDS[19].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMifareAuth(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[20].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getDataParameters(commandStr));
          this.cmdCall.onMifareReadBlock(true, this.sb.toString());
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[21].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMifareWriteBlock(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[22].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMifareIncrement(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[23].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMifareDecrement(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[24].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onSetICCPort(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[25].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onSelectMemoryCardType(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[26].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getDataParameters(commandStr));
          this.cmdCall.onMemoryCardPowerOn(true, this.sb.toString());
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[27].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          String type = null;
          this.sb.append(Commands.getDataParameters(commandStr));
          // Maps the one-byte type code to a chip name. Any other code leaves type null, and the
          // raw code still goes out with a 0x prefix: for example, 0B gives 0x0B and AT24C02.
          if (this.sb.toString().equals("02"))
            type = "SLE4442";
          else if (this.sb.toString().equals("04"))
            type = "SLE4428";
          else if (this.sb.toString().equals("0A"))
            type = "AT24C01";
          else if (this.sb.toString().equals("0B"))
            type = "AT24C02";
          else if (this.sb.toString().equals("0C"))
            type = "AT24C08";
          else if (this.sb.toString().equals("0D"))
            type = "AT24C16";
          else if (this.sb.toString().equals("13"))
            type = "AT24C32";
          else if (this.sb.toString().equals("14")) {
            type = "AT24C64";
          }
          this.cmdCall.onMemoryCardGetType(true, "0x" + this.sb.toString(), type);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[28].split(";")[2].equals(this.currentAction)) {
        // A multi-package read handled like the ICC access branch, so nextCall must be set and
        // earlier packages pile up in sb until the last one arrives.
        if (Util.haveNextPackageToSend(commandStr)) {
          this.sb.append(Commands.getDataParameters(commandStr));
          SystemClock.sleep(500L);
          this.nextCall.onBoardReadyReceiveNext();
          clearCommand();
        } else {
          if (responseCode.equals("00")) {
            this.sb.append(Commands.getDataParameters(commandStr));
            this.cmdCall.onMemoryCardReadData(true, this.sb.toString());
          } else {
            this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
          }

          clearAll();
          finishCommand();
        }
      } else if (Commands.COPMMANDS[29].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMemoryCardWriteData(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[30].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMemoryCardPowerOff(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[31].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getDataParameters(commandStr));
          // The counter is the payload parsed by Util.hexToInt, delivered as an int rather than as
          // the hex string.
          this.cmdCall.onMemoryCardReadErrorCounter(true, Util.hexToInt(this.sb.toString()));
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[32].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMemoryCardVerifyPSC(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[33].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.sb.append(Commands.getDataParameters(commandStr));
          this.cmdCall.onMemoryCardGetPSC(true, this.sb.toString());
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[34].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMemoryCardModifyPSC(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[35].split(";")[2].equals(this.currentAction)) {
        // Same multi-package handling as the other read branches; sb grows with each package until
        // haveNextPackageToSend reports none left.
        if (Util.haveNextPackageToSend(commandStr)) {
          this.sb.append(Commands.getDataParameters(commandStr));
          SystemClock.sleep(500L);
          this.nextCall.onBoardReadyReceiveNext();
          clearCommand();
        } else {
          if (responseCode.equals("00")) {
            this.sb.append(Commands.getDataParameters(commandStr));
            this.cmdCall.onMemoryCardReadDataWithProtectBit(true, this.sb.toString());
          } else {
            this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
          }

          clearAll();
          finishCommand();
        }
      } else if (Commands.COPMMANDS[36].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMemoryCardWriteDataWithProtectBit(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[37].split(";")[2].equals(this.currentAction)) {
        // Same multi-package handling again; between packages the timeout and the pending flag
        // stay as they are, so the whole transfer counts as one command.
        if (Util.haveNextPackageToSend(commandStr)) {
          this.sb.append(Commands.getDataParameters(commandStr));
          SystemClock.sleep(500L);
          this.nextCall.onBoardReadyReceiveNext();
          clearCommand();
        } else {
          if (responseCode.equals("00")) {
            this.sb.append(Commands.getDataParameters(commandStr));
            this.cmdCall.onMemoryCardReadProtectionData(true, this.sb.toString());
          } else {
            this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
          }

          clearAll();
          finishCommand();
        }
      } else if (Commands.COPMMANDS[38].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onMemoryCardWriteProtectionData(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      } else if (Commands.COPMMANDS[39].split(";")[2].equals(this.currentAction)) {
        if (responseCode.equals("00")) {
          this.cmdCall.onGiveUpAction(true);
        } else {
          this.cmdCall.onReaderResponse(Util.hexToInt(responseCode), Commands.getResponseMessage(commandStr), this.currentAction);
        }

        clearAll();
        finishCommand();
      }
    }
  }

  /**
   * Subclasses implement these request builders. Their replies come back through the
   * onDataReceived branch whose COPMMANDS action name equals currentAction, so each request must
   * leave currentAction set to that exact name for its callback to fire.
   */
  public abstract void cmdSetUseVersion(String version, long timeout);

  public abstract void cmdGetVersion(long timeout);

  public abstract void cmdSetBluetoothDeviceName(String name, long timeout);

  public abstract void cmdGetReaderSN(long timeout);

  public abstract void cmdSetReaderSN(String serialNumber, long timeout);

  public abstract void cmdDetectBattery(long timeout);

  public abstract void cmdSetSleepTimer(int time, long timeout);

  public abstract void cmdICCStatus(long timeout);

  public abstract void cmdICCPowerOn(long timeout);

  public abstract void cmdICCPowerOff(long timeout);

  public abstract void cmdICCAccess(String apdu, long timeout);

  public abstract void cmdGetCardInfo(long timeout);

  public abstract void cmdPICCActivate(long timeout);

  public abstract void cmdPICCDeactivate(long timeout);

  public abstract void cmdPICCRate(long timeout);

  public abstract void cmdPICCAccess(String apdu, long timeout);

  public abstract void cmdMifareAuth(String keyType, int block, String key, long timeout);

  public abstract void cmdMifareReadBlock(int block, long timeout);

  public abstract void cmdMifareWriteBlock(int block, String blockData, long timeout);

  public abstract void cmdMifareIncrement(int block, String value, long timeout);

  public abstract void cmdMifareDecrement(int block, String value, long timeout);

  public abstract void cmdSetICCPort(int port, long timeout);

  public abstract void cmdSelectMemoryCardType(String type, long timeout);

  public abstract void cmdMemoryCardPowerOn(long timeout);

  public abstract void cmdMemoryCardGetType(long timeout);

  public abstract void cmdMemoryCardReadData(String dataType, String offset, int length, long timeout);

  public abstract void cmdMemoryCardWriteData(String dataType, String offset, int length, String cardData, long timeout);

  public abstract void cmdMemoryCardPowerOff(long timeout);

  public abstract void cmdMemoryCardReadErrorCounter(long timeout);

  public abstract void cmdMemoryCardVerifyPSC(int length, String psc, long timeout);

  public abstract void cmdMemoryCardGetPSC(int length, long timeout);

  public abstract void cmdMemoryCardModifyPSC(int length, String psc, long timeout);

  public abstract void cmdMemoryCardReadDataWithProtectBit(String dataType, String offset, int length, long timeout);

  public abstract void cmdMemoryCardWriteDataWithProtectBit(String dataType, String offset, int length, String cardData, long timeout);

  public abstract void cmdMemoryCardReadProtectionData(long timeout);

  public abstract void cmdMemoryCardWriteProtectionData(String dataType, String offset, int length, String cardData, long timeout);

  public abstract void cmdGiveUpAction(long timeout);
}
