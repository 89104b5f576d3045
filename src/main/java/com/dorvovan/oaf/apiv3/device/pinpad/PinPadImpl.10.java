package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Map;

class PinPadImpl implements PinPad {

    private boolean mIsSupportNewInterface = false;

    /**
     * 密码键盘类型
     **/
    private PinPadTypeEnum mPinPadTypeEnum;

    /**
     * 加密算法默认为ECB
     **/
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    private byte[] mIv;


    /**
     * 默认密钥长度
     **/
    private int mKeyComponentLen = 32;

    /**
     * 默认密钥索引
     **/
    private int mKeyIndex = 0;

    @Override
    public byte[] writeSecureEntryKey() {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }

        byte[] tr31Data = SecureKeyEntryUtil.processKeyComponent(0);

        if (tr31Data != null) {
            int realIdx = PinPadUtils.getRealIndex(0, mKeyComponentLen / 2, mKeyIndex);

            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = new KeyBean(mKeyIndex, realIdx, 0);
            dbUtils.addKey(keyBean);
            dbUtils.close();
        }

        return tr31Data;
    }

    @Override
    public int exitPinPadSecureKeyEntryMode() {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

    @Override
    public byte[] injectTR31WK(int keyIdx, byte[] tr31Data) {
        LogUtils.debug("injectTR31WK");
        LogUtils.debug("mKeyIdx:{} tr31Data:{}", keyIdx, ByteUtils.byteArray2HexString(tr31Data));

        byte[] keyData = new byte[16];
        int result = SecureKeyEntryUtil.injectTR31WK(keyIdx, tr31Data, keyData);
        LogUtils.debug("injectTR31WK result:{}", result);

        if (result > 0) {
            byte[] retData = Arrays.copyOf(keyData, result);
            return retData;
        }

        return null;
    }

    @Override
    public int dukptKeyInjectWithTR31(int group, int key, byte[] tr31EncRawKeyData) {

        int ret;

        if (tr31EncRawKeyData != null
                && tr31EncRawKeyData.length > 0
                && group >= 0
                && key >= 0) {

            if (key >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || key >= 20) {
                return -7002;
            }

            try {
                int[] pinPadChannel = new int[10];
                int openPadCipherRet = Ddi.ddi_pinpad_opendevice(0, pinPadChannel);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", openPadCipherRet);
                if (openPadCipherRet != 0) {
                    return -7010;
                }
                byte[] inputBuf = new byte[512];

                inputBuf[0] = (byte) 0x01;
                inputBuf[1] = (byte) 0x00;
                inputBuf[2] = (byte) 0x01;
                inputBuf[3] = (byte) group;

                inputBuf[4] = (byte) 0x02;
                inputBuf[5] = (byte) 0x00;
                inputBuf[6] = (byte) 0x01;
                inputBuf[7] = (byte) (key < 10 ? 0x00 : 0x01);

                inputBuf[8] = (byte) 0x03;
                inputBuf[9] = (byte) 0x00;
                inputBuf[10] = (byte) 0x01;
                inputBuf[11] = (byte) (key < 10 ? key : key - 10);

                int inLen = tr31EncRawKeyData.length;
                inputBuf[12] = (byte) 0x04;
                byte lenByte[] = ByteUtils.short2ByteArrayHigh((short) inLen);
                inputBuf[13] = lenByte[0];
                inputBuf[14] = lenByte[1];
                System.arraycopy(tr31EncRawKeyData, 0, inputBuf, 15, inLen);

                int dataLen = 15 + inLen;

                LogUtils.debug("injectIpekWithTR31 Len:{} data:{}", dataLen, ByteUtils.byteArray2HexString(Arrays.copyOf(inputBuf, dataLen)));

                byte[] workKeyBlockBlock = new byte[0];
                int[] blockDataLength = new int[0];

                // 19: TR31方式注入DUKPT密钥，输出长度与输出数据传空数组
                int result = Ddi.ddi_pinpad_deal_cmd(pinPadChannel[0],
                        19,
                        1, dataLen, inputBuf,
                        blockDataLength,
                        workKeyBlockBlock);

                LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);

                int closePadCipherRet = Ddi.ddi_pinpad_closedevice(0, pinPadChannel);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", closePadCipherRet);

                ret = result == 0 ? 0 : -1;

            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }

        } else {
            return -2;
        }

        return ret;
    }


    @Override
    public byte[] calHmac(int keyIdx, byte[] data) {

        byte[] result = null;

        if (data != null
                && data.length > 0
                && keyIdx >= 0
                && keyIdx <= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {

            try {

                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIdx);
                if (keyBean == null) {
                    Ddi.ddi_innerkey_open();
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dbUtils.close();
                        return null;
                    }

                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIdx);
                    keyBean = new KeyBean(keyIdx, keyIdx, 0);
                    dbUtils.addKey(keyBean);
                }

                int[] pinPadChannel = new int[10];
                int openPadCipherRet = Ddi.ddi_pinpad_opendevice(0, pinPadChannel);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", openPadCipherRet);

                if (openPadCipherRet != 0) {
                    return null;
                }

                byte[] inputBuf = new byte[512];

                inputBuf[0] = (byte) 0x01;
                inputBuf[1] = (byte) 0x00;
                inputBuf[2] = (byte) 0x01;
                inputBuf[3] = (byte) keyIdx;

                inputBuf[4] = (byte) 0x02;
                inputBuf[5] = (byte) 0x00;
                inputBuf[6] = (byte) 0x01;
                inputBuf[7] = (byte) 0x00;

                int dataLen = data.length;
                inputBuf[8] = (byte) 0x03;
                byte lenByte[] = ByteUtils.short2ByteArrayHigh((short) dataLen);
                inputBuf[9] = lenByte[0];
                inputBuf[10] = lenByte[1];
                System.arraycopy(data, 0, inputBuf, 11, dataLen);

                int inLen = 11 + dataLen;

                LogUtils.debug("HMAC Len:{} data:{}", inLen, ByteUtils.byteArray2HexString(Arrays.copyOf(inputBuf, inLen)));

                byte[] tmpResult = new byte[256];
                int[] outDataLen = new int[1];
                // 21: HMAC计算
                int hamcResult = Ddi.ddi_pinpad_deal_cmd(pinPadChannel[0], 21, 1, inLen, inputBuf, outDataLen, tmpResult);
                LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", hamcResult);

                if (hamcResult != 0) {
                    LogUtils.debug("ddi_pin_input_cancel result:{}", hamcResult);
                    return null;
                }

                LogUtils.debug("HAMC tmpResult {}", ByteUtils.byteArray2HexString(tmpResult));
                LogUtils.debug("HAMC len {}", outDataLen[0]);

                int len = outDataLen[0];

                if (len <= 3) {
                    return null;
                }

                result = new byte[len - 3];
                System.arraycopy(tmpResult, 3, result, 0, len - 3);

                int closePadCipherRet = Ddi.ddi_pinpad_closedevice(0, pinPadChannel);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", closePadCipherRet);

            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return null;
            }
        }

        return result;
    }


    @Override
    public int writeAesWkey(int mKeyIndex, WorkKeyTypeEnum mWorkKeyTypeEnum, byte[] mValue, int mValueLen) {

        try {
            int result = -1;
            if (mValue == null
                    || mValue.length <= 0
                    || mKeyIndex < 0) {
                result = -2;
            } else if (mValueLen < 8
                    || (mValueLen % 8) > 0
                    || mValueLen > mValue.length) {
                result = -7008;
            } else if (mKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                result = -7002;
            } else {
                LogUtils.debug("writeWKey keyData {},keyType {}", ByteUtils.byteArray2HexStringWithSpace(mValue), mWorkKeyTypeEnum);

                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIndex);
                if (keyBean == null) {
                    if (!mIsSupportNewInterface) {
                        dbUtils.close();
                        return -7001;
                    }

                    Ddi.ddi_innerkey_open();
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIndex);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dbUtils.close();
                        return -7001;
                    }

                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIndex);
                    keyBean = new KeyBean(mKeyIndex, mKeyIndex, 0);
                    dbUtils.addKey(keyBean);
                }

                Ddi.ddi_innerkey_open();
                int initRealIdx = mKeyIndex * 4;
                if (mWorkKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                    keyBean.setTakRealIndex(initRealIdx);
                    LogUtils.debug("wKey is tak,idx {}", initRealIdx);
                } else if (mWorkKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                    initRealIdx++;
                    keyBean.setTpkRealIndex(initRealIdx);
                    LogUtils.debug("wKey is tpk,idx {}", initRealIdx);
                } else if (mWorkKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                    initRealIdx += 2;
                    keyBean.setTdkRealIndex(initRealIdx);
                    LogUtils.debug("wKey is tdk,idx {}", initRealIdx);
                } else {
                    initRealIdx += 3;
                    keyBean.setTekRealIndex(initRealIdx);
                    LogUtils.debug("wKey is tek,idx {}", initRealIdx);
                }

                int[] pinPadChannel = new int[10];
                int ret = Ddi.ddi_pinpad_opendevice(0, pinPadChannel);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                if (ret != 0) {
                    result = -1;
                    dbUtils.close();
                } else {
                    byte[] inputBuf = new byte[512];

                    int defaultIdx = 0;
                    int inLen;

                    inputBuf[0] = (byte) (0x01);
                    inputBuf[1] = (byte) (0x00);
                    inputBuf[2] = (byte) (0x01);
                    inputBuf[3] = (byte) keyBean.getmKeyRealIndex();

                    inputBuf[4] = (byte) (0x02);
                    inputBuf[5] = (byte) (0x00);
                    inputBuf[6] = (byte) (0x01);
                    inputBuf[7] = (byte) defaultIdx;

                    // CBC模式标签
                    inputBuf[8] = (byte) 0x05;
                    inputBuf[9] = 0;
                    inputBuf[10] = 1;
                    if (mCipherMode == CipherModeEnum.CBC) {
                        inputBuf[11] = (byte) 1;
                    } else {
                        inputBuf[11] = (byte) 0;
                    }

                    // 工作密钥索引标签
                    inputBuf[12] = (byte) 0x06;
                    inputBuf[13] = 0;
                    inputBuf[14] = 1;
                    inputBuf[15] = (byte) initRealIdx;

                    // 密钥类型标签
                    int keyType = 0;
                    inputBuf[16] = (byte) 0x07;
                    inputBuf[17] = 0;
                    inputBuf[18] = 1;
                    inputBuf[19] = (byte) keyType;

                    // 密钥值标签
                    int keyLen = mValueLen;
                    byte lenByte[] = ByteUtils.short2ByteArrayHigh((short) keyLen);
                    inputBuf[20] = (byte) 0x08;
                    inputBuf[21] = lenByte[0];
                    inputBuf[22] = lenByte[1];
                    System.arraycopy(mValue, 0, inputBuf, 23, keyLen);

                    inLen = 23 + keyLen;

                    if (mCipherMode == CipherModeEnum.CBC) {
                        if (mIv == null || mIv.length < 8) {
                            mIv = new byte[8];
                            Arrays.fill(mIv, (byte) 0x00);
                        }
                        // IV标签
                        inputBuf[inLen] = (byte) 0x09;
                        inputBuf[inLen + 1] = 0;
                        inputBuf[inLen + 2] = 8;
                        System.arraycopy(mIv, 0, inputBuf, inLen + 3, 8);

                        inLen = inLen + 11;
                    }

                    byte[] testKcv = new byte[16];
                    Arrays.fill(testKcv, (byte) 0x00);

                    // 校验值标签
                    inputBuf[inLen] = (byte) 0x0A;
                    inputBuf[inLen + 1] = 0;
                    inputBuf[inLen + 2] = (byte) 16;
                    System.arraycopy(testKcv, 0, inputBuf, inLen + 3, 16);

                    inLen = inLen + 19;

                    LogUtils.debug("wk Len:{} data:{}", inLen, ByteUtils.byteArray2HexString(Arrays.copyOf(inputBuf, inLen)));

                    byte[] tmpResult = new byte[256];
                    int[] outDataLen = new int[1];

                    ret = Ddi.ddi_pinpad_deal_cmd(pinPadChannel[0], 21, 2, inLen, inputBuf, outDataLen, tmpResult);
                    LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
                    LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
                    if (ret != 0) {
                        dbUtils.close();
                        result = -1;
                    } else {
                        dbUtils.addKey(keyBean);
                        dbUtils.close();
                        result = 0;

                        int closePadCipherRet = Ddi.ddi_pinpad_closedevice(0, pinPadChannel);
                        LogUtils.debug("ddi_pinpad_closedevice ret:{}", closePadCipherRet);
                    }
                }
            }

            return result;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }


    @Override
    public String usInjectRsaPK(byte[] pk) {
        String ret = null;

        if (pk == null || pk.length == 0) {
            LogUtils.error("pk data is null");
            return null;
        } else {
            LogUtils.debug("usInjectRsaPK pk.length:{}", pk.length);
            int[] phDevice = new int[10];
            int result = Ddi.ddi_pinpad_opendevice(0, phDevice);
            LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", result, phDevice[0]);
            if (result != 0) {
                LogUtils.debug("pinpad open device fail");
                return null;
            }
            byte[] inputBuffer = new byte[pk.length + 1 + 2];
            byte[] len = ByteUtils.short2ByteArrayHigh((short) pk.length);
            inputBuffer[0] = (byte) 0x01;
            inputBuffer[1] = len[0];
            inputBuffer[2] = len[1];
            System.arraycopy(pk, 0, inputBuffer, 3, pk.length);

            int outLen[] = new int[1];
            byte[] pkOut = new byte[512];

            LogUtils.debug("DataLen:{} data:{}", inputBuffer.length, ByteUtils.byteArray2HexString(inputBuffer));
            result = Ddi.ddi_pinpad_deal_cmd(phDevice[0], 30, 1, inputBuffer.length, inputBuffer, outLen, pkOut);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{} outLen:{}", result, outLen[0]);

            Ddi.ddi_pinpad_closedevice(0, phDevice);

            if (result == 0) {

                byte[] outData = new byte[outLen[0]];
                System.arraycopy(pkOut, 0, outData, 0, outData.length);
                LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                Map stringMap = PinPadUtils.parseDealCmdTlvData(outData);
                // 标签2为模数，标签3为指数
                ret = (String) stringMap.get((byte) 2) + "\u001c" +
                        (String) stringMap.get((byte) 3);
            }
        }

        return ret;
    }

    @Override
    public int usInjectCipherKey(int group, DukptKeyTypeEnum keyTypeEnum, DukptAESGenerateKeyTypeEnum aesGenKeyEnum, byte[] keyData, byte[] newKsn) {

        int retCode = -1;
        int[] pinPadChannel = new int[10];

        if (group > 19 || keyTypeEnum == null || aesGenKeyEnum == null || keyData == null || newKsn == null) {
            LogUtils.error("Parameters error");
            retCode = -2;
            return retCode;
        }

        if (group < 10) {
            retCode = 0;
        } else {
            group -= 10;
            retCode = 1;
        }

        int ret = Ddi.ddi_pinpad_opendevice(0, pinPadChannel);
        LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", ret, pinPadChannel[0]);

        if (ret != 0) {
            LogUtils.debug("pinpad open device fail");
            retCode = -7999;
            return retCode;
        }

        byte[] inputBuffer = new byte[64 + newKsn.length];

        inputBuffer[0] = (byte) 0x10;
        inputBuffer[1] = (byte) 0x00;
        inputBuffer[2] = (byte) 0x01;
        inputBuffer[3] = (byte) retCode;//恒占1个字节

        inputBuffer[4] = (byte) 0x11;
        inputBuffer[5] = (byte) 0x00;
        inputBuffer[6] = (byte) 0x01;
        inputBuffer[7] = (byte) group;

        inputBuffer[8] = (byte) 0x12;
        inputBuffer[9] = (byte) 0x00;
        inputBuffer[10] = (byte) 0x01;
        inputBuffer[11] = (byte) aesGenKeyEnum.getValue();

        inputBuffer[12] = (byte) 0x13;
        inputBuffer[13] = (byte) 0x00;
        inputBuffer[14] = (byte) 0x01;

        if (keyTypeEnum == DukptKeyTypeEnum.IPEK) {
            inputBuffer[15] = (byte) 0x01;
        } else {
            inputBuffer[15] = (byte) 0x02;
        }

        inputBuffer[16] = (byte) 0x14;
        inputBuffer[17] = (byte) 0x00;
        inputBuffer[18] = (byte) keyData.length;
        System.arraycopy(keyData, 0, inputBuffer, 19, keyData.length);

        inputBuffer[19 + keyData.length] = (byte) 0x15;
        byte[] newKsnLen = ByteUtils.short2ByteArrayHigh((short) newKsn.length);
        inputBuffer[20 + keyData.length] = newKsnLen[0];
        inputBuffer[21 + keyData.length] = newKsnLen[1];
        System.arraycopy(newKsn, 0, inputBuffer, 22 + keyData.length, newKsn.length);

        int[] outLen = new int[1];
        byte[] out = new byte[128];
        int tagLen = 22 + keyData.length + newKsn.length;
        LogUtils.debug("DataLen:{} data:{}", tagLen, ByteUtils.byteArray2HexString(Arrays.copyOfRange(inputBuffer, 0, tagLen)));

        ret = Ddi.ddi_pinpad_deal_cmd(pinPadChannel[0], 30, 2, tagLen, inputBuffer, outLen, out);
        LogUtils.debug("deal cmd ret:{} outLen:{}", ret, outLen[0]);

        Ddi.ddi_pinpad_closedevice(0, pinPadChannel);

        if (ret == 0) {
            retCode = 0;
        } else {
            retCode = -1;
        }
        return retCode;
    }


    private byte[] aesByWKey(int mKeyIdx, WorkKeyTypeEnum mWorkKeyTypeEnum,
                             byte[] data, int datalen, CalcModeEnum mAESCalcModeEnum) {

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }

        byte[] aesResult = null;

        try {

            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(data));

            int basalen = 8;

            if (data == null
                    || data.length == 0
                    || datalen > data.length) {
                return aesResult;
            }

            int fixlen = (datalen + basalen - 1) / basalen * basalen;
            byte[] fixData = new byte[fixlen];
            System.arraycopy(data, 0, fixData, 0, datalen);

            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            dbUtils.close();

            if (keyBean == null) {
                return aesResult;
            }

            int realIdx;
            if (mWorkKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                realIdx = keyBean.getTakRealIndex();
            } else if (mWorkKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                realIdx = keyBean.getTdkRealIndex();
            } else if (mWorkKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                realIdx = keyBean.getTpkRealIndex();
            } else {
                realIdx = keyBean.getTekRealIndex();
            }

            LogUtils.debug("realIdx {}", realIdx);

            aesResult = new byte[fixlen];

            if (mIv == null || mIv.length < 16) {
                mIv = new byte[16];
                Arrays.fill(mIv, (byte) 0x00);
            }

            Ddi.ddi_innerkey_open();
            LogUtils.debug("fixData {}", ByteUtils.byteArray2HexString(fixData));
            int ret;
            if (mAESCalcModeEnum == CalcModeEnum.ENCRYPT) {
                ret = Ddi.ddi_innerkey_aes_encrypt(1, realIdx, (byte) mCipherMode.ordinal(), mIv, fixData, fixlen, aesResult);
            } else {
                ret = Ddi.ddi_innerkey_aes_decrypt(1, realIdx, 0, (byte) mCipherMode.ordinal(), mIv, fixData, fixlen, aesResult);
            }
            Ddi.ddi_innerkey_close();
            if (ret == 0) {
                LogUtils.debug("aesResult {}", ByteUtils.byteArray2HexString(aesResult));
            } else {
                aesResult = null;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

        return aesResult;
    }


}
