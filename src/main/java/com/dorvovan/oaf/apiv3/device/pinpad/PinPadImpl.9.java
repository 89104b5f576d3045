package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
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
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class PinPadImpl implements PinPad {

    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte key);
    }

    private AutoIncreaseBuffer mBuffer;

    private Timer mTimer;
    private OnInputPinListener mOnInputPinListener;

    private PinControl mPinControl = null;
    private boolean mIsSupportNewInterface = false;

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;//default
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;//default
    private byte[] mIv;
    /**
     * Required entry count for a key component; set by initPinPadSecureKeyEntry and 32 until then.
     */
    private int mKeyComponentLen = 32;
    private int mKeyIndex = 0;

    private PinPadTypeEnum mPinPadTypeEnum;

    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    /**
     * Once true, secure input uses driver key polling instead of virtual keypad events.
     */
    private boolean mIsHaveSetPinpadLayout;


    @Override
    public int EpsInputOnlinePin(final int[] pinLen, final int timeout, final int mKeyIdx,
                                 final OnEpsPinPadInputListener listener) {
        try {
            // Rejected arguments end any press session and return -2 without calling the listener.
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            // On success the listener receives an open device handle, which the caller must later
            // pass to EpsCalPinBlock and EpsClosePinpad. Every failure path cancels PIN input and
            // reports a zero-filled 10-slot array, so the handle array passed to the listener is
            // never null.
            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        DBUtils dbUtils = new DBUtils();
                        KeyBean tpkKeyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        // A missing key record is accepted only in DUKPT mode.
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

                            // The device stays open after this callback; closing it is left to
                            // EpsClosePinpad.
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

    @Override
    public byte[] EpsCalPinBlock(int keyIndex, int[] devHandle, byte[] data) {

        if (devHandle == null) {
            return null;
        }

        // The key record is looked up by keyIndex alone; unlike EpsInputOnlinePin, DUKPT mode does
        // not excuse a missing record here.
        DBUtils dbUtils = new DBUtils();
        KeyBean tpkKeyBean = dbUtils.queryBymKeyIndex(keyIndex);

        dbUtils.close();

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


        // The request is a chain of tag, two-byte length (high byte first), value entries: tag 01
        // length 1, tag 02 length 2, tag 03 length 1, an optional tag 04 for the IV, then tag 05.
        // With ECB the total is 4+5+5+9 = 22 bytes; CBC with an 8-byte IV adds 3+8, giving 33.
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

        // Only the low 8 bits of the stored index fit here, so an index of 260 would be sent as 4.
        dataCtrl[tmpIdx++] = (byte) (tpkIdx);
        dataCtrl[tmpIdx++] = (int) 0x03;
        dataCtrl[tmpIdx++] = (int) 0x00;
        dataCtrl[tmpIdx++] = (int) 0x01;
        // The mode flag is 1 for CBC and 0 for everything else, taken from the instance setting
        // rather than from the key record.
        dataCtrl[tmpIdx++] = (byte) ((mCipherMode == CipherModeEnum.CBC) ? 1 : 0);

        // The IV entry is left out entirely when CBC has no IV or an empty one, so the device gets
        // no IV tag at all.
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
        // data must hold at least 6 bytes or arraycopy throws, and nothing here catches it; bytes
        // past the sixth are ignored.
        System.arraycopy(data, 0, dataCtrl, tmpIdx, 6);
        tmpIdx += 6;

        LogUtils.debug("kekLen:{} data:{}", tmpIdx, ByteUtils.byteArray2HexString(dataCtrl));

        byte[] out = new byte[128];
        int[] outLen = new int[1];

        // A non-zero result cancels PIN input and yields null, the same as a null handle or a
        // missing key record.
        int ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x0b, 0x01, tmpIdx, dataCtrl, outLen, out);

        if (ret != 0) {
            LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
            return null;
        }

        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(out));
        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
        byte[] pinBlock = new byte[8];
        // The first three response bytes are skipped and the next 8 are returned as the PIN block,
        // whatever outLen reports.
        System.arraycopy(out, 3, pinBlock, 0, 8);

        return pinBlock;
    }

    @Override
    public int EpsClosePinpad(int[] devHandle) {
        if (devHandle == null) {
            return -1;
        }

        // Close runs before input cancel, and 0 is returned whatever either driver call reports.
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devHandle));
        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

        return 0;
    }


    private int inputKeyComponentSecure(final int[] pinLen, final int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);

            // This sorts the caller's array in place. A null array throws here, which lands in the
            // catch block and is reported to the listener as -7999.
            Arrays.sort(pinLen);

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

            // The event-driven virtual keypad is used only until a layout has been set. After
            // setPinpadSecureKeyEntryLayout succeeds, input is polled from the driver key buffer
            // instead.
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {


                task = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1024];

                    @Override
                    public void run() {

                        // A return value of 0 or below means no event yet, and the next tick polls
                        // again.
                        if ((rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf)) > 0) {
                            switch (evt_id[0]) {
                                case 4:
                                case 5:
                                    beep();

                                    // event 4 adds a masked digit, event 5 clears
                                    if (evt_id[0] == 4) {
                                        // The buffer stores 0x2A per digit, never the digit
                                        // itself, so only its length is meaningful for the length
                                        // checks below.
                                        mBuffer.write((byte) 0x2A);
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        // Key codes sent to the listener are 0x2A for a digit,
                                        // 0x08 for one backspace and 0xFE for clearing everything.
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
                                        for (int aPinLen : pinLen) {
                                            // Confirm finishes only when the entered count equals
                                            // one of the allowed lengths. An empty entry that
                                            // matches a length of 0 finishes with -7003.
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
                                // Each terminal event exits the check and hides the surface before
                                // the session ends, then reports once: 1 gives -7004, 6 gives
                                // -7009, and any unknown event gives -7999.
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
                        // The key code is zeroed before each poll so a stale code from the last
                        // tick is never reused.
                        Arrays.fill(keyCode, (byte) 0x00);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        switch (ret) {
                            case 0:
                                beep();

                                // confirm key pressed  Enter 0x0D
                                if (keyCode[0] == 0x0D) {
                                    // A confirm with a length not in pinLen falls through to
                                    // break, and polling continues.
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
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        listener.onSendKey((byte) 0x08);
                                    } else {
                                        mBuffer.reset();
                                        listener.onSendKey((byte) 0xFE);
                                    }
                                    return;
                                } else {
                                    // Any other key is written to the buffer as the driver
                                    // returned it and echoed to the listener.
                                    mBuffer.write(keyCode[0]);
                                    listener.onSendKey(keyCode[0]);
                                }
                                break;
                            case 1:
                            case -2:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                break;
                            // -3 leaves the session running so the next tick polls again.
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

            // Polling starts immediately and repeats every 200 ms on the timer thread, so listener
            // callbacks arrive off the caller's thread.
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

    @Override
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity layoutEntity) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            if (layoutEntity == null) {
                return null;
            }

            // The 64 coordinates form 16 rectangles of left, top, right, bottom in a 4x4 row
            // order: 1, 2, 3, cancel / 4, 5, 6, clear / 7, 8, 9, unused / 10, unused, confirm.
            // Unused slots are -1. Every key getter must be non-null; a null throws past the catch
            // below, which handles only UnsatisfiedLinkError.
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

            try {
                // A null keyboard mode leaves the random mode as it was. ACCESSIBILITY goes
                // straight to the driver with 2, FIXED sets 1 and anything else sets 0.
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
            // Setting this flag switches later secure input to hardware-key polling (see
            // inputKeyComponentSecure).
            mIsHaveSetPinpadLayout = true;

            return retBytes;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }


        return null;

    }

    @Override
    public int initPinPadSecureKeyEntry(boolean isWorkModeKeyUse, int mKeyIndex, SecureEntryKeyTypeEnum keyType, KeyComponentNumEnum keyComponentNum, SecureKeyEntryLenEnum lenEnum) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }
        // The index must lie in [0, MKEY_EXTERNAL_MAX_INDEX). The parameter shadows the field of
        // the same name, so it is copied in explicitly below.
        if (mKeyIndex < 0 ||
                mKeyIndex >=
                        PinPadUtils.MKEY_EXTERNAL_MAX_INDEX ||
                keyComponentNum == null ||
                lenEnum == null) {
            return -2;
        }

        int componentCount;
        // Only COMPONENT_3 gives three components; any other value gives two.
        if (keyComponentNum == KeyComponentNumEnum.COMPONENT_3) {
            componentCount = 3;
        } else {
            componentCount = 2;
        }

        // This length becomes the only entry count accepted at confirm in inputSecureKeyComponent:
        // 16 for DES, 48 for the 24-byte DES and AES sizes, 32 otherwise.
        if (lenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES) {
            mKeyComponentLen = 16;
        } else if (lenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES_24
                || lenEnum == SecureKeyEntryLenEnum.LEN_ENUM_AES_24) {
            mKeyComponentLen = 48;
        } else {
            mKeyComponentLen = 32;
        }

        this.mKeyIndex = mKeyIndex;

        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(isWorkModeKeyUse, mKeyIndex, keyType, componentCount);
    }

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

            // The manager password must be exactly 8 entries long. Input is cancelled before the
            // listener is told, on both success and failure, and failure also exits secure key
            // entry.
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

            // The accepted length comes from the last initPinPadSecureKeyEntry call, or 32 if that
            // was never called.
            return inputKeyComponentSecure(new int[]{mKeyComponentLen}, pinInputTimeOutMs, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int keyComponent = 0;
                        // MODE_INPUT_COMPONENT_A maps to 1 and B to 2; any other mode is treated
                        // as component 3.
                        if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A) {
                            keyComponent = 1;
                        } else if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B) {
                            keyComponent = 2;
                        } else {
                            keyComponent = 3;
                        }
                        byte[] rt = SecureKeyEntryUtil.processKeyComponent(keyComponent);
                        int code = 0;
                        // A null result from processing is reported as -1, with the null passed
                        // through as the component data.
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
}
