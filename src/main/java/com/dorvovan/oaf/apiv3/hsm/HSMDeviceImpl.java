/*
 * Bridges the app to the terminal's native Ddi interface for terminal identity, custom info
 * storage, pinpad RSA and key queries, and SM2/SM3 operations. Each method opens the pinpad device
 * or inner key module it needs, makes its native call or calls, and closes it again before
 * returning, so no handle outlives a call. Native status codes are mapped to Java results: 0 means
 * success, and failures become null, false, -1 or, for rejected arguments in some SM2 methods, -2.
 * The only state kept between calls is the Context given at construction.
 */
package com.dorvovan.oaf.apiv3.hsm;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

class HSMDeviceImpl implements HSMDevice {
    private Context mContext;
    /**
     * Highest SM2 key slot index the range checks accept, so valid indices run from 0 to 15
     * inclusive.
     */
    private final static int SMKEY_MAX_IDX = 15;

    public HSMDeviceImpl(Context context) {
        mContext = context;
    }

    /**
     * Tries the UnionPay terminal info block first and falls back to the device serial number,
     * with terminal type "04", when that call fails or the native method is missing. When appData
     * is given, it also asks the native layer for a MAC over it.
     */
    @Override
    public TusnData getTUSN(int certId, byte[] appData) {
        TusnData tusnData = new TusnData();

        try {
            byte[] tInfo = new byte[256];
            int rst = Ddi.ddi_get_pci_unipay_terminfo(tInfo, certId);
            LogUtils.debug("ddi_get_pci_unipay_terminfo {}", ByteUtils.byteArray2HexString(tInfo));
            if (rst == 0) {
                // The info block is length-prefixed: the type length is at byte 39 and the type
                // starts at 40, and the serial length is at byte 44 and the serial starts at 45.
                // For example, if byte 39 holds 2, the type is bytes 40 and 41.
                int mLen = tInfo[39];
                byte[] mType = Arrays.copyOfRange(tInfo, 40, 40 + mLen);
                int sLen = tInfo[44];
                byte[] mSN = Arrays.copyOfRange(tInfo, 45, 45 + sLen);
                if (mType.length > 0) {
                    tusnData.terminalType = new String(mType);
                } else {
                    // An empty type field still yields a usable terminal type, the same "04" used
                    // by the serial number fallback.
                    tusnData.terminalType = "04";
                }
                tusnData.tusn = new String(mSN);
            } else {
                tusnData.terminalType = "04";
                byte[] dsn = new byte[64];
                rst = Ddi.ddi_sys_read_dsn(dsn);
                if (rst == 0) {
                    tusnData.tusn = ByteUtils.asciiByteArray2String(dsn);
                }
            }
            if (appData != null) {
                // The MAC buffer is 8 bytes for certId 0 and 16 bytes for any other certId.
                byte[] mac = new byte[certId == 0 ? 8 : 16];
                byte[] randNum = new byte[4];
                // Only certIds 0 and 1 have an input length rule (6 and 16 bytes). A wrong length
                // returns null and discards the TUSN already read, while other certIds pass
                // through unchecked.
                if (0 == certId) {
                    if (appData.length != 6) {
                        return null;
                    }
                } else if (1 == certId) {
                    if (appData.length != 16) {
                        return null;
                    }
                }
                // The 4-byte random number filled in here is not stored in the result.
                rst = Ddi.ddi_get_pci_unipay_cipher_info(appData, appData.length, mac, randNum, certId);
                LogUtils.debug("{}", rst);
                // On a MAC failure the TUSN is still returned, just with no mac set.
                if (rst != 0) {
                    return tusnData;
                }
                tusnData.mac = mac;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            tusnData.terminalType = "04";
            byte[] dsn = new byte[64];
            int rst = Ddi.ddi_sys_read_dsn(dsn);
            if (rst == 0) {
                tusnData.tusn = ByteUtils.asciiByteArray2String(dsn);
            }
        }

        return tusnData;
    }

    /**
     * Returns null for a negative type, any native failure, or a reported length over the 128-byte
     * buffer. The bytes are decoded with the platform default charset.
     */
    @Override
    public String readCustomInfo(int type) {

        if (type < 0) {
            return null;
        }

        String log = null;
        byte[] content = new byte[128];
        int[] length = new int[1];
        try {
            int rst = Ddi.ddi_read_custom_info(type, content, length);
            if (rst == 0) {
                if (length[0] > 128) {
                    return null;
                }
                log = new String(Arrays.copyOfRange(content, 0, length[0]));
                return log;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            return null;
        }
    }

    /**
     * Encodes with the platform default charset, so the stored bytes depend on that setting. A
     * null content throws NullPointerException, which the Exception catch turns into -1.
     */
    @Override
    public int writeCustomInfo(int type, String content) {

        if (type < 0) {
            return -1;
        }

        try {
            byte[] temp = content.getBytes();
            int rst = Ddi.ddi_write_custom_info(type, temp, temp.length);
            if (rst != 0) {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            return -1;
        }

        return 0;
    }

    /**
     * The device is closed before the status is checked, so it is released on both the success and
     * failure paths. Only the first mLength bytes of the 2048-byte buffer are returned.
     */
    @Override
    public byte[] readPublicKey(int keyType, int keyIndex, int mode) {
        int[] mDevice = new int[1];
        int[] mLength = new int[1];
        byte[] mModoExpBuf = new byte[2048];
        int rst = Ddi.ddi_pinpad_opendevice(0, mDevice);
        if (rst != 0) {
            return null;
        }
        rst = Ddi.ddi_pinpad_getrsadata(mDevice[0], keyType, keyIndex, mode, mLength, mModoExpBuf);
        Ddi.ddi_pinpad_closedevice(0, mDevice);
        if (rst != 0) {
            return null;
        }
        return Arrays.copyOfRange(mModoExpBuf, 0, mLength[0]);
    }

    /**
     * Same open, call, close pattern as readPublicKey. opt is narrowed to a byte before the native
     * call, and masterIdx is not passed to it.
     */
    @Override
    public byte[] readSecretInfo(int keyIndex, int masterIdx, int opt) {
        int[] mDevice = new int[1];
        int[] mLength = new int[1];
        byte[] mModoExpBuf = new byte[2048];
        int rst = Ddi.ddi_pinpad_opendevice(0, mDevice);
        if (rst != 0) {
            return null;
        }
        rst = Ddi.ddi_pinpad_readsigninfo(mDevice[0], keyIndex, (byte)opt, mLength, mModoExpBuf);
        Ddi.ddi_pinpad_closedevice(0, mDevice);
        if (rst != 0) {
            return null;
        }
        return Arrays.copyOfRange(mModoExpBuf, 0, mLength[0]);
    }

    /**
     * inLen is passed separately from inData.length, so the native call reads only the first inLen
     * bytes. rsaPadding is narrowed to a byte.
     */
    @Override
    public byte[] cipher(int keyIndex, int keyUsage, int rsaPadding, byte[] inData, int inLen) {
        int[] mDevice = new int[1];
        int[] mLength = new int[1];
        byte[] mModoExpBuf = new byte[2048];
        int rst = Ddi.ddi_pinpad_opendevice(0, mDevice);
        if (rst != 0) {
            return null;
        }
        rst = Ddi.ddi_pinpad_rsacaldata(mDevice[0], keyIndex, keyUsage, (byte)rsaPadding, inLen, inData, mLength, mModoExpBuf);
        Ddi.ddi_pinpad_closedevice(0, mDevice);
        if (rst != 0) {
            return null;
        }
        return Arrays.copyOfRange(mModoExpBuf, 0, mLength[0]);
    }

    /**
     * Any failure to open the device is reported as false, the same as a missing key. index is
     * narrowed to a byte.
     */
    @Override
    public boolean isKeyExist(int typeCert, int group, int index) {
        int[] mDevice = new int[1];
        int rst = Ddi.ddi_pinpad_opendevice(0, mDevice);
        if (rst != 0) {
            return false;
        }
        rst = Ddi.ddi_pinpad_querykey(mDevice[0], typeCert, group, (byte) index);
        Ddi.ddi_pinpad_closedevice(0, mDevice);
        if (rst != 0) {
            return false;
        }
        return true;
    }

    /**
     * Mode 0 of the shared keypair call loads only the public key, with a 1-byte placeholder for
     * the unused private side. This method does not apply the SMKEY_MAX_IDX range check.
     */
    @Override
    public int sm2UpdatePublicKey(int keyIndex, byte[] publicKey) {
        Ddi.ddi_innerkey_open();
        byte[] dataPri = new byte[1];
        int ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(0, keyIndex, publicKey, dataPri);
        Ddi.ddi_innerkey_close();

        return ret == 0 ? 0 : -1;
    }

    /**
     * Mode 1 loads only the private key, with a 1-byte placeholder for the public side.
     */
    @Override
    public int sm2UpdatePrivateKey(int keyIndex, byte[] privateKey) {
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX) {
            return -1;
        }
        Ddi.ddi_innerkey_open();
        byte[] dataPub = new byte[1];
        int ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(1, keyIndex, dataPub, privateKey);
        Ddi.ddi_innerkey_close();

        return ret == 0 ? 0 : -1;
    }

    /**
     * Mode 3 loads both halves in one native call.
     */
    @Override
    public int sm2UpdateKeypair(int keyIndex, byte[] publicKey, byte[] privateKey) {
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX) {
            return -1;
        }
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(3, keyIndex, publicKey, privateKey);
        Ddi.ddi_innerkey_close();

        return ret == 0 ? 0 : -1;
    }

    /**
     * Mode 4 makes the module generate the pair inside slot keyIndex. Bad indices return -2 so
     * callers can tell them apart from a native failure (-1).
     */
    @Override
    public int sm2GenKeypair(int keyIndex) {
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX) {
            return -2;
        }
        Ddi.ddi_innerkey_open();
        byte[] dataPub = new byte[1];
        byte[] dataPri = new byte[1];
        int ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(4, keyIndex, dataPub, dataPri);
        Ddi.ddi_innerkey_close();
        return ret == 0 ? 0 : -1;
    }

    @Override
    public byte[] sm2Encrypt(int keyIndex, byte[] inData) {
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX || inData == null || inData.length == 0) {
            return null;
        }
        // The output buffer allows 96 bytes beyond the plaintext. A 32-byte input gets a 128-byte
        // buffer, and the result is cut to the length the native call reports.
        byte[] encData = new byte[inData.length + 96];
        int[] encLen = new int[1];

        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_encrypt(keyIndex, inData, inData.length, encData, encLen);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return Arrays.copyOfRange(encData, 0, encLen[0]);
        }
        return null;
    }

    @Override
    public byte[] sm2Decrypt(int keyIndex, byte[] inData) {
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX || inData == null || inData.length == 0) {
            return null;
        }
        // Ciphertext shorter than the 96-byte overhead cannot hold any plaintext. A 128-byte input
        // gets a 32-byte output buffer.
        if (inData.length < 96) {
            return null;
        }
        byte[] decData = new byte[inData.length - 96];
        int[] decLen = new int[1];

        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_decrypt(keyIndex, inData, inData.length, decData, decLen);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return Arrays.copyOfRange(decData, 0, decLen[0]);
        }
        return null;
    }

    @Override
    public byte[] sm2Sign(int keyIndex, byte[] digest, byte[] userID) {
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX
                || userID == null || userID.length == 0
                || digest == null || digest.length == 0) {
            return null;
        }
        // The signature is always returned as the full 64-byte buffer, with no length reported by
        // the native call.
        byte[] sign = new byte[64];
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_sign(keyIndex, digest, digest.length, userID, userID.length, sign);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return sign;
        }

        return null;
    }

    @Override
    public int sm2Verify(int keyIndex, byte[] digest, byte[] userID, byte[] signature) {
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX
                || userID == null || userID.length == 0
                || digest == null || digest.length == 0
                || signature == null || signature.length == 0) {
            // -2 marks rejected arguments, while -1 below covers both a failed verification and
            // any other native error.
            return -2;
        }
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_verify(keyIndex, digest, digest.length, userID, userID.length, signature);
        Ddi.ddi_innerkey_close();

        return ret == 0 ? 0 : -1;
    }

    @Override
    public int sm2DeleteKey(int keyIndex) {
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX) {
            return -2;
        }
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_delete_key(keyIndex);
        Ddi.ddi_innerkey_close();

        return ret == 0 ? 0 : -1;
    }

    /**
     * Splits the input into 64-byte chunks and feeds them through the module's staged hash modes.
     * The mode byte is the enum ordinal, so reordering Sm3GroupModeEnum changes what is sent.
     */
    @Override
    public byte[] sm3Hash(byte[] inputData) {
        if (inputData == null || inputData.length == 0) {
            return null;
        }
        Ddi.ddi_innerkey_open();
        byte[] digest = new byte[32];
        int ret = 0;

        // Up to 64 bytes is hashed in a single TOTAL call.
        if (inputData.length <= 64) {
            // SM3_TOTAL模式
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_TOTAL.ordinal(),
                    inputData, inputData.length, digest);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_TOTAL  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
        } else if (inputData.length > 128) {
            // SM3_FIRST模式
            int modeLen = 64;
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_FIRST.ordinal(),
                    inputData, modeLen, digest);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
            // SM3_MID模式: 64-byte blocks until at most 64 bytes remain
            int offset = modeLen;
            // The do-while always runs MID at least once, which is safe because this branch
            // guarantees more than 128 bytes. The loop condition leaves at least one byte for
            // LAST. For example, 192 bytes stop at offset 128, and LAST then gets 64 bytes.
            do {
                byte[] data = Arrays.copyOfRange(inputData, offset, offset + modeLen);
                LogUtils.error("offset {}, data = {}", offset, new String(data));
                ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_MID.ordinal(),
                        data, data.length, digest);
                if (ret != 0) {
                    LogUtils.error("Sm3GroupModeEnum.SM3_MID  ret = {}", ret);
                    Ddi.ddi_innerkey_close();
                    return null;
                }
                offset += modeLen;
            } while (inputData.length > offset + modeLen);

            byte[] data = Arrays.copyOfRange(inputData, offset, inputData.length);
            LogUtils.error("offset {}, data = {} data len = {}", offset, new String(data), data.length);
            // SM3_LAST模式
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_LAST.ordinal(),
                    data, data.length, digest);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
        } else {
            // SM3_FIRST模式
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_FIRST.ordinal(),
                    inputData, 64, digest);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
            // SM3_LAST模式
            byte[] data = Arrays.copyOfRange(inputData, 64, inputData.length);
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_LAST.ordinal(),
                    data, data.length, digest);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_LAST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
        }
        // Every error branch above closes the module itself before returning, so this close is
        // reached only on success.
        Ddi.ddi_innerkey_close();

        return digest;
    }

    /**
     * Sends the whole input in one call with the caller's chosen mode. A caller hashing in stages
     * must order the FIRST, MID and LAST calls itself, and the digest is only meaningful after the
     * closing call.
     */
    @Override
    public byte[] sm3Hash(Sm3GroupModeEnum mode, byte[] inputData) {
        if (mode == null || inputData == null || inputData.length == 0) {
            return null;
        }

        Ddi.ddi_innerkey_open();
        byte[] digest = new byte[32];
        int ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) mode.ordinal(), inputData, inputData.length, digest);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return digest;
        }

        return null;
    }

    /**
     * The module computes a 32-byte digest from the public key and user ID. keyIndex is checked
     * against the slot range and passed to the native call.
     */
    @Override
    public byte[] sm3IdHash(int keyIndex, byte[] puk, byte[] userID) {
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX || puk == null || puk.length == 0
                || userID == null || userID.length == 0) {
            return null;
        }

        Ddi.ddi_innerkey_open();
        byte[] digest = new byte[32];
        int ret = Ddi.ddi_innerkey_nes_sm3_id_hash(keyIndex, puk, puk.length,
                userID, userID.length, digest);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return digest;
        }

        return null;
    }
}
