package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * Serves PIN pad operations either through the external pin pad or through the device's inner-key
 * and DUKPT calls. Logical key indexes are mapped to device indexes through the key database.
 */
class PinPadImpl implements PinPad {

    private ExternalPinPad mExternalPinPad;

    /**
     * While false, SM4 and DUKPT operations return null and DES runs only in ECB form.
     */
    private boolean mIsSupportNewInterface = false;

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;

    /**
     * Must be set before AES DUKPT MACs can be computed. While it is null they return null.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum=null;

    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * Any value other than EXTERNAL, including null, takes the device path.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    private byte[] mIv;

    /**
     * Returns the padded result, whose length is dataLength rounded up to 8. Returns null on empty
     * data, when dataLength exceeds data.length, on a missing key record, on a device error or on
     * an exception.
     */
    private byte[] desByWKey(int keyIndex, WorkKeyTypeEnum workKeyType, byte[] data, int dataLength, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(keyIndex, workKeyType, data, dataLength, DesKeyModeEnum.KEY_ALL, calcMode);
        }
        try {

            if (data == null || data.length == 0) {
                return null;
            }

            if (dataLength > data.length) {
                return null;
            }

            // pad to a multiple of the DES block size
            int length = (dataLength + 7) / 8 * 8;
            // The new array is zero-filled, so padding bytes are 0x00. For example, dataLength 13
            // yields 16 bytes, with bytes 13 to 15 set to zero.
            byte[] indata = new byte[length];
            System.arraycopy(data, 0, indata, 0, dataLength);

            DBUtils dbUtils = new DBUtils();
            KeyBean key = dbUtils.queryBymKeyIndex(keyIndex);
            dbUtils.close();
            if (key == null) {
                return null;
            }

            byte[] outdata = new byte[length];
            // Any work key type other than MAC, TD or PIN, including null, falls through to the
            // TEK index.
            int realIdx = 0;
            if (workKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx = key.getTakRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx = key.getTdkRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx = key.getTpkRealIndex();
            } else {
                realIdx = key.getTekRealIndex();
            }

            LogUtils.debug("realIdx {}", realIdx);
            // Stays -1 when no chunk runs (dataLength 0 pads to length 0) or when mCipherMode is
            // neither ECB nor CBC, so both cases return null.
            int result = -1;
            // The old interface ignores mCipherMode and mIv and always runs plain block-by-block
            // encryption.
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                // the data is passed to the device in chunks of at most 512 bytes
                for (int i = 0; i < (length + 511) / 512; i++) {
                    int byteLen = 512;
                    // The last chunk is the remainder. For example, length 1040 gives chunks of
                    // 512, 512 and 16 bytes.
                    if ((i * 512 + byteLen) > length) {
                        byteLen = length - i * 512;
                    }
                    byte[] byteIn = Arrays.copyOfRange(indata, i * 512, i * 512 + byteLen);
                    byte[] byteOut = new byte[byteLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        result = Ddi.ddi_innerkey_encrypt(1, realIdx, byteLen, byteIn, byteOut);
                    } else {
                        result = Ddi.ddi_innerkey_decrypt(1, realIdx, byteLen, byteIn, byteOut);
                    }
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(byteOut, 0, outdata, i * 512, byteLen);
                }
                Ddi.ddi_innerkey_close();
                if (result == 0) {
                    return outdata;
                }
                return null;
            }
            Ddi.ddi_innerkey_open();
            switch (mCipherMode) {
                case ECB: {
                    LogUtils.debug("ECB mode");
                    for (int i = 0; i < (length + 511) / 512; i++) {
                        int byteLen = 512;
                        if ((i * 512 + byteLen) > length) {
                            byteLen = length - i * 512;
                        }
                        byte[] byteIn = Arrays.copyOfRange(indata, i * 512, i * 512 + byteLen);
                        byte[] byteOut = new byte[byteLen];
                        LogUtils.debug("byteLen {}", byteLen);
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            result = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 0, null,
                                    byteIn, byteLen, byteOut);
                        } else {
                            result = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 0, null,
                                    byteIn, byteLen, byteOut);
                        }
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(byteOut, 0, outdata, i * 512, byteLen);
                    }
                    break;
                }
                case CBC: {
                    LogUtils.debug("CBC mode, IV:{}", ByteUtils.byteArray2HexString(mIv));
                    // mIv seeds only the first chunk. Each later chunk gets the last cipher block
                    // of the one before it.
                    byte[] vec = mIv;
                    for (int i = 0; i < (length + 511) / 512; i++) {
                        int byteLen = 512;
                        if ((i * 512 + byteLen) > length) {
                            byteLen = length - i * 512;
                        }
                        byte[] byteIn = Arrays.copyOfRange(indata, i * 512, i * 512 + byteLen);
                        byte[] byteOut = new byte[byteLen];
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            result = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 1, vec,
                                    byteIn, byteLen, byteOut);
                        } else {
                            result = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 1, vec,
                                    byteIn, byteLen, byteOut);
                        }
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(byteOut, 0, outdata, i * 512, byteLen);
                        // the last cipher block of this chunk chains into the next one
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            // Encryption chains from the ciphertext just produced, but decryption
                            // chains from the ciphertext just read (byteIn). Swapping them breaks
                            // every chunk after the first. byteLen is always a multiple of 8, so
                            // byteLen - 8 is never negative.
                            vec = Arrays.copyOfRange(byteOut, byteLen - 8, byteLen);
                        } else {
                            vec = Arrays.copyOfRange(byteIn, byteLen - 8, byteLen);
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            Ddi.ddi_innerkey_close();
            if (result == 0) {
                return outdata;
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like desByWKey with 16-byte blocks, but only on the new interface. For example,
     * dataLength 20 is padded to 32.
     */
    private byte[] sm4ByWKey(int keyIndex, WorkKeyTypeEnum workKeyType, byte[] data, int dataLength, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(keyIndex, workKeyType, data, dataLength, calcMode);
        }
        if (!mIsSupportNewInterface) {
            return null;
        }
        // A non-empty array is required even though only the first dataLength bytes are used.
        if (data == null || data.length == 0) {
            return null;
        }

        if (dataLength > data.length) {
            return null;
        }

        // pad to a multiple of the SM4 block size
        int length = (dataLength + 15) / 16 * 16;
        byte[] indata = new byte[length];
        System.arraycopy(data, 0, indata, 0, dataLength);

        DBUtils dbUtils = new DBUtils();
        KeyBean key = dbUtils.queryBymKeyIndex(keyIndex);
        dbUtils.close();
        if (key == null) {
            return null;
        }

        byte[] outdata = new byte[length];
        int realIdx = 0;
        if (workKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx = key.getTakRealIndex();
        } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
            realIdx = key.getTdkRealIndex();
        } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx = key.getTpkRealIndex();
        } else {
            realIdx = key.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", realIdx);
        int result = -1;
        int[] out_len = new int[1];
        Ddi.ddi_innerkey_open();
        switch (mCipherMode) {
            // Every mode except CBC, ECB included, runs without an IV.
            default:
                for (int i = 0; i < (length + 511) / 512; i++) {
                    int byteLen = 512;
                    if ((i * 512 + byteLen) > length) {
                        byteLen = length - i * 512;
                    }
                    byte[] byteIn = Arrays.copyOfRange(indata, i * 512, i * 512 + byteLen);
                    byte[] byteOut = new byte[byteLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        result = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 0, null,
                                byteIn, byteLen, byteOut, out_len);
                    } else {
                        result = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 0, null,
                                byteIn, byteLen, byteOut, out_len);
                    }
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(byteOut, 0, outdata, i * 512, byteLen);
                }
                break;
            case CBC: {
                byte[] vec = mIv;
                for (int i = 0; i < (length + 511) / 512; i++) {
                    int byteLen = 512;
                    if ((i * 512 + byteLen) > length) {
                        byteLen = length - i * 512;
                    }
                    byte[] byteIn = Arrays.copyOfRange(indata, i * 512, i * 512 + byteLen);
                    byte[] byteOut = new byte[byteLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        result = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 1, vec,
                                byteIn, byteLen, byteOut, out_len);
                    } else {
                        result = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 1, vec,
                                byteIn, byteLen, byteOut, out_len);
                    }
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(byteOut, 0, outdata, i * 512, byteLen);
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        // SM4 chains on 16-byte blocks. Encryption takes the last block of output,
                        // and decryption takes the last block of input.
                        vec = Arrays.copyOfRange(byteOut, byteLen - 16, byteLen);
                    } else {
                        vec = Arrays.copyOfRange(byteIn, byteLen - 16, byteLen);
                    }
                }
                break;
            }
        }
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return outdata;
        }
        return null;
    }

    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macAlgMode, byte[] data) {
        switch (mAlgMode) {
            case DES:
            case SM4:
                return calcMac(keyIndex, macAlgMode, DesKeyModeEnum.KEY_ALL, data);
            case DUKPT:
                return calcMac(keyIndex, macAlgMode, DukptKeyModeEnum.REQUEST, data);
            default:
                return null;
        }
    }

    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macAlgMode, DesKeyModeEnum desKeyMode, byte[] data) {
        try {
            // A negative index or a missing mode is rejected before any dispatch.
            if (data == null || data.length == 0 || keyIndex < 0 || desKeyMode == null || macAlgMode == null) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", keyIndex, data.length);
            switch (macAlgMode) {
                case ECB:
                    switch (mAlgMode) {
                        case DES:
                            return ecb(keyIndex, data, desKeyMode);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                return null;
                            }
                            return ecbSm4(keyIndex, data);
                        // The DES key mode is dropped and the request key is used instead.
                        case DUKPT:
                            return calcMac(keyIndex, macAlgMode, DukptKeyModeEnum.REQUEST, data);
                        default:
                            return null;
                    }
                case CBC:
                    switch (mAlgMode) {
                        case DES:
                            return cbc(keyIndex, data, desKeyMode);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                return null;
                            }
                            return cbcSm4(keyIndex, data);
                        case DUKPT:
                            return calcMac(keyIndex, macAlgMode, DukptKeyModeEnum.REQUEST, data);
                        default:
                            return null;
                    }
                case X919:
                    switch (mAlgMode) {
                        case DES:
                            return x919(keyIndex, data);
                        case SM4:
                            LogUtils.debug("SM4 not support x919");
                            return null;
                        case DUKPT:
                            return calcMac(keyIndex, macAlgMode, DukptKeyModeEnum.REQUEST, data);
                        default:
                            return null;
                    }
                // MAC9606 has no DUKPT branch, so DUKPT returns null here.
                case MAC9606:
                    switch (mAlgMode) {
                        case DES:
                            return mac9606(keyIndex, data, desKeyMode);
                        case SM4:
                            return mac9606Sm4(keyIndex, data);
                        default:
                            return null;
                    }
                default:
                    break;
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macAlgMode, DukptKeyModeEnum dukptKeyMode, byte[] data) {
        if (!mIsSupportNewInterface) {
            return null;
        }
        // Only indexes 0 to 19 are accepted. Empty data is not rejected here and is passed on with
        // length 0.
        if (keyIndex > 19 || data == null || keyIndex < 0 || macAlgMode == null || dukptKeyMode == null) {
            return null;
        }

        // indexes 0-9 belong to group 0, indexes 10-19 to group 1
        int dukptGroupIdx = 0;
        int dukptKeyIdx = 0;
        // For example, keyIndex 13 becomes group 1, key 3.
        if (keyIndex < 10) {
            dukptGroupIdx = 0;
            dukptKeyIdx = keyIndex;
        } else {
            dukptGroupIdx = 1;
            dukptKeyIdx = keyIndex - 10;
        }

        // The AES path receives the full keyIndex rather than the group/key split below.
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
            if (dukptAESGenerateKeyTypeEnum != null){
                return DukptUtils.dukptCalculateMac(keyIndex,dukptKeyMode,data,macAlgMode,dukptAESGenerateKeyTypeEnum);
            }
            LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
            return null;
        }

        // Any mode other than CBC and X919 (ECB and MAC9606 included) is sent as algorithm 3.
        int mac_alg = 3;
        switch (macAlgMode) {
            case CBC:
                mac_alg = 4;
                break;
            case X919:
                mac_alg = 5;
                break;
            default:
                break;
        }

        int mode = 0;
        // Only RESPONSE selects mode 1. Every other key mode is treated as a request.
        switch (dukptKeyMode) {
            case RESPONSE:
                mode = 1;
                break;
            default:
                mode = 0;
                break;
        }

        // The device writes an 8-byte MAC into this buffer, and it is returned only when the call
        // reports 0.
        byte[] result = new byte[8];
        Ddi.ddi_dukpt_open();
        LogUtils.debug("alg {},mode {}", mac_alg, mode);
        int ret = Ddi.ddi_dukpt_get_mac((byte) dukptGroupIdx, dukptKeyIdx, mac_alg, mode,
                data,
                data.length, result);
        Ddi.ddi_dukpt_close();
        if (ret == 0) {
            return result;
        }
        return null;
    }

    @Override
    public byte[] encryptByMKey(int keyIndex, byte[] data, int dataLength) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.calcByMasterKey(keyIndex, data, dataLength, mAlgMode, CalcModeEnum.ENCRYPT);
        }
        switch (mAlgMode) {
            case DES:
                return desByMKey(keyIndex, data, dataLength);
            case SM4:
                return sm4ByMKey(keyIndex, data, dataLength);
            default:
                return null;
        }
    }

    /**
     * Encrypts with the master key, padding with zeros to 8 bytes. It never decrypts.
     */
    private byte[] desByMKey(int keyIndex, byte[] data, int dataLength) {
        try {

            if (data == null || data.length == 0) {
                return null;
            }

            if (dataLength > data.length) {
                return null;
            }

            int length = (dataLength + 7) / 8 * 8;
            byte[] indata = new byte[length];
            System.arraycopy(data, 0, indata, 0, dataLength);

            LogUtils.debug("encryptByMKey mKeyIdx {}", keyIndex);
            DBUtils dbUtils = new DBUtils();
            KeyBean key = dbUtils.queryBymKeyIndex(keyIndex);
            // Every branch closes dbUtils before any device call or return.
            if (key == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return null;
                } else {
                    // the key may exist on the device without a database record
                    Ddi.ddi_innerkey_open();
                    // A nonzero return means the device has no key at this index, so the method
                    // returns null without adding a record.
                    int ret=Ddi.ddi_innerkey_ioctl_key_check(0,keyIndex);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dbUtils.close();
                        return null;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIndex);
                    // The logical index is reused as the device index, so later calls address the
                    // key found by the device check above.
                    key = new KeyBean(keyIndex, keyIndex, 0);
                    dbUtils.addKey(key);
                    dbUtils.close();
                }
            } else {
                dbUtils.close();
            }

            int isTmsKey = 0;
            // Only a stored value of 1 selects 1. Any other value is sent as 0. The work-key paths
            // always pass 1 in this position.
            if (key.getIsTmsKey() == 1) {
                isTmsKey = 1;
            }

            LogUtils.debug("encryptByMKey mKeyRealIdx {}", key.getmKeyRealIndex());
            byte[] outdata = new byte[length];
            int result = -1;
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (outdata.length + 511) / 512; i++) {
                    int byteLen = 512;
                    if ((i * 512 + byteLen) > outdata.length) {
                        byteLen = outdata.length - i * 512;
                    }
                    byte[] byteIn = Arrays.copyOfRange(indata, i * 512, i * 512 + byteLen);
                    byte[] byteOut = new byte[byteLen];
                    result = Ddi.ddi_innerkey_encrypt(isTmsKey, key.getmKeyRealIndex(), byteLen, byteIn, byteOut);
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(byteOut, 0, outdata, i * 512, byteLen);
                }
                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                switch (mCipherMode) {
                    // Every mode except CBC runs without an IV.
                    default:
                        for (int i = 0; i < (outdata.length + 511) / 512; i++) {
                            int byteLen = 512;
                            if ((i * 512 + byteLen) > outdata.length) {
                                byteLen = outdata.length - i * 512;
                            }
                            byte[] byteIn = Arrays.copyOfRange(indata, i * 512, i * 512 + byteLen);
                            byte[] byteOut = new byte[byteLen];
                            result = Ddi.ddi_innerkey_des_encrypt(isTmsKey,
                                    key.getmKeyRealIndex(), 0, null,
                                    byteIn, byteLen, byteOut);
                            if (result != 0) {
                                break;
                            }
                            System.arraycopy(byteOut, 0, outdata, i * 512, byteLen);
                        }
                        break;
                    case CBC: {
                        byte[] vec = mIv;
                        for (int i = 0; i < (outdata.length + 511) / 512; i++) {
                            int byteLen = 512;
                            if ((i * 512 + byteLen) > outdata.length) {
                                byteLen = outdata.length - i * 512;
                            }
                            byte[] byteIn = Arrays.copyOfRange(indata, i * 512, i * 512 + byteLen);
                            byte[] byteOut = new byte[byteLen];
                            result = Ddi.ddi_innerkey_des_encrypt(isTmsKey,
                                    key.getmKeyRealIndex(), 1, vec,
                                    byteIn, byteLen, byteOut);
                            if (result != 0) {
                                break;
                            }
                            System.arraycopy(byteOut, 0, outdata, i * 512, byteLen);
                            // Encryption only, so the chain always comes from the output chunk.
                            vec = Arrays.copyOfRange(byteOut, byteLen - 8, byteLen);
                        }
                        break;
                    }
                }
                Ddi.ddi_innerkey_close();
            }
            // result is still -1 if length is 0 and no chunk ran, so empty input returns null.
            if (result == 0) {
                return outdata;
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

}
