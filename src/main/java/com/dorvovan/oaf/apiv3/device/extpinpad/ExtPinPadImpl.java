/*
 * Drives an external PIN pad over a serial port. Each public method packs a command into a byte
 * array and hands it to an ExternalComm frame object along with two header bytes. It then waits,
 * sometimes for an ack and usually for a reply frame, and reads a status byte from the reply. The
 * port number and serial settings live in mCom and mComCfg; the constructor or initExtPinPad sets
 * them, and the CommInterface callbacks that ExternalComm calls read them. Work keys are reached
 * through slots computed from a master slot, and cipher input is zero-padded to the block size
 * before sending. Most synchronous methods clear and close the port after reading the reply, while
 * PIN and amount entry report through listeners.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.OnFrameListener;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrComAttr;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExtPinPadImpl implements ExtPinPad {
    /**
     * Serial attributes (baud, parity code, data bits, stop bits) that commOpen passes to
     * ddi_com_open. Only initConCfg and initExtPinPad change them, so new values apply from the
     * next open onward.
     */
    private StrComAttr mComCfg = new StrComAttr();
    /**
     * Frame layer wrapping mCommInterface, through which every command is sent and received.
     * initExtPinPad replaces it with a new instance, so callers should not keep a reference to the
     * old one.
     */
    private ExternalComm mPinPadFrame;
    /**
     * Port number handed to every Ddi call. It is picked from the device model at construction and
     * overwritten by initExtPinPad's com argument.
     */
    private int mCom;
    /**
     * Key lengths in bytes that getAlgType maps to the algorithm code sent in key-loading frames.
     * TDES_LEN also serves as the 16-byte length accepted for SM4 and AES keys.
     */
    private static final int DES_LEN = 8;
    private static final int TDES_LEN = 16;
    private static final int TRIPLE_DES_LEN = 24;
    /**
     * Highest master slot accepted. Every check uses "> MASTER_KEY_MAX_IDX || < 0", so the valid
     * range is 0 to 112 inclusive, and the check runs before any frame is built.
     */
    private static final int MASTER_KEY_MAX_IDX = 112;
    // Commands name a work key slot in one byte, so master keys above 63 have no work keys.
    private static final int WORK_KEY_MAX_IDX = 0xFF;
    private static final byte []gTran_key = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Defaults come from initConCfg, so the pad works without a later initExtPinPad call. The
     * frame object is created after the settings because its callbacks read mComCfg and mCom
     * whenever they run.
     */
    public ExtPinPadImpl(Context context) {
        initConCfg();
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /**
     * Fixed defaults: 38400 baud, parity code 0, 8 data bits, 1 stop bit. The port follows the
     * model string: "N86" selects 101, "N82" selects 1, and anything else selects 0.
     */
    private void initConCfg() {
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);
        // ro.xgd.type is read first, with ro.product.model as its fallback and then an empty
        // string. The empty string matches neither model and so selects port 0.
        String model = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
        LogUtils.debug("current model:{}", model);
        if ("N86".equals(model)) {
            mCom = 101;
        } else if ("N82".equals(model)) {
            mCom = 1;
        } else {
            mCom = 0;
        }
    }

    /**
     * Adapter that ExternalComm calls for raw I/O. Each callback reads mCom when it runs, so a
     * port change made by initExtPinPad affects this same instance.
     */
    private final CommInterface mCommInterface = new CommInterface() {
        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", mCom);
            return Ddi.ddi_com_open(mCom, mComCfg);
        }

        @Override
        public int commWrite(byte[] data, int len) {
            return Ddi.ddi_com_write(mCom, data, len);
        }

        // Maps ddi_com_read results: -1 becomes 0, any other value of 0 or below becomes -1, and a
        // positive byte count passes through. For example, a driver result of -1 returns 0, 0
        // returns -1, and 12 returns 12. The second argument goes to the driver as its read
        // timeout.
        @Override
        public int commRead(byte[] data, int timeout) {
            LogUtils.debug("commRead len:{}", timeout);
            int realLen = Ddi.ddi_com_read(mCom, data, timeout);
            if (realLen == -1) {
                return 0;
            }
            if (realLen <= 0) {
                return -1;
            }
            return realLen;
        }

        @Override
        public void commClearBuffer() {
            LogUtils.debug("clear buffer");
            Ddi.ddi_com_clear(mCom);
        }

        @Override
        public void commClose() {
            Ddi.ddi_com_close(mCom);
        }
    };

    /**
     * Reconfigures the link. A null entity makes initConCfg restore the default serial settings
     * and the model-based port. mCom is then set to com on both branches, so the com argument
     * always decides the port.
     */
    @Override
    public void initExtPinPad(int com, SerialCfgEntity serialCfgEntity) {
        if (serialCfgEntity == null) {
            initConCfg();
        } else {
            mComCfg.setBaud(serialCfgEntity.getBaudRate());
            // Parity characters map as 'n' to 0 and 'e' to 2. Any other character, including 'o'
            // or an uppercase letter, maps to 1.
            switch (serialCfgEntity.getParity()) {
                case 'n':
                    mComCfg.setParity(0);
                    break;
                case 'e':
                    mComCfg.setParity(2);
                    break;
                default:
                    mComCfg.setParity(1);
                    break;
            }
            mComCfg.setDatabits(serialCfgEntity.getDataBits());
            mComCfg.setStopbits(serialCfgEntity.getStopBits());
        }
        mCom = com;
        // A new ExternalComm is built so later commands go through a frame object created after
        // the new settings; the previous instance is dropped.
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /**
     * Loads the key bytes as given into master slot mKeyIdx. It returns -2 for a bad slot, a null
     * algorithm, a null key or a length getAlgType rejects, and -1 when sending fails or the
     * status byte is nonzero. A receive result of 0 or below is returned unchanged, and success
     * returns 0.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algType, byte[] mk) {
        // 128 bytes easily hold the 4-byte header plus the longest accepted key of 24 bytes.
        byte[] cmd = new byte[128];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || algType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (mk == null) {
            LogUtils.debug("mk null");
            return -2;
        }
        int mkLen = mk.length;
        // getAlgType both checks the length and yields the algorithm code. For example, DES with
        // 16 bytes gives 0x01, AES with 24 gives 0x05, and SM4 with 8 gives -2, which is returned
        // at once.
        int encryMode = getAlgType(algType, mkLen);
        if (encryMode < 0) {
            return encryMode;
        }
        int i = 0;
        // Layout: opcode 0x90, algorithm code, slot, key length, key bytes. Arrays.copyOf trims
        // the frame to i bytes, so a 16-byte key makes a 20-byte frame.
        cmd[i++] = (byte)0x90;
        cmd[i++] = (byte)encryMode;
        cmd[i++] = (byte)mKeyIdx;
        cmd[i++] = (byte)mkLen;
        System.arraycopy(mk, 0, cmd, i, mkLen);
        i += mkLen;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        byte[] rxBuf = new byte[32];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        // The port is cleared and closed before the result is examined, so the link is released
        // after a failed receive as well as a good one.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret <= 0) {
            return ret;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rev));
        // The first reply byte is the pad's status: 0x00 maps to 0 and any other value to -1.
        if (rev[0] == 0x00) {
            return 0;
        }
        return -1;
    }

    /**
     * Loads a master key sent enciphered under the key in slot tek. decryptByKey is called with
     * tek as the source slot, mKeyIdx in the destination byte and no work key type. Success means
     * decryptByKey returned non-null, which gives 0; otherwise the result is -1, or -2 for invalid
     * input. No key-length check is made here.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum,
                              int tek, byte[] iv, byte[] mk) {
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || tek < 0 || algType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (mk == null) {
            LogUtils.debug("mk is null");
            return -2;
        }
        byte[] data = decryptByKey(tek, mKeyIdx, algType, null, cipherModeEnum, iv, mk);
        if (data != null) {
            return 0;
        }
        return -1;
    }

    /**
     * Builds the 0xA0 load frame: algorithm code, tek slot, target slot, mode flag, key length,
     * two zero bytes, then the key. Validation and reply handling are the same as in
     * writeMasterKey.
     */
    private int writeMasterKeyByTEK(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum,
                                    int tek, byte[] mk) {
        byte[] cmd = new byte[128];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || tek < 0 || algType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (mk == null) {
            LogUtils.debug("mk null");
            return -2;
        }
        int mkLen = mk.length;
        int encryMode = getAlgType(algType, mkLen);
        if (encryMode < 0) {
            return encryMode;
        }
        int i = 0;
        cmd[i++] = (byte)0xA0;
        cmd[i++] = (byte)encryMode;
        cmd[i++] = (byte)tek;
        cmd[i++] = (byte)mKeyIdx;
        // Only CBC sends 0x01; ECB and null both send 0x00.
        cmd[i++] = (byte)(cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? 0x01 : 0x00);
        cmd[i++] = (byte)mkLen;
        cmd[i++] = 0x00;
        cmd[i++] = 0x00;
        System.arraycopy(mk, 0, cmd, i, mkLen);
        i += mkLen;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        byte[] rxBuf = new byte[32];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret <= 0) {
            return ret;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rev));
        if (rev[0] == 0x00) {
            return 0;
        }
        return -1;
    }

    /**
     * Loads a work key under master slot mKeyIdx into the slot derived for wKeyType. For example,
     * master 3 with PINKEY targets slot 3*4+1 = 13. Return codes match writeMasterKey.
     */
    @Override
    public int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algType,
                            ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] wk) {
        byte[] cmd = new byte[128];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || algType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (wk == null) {
            LogUtils.debug("wk is null");
            return -2;
        }
        int wkLen = wk.length;
        int encryMode = getAlgType(algType, wkLen);
        if (encryMode < 0) {
            return encryMode;
        }
        // The derived slot must fit the single byte it is sent in, so anything above
        // WORK_KEY_MAX_IDX is rejected before the frame is built.
        int realKeyIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
        LogUtils.debug("WKey realIndex:{}", realKeyIdx);
        if (realKeyIdx > WORK_KEY_MAX_IDX) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        int i = 0;
        // Layout: 0x91, algorithm code, master slot, work slot, mode flag, key length, a zero
        // byte, IV length, IV bytes, key bytes.
        cmd[i++] = (byte)0x91;
        cmd[i++] = (byte)encryMode;
        cmd[i++] = (byte)mKeyIdx;
        cmd[i++] = (byte)realKeyIdx;
        cmd[i++] = (byte)(cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? 0x01 : 0x00);
        cmd[i++] = (byte)wkLen;
        cmd[i++] = 0x00;
        // An IV is sent only for CBC with a non-empty IV; otherwise the IV length byte is 0 and no
        // IV bytes follow. For example, CBC with an 8-byte IV and a 16-byte key gives 7 + 1 + 8 +
        // 16 = 32 bytes.
        if (iv == null || iv.length == 0 || cipherModeEnum == ExtPinPadCipherModeEnum.ECB) {
            cmd[i++] = 0x00;
        } else {
            cmd[i++] = (byte)iv.length;
            System.arraycopy(iv, 0, cmd, i, iv.length);
            i += iv.length;
        }
        System.arraycopy(wk, 0, cmd, i, wkLen);
        i += wkLen;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("writeWorkKey err {}", ret);
            return -1;
        }

        byte[] rxBuf = new byte[32];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret <= 0) {
            return ret;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("writeWorkKey返回数据:{}", ByteUtils.byteArray2HexString(rev));
        if (rev[0] == 0x00) {
            return 0;
        }
        return -1;
    }

    /**
     * Asks whether a key exists, either in a master slot or, when wkTypeEnum is given, in the
     * derived work slot. The result is true only when a reply arrives with status 0. A send or
     * receive failure also gives false, so false alone does not tell absence from a link error.
     */
    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wkTypeEnum) {
        byte[] cmd = new byte[128];
        int i = 0;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return false;
        }
        if (wkTypeEnum != null) {
            mKeyIdx = getWorkIdxByMasterIdx(mKeyIdx, wkTypeEnum, true);
            LogUtils.debug("{} realIdx:{}", wkTypeEnum, mKeyIdx);
        }
        // The slot travels as four bytes from intToBytes2. It comes after a fixed nine-byte prefix
        // and a flag byte that is 0 for a master key and 1 for a work key, making a 14-byte frame.
        byte[] keyIdx = ByteUtils.intToBytes2(mKeyIdx);
        cmd[i++] = (byte)0x9F;
        cmd[i++] = 0;
        cmd[i++] = 0;
        cmd[i++] = 0;
        cmd[i++] = 1;
        cmd[i++] = 8;
        cmd[i++] = 0;
        cmd[i++] = 0;
        cmd[i++] = 0;
        cmd[i++] = (byte)(wkTypeEnum == null ? 0x00 : 0x01);
        System.arraycopy(keyIdx, 0, cmd, i, 4);
        i += 4;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("send data err: {}", ret);
            return false;
        }

        byte[] rxBuf = new byte[32];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret <= 0) {
            return false;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rev));
        if (rev[0] == 0x00) {
            return true;
        }
        return false;
    }

    /**
     * With no work key type, encryptByKey sends work flag 0 and uses mKeyIdx itself as the slot.
     */
    @Override
    public byte[] calcByMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algType,
                                  ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        return encryptByKey(mKeyIdx, null, algType, cipherModeEnum, iv, data);
    }

    /**
     * Rejects null data, key type or mode before calling encryptByKey, which then maps the master
     * slot to the work slot for wkTypeEnum.
     */
    @Override
    public byte[] calcByWorkKey(int mKeyIdx, WorkKeyTypeEnum wkTypeEnum, ExtPinPadKeyAlgTypeEnum algType,
                                ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        if (data == null || wkTypeEnum == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        return encryptByKey(mKeyIdx, wkTypeEnum, algType, cipherModeEnum, iv, data);
    }

    /**
     * Cipher path shared by calcByMasterKey and calcByWorkKey. It returns the pad's output at the
     * padded length, or null on a validation, send, receive or status failure.
     */
    private byte[] encryptByKey(int keyIdx, WorkKeyTypeEnum wkTypeEnum, ExtPinPadKeyAlgTypeEnum algType,
                                ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        int cmdLen = 0;
        int lenIdx = 0;
        if (keyIdx > MASTER_KEY_MAX_IDX || keyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", keyIdx);
            return null;
        }
        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        byte[] newData = null;
        // Zero-pads the data to the block size: 16 for AES and 8 otherwise. For example, 10 bytes
        // under DES become 16, 17 bytes under AES become 32, and empty input stays at 0 bytes.
        // Callers get the padded length back, not the input length.
        if (algType == ExtPinPadKeyAlgTypeEnum.AES) {
            newData = new byte[(data.length + 15) / 16 * 16];
        } else {
            newData = new byte[(data.length + 7) / 8 * 8];
        }
        System.arraycopy(data, 0, newData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(newData));
        // The 32 spare bytes cover the header, the length fields and the longest IV of 16 bytes.
        byte[] cmd = new byte[newData.length + 32];
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short)newData.length);
        int workIdx = keyIdx;
        if (wkTypeEnum != null) {
            workIdx = getWorkIdxByMasterIdx(keyIdx, wkTypeEnum, true);
            LogUtils.debug("{} realIdx:{}", wkTypeEnum, workIdx);
            if (workIdx > WORK_KEY_MAX_IDX) {
                LogUtils.debug("mKeyIdx err {}", keyIdx);
                return null;
            }
        }
        // An AES IV, when given, must be exactly 16 bytes. IVs for other algorithms are not
        // length-checked here.
        if (algType == ExtPinPadKeyAlgTypeEnum.AES && iv != null && iv.length != 16) {
            LogUtils.error("iv length error");
            return null;
        }

        // Only the opcode depends on the algorithm: 0x94 for AES and 0x92 for every other type.
        // The next byte is the master (0) or work (1) flag.
        cmd[cmdLen++] = algType == ExtPinPadKeyAlgTypeEnum.AES ? (byte)0x94 : (byte)0x92;
        cmd[cmdLen++] = (byte)(wkTypeEnum == null ? 0x00 : 0x01);
        cmd[cmdLen++] = (byte)workIdx;
        // ECB clears iv, so later only a zero IV length byte is written; CBC keeps the caller's
        // IV.
        switch (cipherModeEnum) {
            case ECB:
                cmd[cmdLen++] = (byte)0x00;
                iv = null;
                break;
            case CBC:
                cmd[cmdLen++] = (byte)0x01;
                break;
        }
        // The two length bytes from short2ByteArrayHigh describe the padded length, not the
        // caller's data length.
        lenIdx = cmdLen;
        cmd[lenIdx] = dataLen[0];
        cmd[lenIdx + 1] = dataLen[1];
        cmdLen += 2;
        // AES sends the whole 16-byte iv, other algorithms the first 8 bytes
        if (iv == null) {
            cmd[cmdLen++] = 0x00;
        } else {
            int ivLen = algType == ExtPinPadKeyAlgTypeEnum.AES ? 16 : 8;
            cmd[cmdLen++] = (byte)ivLen;
            System.arraycopy(iv, 0, cmd, cmdLen, ivLen);
            cmdLen += ivLen;
        }

        System.arraycopy(newData, 0, cmd, cmdLen, newData.length);
        cmdLen += newData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, cmdLen));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }

        // The buffer holds the status byte plus the padded data, which is what the success branch
        // copies from index 1.
        byte[] rxBuf = new byte[32+newData.length];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret <= 0) {
            return null;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(rev));
        if (rev[0] == 0x00) {
            byte[] respData = new byte[newData.length];
            System.arraycopy(rxBuf, 1, respData, 0, respData.length);
            return respData;
        }
        return null;
    }

    /**
     * Decrypt counterpart of encryptByKey, with an extra destination slot byte after the source
     * slot. The TEK master-key load uses it with the TEK slot as source and the target master slot
     * as destination.
     */
    private byte[] decryptByKey(int srcAreaMKIdx, int dstAreaMKIdx, ExtPinPadKeyAlgTypeEnum algType,
                                WorkKeyTypeEnum wkTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum,
                                byte[] iv, byte[] srcData) {
        int cmdLen = 0;
        int lenIdx = 0;
        if (srcAreaMKIdx > MASTER_KEY_MAX_IDX || srcAreaMKIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", srcAreaMKIdx);
            return null;
        }
        if (srcData == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        byte[] newData = null;
        if (algType == ExtPinPadKeyAlgTypeEnum.AES) {
            newData = new byte[(srcData.length + 15) / 16 * 16];
        } else {
            newData = new byte[(srcData.length + 7) / 8 * 8];
        }
        System.arraycopy(srcData, 0, newData, 0, srcData.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(newData));
        byte[] cmd = new byte[newData.length + 32];
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short)newData.length);
        int workIdx = srcAreaMKIdx;
        if (wkTypeEnum != null) {
            workIdx = getWorkIdxByMasterIdx(srcAreaMKIdx, wkTypeEnum, true);
            LogUtils.debug("{} realIdx:{}", wkTypeEnum, workIdx);
            if (workIdx > WORK_KEY_MAX_IDX) {
                LogUtils.debug("mKeyIdx err {}", srcAreaMKIdx);
                return null;
            }
        }
        if (algType == ExtPinPadKeyAlgTypeEnum.AES && iv != null && iv.length != 16) {
            LogUtils.error("iv length error");
            return null;
        }
        // Opcode 0x95 for AES and 0x93 for every other algorithm type.
        cmd[cmdLen++] = algType == ExtPinPadKeyAlgTypeEnum.AES ? (byte)0x95 : (byte)0x93;
        cmd[cmdLen++] = (byte)(wkTypeEnum == null ? 0x00 : 0x01);
        cmd[cmdLen++] = (byte)workIdx;
        cmd[cmdLen++] = (byte)dstAreaMKIdx;
        switch (cipherModeEnum) {
            case CBC:
                cmd[cmdLen++] = (byte)0x01;
                break;
            case ECB:
                cmd[cmdLen++] = (byte)0x00;
                iv = null;
                break;
        }
        lenIdx = cmdLen;
        cmd[lenIdx] = dataLen[0];
        cmd[lenIdx + 1] = dataLen[1];
        cmdLen += 2;
        // Unlike encryptByKey, the IV is copied at its own length, so a 16-byte IV is sent whole
        // for any algorithm. In ECB mode the switch above has already set iv to null.
        if (iv == null || iv.length == 0) {
            cmd[cmdLen++] = 0x00;
        } else {
            cmd[cmdLen++] = (byte)iv.length;
            System.arraycopy(iv, 0, cmd, cmdLen, iv.length);
            cmdLen += iv.length;
        }
        System.arraycopy(newData, 0, cmd, cmdLen, newData.length);
        cmdLen += newData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, cmdLen));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }

        byte[] rxBuf = new byte[32+newData.length];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret <= 0) {
            return null;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(rev));
        if (rev[0] == 0x00) {
            byte[] respData = new byte[newData.length];
            System.arraycopy(rxBuf, 1, respData, 0, respData.length);
            return respData;
        }
        return null;
    }

    /**
     * Computes an 8-byte MAC with the MAC work key of mKeyIdx. Only ECB or a null cipher mode gets
     * past the CBC check. macAlgMode CBC becomes 0x00 and X919 becomes 0x01; any other mode
     * returns null.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode,
                          ExtPinPadCipherModeEnum cipherModeEnum, byte[] integrityVector, byte[] data) {
        int i = 0;
        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgMode);
        if (macAlgMode == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }
        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }

        // Data is zero-padded to 8 bytes, so 20 bytes become 24.
        byte[] newData = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, newData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(newData));
        byte[] cmd = new byte[newData.length + 32];
        // The MAC slot is mKeyIdx*4, so master 2 uses slot 8. Master 64 gives 256, which the next
        // check rejects.
        int workIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", workIdx);
        if (workIdx > WORK_KEY_MAX_IDX) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }

        // Layout: 0xA6, work slot, MAC mode, a zero byte, two length bytes, a zero byte, then the
        // padded data.
        cmd[i++] = (byte)0xA6;
        cmd[i++] = (byte)workIdx;
        switch (macAlgMode) {
            case CBC:
                cmd[i++] = 0x00;
                break;
            case X919:
                cmd[i++] = 0x01;
                break;
            default:
                LogUtils.error("{} don't support", macAlgMode);
                return null;
        }
        cmd[i++] = 0x00;
        byte[] cmdLen = ByteUtils.short2ByteArrayHigh((short)newData.length);
        cmd[i++] = cmdLen[0];
        cmd[i++] = cmdLen[1];
        cmd[i++] = 0x00;
        System.arraycopy(newData, 0, cmd, i, newData.length);
        i += newData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        byte[] rxBuf = new byte[32];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret <= 0) {
            return null;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(rev));
        if (rev[0] == 0x00) {
            // The MAC is the 8 bytes that follow the status byte.
            byte[] mac = new byte[8];
            System.arraycopy(rxBuf, 1, mac, 0, 8);
            return mac;
        }
        return null;
    }

    /**
     * Starts PIN entry with the PIN work key of mKeyIdx. The method returns sendFrameData's
     * result, and the PIN block arrives later through the OnFrameListener. Each validation failure
     * both calls the listener with -2 and returns -2.
     */
    @Override
    public int inputPin(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algType, PinAlgorithmModeEnum pinAlgorithmModeEnum,
                        int minLen, int maxLen, String cardNumber, int timeout, OnExtPinPadInputPinListener listener) {
        LogUtils.debug("inputPin-- mKeyIdx:{}", mKeyIdx);
        if (listener == null) {
            LogUtils.error("listener is null");
            return -2;
        }
        int ret;
        byte[] cmd = new byte[128];
        int i = 0;

        // Frame callback: a nonzero result is forwarded as is, and a nonzero status byte becomes
        // -7011. A reply holding only the status byte becomes -7003; otherwise the bytes from
        // index 2 on are delivered. If data is null with result 0, the listener is not called.
        OnFrameListener o = new OnFrameListener() {
            @Override
            public void onCommResult(int result, byte[] data) {
                LogUtils.debug("onCommResult retCode:{} data:{}", result, ByteUtils.byteArray2HexString(data));
                if (result != 0) {
                    listener.onInputPinResult(result, null);
                    return;
                }
                if (data != null) {
                    byte dataRet = data[0];
                    if (dataRet != 0x00) {
                        LogUtils.debug("PinPad_ Other");
                        listener.onInputPinResult(-7011, null);
                        return;
                    } else {
                        LogUtils.debug("PinPad_Input OK");
                    }
                    if (data.length == 0x01) {
                        LogUtils.debug("PinPad_No_Pin_Input");
                        listener.onInputPinResult(-7003, null);
                        return;
                    }
                    listener.onInputPinResult(0, Arrays.copyOfRange(data, 2, data.length));
                }
            }
        };

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            listener.onInputPinResult(-2, null);
            return -2;
        }
        // Requires 4 ≤ minLen ≤ maxLen ≤ 12, a timeout of 0 or more and a non-empty card number,
        // because the card number is sent inside the frame.
        if (minLen > maxLen || minLen < 4 || maxLen > 12 || timeout < 0 || TextUtils.isEmpty(cardNumber)) {
            LogUtils.error("param error");
            listener.onInputPinResult(-2, null);
            return -2;
        }
        int realKeyIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, realKeyIdx);
        if (realKeyIdx > WORK_KEY_MAX_IDX) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            listener.onInputPinResult(-2, null);
            return -2;
        }
        Arrays.fill(cmd, (byte) 0);
        cmd[i++] = (byte) 0xA5;
        // DES sends 0x00, SM4 sends 0x03 and every other algorithm sends 0x04.
        switch (algType) {
            case DES:
                cmd[i++] = 0x00;
                break;
            case SM4:
                cmd[i++] = 0x03;
                break;
            default:
                cmd[i++] = 0x04;
        }
        // The enum's ordinal is sent as the PIN format code, so reordering PinAlgorithmModeEnum
        // changes what the pad receives.
        cmd[i++] = (byte)pinAlgorithmModeEnum.ordinal();
        cmd[i++] = (byte) realKeyIdx;
        cmd[i++] = (byte) minLen;
        cmd[i++] = (byte) maxLen;
        cmd[i++] = (byte) timeout;
        // Two fixed 0x01 bytes come before the length-prefixed card number, which is encoded as
        // UTF-8.
        cmd[i++] = 0x01;
        cmd[i++] = 0x01;
        byte []buff = cardNumber.getBytes(StandardCharsets.UTF_8);
        cmd[i++] = (byte) buff.length;
        System.arraycopy(buff, 0, cmd, i, buff.length);

        i += buff.length;
        // This overload takes the timeout and the listener, so the reply is handled by o instead
        // of being read here. The port is then cleared and closed right after sending.
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i), timeout, o);
        LogUtils.debug("sendFrameData {}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        return ret;
    }

    /**
     * Sends a 0x13/0x8C frame with no data, then tells the frame layer to cancel. inputOfflinePin
     * calls this when its frame result is nonzero.
     */
    @Override
    public void backToMainScreen() {
        int ret2;
        ret2 = mPinPadFrame.sendFrameData((byte) 0x13, (byte) 0x8C, null, null, 1);
        LogUtils.debug("CMD_CANCEL {}", ret2);
        mPinPadFrame.cancel();
    }

    /**
     * Reads the serial number. It sends one command byte, needs an ack within a timeout of 200,
     * then returns reply bytes 2 to 12 as a String in the platform charset. It returns "" when
     * sending or the ack fails and null when no reply data arrives.
     */
    @Override
    public String extPinPadGetSn() {
        byte[] cmd = new byte[16];
        int i = 0;
        byte rxBuf[] = new byte[64];

        cmd[i++] = 0x04;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return "";
        }

        // The ack is read as its own step before the data frame; on failure the port is cleared
        // and closed before returning.
        ret = mPinPadFrame.receiveAckFrame(200);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
            return "";
        }

        ret = mPinPadFrame.receiveFrameData(rxBuf, 1000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(rev));
            // Eleven bytes after a two-byte prefix; rxBuf has 64 bytes, so this range is always in
            // bounds.
            byte[] sn = Arrays.copyOfRange(rxBuf, 2, 13);
            return new String(sn);
        }
        return null;
    }

    /**
     * Shows content on a one-based line. It returns -2 for a line below 1 or null content, -1 on
     * send, ack or status failure, 0 on success, and the receive result when no data arrives.
     * Success is read from the second reply byte, not the first.
     */
    @Override
    public int lcdShowText(int line, int offset, boolean highlight,
                           LcdDisplayModeEnum lcdDisplayModeEnum, LcdAlignEnum lcdAlignEnum, byte[] content) {
        byte[] cmd = new byte[128];
        int i = 0;
        if (line < 1 || content == null){
            return -2;
        }
        cmd[i++] = (byte)0xA0;
        cmd[i++] = (byte)(line - 1);
        cmd[i++] = (byte)offset;
        // A null or POSITIVE mode uses LEFT 0x04, RIGHT 0x10 and 0x08 for anything else. Other
        // modes use the same codes plus 1: 0x05, 0x11 and 0x09.
        if (lcdDisplayModeEnum == null || lcdDisplayModeEnum == LcdDisplayModeEnum.POSITIVE) {
            switch (lcdAlignEnum) {
                case LEFT:
                    cmd[i++] = 0x04;
                    break;
                case RIGHT:
                    cmd[i++] = 0x10;
                    break;
                default:
                    cmd[i++] = 0x08;
                    break;
            }
        } else {
            switch (lcdAlignEnum) {
                case LEFT:
                    cmd[i++] = 0x05;
                    break;
                case RIGHT:
                    cmd[i++] = 0x11;
                    break;
                default:
                    cmd[i++] = (byte)0x09;
                    break;
            }
        }
        if (highlight) {
            cmd[i++] = 0x01;
        } else {
            cmd[i++] = 0x00;
        }

        System.arraycopy(content, 0, cmd, i, content.length);
        i += content.length;
        // The content is followed by a zero terminator byte.
        cmd[i++] = 0x00;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        //接收结果
        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("showText return data:{}", ByteUtils.byteArray2HexString(rev));
            if (rev[1] == 0x00) {
                return 0;
            }
            return -1;
        }
        LogUtils.error("receive data error");
        return ret;
    }

    /**
     * Draws the image named by path. x, y, width and height each go as four bytes from
     * intToBytes2, followed by the path in the platform charset and a zero terminator. Checks and
     * return codes match lcdShowText, with a longer ack wait.
     */
    @Override
    public int lcdShowImage(int x, int y, int width, int height, String path) {
        byte[] cmd = new byte[256];
        int i = 0;
        if (x < 0 || y < 0 || width < 0 || height < 0 || TextUtils.isEmpty(path)) {
            return -2;
        }
        cmd[i++] = (byte)0xA1;
        byte[] byteX = ByteUtils.intToBytes2(x);
        byte[] byteY = ByteUtils.intToBytes2(y);
        byte[] byteW = ByteUtils.intToBytes2(width);
        byte[] byteH = ByteUtils.intToBytes2(height);
        System.arraycopy(byteX, 0, cmd, i, 4);
        i += 4;
        System.arraycopy(byteY, 0, cmd, i, 4);
        i += 4;
        System.arraycopy(byteW, 0, cmd, i, 4);
        i += 4;
        System.arraycopy(byteH, 0, cmd, i, 4);
        i += 4;
        byte[] content = path.getBytes();
        System.arraycopy(content, 0, cmd, i, content.length);
        i += content.length;
        cmd[i++] = 0x00;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(3000);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        //接收结果
        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(rev));
            if (rev[1] == 0x00) {
                return 0;
            }
            return -1;
        }
        LogUtils.error("receive data error");
        return ret;
    }

    /**
     * Clears the display with 0xB0 0xFF. Send and ack failures are only logged, and every step
     * still runs, ending with a clear and close of the port.
     */
    @Override
    public void lcdClean() {
        byte[] cmd = new byte[128];
        int i = 0;
        cmd[i++] = (byte)0xB0;
        cmd[i++] = (byte)0xFF;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        //接收结果
        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 1000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(rev));
            return;
        }
        LogUtils.error("receive data error");
    }

    /**
     * Sets four LEDs after opcode 0x69, one byte each (1 on, 0 off). Any non-empty reply counts as
     * success; otherwise the receive result is returned. Because this and beep are both
     * synchronized on the instance, their frames cannot interleave with each other.
     */
    @Override
    public synchronized int setLedLight(boolean blue, boolean yellow, boolean green, boolean red) {
        LogUtils.debug("blue:{} yellow:{} green:{} red:{}", blue, yellow, green, red);
        byte[] cmd = new byte[128];
        int i = 0;
        cmd[i++] = 0x69;
        cmd[i++] = (byte)(blue ? 0x01 : 0x00);
        cmd[i++] = (byte)(yellow ? 0x01 : 0x00);
        cmd[i++] = (byte)(green ? 0x01 : 0x00);
        cmd[i++] = (byte)(red ? 0x01 : 0x00);
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("setLed err {}", ret);
            return -1;
        }

        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 500);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("setLed response data:{}", ByteUtils.byteArray2HexString(rev));
            return 0;
        }
        return ret;
    }

    /**
     * Sends a frame with header 0x15/0xDC whose last byte is 0x21 when bSound is true and 0x22
     * otherwise. Errors are only logged, and the method always goes on to read a reply and then
     * clear and close the port.
     */
    @Override
    public synchronized void beep(boolean bSound) {
        byte[] cmd = new byte[128];
        int i = 0;
        cmd[i++] = 0x01;
        cmd[i++] = 0x10;
        cmd[i++] = 0x10;
        cmd[i++] = 0x12;
        cmd[i++] = 0x01;
        cmd[i++] = 0x01;
        if (bSound) {
            cmd[i++] = 0x21;
        } else {
            cmd[i++] = 0x22;
        }
        int ret = mPinPadFrame.sendFrameData((byte)0x15, (byte) 0xDC, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 500);
        LogUtils.debug("ret：{}", ret);
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("setLed response data:{}", ByteUtils.byteArray2HexString(rev));
        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Requests device information under header 0x15/0xDC and parses the reply from index 4 on as
     * TLV data. Send and ack failures are only logged; the method still waits for the reply.
     */
    @Override
    public ExtPinPadInfoEntity getExtPinPadInfo() {

        byte[] cmd = new byte[128];
        int i = 0;
        cmd[i++] = 0x01;
        cmd[i++] = 0x10;
        cmd[i++] = 0x10;
        cmd[i++] = 0x18;
        cmd[i++] = 0x00;
        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] rxBuf = new byte[128];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 10000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("DeviceInfo response data:{}", ByteUtils.byteArray2HexString(rev));
            // A reply of four bytes or fewer returns null, as does a missing reply.
            if (rev.length > 4) {
                byte[] data = Arrays.copyOfRange(rev, 4, rev.length);
                Map<Byte, String> map = parseTlvData(data);
                Iterator<Byte> it = map.keySet().iterator();
                while (it.hasNext()) {
                    byte key = it.next();
                    String value = map.get(key);
                    LogUtils.debug("key:{} value:{}", ByteUtils.byteArray2HexString(new byte[]{key}), value);
                }
                ExtPinPadInfoEntity ePinPadInfo = new ExtPinPadInfoEntity();
                // Tags 0x00, 0x01, 0x03 and 0x06 fill the boot, core, app and hardware versions. A
                // missing tag leaves that field null, because map.get returns null.
                ePinPadInfo.setBootVersion(map.get((byte)0x00));
                ePinPadInfo.setCoreVersion(map.get((byte)0x01));
                ePinPadInfo.setAppVersion(map.get((byte)0x03));
                ePinPadInfo.setHardwareVersion(map.get((byte)0x06));
                return ePinPadInfo;
            }
        }
        return null;
    }

    /**
     * Blocking amount entry that returns the whole reply as a hex string. It returns "" on bad
     * input, a send failure or no reply. The receive waits timeout * 1000.
     */
    @Override
    public String inputAmount(int line, int decimalDigit, LcdDisplayModeEnum lcdDisplayModeEnum,
                              LcdAlignEnum lcdAlignEnum, int timeout) {
        byte[] cmd = new byte[128];
        int i = 0;
        if (line < 1 || decimalDigit < 0){
            LogUtils.error("Parameter invalid");
            return "";
        }

        cmd[i++] = (byte)0xB2;
        cmd[i++] = (byte)(line - 1);
        cmd[i++] = (byte)decimalDigit;

        // Minimum and maximum amounts each go as six bytes built from twelve hex digits, placed
        // between the decimal-digit byte and the display code.
        byte[] minAmount = ByteUtils.hexString2ByteArray("000000000000");
        byte[] maxAmount = ByteUtils.hexString2ByteArray("999999999999");
        System.arraycopy(minAmount, 0, cmd, i, minAmount.length);
        i += minAmount.length;
        System.arraycopy(maxAmount, 0, cmd, i, maxAmount.length);
        i += maxAmount.length;
        if (lcdDisplayModeEnum == null || lcdDisplayModeEnum == LcdDisplayModeEnum.POSITIVE) {
            switch (lcdAlignEnum) {
                case LEFT:
                    cmd[i++] = 0x04;
                    break;
                case RIGHT:
                    cmd[i++] = 0x10;
                    break;
                default:
                    cmd[i++] = 0x08;
                    break;
            }
        } else {
            switch (lcdAlignEnum) {
                case LEFT:
                    cmd[i++] = 0x05;
                    break;
                case RIGHT:
                    cmd[i++] = 0x11;
                    break;
                default:
                    cmd[i++] = 0x09;
                    break;
            }
        }
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("inputAmount err {}", ret);
            return "";
        }

        //接收结果
        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, timeout * 1000);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(rev));
            return ByteUtils.byteArray2HexString(rev);
        }
        LogUtils.error("receive data error");
        return "";
    }

    /**
     * Asynchronous amount entry. Checks and I/O run on ExecutorFactory's executor, so a bad
     * argument also reaches the listener, as -2. A send failure gives -4002, a receive result of
     * -3 stays -3 and other receive failures give -1. No display mode is taken, so the normal
     * display codes are always used.
     */
    @Override
    public void inputAmount(int line, int decimalDigit, LcdAlignEnum lcdAlignEnum, int timeout, OnExtPinPadInputAmountListener listener) {
        LogUtils.debug("inputAmount line:{} decimalDigit:{} timeout:{}", line, decimalDigit, timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadInputAmountListener is null");
            return;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] cmd = new byte[128];
                int i = 0;
                if (line < 1 || decimalDigit < 0 || timeout < 0) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputAmountResult(-2, "");
                    return;
                }

                cmd[i++] = (byte)0xB2;
                cmd[i++] = (byte)(line - 1);
                cmd[i++] = (byte)decimalDigit;

                byte[] minAmount = ByteUtils.hexString2ByteArray("000000000000");
                byte[] maxAmount = ByteUtils.hexString2ByteArray("999999999999");
                System.arraycopy(minAmount, 0, cmd, i, minAmount.length);
                i += minAmount.length;
                System.arraycopy(maxAmount, 0, cmd, i, maxAmount.length);
                i += maxAmount.length;
                switch (lcdAlignEnum) {
                    case LEFT:
                        cmd[i++] = 0x04;
                        break;
                    case RIGHT:
                        cmd[i++] = 0x10;
                        break;
                    default:
                        cmd[i++] = 0x08;
                        break;
                }
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
                if (ret != 0) {
                    LogUtils.error("inputAmount sendData error:{}", ret);
                    listener.onInputAmountResult(-4002, "");
                    return;
                }

                //接收结果
                byte[] rxBuf = new byte[16];
                ret = mPinPadFrame.receiveFrameData(rxBuf, timeout * 1000);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    byte[] rev = new byte[ret];
                    System.arraycopy(rxBuf, 0, rev, 0, rev.length);
                    LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(rev));
                    listener.onInputAmountResult(0, ByteUtils.byteArray2HexString(rev));
                } else {
                    LogUtils.error("receive data error:{}", ret);
                    if (ret == -3) {
                        listener.onInputAmountResult(-3, "");
                    } else {
                        listener.onInputAmountResult(-1, "");
                    }
                }
            }
        });

    }

    /**
     * Sends a length-prefixed list of key codes and returns the first reply byte. It returns -1 on
     * a send failure and the receive result when nothing arrives.
     */
    @Override
    public int extPinPadKeyEcho(byte[] keyCodes, int timeout) {
        byte[] cmd = new byte[128];
        int i = 0;
        cmd[i++] = (byte)0xB3;
        cmd[i++] = (byte)keyCodes.length;
        System.arraycopy(keyCodes, 0, cmd, i, keyCodes.length);
        i += keyCodes.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("pinPadKeyCallBack err {}", ret);
            return -1;
        }

        //接收结果
        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, timeout * 1000);
        LogUtils.debug("receive data ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(rev));
            return rxBuf[0];
        }
        return ret;
    }

    /**
     * Asynchronous key echo on the executor. Null or empty codes or a negative timeout give -2, a
     * send failure gives -4002, a receive result of -3 gives -3, and other receive failures give
     * -1. Each failure carries the byte -1, and success passes the first reply byte.
     */
    @Override
    public void extPinPadKeyEcho(byte[] keyCodes, int timeout, OnExtPinPadKeyEchoListener listener) {
        LogUtils.debug("extPinPadKeyEcho keyCodes:{} timeout:{}", ByteUtils.byteArray2HexString(keyCodes), timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadKeyEchoListener is null");
            return;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (keyCodes == null || keyCodes.length == 0 || timeout < 0) {
                    listener.onKeyEchoResult(-2, (byte) -1);
                    return;
                }
                byte[] cmd = new byte[128];
                int i = 0;
                cmd[i++] = (byte) 0xB3;
                cmd[i++] = (byte) keyCodes.length;
                System.arraycopy(keyCodes, 0, cmd, i, keyCodes.length);
                i += keyCodes.length;
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
                if (ret != 0) {
                    LogUtils.debug("pinPadKeyCallBack err {}", ret);
                    listener.onKeyEchoResult(-4002, (byte) -1);
                    return;
                }

                //接收结果
                byte[] rxBuf = new byte[16];
                ret = mPinPadFrame.receiveFrameData(rxBuf, timeout * 1000);
                LogUtils.debug("receive data ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    byte[] rev = new byte[ret];
                    System.arraycopy(rxBuf, 0, rev, 0, rev.length);
                    LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(rev));
                    listener.onKeyEchoResult(0, rxBuf[0]);
                } else {
                    if (ret == -3) {
                        listener.onKeyEchoResult(-3, (byte) -1);
                    } else {
                        listener.onKeyEchoResult(-1, (byte) -1);
                    }
                }
            }
        });
    }

    /**
     * Switches the pad's mode: the second byte is 0x03 when isOnline and 0x00 otherwise. An ack is
     * required first, and success is then read from the second reply byte.
     */
    @Override
    public int extPinPadChangeMode(boolean isOnline) {
        byte[] cmd = new byte[128];
        int i = 0;

        cmd[i++] = (byte)0xB1;
        cmd[i++] = (byte)(isOnline ? 0x03 : 0x00);
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = new byte[ret];
            System.arraycopy(rxBuf, 0, rev, 0, rev.length);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(rev));
            if (rev[1] == 0x00) {
                return 0;
            }
            return -1;
        }
        return ret;
    }

    /**
     * Offline PIN entry for EMV. Eight random bytes are sent first, then an entry request carrying
     * maxLen. The cipher bytes from the reply and the same random bytes are stored in both EmvCore
     * and EmvL2 before the listener is called. minLen is logged but never sent.
     */
    @Override
    public int inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener) {
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", minLen, maxLen);
        if (maxLen > 12 || timeout < 0 || listener == null) {
            LogUtils.error("param error");
            return -2;
        }
        // rand is captured by the callback, so the bytes stored with the cipher are exactly those
        // sent in the first frame.
        final byte[] rand = new byte[8];
        SecureRandom r = new SecureRandom();
        for(int i = 0; i < 8; i++) {
            rand[i] = (byte)r.nextInt(0xFF);
        }
        OnFrameListener o = new OnFrameListener() {
            @Override
            public void onCommResult(int result, byte[] data) {
                // A nonzero frame result first sends the pad back to its main screen and then
                // forwards the result. Status 0x00 means no PIN (-7003), 0x01 carries the cipher,
                // and any other status gives -7011.
                if (result != 0) {
                    backToMainScreen();
                    listener.onInputResult(result, null);
                    return;
                }
                if (data != null) {
                    byte dataRet = data[0];
                    if (dataRet == 0x00) {
                        LogUtils.debug("PinPad_No_Pin_Input");
                        listener.onInputResult(-7003, null);
                        return;
                    } else if (dataRet == 0x01){
                        LogUtils.debug("PinPad_Input OK");
                        // A reply longer than 16 bytes yields 16 cipher bytes (indices 1 to 16);
                        // otherwise 8 bytes (indices 1 to 8) are taken. For example, a 17-byte
                        // reply gives 16 bytes and a 9-byte reply gives 8.
                        if (data.length > 16) {
                            EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));
                            EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));
                            listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                            return;
                        }
                        EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));
                        EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));
                        listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                        return;
                    } else {
                        LogUtils.debug("PinPad_ Other");
                        listener.onInputResult(-7011, null);
                    }
                }
            }
        };

        // The random bytes go out first, with a timeout of 1000 and no listener. A nonzero result
        // returns before the entry request is sent.
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0x8B, rand, null, 1000);
        LogUtils.debug("send data ret:{}", ret);
        if (ret != 0) {
            return ret;
        }
        // The entry request is maxLen followed by 0x55, and its reply is delivered to o.
        byte[] cmd = new byte[]{(byte)maxLen, 0x55};
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xE9, cmd, timeout, o);
        LogUtils.debug("inputOfflinePin ret:{}", ret);
        return ret;
    }

    /**
     * Injects a DUKPT key. Frame: 0xA7, 0x00, the algType ordinal, the keyType value, 1 for IPEK
     * or 2 otherwise, two slot bytes, then the length-prefixed KSN and key. It returns 0 on status
     * 0, -1 on send or status failure, -2 for a null enum, and otherwise the receive result.
     */
    @Override
    public int dukptInjectKey(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType,
                               DukptKeyTypeEnum dukptType, byte[] ksn, byte[] key) {
        LogUtils.debug("dukptInjectKey keyIndex:{} algType:{} keyType:{} dukptType:{}", keyIndex, algType, keyType, dukptType);
        byte[] cmd = new byte[128];
        int i = 0;

        if (algType == null || keyType == null || dukptType == null) {
            return -2;
        }

        cmd[i++] = (byte)0xA7;
        cmd[i++] = 0x00;
        cmd[i++] = (byte)algType.ordinal();
        cmd[i++] = (byte)keyType.getValue();
        cmd[i++] = (byte)(dukptType == DukptKeyTypeEnum.IPEK ? 0x01 : 0x02);
        // Slots split into groups of ten: below 10 sends group 0 and the index, otherwise group 1
        // and index minus 10. For example, slot 12 is sent as 0x01, 0x02.
        if (keyIndex < 10) {
            cmd[i++] = 0x00;
            cmd[i++] = (byte)keyIndex;
        } else {
            cmd[i++] = 0x01;
            cmd[i++] = (byte)(keyIndex - 10);
        }
        cmd[i++] = (byte)ksn.length;
        System.arraycopy(ksn, 0, cmd, i, ksn.length);
        i += ksn.length;
        cmd[i++] = (byte)key.length;
        System.arraycopy(key, 0, cmd, i, key.length);
        i += key.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("dukptInjectKey err: {}", ret);
            return -1;
        }

        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret <= 0) {
            return ret;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("注入DUKPT返回:{}", ByteUtils.byteArray2HexString(rev));
        if (rev[0] == 0x00) {
            return 0;
        }
        return -1;
    }

    /**
     * Reads the KSN of a DUKPT slot. The reply is a status byte, a length byte and that many KSN
     * bytes. Any failure returns null.
     */
    @Override
    public byte[] dukptGetKsn(int keyIndex, DukptAlgorithmModeEnum algType) {
        LogUtils.debug("dukptGetKsn keyIndex:{} algType:{} ", keyIndex, algType);
        byte[] cmd = new byte[128];
        int i = 0;

        if (algType == null || keyIndex < 0) {
            LogUtils.error("Parameters invalid");
            return null;
        }
        cmd[i++] = (byte)0xA8;
        cmd[i++] = 0x00;
        cmd[i++] = (byte)algType.ordinal();
        if (keyIndex < 10) {
            cmd[i++] = 0x00;
            cmd[i++] = (byte)keyIndex;
        } else {
            cmd[i++] = 0x01;
            cmd[i++] = (byte)(keyIndex - 10);
        }
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        byte[] rxBuf = new byte[32];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret <= 0) {
            return null;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("dukptGetKsn返回数据:{}", ByteUtils.byteArray2HexString(rev));
        if (rev[0] == 0x00) {
            // The KSN length comes from the reply's second byte, and copying starts at index 2.
            byte[] ksn = new byte[rev[1]];
            System.arraycopy(rxBuf, 2, ksn, 0, ksn.length);
            return ksn;
        }
        return null;
    }

    /**
     * Advances the KSN of a DUKPT slot. Slots are limited to 0 to 19, which covers both groups of
     * ten, and the frame ends with a fixed 0x01 byte.
     */
    @Override
    public int dukptIncreaseKsn(int keyIndex, DukptAlgorithmModeEnum algType) {
        LogUtils.debug("dukptIncreaseKsn keyIndex:{} algType:{}", keyIndex, algType);
        byte[] cmd = new byte[128];
        int i = 0;
        if (algType == null || keyIndex < 0 || keyIndex > 19) {
            return -2;
        }
        cmd[i++] = (byte)0xA9;
        cmd[i++] = 0x00;
        cmd[i++] = (byte)algType.ordinal();
        if (keyIndex < 10) {
            cmd[i++] = 0x00;
            cmd[i++] = (byte)keyIndex;
        } else {
            cmd[i++] = 0x01;
            cmd[i++] = (byte)(keyIndex - 10);
        }
        cmd[i++] = 0x01;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("dukptIncreaseKsn err {}", ret);
            return -1;
        }

        byte[] rxBuf = new byte[16];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret <= 0) {
            return ret;
        }
        byte[] rev = Arrays.copyOf(rxBuf, ret);
        LogUtils.debug("dukptIncreaseKsn结果:{}", ByteUtils.byteArray2HexString(rev));
        if (rev[0] == 0x00) {
            return 0;
        }
        return -1;
    }

    /**
     * DUKPT PIN entry that runs on the executor and returns 0 right away, or -2 for bad input; the
     * result reaches the listener. The worker clears the port, sends, needs an ack within 3000,
     * then waits timeout * 1000 for the PIN reply.
     */
    @Override
    public int dukptInputPin(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType,
                              PinAlgorithmModeEnum pinAlgMode, String cardNo, int minLen, int maxLen, int timeout, OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{}", keyIndex, algType, keyType, pinAlgMode);
        if (algType == null || keyType == null || pinAlgMode == null || TextUtils.isEmpty(cardNo) || minLen > maxLen) {
            return -2;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] cmd = new byte[128];
                int i = 0;
                cmd[i++] = (byte)0xAA;
                cmd[i++] = 0x00;
                cmd[i++] = (byte)algType.ordinal();
                cmd[i++] = (byte)keyType.getValue();
                cmd[i++] = (byte)pinAlgMode.ordinal();
                cmd[i++] = 0x01;
                if (keyIndex < 10) {
                    cmd[i++] = 0x00;
                    cmd[i++] = (byte) keyIndex;
                } else {
                    cmd[i++] = 0x01;
                    cmd[i++] = (byte) (keyIndex - 10);
                }
                cmd[i++] = 0x00;
                // index reserves the card-number length byte. Its value, the char count of cardNo,
                // also decides how many bytes of getBytes() are copied after it.
                int index = i++;
                cmd[index] = (byte)cardNo.length();
                System.arraycopy(cardNo.getBytes(), 0, cmd, i, cmd[index]);
                i += cmd[index];
                cmd[i++] = (byte)minLen;
                cmd[i++] = (byte)maxLen;
                cmd[i++] = (byte)timeout;

                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                ret = mPinPadFrame.receiveAckFrame(3000);
                if (ret != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }

                byte[] rxBuf = new byte[32];
                ret = mPinPadFrame.receiveFrameData(rxBuf, timeout * 1000);
                LogUtils.debug("receiveFrameData ret:{}", ret);
                if (ret > 0) {
                    byte[] rev = Arrays.copyOf(rxBuf, ret);
                    LogUtils.debug("dukptInputPin 返回数据:{}", ByteUtils.byteArray2HexString(rev));
                    // Status 0 with nothing after it means no PIN (-7003). Otherwise rev[1] gives
                    // the PIN block length and the block starts at index 2. A nonzero status gives
                    // -1, a receive result of -3 gives -3, and any other receive failure gives -1.
                    if (rev[0] == 0x00) {
                        if (rev.length == 0x01) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            byte[] pin = new byte[rev[1]];
                            System.arraycopy(rev, 2, pin, 0, pin.length);
                            listener.onInputPinResult(0, pin);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else {
                    listener.onInputPinResult(ret == -3 ? -3 : -1, null);
                }
                // The port is cleared and closed only after the listener has been called, on the
                // paths that reach here.
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });
        return 0;
    }

    /**
     * Same flow as the enum form, but with opcode 0xAD and raw codes: algType 0 to 2, keyType 0 to
     * 4 and pinAlgMode 0 or above. It adds an alignment byte, a zero-based row and a
     * length-prefixed prompt after the timeout.
     */
    @Override
    public int dukptInputPin(int keyIndex, int algType, int keyType, int pinAlgMode, String cardNo, int minLen, int maxLen, int timeout, LcdAlignEnum alignment, int row, byte[] prompt, OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{}", keyIndex, algType, keyType, pinAlgMode);
        if (algType < 0 || algType > 2 || keyType < 0 || keyType > 4 || pinAlgMode < 0 || TextUtils.isEmpty(cardNo) || minLen > maxLen || prompt == null) {
            return -2;
        }
        LogUtils.debug("dukptInputPin LcdAlignEnum:{} line:{} content:{}", alignment, row, new String(prompt));
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 256 bytes leave room for the variable-length prompt on top of the card number.
                byte[] cmd = new byte[256];
                int i = 0;
                cmd[i++] = (byte)0xAD;
                cmd[i++] = 0x00;
                cmd[i++] = (byte)algType;
                cmd[i++] = (byte)keyType;
                cmd[i++] = (byte)pinAlgMode;
                cmd[i++] = 0x01;
                if (keyIndex < 10) {
                    cmd[i++] = 0x00;
                    cmd[i++] = (byte) keyIndex;
                } else {
                    cmd[i++] = 0x01;
                    cmd[i++] = (byte) (keyIndex - 10);
                }
                cmd[i++] = 0x00;
                int index = i++;
                cmd[index] = (byte)cardNo.length();
                System.arraycopy(cardNo.getBytes(), 0, cmd, i, cmd[index]);
                i += cmd[index];
                cmd[i++] = (byte)minLen;
                cmd[i++] = (byte)maxLen;
                cmd[i++] = (byte)timeout;
                // LEFT sends 0x00, CENTER 0x01 and every other value 0x02. These codes differ from
                // those in lcdShowText.
                switch (alignment) {
                    case LEFT:
                        cmd[i++] = 0x00;
                        break;
                    case CENTER:
                        cmd[i++] = 0x01;
                        break;
                    default:
                        cmd[i++] = 0x02;
                }
                cmd[i++] = (byte)(row - 1);
                cmd[i++] = (byte)prompt.length;
                System.arraycopy(prompt, 0, cmd, i, prompt.length);
                i += prompt.length;

                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                ret = mPinPadFrame.receiveAckFrame(3000);
                if (ret != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }

                byte[] rxBuf = new byte[32];
                ret = mPinPadFrame.receiveFrameData(rxBuf, timeout * 1000);
                LogUtils.debug("receiveFrameData ret:{}", ret);
                if (ret > 0) {
                    byte[] rev = Arrays.copyOf(rxBuf, ret);
                    LogUtils.debug("InputPin return data:{}", ByteUtils.byteArray2HexString(rev));
                    if (rev[0] == 0x00) {
                        if (rev.length == 0x01) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            byte[] pin = new byte[rev[1]];
                            System.arraycopy(rev, 2, pin, 0, pin.length);
                            listener.onInputPinResult(0, pin);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else {
                    listener.onInputPinResult(ret == -3 ? -3 : -1, null);
                }
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });
        return 0;
    }

    /**
     * DUKPT MAC. MAC9606 is rejected. DES sends family 0 and pads to 8 bytes; every other
     * algorithm sends 1 and pads to 16. The reply is status, MAC length and MAC bytes.
     */
    @Override
    public byte[] dukptCalcMac(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType, MacAlgorithmModeEnum algMode, byte[] data) {
        LogUtils.debug("dukptCalcMac keyIndex:{} algType:{} keyType:{} macMode:{} ", keyIndex, algType, keyType, algMode);
        if (algType == null || keyType == null || algMode == null || algMode == MacAlgorithmModeEnum.MAC9606 || data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }

        byte[] cmd = new byte[data.length + 64];
        int i = 0;
        byte[] newData = null;

        cmd[i++] = (byte)0xAB;
        cmd[i++] = 0x00;
        if (algType == DukptAlgorithmModeEnum.DES) {
            cmd[i++] = 0x00;
            newData = new byte[(data.length + 7) / 8 * 8];
        } else {
            cmd[i++] = 0x01;
            newData = new byte[(data.length + 15) / 16 * 16];
        }
        System.arraycopy(data, 0, newData, 0, data.length);
        cmd[i++] = (byte)keyType.getValue();
        if (keyIndex < 10) {
            cmd[i++] = 0x00;
            cmd[i++] = (byte) keyIndex;
        } else {
            cmd[i++] = 0x01;
            cmd[i++] = (byte) (keyIndex - 10);
        }
        // ECB sends 0x03, CBC 0x04 and any other accepted mode 0x05. The next byte is 0x03 for AES
        // and 0x00 otherwise.
        switch (algMode) {
            case ECB:
                cmd[i++] = 0x03;
                break;
            case CBC:
                cmd[i++] = 0x04;
                break;
            default:
                cmd[i++] = 0x05;
        }
        if (algType == DukptAlgorithmModeEnum.AES) {
            cmd[i++] = 0x03;
        } else {
            cmd[i++] = 0x00;
        }
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) newData.length);
        cmd[i++] = dataLen[0];
        cmd[i++] = dataLen[1];
        System.arraycopy(newData, 0, cmd, i, newData.length);
        i += newData.length;

        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("dukptCalcMac send error: {}", ret);
            return null;
        }

        byte[] rxBuf = new byte[64];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 3000);
        LogUtils.debug("dukptCalcMac receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = Arrays.copyOf(rxBuf, ret);
            LogUtils.debug("dukptCalcMac return data:{}", ByteUtils.byteArray2HexString(rev));
            if (rev[0] == 0x00) {
                byte[] mac = new byte[rev[1]];
                System.arraycopy(rxBuf, 2, mac, 0, mac.length);
                return mac;
            }
        }
        return null;
    }

    /**
     * DUKPT encryption. DES sends family 0 and pads to 8 bytes; other algorithms send 1 and pad to
     * 16. The reply holds a status byte, a two-byte length and the output.
     */
    @Override
    public byte[] dukptEncrypt(int keyIndex, DukptAlgorithmModeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        LogUtils.debug("dukptEncrypt keyIndex:{} algType:{} cipherModeEnum:{} iv:{} ", keyIndex, algType, cipherModeEnum, ByteUtils.byteArray2HexString(iv));
        if (algType == null || cipherModeEnum == null || data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        byte[] cmd = new byte[data.length + 64];
        int i = 0;
        byte[] newData = null;

        cmd[i++] = (byte)0xAC;
        cmd[i++] = 0x00;
        if (algType == DukptAlgorithmModeEnum.DES) {
            cmd[i++] = 0x00;
            newData = new byte[(data.length + 7) / 8 * 8];
        } else {
            cmd[i++] = 0x01;
            newData = new byte[(data.length + 15) / 16 * 16];
        }
        System.arraycopy(data, 0, newData, 0, data.length);
        if (keyIndex < 10) {
            cmd[i++] = 0x00;
            cmd[i++] = (byte) keyIndex;
        } else {
            cmd[i++] = 0x01;
            cmd[i++] = (byte) (keyIndex - 10);
        }
        // ECB replaces any IV with 8 zero bytes. Other modes keep the caller's IV or, when it is
        // null or empty, use zeros: 8 bytes for DES and 16 for the rest.
        switch (cipherModeEnum) {
            case ECB:
                cmd[i++] = 0x00;
                iv = new byte[8];
                break;
            default:
                cmd[i++] = 0x01;
                if (iv == null || iv.length == 0) {
                    if (algType == DukptAlgorithmModeEnum.DES) {
                        iv = new byte[8];
                    } else {
                        iv = new byte[16];
                    }
                }
                break;
        }
        // The byte after the mode is 0x05 for AES and 0x00 otherwise, followed by the
        // length-prefixed IV.
        if (algType == DukptAlgorithmModeEnum.AES) {
            cmd[i++] = 0x05;
        } else {
            cmd[i++] = 0x00;
        }
        cmd[i++] = (byte)iv.length;
        System.arraycopy(iv, 0, cmd, i, iv.length);
        i += iv.length;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) newData.length);
        cmd[i++] = dataLen[0];
        cmd[i++] = dataLen[1];
        System.arraycopy(newData, 0, cmd, i, newData.length);
        i += newData.length;

        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmd, i));
        if (ret != 0) {
            LogUtils.debug("dukptEncrypt send error: {}", ret);
            return null;
        }

        byte[] rxBuf = new byte[newData.length + 64];
        ret = mPinPadFrame.receiveFrameData(rxBuf, 3000);
        LogUtils.debug("dukptEncrypt receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rev = Arrays.copyOf(rxBuf, ret);
            LogUtils.debug("dukptEncrypt return data:{}", ByteUtils.byteArray2HexString(rev));
            if (rev[0] == 0x00) {
                // The output length comes from reply bytes 1 and 2 through byte2int, and copying
                // starts at index 3.
                int len = ByteUtils.byte2int(rev[1], rev[2]);
                byte[] encData = new byte[len];
                System.arraycopy(rxBuf, 3, encData, 0, encData.length);
                return encData;
            }
        }
        return null;
    }

    /**
     * Parses TLV data made of a one-byte tag, a one-byte length and the value.
     */
    public static Map<Byte, String> parseTlvData(byte[] data) {
        int STATE_TAG = 0;
        int STATE_LENGTH = 1;
        int STATE_VALUE = 2;

        int tlvState = STATE_TAG;
        int rxLen = 0;
        int i = 0;
        byte[] rxBuf = null;

        // The input is copied into a 2048-byte buffer, and flip then sets the read position back
        // to its first byte.
        ByteBuffer buf = ByteBuffer.allocate(2048);
        buf.put(data);

        Map<Byte, String> dataMap = new HashMap<>();

        ((Buffer) buf).flip();
        byte tag = 0;
        while (buf.hasRemaining()) {
            byte b = buf.get();
            // Reading steps through three states: a tag byte, one length byte, then that many
            // value bytes, with a zero length storing "" at once. A repeated tag replaces the
            // earlier value, and a value cut short at the end is dropped. For example, 01 02 x y
            // 03 00 gives a two-byte string for tag 0x01 and "" for tag 0x03.
            switch (tlvState) {
                case 0: {
                    tag = b;
                    i = 0;
                    tlvState = STATE_LENGTH;
                    break;
                }
                case 1: {
                    // rxLen is 0 on entry to this state, because it starts at 0 and is reset after
                    // each value. So this reads one unsigned length byte in the range 0 to 255.
                    rxLen = (rxLen << 8) | (b & 0xFF);
                    LogUtils.debug("rxLen = {}", rxLen);
                    rxBuf = new byte[rxLen];
                    i = 0;
                    if (rxLen == 0) {
                        dataMap.put(tag, "");
                        tlvState = STATE_TAG;
                    } else {
                        tlvState = STATE_VALUE;
                    }
                    break;
                }
                case 2: {
                    if (rxBuf == null) {
                        LogUtils.debug("value is null");
                        return dataMap;
                    }
                    rxBuf[i++] = b;
                    if (i >= rxLen) {
                        // Values are decoded with the platform default charset.
                        String value = new String(rxBuf);
                        dataMap.put(tag, value);

                        tlvState = STATE_TAG;
                        rxLen = 0;
                        i = 0;
                    }
                    break;
                }
                default:
            }
        }
        return dataMap;
    }

    // each master key slot owns four consecutive work key slots: tak, tpk, tdk, enk
    private int getWorkIdxByMasterIdx(int mKeyIdx, WorkKeyTypeEnum wkTypeEnum, boolean showLog) {
        int realKeyIdx;
        // The slot is mKeyIdx*4 plus an offset: 1 for PINKEY, 0 for MACKEY, 2 for TDKEY and 3 for
        // ENCRYPTIONKEY. Any other type returns -2. For example, master 5 with PINKEY gives 21,
        // and master 64 with MACKEY gives 256, which callers reject. showLog only controls
        // logging.
        if (wkTypeEnum == WorkKeyTypeEnum.PINKEY) {
            realKeyIdx = mKeyIdx*4 + 1;
            if (showLog) {
                LogUtils.debug("Tmk {}, wKey is tpk,idx {}", mKeyIdx, realKeyIdx);
            }
            return realKeyIdx;
        } else if (wkTypeEnum == WorkKeyTypeEnum.MACKEY) {
            realKeyIdx = mKeyIdx*4;
            if (showLog) {
                LogUtils.debug("Tmk {}, wKey is tak,idx {}", mKeyIdx, realKeyIdx);
            }
            return realKeyIdx;
        } else if (wkTypeEnum == WorkKeyTypeEnum.TDKEY) {
            realKeyIdx = mKeyIdx*4 + 2;
            if (showLog) {
                LogUtils.debug("Tmk {}, wKey is tdk,idx {}", mKeyIdx, realKeyIdx);
            }
            return realKeyIdx;
        } else  if (wkTypeEnum == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            realKeyIdx = mKeyIdx*4 + 3;
            if (showLog) {
                LogUtils.debug("Tmk {}, wKey is enk,idx {}", mKeyIdx, realKeyIdx);
            }
            return realKeyIdx;
        } else {
            LogUtils.debug("Not support update {}", wkTypeEnum);
            return -2;
        }
    }

    /**
     * Turns an algorithm and key length into the pad's code. DES maps 8, 16 and 24 bytes to 0x00,
     * 0x01 and 0x02; SM4 maps 16 bytes to 0x03; AES maps 16 and 24 bytes to 0x04 and 0x05. Any
     * other pairing returns -2, which the key-loading callers return directly.
     */
    private int getAlgType(ExtPinPadKeyAlgTypeEnum algType, int mkLen) {
        int algType2;
        switch (algType) {
            case DES:
                if (mkLen == DES_LEN) {
                    algType2 = 0x00;
                } else if (mkLen == TDES_LEN) {
                    algType2 = 0x01;
                } else if (mkLen == TRIPLE_DES_LEN) {
                    algType2 = 0x02;
                } else {
                    LogUtils.debug("DES key len must be 8/16/24 bytes, err len：{}", mkLen);
                    return -2;
                }
                break;
            case SM4:
                if (mkLen == TDES_LEN) {
                    algType2 = 0x03;
                } else {
                    LogUtils.debug("SM4 key len must be 16 bytes, err len：{}", mkLen);
                    return -2;
                }
                break;
            case AES:
                if (mkLen == TDES_LEN) {
                    algType2 = 0x04;
                } else if (mkLen == TRIPLE_DES_LEN) {
                    algType2 = 0x05;
                } else {
                    LogUtils.debug("AES key len must be 16/24 bytes, err len：{}", mkLen);
                    return -2;
                }
                break;
            default:
                LogUtils.debug("Key type error");
                return -2;
        }
        return algType2;
    }
}
