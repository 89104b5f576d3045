package com.dorvovan.oaf.apiv3.device.pinpad;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class PinPadImpl implements PinPad {

    private Timer mTimer;
    private OnInputPinListener mOnInputPinListener;
    private boolean mIsHaveSetPinpadLayout;

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinPadTypeEnum mPinPadTypeEnum;
    private AutoIncreaseBuffer mBuffer;

    private void doOnStartGetInputCardNoPress(int[] maxLen, int timeout) {
        // The lengths are sorted on a copy so the caller's array keeps its order. The smallest and
        // largest become the bounds given to ddi_pin_input, 13 and 19 for card numbers.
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
            // With no keyboard mode set, the random mode is left as the device already has it.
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
        // Each session starts with a new buffer, so digits from an earlier entry never carry over.
        mBuffer = new AutoIncreaseBuffer();
    }

    /**
     * 输入卡号调用接口
     */
    private int inputCardNumber(final int timeout, final OnInputPinListener onInputPinListener) {
        try {
            LogUtils.debug("call inputCardNumber, timeout:{}", timeout);
            // Enter finishes input only when the digit count is one of these lengths; at any other
            // count the key is ignored and polling goes on.
            final int[] cardNumLen = new int[]{13, 14, 15, 16, 17, 18, 19};
            if (onInputPinListener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            // Only one input session may run at a time; a second call returns -1 without changing
            // the current listener.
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

                    // The press result lands in keyCode[0]: 13 is enter, 24 is cancel, -2 is
                    // clear, and anything else is taken as a digit.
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
                                doOnFinishGetPinPress();
                                onInputPinListener.onInputResult(-7004);
                            } else if (keyCode[0] == -2) {
                                // In backspace mode clear removes one digit and reports key 8.
                                // Otherwise the whole buffer is emptied and -2 is reported.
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
                        // -2 and 1 are both reported as -7009; -5 is reported as cancel after a
                        // beep.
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

            // The task polls every 100 ms from the start, on the Timer thread, so listener
            // callbacks run on that thread and not on the caller's.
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

    @Override
    public int inputCardNumber(int timeout, final OnPinPadCardNumberInputListener listener) {
        try {
            // Card number entry is only allowed on the built-in pinpad, in P2PE mode with a
            // configuration, and after a pinpad layout has been set.
            if ((mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) || !P2PEUtils.isP2PEMode() || P2PEUtils.getP2peConfiguration() == null ||
                    listener == null || timeout < 0 || !mIsHaveSetPinpadLayout) {
                LogUtils.debug("inputCardNumber Param_In_Invalid");
                doOnFinishGetPinPress();
                return -2;
            }

            // On a successful start this returns the inner method's result; only an exception
            // falls through to -1.
            return inputCardNumber(timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retVal) {
                    LogUtils.debug("inputCardNumber onInputResult retCode:{}", retVal);
                    if (retVal == 0) {
                        CardInfoEntity cardInfoEntity = new CardInfoEntity();
                        cardInfoEntity.setInCardBin(false);
                        cardInfoEntity.setICC(false);
                        cardInfoEntity.setCardExistslot(null);
                        byte[] cardBinBuf = new byte[128];
                        byte[] cardNoBuf = new byte[128];
                        int retCode = Ddi.ddi_sys_input_card_read(cardBinBuf, cardNoBuf);
                        LogUtils.debug("inputCardNumber ddi_sys_input_card_read retCode:{}", retCode);

                        // PIN input is cancelled once the card data has been read, before any
                        // branch reports back, so every outcome leaves the keypad stopped.
                        Ddi.ddi_pin_input_cancel();

                        // -40 means the card data must come from P2PE processing; -41 means the
                        // number was read directly. Any other code is reported as -1.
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
                            // The first byte of cardBinBuf gives the card number length. It is a
                            // signed byte, so the value is at most 127, and negative values are
                            // refused before copying.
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
        // ro.xgd.type is preferred; ro.product.model is read only when it is absent, and the match
        // ignores case.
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
        try {
            if (pinLength == null || pinLength.length == 0 || timeOut < 0 || pinKeyIndex < 0 || pinAlgMode == null || onInputPinListener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            // ISO9564 formats 0, 3 and 4 mix the card number into the PIN block, so an empty card
            // number is refused before input starts.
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
                        byte[] panBlock = cardNumber.getBytes();
                        LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));

                        // The inner key device is opened around the PIN block calculation and
                        // closed right after, before any result is reported.
                        Ddi.ddi_innerkey_open();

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
                                    // The 2TDEA default is written back to the field, so it is
                                    // still set on later calls, including a later AES DUKPT call.
                                    if(dukptAESGenerateKeyTypeEnum == null){
                                        dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                    }
                                    ret = DukptUtils.dukptCalculatePin(mkIndex, pinKeyIndex, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, pan, pinblock);
                                }
                                break;
                            // AES and SM4 fall through to the DES case, so all three go through
                            // calculatePinBlock with a 16-byte buffer. DES keeps 8 bytes unless
                            // the format is ISO9564 format 4.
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

                        // Only -7001 is passed through as-is; any other failure becomes -7999.
                        // Every failure hands the listener 8 zero bytes instead of a PIN block.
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
        if (tmkBuffer == null || tmkBuffer.length < 8 || tmkBuffer.length > 24
                || kcv > 24 || kcv < 8 || kcv > tmkBuffer.length) {
            return -2;
        }
        if (tmkIndex < 0 || tmkIndex > 9) {
            return -2;
        }

        try {
            int ret = -1;
            // The device handle comes back in handles[0]; the device is closed again whatever the
            // command returned.
            int handles[] = new int[10];
            int retVal = Ddi.ddi_pinpad_opendevice(0, handles);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", retVal);
            if (retVal != 0) {
                return -7010;
            }
            byte[] apdu_send = new byte[512];
            // TLV frame: one tag byte, a two-byte length (high byte always 0 here), then the
            // value. Tag 1 carries the algorithm byte, 3 under AES and 1 otherwise.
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

            // Only the first kcv bytes of tmkBuffer are sent, so kcv acts as the key length. The
            // checks above keep it within 8..24 and within the buffer.
            apdu_send[12] = (byte) 0x04;
            apdu_send[13] = (byte) 0x00;
            apdu_send[14] = (byte) (kcv & 0xFF);
            System.arraycopy(tmkBuffer, 0, apdu_send, 15, kcv);

            LogUtils.debug("injectIpek Len:{}", 15 + kcv);
            // The key is sent as command 1 in a frame of 15 + kcv bytes; a 16-byte key gives 31.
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

        if (tr31KeyValue == null || tr31KeyValue.length <= 0 || PinPadType < 0 || tr31KeyIndex < 0) {
            return -2;
        }
        // The 15-byte header plus the payload must fit in the 512-byte frame, so at most 497 bytes
        // are accepted.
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

            // Under DUKPT, indexes 10 and up go to a second bank. Tag 0x11 is set to 1 and tag
            // 0x12 holds index - 10, so index 12 is sent as bank 1, slot 2. Other modes always use
            // bank 0 with the raw index.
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
            // The payload length is written big-endian in two bytes; an 80-byte block gives 0x00
            // 0x50 and a 95-byte frame.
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

                // The check value is copied into the caller's kc array, kc.length bytes from
                // offset 3, only when the reply holds at least 11 bytes. Otherwise kc is left as
                // it was and 0 is still returned.
                if (len[0] >= 11) {
                    System.arraycopy(tmpResult, 3, kc, 0, kc.length);
                    LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kc));
                }

                // A record of the index is stored only for DES and AES; DUKPT and other modes
                // write nothing to the database.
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

    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte bykey);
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
}
