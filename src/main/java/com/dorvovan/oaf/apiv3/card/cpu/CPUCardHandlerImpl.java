/*
 * Drives a contact, SAM or contactless CPU card through the native Ddi calls, or through an
 * ExternalReader when the reader type is set to OUTER. The slot type fixed at construction picks
 * the branch in most methods: RF uses the rf calls, and every other slot uses the iccpsam calls on
 * the slot number from CardUtils.getFactSlotNo. Power and activation results are recorded in the
 * shared PowerOnStatusKeeper, which active also reads so it can skip activation for a pre-powered
 * slot. Driver failures and thrown errors, including missing native methods or libraries, become
 * false, null or -1 results.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardUtils;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrRfIdcApdu;

import java.util.Arrays;

class CPUCardHandlerImpl implements CPUCardHandler {

    private Context mContext;
    private CardSlotTypeEnum slotType;
    /**
     * Defaults to INNER, so the Ddi calls are used until initCardReader selects OUTER; it is read
     * in the RF branches and in active and remove.
     */
    private ReaderTypeEnum mReaderType = ReaderTypeEnum.INNER;
    private ExternalReader externalReader = new ExternalReader();

    CPUCardHandlerImpl(Context context, CardSlotTypeEnum slotType) {
        mContext = context;
        this.slotType = slotType;
    }

    @Override
    public void initCardReader(ReaderTypeEnum readerType) {
        // Only stores the choice and opens nothing, so it must be called before the exchange,
        // activation or power-off it should affect.
        mReaderType = readerType;
    }

    @Override
    public String readUid() {
        try {
            byte[] uidData = new byte[64];
            int ret = Ddi.ddi_rf_ioctl_Uid(uidData);
            if (0 == ret) {
                // The driver fills a length-prefixed buffer: byte 0 is the UID length and the UID
                // follows, so for uidData[0] = 4, bytes 1 to 4 are returned as 8 hex characters; a
                // failed or throwing call gives null.
                byte[] realUidData = Arrays.copyOfRange(uidData, 1, uidData[0] + 1);
                return ByteUtils.byteArray2HexString(realUidData);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean powerOn(byte[] atr) {
        // A null buffer is rejected before any slot logic, even for RF.
        if (null == atr) {
            return false;
        }
        try {
            // For RF the atr buffer is left untouched.
            if (slotType == CardSlotTypeEnum.RF) {
                return true; // 由于射频因为没上电的概念，这里直接返回true即可
            }
            // Scratch buffer; the driver writes a length-prefixed ATR into it.
            byte[] atrRet = new byte[64];
            int ret = Ddi.ddi_iccpsam_poweron(CardUtils.getFactSlotNo(slotType), atrRet);
            LogUtils.debug("ddi_iccpsam_poweron return:{}", ret);
            if (ret == 0) {
                // 上电状态记录
                PowerOnStatusKeeper.getInstance().setStatus(slotType, true);

                // The ATR is length-prefixed, so atrRet[0] + 1 bytes, length byte included, are
                // copied into the caller's buffer; for atrRet[0] = 10 that is 11 bytes, and a
                // shorter caller buffer makes arraycopy throw, which is caught and reported as
                // false.
                LogUtils.debug("atr:{}", ByteUtils.byteArray2HexStringWithSpace(atrRet));
                // 只获取实际ATR数据
                System.arraycopy(atrRet, 0, atr, 0, atrRet[0] + 1);
                return true;
            } else {
                LogUtils.debug("poweron fail");
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void powerOff() {
        try {
            if (slotType == CardSlotTypeEnum.RF) {
                LogUtils.debug("非接卡槽关闭");
                // The external reader does its own power-off, while the inner reader needs both
                // poweroff and close.
                if (mReaderType == ReaderTypeEnum.OUTER) {
                    externalReader.powerOff();
                } else {
                    Ddi.ddi_rf_poweroff();
                    Ddi.ddi_rf_close();
                }
            } else {
                // Contact and SAM slots are powered off and closed on the physical slot number
                // mapped by CardUtils.getFactSlotNo.
                Ddi.ddi_iccpsam_poweroff(CardUtils.getFactSlotNo(slotType));
                Ddi.ddi_iccpsam_close(CardUtils.getFactSlotNo(slotType));
            }

            // The slot is marked off whenever none of the calls above threw; their return codes
            // are not checked.
            PowerOnStatusKeeper.getInstance().setStatus(slotType, false);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public int exchangeAPDUCmd(APDUEntity apduData) {
        // Return codes: -2 for a null request, -1 for any driver, response or thrown failure, 0
        // for success with status word and data stored back into apduData.
        if (null == apduData) {
            return -2;
        }
        try {
            LogUtils.debug("APDU数据\ngetCla:"
                    + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduData.getCla()})
                    + "\ngetIns:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduData.getIns()})
                    + "\ngetLc:" + apduData.getLc()
                    + "\ngetLe:" + apduData.getLe()
                    + "\ngetP1:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduData.getP1()})
                    + "\ngetP2:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduData.getP2()})
                    + "\ngetDataIn:" + ByteUtils.byteArray2HexStringWithSpace(apduData.getDataIn()));
            // 实际形成APDU命令
            byte[] cApdu = new byte[apduData.getLc() + 6];
            // cApdu is sized Lc + 6, exactly the header (4), Lc byte, data and Le byte; the
            // response buffer holds 2048 bytes and the Ddi calls are given 2047 as their limit.
            byte[] rApdu = new byte[2 * 1024];
            int[] rApduLen = new int[1];
            int ret = -1;


            // 获取APDU命令
            cApdu[0] = apduData.getCla();
            cApdu[1] = apduData.getIns();
            cApdu[2] = apduData.getP1();
            cApdu[3] = apduData.getP2();
            // Layout is CLA INS P1 P2, then Lc and the data only when Lc's low byte is non-zero,
            // then Le unless it is -1; for Lc = 2 and Le = 0, len = 4 + 1 + 2 + 1 = 8.
            int len = 4;
            if ((apduData.getLc() & 0xFF) > 0) {
                cApdu[4] = (byte) (apduData.getLc() & 0xFF);
                byte[] temp = apduData.getDataIn();
                // Copies Lc bytes from dataIn, so dataIn must hold at least Lc bytes or arraycopy
                // throws and the call returns -1.
                System.arraycopy(temp, 0, cApdu, 5, apduData.getLc());
                len = 5 + apduData.getLc();
            }
            // Le of -1 means no Le byte; any other value is sent as its low byte.
            if (apduData.getLe() != -1 && (apduData.getLe() & 0xFF) >= 0) {
                cApdu[len] = (byte) (apduData.getLe() & 0xFF);
                len++;
            }
            LogUtils.debug("cApdu:{},length:{}", ByteUtils.byteArray2HexStringWithSpace(cApdu), len);

            if (slotType == CardSlotTypeEnum.RF) {
                if (mReaderType == ReaderTypeEnum.OUTER) {
                    // The external reader takes no length argument, so it gets a copy trimmed to
                    // len, with a timeout of 10000.
                    ret = externalReader.exchangeApdu(Arrays.copyOf(cApdu, len), rApdu, rApduLen, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", ret);
                } else {
                    // The Ddi calls take the full buffer plus len.
                    ret = Ddi.ddi_rf_exchange_apdu(cApdu, len, rApdu, rApduLen, 2 * 1024 - 1);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", ret);
                }
            } else {
                ret = Ddi.ddi_iccpsam_exchange_apdu(CardUtils.getFactSlotNo(slotType), cApdu, len, rApdu, rApduLen, 2 * 1024 - 1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ret);
            }
            if (ret == 0) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduLen[0]))); //接收到的APDU报文
                // A response shorter than two bytes has no status word and is reported as -1.
                if (rApduLen[0] >= 2) {
                    /*
                     * 获取状态码SW
                     */
                    byte swa = rApdu[rApduLen[0] - 2];
                    byte swb = rApdu[rApduLen[0] - 1];
                    // The last two bytes are SW1 and SW2 and everything before them is data; for
                    // rApduLen = 10 the data is bytes 0 to 7 and the status word is bytes 8 and 9.
                    apduData.setSwa(swa);
                    apduData.setSwb(swb);
                    // 获取数据
                    byte[] dataOut = Arrays.copyOfRange(rApdu, 0, rApduLen[0] - 2);
                    apduData.setDataOut(dataOut);
                    apduData.setDataOutLen(rApduLen[0] - 2);
                    return 0;
                } else {
                    return -1;
                }
            } else {
                LogUtils.debug("exchangeAPDUCmd fail");
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] exchangeAPDUCmd(byte[] apduCmd) {
        try {
            // Raw variant: the caller supplies a complete command and gets the whole response,
            // trailing status word included; empty input, a driver failure or an exception gives
            // null.
            if (null != apduCmd && apduCmd.length > 0) {
                byte[] dataOut = new byte[2 * 1024];
                int[] dataOutLen = new int[1];
                int ret = -1;
                if (slotType == CardSlotTypeEnum.RF) {
                    if (mReaderType == ReaderTypeEnum.OUTER) {
                        ret = externalReader.exchangeApdu(apduCmd, dataOut, dataOutLen, 10000);
                        LogUtils.debug("externalReader.exchangeApdu return:{}", ret);
                    } else {
                        ret = Ddi.ddi_rf_exchange_apdu(apduCmd, apduCmd.length, dataOut, dataOutLen, 2 * 1024 - 1);
                        LogUtils.debug("ddi_rf_exchange_apdu return:{}", ret);
                    }
                } else {
                    ret = Ddi.ddi_iccpsam_exchange_apdu(CardUtils.getFactSlotNo(slotType), apduCmd, apduCmd.length, dataOut, dataOutLen, 2 * 1024 - 1);
                    LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ret);
                }
                //交互指令有返回值
                if (ret == 0) {
                    LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(dataOut, 0, dataOutLen[0])));
                    return Arrays.copyOfRange(dataOut, 0, dataOutLen[0]);
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] exchangeAPDUCmdForIdentityCard(byte[] apduCmd) {
        if (null == apduCmd) {
            return null;
        }
        try {
            // Uses ddi_innerkey_ioctl_identity_card with StrRfIdcApdu wrappers regardless of slot
            // and reader type, and returns the output apdu array as the driver filled it, or null.
            LogUtils.debug("in apdu:{}", ByteUtils.byteArray2HexString(apduCmd));
            int result;
            StrRfIdcApdu input;
            StrRfIdcApdu output;
            //request data
            input = new StrRfIdcApdu();
            //response data
            output = new StrRfIdcApdu();
            //ddi_innerkey_ioctl_identity_card
            input.setLen(apduCmd.length);
            input.setApdu(apduCmd);
            result = Ddi.ddi_innerkey_ioctl_identity_card(input, output);
            LogUtils.debug("result:{}", result);
            //交互指令有返回值
            if (result == 0) {
                LogUtils.debug("out len:{}", output.getLen());
                LogUtils.debug("out apdu:{}", ByteUtils.byteArray2HexString(output.getApdu()));
                return output.getApdu();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean active() {
        try {
            // A slot flagged pre-powered is marked powered but still without a card, and reported
            // active without any driver call.
            if (PowerOnStatusKeeper.getInstance().isPrePowerOn(slotType)) {
                // 设置已上电，但仍无卡状态
                PowerOnStatusKeeper.getInstance().setStatus(slotType, true, false);
                return true;
            }

            int ret;
            // Activation goes to the external or inner reader by reader type alone; the slot type
            // is not consulted here.
            if (mReaderType == ReaderTypeEnum.OUTER) {
                ret = externalReader.active();
            } else {
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("activate return:{}", ret);
            }

            if (ret == 0) {
                PowerOnStatusKeeper.getInstance().setStatus(slotType, true);
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("active fail");
        }
        return false;
    }

    @Override
    public boolean remove() {
        try {
             int ret;
            // The external reader has no removal step, so it counts as removed at once and its
            // status is cleared.
            if (mReaderType == ReaderTypeEnum.OUTER) {
                ret = 0;
            } else {
                ret = Ddi.ddi_rf_remove();
            }
            LogUtils.debug("remove return:{}", ret);
            if (ret == 0) {
                PowerOnStatusKeeper.getInstance().setStatus(slotType, false);
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("remove fail");
        }
        return false;
    }
}
