package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

class PinPadImpl implements PinPad {
    private ExternalPinPad mExternalPinPad;
    //Device type
    private PinPadTypeEnum mPinPadTypeEnum;

    /**
     * While this is false, the DUKPT, account and injection methods return -1, null or nothing
     * without touching the device.
     */
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mIv;

    @Override
    public int dukptCipherKeyInject(int dukptKeyIdx, int decKeyIdx, WorkKeyTypeEnum wkte, DukptKeyTypeEnum dkte, CalcModeEnum cme, byte[] key, byte[] ksn) {
        // Return codes: -2 for null or negative arguments or a bad key or IV length, -1 when the
        // new interface is unsupported or the command fails, -7002 for an index above 19, -7001
        // for a missing key record, and -7999 for an unsupported cipher mode or a device open
        // failure.
        if (dukptKeyIdx >= 0 && dkte != null && decKeyIdx >= 0 && key != null && ksn != null && cme != null) {
            try {
                LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptKeyIdx, decKeyIdx, dkte, key.length);
                LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", wkte, cme, ByteUtils.byteArray2HexString(ksn));
                // Only 16- or 24-byte keys are accepted. This check runs before the interface
                // check, so a bad length gives -2 even when -1 would follow.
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
                // Byte 3 selects the algorithm, byte 0 carries the cipher-mode and direction
                // flags, and byte 2 is set only when a work key type is given. ECB encryption
                // leaves byte 0 at zero.
                byte[] modeByte = new byte[4];
                Arrays.fill(modeByte, (byte) 0);
                if (mAlgMode == AlgorithmModeEnum.AES) {
                    modeByte[3] = 0x04;
                } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                    modeByte[3] = 0x03;
                } else {
                    modeByte[3] = 0x00;
                }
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
                // With a work key type, decKeyIdx is a logical master-key index. It is replaced by
                // the real slot stored for that key type, and a missing record returns -7001. Any
                // type other than MAC, TD or PIN uses the TEK slot.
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
                byte[] decKeyIdxBs = ByteUtils.intToBytes2(decKeyIdx);
                // In ECB mode, or when no IV was set, the stored mIv is replaced by a zero IV of
                // block size: 16 bytes for AES/SM4, otherwise 8. An IV set earlier is therefore
                // discarded by an ECB call.
                if (mIv == null || mCipherMode == CipherModeEnum.ECB) {
                    if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                        mIv = new byte[16];
                    } else {
                        mIv = new byte[8];
                    }
                } else {
                    LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(mIv), mIv.length);
                    // In CBC mode a caller-supplied IV must match the block size, otherwise -2 is
                    // returned.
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
                // Logical DUKPT indexes 0..19 map to two groups of ten: 0..9 go to group 0 with
                // the same key index, 10..19 go to group 1 with index minus 10. For example, 13
                // becomes group 1, key 3.
                if (dukptKeyIdx < 10) {
                    tempGroupIdx = 0x00;
                    tempKeyIdx = dukptKeyIdx;
                } else {
                    tempGroupIdx = 0x01;
                    tempKeyIdx = dukptKeyIdx - 10;
                }

                int dataLen = 0;

                byte[] tempKsn = new byte[10];
                // The KSN is normalised to exactly 10 bytes. A longer KSN keeps only its first 10
                // bytes. A shorter one is right-aligned behind 0xFF fill, so an 8-byte KSN becomes
                // FF FF followed by its 8 bytes.
                if (ksn.length >= 10) {
                    System.arraycopy(ksn, 0, tempKsn, 0, tempKsn.length);
                } else {
                    Arrays.fill(tempKsn, (byte) 0xFF);
                    System.arraycopy(ksn, 0, tempKsn, tempKsn.length - ksn.length, ksn.length);
                }
                //keyType || groupIdx || keyIdx || kekLen || kek || ksnLen || ksn
                byte[] tempData = new byte[1 + 1 + 1 + 1 + key.length + 1 + 10];

                // BDK is sent as 0x00; every other DUKPT key type is sent as 0x01.
                tempData[dataLen++] = (dkte == DukptKeyTypeEnum.BDK ? (byte) 0x00 : (byte) 0x01);
                tempData[dataLen++] = (byte) tempGroupIdx;
                tempData[dataLen++] = (byte) tempKeyIdx;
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
                byte[] cmd = new byte[512];
                int cmdLen = 0;
                cmd[cmdLen++] = 0x01;
                cmd[cmdLen++] = 0x00;

                {//mode tag data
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
                    cmd[cmdLen++] = (byte) dataLen;
                    System.arraycopy(tempData, 0, cmd, cmdLen, dataLen);
                    cmdLen += dataLen;
                }

                LogUtils.debug("DataLen:{}", cmdLen);
                byte[] outData = new byte[128];
                int[] pInLen = new int[1];
                ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 0x0F, 0x01, cmdLen, cmd, pInLen, outData);

                LogUtils.debug("deal cmd ret:{}", ret);

                // The device is closed whatever the command result was. Any nonzero result is
                // reported as -1.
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
            // outData holds up to 24 bytes. Only ksnLen bytes, as reported by the device, are
            // returned, and any failure yields null.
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

    @Override
    public byte[] dukptEncrypt(int dukptKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        return dukptEncrypt(dukptKeyIdx, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    @Override
    public byte[] dukptEncrypt(int dukptKeyIdx, DukptKeyModeEnum dkme, byte[] data, int dataLen, DesAlgorithmModeEnum dame, byte[] iv) {
        try {
            if (dukptKeyIdx < 0 || dukptKeyIdx > 19) {
                return null;
            }
            // dataLen may not exceed data.length. An empty data array is rejected.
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
            // AES DUKPT needs the key generation type to be set; without it null is returned
            // before any device call.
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

            // Input is zero-padded to a multiple of 8, so dataLen 13 becomes 16. The returned
            // ciphertext has the padded length.
            byte[] encData = new byte[(dataLen + 7) / 8 * 8];

            byte[] desData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, desData, 0, dataLen);
            Ddi.ddi_dukpt_open();
            // Mode flags: ECB is sent as 0 and any other mode as 1. REQUEST is sent as 0 and any
            // other key mode as 1.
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

            // Bit 0x10 marks a non-REQUEST key mode and bit 0x01 a non-ECB mode, so a non-REQUEST
            // CBC call sends 0x11.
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
            // The output buffer is dataLen bytes, while the input is padded to a multiple of 8.
            // With dataLen 13 the input is 16 bytes and the output 13.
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

    @Override
    public int inputOnlinePinEps(final int[] pinLen, int mode, byte[] transactionISN, final int mKeyIdx, final OnPinPadInputListener listener) {
        try {
            // The transaction ISN must be exactly 6 bytes, as it is copied verbatim into the KSN
            // tag below.
            if (transactionISN == null || transactionISN.length != 6 || pinLen == null || pinLen.length == 0 || mode < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // 外接PinPad 调用的是中间库的pinpad
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));
                // Only the first and last entries of pinLen are passed to the external pad.
                return mExternalPinPad.inputOnlinePinEps(pinLen[0], pinLen[pinLen.length - 1], mode, transactionISN, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] pin) {
                        if (retCode == 0 && pin != null && pin.length == 8) {
                            // The type is switched to INTERNAL only around desByWKey and restored
                            // right after. The plain 8-byte PIN from the EPS command is encrypted
                            // with the PIN work key before it reaches the listener.
                            mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;

                            // 逆降级 用pinkey加密一遍  EPS指令得到的PIN明文
                            byte[] pb = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, pin, pin.length, CalcModeEnum.ENCRYPT);

                            mPinPadTypeEnum = PinPadTypeEnum.EXTERNAL;
                            LogUtils.debug("pb:{}", ByteUtils.byteArray2HexString(pb));
                            if (pb != null) {
                                listener.onInputResult(0, pb);
                            } else {
                                // Every failure path hands the listener 8 zero bytes rather than
                                // null.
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
                return inputPin(pinLen, mode, new OnInputPinListener() {
                    @Override
                    public void onInputResult(int retCode) {
                        LogUtils.debug("onInputResult retCode:{}", retCode);
                        if (retCode == 0) {
                            int tpkRealIndex = 0;
                            DBUtils dbUtils = new DBUtils();
                            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                            dbUtils.close();

                            // A missing key record is tolerated only in DUKPT mode, where
                            // tpkRealIndex stays 0.
                            if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                                LogUtils.error("没有tpk密钥");
                                // Each failure path cancels the PIN entry before notifying the
                                // listener.
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            if (keyBean != null) {
                                tpkRealIndex = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkRealIndex);
                            }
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
                            cmd[cmdLen++] = 0x01;
                            cmd[cmdLen++] = 0x00;
                            {//calc mode
                                cmd[cmdLen++] = 0x01;
                                cmd[cmdLen++] = (byte) 0x01;
                            }

                            {//kek index
                                cmd[cmdLen++] = 0x02;
                                cmd[cmdLen++] = 0x00;
                                // The index field is two bytes with the high byte fixed at 0, so
                                // only the low 8 bits of tpkRealIndex are sent. For example, 300
                                // would go out as 44.
                                cmd[cmdLen++] = 0x02;
                                cmd[cmdLen++] = 0x00;
                                cmd[cmdLen++] = (byte) tpkRealIndex;
                            }

                            {//iv
                                cmd[cmdLen++] = 0x03;
                                cmd[cmdLen++] = 0x00;
                                cmd[cmdLen++] = 0x01;
                                // The CBC flag is always sent. The IV tag is added only in CBC
                                // mode with a non-empty IV, and its length goes in two bytes.
                                cmd[cmdLen++] = (mCipherMode == CipherModeEnum.CBC ? (byte) 0x01 : 0x00);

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

                            if (ret != 0) {
                                LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            ret = Ddi.ddi_pinpad_closedevice(0, devhandle);
                            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(outData));
                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

                            // Entry is cancelled on success too, which ends the PIN session once
                            // the block has been read.
                            LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                            byte[] pinBlock = new byte[8];
                            // The PIN block is the 8 bytes that start at offset 3 of the device
                            // reply.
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

    @Override
    public boolean isExistExtPinPad() {
        if (null == mExternalPinPad) {
            return false;
        }
        // True only when an external pad is configured and its device-info query returns 0.
        return mExternalPinPad.extPinPadGetDeviceInfo() == 0;
    }

    @Override
    public int externalPinPadDisp(int resId, int row, boolean isRefreshScreen, byte[] desc) {
        return mExternalPinPad.pinPadDisp(resId, row,isRefreshScreen,desc);
    }

    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }

    @Override
    public int elecSignature(String content, int type, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        // Null content or a null listener returns -2 without touching the external pad.
        if (content == null || listener == null) {
            return -2;
        }
        return mExternalPinPad.signature(content,type, listener);
    }

    /**
     * Internal callback for PIN entry. A retCode of 0 is treated as success, and onSendKey is
     * forwarded to the caller's listener.
     */
    interface OnInputPinListener {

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
}
