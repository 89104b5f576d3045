/*
 * Runs vicinity-card (15693-named) tag operations on the device's contactless reader: powering the
 * field, detecting a card, reading system and security info, reading and writing blocks, and
 * locking or setting tag fields. Each operation has two native back ends, chosen by a static flag
 * that the constructor sets from the device model. One back end is the CardsJni SDK, which returns
 * 1 on success. The other is a generic Ddi ioctl call that takes a command code, a parameter
 * length, a send buffer, a one-slot in/out length and a receive buffer. Byte arguments are masked
 * to 0–255 before native calls, and native link errors are caught so that failures come back as
 * null or negative codes.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;
import com.dorvovan.oaf.apiv3.Utils;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

public class Rf15693CardHandlerImpl implements Rf15693CardHandler {

    private Context mContext;

    /**
     * Command codes passed as the first argument of Ddi.ddi_rf_ioctl_for_java, used only on the
     * legacy path when enableNewLogical is false.
     */
    private final static int DDI_RF_CTL_15693_GET_SYSINFO           = 0x28;
    private final static int DDI_RF_CTL_15693_GET_SAFETY_INFO       = 0x29;
    private final static int DDI_RF_CTL_15693_WRITE_SINGLE_BLOCK    = 0x2A;
    private final static int DDI_RF_CTL_15693_WRITE_MULTI_BLOCK     = 0x2B;
    private final static int DDI_RF_CTL_15693_READ_SINGLE_BLOCK     = 0x2C;
    private final static int DDI_RF_CTL_15693_READ_MULTI_BLOCK      = 0x2D;
    private final static int DDI_RF_CTL_15693_SELECT_TAG            = 0x2E;
    private final static int DDI_RF_CTL_15693_KEEP_CALM             = 0x2F;
    private final static int DDI_RF_CTL_15693_RESET_READY           = 0x30;
    private final static int DDI_RF_CTL_15693_LOCK_BLOCK            = 0x31;
    private final static int DDI_RF_CTL_15693_WRITE_AFI             = 0x32;
    private final static int DDI_RF_CTL_15693_LOCK_AFI              = 0x33;
    private final static int DDI_RF_CTL_15693_WRITE_DSFID           = 0x34;
    private final static int DDI_RF_CTL_15693_LOCK_DSFID            = 0x35;

    private final static int RF15693_CMD_EXEC_SUCCESS               = 0x00;
    private final static int RF15693_CMD_EXEC_FAILURE               = 0xFF;

    private final static int RF15693_CMD_NOT_SUPPORT                = 0x01;
    private final static int RF15693_CMD_NOT_IDENTIFY               = 0x02;
    private final static int RF15693_CMD_NOT_SUPPORT_OPTION         = 0x03;
    private final static int RF15693_CMD_ERRCODE_NOT_SUPPORT        = 0x0F;
    private final static int RF15693_CMD_BLOCK_NOT_EXIST            = 0x10;
    private final static int RF15693_CMD_BLOCK_CANNOT_LCOK_AGAIN    = 0x11;
    private final static int RF15693_CMD_BLOCK_LOCKED               = 0x12;
    private final static int RF15693_CMD_BLOCK_PROGROM_FAIL         = 0x13;
    private final static int RF15693_CMD_BLOCK_LOCK_FAIL            = 0x14;
    private final static int RF15693_CMD_OTHER_ERR                  = 0x15;
    private final static int RF15693_PARAM_ERROR                    = 0x20;


    private final static int RF15693_RESPONSE_FAILURE               = 0x01;
    private final static int RF15693_RESPONSE_SUCCESS               = 0x00;

    /**
     * Static and shared by every instance, so the last constructed handler decides the path for
     * all of them; when true, each operation uses CardsJni, and when false it uses the Ddi ioctl
     * path.
     */
    private static volatile boolean enableNewLogical = true;

    Rf15693CardHandlerImpl(Context context) {
        this.mContext = context;

        // Prefers the ro.xgd.type property and falls back to ro.product.model, then to the empty
        // string, so a missing property simply counts as a model that is not N5/N5s.
        String model = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));

        LogUtils.debug("current model:{}", model);

        // The N5s check ignores case but the N5 check does not, so "n5s" selects the legacy path
        // while "n5" still selects CardsJni.
        enableNewLogical = !"N5s".equalsIgnoreCase(model) && !"N5".equals(model);

        LogUtils.debug("enableNewLogical:{}", enableNewLogical);
    }

    @Override
    public boolean open() {
        LogUtils.debug("open contactless slot");
        // The result of ddi_rf_open is ignored; only the power-on result decides success, with 0
        // meaning powered.
        Ddi.ddi_rf_open();
        int ret = Ddi.ddi_rf_poweron(0x0F);

        LogUtils.debug("ddi_rf_poweron ret:{}", ret);

        return ret == 0;
    }

    @Override
    public void close() {
        LogUtils.debug("close contactless slot");
        // Tear-down runs remove, power-off and then close, the reverse of open; none of the return
        // values are checked, so close never reports failure.
        Ddi.ddi_rf_remove();
        Ddi.ddi_rf_poweroff();
        Ddi.ddi_rf_close();
    }

    @Override
    public boolean isCardExist() {
        int ret = Ddi.ddi_rf_get_status();

        LogUtils.debug("ddi_rf_get_status {}", ret);
        // Only a status above 1 counts as a card present; 0, 1 and negative error returns all read
        // as no card.
        return ret > 0x01;
    }

    @Override
    public Rf15693CardEntity getCardInfo() {
        try {
            // Legacy path: the GET_SYSINFO ioctl with a zero-length parameter returns a fixed
            // layout starting at byte 0 of buffRecv.
            if (!enableNewLogical) {
                Rf15693CardEntity  entity = new Rf15693CardEntity();

                byte[]  buffSend = new byte[100];
                int[] recvLen = new int[10];
                byte[]  buffRecv = new byte[1024];

                // recvLen[0] is the in/out length slot that the driver fills; here it starts at 0
                // because nothing is sent.
                recvLen[0] = 0;

                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_GET_SYSINFO, 0, buffSend,recvLen, buffRecv);
                if (ret != 0) {
                    LogUtils.error("getCardInfo error ret = " + ret);
                    return null;
                }

                LogUtils.debug("wParam:{}",
                        ByteUtils.byteArray2HexString(Arrays.copyOf(buffRecv, 32)));

                // Legacy layout: byte 0 flag, bytes 1–8 UID, 9 DSFID, 10 AFI, 11–12 block count,
                // 13–14 block size and 15 IC reference.
                entity.setInfoFlag(buffRecv[0]);

                byte[] uid = new byte[8];
                System.arraycopy(buffRecv, 1, uid, 0, 8);
                entity.setCardUid(uid);
                entity.setDsfid(buffRecv[9]);
                entity.setAfi(buffRecv[10]);
                // Builds a big-endian 16-bit count, and the masks stop sign extension; for
                // example, bytes 0x01,0x02 give 0x0100 + 0x02 = 258, and 0x00,0xFF give 255 rather
                // than -1.
                entity.setTotalBlockNum(((buffRecv[11] << 8) & 0xFF00) + (buffRecv[12] & 0xFF));
                entity.setSingleBlockSize(((buffRecv[13] << 8) & 0xFF00) + (buffRecv[14] & 0xFF));
                entity.setIcReference(buffRecv[15]);

                return entity;
            }

            byte[] buffer = new byte[512];

            // Buffer size is fixed at 512 bytes; the SDK writes a length prefix followed by the
            // info bytes.
            int ret = CardsJni.getInstance().sdkRF15693ReadSystemInfo(buffer);

            LogUtils.debug("sdkRF15693ReadSystemInfo ret:{}", ret);

            // CardsJni reports success only as 1; any other value, including 0, is treated as no
            // card info.
            if (ret != 1) {
                return null;
            }

            // The first two bytes hold the payload length, and a zero or negative length means the
            // tag returned nothing usable.
            int len = ByteUtils.byte2int(buffer[0], buffer[1]);

            LogUtils.debug("len:{}", len);

            if (len <= 0) {
                return null;
            }

            LogUtils.debug("data:{}", ByteUtils.byteArray2HexString(Arrays.copyOf(buffer, 20)));

            Rf15693CardEntity  entity = new Rf15693CardEntity();

            // SDK layout sits three bytes in: byte 3 flag, bytes 4–11 UID, 12 DSFID, 13 AFI, 14
            // block count minus one, 15 block size minus one and 16 IC reference.
            entity.setInfoFlag(buffer[3]);

            byte[] uid = new byte[8];
            System.arraycopy(buffer, 4, uid, 0, 8);
            entity.setCardUid(uid);
            entity.setDsfid(buffer[12]);
            entity.setAfi(buffer[13]);
            // Stored values are one less than the real ones, so 1 is added; for example, 0x1B
            // gives 28 blocks and 0x03 gives 4-byte blocks, and 0xFF becomes 256 because of the
            // mask.
            entity.setTotalBlockNum((buffer[14] & 0xFF) + 1);
            entity.setSingleBlockSize((buffer[15] & 0xFF) + 1);
            entity.setIcReference(buffer[16]);

            return entity;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("getCardInfo error", e);
            return null;
        }
    }

    @Override
    public byte[] getCardSecInfo(byte blockStart, byte blocksNum) {
        try {
            if (!enableNewLogical) {
                byte[]  buffSend = new byte[100];
                int[] recvLen = new int[10];
                byte[]  buffRecv = new byte[1024];

                recvLen[0] = 0;

                // Sends the first block and the block count as a two-byte parameter, matching the
                // parameter length of 2.
                buffSend[0] = blockStart;
                buffSend[1] = blocksNum;

                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_GET_SAFETY_INFO, 2, buffSend,recvLen, buffRecv);
                if (ret != 0) {
                    LogUtils.error("nfc_15693_get_card_SecInfo error ret = " + ret);
                    return null;
                }

                LogUtils.debug("return data len:{}", recvLen[0]);

                // Copies exactly as many bytes as the driver reported in recvLen[0], so the result
                // length comes from the card response.
                byte[] outData = new byte[recvLen[0]];
                System.arraycopy(buffRecv, 0, outData, 0, recvLen[0]);

                return outData;
            }

            // The output holds one byte per block plus one; for example, blocksNum 4 gives 5
            // bytes. A blocksNum of 0x80 or above is a negative byte here: 0xFF gives a 0-length
            // array, and 0xFE gives size -1, whose exception is caught and turns into null.
            byte[] outData = new byte[blocksNum + 1];

            LogUtils.debug("blockStart:{} blocksNum:{}", (int) (char) (blockStart & 0xFF), (int) (char) (blocksNum & 0xFF));

            // The & 0xFF then char cast passes the bytes to native code as unsigned values 0–255,
            // so 0xFF arrives as 255, not -1.
            int ret = CardsJni.getInstance().sdkRF15693ReadSafetyInfo((char) (blockStart & 0xFF), (char) (blocksNum & 0xFF), outData);

            LogUtils.debug("sdkRF15693ReadSafetyInfo ret:{}", ret);

            if (ret != 1) {
                return null;
            }

            LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));

            return outData;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.debug("getCardSecInfo error", e);
            return null;
        }
    }

    @Override
    public int writeSingleBlock(byte blockstart, byte blocksNum, byte[] data) {
        try {
            // Both paths need at least 4 bytes of data; null or shorter input returns -2, the same
            // code convertErrorCode gives for driver result -6.
            if (data == null || data.length < 4) {
                LogUtils.error("write_data length error");
                return -2;
            }

            if (enableNewLogical) {
                // The SDK gets the whole data array, while the legacy path below uses only its
                // first 4 bytes; SDK result 1 maps to 0 and anything else to -1.
                int ret = CardsJni.getInstance().sdkRF15693Write((char) (blockstart & 0xFF), (char) (blocksNum & 0xFF), data);

                LogUtils.debug("sdkRF15693Write ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            buffSend[0] = blockstart;
            buffSend[1] = blocksNum;

            // On this ioctl the receive buffer carries the outgoing block data, and recvLen[0] = 4
            // tells the driver how many bytes of it to write.
            recvLen[0] = 4;
            System.arraycopy(data, 0, buffRecv, 0, 4);

            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_SINGLE_BLOCK, 2, buffSend, recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("write_single_block error,ret = " + ret);
            }

            // Returns 0 on success or a mapped negative code; the driver result is not changed
            // when it is logged.
            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("writeSingleBlock error", e);
            return -1;
        }
    }

    @Override
    public byte[] readSingleBlock(byte blockstart, byte blocksNum) {
        try {
            if (enableNewLogical) {
                // The SDK read fills a 4-byte buffer, which is returned as-is on success and
                // replaced by null otherwise.
                byte[] data = new byte[4];
                int ret = CardsJni.getInstance().sdkRF15693Read((char) (blockstart & 0xFF), (char) (blocksNum & 0xFF), data);

                LogUtils.debug("sdkRF15693Read ret:{}", ret);

                return ret == 1 ? data : null;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];
            byte[] ret = new byte[4];
            buffSend[0] = blockstart;
            buffSend[1] = blocksNum;

            int retCode = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_READ_SINGLE_BLOCK, 2, buffSend,recvLen, buffRecv);
            if (retCode != 0) {
                LogUtils.error("read_single_block error,ret = " + retCode);
                return null;
            }

            LogUtils.debug("wpLen:{}", recvLen[0]);

            // Always copies the first 4 bytes regardless of recvLen[0], which is only logged, so
            // the result is always 4 bytes long.
            System.arraycopy(buffRecv, 0, ret, 0, 4);

            return ret;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("readSingleBlock error", e);
            return null;
        }
    }

    @Override
    public int writeMultiBlock(byte blockstart, byte blocksNum, byte oneBlockSize, byte[] data) {
        try {
            // Unlike writeSingleBlock, there is no length check here; the SDK receives data
            // unchanged along with the unsigned block size.
            if (enableNewLogical) {
                int ret = CardsJni.getInstance().sdkRF15693WriteMulti((char) (blockstart & 0xFF), (char) (blocksNum & 0xFF), (char) (oneBlockSize & 0xFF), data);

                LogUtils.debug("sdkRF15693WriteMulti ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            buffSend[0] = blockstart;
            buffSend[1] = blocksNum;
            buffSend[2] = oneBlockSize;

            // The data length becomes the driver's input length, and the data is copied into the
            // 1024-byte receive buffer; a null array or one over 1024 bytes throws, which is
            // caught and returns -1.
            recvLen[0] = data.length;
            System.arraycopy(data, 0, buffRecv, 0, data.length);

            // Three parameter bytes are sent: the start block, the count and the block size.
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_MULTI_BLOCK,3, buffSend, recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("write_multi_block error,ret = " + ret);
            }

            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("writeMultiBlock error", e);
            return -1;
        }
    }

    @Override
    public byte[] readMultiBlock(byte blockstart, byte blocksNum, byte oneBlockSize) {
        try {
            if (enableNewLogical) {
                // Buffer size is count times block size, both unsigned; for example, 3 blocks of 4
                // bytes give 12 bytes, and the maximum is 255 × 255 = 65025.
                byte[] data = new byte[(blocksNum & 0xFF) * (oneBlockSize & 0xFF)];
                int ret = CardsJni.getInstance().sdkRF15693ReadMulti((char) (blockstart & 0xFF), (char) (blocksNum & 0xFF), (char) (oneBlockSize & 0xFF), data);

                LogUtils.debug("sdkRF15693ReadMulti ret:{}", ret);

                if (ret != 1) {
                    return null;
                }

                LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(data));

                return data;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            buffSend[0] = blockstart;
            buffSend[1] = blocksNum;
            buffSend[2] = oneBlockSize;

            // The driver fills buffRecv and reports the byte count in recvLen[0].
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_READ_MULTI_BLOCK ,3, buffSend, recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("read_multi_block error,ret = " + ret);
                return null;
            }

            LogUtils.debug("read data len: {}", recvLen[0]);

            // Returns only the bytes the driver reported, so a short response gives a shorter
            // array than blocksNum × oneBlockSize.
            byte[] outData = new byte[recvLen[0]];
            System.arraycopy(buffRecv, 0, outData, 0, recvLen[0]);
            return outData;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("readMultiBlock error", e);
            return null;
        }
    }

    @Override
    public int selectTag() {
        try {
            if (enableNewLogical) {
                // No-argument SDK command: result 1 becomes 0 and anything else becomes -1; the
                // same mapping is used by the other no-argument operations below.
                int ret = CardsJni.getInstance().sdkRF15693Select();

                LogUtils.debug("sdkRF15693Select ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            // Legacy no-argument command: parameter length 0 with an unused send buffer, and the
            // result goes through convertErrorCode.
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_SELECT_TAG, 0, buffSend, recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("select_tag error,ret = " + ret);
            }

            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("selectTag error", e);
            return -1;
        }
    }

    @Override
    public int keepCalm() {
        try {
            if (enableNewLogical) {
                int ret = CardsJni.getInstance().sdkRF15693KeepCalm();

                LogUtils.debug("sdkRF15693KeepCalm ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            // Same zero-parameter ioctl pattern as selectTag, differing only in the command code.
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_KEEP_CALM, 0, buffSend,recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("keep_calm error,ret = " + ret);
            }

            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("keepCalm error", e);
            return -1;
        }
    }

    @Override
    public int resetReady() {
        try {
            if (enableNewLogical) {
                int ret = CardsJni.getInstance().sdkRF15693ResetReady();

                LogUtils.debug("sdkRF15693ResetReady ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            // Same zero-parameter ioctl pattern, with the driver result mapped by
            // convertErrorCode.
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_RESET_READY, 0, buffSend,recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("reset_ready error,ret = " + ret);
            }

            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("resetReady error", e);
            return -1;
        }
    }

    @Override
    public int lockBlock(byte blockNum) {
        try {
            if (enableNewLogical) {
                // The block number goes to the SDK as an unsigned value, so 0xFF reaches the
                // driver as 255.
                int ret = CardsJni.getInstance().sdkRF15693LockBlock((char) (blockNum & 0xFF));

                LogUtils.debug("sdkRF15693LockBlock ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            // The single parameter byte matches the parameter length of 1 in the ioctl call.
            buffSend[0] = blockNum;

            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_LOCK_BLOCK, 1, buffSend,recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("lock_block error,ret = " + ret);
            }

            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("lockBlock error", e);
            return -1;
        }
    }

    @Override
    public int writeAfi(byte blockNum) {
        try {
            if (enableNewLogical) {
                // The byte argument is sent as the only parameter of the write-AFI command, masked
                // to 0–255 for the SDK.
                int ret = CardsJni.getInstance().sdkRF15693WriteAfi((char) (blockNum & 0xFF));

                LogUtils.debug("sdkRF15693WriteAfi ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            // The single parameter byte is the value sent with the legacy write-AFI command.
            buffSend[0] = blockNum;

            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_AFI, 1, buffSend,recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("write_afi error,ret = " + ret);
            }

            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("writeAfi error", e);
            return -1;
        }
    }

    @Override
    public int lockAfi() {
        try {
            if (enableNewLogical) {
                int ret = CardsJni.getInstance().sdkRF15693LockAfi();

                LogUtils.debug("sdkRF15693LockAfi ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            // The lock command takes no parameter, so the length is 0.
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_LOCK_AFI, 0, buffSend,recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("lock_afi error,ret = " + ret);
            }

            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("lockAfi error", e);
            return -1;
        }
    }

    @Override
    public int writeDsfid(byte blockNum) {
        try {
            if (enableNewLogical) {
                // The byte argument is the only value sent with the write-DSFID command.
                int ret = CardsJni.getInstance().sdkRF15693WriteDsfid((char) (blockNum & 0xFF));

                LogUtils.debug("sdkRF15693WriteDsfid ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            // The single parameter byte matches the parameter length of 1 below.
            buffSend[0] = blockNum;

            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_DSFID, 1, buffSend,recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("write_dsfid error,ret = " + ret);
            }

            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("writeDsfid error", e);
            return -1;
        }
    }

    @Override
    public int lockDsfid() {
        try {
            if (enableNewLogical) {
                int ret = CardsJni.getInstance().sdkRF15693LockDsfid();

                LogUtils.debug("sdkRF15693LockDsfid ret:{}", ret);

                return ret == 1 ? 0 : -1;
            }

            byte[]  buffSend = new byte[100];
            int[] recvLen = new int[10];
            byte[]  buffRecv = new byte[1024];

            recvLen[0] = 0;

            // Zero-parameter legacy lock command, mapped like the others.
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_LOCK_DSFID, 0, buffSend, recvLen, buffRecv);
            if (ret != 0) {
                LogUtils.error("lock_dsfid error,ret = " + ret);
            }

            return convertErrorCode(ret);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("lockDsfid error", e);
            return -1;
        }
    }

    /**
     * Maps legacy Ddi results to this class's return codes: 0 stays 0, -7 becomes -4, -6 becomes
     * -2, and every other value, including positive ones, becomes -1.
     */
    private int convertErrorCode(int ret) {
        if (ret == 0)
            return 0;
        else if (ret == -7)
            return -4;
        else if (ret  == -6)
            return -2;
        else
            return -1;
    }
}
