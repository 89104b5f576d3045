/*
 * Drives a PIN pad over a CommInterface, which by default is a USB-to-serial link found by vendor
 * and product id. Every request is a FrameData sent through a ZeroOneObserver registered on the
 * shared ZeroOneSubject. The six-argument execCmd blocks on a latch and reads the reply back from
 * mRespList, keyed by the command byte. The three-argument execCmd waits on a new thread and
 * reports to an OnFrameListener, and PIN entry uses it. open must succeed first, because every
 * operation checks isDeviceClosed; open also sets isKd05, which chooses between two command
 * layouts in most key, crypto, MAC and PIN methods.
 */
package com.dorvovan.external.device;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ZeroOneObserver;
import com.dorvovan.external.comm.ZeroOneSubject;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Single shared device object; all fields below belong to that one instance, so every caller sees
 * the same link, subject, reply store and device flavour.
 */
public class PinPadDevice implements Device {
    /**
     * Created eagerly; getInstance always hands out this object and the constructor is private.
     */
    private static PinPadDevice instance = new PinPadDevice();
    private Context mContext;
    private CommInterface mCommInterface;// 通信对象
    private ZeroOneSubject mSubject; // 观察者
    /**
     * Reply store keyed by ByteUtils.byte2BinaryString of the request's command byte; the
     * synchronous execCmd's observer writes it and getRespFrame reads and clears it, so only one
     * pending reply per command byte is held at a time.
     */
    private Map<String, FrameData> mRespList = new HashMap<>(); // 响应列表
    /**
     * Set by open(CommInterface) from getDeviceInfo: true only when the reported string equals
     * "4202SCPU" ignoring case, otherwise false, including when the query fails.
     */
    private boolean isKd05 = false;

    /**
     * Accepted work-key lengths are exactly this value or SINGLE_DES_LEN; writeWorkKey rejects any
     * other length with -2.
     */
    private static final int TRIPLE_DES_LEN = 16;
    /**
     * Block size used to zero-pad SM4 input in calcByMasterKey, e.g. 20 bytes become 32.
     */
    private static final int SM4_LEN = 16;
    private static final int SINGLE_DES_LEN = 8;

    // USB转串口对象
    private CommInterface mUsbCdc = null;

    // USB关键词
    private int mPid = 0x8A01;
    /**
     * Used together with mPid only when open(Context) has to look the USB device up, that is while
     * mUsbCdc is null.
     */
    private int mVid = 0x294A;

    /**
     * 默认无参构造
     */
    private PinPadDevice() {

    }

    /**
     * 获取设备
     *
     * @return 返回设备对象
     */
    public static PinPadDevice getInstance() {
        return instance;
    }

    /**
     * 配置USB转串口VID和PID
     *
     * @param vid
     * @param pid
     */
    public void setUsbConfig(int vid, int pid) {
        // Takes effect only on the next open(Context) that finds mUsbCdc null, i.e. before the
        // first open or after close or a failed open.
        this.mPid = pid;
        this.mVid = vid;
    }

    /**
     * 设备上电
     *
     * @param ctx 上下文环境
     * @return <br />
     * &nbsp; 0==OK <br />
     * &nbsp; -1==error <br />
     */
    public int open(Context ctx) {
        // Stored context is not read again in this class; the link lookup below uses ctx directly.
        this.mContext = ctx;
        // When a USB link already exists, this call returns 0 without reopening it, so repeated
        // open(Context) calls are cheap but do not reset the device.
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(ctx, mVid, mPid);

            if (mUsbCdc == null) {
                return -1;
            } else {
                int ret = open(mUsbCdc);
                if (ret != 0) {
                    // Dropping the failed link makes the next open(Context) repeat the USB lookup
                    // instead of reporting success on a dead link.
                    mUsbCdc = null;
                }
                return ret;
            }
        }
        return 0;
    }

    /**
     * 设备打开（初始化）
     *
     * @param communicateInterface 通信连接接口
     * @return <br />
     * &nbsp; 0==OK <br />
     * &nbsp; 其他值==错误 <br />
     */
    @Override
    public int open(CommInterface communicateInterface) {
        // -2 marks a missing interface, distinct from the -1 of open(Context) and from whatever
        // error commOpen returns.
        if (communicateInterface == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }
        mCommInterface = communicateInterface;
        // The interface is closed before opening, so a link left open by an earlier session is
        // restarted from a closed state.
        mCommInterface.commClose();
        int ret = mCommInterface.commOpen();

        if (ret != 0) {
            LogUtils.debug("commOpen err = {}", ret);
            return ret;
        }

        // Replies stored during a previous session are discarded so they cannot be taken as
        // answers to new requests.
        mRespList.clear();
        // isDeviceClosed reports open only once both mCommInterface and mSubject are set, so this
        // assignment must come before getDeviceInfo, which would otherwise return null at once.
        mSubject = new ZeroOneSubject(mCommInterface);

        String device = getDeviceInfo();
        LogUtils.error("device = {}", device);

        // A failed device query leaves isKd05 false and still lets open return 0, so the generic
        // command layouts are then used.
        isKd05 = (device != null) && ("4202SCPU".equals(device.toUpperCase()));

        return ret;
    }

    /**
     * 获取设备信息
     *
     * @return 返回设备信息，若失败，则返回null
     */
    public String getDeviceInfo() {
        String info = null;
        byte[] recvBuff = new byte[48];
        int ret;
        LogUtils.error("Enter getDeviceInfo");

        if (isDeviceClosed()) {
            return info;
        }

        // is_pool 0 makes a 0x20 frame count as the reply; the wait is 300 ms and ret is the
        // number of reply bytes copied, at most 48.
        ret = execCmd(0, (byte) 0x13, (byte) 0xaf, null, recvBuff, 300);
        if (ret < 0) {
            LogUtils.error("execCmd = {}", ret);
            return info;
        }
        // Decodes exactly the copied bytes with the platform default charset; a reply with no data
        // gives an empty string, not null.
        info = new String(Arrays.copyOfRange(recvBuff, 0, ret));
        return info;
    }

    /**
     * 获取机器序列号
     *
     * @return 返回设备序列号，若失败，则返回null
     */
    public String getDeviceSn() {
        String sn = null;
        byte[] data = new byte[16];
        byte[] recvData = new byte[64];
        int ret = 0;
        LogUtils.error("Enter getDeviceSn");
        if (isDeviceClosed()) {
            return sn;
        }

        // 获取序列号
        data[0] = 0x4;
        // The single request byte 0x04 is echoed back in the reply; ret is only logged, and
        // success is judged from the reply bytes, which stay zero on timeout so the check below
        // fails and null is returned.
        ret = execCmd(1, (byte) 0x12, (byte) 0xdb, Arrays.copyOf(data, 1), recvData, 1000);
        LogUtils.debug("getDeviceSn | execCmd = {}", ret);
        if ((recvData[0] == 0x4) && (recvData[1] == 0x0)) {
            // The serial number is the 11 bytes at offsets 2 to 12 of the reply, after the echoed
            // 0x04 and a zero status byte.
            sn = new String(Arrays.copyOfRange(recvData, 2, 13));
            LogUtils.debug("SN = {}", sn);
        }
        return sn;
    }

    /**
     * 写入明文主密钥
     *
     * @param keyNo  主密钥索引(0-15)
     * @param key    主密钥数据, 不能为空, 长度为8/16个字节
     * @param keyAlg 算法, 0-des, 1-sm4
     * @return <br />
     * &nbsp; 0: 成功 <br />
     * &nbsp; 其他值: 失败 <br />
     */
    public int writeMasterKey(int keyNo, byte[] key, int keyAlg) {
        byte[] cmd_buff = new byte[128];
        byte[] data = new byte[64];
        byte byKeyType = 0x00; // 主密钥类型
        int ret = 0;

        byte indexKeyNo = (byte) keyNo;
        LogUtils.error("Enter writeMasterKey");
        if (isDeviceClosed()) {
            return -1;
        }

        // KD05 path: one command carries key type, index, length and key, and the reply's first
        // byte is the status.
        if (isKd05) {
            // 主密钥类型
            if (keyAlg == 1) {
                // Key type is 3 for SM4 (keyAlg 1); for any other keyAlg it is 0 for an 8-byte key
                // and 1 for any other length.
                byKeyType = 3;
            } else {
                if (key.length == 8) {
                    byKeyType = 0;
                } else {
                    byKeyType = 1;
                }
            }

            // KD05特殊处理
            cmd_buff[0] = (byte) 0x90;
            cmd_buff[1] = byKeyType;
            cmd_buff[2] = indexKeyNo;
            cmd_buff[3] = (byte) key.length;
            System.arraycopy(key, 0, cmd_buff, 4, key.length);
            ret = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(cmd_buff, 4 + key.length), data, 3000);
            LogUtils.debug("execCmd {}", ret);
            // Success needs at least one reply byte and a status byte of 0; timeouts, error frames
            // and non-zero status all collapse to -1.
            if (ret >= 1 && data[0] == 0) {
                return 0;
            }
            return -1;
        } else {
            // Generic path: a key that is not 8 bytes goes to a slot shifted by 0x67, e.g. keyNo 2
            // with a 16-byte key is written to 0x69; keyAlg does not affect this branch.
            if (key.length != 8) {// 非单倍长密钥
                indexKeyNo += 0x67;
            }

            // A nine-byte frame of 0xFF is sent with command 0xEE before the key itself; any
            // non-zero result stops here and is returned as is.
            Arrays.fill(cmd_buff, 0, 9, (byte) 0xff);
            ret = execCmd(0, (byte) 0x12, (byte) 0xee, Arrays.copyOf(cmd_buff, 9), null, 100);
            LogUtils.debug("UPDATE_MK_MODE {}", ret);
            if (ret != 0) {
                return ret;
            }
            // cmd_buff is reused: its first byte becomes the slot and the key follows, so the
            // frame is 1 + key.length bytes.
            cmd_buff[0] = indexKeyNo;

            System.arraycopy(key, 0, cmd_buff, 1, key.length);
            ret = execCmd(0, (byte) 0x12, (byte) 0xfb, Arrays.copyOf(cmd_buff, 1 + key.length), null, 500);
            LogUtils.debug("UPDATE_MK {}", ret);
        }
        return ret;
    }

    /**
     * 写入带加密的主密钥
     *
     * @param keyNo  主密钥索引(0-15)
     * @param conkey 主密钥索引(密钥加密密钥)(0-15)
     * @param keyAlg 算法, 0-des, 1-sm4
     * @param key    主密钥数据, 不能为空, 长度可为8或16个字节
     * @return <br />
     * &nbsp; 0：成功 <br />
     * &nbsp; 其他值：失败 <br />
     */
    public int writeEncMasterKey(int keyNo, int conkey, int keyAlg, byte[] key) {
        byte[] cmd_buff = null;
        byte[] data = null;
        byte[] enckey = null; // 加密密钥
        int ret = 0;

        LogUtils.error("Enter writeEncMasterKey");
        if (isDeviceClosed()) {
            return -1;
        }

        if (isKd05) {
            data = new byte[128];
            cmd_buff = new byte[1024];

            // KD05 path sends the encrypted key in one command: 0x97 for SM4, 0x93 otherwise, then
            // the decrypting key index conkey, the target index keyNo and the key length at byte
            // 6.
            data[0] = keyAlg == 1 ? (byte) 0x97 : (byte) 0x93;
            data[1] = 0;
            data[2] = (byte) conkey;
            data[3] = (byte) keyNo;
            data[4] = 0;
            data[5] = 0;
            data[6] = (byte) key.length;
            data[7] = 0;
            System.arraycopy(key, 0, data, 8, key.length);
            int execRet = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(data, 8 + key.length), cmd_buff, 3000);
            byte result = cmd_buff[0];
            // Failure is an empty reply or a non-zero status byte; the returned code is execRet
            // unless that is 0, e.g. a timeout gives -3 and a one-byte reply with status 5 gives
            // 1.
            if (execRet <= 0 || result != 0) {
                LogUtils.error(" result = {}", result);
                ret = execRet != 0 ? execRet : -1;
            }

        } else {
            // Generic path decrypts the key in software terms on the device (mode 1) under master
            // key conkey, then stores the plaintext result with writeMasterKey at keyNo.
            enckey = calcByMasterKey(conkey, key, keyAlg, 1);

            // 更新主密钥
            if (enckey == null) {
                return -1;
            } else {
                ret = writeMasterKey(keyNo, enckey, keyAlg);
            }
        }

        LogUtils.debug("writeEncMasterKey ret = {}", ret);
        return ret;
    }

    /**
     * 写入加密主密钥
     *
     * @param keyNo      主密钥索引(0-15)
     * @param encmastkey 带加密主密钥数据(输入Key密文需保证长度为8或16个字节)
     * @return <br />
     * &nbsp; 0：成功 <br />
     * &nbsp; 其他值：失败 <br />
     */
    public int writeEncMasterKey(int keyNo, byte[] encmastkey) {
        byte[] cmd_buff = new byte[128];
        int ret = 0;

        LogUtils.error("Enter writeEncMasterKey");
        if (isDeviceClosed()) {
            return -1;
        }

        // Mode frame here starts with 0x03 followed by eight 0xFF bytes, and the key is then
        // written at keyNo without the 0x67 shift; isKd05 is not consulted.
        cmd_buff[0] = 0x03;
        Arrays.fill(cmd_buff, 1, 9, (byte) 0xff);
        ret = execCmd(0, (byte) 0x12, (byte) 0xee, Arrays.copyOf(cmd_buff, 9), null, 500);
        LogUtils.debug("UPDATE_MK_MODE {}", ret);
        if (ret != 0) {
            return ret;
        }

        cmd_buff[0] = (byte) keyNo;
        System.arraycopy(encmastkey, 0, cmd_buff, 1, encmastkey.length);
        ret = execCmd(0, (byte) 0x12, (byte) 0xfb, Arrays.copyOf(cmd_buff, 1 + encmastkey.length), null, 500);
        LogUtils.debug("UPDATE_MK {}", ret);

        return ret;
    }

    /**
     * 使用主密钥计算
     *
     * @param keyNo 主密钥索引 (0-15)
     * @param ckey  参与计算的数据
     * @param algo  算法
     * @param mode  使用哪种模式(0=ENCRYPT, 1=DECRYPT)
     * @return byte[]：计算结果，若返回null，则表示计算失败
     */
    public byte[] calcByMasterKey(int keyNo, byte[] ckey, int algo, int mode) {
        byte[] cmd_buff = null;
        byte[] in = null;
        byte[] recv = null;
        byte byKeyType = 0;
        int ret = -1;
        LogUtils.error("Enter calcByMasterKey");
        if (isDeviceClosed()) {
            return null;
        }

        if (ckey == null) {
            LogUtils.debug("data null");
            return null;
        }

        int enclen = ckey.length;
        cmd_buff = new byte[enclen + 16];
        if (isKd05) {
            // KD05 header: 0x96 for SM4 (algo 1) or 0x92 otherwise, key index at byte 2, data
            // length big-endian at bytes 4 and 5, e.g. 300 bytes gives 0x01 and 0x2C; mode is not
            // sent on this path.
            byKeyType = algo == 1 ? (byte) 0x96 : (byte) 0x92;
            cmd_buff[0] = byKeyType;
            cmd_buff[1] = 0;
            cmd_buff[2] = (byte) keyNo;
            cmd_buff[3] = 0;
            int a = enclen / 256;
            int b = enclen % 256;
            cmd_buff[4] = (byte) a;
            cmd_buff[5] = (byte) b;
            cmd_buff[6] = 0;
            System.arraycopy(ckey, 0, cmd_buff, 7, ckey.length);
            // Reply holds a status byte followed by the result, which has the same length as the
            // input.
            recv = new byte[1 + enclen];
            ret = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(cmd_buff, 7 + ckey.length), recv, 3000);
            // The result is returned only when the reply has data and its status byte is 0;
            // everything else logs the status and returns null.
            if (ret > 0) {
                if (recv[0] == 0) {
                    return Arrays.copyOfRange(recv, 1, recv.length);
                }
            }
            LogUtils.error(" result = {}", recv[0]);
            return null;
        } else {
            // Generic path always addresses the master key at keyNo + 0x67, whatever the data
            // length.
            keyNo += 0x67;
            int offset = 0;
            if (1 == algo) {
                // 加密密钥，按分组长度补齐
                in = new byte[(enclen + SM4_LEN - 1) / SM4_LEN * SM4_LEN];
                System.arraycopy(ckey, 0, in, 0, enclen);

                cmd_buff[0] = 0x01;
                cmd_buff[1] = 0x11;
                cmd_buff[2] = 0x10;
                cmd_buff[3] = 0x25;
                cmd_buff[4] = (byte) mode;
                cmd_buff[5] = (byte) keyNo;
                cmd_buff[6] = 0x01;
                cmd_buff[7] = 0x00;
                offset = 8;
            } else {
                in = new byte[(enclen + SINGLE_DES_LEN - 1) / SINGLE_DES_LEN * SINGLE_DES_LEN];
                System.arraycopy(ckey, 0, in, 0, enclen);
                cmd_buff[0] = (mode == 1) ? (byte) 0x42 : (byte) 0x41; // des
                cmd_buff[1] = 0x00;
                cmd_buff[2] = 0x01;
                cmd_buff[3] = (byte) keyNo;
                offset = 4;
            }

            // 源数据
            System.arraycopy(in, 0, cmd_buff, offset, in.length);
            offset += in.length;
            if (1 == algo) {
                // Reply buffers are sized from the unpadded length plus the header, 5 bytes for
                // SM4 and 1 for DES; execCmd copies only as much as fits.
                recv = new byte[enclen + 4 + 1];
                ret = execCmd(1, (byte) 0x15, (byte) 0xdc, Arrays.copyOf(cmd_buff, offset), recv, 3000);
            } else {
                recv = new byte[enclen + 1];
                ret = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(cmd_buff, offset), recv, 3000);
            }
            // Number of leading reply bytes dropped: 1 when algo is 0, otherwise 5, so the
            // returned array is always ckey.length bytes.
            int sFlag = 5;
            if (algo == 0) {
                sFlag = 1;
            }
            // Any non-negative-but-empty reply fails here too, because execCmd returns the copied
            // length and only a positive length counts.
            if (ret > 0) {
                LogUtils.debug("desByWorkKey {}", sFlag);
                LogUtils.debug("desByWorkKey {}", ByteUtils.byteArray2HexString(recv));
                return Arrays.copyOfRange(recv, sFlag, recv.length);
            } else {
                LogUtils.debug("desByWorkKey {}", ret);
                return null;
            }

        }
    }

    /**
     * 写入工作密钥
     *
     * @param keyNo    主密钥索引(0-15)
     * @param indexKey 工作密钥索引(0-19或使用PIN_KEY_INDEX, MAC_KEY_INDEX, TDK_KEY_INDEX)
     * @param key      带加密工作密钥数据
     * @param keyAlg   算法
     * @return <br />
     * &nbsp; 0: 成功 <br />
     * &nbsp; -1: 失败 <br />
     * &nbsp; -2: 参数错误 <br />
     */
    public int writeWorkKey(int keyNo, int indexKey, byte[] key, int keyAlg) {
        byte[] cmd_buff = new byte[128];
        byte[] data = new byte[128];
        byte indexKeyNo = 0;
        int ret = 0;
        int len = 0;
        int mkeyNo = keyNo;
        LogUtils.error("Enter writeWorkKey");
        LogUtils.error("mKeyIdx = {}; wKeyIdx = {}", keyNo, indexKey);

        if (isDeviceClosed()) {
            return -1;
        }

        if (key == null) {
            LogUtils.debug("wk null");
            return -2;
        }

        len = key.length;

        if (len != SINGLE_DES_LEN && len != TRIPLE_DES_LEN) {
            LogUtils.debug("wk len err {}", len);
            return -2;
        }

        // KD05 path: work-key flag is 3 for SM4 and 0 or 1 for 8- or 16-byte DES keys, followed by
        // master index, work index, length and the key.
        if (isKd05) {
            int WorkFlag = 0;

            // 主密钥类型
            if (keyAlg == 1) {
                WorkFlag = 3;
            } else {
                if (key.length == 8) {
                    WorkFlag = 0;
                } else {
                    WorkFlag = 1;
                }
            }

            cmd_buff[0] = (byte) 0x91;
            cmd_buff[1] = (byte) WorkFlag;
            cmd_buff[2] = (byte) mkeyNo;
            cmd_buff[3] = (byte) indexKey;
            cmd_buff[4] = 0;
            cmd_buff[5] = (byte) key.length;
            cmd_buff[6] = 0;
            cmd_buff[7] = 0;
            System.arraycopy(key, 0, cmd_buff, 8, key.length);
            ret = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(cmd_buff, 8 + key.length), data, 3000);

            // Success requires a reply with status byte 0; every other outcome returns -1 after
            // logging the status.
            if (ret > 0) {
                byte result = data[0];
                if (result == 0) {
                    return 0;
                }
            }
            LogUtils.error(" result = {}", data[0]);
            return -1;

        } else {
            // Generic path runs two commands: one that loads the encrypted key under the master
            // key, and one that moves it into slot indexKey.
            int offset = 0;
            // Master key slot follows writeMasterKey's rule: keyNo for an 8-byte key, 0x67 + keyNo
            // for 16 bytes, e.g. 0x68 for keyNo 1.
            if (len == SINGLE_DES_LEN) {
                indexKeyNo = (byte) keyNo;
            } else {
                indexKeyNo = (byte) (0x67 + keyNo);
            }

            // SM4 work keys must be 16 bytes and get the four-byte prefix 01 11 10 20; DES frames
            // start directly with the slot byte.
            if (1 == keyAlg) {
                if (len != TRIPLE_DES_LEN) {
                    LogUtils.debug("wk len err {}", len);
                    return -2;
                }
                cmd_buff[0] = 0x01;
                cmd_buff[1] = 0x11;
                cmd_buff[2] = 0x10;
                cmd_buff[3] = 0x20;
                offset = 4;
            } else {
                offset = 0;
            }
            // Each copy of the key is slot, length, key, then a marker 0x10 or 0x08 whose
            // following 16 or 8 bytes stay zero; e.g. an 8-byte DES key yields 0x2A at offset 19
            // and 0x2B at offset 39, a 40-byte frame.
            cmd_buff[offset++] = (byte) indexKeyNo;
            cmd_buff[offset++] = (byte) len;
            System.arraycopy(key, 0, cmd_buff, offset, len);
            offset += len;
            if (1 == keyAlg) {
                cmd_buff[offset] = 0x10;
                offset += 17;
            } else {
                cmd_buff[offset] = 0x08;
                offset += 9;
            }
            cmd_buff[offset++] = 0x2A;
            cmd_buff[offset++] = (byte) indexKeyNo;
            cmd_buff[offset++] = (byte) len;
            System.arraycopy(key, 0, cmd_buff, offset, len);
            offset += len;
            if (1 == keyAlg) {
                cmd_buff[offset] = 0x10;
                offset += 17;
            } else {
                cmd_buff[offset] = 0x08;
                offset += 9;
            }
            cmd_buff[offset++] = 0x2B;

            if (1 == keyAlg) {
                ret = execCmd(1, (byte) 0x15, (byte) 0xdc, Arrays.copyOf(cmd_buff, offset), data, 1000);
            } else {
                ret = execCmd(1, (byte) 0x12, (byte) 0xf9, Arrays.copyOf(cmd_buff, offset), data, 1000);
            }
            LogUtils.debug("DECRYPT_WK {}", ret);

            // Only negative results abort; a reply with no data (0) counts as success.
            if (ret < 0) {
                return ret;
            }

            // Buffer is cleared and reused for the second command, so no bytes of the first frame
            // leak into it.
            Arrays.fill(cmd_buff, (byte) 0x00);
            offset = 0;
            if (1 == keyAlg) {
                cmd_buff[0] = 0x01;
                cmd_buff[1] = 0x11;
                cmd_buff[2] = 0x10;
                cmd_buff[3] = 0x21;
                offset = 4;
            }
            // Second frame names indexKey twice after 0x2A markers, with the SM4 prefix 01 11 10
            // 21 when keyAlg is 1.
            cmd_buff[offset++] = 0x2A;
            cmd_buff[offset++] = (byte) indexKey;
            cmd_buff[offset++] = 0x2A;
            cmd_buff[offset++] = (byte) indexKey;

            if (1 == keyAlg) {
                ret = execCmd(1, (byte) 0x15, (byte) 0xdc, Arrays.copyOf(cmd_buff, offset), data, 1000);
            } else {
                ret = execCmd(1, (byte) 0x12, (byte) 0xf8, Arrays.copyOf(cmd_buff, offset), data, 1000);
            }
            LogUtils.debug("UPDATE_WK {}", ret);

            if (ret < 0) {
                return ret;
            }

            return 0;
        }
    }

    /**
     * 使用工作密钥计算（加密和解密）
     *
     * @param indexKey 工作密钥索引
     * @param srcdata  加密/解密源数据, 长度1－4k
     * @param algo     工作密钥算法(0-由index决定, 1-des, 2-tdes, 3-SecureChannelEncrypt)
     * @param mode     使用哪种模式(0=ENCRYPT, 1=DECRYPT)
     * @return byte[]：计算结果，若返回null，则表示计算失败
     */
    public byte[] desByWorkKey(int indexKey, byte[] srcdata, int algo, int mode) {
        byte[] cmd_buff = null;
        byte[] data = null;
        int ret = 0;
        LogUtils.error("Enter desByWorkKey");
        if (srcdata == null) {
            LogUtils.debug("data null");
            return null;
        }

        if (isDeviceClosed()) {
            return null;
        }

        int Slen = srcdata.length;

        cmd_buff = new byte[Slen + 16];
        // Flag byte: 0x80 is set for encrypt (mode 0), and the low bits are 1 or 2 for algo 1 or 2
        // and 0 for any other algo, e.g. mode 0 with algo 2 gives 0x82.
        byte byLogo = 0;
        if (mode == 0) {
            byLogo |= (byte) 0x80;
        }

        if (algo == 1) {
            byLogo |= (byte) 0x01;
        } else if (algo == 2) {
            byLogo |= (byte) 0x02;
        }
        data = new byte[1 + Slen];
        cmd_buff[0] = 0x21;
        cmd_buff[1] = byLogo;
        cmd_buff[2] = (byte) indexKey;
        cmd_buff[3] = 0x01;
        cmd_buff[4] = 0x00;
        System.arraycopy(srcdata, 0, cmd_buff, 5, Slen);
        // Frames with more than 128 data bytes use id 0x15, shorter ones 0x12; isKd05 is not
        // consulted here.
        byte cmd = Slen > 0x80 ? (byte) 0x15 : (byte) 0x12;

        // Wait is at least 1000 ms and grows to one millisecond per data byte beyond that.
        ret = execCmd(1, cmd, (byte) 0xdd, Arrays.copyOf(cmd_buff, 5 + Slen), data, Math.max(Slen, 1000));
        // Any non-negative result succeeds; the first reply byte is dropped unchecked, so the
        // result always has srcdata.length bytes.
        if (ret < 0) {
            LogUtils.debug("desByWorkKey {}", ret);
            return null;
        } else {
            return Arrays.copyOfRange(data, 1, data.length);
        }
    }

    /**
     * SM4国密算法
     *
     * @param indexKey 密钥索引
     * @param srcdata  加密/解密源数据, 长度1－128
     * @param mode     使用哪种模式(0=ENCRYPT, 1=DECRYPT)
     * @return byte[]：计算结果，若返回null，则表示计算失败
     */
    public byte[] sm4ByWorkKey(int indexKey, byte[] srcdata, int mode) {

        LogUtils.error("Enter sm4ByWorkKey");
        if (srcdata == null) {
            LogUtils.debug("data null");
            return null;
        }

        byte[] cmd_buff = null;
        byte[] data = null;
        int ret = 0;
        if (isDeviceClosed()) {
            return null;
        }

        int Slen = srcdata.length;
        cmd_buff = new byte[Slen + 16];

        if (isKd05) {

            // KD05 frame: 0x97 for decrypt (mode 1) or 0x96 otherwise, byte 1 set to 1, key index,
            // and the length big-endian at bytes 4 and 5.
            cmd_buff[0] = mode == 1 ? (byte) 0x97 : (byte) 0x96;
            cmd_buff[1] = 1;
            cmd_buff[2] = (byte) indexKey;
            cmd_buff[3] = 0;

            int a = Slen / 256;
            int b = Slen % 256;
            cmd_buff[4] = (byte) a;
            cmd_buff[5] = (byte) b;
            cmd_buff[6] = 0;
            System.arraycopy(srcdata, 0, cmd_buff, 7, Slen);
            data = new byte[1 + Slen];
            ret = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(cmd_buff, 7 + Slen), data, Math.max(Slen, 3000));
            LogUtils.debug(" execCmd = {}", ret);
            // Result is returned only when the reply has data and status byte 0; the result length
            // equals the input length.
            if (ret > 0) {
                if (data[0] == 0) {
                    return Arrays.copyOfRange(data, 1, data.length);
                }
            }
            LogUtils.error(" result = {}", data[0]);
            return null;
        } else {
            int offset = 0;
            // Any mode other than 1 is sent as 0, i.e. encrypt.
            int cMode = mode == 1 ? 1 : 0;
            data = new byte[4 + Slen + 1];

            cmd_buff[0] = 0x01;
            cmd_buff[1] = 0x11;
            cmd_buff[2] = 0x10;
            cmd_buff[3] = 0x26;
            cmd_buff[4] = (byte) cMode;
            cmd_buff[5] = (byte) indexKey;
            cmd_buff[6] = 0x01;
            cmd_buff[7] = 0x10;
            offset = 8;
            System.arraycopy(srcdata, 0, cmd_buff, offset, Slen);
            offset += Slen;
            // Generic path uses id 0x15 with prefix 01 11 10 26; the reply's first 5 bytes are
            // header and are dropped, leaving srcdata.length bytes.
            ret = execCmd(1, (byte) 0x15, (byte) 0xdc, Arrays.copyOf(cmd_buff, offset), data, Math.max(Slen, 3000));
            LogUtils.debug("sm4ByWorkKey ret {}", ret);
            if (ret < 0) {
                return null;
            }
            return Arrays.copyOfRange(data, 5, data.length);
        }
    }

    /**
     * 计算数都进行异或后( ECB 模式)
     *
     * @param keyNo   主密钥索引(0-19)
     * @param algo    算法
     * @param srcdata 要计算的数据
     * @return byte[] 求得MAC值
     */
    private byte[] ecb(int keyNo, int algo, byte[] srcdata) {
        if (srcdata == null) {
            return null;
        }

        byte[] src = null;
        byte[] tmp = null;
        int offset = 0;
        int blockcount = 0;
        int i;
        byte[] result = null;
        // Block size is 8 when algo is 0 and 16 for every other algo.
        int step = algo == 0 ? 8 : 16;

        // 按分组长度补齐
        src = new byte[(srcdata.length + step - 1) / step * step];

        System.arraycopy(srcdata, 0, src, 0, srcdata.length);

        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(src));
        tmp = new byte[step];
        Arrays.fill(tmp, (byte) 0x00);
        blockcount = src.length / step;

        // All blocks are XORed together into tmp, which starts as zeros; a null from
        // ByteUtils.xor8 aborts with null.
        for (i = 0; i < blockcount; i++) {
            result = Arrays.copyOfRange(src, offset, offset + step);
            tmp = ByteUtils.xor8(tmp, result);
            if (tmp == null) {
                return null;
            }
            offset += step;

        }

        LogUtils.debug("final Xor result {}", ByteUtils.byteArray2HexString(tmp));
        // The XOR result is hex-encoded in upper case and turned into ASCII bytes, doubling its
        // length: 8 bytes become 16 characters, i.e. two blocks.
        tmp = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(tmp));

        // 用mac key 对第一个block加密
        if (algo == 1) {
            result = sm4ByWorkKey(keyNo, Arrays.copyOfRange(tmp, 0, step), 0);
        } else {
            result = desByWorkKey(keyNo, Arrays.copyOfRange(tmp, 0, step), 0, 0);
        }
        if (result != null) {
            LogUtils.debug("first {} byte encrypt {}", step, ByteUtils.byteArray2HexString(result));

            // 加密结果与后一个block异或后再加密
            byte[] xorResult = ByteUtils.xor8(result,
                    Arrays.copyOfRange(tmp, step, 2 * step));
            if (xorResult == null) {
                return null;
            }
            LogUtils.debug("xor last {} byte {}", step, ByteUtils.byteArray2HexString(xorResult));
            // The first ciphertext was XORed with the second ASCII block and is cleared before
            // that XOR is encrypted again with the same key.
            Arrays.fill(result, (byte) 0x00);
            if (algo == 1) {
                result = sm4ByWorkKey(keyNo, xorResult, 0);
            } else {
                result = desByWorkKey(keyNo, xorResult, 0, 0);
            }
        }

        // A null from either encryption skips this and returns null.
        if (result != null) {
            LogUtils.debug("last {} byte encrypt {}", step, ByteUtils.byteArray2HexString(result));
            // mbc转asc
            LogUtils.debug("to asc {}",
                    ByteUtils.byteArray2HexString(result = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(result).toUpperCase())));
            // Final ciphertext is hex-encoded to ASCII again and only the first block is kept,
            // e.g. 8 DES bytes become 16 characters of which 8 are returned.
            result = Arrays.copyOfRange(result, 0, step);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(result));
        }
        return result;
    }

    /**
     * 计算数据mac值
     *
     * @param keyNo   主密钥索引(0-19)
     * @param tagdata tag数据
     * @param srcdata mac源数据
     * @param algo    算法 sm4:1
     * @param macFlag 算法标志: 00-ecb模式 01-gcb4_ecb模式
     * @return byte[] 求得MAC值
     */
    public byte[] calcMac(int keyNo, byte[] tagdata, byte[] srcdata, int algo, int macFlag) {
        byte[] cmd_buff = null;

        int ret = -1;

        LogUtils.error("Enter calcMac");
        if (srcdata == null || isDeviceClosed()) {
            LogUtils.debug("data null");
            return null;
        }

        // Only KD05 devices compute a MAC; the generic path returns null.
        if (isKd05) {
            // macFlag 0 goes to the software-chained ecb; flags 1 and 2 go to the device and are
            // refused for SM4 (algo 1).
            if ((macFlag != 0) && (macFlag != 1) && (macFlag != 2)) {
                LogUtils.debug("Mac alg not support");
                return null;
            }

            if ((macFlag == 1) || (macFlag == 2)) {
                if (algo == 1) {
                    return null;
                }
            } else if (macFlag == 0) {

                return ecb(keyNo, algo, srcdata);

            }

            int step = algo == 0 ? 8 : 16;
            int slen = srcdata.length;
            // Data is zero-padded to the block size, 8 for algo 0 and 16 otherwise, and the padded
            // length is what is sent.
            byte[] dmac = new byte[(slen + step - 1) / step * step];
            System.arraycopy(srcdata, 0, dmac, 0, slen);
            slen = dmac.length;
            cmd_buff = new byte[slen + 16];
            byte[] recv = new byte[16];

            // KD05特殊处理
            cmd_buff[0] = (byte) 0xa6;      // Tag 0xA6
            cmd_buff[1] = (byte) keyNo;
            cmd_buff[2] = (byte) (macFlag == 1 ? 0 : 1);
            int a = slen / 256;
            int b = slen % 256;
            cmd_buff[3] = (byte) a;
            cmd_buff[4] = (byte) b;
            int i = 5;
            if (tagdata == null) {
                cmd_buff[i++] = 0;
            } else {
                cmd_buff[i++] = (byte) tagdata.length;
                System.arraycopy(tagdata, 0, cmd_buff, i, tagdata.length);
                i += tagdata.length;

            }

            System.arraycopy(dmac, 0, cmd_buff, i, slen);
            // Wait is at least 3000 ms, growing with the padded length.
            ret = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(cmd_buff, i + slen), recv,
                    Math.max(slen, 3000));
            LogUtils.debug(" execCmd = {}", ret);
            // recv holds 16 bytes; bytes from 1 up to min(16, ret) are returned, e.g. a 9-byte
            // reply yields an 8-byte MAC and any reply of 16 bytes or more yields 15.
            if ((ret > 0) && (recv[0] == 0)) {
                i = Math.min(16, ret);
                return Arrays.copyOfRange(recv, 1, i);
            }
            LogUtils.error(" result = {}", recv[0]);
            return null;
        } else {
            LogUtils.debug("data null");
            return null;
        }
    }

    /**
     * 获取随机数
     *
     * @param rand 传出的随机数，其实也可用作传进，即需要传入一个缓存，用于存放随机数，
     *             可根据需求生成指定长度的随机数
     * @return <br />
     * &nbsp; 0：成功 <br />
     * &nbsp; <0：失败， 返回错误码 <br />
     */

    public int getRandom(byte[] rand) {
        byte[] strKeyType = null;
        byte[] recv = null;
        int ret = -1;

        LogUtils.error("Enter getRandom");
        if (rand == null) {
            LogUtils.debug("rand null");
            return -2;
        }

        if (isDeviceClosed()) {
            return -1;
        }

        int len = rand.length;
        // nLen plus nNum always equals len, so slen is len; nLen / 256 and nNum are the high and
        // low length bytes, e.g. 300 gives 0x01 and 0x2C.
        int nLen = (len / 256) * 256;//高位  除以256的倍数
        int nNum = len % 256;        //低位
        int slen = nLen + nNum;

        strKeyType = new byte[3];
        recv = new byte[slen + 1];
        // Only KD05 devices are asked for random bytes; otherwise -1 is returned without sending
        // anything.
        if (isKd05) {
            strKeyType[0] = (byte) (nLen / 256);
            strKeyType[1] = (byte) nNum;

            // Frame is 0xA7 plus the two length bytes; the third slot of strKeyType is not sent.
            ret = execCmd(1, (byte) 0x12, (byte) 0xdd, new byte[]{(byte) 0xa7, strKeyType[0], strKeyType[1]}, recv, 3000);
            LogUtils.debug(" execCmd = {}", ret);
            if ((ret > 0) && (recv[0] == 0)) {
                // On status 0 exactly rand.length bytes after the status byte fill the caller's
                // buffer.
                System.arraycopy(recv, 1, rand, 0, len);
                return 0;
            }
            LogUtils.error(" result = {}", recv[0]);
        }

        return -1;
    }

    /**
     * 输入密码，执行获取PIN操作
     *
     * @param keyIndex       主密钥索引
     * @param algo           算法
     * @param minLen         最小长度
     * @param maxLen         最大长度
     * @param cardNo         卡号
     * @param timeOutSeconds 超时时间(秒)
     * @param frameListener  帧回调 pinblock数据
     * @return 0==成功 其他值==失败
     */
    public int inputPin(int keyIndex, int algo, int minLen, int maxLen, String cardNo, int timeOutSeconds, OnFrameListener frameListener) {
        byte[] cardNoBuff = new byte[8];
        byte[] cmdBuff = new byte[128];
        int cmdLen = 0;
        int status = 0;

        if (isDeviceClosed()) {
            return -1;
        }

        // For card numbers longer than 12 characters, the 12 characters before the last one are
        // hex-decoded into bytes 2 to 7 of cardNoBuff, e.g. characters 3 to 14 of a 16-character
        // number; shorter or null numbers leave the buffer zero.
        if ((cardNo != null) && (cardNo.length() > 12)) {
            LogUtils.error("pan length = {}", cardNo.length());
            System.arraycopy(ByteUtils.hexString2ByteArray(cardNo.substring(cardNo.length() - 13, cardNo.length() - 1)), 0, cardNoBuff, 2, 6);
        }

        // Wrapper between the device reply and the caller's listener; it runs on the receive
        // thread, so the caller's listener is never called on the thread that invoked inputPin.
        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.error("retCode = {}", retCode);
                // On the generic path a successful result first sends cancel to the device, which
                // also drops observers on the shared subject, before the PIN block is parsed.
                if (!isKd05 && retCode == 0) {
                    cancel();
                }
                byte[] pinblock = null;
                if (retCode == 0) {
                    // KD05 SM4 replies: status byte 0 maps to 0 and anything else to -1, and the
                    // PIN block starts at byte 2 when the reply is longer than 2 bytes.
                    if (isKd05 && (algo == 1)) {
                        pinblock = null;

                        if (data[0] == 0x0) {
                            retCode = 0;
                        } else {
                            retCode = -1;
                        }

                        if (data.length > 2) {
                            pinblock = Arrays.copyOfRange(data, 2, data.length);
                        }
                    } else if (data[0] == 0x01) {
                        pinblock = Arrays.copyOfRange(data, 1, data.length);
                    }
                }

                frameListener.onCommResult(retCode, pinblock);
            }
        };
        LogUtils.error("Enter inputPin");
        // Lengths must satisfy 4 <= minLen <= maxLen <= 12 and the timeout must not be negative;
        // checks run before anything is sent.
        if ((minLen > maxLen) || (minLen < 4) || (maxLen > 12) || (timeOutSeconds < 0)) {
            LogUtils.error("param error");
            return -2;
        }

        if (frameListener == null) {
            LogUtils.error("param error");
            return -2;
        }
        Arrays.fill(cmdBuff, (byte) 0x00);
        // KD05 SM4 frame starts with 0xA5 and carries the key index, lengths, timeout in seconds
        // and the card number as raw characters after a length byte, giving 10 + length bytes.
        if (isKd05 && (algo == 1)) {
            cmdBuff[0] = (byte) 0xa5;
            cmdBuff[1] = 0x03;
            cmdBuff[2] = 0x00;
            cmdBuff[3] = (byte) keyIndex;
            cmdBuff[4] = (byte) minLen;
            cmdBuff[5] = (byte) maxLen;
            cmdBuff[6] = (byte) timeOutSeconds;
            cmdBuff[7] = 0x01;
            cmdBuff[8] = 0x01;

            if (cardNo == null) {
                cmdBuff[9] = 0x0;
            } else {
                cmdBuff[9] = (byte) cardNo.length();
                System.arraycopy(cardNo.getBytes(), 0, cmdBuff, 10, cardNo.length());
            }

            // Returns 0 as soon as the receive thread starts; the PIN result, a timeout (-3) or a
            // cancel (-6) arrive later through the listener.
            status = execCmd(initFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(cmdBuff, 10 + (cmdBuff[9] & 0xff))), timeOutSeconds * 1000, onFrameListener);
            LogUtils.debug("inputPin {}", status);
            return status;
        }

        // 输入密码
        cmdBuff[0] = (byte) keyIndex;
        if (algo == 1) {
            LogUtils.debug("Alg SM4 pin");
            cmdBuff[1] = 0x04;
            // 卡号数据从偏移10开始
            cmdLen = 10;

            //mbc转asc
            if ((cardNo != null) && (cardNo.length() > 12)) {
                // Repeats the conversion done above with the same result, so cardNoBuff is
                // unchanged.
                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo.substring(cardNo.length() - 13, cardNo.length() - 1)), 0, cardNoBuff, 2, 6);
            }
            System.arraycopy(cardNoBuff, 0, cmdBuff, cmdLen, cardNoBuff.length);
            cmdLen += cardNoBuff.length;

            // SM4
            cmdBuff[cmdLen] = (byte) 0x01;
            cmdLen++;

            // 最小长度
            cmdBuff[cmdLen] = (byte) minLen;
            cmdLen++;

            // 最大长度
            cmdBuff[cmdLen] = (byte) maxLen;
            cmdLen++;
        } else {
            cmdBuff[1] = 0x00;
            cmdLen = 2;

            // 保存卡号数据
            System.arraycopy(cardNoBuff, 0, cmdBuff, cmdLen, cardNoBuff.length);
            cmdLen += cardNoBuff.length;

            // Des
            cmdBuff[cmdLen] = (byte) 0x01;
            cmdLen++;

            // 最小长度
            cmdBuff[cmdLen] = (byte) minLen;
            cmdLen++;

            // 最大长度
            cmdBuff[cmdLen] = (byte) maxLen;
            cmdLen++;
        }

        // KD05 devices with algo other than 1 also use this generic frame with command 0xE9.
        status = execCmd(initFrameData((byte) 0x12, (byte) 0xE9, Arrays.copyOf(cmdBuff, cmdLen)), timeOutSeconds * 1000, onFrameListener);
        LogUtils.debug("inputPin {}", status);

        return status;
    }


    /**
     * 输入密码，执行获取PIN操作
     *
     * @param pk             外部传入公钥模数
     * @param pkexp          外部传入公钥指数
     * @param minLen         最小长度
     * @param maxLen         最大长度
     * @param cardNo         卡号
     * @param timeOutSeconds 超时时间(秒)
     * @param frameListener  帧回调 pinblock数据
     * @return 0==成功 其他值==失败
     */
    public int inputPinRsa(byte[] pk, int pkexp, int minLen, int maxLen, String cardNo, int timeOutSeconds, OnFrameListener frameListener) {
        byte[] cardNoBuff = new byte[8];
        byte[] cmdBuff = new byte[1024];
        int cmdLen = 0;
        int status = 0;

        if (isDeviceClosed()) {
            return -1;
        }

        // The modulus length is sent in two bytes, so anything above 0xFFFF bytes is refused with
        // -2.
        if ((pk == null) || (pk.length > 0xffff)) {
            LogUtils.error("pkModule param err");
            return -2;
        }

        if ((cardNo != null) && (cardNo.length() > 12)) {
            LogUtils.error("pan length = {}", cardNo.length());
            System.arraycopy(ByteUtils.hexString2ByteArray(cardNo.substring(cardNo.length() - 13, cardNo.length() - 1)), 0, cardNoBuff, 2, 6);
        }

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.error("retCode = {}", retCode);
                // Same reply handling as inputPin's generic path: cancel after success, PIN block
                // only when the first byte is 0x01.
                if (!isKd05 && retCode == 0) {
                    cancel();
                }
                byte[] pinblock = null;
                if (retCode == 0) {
                    if (data[0] == 0x01) {
                        pinblock = Arrays.copyOfRange(data, 1, data.length);
                    }
                }

                frameListener.onCommResult(retCode, pinblock);
            }
        };
        LogUtils.error("Enter inputPinRsa");
        if ((minLen > maxLen) || (minLen < 4) || (maxLen > 12) || (timeOutSeconds < 0)) {
            LogUtils.error("param error");
            return -2;
        }

        if (frameListener == null) {
            LogUtils.error("param error");
            return -2;
        }
        Arrays.fill(cmdBuff, (byte) 0x00);


        // 输入密码
        cmdBuff[0] = (byte) 0x00;

        // Mode byte 0x05 follows a zero key index; the rest matches inputPin's DES layout: 8 card
        // bytes, 0x01, minLen, maxLen.
        cmdBuff[1] = 0x05;
        cmdLen = 2;

        // 保存卡号数据
        System.arraycopy(cardNoBuff, 0, cmdBuff, cmdLen, cardNoBuff.length);
        cmdLen += cardNoBuff.length;

        // Des
        cmdBuff[cmdLen] = (byte) 0x01;
        cmdLen++;

        // 最小长度
        cmdBuff[cmdLen] = (byte) minLen;
        cmdLen++;

        // 最大长度
        cmdBuff[cmdLen] = (byte) maxLen;
        cmdLen++;

        // Modulus length takes the last two bytes of ByteUtils.intToBytes2, then the modulus, then
        // all four bytes of the exponent.
        System.arraycopy(ByteUtils.intToBytes2((int) (pk.length)), 2, cmdBuff, cmdLen, 2);
        cmdLen += 2;
        System.arraycopy(pk, 0, cmdBuff, cmdLen, pk.length);
        cmdLen += pk.length;
        System.arraycopy(ByteUtils.intToBytes2((int) pkexp), 0, cmdBuff, cmdLen, 4);
        cmdLen += 4;

        // Uses id 0x15, like other long frames in this class, and reports through the listener as
        // inputPin does.
        status = execCmd(initFrameData((byte) 0x15, (byte) 0xE9, Arrays.copyOf(cmdBuff, cmdLen)), timeOutSeconds * 1000, onFrameListener);
        LogUtils.debug("inputPin {}", status);

        return status;
    }

    /**
     * 密码键盘的LCD显示
     *
     * @param lineNo 显示行索引(1~8)
     * @param mode   <br /> <br />&nbsp; 0表示居左显示<br /> <br />
     *               &nbsp; 1表示居中显示<br /> <br />
     *               &nbsp; 2表示居右显示<br /> <br />
     * @param isRev  是否反相显示<br /> <br />
     *               &nbsp; true表示反相显示<br /> <br />
     *               &nbsp; false表示常规显示<br /> <br />
     * @param msg    显示内容，不包括"\0"
     * @return 0==成功 其他值==失败
     */
    public int lcdDisplay(int lineNo, int mode, boolean isRev, byte[] msg) {
        byte[] cmd_buff = new byte[128];
        byte[] recv = new byte[128];
        int ret = 0;

        LogUtils.error("Enter lcdDisplay");
        if (isDeviceClosed()) {
            return -1;
        }

        // Only a line below 1 or a null message is rejected; the upper line bound and the mode are
        // passed on unchecked.
        if ((lineNo < 1) || (msg == null)) {
            return -2;
        }

        // Frame: 0xA0, zero-based line (lineNo 1 becomes 0), alignment mode, 0, reverse flag, the
        // message and a terminating zero, msg.length + 6 bytes.
        cmd_buff[0] = (byte) 0xa0;
        cmd_buff[1] = (byte) (lineNo - 1);
        cmd_buff[2] = (byte) mode;
        cmd_buff[3] = 0x00;

        if (isRev) {
            cmd_buff[4] = 0x01;
        } else {
            cmd_buff[4] = 0x00;
        }

        System.arraycopy(msg, 0, cmd_buff, 5, msg.length);
        cmd_buff[msg.length + 5] = 0x00;
        ret = execCmd(1, (byte) 0x12, (byte) 0xdb, Arrays.copyOf(cmd_buff, msg.length + 6), recv, 1000);

        LogUtils.debug("lcdDisplay {}", ret);
        // Any non-negative result, even an empty reply, counts as success.
        if (ret < 0) {
            return -1;
        }

        return 0;
    }


    public void cancel() {
        byte[] recv = new byte[16];
        int ret = -1;

        if (isDeviceClosed()) {
            return;

        }

        LogUtils.error("Enter cancel");

        // is_pool 0 lets a plain 0x20 acknowledgement end the wait, which is only 20 ms; the
        // result is only logged.
        ret = execCmd(0, (byte) 0x13, (byte) 0x8c, null, recv, 20);

        LogUtils.debug("cancel ret = {}", ret);

        // removeAllObserver is called on the shared subject, which other pending commands,
        // including the PIN entry threads, register on as well.
        mSubject.removeAllObserver();
    }

    /**
     * Synchronous request: registers a one-shot observer, sends the frame, waits up to timeout ms
     * and returns -1 for send or device errors, -3 for no reply, otherwise the number of reply
     * bytes copied into recv (0 when there is none).
     */
    private int execCmd(int is_pool, byte cmd_id, byte cmd, byte[] data, byte[] recv, int timeout) {
        int timeOut = timeout;
        int ret = -1;
        // Replies are stored under the request's command byte, not the reply's, so any frame
        // arriving while this observer is registered is taken as this request's answer.
        final String expectedKey = ByteUtils.byte2BinaryString(cmd);
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        LogUtils.error("timeOut = {}", timeOut);
        /** 创建一个接收 */
        ZeroOneObserver zeroOneObserver = new ZeroOneObserver(mCommInterface) {
            @Override
            public void notifyMessage(FrameData frameData) {
                // A 0x20 frame completes the wait only when is_pool is 0; with any other is_pool
                // it is ignored and the wait goes on for a fuller reply.
                if (frameData.cmd1 == (byte) 0x20) {
                    if (is_pool == 0) {
                        setRespFrame(expectedKey, frameData);
                        countDownLatch.countDown();
                    }
                    return;
                }

                //响应 数据错误
                if (frameData.cmd1 == 0x2F) {
                    LogUtils.error("response Data error");
                    setRespFrame(expectedKey, frameData);
                    countDownLatch.countDown();
                    return;
                }

                //响应 命令执行成功
                if (frameData.cmd1 == (byte) 0xF4) {
                    setRespFrame(expectedKey, frameData);
                    LogUtils.error("cmd exec ok");
                    countDownLatch.countDown();
                    return;
                }

                //响应 命令执行失败
                else if (frameData.cmd1 == (byte) 0xF3) {
                    LogUtils.error("cmd exec error");
                    setRespFrame(expectedKey, frameData);
                    countDownLatch.countDown();
                    return;
                }

                setRespFrame(expectedKey, frameData);
                countDownLatch.countDown();
            }
        };
        /** 注册接收 */
        mSubject.registerObserver(zeroOneObserver);
        /** 发送数据 */
        ret = zeroOneObserver.sendData(initFrameData(cmd_id, cmd, data));
        if (ret < 0) {
            LogUtils.debug("sendData err = {}", ret);
            // The observer is removed on every exit so later frames are not delivered to a
            // finished request.
            mSubject.removeObserver(zeroOneObserver);
            return -1;
        }
        int ok = 0;
        /** 等待响应,再次期间接收线程在接收到应答数据后会调用notifyMessage,在该方法中执行完countDownLatch.countDown()后
         *  await才会结束阻塞 */
        try {
            // await returns true only if the latch was counted down before the timeout; an
            // interrupt is treated like a timeout.
            ok = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS) ? 1 : 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
            ok = 0;
        }
        mSubject.removeObserver(zeroOneObserver);
        // Reading consumes the stored reply, so a stale one cannot satisfy the next request with
        // the same command byte.
        FrameData resp = getRespFrame(expectedKey);
        if (ok == 0 || resp == null) {
            LogUtils.debug("time out");
            return -3;
        }

        // 0xF3 and 0x2F replies are device-side errors and map to -1, after the reply has already
        // been consumed.
        if ((resp.cmd1 == (byte) 0xF3) || (resp.cmd1 == 0x2F)) {
            return -1;
        }

        ret = 0;

        // Data longer than recv is cut to recv's length and logged, and the copied length becomes
        // the result.
        if ((resp.data != null) && (recv != null)) {
            int copyLen = Math.min(resp.data.length, recv.length);
            if (copyLen < resp.data.length) {
                LogUtils.error("resp len {} > recv len {}", resp.data.length, recv.length);
            }
            System.arraycopy(resp.data, 0, recv, 0, copyLen);
            ret = copyLen;
        }
        return ret;
    }

    /**
     * 执行命令
     *
     * @param frameData     帧数据
     * @param timeOut       超时时间(毫秒)
     * @param frameListener 帧回调 异步接口执行完毕后会将结果通过此接口返回给上一层
     * @return <br /> <br />
     * &nbsp; 0: 成功 <br /> <br />
     * &nbsp; -2: 参数错误 <br /> <br />
     */
    private int execCmd(final FrameData frameData, final int timeOut, final OnFrameListener frameListener) {
        // Asynchronous request: returns -2 for null arguments, otherwise 0 right after starting a
        // receive thread that reports the outcome through frameListener.
        if (frameData == null || frameListener == null) {
            return -2;
        }
        // A new thread per call, started at maximum priority, owns the observer registration, the
        // wait and the cleanup.
        Thread receiveThread = new Thread("receive thread") {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            boolean isZero = false;
            int ret = 0;

            @Override
            public void run() {
                super.run();
                final ZeroOneObserver zeroOneObserver = new ZeroOneObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(FrameData frameData) {
                        LogUtils.debug(String.format(Locale.US, "notifyMessage cmd = %02X", frameData.cmd1));
                        // 简单应答
                        if (frameData.cmd1 == 0x20) {
                            LogUtils.debug("notifyMessage Ok data");
                            return;
                        }

                        //响应 数据错误
                        if (frameData.cmd1 == 0x2F || frameData.cmd1 == (byte) 0xE4) {
                            LogUtils.error("response Data error");
                            frameListener.onCommResult(-1, null);
                            countDownLatch.countDown();
                            return;
                        }

                        // 响应 命令取消
                        if (frameData.cmd1 == (byte) 0x8C || frameData.cmd1 == (byte) 0xBC) {
                            LogUtils.error("response cancel");
                            frameListener.onCommResult(-6, null);
                            countDownLatch.countDown();
                            return;
                        }

                        // pin 输入完成
                        if (frameData.cmd1 == (byte) 0xE5) {
                            LogUtils.error("response CMD_PIN_INPUT_OK");
                            frameListener.onCommResult(0, frameData.data);
                            countDownLatch.countDown();
                            return;
                        }

                        frameListener.onCommResult(0, frameData.data);
                        countDownLatch.countDown();
                    }
                };

                mSubject.registerObserver(zeroOneObserver);
                ret = zeroOneObserver.sendData(frameData);
                // A send failure reports -1 to the listener and ends the thread; the caller has
                // already received 0.
                if (ret < 0) {
                    LogUtils.debug("sendData err = {}", ret);
                    mSubject.removeObserver(zeroOneObserver);
                    frameListener.onCommResult(-1, null);
                    return;
                }
                LogUtils.debug("execCmd | registerObserver ret = {}", ret);
                try {
                    // isZero stays false after a timeout or an interrupt, and either case reports
                    // -3 once the observer is removed.
                    isZero = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtils.debug("execCmd | removeObserver");
                mSubject.removeObserver(zeroOneObserver);
                if (!isZero) {
                    frameListener.onCommResult(-3, null);
                }
            }
        };
        receiveThread.setPriority(Thread.MAX_PRIORITY);
        receiveThread.start();
        return 0;
    }

    /**
     * 释放设备
     */
    @Override
    public void close() {
        // close may be called on an unopened device; each step checks or tolerates null fields.
        if (mCommInterface != null) {
            mCommInterface.commClose();
        }
        // Clearing mUsbCdc makes the next open(Context) look the USB device up again, picking up
        // any new setUsbConfig values.
        mUsbCdc = null;
        mCommInterface = null;
        if (mSubject != null) {
            mSubject.removeAllObserver();
        }
        // With mSubject null, isDeviceClosed reports closed and every operation returns its
        // closed-device code.
        mSubject = null;
        mRespList.clear();
    }

    /**
     * 检查设备是否关闭
     *
     * @return true表示关闭，false表示已打开
     */
    @Override
    public boolean isDeviceClosed() {
        // open(CommInterface) sets both fields, and close clears both; either one missing counts
        // as closed.
        if ((mCommInterface == null) || (mSubject == null)) {
            LogUtils.debug("Device is closed!");
            return true;
        }
        return false;
    }

    /**
     * 初始化指令
     *
     * @param id   指令id
     * @param cmd1 指令索引
     * @param data 数据区
     * @return 返回初始化后的数据 FrameData
     */
    private FrameData initFrameData(byte id, byte cmd1, byte[] data) {
        FrameData frameData = new FrameData();
        // Header 0x01 and end 0x03 are fixed for every frame sent by this class; only id, command
        // byte and data vary.
        frameData.header = 0x01;
        frameData.end = 0x03;
        frameData.cmd1 = cmd1;
        frameData.frameId = id;
        frameData.data = data;
        return frameData;
    }

    /**
     * 从响应列表获取响应数据 <br />
     * 接收到数据后会将收到的数据存放进mRespList
     *
     * @param mBinaryString
     * @return
     */
    private FrameData getRespFrame(String mBinaryString) {
        // Entries are overwritten with null rather than removed, so the key stays in the map and a
        // second read returns null.
        FrameData frameData = mRespList.get(mBinaryString);
        if (frameData != null) {
            mRespList.put(mBinaryString, null);
        }
        return frameData;
    }

    /**
     * 将数据存放进mRespList
     *
     * @param mBinaryString
     * @param frameData
     */
    private void setRespFrame(String mBinaryString, FrameData frameData) {
        // A newer reply for the same command byte replaces an unread older one.
        mRespList.put(mBinaryString, frameData);
    }
}
