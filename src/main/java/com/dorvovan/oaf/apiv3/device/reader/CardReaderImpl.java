/*
 * Drives the terminal's card slots through the native Ddi driver: the contact ICC and PSAM slots,
 * the contactless RF field (or an ExternalReader when the OUTER reader type is selected) and the
 * magnetic stripe reader. The setters only record settings in fields. open(RF) applies the FeliCa
 * codes and the power-on mask built from those settings, and searchCard copies them into the
 * SearchCard singleton before it starts a search. The slot and card methods catch Exception,
 * NoSuchMethodError and UnsatisfiedLinkError, print the stack trace and fall back to -1, null,
 * false or no action. searchCard returns -2 for rejected arguments and -1 for a caught error.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrPiccAInfo;
import com.xinguodu.ddiinterface.struct.StrPiccBInfo;

import java.util.Arrays;
import java.util.HashSet;

class CardReaderImpl implements CardReader {
    private Context mContext;
    private final int DDI_RF_CTL_VER = 0;
    private final int DDI_ICCPSAM_CTL_VER = 0;
    private static final int PICC_STATUS_MEMB_SRT = 0x0601;
    private static final int PICC_STATUS_MEMB_CTICKET = 0x0602;

    /**
     * The FeliCa settings are only stored here. They reach the hardware when open(RF) runs and are
     * handed to SearchCard by searchCard. Each code stays null until its setter is called.
     */
    private boolean mSupportFelica;
    private byte[] mFelicaSystemCode;
    private byte[] mFelicaRequestCode;

    /**
     * Set by setMagReaderRawData and only passed on to SearchCard; this class does not read it
     * otherwise.
     */
    private boolean mMagReaderRawData;
    /**
     * INNER by default. OUTER sends RF open, RF close and searchCard to mExternalReader, which
     * setSearchReader creates.
     */
    private ReaderTypeEnum mReaderType = ReaderTypeEnum.INNER;
    private ExternalReader mExternalReader;
    /**
     * Null means no single-type restriction. In that case rfPowerOnCardType builds the full mask.
     */
    private RfCardTypeEnum readOnlyOneCardTye;
    private CardTypeBExtendedEntity cardTypeBExtendedEntity;
    private P2PEConfiguration securityConfiguration = null;

    /**
     * Initialises the shared P2PE configuration through P2PEUtils each time an instance is built.
     * setP2PEConfiguration later passes a new one to P2PEUtils.
     */
    public CardReaderImpl(Context ctx) {
        this.mContext = ctx;
        LogUtils.debug("init P2PEConfiguration");
        P2PEUtils.initP2peConfiguration();
    }

    @Override
    public int searchCard(HashSet<CardSlotTypeEnum> slotTypes, int timeout, OnCardInfoListener listener) {
        try {
            // A null or empty slot set, a negative timeout or a null listener returns -2 before
            // any state changes. A timeout of 0 is accepted.
            if (null == slotTypes || 0 == slotTypes.size() || timeout < 0 || null == listener) {
                return -2;
            }
            // PSAM slots cannot be searched. Any PSAM in the set rejects the whole request, even
            // when it is mixed with ICC or RF slots.
            if (slotTypes.contains(CardSlotTypeEnum.PSAM1) || slotTypes.contains(CardSlotTypeEnum.PSAM2) || slotTypes.contains(CardSlotTypeEnum.PSAM3) || slotTypes.contains(CardSlotTypeEnum.PSAM4)) {
                return -2;
            }
            // Resets the power-on status, then pushes every stored setting into the SearchCard
            // singleton before start, so the search runs with the current values. The external
            // reader is passed only when OUTER is selected and is null otherwise.
            PowerOnStatusKeeper.getInstance().initPowerOnStatus();
            SearchCard.getInstance().setSupportFelica(this.mSupportFelica);
            SearchCard.getInstance().setFelicaSystemCode(this.mFelicaSystemCode);
            SearchCard.getInstance().setFelicaRequestCode(this.mFelicaRequestCode);
            SearchCard.getInstance().setReadOnlyOneCardType(this.readOnlyOneCardTye);
            SearchCard.getInstance().setMagReaderRawData(this.mMagReaderRawData);
            SearchCard.getInstance().setExternalReader(mReaderType == ReaderTypeEnum.OUTER ? mExternalReader : null);
            // 0 means that start returned without throwing.
            SearchCard.getInstance().start(slotTypes, timeout, listener);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void stopSearch() {
        try {
            SearchCard.getInstance().stop();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void open(CardSlotTypeEnum cardSlotType) {
        if (null == cardSlotType) {
            return;
        }
        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    // All seven contact slots go through the iccpsam driver. The driver slot
                    // number comes from CardUtils.getFactSlotNo.
                    Ddi.ddi_iccpsam_open(CardUtils.getFactSlotNo(cardSlotType));
                    break;
                case RF:
                    LogUtils.debug("非接卡槽打开");
                    // With the external reader only powerOn is called, with a 60 000 ms timeout
                    // and a 16-byte type buffer. Its result is only logged, and neither the Ddi RF
                    // calls nor the FeliCa codes are applied.
                    if (mReaderType == ReaderTypeEnum.OUTER) {
                        byte[] type = new byte[16];
                        int ret = mExternalReader.powerOn(60 * 1000, type);
                        LogUtils.debug("mExternalReader.powerOn ret:{}", ret);
                        return;
                    }
                    Ddi.ddi_rf_open();
                    // The FeliCa codes are set after ddi_rf_open and before power-on. A code that
                    // was never set is skipped, and only the first byte of the request code is
                    // sent.
                    if (this.mSupportFelica) {
                        if (null != this.mFelicaSystemCode) {
                            Ddi.ddi_rf_iotrl_felica_set_syscode(this.mFelicaSystemCode);
                        }
                        if (null != this.mFelicaRequestCode) {
                            Ddi.ddi_rf_iotrl_felica_set_reqcode(this.mFelicaRequestCode[0]);
                        }
                    }
                    // The mask comes from rfPowerOnCardType. The power-on result is only logged,
                    // so open gives no sign of failure.
                    int ret = Ddi.ddi_rf_poweron(rfPowerOnCardType());
                    LogUtils.debug("ddi_rf_poweron ret:{}", ret);
                    break;
                case SWIPE:
                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the card-type mask for ddi_rf_poweron. A restriction to TYPE_A_CPU, TYPE_B_CPU or
     * FELICA returns only that bit (0x01, 0x02 or 0x04) and ignores FeliCa support and the
     * extended type B settings. Any other restricted type falls through to the full mask. Example:
     * FeliCa on, SRT512 off and CTS512 on gives 0x07 | 0x200 = 0x207.
     */
    private int rfPowerOnCardType() {
        if (null != this.readOnlyOneCardTye) {
            switch (this.readOnlyOneCardTye) {
                case TYPE_A_CPU:
                    return 0x01;
                case TYPE_B_CPU:
                    return 0x02;
                case FELICA:
                    return 0x04;
            }

        }

        // 0x03 is the type A bit 0x01 plus the type B bit 0x02. With FeliCa support the base also
        // has the FeliCa bit 0x04. Extended type B bits are ORed on top, e.g. 0x03 | 0x100 |
        // 0x200 = 0x303.
        int type;
        if (this.mSupportFelica) {
            type = 0x03 | 0x04;
        } else {
            type = 0x03;
        }
        if (this.cardTypeBExtendedEntity != null) {
            if (this.cardTypeBExtendedEntity.isSupportTypeBCardSRT512()) {
                type |= 0x100;
            }
            if (this.cardTypeBExtendedEntity.isSupportTypeBCardCTS512()) {
                type |= 0x200;
            }
        }
        LogUtils.debug("rfPowerOnCardType type:{}", type);
        return type;
    }

    @Override
    public void close(CardSlotTypeEnum cardSlotType) {
        if (null == cardSlotType) {
            return;
        }

        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    // The slot is powered off before its driver handle is closed.
                    int slot = CardUtils.getFactSlotNo(cardSlotType);
                    Ddi.ddi_iccpsam_poweroff(slot);
                    Ddi.ddi_iccpsam_close(slot);
                    break;
                case SWIPE:
                    Ddi.ddi_mag_close();
                    break;
                case RF:
                    // The external reader only gets powerOff. The internal RF calls below are
                    // skipped.
                    if (mReaderType == ReaderTypeEnum.OUTER) {
                        mExternalReader.powerOff();
                        return;
                    }
                    // The internal field is torn down in the reverse order of open: remove, power
                    // off, close.
                    Ddi.ddi_rf_remove();
                    Ddi.ddi_rf_poweroff();
                    LogUtils.debug("非接卡槽关闭");
                    Ddi.ddi_rf_close();
                    break;
                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the slot and polls its status up to five times, with no delay between polls. A status
     * above 1 counts as a card. When a card is found the method returns without closing, so the
     * slot stays open and powered for the caller. Otherwise the slot is closed and the result is
     * false. SWIPE and any other slot give false without opening anything.
     */
    @Override
    public boolean isCardExist(CardSlotTypeEnum cardSlotType) {
        if (null == cardSlotType) {
            return false;
        }

        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    open(cardSlotType);
                    for (int i = 0; i < 5; i++) {
                        int result = Ddi.ddi_iccpsam_get_status(CardUtils.getFactSlotNo(cardSlotType));
                        LogUtils.debug("ddi_iccpsam_get_status {}", result);
                        if (result > 1) {
                            return true;
                        }
                    }
                    close(cardSlotType);
                    break;
                case RF:
                    open(cardSlotType);
                    for (int i = 0; i < 5; i++) {
                        int result = Ddi.ddi_rf_get_status();
                        LogUtils.debug("ddi_rf_get_status {}", result);
                        if (result > 1) {
                            return true;
                        }
                    }
                    close(cardSlotType);
                    break;
                case SWIPE:
                default:
                    return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Polls ddi_rf_get_status up to five times and maps the first status above 1. The two MEMB
     * constants map to the SRT512 and CTS512 type B cards, 2 maps to null, and 3, 4 and 7 map to
     * type A CPU, type B CPU and FeliCa. Any slot other than RF, five polls of 0 or 1, or a caught
     * error give null. The field is not opened here, so a caller is expected to have opened RF
     * first.
     */
    @Override
    public RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlotTypeEnum) {
        try {
            if (cardSlotTypeEnum != CardSlotTypeEnum.RF) {
                return null;
            }
            for (int i = 0; i < 5; i++) {
                int ret = Ddi.ddi_rf_get_status();
                LogUtils.debug("ddi_rf_get_status {}", ret);
                if (ret > 1) {
                    switch (ret) {
                        case PICC_STATUS_MEMB_SRT:
                            return RfCardTypeEnum.CARD_TYPE_B_SRT512;
                        case PICC_STATUS_MEMB_CTICKET:
                            return RfCardTypeEnum.CARD_TYPE_B_CTS512;
                        case 2:
                            return null;
                        case 3:
                            return RfCardTypeEnum.TYPE_A_CPU;
                        case 4:
                            return RfCardTypeEnum.TYPE_B_CPU;
                        case 7:
                            return RfCardTypeEnum.FELICA;
                        default: {
                            // Other statuses: classify the card by its SAK
                            byte[] outData = new byte[1];
                            ret = Ddi.ddi_rf_ioctl_Sak(outData);
                            LogUtils.debug("sak:{}", ByteUtils.byteArray2HexString(outData));
                            if (ret == 0) {
                                // For example, SAK 0x08 maps to S50. A failed SAK read returns
                                // null rather than MEMORY_OTHER.
                                return CardUtils.getRfCardType(outData[0]);
                            }
                            return null;
                        }
                    }
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the type A card data from the driver. A status of 0 is classified by SAK and ATQA in
     * CardUtils.getNxpCardType; any other status, or a caught error, gives null.
     */
    @Override
    public RfCardNxpTypeEnum getRfCardNxpType() {
        LogUtils.debug("NXP Standard getRfCardType");

        try {
            StrPiccAInfo strPiccAInfo = new StrPiccAInfo();
            int status = Ddi.ddi_rf_ioctl_picc_info(strPiccAInfo);
            LogUtils.debug("ddi_rf_ioctl_picc_info status:{}", status);
            if (status == 0) {
                return CardUtils.getNxpCardType(strPiccAInfo);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Success is a driver result equal to DDI_RF_CTL_VER, which is 0; anything else gives -1. uid
     * and ats are copied only up to their reported lengths and are left unchanged when that length
     * is 0. sak and atqa are always overwritten. A null entity causes a caught exception after the
     * driver call and returns -1.
     */
    @Override
    public int getRfCardInfo(TypeAInfoEntity typeAInfoEntity) {
        try {
            StrPiccAInfo strPiccAInfo = new StrPiccAInfo();
            if (Ddi.ddi_rf_ioctl_picc_info(strPiccAInfo) == DDI_RF_CTL_VER) {
                if (strPiccAInfo.getUid_len() > 0) {
                    typeAInfoEntity.uid = Arrays.copyOfRange(strPiccAInfo.getUid(), 0, strPiccAInfo.getUid_len());
                }

                typeAInfoEntity.sak = strPiccAInfo.getSak();
                typeAInfoEntity.atqa = strPiccAInfo.getAtqa();

                if (strPiccAInfo.getAts_len() > 0) {
                    typeAInfoEntity.ats = Arrays.copyOfRange(strPiccAInfo.getAts(), 0, strPiccAInfo.getAts_len());
                }

                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Follows the same pattern as the type A overload. atqb and attrResp are copied only up to
     * their reported lengths and are left as they were when that length is 0.
     */
    @Override
    public int getRfCardInfo(TypeBInfoEntity typeBInfoEntity) {
        try {
            StrPiccBInfo strPiccBInfo = new StrPiccBInfo();
            if (Ddi.ddi_rf_ioctl_picc_info(strPiccBInfo) == DDI_RF_CTL_VER) {
                if (strPiccBInfo.getAtqb_len() > 0) {
                    typeBInfoEntity.atqb = Arrays.copyOfRange(strPiccBInfo.getAtqb(), 0, strPiccBInfo.getAtqb_len());
                }

                if (strPiccBInfo.getAttr_rsp_len() > 0) {
                    typeBInfoEntity.attrResp = Arrays.copyOfRange(strPiccBInfo.getAttr_rsp(), 0, strPiccBInfo.getAttr_rsp_len());
                }

                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Negative lengths are rejected, but the value is then cast to a byte, so 256 is sent as 0 and
     * 200 as 0xC8. The slot is opened first and is not closed afterwards.
     */
    @Override
    public void setETU(CardSlotTypeEnum cardSlotType, int etuLength) {
        if (null == cardSlotType || etuLength < 0) {
            return;
        }

        try {
            open(cardSlotType);
            byte slot = (byte) CardUtils.getFactSlotNo(cardSlotType);
            Ddi.ddi_iccpsam_ioctl_etud(slot, (byte) etuLength);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSupportFelica(boolean isSupportFelica) {
        this.mSupportFelica = isSupportFelica;
    }

    @Override
    public void setFelicaSystemCode(byte[] systemCode) {
        this.mFelicaSystemCode = systemCode;
    }

    /**
     * Stored as a one-element array, so null can stand for "not set". open sends element 0.
     */
    @Override
    public void setFelicaRequestCode(byte reqcode) {
        this.mFelicaRequestCode = new byte[]{reqcode};
    }

    @Override
    public void setReadOnlyOneCardType(RfCardTypeEnum readOnlyOneCardType) {
        this.readOnlyOneCardTye = readOnlyOneCardType;
    }

    /**
     * Opens the magstripe driver and sends the same ioctl command with a one-byte input: 1 to
     * enable, 0 to disable. The driver is closed in finally even when the ioctl throws. The flag
     * is assigned before the ioctl, so it changes even if the driver call fails, and it takes
     * effect in SearchCard at the next searchCard.
     */
    @Override
    public void setMagReaderRawData(boolean mag) {
        try {
            Ddi.ddi_mag_open();
            if (mag) {
                mMagReaderRawData = true;
                LogUtils.debug("开启数据原始数据");
                int[] outleng = new int[1];
                byte[] outbuff = new byte[20];
                byte[] inbuff = new byte[]{(byte) 0x01};
                Ddi.ddi_mag_ioctl_for_java(0x15, 0x01, inbuff, outleng, outbuff);
            } else {
                mMagReaderRawData = false;
                LogUtils.debug("关闭读原始数据");
                int[] outleng = new int[1];
                byte[] outbuff = new byte[20];
                byte[] inbuff = new byte[]{(byte) 0x00};
                Ddi.ddi_mag_ioctl_for_java(0x15, 0x01, inbuff, outleng, outbuff);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        } finally {
            Ddi.ddi_mag_close();
        }
    }

    /**
     * Each call with OUTER creates a new ExternalReader and replaces the previous one. Switching
     * to INNER keeps the old instance, but open, close and searchCard ignore it because they
     * compare the type with OUTER. For the same reason a null type acts as INNER. The result is 0
     * in every case.
     */
    @Override
    public int setSearchReader(ReaderTypeEnum readerTypeEnum) {
        this.mReaderType = readerTypeEnum;
        if (readerTypeEnum == ReaderTypeEnum.OUTER) {
            mExternalReader = new ExternalReader();
        }
        return 0;
    }

    /**
     * Null returns -1 and keeps the previous setting. A new entity takes effect at the next
     * open(RF) through rfPowerOnCardType.
     */
    @Override
    public int setSupportExtendedTypeBCard(CardTypeBExtendedEntity cardTypeBExtendedEntity) {
        if (cardTypeBExtendedEntity == null) {
            return -1;
        }
        this.cardTypeBExtendedEntity = cardTypeBExtendedEntity;
        return 0;
    }

    /**
     * Sends control command DDI_RF_CTL_VER (0) to the RF driver with 64-byte buffers and returns
     * null on a nonzero result. outLen is not used: the whole buffer is decoded with the platform
     * default charset, and trim removes trailing zero bytes and spaces because both are at or
     * below U+0020.
     */
    @Override
    public String getRfDriverVersion() {
        byte[] inBuff = new byte[64];
        int[] outLen = new int[1];
        byte[] outBuff = new byte[64];
        int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_VER, 0x00, inBuff, outLen, outBuff);
        if (ret != 0) {
            return null;
        }
        LogUtils.debug("getRfDriverVersion  :{}", ByteUtils.byteArray2HexString(outBuff));
        LogUtils.debug("getRfDriverVersion  :{}", new String(outBuff).trim());
        return new String(outBuff).trim();
    }

    /**
     * Works the same way as getRfDriverVersion, using the iccpsam driver and DDI_ICCPSAM_CTL_VER.
     */
    @Override
    public String getIccDriverVersion() {
        byte[] inBuff = new byte[64];
        int[] outLen = new int[1];
        byte[] outBuff = new byte[64];
        int ret = Ddi.ddi_iccpsam_ioctl_for_java(DDI_ICCPSAM_CTL_VER, 0x00, inBuff, outLen, outBuff);
        if (ret != 0) {
            return null;
        }
        LogUtils.debug("getIccDriverVersion  :{}", ByteUtils.byteArray2HexString(outBuff));
        LogUtils.debug("getIccDriverVersion  :{}", new String(outBuff).trim());
        return new String(outBuff).trim();
    }

    /**
     * Null returns -1 and leaves the configuration as it was. Otherwise the configuration is
     * handed to P2PEUtils rather than stored in this instance.
     */
    @Override
    public int setP2PEConfiguration(P2PEConfiguration configuration) {
        if (configuration == null) {
            return -1;
        }
        P2PEUtils.setP2peConfiguration(configuration);
        LogUtils.debug("===================Set P2PEConfiguration==================");
        return 0;
    }

}
