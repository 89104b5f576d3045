/*
 * Loads NETS-scheme DES keys into the pinpad through the native Ddi interface and derives session
 * keys from them. Each device operation opens the pinpad, sends one command made of frames (a
 * one-byte tag, a two-byte length, then the value) in NETS_MODE, and closes it again. writeKek and
 * writeWKeyByKek first send an algorithm-type command in a separate session, then the key frames
 * in a second one, and return the raw device code of that last write. writeBseedKey, writeGkmKey
 * and generateSessionKey find their parent keys through DBUtils, or confirm them with an inner-key
 * check and insert them, and record a newly written key only when the device accepts it.
 * generateSessionKey can only succeed once both its GKM and its BSEED are known to the database or
 * the device.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * NETS密钥灌装类
 *
 */
class NetsKeyUtil {
    /**
     * Command codes passed after NETS_MODE: 0x03 writes under a KEK, 0x04 writes a TWK, 0x05 is
     * shared by the GKM and BSEED writers, and 0x06 derives a session key.
     */
    private static final int NETS_WRITE_KEK = 0x03;
    private static final int NETS_WRITE_TWK = 0x04;
    private static final int NETS_WRITE_GKM_BSEED = 0x05;
    private static final int NETS_WRITE_SESSION = 0x06;
    /**
     * Serves both as the tag of the algorithm frame and as the command code that sends that frame
     * on its own.
     */
    private static final int NETS_ALGORITHM_TYPE = 0x01;
    private static final int MODE = 0x00;
    private static final int NETS_MODE = 0x03;
    /**
     * 使用NETS-KEK写入NETS类型DES密钥GKM
     */
    static int writeKek(int mKeyIndex, byte[] gkmData, int dataLength, int wKeyIndex, DecryptKeyAlgorithmEnum algorithm) {
        // The native open call fills handle[0], and only that element is passed to the later calls
        // on this session.
        int handle[] = new int[10];
        int ret = Ddi.ddi_pinpad_opendevice(0, handle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        byte[] cmd = new byte[100];
        /*算法类型tag*/
        int pos = 0;
        // The value is one byte long, so pos ends at 4 and the whole algorithm command is four
        // bytes.
        cmd[pos++] = NETS_ALGORITHM_TYPE;
        /*data*/
        cmd[pos++] = 0x00;// H
        cmd[pos++] = 0x01;// L
        // the algorithm value sent is always 0
        algorithm.ordinal();
        cmd[pos++] = 0x00;// value

        // The output arrays are empty because only the return code is used.
        ret = Ddi.ddi_pinpad_deal_cmd(handle[0], NETS_MODE, NETS_ALGORITHM_TYPE, pos, cmd, new int[]{}, new byte[]{});
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

        // The device is closed whether or not the command succeeded, so returning -7011 leaves no
        // session open.
        Ddi.ddi_pinpad_closedevice(0, handle);
        if (ret != 0) {
            return -7011;
        }

        // A new handle array and a second open; if this fails the algorithm is already set but no
        // key has been written.
        handle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(0, handle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        // The three frame headers take 11 bytes, so this buffer holds at most 501 bytes of key
        // data; a larger dataLength throws from arraycopy, and this method has no catch.
        cmd = new byte[512];

        //WKEY帧
        int offset = 0;
        cmd[offset++] = 2;
        cmd[offset++] = 0x00;
        cmd[offset++] = 1;//长度
        cmd[offset++] = (byte) (wKeyIndex & 0xff);

        //KEK帧
        cmd[offset++] = (byte) (0x04);
        cmd[offset++] = 0x00;
        cmd[offset++] = 1;//长度
        cmd[offset++] = (byte) (mKeyIndex & 0xff);

        //GKM数据帧
        cmd[offset++] = 5;
        // The length field comes from dataLength, not gkmData.length, so the caller must pass the
        // real byte count; a dataLength longer than gkmData throws.
        byte[] len = ByteUtils.short2ByteArrayHigh((short) dataLength);
        cmd[offset++] = len[0];
        cmd[offset++] = len[1];
        System.arraycopy(gkmData, 0, cmd, offset, dataLength);
        // Example: 16 bytes of GKM data give sendLen 11 + 16 = 27.
        int sendLen = offset + dataLength;

        LogUtils.debug("kekLen:{} data:{}", sendLen, ByteUtils.byteArray2HexString(Arrays.copyOfRange(cmd, 0, sendLen)));
        // The device code is returned as is, unlike the -7010 and -7011 codes of the earlier
        // steps.
        ret = Ddi.ddi_pinpad_deal_cmd(handle[0], NETS_MODE, NETS_WRITE_KEK, sendLen, cmd, new int[]{}, new byte[]{});
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

        LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, handle));
        return ret;
    }

    /**
     * 使用NETS-KEK写入NETS类型DES密钥TWK
     */
    static int writeWKeyByKek(int mKeyIndex, byte[] twkData, int dataLength, int kekIndex, DecryptKeyAlgorithmEnum algorithm) {
        //算法类型标记
        int handle[] = new int[10];
        // Follows the same two-session order as writeKek: the algorithm command first, then the
        // key frames on a fresh handle.
        int ret = Ddi.ddi_pinpad_opendevice(0, handle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        byte[] cmd = new byte[100];
        int sendLen = 0;
        /*算法类型tag*/
        cmd[sendLen++] = (byte) NETS_ALGORITHM_TYPE;
        /*data*/
        cmd[sendLen++] = (byte) 0x00;
        cmd[sendLen++] = 1;
        // the algorithm value sent is always 0
        algorithm.ordinal();
        cmd[sendLen++] = (byte) 0x00;

        ret = Ddi.ddi_pinpad_deal_cmd(handle[0], NETS_MODE, NETS_ALGORITHM_TYPE, sendLen, cmd, new int[]{}, new byte[]{});
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

        // The handle is closed before -7011 is returned, so a rejected algorithm leaves no session
        // open.
        if (ret != 0) {
            Ddi.ddi_pinpad_closedevice(0, handle);
            return -7011;
        }

        ret = Ddi.ddi_pinpad_closedevice(0, handle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

        handle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(0, handle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        cmd = new byte[512];
        int pos = 0;
        //WKEY帧
        cmd[pos++] = (byte) (0x04);
        cmd[pos++] = 0x00;
        cmd[pos++] = 1;//长度
        cmd[pos++] = (byte) (mKeyIndex & 0xff);

        //KEK帧
        cmd[pos++] = 6;
        cmd[pos++] = (byte) 0x00;
        cmd[pos++] = 1;
        cmd[pos++] = (byte) (kekIndex & 0xff);

        //TWK数据帧
        cmd[pos++] = 7;
        byte[] lenBytes = ByteUtils.short2ByteArrayHigh((short) dataLength);
        cmd[pos++] = lenBytes[0];
        cmd[pos++] = lenBytes[1];
        System.arraycopy(twkData, 0, cmd, pos, dataLength);
        // With 16 bytes of TWK data sendLen is 11 + 16 = 27, and the 512-byte buffer limits
        // dataLength to 501.
        sendLen = pos + dataLength;

        LogUtils.debug("kekLen:{} data:{}", sendLen, ByteUtils.byteArray2HexString(Arrays.copyOf(cmd, sendLen)));
        // The raw device code of the TWK write is returned, and the close result is only logged.
        ret = Ddi.ddi_pinpad_deal_cmd(handle[0], NETS_MODE, NETS_WRITE_TWK, sendLen, cmd, new int[]{}, new byte[]{});
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, handle));
        return ret;
    }

    /**
     * 灌装主密钥BSEED
     */
    static int writeBseedKey(int gkmKeyIndex, int bseedKeyIndex, byte[] encDiv, byte[] clearText) throws Exception {
        // Exceptions and native link errors are all caught and turned into -1, so callers get a
        // code instead of an error.
        try {
            byte[] checkArr = clearText;
            // A missing or short check value becomes eight zero bytes; a longer one is cut to its
            // first eight in frame 10.
            if (clearText == null || clearText.length < 8) {
                checkArr = new byte[8];
                Arrays.fill(checkArr, (byte) 0);
            }

            DBUtils dbUtils = new DBUtils();
            // The GKM is looked up in the database first; a key that only the inner-key store
            // confirms is inserted with its real index equal to gkmKeyIndex, so later calls skip
            // the device check.
            KeyBean gkmKey = dbUtils.queryBymKeyIndex(gkmKeyIndex);
            if (gkmKey == null) {
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, gkmKeyIndex);
                Ddi.ddi_innerkey_close();
                // -7001 means the GKM is in neither the database nor the device; nothing is sent
                // to the pinpad.
                if (ret != 0) {
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", gkmKeyIndex);
                gkmKey = new KeyBean(gkmKeyIndex, gkmKeyIndex, 0);
                dbUtils.addKey(gkmKey);
            }

            int handle[] = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, handle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.close();
                return -7010;
            }

            int pos = 0;
            // Frames 8, 9 and 10 take 4 + 4 + 11 bytes and frame 11's header 3 more, leaving 106
            // of the 128 bytes for encDiv.
            byte[] cmd = new byte[128];
            cmd[pos++] = 8;
            cmd[pos++] = 0x00;
            cmd[pos++] = 1;
            // Frame 8 sends the real index from the database record rather than gkmKeyIndex, while
            // frame 9 sends bseedKeyIndex as given.
            int realmKeyIdx = gkmKey.getmKeyRealIndex();
            cmd[pos++] = (byte) (realmKeyIdx & 0xff);

            cmd[pos++] = 9;
            cmd[pos++] = 0x00;
            cmd[pos++] = 1;
            cmd[pos++] = (byte) (bseedKeyIndex & 0xff);

            cmd[pos++] = 10;
            cmd[pos++] = 0x00;
            cmd[pos++] = 0x08;
            System.arraycopy(checkArr, 0, cmd, pos, 8);
            pos = pos + 8;

            // encDiv must be non-null and is sent in full; for example 16 bytes give sendLen 22 +
            // 16 = 38.
            int datalen = encDiv.length;
            cmd[pos++] = 11;
            byte[] dataLenBytes = ByteUtils.short2ByteArrayHigh((short) datalen);
            cmd[pos++] = dataLenBytes[0];
            cmd[pos++] = dataLenBytes[1];
            System.arraycopy(encDiv, 0, cmd, pos, datalen);

            int sendLen = pos + datalen;
            LogUtils.debug("writeBseedKey Len:{} data:{}", sendLen, ByteUtils.byteArray2HexString(Arrays.copyOf(cmd, sendLen)));
            // Uses the same command code and frame layout as writeGkmKey; only the index in frame
            // 9 differs.
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], NETS_MODE, NETS_WRITE_GKM_BSEED, sendLen, cmd, new int[]{}, new byte[]{});
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, handle));

            // The BSEED is recorded, with its real index equal to bseedKeyIndex, only after the
            // device accepts it; any device error becomes -1.
            if (ret == 0) {
                dbUtils.addKey(new KeyBean(bseedKeyIndex, bseedKeyIndex, 0));
                dbUtils.close();
                return 0;
            }
            dbUtils.close();
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 灌装工作密钥GKM
     */
    static int writeGkmKey(int gkmKeyIndex, int wgkmIndex, byte[] encDiv, byte[] clearText) throws Exception {
        // Same steps, frames and command code as writeBseedKey, with wgkmIndex in frame 9 and
        // recorded on success.
        try {
            byte[] checkArr = clearText;
            if (clearText == null || clearText.length < 8) {
                checkArr = new byte[8];
                Arrays.fill(checkArr, (byte) 0);
            }

            DBUtils dbUtils = new DBUtils();
            KeyBean gkmKey = dbUtils.queryBymKeyIndex(gkmKeyIndex);
            if (gkmKey == null) {
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, gkmKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", gkmKeyIndex);
                gkmKey = new KeyBean(gkmKeyIndex, gkmKeyIndex, 0);
                dbUtils.addKey(gkmKey);
            }

            int handle[] = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, handle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.close();
                return -7010;
            }

            int pos = 0;
            byte[] cmd = new byte[128];
            cmd[pos++] = 8;
            cmd[pos++] = 0x00;
            cmd[pos++] = 1;
            int realmKeyIdx = gkmKey.getmKeyRealIndex();
            cmd[pos++] = (byte) (realmKeyIdx & 0xff);

            cmd[pos++] = 9;
            cmd[pos++] = 0x00;
            cmd[pos++] = 1;
            cmd[pos++] = (byte) (wgkmIndex & 0xff);

            cmd[pos++] = 10;
            cmd[pos++] = 0x00;
            cmd[pos++] = 0x08;
            System.arraycopy(checkArr, 0, cmd, pos, 8);
            pos = pos + 8;

            int datalen = encDiv.length;
            cmd[pos++] = 11;
            byte[] dataLenBytes = ByteUtils.short2ByteArrayHigh((short) datalen);
            cmd[pos++] = dataLenBytes[0];
            cmd[pos++] = dataLenBytes[1];
            System.arraycopy(encDiv, 0, cmd, pos, datalen);

            int sendLen = pos + datalen;
            LogUtils.debug("writeGkmKey Len:{} data:{}", sendLen, ByteUtils.byteArray2HexString(Arrays.copyOf(cmd, sendLen)));
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], NETS_MODE, NETS_WRITE_GKM_BSEED, sendLen, cmd, new int[]{}, new byte[]{});
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, handle));

            if (ret == 0) {
                dbUtils.addKey(new KeyBean(wgkmIndex, wgkmIndex, 0));
                dbUtils.close();
                return 0;
            }
            dbUtils.close();
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 生成会话密钥
     */
    static int generateSessionKey(int gkmKeyIndex, int bseedKeyIndex, byte[] header, byte[] clearChk, byte[] signChk, byte[] sessionDataChk
            , WorkKeyTypeEnum wKeyType, int wIndex, CipherModeEnum outputMode, CalcModeEnum calcuretMode) {
        try {
            // header and clearChk need at least 8 bytes and signChk at least 16; shorter or null
            // arrays throw in arraycopy and the catch returns -1.
            byte[] randomArr = sessionDataChk;
            if (sessionDataChk == null || sessionDataChk.length < 8) {
                randomArr = new byte[8];
                Arrays.fill(randomArr, (byte) 0);
            }

            DBUtils dbUtils = new DBUtils();
            KeyBean gkmKey = dbUtils.queryBymKeyIndex(gkmKeyIndex);
            if (gkmKey == null) {
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, gkmKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", gkmKeyIndex);
                gkmKey = new KeyBean(gkmKeyIndex, gkmKeyIndex, 0);
                dbUtils.addKey(gkmKey);
            }
            LogUtils.debug("generateSessionKey gkmKeyIndex {} realmKeyIdx {}", gkmKeyIndex, gkmKey.getmKeyRealIndex());

            //BSEED
            KeyBean bseedKey = dbUtils.queryBymKeyIndex(bseedKeyIndex);
            // The BSEED is resolved in the same way as the GKM, so either key missing from both
            // the database and the device gives -7001 before the pinpad is opened.
            if (bseedKey == null) {
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, bseedKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", bseedKeyIndex);
                bseedKey = new KeyBean(bseedKeyIndex, bseedKeyIndex, 0);
                dbUtils.addKey(bseedKey);
            }
            LogUtils.debug("generateSessionKey bseedKeyIndex {} realmKeyIdx {}", bseedKeyIndex, bseedKey.getmKeyRealIndex());

            // The session record is inserted before the device call if it is missing, so it exists
            // even when generation fails.
            KeyBean wSessionKey = dbUtils.queryBymKeyIndex(wIndex);
            if (wSessionKey == null) {
                wSessionKey = new KeyBean(wIndex, wIndex, 0);
                dbUtils.addKey(wSessionKey);
            }
            LogUtils.debug("generateSessionKey sessionKeyIndex {} realmKeyIdx {}", wIndex, wSessionKey.getmKeyRealIndex());

            int realKeyIdx;
            // Each wIndex owns four consecutive slots: MAC at wIndex*4, PIN at +1, TD at +2, any
            // other type at +3. Example: wIndex 5 with PINKEY gives 21. Frame 14 sends only the
            // low byte, so slots stay distinct only for wIndex 0 to 63.
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                //TAK
                realKeyIdx = wIndex * 4;
                wSessionKey.setTakRealIndex(realKeyIdx);
                LogUtils.debug("wKey is tak,idx {}", realKeyIdx);
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realKeyIdx = wIndex * 4 + 1;
                wSessionKey.setTpkRealIndex(realKeyIdx);
                LogUtils.debug("wKey is tpk,idx {}", realKeyIdx);
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realKeyIdx = wIndex * 4 + 2;
                wSessionKey.setTdkRealIndex(realKeyIdx);
                LogUtils.debug("wKey is tdk,idx {}", realKeyIdx);
            } else {
                realKeyIdx = wIndex * 4 + 3;
                wSessionKey.setTekRealIndex(realKeyIdx);
                LogUtils.debug("wKey is tek,idx {}", realKeyIdx);
            }

            // CBC sends 1, OWF2 sends 2, and any other output mode sends 0.
            int iOutMode = 0;
            switch (outputMode) {
                case CBC:
                    iOutMode = 1;
                    break;
                case OWF2:
                    iOutMode = 2;
                    break;
            }

            // ENCRYPT sends 1, and every other calculation mode sends 0.
            int iCalcMode = 0;
            switch (calcuretMode) {
                case ENCRYPT:
                    iCalcMode = 1;
                    break;
            }
            int handle[] = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, handle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.close();
                return -7010;
            }

            int pos = 0;
            byte[] cmd = new byte[128];
            cmd[pos++] = 12;
            cmd[pos++] = 0x00;
            cmd[pos++] = 1;
            // Frame 12 carries the GKM's real index read from the database, as the key writers send
            // it in their frame 8. Frame 13 carries the BSEED index as writeBseedKey wrote it.
            cmd[pos++] = (byte) (gkmKey.getmKeyRealIndex() & 0xff);

            cmd[pos++] = 13;
            cmd[pos++] = 0x00;
            cmd[pos++] = 1;
            cmd[pos++] = (byte) (bseedKeyIndex & 0xff);

            cmd[pos++] = 14;
            cmd[pos++] = 0x00;
            cmd[pos++] = 1;
            // Frame 14 names the slot chosen above by key type.
            cmd[pos++] = (byte) (realKeyIdx & 0xff);

            cmd[pos++] = 10;
            cmd[pos++] = 0x00;
            cmd[pos++] = 0x08;
            // Frame 10 reuses the check-value tag of the key writers, here filled with
            // sessionDataChk or its zero default.
            System.arraycopy(randomArr, 0, cmd, pos, 8);
            pos = pos + 8;

            // A length of 0x10 covers header and then clearChk, using the first eight bytes of
            // each.
            cmd[pos++] = 15;
            cmd[pos++] = 0x00;
            cmd[pos++] = 0x10;
            System.arraycopy(header, 0, cmd, pos, 8);
            pos = pos + 8;
            System.arraycopy(clearChk, 0, cmd, pos, 8);
            pos = pos + 8;

            cmd[pos++] = 16;
            cmd[pos++] = 0x00;
            cmd[pos++] = 0x10;
            // Only the first 16 bytes of signChk are sent.
            System.arraycopy(signChk, 0, cmd, pos, 16);
            pos = pos + 16;

            cmd[pos++] = 17;
            cmd[pos++] = 0x00;
            cmd[pos++] = 1;
            cmd[pos++] = (byte) iOutMode;

            cmd[pos++] = 18;
            cmd[pos++] = 0x00;
            cmd[pos++] = 1;
            cmd[pos++] = (byte) iCalcMode;

            // Here pos is the full command length: 12 + 11 + 19 + 19 + 4 + 4 = 69 bytes, inside
            // the 128-byte buffer.
            LogUtils.debug("generateSessionKey Len:{} data:{}", pos, ByteUtils.byteArray2HexString(Arrays.copyOf(cmd, pos)));
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], NETS_MODE, NETS_WRITE_SESSION, pos, cmd, new int[]{}, new byte[]{});
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, handle));
            // On success the record is added again with the slot index set above; on failure the
            // earlier record stays and -1 is returned.
            if (ret == 0) {
                dbUtils.addKey(wSessionKey);
                dbUtils.close();
                return 0;
            }
            dbUtils.close();
            return -1;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
