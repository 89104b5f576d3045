/*
 * Wraps the device's native library for AES DUKPT work: injecting a base or initial key with its
 * KSN, advancing and reading the KSN, encrypting data, building PIN blocks and computing MACs.
 * Most methods take a flat key index and split it into a group and slot the same way: below 10
 * maps to group 0, 10 and up to group 1 with 10 subtracted. The PIN and MAC paths open the native
 * DUKPT session, run the operation and close it with the same value. Results come back either as
 * the native return code or as a byte array that is null on a nonzero code.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.GeneralDdi;

public class N5SDukptUtils {
    private static final int AES_DUKPT_MODE_KEY_TYPE_2TDEA = 0;         // 2TDEA PIN/DATA/MAC密钥长度
    private static final int AES_DUKPT_MODE_KEY_TYPE_3TDEA = 1;         // 3TDEA PIN/DATA/MAC密钥长度
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES128 = 2;        // AES128 PIN/DATA/MAC密钥长度
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES192 = 3;        // AES192 PIN/DATA/MAC密钥长度
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES256 = 4;        // AES256 PIN/DATA/MAC密钥长度

    /**
     * The PIN-format values sit in the second byte, so dukptCalculatePin can OR them with the
     * key-type value and the card-type flag; format 0 is zero and adds no bits.
     */
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK0 = 0x00000000;      // ISO FORMAT0
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK1 = 0x00000100;      // ISO FORMAT1
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK2 = 0x00000200;      // ISO FORMAT2
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK3 = 0x00000300;      // ISO FORMAT3
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK4 = 0x00000400;      // ISO FORMAT4

    // CardNo对应算法
    static final int DUKPT_MODE_CARD_TYPE_PAN_ALL = 0x80000000;
    /**
     * The card-type values use the top two bits, clear of the format bits; PAN_ALL sets bit 31, so
     * any mode that includes it is a negative int.
     */
    private static final int DUKPT_MODE_CARD_TYPE_PAN_8 = 0x00000000;
    private static final int DUKPT_MODE_CARD_TYPE_PAN_6 = 0x40000000;



    private static final int DES_REQUEST_MODE = 0;
    private static final int DES_RESPONSE_MODE = 1;
    private static final int ECB = 3;
    private static final int CBC = 4;
    private static final int X9_19 = 5;
    private static final int AES_CMAC = 6;

    private static final int DUKPT_ALGTYPE_DES = 0;
    private static final int DUKPT_ALGTYPE_AES_NORMAL = 1;
    private static final int DUKPT_ALGTYPE_AES_COMPATIBILITY = 2;

    private static final int DUKPT_CALC_MODE_CBC = 1;
    private static final byte DUKPT_CALC_MODE_ECB = 0;

    private static final int BDK_TYPE = 2;
    private static final int IPEK_TYPE = 1;

    private static final byte X98 = 0;
    private static final byte ECB1 = 0;
    private static final int ECB2 = 1;
    private static final int ECB3 = 2;
    private static final int OTHER_PIN = 1;

    /**
     * dukptCurrentKsn sizes its buffer from the normal AES KSN length of 12 bytes.
     */
    private static final int AES_DUKPT_NORMAL_KSN_LEN = 12;
    private static final int AES_DUKPT_COMPATIBILITY_KSN_LEN = 10;

    private static final int DES_DUKPT_KSN_LEN = 10;

    private static final byte AES_USAGE_MESS_AUTH_GENER = 2;
    private static final byte AES_USAGE_MESS_AUTH_VERIF = 3;
    private static final byte AES_USAGE_MESS_AUTH_BOTH_WAYS = 4;
    private static final byte AES_USAGE_DATA_ENC = 5;
    private static final byte AES_USAGE_DATA_BOTH = 7;

    /**
     * Any key type other than BDK, null included, is sent as an initial key. The algorithm is
     * fixed at normal AES and the mode at format 0. keylen and the KSN length are cast to byte, so
     * lengths above 127 wrap negative. A null ksn throws at ksn.length.
     */
    static int dukptKeyInject(int group, int index, DukptKeyTypeEnum keyTypeEnum, byte[] keyData,
                              int keylen, byte[] ksn, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int mode;

        LogUtils.debug("AES dukpt key inject");

        int keytype = 0;
        if (keyTypeEnum == DukptKeyTypeEnum.BDK) {
            keytype = BDK_TYPE;
        } else {
            keytype = IPEK_TYPE;
        }

        int algtype = DUKPT_ALGTYPE_AES_NORMAL;

        // The native result is stored in mode and returned unchanged.
        mode = Ddi.ddi_dukpt_inject_aes(DUKPT_MODE_PIN_FORMAT_PINBLOCK0, algtype, (byte) group, (byte) index, (byte) keytype, (byte) generateKeyTypeEnum.getValue(), keyData, (byte) keylen, ksn, (byte) ksn.length);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} algoid:{} keytype:{}",
                DUKPT_MODE_PIN_FORMAT_PINBLOCK0, algtype, group, index, (byte) keytype, (byte) generateKeyTypeEnum.getValue());
        LogUtils.debug("keyLen:{} ksnLen:{} ksn:{}",
                keylen, ksn.length, ByteUtils.byteArray2HexString(ksn));
        return mode;
    }

    // 增加 KSN 计数
    static void dukptKsnIncrease(int mKeyIdx) {
        byte first, last;
        int mode = 0;

        // Example: mKeyIdx 13 gives group 1, slot 3, and mKeyIdx 4 gives group 0, slot 4. A
        // negative index stays in group 0 with a negative slot.
        if (mKeyIdx < 10) {  // Group 1 first is 0
            first = 0;
            last = (byte) mKeyIdx;
        } else {
            first = 1;        // Group 2 first is 1
            last = (byte) (mKeyIdx - 10);
        }
        try {
            // Steps the counter by 1. Any exception, or a missing or unlinked native method, is
            // printed and swallowed, so the caller cannot tell whether the KSN advanced.
            Ddi.ddi_dukpt_add_ksncnt_aes(mode, DUKPT_ALGTYPE_AES_NORMAL, first, last, (byte) 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return;
        }
    }

    // 获取当前KSN
    static byte[] dukptCurrentKsn(int mKeyIdx) {
        byte groupnum, index;

        if (mKeyIdx < 10) {   // Group 1
            groupnum = 0;
            index = (byte) mKeyIdx;
        } else {            // Group 2
            groupnum = 1;
            index = (byte) (mKeyIdx - 10);
        }

        // The reported length in outlen is not used. On success the whole 12-byte buffer is
        // returned whatever length the device wrote.
        byte[] ksn = new byte[12];
        int[] outlen = new int[1];
        int ret = Ddi.ddi_dukpt_getksn_aes(DUKPT_MODE_PIN_FORMAT_PINBLOCK0,
                DUKPT_ALGTYPE_AES_NORMAL,
                groupnum, index, outlen, ksn);
        if (ret != 0) {
            return null;
        }

        return ksn;
    }

    static byte[] dukptEncrypt(int indexKey, DukptKeyModeEnum mode, byte[] srcData, int lenData, DesAlgorithmModeEnum dukptDesAlgorithmModeEnum, byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int mKeyIdx = indexKey;
        int requestmode;
        int keytype = generateKeyTypeEnum.getValue();
        byte[] outData;
        byte groupnum, index;

        if (mKeyIdx < 10) {
            groupnum = 0;
            index = (byte) mKeyIdx;
        } else {
            groupnum = 1;
            index = (byte) (mKeyIdx - 10);
        }

        LogUtils.debug("AES encrypt iv:{}",
                ByteUtils.byteArray2HexString(iv));

        // REQUEST selects encryption-only usage; RESPONSE or any other value selects the both-ways
        // data usage.
        if (DukptKeyModeEnum.REQUEST.equals(mode)) {
            requestmode = AES_USAGE_DATA_ENC;
        } else {
            requestmode = AES_USAGE_DATA_BOTH;
        }

        int algMode = 0;
        // Anything other than ECB, null included, selects CBC, and the iv is then passed to the
        // device.
        if (!DesAlgorithmModeEnum.ECB.equals(dukptDesAlgorithmModeEnum)) {
            algMode = DUKPT_CALC_MODE_CBC;
        }

        // 补齐到16字节整数倍
        int paddedLen = (lenData + 15) / 16 * 16;
        outData = new byte[paddedLen];
        byte[] dataTemp = new byte[paddedLen];
        System.arraycopy(srcData, 0, dataTemp, 0, lenData);
        int ret = Ddi.ddi_dukpt_encrypt_aes(keytype, groupnum, index, (byte)algMode, iv, requestmode, dataTemp, paddedLen, outData);
        LogUtils.debug("ddi_dukpt_calculate_data result:{}", ret);
        if (ret != 0) {
            return null;
        }
        return outData;
    }

    static int dukptCalculatePin(int group, int index, PinAlgorithmModeEnum pinAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, DukptAlgorithmModeEnum dukptAlgorithmModeEnum,
                                 byte[] cardNo, byte[] pinBlock) {
        int mode;
        int calcmode;
        int pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;

        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}", pinAlgorithmModeEnum);

        // A null format, format 0 or any unlisted value keeps format 0.
        if (pinAlgorithmModeEnum != null) {
            switch (pinAlgorithmModeEnum) {
                case ISO9564FMT1:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
            }
        }
        // An 8-byte card number is sent without the PAN_ALL flag, and any other length sets it.
        // Example: format 1 with a 12-byte PAN gives 0x00000100 | key type value | 0x80000000.
        if (cardNo.length == 8) {
            mode = pinFormat | (generateKeyTypeEnum.getValue());
        } else {
            mode = pinFormat | (generateKeyTypeEnum.getValue()) | DUKPT_MODE_CARD_TYPE_PAN_ALL;
        }

        int[] pinBlockLen = new int[1];
        calcmode = 0;
        // calcmode stays 0, the DES algorithm type, unless the AES mode is asked for.
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
            calcmode = DUKPT_ALGTYPE_AES_NORMAL;
        }
        // The session is opened and closed with the same combined mode used for the calculation.
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}",
                mode, calcmode, group, index, (byte) X98);
        LogUtils.debug("cardnolen:{}", cardNo.length);
        // pinBlock is the caller's output buffer, so it must be large enough for the device's
        // block. The length the device reports is only logged, and the raw native code is
        // returned.
        int ret = GeneralDdi.ddi_dukpt_calculate_pinblock(mode, calcmode, (byte) group, (byte) index, (byte) X98, cardNo.length, cardNo, pinBlockLen, pinBlock);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", ret, pinBlockLen[0]);
        return ret;
    }

    static byte[] dukptCalculateMac(int indexKey, DukptKeyModeEnum mode, byte[] srcData, MacAlgorithmModeEnum macAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int ret;
        int mKeyIdx = indexKey;
        int requestmode;
        int keytype = generateKeyTypeEnum.getValue();
        byte groupnum, index;
        LogUtils.debug("dukptCalculateMac mKeyIdx:{} keyMode:{} macMode:{} generateKeyTypeEnum:{}",
                mKeyIdx, mode, macAlgorithmModeEnum, generateKeyTypeEnum);

        if (mKeyIdx < 10) {
            groupnum = 0;
            index = (byte) mKeyIdx;
        } else {
            groupnum = 1;
            index = (byte) (mKeyIdx - 10);
        }

        int algMode = 0;
        // A null MAC mode or key mode throws at these switches. An unlisted MAC mode falls back to
        // ECB, and a key mode other than REQUEST or RESPONSE uses both-ways authentication usage.
        switch (macAlgorithmModeEnum) {
            case X919:
                algMode = X9_19;
                break;
            case CBC:
                algMode = CBC;
                break;
            case AES_CMAC:
                algMode = AES_CMAC;
                break;
            default:
                algMode = ECB;
        }
        switch (mode) {
            case REQUEST:
                requestmode = AES_USAGE_MESS_AUTH_GENER;
                break;
            case RESPONSE:
                requestmode = AES_USAGE_MESS_AUTH_VERIF;
                break;
            default:
                requestmode = AES_USAGE_MESS_AUTH_BOTH_WAYS;
                break;
        }

        // The output is a fixed 16-byte buffer and is returned whole, whatever MAC length the
        // algorithm produces.
        byte[] outData = new byte[16];

        // Unlike the PIN path, the session here is opened, used and closed with the bare key-type
        // value, not a combined mode word.
        GeneralDdi.ddi_dukpt_open(keytype);

        LogUtils.debug("mode:{} keyIdx:{} mac_algorithm:{} request_mode:{}",
                keytype, index, (byte) algMode, (byte) requestmode);

        ret = GeneralDdi.ddi_dukpt_calculate_mac(keytype, DUKPT_ALGTYPE_AES_NORMAL, groupnum, index, (byte) algMode,
                (byte) requestmode, srcData.length, srcData, outData);
        GeneralDdi.ddi_dukpt_close(keytype);
        LogUtils.debug("ddi_dukpt_calculate_data result:{}", ret);
        if (ret != 0) {
            return null;
        }
        return outData;
    }
}
