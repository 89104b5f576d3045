/*
 * Drives a reader device over a serial-style link that handles card power, APDU exchange, code
 * scanning, card search and card reads, as one shared instance. Opening binds a CommInterface and
 * a ZeroOneSubject that hands incoming frames to registered observers. Each command builds a frame
 * with initFrameData, sends it through a per-call ZeroOneObserver, and waits on a CountDownLatch
 * that the observer releases. Blocking commands read their reply from a map keyed by the command
 * byte, while scan, search and read start a worker thread and report through an OnFrameListener.
 * cancel releases every pending worker latch, and close tears down the link so later calls see the
 * device as closed.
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReaderDevice implements Device {

    /************************* 用户接口 block ***************************/
    // 创建单实例对象
    private static ReaderDevice instance = new ReaderDevice();

    private ReaderDevice() {

    }

    /**
     * Returns the one instance built at class load, so every caller shares the same link, reply
     * map, scan flag and pending latches.
     */
    public static ReaderDevice getInstance() {
        return instance;
    }
    /************************* 用户接口 block end ***************************/


    private Context mContext;

    /**
     * Holds the latest reply per command, keyed by the binary string of the command byte;
     * getRespFrame reads and blanks an entry so each reply is consumed once.
     */
    private Map<String, FrameData> mRespList = new HashMap<>();
    private CommInterface mCommInterface;
    private ZeroOneSubject mSubject;
    private CommInterface mUsbCdc = null;
    /**
     * USB ids used by open(Context); setUsbConfig only has an effect before the first successful
     * open(Context), because later calls return early while mUsbCdc is set.
     */
    private int mPid = 0xB601;
    private int mVid = 0x294A;
    /**
     * Set by startScan; cleared by cancel, close and the callback of the scan's end command.
     */
    private boolean isScanning = false; // 用于标记是否正在扫描二维码
    private Set<CountDownLatch> countSet = new CopyOnWriteArraySet<>(); // 同步锁集合, added and removed by command threads while cancel walks it

    public void setUsbConfig(int vid, int pid) {
        mPid = pid;
        mVid = vid;
    }

    /**
     * Returns 0 without reopening while a USB link from an earlier call is held, and -1 when
     * DeviceHelper finds no device for the configured ids; otherwise it returns
     * open(CommInterface)'s code, and on failure mUsbCdc is reset so the next call repeats the
     * lookup.
     */
    public int open(Context context) {
        mContext = context;
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(context, mVid, mPid);
            if (mUsbCdc == null) {
                return -1;
            } else {
                int ret = open(mUsbCdc);
                if (ret != 0) {
                    mUsbCdc = null;
                }
                return ret;
            }
        } else {
            return 0;
        }
    }

    /**
     * 开启设备
     *
     * @return 0 成功；-2 通信接口为空；其他为打开通信口的错误码
     */
    @Override
    public int open(CommInterface commInterface) {
        if (commInterface == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }
        // The link is stored, then closed before it is opened, so a port left open by an earlier
        // session starts fresh.
        mCommInterface = commInterface;

        //--- 打开串口 ---
        mCommInterface.commClose();
        int ret = mCommInterface.commOpen();
        if (0 != ret) {
            LogUtils.debug("commOpen err = {}", ret);
            return ret;
        }

        mRespList.clear(); // 初始化接受数据队列

        // A new subject on each open means observers from an earlier session are not carried over,
        // and isDeviceClosed treats the device as open only once this is set.
        mSubject = new ZeroOneSubject(mCommInterface);
        mSubject.setDelayTimer(5, 5);

        return ret;
    }

    /**
     * power on
     *
     * @param timeout
     * @param voltage
     * @param reset
     */
    public byte[] powerOn(int timeout, boolean voltage, boolean reset) {
        byte[] response = new byte[128];
        if (isDeviceClosed()) {
            return null;
        }

        // Voltage sets 0x04, then reset sets or clears bit 0; e.g. voltage=true and reset=true
        // give 0x05, so the payload is 40 03 05.
        byte tmp = (byte) (voltage ? 4 : 0);
        tmp = (byte) (reset ? tmp | 0x01 : tmp & 0xFE);
        byte[] data = new byte[]{0x40, 03, tmp};

        LogUtils.error("Enter powerOn");
        int ret = execCmd(3, (byte) 0x12, (byte) 0xDB, data, response, timeout);
        LogUtils.debug("", ret);
        // Any negative code (-1 for an error reply or send failure, -3 for a timeout) gives null;
        // otherwise the reply is trimmed to the copied length, at most 128 bytes, and a reply
        // without data gives an empty array.
        return ret < 0 ? null : Arrays.copyOf(response, ret);
    }

    /**
     * power off
     */
    public int powerOff() {
        byte[] response = new byte[128];
        LogUtils.error("Enter powerOff");
        if (isDeviceClosed()) {
            return -1;
        }

        int ret = execCmd(2, (byte) 0x12, (byte) 0xDB, new byte[]{}, response, 1000);
        LogUtils.debug("powerOff ret = {}", ret);
        // Every negative code, including the -3 timeout, collapses to -1.
        return ret < 0 ? -1 : 0;
    }

    /**
     * active
     * if ret is null, the card is not ready, else is ready.
     */
    public byte[] active() {
        byte[] response = new byte[128];
        LogUtils.error("Enter active");
        if (isDeviceClosed()) {
            return null;
        }

        int ret = execCmd(2, (byte) 0x12, (byte) 0xDB, new byte[]{}, response, 1000);
        LogUtils.debug("active {}", ret);
        // A reply frame without data gives an empty array, which is non-null and so counts as
        // ready under the contract above.
        return ret < 0 ? null : Arrays.copyOf(response, ret);
    }

    /**
     * exchangeApdu
     *
     * @param iapdu
     * @param rapdu
     */
    public int exchangeApdu(byte[] iapdu, byte[] rapdu, int[] size, int timeout) {
        // iapdu may hold at most 382 bytes because it follows the two-byte 42 00 prefix, and
        // longer input makes arraycopy throw; replies are cut to 320 bytes by execCmd.
        byte[] cmd = new byte[384];
        byte[] resp = new byte[320];
        if (isDeviceClosed()) {
            return -1;
        }

        cmd[0] = 0x42;
        cmd[1] = 0x00;
        System.arraycopy(iapdu, 0, cmd, 2, iapdu.length);
        int ret = execCmd(2, (byte) 0x15, (byte) 0xDB, Arrays.copyOf(cmd, iapdu.length + 2), resp, timeout);
        LogUtils.debug("After exchangeApdu ret = {}", ret);

        if (ret < 0) {
            LogUtils.debug("search ret = {}", ret);
            // Negative codes from execCmd, -1 or -3, are passed through unchanged.
            return ret;
        } else {
            // A good reply starts 42 00 plus one more byte before the response APDU; e.g. ret=5
            // with resp 42 00 xx 90 00 gives len=2, size[0]=2 and rapdu starting 90 00.
            if (ret >= 3 && resp[0] == 0x42 && resp[1] == 0x00) {
                int len = ret - 3;
                // This check runs before size[0] is written, so on failure size and rapdu keep
                // their old contents.
                if (rapdu == null || len > rapdu.length) {
                    LogUtils.error("RAPDU length {} exceeds buffer", len);
                    return -1;
                }
                size[0] = len;
                System.arraycopy(resp, 3, rapdu, 0, size[0]);
                LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(resp, 3, ret)));

                return 0;
            }
        }

        return -1;
    }

    /**
     * led控制。当前发送的指令不携带参数，各 LED 参数未被使用
     *
     * @return 指令执行结果
     */
    public int controlLed(boolean index1, boolean index2, boolean index3, boolean index4) {
        byte[] response = new byte[128];
        LogUtils.error("Enter controlLed");
        if (isDeviceClosed()) {
            return -1;
        }

        int ret = execCmd(2, (byte) 0x12, (byte) 0xDB, new byte[]{}, response, 1000);
        LogUtils.debug("controlLed {}", ret);
        if (ret < 0) {
            LogUtils.error("", ret);
        }
        // Returns execCmd's raw value: a reply length of 0 or more on success, -1 or -3 on
        // failure.
        return ret;
    }

    /**
     * 启动扫描，开启扫描后，按下二维码扫描键，开始扫描，成功后返回二维码数据
     *
     * @param timeout      等待按键超时时间（秒）
     * @param scannListner 扫描监听器
     */
    public int startScan(final int timeout, final OnFrameListener scannListner) {
        LogUtils.error("Enter startScan");
        if (isDeviceClosed()) {
            return -1;
        }

        // Only one scan may run; further calls return -1 until cancel, close or the end command's
        // callback clears the flag.
        if (isScanning) {
            LogUtils.error("Scanning...");
            return -1;
        } else {
            isScanning = true;
        }

        // Runs on the start command's worker for a reply and also for that worker's -1 send
        // failure or -3 timeout, so every outcome sends the end command before forwarding the
        // result.
        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int i, byte[] bytes) {
                LogUtils.debug("wake = {}", i);
                LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(bytes));

                OnFrameListener close = new OnFrameListener() {
                    @Override
                    public void onCommResult(int state, byte[] bytes) {
                        // Runs whenever the end command's worker reports, including its own -3
                        // timeout after 500 ms, so a new scan can start.
                        isScanning = false;
                        LogUtils.debug("close = {}", state);
                    }
                };
                FrameData endFrame = initFrameData((byte) 0x15, (byte) 0xDC, new byte[]{});
                // 异步执行命令
                execCmd(1, endFrame, 500, close);

                // 数据包返回
                if (bytes != null && bytes.length > 6) {
                    // Drops the first six bytes of frame data; data of six bytes or fewer reaches
                    // the listener as null.
                    scannListner.onCommResult(i, Arrays.copyOfRange(bytes, 6, bytes.length));
                } else {
                    scannListner.onCommResult(i, null);
                }
            }
        };

        // The start frame and the end frame built in the callback share id 0x15, command 0xDC and
        // an empty payload; timeout is in seconds and is converted to milliseconds for the wait.
        FrameData startFrame = initFrameData((byte) 0x15, (byte) 0xDC, new byte[]{});
        // 异步执行命令
        int ret = execCmd(2, startFrame, timeout * 1000, onFrameListener);
        LogUtils.debug("start = {}", ret);
        // 0 only means the worker started (-2 if execCmd rejected its arguments); the scan result
        // arrives later through the listener.
        return ret;
    }

    /**
     * 开启搜索卡
     *
     * @param timesS 等待刷卡超时时间（秒）
     * @param insertedCardLister 刷卡监听器
     */
    public int searchCert(final int timesS, final OnFrameListener insertedCardLister) {
        // timesS must stay at or below 2147483 so the millisecond product fits in an int.
        final int times = timesS * 1000;
        LogUtils.error("Enter searchCert");
        byte[] data = new byte[36];

        if (isDeviceClosed()) {
            return -1;
        }

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int i, byte[] bytes) {
                LogUtils.debug("searchCert | onFrameListener = {}", i);

                // Only 7-byte frame data can succeed: byte 6 equal to 0 reports 0, anything else,
                // including the null of a -3 timeout, reports -1.
                if (bytes != null && bytes.length == 7) {
                    LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(bytes));
                    insertedCardLister.onCommResult(bytes[6] == 0 ? 0 : -1, null);
                } else {
                    insertedCardLister.onCommResult(-1, null);
                }
            }
        };

        // 最后 4 字节为超时时间（毫秒，高位在前）
        data[0] = 0x01;
        data[1] = 0x12;
        data[2] = 0x00;
        data[3] = 0x03;
        data[4] = 0x00;
        data[5] = 0x04;
        // Packs the worker's wait time; e.g. timesS=5 gives 5000 = 0x00001388, so bytes 6 to 9 are
        // 00 00 13 88.
        data[6] = (byte) ((times >> 24) & 0xFF);
        data[7] = (byte) ((times >> 16) & 0xFF);
        data[8] = (byte) ((times >> 8) & 0xFF);
        data[9] = (byte) ((times) & 0xFF);

        // Only the first 10 of the 36 bytes are sent.
        FrameData searchFrame = initFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(data, 10));

        // Returns 0 once the worker starts; the search result comes through the listener.
        int ret = execCmd(2, searchFrame, times, onFrameListener);
        LogUtils.debug("start searchCert = {}", ret);
        return ret;
    }

    /**
     * 开启读卡
     *
     * @param timesS 等待超时时间（秒）
     * @param readCertListener 监听器
     */
    public int readCert(final int timesS, final OnFrameListener readCertListener) {
        // Seconds to milliseconds, under the same range rule as searchCert.
        final int times = timesS * 1000;
        LogUtils.error("Enter readCert");
        byte[] data = new byte[36];

        if (isDeviceClosed()) {
            return -1;
        }

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int i, byte[] bytes) {
                LogUtils.debug("readCert | onFrameListener = {}", i);

                // Success needs more than 512 bytes of frame data; the listener then gets the
                // bytes after the first six with status 0, while shorter data, errors and timeouts
                // report -1 with null.
                if (bytes != null && bytes.length > 512) {
                    LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(bytes));
                    readCertListener.onCommResult(0, Arrays.copyOfRange(bytes, 6, bytes.length));
                } else {
                    readCertListener.onCommResult(-1, null);
                }
            }
        };

        data[0] = 0x01;
        data[1] = 0x12;
        data[2] = 0x00;
        data[3] = 0x05;
        data[4] = 0x00;
        data[5] = 0x01;
        data[6] = 0x00;

        // Sends the 7-byte payload 01 12 00 05 00 01 00, and the worker waits the full timesS
        // seconds.
        FrameData readFrame = initFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(data, 7));

        int ret = execCmd(2, readFrame, times, onFrameListener);
        LogUtils.debug("start readCert = {}", ret);
        if (ret < 0) {
            LogUtils.error("readCert ret {}", ret);
        }
        return ret;
    }

    /**
     * 播放语音提示
     *
     * @param pattern 语音模板，即播放哪种语音
     * @return 0 成功，-1 失败
     */
    public int beeper(byte pattern) {
        // six header bytes and one byte per pattern step
        byte[] data = new byte[Math.max(36, 6 + pattern)];
        // execCmd copies at most 2048 reply bytes here; the content is not returned.
        byte[] data1 = new byte[2048];
        LogUtils.error("Enter beeper");

        if (isDeviceClosed()) {
            return -1;
        }

        data[0] = 0x01;
        data[1] = (byte) 0x10;
        data[2] = (byte) 0x10;
        data[3] = 0x12;
        data[4] = 0x01;
        data[5] = pattern;
        int offset = 6;
        // One 33 (0x21) per step; e.g. pattern=3 gives 01 10 10 12 01 03 21 21 21 and offset 9,
        // while a negative pattern skips the loop and sends only the six header bytes.
        for (int i = 0; i < pattern; i++) {
            data[offset++] = 33;
        }

        // Waits up to 30 seconds, sending only the first offset bytes.
        int ret = execCmd(2, (byte) 0x15, (byte) 0xDC, Arrays.copyOf(data, offset), data1, 30000);
        LogUtils.debug("play {}", ret);

        // Any non-negative reply length counts as success.
        if (ret < 0) {
            LogUtils.error("", ret);
            return -1;
        }

        return 0;
    }

    /**
     * 取消指令，并释放等待中的锁
     */
    public void cancel() {
        byte[] data1 = new byte[128];

        // Cleared even when the device is closed, so a later startScan is not blocked.
        isScanning = false;

        // 设备被关闭状态
        if (isDeviceClosed()) {
            return;
        }

        LogUtils.error("Enter cancel");

        // 释放锁
        for (CountDownLatch count : countSet) {
            // Counting down wakes each worker as if a reply had come, so it removes its latch and
            // observer and makes no -3 callback; the listener hears nothing further from it. The
            // set iterates a snapshot, so workers adding or removing latches meanwhile do not
            // disturb the loop.
            try {
                count.countDown();
            } catch (NullPointerException e) {
                LogUtils.debug("countDownLatch a null object reference");
            }
        }

        // 取消指令
        int ret = execCmd(0, (byte)0x13, (byte)0x8C, null, data1, 100);
        // The cancel command uses type 0, the only type under which execCmd stores a 0x20 frame
        // and is released by it; it waits at most 100 ms and its result is only logged.
        LogUtils.debug("cancel ret = {}", ret);

        // Drops any observer a worker had not yet removed.
        mSubject.removeAllObserver();
    }

    /**
     * Sends one frame, blocks up to timeOut ms for the observer to release the latch, then reads
     * the stored reply. Returns the bytes copied into resp (capped at resp.length), 0 when the
     * reply has no data or resp is null, -1 on send failure or a 0xF3 reply, and -3 when nothing
     * was stored in time.
     */
    private int execCmd(int type, byte frameId, byte rvsCmd, byte[] data, byte[] resp, int timeOut) {
        int ret = 0;
        LogUtils.debug("timeout = {}", timeOut);
        FrameData sReq = null;
        // The key ties a stored reply to this command byte, so concurrent blocking commands with
        // the same byte share one slot.
        String strCmd = ByteUtils.byte2BinaryString(rvsCmd);
        final CountDownLatch countDownLatch = new CountDownLatch(1); // await() 阻塞当前线程，直到计数归零或超时
        boolean isResponse = false;

        Thread t = Thread.currentThread();
        LogUtils.debug("currentThread = {}, Priority {}", t, t.getPriority());

        ZeroOneObserver observer = new ZeroOneObserver(mCommInterface) {
            @Override
            public void notifyMessage(FrameData frameData) {
                if (frameData.cmd1 == 0x20) { // 正常接受数据
                    // Outside type 0, a 0x20 frame is ignored and the wait goes on.
                    if (type == 0) { // 同步才更新
                        setRespFrame(strCmd, frameData);
                        countDownLatch.countDown();
                    }
                } else if (frameData.cmd1 == 0x2F) { // 接收数据异常
                    LogUtils.error("response Data error");
                    // Releases the wait without storing a frame, so the caller gets -3 unless an
                    // earlier reply is still stored.
                    countDownLatch.countDown();
                } else if (frameData.cmd2 == 0x40 && frameData.data != null && frameData.data[1] == 0x00) { // 上电正确
                    // Only logged; the wait continues.
                    LogUtils.error("上电正确，正在寻卡");
                } else if (frameData.cmd2 == 0x46) { // 命令执行完成
                    LogUtils.error("cmd exec ok");
                    setRespFrame(strCmd, frameData);
                    countDownLatch.countDown();
                } else {
                    setRespFrame(strCmd, frameData);
                    countDownLatch.countDown();
                }
            }
        };

        //发送指令
        sReq = initFrameData(frameId, rvsCmd, data);
        ret = observer.sendData(sReq);
        // A failed send returns -1 before any observer has been registered.
        if (ret < 0) {
            LogUtils.debug("sendData err = {}", ret);
            mSubject.removeObserver(observer);
            return -1;
        }

        mSubject.registerObserver(observer);

        // 等待回复通知
        try {
            // An interrupt leaves isResponse false, so it is reported as the -3 timeout.
            isResponse = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Removed on every path after the wait, so late frames are no longer stored for this call.
        mSubject.removeObserver(observer);

        FrameData rFrame = getRespFrame(strCmd);
        // A released wait with no stored frame, as after an error frame, still yields -3.
        if (isResponse && rFrame != null) {
            // A stored frame with cmd1 0xF3 returns -1 without copying.
            if (rFrame.cmd1 == (byte)0xF3) {
                return -1;
            }

            if (rFrame.data != null && resp != null) {
                // e.g. a 200-byte reply into a 128-byte resp copies 128 bytes and returns 128.
                ret = Math.min(resp.length, rFrame.data.length);
                System.arraycopy(rFrame.data, 0, resp, 0, ret);
                return ret;
            } else {
                ret = 0;
            }
        } else {
            LogUtils.debug("time out");
            ret = -3;
        }

        return ret;
    }

    /**
     * Non-blocking variant: returns -2 on a missing frame, listener or link, otherwise 0 right
     * after starting a worker thread. Results reach onFrameListener on that thread: 0 with frame
     * data for a reply, -1 for a send failure or error reply, and -3 for a timeout.
     */
    private int execCmd(int type, FrameData sendMsg, final int timeOut, final OnFrameListener onFrameListener) {
        if (sendMsg == null || onFrameListener == null || mCommInterface == null) {
            return -2;
        }

        LogUtils.debug("timeout = {}", timeOut);

        new Thread() {
            int ret;
            boolean isResponse = false;
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            @Override
            public void run() {
                super.run();
                ZeroOneObserver observer = new ZeroOneObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(FrameData frameData) {
                        if (frameData.cmd1 == 0x20) {
                            // Only logged; it does not release the worker.
                            LogUtils.debug("notifyMessage Ok data");
                        } else if ((frameData.cmd1 == (byte)0xDC) && frameData.data != null && frameData.data.length == 7) {
                            if (Arrays.equals(ByteUtils.hexString2ByteArray(""), frameData.data)) {
                                LogUtils.error("response scan ack");
                                if (type == 1) {
                                    onFrameListener.onCommResult(0, null);
                                    countDownLatch.countDown();
                                }
                            } else if (Arrays.equals(ByteUtils.hexString2ByteArray(""), frameData.data)) {
                                LogUtils.error("response read cert");
                                onFrameListener.onCommResult(0, frameData.data);
                                countDownLatch.countDown();
                            } else {
                                onFrameListener.onCommResult(-1, null);
                                countDownLatch.countDown();
                            }
                        } else if (frameData.cmd2 == 0x40 && frameData.data != null && frameData.data[1] == 0x00) { // 上电正确
                            LogUtils.error("上电正确，正在寻卡");
                        } else if (frameData.cmd2 == 0x46) { // 命令执行结果
                            LogUtils.error("cmd exec ok");
                            onFrameListener.onCommResult(0, frameData.data);
                            countDownLatch.countDown();
                        } else { //实际回傳的
                            // Any frame not matched above reports status 0 with its data, so the
                            // wrapping listeners judge success by the data's length and content.
                            onFrameListener.onCommResult(0, frameData.data);
                            countDownLatch.countDown();
                        }
                    }
                };

                //发送指令，失败时回调 -1
                ret = observer.sendData(sendMsg);
                // On send failure the latch is never added to countSet, so cancel cannot reach it.
                if (ret < 0) {
                    LogUtils.debug("sendData err = {}", ret);
                    onFrameListener.onCommResult(-1, null);
                    return;
                }

                // 将锁添加到集合中
                countSet.add(countDownLatch);

                // The observer is registered only after a successful send and after the latch is
                // visible to cancel.
                try {
                    mSubject.registerObserver(observer);
                    try {
                        // Waits up to timeOut ms; cancel's countDown also ends it with isResponse
                        // true.
                        isResponse = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker with no callback.
                        LogUtils.debug("countDownLatch InterruptedException");
                        return;
                    }

                    // 释放锁，并从集合中移出
                    countSet.remove(countDownLatch);
                    mSubject.removeObserver(observer);
                } catch (NullPointerException e) {
                    // Covers mSubject being null, as after close; the worker then ends with no
                    // callback.
                    LogUtils.debug("mSubject a null object reference");
                    return;
                }

                // Only a wait that ran out reports -3; a reply or a cancel has already ended it.
                if (!isResponse) {//當接收等待時間結束，未有收到回傳指令時
                    onFrameListener.onCommResult(-3, null);
                }
            }
        }.start();

        return 0;
    }

    @Override
    public void close() {
        // Afterwards isDeviceClosed is true, and each command returns its closed-device code until
        // open is called again.
        isScanning = false;

        if (mCommInterface != null) {
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
        }

        // Dropping mUsbCdc makes the next open(Context) look the device up again.
        mUsbCdc = null;
        mCommInterface = null;
        if (mSubject != null) {
            mSubject.removeAllObserver();
        }
        mSubject = null;
        mRespList.clear();
    }

    @Override
    public boolean isDeviceClosed() {
        // Both must be set, and mSubject is only assigned by open(CommInterface) after a
        // successful commOpen.
        if (mCommInterface == null || mSubject == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }

        return false;
    }

    /**
     * Puts rvsCmd in cmd1 with fixed header 0x01 and end 0x03; data may be null or empty, as
     * cancel and the power commands pass.
     */
    private FrameData initFrameData(byte frameId, byte rvsCmd, byte[] data) {
        FrameData sendData = new FrameData();
        sendData.header = 0x01;
        sendData.end = 0x03; // 固定值
        sendData.cmd1 = rvsCmd;
        sendData.frameId = frameId;
        sendData.data = data;
        return sendData;
    }

    private FrameData getRespFrame(String strCmd) {
        FrameData rFrame = mRespList.get(strCmd);
        if (rFrame != null) {
            // The key stays mapped to null, so a later call for the same command gets null until a
            // new frame is stored.
            mRespList.put(strCmd, null);
        }

        return rFrame;
    }

    private void setRespFrame(String strCmd, FrameData frameData) {
        // Overwrites any unread reply already stored for the same command.
        mRespList.put(strCmd, frameData);
    }
}
