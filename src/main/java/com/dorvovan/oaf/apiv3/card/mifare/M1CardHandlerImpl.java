/*
 * Wraps the native Ddi rf ioctl calls for a MIFARE card, reading and filling AuthEntity and
 * BlockEntity objects. The block methods share one error mapping: driver 0 stays 0, -7 becomes -4,
 * -6 becomes -2, 0x08 is passed through and anything else gives -1. authority maps the same way
 * but has no 0x08 case and returns -10301 for other codes and exceptions. A null entity or a block
 * number above 0xFF is rejected with -2 before any driver call, and thrown errors, including
 * missing native methods or libraries, are caught.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrMfAuth;

import java.util.Arrays;

class M1CardHandlerImpl implements M1CardHandler {

    private final String TAG = "M1CardHandlerService";

    private Context mContext;

    M1CardHandlerImpl(Context context) {
        mContext = context;
    }

    @Override
    public String readUid() {
        try {
            byte[] uidData = new byte[64];
            int ret = Ddi.ddi_rf_ioctl_Uid(uidData);
            if (0 == ret) {
                // Byte 0 of the driver buffer is the UID length; for uidData[0] = 4 the four bytes
                // after it are returned as 8 hex characters, and failure gives null.
                byte[] realUidData = Arrays.copyOfRange(uidData, 1, uidData[0] + 1);
                return ByteUtils.byteArray2HexString(realUidData);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int authority(AuthEntity entity) {
        if (null == entity) {
            return -2;
        }
        // Fallback for a thrown error or an unmapped driver code.
        int result = -10301;
        try {
            M1KeyTypeEnum keyType = entity.keyType;
            String serialNo = entity.uid;
            int blkNo = entity.blkNo;
            byte[] pwd = entity.pwd;
            // The uid must be a non-empty hex string; it is converted to bytes for the driver
            // below.
            if(blkNo > 0xFF || keyType == null || TextUtils.isEmpty(serialNo) || pwd == null) {
                return -2;
            }
            LogUtils.debug("keyType:" + keyType + "\n" +
                    "serialNo:" + serialNo + "\n" +
                    "blkNo:" + blkNo);
            StrMfAuth strMfAuth = new StrMfAuth();

            // 0x60 authenticates with key A and 0x61 with key B, so any key type other than
            // KEYTYPE_A uses key B.
            if (keyType == M1KeyTypeEnum.KEYTYPE_A) {
                strMfAuth.setAuthmode((byte) 0x60);
            } else {
                strMfAuth.setAuthmode((byte) 0x61);
            }

            strMfAuth.setBlock((byte) blkNo);
            strMfAuth.setKey(pwd);
            strMfAuth.setUid(ByteUtils.hexString2ByteArray(serialNo));

            int ret = Ddi.ddi_rf_ioctl_Mf_Auth(strMfAuth);
            LogUtils.debug("ddi_rf_ioctl_Mf_Auth return:{}", ret);
            if (ret == 0) {
                return 0;
            } else if (ret == -7) {
                return -4;
            } else if (ret == -6) {
                return -2;
            }
            result = -10301;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int readBlock(BlockEntity entity) {
        if (null == entity) {
            return -2;
        }
        try {
            int blockNumber = entity.blkNo;
            int result = -1;

            // A block is 16 bytes; the driver fills this buffer, which is handed to the entity
            // only on success.
            byte[] blkValue = new byte[16];
            if (blockNumber > 0xFF) {
                return -2;
            }

            // The byte cast keeps the low 8 bits, which is why numbers above 0xFF are rejected
            // first.
            int ret = Ddi.ddi_rf_ioctl_readRaw((byte) blockNumber, blkValue);
            LogUtils.debug("ddi_rf_ioctl_readRaw return:{}", ret);
            if (ret == 0) {
                LogUtils.debug("blkValue:{}", ByteUtils.byteArray2HexStringWithSpace(blkValue));
                entity.setBlkData(blkValue);
                return 0;
            } else if (ret == -7) {
                return -4;
            } else if (ret == -6) {
                return -2;
            } else if (ret == 0x08) { // 将DDI错误码透传出
                return ret;
            }
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int readBlockValue(BlockEntity entity) {
        if (null == entity) {
            return -2;
        }
        try {
            int blockNumber = entity.blkNo;
            int result = -1;

            if (blockNumber > 0xFF) {
                return -2;
            }
            // Value blocks come back as one int through this one-element out array.
            int[] blkValue = new int[1];
            int ret = Ddi.ddi_rf_ioctl_readValue((byte) blockNumber, blkValue);
            LogUtils.debug("ddi_rf_ioctl_readValue return:{}", ret);
            if (ret == 0) {
                LogUtils.debug("blkValue:{}", blkValue[0]);
                entity.setBlkValue(blkValue[0]);
                return 0;
            } else if (ret == -7) {
                return -4;
            } else if (ret == -6) {
                return -2;
            } else if (ret == 0x08) { // 将DDI错误码透传出
                return ret;
            }
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeBlock(BlockEntity entity) {
        if(null == entity) {
            return -2;
        }
        try {
            int blockNumber = entity.blkNo;
            byte[] writeRawData = entity.getBlkData();
            // Only null or empty data is rejected here; the array is passed to the driver
            // unchanged.
            if(blockNumber > 0xFF || writeRawData == null || writeRawData.length <= 0) {
                return -2;
            }
            int ret = Ddi.ddi_rf_ioctl_writeRaw((byte) blockNumber, writeRawData);
            LogUtils.debug("ddi_rf_ioctl_writeRaw return:{}", ret);
            if (ret == 0) {
                return 0;
            } else if (ret == -7) {
                return -4;
            } else if (ret == -6) {
                return -2;
            } else if (ret == 0x08) { // 将DDI错误码透传出
                return ret;
            }
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeBlockValue(BlockEntity entity) {
        if (null == entity) {
            return -2;
        }
        try {
            int blockNumber = entity.blkNo;
            if(blockNumber > 0xFF) {
                return -2;
            }

            // The entity's blkValue is written as an int value block.
            int ret = Ddi.ddi_rf_ioctl_writeValue((byte) blockNumber, entity.getBlkValue());
            LogUtils.debug("ddi_rf_ioctl_writeValue return:{}", ret);
            if(ret == 0) {
                return 0;
            } else if (ret == -7) {
                return -4;
            } else if (ret == -6) {
                return -2;
            } else if (ret == 0x08) { // 将DDI错误码透传出
                return ret;
            }
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int operateBlock(BlockEntity entity) {
        if (null == entity) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            int desBlkNo = entity.desBlkNo;
            M1CardOperTypeEnum operType = entity.operType;
            // desBlkNo is checked for every operation even though only the last branch uses it.
            if (blkNo > 0xFF || desBlkNo > 0xFF || operType == null) {
                return -2;
            }

            int ret;
            if (operType == M1CardOperTypeEnum.INCREMENT) {
                // Increment and decrement pass the entity's blkValue with blkNo.
                ret = Ddi.ddi_rf_ioctl_incValue((byte)blkNo, entity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_incValue return:{}", ret);
            } else if (operType == M1CardOperTypeEnum.DECREMENT) {
                ret = Ddi.ddi_rf_ioctl_decValue((byte)blkNo, entity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_decValue return:{}", ret);
            } else {
                // Any operation type other than INCREMENT or DECREMENT calls
                // ddi_rf_ioctl_baclupValue with blkNo and desBlkNo.
                ret = Ddi.ddi_rf_ioctl_baclupValue((byte)blkNo, (byte)desBlkNo);
                LogUtils.debug("ddi_rf_ioctl_baclupValue return:{}", ret);
            }

            if (ret == 0) {
                return 0;
            } else if (ret == -7) {
                return -4;
            } else if (ret == -6) {
                return -2;
            } else if (ret == 0x08) { // 将DDI错误码透传出
                return ret;
            }
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

}
