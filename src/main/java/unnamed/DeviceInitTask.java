/*
 * Runs one adapter job on whichever thread executes it, chosen by the mode given to the
 * constructor: 0 calls handlePortPnp, 1 loops heartbeats until the device detaches, 2 runs
 * updateFirmware, and any other value runs the full bring-up. The bring-up is a chain of
 * request/reply queries. Each query is sent with sendCommand while commandLock is held, and its
 * reply is taken from responseQueue under the same code before the lock is released. The results
 * are written to adapter fields such as dockType, firmwareVersion, bl1Version and the upgrade
 * flags. Later steps read those fields to decide whether to configure the device and start the
 * reader thread.
 */
package unnamed;

import android.os.Build;
import android.os.SystemClock;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class DeviceInitTask implements Runnable
{
    /**
     * Selects the job run() performs: 0, 1 and 2 pick the fixed jobs, and every other value,
     * including negative ones, runs the bring-up sequence.
     */
    public final int mode;
    /**
     * Adapter that every job acts on; its fields are read and written from the thread running this
     * task.
     */
    public final SmiUsbAdapter device;


    public DeviceInitTask(SmiUsbAdapter device, int mode)
    {
        this.mode = mode;
        this.device = device;
    }

    @Override
    public final void run()
    {
        switch(this.mode)
        {
            case 0:
                device.handlePortPnp();
                return;
            case 1:
                SmiUsbAdapter heartbeatTarget = this.device;

                // Polls once per second until usbDevice is cleared. Heartbeats go out only while
                // heartbeatAlive is set, but the loop keeps sleeping while it is false, so the
                // thread ends only when the device is gone.
                for(; heartbeatTarget.usbDevice != null; SystemClock.sleep(1000L))
                {
                    if(heartbeatTarget.heartbeatAlive)
                    {
                        heartbeatTarget.controlHeartbeat(2);
                    }
                }
                return;
            case 2:
                // Without a device the update is not attempted, and dialog 130 is shown instead.
                if(this.device.usbDevice == null)
                {
                    MessageBus.post(130, "USB Device isn't connected", AppConfig.serviceCallbacks);
                    return;
                }

                try
                {
                    this.device.updateFirmware();
                }
                catch(InterruptedException e)
                {
                    // An interrupt during the update is logged locally and reported, and then the
                    // task ends normally.
                    CrashLogger.log(e);
                    CrashReporter.report(e);
                }

                return;
            default:
                SmiUsbAdapter adapter = this.device;
                // With no device attached the whole bring-up is skipped and nothing is reset.
                if(adapter.usbDevice != null)
                {
                    adapter.active = false;
                    SmiUsbAdapter.log("MANUFACTURER --- name : " + Build.MANUFACTURER + " Android API Level: " + Build.VERSION.SDK_INT);
                    SmiUsbAdapter.log("MODEL : " + Build.MODEL);
                    SmiUsbAdapter.log("SMIDC_CONTROL_SET_DEVICE_POWER_STATUS");
                    // Only a power-status timeout stops the sequence here; any other result falls
                    // through to the queries. A timeout returns without calling resetDevice.
                    if(adapter.setPowerStatus() != ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT)
                    {
                        SmiUsbAdapter.log("SMIDC_QUERY_BOARD_TYPE");
                        // Every reply below must match this query data class as well as the
                        // command it answers.
                        DataClass dataClass = DataClass.SMIDC_DATA_CLASS_QUERY;
                        // commandLock is held across both the send and the poll, so each query's
                        // request and the wait for its reply form one locked step.
                        synchronized(adapter.commandLock)
                        {
                            ControlCommand boardCommand = ControlCommand.SMIDC_QUERY_BOARD_TYPE;
                            // A failed send is only logged and the poll still runs; dockType
                            // changes only if a matching reply arrives.
                            ResultCode sent = adapter.sendCommand(0, 0, 0, 0, boardCommand.value, 1, null);
                            if(sent != ResultCode.SMIDC_NO_ERROR)
                            {
                                SmiUsbAdapter.log(" getappType failed,Ret =  " + sent);
                            }

                            // The reply is fetched by the same code that was sent (17 here, 50 and
                            // 1 below). A null result means no reply arrived, and dockType keeps
                            // its previous value.
                            ByteBuffer response = (ByteBuffer)adapter.responseQueue.poll(boardCommand.value, 3L);
                            if(response != null)
                            {
                                PacketHeader header = PacketHeader.parse(response.array());
                                // A reply is used only when its status is 0 and its type byte maps
                                // to both the expected data class and the expected command.
                                if(header != null && header.status == 0 && DataClass.valueMap.get(CommandIds.dataClassOf(header.command)) == dataClass && ControlCommand.valueMap.get(header.command & 255) == boardCommand)
                                {
                                    byte[] payload = new byte[header.payloadSize];
                                    // The payload is copied from offset 32, header.payloadSize bytes of
                                    // it. For example, a length of 4 copies bytes 32 to 35, and
                                    // only the first byte selects dockType.
                                    response.position(32);
                                    response.get(payload, 0, header.payloadSize);
                                    adapter.dockType = (SmiDeviceType)SmiDeviceType.valueMap.get((int)payload[0]);
                                }
                            }
                        }

                        SmiUsbAdapter.log("SMIDC_QUERY_VERSION");
                        // When VPU support is enabled in AppConfig the device is asked; otherwise
                        // the fallback in the else branch is applied without asking.
                        if(AppConfig.vpuEnabled)
                        {
                            synchronized(adapter.commandLock)
                            {
                                ControlCommand vpuCommand = ControlCommand.SMIDC_QUERY_IS_SUPPORT_VPU;
                                ResultCode sent = adapter.sendCommand(0, 0, 0, 0, vpuCommand.value, 1, null);
                                // Unlike the board query, a failed send skips the poll. portMode
                                // and resolution are then left untouched and no dialog is shown.
                                if(sent != ResultCode.SMIDC_NO_ERROR)
                                {
                                    SmiUsbAdapter.log(" Query VPU IS Support  Error Ret = " + sent);
                                }
                                else
                                {
                                    ByteBuffer response = (ByteBuffer)adapter.responseQueue.poll(vpuCommand.value, 3L);
                                    if(response != null)
                                    {
                                        PacketHeader header = PacketHeader.parse(response.array());
                                        if(header.status == 0 && DataClass.valueMap.get(CommandIds.dataClassOf(header.command)) == dataClass && ControlCommand.valueMap.get(header.command & 255) == vpuCommand)
                                        {
                                            byte[] payload = new byte[header.payloadSize];
                                            response.position(32);
                                            response.get(payload, 0, header.payloadSize);
                                            // The first payload byte is read unsigned before the
                                            // lookup. Any value that does not map to
                                            // SMIDC_VPU_SUPPORTED triggers the fallback, including
                                            // an unknown value that maps to null.
                                            if(VpuSupport.valueMap.get(Byte.toUnsignedInt(payload[0])) != VpuSupport.SMIDC_VPU_SUPPORTED)
                                            {
                                                // The fallback sets port mode 2 with a fixed
                                                // 1920x1080 resolution, and dialog 7 reports
                                                // unsupport.
                                                BaseSmiAdapter.algorithmMode = 2;
                                                BaseSmiAdapter.resolution = new Size(1920, 1080);
                                                MessageBus.post(7, "unsupport", AppConfig.serviceCallbacks);
                                            }
                                            else
                                            {
                                                MessageBus.post(7, "support", AppConfig.serviceCallbacks);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            BaseSmiAdapter.algorithmMode = 2;
                            BaseSmiAdapter.resolution = new Size(1920, 1080);
                            MessageBus.post(7, "unsupport", AppConfig.serviceCallbacks);
                        }

                        ControlCommand versionCommand;
                        ObjectPair firmwareResult;
                        // The labeled block lets a failed send jump straight to the result pair,
                        // skipping the status log at the end of the block.
                        queryFirmware:
                        {
                            byte[] version;
                            ResultCode versionStatus;
                            synchronized(adapter.commandLock)
                            {
                                versionCommand = ControlCommand.SMIDC_QUERY_VERSION;
                                // The request carries a single byte, 1. The BL1 query below sends
                                // the same command with 5 instead.
                                ResultCode sent = adapter.sendCommand(0, 0, 0, 0, 1, 1, ByteBuffer.allocate(1).put(Integer.valueOf(1).byteValue()).array());
                                if(sent != ResultCode.SMIDC_NO_ERROR)
                                {
                                    SmiUsbAdapter.log("getFWVersion Type Error Ret=" + sent);
                                    firmwareResult = new ObjectPair(sent, null);
                                    break queryFirmware;
                                }

                                ByteBuffer response = (ByteBuffer)adapter.responseQueue.poll(1, 3L);
                                if(response != null)
                                {
                                    // Starts as the version error, so a reply that fails the
                                    // checks yields SMIDC_GET_FIRMWARE_VERSION_ERROR with no
                                    // bytes.
                                    versionStatus = ResultCode.SMIDC_GET_FIRMWARE_VERSION_ERROR;
                                    PacketHeader header = PacketHeader.parse(response.array());
                                    if(header.status == 0 && (DataClass)DataClass.valueMap.get(CommandIds.dataClassOf(header.command)) == dataClass && (ControlCommand)ControlCommand.valueMap.get(header.command & 255) == versionCommand)
                                    {
                                        // The last payload byte is dropped: a header.payloadSize of 9
                                        // copies 8 bytes starting at offset 32.
                                        version = new byte[header.payloadSize - 1];
                                        response.position(32);
                                        response.get(version, 0, header.payloadSize - 1);
                                        versionStatus = ResultCode.SMIDC_NO_ERROR;
                                    }
                                    else
                                    {
                                        version = null;
                                    }
                                }
                                else
                                {
                                    version = null;
                                    // Getting no reply at all is reported as a timeout, which is
                                    // distinct from getting a mismatched reply.
                                    versionStatus = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                                }
                            }

                            SmiUsbAdapter.log("getFWVersion Ret=" + versionStatus);
                            firmwareResult = new ObjectPair(versionStatus, version);
                        }

                        // If the version query fails in any way (send error, timeout or mismatched
                        // reply), control goes to resetDevice in the final else. The BL1 query,
                        // the configuration steps and the reader-thread start are then all
                        // skipped.
                        if((ResultCode)firmwareResult.key == ResultCode.SMIDC_NO_ERROR)
                        {
                            Charset charset = StandardCharsets.UTF_8;
                            ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                            adapter.firmwareVersion = charset.decode(ByteBuffer.wrap((byte[])firmwareResult.value).order(order)).toString();
                            SmiUsbAdapter.log("FW version is " + adapter.firmwareVersion);
                            // Only versions starting with v are compared. Any other form shows
                            // dialog 163 without setting fwUpdateNeeded.
                            if(adapter.firmwareVersion.startsWith("v"))
                            {
                                // A positive result sets fwUpdateNeeded and shows dialog 163. A
                                // negative result is compared again with 3, and only a negative
                                // second result shows dialog 162. A result of zero does nothing.
                                int comparison = VersionUtils.compare(BaseSmiAdapter.appVersion, adapter.firmwareVersion, 4);
                                if(comparison > 0)
                                {
                                    adapter.fwUpdateNeeded = true;
                                    MessageBus.post(163, (Object)"", AppConfig.serviceCallbacks);
                                }
                                else if(comparison < 0)
                                {
                                    if(VersionUtils.compare(BaseSmiAdapter.appVersion, adapter.firmwareVersion, 3) < 0)
                                    {
                                        SmiUsbAdapter.log("app version is Low!");
                                        MessageBus.post(162, (Object)"", AppConfig.serviceCallbacks);
                                    }
                                    else
                                    {
                                        SmiUsbAdapter.log("The board-level firmware version is a branch version and does not prompt for an upgrade of the APP.");
                                    }
                                }
                            }
                            else
                            {
                                MessageBus.post(163, (Object)"", AppConfig.serviceCallbacks);
                            }

                            // The version dialog appears only when no upgrade is flagged;
                            // fwUpdateNeeded is never cleared here, so an earlier true value also
                            // suppresses it.
                            if(!adapter.fwUpdateNeeded && adapter.firmwareVersion != null)
                            {
                                MessageBus.post(4, adapter.firmwareVersion, AppConfig.serviceCallbacks);
                            }

                            // BL1 is queried with the same version command but with request byte
                            // 5, and the reply must still match versionCommand.
                            Integer bl1Type = 5;
                            ObjectPair bl1Result;
                            queryBl1:
                            {
                                byte[] bl1;
                                ResultCode bl1Status;
                                synchronized(adapter.commandLock)
                                {
                                    ResultCode sent = adapter.sendCommand(0, 0, 0, 0, 1, 1, ByteBuffer.allocate(1).put(bl1Type.byteValue()).array());
                                    if(sent != ResultCode.SMIDC_NO_ERROR)
                                    {
                                        SmiUsbAdapter.log("getFWVersion Type Error Ret=" + sent);
                                        bl1Result = new ObjectPair(sent, null);
                                        break queryBl1;
                                    }

                                    ByteBuffer response = (ByteBuffer)adapter.responseQueue.poll(1, 3L);
                                    if(response != null)
                                    {
                                        bl1Status = ResultCode.SMIDC_GET_FIRMWARE_VERSION_ERROR;
                                        PacketHeader header = PacketHeader.parse(response.array());
                                        if(header.status == 0 && (DataClass)DataClass.valueMap.get(CommandIds.dataClassOf(header.command)) == dataClass && (ControlCommand)ControlCommand.valueMap.get(header.command & 255) == versionCommand)
                                        {
                                            // Unlike the firmware version, all header.payloadSize bytes
                                            // are kept here.
                                            bl1 = new byte[header.payloadSize];
                                            response.position(32);
                                            response.get(bl1, 0, header.payloadSize);
                                            bl1Status = ResultCode.SMIDC_NO_ERROR;
                                        }
                                        else
                                        {
                                            bl1 = null;
                                        }
                                    }
                                    else
                                    {
                                        bl1 = null;
                                        bl1Status = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                                    }
                                }

                                SmiUsbAdapter.log("getFWVersion Ret=" + bl1Status);
                                bl1Result = new ObjectPair(bl1Status, bl1);
                            }

                            // A failed BL1 query leaves bl1Version and bl1UpdateNeeded as they were,
                            // and the sequence continues either way.
                            if((ResultCode)bl1Result.key == ResultCode.SMIDC_NO_ERROR)
                            {
                                // Question marks are stripped from the decoded text before the
                                // comparison.
                                adapter.bl1Version = charset.decode(ByteBuffer.wrap((byte[])bl1Result.value).order(order)).toString().replace("?", "");
                                SmiUsbAdapter.log("Bl1 version is" + adapter.bl1Version);
                                String latestBl1Version = BaseSmiAdapter.latestBl1Version;
                                // Case-insensitive prefix test against the whole of
                                // latestBl1Version: with a latest value of ABC, a reported abc-2
                                // matches and clears bl1UpdateNeeded. A mismatch never sets
                                // bl1UpdateNeeded, so the earlier value stays, and only a version that
                                // does not start with n logs the latest value.
                                if(adapter.bl1Version.regionMatches(true, 0, latestBl1Version, 0, latestBl1Version.length()))
                                {
                                    adapter.bl1UpdateNeeded = false;
                                }
                                else if(!adapter.bl1Version.startsWith("n"))
                                {
                                    SmiUsbAdapter.log("latest_Bl1Ver:" + BaseSmiAdapter.latestBl1Version);
                                }
                            }

                            // Device configuration runs only when layoutChanged, bl1UpdateNeeded and
                            // fwUpdateNeeded are all false. Otherwise control jumps straight to
                            // the reader-thread start.
                            if(!adapter.layoutChanged && !adapter.bl1UpdateNeeded && !adapter.fwUpdateNeeded)
                            {
                                // Speed control is sent only when USB 3.0 is enabled in AppConfig
                                // and the adapter reports exactly USB3.0.
                                if(AppConfig.usb30Enabled && adapter.usbSpeedName.equals("USB3.0"))
                                {
                                    SmiUsbAdapter.log("CONTROL_SET_USB_SPEED");
                                    adapter.controlUsbSpeed();
                                }

                                // These three steps run in order and their results are not
                                // checked; the heartbeat after them is the first step whose result
                                // is checked.
                                adapter.sendVpuFirmware();
                                adapter.vportControl(true);
                                adapter.zeroFrameIndex();
                                // A failed first heartbeat resets the device and returns before
                                // PnP monitoring is enabled and before the reader thread starts.
                                if(adapter.controlHeartbeat(1) != ResultCode.SMIDC_NO_ERROR)
                                {
                                    adapter.resetDevice();
                                    return;
                                }

                                // PnP monitoring is switched on only after a successful heartbeat,
                                // and success dialog 0 follows the serial number update.
                                SmiUsbAdapter.monitorPnpEnabled = true;
                                adapter.updateSerialNumber();
                                MessageBus.post(0, Boolean.TRUE, AppConfig.serviceCallbacks);
                                ObjectPair caps = adapter.getDeviceCaps();
                                // A caps failure resets the device and returns, but
                                // monitorPnpEnabled stays true and dialog 0 has already been
                                // shown.
                                if((ResultCode)caps.key != ResultCode.SMIDC_NO_ERROR)
                                {
                                    SmiUsbAdapter.log("Query Caps:error FW_LOST_HOST ret = " + caps.key);
                                    adapter.resetDevice();
                                    return;
                                }
                            }

                            // This is reached both after a full configuration and when
                            // configuration was skipped for an upgrade, so the reader thread runs
                            // in either case. The isAlive check keeps it from being started while
                            // it is already running.
                            if(!adapter.readerThread.isAlive())
                            {
                                adapter.readerThread.start();
                            }
                        }
                        else
                        {
                            adapter.resetDevice();
                        }
                    }
                }
                return;
        }
    }
}
