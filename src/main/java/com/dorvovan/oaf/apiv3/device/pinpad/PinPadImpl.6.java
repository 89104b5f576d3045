package com.dorvovan.oaf.apiv3.device.pinpad;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.GeneralDdi;
import com.xinguodu.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;

class PinPadImpl implements PinPad {

    private Timer mTimer;
    private AutoIncreaseBuffer mBuffer;
    private PinControl mPinControl = null;
    private OnInputPinListener mOnInputPinListener;
    private OnPinPadInputListener mExOnInputPinListener;
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardViewModeEnum mViewMode;
    private boolean mIsHaveSetPinpadLayout;
    private ExternalPinPad mExternalPinPad;
    private PinPadTypeEnum mPinPadTypeEnum;

    interface OnInputPinListener {

        public void onInputResult(int retCode);

        public void onSendKey(byte btChar);

    }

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
                        // DUKPT keys are not looked up in the key table, so a missing record only
                        // fails the non-DUKPT modes.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            if (keyBean != null) {
                                tpkRealIndex = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkRealIndex);
                            }

                            byte[] panBlock = new byte[8];
                            byte[] tBytes = cardNumber.getBytes();
                            LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(tBytes));
                            String tStrAscii = ByteUtils.asciiByteArray2String(tBytes);
                            // Takes the 12 PAN digits before the final check digit, so the card
                            // number must have at least 13 characters. For example,
                            // "6225881234567890" gives "588123456789". Its six packed bytes fill
                            // panBlock from offset 2, and the first two bytes stay zero.
                            String tStrHex = TextUtils.substring(tStrAscii, tStrAscii.length() - 13, tStrAscii.length() - 1);
                            byte[] tBytesHex = ByteUtils.hexString2ByteArray(tStrHex);
                            System.arraycopy(tBytesHex, 0, panBlock, 2, 6);
                            LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(panBlock));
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
                                    // SM4 and AES deliberately fall through into the DES case
                                    // after widening the PIN block to 16 bytes. Both then share
                                    // the same calculatePinBlock call.
                                    case SM4:
                                    case AES:
                                        pinBlock = new byte[16];
                                    case DES:
                                        // Format 4 always yields a 16-byte block, even under DES.
                                        if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                            pinBlock = new byte[16];
                                        }
                                        ret = calculatePinBlock(mAlgMode, pinAlgMode, 0, tpkRealIndex, cardNumber, pinBlock);
                                        break;
                                    case DUKPT:
                                        //AES-DUKPT
                                        int useMKSK = 0;
                                        int realKeyIndex = mKeyIdx;
                                        // Indexes below 10 address DUKPT keys directly. Indexes
                                        // from 10 up select the MK/SK variant at index minus 10,
                                        // so 12 becomes key 2 with useMKSK 1.
                                        if (mKeyIdx < 10) {
                                            useMKSK = 0;
                                        } else {
                                            realKeyIndex = mKeyIdx - 10;
                                            useMKSK = 1;
                                        }
                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                            if (dukptAESGenerateKeyTypeEnum != null) {
                                                pinBlock = new byte[16];
                                                // AES-DUKPT takes the raw card number bytes, while
                                                // DES-DUKPT below takes the formatted 8-byte
                                                // panBlock.
                                                ret = DukptUtils.dukptCalculatePin(useMKSK, realKeyIndex, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, tBytes, pinBlock);
                                            } else {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                            }
                                            break;
                                        }
                                        //DES-DUKPT
                                        if (dukptAESGenerateKeyTypeEnum == null) {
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
                        // The PIN entry session is ended once the block is computed, whatever the
                        // calculation returned.
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                        // Results reach the listener in three forms: success with the block, -7001
                        // for a missing key, and -7999 for any other failure. Both failure codes
                        // come with 8 zero bytes.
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
                    // A non-zero entry result, such as a timeout or cancel, is passed through
                    // unchanged with 8 zero bytes.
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
        int ret = -1;
        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algMode, pinAlgMode, keyIndex);
        LogUtils.debug("calculatePinBlock cardNumber:{}", cardNumber);
        int[] keyHandle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(0, keyHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }
        // The algorithm code goes in the low bits, and the ISO 9564 format goes in bits 8 to 10.
        // Format 0 adds nothing. AES with format 4 gives 4 | 1024 = 0x404, which is sent as
        // 0x80000404.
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
        int keyMode = useMkMode;
        int keyIdx = keyIndex;
        byte[] cardNum = cardNumber.getBytes();
        int[] pinBlockLen = new int[1];
        // The call receives the size of the caller's buffer, 8 or 16 bytes.
        pinBlockLen[0] = pinBlock.length;
        // high bit selects PIN block calculation
        ret = GeneralDdi.ddi_pinpad_getpinblock(keyHandle[0], alg | 0x80000000, keyMode, keyIdx,
                cardNum.length, cardNum, pinBlockLen, pinBlock);
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);
        // The device is closed on both the success and the failure path of getpinblock.
        Ddi.ddi_pinpad_closedevice(0, keyHandle);
        return ret;
    }

    @Override
    public int inputOfflinePin(int[] pinLen, int timeoutMs, final OnPinPadInputListener listener) {
        try {
            if (listener == null || pinLen == null || pinLen.length == 0 || timeoutMs < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // Min and max are read from the first and last elements without sorting. The array
                // must therefore already be in ascending order, unlike the internal path, which
                // sorts a copy.
                int minPin = pinLen[0];
                int maxPin = pinLen[pinLen.length - 1];
                return mExternalPinPad.inputOfflinePin(minPin, maxPin, timeoutMs, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] pinBlock) {
                        LogUtils.debug("retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(pinBlock));
                        // The offline path never returns a PIN block. Whatever the external pad
                        // sends is logged and replaced with 8 zero bytes.
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte btChar) {
                    }
                });
            }

            // Reached only for the non-external pad types, since the external branch returns
            // above.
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

    @Override
    public int inputPinExternal(int pinBlockType, int minPinLen, int maxPinLen, String pan, int timeoutMs, final OnPinPadInputListener listener) {
        byte[] panBlock = new byte[8];
        // PIN length must stay within 4 to 12 digits.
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
        mExOnInputPinListener = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] pinBlock) {
                // -6 from the external pad is reported as -7004, the same code cancelInput uses.
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, pinBlock);
                // Clearing the listener after the first result makes isInputting report false.
                mExOnInputPinListener = null;
            }

            @Override
            public void onSendKey(byte btChar) {
            }
        };
        // Builds the PAN block the same way as the online path: 12 digits before the check digit,
        // packed into bytes 2 to 7.
        String tStrHex = TextUtils.substring(pan, pan.length() - 13, pan.length() - 1);
        byte[] tBytesHex = ByteUtils.hexString2ByteArray(tStrHex);
        System.arraycopy(tBytesHex, 0, panBlock, 2, 6);
        int ret = mExternalPinPad.inputPinExt(pinBlockType, mAlgMode, minPinLen, maxPinLen, panBlock, timeoutMs, mExOnInputPinListener);
        LogUtils.debug("inputPinExt {}", ret);
        return ret;
    }

    private int getPinPadInterfaceMode() {
        try {
            // pin pad interface mode can be set by the "mode" entry of assets/pinpad.properties
            Properties prop = new Properties();
            // The file is optional. When it is missing or has no "mode" entry, the result is 0.
            InputStream fis = getClass().getResourceAsStream("/assets/pinpad.properties");
            if (fis != null) {
                prop.load(fis);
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
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // The virtual pad surface only exists when no custom layout was set, so it is torn down
        // only in that case.
        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            if (mPinControl != null) {
                mPinControl.exit_check();
                mPinControl.hide_surface();
                mPinControl.close_pincontrol();
            }
        }
        // The custom-layout session is closed and the flag reset, so the next entry starts without
        // a layout.
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            mIsHaveSetPinpadLayout = false;
        }
    }

    private void doOnStartGetPinPress(int[] pinLen, int timeout) {
        int ret = 0;
        // 1, Sort
        int[] tempPinLen = Arrays.copyOf(pinLen, pinLen.length);
        Arrays.sort(tempPinLen);
        // 2, Get the min and max
        final int min = tempPinLen[0];
        // Callers reject empty arrays, so index 0 always exists.
        final int max = tempPinLen[Math.max(0, tempPinLen.length - 1)];
        LogUtils.debug("doOnStartGetPinPress min {}", min);
        LogUtils.debug("doOnStartGetPinPress max {}", max);
        // 3, Start typing password
        ret = Ddi.ddi_pin_input(min, max, timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);

        try {
            LogUtils.debug("current KeyboardMode:{}", mKeyboardMode);
            // A null keyboard mode leaves the device's current key layout untouched. Any mode
            // other than FIXED and ACCESSIBILITY maps to 0.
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

        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        mBuffer = new AutoIncreaseBuffer();
        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            mPinControl = new PinControl();
            mPinControl.open_pincontrol();
            mPinControl.set_asterisk_count(min, max);
            int mode = getPinPadInterfaceMode();
            // A non-zero mode from pinpad.properties takes priority. Only 0 falls back to the view
            // mode's ordinal.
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
            // Internal entry counts as active only while both the listener and the timer are set.
            // External entry counts while its listener is set.
            return (mOnInputPinListener != null && mTimer != null) || mExOnInputPinListener != null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean cancelInput() {
        try {
            doOnFinishGetPinPress();
            if (mOnInputPinListener != null) {
                // Pending internal entry is told -7004 and the listener dropped, so a second
                // cancel reports nothing.
                mOnInputPinListener.onInputResult(-7004);
                mOnInputPinListener = null;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("cancel ext pin pad");
                mExternalPinPad.extPinPadCancel();
                if (mExOnInputPinListener != null) {
                    // The external listener receives a null PIN block on cancel. It clears itself
                    // when it runs.
                    mExOnInputPinListener.onInputResult(-7004, null);
                }
            }
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getRandomNum(byte[] randNumData) {
        if ((null == randNumData) || (0 == randNumData.length)) {
            return -2;
        }
        int len = randNumData.length;
        int ret = -1;
        try {
            ret = Ddi.ddi_security_rand(len, randNumData);
            // Any non-zero device result is reported as -1.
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
        try {
            //check param
            if (keyIndex < 0 || (null == trackData) || (0 == trackData.length)
                    || (trackData.length < trackDataLen)) {
                return null;
            }

            // Zero or negative lengths are rejected, because the copies below size their arrays
            // from trackDataLen.
            if (trackDataLen <= 0) {
                return null;
            }

            //get orignal track data
            byte[] buffer = new byte[trackDataLen];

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

                    System.arraycopy(trackData, 0, buffer, 0, buffer.length);
                    srcPos = buffer.length - 9;

                    //taking 8 bytes (left shifted one byte) for encryption
                    byte[] inputDataTemp1 = Arrays.copyOfRange(buffer, buffer.length - 9, buffer.length - 1);

                    //encrypt the data by TDKEY
                    encryptLRC1 = calcByWKey(keyIndex, WorkKeyTypeEnum.TDKEY, inputDataTemp1, inputDataTemp1.length, CalcModeEnum.ENCRYPT);
                    if (null == encryptLRC1) {
                        return null;
                    }
                    // The result is the copied buffer, with the encrypted 8 bytes written back at
                    // srcPos after the switch.
                    trackDataSaveTemp = buffer;
                    break;
                case SM4:
                    //get original track data
                    buffer = Arrays.copyOfRange(trackData, 0, trackDataLen);

                    byte[] inputDataTemp2 = null;
                    // The choice depends on the full array length, not on trackDataLen. A short
                    // array has all but its last byte padded with 0xFF to 16 bytes. For length 10,
                    // that is 9 data bytes and 7 padding bytes, giving a 17-byte result.
                    if (trackData.length < 17) {
                        paddingFlag = true;
                        //16 byte 0xff
                        inputDataTemp2 = new byte[16];
                        Arrays.fill(inputDataTemp2, (byte) 0xff);
                        System.arraycopy(buffer, 0, inputDataTemp2, 0, buffer.length - 1);
                    } else {
                        //taking 16 bytes for encryption
                        inputDataTemp2 = Arrays.copyOfRange(buffer, buffer.length - 17, buffer.length - 1);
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
                        // The last original byte is appended unencrypted after the 16-byte cipher
                        // block.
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

}
