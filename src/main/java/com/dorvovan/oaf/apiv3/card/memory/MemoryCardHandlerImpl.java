/*
 * Carries out memory-card operations (reset, power-off, read, write, erase, password verification,
 * readEC and updateEC) by turning a card-type enum and a request entity into calls on the native
 * Ddi driver. Each public method switches on the card type, fills the driver structure that card
 * family expects with address, length, zone and a family type code, and then maps the driver
 * status to this interface's codes. A null request gives -2 (null from read), as do operations a
 * card type does not offer here; a driver failure or caught error gives -1. readExt and writeExt
 * hold the five AT88SC/IS23SC1604 variants for read and write.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardUtils;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrAT24CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXXReadEc;
import com.xinguodu.ddiinterface.struct.StrAT88CXXVerify;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604ReadRc;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604Verify;
import com.xinguodu.ddiinterface.struct.StrSle4428;
import com.xinguodu.ddiinterface.struct.StrSle4442;

import java.util.Arrays;

 /**
  * Package-private, so it is created only from inside this package with a context and a slot type.
  */
 class MemoryCardHandlerImpl implements MemoryCardHandler {
    private Context mContext;
    private int slot;

    MemoryCardHandlerImpl(Context context, CardSlotTypeEnum cardSlotTypeEnum) {
        this.mContext = context;
        // The slot type is resolved to the driver slot number once, at construction, through
        // CardUtils.getFactSlotNo.
        slot = CardUtils.getFactSlotNo(cardSlotTypeEnum);
    }

    @Override
    public int reset(CardTypeEnum cardTypeEnum) {
        int ret;
        // Checked explicitly because switching on a null enum throws NullPointerException; here
        // the caller gets -2 rather than the -1 that the catch block would give.
        if (cardTypeEnum == null) {
            return -2;
        }
        // NoSuchMethodError and UnsatisfiedLinkError are Errors, not Exceptions, so they are named
        // in the catch. That way a missing native library, or a driver build that lacks one of
        // these entry points, becomes a -1 result instead of ending the caller's thread.
        try {
            switch (cardTypeEnum) {
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_reset();
                    break;

                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_reset();
                    break;

                // AT88SC101 and AT88SC102 share the IS23SC1604 reset entry point. The other
                // operations tell these three chips apart by the type codes 0, 1 and 2.
                case AT88SC101:
                case AT88SC102:
                case IS23SC1604:
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;

                // The AT88SCXX reset selects the chip with 0 for AT88SC153 and 1 for AT88SC1608.
                // Read, write, verify, readEC and updateEC pass 1 and 2 for the same two chips.
                case AT88SC153:
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 0);
                    break;

                case AT88SC1608:
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 1);
                    break;

                // The AT24C family has no reset in this handler. It returns -2 at once, bypassing
                // the status check below.
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                // Any card type not listed sets ret to -1, which the nonzero check below reports
                // as -1.
                default:
                    ret = -1;
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        // Any nonzero driver status collapses to -1, so the caller never sees the driver's own
        // error code.
        if (ret != 0) {
            return -1;
        }

        return 0;
    }

    @Override
    public void powerOff() {
        // No card type is involved here: the single memory power-off call covers every family.
        // Unlike the other operations, it has no catch, so a linkage error from the driver reaches
        // the caller.
        Ddi.ddi_iccpsam_ioctl_memory_poweroff();
    }

    // AT24C01..AT24C64 map to driver types 0..6
    private static int at24cxxType(CardTypeEnum cardTypeEnum) {
        // Any type that is not an AT24C also falls to 6 through the default branch. Callers only
        // pass AT24C types. For example, AT24C16 gives 4.
        switch (cardTypeEnum) {
            case AT24C01:
                return 0;
            case AT24C02:
                return 1;
            case AT24C04:
                return 2;
            case AT24C08:
                return 3;
            case AT24C16:
                return 4;
            case AT24C32:
                return 5;
            case AT24C64:
            default:
                return 6;
        }
    }

    @Override
    public byte[] read(ReadEntity entity) {
        int ret;
        if (entity == null) {
            return null;
        }
        // One-element out-parameter. Each driver read call fills it with the number of bytes it
        // actually delivered.
        int[] Out = new int[1];
        try {
            // A null card type makes this switch throw NullPointerException. The catch below turns
            // that into a null result.
            switch (entity.getCardType()) {
                case SLE4442:
                    // The buffer is sized to the requested length, so the driver can write at most
                    // getReadLen() bytes into it.
                    byte[] data1 = new byte[entity.getReadLen()];
                    StrSle4442 sle = new StrSle4442();
                    sle.setAddr(entity.getAddress());
                    sle.setLe(entity.getReadLen());
                    sle.setArea(entity.getZone());
                    // When the area is 1, the caller's address and length are replaced by 0 and 8.
                    // For example, a request for zone 1, address 20, length 16 reaches the driver
                    // as address 0, length 8, and the result is trimmed to whatever count the
                    // driver reports.
                    if (sle.getArea() == 1) {
                        sle.setAddr(0);
                        sle.setLe(8);
                    }
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_read(sle, data1, Out);
                    LogUtils.debug("read{}", ret);
                    if (ret == 0) {
                        // The result is trimmed to the count reported in Out[0], not to the
                        // requested length. If that count were larger than the buffer, copyOfRange
                        // would pad the extra tail with zeros.
                        return Arrays.copyOfRange(data1, 0, Out[0]);
                    } else {
                        return null;
                    }
                case SLE4428:
                    byte[] data2 = new byte[entity.getReadLen()];
                    StrSle4428 sle4428 = new StrSle4428();
                    sle4428.setAddr(entity.getAddress());
                    sle4428.setLe(entity.getReadLen());
                    sle4428.setProtect(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_read(sle4428, data2, Out);
                    LogUtils.debug("read{}", ret);
                    if (ret == 0) {
                        return Arrays.copyOfRange(data2, 0, Out[0]);
                    } else {
                        return null;
                    }

                case AT88SC101:
                case AT88SC102:
                case IS23SC1604:
                case AT88SC153:
                case AT88SC1608: {
                    // readExt has no try block of its own. Calling it inside this one lets its
                    // driver errors and linkage errors come back as null.
                    return readExt(entity);
                }

                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64: {
                    byte[] bytes = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(entity.getAddress());
                    // The driver takes a numeric chip size code instead of the enum. at24cxxType
                    // maps AT24C01 to 0 through AT24C64 to 6.
                    strAT24CXX.setType(at24cxxType(entity.getCardType()));
                    strAT24CXX.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXX, bytes, Out);
                    LogUtils.debug("read{}", ret);
                    if (ret == 0) {
                        return Arrays.copyOfRange(bytes, 0, Out[0]);
                    } else {
                        return null;
                    }
                }

                // Card types outside the listed families read nothing and return null.
                default:
                    return null;

            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    // AT88SC101\AT88SC102\IS23SC1604\AT88SC153\AT88SC1608 type read method
    private byte[] readExt(ReadEntity entity) {
        // Shared by every branch, and sized to the requested length, as in read.
        byte[] bytes = new byte[entity.getReadLen()];
        int[] Out = new int[1];
        int ret;
        switch (entity.getCardType()) {
            case AT88SC101: {
                StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                strIs23sc1604.setAddr(entity.getAddress());
                strIs23sc1604.setLe(entity.getReadLen());
                strIs23sc1604.setZoneId(entity.getZone());
                // Type code 0 selects AT88SC101 within the IS23SC1604 driver family. The next two
                // cases differ only by 1 for AT88SC102 and 2 for IS23SC1604.
                strIs23sc1604.setType(0);
                ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604, bytes, Out);
                break;
            }

            case AT88SC102: {
                StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                strIs23sc1604.setAddr(entity.getAddress());
                strIs23sc1604.setLe(entity.getReadLen());
                strIs23sc1604.setZoneId(entity.getZone());
                strIs23sc1604.setType(1);
                ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604, bytes, Out);
                break;
            }

            case IS23SC1604: {
                StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                strIs23sc1604.setAddr(entity.getAddress());
                strIs23sc1604.setLe(entity.getReadLen());
                strIs23sc1604.setZoneId(entity.getZone());
                strIs23sc1604.setType(2);
                ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604, bytes, Out);
                break;
            }

            case AT88SC153: {
                StrAT88CXX strAT88CXX = new StrAT88CXX();
                strAT88CXX.setAddr(entity.getAddress());
                strAT88CXX.setLe(entity.getReadLen());
                // Type 1 selects AT88SC153 in the AT88SCXX read. The AT88SC1608 case below uses 2.
                strAT88CXX.setType(1);
                strAT88CXX.setZone(entity.getZone());
                ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strAT88CXX, bytes, Out);
                break;
            }

            case AT88SC1608: {
                StrAT88CXX strAT88CXX = new StrAT88CXX();
                strAT88CXX.setAddr(entity.getAddress());
                strAT88CXX.setLe(entity.getReadLen());
                strAT88CXX.setType(2);
                strAT88CXX.setZone(entity.getZone());
                ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strAT88CXX, bytes, Out);
                break;
            }
            default:
                return null;
        }
        // The status is handled after the switch so all five variants share one trim-or-null path.
        // A success returns exactly Out[0] bytes.
        LogUtils.debug("read{}", ret);
        if (ret == 0) {
            return Arrays.copyOfRange(bytes, 0, Out[0]);
        } else {
            return null;
        }
    }

    @Override
    public int write(WriteEntity entity) {
        int ret;
        if (entity == null) {
            return -2;
        }
        try {
            switch (entity.getCardType()) {
                case SLE4442:
                    // The SLE4442 write has no area-1 override, unlike read. Address, length and
                    // zone go to the driver as given.
                    StrSle4442 sle = new StrSle4442();
                    sle.setAddr(entity.getAddress());
                    sle.setLe(entity.getWriteLen());
                    sle.setArea(entity.getZone());
                    // The write length is passed both inside the structure and as a separate
                    // argument next to the data array. The driver status is reduced to 0 or -1.
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_write(sle, entity.getWriteData(), entity.getWriteLen());
                    LogUtils.debug("write{}", ret);
                    if (ret == 0) {
                        return 0;
                    } else {
                        return -1;
                    }

                case SLE4428:
                    StrSle4428 sle4428 = new StrSle4428();
                    sle4428.setAddr(entity.getAddress());
                    sle4428.setLe(entity.getWriteLen());
                    sle4428.setProtect(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_write(sle4428, entity.getWriteData(), entity.getWriteLen());
                    LogUtils.debug("write{}", ret);
                    if (ret == 0) {
                        return 0;
                    } else {
                        return -1;
                    }

                case AT88SC101:
                case AT88SC102:
                case IS23SC1604:
                case AT88SC153:
                case AT88SC1608: {
                    // writeExt runs inside this try, so its exceptions and linkage errors become
                    // -1 here.
                    return writeExt(entity);
                }

                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64: {
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(entity.getAddress());
                    // The same size mapping as in read: for example, AT24C02 is sent as type 1.
                    strAT24CXX.setType(at24cxxType(entity.getCardType()));
                    strAT24CXX.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXX, entity.getWriteData(), entity.getWriteLen());
                    LogUtils.debug("write{}", ret);
                    if (ret == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }

                // Unlisted card types are a plain failure (-1) here. Verify, readEC and updateEC
                // answer -2 for the AT24C family instead.
                default:
                    return -1;

            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    // AT88SC101\AT88SC102\IS23SC1604\AT88SC153\AT88SC1608 type write method
    private int writeExt(WriteEntity entity) {
        int ret;
        switch (entity.getCardType()) {
            case AT88SC101:
                // These cases have no braces, so they share one switch scope. That is why each
                // branch declares its structure under a different variable name.
                StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                strIs23sc1604.setAddr(entity.getAddress());
                strIs23sc1604.setLe(entity.getWriteLen());
                strIs23sc1604.setZoneId(entity.getZone());
                strIs23sc1604.setType(0);
                ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604, entity.getWriteData(), entity.getWriteLen());
                break;


            case AT88SC102:
                StrIs23sc1604 strIs23sc16042 = new StrIs23sc1604();
                strIs23sc16042.setAddr(entity.getAddress());
                strIs23sc16042.setLe(entity.getWriteLen());
                strIs23sc16042.setZoneId(entity.getZone());
                // Type 1 selects AT88SC102. Address, length and zone are the same fields as in the
                // AT88SC101 branch above.
                strIs23sc16042.setType(1);
                ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc16042, entity.getWriteData(), entity.getWriteLen());
                break;

            case IS23SC1604:
                StrIs23sc1604 strIs23sc16043 = new StrIs23sc1604();
                strIs23sc16043.setAddr(entity.getAddress());
                strIs23sc16043.setLe(entity.getWriteLen());
                strIs23sc16043.setZoneId(entity.getZone());
                strIs23sc16043.setType(2);
                ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc16043, entity.getWriteData(), entity.getWriteLen());
                break;

            case AT88SC153:
                StrAT88CXX strAT88CXX = new StrAT88CXX();
                strAT88CXX.setAddr(entity.getAddress());
                strAT88CXX.setLe(entity.getWriteLen());
                strAT88CXX.setZone(entity.getZone());
                // Type codes for the AT88SCXX write match read: 1 for AT88SC153 and 2 for
                // AT88SC1608.
                strAT88CXX.setType(1);
                ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strAT88CXX, entity.getWriteData(), entity.getWriteLen());
                break;

            case AT88SC1608:
                StrAT88CXX strAT88CXX2 = new StrAT88CXX();
                strAT88CXX2.setAddr(entity.getAddress());
                strAT88CXX2.setLe(entity.getWriteLen());
                strAT88CXX2.setZone(entity.getZone());
                strAT88CXX2.setType(2);
                ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strAT88CXX2, entity.getWriteData(), entity.getWriteLen());
                break;

            default:
                return -1;
        }

        // As in readExt, the status is checked once after the switch, and any nonzero value is
        // reported as -1.
        LogUtils.debug("write{}", ret);
        if (ret == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int earse(EraseEntity entity) {
        int ret;
        if (entity == null) {
            return -2;
        }
        try {
            // Only the three IS23SC1604-family types can be erased. The erase call takes just the
            // structure, with address, erase length, zone and type code.
            switch (entity.getCardType()) {
                case AT88SC101: {
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(entity.getAddress());
                    strIs23sc1604.setLe(entity.getEraseLen());
                    strIs23sc1604.setZoneId(entity.getZone());
                    strIs23sc1604.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604);
                    break;
                }

                case AT88SC102: {
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(entity.getAddress());
                    strIs23sc1604.setLe(entity.getEraseLen());
                    strIs23sc1604.setZoneId(entity.getZone());
                    strIs23sc1604.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604);
                    break;
                }

                case IS23SC1604: {
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(entity.getAddress());
                    strIs23sc1604.setLe(entity.getEraseLen());
                    strIs23sc1604.setZoneId(entity.getZone());
                    strIs23sc1604.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604);
                    break;
                }

                // Every other type, including SLE, AT88SC153, AT88SC1608 and AT24C, returns -2. A
                // null card type instead throws in the switch and comes back as -1.
                default:
                    return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        if (ret != 0) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int verify(VerifyEntity entity) {
        int ret;
        if (entity == null) {
            return -2;
        }
        int[] Out = new int[1];
        try {
            switch (entity.getCardType()) {
                case SLE4442: {
                    // The SLE verify calls take the password bytes directly, with no structure.
                    // Out receives a driver value that this method returns on success.
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_verify(entity.getPwd(), Out);
                    break;
                }

                case SLE4428: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_verify(entity.getPwd(), Out);
                    break;
                }

                case AT88SC101: {
                    // The IS23SC1604-family verify carries key, mode and zone, plus the type code
                    // 0, 1 or 2 that selects the chip, as in read and write.
                    StrIs23sc1604Verify sty1604V = new StrIs23sc1604Verify();
                    sty1604V.setKey(entity.getPwd());
                    sty1604V.setMode(entity.getMode());
                    sty1604V.setZone(entity.getZone());
                    sty1604V.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(sty1604V, Out);
                    break;
                }

                case AT88SC102: {
                    StrIs23sc1604Verify sty1604V = new StrIs23sc1604Verify();
                    sty1604V.setKey(entity.getPwd());
                    sty1604V.setMode(entity.getMode());
                    sty1604V.setZone(entity.getZone());
                    sty1604V.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(sty1604V, Out);
                    break;
                }

                case IS23SC1604: {
                    StrIs23sc1604Verify sty1604V = new StrIs23sc1604Verify();
                    sty1604V.setKey(entity.getPwd());
                    sty1604V.setMode(entity.getMode());
                    sty1604V.setZone(entity.getZone());
                    sty1604V.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(sty1604V, Out);
                    break;
                }

                case AT88SC153: {
                    /**检验密钥*/
                    StrAT88CXXVerify verify = new StrAT88CXXVerify();
                    verify.setType(1);
                    // The zone is narrowed to a byte for the driver's index field. For example, a
                    // zone of 300 would arrive as 44.
                    verify.setIndex((byte) entity.getZone());
                    verify.setMode(entity.getMode());
                    verify.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(verify, Out);
                    break;
                }

                case AT88SC1608: {
                    /**检验密钥*/
                    StrAT88CXXVerify verify = new StrAT88CXXVerify();
                    verify.setType(2);
                    verify.setIndex((byte) entity.getZone());
                    verify.setMode(entity.getMode());
                    verify.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(verify, Out);
                    break;
                }

                // The AT24C chips have no password check in this handler, so they report -2.
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                default:
                    return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        // On success the result is the driver's output value in Out[0], not 0. This lets verify
        // report what the driver returned through Out.
        if (ret != 0) {
            return -1;
        }
        return Out[0];
    }

    @Override
    public int readEC(ReadECEntity entity) {
        int ret;
        if (entity == null) {
            return -2;
        }
        int[] Out = new int[1];
        try {
            switch (entity.getCardType()) {
                case SLE4442: {
                    // Like verify, the SLE variants need no request fields. Only the out-parameter
                    // is filled.
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_readec(Out);
                    break;
                }

                case SLE4428: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_readec(Out);
                    break;
                }

                case AT88SC101: {
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc = new StrIs23sc1604ReadRc();
                    // The structure for this family carries type, mode and zone but no key. The
                    // type codes match the other IS23SC1604 calls.
                    strIs23sc1604ReadRc.setType(0);
                    strIs23sc1604ReadRc.setMode(entity.getMode());
                    strIs23sc1604ReadRc.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc, Out);
                    break;
                }

                case AT88SC102: {
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRc.setType(1);
                    strIs23sc1604ReadRc.setMode(entity.getMode());
                    strIs23sc1604ReadRc.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc, Out);
                    break;
                }

                case IS23SC1604: {
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRc.setType(2);
                    strIs23sc1604ReadRc.setMode(entity.getMode());
                    strIs23sc1604ReadRc.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc, Out);
                    break;
                }

                case AT88SC153: {

                    // The AT88SCXX readEC structure has type, index and mode, with the zone
                    // narrowed to a byte as in verify.
                    StrAT88CXXReadEc verifyAtSc153 = new StrAT88CXXReadEc();
                    verifyAtSc153.setType(1);
                    verifyAtSc153.setIndex((byte) entity.getZone());
                    verifyAtSc153.setMode(entity.getMode());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(verifyAtSc153, Out);
                    break;
                }

                case AT88SC1608: {
                    StrAT88CXXReadEc verifyAtSc153 = new StrAT88CXXReadEc();
                    verifyAtSc153.setType(2);
                    verifyAtSc153.setIndex((byte) entity.getZone());
                    verifyAtSc153.setMode(entity.getMode());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(verifyAtSc153, Out);
                    break;
                }
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;

                // An unknown type sets ret to -1, so the check below returns -1 rather than
                // Out[0].
                default:
                    ret = -1;
                    break;

            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        if (ret != 0) {
            return -1;
        }
        // On success the driver value written to Out[0] is returned, the same way as in verify.
        return Out[0];
    }

    @Override
    public int updateEC(UpdateECEntity entity) {
        int ret;
        if (entity == null) {
            return -2;
        }
        try {
            switch (entity.getCardType()) {
                case SLE4442: {
                    // The SLE updates take the password bytes directly. Nothing comes back through
                    // an out-parameter, so success is reported as a plain 0.
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_updatesc(entity.getPwd());
                    break;
                }

                case SLE4428: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_updatesc(entity.getPwd());
                    break;
                }

                case AT88SC101: {
                    // The update reuses the IS23SC1604 verify structure to carry key, mode, zone
                    // and chip type code to the driver's updatesc call.
                    StrIs23sc1604Verify sty1604V = new StrIs23sc1604Verify();
                    sty1604V.setKey(entity.getPwd());
                    sty1604V.setMode(entity.getMode());
                    sty1604V.setZone(entity.getZone());
                    sty1604V.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(sty1604V);
                    break;
                }

                case AT88SC102: {
                    StrIs23sc1604Verify sty1604V = new StrIs23sc1604Verify();
                    sty1604V.setKey(entity.getPwd());
                    sty1604V.setMode(entity.getMode());
                    sty1604V.setZone(entity.getZone());
                    sty1604V.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(sty1604V);
                    break;
                }

                case IS23SC1604: {
                    StrIs23sc1604Verify sty1604V = new StrIs23sc1604Verify();
                    sty1604V.setKey(entity.getPwd());
                    sty1604V.setMode(entity.getMode());
                    sty1604V.setZone(entity.getZone());
                    sty1604V.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(sty1604V);
                    break;
                }
                case AT88SC153: {

                    // The AT88SCXX update likewise reuses the verify structure, with type 1 for
                    // AT88SC153 and the zone narrowed to a byte index.
                    StrAT88CXXVerify verifyAtSc153 = new StrAT88CXXVerify();
                    verifyAtSc153.setType(1);
                    verifyAtSc153.setIndex((byte) entity.getZone());
                    verifyAtSc153.setMode(entity.getMode());
                    verifyAtSc153.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(verifyAtSc153);
                    break;
                }

                case AT88SC1608: {
                    StrAT88CXXVerify verifyAtSc153 = new StrAT88CXXVerify();
                    verifyAtSc153.setType(2);
                    verifyAtSc153.setIndex((byte) entity.getZone());
                    verifyAtSc153.setMode(entity.getMode());
                    verifyAtSc153.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(verifyAtSc153);
                    break;
                }

                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    // The AT24C family is not supported for this operation and returns -2 before
                    // any driver call.
                    return -2;
                default:
                    ret = -1;
                    break;

            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        // Unlike verify and readEC, a successful update returns 0, because the updatesc calls fill
        // no out-value.
        if (ret != 0) {
            return -1;
        }
        return 0;
    }
}
