package com.dorvovan.oaf.apiv3.device.pinpad;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrHkey;
import java.util.Arrays;

class PinPadImpl implements PinPad {

    private ExternalPinPad mExternalPinPad;
    private boolean mIsSupportNewInterface = false;
    private PinPadTypeEnum mPinPadTypeEnum;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mIv;

    @Override
    public int writeWKey(int keyIdx, WorkKeyTypeEnum keyType, byte[] keyData, int keyDataLen) {

        try {
            // Checks run in a fixed order, so the error codes are ranked: bad arguments (-2), then
            // bad length (-7008), then index out of range (-7002).
            if ((null == keyData) || (keyData.length <= 0) || (keyIdx < 0)) {
                return -2;
            }
            // Length must be a whole number of 8-byte blocks, at least one, and must fit in
            // keyData. For example, 16 passes, while 12 or 0 give -7008.
            if (keyDataLen < 8 || ((keyDataLen % 8 > 0))
                || (keyDataLen > keyData.length)) {
                return -7008;
            }
            if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyData {},keyType {}", ByteUtils.byteArray2HexStringWithSpace(keyData), keyType);
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                int result = mExternalPinPad.writeWorkKey(keyIdx, keyType, Arrays.copyOf(keyData, keyDataLen), mAlgMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", keyIdx, result);
                return result;
            } else {
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIdx);
                if (keyBean == null) {
                    // The database has no record of this master key. On the new interface, the
                    // hardware slot is probed, and a key found there is registered with its real
                    // index equal to keyIdx. This lets later lookups find it.
                    if (mIsSupportNewInterface) {
                        Ddi.ddi_innerkey_open();
                        int keyCheckResult = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                        Ddi.ddi_innerkey_close();
                        if (keyCheckResult != 0) {
                            dbUtils.close();
                            return -7001;
                        }
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIdx);
                        keyBean = new KeyBean(keyIdx, keyIdx, 0);
                        dbUtils.addKey(keyBean);
                    } else {
                        dbUtils.close();
                        return -7001;
                    }
                }
                LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", keyIdx, keyBean.getmKeyRealIndex());
                if (mIsSupportNewInterface == false) {
                    // 安全配置值判断，如果用SM4写工作密钥，报错
                    if (mAlgMode == AlgorithmModeEnum.SM4) {
                        return -1;
                    }
                    byte data[] = new byte[keyDataLen];
                    int result = 0;
                    Ddi.ddi_innerkey_open();
                    // The work key is first decrypted under the master key into data. Only that
                    // plaintext is injected, and only when the master key is flagged as a TMS key.
                    result = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() == 1 ? 1 : 0,
                        keyBean.getmKeyRealIndex(), keyDataLen, keyData, data);
                    if (result == 0) {
                        // 根据keyIdx分配realwKeyIdx
                        int regin = 1;
                        // Legacy slot: the base keyIdx * 4 goes through getRealIndex with region 1
                        // and a length flag (0 for an 8-byte key, 1 otherwise). The per-type
                        // offsets below then match the new-interface layout.
                        int realwKeyIdx = PinPadUtils.getRealIndex(regin, keyDataLen == 8 ? 0 : 1, keyIdx * 4);
                        if (keyType == WorkKeyTypeEnum.MACKEY) {
                            keyBean.setTakRealIndex(realwKeyIdx);
                            LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
                        } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                            realwKeyIdx += 1;
                            keyBean.setTpkRealIndex(realwKeyIdx);
                            LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
                        } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                            realwKeyIdx += 2;
                            keyBean.setTdkRealIndex(realwKeyIdx);
                            LogUtils.debug("wKey is tdk,idx {}", realwKeyIdx);
                        } else {
                            realwKeyIdx += 3;
                            keyBean.setTekRealIndex(realwKeyIdx);
                            LogUtils.debug("wKey is tek,idx {}", realwKeyIdx);
                        }
                        LogUtils.debug("loadWKey realwKeyIdx {}", realwKeyIdx);
                        // The KeyBean setters above only change the in-memory copy. addKey runs
                        // only after a successful inject, so a failed write leaves the stored slot
                        // indexes as they were.
                        result = keyBean.getIsTmsKey() == 1 ? Ddi.ddi_innerkey_inject(1, realwKeyIdx, data) :
                            Ddi.ddi_innerkey_ioctl_tkey_inject(1, realwKeyIdx);
                        if (result == 0) {
                            dbUtils.addKey(keyBean);
                        }
                    }
                    Ddi.ddi_innerkey_close();
                    dbUtils.close();
                    if (result == 0){
                        return 0;
                    }else {
                        return -1;
                    }
                } else {
                    int result = 0;
                    Ddi.ddi_innerkey_open();
                    // New-interface slot layout: four slots per master key at keyIdx * 4, with MAC
                    // +0, PIN +1, TD +2 and any other type +3. For example, keyIdx 5 with PINKEY
                    // gives slot 21. Decryption in desByWKey reads these slots back from the
                    // KeyBean.
                    int realwKeyIdx = keyIdx * 4;
                    if (keyType == WorkKeyTypeEnum.MACKEY) {
                        keyBean.setTakRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
                    } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                        realwKeyIdx += 1;
                        keyBean.setTpkRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
                    } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                        realwKeyIdx += 2;
                        keyBean.setTdkRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tdk,idx {}", realwKeyIdx);
                    } else {
                        realwKeyIdx += 3;
                        keyBean.setTekRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tek,idx {}", realwKeyIdx);
                    }
                    // update_wk fills this 16-byte buffer with a check value. The value is only
                    // logged, not returned.
                    int CHECK_VALUE_LENGTH = 0x10;
                    byte[] checkValue = new byte[CHECK_VALUE_LENGTH];
                    LogUtils.debug("ddi_innerkey_update_wk getCipherValue(mCipherMode):{}", getCipherValue(mCipherMode));
                    LogUtils.debug("ddi_innerkey_update_wk mCipherMode:{}", mCipherMode);
                    LogUtils.debug("ddi_innerkey_update_wk IV:{}", ByteUtils.byteArray2HexString(mIv));
                    LogUtils.debug("ddi_innerkey_update_wk checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                    LogUtils.debug("ddi_innerkey_update_wk checkValue.length:{}", checkValue.length);
                    LogUtils.debug("ddi_innerkey_update_wk mAlgMode:{}", mAlgMode);
                    LogUtils.debug("ddi_innerkey_update_wk getAlgrithmValue:{}", getAlgrithmValue(mAlgMode, keyDataLen));
                    result = Ddi.ddi_innerkey_update_wk(getAlgrithmValue(mAlgMode, keyDataLen), keyBean.getmKeyRealIndex(), realwKeyIdx, getCipherValue(mCipherMode),
                        mIv, keyData, keyDataLen, checkValue, CHECK_VALUE_LENGTH);
                    LogUtils.debug("ddi_innerkey_update_wk result:{}", result);
                    LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        dbUtils.addKey(keyBean);
                    } else {
                        dbUtils.close();
                        return -1;
                    }
                }
                dbUtils.close();
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeWKeyByKek(int kekIdx, byte[] keyData, int keyDataLen, int tmkIndex, WorkKeyTypeEnum keyType, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if ((null == keyData) ||  (keyData.length <= 0) || (tmkIndex < 0) || (kekIdx < 0)) {
                return -2;
            }
            if (keyDataLen < 8 || ((keyDataLen % 8 > 0))
                    || (keyDataLen > keyData.length)) {
                return -7008;
            }
            // The KEK and the target master key must be different indexes.
            if ((tmkIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) || kekIdx == tmkIndex) {
                return -7002;
            }

            LogUtils.debug("writeWKeyByKek, kekIdx:{} " +
                            "keyData:{} " +
                            "keyDataLen:{} " +
                            "tmkIndex:{} " +
                            "keyType:{} " +
                            "algorithmEnum:{}", kekIdx,
                    ByteUtils.byteArray2HexString(keyData),
                    keyDataLen,
                    tmkIndex,
                    keyType,
                    algorithmEnum);
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(tmkIndex);
            if (keyBean == null) {
                if (mIsSupportNewInterface) {
                    Ddi.ddi_innerkey_open();
                    int keyCheckResult = Ddi.ddi_innerkey_ioctl_key_check(0, tmkIndex);
                    Ddi.ddi_innerkey_close();
                    if (keyCheckResult != 0) {
                        dbUtils.close();
                        return -7001;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", tmkIndex);
                    keyBean = new KeyBean(tmkIndex, tmkIndex, 0);
                    dbUtils.addKey(keyBean);
                } else {
                    dbUtils.close();
                    return -7001;
                }
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", tmkIndex, keyBean.getmKeyRealIndex());
            // Loading through a KEK exists only on the new interface. The slot layout below is the
            // same as in writeWKey.
            if (mIsSupportNewInterface == false) {
                LogUtils.error("不支持新接口");
                return -1;
            }
            int realwKeyIdx = tmkIndex * 4;
            if (keyType == WorkKeyTypeEnum.MACKEY) {
                keyBean.setTakRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
            } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                realwKeyIdx += 1;
                keyBean.setTpkRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
            } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                realwKeyIdx += 2;
                keyBean.setTdkRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tdk,idx {}", realwKeyIdx);
            } else {
                realwKeyIdx += 3;
                keyBean.setTekRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tek,idx {}", realwKeyIdx);
            }
            int resultWritekek = NetsKeyUtil.writeWKeyByKek(kekIdx, keyData, keyDataLen, realwKeyIdx, algorithmEnum);
            if (resultWritekek == 0){
                dbUtils.addKey(keyBean);
            } else {
                dbUtils.close();
                return -1;
            }
            dbUtils.close();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] calcWKeyKCV(int keyIdx, WorkKeyTypeEnum keyType) {
        byte[] resultData = null;
        try {
            if ((keyIdx < 0) || (null == keyType)) {
                return null;
            }

            if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return null;
            }

            // The KCV is the encryption of 16 zero bytes under the work key, truncated to its
            // first 4 bytes.
            byte[] data = new byte[16];
            int dataLen = data.length;
            resultData = calcByWKey(keyIdx, keyType, data, dataLen, CalcModeEnum.ENCRYPT);
            if (null != resultData) {
                return Arrays.copyOfRange(resultData, 0, 4);
            }
            return resultData;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] calcByWKey(int keyIndex, WorkKeyTypeEnum workKeyType,
                             byte[] data, int dataLen, CalcModeEnum calcMode) {
        LogUtils.debug("algMode {}", mAlgMode);
        // Only DES, SM4 and AES have a path. Any other mode yields null.
        switch (mAlgMode) {
            case DES:
                return desByWKey(keyIndex, workKeyType, data, dataLen, calcMode);
            case SM4:
                return sm4ByWKey(keyIndex, workKeyType, data, dataLen, calcMode);
            case AES:
                return aesByWKey(keyIndex, workKeyType, data, dataLen, calcMode);
        }
        return null;
    }

    @Override
    public byte[] calcByAuk(int keyIdx, byte[] data, int dataLen, DesKeyModeEnum desKeyMode, CalcModeEnum calcMode) {
        // Key indexes above 9 are rejected. dataLen must be positive and no longer than data.
        if (keyIdx > 9 || data == null || data.length < dataLen || dataLen <= 0 || desKeyMode == null || calcMode == null) {
            return null;
        }
        // data 补齐
        int result;
        // Pads to the next multiple of 8 with zero bytes. For example, 13 bytes become 16. The
        // result has the padded length, not dataLen.
        byte[] tmp = new byte[((dataLen + 8 - 1) / 8) * 8];
        System.arraycopy(data, 0, tmp, 0, dataLen);
        data = tmp;
        dataLen = data.length;
        byte encMode;
        switch (calcMode) {
            case ENCRYPT:
                encMode = 1;
                break;
            case DECRYPT:
            default:
                encMode = 0;
                break;
        }

        byte algMode;
        // AES and other modes are not supported here and return null before the key store is
        // opened.
        switch (mAlgMode) {
            case DES:
                algMode = 0;
                break;
            case SM4:
                algMode = 3;
                break;
            default:
                return null;
        }
        int keyHalf;
        switch (desKeyMode) {
            case KEY_FIRST:
                keyHalf = 0;
                break;
            case KEY_LAST:
                keyHalf = 1;
                break;
            case KEY_ALL:
            default:
                keyHalf = 2;
        }
        byte[] resultData = new byte[dataLen];
        Ddi.ddi_innerkey_open();
        switch (mCipherMode) {
            case CBC:
                // CBC sends the whole buffer in one call so the IV chains across all blocks.
                result = Ddi.ddi_auk_data_process(encMode, algMode, (byte) keyIdx, keyHalf, getCipherValue(mCipherMode), mIv,
                        data, dataLen, resultData);
                break;
            default:
                // 其他模式按512字节分块，以ECB方式处理
                result = -1;
                // Each chunk is processed independently with cipher value 0 and no IV, so no state
                // carries between chunks. For example, 1304 bytes go through as 512, 512 and 280.
                int moveLen = 512;
                int loop = (dataLen + moveLen - 1) / moveLen;
                for (int i = 0; i < loop; ++i) {
                    int curDataLen = dataLen - moveLen * i > moveLen ? moveLen : dataLen - moveLen * i;
                    byte[] curData = Arrays.copyOfRange(data, moveLen * i, moveLen * i + curDataLen);
                    byte[] curResult = new byte[curDataLen];
                    result = Ddi.ddi_auk_data_process(encMode, algMode, (byte) keyIdx, keyHalf, (byte) 0, null, curData, curDataLen, curResult);
                    // The first failing chunk stops the loop, and the whole call returns null.
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(curResult, 0, resultData, moveLen * i, curDataLen);
                }
                break;
        }
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return resultData;
        }
        return null;
    }

    @Override
    public byte[] desByWKey(int keyIdx, WorkKeyTypeEnum keyType, byte[] data,
                            int dataLen, DesKeyModeEnum desKeyMode, CalcModeEnum calcMode) {
        // An external pinpad receives the arguments before any validation or padding here.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(keyIdx, keyType, data, dataLen, desKeyMode, calcMode);
        }
        // KEY_ALL uses the full key, so it goes to the 5-argument overload.
        if (desKeyMode == DesKeyModeEnum.KEY_ALL) {
            return desByWKey(keyIdx, keyType, data, dataLen, calcMode);
        }
        if ((null == data) || (data.length == 0) || (keyIdx < 0) || (null == desKeyMode) || (null == calcMode)) {
            return null;
        }
        int result = -1;
        if (dataLen > data.length) {
            return null;
        }
        // data 8 补齐
        byte[] tmp = new byte[((dataLen + 8 - 1) / 8) * 8];
        System.arraycopy(data, 0, tmp, 0, dataLen);
        data = tmp;
        dataLen = data.length;
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIdx);
        // Only the slot indexes are needed, so the database is closed before the hardware calls.
        dbUtils.close();
        if (null == keyBean) {
            return null;
        }
        byte[] resultData = new byte[dataLen];
        int realIdx;
        if (keyType == WorkKeyTypeEnum.MACKEY) {
            realIdx = keyBean.getTakRealIndex();
        }else if (keyType == WorkKeyTypeEnum.TDKEY) {
            realIdx = keyBean.getTdkRealIndex();
        }else if (keyType == WorkKeyTypeEnum.PINKEY){
            realIdx = keyBean.getTpkRealIndex();
        }else {
            realIdx = keyBean.getTekRealIndex();
        }
        LogUtils.debug("realIdx {}",realIdx);
        Ddi.ddi_innerkey_open();
        int moveLen = 0x200;
        int loop = (dataLen + moveLen - 1) / moveLen;
        for(int i = 0;i < loop;i++) {
            int curDataLen = dataLen-moveLen*i > moveLen ? moveLen :dataLen-moveLen*i;
            byte[] curData = Arrays.copyOfRange(data, moveLen*i, moveLen*i+curDataLen);
            StrHkey hkey = new StrHkey();
            hkey.setIndata(curData);
            hkey.setLen(curDataLen);
            // 0 selects the first half of the key. Every other mode reaching here (KEY_LAST)
            // selects the second half.
            hkey.setHalf(desKeyMode == DesKeyModeEnum.KEY_FIRST ? 0x0 : 0x01);
            hkey.setArea(0x1);
            hkey.setIndex(realIdx);
            if (calcMode == CalcModeEnum.ENCRYPT) {
                result = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hkey);
            } else {
                result = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hkey);
            }
            // Any nonzero status becomes -1. Output already copied for earlier chunks is
            // discarded, because null is returned.
            if (result != 0){
                result = -1;
                break;
            }
            System.arraycopy(hkey.getOutdata(),0,resultData,moveLen*i,curDataLen);
        }
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return resultData;
        }
        return null;
    }

}
