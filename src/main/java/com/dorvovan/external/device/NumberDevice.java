/*
 * Talks to a device over a USB CDC link through one shared instance. open(Context) looks up the
 * link by mVid and mPid, and open(CommInterface) opens it and builds a ZeroOneSubject that hands
 * incoming frames to registered observers. Display, backlight, icon and version calls build a
 * payload that starts 01 20 00 followed by a sub-command byte, and send it through the blocking
 * five-argument execCmd, which waits at most 200 ms. Key input goes through the listener-based
 * execCmd instead, which listens on a new thread until its timeout or until mAsyncCountDownLatch
 * is released, and passes data frames to the main thread through a Handler. Every command first
 * checks isDeviceClosed, so open must succeed before use.
 */
package com.dorvovan.external.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ZeroOneObserver;
import com.dorvovan.external.comm.ZeroOneSubject;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NumberDevice implements Device {
    private CommInterface mCommInterface;
    private ZeroOneSubject mSubject;

    /**
     * Reply frames stored by the blocking execCmd, keyed by the binary string of the command byte
     * sent; read once through getRespFrame and emptied on open and close.
     */
    private Map<String, FrameData> mRespList = new HashMap<>();

    private Thread mThread = null;
    private static NumberDevice instance = new NumberDevice();
    /**
     * Latch of the input listener now waiting; a new input call or cancelInput() releases it so
     * that worker stops.
     */
    private CountDownLatch mAsyncCountDownLatch = null;
    private CommInterface mUsbCdc = null;
    private Context mContext;
    /**
     * Defaults for the lookup in open(Context); setUsbConfig replaces them.
     */
    private int mPid = 35585;
    private int mVid = 10570;
    private HandlerThread handlerThread = new HandlerThread("number keyboard", -20);

    private NumberDevice() {
        handlerThread.start();
    }

    public static NumberDevice getInstance() {
        return instance;
    }

    /**
     * The new ids take effect only at the next lookup, which open(Context) does only while no link
     * is cached, i.e. after close() or a failed open.
     */
    public void setUsbConfig(int vendorId, int productId) {
        mPid = productId;
        mVid = vendorId;
    }

    /**
     * 打开设备
     *
     * @return 0 : 打开成功; 其他 : 打开失败;
     */
    public int open(Context context) {
        mContext = context;

        // A cached link makes this return 0 without reopening; a failed open clears the cache so a
        // later call retries.
        if(mUsbCdc == null) {
            mUsbCdc =  DeviceHelper.getUsbCdc(context, mVid, mPid);
            if(null != mUsbCdc) {
                int commRet = open(mUsbCdc);

                if(commRet != 0) {
                    mUsbCdc = null;
                }
                return commRet;
            }
            return -1;
        }

        return 0;
    }

    /**
     * 打开设备
     *
     * @return 0 : 打开成功; 其他 : 打开失败;
     */
    @Override
    public int open(CommInterface commInterface) {
        if(commInterface != null) {
            mCommInterface = commInterface;
            mCommInterface.commClose();
            int commResult = mCommInterface.commOpen();
            if(commResult != 0) {
                LogUtils.debug("commOpen err = {}", commResult);
                return commResult;
            }
            mRespList.clear();
            mSubject = new ZeroOneSubject(mCommInterface);

            mSubject.setDelayTimer(10, 50);

            return commResult;
        } else {
            LogUtils.debug("commInterface null");
            return -2;
        }
    }

    /**
     * Starts a listener, then waits up to timeout ms for its first reply and returns the fourth
     * key byte. Returns (byte) -1 when closed. A timeout, a short frame or an error code leaves
     * the key array zeroed, so 0 comes back. With timeout 0 the local await returns at once while
     * the listener keeps waiting without limit. The listener thread outlives this call until its
     * own timeout or a release.
     */
    public byte getInputKey(int timeout) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final byte[] key = new byte[4];
        int ret = 0;

        if (isDeviceClosed()) {
            return (byte) -1;
        }

        ret = execCmd(new OnFrameListener() {
            @Override
            public void onCommResult(int ret, byte[] data2) {
                if(ret == 0 && data2 != null && data2.length >= 4) {
                    // Only the first four bytes are kept, and only from a frame of at least four;
                    // a three-byte frame leaves the key at zero.
                    System.arraycopy(data2, 0, key, 0, 4);
                }
                countDownLatch.countDown();
            }
        }, timeout);

        if(ret < 0) {
            LogUtils.debug("getInputKey ret = {}",ret);
            return 0;
        }

        try {
            countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogUtils.debug(ByteUtils.byteArray2HexString(key));
        return key[3];
    }

    /**
     * Starts listening for key frames and returns 0 while the listener runs. Each data frame
     * reaches the listener on the main thread with code 0. The wait ends only by timeout, reported
     * as -3 on the worker thread, or by cancelInput() or a later input call.
     */
    public int inputNumber(int timeout, OnFrameListener onFrameListener) {
        int ret = -1;

        LogUtils.debug("enter inputNumber");

        if (isDeviceClosed()) {
            return -1;
        }

        // The listener-based execCmd returns -2 only for a null listener; any other call returns 0
        // and the outcome arrives through onFrameListener.
        ret = execCmd(onFrameListener, timeout);
        if(ret != 0) {
            LogUtils.debug("inputNumber ret = {}", ret);
            return ret;
        }
        return ret;
    }

    public void clearScreen(int type) {
        byte[] data = new byte[128];
        LogUtils.debug("enter clearScreen");

        if (isDeviceClosed()) {
            return;
        }

        // Type 0 maps to 0xFF; any other type is sent one lower, so type 1 becomes 0 and type 3
        // becomes 2.
        byte line = type == 0 ? (byte)0xFF : (byte)(type - 1);
        data[0] = 0x01;
        data[1] = 0x20;
        data[2] = 0x00;
        data[3] = 0x01;
        data[4] = line;

        // Type 0 means the ack frame ends the wait; the result is not returned to the caller.
        execCmd((byte)0x00, (byte)0x15, (byte)0xDC, Arrays.copyOf(data, 5), null);
    }

    /**
     * Returns -1 when closed and -2 for a null string, one over 16 characters, an alignment
     * outside 0 to 2, or a missing GB2312 charset. The line is 1-based and sent as line minus 1.
     * Otherwise returns the execCmd result: 0 after an ack or error frame, -1 on a send failure,
     * -3 on timeout.
     */
    public int setLineDisplay(int line, int fontSize, int alignment, String str) {
        int result = -1;
        byte[] data = new byte[128];
        if (isDeviceClosed()) {
            return -1;
        }

        // The limit counts characters, and GB2312 uses at most two bytes each, so the text needs
        // at most 32 bytes after offset 7 and fits the 128-byte buffer.
        if(str == null || str.length() > 16) {
            return -2;
        }

        LogUtils.debug("enter setLineDisplay {}", str);

        if(alignment < 0 || alignment > 2) {
            LogUtils.debug("align err {}", alignment);
            return -2;
        }
        data[0] = 0x01;
        data[1] = 0x20;
        data[2] = 0x00;
        data[3] = 0x02;
        data[4] = (byte) (line - 1);
        data[5] = (byte) fontSize;
        data[6] = (byte) alignment;
        try {
            byte[] strData = str.getBytes("GB2312");
            LogUtils.debug(" {}",ByteUtils.byteArray2HexString(strData));
            System.arraycopy(strData, 0, data, 7, strData.length);

            // The payload is cut to the header plus the text, so "AB" gives 7 + 2 = 9 bytes.
            result = execCmd((byte)0x00, (byte)0x15, (byte)0xDC, Arrays.copyOf(data, 7+strData.length), null);
            LogUtils.debug("ret = {}", result);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtils.debug("UnsupportedEncodingException");
            return -2;
        }

        return result;
    }

    /**
     * The backlight byte is sent as given and the buzzer flag as 1 or 0, in a six-byte payload.
     */
    public int setBackLightAndKeypadTone(byte backLight, boolean buzzer) {
        int result = -1;
        byte[] data = new byte[128];
        if (isDeviceClosed()) {
            return -1;
        }

        data[0] = 0x01;
        data[1] = 0x20;
        data[2] = 0x00;
        data[3] = 0x05;
        data[4] = backLight;
        data[5] = (byte) (buzzer ? 1 : 0);
        result = execCmd((byte)0x00, (byte)0x15, (byte)0xDC, Arrays.copyOf(data, 6), null);
        LogUtils.debug("ret = {}", result);

        return result;
    }

    /**
     * (on, enable) maps to the icon byte: true/true 0xFF, true/false 0x01, false/true 0x02,
     * false/false 0x00. Unlike setLineDisplay, line is sent without subtracting one.
     */
    public int setIconDisplay(boolean on, boolean enable, int line) {
        int result = -1;
        byte[] data = new byte[128];
        if (isDeviceClosed()) {
            return -1;
        }

        byte icon;

        if(on) {
            if(enable) {
                icon = (byte)0xFF;
            } else {
                icon = 0x01;
            }
        } else {
            if(enable) {
                icon = 0x02;
            } else {
                icon = 0x00;
            }
        }

        data[0] = 0x01;
        data[1] = 0x20;
        data[2] = 0x00;
        data[3] = 0x07;
        data[4] = icon;

        data[5] = (byte) line;

        result = execCmd((byte)0x00, (byte)0x15, (byte)0xDC, Arrays.copyOf(data, 6), null);
        LogUtils.debug("ret = {}", result);

        return result;
    }

    public byte[] getVersion() {
        byte[] data = new byte[128];
        byte[] version = new byte[8];
        if (isDeviceClosed()) {
            return null;
        }
        data[0] = 0x01;
        data[1] = 0x20;
        data[2] = 0x00;
        data[3] = 0x04;
        // Type 1 makes the blocking execCmd ignore the ack frame and wait for the data frame,
        // whose bytes are copied into version.
        int ret = execCmd(1, (byte)0x15, (byte)0xDC, Arrays.copyOf(data, 4), version);
        LogUtils.debug("getVersion ret = {}", ret);

        // Only a send failure (-1) or a timeout (-3) gives null; an error frame ends the wait with
        // nothing copied, so four zero bytes are returned.
        if(ret < 0) {
            return null;
        }
        // Only bytes 4 to 7 of the reply are returned.
        return Arrays.copyOfRange(version, 4, 8);
    }

    /**
     * 关闭设备
     */
    @Override
    public void close() {
        // Cancelling first lets the input worker stop waiting and remove its observer before the
        // subject's observers are cleared.
        if(mThread != null) {
            cancelInput();
        }

        if (null != mCommInterface) {
            mCommInterface.commClose();
        }

        mUsbCdc = null;
        mCommInterface = null;
        if (null != mSubject) {
            mSubject.removeAllObserver();
        }
        mSubject = null;
        mRespList.clear();
    }

    /**
     * The worker's await then returns true, so it removes its observer without reporting -3 and
     * the listener gets no call.
     */
    public void cancelInput() {
        LogUtils.error("Enter cancelInput");
        if (mAsyncCountDownLatch != null) {
            mAsyncCountDownLatch.countDown();
            mAsyncCountDownLatch = null;
        }
    }


    @Override
    public boolean isDeviceClosed() {
        if(mCommInterface == null || mSubject == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }
        return false;
    }


    /**
     * The first argument goes into frameId and the second into the frame's cmd1 field, so callers
     * pass 0x00 as frameId and 0x15 as cmd1.
     */
    private FrameData initFrameData(byte cmd1, byte cmd2, byte[] data) {
        FrameData frameData = new FrameData();
        frameData.header = 0x01;
        frameData.end = 0x03;
        frameData.cmd1 = cmd2;
        frameData.frameId = cmd1;
        frameData.data = data;
        return frameData;
    }

    /**
     * Hands back a stored reply and clears its slot so a later call cannot read the same frame;
     * the key remains with a null value.
     */
    private FrameData getRespFrame(String strWaitCmd) {
        FrameData frame = mRespList.get(strWaitCmd);
        if(null != frame) {
            mRespList.put(strWaitCmd, null);
        }
        return frame;
    }

    private void setRespFrame(String strWaitCmd, FrameData frame) {
        mRespList.put(strWaitCmd, frame);
    }

    /**
     * The wait is fixed at 200 ms. An ack frame (0x20) ends it only for type 0, an error frame
     * (0x2F) ends it for any type, and any other frame is stored under cmd2's key and ends it.
     * Returns -1 on a send failure, -3 on timeout or interruption, otherwise the count of data
     * bytes copied into outData, 0 when nothing was stored, the frame had no data or outData is
     * null.
     */
    private int execCmd(final int type, byte cmd1, byte cmd2, byte[] data, byte[] outData) {
        boolean timeupFlag;
        int result;
        int nRet = 0;
        FrameData packFrame;
        FrameData unpackFrame;
        final String strWaitCmd = ByteUtils.byte2BinaryString(cmd2);
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        ZeroOneObserver cubeObserver = new ZeroOneObserver(mCommInterface) {
            @Override
            public void notifyMessage(FrameData frameData) {
                if (frameData.cmd1 == (byte)0x20) {
                    if(type == 0) {
                        LogUtils.error("response Data ok");
                        countDownLatch.countDown();
                    }
                } else if (frameData.cmd1 == (byte)0x2F) {
                    LogUtils.error("response Data error");
                    countDownLatch.countDown();
                } else {
                    setRespFrame(strWaitCmd, frameData);
                    countDownLatch.countDown();
                }
            }
        };

        packFrame = initFrameData(cmd1, cmd2, data);
        mCommInterface.commClearBuffer();
        mSubject.registerObserver(cubeObserver);
        result = cubeObserver.sendData(packFrame);
        if (result < 0) {
            LogUtils.debug("sendData err = {}", result);
            mSubject.removeObserver(cubeObserver);
            return -1;
        }
        try {
            timeupFlag = countDownLatch.await(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            timeupFlag = false;
        }
        LogUtils.debug("CountDownLatch.await {}",timeupFlag);
        mSubject.removeObserver(cubeObserver);
        // Read after the observer is removed, so no late frame can change the slot while it is
        // being read.
        unpackFrame = getRespFrame(strWaitCmd);
        if (!timeupFlag) {
            LogUtils.debug("time out");
            return -3;
        } else {
            if(null != unpackFrame) {
                if(null != unpackFrame.data && null != outData) {
                    System.arraycopy(unpackFrame.data, 0, outData, 0, unpackFrame.data.length);
                    nRet = unpackFrame.data.length;
                }
            }
            return nRet;
        }
    }

    /**
     * Returns -2 for a null listener, otherwise 0 once the worker starts. Data frames reach the
     * listener on the main thread through the Handler with code 0, while a timeout is reported as
     * -3 directly on the worker thread.
     */
    private int execCmd(OnFrameListener onFrameListener, int timeout) {
        if (onFrameListener == null) {
            return -2;
        }



        final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LogUtils.error("msg.what {}", msg.what);
                onFrameListener.onCommResult(msg.what, (byte[])msg.obj);

            }
        };


        final CountDownLatch asyncLatch = new CountDownLatch(1);
        // Captured now so the worker removes its observer from this subject even if close() clears
        // mSubject meanwhile.
        final ZeroOneSubject subject = mSubject;
        // Releasing the previous latch ends the earlier listener's wait, so only one input
        // listener stays registered.
        if (mAsyncCountDownLatch != null) {
            mAsyncCountDownLatch.countDown();
        }
        mAsyncCountDownLatch = asyncLatch;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ZeroOneObserver cubeObserver = new ZeroOneObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(FrameData frameData) {
                        // Ack and error frames are only logged and do not end the wait, so several
                        // key frames can reach the listener before the timeout or a release.
                        if (frameData.cmd1 == (byte)0x20) {
                            LogUtils.error("response Data ok");

                        } else if (frameData.cmd1 == (byte)0x2F) {
                            LogUtils.error("response Data error");
                        } else {
                            LogUtils.error("data {}", ByteUtils.byteArray2HexString(frameData.data));

                            Message message = new Message();
                            message.what = 0;
                            message.obj = frameData.data;
                            mHandler.sendMessage(message);
                        }
                    }
                };
                subject.registerObserver(cubeObserver);
                try {
                    if (timeout != 0) {
                        boolean timeupFlag;
                        timeupFlag = asyncLatch.await(timeout, TimeUnit.MILLISECONDS);
                        subject.removeObserver(cubeObserver);
                        if (!timeupFlag) {
                            LogUtils.error("time out");
                            onFrameListener.onCommResult(-3, null);
                        }
                    } else {
                        // cancelInput() may already have released the latch; await then returns at once.
                        asyncLatch.await();
                        subject.removeObserver(cubeObserver);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // mThread is set here and never cleared, so after the first input call close() always
        // calls cancelInput().
        mThread = new Thread(runnable);
        mThread.start();
        return 0;
    }
}
