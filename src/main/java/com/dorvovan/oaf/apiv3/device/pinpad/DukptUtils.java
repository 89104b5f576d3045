/*
 * Wraps the native DUKPT calls in GeneralDdi to inject a base key, advance and read the key serial
 * number (KSN), encrypt data, build PIN blocks and compute MACs. Each method turns enum choices
 * into native integer codes, opens the DUKPT module, makes one native DUKPT call, closes the
 * module and returns the status or the output. Whether the key is 2TDEA/3TDEA or AES decides the
 * algorithm type passed down, the cipher block size and the MAC buffer size. Four methods turn a
 * flat key index into a group and slot: below 10 is group 0, and 10 or more is group 1 at index
 * minus 10.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.GeneralDdi;

import java.util.Arrays;

public class DukptUtils {
    private static final int DES_DUKPT_KSN_LEN = 10;
    /**
     * A 12-byte KSN on an AES key selects the AES normal algorithm type in dukptKeyInject; any
     * other length selects the compatibility type.
     */
    private static final int AES_DUKPT_NORMAL_KSN_LEN = 12;
    private static final int AES_DUKPT_COMPATIBILITY_KSN_LEN = 10;
    // PIN 块格式
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK0 = 0x00000000;
    /**
     * PIN format codes sit in the second byte of the mode word built in dukptCalculatePin, so they
     * can be OR'd with the key-type value and the card mode without overlapping.
     */
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK1 = 0x00000100;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK2 = 0x00000200;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK3 = 0x00000300;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK4 = 0x00000400;
    // 算法值(低位) 0x00 2TDEA, 0x01  3TDEA, 0x02 AES-128, 0x03 AES-192, 0x04 AES-256
    private static final int AES_DUKPT_MODE_KEY_TYPE_2TDEA = 0x00000000;
    private static final int AES_DUKPT_MODE_KEY_TYPE_3TDEA = 0x00000001;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES128 = 0x00000002;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES192 = 0x00000003;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES256 = 0x00000004;
    // 卡号模式
    private static final int DUKPT_MODE_CARD_TYPE_PAN_8 = 0x00000000;
    private static final int DUKPT_MODE_CARD_TYPE_PAN_6 = 0x40000000;
    /**
     * The top bit makes this int negative in Java, but OR-ing it into the mode word keeps the bit
     * pattern the native call reads.
     */
    static final int DUKPT_MODE_CARD_TYPE_PAN_ALL = 0x80000000;

    // 算法标识值
    private static final int DUKPT_ALGOID_TYPE_IPEK = 0x01;
    private static final int DUKPT_ALGOID_TYPE_BDK = 0x02;
    // 计算模式
    private static final int DUKPT_CALC_MODE_CBC = 0X01;
    private static final byte DUKPT_CALC_MODE_ECB = 0X00;

    private static final byte X98 = 0x00;
    private static final byte ECB1 = 0x00;
    private static final int ECB2 = 0x01;
    private static final int ECB3 = 0x02;
    private static final int X9_19 = 0x05;
    /**
     * AES key-usage codes, passed as the direction argument when the key is AES; TDEA keys use
     * DES_REQUEST_MODE and DES_RESPONSE_MODE instead.
     */
    private static final byte AES_USAGE_DATA_ENC = 0x05;
    private static final byte AES_USAGE_DATA_BOTH = 0x07;
    private static final byte AES_USAGE_MESS_AUTH_GENER = 0x02;
    private static final byte AES_USAGE_MESS_AUTH_VERIF = 0x03;
    private static final byte AES_USAGE_MESS_AUTH_BOTH_WAYS = 0x04;

    /**
     * MAC algorithm codes for ddi_dukpt_calculate_mac; this ECB is a MAC method and is separate
     * from DUKPT_CALC_MODE_ECB used for encryption.
     */
    private static final int ECB = 0x0003;
    private static final int CBC = 0x0004;
    private static final int AES_CMAC = 0x0006;

    // key类型
    private static final int IPEK_TYPE = 1;
    private static final int BDK_TYPE = 2;

    // Des算法标识
    private static final int DUKPT_ALGTYPE_DES = 0x0000;
    // AES普通算法标识
    private static final int DUKPT_ALGTYPE_AES_NORMAL = 0x0001;
    // AES兼容算法标识
    private static final int DUKPT_ALGTYPE_AES_COMPATIBILITY = 0x0002;

    // DES 请求/响应模式
    private static final int DES_REQUEST_MODE = 0x0000;
    private static final int DES_RESPONSE_MODE = 0x0001;

    private static final int OTHER_PIN = 1;


    /**
     * Stores a BDK or IPEK with its starting KSN in the given group and slot and returns the
     * native status (0 on success). ksn must be non-null because its length picks the algorithm
     * type: for example AES-128 with a 12-byte KSN goes down as type 1, and with a 10-byte KSN as
     * type 2.
     */
    static int dukptKeyInject(int mKeyGroupIdx, int mKeyIdex, DukptKeyTypeEnum keyTypeEnum, byte[] key, int keyLen, byte[] ksn,
                              DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        LogUtils.debug("AES dukpt key inject");
        // Any key type other than BDK, including null, is injected as an IPEK.
        int algoidType = keyTypeEnum == DukptKeyTypeEnum.BDK?DUKPT_ALGOID_TYPE_BDK:DUKPT_ALGOID_TYPE_IPEK;
        byte keyType = (byte)generateKeyTypeEnum.getValue();
        //算法类型
        //DUKPT_ALGTYPE_DES : 2TDEA,3TDEA
        //DUKPT_ALGTYPE_AES_NORMAL / DUKPT_ALGTYPE_AES_COMPATIBILITY : AES128,AES192,AES256 (按KSN长度区分)
        int mode;
        if(generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA   ){
            mode = DUKPT_ALGTYPE_DES;
        }else {
            if(ksn.length == AES_DUKPT_NORMAL_KSN_LEN) {
                mode = DUKPT_ALGTYPE_AES_NORMAL;
            }else{
                mode = DUKPT_ALGTYPE_AES_COMPATIBILITY;
            }
        }

        // Injection always opens and closes the module with mode 0, whatever the key type; the
        // other operations pass the key-type value instead.
        GeneralDdi.ddi_dukpt_open(0);

        LogUtils.debug("mode:{} algtype:{} group:{} index:{} algoid:{} keytype:{}",0,mode,
                mKeyGroupIdx,mKeyIdex,(byte)algoidType,keyType);
        int ret = GeneralDdi.ddi_dukpt_inject_key(
                0 ,                                      //Dukpt模式
                mode,                                // 算法类型 0为DES,1为AES普通,2为AES兼容
                (byte)mKeyGroupIdx,                           //Dukpt密钥组索引
                (byte)mKeyIdex,                               //Dukpt密钥索引
                (byte)algoidType,
                keyType,                //密钥类型
                (byte) keyLen,
                (byte) ksn.length,                          //KSN数据长度
                key,                        //密钥数据
                ksn);//KSN数据


        GeneralDdi.ddi_dukpt_close(0);
        return ret;
    }

    /**
     * Advances the KSN of the slot for keyIndex, passing 1 as the final argument; for example
     * keyIndex 12 addresses group 1, slot 2. The native status is not returned, and exceptions,
     * including a missing native method or library, are only printed, so the caller gets no
     * failure signal.
     */
    static void dukptKsnIncrease(int keyIndex, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        byte group;
        byte index;
        if(keyIndex<10){
            index = (byte) keyIndex;
            group = 0;
        }else {
            index = (byte) (keyIndex - 10);
            group = 1;
        }

        try {
            // The literals 1 and 0 have the same values as DUKPT_ALGTYPE_AES_NORMAL and
            // DUKPT_ALGTYPE_DES; the compatibility type is never chosen here.
            int mode = 1;
            if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                    generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
                mode = 0;
            }
            GeneralDdi.ddi_dukpt_open(0);
            // The inner finally closes the module even when the native add call throws, before the
            // outer catch handles it.
            try {
                GeneralDdi.ddi_dukpt_add_ksn(0, mode, group, index, 1);
            } finally {
                GeneralDdi.ddi_dukpt_close(0);
            }
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();

        }
    }


    /**
     * Reads the current KSN for keyIndex and returns a copy cut to the length the device reports,
     * or null on any nonzero status. AES keys are always queried with the normal algorithm type.
     */
    static byte[] dukptCurrentKsn(int keyIndex, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        byte group;
        byte index;
        if(keyIndex<10){
            index = (byte) keyIndex;
            group = 0;
        }else {
            index = (byte) (keyIndex - 10);
            group = 1;
        }
        // Sixteen bytes covers both the 10-byte and the 12-byte KSN forms; only ksn_len[0] bytes
        // are kept.
        byte[] ksn = new byte[16];
        int[] ksn_len = new int[1];
        int mode= DUKPT_ALGTYPE_AES_NORMAL;
        if(generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA   ){
            mode = DUKPT_ALGTYPE_DES;
        }

        GeneralDdi.ddi_dukpt_open(0);
        int ret = GeneralDdi.ddi_dukpt_get_ksn(0, mode,group, index, ksn_len,ksn);
        LogUtils.debug("ddi_dukpt_get_ksn result:{} ksnLen:{}", ret, ksn_len[0]);
        GeneralDdi.ddi_dukpt_close(0);
        if (ret == 0) {
            return Arrays.copyOfRange(ksn, 0, ksn_len[0]);
        }

        return null;

    }


    /**
     * Encrypts dataLen bytes of data with the slot's current DUKPT key in ECB or CBC and returns
     * the full padded output buffer, or null on a nonzero native status. data must hold at least
     * dataLen bytes, and dataLen 0 sends an empty block.
     */
    static byte[] dukptEncrypt(int keyIndex, DukptKeyModeEnum keyModeEnum, byte[] data, int dataLen, DesAlgorithmModeEnum modeEnum, byte[] ivParameter,DukptAESGenerateKeyTypeEnum aesGenerateKeyTypeEnum) {
        // The raw key-type value becomes the mode for open, calculate and close.
        int mode = aesGenerateKeyTypeEnum.getValue();
        byte mAlgMode;
        byte group;
        byte index;
        if(keyIndex<10){
            index = (byte) keyIndex;
            group = 0;
        }else {
            index = (byte) (keyIndex - 10);
            group = 1;
        }

        LogUtils.debug("AES encrypt iv:{}", ByteUtils.byteArray2HexString(ivParameter));
        // 计算模式,ecb ,cbc
        int calculateMode = DesAlgorithmModeEnum.ECB.equals(modeEnum)?
                DUKPT_CALC_MODE_ECB:DUKPT_CALC_MODE_CBC;

        // AES 为数据最终需要是16位分组的，因此需要填充数组
        int blockLen = (aesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                aesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) ? 8 : 16;
        // Rounds dataLen up to a whole number of blocks: 20 bytes becomes 32 for AES (16-byte
        // blocks) and 24 for TDEA (8-byte blocks).
        int groupLen = ((dataLen + blockLen - 1) / blockLen) * blockLen;
        byte[] bufOut = new byte[groupLen];
        // A new array is zero-filled, so the bytes after dataLen form zero padding up to groupLen.
        byte[] sourceDataBuff= new byte[groupLen];
        int[] outLen = new int[1];
        System.arraycopy(data,0,sourceDataBuff,0,dataLen);

        int algtype = 1; //0为DES,1为AES加密

        // TDEA keys pass the DES request or response direction; AES keys pass the data-encrypt
        // usage for REQUEST and the both-ways usage for any other key mode.
        if (aesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                aesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = 0;
            if (DukptKeyModeEnum.REQUEST.equals(keyModeEnum)) {
                mAlgMode = DES_REQUEST_MODE;
            } else {
                mAlgMode = DES_RESPONSE_MODE;
            }
        } else {
            if (DukptKeyModeEnum.REQUEST.equals(keyModeEnum)) {
                mAlgMode = AES_USAGE_DATA_ENC;
            } else {
                mAlgMode = AES_USAGE_DATA_BOTH;
            }
        }
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{} calc_mode:{}",mode,algtype,
                group,
                index,
                mAlgMode,
                (byte)calculateMode);

        int ret = GeneralDdi.ddi_dukpt_calculate_data(mode,
                algtype,  //0为DES,1为AES加密
                group,  //Dukpt密钥组索引
                index, //Dukpt密钥索引
                mAlgMode,  //计算密钥方向
                (byte) calculateMode, // 计算模式,ecb ,cbc
                ivParameter, //iv
                groupLen, //输入数据长度
                sourceDataBuff,
                outLen,
                bufOut);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{} outLen:{}", ret, outLen[0]);
        if (ret == 0) {
            // The whole groupLen buffer is returned; outLen is only logged.
            return bufOut;
        }

        return null;
    }



    /**
     * Builds a PIN block with the DUKPT key at the given group and slot, writing it into the
     * caller's outPin and returning the native status. Unlike the other methods, group comes in
     * directly. The mode word ORs PIN format, key-type value and card mode: for example
     * ISO9564FMT3 with an 8-byte card number gives 0x300 OR the key-type value, and a 16-byte card
     * number also sets 0x80000000.
     */
    static int dukptCalculatePin(int group, int mKeyIdex, PinAlgorithmModeEnum pinAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum aesGenerateKeyTypeEnum,DukptAlgorithmModeEnum dukptAlgorithmModeEnum,byte[] mCardNo, byte[] outPin) {
        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}",pinAlgorithmModeEnum);
        int pin_format = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;
        // A null PIN mode, like any mode not listed below, falls to format 0.
        if (pinAlgorithmModeEnum != null)
        {
            switch (pinAlgorithmModeEnum)
            {
                default:
                    pin_format = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;
                    break;
                case ISO9564FMT1:
                    pin_format = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    pin_format = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    pin_format = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    pin_format = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
            }
        }


        int mode;
        int pan;
        // Only a card number of exactly 8 bytes uses the 8-byte PAN mode; every other length is
        // sent as the full PAN, and the 6-byte mode is not selected here. mCardNo must be
        // non-null.
        if(mCardNo.length == 8){
            pan = DUKPT_MODE_CARD_TYPE_PAN_8;
        }else{
            pan = DUKPT_MODE_CARD_TYPE_PAN_ALL;
        }
        mode =  pin_format | aesGenerateKeyTypeEnum.getValue() | pan;
        int[] out_len = new int[1];

        int algtype = 1; //0为DES,1为AES加密

        if (aesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                aesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = 0;
        }
        int cardNoLen = mCardNo.length;
        GeneralDdi.ddi_dukpt_open(mode);

        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}",mode,algtype,
                group,
                mKeyIdex,
                (byte)0);
        LogUtils.debug("cardnolen:{}",cardNoLen);
        // The fifth argument is fixed at 0; out_len is only logged afterwards, so outPin must be
        // large enough for the block the device writes.
        int ret = GeneralDdi.ddi_dukpt_calculate_pinblock(
                mode ,                                      //PIN格式|密钥类型|卡号模式
                algtype,                                // 0为DES,1为AES
                (byte)group,                           //Dukpt密钥组索引
                (byte)mKeyIdex,                               //Dukpt密钥索引
                (byte)0,
                cardNoLen,                          //卡号数据长度
                mCardNo,//卡号数据
                out_len,
                outPin);        //输出PIN块



        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", ret, out_len[0]);
        return ret;
    }


    /**
     * Computes a MAC over the whole data array with the slot's DUKPT key and returns it, or null
     * on a nonzero native status. A TDEA key gives an 8-byte MAC and the DES request or response
     * direction; an AES key gives a 16-byte MAC and a usage chosen from the key mode.
     */
    static byte[] dukptCalculateMac(int mKeyIdex, DukptKeyModeEnum keyMode, byte[] data, MacAlgorithmModeEnum macAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        LogUtils.debug("dukptCalculateMac mKeyIdx:{} keyMode:{} macMode:{} generateKeyTypeEnum:{}",mKeyIdex,keyMode,macAlgorithmModeEnum,generateKeyTypeEnum);
        int mode =generateKeyTypeEnum.getValue();
        byte mCalMode;

        byte group;
        byte index;
        if(mKeyIdex<10){
            index = (byte) mKeyIdex;
            group = 0;
        }else {
            index = (byte) (mKeyIdex - 10);
            group = 1;
        }

        int mac_algorithm;
        // A null macAlgorithmModeEnum throws NullPointerException here; any algorithm not listed
        // falls back to the ECB code.
        switch (macAlgorithmModeEnum){
            case X919:
                mac_algorithm = X9_19;
                break;
            case AES_CMAC:
                mac_algorithm = AES_CMAC;
                break;

            case CBC:
                mac_algorithm = CBC;
                break;
            default:
                mac_algorithm = ECB;
                break;
        }


        int algtype = 1; //0为DES,1为AES加密
        // Sixteen bytes fits an AES MAC and is replaced by 8 bytes for TDEA keys.
        byte[] mac = new byte[16];
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            mac = new byte[8];
            algtype = 0;
            if (DukptKeyModeEnum.REQUEST.equals(keyMode)) {
                mCalMode = DES_REQUEST_MODE;
            } else {
                mCalMode = DES_RESPONSE_MODE;
            }
        } else {
            // REQUEST maps to MAC generation and RESPONSE to verification; any other key mode uses
            // both-ways usage, while null throws at the switch.
            switch (keyMode) {
                case REQUEST:
                    mCalMode = AES_USAGE_MESS_AUTH_GENER;
                    break;
                case RESPONSE:
                    mCalMode = AES_USAGE_MESS_AUTH_VERIF;
                    break;
                default:
                    mCalMode = AES_USAGE_MESS_AUTH_BOTH_WAYS;
                    break;
            }
        }



        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} keyIdx:{} mac_algorithm:{} request_mode:{}",mode,algtype,
                index,
                (byte)mac_algorithm,
                (byte)mCalMode);
        int ret = GeneralDdi.ddi_dukpt_calculate_mac(
                mode ,                                      //密钥类型
                algtype,                                // 0为DES,1为AES
                (byte)group,                           //Dukpt密钥组索引
                index,                               //Dukpt密钥索引
                (byte)mac_algorithm,                     //mac计算方式
                (byte)mCalMode,
                data.length,                        //输入明文数据长度
                data,                        //输入明文数据
                mac);                                  //输出MAC


        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{}", ret);
        if (ret == 0) {
            return mac;
        }
        return null;
    }

}
