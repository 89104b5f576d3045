/*
 * Talks to a device over a USB CDC link through one shared instance. open(Context) looks up the
 * link, and open(CommInterface) opens it and builds the ElecSignSubject that hands incoming frames
 * to registered observers. Each exchange registers a one-shot observer, sends a frame from
 * initFrameData and waits on a CountDownLatch: execCmd blocks the caller, while asyncExecCmd waits
 * on a new thread and reports through an OnFrameListener. signature chains a blocking command, an
 * asynchronous request and a finishing command. isDeviceClosed checks the fields that open sets
 * and close clears, so open must succeed before any command.
 */
package com.dorvovan.external.device;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ElecSignObserver;
import com.dorvovan.external.comm.ElecSignSubject;
import com.dorvovan.external.protocol.ElecSignFrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ElecSignDevice implements Device{
    private CommInterface mCommInterface;
    private ElecSignSubject mSubject;

    /**
     * Reply frames stored by execCmd, keyed by the binary string of the awaited command byte;
     * emptied on every successful open and on close.
     */
    private Map<String, ElecSignFrameData> mRespList = new HashMap<>();

    private Thread mThread = null;
    /**
     * Created eagerly, and the constructor is private, so every caller shares the same link,
     * subject and pending latch.
     */
    private static ElecSignDevice instance = new ElecSignDevice();
    private CommInterface mUsbCdc = null;
    private Context mContext;
    /**
     * Latch of the pending asyncExecCmd wait, kept here so cancel() can release it before its
     * timeout.
     */
    private CountDownLatch mAsyncCountDownLatch = null;

    private ElecSignDevice() {
    }

    public static ElecSignDevice getInstance() {
        return instance;
    }

    /**
     * 打开设备
     *
     * @return 0 : 打开成功; 其他 : 打开失败;
     */
    public int open(Context context) {
        mContext = context;
        // The lookup runs only while no link is cached, so a second call after a successful open
        // returns 0 without reopening; a failed open clears the cache so the next call retries.
        if (mUsbCdc == null) {
            // A null result means no matching link was found and gives -1 below, distinct from the
            // -2 that open(CommInterface) returns for a null interface.
            mUsbCdc = DeviceHelper.getUsbCdc(context, 10570, 12545);
            if (null != mUsbCdc) {
                int commRet = open(mUsbCdc);

                if (commRet != 0) {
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
        if (commInterface != null) {
            mCommInterface = commInterface;
            // Closing first means calling open again on a link that is already open still goes
            // through a fresh commOpen.
            mCommInterface.commClose();
            int commResult = mCommInterface.commOpen();
            if (commResult != 0) {
                LogUtils.debug("commOpen err = {}", commResult);
                return commResult;
            }
            mRespList.clear();
            mSubject = new ElecSignSubject(mCommInterface);
            return commResult;
        } else {
            LogUtils.debug("commInterface null");
            return -2;
        }
    }

    /**
     * Returns -1 when closed, or the nonzero result of the blocking command (-1 send failure, -3
     * timeout). Otherwise it returns what asyncExecCmd returns, 0 once its worker starts, and the
     * signed data arrives later through onFrameListener.
     */
    public int signature(String msg, int timeout, OnFrameListener onFrameListener) {
        int ret;
        if (isDeviceClosed()) {
            return -1;
        }

        byte[] OPEN = new byte[]{0x01};
        ret = execCmd((byte) 0xD0, OPEN, (byte) 0xE0, timeout);
        if(ret != 0) {
            return ret;
        }

        OnFrameListener onFinishFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int ret, byte[] data2) {
                byte[] resultData = null;
                if (ret == 0) {
                    // The first three payload bytes are dropped, so a 10-byte reply yields 7
                    // bytes; every nonzero code passes null instead.
                    resultData = Arrays.copyOfRange(data2, 3, data2.length);
                }

                // Sent from whichever thread delivered the result, with a fixed 10 ms wait, before
                // the caller's listener runs; its outcome is only logged.
                int finish = execCmd((byte) 0xA3, null, (byte) 0xB3, 10);
                LogUtils.error("call sign finish {}", finish);
                onFrameListener.onCommResult(ret, resultData);
            }
        };

        //call sign
        ElecSignFrameData elecSignFrameData = initFrameData((byte)0xA2, msg.getBytes());
        // A timeout of 0 makes the worker wait until a reply arrives or cancel() releases it.
        ret = asyncExecCmd(elecSignFrameData, (byte)0xB2, onFinishFrameListener, timeout);
        if(ret != 0) {
            LogUtils.error("call sign err{}", ret);
        }

        return ret;
    }

    /**
     * Releasing the latch lets the async worker return from await with true, so it removes its
     * observer without reporting -3 and the listener is not called. Removing all observers then
     * stops frames reaching any handler still registered.
     */
    public void cancel() {
        LogUtils.error("Enter cancel");
        LogUtils.error("Enter cancelInput");
        if (mAsyncCountDownLatch != null) {
            mAsyncCountDownLatch.countDown();
            mAsyncCountDownLatch = null;
        }

        if (mSubject != null) {
            mSubject.removeAllObserver();
        }
    }

    /**
     * Returns -1 when sending fails, -3 on timeout or interruption, otherwise 0. Any frame seen by
     * the observer releases the latch; only one whose commandId equals waitCmd is stored in
     * mRespList.
     */
    private int execCmd(byte cmd1, byte[] data, byte waitCmd, int timeout) {
        int result;
        ElecSignFrameData packFrame;
        String strWaitCmd = ByteUtils.byte2BinaryString(waitCmd);
        CountDownLatch countDownLatch = new CountDownLatch(1);

        ElecSignObserver btObserver = new ElecSignObserver(mCommInterface) {
            @Override
            public void notifyMessage(ElecSignFrameData frameData) {
                LogUtils.debug(String.format(Locale.UK, "commandId = %02X; resp = %02X", frameData.commandId, waitCmd));
                countDownLatch.countDown();
                if (frameData.commandId == waitCmd) {
                    setRespFrame(strWaitCmd, frameData);
                } else {
                    LogUtils.debug("resp = {}", waitCmd);
                }
            }
        };

        packFrame = initFrameData(cmd1, data);

        // Registering before sending keeps a quick reply from arriving while no observer is
        // listening.
        mSubject.registerObserver(btObserver);
        result = btObserver.sendData(packFrame);
        if (result < 0) {
            LogUtils.debug("sendData err = {}", result);
            mSubject.removeObserver(btObserver);
            return -1;
        }

        boolean timeupFlag;
        try {
            timeupFlag = countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtils.debug(e.getMessage());
            timeupFlag = false;
        }

        // Removed on every path after the wait so later frames do not reach this finished latch.
        mSubject.removeObserver(btObserver);
        if (!timeupFlag || packFrame == null) {
            LogUtils.debug("time out");
            return -3;

        } else {
            LogUtils.debug("suc");
            return 0;
        }
    }

    /**
     * Returns -2 for a null listener, otherwise 0 right after starting the worker. Results come
     * through the listener: 0 with the frame data when commandId equals waitCmd, -6 for command
     * 0xC2, -1 for any other frame or a send failure, -3 on timeout.
     */
    private int asyncExecCmd(ElecSignFrameData frameData, byte waitCmd, OnFrameListener onFrameListener, int timeout) {
        if (onFrameListener == null) {
            return -2;
        }

        final CountDownLatch asyncLatch = new CountDownLatch(1);
        mAsyncCountDownLatch = asyncLatch;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                ElecSignObserver btObserver = new ElecSignObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(ElecSignFrameData frameData) {
                        // Counted down before the listener runs, so the worker stops waiting on
                        // the first frame of any kind.
                        asyncLatch.countDown();
                        if(waitCmd == frameData.commandId){
                            onFrameListener.onCommResult(0, frameData.data);
                        } else if(frameData.commandId == (byte)0xC2) {
                            onFrameListener.onCommResult(-6, null);
                        } else{
                            onFrameListener.onCommResult(-1, null);
                        }
                    }
                };

                mSubject.registerObserver(btObserver);
                int result = btObserver.sendData(frameData);
                if (result < 0) {
                    LogUtils.debug("sendData err = {}", result);
                    mSubject.removeObserver(btObserver);
                    onFrameListener.onCommResult(-1, null);
                } else {
                    boolean timeupFlag;
                    try {
                        if (timeout != 0) {
                            timeupFlag = asyncLatch.await(timeout, TimeUnit.MILLISECONDS);
                            mSubject.removeObserver(btObserver);
                            if (!timeupFlag) {
                                LogUtils.error("time out");
                                onFrameListener.onCommResult(-3, null);
                            }
                        } else {
                            asyncLatch.await();
                            mSubject.removeObserver(btObserver);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        };
        // Only the most recently started worker is kept here.
        mThread = new Thread(runnable);
        mThread.start();
        return 0;
    }

    /**
     * 关闭设备
     */
    @Override
    public void close() {
        // Clearing the link and subject makes isDeviceClosed true, and clearing mUsbCdc makes the
        // next open(Context) look the device up again.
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

    @Override
    public boolean isDeviceClosed() {
        if (mCommInterface == null || mSubject == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }
        return false;
    }


    /**
     * Every frame gets the same 0x02 and 0x03 framing bytes; data may be null, as in the finishing
     * and open commands' callers pass or not.
     */
    private ElecSignFrameData initFrameData(byte cmd, byte[] data) {
        ElecSignFrameData frameData = new ElecSignFrameData();
        frameData.stx = 0x02;
        frameData.etx = 0x03;
        frameData.commandId = cmd;
        frameData.data = data;
        return frameData;
    }

    /**
     * Hands back a stored reply and clears its slot, so each reply is read once; the key remains
     * with a null value.
     */
    private ElecSignFrameData getRespFrame(String strWaitCmd) {
        ElecSignFrameData frame = mRespList.get(strWaitCmd);
        if (null != frame) {
            mRespList.put(strWaitCmd, null);
        }
        return frame;
    }

    private void setRespFrame(String strWaitCmd, ElecSignFrameData frame) {
        mRespList.put(strWaitCmd, frame);
    }
}
