package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * PIN pad backed by the inner key device or an external pad. The MAC helpers return null on any
 * failure.
 */
class PinPadImpl implements PinPad {
    private boolean mIsSupportNewInterface = false;
    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private byte[] mIv;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardViewModeEnum mViewMode;

    /**
     * Zero-pads the input to 8-byte blocks and XORs them into one block, which becomes 16
     * uppercase hex characters. The first 8 are encrypted, XORed with the last 8, and encrypted
     * again. That result is hex-encoded and only its first 8 characters are returned. Returns null
     * if any step fails. Example: 13 input bytes pad to 16, form two blocks, XOR to 8 bytes and
     * expand to 16 ASCII bytes.
     */
    private byte[] ecb(int mKeyIdx, byte[] sourceData, DesKeyModeEnum desKeyModeEnum) {
        if (sourceData == null) {
            return null;
        }

        byte[] srcData = new byte[(sourceData.length + 7) / 8 * 8];
        System.arraycopy(sourceData, 0, srcData, 0, sourceData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        byte[] tmpData = new byte[8];

        for (int i = 0; i < srcData.length / 8; i++) {
            tmpData = ByteUtils.xor8(tmpData,
                    Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));
            if (tmpData == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tmpData));
        // Hex-encoding turns 8 bytes into 16 ASCII bytes, which the two 8-byte halves below depend
        // on.
        byte[] ascData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmpData).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(ascData));
        byte[] encData = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                Arrays.copyOfRange(ascData, 0, 8), 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
        if (encData != null) {
            LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(encData));
            tmpData = ByteUtils.xor8(encData,
                    Arrays.copyOfRange(ascData, 8, 16));
            if (tmpData == null) {
                return null;
            }
            LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(tmpData));
            // Clears the intermediate cipher block before the reference is replaced.
            Arrays.fill(encData, (byte) 0);
            encData = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                    tmpData, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
        }
        if (encData != null) {
            LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(encData));
            ascData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(encData).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(ascData));
            // The first 8 hex characters are the first 4 cipher bytes in ASCII form.
            tmpData = Arrays.copyOfRange(ascData, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmpData));
            return tmpData;
        }
        return null;
    }

    /**
     * Same scheme as ecb on 16-byte blocks through calcByWKey: the XOR gives 16 bytes, hex gives
     * 32 ASCII bytes, and these split into two 16-byte halves. The result is still 8 bytes, the
     * first 8 hex characters of the final block.
     */
    private byte[] ecbSm4(int mKeyIdx, byte[] sourceData) {
        if (sourceData == null) {
            return null;
        }
        byte[] srcData = new byte[(sourceData.length + 15) / 16 * 16];
        System.arraycopy(sourceData, 0, srcData, 0, sourceData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        byte[] tmpData = new byte[16];
        for (int i = 0; i < srcData.length / 16; i++) {
            tmpData = ByteUtils.xor16(tmpData,
                    Arrays.copyOfRange(srcData, i * 16, i * 16 + 16));
            if (tmpData == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(tmpData));
        byte[] ascData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmpData).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(ascData));
        byte[] encData = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                Arrays.copyOfRange(ascData, 0, 16), 16, CalcModeEnum.ENCRYPT);

        if (encData != null) {
            LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(encData));
            tmpData = ByteUtils.xor16(encData,
                    Arrays.copyOfRange(ascData, 16, 32));
            if (tmpData == null) {
                return null;
            }
            LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(tmpData));
            Arrays.fill(encData, (byte) 0);
            encData = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                    tmpData, 16, CalcModeEnum.ENCRYPT);
        }
        if (encData != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(encData));
            ascData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(encData).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(ascData));
            tmpData = Arrays.copyOfRange(ascData, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmpData));
            return tmpData;
        }
        return null;
    }

    /**
     * CBC MAC that starts from a zero block. On an internal pad the device is asked first. Only if
     * it returns nonzero does the code chain in software over zero-padded 8-byte blocks, XORing
     * each with the previous cipher output before encrypting. The MAC is the last 8-byte block.
     */
    private byte[] cbc(int mKeyIdx, byte[] sourceData, DesKeyModeEnum desKeyModeEnum) {
        if (sourceData == null) {
            return null;
        }

        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            byte[] ddiMac = new byte[8];
            int ddiCalcMacRet = ddi_innerkey_ioctl_calc_mac(
                    MacAlgorithmModeEnum.CBC, mKeyIdx, WorkKeyTypeEnum.MACKEY, sourceData, ddiMac);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}", ddiCalcMacRet);
            // A zero code means ddiMac holds the device result; any other code falls through to
            // the software path.
            if (ddiCalcMacRet == 0) {
                return ddiMac;
            }

            byte[] srcData = new byte[(sourceData.length + 7) / 8 * 8];
            System.arraycopy(sourceData, 0, srcData, 0, sourceData.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));
            byte[] tmpData = new byte[8];

            for (int i = 0; i < srcData.length / 8; i++) {
                byte[] xorData = ByteUtils.xor8(tmpData,
                        Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));
                if (xorData == null) {
                    return null;
                }
                Arrays.fill(tmpData, (byte) 0);
                tmpData = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                        xorData, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
            }
            if (tmpData != null) {
                LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmpData));
                return tmpData;
            } else {
                return null;
            }
        }

        // external pin pad computes the MAC itself
        byte[] srcData = new byte[(sourceData.length + 7) / 8 * 8];
        System.arraycopy(sourceData, 0, srcData, 0, sourceData.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));
        // Passes the padded buffer and its padded length, so the external pad receives whole
        // 8-byte blocks.
        return mExternalPinPad.calcMacE99(mKeyIdx, WorkKeyTypeEnum.MACKEY, srcData, srcData.length);
    }

    /**
     * Software CBC over zero-padded 16-byte blocks, starting from a zero block. Only the first 8
     * bytes of the last cipher block are returned.
     */
    private byte[] cbcSm4(int mKeyIdx, byte[] sourceData) {
        if (sourceData == null) {
            return null;
        }
        byte[] srcData = new byte[(sourceData.length + 15) / 16 * 16];
        System.arraycopy(sourceData, 0, srcData, 0, sourceData.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        byte[] tmpData = new byte[16];
        for (int i = 0; i < srcData.length / 16; i++) {
            byte[] xorData = ByteUtils.xor16(tmpData,
                    Arrays.copyOfRange(srcData, i * 16, i * 16 + 16));
            if (xorData == null) {
                return null;
            }
            Arrays.fill(tmpData, (byte) 0);
            tmpData = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                    xorData, 16, CalcModeEnum.ENCRYPT);
        }
        if (tmpData != null) {
            tmpData = Arrays.copyOfRange(tmpData, 0, 8);
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmpData));
            return tmpData;
        } else {
            return null;
        }
    }

    /**
     * XORs all zero-padded 8-byte blocks together and encrypts that single block once; the 8
     * encrypted bytes are the MAC.
     */
    private byte[] mac9606(int mKeyIdx, byte[] sourceData, DesKeyModeEnum desKeyModeEnum) {
        if (sourceData == null) {
            return null;
        }
        byte[] srcData = new byte[(sourceData.length + 7) / 8 * 8];
        System.arraycopy(sourceData, 0, srcData, 0, sourceData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        byte[] tmpData = new byte[8];
        for (int i = 0; i < srcData.length / 8; i++) {
            tmpData = ByteUtils.xor8(tmpData,
                    Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));
            if (tmpData == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tmpData));
        tmpData = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                tmpData, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
        if (tmpData != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmpData));
            return tmpData;
        } else {
            return null;
        }
    }

    /**
     * 16-byte variant of mac9606 that returns the first 8 of the 16 encrypted bytes.
     */
    private byte[] mac9606Sm4(int mKeyIdx, byte[] sourceData) {
        if (sourceData == null) {
            return null;
        }
        byte[] srcData = new byte[(sourceData.length + 15) / 16 * 16];
        System.arraycopy(sourceData, 0, srcData, 0, sourceData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        byte[] tmpData = new byte[16];
        for (int i = 0; i < srcData.length / 16; i++) {
            tmpData = ByteUtils.xor16(tmpData,
                    Arrays.copyOfRange(srcData, i * 16, i * 16 + 16));
            if (tmpData == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(tmpData));
        tmpData = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmpData, 16, CalcModeEnum.ENCRYPT);

        if (tmpData != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmpData));
            tmpData = Arrays.copyOfRange(tmpData, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmpData));
            return tmpData;
        } else {
            return null;
        }
    }

    /**
     * The device is tried first. In software, each block is chained with a KEY_FIRST encryption.
     * The last result is then decrypted with KEY_LAST and re-encrypted with KEY_FIRST. Returns
     * null if any step fails.
     */
    private byte[] x919(int mKeyIdx, byte[] sourceData) {
        if (sourceData == null) {
            return null;
        }

        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            byte[] ddiMac = new byte[8];
            int ddiCalcMacRet = ddi_innerkey_ioctl_calc_mac(
                    MacAlgorithmModeEnum.X919, mKeyIdx, WorkKeyTypeEnum.MACKEY, sourceData, ddiMac);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}", ddiCalcMacRet);
            if (ddiCalcMacRet == 0) {
                return ddiMac;
            }

            byte[] srcData = new byte[(sourceData.length + 7) / 8 * 8];
            System.arraycopy(sourceData, 0, srcData, 0, sourceData.length);
            LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
            byte[] tmpData = new byte[8];

            for (int i = 0; i < srcData.length / 8; i++) {
                byte[] xorData = ByteUtils.xor8(tmpData,
                        Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));

                if (xorData == null) {
                    return null;
                }

                Arrays.fill(tmpData, (byte) 0);
                tmpData = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                        xorData, xorData.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
                if (tmpData == null) {
                    return null;
                }
            }

            // Only the final chained block gets the KEY_LAST decrypt and KEY_FIRST re-encrypt;
            // earlier blocks use KEY_FIRST alone.
            byte[] macData = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                    tmpData, tmpData.length, DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);
            if (macData != null) {
                macData = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                        macData, macData.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
            }
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(macData));
            return macData;
        }

        // external pin pad computes the MAC itself
        byte[] srcData = new byte[(sourceData.length + 7) / 8 * 8];
        System.arraycopy(sourceData, 0, srcData, 0, sourceData.length);
        LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(srcData));
        // Sends the padded length, so the external pad receives whole 8-byte blocks.
        return mExternalPinPad.calcMacE919(mKeyIdx, WorkKeyTypeEnum.MACKEY, srcData, srcData.length);
    }

    /**
     * calc mac through the inner key ioctl
     *
     * @param macMode algorithm mode
     * @param macIdx  mac keyIndex
     * @param data    source data
     * @param ddiMac  receives the calced mac
     * @return ioctl return code, 0 on success
     */
    private int ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum macMode, int macIdx, WorkKeyTypeEnum wkte, byte[] data, byte[] ddiMac) {
        int[] wlen = new int[1];
        // Has 64 spare bytes, but only the first 13 + data.length bytes are passed to the ioctl.
        byte[] readData = new byte[data.length + 64];
        switch (macMode) {
            case CBC:
                readData[0] = 0x04;
                break;
            case X919:
                readData[0] = 0x05;
                break;
            default:
                // Only CBC and X919 reach the device; any other mode returns -6 without opening
                // it.
                return -6;
        }
        readData[1] = 0x00;
        readData[2] = 0x00;
        readData[3] = 0x00;
        readData[4] = 0x00;
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(macIdx);
        dbUtils.close();
        if (keyBean == null) {
            // -1 means no key record exists for this index. Callers treat any nonzero code as a
            // signal to compute the MAC in software.
            return -1;
        }

        // Each work key type reads its own real slot from the stored key record: MACKEY uses the
        // TAK index, TDKEY the TDK index, PINKEY the TPK index, and any other type the TEK index.
        int readIdx = (wkte == WorkKeyTypeEnum.MACKEY ? keyBean.getTakRealIndex() : (
                wkte == WorkKeyTypeEnum.TDKEY ? keyBean.getTdkRealIndex() : (wkte == WorkKeyTypeEnum.PINKEY ? keyBean.getTpkRealIndex() : keyBean.getTekRealIndex())));
        LogUtils.debug("readIdx {}", readIdx);
        byte[] indexByte = ByteUtils.intToBytes(readIdx);
        byte[] dataByte = ByteUtils.intToBytes(data.length);

        // Request layout: byte 0 is the mode, bytes 1 to 4 are zero, bytes 5 to 8 hold the real
        // key index, bytes 9 to 12 the data length, and the data starts at byte 13. For 20 data
        // bytes the request length passed below is 33.
        System.arraycopy(indexByte, 0, readData, 5, 4);
        System.arraycopy(dataByte, 0, readData, 9, 4);
        System.arraycopy(data, 0, readData, 13, data.length);

        // The key device is opened and closed around each single request.
        Ddi.ddi_innerkey_open();
        // The data goes in unpadded, at the caller's exact length, while the software paths
        // zero-pad. Every caller passes an 8-byte ddiMac.
        int ret = Ddi.ddi_innerkey_ioctl_for_java(0x09, 13 + data.length, readData, wlen, ddiMac);
        Ddi.ddi_innerkey_close();

        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", ret, wlen[0]);
        return ret;
    }

    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;

    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;

    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithmModeEnum) {
        // A null argument is ignored and the previous mode kept; the other setters here follow the
        // same rule.
        if (algorithmModeEnum == null) {
            return;
        }
        mAlgMode = algorithmModeEnum;
    }

    @Override
    public void setCipherMode(CipherModeEnum mode) {
        if (mode == null) {
            return;
        }
        mCipherMode = mode;
    }

    @Override
    public void setCipherInitializationVector(byte[] iv) {
        if (iv == null) {
            return;
        }
        // Keeps the caller's array itself, so later changes by the caller show through.
        mIv = iv;
    }

    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum pinKeyboardModeEnum) {
        if (pinKeyboardModeEnum == null) {
            return;
        }
        mKeyboardMode = pinKeyboardModeEnum;
    }

    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum pinKeyboardClearModeEnum) {
        if (pinKeyboardClearModeEnum == null) {
            return;
        }
        mClearMode = pinKeyboardClearModeEnum;


        try {
            // CLEAR maps to native mode 0 and every other mode to 1. The field above is already
            // updated even if the native call fails.
            if (PinKeyboardClearModeEnum.CLEAR.equals(mClearMode)) {
                Ddi.ddi_pin_set_clear_mode(0);
            } else {
                Ddi.ddi_pin_set_clear_mode(1);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // Catching NoSuchMethodError and UnsatisfiedLinkError stops a native library without
            // this call from crashing the setter.
            e.printStackTrace();
        }
    }

    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum maskModeEnum) {
        if (maskModeEnum == null) {
            return;
        }
        mMaskMode = maskModeEnum;
    }

    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewModeEnum) {
        if (viewModeEnum == null) {
            return;
        }
        mViewMode = viewModeEnum;
    }

    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum algorithmModeEnum) {
        if (algorithmModeEnum != null) {
            dukptAlgorithmModeEnum = algorithmModeEnum;
        }
    }

    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum) {
        // Unlike the other setters this accepts null and stores it, which makes a later AES
        // injection return -1.
        this.dukptAESGenerateKeyTypeEnum = dukptAESGenerateKeyTypeEnum;
    }

    @Override
    public int dukptKeyInject(int mIndex, DukptKeyTypeEnum keyTypeEnum, byte[] preKey, int preKeyLen, byte[] ksn) {
        int ret;
        // Any invalid argument gives -2. preKeyLen may be shorter than preKey; in the DES path
        // only the first preKeyLen bytes are injected.
        if (mIndex < 0 || keyTypeEnum == null || preKey == null || preKey.length == 0 || preKey.length < preKeyLen || ksn == null) {
            return -2;
        }
        try {
            // When this flag is false nothing is injected and the method returns -1.
            if (mIsSupportNewInterface) {
                // Only indexes 0 through 19 are accepted; 20 and above return -7002.
                if (mIndex > 19) {
                    return -7002;
                }

                // indexes 10..19 map to the second group, passed as group flag 1
                boolean isStandardMode;
                if (mIndex < 10) {
                    isStandardMode = true;
                } else {
                    isStandardMode = false;
                    // Example: index 13 becomes slot 3 with group flag 1.
                    mIndex = mIndex - 10;
                }
                int metaDataLen = 10;
                if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                    metaDataLen = 12;
                }
                byte[] metaData = new byte[metaDataLen];
                // The KSN is fitted to 10 bytes for DES or 12 for AES. A longer KSN keeps its
                // leading bytes; a shorter one is right-aligned after a 0xFF fill. Example: an
                // 8-byte KSN in DES mode gives FF FF followed by the 8 KSN bytes.
                if (ksn.length >= metaDataLen) {
                    System.arraycopy(ksn, 0, metaData, 0, metaDataLen);
                } else {
                    Arrays.fill(metaData, (byte) 0xFF);
                    System.arraycopy(ksn, 0, metaData, metaDataLen - ksn.length, ksn.length);
                }
                LogUtils.debug("dukptAlgorithmModeEnum:{}", dukptAlgorithmModeEnum);
                if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                    // AES injection needs a non-null type from setDukptAESGenerateKeyType; without
                    // one it returns -1.
                    if(dukptAESGenerateKeyTypeEnum == null){
                        LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                        return -1;
                    }
                    if(isN5SModel()){
                        LogUtils.debug("====N5S dukpt key inject====");
                        ret = N5SDukptUtils.dukptKeyInject(isStandardMode ? 0 : 1, mIndex, keyTypeEnum,
                                preKey, preKeyLen, ksn, dukptAESGenerateKeyTypeEnum);
                        LogUtils.debug("dukpt key inject return:{}", ret);
                        if(ret == 0){
                            return 0;
                        }else{
                            return -1;
                        }
                    }
                    ret = DukptUtils.dukptKeyInject(isStandardMode ? 0 : 1, mIndex, keyTypeEnum,
                            preKey, preKeyLen, ksn, dukptAESGenerateKeyTypeEnum);
                } else {
                    Ddi.ddi_dukpt_open();
                    // BDK is passed as key type 2 and any other key type as 1. The index and
                    // preKeyLen are cast to byte, so only their low 8 bits reach the native call.
                    ret = Ddi.ddi_dukpt_inject((byte) (isStandardMode ? 0 : 1), (byte) mIndex, (DukptKeyTypeEnum.BDK.equals(keyTypeEnum) ? 2 : 1),
                            Arrays.copyOfRange(preKey, 0, preKeyLen), (byte) preKeyLen,
                            metaData, (byte) metaData.length);
                    Ddi.ddi_dukpt_close();
                }
                LogUtils.debug("dukpt key inject return:{}", ret);
                // Any nonzero native result becomes -1.
                if (ret == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // Exceptions and missing native symbols end as -1 instead of propagating.
            e.printStackTrace();
        }
        return -1;
    }



}
