/*
 * Static helpers that turn slot enums into driver slot numbers and classify contactless cards from
 * the SAK byte and the ATQA bytes reported by the driver.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.struct.StrPiccAInfo;

public class CardUtils {

    /**
     * PSAM1 to PSAM4 map to 1 to 4. Every other slot, including the ICC slots, maps to 0. A null
     * slot throws NullPointerException from the switch.
     */
    public static int getFactSlotNo(CardSlotTypeEnum cardSlotType) {
        int slot = 0;
        switch (cardSlotType) {
            case PSAM1:
                slot = 1;
                break;
            case PSAM2:
                slot = 2;
                break;
            case PSAM3:
                slot = 3;
                break;
            case PSAM4:
                slot = 4;
                break;
            default:
                break;
        }
        LogUtils.debug("getFactSlotNo slotType:{}", cardSlotType);
        LogUtils.debug("getFactSlotNo slot:{}", slot);
        return slot;
    }

    /**
     * Plain SAK lookup. 0x00, 0x08, 0x18, 0x20, 0x28 and 0x38 map to the listed types; any other
     * byte, for example 0x60, gives MEMORY_OTHER.
     */
    public static RfCardTypeEnum getRfCardType(byte sak) {
        switch (sak) {
            case 0x00:
                return RfCardTypeEnum.ULTRALIGHT;
            case 0x08:
                return RfCardTypeEnum.S50;
            case 0x18:
                return RfCardTypeEnum.S70;
            case 0x20:
                return RfCardTypeEnum.TYPE_A_CPU;
            case 0x28:
                return RfCardTypeEnum.S50_PRO;
            case 0x38:
                return RfCardTypeEnum.S70_PRO;
            default:
                return RfCardTypeEnum.MEMORY_OTHER;
        }
    }

    public static RfCardNxpTypeEnum getNxpCardType(StrPiccAInfo strPiccAInfo) {
        byte sak = strPiccAInfo.getSak();

        // The ATQA bytes are folded into an int in big-endian order, so {0x44, 0x03} gives 0x4403.
        // A null or empty array leaves 0.
        int atqa = 0;
        if (strPiccAInfo.getAtqa() != null) {
            byte[] temp = strPiccAInfo.getAtqa();

            for (byte b : temp) {
                atqa = (atqa << 8) + (b & 0xFF);
            }
        }

        LogUtils.debug("sak:{} atqa:{}", (int) sak, atqa);


        // The branches are tried in order and the first match wins, which settles overlaps early.
        // SAK 0x08 with ATQA 0x0400 is MifareClassic1K, not MifarePlus, and SAK 0x20 with 0x4400
        // is PaymentCard. The 0x0F00 masks test only the low nibble of the first ATQA byte; for
        // example, 0x4400 & 0x0F00 gives 0x0400. Anything unmatched falls back to TYPE_A_CPU.
        if (((sak == 0x24) || (sak == 0x20)) && ((atqa == 0x4403) || (atqa == 0x0403))) {
            return RfCardNxpTypeEnum.Desfire;
        } else if ((sak == 0x00) && (atqa == 0x4400)) {
            return RfCardNxpTypeEnum.MifareUltralight;
        } else if ((sak == 0x09) && ((atqa & 0x0F00) == 0x0400)) {
            return RfCardNxpTypeEnum.MifareMini;
        } else if ((sak == 0x08) && ((atqa & 0x0F00) == 0x0400)) {
            return RfCardNxpTypeEnum.MifareClassic1K;
        } else if ((sak == 0x18) && ((atqa & 0x0F00) == 0x0200)) {
            return RfCardNxpTypeEnum.MifareClassic4K;
        } else if (sak == 0x28 || sak == 0x38 || (sak == 0x20 && atqa == 0x4400) || (sak == 0x20 && atqa == 0x0400) || (sak == 0x20 && atqa == 0x4800) || (sak == 0x28 && atqa == 0x0400) || (sak == 0x20 && atqa == 0x0800) || (sak == 0x60 && atqa == 0x0400) || (sak == 0x20 && atqa == 0x0803) || (sak == 0x60 && atqa == 0x0803)) {
            return RfCardNxpTypeEnum.PaymentCard;
        } else if (((sak == 0x20) || (sak == 0x10) || (sak == 0x11) || (sak == 0x08) || (sak == 0x18)) && ((atqa == 0x4400) || (atqa == 0x4200) || (atqa == 0x0400) || (atqa == 0x0200))) {
            return RfCardNxpTypeEnum.MifarePlus;
        } else {
            return RfCardNxpTypeEnum.TYPE_A_CPU;
        }

    }
}
