/*
 * Receives a master key from a host over a serial port and writes it into the device's inner key
 * storage. byCom opens the port at 38400 baud, 8 data bits, no parity and 1 stop bit, polls it
 * every 50 ms and collects bytes in a 128-byte buffer, which parseProtocal scans for one frame
 * (start 0x01, frame id, command, length, data, end 0x03, checksum) into a shared ValueInfo. A
 * 0xEE command can turn on decryption for later keys and is acknowledged; a 0xFB command carries
 * the slot byte and key, which is stored and recorded through DBUtils before sendResponse replies.
 * cancel() sets a flag the loop checks on each pass.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.Des;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrComAttr;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

class ImportMkey {
    /**
     * Result codes returned by byCom.
     */
    public final static int SUCCESS = 0;
    public final static int FAIL = -1;
    public final static int TIMEOUT = -2;
    public final static int CANCEL = -3;

    /**
     * byCom clears the flag when it starts, so a cancel made before a call has no effect on that
     * call.
     */
    private boolean mIsCancel;
    /**
     * When true, a 16-byte key on the new interface is stored with the SM4 algorithm code instead
     * of double DES.
     */
    private boolean mIsSM;

    ImportMkey() {

    }

    ImportMkey(boolean isSM){
        mIsSM = isSM;
    }

    void cancel(){
        mIsCancel = true;
    }

    // 通过串口导入主密钥
    int byCom(int type, int timeout) {
        // Runs one import on port type and returns SUCCESS, FAIL, TIMEOUT or CANCEL. The loop ends
        // after a 0xFB key frame, a read error, the timeout or a cancel; a 0xEE frame gets a reply
        // and the wait goes on.
        mIsCancel = false;
        boolean isEncrpt = false;
        // Fixed key used with Des.des_decrypt once the host has turned on encrypted transfer.
        byte[] SM4Key = new byte[]{'0', '0', '0', '0', '0', '0', '0', '0',} ;
        // Collects partial frames across reads; parseProtocal reparses it from the start on every
        // call.
        ByteBuffer inMsg = ByteBuffer.allocate(128);
        byte[] tmp = new byte[64];

        int ret = FAIL;
        ValueInfo info = new ValueInfo();
        DBUtils dbUtils = new DBUtils();

        StrComAttr StrCom = new StrComAttr();
        //波特率
        StrCom.setBaud(38400);
        //奇偶校验
        StrCom.setParity(0);
        //数据位
        StrCom.setDatabits(8);
        //停止位
        StrCom.setStopbits(1);

        // Closing first resets a port left open; the open status is only logged.
        Ddi.ddi_com_close(type);
        int retVal = Ddi.ddi_com_open(type, StrCom);
        LogUtils.debug("ddi_com_open {} {}", type, retVal);

        long curTime = System.currentTimeMillis();
        try {
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // timeout is in seconds, and 0 or less waits without limit; for example 30 ends the
            // wait once 30000 ms have passed since the port was opened.
            if (timeout > 0 && System.currentTimeMillis() > curTime + timeout * 1000) {
                ret = TIMEOUT;
                break;
            }
            if(mIsCancel){
                ret = CANCEL;
                break;
            }
            // A return of -1 means no data yet; 0 or any other negative value ends the import with
            // FAIL.
            int len = Ddi.ddi_com_read(type, tmp, 64);
            // -1 表示暂无数据，继续轮询
            if (len != -1) {
                if (len <= 0) {
                    ret = FAIL;
                    break;
                }
                LogUtils.debug("read {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(tmp, 0, len)));
                // If the new chunk would overflow the buffer, everything gathered so far is
                // dropped and collection restarts.
                if (inMsg.capacity() < inMsg.position() + len) {
                    ((Buffer) inMsg).clear();
                }
                inMsg.put(Arrays.copyOfRange(tmp, 0, len));

                if (parseProtocal(inMsg, info) != 0) {
                    LogUtils.debug("data {}", ByteUtils.byteArray2HexString(info.getData()));
                    if (info.getFrameId() == 0x12 && info.getCmd() == (byte) 0xEE) {
                        // A first data byte of 0x03 turns on decryption; other values leave the
                        // current setting as it is.
                        if (info.getData()[0] == 0x03) {
                            isEncrpt = true;
                        }
                        ret = sendResponse(type, (byte) 0x13, (byte) 0x20, null);
                    } else if (info.getFrameId() == 0x12 && info.getCmd() == (byte) 0xFB) {
                        // Slot bytes of 102 and above address group 1: for example 105 gives group
                        // 1, slot 3, while 5 gives group 0, slot 5.
                        int mKeyIdex = info.getData()[0] & 0x00FF;
                        if (mKeyIdex >= 102) {
                            mKeyIdex -= 102;
                        }
                        int mKeyGroupIdx = (info.getData()[0] & 0x00FF) >= 102 ? 1 : 0;
                        byte[] data;
                        LogUtils.debug("keyidex {},{}", mKeyIdex, info.getData()[0] & 0x00FF);
                        if (isEncrpt) {
                            // The first data byte is the slot, so only the bytes after it are the
                            // key.
                            data = Des.des_decrypt(SM4Key, Arrays.copyOfRange(info.getData(), 1, info.getData().length));
                        } else{
                            data = Arrays.copyOfRange(info.getData(), 1, info.getData().length);
                        }
                        LogUtils.debug("key {}", ByteUtils.byteArray2HexString(data));

                        int mKeyRealIdx = PinPadUtils.getRealIndex(0, mKeyGroupIdx, mKeyIdex);
                        ret = Ddi.ddi_innerkey_open();
                        LogUtils.debug("loadPlainMKey mKeyIdex {} mKeyRealIdx {}", mKeyIdex, mKeyRealIdx);

                        // On the new interface the algorithm code follows the key length: 8 bytes
                        // is single DES, 16 is SM4 or double DES by mIsSM, and any other length is
                        // triple DES. The key goes to the plain slot number, with no group
                        // applied.
                        if (PinPadUtils.isSupportNewInterface()){
                            int key_id=mKeyIdex;
                            LogUtils.debug("supportNewInterface keyidx {}", key_id);
                            if (data.length == 8) {
                                ret = Ddi.ddi_innerkey_update_mk(
                                        (byte) 0x00, //ID_GEN_ALGO_SINGLE_DES
                                        key_id,
                                        data,
                                        data.length);
                            } else if (data.length == 16) {
                                ret = Ddi.ddi_innerkey_update_mk(
                                        mIsSM ? (byte)0x03 : (byte)0x01, //ID_GEN_ALGO_SM4 || ID_GEN_ALGO_DOUBLE_DES
                                        key_id,
                                        data,
                                        data.length);
                            } else {
                                ret = Ddi.ddi_innerkey_update_mk(
                                        (byte) 0x02, //ID_GEN_ALGO_TRIPLE_DES
                                        key_id,
                                        data,
                                        data.length);
                            }
                            mKeyRealIdx = key_id;
                        }else{
                            ret = Ddi.ddi_innerkey_inject(0, mKeyRealIdx, data);
                        }
                        // The key store is closed before the result is reported, whichever branch
                        // ran.
                        Ddi.ddi_innerkey_close();
                        if (ret == 0) {
                            // On success the slot and real index are saved before the 0x20 reply;
                            // failure replies 0x2F. The loop then ends either way.
                            dbUtils.addKey(new KeyBean(mKeyIdex,mKeyRealIdx,0));
                            ret = sendResponse(type, (byte) 0x13, (byte) 0x20, null);
                            ret = SUCCESS;
                            break;
                        } else {
                           ret = sendResponse(type, (byte) 0x13, (byte) 0x2F, null);
                           ret = FAIL;
                           break;
                        }

                    }
                }

            }
        }
        } finally {
            // Runs on every exit, including TIMEOUT and CANCEL, so the port and database are
            // always closed.
            Ddi.ddi_com_close(type);
            dbUtils.close();
        }
        return ret;
    }

    /**
     * Flips the buffer and walks a byte-by-byte state machine, filling info as fields arrive. It
     * returns 1 once a checksum matches and clears the buffer, dropping any bytes after that
     * frame. Otherwise it returns 0 with the limit put back to capacity, so the next put appends
     * after the bytes already held.
     */
    private int parseProtocal(ByteBuffer mInMsg, ValueInfo info) {
        // With no target, nothing is parsed and the buffer is left untouched.
        if(info == null){
            return 0;
        }

        ((Buffer) mInMsg).flip();
        // The switch below uses the literal values of these step numbers as its cases.
        int STEP_SOH = 0;
        int STEP_FRAME_ID = 1;
        int STEP_CMD = 2;
        int STEP_LEN = 3;
        int STEP_DATA = 4;
        int STEP_EOH = 5;
        int STEP_SUM = 6;

        int mCurrentStep = STEP_SOH;
        byte[] mData = null;

        int lenIdx = 0;
        int dataIdx = 0;

        while (mInMsg.hasRemaining()) {
            byte tmpByte = mInMsg.get();
            switch (mCurrentStep) {
                case 0:
                    if (tmpByte == (byte) 0x01) {
                        info.setSoh(tmpByte);
                        mCurrentStep = STEP_FRAME_ID;
                    } else {
                        LogUtils.debug("丢弃数据 {},step {}", Integer.toHexString(tmpByte & 0xff), mCurrentStep);
                        // compact moves the bytes after the rejected one to the front and flip
                        // rereads them from the start, so junk before a frame is discarded.
                        mInMsg.compact();
                        ((Buffer) mInMsg).flip();
                    }
                    break;
                case 1:
                    if(tmpByte == 0x01) {
                        // 忽略重复的起始字节
                        break;
                    } else if(tmpByte == 0x12 || tmpByte == 0x13 || tmpByte == 0x15) {
                        info.setFrameId(tmpByte);
                        mCurrentStep = STEP_CMD;
                    } else {
                        LogUtils.debug("丢弃数据 {},step {}", Integer.toHexString(tmpByte & 0xff), mCurrentStep);
                        mInMsg.compact();
                        ((Buffer) mInMsg).flip();
                    }
                    break;
                case 2:
                    info.setCmd(tmpByte);
                    // A 0x13 frame has no length, data or end byte and goes straight to the
                    // checksum.
                    if(info.getFrameId() == 0x13) {
                        mCurrentStep = STEP_SUM;
                    } else {
                        mCurrentStep = STEP_LEN;
                        lenIdx = 0;
                        dataIdx = 0;
                    }
                    break;
                case 3:
                    // 0x15 帧长度为两个字节
                    if (info.getFrameId() == 0x15) {
                        // A 0x15 frame has a two-byte big-endian length, with dataIdx counting the
                        // length bytes: 0x01 then 0x02 gives 258.
                        lenIdx = lenIdx << 8 | (tmpByte & 0xFF);
                        if ((++dataIdx) < 2) {
                            break;
                        }
                    } else {
                        lenIdx = tmpByte & 0xFF;
                    }
                    mData = new byte[lenIdx];
                    mCurrentStep = STEP_DATA;
                    // A zero length skips the data step and stores an empty array.
                    if (lenIdx == 0) {
                        info.setData(mData);
                        mCurrentStep = STEP_EOH;
                    }
                    dataIdx = 0;
                    break;
                case 4:
                    mData[dataIdx] = tmpByte;
                    if ((++dataIdx) >= lenIdx) {
                        mCurrentStep = STEP_EOH;
                        info.setData(mData);
                        dataIdx = 0;
                    }
                    break;
                case 5:
                    if (tmpByte == (byte) 0x03) {
                        info.setEoh(tmpByte);
                        mCurrentStep = STEP_SUM;
                    } else {
                        // A wrong end byte drops the bytes up to it and restarts the search for a
                        // start byte.
                        mInMsg.compact();
                        ((Buffer) mInMsg).flip();
                        mCurrentStep = STEP_SOH;
                    }
                    break;
                case 6:
                    if (info.getSum() == tmpByte) {
                        ((Buffer) mInMsg).clear();
                        LogUtils.debug("命令解析成功");
                        return 1;
                    } else {
                        LogUtils.debug("命令解析失败");
                        mInMsg.compact();
                        ((Buffer) mInMsg).flip();
                        mCurrentStep = STEP_SOH;
                    }
                    break;
            }
        }
        ((Buffer) mInMsg).limit(mInMsg.capacity());
        return  0;
    }

    /**
     * Fields of the frame being parsed; byCom reads them after parseProtocal returns 1.
     */
    private class ValueInfo {
        private byte soh;
        private byte eoh;
        private byte frameId;
        private byte cmd;
        private byte[] data;

        public byte getEoh() {
            return  eoh;
        }

        public void setEoh(byte b) {
            eoh = b;
        }

        public byte getSoh() {
            return soh;
        }

        public void setSoh(byte b) {
            soh = b;
        }

        public byte getFrameId() {
            return frameId;
        }

        public void setFrameId(byte b) {
            frameId = b;
        }

        public byte getCmd() {
            return cmd;
        }

        public void setCmd(byte b) {
            cmd = b;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] b) {
            data = b;
        }

        /**
         * Sums soh, frame id, command, the data length's low byte, each data byte and eoh,
         * wrapping to a byte. For example 0x01, 0x12, 0xEE, data {0x03} and end 0x03:
         * 0x01+0x12+0xEE is 0x101, which wraps to 0x01, then +1 gives 0x02, +3 gives 0x05 and +3
         * gives 0x08.
         */
        public byte getSum() {
            byte sum = 0;
            sum = (byte) ((soh & 0xFF) + (frameId & 0xFF) + (cmd & 0xFF));
            if(data!=null){
                sum += (data.length & 0xFF);
                for(byte it : data){
                    sum += (it & 0xFF);
                }
            }
            sum += (eoh & 0xFF);
            return sum;
        }
    }

    /**
     * Writes a reply frame of four 0x01 bytes, frame id, command, optional length and data, and a
     * checksum, with no end byte, and returns the write status. The checksum adds the bytes from
     * the last start byte onward: for 0x13, 0x20 it is 0x01+0x13+0x20, which is 0x34. The 128-byte
     * buffer holds data of up to 120 bytes.
     */
    private int sendResponse(int type, byte frameId, byte cmd, byte[] data) {
        byte[] byteSend = new byte[128];
        Arrays.fill(byteSend, 0, 4, (byte) 0x01);

        byteSend[4] = frameId;
        byteSend[5] = cmd;

        int index = 6;
        if(data != null){
            byteSend[index++] = (byte) data.length;
            System.arraycopy(data, 0, byteSend, index, data.length);
            index += data.length;
        }

        byte sum = 0;
        for(int i=3; i < index; i++){
            sum += byteSend[i];
        }
        byteSend[index++] = sum;

        LogUtils.debug("send {}",ByteUtils.byteArray2HexString(Arrays.copyOfRange(byteSend, 0, index)));
        return Ddi.ddi_com_write(type, byteSend, index);
    }

}
