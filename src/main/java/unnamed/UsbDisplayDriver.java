/*
 * Drives a USB display adapter: it sends JPEG or H.264 frames, sets up to two monitor outputs, and
 * rewrites the device's SROM and firmware images. Every command is a packet with a fixed 12-byte
 * marker string and a 4-byte size at its start. A command block follows at offset 16, and any
 * payload starts at offset 48 (512 for H.264); the packet is written to the bulk endpoint held in
 * inEndpoint. findEndpoints decides how replies come back. With readType 2 the sender reads each
 * reply from the bulk IN endpoint itself. With readType 3 the sender waits on responseSignal,
 * which the handlers (handleBulkResponse, handleControlEvent and handleQueryResponse) release once
 * they have parsed the reply. A monitor plug notification updates monitorStatus; handlePortPnp
 * then runs applyMonitorOutputs or controlVwMonitorPnp, and topology, outputTypes and outputActive
 * record which output bit sits in each of two slots.
 */
package unnamed;

import android.graphics.Rect;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Most senders synchronize on this instance, so only one command and its inline reply use the
 * endpoints at a time. sendFwLogCommand locks jobLock instead. openConnection and closeConnection
 * hold the inherited lock.
 */
public final class UsbDisplayDriver extends BaseSmiAdapter implements CodecController {
   /**
    * Working copy of the 256-byte SROM info block. It is filled by the read at address 69632 in
    * updateFirmwareFull (or by handleBulkResponse on the readType 3 path), patched by
    * fillSromUpdateInfo, and written back to the same address near the end of the full update.
    */
   public final byte[] sromBuffer;
   /**
    * 64-byte update-info records, written at the end of updateFirmwareFull: fwInfoBuffer to
    * address 4096 and bl1InfoBuffer to address 0. In each, byte 0 holds the checksum of bytes
    * 1..43.
    */
   public final byte[] fwInfoBuffer;
   public final byte[] bl1InfoBuffer;
   public final byte[] spareBuffer;
   /**
    * Target addresses read from sromBuffer at offsets 28, 48, 88 and 108 after a successful SROM
    * read in updateFirmwareFull; they stay 0 until then.
    */
   public int bl1Address0;
   public int bl1Address1;
   public int fw0Address;
   public int fw1Address;
   /**
    * controlVwMonitorPnp sets each flag only around its own QUERY_SUPPORTED_MODE_LIST.
    * handleQueryResponse uses them to tell whether a reply belongs in firstModeTable or
    * secondModeTable, and a reply stored in secondModeTable also triggers the merge of both
    * tables.
    */
   public boolean collectingFirstModes;
   public boolean collectingSecondModes;
   /**
    * Output bitmask from the last monitor plug notification; processNotification reduces it to at
    * most two set bits before storing it here.
    */
   public int monitorStatus;
   /**
    * Per-slot state for slots 0 and 1: the output bit shown in the slot and whether the slot is
    * active. The monitor setup methods always set both together, and reset() clears them.
    */
   public final int[] outputTypes;
   public final boolean[] outputActive;
   /**
    * Parsed EDID per output, keyed by the output byte widened to int. It is cleared before every
    * new round of EDID queries, so it only holds outputs of the current setup.
    */
   public final HashMap edidMap;
   /**
    * Maps a resolution to a table from EDID key to hash string; matchesModeTable reads it this
    * way.
    */
   public final SizeModeMap sizeModeMap;
   /**
    * One-element arrays used as mutable holders. sequenceCounter also serves as the monitor that
    * makes nextFrameIndex atomic.
    */
   public final long[] firstLatency;
   public final long[] sequenceCounter;
   public final long[] lastFrameNumber;
   /**
    * 256-slot rings indexed by frame % 256. recordSendTime writes submitTimes and
    * onFrameTransferred writes completeTimes, so a slot is reused 256 frames later and latencies
    * are only paired correctly while fewer than 256 frames are in flight.
    */
   public final long[][] completeTimes;
   public final long[][] submitTimes;
   public final long[] totalLatency;
   /**
    * Created with no permits. Each parsed reply releases one and waitForResponse takes one. A
    * reply that arrives while nobody is waiting therefore leaves a permit behind, and the next
    * wait returns at once.
    */
   public final Semaphore responseSignal;
   /**
    * Firmware log reply buffers keyed by arrival number; fwLogBlockNumber is the next key to use.
    */
   public final HashMap fwLogBlocks;
   public Integer fwLogBlockNumber;
   /**
    * Lock for sendFwLogCommand only, kept separate from the instance lock the other senders use.
    */
   public final Object jobLock;
   /**
    * Interrupt endpoint with direction USB_DIR_OUT. openConnection creates request on it, and
    * writeRequest uses that request for the render-on and firmware-log commands.
    */
   public UsbEndpoint interruptOutEndpoint;
   public UsbRequest request;
   /**
    * Set by findEndpoints: 2 when a bulk IN endpoint was found (replies are read inline), 3 when
    * an interrupt IN endpoint was found (replies are awaited through responseSignal). Any other
    * value skips all reply handling.
    */
   public int readType;
   /**
    * Raw mode tables with 16 bytes per mode: width as an int at 0, height as an int at 4, refresh
    * rate at byte 8 and colour depth at byte 12.
    */
   public byte[] firstModeTable;
   public byte[] secondModeTable;
   /**
    * Output bit assigned to slot 0 and slot 1, or 0 for an empty slot. sendControlCommand derives
    * each output's source flag and the CONTROL_SET_MODE layout from this array.
    */
   public final int[] topology = new int[2];
   /**
    * Requested power state. The setup methods send power-on commands only when this flag and
    * AppConfig.ready are both true.
    */
   public boolean monitorOn;
   /**
    * Becomes true when the device accepts the extended heartbeat request in handleControlEvent.
    */
   public boolean heartbeatActive;
   public boolean bulkReadMode;
   public boolean busy;
   public Thread readThread;
   public final PollTimer pollTimer = new PollTimer();
   /**
    * readFirmwareVersion is filled from version replies and compared with targetFirmwareVersion,
    * which the constructor receives.
    */
   public String readFirmwareVersion;
   public String targetFirmwareVersion;
   public String bl1Version;
   public static final Integer[] supportedProductIds;
   /**
    * Indexed by sourceId (0 or 1) in sendImageFrame and written into byte 3 of the frame's command
    * block.
    */
   public static final byte[] sourceIdCodes;
   /**
    * getEncoderParams checks these sizes before it returns parameters for codec type 3.
    */
   public static final Size[] supportedSizes;

   static {
      supportedProductIds = new Integer[]{1888, 1893, 1896};
      sourceIdCodes = new byte[]{-96, -80};
      supportedSizes = new Size[]{new Size(1920, 1200), new Size(1920, 1080), new Size(1280, 720)};
   }

   /**
    * The worker and read threads are created here, bound to this driver as UsbDeviceTask modes 3
    * and 0, but they are not started in the constructor. sequenceCounter starts at 1, so the first
    * nextFrameIndex call returns 2.
    */
   public UsbDisplayDriver(UsbDevice device, String firmwareVersion) {
      super(device);
      this.sromBuffer = new byte[256];
      this.fwInfoBuffer = new byte[64];
      this.bl1InfoBuffer = new byte[64];
      this.spareBuffer = new byte[64];
      this.bl1Address0 = 0;
      this.bl1Address1 = 0;
      this.fw0Address = 0;
      this.fw1Address = 0;
      this.collectingFirstModes = false;
      this.collectingSecondModes = false;
      this.monitorStatus = 0;
      this.outputTypes = new int[2];
      this.outputActive = new boolean[2];
      this.edidMap = new HashMap(2);
      this.sizeModeMap = new SizeModeMap(this);
      this.firstLatency = new long[]{0L};
      this.sequenceCounter = new long[]{1L};
      this.lastFrameNumber = new long[]{0L};
      this.completeTimes = new long[1][256];
      this.submitTimes = new long[1][256];
      this.totalLatency = new long[1];
      this.responseSignal = new Semaphore(0);
      this.fwLogBlocks = new HashMap();
      this.fwLogBlockNumber = 0;
      this.jobLock = new Object();
      workerThread = new Thread(new UsbDeviceTask(this, 3));
      readThread = new Thread(new UsbDeviceTask(this, 0));
      layoutVersion = 1;
      Arrays.fill(this.topology, 0);
      targetFirmwareVersion = firmwareVersion;
      latestBl1Version = "";
   }

   @Override
   public final boolean isNotWifiDock() {
      return true;
   }

   /**
    * Releasing responseSignal after the close lets a thread blocked in waitForResponse return
    * without waiting the full five seconds. The frame counters return to their start values, so
    * the next session numbers frames from 2 again.
    */
   @Override
   public final void closeConnection() {
      synchronized(lock) {
         super.closeConnection();
         Arrays.fill(this.sequenceCounter, 1L);
         Arrays.fill(this.lastFrameNumber, 0L);
         this.responseSignal.release();
      }
   }

   /**
    * Handles bulk replies that arrive on their own, chosen by the command byte at offset 16. The
    * switch uses the ordinal, so the case numbers depend on the declaration order of CommandCode
    * constants: reordering that enum changes which branch runs.
    */
   public final void handleBulkResponse(ByteBuffer buffer) {
      CommandCode command = CommandCode.fromByte(buffer.get(16));
      switch(command.ordinal()) {
         case 117:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "receive  " + command);
            break;
         case 123:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "BULK_ACCESS_SROM_ACCESS:");
            // In this reply the result byte is at 26 and the operation byte at 17. Operation 2
            // confirms a write; operation 1 carries 256 bytes of SROM data starting at offset 48,
            // which are copied into sromBuffer.
            byte result = buffer.get(26);
            byte operation = buffer.get(17);
            if (result == 1) {
               if (operation == 2) {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>ProgramSROM success<<<<<<<: ");
               } else if (operation == 1) {
                  System.arraycopy(buffer.array(), 48, this.sromBuffer, 0, this.sromBuffer.length);
                  Log.d(UsbDisplayDriver.class.getSimpleName(), "SROM read: " + ByteReader.toHexString(this.sromBuffer));
               }
            } else {
               Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>BULK_ACCESS_SROM Failed<<<<<<<: ");
               // Failures post message 33 with the command and its result byte so listeners can
               // report the SROM error.
               MessageBus.post(33, new Pair<>(command, result), AppConfig.serviceCallbacks);
            }

            // Released for success and failure alike, so a sender blocked in waitForResponse after
            // an SROM write or read wakes even when the device reported an error.
            this.responseSignal.release();
            break;
         case 126:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "receive  " + command + " fwlogblockNumer " + this.fwLogBlockNumber);
            // Each log block is stored under the current block number, which then advances.
            // reset() sets the number back to 0 without clearing the map, so a later run
            // overwrites keys from 0 upward while higher old keys remain.
            this.fwLogBlocks.put(this.fwLogBlockNumber, buffer);
            this.fwLogBlockNumber = this.fwLogBlockNumber + 1;
            break;
         default:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "Unsupport operation " + command);
      }

   }

   /**
    * Handles control replies that arrive on their own. The group of ordinals that only call
    * release carry no data; they exist to wake the sender waiting in sendControlCommand.
    */
   public final void handleControlEvent(ByteBuffer buffer) {
      CommandCode command = CommandCode.fromByte(buffer.get(16));
      switch(command.ordinal()) {
         case 46:
         case 67:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "receive " + command);
            break;
         case 44:
         case 45:
         case 59:
         case 60:
         case 61:
            this.responseSignal.release();
            break;
         case 136:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "Get extended heartbeat return package: " + ByteReader.toHexString(Arrays.copyOf(buffer.array(), 48)));
            // The status byte at 17 is looked up as an unsigned value in CmdRetCode.codeMap. Only
            // the success code sets heartbeatActive; a failure is logged and leaves the field as
            // it was.
            byte status = buffer.get(17);
            if (CmdRetCode.codeMap.get(Byte.toUnsignedInt(status)) == CmdRetCode.SMIPTC_CMDRET_SUCCESS) {
               heartbeatActive = true;
               Log.d(UsbDisplayDriver.class.getSimpleName(), "Bulk-out heartbeat is on");
            } else {
               Log.d(UsbDisplayDriver.class.getSimpleName(), "Failed to set bulk-out heartbeat");
            }
            break;
         default:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "processControlEvent Unsupport operation " + command);
      }

   }

   /**
    * Starts the receiver thread (DispatchRunnable mode 9) and blocks the caller until that thread
    * notifies the lock object. The thread is started while this method holds the lock, and wait()
    * is what releases it, so the receiver cannot notify before the caller is waiting. An interrupt
    * ends the wait early and the method simply returns.
    */
   public final void startReceiveFwFeedback() {
      try {
         if (this.usbDevice == null) {
            UsbTransfer connection = this.usbConnection;
            if (connection == null && !connection.isOpen() && this.readType == 3) {
               return;
            }
         }
      } catch (NullPointerException e) {
         Log.d(UsbDisplayDriver.class.getSimpleName(), "startReceiveFwFeedback " + e);
         return;
      }

      Object lock = new Object();
      Thread thread = new Thread(new DispatchRunnable(this, 9, lock));
      synchronized(lock) {
         thread.start();

         try {
            // Blocks until the receiver thread notifies the lock.
            lock.wait();
         } catch (InterruptedException e) {
         }

      }
   }

   /**
    * Handles device notifications. Work that reconfigures outputs or processes data is posted to
    * looperThread's looper instead of running on the thread that delivered the notification.
    */
   public final void processNotification(ByteBuffer buffer) {
      CommandCode command = CommandCode.fromByte(buffer.get(16));
      switch(command.ordinal()) {
         case 94:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "NOTIFICATION_MONITOR_PNP");
            byte status = buffer.get(17);
            int previousStatus = this.monitorStatus;
            Log.d(UsbDisplayDriver.class.getSimpleName(), FormatUtil.formatByte(status, "NOTIFICATION_MONITOR_PNP:"));
            byte filtered = status;
            int bits = Byte.toUnsignedInt(filtered);
            // Counts the set bits by clearing the lowest one on each pass; status 0b1101 takes
            // three passes.
            int bitCount = 0;

            while(bits != 0) {
               bits &= bits - 1;
               ++bitCount;
            }

            // More than two reported outputs are reduced to a supported pair.
            if (bitCount > 2) {
               // Worked cases: status 13 (bits 1, 4, 8) has both 4 and 8 set and becomes 12;
               // status 11 (bits 1, 2, 8) becomes 9; status 7 (bits 1, 2, 4) becomes 5. Masks with
               // one or two bits pass through unchanged.
               if ((filtered & 4) != 0 && (filtered & 8) != 0) {
                  filtered = 12;
               } else if ((filtered & 8) != 0) {
                  filtered = 9;
               } else {
                  filtered = 5;
               }
            }

            this.monitorStatus = filtered;
            Log.d(UsbDisplayDriver.class.getSimpleName(), "After filter:" + this.monitorStatus);
            // Only a changed mask schedules UsbDeviceTask mode 1, and only while the driver is
            // active, so repeated identical notifications do not reconfigure the outputs.
            if (this.monitorStatus != previousStatus) {
               if (this.active) {
                  new Handler(looperThread.getLooper()).post(new UsbDeviceTask(this, 1));
               }
            } else {
               Log.d(UsbDisplayDriver.class.getSimpleName(), "MONITOR_STATUS_NOT_CHANGE");
            }
            break;
         case 102:
            new Handler(looperThread.getLooper()).post(new DispatchRunnable(this, 10, buffer));
            break;
         case 105:
            new Handler(looperThread.getLooper()).post(new UsbDeviceTask(this, 0));
            break;
         case 106:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "NOTIFICATION_BL1_UPDATE_STATUS:");
            break;
         default:
            Log.d(UsbDisplayDriver.class.getSimpleName(), " processNotificationEvent Unsupport operation" + command);
      }

   }

   /**
    * Parses query replies on the readType 3 path. Each branch that answers a waited-for query
    * updates the shared fields first and releases responseSignal last. Because of that order, the
    * woken sender sees the new values.
    */
   public final void handleQueryResponse(ByteBuffer buffer) {
      CommandCode command = CommandCode.fromByte(buffer.get(16));
      switch(command.ordinal()) {
         case 0:
            if (buffer.get(17) == 0) {
               // The EDID length is a little-endian int at offset 18 and the output bit is at 22;
               // order() also leaves this buffer little-endian for any later multi-byte read.
               // Example: length 256 in a 512-byte buffer passes because 256 <= 512 - 48, and 256
               // bytes from offset 48 are parsed.
               int length = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(18);
               byte output = buffer.get(22);
               if (length >= 0 && length <= buffer.limit() - 48) {
                  byte[] edid = new byte[length];
                  buffer.position(48);
                  buffer.get(edid);
                  EdidMode mode = EdidParser.parse(ByteBuffer.wrap(edid));
                  // The output byte is widened to int as the key, the same key getDeviceMap copies
                  // into its result.
                  edidMap.put((int) output, mode);
               } else {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), "Invalid EDID length: " + length);
               }
            }

            // Released even for a non-zero status or a rejected length, so the EDID query sent by
            // sendControlCommand does not wait out its timeout.
            responseSignal.release();
            break;
         case 1:
            byte infoCode = buffer.get(17);
            FwInfoType infoType = FwInfoType.codeMap.get(Byte.toUnsignedInt(infoCode));
            if (infoType == FwInfoType.SMIPTC_FirmwareVersion) {
               int end;
               // Scans from offset 19 to the first zero byte or the end of the array. Three
               // non-zero bytes followed by a zero give end 22, and versionLength becomes 3.
               for (end = 19; end < buffer.array().length && buffer.get(end) != 0; end++) {
               }

               int versionLength = end - 19;
               byte[] versionBytes = new byte[versionLength];
               System.arraycopy(buffer.array(), 19, versionBytes, 0, versionLength);
               readFirmwareVersion = new String(versionBytes);
               Log.d(UsbDisplayDriver.class.getSimpleName(), "GET_firmwareVer: " + readFirmwareVersion);
               // An exact match with targetFirmwareVersion clears fwUpdateNeeded.
               if (readFirmwareVersion.equals(targetFirmwareVersion)) {
                  fwUpdateNeeded = false;
               } else if (!readFirmwareVersion.startsWith("")) {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), "latest_firmwareVer: " + targetFirmwareVersion);
                  fwUpdateNeeded = true;
               } else {
                  fwUpdateNeeded = false;
               }

               // Message 4 with the version read is posted only when no firmware update is
               // pending.
               if (!fwUpdateNeeded) {
                  MessageBus.post(4, readFirmwareVersion, AppConfig.serviceCallbacks);
               }
            } else if (infoType == FwInfoType.SMIPTC_BL1Version) {
               // The BL1 version is a fixed 12-byte field at offset 19, compared
               // case-insensitively with latestBl1Version. A version that sorts lower sets
               // bl1UpdateNeeded; any other result clears it.
               byte[] versionBytes = new byte[12];
               System.arraycopy(buffer.array(), 19, versionBytes, 0, 12);
               bl1Version = new String(versionBytes);
               Log.d(UsbDisplayDriver.class.getSimpleName(), "" + bl1Version);
               if (bl1Version.compareToIgnoreCase(latestBl1Version) < 0) {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), "" + latestBl1Version);
                  bl1UpdateNeeded = true;
               } else {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), "BL1 will not update");
                  bl1UpdateNeeded = false;
               }
            } else if (infoType == FwInfoType.SMIPTC_LayoutVersion) {
               // The layout version is the four bytes at offset 19 read through
               // ByteReader.readInt. A value below 131078 sets layoutChanged; anything else clears
               // it.
               byte[] layoutBytes = new byte[4];
               System.arraycopy(buffer.array(), 19, layoutBytes, 0, 4);
               Log.d(UsbDisplayDriver.class.getSimpleName(), "GET_LayoutVersion: " + ByteReader.toHexString(layoutBytes));
               if (ByteReader.readInt(0, layoutBytes) < 131078) {
                  layoutChanged = true;
               } else {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), "layout will not update");
                  layoutChanged = false;
               }
            }

            responseSignal.release();
            break;
         case 4:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "QUERY_SUPPORTED_MODE_LIST:");
            byte status = buffer.get(17);
            // Two-monitor merge path: it needs algorithmMode flag 2 and more than one bit in
            // monitorStatus. Otherwise the single mode table goes to parseEdid in the branch
            // below.
            if (FormatUtil.hasFlag(algorithmMode, 2) && countBits((byte) this.monitorStatus) > 1) {
               if (status == 0) {
                  byte modeCount = buffer.get(18);
                  Log.d(UsbDisplayDriver.class.getSimpleName(), FormatUtil.formatByte(modeCount, "modeNum: "));
                  if (this.collectingFirstModes) {
                     // The table is modeCount * 16 bytes copied from offset 48; for example, 5
                     // modes give an 80-byte table.
                     this.firstModeTable = new byte[modeCount * 16];
                     System.arraycopy(buffer.array(), 48, this.firstModeTable, 0, this.firstModeTable.length);
                  }

                  if (this.collectingSecondModes) {
                     this.secondModeTable = new byte[modeCount * 16];
                     System.arraycopy(buffer.array(), 48, this.secondModeTable, 0, this.secondModeTable.length);
                     byte[] firstModes = this.firstModeTable;
                     byte[] secondModes = this.secondModeTable;
                     int firstCount = firstModes.length / 16;
                     int secondCount = secondModes.length / 16;
                     int bestDepth = 0;
                     int bestWidth = 0;
                     int bestHeight = 0;
                     int bestRate = 0;

                     // Pick the largest mode that both monitors report.
                     for (int i = 0; i < firstCount; ++i) {
                        int offset = i * 16;
                        int modeWidth = ByteReader.readInt(offset, firstModes);
                        int modeHeight = ByteReader.readInt(offset + 4, firstModes);
                        int modeRate = firstModes[offset + 8] & 255;
                        int modeDepth = firstModes[offset + 12] & 255;

                        for (int j = 0; j < secondCount; ++j) {
                           int otherOffset = j * 16;
                           int otherWidth = ByteReader.readInt(otherOffset, secondModes);
                           int otherHeight = ByteReader.readInt(otherOffset + 4, secondModes);
                           int otherRate = secondModes[otherOffset + 8] & 255;
                           int otherDepth = secondModes[otherOffset + 12] & 255;
                           // A pair counts only when width, height, rate and depth all match and
                           // the mode beats the best so far in area and in at least one dimension.
                           // Example: common modes 1280x720@60/32 followed by 1920x1080@60/32 end
                           // as 1920x1080@60/32. If 1920x1080 came first, 1280x720 would fail both
                           // size tests and be skipped.
                           if (modeWidth == otherWidth && modeHeight == otherHeight && modeRate == otherRate && modeDepth == otherDepth
                                 && (modeWidth > bestWidth || modeHeight > bestHeight) && modeWidth * modeHeight > bestWidth * bestHeight) {
                              // If the new mode's rate and depth are both no higher than the best,
                              // the earlier rate and depth are kept and only the size moves up.
                              // Otherwise rate, height and depth all come from the new mode; the
                              // width is updated in both cases.
                              if (modeRate <= bestRate && modeDepth <= bestDepth) {
                                 bestHeight = modeHeight;
                              } else {
                                 bestRate = modeRate;
                                 bestHeight = modeHeight;
                                 bestDepth = modeDepth;
                              }

                              bestWidth = modeWidth;
                           }
                        }
                     }

                     width = bestWidth;
                     height = bestHeight;
                     // A merged width of 3840 or more is capped at 30 Hz whatever rate the tables
                     // reported.
                     refreshRate = bestWidth >= 3840 ? 30 : bestRate;
                     colorDepth = bestDepth;
                     log("mergeModeTable EDID MODE: " + width + "" + height + " -- " + refreshRate + " -- " + colorDepth);
                     // A merged size larger than getPreferredResolution in either dimension is
                     // kept only when matchesModeTable accepts it for every collected EDID;
                     // otherwise the preferred size replaces it. Either way the rate becomes 60
                     // (30 from width 3840) and the depth 32.
                     if (width > this.getPreferredResolution().getWidth() || height > this.getPreferredResolution().getHeight()) {
                        if (!this.matchesModeTable(new Size(width, height), edidMap)) {
                           width = this.getPreferredResolution().getWidth();
                           height = this.getPreferredResolution().getHeight();
                           refreshRate = width >= 3840 ? 30 : 60;
                           colorDepth = 32;
                        } else {
                           refreshRate = width >= 3840 ? 30 : 60;
                           colorDepth = 32;
                        }
                     }

                     // resolutionChanged tells handlePortPnp whether the encoder must be resized.
                     // It is found by comparing with screenEncoder.videoSize, so the encoder has
                     // to exist before a mode list reply is parsed.
                     if (width == this.screenEncoder.videoSize.getWidth() && height == this.screenEncoder.videoSize.getHeight()) {
                        resolutionChanged = false;
                     } else {
                        Log.d(UsbDisplayDriver.class.getSimpleName(), "Monitor Mode Changed");
                        resolutionChanged = true;
                     }
                  }
               } else {
                  MessageBus.post(33, new Pair<>(CommandCode.QUERY_SUPPORTED_MODE_LIST, status), AppConfig.serviceCallbacks);
               }
            } else {
               if (status == 0) {
                  byte modeCount = buffer.get(18);
                  Log.d(UsbDisplayDriver.class.getSimpleName(), FormatUtil.formatByte(modeCount, "modeNum:"));
                  int tableLength = modeCount * 16;
                  byte[] modes = new byte[tableLength];
                  System.arraycopy(buffer.array(), 48, modes, 0, tableLength);
                  this.parseEdid(modes);
               } else {
                  MessageBus.post(33, new Pair<>(CommandCode.QUERY_SUPPORTED_MODE_LIST, status), AppConfig.serviceCallbacks);
               }

               // Same clamp as the merge path, with one difference: an oversize mode that matches
               // the tables always gets 60 Hz here, even at 3840 wide.
               if (width > this.getPreferredResolution().getWidth() || height > this.getPreferredResolution().getHeight()) {
                  if (this.matchesModeTable(new Size(width, height), edidMap)) {
                     refreshRate = 60;
                     colorDepth = 32;
                  } else {
                     width = this.getPreferredResolution().getWidth();
                     height = this.getPreferredResolution().getHeight();
                     refreshRate = width >= 3840 ? 30 : 60;
                     colorDepth = 32;
                  }
               }

               if (width == this.screenEncoder.videoSize.getWidth() && height == this.screenEncoder.videoSize.getHeight()) {
                  resolutionChanged = false;
               } else {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), "Monitor Mode Changed");
                  resolutionChanged = true;
               }
            }

            responseSignal.release();
            break;
         case 5:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "receive " + command);
            responseSignal.release();
            break;
         default:
            Log.d(UsbDisplayDriver.class.getSimpleName(), "processQueryEvent Unsupport operation" + command);
      }

   }

   /**
    * Builds a new map from output key to that output's raw mode table. The tables themselves are
    * the same objects held by the EdidMode values in edidMap.
    */
   @Override
   public final HashMap getDeviceMap() {
      HashMap result = new HashMap();
      Iterator iterator = this.edidMap.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         result.put(entry.getKey(), ((EdidMode)entry.getValue()).modeTable);
      }

      return result;
   }

   /**
    * Returns true only when sizeModeMap has an entry for the size and, for every EDID in modes,
    * that entry maps the EDID's key to the hex string of its hash. An empty modes map gives true
    * once the size is known. A missing key or a different hash string returns false at the first
    * EDID where it occurs.
    */
   public final boolean matchesModeTable(Size size, HashMap modes) {
      HashMap sizeModes = this.sizeModeMap;
      if (!sizeModes.containsKey(size)) {
         return false;
      } else {
         Iterator iterator = modes.entrySet().iterator();

         Map.Entry entry;
         String hash;
         Map table;
         do {
            if (!iterator.hasNext()) {
               return true;
            }

            entry = (Map.Entry)iterator.next();
            table = (Map)sizeModes.get(size);
            Objects.requireNonNull(table);
            if (!table.containsKey(((EdidMode)entry.getValue()).key)) {
               return false;
            }

            // The hash is compared as Integer.toHexString text, so a hash of 255 must be stored as
            // "ff".
            hash = Integer.toHexString(((EdidMode)entry.getValue()).hash);
            table = (Map)sizeModes.get(size);
            Objects.requireNonNull(table);
         } while(hash.equals(table.get(((EdidMode)entry.getValue()).key)));

         return false;
      }
   }

   /**
    * Counts the active slots, so the result is 0, 1 or 2.
    */
   @Override
   public final Integer getMonitorCount() {
      int count = 0;

      for(int i = 0; i < 2; ++i) {
         if (this.outputActive[i]) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Increments under the counter's own monitor, so concurrent callers never get the same value.
    * Starting from 1, the first index returned is 2, and the long counter is cast to int.
    */
   @Override
   public final Integer nextFrameIndex() {
      synchronized(this.sequenceCounter) {
         return (int) (this.sequenceCounter[0] += 1L);
      }
   }

   /**
    * Only positive frame numbers are recorded, which also keeps frame % 256 a valid array index.
    * Latency is this completion time minus the submit time recordSendTime stored in the same slot:
    * submit at 1,000,000,000 ns and completion at 1,016,000,000 ns logs 16 ms. firstLatency keeps
    * the completion time of frame 1.
    */
   @Override
   public final void onFrameTransferred(Integer frame, Integer source) {
      if (frame > 0) {
         this.completeTimes[0][frame % 256] = SystemClock.elapsedRealtimeNanos();
         this.lastFrameNumber[0] = frame;
         Optional.ofNullable((DeviceCallback)this.callbackRef.get()).ifPresent(new FrameCallback(frame, 0));
         this.pendingCount.incrementAndGet();
         if (frame == 1) {
            this.firstLatency[0] = this.completeTimes[0][frame % 256];
         }

         long latency = this.completeTimes[0][frame % 256] - this.submitTimes[0][frame % 256];
         this.totalLatency[0] += latency;
         Log.d(UsbDisplayDriver.class.getSimpleName(), "Frame transferred: " + frame + "  latencyCostTime: " + latency / 1000000L + " Average latency: " + this.totalLatency[0] / frame / 1000000L);
      }
   }

   @Override
   public final ResultCode resetDevice() {
      return null;
   }

   /**
    * Sends the whole Bootloader1 image in one packet. The block at 16 carries the BL1 update
    * command code at byte 4 and the image length in bytes 5..8, and the image starts at offset 48.
    * Returns 0 after a positive transfer count and -1 on failure or with no open connection; no
    * device reply is read.
    */
   @Override
   public final int updateBootloader() {
      UsbTransfer connection = this.usbConnection;
      if (connection != null && connection.isOpen()) {
         byte[] image = FirmwareLoader.loadBinary(16384, "Firmware768/Bootloader1.bin");
         Log.d(UsbDisplayDriver.class.getSimpleName(), "UpdateBL1Only load binary: " + image.length);
         int packetSize = AlignUtil.align(image.length + 48);
         byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
         byte[] lengthBytes = ByteReader.toBytes(image.length, 4);
         byte[] sizeBytes = ByteReader.toBytes(packetSize, 4);
         System.arraycopy("smifalconsta".getBytes(), 0, packet, 0, 12);
         System.arraycopy(sizeBytes, 0, packet, 12, sizeBytes.length);
         byte[] header = new byte[]{6, 0, 0, 0, CommandCode.BULK_ACCESS_BL1_UPDATE.code.byteValue(), 0, 0, 0, 0};
         System.arraycopy(lengthBytes, 0, header, 5, lengthBytes.length);
         System.arraycopy(header, 0, packet, 16, 9);
         System.arraycopy(image, 0, packet, 48, image.length);
         int result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 3000);
         if (result > 0) {
            Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>>Transfer Done<<<<<<<: " + packet.length);
            return 0;
         }

         Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>>Transfer Failed<<<<<<<: ");
         MessageBus.post(32, result, AppConfig.serviceCallbacks);
         return -1;
      }

      return -1;
   }

   /**
    * Full update in a fixed order. It reads the 256-byte SROM block at 69632 and takes the four
    * target addresses from it. It then writes Bootloader0, writes Bootloader1 twice, writes
    * Firmware0 and Firmware1, and finally writes the SROM block and the two info records. Each
    * step runs only if the previous one returned a positive value, and the first non-positive
    * result is returned, so the info records are written only after every image has gone through.
    */
   @Override
   public final int updateFirmwareFull() throws InterruptedException {
      // All four buffers start filled with -128, so bytes that neither the SROM read nor
      // fillSromUpdateInfo sets hold a known value when written back.
      Arrays.fill(this.sromBuffer, (byte)-128);
      Arrays.fill(this.fwInfoBuffer, (byte)-128);
      Arrays.fill(this.bl1InfoBuffer, (byte)-128);
      Arrays.fill(this.spareBuffer, (byte)-128);
      CommandCode sromAccess = CommandCode.BULK_ACCESS_SROM_ACCESS;
      byte[] srom = this.sromBuffer;
      int length = srom.length;
      // The labelled block ends with length 256 after a good inline read, 1 after an awaited reply
      // on readType 3, or the transfer count for another readType. Any path that leaves the block
      // without a break sets length to -1.
      readSrom: {
         synchronized(this) {
            UsbTransfer connection = this.usbConnection;
            if (connection != null && connection.isOpen()) {
               int requestSize = length + 48;
               int packetSize = AlignUtil.align(requestSize);
               byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
               byte[] sizeBytes = ByteReader.toBytes(packetSize, 4);
               byte[] addressBytes = ByteReader.toBytes(69632, 4);
               byte[] lengthBytes = ByteReader.toBytes(length, 4);
               System.arraycopy("smifalconsta".getBytes(), 0, packet, 0, 12);
               System.arraycopy(sizeBytes, 0, packet, 12, sizeBytes.length);
               byte[] header = {};
               System.arraycopy(addressBytes, 0, header, 6, addressBytes.length);
               System.arraycopy(lengthBytes, 0, header, 10, lengthBytes.length);
               System.arraycopy(header, 0, packet, 16, 15);
               int result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 3000);
               if (result < 0) {
                  MessageBus.post(32, result, AppConfig.serviceCallbacks);
               }

               if (result > 0) {
                  int readType = this.readType;
                  if (readType != 2) {
                     if (readType == 3) {
                        // With readType 3 the reply is parsed by handleBulkResponse, which copies
                        // the SROM data into sromBuffer before releasing the semaphore.
                        this.waitForResponse();
                        length = 1;
                        break readSrom;
                     }

                     length = result;
                     break readSrom;
                  }

                  // Inline read: the reply must start with the 12-byte marker and have byte 30
                  // equal to 1 before the 256 data bytes at offset 48 are taken into sromBuffer.
                  byte[] response = new byte[requestSize];
                  int received = this.usbConnection.bulkTransfer(this.outEndpoint, response, requestSize, 3000);
                  if (received < 0) {
                     MessageBus.post(32, received, AppConfig.serviceCallbacks);
                  }

                  byte[] flag = new byte[12];
                  System.arraycopy(response, 0, flag, 0, 12);
                  if (Arrays.equals(flag, "smifalconsta".getBytes())) {
                     byte operateResult = response[30];
                     if (operateResult == 1) {
                        System.arraycopy(response, 48, srom, 0, length);
                        Log.d(UsbDisplayDriver.class.getSimpleName(), ByteReader.toHexString(srom));
                        break readSrom;
                     }

                     Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>>SROM read Failed<<<<<<<: ");
                     MessageBus.post(33, new ErrorDetail(sromAccess, operateResult), AppConfig.serviceCallbacks);
                  } else {
                     MessageBus.post(35, sromAccess, AppConfig.serviceCallbacks);
                  }
               } else {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>>Transfer Failed<<<<<<<: ");
               }
            }
         }

         length = -1;
      }

      // Only a positive length reaches the write sequence; otherwise that value, such as -1, is
      // returned unchanged.
      if (length > 0) {
         // The four target addresses come from the SROM copy just read, so the images go where the
         // device's own table points.
         this.bl1Address0 = ByteReader.readInt(28, this.sromBuffer);
         this.bl1Address1 = ByteReader.readInt(48, this.sromBuffer);
         this.fw0Address = ByteReader.readInt(88, this.sromBuffer);
         this.fw1Address = ByteReader.readInt(108, this.sromBuffer);
         byte[] bootloader0 = FirmwareLoader.loadBinary(4096, "Firmware768/Bootloader0.bin");
         byte[] bootloader1 = FirmwareLoader.loadBinary(16384, "Firmware768/Bootloader1.bin");
         // Each image is loaded with its own size cap. Firmware1 is also checked against the limit
         // stored at SROM offset 112 before it is written.
         byte[] firmware0 = FirmwareLoader.loadBinary(65536, "Firmware768/Firmware0.bin");
         byte[] firmware1 = FirmwareLoader.loadBinary(819200, "Firmware768/USBDisplay.bin");
         // Each fillSromUpdateInfo call patches the SROM copy with the image's capacity, length
         // and checksum before the image is sent. The SROM block written near the end therefore
         // describes the images just written.
         this.fillSromUpdateInfo(4, "Bootloader0", 65536, 4096, bootloader0.length, checksum(bootloader0));
         Log.d(UsbDisplayDriver.class.getSimpleName(), "Update bootloader0 " + bootloader0.length);
         Log.d(UsbDisplayDriver.class.getSimpleName(), "bootloader0: " + String.format("", 65536));
         int result = this.sendSromBlock(sromAccess, 65536, bootloader0, bootloader0.length);
         if (result > 0) {
            this.fillSromUpdateInfo(1, "Bootloader1", 0, 16384, bootloader1.length, checksum(bootloader1));
            Log.d(UsbDisplayDriver.class.getSimpleName(), "Update bootloader1-0 " + bootloader1.length);
            Log.d(UsbDisplayDriver.class.getSimpleName(), "bootloader1-0: " + String.format("", this.bl1Address0));
            result = this.sendSromBlock(sromAccess, this.bl1Address0, bootloader1, bootloader1.length);
            if (result > 0) {
               this.fillSromUpdateInfo(2, "Bootloader1", 0, 16384, bootloader1.length, checksum(bootloader1));
               Log.d(UsbDisplayDriver.class.getSimpleName(), "fillSromUpdateBL1Info");
               // BL1 record: byte 1 is set to 1, bytes 4..23 and 24..43 copy SROM bytes 44..63 and
               // 64..83, and byte 0 becomes the checksum of bytes 1..43. As a result bytes 0..43
               // sum to zero modulo 256.
               this.bl1InfoBuffer[1] = 1;
               System.arraycopy(this.sromBuffer, 44, this.bl1InfoBuffer, 4, 20);
               System.arraycopy(this.sromBuffer, 64, this.bl1InfoBuffer, 24, 20);
               byte[] bl1Info = new byte[43];
               System.arraycopy(this.bl1InfoBuffer, 1, bl1Info, 0, 43);
               this.bl1InfoBuffer[0] = checksum(bl1Info);
               Log.d(UsbDisplayDriver.class.getSimpleName(), "Update bootloader1-1 " + bootloader1.length);
               Log.d(UsbDisplayDriver.class.getSimpleName(), "bootloader1-1: " + String.format("", this.bl1Address1));
               result = this.sendSromBlock(sromAccess, this.bl1Address1, bootloader1, bootloader1.length);
               if (result > 0) {
                  this.fillSromUpdateInfo(8, "Firmware0", 0, 65536, firmware0.length, checksum(firmware0));
                  Log.d(UsbDisplayDriver.class.getSimpleName(), "Update firmware0 " + firmware0.length);
                  Log.d(UsbDisplayDriver.class.getSimpleName(), "firmware0: " + String.format("", this.fw0Address));
                  // Firmware images go through sendBulkBlocks, which splits them into writes of at
                  // most 4096 bytes at advancing addresses.
                  result = this.sendBulkBlocks(sromAccess, this.fw0Address, firmware0, firmware0.length);
                  if (result > 0) {
                     this.fillSromUpdateInfo(16, "Firmware1", 0, 819200, firmware1.length, checksum(firmware1));
                     int firmware1Limit = ByteReader.readInt(112, this.sromBuffer);
                     // An oversize Firmware1 aborts with -1 after Firmware0 has already been
                     // written and before any part of Firmware1 is sent.
                     if (firmware1.length > firmware1Limit) {
                        return -1;
                     }

                     Log.d(UsbDisplayDriver.class.getSimpleName(), "Update firmware1 " + firmware1.length);
                     Log.d(UsbDisplayDriver.class.getSimpleName(), "firmware1: " + String.format("", this.fw1Address));
                     result = this.sendBulkBlocks(sromAccess, this.fw1Address, firmware1, firmware1.length);
                     if (result > 0) {
                        Log.d(UsbDisplayDriver.class.getSimpleName(), "fillSromUpdateInfo");
                        // FW record built like the BL1 one, but from SROM bytes 104..123 and
                        // 124..143, with its checksum over bytes 1..43 in byte 0.
                        this.fwInfoBuffer[1] = 1;
                        System.arraycopy(this.sromBuffer, 104, this.fwInfoBuffer, 4, 20);
                        System.arraycopy(this.sromBuffer, 124, this.fwInfoBuffer, 24, 20);
                        byte[] fwInfo = new byte[43];
                        System.arraycopy(this.fwInfoBuffer, 1, fwInfo, 0, 43);
                        this.fwInfoBuffer[0] = checksum(fwInfo);
                        Log.d(UsbDisplayDriver.class.getSimpleName(), "Update SROM DEFAULT INFO");
                        Log.d(UsbDisplayDriver.class.getSimpleName(), ByteReader.toHexString(this.sromBuffer));
                        Log.d(UsbDisplayDriver.class.getSimpleName(), "DEFAULT INFO: " + String.format("", 69632));
                        // The SROM block goes back to the address it was read from at the start.
                        result = this.sendSromBlock(sromAccess, 69632, this.sromBuffer, this.sromBuffer.length);
                        if (result > 0) {
                           Log.d(UsbDisplayDriver.class.getSimpleName(), "Update SROM UPDATE INFO FW");
                           Log.d(UsbDisplayDriver.class.getSimpleName(), ByteReader.toHexString(this.fwInfoBuffer));
                           Log.d(UsbDisplayDriver.class.getSimpleName(), "UPDATE INFO FW: " + String.format("", 4096));
                           result = this.sendSromBlock(sromAccess, 4096, this.fwInfoBuffer, this.fwInfoBuffer.length);
                           if (result > 0) {
                              Log.d(UsbDisplayDriver.class.getSimpleName(), "Update SROM UPDATE INFO BL1");
                              Log.d(UsbDisplayDriver.class.getSimpleName(), ByteReader.toHexString(this.bl1InfoBuffer));
                              Log.d(UsbDisplayDriver.class.getSimpleName(), "UPDATE INFO BL1: " + String.format("", 0));
                              int finalResult = this.sendSromBlock(sromAccess, 0, this.bl1InfoBuffer, this.bl1InfoBuffer.length);
                              if (finalResult > 0) {
                                 Log.d(UsbDisplayDriver.class.getSimpleName(), "UpdateFWFull completed!");
                              }

                              return finalResult;
                           }
                        }
                     }
                  }
               }
            }
         }

         return result;
      }

      return length;
   }

   /**
    * Same single-packet scheme as updateBootloader, but with the main firmware image and the
    * firmware update command code. Returns 0 only after a positive transfer count; no reply is
    * read.
    */
   @Override
   public final int updateFirmwareOnly() {
      UsbTransfer connection = this.usbConnection;
      if (connection != null && connection.isOpen()) {
         byte[] image = FirmwareLoader.loadBinary(819200, "Firmware768/USBDisplay.bin");
         Log.d(UsbDisplayDriver.class.getSimpleName(), "UpdateFWOnly load binary: " + image.length);
         int packetSize = AlignUtil.align(image.length + 48);
         byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
         byte[] lengthBytes = ByteReader.toBytes(image.length, 4);
         byte[] header = new byte[]{6, 0, 0, 0, CommandCode.BULK_ACCESS_FIRMWARE_UPDATE.code.byteValue(), 0, 0, 0, 0};
         System.arraycopy(lengthBytes, 0, header, 5, lengthBytes.length);
         System.arraycopy(header, 0, packet, 16, 9);
         System.arraycopy(image, 0, packet, 48, image.length);
         int result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 3000);
         if (result > 0) {
            Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>>Transfer Done<<<<<<<: " + packet.length);
            return 0;
         }

         Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>>Transfer Failed<<<<<<<: ");
         MessageBus.post(32, result, AppConfig.serviceCallbacks);
         return -1;
      }

      return -1;
   }

   /**
    * Sums the bytes as signed values and returns the byte that brings the total to zero modulo
    * 256. Example: {1, 2, 3} sums to 6, and 256 - 6 = 250 is returned as (byte)-6. An empty array
    * gives (byte)256, which is 0.
    */
   public static byte checksum(byte[] data) {
      int sum = 0;

      for (byte value : data) {
         sum += value;
      }

      return (byte)(256 - (byte)sum);
   }

   public static void logMessage(String message) {
      Log.d(UsbDisplayDriver.class.getSimpleName(), message);
   }

   @Override
   public final ModeInfo getModeInfo() {
      return new ModeInfo(width, height, colorDepth, refreshRate);
   }

   /**
    * Resends the current mode with mode byte 3; applyResolution sends mode byte 0 with a new size
    * instead.
    */
   @Override
   public final ResultCode clearScreen() {
      this.sendVideoControl(CommandCode.CONTROL_VIDEO_CONTROL, refreshRate, width, height, (byte)3);
      return ResultCode.SMIDC_NO_ERROR;
   }

   @Override
   public final ResultCode applyResolution(Size size, Double rate) {
      // rate.intValue() truncates, so 59.94 is sent as 59.
      this.sendVideoControl(CommandCode.CONTROL_VIDEO_CONTROL, rate.intValue(), size.getWidth(), size.getHeight(), (byte)0);
      return ResultCode.SMIDC_NO_ERROR;
   }

   @Override
   public final ResultCode monitorControl(boolean on) {
      try {
         // An interrupt during the power commands is reported and yields null instead of a result
         // code.
         this.applyMonitorPower(on);
      } catch (InterruptedException e) {
         CrashReporter.report(e);
         return null;
      }

      return ResultCode.SMIDC_NO_ERROR;
   }

   @Override
   public final ResultCode requestFirmwareLog() {
      // The log command is sent first and the writer thread started after it. Any exception while
      // starting the writer replaces the send result with SMIDC_GET_FWLOG_ERROR.
      ResultCode result = this.sendFwLogCommand(FwLogCommand.SMIPTC_FWLOG_RUNNING_LOG_0);

      try {
         this.writeFwLogFiles();
         return result;
      } catch (Exception e) {
         return ResultCode.SMIDC_GET_FWLOG_ERROR;
      }
   }

   @Override
   public final ResultCode vportControl(boolean muted) {
      return null;
   }

   @Override
   public final ResultCode queryStatus() {
      return null;
   }

   @Override
   public final ObjectPair getDeviceCaps() {
      return null;
   }

   /**
    * JPEG frames go to every active output through sendImageFrame's fan-out; flags value 17
    * replaces rect with a full-screen rectangle of the current width and height. H.264 frames go
    * out as one packet with the stream at offset 512 and no per-output split. Any other format
    * returns SMIDC_ERROR_UNSUPPORTED.
    */
   @Override
   public final ResultCode sendFrame(ByteBuffer buffer, Rect rect, FrameFormat format, long frameIndex, byte flags, boolean keyFrame) {
      if (format == FrameFormat.SMIDC_JPEG) {
         if (flags == 17) {
            if (this.sendImageFrame(CommandCode.BULK_ACCESS_IMAGE_STREAM_DECODING_RENDER, new Rect(0, 0, width, height), (int) frameIndex, buffer.array(), Integer.MAX_VALUE, (byte)17) < 0) {
               return ResultCode.SMIDC_FRAME_STREAM_DECODING_RENDER_ERROR;
            }

            return ResultCode.SMIDC_NO_ERROR;
         }

         if (this.sendImageFrame(CommandCode.BULK_ACCESS_IMAGE_STREAM_DECODING_RENDER, rect, (int) frameIndex, buffer.array(), Integer.MAX_VALUE, flags) < 0) {
            return ResultCode.SMIDC_FRAME_STREAM_DECODING_RENDER_ERROR;
         }

         return ResultCode.SMIDC_NO_ERROR;
      }

      if (format == FrameFormat.SMIDC_H264) {
         int frame = (int) frameIndex;
         byte[] data = buffer.array();
         int result;
         synchronized(this) {
            UsbTransfer connection = this.usbConnection;
            if (connection != null && connection.isOpen()) {
               // The stream starts at offset 512, so the packet size comes from data.length + 512.
               int packetSize = AlignUtil.align(data.length + 512);
               byte[] sizeBytes = ByteReader.toBytes(packetSize, 4);
               byte[] frameBytes = ByteReader.toBytes(frame, 4);
               byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
               System.arraycopy("smifalconsta".getBytes(), 0, packet, 0, 12);
               System.arraycopy(sizeBytes, 0, packet, 12, sizeBytes.length);
               byte[] widthBytes = ByteReader.toBytes(width, 4);
               byte[] heightBytes = ByteReader.toBytes(height, 4);
               byte[] lengthBytes = ByteReader.toBytes(data.length, 4);
               byte[] pitchBytes = ByteReader.toBytes(width * 4, 4);
               System.arraycopy(data, 0, packet, 512, data.length);
               // The frame index goes to bytes 6..9 and the data length to 10..13 of this block.
               // Width, height and pitch keep only two bytes each, at 19, 21 and 24. Pitch is
               // width * 4, for example 7680 for a 1920-wide mode.
               byte[] header = {3, 0, 0, -96, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
               System.arraycopy(frameBytes, 0, header, 6, frameBytes.length);
               System.arraycopy(widthBytes, 0, header, 19, 2);
               System.arraycopy(heightBytes, 0, header, 21, 2);
               System.arraycopy(pitchBytes, 0, header, 24, 2);
               System.arraycopy(lengthBytes, 0, header, 10, lengthBytes.length);
               System.arraycopy(header, 0, packet, 16, 26);
               result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 3000);
               if (result > 0) {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>>Transfer Done<<<<<<<: " + packet.length);
               } else {
                  Log.d(UsbDisplayDriver.class.getSimpleName(), ">>>>>>>Transfer Failed<<<<<<<: ");
                  MessageBus.post(32, result, AppConfig.serviceCallbacks);
               }
            } else {
               result = -1;
            }
         }

         // Only a negative transfer result is mapped to the render error on this path.
         if (result < 0) {
            return ResultCode.SMIDC_FRAME_STREAM_DECODING_RENDER_ERROR;
         }

         return ResultCode.SMIDC_NO_ERROR;
      }

      return ResultCode.SMIDC_ERROR_UNSUPPORTED;
   }

   /**
    * Codec type 2 gets a fixed option set. JPEG quality is 98 when the bulk endpoint's max packet
    * size is 1024 and 90 otherwise.
    */
   @Override
   public final EncoderParams getEncoderParams(int codecType) {
      if (codecType == 2) {
         EncoderParams encoderParams = new EncoderParams(9);
         Hashtable params = encoderParams.options;
         params.put("jpeg-quality", this.inEndpoint.getMaxPacketSize() == 1024 ? 98 : 90);
         params.put("color-subsamp", 2);
         params.put("support-split-screen", 1);
         return encoderParams;
      }

      // Codec type 3 parameters are returned only when EntryMatchPredicate mode 1 accepts at least
      // one of supportedSizes. Some keys depend on the SDK level: max-bframes from Q,
      // allow-frame-drop and the QP limits from S, and the QP average from TIRAMISU.
      if (codecType == 3 && Arrays.stream(supportedSizes).anyMatch(new EntryMatchPredicate(1, this))) {
         EncoderParams encoderParams = new EncoderParams(9);
         Hashtable params = encoderParams.options;
         params.put("color-subsamp", 2);
         params.put("i-frame-interval", 0);
         params.put("bitrate", 64000000);
         params.put("rotation-degrees", 0);
         int sdkInt = Build.VERSION.SDK_INT;
         if (sdkInt >= Build.VERSION_CODES.Q) {
            params.put("max-bframes", 0);
         }

         if (sdkInt >= Build.VERSION_CODES.S) {
            params.put("allow-frame-drop", 1);
         }

         int modeWidth = width;
         // frame-rate is set only for 1920x1080 (30) and 1280x720 (60); a 1920x1200 mode gets no
         // frame-rate entry.
         if (modeWidth == 1920 && height == 1080) {
            params.put("frame-rate", 30);
         } else if (modeWidth == 1280 && height == 720) {
            params.put("frame-rate", 60);
         }

         if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            params.put("video-qp-average", 23);
         }

         if (sdkInt >= Build.VERSION_CODES.S) {
            params.put("video-qp-min", 18);
            params.put("video-qp-max", 28);
         }

         return encoderParams;
      }

      // Any other codec type, or type 3 with no accepted size, returns null.
      return null;
   }

   /**
    * Walks every endpoint and keeps the last one of each kind. If both a bulk IN and an interrupt
    * IN endpoint exist, whichever comes later sets outEndpoint and readType. Returns true only
    * when a bulk OUT endpoint (inEndpoint) and some IN endpoint (outEndpoint) were found.
    * interruptOutEndpoint is not required here, but openConnection and the interrupt writes use
    * it.
    */
   @Override
   public final boolean findEndpoints(UsbInterface usbInterface) {
      for(int i = 0; i < usbInterface.getEndpointCount(); ++i) {
         UsbEndpoint endpoint = usbInterface.getEndpoint(i);
         if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
               // The bulk endpoint with direction USB_DIR_OUT is stored in inEndpoint and is the
               // target of every bulkTransfer write in this class.
               this.inEndpoint = usbInterface.getEndpoint(i);
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
               this.outEndpoint = usbInterface.getEndpoint(i);
               this.readType = 2;
               Log.d(UsbDisplayDriver.class.getSimpleName(), "USBReadType: USBReadType_BULK");
            } else {
               MessageBus.post(130, "The requested USB direction isn't supported", AppConfig.serviceCallbacks);
            }
         } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
               this.readType = 3;
               this.outEndpoint = usbInterface.getEndpoint(i);
               Log.d(UsbDisplayDriver.class.getSimpleName(), "USBReadType: USBReadType_INTR");
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
               this.interruptOutEndpoint = usbInterface.getEndpoint(i);
            } else {
               MessageBus.post(130, "The requested USB direction isn't supported", AppConfig.serviceCallbacks);
            }
         }
      }

      return this.inEndpoint != null && this.outEndpoint != null;
   }

   /**
    * Runs under the inherited lock. startReceiveFwFeedback blocks until the receiver thread
    * signals, so the lock stays held until the receiver is running. The UsbRequest has to exist
    * before any writeRequest call in sendVideoControl or sendFwLogCommand.
    */
   @Override
   public final void openConnection() {
      synchronized(lock) {
         super.openConnection();
         UsbTransfer connection = this.usbConnection;
         if (connection != null) {
            this.request = connection.createRequest(this.interruptOutEndpoint);
            this.startReceiveFwFeedback();
         } else {
            Log.d(UsbDisplayDriver.class.getSimpleName(), "The USB device has been detached!");
         }
      }
   }

   /**
    * After the base reset, clears the per-session output and frame state. fwLogBlocks keeps its
    * entries; only its key counter restarts at 0.
    */
   @Override
   public final void reset() {
      super.reset();
      this.outputTypes[0] = 0;
      this.outputTypes[1] = 0;
      this.outputActive[0] = false;
      this.outputActive[1] = false;
      Arrays.fill(this.sequenceCounter, 1L);
      Arrays.fill(this.lastFrameNumber, 0L);
      this.fwLogBlockNumber = 0;
   }

   /**
    * Stores the submit time in the frame's ring slot. onFrameTransferred subtracts it from the
    * completion time in the same slot, so this call must happen before that frame completes.
    */
   @Override
   public final void recordSendTime(Integer frame, Integer source) {
      this.submitTimes[0][frame % 256] = SystemClock.elapsedRealtimeNanos();
   }

   /**
    * Reacts to a changed monitorStatus. It reconfigures the outputs and posts the resulting slot
    * state, then either finishes the first encoder setup or resizes the encoder. Everything after
    * the connected-count post is skipped while screenEncoder is null.
    */
   @Override
   public final void handlePortPnp() {
      int connected = countBits((byte)this.monitorStatus);
      if (connected > 0) {
         MessageBus.post(22, connected, AppConfig.serviceCallbacks);
      }

      if (this.screenEncoder != null) {
         monitorChanged = true;
         modeChanged = true;

         try {
            // algorithmMode flag 3 selects the single-slot setup; without it controlVwMonitorPnp
            // may drive two outputs.
            if (FormatUtil.hasFlag(algorithmMode, 3)) {
               this.applyMonitorOutputs((byte)this.monitorStatus);
            } else {
               this.controlVwMonitorPnp((byte)this.monitorStatus);
            }
         } catch (InterruptedException e) {
            CrashLogger.log(e);
            CrashReporter.report(e);
            return;
         }

         boolean[] active = this.outputActive;
         boolean firstActive = active[0];
         // Posts message 19 when both slots are active, 18 for slot 1 only, 17 for slot 0 only and
         // 16 for none.
         if (firstActive && active[1]) {
            MessageBus.post(19, "", AppConfig.serviceCallbacks);
         } else if (active[1]) {
            MessageBus.post(18, "", AppConfig.serviceCallbacks);
         } else if (firstActive) {
            MessageBus.post(17, "", AppConfig.serviceCallbacks);
         } else {
            MessageBus.post(16, "", AppConfig.serviceCallbacks);
         }

         if (this.monitorStatus != 0 && ready.get()) {
            MessageBus.post(22, "", AppConfig.serviceCallbacks);
         }

         if (!active[0] && !active[1]) {
            Log.d(UsbDisplayDriver.class.getSimpleName(), "MONITOR_STATUS_PLUG_OUT");
            monitorChanged = true;
            return;
         }

         // First configuration: the encoder gets the negotiated size, or 1920x1080 when width or
         // height is still 0. Then ready is set and threads waiting on it are woken, and delayed
         // tasks 0 and 1 run 500 ms later.
         if (!ready.get()) {
            synchronized(ready) {
               ScreenEncoder encoder = this.screenEncoder;
               if (encoder != null) {
                  Size size = new Size(width, height);
                  if (size.getWidth() != 0 && size.getHeight() != 0) {
                     encoder.videoSize = size;
                  } else {
                     encoder.videoSize = new Size(1920, 1080);
                  }

                  ready.set(true);
                  ready.notify();
                  handler.postDelayed(new DelayedTask(0), 500L);
                  handler.postDelayed(new DelayedTask(1), 500L);
               }
            }
            return;
         }

         // Later configurations resize the encoder only when the mode list reply set
         // resolutionChanged and algorithmMode has flag 2 or 3; without either flag the method
         // returns and leaves both change flags set. When the size did not change, both flags are
         // set to whether screenEncoder is now null.
         if (monitorChanged) {
            if (resolutionChanged) {
               if (!FormatUtil.hasFlag(algorithmMode, 2) && !FormatUtil.hasFlag(algorithmMode, 3)) {
                  return;
               }

               ScreenEncoder encoder = this.screenEncoder;
               if (encoder != null) {
                  try {
                     // If the encoder rejects the size with InvalidObjectException, the error is
                     // reported and the delayed tasks 2 and 3 are not scheduled.
                     encoder.resetResolution(width, height);
                  } catch (InvalidObjectException e) {
                     CrashReporter.report(e);
                     return;
                  }

                  handler.postDelayed(new DelayedTask(2), 500L);
                  handler.postDelayed(new DelayedTask(3), 500L);
               }
               return;
            }

            monitorChanged = Objects.isNull(this.screenEncoder);
            modeChanged = Objects.isNull(this.screenEncoder);
         }
      }
   }

   @Override
   public final void changeMaxResolution() {
   }

   /**
    * Waits up to five seconds for one permit. On timeout it only posts message 130 and returns
    * normally, and the caller continues as after a reply.
    */
   public final void waitForResponse() throws InterruptedException {
      if (!this.responseSignal.tryAcquire(5L, TimeUnit.SECONDS)) {
         MessageBus.post(130, "Can't get the response.", AppConfig.serviceCallbacks);
      }

   }

   /**
    * Single-slot setup. With one or two bits in outputs, all four output bits are first powered
    * off (action 1), then one output is configured in slot 0. With two bits, pickOutputBit chooses
    * which one: 0b0101 uses 4. No bits powers everything off and clears both slots; three bits
    * only logs, and four bits returns without any command.
    */
   public final void applyMonitorOutputs(byte outputs) throws InterruptedException {
      Log.d(UsbDisplayDriver.class.getSimpleName(), "");
      int outputCount = countBits(outputs);
      int[] types = this.outputTypes;
      boolean[] active = this.outputActive;
      if (outputCount != 0) {
         if (outputCount != 1) {
            if (outputCount != 2) {
               if (outputCount != 3) {
                  return;
               }

               Log.d(UsbDisplayDriver.class.getSimpleName(), "Not support three outputs yet!");
               return;
            }

            CommandCode monitorControl = CommandCode.CONTROL_MONITOR_CONTROL;
            this.sendControlCommand(monitorControl, (byte)1, (byte)1);
            this.sendControlCommand(monitorControl, (byte)1, (byte)2);
            this.sendControlCommand(monitorControl, (byte)1, (byte)4);
            this.sendControlCommand(monitorControl, (byte)1, (byte)8);
            // The order matters: the EDID query, then the mode list that sets width, height, rate
            // and depth, then CONTROL_SET_MODE, which sends those values.
            byte output = pickOutputBit(outputs);
            topology[0] = output;
            topology[1] = 0;
            edidMap.clear();
            this.sendControlCommand(CommandCode.QUERY_MONITOR_EDID, (byte)0, output);
            this.sendControlCommand(CommandCode.QUERY_SUPPORTED_MODE_LIST, (byte)0, output);
            this.sendControlCommand(CommandCode.CONTROL_SET_MODE, (byte)0, output);
            this.sendControlCommand(CommandCode.CONTROL_GRAPHIC_OFF, (byte)0, output);
            this.sendControlCommand(CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_OFF, (byte)0, output);
            this.sendControlCommand(CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_ON, (byte)0, output);
            // Power-on is sent only when the monitor was requested on and the app is ready;
            // otherwise applyMonitorPower sends it later.
            if (monitorOn && AppConfig.ready) {
               this.sendControlCommand(monitorControl, (byte)0, output);
            }

            active[0] = true;
            active[1] = false;
            types[0] = output;
            types[1] = 0;
            return;
         }

         edidMap.clear();
         this.sendControlCommand(CommandCode.QUERY_MONITOR_EDID, (byte)0, outputs);
         CommandCode monitorControl = CommandCode.CONTROL_MONITOR_CONTROL;
         this.sendControlCommand(monitorControl, (byte)1, (byte)1);
         this.sendControlCommand(monitorControl, (byte)1, (byte)2);
         this.sendControlCommand(monitorControl, (byte)1, (byte)4);
         this.sendControlCommand(monitorControl, (byte)1, (byte)8);
         topology[0] = outputs;
         topology[1] = 0;
         this.sendControlCommand(CommandCode.QUERY_SUPPORTED_MODE_LIST, (byte)0, outputs);
         this.sendControlCommand(CommandCode.CONTROL_SET_MODE, (byte)0, outputs);
         this.sendControlCommand(CommandCode.CONTROL_GRAPHIC_OFF, (byte)0, outputs);
         this.sendControlCommand(CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_OFF, (byte)0, outputs);
         this.sendControlCommand(CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_ON, (byte)0, outputs);
         if (monitorOn && AppConfig.ready) {
            this.sendControlCommand(monitorControl, (byte)0, outputs);
         }

         active[0] = true;
         active[1] = false;
         types[0] = outputs;
         types[1] = 0;
         return;
      }

      Arrays.fill(topology, 0);
      CommandCode monitorControl = CommandCode.CONTROL_MONITOR_CONTROL;
      this.sendControlCommand(monitorControl, (byte)1, (byte)1);
      this.sendControlCommand(monitorControl, (byte)1, (byte)2);
      this.sendControlCommand(monitorControl, (byte)1, (byte)4);
      this.sendControlCommand(monitorControl, (byte)1, (byte)8);
      Arrays.fill(active, false);
      Arrays.fill(types, 0);
   }

   /**
    * Two-slot setup. Two bits are split by priority; outputs 0b0110, for example, give first 4 and
    * second 2. An output already in a topology slot keeps that slot. Both mode lists are queried
    * with their collecting flag set so handleQueryResponse merges them. One CONTROL_SET_MODE then
    * covers both bits, and each output gets its graphic and overlay commands with its own source
    * flag.
    */
   public final void controlVwMonitorPnp(byte outputs) throws InterruptedException {
      Log.d(UsbDisplayDriver.class.getSimpleName(), "controlVWMonitorPNP");
      int outputCount = countBits(outputs);
      boolean[] active = this.outputActive;
      int[] types = this.outputTypes;
      if (outputCount != 0) {
         if (outputCount != 1) {
            if (outputCount != 2) {
               if (outputCount != 3) {
                  return;
               }

               Log.d(UsbDisplayDriver.class.getSimpleName(), "Not support three outputs yet!");
               return;
            }

            CommandCode monitorControl = CommandCode.CONTROL_MONITOR_CONTROL;
            this.sendControlCommand(monitorControl, (byte)1, (byte)1);
            this.sendControlCommand(monitorControl, (byte)1, (byte)2);
            this.sendControlCommand(monitorControl, (byte)1, (byte)4);
            this.sendControlCommand(monitorControl, (byte)1, (byte)8);
            byte firstOutput = pickOutputBit(outputs);
            byte secondOutput = pickOutputBit((byte)(outputs & ~firstOutput));
            edidMap.clear();
            CommandCode queryEdid = CommandCode.QUERY_MONITOR_EDID;
            this.sendControlCommand(queryEdid, (byte)0, firstOutput);
            this.sendControlCommand(queryEdid, (byte)0, secondOutput);
            if (firstOutput == 0 || secondOutput == 0) {
               Log.d(UsbDisplayDriver.class.getSimpleName(), "Found unsupported outputs!");
            }

            // Example: topology {1, 0} with outputs 0b0101 gives first 4 and second 1; no slot
            // holds 4 in the checked positions, so topology becomes {4, 1}. Starting from {0, 4}
            // instead, slot 1 already holds 4, so topology becomes {1, 4}.
            if (topology[0] == firstOutput) {
               topology[1] = secondOutput;
            } else if (topology[1] == firstOutput) {
               topology[0] = secondOutput;
            } else {
               topology[0] = firstOutput;
               topology[1] = secondOutput;
            }

            // Each flag must stay set until its reply has been parsed. On readType 3 this holds
            // because sendControlCommand waits on responseSignal before it returns.
            this.collectingFirstModes = true;
            CommandCode queryModes = CommandCode.QUERY_SUPPORTED_MODE_LIST;
            this.sendControlCommand(queryModes, (byte)0, firstOutput);
            this.collectingFirstModes = false;
            this.collectingSecondModes = true;
            this.sendControlCommand(queryModes, (byte)0, secondOutput);
            this.collectingSecondModes = false;
            this.sendControlCommand(CommandCode.CONTROL_SET_MODE, (byte)0, (byte)(firstOutput | secondOutput));
            CommandCode graphicOff = CommandCode.CONTROL_GRAPHIC_OFF;
            this.sendControlCommand(graphicOff, (byte)0, firstOutput);
            CommandCode overlayOff = CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_OFF;
            this.sendControlCommand(overlayOff, (byte)0, firstOutput);
            CommandCode overlayOn = CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_ON;
            this.sendControlCommand(overlayOn, (byte)0, firstOutput);
            this.sendControlCommand(graphicOff, (byte)0, secondOutput);
            this.sendControlCommand(overlayOff, (byte)0, secondOutput);
            this.sendControlCommand(overlayOn, (byte)0, secondOutput);
            if (monitorOn && AppConfig.ready) {
               this.sendControlCommand(monitorControl, (byte)0, firstOutput);
               this.sendControlCommand(monitorControl, (byte)0, secondOutput);
            }

            // The slot that holds firstOutput decides the order written to outputTypes, so
            // outputTypes matches topology.
            if (topology[0] == firstOutput) {
               active[0] = true;
               active[1] = true;
               types[0] = firstOutput;
               types[1] = secondOutput;
               return;
            }

            active[0] = true;
            active[1] = true;
            types[0] = secondOutput;
            types[1] = firstOutput;
            return;
         }

         edidMap.clear();
         this.sendControlCommand(CommandCode.QUERY_MONITOR_EDID, (byte)0, outputs);
         CommandCode monitorControl = CommandCode.CONTROL_MONITOR_CONTROL;
         this.sendControlCommand(monitorControl, (byte)1, (byte)1);
         this.sendControlCommand(monitorControl, (byte)1, (byte)2);
         this.sendControlCommand(monitorControl, (byte)1, (byte)4);
         this.sendControlCommand(monitorControl, (byte)1, (byte)8);
         // A single output already in slot 1 stays there and slot 0 is emptied; otherwise it takes
         // slot 0 and slot 1 is emptied.
         if (topology[1] == outputs) {
            topology[0] = 0;
         } else {
            topology[0] = outputs;
            topology[1] = 0;
         }

         this.sendControlCommand(CommandCode.QUERY_SUPPORTED_MODE_LIST, (byte)0, outputs);
         this.sendControlCommand(CommandCode.CONTROL_SET_MODE, (byte)0, outputs);
         this.sendControlCommand(CommandCode.CONTROL_GRAPHIC_OFF, (byte)0, outputs);
         this.sendControlCommand(CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_OFF, (byte)0, outputs);
         this.sendControlCommand(CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_ON, (byte)0, outputs);
         if (monitorOn && AppConfig.ready) {
            this.sendControlCommand(monitorControl, (byte)0, outputs);
         }

         if (topology[1] == outputs) {
            active[0] = false;
            active[1] = true;
            types[0] = 0;
            types[1] = outputs;
            return;
         }

         active[0] = true;
         active[1] = false;
         types[0] = outputs;
         types[1] = 0;
         return;
      }

      Arrays.fill(topology, 0);
      CommandCode monitorControl = CommandCode.CONTROL_MONITOR_CONTROL;
      this.sendControlCommand(monitorControl, (byte)1, (byte)1);
      this.sendControlCommand(monitorControl, (byte)1, (byte)2);
      this.sendControlCommand(monitorControl, (byte)1, (byte)4);
      this.sendControlCommand(monitorControl, (byte)1, (byte)8);
      Arrays.fill(active, false);
      Arrays.fill(types, 0);
   }

   /**
    * Turning on sets monitorOn and, only when AppConfig.ready, sends action 0 to each active
    * slot's output and posts 20. Turning off sends action 1 and posts 21. A request that matches
    * the current monitorOn state is ignored, and a missing device posts message 130.
    */
   public final void applyMonitorPower(boolean on) throws InterruptedException {
      UsbDevice device = this.usbDevice;
      int[] types = this.outputTypes;
      boolean[] active = this.outputActive;
      if (on) {
         if (device != null) {
            if (monitorOn) {
               Log.d(UsbDisplayDriver.class.getSimpleName(), "Won't process the monitorOn event");
               return;
            }

            monitorOn = true;
            if (AppConfig.ready) {
               if (active[0]) {
                  this.sendControlCommand(CommandCode.CONTROL_MONITOR_CONTROL, (byte)0, (byte)types[0]);
               }

               if (active[1]) {
                  this.sendControlCommand(CommandCode.CONTROL_MONITOR_CONTROL, (byte)0, (byte)types[1]);
               }

               MessageBus.post(20, "", AppConfig.serviceCallbacks);
            }
            return;
         }

         MessageBus.post(130, "USB Device isn't connected", AppConfig.serviceCallbacks);
         return;
      }

      if (device != null) {
         if (!monitorOn) {
            Log.d(UsbDisplayDriver.class.getSimpleName(), "Won't process the monitorOff event");
            return;
         }

         monitorOn = false;
         if (active[0]) {
            this.sendControlCommand(CommandCode.CONTROL_MONITOR_CONTROL, (byte)1, (byte)types[0]);
         }

         if (active[1]) {
            this.sendControlCommand(CommandCode.CONTROL_MONITOR_CONTROL, (byte)1, (byte)types[1]);
         }

         MessageBus.post(21, "", AppConfig.serviceCallbacks);
         return;
      }

      MessageBus.post(130, "USB Device isn't connected", AppConfig.serviceCallbacks);
   }

   /**
    * Priority order 4, 8, 1, 2: 0b1001 gives 8 and 0b0011 gives 1. Returns 0 when none of these
    * four bits is set.
    */
   public static byte pickOutputBit(byte outputs) {
      if ((outputs & 4) != 0) {
         return 4;
      }
      if ((outputs & 8) != 0) {
         return 8;
      }
      if ((outputs & 1) != 0) {
         return 1;
      }
      if ((outputs & 2) != 0) {
         return 2;
      }
      return 0;
   }

   /**
    * Clears the lowest set bit on each pass after widening the byte as unsigned, so a byte of -1
    * counts 8 bits.
    */
   public static int countBits(byte value) {
      int bits = Byte.toUnsignedInt(value);

      int count;
      for(count = 0; bits != 0; ++count) {
         bits &= bits - 1;
      }

      return count;
   }

   /**
    * Builds one command packet from the current width and height (two bytes each) and the
    * topology. It writes the packet to the bulk endpoint, then handles the reply according to
    * readType. Returns at once, sending nothing, when no connection is open.
    */
   public final void sendControlCommand(CommandCode command, byte action, byte output) throws InterruptedException {
      synchronized(this) {
         UsbTransfer connection = this.usbConnection;
         if (connection == null || !connection.isOpen()) {
            return;
         }

         CrashLogger.prepare();
         int packetSize = AlignUtil.align(48);
         byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
         byte[] widthBytes = ByteReader.toBytes(width, 2);
         byte[] heightBytes = ByteReader.toBytes(height, 2);
         int remaining = output;
         int bitCount = 0;
         while (remaining != 0) {
            remaining &= remaining - 1;
            bitCount++;
         }

         int sourceFlag;
         // Source flag per output: a single bit that sits in topology slot 1 gets 16, anything
         // else 0. With topology {4, 1}, output 1 gets 16 and output 4 gets 0. A single bit in
         // neither slot is logged and uses 0, and multi-bit targets such as the combined SET_MODE
         // value always use 0.
         if (bitCount < 2) {
            if (output == topology[1]) {
               sourceFlag = 16;
            } else {
               if (output != topology[0]) {
                  logMessage("Topological Table is empty!");
               }
               sourceFlag = 0;
            }
         } else {
            sourceFlag = 0;
         }

         // SET_MODE describes both slots from topology, not from the output argument. For slot 0
         // it writes the output bit, 2, width, height, depth and rate at 6..13, and for slot 1 the
         // same at 16..23. A -1 at 5 or 15 marks an empty slot.
         if (command == CommandCode.CONTROL_SET_MODE) {
            byte[] payload = {};
            int firstOutput = this.topology[0];
            if (firstOutput != 0) {
               payload[6] = (byte)firstOutput;
               payload[7] = 2;
               System.arraycopy(widthBytes, 0, payload, 8, widthBytes.length);
               System.arraycopy(heightBytes, 0, payload, 10, heightBytes.length);
               payload[12] = (byte)colorDepth;
               payload[13] = (byte)refreshRate;
            } else {
               payload[5] = -1;
            }

            int secondOutput = this.topology[1];
            if (secondOutput != 0) {
               payload[16] = (byte)secondOutput;
               payload[17] = 2;
               System.arraycopy(widthBytes, 0, payload, 18, widthBytes.length);
               System.arraycopy(heightBytes, 0, payload, 20, heightBytes.length);
               payload[22] = (byte)colorDepth;
               payload[23] = (byte)refreshRate;
            } else {
               payload[15] = -1;
            }

            System.arraycopy(payload, 0, packet, 16, 25);
            logMessage(ByteReader.toHexString(payload));
            logMessage("CONTROL_SET_MODE: " + width + "" + height + " -- " + refreshRate + " -- " + colorDepth);
         } else if (command == CommandCode.CONTROL_GRAPHIC_OFF) {
            byte[] payload = {};
            payload[3] = (byte)sourceFlag;
            System.arraycopy(payload, 0, packet, 16, 5);
         } else if (command == CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_OFF) {
            byte[] payload = {};
            payload[3] = (byte)sourceFlag;
            System.arraycopy(payload, 0, packet, 16, 5);
         } else if (command == CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_ON) {
            byte[] payload = {};
            payload[3] = (byte)sourceFlag;
            System.arraycopy(widthBytes, 0, payload, 6, widthBytes.length);
            System.arraycopy(heightBytes, 0, payload, 8, heightBytes.length);
            System.arraycopy(payload, 0, packet, 16, 10);
         } else if (command == CommandCode.CONTROL_MONITOR_CONTROL) {
            // For MONITOR_CONTROL the action byte is 0 to power on and 1 to power off, as
            // applyMonitorPower uses it.
            byte[] payload = {};
            payload[3] = (byte)sourceFlag;
            payload[5] = output;
            payload[6] = action;
            System.arraycopy(payload, 0, packet, 16, 7);
         } else if (command == CommandCode.QUERY_SUPPORTED_MODE_LIST) {
            byte[] payload = {};
            payload[5] = output;
            System.arraycopy(payload, 0, packet, 16, 7);
         } else if (command == CommandCode.QUERY_MONITOR_EDID) {
            byte[] payload = {};
            payload[5] = output;
            System.arraycopy(payload, 0, packet, 16, 6);
         }

         // A failed write posts message 32, but the reply handling below still runs.
         int result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 3000);
         if (result < 0) {
            MessageBus.post(32, result, AppConfig.serviceCallbacks);
         }

         int readType = this.readType;
         // readType 2 reads a reply only for the mode list. When the marker matches, the command
         // matches and the status is zero, the modes from offset 48 go to parseEdid. The result is
         // then clamped to getPreferredResolution with 60 Hz (30 from width 3840) and depth 32.
         if (readType == 2) {
            if (command == CommandCode.QUERY_SUPPORTED_MODE_LIST) {
               int maxPacketSize = this.outEndpoint.getMaxPacketSize();
               byte[] response = ByteBuffer.allocate(maxPacketSize).array();
               int received = this.usbConnection.bulkTransfer(this.outEndpoint, response, maxPacketSize, 3000);
               if (received > 0) {
                  logMessage(ByteReader.toHexString(response));
                  byte[] flag = new byte[12];
                  System.arraycopy(response, 0, flag, 0, 12);
                  if (Arrays.equals(flag, "smifalconsta".getBytes())) {
                     CommandCode responseCommand = CommandCode.fromByte(response[16]);
                     byte status = response[17];
                     if (responseCommand == command) {
                        if (status == 0) {
                           byte[] modes = new byte[response.length];
                           System.arraycopy(response, 48, modes, 0, response.length - 48);
                           this.parseEdid(modes);
                        } else {
                           MessageBus.post(33, new ErrorDetail(responseCommand, (int) status), AppConfig.serviceCallbacks);
                        }
                     } else {
                        MessageBus.post(34, new ErrorDetail(responseCommand, command), AppConfig.serviceCallbacks);
                     }
                  } else {
                     MessageBus.post(35, command, AppConfig.serviceCallbacks);
                  }
               } else {
                  MessageBus.post(32, received, AppConfig.serviceCallbacks);
               }

               if (width > this.getPreferredResolution().getWidth() || height > this.getPreferredResolution().getHeight()) {
                  width = this.getPreferredResolution().getWidth();
                  height = this.getPreferredResolution().getHeight();
                  refreshRate = width >= 3840 ? 30 : 60;
                  colorDepth = 32;
               }
            }
         } else if (readType == 3 && (command == CommandCode.QUERY_SUPPORTED_MODE_LIST || command == CommandCode.QUERY_MONITOR_EDID || command == CommandCode.CONTROL_SET_MODE
               || command == CommandCode.CONTROL_GRAPHIC_OFF || command == CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_OFF
               || command == CommandCode.CONTROL_OVERLAY_FOR_GRAPHIC_ON || command == CommandCode.CONTROL_MONITOR_CONTROL)) {
            // readType 3 blocks until the reply handler releases responseSignal; that wait keeps
            // the collecting flags and edidMap in step with these calls.
            this.waitForResponse();
         }
      }
   }

   /**
    * Video control and video rect go out by bulk transfer. VIDEO_RENDER_ON goes through the
    * interrupt UsbRequest, and only when the packet is shorter than that endpoint's max packet
    * size. Write errors on the interrupt path become RuntimeException. No reply is read.
    */
   public final void sendVideoControl(CommandCode command, int rate, int modeWidth, int modeHeight, byte mode) {
      synchronized(this) {
         UsbTransfer connection = this.usbConnection;
         if (connection == null || !connection.isOpen()) {
            return;
         }

         CrashLogger.prepare();
         int packetSize = AlignUtil.align(48);
         byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
         byte[] widthBytes = ByteReader.toBytes(modeWidth, 2);
         byte[] heightBytes = ByteReader.toBytes(modeHeight, 2);
         byte[] rateBytes = ByteReader.toBytes(rate, 2);
         if (command == CommandCode.CONTROL_VIDEO_CONTROL) {
            byte[] payload = {};
            System.arraycopy(rateBytes, 0, payload, 6, rateBytes.length);
            System.arraycopy(widthBytes, 0, payload, 8, widthBytes.length);
            System.arraycopy(heightBytes, 0, payload, 10, heightBytes.length);
            System.arraycopy(payload, 0, packet, 16, 13);
         } else if (command == CommandCode.CONTROL_SET_VIDEO_RECT) {
            byte[] payload = {53, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            System.arraycopy(widthBytes, 0, payload, 6, widthBytes.length);
            System.arraycopy(heightBytes, 0, payload, 8, heightBytes.length);
            System.arraycopy(payload, 0, packet, 16, 10);
         } else if (command == CommandCode.CONTROL_VIDEO_RENDER_ON) {
            System.arraycopy(new byte[]{}, 0, packet, 16, 2);
         }

         if (command == CommandCode.CONTROL_VIDEO_RENDER_ON) {
            int maxPacketSize = this.interruptOutEndpoint.getMaxPacketSize();
            if (packet.length < maxPacketSize) {
               try {
                  this.usbConnection.writeRequest(this.request, ByteBuffer.wrap(packet));
               } catch (IOException | TimeoutException e) {
                  throw new RuntimeException(e);
               }

               logMessage("Get RequestWait");
            }
         } else {
            int result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 3000);
            if (result < 0) {
               MessageBus.post(32, result, AppConfig.serviceCallbacks);
            }
         }
      }
   }

   /**
    * Sends a single device command. With readType 2 the reply is read inline: QUERY_VERSION parses
    * a firmware or layout version, and every other command except CONTROL_ZERO_FRAME_INDEX has its
    * marker, command and status checked. With readType 3 only QUERY_HARDWARE_CAPABILITIES and
    * QUERY_VERSION wait for the reply, and an interrupt while waiting becomes RuntimeException.
    */
   public final void sendSimpleControl(CommandCode command, int value) {
      synchronized(this) {
         UsbTransfer connection = this.usbConnection;
         if (connection == null || !connection.isOpen()) {
            return;
         }

         int packetSize = AlignUtil.align(48);
         byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
         if (command == CommandCode.CONTROL_SET_DEVICE_POWER_STATUS) {
            System.arraycopy(new byte[]{}, 0, packet, 16, 6);
         } else if (command == CommandCode.CONTROL_ZERO_FRAME_INDEX) {
            System.arraycopy(new byte[]{}, 0, packet, 16, 6);
         } else if (command == CommandCode.QUERY_VERSION) {
            byte[] payload = {};
            payload[5] = (byte)value;
            System.arraycopy(payload, 0, packet, 16, 28);
         } else if (command == CommandCode.CONTROL_SET_AUDIO_VOLUME_MAXIMUM) {
            System.arraycopy(new byte[]{}, 0, packet, 16, 6);
         } else if (command == CommandCode.CONTROL_HEARTBEAT) {
            System.arraycopy(new byte[]{}, 0, packet, 16, 6);
         } else if (command == CommandCode.CONTROL_HEARTBEAT_EX) {
            // The interval value is truncated to a byte and written into two consecutive bytes of
            // the block.
            byte interval = (byte)value;
            System.arraycopy(new byte[]{6, 0, 0, 0, -41, 3, interval, interval}, 0, packet, 16, 8);
         } else if (command == CommandCode.NOTIFICATION_CLIENT_HEARTBEAT) {
            System.arraycopy(new byte[]{}, 0, packet, 16, 6);
         } else if (command == CommandCode.CONTROL_SET_USB_SPEED) {
            System.arraycopy(new byte[]{}, 0, packet, 16, 6);
         } else if (command == CommandCode.QUERY_HARDWARE_CAPABILITIES) {
            System.arraycopy(new byte[]{}, 0, packet, 16, 5);
         }

         int result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 3000);
         if (result < 0) {
            MessageBus.post(32, result, AppConfig.serviceCallbacks);
         }

         int readType = this.readType;
         if (readType == 2) {
            if (command == CommandCode.QUERY_VERSION) {
               byte[] response = new byte[48];
               int received = this.usbConnection.bulkTransfer(this.outEndpoint, response, 48, 3000);
               if (received < 0) {
                  MessageBus.post(32, received, AppConfig.serviceCallbacks);
               }

               logMessage("QUERY_VERSION: " + ByteReader.toHexString(response));
               byte[] flag = new byte[12];
               System.arraycopy(response, 0, flag, 0, 12);
               if (Arrays.equals(flag, "smifalconsta".getBytes())) {
                  CommandCode responseCommand = CommandCode.fromByte(response[16]);
                  byte infoCode = response[17];
                  FwInfoType infoType = FwInfoType.codeMap.get(Byte.toUnsignedInt(infoCode));
                  if (responseCommand == command) {
                     if (infoType == FwInfoType.SMIPTC_FirmwareVersion) {
                        // This path takes a fixed 17-byte version from offset 19, unlike the
                        // zero-terminated scan in handleQueryResponse.
                        byte[] versionBytes = new byte[17];
                        byte[] buildBytes = new byte[4];
                        System.arraycopy(response, 19, versionBytes, 0, 17);
                        System.arraycopy(response, 27, buildBytes, 0, 4);
                        readFirmwareVersion = new String(versionBytes);
                        Integer.parseInt(new String(buildBytes));
                        logMessage("GET_firmwareVer: " + readFirmwareVersion);
                        if (readFirmwareVersion.equals("")) {
                           fwUpdateNeeded = false;
                        } else {
                           logMessage("latest_firmwareVer: v 00.04.5700.0100");
                           fwUpdateNeeded = true;
                        }
                     } else if (infoType == FwInfoType.SMIPTC_LayoutVersion) {
                        byte[] layoutBytes = new byte[4];
                        System.arraycopy(response, 19, layoutBytes, 0, 4);
                        logMessage("GET_LayoutVersion: " + ByteReader.toHexString(layoutBytes));
                        if (ByteReader.readInt(0, layoutBytes) < 131078) {
                           layoutChanged = true;
                        } else {
                           layoutChanged = false;
                        }
                     }
                  } else {
                     MessageBus.post(34, new ErrorDetail(responseCommand, command), AppConfig.serviceCallbacks);
                  }
               } else {
                  MessageBus.post(35, command, AppConfig.serviceCallbacks);
               }
            } else if (command != CommandCode.CONTROL_ZERO_FRAME_INDEX) {
               byte[] response = new byte[48];
               int received = this.usbConnection.bulkTransfer(this.outEndpoint, response, 48, 3000);
               if (received < 0) {
                  MessageBus.post(32, received, AppConfig.serviceCallbacks);
               }

               byte[] flag = new byte[12];
               System.arraycopy(response, 0, flag, 0, 12);
               if (Arrays.equals(flag, "smifalconsta".getBytes())) {
                  CommandCode responseCommand = CommandCode.fromByte(response[16]);
                  byte status = response[17];
                  if (responseCommand == command) {
                     if (status != 0) {
                        MessageBus.post(33, new ErrorDetail(responseCommand, (int) status), AppConfig.serviceCallbacks);
                     }
                  } else {
                     MessageBus.post(34, new ErrorDetail(responseCommand, command), AppConfig.serviceCallbacks);
                  }
               } else {
                  MessageBus.post(35, command, AppConfig.serviceCallbacks);
               }
            }
         } else if (readType == 3 && (command == CommandCode.QUERY_HARDWARE_CAPABILITIES || command == CommandCode.QUERY_VERSION)) {
            try {
               this.waitForResponse();
            } catch (InterruptedException e) {
               CrashLogger.log(e);
               throw new RuntimeException(e);
            }
         }
      }
   }

   /**
    * Patches sromBuffer fields for one image. Bootloader0 writes offset, capacity and length at 8,
    * 12 and 16 and the checksum at 20. Bootloader1 uses 32/36/40 for target 1 or 52/56/60 for
    * target 2, and Firmware0 uses 92/96/100. Firmware1 writes only its length at 116 and its
    * checksum at 120. The offset argument is used only for Bootloader0, and an unknown section
    * changes nothing.
    */
   public final void fillSromUpdateInfo(int target, String section, int offset, int capacity, int length, byte checksum) {
      byte[] offsetBytes = ByteReader.toBytes(offset, 4);
      byte[] capacityBytes = ByteReader.toBytes(capacity, 4);
      byte[] lengthBytes = ByteReader.toBytes(length, 4);
      Log.d(UsbDisplayDriver.class.getSimpleName(), "fillSromUpdateInfo: " + section);
      int sectionIndex = -1;
      switch(section) {
         case "Bootloader0":
            sectionIndex = 0;
            break;
         case "Bootloader1":
            sectionIndex = 1;
            break;
         case "Firmware0":
            sectionIndex = 2;
            break;
         case "Firmware1":
            sectionIndex = 3;
            break;
         default:
            break;
      }

      byte[] srom = this.sromBuffer;
      switch(sectionIndex) {
         case 0:
            System.arraycopy(offsetBytes, 0, srom, 8, 4);
            System.arraycopy(capacityBytes, 0, srom, 12, 4);
            System.arraycopy(lengthBytes, 0, srom, 16, 4);
            srom[20] = checksum;
            break;
         case 1:
            if (target == 1) {
               System.arraycopy(capacityBytes, 0, srom, 32, 4);
               System.arraycopy(lengthBytes, 0, srom, 36, 4);
               srom[40] = checksum;
            } else if (target == 2) {
               System.arraycopy(capacityBytes, 0, srom, 52, 4);
               System.arraycopy(lengthBytes, 0, srom, 56, 4);
               srom[60] = checksum;
            }
            break;
         case 2:
            System.arraycopy(capacityBytes, 0, srom, 92, 4);
            System.arraycopy(lengthBytes, 0, srom, 96, 4);
            srom[100] = checksum;
            break;
         case 3:
            System.arraycopy(lengthBytes, 0, srom, 116, 4);
            srom[120] = checksum;
            break;
         default:
            break;
      }

   }

   /**
    * Writes one SROM block in a single packet: the address goes in bytes 6..9 and the length in
    * 10..13 of the block at 16, and the data starts at offset 48. Only BULK_ACCESS_SROM_ACCESS is
    * accepted. On success it returns a positive count: the reply length for readType 2, after
    * checking the marker and byte 30 == 1, otherwise the write count.
    */
   public final int sendSromBlock(CommandCode command, int address, byte[] data, int length) throws InterruptedException {
      synchronized(this) {
         UsbTransfer connection = this.usbConnection;
         if (connection != null && connection.isOpen()) {
            CommandCode sromAccess = CommandCode.BULK_ACCESS_SROM_ACCESS;
            if (command == sromAccess) {
               int packetSize = AlignUtil.align(length + 48);
               byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
               byte[] header = {};
               byte[] sizeBytes = ByteReader.toBytes(packetSize, 4);
               byte[] addressBytes = ByteReader.toBytes(address, 4);
               byte[] lengthBytes = ByteReader.toBytes(length, 4);
               System.arraycopy("smifalconsta".getBytes(), 0, packet, 0, 12);
               System.arraycopy(sizeBytes, 0, packet, 12, sizeBytes.length);
               System.arraycopy(addressBytes, 0, header, 6, addressBytes.length);
               System.arraycopy(lengthBytes, 0, header, 10, lengthBytes.length);
               System.arraycopy(header, 0, packet, 16, 15);
               System.arraycopy(data, 0, packet, 48, length);
               int result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 3000);
               if (result > 0) {
                  int readType = this.readType;
                  if (readType == 2) {
                     byte[] response = new byte[48];
                     result = this.usbConnection.bulkTransfer(this.outEndpoint, response, 48, 3000);
                     if (result < 0) {
                        MessageBus.post(32, result, AppConfig.serviceCallbacks);
                     }

                     byte[] flag = new byte[12];
                     System.arraycopy(response, 0, flag, 0, 12);
                     if (!Arrays.equals(flag, "smifalconsta".getBytes())) {
                        logMessage(">>>>>>>FalconStaFlag error<<<<<<<: ");
                        MessageBus.post(35, command, AppConfig.serviceCallbacks);
                        return -1;
                     }

                     byte operateResult = response[30];
                     if (operateResult != 1) {
                        logMessage(">>>>>>>ucOperateResult Failed<<<<<<<: ");
                        MessageBus.post(33, new ErrorDetail(sromAccess, operateResult), AppConfig.serviceCallbacks);
                        return -1;
                     }
                  } else if (readType == 3) {
                     this.waitForResponse();
                  }

                  return result;
               }

               logMessage(">>>>>>>Transfer Failed<<<<<<<: ");
               MessageBus.post(32, result, AppConfig.serviceCallbacks);
               return -1;
            }

            logMessage(">>>>>>>data type error<<<<<<<: ");
            return -1;
         }

         return -1;
      }
   }

   /**
    * Same packet layout as sendSromBlock, sent in pieces. For example, 10000 bytes at address A go
    * out as 4096 at A, 4096 at A+4096 and 1808 at A+8192, each confirmed before the next is sent.
    * A failed piece returns -1 and stops the loop. A zero length sends nothing and returns 0,
    * which updateFirmwareFull treats as a failure.
    */
   public final int sendBulkBlocks(CommandCode command, int address, byte[] data, int length) throws InterruptedException {
      synchronized(this) {
         UsbTransfer connection = this.usbConnection;
         if (connection != null && connection.isOpen()) {
            CommandCode sromAccess = CommandCode.BULK_ACCESS_SROM_ACCESS;
            if (command == sromAccess) {
               byte[] header = {};
               int offset = 0;
               int result = 0;
               // Sends the data in chunks of at most 4096 bytes.
               while (length > 0) {
                  int chunk = Math.min(length, 4096);
                  int packetSize = AlignUtil.align(chunk + 48);
                  byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
                  byte[] sizeBytes = ByteReader.toBytes(packetSize, 4);
                  byte[] addressBytes = ByteReader.toBytes(address, 4);
                  byte[] chunkBytes = ByteReader.toBytes(chunk, 4);
                  System.arraycopy("smifalconsta".getBytes(), 0, packet, 0, 12);
                  System.arraycopy(sizeBytes, 0, packet, 12, sizeBytes.length);
                  System.arraycopy(addressBytes, 0, header, 6, addressBytes.length);
                  System.arraycopy(chunkBytes, 0, header, 10, chunkBytes.length);
                  System.arraycopy(header, 0, packet, 16, 15);
                  System.arraycopy(data, offset, packet, 48, chunk);
                  // Offset, remaining length and address advance before the transfer; the packet
                  // for this piece is already built, so it is unaffected.
                  offset += chunk;
                  length -= chunk;
                  address += chunk;
                  result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 3000);
                  if (result < 0) {
                     MessageBus.post(32, result, AppConfig.serviceCallbacks);
                  }

                  if (result <= 0) {
                     logMessage(">>>>>>>Transfer Failed<<<<<<<: ");
                     return -1;
                  }

                  int readType = this.readType;
                  if (readType == 2) {
                     byte[] response = new byte[48];
                     result = this.usbConnection.bulkTransfer(this.outEndpoint, response, 48, 3000);
                     if (result < 0) {
                        MessageBus.post(32, result, AppConfig.serviceCallbacks);
                     }

                     byte[] flag = new byte[12];
                     System.arraycopy(response, 0, flag, 0, 12);
                     if (!Arrays.equals(flag, "smifalconsta".getBytes())) {
                        logMessage(">>>>>>>FalconStaFlag error<<<<<<<: ");
                        MessageBus.post(35, command, AppConfig.serviceCallbacks);
                        return -1;
                     }

                     byte operateResult = response[30];
                     if (operateResult != 1) {
                        logMessage(">>>>>>>ucOperateResult Failed<<<<<<<: ");
                        MessageBus.post(33, new ErrorDetail(CommandCode.BULK_ACCESS_SROM_ACCESS, operateResult), AppConfig.serviceCallbacks);
                        return -1;
                     }
                  } else if (readType == 3) {
                     this.waitForResponse();
                  }
               }

               return result;
            }

            logMessage(">>>>>>>data type error<<<<<<<: ");
            return -1;
         }

         return -1;
      }
   }

   /**
    * sourceId Integer.MAX_VALUE fans out to source 0, then source 1, each only if its slot is
    * active. Source 1 is skipped when source 0 returned a negative value, and with no active slot
    * the result is 0. Any other sourceId indexes sourceIdCodes, so only 0 and 1 can be used.
    */
   public final int sendImageFrame(CommandCode command, Rect rect, int frameIndex, byte[] data, int sourceId, byte flags) {
      int result = 0;
      if (sourceId == Integer.MAX_VALUE) {
         if (this.outputActive[0]) {
            result = this.sendImageFrame(command, rect, frameIndex, data, 0, flags);
         }

         if (this.outputActive[1] && result >= 0) {
            return this.sendImageFrame(command, rect, frameIndex, data, 1, flags);
         }

         return result;
      }

      synchronized(this) {
         UsbTransfer connection = this.usbConnection;
         if (connection != null && connection.isOpen()) {
            if (command == CommandCode.BULK_ACCESS_IMAGE_STREAM_DECODING_RENDER) {
               int packetSize = AlignUtil.align(data.length + 48);
               byte[] sizeBytes = ByteReader.toBytes(packetSize, 4);
               byte[] frameBytes = ByteReader.toBytes(frameIndex, 4);
               byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
               System.arraycopy("smifalconsta".getBytes(), 0, packet, 0, 12);
               System.arraycopy(sizeBytes, 0, packet, 12, sizeBytes.length);
               byte[] widthBytes = ByteReader.toBytes(rect.width(), 4);
               byte[] heightBytes = ByteReader.toBytes(rect.height(), 4);
               byte[] lengthBytes = ByteReader.toBytes(data.length, 4);
               // Pitch uses the driver's current width, not the rect's width; width 1920 gives
               // 7680 even for a smaller rectangle.
               byte[] pitchBytes = ByteReader.toBytes(width * 4, 4);
               byte[] leftBytes = ByteReader.toBytes(rect.left, 4);
               byte[] topBytes = ByteReader.toBytes(rect.top, 4);
               System.arraycopy(data, 0, packet, 48, data.length);
               byte[] header = {};
               System.arraycopy(frameBytes, 0, header, 6, frameBytes.length);
               System.arraycopy(leftBytes, 0, header, 11, 2);
               System.arraycopy(topBytes, 0, header, 13, 2);
               System.arraycopy(widthBytes, 0, header, 15, 2);
               System.arraycopy(heightBytes, 0, header, 17, 2);
               System.arraycopy(pitchBytes, 0, header, 20, 2);
               System.arraycopy(lengthBytes, 0, header, 22, lengthBytes.length);
               header[26] = flags;
               header[3] = sourceIdCodes[sourceId];
               System.arraycopy(header, 0, packet, 16, 27);
               // Frames use a 1000 ms timeout, shorter than the 3000 ms used for commands.
               result = this.usbConnection.bulkTransfer(this.inEndpoint, packet, packet.length, 1000);
               if (result <= 0) {
                  logMessage(">>>>>>>SourceId_" + sourceId + " Transfer [" + frameIndex + "] Failed<<<<<<<: ");
                  MessageBus.post(32, result, AppConfig.serviceCallbacks);
                  return result;
               }

               logMessage(">>>>>>>SourceId_" + sourceId + " Transfer [" + frameIndex + "] Done<<<<<<<: " + packet.length);
            }

            return result;
         }

         return -1;
      }
   }

   /**
    * Synchronizes on jobLock rather than on this. The 3-byte block at 16 carries the FwLogCommand
    * code at byte 2. It is written through the interrupt request only when the packet is shorter
    * than that endpoint's max packet size.
    */
   public final ResultCode sendFwLogCommand(FwLogCommand command) {
      synchronized(this.jobLock) {
         UsbTransfer connection = this.usbConnection;
         if (connection == null || !connection.isOpen()) {
            return ResultCode.SMIDC_ERROR;
         }

         CrashLogger.prepare();
         int packetSize = AlignUtil.align(48);
         byte[] packet = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN).put("smifalconsta".getBytes(StandardCharsets.ISO_8859_1)).putInt(packetSize).array();
         System.arraycopy(new byte[]{10, 1, command.code.byteValue()}, 0, packet, 16, 3);
         int maxPacketSize = this.interruptOutEndpoint.getMaxPacketSize();
         if (packet.length < maxPacketSize) {
            try {
               this.usbConnection.writeRequest(this.request, ByteBuffer.wrap(packet));
            } catch (IOException | TimeoutException e) {
               return ResultCode.SMIDC_ERROR;
            }
         }
      }

      return ResultCode.SMIDC_NO_ERROR;
   }

   /**
    * Creates the FWlog_768 folder under the external cache directory and opens fw_0.txt and
    * fw_1.txt there. It hands both streams, their channels and the shared holders to a FwLogWriter
    * thread. A FileNotFoundException from either file propagates to requestFirmwareLog; an
    * IOException while creating the folder is reported and the method returns.
    */
   public final void writeFwLogFiles() throws FileNotFoundException {
      StringBuilder builder = new StringBuilder().append(ApplicationContextProvider.instance.getContext().getExternalCacheDir().getAbsolutePath());
      String separator = File.separator;
      String logDir = FormatUtil.appendAndBuild(builder, separator, "FWlog_768");
      AtomicReference state = new AtomicReference();
      AtomicReference currentBuffer = new AtomicReference();
      AtomicReference currentChannel = new AtomicReference();
      File dir = new File(logDir);

      try {
         // Tries mkdir, then createNewFile, and throws AssertionError only if the path does not
         // exist and both attempts fail.
         if (!dir.exists() && !dir.mkdir() && !dir.createNewFile()) {
            throw new AssertionError("Can't create " + dir.getAbsolutePath());
         }
      } catch (IOException e) {
         CrashReporter.report(e);
         return;
      }

      String firstPath = logDir + separator + "fw_0.txt";
      String secondPath = logDir + separator + "fw_1.txt";
      FileOutputStream firstStream = new FileOutputStream(firstPath);
      FileOutputStream secondStream = new FileOutputStream(secondPath);
      FileChannel firstChannel = firstStream.getChannel();
      FileChannel secondChannel = secondStream.getChannel();
      Integer[] index = new Integer[]{0};
      byte[] separatorBytes = "".getBytes(StandardCharsets.UTF_8);
      new Thread(new FwLogWriter(this, state, currentBuffer, currentChannel, index, firstChannel, separatorBytes, firstStream, secondChannel, secondStream, logDir)).start();
   }
}
