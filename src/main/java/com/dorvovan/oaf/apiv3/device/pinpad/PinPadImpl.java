/*
 * Implements the pin pad contract on a terminal. Every key write, cryptographic calculation and
 * PIN entry either goes to an ExternalPinPad, when the pad type is EXTERNAL, or runs on the device
 * through native inner-key, DUKPT and pinpad-command calls. Each device call is wrapped in its own
 * open and close. Logical master-key indexes are mapped to device slots through KeyBean records in
 * the key database, and work keys are placed in slots derived from their master key. All
 * calculations read shared settings: algorithm, cipher mode, IV and DUKPT mode. PIN and text entry
 * start a device session and poll it on one shared Timer until a terminal key or result ends the
 * session and reaches an internal OnInputPinListener.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.GeneralDdi;
import com.xinguodu.ddiinterface.struct.StrHkey;
import com.xinguodu.pincontrol.PinControl;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves PIN pad operations either through the external pin pad or through the device's inner-key
 * and DUKPT calls. Logical key indexes are mapped to device indexes through the key database.
 *
 * Pin pad backed by native Ddi calls. Master and work keys are tracked in a database record
 * (KeyBean) that maps a logical master key index to the real hardware indexes. Most hardware paths
 * run only when mIsSupportNewInterface is true.
 *
 * PIN pad backed by the inner key device or an external pad. The MAC helpers return null on any
 * failure.
 */
class PinPadImpl implements PinPad {

    /**
     * Internal callback that the polling tasks report to. onInputResult ends a session with 0, or
     * with a negative code: -7003 for a confirm on an empty buffer, -7004 for cancel, -7009 for
     * device results 1 and -2 or virtual event 6, and -7999 otherwise. onSendKey echoes each key.
     * The public entry methods wrap the caller's listener in one of these, so the final code can
     * be turned into a PIN block or another result.
     */
    interface OnInputPinListener {
        void onInputResult(int result);

        void onSendKey(byte key);
    }

    /**
     * Buffer for the keys of the current entry. doOnStartGetKey, doOnStartGetPinPress and
     * doOnStartGetInputCardNoPress each replace it with a new empty buffer. Its length is compared
     * with the allowed lengths when confirm is pressed. The hardware PIN path stores the key codes
     * the device returns, while the virtual-pad path stores one '*' per digit event.
     */
    private AutoIncreaseBuffer mBuffer;
    /**
     * Set by inputPinExternal for the duration of an external entry. Its own wrapper clears it
     * once a result arrives. While it is non-null, isInputting reports busy, and cancelInput fires
     * it with -7004.
     */
    private OnPinPadInputListener mExOnInputPinListener;
    /**
     * Listener of the internal entry in progress. It counts as running in isInputting only
     * together with a non-null mTimer. It is assigned before polling starts but cleared only by
     * cancelInput, so after a normal finish the busy test relies on mTimer having been set to
     * null.
     */
    private OnInputPinListener mOnInputPinListener;
    /**
     * Created lazily by beep, and only on models that Model.isWithoutBeeper reports; otherwise it
     * stays null and beep does nothing.
     */
    private SoundManager mSoundManager;
    /**
     * 虚拟键盘控制接口
     */
    private PinControl mPinControl = null;
    /**
     * Receives key codes when ddi_pin_input_press returns -100 in the hardware branch of inputPin.
     * While it is null those reports are only logged.
     */
    private OnHoverListener onHoverListener = null;
    /**
     * Required entry count for a key component; set by initPinPadSecureKeyEntry and 32 until then.
     * 默认密钥长度
     **/
    private int mKeyComponentLen = 32;
    /**
     * 默认密钥索引
     **/
    private int mKeyIndex = 0;

    /**
     * The one polling timer shared by every entry method. A non-null value is half of the busy
     * test in isInputting. doOnFinishGetKey and doOnFinishGetPinPress cancel it and set it to
     * null. Starting an entry overwrites it, so each entry method checks isInputting before
     * creating a new one.
     */
    private Timer mTimer;

    /**
     * Built by initPinPad for the EXTERNAL type, or by either initExternalPinPadComm overload. The
     * external branches dereference it without a null check, so one of these initializers must run
     * before any external operation.
     */
    private ExternalPinPad mExternalPinPad;
    /**
     * Saved by initExternalPinPadComm(CommInterface). A later initPinPad(EXTERNAL) that finds no
     * pad builds the new pad over this same interface.
     */
    private CommInterface mCommInterface = null;
    /**
     * Current algorithm, changed only through setAlgorithmMode, which ignores null. It selects the
     * branch in key writes, calculations and PIN block building, and the external pad receives it
     * as well. When a PIN entry completes, the result handler reads it at that moment, not when
     * the entry started.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    /**
     * Chooses between the AES DUKPT helpers (DukptUtils or N5SDukptUtils) and the direct ddi_dukpt
     * calls in every DUKPT method.
     */
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * The AES DUKPT paths need this value and return null or -1 while it is null. If it is still
     * null, the DES DUKPT branches of inputOnlinePin(String) and PccInputOnlinePin set it to
     * DUKPT_MODE_KEY_TYPE_2TDEA, and that value stays for later calls.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    /**
     * 加密算法默认为ECB
     **/
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    /**
     * initPinPad resets this to RANDOM. Whenever a layout is set or an entry starts, it is sent
     * with ddi_pin_set_random_mode: FIXED as 1, ACCESSIBILITY as 2, any other mode as 0. While it
     * is null that call is skipped.
     */
    private PinKeyboardModeEnum mKeyboardMode;
    /**
     * Decides what the clear key does in the polling tasks: BACKSPACE drops the last key and
     * echoes 0x08, CLEAR empties the buffer and echoes -2. initPinPad sets CLEAR without telling
     * the device; only setPinKeyboardClearMode calls ddi_pin_set_clear_mode.
     */
    private PinKeyboardClearModeEnum mClearMode;
    /**
     * Only VISIBLE has an effect. In that case the virtual-pad tasks redraw the asterisk count
     * after every change to the buffer. initPinPad resets it to INVISIBLE.
     */
    private PinKeyboardPinMaskModeEnum mMaskMode;
    /**
     * The ordinal of this value becomes the PinControl pin mode, but only when
     * getPinPadInterfaceMode returns 0.
     */
    private PinKeyboardViewModeEnum mViewMode;

    //Device type
    /**
     * Any value other than EXTERNAL, including null, takes the device path.
     * 密码键盘类型
     **/
    private PinPadTypeEnum mPinPadTypeEnum;
    //是否已设置键盘布局
    private boolean mIsHaveSetPinpadLayout;

    private OnSignatureListener mOnSignatureListener;
    /**
     * Holds the import started by loadKeyByCom so that cancelLoadKey can reach it. Only
     * cancelLoadKey clears it.
     */
    private ImportMkey mImportMkey;


    private Context mContext;


    /**
     * IV for the CBC device calls and for several tagged pinpad commands.
     * setCipherInitializationVector stores the caller's array itself, not a copy. Some methods
     * replace it, and the replacement persists: dukptCipherKeyInject sets a block-sized zero array
     * in ECB mode or when it is null, writeAesWkey sets 8 zero bytes in CBC mode when it is
     * shorter than 8, and aesByWKey sets 16 zero bytes when it is shorter than 16.
     */
    private byte[] mIv;

    /**
     * Reads the new-interface capability once. Every later branch on mIsSupportNewInterface uses
     * this snapshot. The pad type starts as INTERNAL, so device paths are used until initPinPad
     * selects EXTERNAL. The IV starts as 8 bytes, one DES block.
     */
    PinPadImpl(Context context) {
        mContext = context;

        mIsSupportNewInterface = PinPadUtils.isSupportNewInterface();
        LogUtils.debug("{}", mIsSupportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}", PinPadUtils.MKEY_EXTERNAL_MAX_INDEX);

        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;

        mIv = ByteUtils.hexString2ByteArray("0000000000000000");
    }

    /**
     * Returns -2 for a null type. Otherwise it resets the layout flag and the keyboard, clear and
     * mask modes to RANDOM, CLEAR and INVISIBLE, then stores the type. For EXTERNAL it creates a
     * pad only when none exists, using a saved CommInterface if there is one. It returns 0 without
     * trying to talk to the pad.
     */
    @Override
    public int initPinPad(PinPadTypeEnum pinPadType) {
        if (pinPadType == null) {
            return -2;

        }

        // Any earlier layout no longer counts. A layout must be set again after this call before
        // the entry methods take their layout branch.
        mIsHaveSetPinpadLayout = false;

        mKeyboardMode = PinKeyboardModeEnum.RANDOM;
        mClearMode = PinKeyboardClearModeEnum.CLEAR;
        mMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;

        mPinPadTypeEnum = pinPadType;

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {

            // A pad that already exists, from initExternalPinPadComm or an earlier call, is kept
            // as it is.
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

    /**
     * Always replaces the external pad, even while the type is not EXTERNAL, and saves the
     * interface for initPinPad. A null interface builds a pad with the no-argument constructor and
     * also sets the saved interface to null.
     */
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

    /**
     * Builds the external pad from a serial mode and configuration. Unlike the CommInterface
     * overload, it leaves mCommInterface as it was. Because the pad now exists, a later
     * initPinPad(EXTERNAL) keeps it.
     */
    @Override
    public int initExternalPinPadComm(int commMode, SerialCfgEntity serialCfg) {
        mExternalPinPad = new ExternalPinPad(commMode, serialCfg);

        return 0;
    }


    /**
     * 获取算法索引
     */
    private byte getAlgrithmValue(AlgorithmModeEnum mode, int nMKeyLen) {
        // Device algorithm byte. DES is chosen by key length: 8 bytes gives 0x00, 16 gives 0x01,
        // and any other length, such as 24, gives 0x02. SM4 gives 0x03. Every other mode gives
        // 0x00, the same as single-length DES.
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
        // Only CBC maps to 0x01; ECB and every other mode give 0x00. A null mode throws on the
        // switch, but the setter rejects null, so mCipherMode keeps a value.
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

    /**
     * Writes a plaintext master key. The device paths inject it and then record the mapping from
     * logical index to device slot in the key database. The return is 0 for success, -1 for a
     * device failure or any caught exception; otherwise it is the external pad's own code.
     */
    @Override
    public int writeMKey(final int nMKeyIdx, final byte[] mKeyData, final int nMKeyDataLen) {
        // Checks run in this order: null or empty data, or a negative index or length, give -2; an
        // index at or above MKEY_EXTERNAL_MAX_INDEX gives -7002; a bad length gives -7008.
        if (mKeyData == null || mKeyData.length <= 0 || nMKeyIdx < 0 || nMKeyDataLen < 0) {
            return -2;

        }

        if (nMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }

        // The length must be at least 8, a multiple of 8 and no longer than the array. For
        // example, 20 fails because 20 % 8 is 4, while 24 passes for any array of 24 bytes or
        // more.
        if (nMKeyDataLen > mKeyData.length || nMKeyDataLen < 8 || (nMKeyDataLen % 8 > 0)) {

            return -7008;

        }

        // This branch runs before the try block. The pad receives only the first nMKeyDataLen
        // bytes.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            int nRet = mExternalPinPad.writeMasterKey(nMKeyIdx, Arrays.copyOf(mKeyData, nMKeyDataLen));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", nMKeyIdx, nRet);
            return nRet;
        }

        try {
            // Old interface. SM4 is refused with -1. The key goes to a slot computed by
            // PinPadUtils.getRealIndex from region 0, a size code and the logical index.
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }

                // Size code passed to getRealIndex: 0 for an 8-byte key, 1 for any longer one.
                int nMkType = nMKeyDataLen == 8 ? 0 : 1;

                int result = Ddi.ddi_innerkey_open();
                if (result != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", result);

                    return -1;
                }

                int nMKeyRealIdx = PinPadUtils.getRealIndex(0, nMkType, nMKeyIdx);
                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", nMKeyIdx, nMKeyRealIdx);

                // The whole mKeyData array is passed here, not just the first nMKeyDataLen bytes.
                result = Ddi.ddi_innerkey_inject(0, nMKeyRealIdx, mKeyData);

                // Closed before the result is checked, so the device is released on the failure
                // path too.
                Ddi.ddi_innerkey_close();

                if (result != 0) {
                    return -1;
                }

                // A record is added only after a successful inject. It maps the logical index to
                // the computed slot with TMS flag 0.
                DBUtils dbUtils = new DBUtils();
                dbUtils.addKey(new KeyBean(nMKeyIdx, nMKeyRealIdx, 0));
                dbUtils.close();

            } else {

                // New interface. The logical index is the device slot. The algorithm byte comes
                // from mAlgMode and the length, so a 16-byte DES key goes in as 0x01.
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

                // The record maps the index to itself, and the work-key and calculation methods
                // later read that mapping.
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

    /**
     * Writes a master key supplied encrypted under master key nDecMKIdx. Validation matches the
     * plaintext overload, except that the decrypting index is also sign- and range-checked. The
     * decrypting key must be known: either it has a database record, or the new interface finds it
     * on the device, in which case a record mapping it to itself is added first.
     */
    @Override
    public int writeMKey(final int nMKeyIdx, final byte[] mKeyData, final int nMKeyDataLen, final int nDecMKIdx) {
        try {
            if (mKeyData == null || mKeyData.length <= 0 || nMKeyIdx < 0 || nDecMKIdx < 0) {
                return -2;
            }

            // Both indexes must be below MKEY_EXTERNAL_MAX_INDEX; the -7002 does not say which one
            // failed.
            if (nMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nDecMKIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }

            if (nMKeyDataLen < 8 || ((nMKeyDataLen % 8) > 0) || nMKeyDataLen > mKeyData.length) {
                return -7008;
            }

            LogUtils.debug("writeMKey cipher keyData {}", ByteUtils.byteArray2HexStringWithSpace(mKeyData));

            // The external pad receives the trimmed ciphertext, the decrypting index and mAlgMode,
            // and does the decryption itself.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {

                return mExternalPinPad.writeMasterKey(nMKeyIdx, Arrays.copyOf(mKeyData,
                        nMKeyDataLen), nDecMKIdx, mAlgMode);
            }

            int nMKeyRealIdx;

            // From here on, every return path closes dbUtils. The database stays open across the
            // device calls so that the new record can be written straight after success.
            DBUtils dbUtils = new DBUtils();

            KeyBean keyBean = dbUtils.queryBymKeyIndex(nDecMKIdx);

            // A missing record is fatal on the old interface (-7001). On the new interface the
            // device check decides. A key found there is recorded, so later lookups succeed
            // without another check.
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
            // Old interface. SM4 is refused. Otherwise the ciphertext is decrypted with the
            // decrypting key's real index and TMS flag, and ddi_innerkey_ioctl_tkey_inject then
            // stores the key under a slot from getRealIndex.
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    dbUtils.close();
                    return -1;
                }

                byte[] decMKeyData = new byte[nMKeyDataLen];
                int nMkType = nMKeyDataLen == 8 ? 0 : 1;

                LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", nDecMKIdx, keyBean.getmKeyRealIndex());

                Ddi.ddi_innerkey_open();
                // TMS-flagged records select 1 as the first argument; every other record selects
                // 0.
                int result = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() == 1 ? 1 : 0, keyBean.getmKeyRealIndex(),
                        nMKeyDataLen, mKeyData, decMKeyData);
                if (result == 0) {
                    //inject

                    nMKeyRealIdx = PinPadUtils.getRealIndex(0, nMkType, nMKeyIdx);

                    LogUtils.debug("writeMKey mKeyRealIdx {}", nMKeyRealIdx);

                    result = Ddi.ddi_innerkey_ioctl_tkey_inject(0, nMKeyRealIdx);

                    // The new key is recorded only when both the decrypt and the inject succeed;
                    // result then still holds 0.
                    if (result == 0) {
                        dbUtils.addKey(new KeyBean(nMKeyIdx, nMKeyRealIdx, 0));
                    }
                }

                // The device and the database are closed on both outcomes. saveResult carries the
                // last device result.
                Ddi.ddi_innerkey_close();
                dbUtils.close();
                saveResult = result == 0;

            } else {

                // New interface. One device call decrypts under the decrypting key's real index
                // and stores the result in slot nMKeyIdx, using mCipherMode and mIv. Any mode
                // other than DES or SM4 leaves result at -1, so the method returns -1.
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

                        // The SM4 form also takes updateRet, a one-element array the device call
                        // can fill. It is not read afterwards.
                        result = Ddi.ddi_innerkey_nes_sm4_decrypt(0, keyBean.getmKeyRealIndex(), nMKeyIdx,
                                getCipherValue(mCipherMode), mIv, mKeyData, nMKeyDataLen, mKeyDecData, updateRet);

                    }

                    break;

                    default:

                        break;
                }

                LogUtils.debug(mAlgMode + " 注入密文密钥 result:{}", result);


                // The target index maps to itself, matching the slot passed to the device above.
                if (result == 0) {

                    dbUtils.addKey(new KeyBean(nMKeyIdx, nMKeyIdx, 0));

                }
                dbUtils.close();

                Ddi.ddi_innerkey_close();

                saveResult = result == 0;

            }

            return saveResult ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

            return -1;
        }

    }

    /**
     * Stores a key under nKekIdx, decrypted by master key nDecMKIdx, through NetsKeyUtil. Besides
     * the usual checks, the two indexes must differ, and the external pad is answered with -5. The
     * decrypting key must have a record or, on the new interface, exist on the device. On the old
     * interface nothing is written and the method ends with -1.
     */
    @Override
    public int writeKek(final int nKekIdx, final byte[] kekData, final int nKekDataLen, final int nDecMKIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {


            if (kekData == null || kekData.length <= 0 || nKekIdx < 0 || nDecMKIdx < 0) {
                return -2;
            }

            // Equal indexes give -7002, like an out-of-range index. For example, writeKek(3, data,
            // 16, 3, alg) fails here.
            if (nKekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nDecMKIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nKekIdx == nDecMKIdx) {
                return -7002;
            }

            // Same length rule as the master-key writers: at least 8, a multiple of 8, and within
            // the array.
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

            // The fallback matches writeMKey: when there is no record, the new interface accepts a
            // key the device reports present and records it as mapping to itself.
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

            // Old interface: only the database is closed, and control falls through to the final
            // -1.
            if (!mIsSupportNewInterface) {

                LogUtils.error("不支持新接口");
                dbUtils.close();

            } else {

                // NetsKeyUtil receives the decrypting key's real index from its record, plus the
                // algorithm choice from the caller.
                ret = NetsKeyUtil.writeKek(nKekIdx, kekData, nKekDataLen, keyBean.getmKeyRealIndex(), algorithmEnum);

                if (ret == 0) {

                    // The KEK is recorded as mapping to itself, so methods that look indexes up in
                    // the database will find it.
                    dbUtils.addKey(new KeyBean(nKekIdx, nKekIdx, 0));

                    dbUtils.close();

                    return 0;

                } else {

                    dbUtils.close();
                    return -1;

                }

            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

        }

        return -1;
    }

    /**
     * Passes a key encrypted under KEK nKekIdx to NetsKeyUtil, together with mIv, and returns its
     * code. Unlike writeKek, it does not look up the KEK, does not check the interface and writes
     * no record. The whole array is passed, not just nBseedKeyDataLen bytes.
     */
    @Override
    public int writeBseedKey(final int nBseedKeyIdx, final byte[] bseedKeyData, final int nBseedKeyDataLen, final int nKekIdx) {
        try {


            if (bseedKeyData == null || bseedKeyData.length <= 0 || nBseedKeyIdx < 0 || nKekIdx < 0) {
                return -2;
            }

            // The new key may not reuse the KEK's index.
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

    /**
     * Same checks and flow as writeBseedKey, with NetsKeyUtil.writeGkmKey as the device step. Its
     * code is returned directly, and no record is written.
     */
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

    /**
     * Derives a session key into nSessionKeyIdx through NetsKeyUtil. The inputs are the GKM and
     * BSEED keys, three fixed-size values and the current cipher mode and IV. Nulls and negative
     * indexes give -2, and wrong sizes give -7008. The external pad is answered with -5.
     */
    @Override
    public int generateSessionKey(int nSessionKeyIdx, WorkKeyTypeEnum workKeyType, byte[] csnData, byte[] cnoData, byte[] trnCrnData, int nGkmKeyIdx, int nBseedKeyIdx, CalcModeEnum calcModeEnum) {

        if (csnData == null || cnoData == null || trnCrnData == null || workKeyType == null) {
            return -2;
        }

        if (nSessionKeyIdx < 0 || nGkmKeyIdx < 0 || nBseedKeyIdx < 0) {
            return -2;
        }

        try {
            // The setter never stores null in mCipherMode, so this check returns -2 because of
            // calcModeEnum.
            if (mCipherMode == null || calcModeEnum == null) {
                return -2;
            }


            // The sizes are fixed: csnData and cnoData must be 8 bytes each and trnCrnData 16. A
            // 12-byte trnCrnData, for example, gives -7008.
            if ((csnData.length != 8) || (cnoData.length != 8) || (trnCrnData.length != 16)) {
                return -7008;
            }

            // Only the session and GKM indexes are range-checked; nBseedKeyIdx is checked only for
            // sign, above.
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

    //是否支持新接口
    /**
     * While false, SM4 and DUKPT operations return null and DES runs only in ECB form.
     * Defaults to false, which disables sm4ByMKey and all hardware-side key deletion.
     * While this is false, the DUKPT, account and injection methods return -1, null or nothing
     * without touching the device.
     */
    private boolean mIsSupportNewInterface = false;

    /**
     * Writes a master key encrypted under a TEK. The TEK index must be 0 to 9, otherwise -7002.
     * One device call decrypts and stores the key, and on success the master key is recorded as
     * mapping to itself. This path has no check on mIsSupportNewInterface.
     */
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

            // The external pad receives only the trimmed ciphertext; the TEK index and the
            // algorithm are not passed.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return mExternalPinPad.writeEncMasterKey(nMKeyIdx, Arrays.copyOf(mKeyData, nMKeyDataLen));
            }

            int result;

            Ddi.ddi_innerkey_open();
            byte[] outData = new byte[nMKeyDataLen];

            // Both indexes are narrowed to byte. The algorithm byte comes from mAlgMode and the
            // key length, and the cipher byte and IV from the current settings. outData is filled
            // by the call but not read.
            result = Ddi.ddi_innerkey_update_mk_cipher(getAlgrithmValue(mAlgMode, nMKeyDataLen),
                    (byte) nTekIdx, (byte) nMKeyIdx, getCipherValue(mCipherMode), mIv, mKeyData, nMKeyDataLen,
                    (byte) 0, outData);

            Ddi.ddi_innerkey_close();

            if (result != 0) {
                return -1;
            }

            // The record is written only after the device reports success, after the device has
            // been closed.
            DBUtils dbUtils = new DBUtils();
            dbUtils.addKey(new KeyBean(nMKeyIdx, nMKeyIdx, 0));
            dbUtils.close();


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

            return -1;
        }


        return 0;
    }


    /**
     * Loads a master key from a secret box through the pinpad device handle rather than the
     * inner-key calls. No parameters are validated and no database record is written. Non-negative
     * device results are returned unchanged; negative ones become -1.
     */
    @Override
    public int writeMkeyBySecretData(int nMKeyIdx, AlgorithmModeEnum algmode, int nSecretBoxIdx, int nSecretBoxDataStartIdx, int nKeyLen, byte[] secretBoxData, int secretBoxDataLen) {

        int ret = -1;
        int[] handle = new int[1];
        ret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ret != 0) {
            return -1;
        }

        byte algValue = 0x00;
        // SM4 selects 0x03. DES and every other mode, including AES, select 0x00.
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
        // Closed before the result is checked, so the handle is released on both outcomes.
        Ddi.ddi_pinpad_closedevice(0, handle);
        if (ret < 0) {
            return -1;
        }


        return ret;
    }

    /**
     * Imports a master key over a communication port through ImportMkey, in SM4 mode when mAlgMode
     * is SM4. Negative arguments give -2. A thrown error gives -1.
     */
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

        // ImportMkey codes are remapped: 0 stays 0, -2 becomes -3, -3 becomes -7004, and anything
        // else becomes -1.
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

    /**
     * Cancels and forgets the import started by loadKeyByCom. Does nothing when no import is
     * stored.
     */
    @Override
    public void cancelLoadKey() {
        if (mImportMkey != null) {
            mImportMkey.cancel();
            mImportMkey = null;
        }
    }

    /**
     * Writes a work key encrypted under master key keyIdx. A work key shares its master key's
     * logical index and is told apart by type. The device slot is stored in the master key's
     * record, which the calculation methods read back.
     */
    @Override
    public int writeWKey(int keyIdx, WorkKeyTypeEnum keyType, byte[] keyData, int keyDataLen) {

        try {
            if ((null == keyData) || (keyData.length <= 0) || (keyIdx < 0)) {
                return -2;
            }
            // Here the length is checked before the index, unlike writeMKey, so a bad length
            // together with a bad index gives -7008.
            if (keyDataLen < 8 || ((keyDataLen % 8 > 0))
                || (keyDataLen > keyData.length)) {
                return -7008;
            }
            if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyData {},keyType {}", ByteUtils.byteArray2HexStringWithSpace(keyData), keyType);
            // The external pad receives the trimmed key and mAlgMode, and its code is returned
            // unchanged.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                int result = mExternalPinPad.writeWorkKey(keyIdx, keyType, Arrays.copyOf(keyData, keyDataLen), mAlgMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", keyIdx, result);
                return result;
            } else {
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIdx);
                // Same fallback as the master-key writers: a master key without a record is
                // accepted only if the new interface finds it on the device, and it is then
                // recorded.
                if (keyBean == null) {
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
                // Old interface. SM4 is refused, and the work key is decrypted into a Java buffer
                // under the master key's real index and TMS flag.
                if (mIsSupportNewInterface == false) {
                    // 安全配置值判断，如果用SM4写工作密钥，报错
                    if (mAlgMode == AlgorithmModeEnum.SM4) {
                        dbUtils.close();
                        return -1;
                    }
                    byte data[] = new byte[keyDataLen];
                    int result = 0;
                    Ddi.ddi_innerkey_open();
                    result = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() == 1 ? 1 : 0,
                        keyBean.getmKeyRealIndex(), keyDataLen, keyData, data);
                    // On successful decryption, the base slot comes from getRealIndex in region 1.
                    // Its size code is 0 for an 8-byte key and 1 otherwise, and it starts from
                    // keyIdx * 4. A per-type offset is then added.
                    if (result == 0) {
                        // 根据keyIdx分配realwKeyIdx
                        int regin = 1;
                        int realwKeyIdx = PinPadUtils.getRealIndex(regin, keyDataLen == 8 ? 0 : 1, keyIdx * 4);
                        // Type offsets are MACKEY +0, PINKEY +1, TDKEY +2, and +3 for any other
                        // type. Each offset is also written into the matching field of the record.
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
                        // A TMS-flagged master key injects the decrypted bytes directly. Other
                        // records use the tkey inject, which takes no data argument.
                        result = keyBean.getIsTmsKey() == 1 ? Ddi.ddi_innerkey_inject(1, realwKeyIdx, data) :
                            Ddi.ddi_innerkey_ioctl_tkey_inject(1, realwKeyIdx);
                        // The record with the new slot is saved only after a successful inject. A
                        // failure leaves the earlier record as it was.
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
                    // New interface. One ddi_innerkey_update_wk call decrypts under the master
                    // key's real index and stores the key in the chosen slot, using the algorithm
                    // byte for mAlgMode and keyDataLen plus the current cipher mode and IV.
                    int result = 0;
                    Ddi.ddi_innerkey_open();
                    // The slot is keyIdx * 4 plus the type offset. For example, a PIN key for
                    // master key 5 goes to 21, and a data key for master key 2 goes to 10.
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
                    // Receives the 16-byte check value returned by the update call. It is logged
                    // and then discarded.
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
                    // On success the record, with the new slot, is saved. On failure the record is
                    // left unchanged and -1 is returned.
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

    /**
     * Writes a work key for master key tmkIndex, decrypted by KEK kekIdx, through NetsKeyUtil. The
     * slot rule and record update are the same as in the new-interface branch of writeWKey. The
     * external pad is not consulted. kekIdx must differ from tmkIndex, but it is not checked
     * against the maximum.
     */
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
            // The same index for KEK and master key gives -7002.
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
            // On the old interface nothing is written to the device and -1 is returned.
            if (mIsSupportNewInterface == false) {
                LogUtils.error("不支持新接口");
                return -1;
            }
            // Slot rule as in writeWKey. For example, a MAC key for master key 3 goes to slot 12.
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
            // The master key's record is updated with the new slot only when NetsKeyUtil reports
            // 0.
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

    /**
     * Computes a work key's check value by encrypting 16 zero bytes with calcByWKey under the
     * current algorithm. Returns the first 4 bytes, or null when the index is out of range, the
     * type is null or the calculation fails.
     */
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

    /**
     * Sends a work-key calculation to the DES, SM4 or AES routine for mAlgMode, with the whole
     * key. The key is located through the master key index and type recorded by the work-key
     * writers. DUKPT and other modes return null.
     */
    @Override
    public byte[] calcByWKey(int keyIndex, WorkKeyTypeEnum workKeyType,
                             byte[] data, int dataLen, CalcModeEnum calcMode) {
        LogUtils.debug("algMode {}", mAlgMode);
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

    /**
     * Encrypts or decrypts with an AUK key, index 9 or below, through ddi_auk_data_process. Data
     * is zero-padded to a multiple of 8, so 13 bytes become 16 and the result has the padded
     * length. Only DES (0) and SM4 (3) are accepted. Any other algorithm returns null before the
     * device is opened.
     */
    @Override
    public byte[] calcByAuk(int keyIdx, byte[] data, int dataLen, DesKeyModeEnum desKeyMode, CalcModeEnum calcMode) {
        // Besides the index limit, the data must be non-empty, dataLen must be positive and within
        // the array, and both modes must be non-null.
        if (keyIdx > 9 || data == null || data.length < dataLen || dataLen <= 0 || desKeyMode == null || calcMode == null) {
            return null;
        }
        // data 补齐
        int result;
        byte[] tmp = new byte[((dataLen + 8 - 1) / 8) * 8];
        System.arraycopy(data, 0, tmp, 0, dataLen);
        data = tmp;
        dataLen = data.length;
        byte encMode;
        // ENCRYPT is 1. DECRYPT and any other mode are 0.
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
        // KEY_FIRST selects half 0, KEY_LAST half 1, and KEY_ALL or any other value 2.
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
        // CBC sends the whole buffer and mIv in one call. Every other cipher mode is processed in
        // 512-byte chunks in ECB form (mode byte 0, no IV), stopping at the first failing chunk.
        switch (mCipherMode) {
            case CBC:
                result = Ddi.ddi_auk_data_process(encMode, algMode, (byte) keyIdx, keyHalf, getCipherValue(mCipherMode), mIv,
                        data, dataLen, resultData);
                break;
            default:
                // 其他模式按512字节分块，以ECB方式处理
                result = -1;
                int moveLen = 512;
                int loop = (dataLen + moveLen - 1) / moveLen;
                for (int i = 0; i < loop; ++i) {
                    // Every chunk is 512 bytes except the last. For example, 1040 bytes give
                    // chunks of 512, 512 and 16.
                    int curDataLen = dataLen - moveLen * i > moveLen ? moveLen : dataLen - moveLen * i;
                    byte[] curData = Arrays.copyOfRange(data, moveLen * i, moveLen * i + curDataLen);
                    byte[] curResult = new byte[curDataLen];
                    result = Ddi.ddi_auk_data_process(encMode, algMode, (byte) keyIdx, keyHalf, (byte) 0, null, curData, curDataLen, curResult);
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

    /**
     * Single-length DES with one half of a work key through the hkey ioctl. External pads handle
     * every key mode themselves, and KEY_ALL is redirected to the private full-key desByWKey. Data
     * is zero-padded to 8-byte blocks and processed in 0x200-byte chunks, using area 1 and the
     * slot from the master key's record.
     */
    @Override
    public byte[] desByWKey(int keyIdx, WorkKeyTypeEnum keyType, byte[] data,
                            int dataLen, DesKeyModeEnum desKeyMode, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(keyIdx, keyType, data, dataLen, desKeyMode, calcMode);
        }
        // KEY_ALL is routed before the null checks, so with KEY_ALL a null data array is left to
        // the private method.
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
        // The record is read and the database closed before any device call. A master key without
        // a record gives null.
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIdx);
        dbUtils.close();
        if (null == keyBean) {
            return null;
        }
        byte[] resultData = new byte[dataLen];
        int realIdx;
        // The slot matches the one written by writeWKey for this type; any type other than MAC,
        // data or PIN reads the TEK slot.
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
            // Half 0 selects the first half of the key for KEY_FIRST. Everything else, which here
            // means KEY_LAST, selects 1.
            hkey.setHalf(desKeyMode == DesKeyModeEnum.KEY_FIRST ? 0x0 : 0x01);
            hkey.setArea(0x1);
            hkey.setIndex(realIdx);
            if (calcMode == CalcModeEnum.ENCRYPT) {
                result = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hkey);
            } else {
                result = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hkey);
            }
            // The first failing chunk stops the loop and makes the whole result null; no partial
            // output is returned.
            if (result != 0){
                result = -1;
                break;
            }
            // The device output is read from the hkey structure after each call and placed at this
            // chunk's offset.
            System.arraycopy(hkey.getOutdata(),0,resultData,moveLen*i,curDataLen);
        }
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return resultData;
        }
        return null;
    }

    /**
     * Full-key DES with a work key. Data is zero-padded to 8-byte blocks and sent in 512-byte
     * chunks. A missing master key record gives null. On the new interface, any cipher mode other
     * than ECB or CBC leaves the result at -1 and returns null.
     */
    private byte[] desByWKey(int keyIndex, WorkKeyTypeEnum workKeyType, byte[] data, int dataLength, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(keyIndex, workKeyType, data, dataLength, DesKeyModeEnum.KEY_ALL, calcMode);
        }
        try {

            // Empty data, or a dataLength larger than the array, gives null before the database is
            // touched.
            if (data == null || data.length == 0) {
                return null;
            }

            if (dataLength > data.length) {
                return null;
            }

            // pad to a multiple of the DES block size
            int length = (dataLength + 7) / 8 * 8;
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

            LogUtils.debug("realIdx {}", realIdx);
            int result = -1;
            // Old interface: the generic encrypt and decrypt calls with region 1, and no cipher
            // mode or IV. mCipherMode is ignored here.
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                // the data is passed to the device in chunks of at most 512 bytes
                for (int i = 0; i < (length + 511) / 512; i++) {
                    int byteLen = 512;
                    // Shortens the last chunk. For example, 1032 padded bytes give chunks of 512,
                    // 512 and 8.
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
            // New interface: DES calls that take the mode and IV from mCipherMode and mIv.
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
                            // The decrypt form takes an extra argument, given as 0, before the
                            // mode byte.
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
                    // vec starts as mIv. After each chunk it becomes that chunk's last 8
                    // ciphertext bytes: the output when encrypting, the input when decrypting.
                    // This is what carries the chaining over a 512-byte boundary.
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
     * SM4 form of the private desByWKey, for the new interface only; otherwise it returns null.
     * Data is zero-padded to 16-byte blocks, so 20 bytes become 32, and processed in 512-byte
     * chunks. External pads do the work themselves.
     */
    private byte[] sm4ByWKey(int keyIndex, WorkKeyTypeEnum workKeyType, byte[] data, int dataLength, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(keyIndex, workKeyType, data, dataLength, calcMode);
        }
        if (!mIsSupportNewInterface) {
            return null;
        }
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

        // A missing master key record gives null. Unlike the master-key methods, there is no
        // device-check fallback here.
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
        // Every mode except CBC runs as ECB with no IV, through the default case listed first.
        switch (mCipherMode) {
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
            // CBC chains the last 16 bytes of each chunk, taken from the output when encrypting
            // and from the input when decrypting, into the next chunk's IV.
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

    /**
     * Chooses the key-mode overload from mAlgMode: DES and SM4 use the whole key, DUKPT uses the
     * request key, and any other algorithm returns null.
     */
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

    /**
     * Routes first by MAC algorithm and then by mAlgMode. ECB, CBC and X919 go to the local DES or
     * SM4 routines or to the DUKPT overload. MAC9606 has only DES and SM4 forms. SM4 X919 returns
     * null. Empty data, a negative index or a null mode also give null.
     */
    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macAlgMode, DesKeyModeEnum desKeyMode, byte[] data) {
        try {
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
                            // The SM4 ECB and CBC MACs need the new interface, because sm4ByWKey
                            // returns null without it.
                            if (!mIsSupportNewInterface) {
                                return null;
                            }
                            return ecbSm4(keyIndex, data);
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
                // MAC9606 has no DUKPT case, so DUKPT falls to the default and returns null.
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

    /**
     * DUKPT MAC on the new interface, for indexes 0 to 19. AES DUKPT goes to DukptUtils with the
     * original index and needs the AES key type. The DES path returns the 8 bytes written by
     * ddi_dukpt_get_mac, or null when it fails.
     */
    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macAlgMode, DukptKeyModeEnum dukptKeyMode, byte[] data) {
        if (!mIsSupportNewInterface) {
            return null;
        }
        if (keyIndex > 19 || data == null || keyIndex < 0 || macAlgMode == null || dukptKeyMode == null) {
            return null;
        }

        // indexes 0-9 belong to group 0, indexes 10-19 to group 1
        int dukptGroupIdx = 0;
        int dukptKeyIdx = 0;
        // The index splits into a group and a position: 0-9 are group 0, 10-19 are group 1 minus
        // 10. For example, 12 gives group 1, key 2.
        if (keyIndex < 10) {
            dukptGroupIdx = 0;
            dukptKeyIdx = keyIndex;
        } else {
            dukptGroupIdx = 1;
            dukptKeyIdx = keyIndex - 10;
        }

        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
            if (dukptAESGenerateKeyTypeEnum != null){
                return DukptUtils.dukptCalculateMac(keyIndex,dukptKeyMode,data,macAlgMode,dukptAESGenerateKeyTypeEnum);
            }
            LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
            return null;
        }

        // The DES DUKPT algorithm code is 4 for CBC, 5 for X919, and 3 for ECB and anything else.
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

        // RESPONSE selects mode 1. REQUEST and any other value select 0.
        int mode = 0;
        switch (dukptKeyMode) {
            case RESPONSE:
                mode = 1;
                break;
            default:
                mode = 0;
                break;
        }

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

    /**
     * Encrypts with a master key. The external pad accepts every algorithm. The device accepts
     * only DES and SM4; any other mode returns null.
     */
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
     * DES encryption with a master key on the device. Data is zero-padded to 8-byte blocks and
     * sent in 512-byte chunks. When there is no record, the new interface checks the device and
     * records the key if found. The record's TMS flag becomes the first argument of every device
     * call.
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
            // The database is closed on each branch before any encryption starts.
            DBUtils dbUtils = new DBUtils();
            KeyBean key = dbUtils.queryBymKeyIndex(keyIndex);
            if (key == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return null;
                } else {
                    // the key may exist on the device without a database record
                    Ddi.ddi_innerkey_open();
                    int ret=Ddi.ddi_innerkey_ioctl_key_check(0,keyIndex);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dbUtils.close();
                        return null;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIndex);
                    key = new KeyBean(keyIndex, keyIndex, 0);
                    dbUtils.addKey(key);
                    dbUtils.close();
                }
            } else {
                dbUtils.close();
            }

            int isTmsKey = 0;
            if (key.getIsTmsKey() == 1) {
                isTmsKey = 1;
            }

            LogUtils.debug("encryptByMKey mKeyRealIdx {}", key.getmKeyRealIndex());
            byte[] outdata = new byte[length];
            int result = -1;
            // Old interface: the generic encrypt call, with no cipher mode or IV.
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
                // New interface: CBC chains across chunks. Every other mode runs as ECB through
                // the default case.
                switch (mCipherMode) {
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
                            // This method only encrypts, so the next chunk's IV is always the last
                            // 8 bytes of the output just produced.
                            vec = Arrays.copyOfRange(byteOut, byteLen - 8, byteLen);
                        }
                        break;
                    }
                }
                Ddi.ddi_innerkey_close();
            }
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
     * SM4 encryption with a master key, on the new interface only. Data is zero-padded to 16-byte
     * blocks, so 33 bytes become 48. Unlike desByMKey, the TMS flag is not used: the first
     * argument is always 0. Any cipher mode other than ECB or CBC leaves the result at -1 and
     * returns null.
     */
    private byte[] sm4ByMKey(int mKeyIdx, byte[] srcData, int srcDataLen) {

        try {

            if (!mIsSupportNewInterface)
                return null;

            if (srcData == null || srcData.length == 0)
                return null;

            if (srcDataLen > srcData.length)
                return null;

            int inputPadLength = (srcDataLen + 15) / 16 * 16;
            byte[] inputBuffer = new byte[inputPadLength];
            System.arraycopy(srcData, 0, inputBuffer, 0, srcDataLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);

            KeyBean keyBean = null;

            DBUtils dbUtils = new DBUtils();
            keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            // When there is no record, the device is asked whether the key exists. A key it
            // reports is recorded as mapping to itself.
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return null;
                }

                //判断底层是否存在该索引的密钥
                Ddi.ddi_innerkey_open();
                int mKeyExist = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                LogUtils.debug("ddi_innerkey_ioctl_key_check {}", mKeyExist);
                Ddi.ddi_innerkey_close();
                if (mKeyExist != 0) {
                    dbUtils.close();
                    return null;
                }

                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                dbUtils.addKey(keyBean);
                dbUtils.close();
            }

            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());

            int[] outLen = new int[1];
            byte[] outData = new byte[inputPadLength];

            Ddi.ddi_innerkey_open();
            int mResult = -1;
            switch (mCipherMode) {
                case ECB:
                    for (int loops = 0; loops < ((inputPadLength + 512 - 1) / 512); loops++) {
                        int offset = loops * 512;
                        int len = 0;
                        if (offset + 512 > inputPadLength) {
                            len = inputPadLength - offset;
                        } else {
                            len = 512;
                        }
                        byte[] data = Arrays.copyOfRange(inputBuffer, offset, offset + len);
                        byte[] result = new byte[len];
                        mResult = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 0, null, data, len, result, outLen);
                        if (mResult == 0) {
                            System.arraycopy(result, 0, outData, offset, len);
                        } else {
                            break;
                        }
                    }
                    break;
                case CBC:
                    byte[] preData = mIv;
                    for (int loops = 0; loops < ((inputPadLength + 512 - 1) / 512); loops++) {
                        int offset = loops * 512;
                        int len = 0;
                        if (offset + 512 > inputPadLength) {
                            len = inputPadLength - offset;
                        } else {
                            len = 512;
                        }
                        byte[] data = Arrays.copyOfRange(inputBuffer, offset, offset + len);
                        byte[] result = new byte[len];
                        mResult = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 1, preData, data, len, result, outLen);
                        if (mResult == 0) {
                            System.arraycopy(result, 0, outData, offset, len);
                            // The last 16 output bytes of this chunk become the IV for the next
                            // chunk.
                            preData = Arrays.copyOfRange(result, len - 16, len);
                        } else {
                            break;
                        }
                    }
                    break;
            }

            Ddi.ddi_innerkey_close();

            if (mResult == 0)
                return outData;
            else
                return null;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    //删除主密钥
    @Override
    public boolean deleteMKey(int mKeyIdx) {
        // The database record is always deleted first. On the new interface the result is whether
        // the device deleted region-0 slot mKeyIdx. On the old interface it is whether any row was
        // removed. The master key's work-key slots are left on the device.
        if (mKeyIdx < 0)
            return false;
        try {
            boolean mResult = false;
            DBUtils dbUtils = new DBUtils();
            int mRet = dbUtils.deleteBymKeyIndex(mKeyIdx);
            dbUtils.close();
            if (mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                if (Ddi.ddi_innerkey_delete_key(0, mKeyIdx) == 0)
                    mResult = true;
                else
                    mResult = false;
                Ddi.ddi_innerkey_close();
            } else {
                if (mRet > 0)
                    mResult = true;
                else
                    mResult = false;
            }
            return mResult;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    //删除主密钥下的工作密钥
    @Override
    public boolean deleteWKey(int mKeyIdx, WorkKeyTypeEnum workKeyType) {
        // Deletes one work-key slot from the device on the new interface, using the slot stored in
        // the master key's record; the record itself is kept. On the old interface nothing is
        // deleted and the result is false. A null type leaves the result false. Without a record
        // the getter call throws, and the catch returns false.
        if (mKeyIdx < 0)
            return false;

        try {

            boolean mResult = false;
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);

            if (mIsSupportNewInterface) {

                Ddi.ddi_innerkey_open();
                if (WorkKeyTypeEnum.MACKEY == workKeyType) {
                    if (Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex()) == 0)
                        mResult = true;
                    else
                        mResult = false;
                } else if (WorkKeyTypeEnum.TDKEY == workKeyType) {
                    if (Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex()) == 0)
                        mResult = true;
                    else
                        mResult = false;
                } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == workKeyType) {
                    if (Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex()) == 0)
                        mResult = true;
                    else
                        mResult = false;
                } else if (WorkKeyTypeEnum.PINKEY == workKeyType) {
                    if (Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex()) == 0)
                        mResult = true;
                    else
                        mResult = false;
                }

                dbUtils.close();
                Ddi.ddi_innerkey_close();
            } else {
                dbUtils.close();
            }

            return mResult;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }

    }

    //主密钥是否存在
    @Override
    public boolean isKeyExist(int mKeyIdx) {
        // External pad: the key counts as present when encrypting 16 zero bytes with DES returns
        // any result. Device: a record is enough. Without one, the new interface asks the device
        // and adds a record when the key is found, so this query can change the database.
        if (mKeyIdx < 0)
            return false;

        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] srcData = new byte[16];
                byte[] xor = mExternalPinPad.calcByMasterKey(mKeyIdx, srcData, srcData.length, AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT);
                if (xor != null)
                    return true;
                else
                    return false;
            } else {
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);

                if (keyBean == null) {
                    if (!mIsSupportNewInterface) {
                        dbUtils.close();
                        return false;
                    }

                    //判断底层是否存在该索引的密钥
                    Ddi.ddi_innerkey_open();
                    int mKeyExist = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (mKeyExist == 0) {
                        keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                        dbUtils.addKey(keyBean);
                        dbUtils.close();
                        return true;
                    }
                    dbUtils.close();
                    return false;
                }

                dbUtils.close();
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }

    }

    //主密钥下的工作密钥是否存在
    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum workKeyType) {
        // For the device, the master key needs a record. The work-key slot stored in that record
        // is then checked in region 1. Unlike the master-key check, this never adds records. For
        // the external pad, presence means a successful full-key encryption of 16 bytes.
        int mCheckKeyType = -1;

        if (mKeyIdx < 0 | workKeyType == null)
            return false;

        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] srcData = new byte[16];
                byte[] xor = mExternalPinPad.desByWorkKey(mKeyIdx, workKeyType, srcData, srcData.length, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT);
                if (xor != null)
                    return true;
                else
                    return false;
            } else {
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                dbUtils.close();
                if (keyBean == null)
                    return false;

                // A type outside the four handled ones leaves mCheckKeyType at -1, which gives
                // false.
                Ddi.ddi_innerkey_open();
                if (WorkKeyTypeEnum.PINKEY == workKeyType) {
                    mCheckKeyType = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTpkRealIndex());
                } else if (WorkKeyTypeEnum.MACKEY == workKeyType) {
                    mCheckKeyType = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTakRealIndex());
                } else if (WorkKeyTypeEnum.TDKEY == workKeyType) {
                    mCheckKeyType = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTdkRealIndex());
                } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == workKeyType) {
                    mCheckKeyType = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTekRealIndex());
                }

                Ddi.ddi_innerkey_close();
                if (mCheckKeyType == 0)
                    return true;
                else
                    return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Clears the keys the database knows about, then empties the database. On the new interface,
     * for each master record it deletes the logical and real master slots in region 0 and all four
     * work-key slots in region 1, ignoring each result. On the old interface only the database is
     * cleared. Returns true unless something throws.
     */
    @Override
    public boolean format() {
        try {
            DBUtils dbUtils = new DBUtils();
            //删除底层密钥
            if (mIsSupportNewInterface) {
                List<KeyBean> list = dbUtils.queryAllMkey();
                if (list != null) {
                    Ddi.ddi_innerkey_open();
                    for (KeyBean keyBean : list) {
                        LogUtils.debug("del mkey idx {},{}", keyBean.getmKeyIndex(), keyBean.getmKeyRealIndex());

                        // The logical index and the real index are both deleted, because records
                        // from the old interface can map to different slots.
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex());
                    }
                    Ddi.ddi_innerkey_close();
                }
            }

            //删除数据库
            dbUtils.deleteKey();
            dbUtils.close();

            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Opens and clears the key device and starts an empty buffer for inputText; doOnFinishGetKey
     * undoes this.
     */
    private void doOnStartGetKey() {
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();

        mBuffer = new AutoIncreaseBuffer();
    }

    /**
     * Closes the key device and stops the timer. It does not touch mOnInputPinListener, which
     * inputText never sets.
     */
    private void doOnFinishGetKey() {
        Ddi.ddi_key_close();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Reads text from the physical keypad by polling ddi_key_read every 200 ms on mTimer. Enter
     * (13) reports the buffer and cancel (24) reports -7004. The delete code (-2) empties the
     * whole buffer, whatever the clear mode. Any other key is appended. Virtual-pad models get -1
     * and external pads -5. maxLen is checked only for sign.
     */
    @Override
    public int inputText(final int maxLen, final OnPinPadInputListener listener, final InputModeEnum mode) {
        final int ENTER_KEY_CODE = 13;
        final int CANCEL_KEY_CODE = 24;
        final int DELETE_KEY_CODE = -2;
        final int CANCEL_KEY_NO_INPUT_CODE = -5;

        if (listener == null || maxLen < 0 || mode == null) {
            return -2;
        }

        // isInputting reads mOnInputPinListener, which this method never sets, so it only sees
        // entries started by the PIN methods or an external entry.
        try {
            // 判断是否已在输入密码
            if (isInputting()) {
                return -1;
            }

            // 判断设备是否支持
            if (Model.isVirtualPinPad()) {
                return -1;
            }

            // 判断是否为外置密码键盘
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }

            doOnStartGetKey();

            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {

                int ret;
                int[] key = new int[2];
                byte keyCode = 0x00;

                @Override
                public void run() {

                    ret = Ddi.ddi_key_read(key);

                    // A result of 0 means no key yet; the task waits for the next tick.
                    if (ret == 0) {
                        return;
                    }

                    if (ret == 1) {     // 有键按下
                        // The raw key code is converted to a character code through
                        // PinPadUtils.keyCodeConvert before it is compared with enter, cancel or
                        // delete.
                        keyCode = PinPadUtils.keyCodeConvert(key[0]);

                        if (keyCode == ENTER_KEY_CODE) {    // ENTER键，完成输入
                            listener.onInputResult(0, mBuffer.toByteArray());
                            doOnFinishGetKey();
                        } else if (keyCode == CANCEL_KEY_CODE) {  // 取消键
                            listener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                        } else {
                            if (keyCode == DELETE_KEY_CODE) {
                                mBuffer.reset();
                            } else {
                                mBuffer.write(keyCode);
                            }

                            // In PASSWORD mode, digits '0' to '9' are echoed as '*' (0x2A), while
                            // the real digit stays in the buffer.
                            if (mode == InputModeEnum.PASSWORD && (keyCode >= 0x30 && keyCode <= 0x39)) {
                                keyCode = 0x2A;
                            }

                            listener.onSendKey(keyCode);
                        }

                        return;
                    }

                    // Any other result ends the session: -2 becomes -7009, -5 becomes -7004, and
                    // anything else becomes -7999. The key device is closed and the timer stopped.
                    if (ret == -2) {
                        listener.onInputResult(-7009, null);
                    } else if (ret == CANCEL_KEY_NO_INPUT_CODE) {
                        listener.onInputResult(-7004, null);
                    } else {
                        listener.onInputResult(-7999, null);
                    }

                    doOnFinishGetKey();
                }
            };

            mTimer.schedule(timerTask, 0, 200);

            return 0;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Sends the on-screen key rectangles to the device and enters PIN mode type 2. It then applies
     * the keyboard mode and returns 10 bytes from ddi_pin_getPinRandom. On success it sets
     * mIsHaveSetPinpadLayout, which makes the next entry use the device layout path instead of
     * PinControl. External pads and a null entity give null.
     */
    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity layoutEntity) {

        final int ENTER_PIN_TYPE = 2;
        final int SET_PIN_RANDOM_VALUE = 2;
        final int LAYOUT_PARA_LEN = 60;

        try {

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            // 参数校验
            if (layoutEntity == null) {
                return null;
            }

            // 15 groups of left, top, right and bottom, 60 ints in all, in this order: 1, 2, 3,
            // cancel, 4, 5, 6, clear, 7, 8, 9, an empty position, 10, an empty position, confirm.
            int[] layout = new int[LAYOUT_PARA_LEN];

            int i = 0;

            LogUtils.debug("setPinpadLayout===A");

            layout[i++] = layoutEntity.getKey1().left;
            layout[i++] = layoutEntity.getKey1().top;
            layout[i++] = layoutEntity.getKey1().right;
            layout[i++] = layoutEntity.getKey1().bottom;

            layout[i++] = layoutEntity.getKey2().left;
            layout[i++] = layoutEntity.getKey2().top;
            layout[i++] = layoutEntity.getKey2().right;
            layout[i++] = layoutEntity.getKey2().bottom;

            layout[i++] = layoutEntity.getKey3().left;
            layout[i++] = layoutEntity.getKey3().top;
            layout[i++] = layoutEntity.getKey3().right;
            layout[i++] = layoutEntity.getKey3().bottom;

            layout[i++] = layoutEntity.getKeyCancel().left;
            layout[i++] = layoutEntity.getKeyCancel().top;
            layout[i++] = layoutEntity.getKeyCancel().right;
            layout[i++] = layoutEntity.getKeyCancel().bottom;

            layout[i++] = layoutEntity.getKey4().left;
            layout[i++] = layoutEntity.getKey4().top;
            layout[i++] = layoutEntity.getKey4().right;
            layout[i++] = layoutEntity.getKey4().bottom;

            layout[i++] = layoutEntity.getKey5().left;
            layout[i++] = layoutEntity.getKey5().top;
            layout[i++] = layoutEntity.getKey5().right;
            layout[i++] = layoutEntity.getKey5().bottom;

            layout[i++] = layoutEntity.getKey6().left;
            layout[i++] = layoutEntity.getKey6().top;
            layout[i++] = layoutEntity.getKey6().right;
            layout[i++] = layoutEntity.getKey6().bottom;

            layout[i++] = layoutEntity.getKeyClear().left;
            layout[i++] = layoutEntity.getKeyClear().top;
            layout[i++] = layoutEntity.getKeyClear().right;
            layout[i++] = layoutEntity.getKeyClear().bottom;

            layout[i++] = layoutEntity.getKey7().left;
            layout[i++] = layoutEntity.getKey7().top;
            layout[i++] = layoutEntity.getKey7().right;
            layout[i++] = layoutEntity.getKey7().bottom;

            layout[i++] = layoutEntity.getKey8().left;
            layout[i++] = layoutEntity.getKey8().top;
            layout[i++] = layoutEntity.getKey8().right;
            layout[i++] = layoutEntity.getKey8().bottom;

            layout[i++] = layoutEntity.getKey9().left;
            layout[i++] = layoutEntity.getKey9().top;
            layout[i++] = layoutEntity.getKey9().right;
            layout[i++] = layoutEntity.getKey9().bottom;

            // -1 in all four values fills this grid position, so key 10 and confirm land at
            // offsets 48 and 56.
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;

            layout[i++] = layoutEntity.getKey10().left;
            layout[i++] = layoutEntity.getKey10().top;
            layout[i++] = layoutEntity.getKey10().right;
            layout[i++] = layoutEntity.getKey10().bottom;

            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;

            layout[i++] = layoutEntity.getKeyConfirm().left;
            layout[i++] = layoutEntity.getKeyConfirm().top;
            layout[i++] = layoutEntity.getKeyConfirm().right;
            layout[i++] = layoutEntity.getKeyConfirm().bottom;

            LogUtils.debug("setPinpadLayout===B");

            // Any non-zero result gives null before the random mode is set, and the layout flag
            // stays false.
            if (Ddi.ddi_enter_pinMode(ENTER_PIN_TYPE, layout) != 0)
                return null;

            LogUtils.debug("setPinpadLayout===C");

            // A library without ddi_pin_set_random_mode only logs the error. The layout still
            // completes.
            try {
                if (mKeyboardMode != null) {
                    switch (mKeyboardMode) {
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            LogUtils.debug("setPinpadLayout===D");

            // 2 plus 8, so 10 bytes are handed to the device and then returned as they were
            // filled.
            byte[] randomValue = new byte[SET_PIN_RANDOM_VALUE + 8];

            if (Ddi.ddi_pin_getPinRandom(randomValue) != 0)
                return null;

            LogUtils.debug("setPinpadLayout===E");

            // Set only after both device calls succeed. doOnFinishGetPinPress clears it and leaves
            // PIN mode, so each layout serves one entry.
            mIsHaveSetPinpadLayout = true;

            // 成功
            return randomValue;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same flow as setPinpadLayout, but in PIN mode 5. It uses 12 rectangles, 48 ints, in plain
     * order: keys 1 to 9, clear, 10 and confirm. There is no cancel rectangle and no -1
     * placeholders. The random bytes and the layout flag are handled the same way.
     */
    @Override
    public byte[] setBlindPinPadLayout(PinpadLayoutEntity layoutEntity) {

        final int ENTER_PIN_TYPE = 5;
        final int SET_PIN_RANDOM_VALUE = 2;
        final int LAYOUT_PARA_LEN = 48;

        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            // 参数校验
            if (layoutEntity == null) {
                return null;
            }

            int[] layout = new int[LAYOUT_PARA_LEN];

            int i = 0;

            LogUtils.debug("setBlindPinPadLayout===A");

            layout[i++] = layoutEntity.getKey1().left;
            layout[i++] = layoutEntity.getKey1().top;
            layout[i++] = layoutEntity.getKey1().right;
            layout[i++] = layoutEntity.getKey1().bottom;

            layout[i++] = layoutEntity.getKey2().left;
            layout[i++] = layoutEntity.getKey2().top;
            layout[i++] = layoutEntity.getKey2().right;
            layout[i++] = layoutEntity.getKey2().bottom;

            layout[i++] = layoutEntity.getKey3().left;
            layout[i++] = layoutEntity.getKey3().top;
            layout[i++] = layoutEntity.getKey3().right;
            layout[i++] = layoutEntity.getKey3().bottom;

            layout[i++] = layoutEntity.getKey4().left;
            layout[i++] = layoutEntity.getKey4().top;
            layout[i++] = layoutEntity.getKey4().right;
            layout[i++] = layoutEntity.getKey4().bottom;

            layout[i++] = layoutEntity.getKey5().left;
            layout[i++] = layoutEntity.getKey5().top;
            layout[i++] = layoutEntity.getKey5().right;
            layout[i++] = layoutEntity.getKey5().bottom;

            layout[i++] = layoutEntity.getKey6().left;
            layout[i++] = layoutEntity.getKey6().top;
            layout[i++] = layoutEntity.getKey6().right;
            layout[i++] = layoutEntity.getKey6().bottom;

            layout[i++] = layoutEntity.getKey7().left;
            layout[i++] = layoutEntity.getKey7().top;
            layout[i++] = layoutEntity.getKey7().right;
            layout[i++] = layoutEntity.getKey7().bottom;

            layout[i++] = layoutEntity.getKey8().left;
            layout[i++] = layoutEntity.getKey8().top;
            layout[i++] = layoutEntity.getKey8().right;
            layout[i++] = layoutEntity.getKey8().bottom;

            layout[i++] = layoutEntity.getKey9().left;
            layout[i++] = layoutEntity.getKey9().top;
            layout[i++] = layoutEntity.getKey9().right;
            layout[i++] = layoutEntity.getKey9().bottom;

            layout[i++] = layoutEntity.getKeyClear().left;
            layout[i++] = layoutEntity.getKeyClear().top;
            layout[i++] = layoutEntity.getKeyClear().right;
            layout[i++] = layoutEntity.getKeyClear().bottom;

            layout[i++] = layoutEntity.getKey10().left;
            layout[i++] = layoutEntity.getKey10().top;
            layout[i++] = layoutEntity.getKey10().right;
            layout[i++] = layoutEntity.getKey10().bottom;

            layout[i++] = layoutEntity.getKeyConfirm().left;
            layout[i++] = layoutEntity.getKeyConfirm().top;
            layout[i++] = layoutEntity.getKeyConfirm().right;
            layout[i++] = layoutEntity.getKeyConfirm().bottom;

            LogUtils.debug("setBlindPinPadLayout===B");

            // A non-zero result from entering PIN mode gives null, and the flag is not set.
            if (Ddi.ddi_enter_pinMode(ENTER_PIN_TYPE, layout) != 0)
                return null;

            LogUtils.debug("setBlindPinPadLayout===C");

            try {
                if (mKeyboardMode != null) {
                    switch (mKeyboardMode) {
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            LogUtils.debug("setBlindPinPadLayout===D");

            byte[] randomValue = new byte[SET_PIN_RANDOM_VALUE + 8];

            if (Ddi.ddi_pin_getPinRandom(randomValue) != 0)
                return null;

            LogUtils.debug("setBlindPinPadLayout===E");

            mIsHaveSetPinpadLayout = true;

            // 成功
            return randomValue;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the listener read by the hardware branch of inputPin. Reports arrive only when
     * ddi_pin_input_press returns -100, and null turns them off.
     */
    @Override
    public void setBlindPinPadOnHoverListener(OnHoverListener onHoverListener) {
        this.onHoverListener = onHoverListener;
    }

    /**
     * Same 60-int grid as setPinpadLayout, but entered as PIN mode 8. The public inputCardNumber
     * refuses to run unless a layout like this has been set.
     */
    @Override
    public byte[] setManualInputCardNoLayout(PinpadLayoutEntity pinpadLayoutEntity) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (pinpadLayoutEntity == null) {
                return null;
            }
            int[] layout = new int[60];

            LogUtils.debug("setManualInputCardNoLayout===A");

            layout[0] = pinpadLayoutEntity.getKey1().left;
            layout[1] = pinpadLayoutEntity.getKey1().top;
            layout[2] = pinpadLayoutEntity.getKey1().right;
            layout[3] = pinpadLayoutEntity.getKey1().bottom;
            layout[4] = pinpadLayoutEntity.getKey2().left;
            layout[5] = pinpadLayoutEntity.getKey2().top;
            layout[6] = pinpadLayoutEntity.getKey2().right;
            layout[7] = pinpadLayoutEntity.getKey2().bottom;
            layout[8] = pinpadLayoutEntity.getKey3().left;
            layout[9] = pinpadLayoutEntity.getKey3().top;
            layout[10] = pinpadLayoutEntity.getKey3().right;
            layout[11] = pinpadLayoutEntity.getKey3().bottom;
            layout[12] = pinpadLayoutEntity.getKeyCancel().left;
            layout[13] = pinpadLayoutEntity.getKeyCancel().top;
            layout[14] = pinpadLayoutEntity.getKeyCancel().right;
            layout[15] = pinpadLayoutEntity.getKeyCancel().bottom;
            layout[16] = pinpadLayoutEntity.getKey4().left;
            layout[17] = pinpadLayoutEntity.getKey4().top;
            layout[18] = pinpadLayoutEntity.getKey4().right;
            layout[19] = pinpadLayoutEntity.getKey4().bottom;
            layout[20] = pinpadLayoutEntity.getKey5().left;
            layout[21] = pinpadLayoutEntity.getKey5().top;
            layout[22] = pinpadLayoutEntity.getKey5().right;
            layout[23] = pinpadLayoutEntity.getKey5().bottom;
            layout[24] = pinpadLayoutEntity.getKey6().left;
            layout[25] = pinpadLayoutEntity.getKey6().top;
            layout[26] = pinpadLayoutEntity.getKey6().right;
            layout[27] = pinpadLayoutEntity.getKey6().bottom;
            layout[28] = pinpadLayoutEntity.getKeyClear().left;
            layout[29] = pinpadLayoutEntity.getKeyClear().top;
            layout[30] = pinpadLayoutEntity.getKeyClear().right;
            layout[31] = pinpadLayoutEntity.getKeyClear().bottom;
            layout[32] = pinpadLayoutEntity.getKey7().left;
            layout[33] = pinpadLayoutEntity.getKey7().top;
            layout[34] = pinpadLayoutEntity.getKey7().right;
            layout[35] = pinpadLayoutEntity.getKey7().bottom;
            layout[36] = pinpadLayoutEntity.getKey8().left;
            layout[37] = pinpadLayoutEntity.getKey8().top;
            layout[38] = pinpadLayoutEntity.getKey8().right;
            layout[39] = pinpadLayoutEntity.getKey8().bottom;
            layout[40] = pinpadLayoutEntity.getKey9().left;
            layout[41] = pinpadLayoutEntity.getKey9().top;
            layout[42] = pinpadLayoutEntity.getKey9().right;
            layout[43] = pinpadLayoutEntity.getKey9().bottom;
            // Empty grid position, so key 10 starts at offset 48.
            layout[44] = -1;
            layout[45] = -1;
            layout[46] = -1;
            layout[47] = -1;
            layout[48] = pinpadLayoutEntity.getKey10().left;
            layout[49] = pinpadLayoutEntity.getKey10().top;
            layout[50] = pinpadLayoutEntity.getKey10().right;
            layout[51] = pinpadLayoutEntity.getKey10().bottom;
            layout[52] = -1;
            layout[53] = -1;
            layout[54] = -1;
            layout[55] = -1;
            layout[56] = pinpadLayoutEntity.getKeyConfirm().left;
            layout[57] = pinpadLayoutEntity.getKeyConfirm().top;
            layout[58] = pinpadLayoutEntity.getKeyConfirm().right;
            layout[59] = pinpadLayoutEntity.getKeyConfirm().bottom;

            LogUtils.debug("setManualInputCardNoLayout===B");

            if (Ddi.ddi_enter_pinMode(8, layout) != 0) {
                return null;
            }

            LogUtils.debug("setManualInputCardNoLayout===C");

            try {
                if (mKeyboardMode != null) {
                    switch (mKeyboardMode) {
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            LogUtils.debug("setManualInputCardNoLayout===D");

            // Ten bytes for the device to fill, returned when the call reports 0.
            byte[] randomInfo = new byte[10];
            if (Ddi.ddi_pin_getPinRandom(randomInfo) != 0) {
                return null;
            }

            LogUtils.debug("setManualInputCardNoLayout===E");

            mIsHaveSetPinpadLayout = true;

            return randomInfo;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Beeps through SoundManager only on models reported as having no beeper. The manager is
     * created once, inside the object lock. The field is then read into a local after the lock is
     * released.
     */
    private void beep() {
        synchronized (this) {
            if (mSoundManager == null && Model.isWithoutBeeper()) {
                mSoundManager = new SoundManager();
            }
        }
        SoundManager soundManager = mSoundManager;
        if (soundManager != null) {
            soundManager.beep(40);
        }
    }

    /**
     * Shared PIN entry engine. It sorts pinLen in place and rejects a longest length above 12 or a
     * null listener with -2. It refuses to start while another entry runs. Otherwise it starts
     * device input and polls every 200 ms. Each terminal event calls doOnFinishGetPinPress before
     * the listener, so mTimer is already null and the listener may start another entry.
     */
    private int inputPin(int[] pinLen, int timeoutMs, OnInputPinListener onInputPinListener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeoutMs);

            // Sorting changes the caller's array as well. The largest allowed length ends up last,
            // so {6, 4, 12} becomes {4, 6, 12} and maxLen is 12.
            Arrays.sort(pinLen);
            int maxLen = pinLen[Math.max(0, pinLen.length - 1)];

            if (maxLen > 12 || onInputPinListener == null) {
                // Device PIN state is torn down only when no entry is running, so a rejected call
                // does not end a live session.
                if (!isInputting()) {
                    doOnFinishGetPinPress();
                }
                return -2;
            }

            if (isInputting()) {
                return -1;
            }

            // Set before the start call, so the busy test holds as soon as mTimer is assigned
            // below.
            mOnInputPinListener = onInputPinListener;

            doOnStartGetPinPress(pinLen, timeoutMs);

            mTimer = new Timer();

            TimerTask task;

            //如果是虚拟键盘且未设置键盘布局则走PinControl
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                // Virtual pad without a layout: PinControl events are read, because no device
                // layout exists for ddi_pin_input_press to report against.
                task = new TimerTask() {

                    //定义事件ID，并定义缓存区长度又传入长度定义，用于从数组中获取事件数据
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    //定义事件缓存区
                    byte[] m_evt_buf = new byte[1024];
                    //操作结果
                    int rc;

                    @Override
                    public void run() {
                        //获取下一个事件并根据事件ID分类操作
                        if ((rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf)) > 0) {
                            // Events 4 and 5 are handled as key events, 2 and 3 as confirm, 1 as
                            // cancel (-7004) and 6 as -7009. Any other id ends the entry with
                            // -7999. A return of 0 or less from get_next_event means nothing
                            // happened on this tick.
                            switch (evt_id[0]) {
                                case 4:
                                case 5:
                                    beep();
                                    if (evt_id[0] == 4) {
                                        // The buffer receives '*' for each digit event, so only
                                        // its length matters here. The same '*' is echoed.
                                        mBuffer.write((byte) '*');
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        onInputPinListener.onSendKey((byte) '*');
                                    } else {
                                        // In BACKSPACE mode one key is dropped and 0x08 is echoed.
                                        // In CLEAR mode the buffer is emptied and -2 is echoed.
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                            mBuffer.backspace();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                                mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                            }
                                            onInputPinListener.onSendKey((byte) 0x08);
                                        } else {
                                            mBuffer.reset();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                                mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                            }
                                            onInputPinListener.onSendKey((byte) -2);
                                        }
                                    }
                                    break;
                                case 2:
                                case 3:
                                    beep();
                                    if (pinLen == null) {
                                        mPinControl.exit_check();
                                        mPinControl.hide_surface();
                                        doOnFinishGetPinPress();
                                        onInputPinListener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                    } else {
                                        // Confirm is accepted only when the buffer length equals
                                        // one of the allowed lengths. Otherwise it is ignored and
                                        // entry continues. For example, with {4, 6}, five digits
                                        // plus confirm does nothing.
                                        boolean isLengthMatched = false;
                                        for (int len : pinLen) {
                                            if (len == mBuffer.toByteArray().length) {
                                                isLengthMatched = true;
                                                break;
                                            }
                                        }
                                        if (isLengthMatched) {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("\u4e0a\u62a5\u786e\u8ba4\u6309\u952e");
                                            doOnFinishGetPinPress();
                                            onInputPinListener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                        }
                                    }
                                    break;
                                case 6:
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    onInputPinListener.onInputResult(-7009);
                                    break;
                                case 1:
                                    beep();
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    onInputPinListener.onInputResult(-7004);
                                    break;
                                default:
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    onInputPinListener.onInputResult(-7999);
                                    break;
                            }
                        }
                    }
                };
            } else {
                // Hardware or device-layout path: ddi_pin_input_press is polled, and keyCode is
                // cleared before each call.
                task = new TimerTask() {
                    byte[] keyCode = new byte[2];
                    int ret;

                    @Override
                    public void run() {
                        //检查按键
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);

                        // Result 0 carries a key in keyCode[0]. Results 1 and -2 end with -7009,
                        // -3 keeps polling, and -5 ends with -7004. -100 is a hover report that
                        // leaves the buffer unchanged, and any other result ends with -7999.
                        switch (ret) {
                            case 0:
                                //按键，蜂鸣
                                beep();
                                switch (keyCode[0]) {
                                    case 0x0D://ENTER
                                        // Enter is accepted only at an allowed length; otherwise
                                        // it falls through to break and entry continues.
                                        for (int len : pinLen) {
                                            if (len == mBuffer.toByteArray().length) {
                                                doOnFinishGetPinPress();
                                                onInputPinListener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                                return;
                                            }
                                        }
                                        break;
                                    case 0x18://CANCEL
                                        doOnFinishGetPinPress();
                                        onInputPinListener.onInputResult(-7004);
                                        return;
                                    case -2://CLEAR
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                            mBuffer.backspace();
                                            onInputPinListener.onSendKey((byte) 0x08);
                                        } else {
                                            mBuffer.reset();
                                            onInputPinListener.onSendKey((byte) -2);
                                        }
                                        break;
                                    default:
                                        mBuffer.write(keyCode[0]);
                                        onInputPinListener.onSendKey(keyCode[0]);
                                }
                                break;
                            case 1:
                            case -2:
                                doOnFinishGetPinPress();
                                onInputPinListener.onInputResult(-7009);
                                break;
                            case -3:
                                break;
                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                onInputPinListener.onInputResult(-7004);
                                break;
                            case -100:
                                //悬停按键
                                LogUtils.debug("Current OnHoverListener:{} keyCode:{}", onHoverListener, keyCode[0]);
                                if (onHoverListener != null) {
                                    onHoverListener.onHoverKey(keyCode[0]);
                                }
                                break;
                            default:
                                doOnFinishGetPinPress();
                                onInputPinListener.onInputResult(-7999);
                        }
                    }
                };
            }

            // The first poll runs at once and later ones every 200 ms. The method returns 0 while
            // the result is still pending.
            mTimer.schedule(task, 0, 200);

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // A failure while starting tears down whatever was opened and reports -7999 to the
            // listener, besides returning -1.
            doOnFinishGetPinPress();
            if (onInputPinListener != null) {
                onInputPinListener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int inputOnlinePin(int[] pinLen, int timeoutMs, byte[] panBlock, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, OnPinPadInputListener oPinPadInputListener) {
        try {
            // Before delegating to inputPin, this method requires a PAN of at least 13 ASCII
            // bytes, at least one allowed length, a non-negative timeout and index, and non-null
            // mode and listener.
            if (panBlock == null || panBlock.length < 13
                    || pinLen == null
                    || pinLen.length == 0
                    || timeoutMs < 0
                    || mKeyIdx < 0
                    || pinAlgMode == null
                    || oPinPadInputListener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            // The wrapper runs when entry ends. On success it builds the PAN block, computes the
            // PIN block for mAlgMode, cancels device input and reports 0 with the block. Failures
            // report -7001 or -7999 with 8 zero bytes.
            return inputPin(pinLen, timeoutMs, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int tpkIdx;
                        byte[] result = new byte[8];
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        int ret = -1;

                        // DUKPT needs no database record, so with no record it goes on with slot
                        // 0. Any other algorithm without a record reports -7001.
                        if (keyBean != null || AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            } else {
                                tpkIdx = 0;
                            }
                            byte[] pan = new byte[8];
                            //填充PAN
                            if (panBlock != null) {
                                String strF5 = ByteUtils.asciiByteArray2String(panBlock);
                                // Takes the 12 characters before the last one. For example,
                                // "1234567890123456" gives "456789012345", which is read as hex
                                // into bytes 2 to 7, giving 00 00 45 67 89 01 23 45.
                                String strPan = strF5.substring(strF5.length() - 13, strF5.length() - 1);
                                //此处转换最好能兼容大小写
                                byte[] formatPan = ByteUtils.hexString2ByteArray(strPan);
                                System.arraycopy(formatPan, 0, pan, 2, 6);
                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                            }

                            // The old interface supports only DES, through
                            // ddi_pin_getonlinepinblock. Every other algorithm gives -1, which is
                            // reported as -7999.
                            if (!mIsSupportNewInterface) {
                                switch (mAlgMode) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, result);
                                        break;
                                    default:
                                        ret = -1;
                                        break;
                                }
                            } else {
                                byte[] inBuf;
                                int[] outLen = new int[1];
                                Ddi.ddi_innerkey_open();
                                switch (mAlgMode) {
                                    case DES:
                                        // DES on the new interface: format byte 0, the PIN-key
                                        // slot, the 8-byte PAN block and mIv.
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, tpkIdx, (byte) 0, mIv, 8, pan, outLen, result);
                                        break;
                                    case SM4:
                                        // SM4 uses a 16-byte input with the 8-byte PAN block in
                                        // its second half, and a 16-byte result.
                                        inBuf = new byte[16];
                                        result = new byte[16];
                                        System.arraycopy(pan, 0, inBuf, 8, 8);
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, tpkIdx, (byte) 0, mIv, 16, inBuf, outLen, result);
                                        break;
                                    case DUKPT:
                                        // 索引10及以上属于第二组
                                        int keyGrp = mKeyIdx < 10 ? 0 : 1;
                                        int keyIdx = mKeyIdx < 10 ? mKeyIdx : mKeyIdx - 10;
                                        // AES DUKPT needs the key type. It is passed the 8-byte
                                        // PAN block and gets a 16-byte result array.
                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                            if (dukptAESGenerateKeyTypeEnum != null) {
                                                result = new byte[16];
                                                ret = DukptUtils.dukptCalculatePin(keyGrp, keyIdx,
                                                        pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, pan, result);
                                            } else {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        } else {
                                            // DES DUKPT takes the 6 PAN bytes without the two
                                            // leading zero bytes of the block. The same
                                            // 12-character slice is decoded again for this.
                                            byte[] dukptAlgPan = new byte[6];
                                            //填充PAN
                                            if (panBlock != null) {
                                                String strF5 = ByteUtils.asciiByteArray2String(panBlock);
                                                String strPan = strF5.substring(strF5.length() - 13, strF5.length() - 1);
                                                //此处转换最好能兼容大小写
                                                byte[] formatPan = ByteUtils.hexString2ByteArray(strPan);
                                                System.arraycopy(formatPan, 0, dukptAlgPan, 0, 6);
                                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(dukptAlgPan));
                                            }
                                            Ddi.ddi_dukpt_open();
                                            // dukpt 3DES
                                            ret = Ddi.ddi_dukpt_get_pin((byte) keyGrp, keyIdx, 0, dukptAlgPan, result);
                                            Ddi.ddi_dukpt_close();
                                        }
                                        break;
                                    default:
                                        ret = -1;
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }
                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(result));
                        } else {
                            LogUtils.error("\u6ca1\u6709tpk\u5bc6\u94a5");
                            ret = -7001;
                        }

                        //需要显式清空缓冲区，防止异常导致缓冲区无法清空情况
                        int cance_ret = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", cance_ret);

                        // On success the listener receives 8 or 16 bytes, depending on the branch.
                        // Failures always come with 8 zero bytes.
                        if (ret == 0) {
                            oPinPadInputListener.onInputResult(0, result);
                        } else if (ret == -7001){
                            oPinPadInputListener.onInputResult(-7001, new byte[8]);
                        } else {
                            oPinPadInputListener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        //需要显式清空缓冲区，防止异常导致缓冲区无法清空情况
                        Ddi.ddi_pin_input_cancel();
                        oPinPadInputListener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    oPinPadInputListener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Online PIN entry with the card number as a string. ISO formats 0, 3 and 4 need a non-empty
     * card number. There is no external branch; entry runs through inputPin. The block is computed
     * when entry ends, with the algorithm current at that moment.
     */
    @Override
    public int inputOnlinePin(int[] pinLen, int timeoutMs, String cardNumber, final int mKeyIdx,
                              final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeoutMs < 0 ||
                    mKeyIdx < 0 || pinAlgMode == null || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            if ((pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 ||
                    pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 ||
                    pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) && TextUtils.isEmpty(cardNumber)) {
                LogUtils.error("CardNumber need non-null");
                return -2;
            }
            // Runs after entry. It finds the PIN-key slot, builds the 8-byte PAN block, computes
            // the PIN block and then always cancels device input before reporting.
            OnInputPinListener onInputPinListener = new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        byte[] pinBlock = new byte[8];
                        int ret = -1;
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        int tpkRealIndex = 0;
                        // DUKPT may run without a record and uses slot 0. Any other algorithm
                        // without a record ends with -7001.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            if (keyBean != null) {
                                tpkRealIndex = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkRealIndex);
                            }

                            byte[] panBlock = new byte[8];
                            // Same 12-character slice as the byte-array overload: for
                            // "1234567890123456", bytes 2 to 7 become 45 67 89 01 23 45.
                            byte[] tBytes = cardNumber.getBytes();
                            String tStrAscii = ByteUtils.asciiByteArray2String(tBytes);
                            String tStrHex = TextUtils.substring(tStrAscii, tStrAscii.length() - 13, tStrAscii.length() - 1);
                            byte[] tBytesHex = ByteUtils.hexString2ByteArray(tStrHex);
                            System.arraycopy(tBytesHex, 0, panBlock, 2, 6);
                            LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(panBlock));
                            // The old interface handles only DES. Other algorithms leave ret at
                            // -1, which is reported as -7999.
                            if (!mIsSupportNewInterface) {
                                switch (mAlgMode) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0/*DDI_ALG_MODE_DES*/, tpkRealIndex, 8, panBlock, pinBlock);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                Ddi.ddi_innerkey_open();
                                switch (mAlgMode) {
                                    // SM4 and AES fall through into the DES case, so all three
                                    // share calculatePinBlock. They first get a 16-byte buffer.
                                    case SM4:
                                    case AES:
                                        pinBlock = new byte[16];
                                    case DES:
                                        // Format 4 also needs 16 bytes, even with DES.
                                        if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                            pinBlock = new byte[16];
                                        }
                                        // The key mode is 0 and the key index is the PIN-key slot
                                        // of the master key's record. The whole card number string
                                        // is sent.
                                        ret = calculatePinBlock(mAlgMode, pinAlgMode, 0, tpkRealIndex, cardNumber, pinBlock);
                                        break;
                                    case DUKPT:
                                        //AES-DUKPT
                                        int useMKSK = 0;
                                        // Indexes of 10 and above select group 1 with the index
                                        // reduced by 10. For example, 13 becomes group 1, key 3.
                                        int realKeyIndex = mKeyIdx;
                                        if (mKeyIdx < 10) {
                                            useMKSK = 0;
                                        } else {
                                            realKeyIndex = mKeyIdx - 10;
                                            useMKSK = 1;
                                        }
                                        // AES DUKPT gets the card number's bytes directly, not the
                                        // PAN block, and a 16-byte result.
                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                            if (dukptAESGenerateKeyTypeEnum != null) {
                                                pinBlock = new byte[16];
                                                ret = DukptUtils.dukptCalculatePin(useMKSK, realKeyIndex, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, tBytes, pinBlock);
                                            } else {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                            }
                                            break;
                                        }
                                        //DES-DUKPT
                                        if (dukptAESGenerateKeyTypeEnum == null) {
                                            // Stays set after this call, so later AES paths find a
                                            // key type even if none was configured.
                                            dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                        }
                                        ret = DukptUtils.dukptCalculatePin(useMKSK, realKeyIndex, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, panBlock, pinBlock);
                                        break;
                                    default:
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }
                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinBlock));
                        }
                        // Device input is cancelled before reporting, on both success and failure.
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                        if (ret == 0) {
                            listener.onInputResult(0, pinBlock);
                            return;

                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                            return;

                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                    }
                    // Entry failed or was cancelled: the device is cancelled and the entry's code
                    // is passed on with 8 zero bytes.
                    Ddi.ddi_pin_input_cancel();
                    listener.onInputResult(retCode, new byte[8]);
                }

                @Override
                public void onSendKey(byte btChar) {
                    listener.onSendKey(btChar);
                }
            };

            return inputPin(pinLen, timeoutMs, onInputPinListener);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 计算PinBlock
     */
    private int calculatePinBlock(AlgorithmModeEnum algMode, PinAlgorithmModeEnum pinAlgMode,
                                  int useMkMode, int keyIndex, String cardNumber, byte[] pinBlock) {
        // Builds a PIN block through the pinpad device handle. It returns -7010 when the device
        // will not open and -2 for algorithms without a code. Otherwise it returns the result of
        // GeneralDdi.ddi_pinpad_getpinblock, after closing the device.
        int ret = -1;
        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algMode, pinAlgMode, keyIndex);
        int[] keyHandle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(0, keyHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }
        // Algorithm codes are 0 for DES, 3 for SM4 and 4 for AES.
        int alg = 0;
        switch (algMode) {
            case DES:
                alg = 0;
                break;
            case SM4:
                alg = 3;
                break;
            case AES:
                alg = 4;
                break;
            default:
                return -2;
        }
        // The ISO format is placed above the low byte: format 1 adds 256, 2 adds 512, 3 adds 768,
        // 4 adds 1024, and any other format adds nothing. For example, SM4 with format 3 gives
        // 0x303.
        if (pinAlgMode != null) {
            switch (pinAlgMode) {
                case ISO9564FMT1:
                    alg |= 256;
                    break;
                case ISO9564FMT2:
                    alg |= 512;
                    break;
                case ISO9564FMT3:
                    alg |= 768;
                    break;
                case ISO9564FMT4:
                    alg |= 1024;
                    break;
                default:
                    break;
            }
        }
        // useMkMode and keyIndex are passed through unchanged. PccInputOnlinePin uses them for its
        // two raw indexes.
        int keyMode = useMkMode;
        int keyIdx = keyIndex;
        byte[] cardNum = cardNumber.getBytes();
        int[] pinBlockLen = new int[1];
        // The output length starts as pinBlock's capacity, 8 or 16 bytes depending on the caller.
        pinBlockLen[0] = pinBlock.length;
        // high bit selects PIN block calculation
        ret = GeneralDdi.ddi_pinpad_getpinblock(keyHandle[0], alg | 0x80000000, keyMode, keyIdx,
                cardNum.length, cardNum, pinBlockLen, pinBlock);
        // With the top bit added, SM4 format 3 is sent as 0x80000303.
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);
        Ddi.ddi_pinpad_closedevice(0, keyHandle);
        return ret;
    }

    /**
     * Offline PIN entry. The listener gets a result code with 8 zero bytes, never a PIN or a
     * block. Internal pads go through inputPin. The external pad gets the first and last entries
     * of pinLen as minimum and maximum, which are correct only when the caller's array is already
     * sorted.
     */
    @Override
    public int inputOfflinePin(int[] pinLen, int timeoutMs, final OnPinPadInputListener listener) {
        try {
            if (listener == null || pinLen == null || pinLen.length == 0 || timeoutMs < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                int minPin = pinLen[0];
                int maxPin = pinLen[pinLen.length - 1];
                return mExternalPinPad.inputOfflinePin(minPin, maxPin, timeoutMs, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] pinBlock) {
                        LogUtils.debug("retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(pinBlock));
                        // The external pad's block is logged, and the caller receives zero bytes
                        // with the pad's code.
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte btChar) {
                    }
                });
            }

            return inputPin(pinLen, timeoutMs, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    listener.onInputResult(retCode, new byte[8]);
                }

                @Override
                public void onSendKey(byte btChar) {
                    listener.onSendKey(btChar);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * PIN entry on the external pad. It needs minPinLen of at least 4, maxPinLen of at most 12, a
     * PAN of at least 13 characters and a non-DUKPT algorithm. The pad's code is returned, and the
     * result arrives through the wrapper.
     */
    @Override
    public int inputPinExternal(int pinBlockType, int minPinLen, int maxPinLen, String pan, int timeoutMs, final OnPinPadInputListener listener) {
        byte[] panBlock = new byte[8];
        if (minPinLen < 4 || maxPinLen > 12) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (pan == null || pan.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (mAlgMode == AlgorithmModeEnum.DUKPT) {
            LogUtils.error("Not support dukpt");
            return -2;
        }
        // Maps the pad's -6 to -7004 and clears the field after reporting, so isInputting becomes
        // false.
        mExOnInputPinListener = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] pinBlock) {
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, pinBlock);
                mExOnInputPinListener = null;
            }

            @Override
            public void onSendKey(byte btChar) {
            }
        };
        // The 12 characters before the last one, read as hex: "1234567890123456" gives PAN block
        // 00 00 45 67 89 01 23 45.
        String tStrHex = TextUtils.substring(pan, pan.length() - 13, pan.length() - 1);
        byte[] tBytesHex = ByteUtils.hexString2ByteArray(tStrHex);
        System.arraycopy(tBytesHex, 0, panBlock, 2, 6);
        int ret = mExternalPinPad.inputPinExt(pinBlockType, mAlgMode, minPinLen, maxPinLen, panBlock, timeoutMs, mExOnInputPinListener);
        LogUtils.debug("inputPinExt {}", ret);
        return ret;
    }

    /**
     * Reads an optional mode from a properties resource on the classpath. A missing file, a
     * missing or empty value, or an IO or linkage error gives 0.
     */
    private int getPinPadInterfaceMode() {
        try {
            // pin pad interface mode can be set by the "mode" entry of assets/pinpad.properties
            Properties prop = new Properties();
            InputStream fis = getClass().getResourceAsStream("/assets/pinpad.properties");
            if (fis != null) {
                // The stream is closed in finally, so it is released even when load fails.
                try {
                    prop.load(fis);
                } finally {
                    fis.close();
                }
                String mode = prop.getProperty("mode");
                if (!TextUtils.isEmpty(mode)) {
                    return Integer.valueOf(mode);
                }
            }
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return 0;
    }

    /*
     * Trigger this method when the entry completion the stop
     *
     */
    private void doOnFinishGetPinPress() {
        // Stops polling and releases the input path that was started. For a virtual pad without a
        // layout, the PinControl surface is hidden and closed. When a layout was set, PIN mode is
        // left, the key device is closed and the flag is cleared, so the next entry needs a new
        // layout.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // The flag is still set during this check, so the virtual-pad teardown runs only for
        // entries started without a layout.
        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            if (mPinControl != null) {
                mPinControl.exit_check();
                mPinControl.hide_surface();
                mPinControl.close_pincontrol();
            }
        }
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            mIsHaveSetPinpadLayout = false;
        }
    }

    /**
     * Starts device PIN input with the shortest and longest allowed lengths: {6, 4} gives 4 and 6.
     * The last argument is 1, where the card-number starter passes 0. The start result is only
     * logged.
     */
    private void doOnStartGetPinPress(int[] pinLen, int timeout) {
        int ret = 0;
        // 1, Sort
        int[] tempPinLen = Arrays.copyOf(pinLen, pinLen.length);
        // Sorts a copy, so this step leaves the caller's array unchanged, though inputPin has
        // already sorted it.
        Arrays.sort(tempPinLen);
        // 2, Get the min and max
        final int min = tempPinLen[0];
        final int max = tempPinLen[Math.max(0, tempPinLen.length - 1)];
        LogUtils.debug("doOnStartGetPinPress min {}", min);
        LogUtils.debug("doOnStartGetPinPress max {}", max);
        // 3, Start typing password
        ret = Ddi.ddi_pin_input(min, max, timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);

        // Applies the keyboard mode with the same mapping as the layout methods. A missing native
        // method is only logged.
        try {
            LogUtils.debug("current KeyboardMode:{}", mKeyboardMode);
            if (mKeyboardMode != null) {
                switch (mKeyboardMode) {
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    case ACCESSIBILITY:
                        Ddi.ddi_pin_set_random_mode(2);
                        break;
                }
            }
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("ddi_pin_set_random_mode error: {}", e);
        }

        // With a layout set, the key device is opened here; doOnFinishGetPinPress closes it.
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        mBuffer = new AutoIncreaseBuffer();
        // The virtual pad gets a new PinControl for each entry, with the asterisk limits set to
        // the same length range.
        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            mPinControl = new PinControl();
            mPinControl.open_pincontrol();
            mPinControl.set_asterisk_count(min, max);
            // A non-zero mode from the properties file overrides mViewMode. Only 0 lets the view
            // mode's ordinal apply.
            int mode = getPinPadInterfaceMode();
            if (mode == 0) {
                if (mViewMode != null) {
                    mode = mViewMode.ordinal();
                }
            }
            mPinControl.set_pinmode(mode);
            mPinControl.show_new_pad();
        }
    }

    @Override
    public boolean isInputting() {
        try {
            // True while an internal entry has both a listener and a live timer, or while an
            // external wrapper is waiting.
            return (mOnInputPinListener != null && mTimer != null) || mExOnInputPinListener != null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean cancelInput() {
        try {
            // Taken before teardown sets mTimer to null, so -7004 is sent only for an entry that
            // was really running.
            boolean isPinEntryRunning = mOnInputPinListener != null && mTimer != null;
            doOnFinishGetPinPress();
            if (mOnInputPinListener != null) {
                if (isPinEntryRunning) {
                    mOnInputPinListener.onInputResult(-7004);
                }
                mOnInputPinListener = null;
            }
            // External pads are also cancelled on the pad, and any waiting wrapper gets -7004 and
            // clears itself.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("cancel ext pin pad");
                mExternalPinPad.extPinPadCancel();
                if (mExOnInputPinListener != null) {
                    mExOnInputPinListener.onInputResult(-7004, null);
                }
            }
            // Returns true even when nothing was running; false only after an exception.
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills the whole array with device random bytes. Returns 0 on success, -1 for a device error
     * or an exception, and -2 for a null or empty array.
     */
    @Override
    public int getRandomNum(byte[] randNumData) {
        if ((null == randNumData) || (0 == randNumData.length)) {
            return -2;
        }
        int len = randNumData.length;
        int ret = -1;
        try {
            ret = Ddi.ddi_security_rand(len, randNumData);
            if (ret != 0) {
                ret = -1;
            } else {
                ret = 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public byte[] encryptTrackData(int keyIndex, byte[] trackData, int trackDataLen) {
        // Encrypts part of the track data with the TDKEY of master key keyIndex, under the current
        // algorithm. DES needs at least 9 bytes and replaces, in place, the 8 bytes before the
        // last one. SM4 handles 16 bytes the same way, or pads short data. Other algorithms and
        // failed encryptions give null.
        try {
            //check param
            if (keyIndex < 0 || (null == trackData) || (0 == trackData.length)
                    || (trackData.length < trackDataLen)) {
                return null;
            }

            if (trackDataLen <= 0) {
                return null;
            }

            //get orignal track data
            byte[] buffer = new byte[trackDataLen];

            // Set only in the SM4 branch, when the data is short enough to need padding.
            boolean paddingFlag = false;

            byte[] trackDataSaveTemp = new byte[0];
            byte[] encryptLRC1 = null;
            int srcPos = 0;
            switch (mAlgMode) {
                case DES:
                    //check data length
                    if (trackData.length < 9 || trackDataLen < 9 || trackData.length < trackDataLen) {
                        return null;
                    }
                    //clear data
                    Arrays.fill(buffer, (byte) 0x0);

                    // The buffer holds the first trackDataLen bytes and becomes the returned
                    // array.
                    System.arraycopy(trackData, 0, buffer, 0, buffer.length);
                    // Offset of the block before the last byte. For 20 bytes it is 11: bytes 11 to
                    // 18 are encrypted, and byte 19 is kept.
                    srcPos = buffer.length - 9;

                    //taking 8 bytes (left shifted one byte) for encryption
                    byte[] inputDataTemp1 = Arrays.copyOfRange(buffer, buffer.length - 9, buffer.length - 1);

                    //encrypt the data by TDKEY
                    encryptLRC1 = calcByWKey(keyIndex, WorkKeyTypeEnum.TDKEY, inputDataTemp1, inputDataTemp1.length, CalcModeEnum.ENCRYPT);
                    if (null == encryptLRC1) {
                        return null;
                    }
                    // The returned array is this buffer, with the ciphertext written back at
                    // srcPos after the switch.
                    trackDataSaveTemp = buffer;
                    break;
                case SM4:
                    //get original track data
                    buffer = Arrays.copyOfRange(trackData, 0, trackDataLen);

                    byte[] inputDataTemp2 = null;
                    // Arrays shorter than 17 bytes have every byte except the last placed in one
                    // block filled with 0xFF. The result is 17 bytes: 16 bytes of ciphertext, then
                    // the original last byte.
                    if (trackData.length < 17) {
                        paddingFlag = true;
                        //16 byte 0xff
                        inputDataTemp2 = new byte[16];
                        Arrays.fill(inputDataTemp2, (byte) 0xff);
                        System.arraycopy(buffer, 0, inputDataTemp2, 0, buffer.length - 1);
                    } else {
                        //taking 16 bytes for encryption
                        inputDataTemp2 = Arrays.copyOfRange(buffer, buffer.length - 17, buffer.length - 1);
                        // For 30 bytes the offset is 13: bytes 13 to 28 are encrypted, and byte 29
                        // is kept.
                        srcPos = buffer.length - 17;
                    }

                    //encrypt the data by TDKEY
                    byte[] encryptLRC2 = calcByWKey(keyIndex, WorkKeyTypeEnum.TDKEY, inputDataTemp2, inputDataTemp2.length, CalcModeEnum.ENCRYPT);
                    if (null == encryptLRC2) {
                        return null;
                    }
                    if (!paddingFlag) {
                        trackDataSaveTemp = buffer;
                        System.arraycopy(encryptLRC2, 0, trackDataSaveTemp, srcPos, encryptLRC2.length);
                    } else {
                        //17 bytes: encrypted data followed by the last original byte
                        trackDataSaveTemp = new byte[17];
                        System.arraycopy(encryptLRC2, 0, trackDataSaveTemp, 0, encryptLRC2.length);
                        trackDataSaveTemp[16] = buffer[buffer.length - 1];
                    }
                    return trackDataSaveTemp;
                default:
                    return null;
            }

            //copy encrypted data to source data
            System.arraycopy(encryptLRC1, 0, trackDataSaveTemp, srcPos, encryptLRC1.length);
            return trackDataSaveTemp;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ECB-style MAC with a DES MAC key. All zero-padded 8-byte blocks are XORed together, and the
     * result is hex-encoded in upper case as 16 ASCII chars. The first 8 chars are encrypted,
     * XORed with the last 8 and encrypted again. The first 8 hex chars of that ciphertext are
     * returned as ASCII. desKeyModeEnum selects the key half, or the whole key, for both
     * encryptions.
     */
    private byte[] ecb(int mKeyIdx, byte[] sourceData, DesKeyModeEnum desKeyModeEnum) {
        if (sourceData == null) {
            return null;
        }

        // Zero-padding to whole blocks: a 13-byte source becomes 16 bytes, two blocks.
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
        // 8 XOR bytes become 16 ASCII hex chars, which are split into two 8-byte halves below.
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
            // Clears the first ciphertext before the reference is replaced.
            Arrays.fill(encData, (byte) 0);
            encData = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                    tmpData, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
        }
        if (encData != null) {
            LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(encData));
            // The final 8 ciphertext bytes become 16 hex chars, and only the first 8 chars are
            // kept as the MAC.
            ascData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(encData).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(ascData));
            tmpData = Arrays.copyOfRange(ascData, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmpData));
            return tmpData;
        }
        return null;
    }

    /**
     * SM4 form of ecb. It XORs 16-byte blocks into 32 hex chars, makes two SM4 encryptions with
     * the whole MAC key through calcByWKey, and returns the first 8 hex chars of the final
     * ciphertext.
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
        // calcByWKey follows mAlgMode, which calcMac has already confirmed is SM4.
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
     * CBC MAC with a DES MAC key. On the device it first tries the MAC ioctl and returns its 8
     * bytes on success. Otherwise it XORs each zero-padded block into the running value and
     * encrypts with the chosen key half. The external pad computes the MAC from the padded data
     * itself.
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
            // Any non-zero result, including -1 for a missing record, falls back to the block
            // loop.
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
                // The previous intermediate value is zeroed before its array is dropped.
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
        return mExternalPinPad.calcMacE99(mKeyIdx, WorkKeyTypeEnum.MACKEY, srcData, srcData.length);
    }

    /**
     * SM4 CBC MAC built in Java on calcByWKey, with 16-byte blocks; the final block is cut to its
     * first 8 bytes. Unlike cbc, no device ioctl is tried first.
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
     * XORs all zero-padded 8-byte blocks and encrypts the result once with the chosen key half;
     * that 8-byte ciphertext is the MAC.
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
     * Same as mac9606 with 16-byte blocks and the whole SM4 MAC key; the first 8 ciphertext bytes
     * are returned.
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
     * Two-key MAC. It tries the device ioctl in X919 mode first. The fallback runs CBC over
     * zero-padded blocks with the first key half, decrypts the final value with the second half
     * and encrypts it again with the first. External pads compute it themselves from the padded
     * data.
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
                // Any failed block encryption ends the fallback with null.
                if (tmpData == null) {
                    return null;
                }
            }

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
        // Packs a MAC request for ioctl 0x09. Byte 0 is 0x04 for CBC or 0x05 for X919; other modes
        // return -6 before any lookup. Bytes 1 to 4 are zero, bytes 5 to 8 hold the work-key slot
        // and bytes 9 to 12 the data length, both from ByteUtils.intToBytes. The data starts at
        // byte 13. A missing master key record gives -1.
        int[] wlen = new int[1];
        // The buffer is 64 bytes longer than the data, more than the 13-byte header needs.
        byte[] readData = new byte[data.length + 64];
        switch (macMode) {
            case CBC:
                readData[0] = 0x04;
                break;
            case X919:
                readData[0] = 0x05;
                break;
            default:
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
            return -1;
        }

        // The slot is chosen by type as elsewhere. Both callers pass MACKEY.
        int readIdx = (wkte == WorkKeyTypeEnum.MACKEY ? keyBean.getTakRealIndex() : (
                wkte == WorkKeyTypeEnum.TDKEY ? keyBean.getTdkRealIndex() : (wkte == WorkKeyTypeEnum.PINKEY ? keyBean.getTpkRealIndex() : keyBean.getTekRealIndex())));
        LogUtils.debug("readIdx {}", readIdx);
        byte[] indexByte = ByteUtils.intToBytes(readIdx);
        byte[] dataByte = ByteUtils.intToBytes(data.length);

        System.arraycopy(indexByte, 0, readData, 5, 4);
        System.arraycopy(dataByte, 0, readData, 9, 4);
        System.arraycopy(data, 0, readData, 13, data.length);

        Ddi.ddi_innerkey_open();
        // Only the header and the data, 13 + data.length bytes, are declared to the ioctl. The MAC
        // is written into ddiMac.
        int ret = Ddi.ddi_innerkey_ioctl_for_java(0x09, 13 + data.length, readData, wlen, ddiMac);
        Ddi.ddi_innerkey_close();

        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", ret, wlen[0]);
        return ret;
    }

    /**
     * Null is ignored and the previous mode kept. A PIN entry already running uses the new mode
     * when its result arrives.
     */
    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithmModeEnum) {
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

    /**
     * Keeps the caller's array itself, without checking its length. dukptCipherKeyInject later
     * rejects a CBC IV that is not 8 bytes for DES or 16 for AES and SM4.
     */
    @Override
    public void setCipherInitializationVector(byte[] iv) {
        if (iv == null) {
            return;
        }
        mIv = iv;
    }

    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum pinKeyboardModeEnum) {
        if (pinKeyboardModeEnum == null) {
            return;
        }
        mKeyboardMode = pinKeyboardModeEnum;
    }

    /**
     * Unlike the other setters, this one also informs the device: CLEAR sends clear mode 0, and
     * BACKSPACE or any other value sends 1. The local field is updated even if the device call
     * fails.
     */
    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum pinKeyboardClearModeEnum) {
        if (pinKeyboardClearModeEnum == null) {
            return;
        }
        mClearMode = pinKeyboardClearModeEnum;


        try {
            if (PinKeyboardClearModeEnum.CLEAR.equals(mClearMode)) {
                Ddi.ddi_pin_set_clear_mode(0);
            } else {
                Ddi.ddi_pin_set_clear_mode(1);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Null is ignored. The value only affects whether the virtual pad redraws asterisks.
     */
    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum maskModeEnum) {
        if (maskModeEnum == null) {
            return;
        }
        mMaskMode = maskModeEnum;
    }

    /**
     * Null is ignored. The value is used only when the next virtual pad is created.
     */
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

    /**
     * Accepts null, which makes the AES DUKPT paths refuse until a type is set again.
     */
    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum) {
        this.dukptAESGenerateKeyTypeEnum = dukptAESGenerateKeyTypeEnum;
    }

    /**
     * Injects a DUKPT initial key on the new interface; otherwise it returns -1. Indexes 0 to 19
     * split into group 0 or 1, as elsewhere. AES goes to the helper for the current model and
     * needs the key type. DES uses ddi_dukpt_inject with key type 2 for BDK and 1 otherwise. The
     * result is 0 or -1.
     */
    @Override
    public int dukptKeyInject(int mIndex, DukptKeyTypeEnum keyTypeEnum, byte[] preKey, int preKeyLen, byte[] ksn) {
        int ret;
        if (mIndex < 0 || keyTypeEnum == null || preKey == null || preKey.length == 0 || preKey.length < preKeyLen || ksn == null) {
            return -2;
        }
        try {
            if (mIsSupportNewInterface) {
                if (mIndex > 19) {
                    return -7002;
                }

                // indexes 10..19 map to the second group, passed as group flag 1
                boolean isStandardMode;
                if (mIndex < 10) {
                    isStandardMode = true;
                } else {
                    isStandardMode = false;
                    mIndex = mIndex - 10;
                }
                // The KSN is normalised to 10 bytes, or 12 for AES. Longer input is cut. Shorter
                // input is right-aligned after a 0xFF fill, so an 8-byte KSN for DES gets two 0xFF
                // bytes in front.
                int metaDataLen = 10;
                if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                    metaDataLen = 12;
                }
                byte[] metaData = new byte[metaDataLen];
                if (ksn.length >= metaDataLen) {
                    System.arraycopy(ksn, 0, metaData, 0, metaDataLen);
                } else {
                    Arrays.fill(metaData, (byte) 0xFF);
                    System.arraycopy(ksn, 0, metaData, metaDataLen - ksn.length, ksn.length);
                }
                LogUtils.debug("dukptAlgorithmModeEnum:{}", dukptAlgorithmModeEnum);
                if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                    if(dukptAESGenerateKeyTypeEnum == null){
                        LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                        return -1;
                    }
                    // On that model, the model-specific helper gets the raw KSN and returns early.
                    // The other AES path also gets the raw KSN, not metaData.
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
                    // Group flag 0 for indexes below 10 and 1 above. Only the first preKeyLen
                    // bytes are sent, with their length as one byte.
                    ret = Ddi.ddi_dukpt_inject((byte) (isStandardMode ? 0 : 1), (byte) mIndex, (DukptKeyTypeEnum.BDK.equals(keyTypeEnum) ? 2 : 1),
                            Arrays.copyOfRange(preKey, 0, preKeyLen), (byte) preKeyLen,
                            metaData, (byte) metaData.length);
                    Ddi.ddi_dukpt_close();
                }
                LogUtils.debug("dukpt key inject return:{}", ret);
                if (ret == 0) {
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

    /**
     * Injects a DUKPT key that arrives encrypted under another key, through pinpad command 0x0F,
     * sub 0x01. The key must be 16 or 24 bytes, the index 0 to 19, and the new interface is
     * required. The 4-byte mode word carries the algorithm in byte 3: AES 4, SM4 3, anything else
     * 0.
     */
    @Override
    public int dukptCipherKeyInject(int dukptKeyIdx, int decKeyIdx, WorkKeyTypeEnum wkte, DukptKeyTypeEnum dkte, CalcModeEnum cme, byte[] key, byte[] ksn) {
        if (dukptKeyIdx >= 0 && dkte != null && decKeyIdx >= 0 && key != null && ksn != null && cme != null) {
            try {
                LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptKeyIdx, decKeyIdx, dkte, key.length);
                LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", wkte, cme, ByteUtils.byteArray2HexString(ksn));
                // Key length is checked before the interface, so a bad length gives -2 even on the
                // old interface.
                if (key.length != 16 && key.length != 24) {
                    LogUtils.debug("Key length error");
                    return -2;
                }
                if (!mIsSupportNewInterface) {
                    return -1;
                }
                if (dukptKeyIdx > 19) {
                    return -7002;
                }
                byte[] modeByte = new byte[4];
                Arrays.fill(modeByte, (byte) 0);
                if (mAlgMode == AlgorithmModeEnum.AES) {
                    modeByte[3] = 0x04;
                } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                    modeByte[3] = 0x03;
                } else {
                    modeByte[3] = 0x00;
                }
                // Byte 0 of the mode word: 0 for ECB encrypt, 0x80 for ECB decrypt, 0x40 for CBC
                // encrypt and 0xC0 for CBC decrypt.
                if (mCipherMode == CipherModeEnum.ECB) {
                    //ECB
                    if (cme == CalcModeEnum.DECRYPT) {
                        modeByte[0] = (byte) 0x80;
                    }
                } else if (mCipherMode == CipherModeEnum.CBC) {
                    //CBC
                    if (cme == CalcModeEnum.ENCRYPT) {
                        modeByte[0] = (byte) 0x40;
                    } else {
                        modeByte[0] = (byte) 0xC0;
                    }
                } else {
                    LogUtils.debug("CipherModeEnum " + cme + " is not support");
                    return -7999;
                }
                // With a work-key type, byte 2 becomes 0x01, and decKeyIdx is replaced by that
                // type's slot from the master key's record. For example, the PIN key of master 5
                // gives 21. Without a type, decKeyIdx is sent as given.
                if (wkte != null) {
                    // 解密数据密钥
                    modeByte[2] = 0x01;
                    // 抓数据库密钥 主密钥index 进行逆降级
                    DBUtils dbUtils = new DBUtils();
                    KeyBean keyBean = dbUtils.queryBymKeyIndex(decKeyIdx);
                    dbUtils.close();
                    if (keyBean == null) {
                        return -7001;
                    } else {
                        if (wkte == WorkKeyTypeEnum.MACKEY) {
                            decKeyIdx = keyBean.getTakRealIndex();
                        } else if (wkte == WorkKeyTypeEnum.TDKEY) {
                            decKeyIdx = keyBean.getTdkRealIndex();
                        } else if (wkte == WorkKeyTypeEnum.PINKEY) {
                            decKeyIdx = keyBean.getTpkRealIndex();
                        } else {
                            decKeyIdx = keyBean.getTekRealIndex();
                        }
                    }
                    LogUtils.debug("realIdx {}", decKeyIdx);
                }
                // The index is turned into bytes with ByteUtils.intToBytes2, and its byte count
                // becomes the length of the index field below.
                byte[] decKeyIdxBs = ByteUtils.intToBytes2(decKeyIdx);
                // ECB, or a missing IV, replaces mIv with a zero array of block size: 16 bytes for
                // AES and SM4, 8 otherwise. The replacement is the IV for later CBC calls.
                if (mIv == null || mCipherMode == CipherModeEnum.ECB) {
                    if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                        mIv = new byte[16];
                    } else {
                        mIv = new byte[8];
                    }
                } else {
                    LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(mIv), mIv.length);
                    if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                        if (mIv.length != 16) {
                            return -2;
                        }
                    } else if (mAlgMode == AlgorithmModeEnum.DES) {
                        if (mIv.length != 8) {
                            return -2;
                        }
                    }
                }

                int tempKeyIdx;
                int tempGroupIdx;
                // Same group split as the other DUKPT methods: 14 gives group 1, key 4.
                if (dukptKeyIdx < 10) {
                    tempGroupIdx = 0x00;
                    tempKeyIdx = dukptKeyIdx;
                } else {
                    tempGroupIdx = 0x01;
                    tempKeyIdx = dukptKeyIdx - 10;
                }

                int dataLen = 0;

                // The KSN is normalised to 10 bytes as in dukptKeyInject: cut when longer,
                // right-aligned after 0xFF fill when shorter.
                byte[] tempKsn = new byte[10];
                if (ksn.length >= 10) {
                    System.arraycopy(ksn, 0, tempKsn, 0, tempKsn.length);
                } else {
                    Arrays.fill(tempKsn, (byte) 0xFF);
                    System.arraycopy(ksn, 0, tempKsn, tempKsn.length - ksn.length, ksn.length);
                }
                //keyType || groupIdx || keyIdx || kekLen || kek || ksnLen || ksn
                byte[] tempData = new byte[1 + 1 + 1 + 1 + key.length + 1 + 10];

                // Key type 0x00 for BDK and 0x01 otherwise, unlike the 2 and 1 used by
                // dukptKeyInject.
                tempData[dataLen++] = (dkte == DukptKeyTypeEnum.BDK ? (byte) 0x00 : (byte) 0x01);
                tempData[dataLen++] = (byte) tempGroupIdx;
                tempData[dataLen++] = (byte) tempKeyIdx;
                // A 16-byte key gives a data field of 31 bytes, a 24-byte key 39.
                tempData[dataLen++] = (byte) key.length;

                System.arraycopy(key, 0, tempData, dataLen, key.length);
                dataLen += key.length;

                tempData[dataLen++] = (byte) 10;
                System.arraycopy(tempKsn, 0, tempData, dataLen, tempKsn.length);
                dataLen += tempKsn.length;
                int[] devhandle = new int[10];
                int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                if (ret != 0) {
                    LogUtils.debug("pinpad open device fail");
                    return -7999;
                }
                // Two leading bytes, then four fields, each a tag byte, a two-byte length and the
                // value: tag 1 mode, 2 index, 3 IV, 4 data.
                byte[] cmd = new byte[512];
                int cmdLen = 0;
                cmd[cmdLen++] = 0x01;
                cmd[cmdLen++] = 0x00;

                {//mode tag data
                    // The 0x04 after the leading 0x01 0x00 completes the mode field's header (tag
                    // 1, length 4), so the four mode bytes follow directly.
                    cmd[cmdLen++] = 0x04;
                    System.arraycopy(modeByte, 0, cmd, cmdLen, modeByte.length);
                    cmdLen += modeByte.length;
                }

                {//index
                    cmd[cmdLen++] = (byte) 0x02;
                    cmd[cmdLen++] = 0x00;
                    cmd[cmdLen++] = (byte) decKeyIdxBs.length;
                    System.arraycopy(decKeyIdxBs, 0, cmd, cmdLen, decKeyIdxBs.length);
                    cmdLen += decKeyIdxBs.length;
                }

                {//iv
                    cmd[cmdLen++] = (byte) 0x03;
                    cmd[cmdLen++] = 0x00;
                    cmd[cmdLen++] = (byte) mIv.length;
                    System.arraycopy(mIv, 0, cmd, cmdLen, mIv.length);
                    cmdLen += mIv.length;
                }

                {//data
                    cmd[cmdLen++] = (byte) 0x04;
                    cmd[cmdLen++] = 0x00;
                    // Only the low length byte is written, after a 0x00 high byte, so the data
                    // field must stay under 256 bytes.
                    cmd[cmdLen++] = (byte) dataLen;
                    System.arraycopy(tempData, 0, cmd, cmdLen, dataLen);
                    cmdLen += dataLen;
                }

                LogUtils.debug("DataLen:{}", cmdLen);
                byte[] outData = new byte[128];
                int[] pInLen = new int[1];
                ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 0x0F, 0x01, cmdLen, cmd, pInLen, outData);

                LogUtils.debug("deal cmd ret:{}", ret);

                // Closed before the result is checked, so the handle is released on both outcomes.
                Ddi.ddi_pinpad_closedevice(0, devhandle);

                if (ret == 0) {
                    return 0;
                } else {
                    return -1;
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -2;
        }

    }

    /**
     * Advances the KSN counter by one on the new interface for indexes 0 to 19. AES goes to the
     * helper for the model. DES calls ddi_dukpt_add_ksncnt with the split group and key index.
     * Invalid input and errors are silently ignored.
     */
    @Override
    public void dukptKsnIncrease(int dukptKeyIdx) {
        try {
            if (dukptKeyIdx < 0) {
                return;
            }
            if (!mIsSupportNewInterface) {
                return;
            }

            if (dukptKeyIdx > 19) {
                return;
            }

            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()) {
                    N5SDukptUtils.dukptKsnIncrease(dukptKeyIdx);
                } else {
                    DukptUtils.dukptKsnIncrease(dukptKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
                return;
            }

            int keyIdx;
            int groupIdx;
            if (dukptKeyIdx < 10) {
                keyIdx =  dukptKeyIdx;
                groupIdx = 0x00;
            } else {
                keyIdx = dukptKeyIdx - 10;
                groupIdx = 0x01;
            }
            Ddi.ddi_dukpt_open();
            Ddi.ddi_dukpt_add_ksncnt(groupIdx, keyIdx, (byte) 1);
            Ddi.ddi_dukpt_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current KSN, cut to the length the device reports, from a 24-byte buffer; AES
     * goes to the model's helper. Null for a bad index, the old interface or a device error.
     */
    @Override
    public byte[] dukptCurrentKsn(int dukptKeyIdx) {
        try {
            LogUtils.debug("dukptCurrentKsn mKeyIdx:{}", dukptKeyIdx);
            if (dukptKeyIdx < 0) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }

            if (dukptKeyIdx > 19) {
                return null;
            }

            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()) {
                    return N5SDukptUtils.dukptCurrentKsn(dukptKeyIdx);
                } else {
                    return DukptUtils.dukptCurrentKsn(dukptKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
            }

            int keyIdx;
            int groupIdx;
            if (dukptKeyIdx < 10) {
                keyIdx =  dukptKeyIdx;
                groupIdx = 0x00;
            } else {
                keyIdx = dukptKeyIdx - 10;
                groupIdx = 0x01;
            }
            byte[] outData = new byte[24];
            int[] ksnLen = new int[1];
            Ddi.ddi_dukpt_open();
            LogUtils.debug("dukptCurrentKsn groupIdx:{} keyIdx:{}", groupIdx, keyIdx);
            int ret = Ddi.ddi_dukpt_getksn(groupIdx, keyIdx, ksnLen, outData);

            LogUtils.debug("dukptCurrentKsn result:{} ksnLen:{}", ret, ksnLen[0]);
            Ddi.ddi_dukpt_close();

            if (ret == 0) {
                byte[] ksnData = new byte[ksnLen[0]];
                System.arraycopy(outData, 0, ksnData, 0, ksnData.length);
                LogUtils.debug("dukptCurrentKsn ksn:{}", ByteUtils.byteArray2HexString(ksnData));
                return ksnData;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * ECB without IV; delegates to the full overload.
     */
    @Override
    public byte[] dukptEncrypt(int dukptKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        return dukptEncrypt(dukptKeyIdx, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    /**
     * DUKPT data encryption for indexes 0 to 19 on the new interface. AES needs the key type and
     * goes to the model's helper. DES zero-pads the data to 8-byte blocks, so 10 bytes become 16,
     * and returns the padded-length ciphertext.
     */
    @Override
    public byte[] dukptEncrypt(int dukptKeyIdx, DukptKeyModeEnum dkme, byte[] data, int dataLen, DesAlgorithmModeEnum dame, byte[] iv) {
        try {
            if (dukptKeyIdx < 0 || dukptKeyIdx > 19) {
                return null;
            }
            if (data == null || data.length == 0 || data.length < dataLen) {
                return null;
            }
            if (dkme == null || dame == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }

            LogUtils.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithmModeEnum, dukptAESGenerateKeyTypeEnum);
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return null;
                }
                if (isN5SModel()) {
                    return N5SDukptUtils.dukptEncrypt(dukptKeyIdx, dkme, data, dataLen, dame, iv, dukptAESGenerateKeyTypeEnum);
                } else {
                    return DukptUtils.dukptEncrypt(dukptKeyIdx, dkme, data, dataLen, dame, iv, dukptAESGenerateKeyTypeEnum);
                }
            }
            int keyIdx;
            int groupIdx;
            if (dukptKeyIdx < 10) {
                keyIdx = dukptKeyIdx;
                groupIdx = 0x00;
            } else {
                keyIdx = dukptKeyIdx - 10;
                groupIdx = 0x01;
            }

            byte[] encData = new byte[(dataLen + 7) / 8 * 8];

            byte[] desData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, desData, 0, dataLen);
            Ddi.ddi_dukpt_open();
            // Mode 0 for ECB or 1 otherwise, with iv as given. Key variant 0 for REQUEST or 1
            // otherwise.
            int ret = Ddi.ddi_dukpt_encrypt(groupIdx, keyIdx, (DesAlgorithmModeEnum.ECB.equals(dame) ? (byte) 0 : (byte) 1), iv, (DukptKeyModeEnum.REQUEST.equals(dkme) ? 0 : 1), desData, desData.length, encData);
            LogUtils.debug("ddi_dukpt_encrypt result:{}", ret);
            Ddi.ddi_dukpt_close();
            if (ret == 0) {
                return encData;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 手持机内库主账号加解密服务
     */
    @Override
    public byte[] accountEncrypt(int keyIdx, DukptKeyModeEnum dkme, byte[] data, int dataLen, DesAlgorithmModeEnum dame, byte[] iv) {
        // Account-number encryption through ddi_innerkey_account_encrypt, on the new interface for
        // indexes 0 to 19. It is bracketed by the DUKPT open and close calls. decMode is 0 for
        // REQUEST or 0x10 otherwise, plus bit 0 for non-ECB, so RESPONSE with CBC gives 0x11.
        try {
            if (keyIdx < 0 || keyIdx > 19) {
                return null;
            }
            if (data == null || data.length == 0 || data.length < dataLen) {
                return null;
            }
            if (dkme == null || dame == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }

            int decMode = DukptKeyModeEnum.REQUEST.equals(dkme) ? 0 : 0x10;
            if (!DesAlgorithmModeEnum.ECB.equals(dame)) {
                decMode |= 0x0001;
            }
            int groupIdx;
            int dukptIdx;
            if (keyIdx < 10) {
                groupIdx = 0x00;
                dukptIdx = keyIdx;
            } else {
                groupIdx = 0x01;
                dukptIdx = keyIdx - 10;
            }
            // The input is zero-padded to 8-byte blocks, but the output buffer has only dataLen
            // bytes; the result has that length.
            byte[] outData = new byte[dataLen];
            // input padded to a multiple of 8 bytes
            byte[] inData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, inData, 0, dataLen);
            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_innerkey_account_encrypt(decMode, groupIdx, dukptIdx, inData, inData.length, iv, outData);
            Ddi.ddi_dukpt_close();
            if (ret == 0) {
                return outData;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * EPS-style online PIN entry with a 6-byte transaction ISN. The external pad returns an 8-byte
     * PIN value, which is encrypted here with the local PIN key. Internally, entry goes through
     * inputPin and a pinpad command produces the block.
     */
    @Override
    public int inputOnlinePinEps(final int[] pinLen, int mode, byte[] transactionISN, final int mKeyIdx, final OnPinPadInputListener listener) {
        try {
            // The ISN must be exactly 6 bytes, and mode, index, lengths and listener must be
            // valid, or -2 is returned after teardown.
            if (transactionISN == null || transactionISN.length != 6 || pinLen == null || pinLen.length == 0 || mode < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // 外接PinPad 调用的是中间库的pinpad
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));
                // The pad receives the first and last lengths as minimum and maximum, so pinLen
                // should be sorted.
                return mExternalPinPad.inputOnlinePinEps(pinLen[0], pinLen[pinLen.length - 1], mode, transactionISN, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] pin) {
                        // Only an 8-byte success is post-processed. Any other outcome passes the
                        // pad's code with 8 zero bytes.
                        if (retCode == 0 && pin != null && pin.length == 8) {
                            mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;

                            // 逆降级 用pinkey加密一遍  EPS指令得到的PIN明文
                            byte[] pb = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, pin, pin.length, CalcModeEnum.ENCRYPT);

                            // The type is switched to INTERNAL only for the call above, so
                            // desByWKey uses the device with this terminal's PIN key rather than
                            // sending the value back to the pad.
                            mPinPadTypeEnum = PinPadTypeEnum.EXTERNAL;
                            LogUtils.debug("pb:{}", ByteUtils.byteArray2HexString(pb));
                            if (pb != null) {
                                listener.onInputResult(0, pb);
                            } else {
                                listener.onInputResult(-1, new byte[8]);
                            }
                        } else {
                            listener.onInputResult(retCode, new byte[8]);
                        }
                    }

                    @Override
                    public void onSendKey(byte keyCode) {

                    }
                });
            } else {
                // mode is passed to inputPin as its timeout argument.
                return inputPin(pinLen, mode, new OnInputPinListener() {
                    @Override
                    public void onInputResult(int retCode) {
                        LogUtils.debug("onInputResult retCode:{}", retCode);
                        if (retCode == 0) {
                            int tpkRealIndex = 0;
                            DBUtils dbUtils = new DBUtils();
                            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                            dbUtils.close();

                            // A master key without a record is refused unless the algorithm is
                            // DUKPT, which then uses slot 0.
                            if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                                LogUtils.error("没有tpk密钥");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            if (keyBean != null) {
                                tpkRealIndex = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkRealIndex);
                            }
                            // The command path below needs the new interface; without it device
                            // input is cancelled and -7999 reported.
                            if (!mIsSupportNewInterface) {
                                LogUtils.error("should support new API");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            int[] devhandle = new int[10];
                            int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
                            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                            if (ret != 0) {
                                LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            byte[] cmd = new byte[512];
                            int cmdLen = 0;
                            // Command 0x0B fields, each a tag, a two-byte length and a value: tag
                            // 1 value 0x01, tag 2 the PIN-key slot, tag 3 the CBC flag (with tag 4
                            // and the IV added for CBC), and tag 5 the 6-byte ISN.
                            cmd[cmdLen++] = 0x01;
                            cmd[cmdLen++] = 0x00;
                            {//calc mode
                                cmd[cmdLen++] = 0x01;
                                cmd[cmdLen++] = (byte) 0x01;
                            }

                            {//kek index
                                cmd[cmdLen++] = 0x02;
                                cmd[cmdLen++] = 0x00;
                                cmd[cmdLen++] = 0x02;
                                cmd[cmdLen++] = 0x00;
                                // The slot is sent as two bytes, a 0x00 high byte and its low
                                // byte.
                                cmd[cmdLen++] = (byte) tpkRealIndex;
                            }

                            {//iv
                                cmd[cmdLen++] = 0x03;
                                cmd[cmdLen++] = 0x00;
                                cmd[cmdLen++] = 0x01;
                                cmd[cmdLen++] = (mCipherMode == CipherModeEnum.CBC ? (byte) 0x01 : 0x00);

                                // The IV field is added only for CBC with a non-empty IV. Its
                                // length comes from short2ByteArrayHigh.
                                if (mCipherMode == CipherModeEnum.CBC) {
                                    if (mIv != null && mIv.length != 0) {
                                        cmd[cmdLen++] = 0x04;
                                        byte[] ivLenBs = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                                        cmd[cmdLen++] = ivLenBs[0];
                                        cmd[cmdLen++] = ivLenBs[1];
                                        System.arraycopy(mIv, 0, cmd, cmdLen, mIv.length);
                                        cmdLen += mIv.length;
                                    }
                                }
                            }

                            {//KSN
                                cmd[cmdLen++] = 0x05;
                                cmd[cmdLen++] = 0x00;
                                cmd[cmdLen++] = 0x06;
                                System.arraycopy(transactionISN, 0, cmd, cmdLen, 6);
                                cmdLen += 6;
                            }
                            LogUtils.debug("kekLen:{} data:{}", cmdLen, ByteUtils.byteArray2HexString(cmd));
                            byte[] outData = new byte[128];
                            int[] length = new int[1];
                            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 0x0B, 0x01, cmdLen, cmd, length, outData);

                            // On failure the device is closed and input cancelled before -7999 is
                            // reported.
                            if (ret != 0) {
                                Ddi.ddi_pinpad_closedevice(0, devhandle);
                                LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            ret = Ddi.ddi_pinpad_closedevice(0, devhandle);
                            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(outData));
                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

                            LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                            byte[] pinBlock = new byte[8];
                            // The reply's first 3 bytes are skipped; the next 8 are the PIN block.
                            System.arraycopy(outData, 3, pinBlock, 0, 8);
                            listener.onInputResult(0, pinBlock);
                        } else {
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(retCode, new byte[8]);
                        }
                    }

                    @Override
                    public void onSendKey(byte keyCode) {
                        listener.onSendKey(keyCode);
                    }
                });
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * True only when an external pad object exists and its device-info query returns 0.
     */
    @Override
    public boolean isExistExtPinPad() {
        if (null == mExternalPinPad) {
            return false;
        }
        return mExternalPinPad.extPinPadGetDeviceInfo() == 0;
    }

    /**
     * Passes the arguments to the external pad unchanged; the pad must already exist.
     */
    @Override
    public int externalPinPadDisp(int resId, int row, boolean isRefreshScreen, byte[] desc) {
        return mExternalPinPad.pinPadDisp(resId, row,isRefreshScreen,desc);
    }

    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }

    /**
     * Checks content and listener, then hands the request to the external pad and returns its
     * code.
     */
    @Override
    public int elecSignature(String content, int type, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        if (content == null || listener == null) {
            return -2;
        }
        return mExternalPinPad.signature(content,type, listener);
    }


    /**
     * First step of a split EPS flow. After a successful entry the pinpad device is opened, and
     * its handle array, not a block, is reported with code 0. The caller then uses EpsCalPinBlock
     * and must finish with EpsClosePinpad. Failures report a 10-int zero array.
     */
    @Override
    public int EpsInputOnlinePin(final int[] pinLen, final int timeout, final int mKeyIdx,
                                 final OnEpsPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        DBUtils dbUtils = new DBUtils();
                        KeyBean tpkKeyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        // DUKPT may continue without a record. Any other algorithm without a
                        // record cancels input and reports -7999.
                        if (tpkKeyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("\u6ca1\u6709tpk\u5bc6\u94a5");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        } else {
                            if (tpkKeyBean != null) {
                                LogUtils.debug("tpkIdx {}", tpkKeyBean.getTpkRealIndex());
                            }

                            if (!mIsSupportNewInterface) {
                                LogUtils.error("should support new API");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new int[10]);
                                return;
                            }

                            int[] devHandle = new int[10];
                            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
                            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                            if (ret != 0) {
                                LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                                listener.onInputResult(-7999, new int[10]);
                                return;
                            }

                            // The device stays open after this callback; EpsClosePinpad closes it
                            // and cancels input.
                            listener.onInputResult(0, devHandle);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new int[10]);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends the same command as inputOnlinePinEps over a handle from EpsInputOnlinePin. The fields
     * are tag 1 value 0x01, the PIN-key slot of keyIndex, the CBC flag and IV, and the first 6
     * bytes of data. Returns reply bytes 3 to 10, or null. The handle is not closed here.
     */
    @Override
    public byte[] EpsCalPinBlock(int keyIndex, int[] devHandle, byte[] data) {

        if (devHandle == null) {
            return null;
        }

        DBUtils dbUtils = new DBUtils();
        KeyBean tpkKeyBean = dbUtils.queryBymKeyIndex(keyIndex);

        dbUtils.close();

        // A missing record cancels device PIN input and returns null, with the handle left open.
        if (tpkKeyBean == null) {
            LogUtils.error("\u6ca1\u6709tpk\u5bc6\u94a5");
            Ddi.ddi_pin_input_cancel();
            return null;
        }

        int tpkIdx = 0;
        if (tpkKeyBean != null) {
            tpkIdx = tpkKeyBean.getTpkRealIndex();
            LogUtils.debug("tpkIdx {}", tpkKeyBean.getTpkRealIndex());
        }


        int tmpIdx = 0;
        byte[] dataCtrl = new byte[512];
        dataCtrl[tmpIdx++] = (int) 0x01;
        dataCtrl[tmpIdx++] = (int) 0x00;
        dataCtrl[tmpIdx++] = (int) 0x01;
        dataCtrl[tmpIdx++] = (int) 0x01;

        dataCtrl[tmpIdx++] = (int) 0x02;
        dataCtrl[tmpIdx++] = (int) 0x00;
        dataCtrl[tmpIdx++] = (int) 0x02;
        dataCtrl[tmpIdx++] = (int) 0x00;

        dataCtrl[tmpIdx++] = (byte) (tpkIdx);
        dataCtrl[tmpIdx++] = (int) 0x03;
        dataCtrl[tmpIdx++] = (int) 0x00;
        dataCtrl[tmpIdx++] = (int) 0x01;
        // CBC flag 1 or 0. The IV follows under tag 4 only for CBC with a non-empty IV.
        dataCtrl[tmpIdx++] = (byte) ((mCipherMode == CipherModeEnum.CBC) ? 1 : 0);

        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
            dataCtrl[tmpIdx++] = (int) 0x04;
            byte[] temp = ByteUtils.short2ByteArrayHigh((short) mIv.length);
            dataCtrl[tmpIdx++] = temp[0];
            dataCtrl[tmpIdx++] = temp[1];
            System.arraycopy(mIv, 0, dataCtrl, tmpIdx, mIv.length);
            tmpIdx += mIv.length;
        }
        // the data field always carries 6 bytes
        dataCtrl[tmpIdx++] = (int) 0x05;
        dataCtrl[tmpIdx++] = (int) 0x00;
        dataCtrl[tmpIdx++] = (int) 0x06;
        System.arraycopy(data, 0, dataCtrl, tmpIdx, 6);
        tmpIdx += 6;

        LogUtils.debug("kekLen:{} data:{}", tmpIdx, ByteUtils.byteArray2HexString(dataCtrl));

        byte[] out = new byte[128];
        int[] outLen = new int[1];

        // On failure device input is cancelled and null is returned; the handle stays open for
        // EpsClosePinpad.
        int ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x0b, 0x01, tmpIdx, dataCtrl, outLen, out);

        if (ret != 0) {
            LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
            return null;
        }

        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(out));
        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
        byte[] pinBlock = new byte[8];
        System.arraycopy(out, 3, pinBlock, 0, 8);

        return pinBlock;
    }

    /**
     * Closes the handle from EpsInputOnlinePin and cancels device PIN input. Both results are only
     * logged, and any non-null handle gives 0.
     */
    @Override
    public int EpsClosePinpad(int[] devHandle) {
        if (devHandle == null) {
            return -1;
        }

        LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devHandle));
        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

        return 0;
    }


    /**
     * Key-component entry engine built like inputPin, but without the limit of 12 keys, so lengths
     * such as 16, 32 or 48 are accepted, and without hover reports. Lengths are sorted in place.
     * Confirm is accepted only at an allowed length. Each terminal event tears down before the
     * listener is called.
     */
    private int inputKeyComponentSecure(final int[] pinLen, final int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);

            Arrays.sort(pinLen);

            // A null listener gives -2 after teardown. A running entry gives -1 without teardown,
            // so it is not disturbed.
            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            } else if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;
            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();
            TimerTask task;

            // Virtual pads without a layout use PinControl events, as in inputPin.
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {


                task = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1024];

                    @Override
                    public void run() {

                        if ((rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf)) > 0) {
                            switch (evt_id[0]) {
                                case 4:
                                case 5:
                                    beep();

                                    // event 4 adds a masked digit, event 5 clears
                                    if (evt_id[0] == 4) {
                                        mBuffer.write((byte) 0x2A);
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        listener.onSendKey((byte) 0x2A);
                                    } else {
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                            mBuffer.backspace();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                                mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                            }
                                            listener.onSendKey((byte) 0x08);
                                        } else {
                                            mBuffer.reset();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                                mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                            }
                                            listener.onSendKey((byte) 0xfe);
                                        }
                                    }
                                    break;
                                case 2:
                                case 3:

                                    beep();
                                    if (pinLen == null) {
                                        mPinControl.exit_check();
                                        mPinControl.hide_surface();
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(mBuffer.toByteArray().length <= 0 ? -7003 : 0);
                                        return;
                                    } else {
                                        // The buffer length must match one allowed length exactly;
                                        // each confirm that does not match is ignored.
                                        for (int aPinLen : pinLen) {
                                            if (aPinLen == mBuffer.toByteArray().length) {
                                                mPinControl.exit_check();
                                                mPinControl.hide_surface();
                                                LogUtils.debug("上报确认按键");
                                                doOnFinishGetPinPress();
                                                listener.onInputResult(mBuffer.toByteArray().length <= 0 ? -7003 : 0);
                                                return;
                                            }

                                        }
                                    }
                                    // length not accepted, keep waiting for input

                                    break;
                                case 1:

                                    beep();
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7004);
                                    break;
                                case 6:

                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7009);
                                    break;
                                default:
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7999);
                                    break;
                            }
                        }
                    }
                };


            } else {

                task = new TimerTask() {
                    int ret;
                    byte[] keyCode = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0x00);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        // Device results are handled as in inputPin, except that -100 is not
                        // listed and so ends the entry with -7999.
                        switch (ret) {
                            case 0:
                                beep();

                                // confirm key pressed  Enter 0x0D
                                if (keyCode[0] == 0x0D) {
                                    // Enter at any other length is ignored and entry continues.
                                    for (int aPinLen : pinLen) {
                                        if (aPinLen == mBuffer.toByteArray().length) {
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length <= 0 ? -7003 : 0);
                                            return;
                                        }
                                    }
                                    //cancel 0x18
                                } else if (keyCode[0] == 0x18) {
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7004);
                                    return;
                                } else if (keyCode[0] == (byte) 0xFE) {//clear 0xFE
                                    // BACKSPACE drops one key and echoes 0x08; CLEAR empties the
                                    // buffer and echoes 0xFE.
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        listener.onSendKey((byte) 0x08);
                                    } else {
                                        mBuffer.reset();
                                        listener.onSendKey((byte) 0xFE);
                                    }
                                    return;
                                } else {
                                    mBuffer.write(keyCode[0]);
                                    listener.onSendKey(keyCode[0]);
                                }
                                break;
                            case 1:
                            case -2:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                break;
                            case -3:
                                break;
                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                break;
                            default:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                break;
                        }
                    }
                };

            }

            // The first poll runs at once, then every 200 ms.
            mTimer.schedule(task, 0, 200);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }

            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Sends the same 60-int grid as setPinpadLayout, 1, 2, 3, cancel, 4, 5, 6, clear, 7, 8, 9,
     * empty, 10, empty, confirm, through SecureKeyEntryUtil with type 2. On success it returns 10
     * bytes from getPinpadLayoutRandom and sets the layout flag. External pads and a null entity
     * give null.
     */
    @Override
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity layoutEntity) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            if (layoutEntity == null) {
                return null;
            }

            int ret = SecureKeyEntryUtil.setPinpadLayout(2,
                    new int[]{layoutEntity.getKey1().left, layoutEntity.getKey1().top, layoutEntity.getKey1().right, layoutEntity.getKey1().bottom,
                            layoutEntity.getKey2().left, layoutEntity.getKey2().top, layoutEntity.getKey2().right, layoutEntity.getKey2().bottom,
                            layoutEntity.getKey3().left, layoutEntity.getKey3().top, layoutEntity.getKey3().right, layoutEntity.getKey3().bottom,
                            layoutEntity.getKeyCancel().left, layoutEntity.getKeyCancel().top, layoutEntity.getKeyCancel().right, layoutEntity.getKeyCancel().bottom,
                            layoutEntity.getKey4().left, layoutEntity.getKey4().top, layoutEntity.getKey4().right, layoutEntity.getKey4().bottom,
                            layoutEntity.getKey5().left, layoutEntity.getKey5().top, layoutEntity.getKey5().right, layoutEntity.getKey5().bottom,
                            layoutEntity.getKey6().left, layoutEntity.getKey6().top, layoutEntity.getKey6().right, layoutEntity.getKey6().bottom,
                            layoutEntity.getKeyClear().left, layoutEntity.getKeyClear().top, layoutEntity.getKeyClear().right, layoutEntity.getKeyClear().bottom,
                            layoutEntity.getKey7().left, layoutEntity.getKey7().top, layoutEntity.getKey7().right, layoutEntity.getKey7().bottom,
                            layoutEntity.getKey8().left, layoutEntity.getKey8().top, layoutEntity.getKey8().right, layoutEntity.getKey8().bottom,
                            layoutEntity.getKey9().left, layoutEntity.getKey9().top, layoutEntity.getKey9().right, layoutEntity.getKey9().bottom,
                            -1, -1, -1, -1,
                            layoutEntity.getKey10().left, layoutEntity.getKey10().top, layoutEntity.getKey10().right, layoutEntity.getKey10().bottom,
                            -1, -1, -1, -1,
                            layoutEntity.getKeyConfirm().left, layoutEntity.getKeyConfirm().top, layoutEntity.getKeyConfirm().right, layoutEntity.getKeyConfirm().bottom
                    });


            if (ret != 0) {
                return null;
            }

            // ACCESSIBILITY goes directly to the device; FIXED and every other mode go through
            // SecureKeyEntryUtil.setRandomMode.
            try {
                if (mKeyboardMode != null) {
                    switch (mKeyboardMode) {
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        case FIXED:
                            SecureKeyEntryUtil.setRandomMode(1);
                            break;
                        default:
                            SecureKeyEntryUtil.setRandomMode(0);
                            break;
                    }
                }

            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {

                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            byte[] retBytes = new byte[10];
            ret = SecureKeyEntryUtil.getPinpadLayoutRandom(retBytes);
            if (ret != 0) {
                return null;
            }
            mIsHaveSetPinpadLayout = true;

            return retBytes;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }


        return null;

    }

    /**
     * Prepares secure key entry for master index mKeyIndex and returns SecureKeyEntryUtil's code.
     * External pads, a bad index, or a null count or length give -2. keyType and isWorkModeKeyUse
     * are passed on unchecked.
     */
    @Override
    public int initPinPadSecureKeyEntry(boolean isWorkModeKeyUse, int mKeyIndex, SecureEntryKeyTypeEnum keyType, KeyComponentNumEnum keyComponentNum, SecureKeyEntryLenEnum lenEnum) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }
        if (mKeyIndex < 0 ||
                mKeyIndex >=
                        PinPadUtils.MKEY_EXTERNAL_MAX_INDEX ||
                keyComponentNum == null ||
                lenEnum == null) {
            return -2;
        }

        int componentCount;
        // COMPONENT_3 means three components; any other value means two.
        if (keyComponentNum == KeyComponentNumEnum.COMPONENT_3) {
            componentCount = 3;
        } else {
            componentCount = 2;
        }

        // Characters per component: 16 for LEN_ENUM_DES, 48 for the 24-byte DES and AES kinds, and
        // 32 otherwise. inputSecureKeyComponent then requires exactly this count.
        if (lenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES) {
            mKeyComponentLen = 16;
        } else if (lenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES_24
                || lenEnum == SecureKeyEntryLenEnum.LEN_ENUM_AES_24) {
            mKeyComponentLen = 48;
        } else {
            mKeyComponentLen = 32;
        }

        // The index is stored for writeSecureEntryKey, which records the final key under it.
        this.mKeyIndex = mKeyIndex;

        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(isWorkModeKeyUse, mKeyIndex, keyType, componentCount);
    }

    /**
     * Forwards the entry mode; external pads and null give -2.
     */
    @Override
    public int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum skeme) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }
        if (skeme == null) {
            return -2;
        }

        return SecureKeyEntryUtil.setPinpadSecureKeyEntryMode(skeme);
    }

    /**
     * Collects an 8-key manager password through inputKeyComponentSecure. SecureKeyEntryUtil then
     * processes it for the given mode and its code is reported. A failed entry also leaves secure
     * key entry mode.
     */
    @Override
    public int inputSecureManagerPwd(int pinInputTimeOutMs, final ManagerPwdInputMode managerPwdInputMode, final OnPinpadSecureManagerPwdListener listener) {

        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }

            if (managerPwdInputMode == null ||
                    listener == null ||
                    pinInputTimeOutMs < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            return inputKeyComponentSecure(new int[]{8}, pinInputTimeOutMs, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int rt = SecureKeyEntryUtil.processManagerPassword(managerPwdInputMode);
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputPasswordResult(rt);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputPasswordResult(retCode);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }


    }

    /**
     * Collects one component of exactly mKeyComponentLen keys. A maps to 1, B to 2 and anything
     * else to 3 for processKeyComponent. Its bytes are reported with code 0, or code -1 with null.
     * A failed entry leaves secure key entry mode.
     */
    @Override
    public int inputSecureKeyComponent(int pinInputTimeOutMs,
                                       final KeyComponentInputMode keyComponentInputMode,
                                       final OnPinpadSecureKeyComponentEntryListener listener) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }

            if (keyComponentInputMode == null ||
                    listener == null ||
                    pinInputTimeOutMs < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            return inputKeyComponentSecure(new int[]{mKeyComponentLen}, pinInputTimeOutMs, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int keyComponent = 0;
                        if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A) {
                            keyComponent = 1;
                        } else if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B) {
                            keyComponent = 2;
                        } else {
                            keyComponent = 3;
                        }
                        byte[] rt = SecureKeyEntryUtil.processKeyComponent(keyComponent);
                        int code = 0;
                        if (rt == null) {
                            code = -1;
                        }
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputKeyComponentResult(code, rt);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputKeyComponentResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Finishes secure key entry with processKeyComponent(0) and returns its data. External pads
     * get null.
     */
    @Override
    public byte[] writeSecureEntryKey() {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }

        byte[] tr31Data = SecureKeyEntryUtil.processKeyComponent(0);

        if (tr31Data != null) {
            // The size argument is half the component length: 32 characters give 16, 48 give 24.
            // The record maps mKeyIndex to the slot that getRealIndex derives from it.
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

    /**
     * Passes a key block to SecureKeyEntryUtil with a 16-byte output buffer. A positive result is
     * the number of bytes to return; zero or less gives null.
     */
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

    /**
     * Injects a DUKPT key from a key block through pinpad command 19. The fields are: tag 1 group,
     * tag 2 set (0 below key 10, 1 otherwise), tag 3 the position within the set, and tag 4 the
     * block. For example, key 14 gives set 1, position 4. Returns 0, -1, -2, -7002 or -7010.
     */
    @Override
    public int dukptKeyInjectWithTR31(int group, int key, byte[] tr31EncRawKeyData) {

        int ret;

        if (tr31EncRawKeyData != null
                && tr31EncRawKeyData.length > 0
                && group >= 0
                && key >= 0) {

            // key must be below 20 and below MKEY_EXTERNAL_MAX_INDEX.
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
                // The block length goes in as a two-byte field. The 512-byte buffer holds 497
                // block bytes after the 15-byte header; a longer block makes the copy throw, which
                // gives -1.
                byte lenByte[] = ByteUtils.short2ByteArrayHigh((short) inLen);
                inputBuf[13] = lenByte[0];
                inputBuf[14] = lenByte[1];
                System.arraycopy(tr31EncRawKeyData, 0, inputBuf, 15, inLen);

                int dataLen = 15 + inLen;

                LogUtils.debug("injectIpekWithTR31 Len:{} data:{}", dataLen, ByteUtils.byteArray2HexString(Arrays.copyOf(inputBuf, dataLen)));

                // Empty output arrays are passed because this command returns no data.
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

                // The device is closed before the result is mapped to 0 or -1.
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


    /**
     * HMAC with master key keyIdx through pinpad command 21, sub 1. Fields are tag 1 key index,
     * tag 2 value 0, and tag 3 the data. The reply's first 3 bytes are skipped, so a 35-byte reply
     * gives a 32-byte result. Out-of-range input and failures give null. The interface type is not
     * checked.
     */
    @Override
    public byte[] calHmac(int keyIdx, byte[] data) {

        byte[] result = null;

        // keyIdx may equal MKEY_EXTERNAL_MAX_INDEX here, unlike the other methods, which require
        // it to be strictly below.
        if (data != null
                && data.length > 0
                && keyIdx >= 0
                && keyIdx <= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {

            try {

                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIdx);
                // Same fallback as elsewhere: a key only on the device is recorded as mapping to
                // itself.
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
                dbUtils.close();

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
                // The logical index is sent as one byte, not the record's real index.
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
                    Ddi.ddi_pinpad_closedevice(0, pinPadChannel);
                    return null;
                }

                LogUtils.debug("HAMC tmpResult {}", ByteUtils.byteArray2HexString(tmpResult));
                LogUtils.debug("HAMC len {}", outDataLen[0]);

                int len = outDataLen[0];

                // A reply of 3 bytes or fewer carries no result bytes after the header, so null is
                // returned.
                if (len <= 3) {
                    Ddi.ddi_pinpad_closedevice(0, pinPadChannel);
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


    /**
     * Writes a work key through pinpad command 21, sub 2. It uses the same slot rule as writeWKey,
     * index * 4 plus 0 to 3 by type, so master 2's data key goes to 10. The record is saved with
     * the new slot only on success. Returns 0, -1, -2, -7001, -7002 or -7008.
     */
    @Override
    public int writeAesWkey(int mKeyIndex, WorkKeyTypeEnum mWorkKeyTypeEnum, byte[] mValue, int mValueLen) {

        try {
            int result = -1;
            // Checks run in order: null, empty or negative index gives -2, then a bad length
            // -7008, then the index range -7002.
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

                // The inner-key device stays open around the pinpad command and is closed after
                // the else branch.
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

                    // Fields, each a tag, a two-byte length and a value: tag 1 master real index,
                    // tag 2 zero, tag 5 CBC flag, tag 6 work-key slot, tag 7 key type 0, tag 8 key
                    // value, tag 9 an 8-byte IV for CBC, and tag 10 a 16-byte check value of
                    // zeros.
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

                    // For a 16-byte key, the header and value end at 39. The CBC IV adds 11 bytes
                    // and the check value 19.
                    inLen = 23 + keyLen;

                    // A missing IV, or one shorter than 8 bytes, is replaced by 8 zero bytes, and
                    // that replacement stays in mIv.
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
                        Ddi.ddi_pinpad_closedevice(0, pinPadChannel);
                    } else {
                        // The record is written only after the command succeeds; a failure leaves
                        // the previous slot fields unchanged in the database.
                        dbUtils.addKey(keyBean);
                        dbUtils.close();
                        result = 0;

                        int closePadCipherRet = Ddi.ddi_pinpad_closedevice(0, pinPadChannel);
                        LogUtils.debug("ddi_pinpad_closedevice ret:{}", closePadCipherRet);
                    }
                }
                Ddi.ddi_innerkey_close();
            }

            return result;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }


    /**
     * Sends a public key to pinpad command 30, sub 1, as tag 1 with a two-byte length, and parses
     * the TLV reply. It returns the strings under tags 2 and 3 joined by 0x1C, or null for empty
     * input or a device failure.
     */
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
            // Three header bytes plus the key; a 256-byte key gives 259.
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

                // Only outLen bytes of the 512-byte reply buffer are parsed.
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

    /**
     * Injects a key through pinpad command 30, sub 2. group is split at 10, as elsewhere, and
     * retCode is reused to carry the set flag into tag 0x10. Returns 0, -1, -2 or -7999.
     */
    @Override
    public int usInjectCipherKey(int group, DukptKeyTypeEnum keyTypeEnum, DukptAESGenerateKeyTypeEnum aesGenKeyEnum, byte[] keyData, byte[] newKsn) {

        int retCode = -1;
        int[] pinPadChannel = new int[10];

        if (group > 19 || keyTypeEnum == null || aesGenKeyEnum == null || keyData == null || newKsn == null) {
            LogUtils.error("Parameters error");
            retCode = -2;
            return retCode;
        }

        // For example, 12 gives set 1 and position 2.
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

        // The buffer has 64 bytes plus the KSN. The header takes 22 bytes, which leaves room for
        // key data of up to 42 bytes.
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

        // Tag 0x13 is 1 for IPEK and 2 for any other key type.
        if (keyTypeEnum == DukptKeyTypeEnum.IPEK) {
            inputBuffer[15] = (byte) 0x01;
        } else {
            inputBuffer[15] = (byte) 0x02;
        }

        inputBuffer[16] = (byte) 0x14;
        inputBuffer[17] = (byte) 0x00;
        // Key data has a one-byte length after 0x00. The new KSN under tag 0x15 uses a two-byte
        // length.
        inputBuffer[18] = (byte) keyData.length;
        System.arraycopy(keyData, 0, inputBuffer, 19, keyData.length);

        inputBuffer[19 + keyData.length] = (byte) 0x15;
        byte[] newKsnLen = ByteUtils.short2ByteArrayHigh((short) newKsn.length);
        inputBuffer[20 + keyData.length] = newKsnLen[0];
        inputBuffer[21 + keyData.length] = newKsnLen[1];
        System.arraycopy(newKsn, 0, inputBuffer, 22 + keyData.length, newKsn.length);

        int[] outLen = new int[1];
        byte[] out = new byte[128];
        // 22 header bytes plus key and KSN: a 16-byte key with a 12-byte KSN gives 50.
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


    /**
     * AES with a work key on the device; external pads get null. Data is zero-padded to a multiple
     * of 8 (basalen), so 20 bytes become 24. The whole buffer goes to one device call, with
     * mCipherMode.ordinal() as the mode byte. There is no chunking.
     */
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

            // A master key without a record gives null.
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

            // A missing IV, or one shorter than 16 bytes, is replaced by 16 zero bytes, and that
            // replacement stays in mIv.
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
                // The decrypt form takes an extra argument, 0, before the mode byte.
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

    /**
     * Starter for card-number entry. Like doOnStartGetPinPress, but with last argument 0 to
     * ddi_pin_input and no PinControl pad. It opens the key device only when a layout is set.
     */
    private void doOnStartGetInputCardNoPress(int[] maxLen, int timeout) {
        int[] tempLen = Arrays.copyOf(maxLen, maxLen.length);
        Arrays.sort(tempLen);
        int min, max;
        min = tempLen[0];
        max = tempLen[Math.max(0, tempLen.length - 1)];
        LogUtils.debug("doOnStartGetInputCardNoPress min {}", min);
        LogUtils.debug("doOnStartGetInputCardNoPress max {}", max);

        int retVal = Ddi.ddi_pin_input(min, max, timeout, 0);
        LogUtils.debug("ddi_pin_input return {}", retVal);
        try {
            LogUtils.debug("current KeyboardMode:{}", mKeyboardMode);
            if (mKeyboardMode != null) {
                switch (mKeyboardMode) {
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    case ACCESSIBILITY:
                        Ddi.ddi_pin_set_random_mode(2);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                }
            }
        } catch (NoSuchMethodError | UnsatisfiedLinkError error) {
            LogUtils.error("ddi_pin_set_random_mode error: {}", error);
        }

        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        mBuffer = new AutoIncreaseBuffer();
    }

    /**
     * 输入卡号调用接口
     */
    private int inputCardNumber(final int timeout, final OnInputPinListener onInputPinListener) {
        // Polls card-number keys every 100 ms, half the PIN-entry interval. Enter is accepted only
        // when 13 to 19 keys are buffered. Cancel (24), clear (-2) and the device results -3, -2,
        // 1, -5 and others behave as in inputPin.
        try {
            LogUtils.debug("call inputCardNumber, timeout:{}", timeout);
            final int[] cardNumLen = new int[]{13, 14, 15, 16, 17, 18, 19};
            if (onInputPinListener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            // The same busy test as the other entry methods; a running entry gives -1 without
            // teardown.
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = onInputPinListener;

            doOnStartGetInputCardNoPress(cardNumLen, timeout);

            final TimerTask task = new TimerTask() {
                byte[] keyCode = new byte[2];
                int ret;

                @Override
                public void run() {
                    Arrays.fill(keyCode, (byte) 0);

                    ret = Ddi.ddi_pin_input_press(keyCode);
                    LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                    switch (ret) {
                        case 0:
                            beep();
                            //enter keys
                            if (keyCode[0] == 13) {
                                for (int len : cardNumLen) {
                                    if (len == mBuffer.toByteArray().length) {
                                        doOnFinishGetPinPress();
                                        onInputPinListener.onInputResult(mBuffer.toByteArray().length <= 0 ? -7003 : 0);
                                        return;
                                    }
                                }
                            }
                            //取消按钮
                            else if (keyCode[0] == 24) {
                                // Cancel ends the entry with -7004. The break after the if-chain
                                // ends this tick.
                                doOnFinishGetPinPress();
                                onInputPinListener.onInputResult(-7004);
                            } else if (keyCode[0] == -2) {
                                if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                    mBuffer.backspace();
                                    onInputPinListener.onSendKey((byte) 8);
                                } else {
                                    mBuffer.reset();
                                    onInputPinListener.onSendKey((byte) -2);
                                }
                            } else {
                                mBuffer.write(keyCode[0]);
                                onInputPinListener.onSendKey(keyCode[0]);
                            }
                            break;
                        case -3:
                            // 继续等待按键
                            break;
                        case -2:
                        case 1:
                            doOnFinishGetPinPress();
                            onInputPinListener.onInputResult(-7009);
                            break;
                        case -5:
                            beep();
                            doOnFinishGetPinPress();
                            onInputPinListener.onInputResult(-7004);
                            break;
                        default:
                            doOnFinishGetPinPress();
                            onInputPinListener.onInputResult(-7999);
                            break;
                    }
                }
            };

            // The timer is created after the listener and the device input are set up, so the
            // first poll sees a ready buffer.
            mTimer = new Timer();
            mTimer.schedule(task, 0, 100);

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (onInputPinListener != null) {
                onInputPinListener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Manual card-number entry. It is allowed only for local pads in P2PE mode with a
     * configuration, a non-negative timeout and a layout already set by
     * setManualInputCardNoLayout; otherwise teardown runs and -2 is returned. On success the entry
     * is read back with ddi_sys_input_card_read.
     */
    @Override
    public int inputCardNumber(int timeout, final OnPinPadCardNumberInputListener listener) {
        try {
            if ((mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) || !P2PEUtils.isP2PEMode() || P2PEUtils.getP2peConfiguration() == null ||
                    listener == null || timeout < 0 || !mIsHaveSetPinpadLayout) {
                LogUtils.debug("inputCardNumber Param_In_Invalid");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputCardNumber(timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retVal) {
                    LogUtils.debug("inputCardNumber onInputResult retCode:{}", retVal);
                    if (retVal == 0) {
                        // Starts as a manually keyed number: not in the card BIN, not ICC, with no
                        // slot.
                        CardInfoEntity cardInfoEntity = new CardInfoEntity();
                        cardInfoEntity.setInCardBin(false);
                        cardInfoEntity.setICC(false);
                        cardInfoEntity.setCardExistslot(null);
                        byte[] cardBinBuf = new byte[128];
                        byte[] cardNoBuf = new byte[128];
                        int retCode = Ddi.ddi_sys_input_card_read(cardBinBuf, cardNoBuf);
                        LogUtils.debug("inputCardNumber ddi_sys_input_card_read retCode:{}", retCode);

                        Ddi.ddi_pin_input_cancel();

                        // -40 hands off to P2PE processing. -41 returns the plain number in
                        // CARDBIN mode. Any other code, including success, reports -1.
                        if (retCode == -40) {//P2PE;
                            LogUtils.debug("inputCardNumber return P2PE");
                            if (P2PEUtils.isP2PEMode()) {
                                LogUtils.debug("inputCardNumber P2PE Process");
                                cardInfoEntity = P2PEUtils.processP2PEGetCardData(true);
                                if (cardInfoEntity != null) {
                                    listener.onInputResult(0, cardInfoEntity);
                                } else {
                                    LogUtils.debug("================P2PE process failed=================");
                                    listener.onInputResult(-1, null);
                                }
                            } else {
                                LogUtils.debug("================Do not support P2PE=================");
                                listener.onInputResult(-1, null);
                            }

                        } else if (retCode == -41) {//CARDBIN
                            LogUtils.debug("inputCardNumber in CARDBIN");
                            // The first byte of the BIN buffer is the number length, checked
                            // against the 128-byte number buffer. For example, 16 copies 16 ASCII
                            // bytes.
                            int cardNoLen = cardBinBuf[0];
                            if (cardNoLen < 0 || cardNoLen > cardNoBuf.length) {
                                LogUtils.debug("inputCardNumber cardno length invalid:{}", cardNoLen);
                                listener.onInputResult(-1, null);
                                return;
                            }
                            byte[] cardNo = new byte[cardNoLen];
                            System.arraycopy(cardNoBuf, 0, cardNo, 0, cardNo.length);
                            LogUtils.debug("inputCardNumber cardno:{}", ByteUtils.byteArray2HexString(cardNo));

                            cardInfoEntity.setCardNo(ByteUtils.asciiByteArray2String(cardNo));
                            cardInfoEntity.setInCardBin(true);

                            listener.onInputResult(0, cardInfoEntity);
                        } else {
                            listener.onInputResult(-1, null);
                        }
                    } else {
                        listener.onInputResult(retVal, null);
                    }
                }

                @Override
                public void onSendKey(byte bykey) {
                    listener.onSendKey(bykey);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }

    private boolean isN5SModel() {
        // The device-type property is read first and the product model is the fallback. A
        // case-insensitive match on one fixed model string selects the model-specific AES DUKPT
        // helper.
        String strModel = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
        LogUtils.debug("current model:{}", strModel);
        if ("N5s".equalsIgnoreCase(strModel)) {
            LogUtils.debug("======N5S======");
            return true;
        }
        return false;
    }

    /**
     * PCC - 输入在线密码
     *
     * @param pinLength     输入密码长度的数组，比如[4,5,6]表示允许用户输入4或5或6位密码
     * @param timeOut       输入pin超时时间
     * @param cardNumber    卡号
     * @param mkIndex       主密钥索引号
     * @param pinKeyIndex   PIN密钥索引号
     * @param pinAlgMode    PIN加密模式
     * @param onInputPinListener 回调。
     */
    public int PccInputOnlinePin(int[] pinLength,
                                 int timeOut,
                                 final String cardNumber,
                                 final int mkIndex,
                                 final int pinKeyIndex,
                                 final PinAlgorithmModeEnum pinAlgMode,
                                 final OnPinPadInputListener onInputPinListener) {
        // PIN entry where mkIndex and pinKeyIndex go to the device as they are, without the
        // database mapping. ISO formats 0, 3 and 4 need a card number. mkIndex is not validated.
        // The block is computed when entry ends, with the algorithm current at that moment.
        try {
            if (pinLength == null || pinLength.length == 0 || timeOut < 0 || pinKeyIndex < 0 || pinAlgMode == null || onInputPinListener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            if ((pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4)
                    && TextUtils.isEmpty(cardNumber)) {
                LogUtils.error("CardNumber need non-null");
                return -2;
            }

            OnInputPinListener listener = new OnInputPinListener() {
                @Override
                public void onInputResult(int retVal) {
                    LogUtils.debug("onInputResult retCode:{}", retVal);
                    if (retVal == 0) {

                        int ret;
                        byte[] pinblock = new byte[8];
                        // panBlock holds the card number's bytes but is not used afterwards.
                        byte[] panBlock = cardNumber.getBytes();

                        Ddi.ddi_innerkey_open();

                        // DUKPT passes the two raw indexes and the card number bytes to
                        // DukptUtils. DES, SM4 and AES use calculatePinBlock with mkIndex as key
                        // mode and pinKeyIndex as key index.
                        switch (mAlgMode) {
                            case DUKPT:
                                ret = -1;
                                if(dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                                    pinblock = new byte[16];
                                    byte[] pan = cardNumber.getBytes();
                                    if(dukptAESGenerateKeyTypeEnum != null){
                                        ret = DukptUtils.dukptCalculatePin(mkIndex, pinKeyIndex, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, pan, pinblock);
                                    } else {
                                        LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                    }
                                } else{
                                    pinblock = new byte[8];
                                    byte[] pan = cardNumber.getBytes();
                                    // As in inputOnlinePin, a missing key type becomes 2TDEA for
                                    // DES DUKPT and stays set.
                                    if(dukptAESGenerateKeyTypeEnum == null){
                                        dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                    }
                                    ret = DukptUtils.dukptCalculatePin(mkIndex, pinKeyIndex, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, pan, pinblock);
                                }
                                break;
                            // AES falls through SM4 into DES, so all three share the 16-byte
                            // sizing and the calculatePinBlock call.
                            case AES:
                                pinblock = new byte[16];
                            case SM4:
                                pinblock = new byte[16];
                            case DES:

                                if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                    pinblock = new byte[16];
                                }
                                ret = calculatePinBlock(mAlgMode, pinAlgMode, mkIndex, pinKeyIndex, cardNumber, pinblock);

                                break;
                            default:
                                ret = -1;
                                break;
                        }
                        Ddi.ddi_innerkey_close();

                        LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinblock));
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                        // 0 reports the block. -7001 and every other failure report 8 zero bytes,
                        // with -7001 or -7999.
                        switch (ret) {
                            case 0:
                                onInputPinListener.onInputResult(0, pinblock);
                                break;
                            case -7001:
                                onInputPinListener.onInputResult(-7001, new byte[8]);
                                break;
                            default:
                                onInputPinListener.onInputResult(-7999, new byte[8]);
                                break;
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        onInputPinListener.onInputResult(retVal, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte bykey) {
                    onInputPinListener.onSendKey(bykey);
                }
            };

            return inputPin(pinLength, timeOut, listener);
            
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 注入KBPK
     *
     * @param tmkIndex  密钥ID
     * @param tmkBuffer 密钥
     * @param kcv       密钥长度
     * @return 0:成功, -1:失败, -2:参数错误, -7010:设备打开失败
     */
    @Override
    public int injectKBPK(int tmkIndex, byte[] tmkBuffer, int kcv) {
        // The buffer must be 8 to 24 bytes. kcv is used as the number of key bytes to send: 8 to
        // 24 and no more than the buffer. The index must be 0 to 9. Any violation gives -2.
        if (tmkBuffer == null || tmkBuffer.length < 8 || tmkBuffer.length > 24
                || kcv > 24 || kcv < 8 || kcv > tmkBuffer.length) {
            return -2;
        }
        if (tmkIndex < 0 || tmkIndex > 9) {
            return -2;
        }

        try {
            int ret = -1;
            int handles[] = new int[10];
            int retVal = Ddi.ddi_pinpad_opendevice(0, handles);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", retVal);
            if (retVal != 0) {
                return -7010;
            }
            // Command 0x1F, sub 1. Fields, each a tag, a two-byte length and a value: tag 1 is 3
            // for AES and 1 otherwise, tag 2 is 4, tag 3 the index, and tag 4 the first kcv key
            // bytes.
            byte[] apdu_send = new byte[512];
            apdu_send[0] = (byte) 0x01;

            apdu_send[1] = (byte) 0x00;
            apdu_send[2] = (byte) 0x01;
            if (mAlgMode == AlgorithmModeEnum.AES) {
                apdu_send[3] = (byte) 0x03;
            } else {
                apdu_send[3] = (byte) 0x01;
            }


            apdu_send[4] = (byte) 0x02;
            apdu_send[5] = (byte) 0x00;
            apdu_send[6] = (byte) 0x01;
            apdu_send[7] = (byte) 0x04;

            apdu_send[8] = (byte) 0x03;
            apdu_send[9] = (byte) 0x00;
            apdu_send[10] = (byte) 0x01;
            apdu_send[11] = (byte) tmkIndex;

            apdu_send[12] = (byte) 0x04;
            apdu_send[13] = (byte) 0x00;
            apdu_send[14] = (byte) (kcv & 0xFF);
            System.arraycopy(tmkBuffer, 0, apdu_send, 15, kcv);

            LogUtils.debug("injectIpek Len:{}", 15 + kcv);
            // The reply is discarded: empty output arrays are passed.
            ret = Ddi.ddi_pinpad_deal_cmd(handles[0], 0x1f, 1, 15 + kcv, apdu_send, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            retVal = Ddi.ddi_pinpad_closedevice(0, handles);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", retVal);

            if (ret == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 导入密钥
     */
    @Override
    public int injectTr31Key(int PinPadType, int tr31KeyIndex, byte[] tr31KeyValue, byte[] kc) {

        // Imports a key block through pinpad command 0x1F, sub 2. kc must be 3 or 4 bytes; it
        // receives the check value from reply offset 3 when the reply is at least 11 bytes. DES
        // and AES keys are recorded as mapping to themselves. Returns 0, -1, -2 or -7010.
        if (tr31KeyValue == null || tr31KeyValue.length <= 0 || PinPadType < 0 || tr31KeyIndex < 0) {
            return -2;
        }
        // The limit is 497 bytes, so the 15-byte header and the value fit in the 512-byte buffer.
        if (tr31KeyValue.length > 512 - 15) {
            LogUtils.debug("injectTr31Key tr31KeyValue.length incorrect");
            return -2;
        }
        if (kc == null || (kc.length != 4 && kc.length != 3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        try {
            int handles[] = new int[10];

            byte tmpResult[] = new byte[128];

            int[] len = new int[1];

            int retVal = Ddi.ddi_pinpad_opendevice(0, handles);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", retVal);
            if (retVal != 0) {
                return -7010;
            }
            byte[] apdu_send = new byte[512];
            apdu_send[0] = (byte) 0x10;

            apdu_send[1] = (byte) 0x00;
            apdu_send[2] = (byte) 0x01;
            apdu_send[3] = (byte) PinPadType;

            apdu_send[4] = (byte) 0x11;
            apdu_send[5] = (byte) 0x00;
            apdu_send[6] = (byte) 0x01;

            // Only DUKPT splits the index into a set and a position: 12 gives set 1, position 2.
            // Other algorithms send set 0 and the index as given.
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (tr31KeyIndex < 10) {
                    apdu_send[7] = (byte) 0x00;
                } else {
                    apdu_send[7] = (byte) 0x01;
                }
            } else {
                apdu_send[7] = (byte) 0x00;
            }

            apdu_send[8] = (byte) 0x12;
            apdu_send[9] = (byte) 0x00;
            apdu_send[10] = (byte) 0x01;

            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (tr31KeyIndex < 10) {
                    apdu_send[11] = (byte) tr31KeyIndex;
                } else {
                    apdu_send[11] = (byte) (tr31KeyIndex - 10);
                }
            } else {
                apdu_send[11] = (byte) tr31KeyIndex;
            }

            int dataLen = tr31KeyValue.length;
            apdu_send[12] = (byte) 0x13;
            // The value length is a two-byte big-endian field.
            byte[] tmpLen = ByteUtils.short2ByteArrayHigh((short) dataLen);
            apdu_send[13] = (byte) tmpLen[0];
            apdu_send[14] = (byte) tmpLen[1];
            System.arraycopy(tr31KeyValue, 0, apdu_send, 15, dataLen);

            LogUtils.debug("injectTr31Key Len:{} data:{}", 15 + dataLen, ByteUtils.byteArray2HexString(Arrays.copyOf(apdu_send, 15 + dataLen)));
            int ret = Ddi.ddi_pinpad_deal_cmd(handles[0], 0x1f, 2, 15 + dataLen, apdu_send, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);

            retVal = Ddi.ddi_pinpad_closedevice(0, handles);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", retVal);

            if (ret == 0) {

                // A shorter reply leaves kc unchanged, but the call still reports 0.
                if (len[0] >= 11) {
                    System.arraycopy(tmpResult, 3, kc, 0, kc.length);
                    LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kc));
                }

                // Records are written only for DES and AES; other algorithms, including DUKPT, add
                // no database entry.
                if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                    DBUtils dbUtils = new DBUtils();
                    KeyBean keyBean = new KeyBean(tr31KeyIndex, tr31KeyIndex, 0);
                    dbUtils.addKey(keyBean);
                    dbUtils.close();
                }


                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    enum LocalEvent {
        /**
         * 正常状态
         */
        NORMAL,
        /**
         * 输入密码完成
         */
        CONFIRM,
        /**
         * 取消输入密码
         */
        CANCEL,
        /**
         * pin清除
         */
        CLEAR,
        /**
         * 操作超时
         */
        TIMEOUT,
        /**
         * 错误
         */
        ERROR
    }

    interface OnInputPinListenerVariant6 {

        public void onInputResult(int retCode);

        public void onSendKey(byte btChar);

    }

    interface OnInputPinListenerVariant8 {

        /**
         * 输入密码结果回调
         *
         * @param retCode 返回码
         */
        void onInputResult(int retCode);

        /**
         * 返回输入密码键盘状态回调
         *
         * @param keyCode 按键编码
         */
        void onSendKey(byte keyCode);

    }

    interface OnInputPinListenerVariant11 {
        void onInputResult(int retCode);

        void onSendKey(byte bykey);
    }

    private static class PinPadImplFieldVariants {
        private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum=null;
        private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;//default
        private CipherModeEnum mCipherMode = CipherModeEnum.ECB;//default
    }
}
