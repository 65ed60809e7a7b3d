package unnamed;

import com.cysania.logencoder.LogEncoder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class FwLogWriter2 implements Runnable {

    public final SmiUsbAdapter owner;
    public final AtomicReference state;
    public final AtomicReference currentBuffer;
    public final Integer[] index;
    public final FileChannel channel;
    public final String logPath;

    public FwLogWriter2(SmiUsbAdapter owner, AtomicReference state, AtomicReference currentBuffer, Integer[] index, FileChannel channel, String logPath) {
        this.owner = owner;
        this.state = state;
        this.currentBuffer = currentBuffer;
        this.index = index;
        this.channel = channel;
        this.logPath = logPath;
    }

    @Override
    public final void run() {
        int command;
        byte[] encryptedData;

        FileChannel currentChannel = this.channel;
        String currentLogPath = this.logPath;

        ConcurrentHashMap<Integer, ByteBuffer> pendingRequestMap = this.owner.pendingMap;
        Integer zero = 0;
        byte[] lineEndBytes = "\r\n\u0000".getBytes(StandardCharsets.UTF_8);

        while (true) {
            AtomicReference state = this.state;
            if (state.get() == FwLogState.SMIDC_FWLOG_END) {
                return;
            }
            ByteBuffer buffer = pendingRequestMap.get(this.index[0]);
            this.currentBuffer.set(buffer);

            if (buffer != null) {
                this.index[0] = this.index[0] + 1;
                PacketHeader header = PacketHeader.parse(((ByteBuffer) this.currentBuffer.get()).array());

                if (header.status == 0) {
                    command = header.command;
                    int classId = CommandIds.dataClassOf(command);
                    int typeId = command & 0xff;
                    DataClass dataClass = (DataClass) DataClass.valueMap.get(classId);
                    if (dataClass == DataClass.SMIDC_DATA_CLASS_QUERY) {
                        ControlCommand query = (ControlCommand) ControlCommand.valueMap.get(typeId);
                        if (query == ControlCommand.SMIDC_QUERY_FW_LOG) {
                            int pSize = header.payloadSize;
                            if (pSize < 16 || pSize > ((ByteBuffer) this.currentBuffer.get()).limit() - 32) {
                                this.currentBuffer.set(null);
                                continue;
                            }
                            byte[] raw = new byte[pSize];

                            ((Buffer) this.currentBuffer.get()).position(32);  // 32까지가 hdr크기니까 데이터영역 가져온다
                            ((ByteBuffer) this.currentBuffer.get()).get(raw, 0, header.payloadSize);
                            ByteBuffer payload = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                            int blockCount = payload.getInt();
                            int blockIndex = payload.getInt();
                            payload.getInt();
                            int textLength = payload.getInt();
                            if (textLength < 0 || textLength > ((ByteBuffer) this.currentBuffer.get()).limit() - 48) {
                                this.currentBuffer.set(null);
                                continue;
                            }

                            state.set(FwLogState.SMIDC_FWLOG_CONTINUE);
                            if (blockIndex == blockCount - 1) {
                                state.set(FwLogState.SMIDC_FWLOG_END);
                                this.owner.controlHeartbeat(1);
                            } else if (blockIndex == 0) {
                                state.set(FwLogState.SMIDC_FWLOG_START);
                            }

                            byte[] text = new byte[textLength];
                            ((Buffer) this.currentBuffer.get()).position(48);
                            ((ByteBuffer) this.currentBuffer.get()).get(text, 0, textLength);
                            int paddedLength = (textLength + 7) / 8 * 8;
                            byte[] encrypted = new byte[paddedLength];

                            LogEncoder.logEncryptBeforeWriteToFile(text, textLength, encrypted, paddedLength);
                            try {
                                encryptedData = BaseSmiAdapter.concatBytes(encrypted, lineEndBytes);
                                currentChannel.write(ByteBuffer.wrap(encryptedData));
                                currentChannel.force(true);
                                if (state.get() == FwLogState.SMIDC_FWLOG_END) {
                                    currentChannel.close();
                                    this.index[0] = zero;
                                    this.owner.nextFwLogSlot = zero;
                                    pendingRequestMap.clear();
                                    SmiUsbAdapter.log("ProcessFWLog: save over log");
                                    MessageBus.post(8, currentLogPath, AppConfig.serviceCallbacks);
                                }
                            } catch (IOException e) {
                                CrashReporter.report(e);
                                return;
                            }

                        }
                    }
                }
                this.currentBuffer.set(null);
            }
        }
    }

}
