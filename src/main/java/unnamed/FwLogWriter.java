/*
 * Layout-1 counterpart of FwLogWriter2: saves the firmware logs the adapter sends after
 * sendFwLogCommand. It takes the blocks UsbDisplayDriver stores in fwLogBlocks in arrival order.
 * Each block is a "smifalconsta" packet whose data at 48 holds int total, int index, int (unused)
 * and int length, then the text at 64. The text goes through LogEncoder into fw_0.txt, followed by
 * the separator. When log 0 is complete, log 1 is requested and written to fw_1.txt; when that is
 * complete too, both files are closed and message 8 reports the folder.
 */
package unnamed;

import com.cysania.logencoder.LogEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public final class FwLogWriter implements Runnable {

    public final UsbDisplayDriver owner;
    public final AtomicReference state;
    public final AtomicReference currentBuffer;
    /**
     * The channel of the log being written: firstChannel, then secondChannel.
     */
    public final AtomicReference currentChannel;
    public final Integer[] index;
    public final FileChannel firstChannel;
    public final byte[] separator;
    public final FileOutputStream firstStream;
    public final FileChannel secondChannel;
    public final FileOutputStream secondStream;
    public final String logDir;

    public FwLogWriter(UsbDisplayDriver owner, AtomicReference state, AtomicReference currentBuffer,
                       AtomicReference currentChannel, Integer[] index, FileChannel firstChannel,
                       byte[] separator, FileOutputStream firstStream, FileChannel secondChannel,
                       FileOutputStream secondStream, String logDir) {
        this.owner = owner;
        this.state = state;
        this.currentBuffer = currentBuffer;
        this.currentChannel = currentChannel;
        this.index = index;
        this.firstChannel = firstChannel;
        this.separator = separator;
        this.firstStream = firstStream;
        this.secondChannel = secondChannel;
        this.secondStream = secondStream;
        this.logDir = logDir;
    }

    @Override
    public final void run() {
        byte[] flag = "smifalconsta".getBytes(StandardCharsets.ISO_8859_1);
        currentChannel.set(firstChannel);
        while (state.get() != FwLogState.SMIDC_FWLOG_END) {
            ByteBuffer block = (ByteBuffer) owner.fwLogBlocks.get(index[0]);
            currentBuffer.set(block);
            if (block == null) {
                continue;
            }
            index[0] = index[0] + 1;
            byte[] data = block.array();
            if (data.length < 64 || !Arrays.equals(Arrays.copyOf(data, 12), flag)) {
                continue;
            }
            ByteBuffer payload = ByteBuffer.wrap(data, 48, 16).order(ByteOrder.LITTLE_ENDIAN);
            int total = payload.getInt();
            int blockIndex = payload.getInt();
            payload.getInt();
            int length = payload.getInt();
            if (length < 0 || length > data.length - 64) {
                continue;
            }
            boolean last = blockIndex == total - 1;
            state.set(blockIndex == 0 ? FwLogState.SMIDC_FWLOG_START : FwLogState.SMIDC_FWLOG_CONTINUE);
            byte[] text = Arrays.copyOfRange(data, 64, 64 + length);
            byte[] encoded = new byte[(length + 7) / 8 * 8];
            LogEncoder.logEncryptBeforeWriteToFile(text, length, encoded, encoded.length);
            try {
                FileChannel channel = (FileChannel) currentChannel.get();
                channel.write(ByteBuffer.wrap(BaseSmiAdapter.concatBytes(encoded, separator)));
                channel.force(true);
                if (last && channel == firstChannel) {
                    currentChannel.set(secondChannel);
                    owner.sendFwLogCommand(FwLogCommand.SMIPTC_FWLOG_RUNNING_LOG_1);
                } else if (last) {
                    state.set(FwLogState.SMIDC_FWLOG_END);
                    firstStream.close();
                    secondStream.close();
                    index[0] = 0;
                    owner.fwLogBlockNumber = 0;
                    owner.fwLogBlocks.clear();
                    UsbDisplayDriver.logMessage("ProcessFWLog: save over log");
                    MessageBus.post(8, logDir, AppConfig.serviceCallbacks);
                }
            } catch (IOException e) {
                CrashReporter.report(e);
                return;
            }
        }
    }
}
