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

    public FwLogWriter2(SmiUsbAdapter smiUsbAdapter, AtomicReference atomicReference, AtomicReference atomicReference2, Integer[] numArr, FileChannel fileChannel, String str) {
        this.owner = smiUsbAdapter;
        this.state = atomicReference;
        this.currentBuffer = atomicReference2;
        this.index = numArr;
        this.channel = fileChannel;
        this.logPath = str;
    }

    @Override
    public final void run() {
        int hdrByte1;
        byte[] encryptedData;

        FileChannel currentChannel = this.channel;
        String currentLogPath = this.logPath;

        ConcurrentHashMap<Integer, ByteBuffer> pendingRequestMap = this.owner.pendingMap;
        Integer zero = 0;
        byte[] hexNewlineBytes = "\r\n\u0000".getBytes(StandardCharsets.UTF_8);

        while (true) {
            AtomicReference state = this.state;
            if (state.get() == FwLogState.SMIDC_FWLOG_END) {
                return;
            }
            ByteBuffer buffer = (ByteBuffer) pendingRequestMap.get(this.index[0]);
            this.currentBuffer.set(buffer);
            ByteBuffer buffer2 = (ByteBuffer) this.currentBuffer.get();

            if (buffer2 != null) {
                this.index[0] = this.index[0] + 1;
                PacketHeader hdrKm = PacketHeader.parse(((ByteBuffer) this.currentBuffer.get()).array());

                int status = hdrKm.status;
                if (status == 0) {
                    hdrByte1 = hdrKm.command;
                    int cI = CommandIds.dataClassOf(hdrByte1);
                    int P_CMD = hdrByte1 & 0xff;
                    DataClass dataClass = (DataClass) DataClass.valueMap.get(cI);
                    if (dataClass == DataClass.SMIDC_DATA_CLASS_QUERY) {
                        ControlCommand pDescType1 = (ControlCommand) ControlCommand.valueMap.get(P_CMD);
                        if (pDescType1 == ControlCommand.SMIDC_QUERY_FW_LOG) {
                            int pSize = hdrKm.payloadSize;
                            if (pSize < 16 || pSize > ((ByteBuffer) this.currentBuffer.get()).limit() - 32) {
                                this.currentBuffer.set(null);
                                continue;
                            }
                            byte[] raw = new byte[pSize];

                            ((Buffer) (ByteBuffer) this.currentBuffer.get()).position(32);  // 32까지가 hdr크기니까 데이터영역 가져온다
                            ((ByteBuffer) this.currentBuffer.get()).get(raw, 0, hdrKm.payloadSize);
                            ByteBuffer newByteBuffer = ByteBuffer.wrap(raw);
                            ByteBuffer buffer3 = newByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            int pDescId = buffer3.getInt();
                            int c = buffer3.getInt();
                            buffer3.getInt();
                            int pDescDataLen = buffer3.getInt();
                            if (pDescDataLen < 0 || pDescDataLen > ((ByteBuffer) this.currentBuffer.get()).limit() - 48) {
                                this.currentBuffer.set(null);
                                continue;
                            }

                            state.set(FwLogState.SMIDC_FWLOG_CONTINUE);
                            if (c == pDescId - 1) {
                                state.set(FwLogState.SMIDC_FWLOG_END);
                                this.owner.controlHeartbeat(1);
                            } else if (c == 0) {
                                state.set(FwLogState.SMIDC_FWLOG_START);
                            }

                            byte[] strBytes = new byte[pDescDataLen];
                            ((Buffer) (ByteBuffer) this.currentBuffer.get()).position(48);
                            ((ByteBuffer) this.currentBuffer.get()).get(strBytes, 0, pDescDataLen);
                            int i = pDescDataLen;
                            int j = (i + 7) / 8 * 8;
                            byte[] str = new byte[j];

                            LogEncoder.logEncryptBeforeWriteToFile(strBytes, i, str, j);
                            try {
                                encryptedData = BaseSmiAdapter.concatBytes(str, hexNewlineBytes);
                                currentChannel.write(ByteBuffer.wrap(encryptedData));
                                currentChannel.force(true);
                                if (state.get() == FwLogState.SMIDC_FWLOG_END) {
                                    currentChannel.close();
                                    this.index[0] = zero;
                                    this.owner.cachedInputNodeId = zero;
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
