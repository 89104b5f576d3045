/*
 * Reads a magnetic-stripe card through the device's encrypted read call and turns the
 * length-prefixed result into a CardInfoEntity. The static isUseP2PE switch and the static
 * configuration are shared state. A configuration must be stored with setP2peConfiguration before
 * processP2PEGetCardData can return data, and initP2peConfiguration clears it again. The read path
 * finds the key slot from the DUKPT key index or from the key database, builds mode bytes from the
 * configuration enums' ordinals, calls the native reader and parses six fields from its output
 * buffer.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.xinguodu.ddiinterface.Ddi;

public class P2PEUtils {
    /**
     * Global switch checked first by isP2PEMode and processP2PEGetCardData; while it is false they
     * return false and null without touching the device.
     */
    public static boolean isUseP2PE;
    /**
     * Shared configuration read by processP2PEGetCardData; while it is null no card read is
     * attempted.
     */
    public static P2PEConfiguration p2peConfiguration;

    public static P2PEConfiguration getP2peConfiguration() {
        return p2peConfiguration;
    }

    /**
     * After this, processP2PEGetCardData returns null until setP2peConfiguration is called again.
     */
    public static void initP2peConfiguration() {
        p2peConfiguration = null;
    }

    public static void setP2peConfiguration(P2PEConfiguration p2peConfiguration) {
        // The argument is stored before logging, so a null configuration is still kept; the
        // exception its getters then throw is caught and printed.
        try {
            P2PEUtils.p2peConfiguration = p2peConfiguration;
            LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
            LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
            LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
            LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
            LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
            LogUtils.debug("encryptPaddingModeEnum :{}", p2peConfiguration.getEncryptPaddingModeEnum());
            LogUtils.debug("encryptPaddingCharacter :{}", p2peConfiguration.getEncryptPaddingCharacter());
            LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
            LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
            LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
            LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when isUseP2PE is set and the native SRED state query returns 0; if the query
     * throws, the state stays -1 and the result is false.
     */
    public static boolean isP2PEMode() {
        int isP2PE = -1;
        if (!isUseP2PE) return false;
        try {
            isP2PE = Ddi.ddi_sys_get_sred_state();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("isP2PE :{}", isP2PE);
        return isP2PE == 0;
    }

    /**
     * Returns null if the switch is off, there is no configuration, the database key is missing,
     * the native call fails or returns 16 bytes or fewer, a required field is empty, or anything
     * is thrown. PAN and masked PAN are always required; when isCheckNullF is true an empty track
     * 2 or expiry date is accepted.
     */
    public static CardInfoEntity processP2PEGetCardData(boolean isCheckNullF) {
        int ret;
        int[] p_outlen = new int[1];
        byte[] p_outdata = new byte[2048];

        if (!isUseP2PE) return null;
        if (p2peConfiguration == null) {
            return null;
        }
        int releaseF = -1;
        CardInfoEntity cardInfoEntity = new CardInfoEntity();

        // A configured IV is used as is; otherwise a fixed default of 16 bytes for the three AES
        // types and 8 bytes for the others.
        byte[] p_iv = p2peConfiguration.getIv() != null ? p2peConfiguration.getIv() : (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) ? ByteUtils.hexString2ByteArray("00000000000000000000000000000000") : ByteUtils.hexString2ByteArray("0000000000000000");
        int realKeyIndex = 0;

        // For DUKPT, an index below 10 is used directly with flag 0, and an index of 10 or more is
        // lowered by 10 with flag 1; for example, key index 12 gives slot 2 and flag 1.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getKeyIndex() < 10) {
                realKeyIndex = p2peConfiguration.getKeyIndex();
                releaseF = 0;
            } else {
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
                releaseF = 1;
            }
        } else {
            // Other schemes look the key up by index in the key database; the connection is closed
            // before the null check so it is released on both paths.
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (keyBean == null) {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
            realKeyIndex = keyBean.getTekRealIndex();
            releaseF = 1;
        }

        int requestMode = 0;
        // Only DUKPT sets a request mode: the AES types pass 5 and the other types pass the DUKPT
        // key mode's ordinal; other schemes keep 0.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            requestMode = (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) ? 5 : p2peConfiguration.getDukptKeyModeEnum().ordinal();
        }

        // The native call receives enum ordinals, so reordering constants in these enums changes
        // the bytes sent to the device.
        int p2peAlgType = p2peConfiguration.getAlgTypeEnum().ordinal();
        int isAes = (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) ? 1 : 0;

        LogUtils.debug("groupIdx :{}", releaseF);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p_iv));
        LogUtils.debug("requestMode :{}", (byte) requestMode);
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("encryptPaddingModeEnum :{}", p2peConfiguration.getEncryptPaddingModeEnum());
        LogUtils.debug("encryptPaddingCharacter :{}", p2peConfiguration.getEncryptPaddingCharacter());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        try {
            ret = Ddi.ddi_mag_read_encrypt((byte) p2peAlgType, (byte) p2peConfiguration.getKeySchemeModeEnum().ordinal(), releaseF, realKeyIndex, (byte) isAes, (byte) requestMode, (byte) p2peConfiguration.getCalcModeEnum().ordinal(), p_iv, (byte) p2peConfiguration.getEncryptPaddingModeEnum().ordinal(), p2peConfiguration.getEncryptPaddingCharacter(), (byte) p2peConfiguration.getExpiredDateMode().ordinal(), p2peConfiguration.getPreLenPanMask(), p2peConfiguration.getSufLenPanMask(), p_outlen, p_outdata);
            LogUtils.debug("ret :{}", ret);
            // The buffer is parsed only when the call returns 0 and reports more than 16 output
            // bytes; otherwise control falls through to return null.
            if ((ret == 0) && (p_outlen[0] > 16)) {
                LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
                LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));
                // 1 len + PAN; 1 len + Track1; 1 len + Track2; 1 len + Track3; 1 len + masked PAN; 1 len + ExpiredDate
                int offset = 0;
                // Each field is one length byte followed by that many bytes. Because the length is
                // a signed Java byte, values above 127 read as negative and count as empty. The
                // offset moves past each length byte even when its field is empty.
                byte retLen = p_outdata[offset++];
                if (retLen > 0) {
                    byte[] bytes = new byte[retLen];
                    System.arraycopy(p_outdata, offset, bytes, 0, retLen);
                    offset += retLen;
                    cardInfoEntity.setCardNo(ByteUtils.byteArray2HexString(bytes));
                    LogUtils.debug("setCardNo:{}", (Object) ByteUtils.byteArray2HexString(bytes));
                } else {
                    LogUtils.debug("the len of Pan <=0, error");
                    return null;
                }
                retLen = p_outdata[offset++];
                if (retLen > 0) {
                    byte[] bytes = new byte[retLen];
                    System.arraycopy(p_outdata, offset, bytes, 0, retLen);
                    offset += retLen;
                    cardInfoEntity.setTk1(ByteUtils.byteArray2HexString(bytes));
                    LogUtils.debug("setTk1:{}", (Object) ByteUtils.byteArray2HexString(bytes));
                }
                retLen = p_outdata[offset++];
                if (retLen > 0) {
                    byte[] bytes = new byte[retLen];
                    System.arraycopy(p_outdata, offset, bytes, 0, retLen);
                    offset += retLen;
                    cardInfoEntity.setTk2(ByteUtils.byteArray2HexString(bytes));
                    LogUtils.debug("setTk2:{}", (Object) ByteUtils.byteArray2HexString(bytes));
                } else {
                    // An empty track 2 fails only when isCheckNullF is false.
                    if (!isCheckNullF) {
                        LogUtils.debug("the len of track2 <=0, error");
                        return null;
                    }
                }
                retLen = p_outdata[offset++];
                if (retLen > 0) {
                    byte[] bytes = new byte[retLen];
                    System.arraycopy(p_outdata, offset, bytes, 0, retLen);
                    offset += retLen;
                    cardInfoEntity.setTk3(ByteUtils.byteArray2HexString(bytes));
                    LogUtils.debug("setTk3:{}", (Object) ByteUtils.byteArray2HexString(bytes));
                }
                retLen = p_outdata[offset++];
                if (retLen > 0) {
                    byte[] bytes = new byte[retLen];
                    System.arraycopy(p_outdata, offset, bytes, 0, retLen);
                    offset += retLen;
                    cardInfoEntity.setMaskCardNo(ByteUtils.byteArray2HexString(bytes));
                    LogUtils.debug("setMaskPan:{}", (Object) ByteUtils.byteArray2HexString(bytes));
                } else {
                    LogUtils.debug("the len of Mask Pan <=0, error");
                    return null;
                }
                // Last field, so the offset is not advanced after it.
                retLen = p_outdata[offset++];
                if (retLen > 0) {
                    byte[] bytes = new byte[retLen];
                    System.arraycopy(p_outdata, offset, bytes, 0, retLen);
                    cardInfoEntity.setExpiredDate(ByteUtils.byteArray2HexString(bytes));
                    LogUtils.debug("setExpiredDate:{}", (Object) ByteUtils.byteArray2HexString(bytes));
                } else {
                    if (!isCheckNullF) {
                        LogUtils.debug("the len of Expired date <=0, error");
                        return null;
                    }
                }
                // Marks the result as a swiped card that is not a chip card.
                cardInfoEntity.setCardExistslot(CardSlotTypeEnum.SWIPE);
                cardInfoEntity.setICC(false);
                cardInfoEntity.setInCardBin(false);
                return cardInfoEntity;
            }
        } catch (Exception | Error e) {
            LogUtils.debug("processP2PEGetCardData Exception");
            e.printStackTrace();
        }
        return null;
    }
}
