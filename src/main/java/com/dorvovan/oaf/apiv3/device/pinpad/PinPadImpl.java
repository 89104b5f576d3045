package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;

class PinPadImpl implements PinPad {

    interface OnInputPinListener {
        void onInputResult(int result);

        void onSendKey(byte key);
    }

    private AutoIncreaseBuffer mBuffer;
    private OnPinPadInputListener mExOnInputPinListener;
    private OnInputPinListener mOnInputPinListener;
    private SoundManager mSoundManager;
    private PinControl mPinControl = null;
    private OnHoverListener onHoverListener = null;
    private int mKeyComponentLen = 32;
    private int mKeyIndex = 0;

    private Timer mTimer;

    private ExternalPinPad mExternalPinPad;
    private CommInterface mCommInterface = null;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardViewModeEnum mViewMode;

    private PinPadTypeEnum mPinPadTypeEnum;
    private boolean mIsHaveSetPinpadLayout;

    private OnSignatureListener mOnSignatureListener;
    private ImportMkey mImportMkey;


    private Context mContext;


    private byte[] mIv;

    PinPadImpl(Context context) {
        mContext = context;

        mIsSupportNewInterface = PinPadUtils.isSupportNewInterface();
        LogUtils.debug("{}", mIsSupportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}", PinPadUtils.MKEY_EXTERNAL_MAX_INDEX);

        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;

        mIv = ByteUtils.hexString2ByteArray("0000000000000000");
    }

    @Override
    public int initPinPad(PinPadTypeEnum pinPadType) {
        if (pinPadType == null) {
            return -2;

        }

        mIsHaveSetPinpadLayout = false;

        mKeyboardMode = PinKeyboardModeEnum.RANDOM;
        mClearMode = PinKeyboardClearModeEnum.CLEAR;
        mMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;

        mPinPadTypeEnum = pinPadType;

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {

            if (mExternalPinPad == null) {
                if (mCommInterface != null) {
                    mExternalPinPad = new ExternalPinPad(mCommInterface);
                } else {
                    mExternalPinPad = new ExternalPinPad();
                }
            }

        }

        return 0;
    }

    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if (commInterface != null) {
            mExternalPinPad = new ExternalPinPad(commInterface);
        } else {

            mExternalPinPad = new ExternalPinPad();

        }

        mCommInterface = commInterface;

        return 0;
    }

    @Override
    public int initExternalPinPadComm(int commMode, SerialCfgEntity serialCfg) {
        mExternalPinPad = new ExternalPinPad(commMode, serialCfg);

        return 0;
    }


    /**
     * 获取算法索引
     */
    private byte getAlgrithmValue(AlgorithmModeEnum mode, int nMKeyLen) {
        byte nResult = 0x00;
        switch (mode) {
            case DES:
                nResult = (byte) (nMKeyLen == 8 ? 0x00 : nMKeyLen == 16 ? 0x01 : 0x02);
                break;

            case SM4:
                nResult = 0x03;
                break;

            default:
                break;
        }

        return nResult;
    }

    // 0 = ECB, 1 = CBC
    private byte getCipherValue(CipherModeEnum mode) {
        byte nResult = 0x00;
        switch (mode) {
            default:
            case ECB:
                nResult = 0x00;
                break;

            case CBC:
                nResult = 0x01;
                break;
        }
        return nResult;
    }

    @Override
    public int writeMKey(final int nMKeyIdx, final byte[] mKeyData, final int nMKeyDataLen) {
        if (mKeyData == null || mKeyData.length <= 0 || nMKeyIdx < 0 || nMKeyDataLen < 0) {
            return -2;

        }

        if (nMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }

        if (nMKeyDataLen > mKeyData.length || nMKeyDataLen < 8 || (nMKeyDataLen % 8 > 0)) {

            return -7008;

        }

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            int nRet = mExternalPinPad.writeMasterKey(nMKeyIdx, Arrays.copyOf(mKeyData, nMKeyDataLen));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", nMKeyIdx, nRet);
            return nRet;
        }

        try {
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }

                int nMkType = nMKeyDataLen == 8 ? 0 : 1;

                int result = Ddi.ddi_innerkey_open();
                if (result != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", result);

                    return -1;
                }

                int nMKeyRealIdx = PinPadUtils.getRealIndex(0, nMkType, nMKeyIdx);
                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", nMKeyIdx, nMKeyRealIdx);

                result = Ddi.ddi_innerkey_inject(0, nMKeyRealIdx, mKeyData);

                Ddi.ddi_innerkey_close();

                if (result != 0) {
                    return -1;
                }

                DBUtils dbUtils = new DBUtils();
                dbUtils.addKey(new KeyBean(nMKeyIdx, nMKeyRealIdx, 0));
                dbUtils.close();

            } else {

                int result = Ddi.ddi_innerkey_open();

                LogUtils.debug("open result:{}", result);

                if (result != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", result);

                    return -1;
                }

                result = Ddi.ddi_innerkey_update_mk(getAlgrithmValue(mAlgMode, nMKeyDataLen), nMKeyIdx,
                        mKeyData, nMKeyDataLen);

                LogUtils.debug("inject mk result:{}", result);

                Ddi.ddi_innerkey_close();

                if (result != 0) {
                    return -1;
                }

                DBUtils dbUtils = new DBUtils();
                dbUtils.addKey(new KeyBean(nMKeyIdx, nMKeyIdx, 0));
                dbUtils.close();

            }

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

            return -1;
        }

    }

    @Override
    public int writeMKey(final int nMKeyIdx, final byte[] mKeyData, final int nMKeyDataLen, final int nDecMKIdx) {
        try {
            if (mKeyData == null || mKeyData.length <= 0 || nMKeyIdx < 0 || nDecMKIdx < 0) {
                return -2;
            }

            if (nMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nDecMKIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }

            if (nMKeyDataLen < 8 || ((nMKeyDataLen % 8) > 0) || nMKeyDataLen > mKeyData.length) {
                return -7008;
            }

            LogUtils.debug("writeMKey cipher keyData {}", ByteUtils.byteArray2HexStringWithSpace(mKeyData));

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {

                return mExternalPinPad.writeMasterKey(nMKeyIdx, Arrays.copyOf(mKeyData,
                        nMKeyDataLen), nDecMKIdx, mAlgMode);
            }

            int nMKeyRealIdx;

            DBUtils dbUtils = new DBUtils();

            KeyBean keyBean = dbUtils.queryBymKeyIndex(nDecMKIdx);

            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return -7001;
                } else {

                    Ddi.ddi_innerkey_open();
                    int nRet = Ddi.ddi_innerkey_ioctl_key_check(0, nDecMKIdx);
                    Ddi.ddi_innerkey_close();

                    if (nRet != 0) {
                        dbUtils.close();
                        return -7001;
                    }

                    // 有密钥    插入数据库 作为解密密钥

                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", nDecMKIdx);

                    keyBean = new KeyBean(nDecMKIdx, nDecMKIdx, 0);
                    dbUtils.addKey(keyBean);

                }

            }

            boolean saveResult = false;
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }

                byte[] decMKeyData = new byte[nMKeyDataLen];
                int nMkType = nMKeyDataLen == 8 ? 0 : 1;

                LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", nDecMKIdx, keyBean.getmKeyRealIndex());

                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() == 1 ? 1 : 0, keyBean.getmKeyRealIndex(),
                        nMKeyDataLen, mKeyData, decMKeyData);
                if (result == 0) {
                    //inject

                    nMKeyRealIdx = PinPadUtils.getRealIndex(0, nMkType, nMKeyIdx);

                    LogUtils.debug("writeMKey mKeyRealIdx {}", nMKeyRealIdx);

                    result = Ddi.ddi_innerkey_ioctl_tkey_inject(0, nMKeyRealIdx);

                    if (result == 0) {
                        dbUtils.addKey(new KeyBean(nMKeyIdx, nMKeyRealIdx, 0));
                    }
                }

                Ddi.ddi_innerkey_close();
                dbUtils.close();
                saveResult = result == 0;

            } else {

                byte[] mKeyDecData = new byte[nMKeyDataLen];


                int[] updateRet = new int[1];
                int result = -1;
                Ddi.ddi_innerkey_open();
                switch (mAlgMode) {
                    case DES: {


                        result = Ddi.ddi_innerkey_des_decrypt(0, keyBean.getmKeyRealIndex(), nMKeyIdx,
                                getCipherValue(mCipherMode), mIv, mKeyData, nMKeyDataLen, mKeyDecData);
                    }

                    break;

                    case SM4: {

                        result = Ddi.ddi_innerkey_nes_sm4_decrypt(0, keyBean.getmKeyRealIndex(), nMKeyIdx,
                                getCipherValue(mCipherMode), mIv, mKeyData, nMKeyDataLen, mKeyDecData, updateRet);

                    }

                    break;

                    default:

                        break;
                }

                LogUtils.debug(mAlgMode + " 注入密文密钥 result:{}", result);


                if (result == 0) {

                    dbUtils.addKey(new KeyBean(nMKeyIdx, nMKeyIdx, 0));

                    dbUtils.close();

                }

                Ddi.ddi_innerkey_close();

                saveResult = result == 0;

            }

            return saveResult ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

            return -1;
        }

    }

    @Override
    public int writeKek(final int nKekIdx, final byte[] kekData, final int nKekDataLen, final int nDecMKIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {


            if (kekData == null || kekData.length <= 0 || nKekIdx < 0 || nDecMKIdx < 0) {
                return -2;
            }

            if (nKekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nDecMKIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nKekIdx == nDecMKIdx) {
                return -7002;
            }

            if (nKekDataLen < 8 || ((nKekDataLen % 8) > 0) || nKekDataLen > kekData.length) {
                return -7008;
            }

            LogUtils.debug("writeKek, kekIdx:{} keyData:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}", nKekIdx, ByteUtils.byteArray2HexString(kekData), nKekDataLen, nDecMKIdx, algorithmEnum);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // not supported on the external pin pad
                return -5;
            }

            int ret = -1;
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(nDecMKIdx);

            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return -7001;
                } else {

                    Ddi.ddi_innerkey_open();
                    ret = Ddi.ddi_innerkey_ioctl_key_check(0, nDecMKIdx);
                    Ddi.ddi_innerkey_close();


                    if (ret != 0) {
                        dbUtils.close();
                        return -7001;
                    }

                    // 有密钥    插入数据库 作为解密密钥

                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", nDecMKIdx);

                    keyBean = new KeyBean(nDecMKIdx, nDecMKIdx, 0);
                    dbUtils.addKey(keyBean);

                }

            }

            if (!mIsSupportNewInterface) {

                LogUtils.error("不支持新接口");

            } else {

                ret = NetsKeyUtil.writeKek(nKekIdx, kekData, nKekDataLen, keyBean.getmKeyRealIndex(), algorithmEnum);

                if (ret == 0) {

                    dbUtils.addKey(new KeyBean(nKekIdx, nKekIdx, 0));

                    dbUtils.close();

                    return 0;

                } else {

                    return -1;

                }

            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

        }

        return -1;
    }

    @Override
    public int writeBseedKey(final int nBseedKeyIdx, final byte[] bseedKeyData, final int nBseedKeyDataLen, final int nKekIdx) {
        try {


            if (bseedKeyData == null || bseedKeyData.length <= 0 || nBseedKeyIdx < 0 || nKekIdx < 0) {
                return -2;
            }

            if (nBseedKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nKekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nBseedKeyIdx == nKekIdx) {
                return -7002;
            }

            if (nBseedKeyDataLen < 8 || ((nBseedKeyDataLen % 8) > 0) || nBseedKeyDataLen > bseedKeyData.length) {
                return -7008;
            }

            LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyData:{} bseedKeyDataLen:{} kekIndex:{}", nBseedKeyIdx, ByteUtils.byteArray2HexString(bseedKeyData), nBseedKeyDataLen, nKekIdx);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // not supported on the external pin pad
                return -5;
            }

            return NetsKeyUtil.writeBseedKey(nKekIdx, nBseedKeyIdx, bseedKeyData, mIv);


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

        }

        return -1;
    }

    @Override
    public int writeGkmKey(final int nGkmKeyIdx, final byte[] GkmKeyData, final int nGkmKeyDataLen, final int nKekIdx) {
        try {


            if (GkmKeyData == null || GkmKeyData.length <= 0 || nGkmKeyIdx < 0 || nKekIdx < 0) {
                return -2;
            }

            if (nGkmKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nKekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nGkmKeyIdx == nKekIdx) {
                return -7002;
            }

            if (nGkmKeyDataLen < 8 || ((nGkmKeyDataLen % 8) > 0) || nGkmKeyDataLen > GkmKeyData.length) {
                return -7008;
            }

            LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyData:{} gkmKeyDataLen:{} kekIndex:{}", nGkmKeyIdx, ByteUtils.byteArray2HexString(GkmKeyData), nGkmKeyDataLen, nKekIdx);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // not supported on the external pin pad
                return -5;
            }

            return NetsKeyUtil.writeGkmKey(nKekIdx, nGkmKeyIdx, GkmKeyData, mIv);


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

        }

        return -1;
    }

    @Override
    public int generateSessionKey(int nSessionKeyIdx, WorkKeyTypeEnum workKeyType, byte[] csnData, byte[] cnoData, byte[] trnCrnData, int nGkmKeyIdx, int nBseedKeyIdx, CalcModeEnum calcModeEnum) {

        if (csnData == null || cnoData == null || trnCrnData == null || workKeyType == null) {
            return -2;
        }

        if (nSessionKeyIdx < 0 || nGkmKeyIdx < 0 || nBseedKeyIdx < 0) {
            return -2;
        }

        try {
            if (mCipherMode == null || calcModeEnum == null) {
                return -2;
            }


            if ((csnData.length != 8) || (cnoData.length != 8) || (trnCrnData.length != 16)) {
                return -7008;
            }

            if (nSessionKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nGkmKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }

            LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}", nSessionKeyIdx, workKeyType, nGkmKeyIdx, nBseedKeyIdx);

            LogUtils.debug("csn:{} can:{} trnCrn:{}", ByteUtils.byteArray2HexString(csnData), ByteUtils.byteArray2HexString(cnoData), ByteUtils.byteArray2HexString(trnCrnData));

            LogUtils.debug("CipherMode:{} CalcMode:{}", mCipherMode, calcModeEnum);


            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // not supported on the external pin pad
                return -5;
            }


            return NetsKeyUtil.generateSessionKey(nGkmKeyIdx, nBseedKeyIdx, csnData, cnoData, trnCrnData, mIv, workKeyType, nSessionKeyIdx, mCipherMode, calcModeEnum);


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

        }

        return -1;
    }

    private boolean mIsSupportNewInterface = false;

    @Override
    public int writeMkeyByTek(int nMKeyIdx, byte[] mKeyData, int nMKeyDataLen, int nTekIdx) {

        try {
            if (mKeyData == null || mKeyData.length <= 0 || nMKeyIdx < 0 || nTekIdx < 0) {
                return -2;
            }

            if (nMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nTekIdx > 9) {
                return -7002;
            }

            if (nMKeyDataLen < 8 || ((nMKeyDataLen % 8) > 0) || nMKeyDataLen > mKeyData.length) {
                return -7008;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return mExternalPinPad.writeEncMasterKey(nMKeyIdx, Arrays.copyOf(mKeyData, nMKeyDataLen));
            }

            int result;

            Ddi.ddi_innerkey_open();
            byte[] outData = new byte[nMKeyDataLen];

            result = Ddi.ddi_innerkey_update_mk_cipher(getAlgrithmValue(mAlgMode, nMKeyDataLen),
                    (byte) nTekIdx, (byte) nMKeyIdx, getCipherValue(mCipherMode), mIv, mKeyData, nMKeyDataLen,
                    (byte) 0, outData);

            Ddi.ddi_innerkey_close();

            if (result != 0) {
                return -1;
            }

            DBUtils dbUtils = new DBUtils();
            dbUtils.addKey(new KeyBean(nMKeyIdx, nMKeyIdx, 0));
            dbUtils.close();


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

            return -1;
        }


        return 0;
    }


    @Override
    public int writeMkeyBySecretData(int nMKeyIdx, AlgorithmModeEnum algmode, int nSecretBoxIdx, int nSecretBoxDataStartIdx, int nKeyLen, byte[] secretBoxData, int secretBoxDataLen) {

        int ret = -1;
        int[] handle = new int[1];
        ret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ret != 0) {
            return -1;
        }

        byte algValue = 0x00;
        switch (algmode) {
            default:
            case DES:
                algValue = 0x00;
                break;
            case SM4:
                algValue = 0x03;
                break;
        }

        ret = Ddi.ddi_pinpad_loadmkdata(handle[0], nSecretBoxIdx, algValue, nMKeyIdx, nSecretBoxDataStartIdx, nKeyLen, secretBoxDataLen, secretBoxData);
        Ddi.ddi_pinpad_closedevice(0, handle);
        if (ret < 0) {
            return -1;
        }


        return ret;
    }

    @Override
    public int loadKeyByCom(final int nMKeyIdx, int comMode) {
        if (nMKeyIdx < 0 || comMode < 0) {
            return -2;
        }
        int ret = -1;

        try {
            mImportMkey = new ImportMkey(mAlgMode == AlgorithmModeEnum.SM4 ? true : false);
            ret = mImportMkey.byCom(0, comMode);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

        if (ret == 0) {
            ret = 0;
        } else if (ret == -2) { //读取超时
            ret = -3;
        } else if (ret == -3) { //解析密钥错误
            ret = -7004;
        } else {
            ret = -1;
        }


        return ret;
    }

    @Override
    public void cancelLoadKey() {
        if (mImportMkey != null) {
            mImportMkey.cancel();
            mImportMkey = null;
        }
    }


}
