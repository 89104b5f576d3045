package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pin pad backed by native Ddi calls. Master and work keys are tracked in a database record
 * (KeyBean) that maps a logical master key index to the real hardware indexes. Most hardware paths
 * run only when mIsSupportNewInterface is true.
 */
class PinPadImpl implements PinPad {
    private AutoIncreaseBuffer mBuffer;
    private Timer mTimer;
    private boolean mIsHaveSetPinpadLayout;
    private PinKeyboardModeEnum mKeyboardMode;
    private ExternalPinPad mExternalPinPad;

    private PinPadTypeEnum mPinPadTypeEnum;

    /**
     * Initial chaining block for CBC in sm4ByMKey. Later chunks chain from the previous ciphertext
     * instead.
     */
    private byte[] mIv;

    /**
     * Defaults to false, which disables sm4ByMKey and all hardware-side key deletion.
     */
    private boolean mIsSupportNewInterface = false;

    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    private OnHoverListener onHoverListener = null;

    /**
     * SM4-encrypts srcDataLen bytes of srcData under a master key. Returns null on any failure,
     * including null or empty input and a length longer than the array.
     */
    private byte[] sm4ByMKey(int mKeyIdx, byte[] srcData, int srcDataLen) {

        try {

            if (!mIsSupportNewInterface)
                return null;

            if (srcData == null || srcData.length == 0)
                return null;

            if (srcDataLen > srcData.length)
                return null;

            // Rounds up to the 16-byte SM4 block and zero-fills the tail, for example 20 bytes
            // becomes 32 and 32 stays 32.
            int inputPadLength = (srcDataLen + 15) / 16 * 16;
            byte[] inputBuffer = new byte[inputPadLength];
            System.arraycopy(srcData, 0, inputBuffer, 0, srcDataLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);

            KeyBean keyBean = null;

            DBUtils dbUtils = new DBUtils();
            keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            // A key present in hardware but missing from the database is registered on the fly,
            // with the real index equal to the logical index. isKeyExist(int) does the same.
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
                    // Data goes to the hardware in pieces of at most 512 bytes, for example 1040
                    // bytes becomes 512, 512 and 16. Each piece is a multiple of 16 because the
                    // padded length is.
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
                            // This break only leaves the for loop. mResult keeps the failing code,
                            // so the method returns null.
                            break;
                        }
                    }
                    break;
                case CBC:
                    // Each piece after the first is chained with the last 16 ciphertext bytes of
                    // the piece before it. The pieces together then form one continuous CBC stream
                    // rather than independent ones.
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
                            preData = Arrays.copyOfRange(result, len - 16, len);
                        } else {
                            break;
                        }
                    }
                    break;
            }

            Ddi.ddi_innerkey_close();

            // If mCipherMode is neither ECB nor CBC, mResult stays -1 and the result is null.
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
        if (mKeyIdx < 0)
            return false;
        try {
            boolean mResult = false;
            DBUtils dbUtils = new DBUtils();
            // The database row is removed first, whether or not the hardware delete later
            // succeeds.
            int mRet = dbUtils.deleteBymKeyIndex(mKeyIdx);
            dbUtils.close();
            // With the new interface the result reflects only the hardware delete. Otherwise it
            // reflects whether any database row was removed.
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
        if (mKeyIdx < 0)
            return false;

        try {

            // Stays false when the new interface is off, so this then always reports failure.
            boolean mResult = false;
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);

            if (mIsSupportNewInterface) {

                Ddi.ddi_innerkey_open();
                // Group 1 is used for work keys and group 0 for master keys throughout this class.
                if (WorkKeyTypeEnum.MACKEY == workKeyType) {
                    // A missing database record makes these getter calls throw, and the catch
                    // returns false.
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
        if (mKeyIdx < 0)
            return false;

        try {
            // An external pad is probed by encrypting 16 zero bytes with the master key. Any
            // non-null result counts as the key being present.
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
                    return false;
                }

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
        // Stays -1 for a work key type not listed below, which yields false.
        int mCheckKeyType = -1;

        if (mKeyIdx < 0 | workKeyType == null)
            return false;

        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] srcData = new byte[16];
                // Same probe as for master keys, using the work key under this master key.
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

                        // The logical and real master indexes may differ, so both are deleted.
                        // Return codes are ignored, so one failing delete does not stop the rest.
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


    private void doOnStartGetKey() {
        Ddi.ddi_key_open();
        // Discards key presses queued before this session so they do not end up in the new buffer.
        Ddi.ddi_key_clear();

        mBuffer = new AutoIncreaseBuffer();
    }

    private void doOnFinishGetKey() {
        Ddi.ddi_key_close();

        // Also called from inside the timer task. Cancelling there lets the current run finish and
        // stops later runs.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public int inputText(final int maxLen, final OnPinPadInputListener listener, final InputModeEnum mode) {
        final int ENTER_KEY_CODE = 13;
        final int CANCEL_KEY_CODE = 24;
        final int DELETE_KEY_CODE = -2;
        final int CANCEL_KEY_NO_INPUT_CODE = -5;

        if (listener == null || maxLen < 0 || mode == null) {
            return -2;
        }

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

                    // ret 0 means no key yet, and ret 1 means key[0] holds a key. Any other value
                    // ends the session with an error result.
                    ret = Ddi.ddi_key_read(key);

                    if (ret == 0) {
                        return;
                    }

                    if (ret == 1) {     // 有键按下
                        keyCode = PinPadUtils.keyCodeConvert(key[0]);

                        if (keyCode == ENTER_KEY_CODE) {    // ENTER键，完成输入
                            // Listener callbacks run on the Timer thread, not the caller's thread.
                            listener.onInputResult(0, mBuffer.toByteArray());
                            doOnFinishGetKey();
                        } else if (keyCode == CANCEL_KEY_CODE) {  // 取消键
                            listener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                        } else {
                            if (keyCode == DELETE_KEY_CODE) {
                                // Delete clears the whole entry, not just the last character.
                                mBuffer.reset();
                            } else {
                                mBuffer.write(keyCode);
                            }

                            // Only the echoed code is masked as '*'. The buffer keeps the real
                            // digit.
                            if (mode == InputModeEnum.PASSWORD && (keyCode >= 0x30 && keyCode <= 0x39)) {
                                keyCode = 0x2A;
                            }

                            // Delete is echoed too, as its own code.
                            listener.onSendKey(keyCode);
                        }

                        return;
                    }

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

            // First poll runs immediately, then every 200 ms until doOnFinishGetKey cancels the
            // timer.
            mTimer.schedule(timerTask, 0, 200);

            return 0;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity layoutEntity) {

        final int ENTER_PIN_TYPE = 2;
        final int SET_PIN_RANDOM_VALUE = 2;
        // 15 slots of 4 ints (left, top, right, bottom), giving 60.
        final int LAYOUT_PARA_LEN = 60;

        try {

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            // 参数校验
            if (layoutEntity == null) {
                return null;
            }

            // Slot order is fixed: 1, 2, 3, Cancel, 4, 5, 6, Clear, 7, 8, 9, unused, 10, unused,
            // Confirm. Every key rectangle must be non-null, because only UnsatisfiedLinkError is
            // caught here.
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

            // An unused slot is marked with all four values -1.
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

            if (Ddi.ddi_enter_pinMode(ENTER_PIN_TYPE, layout) != 0)
                return null;

            LogUtils.debug("setPinpadLayout===C");

            try {
                // With no keyboard mode set, the native random mode is left unchanged. Any mode
                // other than FIXED or ACCESSIBILITY maps to 0.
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

            // 2 + 8, giving a 10-byte buffer.
            byte[] randomValue = new byte[SET_PIN_RANDOM_VALUE + 8];

            if (Ddi.ddi_pin_getPinRandom(randomValue) != 0)
                return null;

            LogUtils.debug("setPinpadLayout===E");

            // Set only after both native calls above have succeeded.
            mIsHaveSetPinpadLayout = true;

            // 成功
            return randomValue;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] setBlindPinPadLayout(PinpadLayoutEntity layoutEntity) {

        final int ENTER_PIN_TYPE = 5;
        final int SET_PIN_RANDOM_VALUE = 2;
        // 12 slots of 4 ints in the order 1 to 9, Clear, 10, Confirm, giving 48.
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

    @Override
    public void setBlindPinPadOnHoverListener(OnHoverListener onHoverListener) {
        this.onHoverListener = onHoverListener;
    }

}
