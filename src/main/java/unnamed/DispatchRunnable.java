/*
 * Runs one of several unrelated actions, chosen by an integer kind, with target and payload cast
 * to the types that kind expects. Kinds 1 to 8 pass the pair to static helpers, and kind 0 chains
 * the tasks of a serial queue. Kinds 9, 10, 11 and the default handle USB packets. Kind 9 and the
 * default are endless receive loops: each first notifies the monitor passed as payload, so the
 * thread waiting on it can continue, then reads requests until an exception ends the loop.
 */
package unnamed;

import android.graphics.Typeface;
import android.util.Log;

import androidx.room.MultiInstanceInvalidationClient;
import androidx.room.MultiInstanceInvalidationClient$callback$1;
import androidx.room.TransactionExecutor;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkerWrapper;
import androidx.work.impl.background.greedy.TimeLimiter;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.utils.WorkForegroundRunnable;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run. Values 0 to 11 have their own cases; any other value runs the
     * default receive loop for a SmiUsbAdapter.
     */
    public final int kind;
    /**
     * Receiver of the action. Its runtime type must match the cast in the chosen case, or run
     * throws ClassCastException.
     */
    public final Object target;
    /**
     * Argument of the action, such as a task, a packet buffer or the monitor to notify; it is also
     * cast according to the kind.
     */
    public final Object payload;

    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Fixes the kind to 6, whose case passes the runnable and the executor to
     * TransactionExecutor.runThenScheduleNext.
     */
    public DispatchRunnable(Runnable payload, TransactionExecutor target) {
        this.kind = 6;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 11: {
                SmiUsbAdapter adapter = (SmiUsbAdapter) target;
                ByteBuffer buffer = (ByteBuffer) payload;
                ByteBuffer bodySource;
                // Receives the 12-byte body copied from packet bytes 36 to 47 when the flag is 0.
                byte[] bodyBytes = new byte[12];
                PacketHeader header = PacketHeader.parse(buffer.array());
                // Reads the status word at offset 32 in the buffer's current byte order; it is
                // used only in the log line.
                String status = Integer.toHexString(buffer.getInt(32));
                Objects.requireNonNull(header);
                SmiUsbAdapter.log("Receive status " + status + ", flag " + header.flag);
                // Flag 0 means a normal frame response; any other flag takes the error path below.
                if (header.flag == 0) {
                    buffer.position(36);
                    buffer.get(bodyBytes);
                    bodySource = ByteBuffer.wrap(bodyBytes);
                    synchronized (adapter.stateLock) {
                        ResponseInfo info = null;
                        // ByteBuffer.wrap does not copy, so bytes is bodyBytes itself. Because
                        // that array always has length 12, the check always passes and info is
                        // never null here.
                        byte[] bytes = bodySource.array();
                        if (bytes.length >= 12) {
                            // Reads the body little-endian: two skipped bytes, a 16-bit flags
                            // field, a 32-bit frame number and a skipped 32-bit word, 12 bytes in
                            // all.
                            ByteBuffer wrapped = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                            ResponseInfo holder = new ResponseInfo();
                            wrapped.get();
                            wrapped.get();
                            holder.flags = wrapped.getShort();
                            holder.frameNumber = wrapped.getInt();
                            wrapped.getInt();
                            info = holder;
                        }
                        // Takes the key of the first binding that the predicate matches against
                        // info; with no match the key is 255.
                        Integer matchedKey = (Integer) adapter.sourceBindingMap
                                .entrySet()
                                .stream()
                                .filter(new EntryMatchPredicate(3, info))
                                .map(new EntryKeyMapper(2))
                                .findFirst()
                                .orElse(255);
                        matchedKey.getClass();
                        adapter.onFrameTransferred(info.frameNumber, matchedKey);
                        // Clears the error state once the device reports a frame at or past the
                        // index recorded on error. For example, an index of 120 is cleared by
                        // frame 120 or 121 but not by 119. After that, deviceReady is false and
                        // the next matching error can record again.
                        if (info.frameNumber >= adapter.frameIndex) {
                            adapter.frameIndex = 0;
                            adapter.deviceReady = false;
                        }
                    }
                } else {
                    SmiUsbAdapter.log(" Receive error Message! ");
                    int code = buffer.getInt(32);
                    int GRAB_FRAME_FAILED = 0x19;
                    boolean isMissingBufferError = (code == GRAB_FRAME_FAILED || code == 553648139);
                    // Only a matching error code while deviceReady is false records anything. It
                    // sets the global flag and stores frameCounters[0]; Math.toIntExact throws
                    // ArithmeticException if that value does not fit in an int. Later errors only
                    // notify until the reset above runs.
                    if (isMissingBufferError && !adapter.deviceReady) {
                        BaseSmiAdapter.frameErrorOccurred = true;
                        adapter.deviceReady = true;
                        adapter.frameIndex = Math.toIntExact(adapter.frameCounters[0]);
                        // The callback is notified only when callbackRef yields a non-null
                        // DeviceCallback, and both branches notify the same way.
                        Optional.ofNullable((DeviceCallback) adapter.callbackRef.get())
                                .ifPresent(new ErrorNotifier());
                    } else {
                        Optional.ofNullable((DeviceCallback) adapter.callbackRef.get())
                                .ifPresent(new ErrorNotifier());
                    }
                }
                return;
            }
            case 10: {
                UsbDisplayDriver usbDisplay = (UsbDisplayDriver) target;
                ByteBuffer frameBuffer = (ByteBuffer) payload;
                // The frame number is the int at offset 20 of the packet, decoded by ByteReader.
                int frameNumber = ByteReader.readInt(20, frameBuffer.array());
                // Passes Integer.MAX_VALUE as the second argument, where kind 11 passes a key found by
                // lookup.
                usbDisplay.onFrameTransferred(frameNumber, Integer.MAX_VALUE);

                if (AppConfig.debugLogging) {
                    Log.d(UsbDisplayDriver.class.getSimpleName(), TextUtil.concat(frameNumber, "Received frame while set mode: "));
                }
                return;
            }
            case 9: {
                UsbDisplayDriver driver = (UsbDisplayDriver) target;
                Object monitor = payload;
                // The notify runs before the first read and wakes the thread that started this
                // loop. notify is legal only while holding the monitor, which is why it sits
                // inside the synchronized block.
                synchronized (monitor) {
                    monitor.notify();
                }

                while (true) {
                    try {
                        ByteBuffer response = driver.usbConnection.readRequest(driver.outRequest);
                        // A null read retries at once and skips the sleep at the end of the loop.
                        if (response == null) {
                            continue;
                        }
                        // Byte 16 of the response holds the command code.
                        CommandCode commandCode = CommandCode.fromByte(response.get(16));

                        int code = commandCode == null ? -1 : commandCode.code;
                        // Routes by code range: 0x00-0x2F to bulk, 0x30-0x5F and 0xD3-0xD7 to
                        // control events, 0x60-0xAF to query replies and 0xE0-0xFF to notifications.
                        // Codes such as 0xC0 or 0xDA are only logged. Because && binds tighter
                        // than ||, the control test covers two separate ranges.
                        if (code >= 0 && code <= 0x2F) {
                            driver.handleBulkResponse(response);

                        } else if (code >= 0x30 && code <= 0x5F || code >= 0xD3 && code <= 0xD7) {
                            driver.handleControlEvent(response);

                        } else if (code >= 0x60 && code <= 0xAF) {
                            driver.handleQueryResponse(response);

                        } else if (code >= 0xE0 && code <= 0xFF) {
                            driver.processNotification(response);

                        } else {
                            UsbDisplayDriver.logMessage("unsupport operation " + commandCode);
                        }

                        // Throttles polling by the poll timer's interval after each non-null
                        // response.
                        Thread.sleep(driver.pollTimer.getInterval());

                    } catch (IOException | NullPointerException | TimeoutException ex) {
                        // A transfer failure or timeout ends the loop and the thread, and is
                        // logged; interruption or an illegal state ends them silently.
                        UsbDisplayDriver.logMessage("receive thread ends: " + ex);
                        return;

                    } catch (IllegalStateException | InterruptedException e) {
                        return;
                    }
                }
            }
            case 8:
                WorkerWrapper.cancelRunIfCancelled((WorkerWrapper) this.target, (ResultFuture) this.payload);
                return;
            case 7:
                WorkForegroundRunnable.forwardForegroundInfo((WorkForegroundRunnable) this.target, (SettableFuture) this.payload);
                return;
            case 6: {
                Runnable command = (Runnable) this.payload;
                TransactionExecutor executor = (TransactionExecutor) this.target;
                TransactionExecutor.runThenScheduleNext(command, executor);
                return;
            }
            case 5: {
                TimeLimiter timeLimiter = (TimeLimiter) this.target;
                StartStopToken token = (StartStopToken) this.payload;
                TimeLimiter.stopTimedOut(timeLimiter, token);
                return;
            }
            case 4:
                ((FontResourceHelper) this.target).onFontLoaded((Typeface) this.payload);
                return;
            case 3:
                MultiInstanceInvalidationClient$callback$1.notifyInvalidated((MultiInstanceInvalidationClient) this.target, (String[]) this.payload);
                return;
            case 2:
                ConstraintTrackingWorker.handOnResult((ConstraintTrackingWorker) this.target, (ResultFuture) this.payload);
                return;
            case 1:
                ConstraintTracker.notifyListeners((List) this.target, (ConstraintTracker) this.payload);
                return;
            case 0: {
                SerialTaskQueue queue = (SerialTaskQueue) this.target;
                Runnable task = (Runnable) this.payload;
                try {
                    // The finally hands control to the queue's next task even when this task
                    // throws, so one failing task cannot stall the queue. The exception still
                    // propagates after scheduleNext.
                    task.run();
                } finally {
                    queue.scheduleNext();
                }
                return;
            }
            default: {
                final SmiUsbAdapter adapter = (SmiUsbAdapter) target;
                receive: {
                    // Uses the same start handshake as kind 9: the waiting thread is released
                    // before reading begins.
                    Object monitor = payload;
                    synchronized (monitor) {
                        monitor.notify();
                    }

                    try {
                        // Callees may throw InterruptedException without declaring it.
                        if (false) {
                            throw (InterruptedException) null;
                        }
                        // A TimeoutException from any call in the loop body is swallowed and
                        // reading resumes. Only IOException, NullPointerException or interruption
                        // stop the loop.
                        while (true) {
                            try {
                                while (true) {
                                    // The transfer field is read anew on every pass. If it is
                                    // null, requireNonNull throws NullPointerException, which ends
                                    // the loop with the error log below.
                                    UsbTransfer transfer = adapter.usbConnection;
                                    Objects.requireNonNull(transfer);
                                    ByteBuffer buffer = transfer.readRequest(adapter.outRequest);
                                    if (buffer != null) {
                                        // Sets little-endian order before parsing, so later reads
                                        // from this buffer use it.
                                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                                        PacketHeader header = PacketHeader.parse(buffer.array());
                                        // classCode is used twice: converted into a key for
                                        // DataClass.valueMap, and masked to its low 8 bits as the
                                        // command code. For example, 0x0123 gives command 0x23.
                                        Integer classCode = CommandIds.dataClassOf(header.command);
                                        Integer cmdCode = header.command & 0xFF;

                                        DataClass dataClass = (DataClass) DataClass.valueMap.get(classCode);
                                        if (dataClass == DataClass.SMIDC_DATA_CLASS_NOTIFICATION) {
                                            SmiUsbAdapter.log("Receive notification " + NotificationType.codesByValue.get(cmdCode));
                                            adapter.handleNotification(buffer);

                                        } else {
                                            dataClass = (DataClass) DataClass.valueMap.get(classCode);
                                            DataClass query = DataClass.SMIDC_DATA_CLASS_QUERY;

                                            if (dataClass == query
                                                    && ControlCommand.valueMap.get(cmdCode) == ControlCommand.SMIDC_QUERY_FW_LOG) {
                                                // A firmware-log reply is offered under its command
                                                // code, then taken back with poll(48, 3L) and stored
                                                // in pendingMap under nextFwLogSlot. The id then
                                                // advances, so each log reply gets the next slot.
                                                adapter.responseQueue.offer(cmdCode, buffer, 1L);
                                                adapter.pendingMap.put(adapter.nextFwLogSlot, (ByteBuffer) adapter.responseQueue.poll(48, 3L));
                                                adapter.nextFwLogSlot += 1;

                                            } else if (DataClass.valueMap.get(classCode) == query
                                                    && ControlCommand.valueMap.get(cmdCode) == ControlCommand.SMIDC_QUERY_IS_SUPPORT_VPU) {
                                                adapter.responseQueue.offer(cmdCode, buffer, 1L);

                                            } else if (DataClass.valueMap.get(classCode) == DataClass.SMIDC_DATA_CLASS_BULK_ACCESS
                                                    && BulkAccessType.codeMap.get(cmdCode) == BulkAccessType.SMIDC_BULK_ACCESS_FIRMWARE_UPDATE) {

                                                // Firmware-update results only go to the log and are
                                                // never offered to responseQueue.
                                                if (header.errorCode != 0) {
                                                    SmiUsbAdapter.log("fw update error" + header.errorCode);
                                                } else {
                                                    SmiUsbAdapter.log("fw update success");
                                                }
                                            } else {
                                                // Every other response is offered under its command
                                                // code for a waiting requester.
                                                adapter.responseQueue.offer(cmdCode, buffer, 1L);
                                            }
                                        }
                                    }
                                }
                            } catch (IOException | NullPointerException e) {
                                // Jumps past the labeled block to the error log; only this exit
                                // reaches it.
                                break receive;
                            } catch (TimeoutException ignored) {
                            }
                        }
                    } catch (InterruptedException e) {
                        // Interruption is reported, then the method returns directly and skips the
                        // error log.
                        CrashReporter.report(e);
                        return;
                    }
                }

                SmiUsbAdapter.log("startReceiveFwFeedback has error IOException | NullPointerException");
                return;
            }
        }
    }

}
