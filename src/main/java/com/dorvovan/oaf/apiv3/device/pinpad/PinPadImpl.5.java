package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class PinPadImpl implements PinPad {

    private AutoIncreaseBuffer mBuffer;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private OnInputPinListener mOnInputPinListener;
    private SoundManager mSoundManager;
    private Timer mTimer;

    //是否支持新接口
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private OnHoverListener onHoverListener = null;
    private PinPadTypeEnum mPinPadTypeEnum;

    /**
     * 虚拟键盘控制接口
     */
    private PinControl mPinControl = null;

    //是否已设置键盘布局
    private boolean mIsHaveSetPinpadLayout;

    private byte[] mIv;

    /**
     * Registers the caller's key rectangles with the secure keypad and marks the layout as set, so
     * a later inputPin polls the DDI keypad instead of PinControl. Returns the 10 bytes read by
     * ddi_pin_getPinRandom, or null for an EXTERNAL pin pad, a null entity or any nonzero DDI
     * return.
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
            // Holds 15 slots of four ints each, in the order left, top, right, bottom. The key
            // order is 1, 2, 3, cancel, 4, 5, 6, clear, 7, 8, 9, unused, 10, unused, confirm. For
            // example, key 4 starts at index 4 * 4 = 16.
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
            // Slot 11 (indices 44 to 47) and slot 13 (indices 52 to 55) have no key, so all four
            // of their values are -1.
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

            // A native library without ddi_pin_set_random_mode only logs here and the layout is
            // still accepted. When mKeyboardMode is null, the random mode is not set at all.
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

            byte[] randomInfo = new byte[10];
            if (Ddi.ddi_pin_getPinRandom(randomInfo) != 0) {
                return null;
            }

            LogUtils.debug("setManualInputCardNoLayout===E");

            // This has to be set only after every DDI step above succeeded. Any earlier return
            // leaves inputPin on the PinControl path.
            mIsHaveSetPinpadLayout = true;

            return randomInfo;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A SoundManager is created lazily, and only when Model.isWithoutBeeper() is true. Otherwise
     * mSoundManager stays null and no beep is made here.
     */
    private void beep() {
        synchronized (this) {
            if (mSoundManager == null && Model.isWithoutBeeper()) {
                mSoundManager = new SoundManager();
            }
        }
        // Works on a local copy so that the null check and the call see the same reference.
        SoundManager soundManager = mSoundManager;
        if (soundManager != null) {
            soundManager.beep(40);
        }
    }

    /**
     * Starts polling the keypad every 200 ms on a java.util.Timer thread, so all listener
     * callbacks arrive on that thread. Returns 0 when polling starts. Returns -2 for an allowed
     * length above 12 or a null listener, and -1 while another input is in progress or when setup
     * throws.
     */
    private int inputPin(int[] pinLen, int timeoutMs, OnInputPinListener onInputPinListener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeoutMs);

            // Sorts the caller's array in place. An empty array still reads index 0 below and
            // throws, and the catch then reports -7999 and returns -1.
            Arrays.sort(pinLen);
            int maxLen = pinLen[Math.max(0, pinLen.length - 1)];

            // For example, allowed lengths {4, 6, 12} pass, but {4, 13} is rejected before any
            // keypad state changes.
            if (maxLen > 12 || onInputPinListener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            // This check comes after the length check, so a bad request is rejected with -2 even
            // while another input is running.
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = onInputPinListener;

            // timeoutMs is not used by either polling task. It is only handed to
            // doOnStartGetPinPress.
            doOnStartGetPinPress(pinLen, timeoutMs);

            mTimer = new Timer();

            TimerTask task;

            //如果是虚拟键盘且未设置键盘布局则走PinControl
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                // Without a DDI layout, a virtual pin pad is driven through PinControl events.
                // Every terminal event calls exit_check and hide_surface, then
                // doOnFinishGetPinPress, before notifying the listener.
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
                            // A return of 0 or less from get_next_event means no event was handled
                            // on this tick, and polling continues.
                            switch (evt_id[0]) {
                                case 4:
                                case 5:
                                    beep();
                                    if (evt_id[0] == 4) {
                                        // Only a '*' placeholder is stored per digit, so mBuffer
                                        // tracks the PIN length and not its digits.
                                        mBuffer.write((byte) '*');
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        onInputPinListener.onSendKey((byte) '*');
                                    } else {
                                        // BACKSPACE removes one entry and sends 0x08. Any other
                                        // clear mode, including null, empties the buffer and sends
                                        // -2.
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
                                // Confirm is ignored and polling continues unless the current
                                // length equals one of the allowed lengths. A length of 0 is
                                // reported as -7003 only if 0 is allowed.
                                case 2:
                                case 3:
                                    beep();
                                    if (pinLen == null) {
                                        mPinControl.exit_check();
                                        mPinControl.hide_surface();
                                        doOnFinishGetPinPress();
                                        onInputPinListener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                    } else {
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
                // DDI keypad path. Digits are written to mBuffer and forwarded as the raw key
                // codes that ddi_pin_input_press returned.
                task = new TimerTask() {
                    byte[] keyCode = new byte[2];
                    int ret;

                    @Override
                    public void run() {
                        //检查按键
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);

                        switch (ret) {
                            case 0:
                                //按键，蜂鸣
                                beep();
                                switch (keyCode[0]) {
                                    // Same rule as on the virtual pad: ENTER at a length that is
                                    // not allowed does nothing, and the loop keeps polling.
                                    case 0x0D://ENTER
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
                                    // Same clear behaviour as on the virtual pad: BACKSPACE sends
                                    // 0x08, and any other mode resets the buffer and sends -2.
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
                            // DDI returns 1 and -2 both end input with -7009.
                            case 1:
                            case -2:
                                doOnFinishGetPinPress();
                                onInputPinListener.onInputResult(-7009);
                                break;
                            // -3 means nothing was pressed on this tick. Polling continues without
                            // a beep.
                            case -3:
                                break;
                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                onInputPinListener.onInputResult(-7004);
                                break;
                            // A hover only goes to onHoverListener. It neither ends input nor
                            // changes mBuffer.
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

            // The first poll runs at once, then every 200 ms.
            mTimer.schedule(task, 0, 200);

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
     * Collects a PIN and, on confirm, asks the key hardware for an encrypted PIN block with the
     * key looked up by mKeyIdx. The listener gets the block on success, or a zeroed 8-byte array
     * with -7001, -7999 or the input result code.
     */
    @Override
    public int inputOnlinePin(int[] pinLen, int timeoutMs, byte[] panBlock, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, OnPinPadInputListener oPinPadInputListener) {
        try {
            // panBlock must hold at least 13 ASCII characters, because the PAN digits are taken
            // from its last 13.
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
            return inputPin(pinLen, timeoutMs, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int tpkIdx;
                        byte[] result = new byte[8];
                        DBUtils dbUtils = new DBUtils();
                        // The DBUtils instance is closed right after the single lookup.
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        int ret = -1;

                        // A DUKPT key needs no stored key record. Without one, tpkIdx falls back
                        // to 0.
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
                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
                                String strF5 = ByteUtils.asciiByteArray2String(panBlock);
                                // Takes the 12 characters before the last one. For example,
                                // "6225880123456789" gives "588012345678", which fills pan as 00
                                // 00 58 80 12 34 56 78.
                                String strPan = strF5.substring(strF5.length() - 13, strF5.length() - 1);
                                //此处转换最好能兼容大小写
                                byte[] formatPan = ByteUtils.hexString2ByteArray(strPan);
                                System.arraycopy(formatPan, 0, pan, 2, 6);
                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                            }

                            // The older interface only supports DES. SM4 and DUKPT end with -1
                            // here and are reported as -7999.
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
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, tpkIdx, (byte) 0, mIv, 8, pan, outLen, result);
                                        break;
                                    case SM4:
                                        // SM4 works on 16-byte blocks: the first 8 bytes stay
                                        // zero, the 8-byte PAN goes in the last 8, and the result
                                        // buffer grows to 16.
                                        inBuf = new byte[16];
                                        result = new byte[16];
                                        System.arraycopy(pan, 0, inBuf, 8, 8);
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, tpkIdx, (byte) 0, mIv, 16, inBuf, outLen, result);
                                        break;
                                    case DUKPT:
                                        // 索引10及以上属于第二组
                                        int keyGrp = mKeyIdx < 10 ? 0 : 1;
                                        int keyIdx = mKeyIdx < 10 ? mKeyIdx : mKeyIdx - 10;
                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                            // AES DUKPT needs dukptAESGenerateKeyTypeEnum to be
                                            // set. pinAlgMode is only used in this branch.
                                            if (dukptAESGenerateKeyTypeEnum != null) {
                                                result = new byte[16];
                                                ret = DukptUtils.dukptCalculatePin(keyGrp, keyIdx,
                                                        pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, pan, result);
                                            } else {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        } else {
                                            // 3DES DUKPT takes the 6 PAN bytes with no leading
                                            // zero bytes, unlike the 8-byte pan above.
                                            byte[] dukptAlgPan = new byte[6];
                                            //填充PAN
                                            if (panBlock != null) {
                                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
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
                        // The cancel result is only logged. It does not change what the listener
                        // receives.
                        LogUtils.debug("ddi_pin_input_cancel result:{}", cance_ret);

                        // Every failure other than -7001 becomes -7999, and every failure delivers
                        // a fresh zeroed 8-byte array instead of result.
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
     * Internal callback between the polling task and inputOnlinePin. Result codes seen here are 0,
     * -7003, -7004, -7009 and -7999. Keys sent are '*', 0x08, -2 or a raw DDI key code.
     */
    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte key);
    }

}
