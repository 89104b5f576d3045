/*
 * Opens a USB serial port chosen by vendor and product ID and sets its line parameters. It uses
 * the usb-serial prober's default drivers, or a CDC ACM driver bound to the requested IDs when
 * none of them match. Once the port is open, a SerialInputOutputManager reads it on a
 * single-thread executor. Each received chunk goes to the read listener when one is set; otherwise
 * it is appended to a 4096-byte buffer that read() and clrBuffer() drain under the instance lock.
 * open must succeed before write or read have anything to use, and close stops the reader before
 * closing the port.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xgd.android.usbserial.driver.CdcAcmSerialDriver;
import com.xgd.android.usbserial.driver.ProbeTable;
import com.xgd.android.usbserial.driver.UsbSerialDriver;
import com.xgd.android.usbserial.driver.UsbSerialPort;
import com.xgd.android.usbserial.driver.UsbSerialProber;
import com.xgd.android.usbserial.util.HexDump;
import com.xgd.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialImpl implements UsbSerial {
    private static final String TAG = "usbcdc";
    private UsbSerialPort mUsbPort = null;
    private UsbManager mUsbManager;
    /**
     * A single thread runs the IO manager's read loop, so a replacement manager submitted after a
     * restart only starts once the previous one's run has returned.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private SerialInputOutputManager mSerialIoManager;
    private Context mContext;
    /**
     * Used only while no read listener is set; its capacity caps how many bytes can pile up
     * between reads.
     */
    private volatile byte[] rcvData = new byte[4096];
    /**
     * Number of valid bytes at the start of rcvData. The reader thread raises it, read() lowers it
     * and clrBuffer() sets it back to 0.
     */
    private volatile int rcvLen = 0;
    /**
     * When non-null, received data goes straight to this listener and never reaches rcvData.
     */
    private OnUsbSerialReadListener readListener;

    public UsbSerialImpl(Context mContext) {
        this.mContext = mContext;
    }


    /**
     * Returns -2 for a null cfg, -1 when no driver, matching port, connection or port setup
     * succeeds, and 0 once the port is open and the reader started. The listener is stored before
     * any check, so a failed open still replaces the previous one.
     */
    @Override
    public int open(UsbSerialCfgEntity cfg, OnUsbSerialReadListener readListener) {

        if (null == cfg)
            return -2;

        this.readListener = readListener;

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        int vid = cfg.getVid();
        int pid = cfg.getPid();

        Log.e(TAG, "open input :vid = " + cfg.getVid() + "  pid = " + cfg.getPid());

        // Matching this list against the configured IDs only decides whether the CDC ACM fallback
        // is probed.
        List<UsbSerialDriver> usbSerialDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        LogUtils.debug("usbSerialDrivers.size:{}", usbSerialDrivers.size());
        boolean found = false;
        if (usbSerialDrivers.isEmpty()) {
            LogUtils.debug("未找到任何USB设备，需要增加USB设备");
        } else {
            LogUtils.debug("遍历找到的USB设备，对比是否有需要的VID和PID");
            for (UsbSerialDriver usbserdv : usbSerialDrivers) {
                if (usbserdv.getDevice().getVendorId() == cfg.getVid() && usbserdv.getDevice().getProductId() == cfg.getPid()) {
                    LogUtils.debug("找到匹配USB设备, 不需要增加USB设备");
                    found = true;
                    break;
                }
            }
        }

        // No matching driver among the default ones: probe the device as CDC ACM
        if (!found) {
            LogUtils.debug("没有匹配的USB设备，添加USB设备");
            ProbeTable customTable = new ProbeTable();
            customTable.addProduct(vid, pid, CdcAcmSerialDriver.class); // 根据不同需要再添加更多不同的 USB 转串口设备类, 具体类名请参考 com.xgd.android.usbserial.driver.CdcAcmSerialDriver 的创建方法
            UsbSerialProber usbserialProber = new UsbSerialProber(customTable);
            // This replaces the default list entirely, so from here on only devices matched by the
            // custom table remain.
            usbSerialDrivers = usbserialProber.findAllDrivers(mUsbManager);
            LogUtils.error("add usb cdc device ");
        }

        LogUtils.debug("再次 usbSerialDrivers.size:{}", usbSerialDrivers.size());
        if (usbSerialDrivers.isEmpty()) {
            Log.e(TAG, "find device failed");
            return -1;

        }

        List<UsbSerialPort> result = new ArrayList<UsbSerialPort>();
        for (UsbSerialDriver driver : usbSerialDrivers) {

            LogUtils.debug("driver vid:{} pid:{}", driver.getDevice().getVendorId(), driver.getDevice().getProductId());

            List<UsbSerialPort> ports = driver.getPorts();
            Log.d(TAG,
                    String.format("**** %s: %s port%s",
                            driver, ports.size(), ports.size() == 1 ? "" : "s"));
            result.addAll(ports);
        }

        // Takes the first port whose device matches, so on a multi-port device the first port
        // wins. With vid and pid both 0, the first port of the first driver is taken whatever its
        // IDs.
        for (UsbSerialPort port : result) {

            UsbDevice device = port.getDriver().getDevice();
            Log.e(TAG, "usb debice:vid = " + device.getVendorId() + "  pid = " + device.getProductId());

            if (vid == 0 && pid == 0) {
                Log.e(TAG, "vid = " + HexDump.toHexString((short) device.getVendorId()) + "  pid = " + HexDump.toHexString((short) device.getProductId()));
                mUsbPort = port;
                break;
            }
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                mUsbPort = port;
                break;
            }
        }

        if (mUsbPort != null) {
            Log.e(TAG, "mUsbPort :" + mUsbPort.getDriver().getDevice());
            // A null connection means Android could not open the device, for example without USB
            // permission for it.
            UsbDeviceConnection connection = mUsbManager.openDevice(mUsbPort.getDriver().getDevice());
            if (connection == null) {
                mUsbPort = null;
                Log.e(TAG, "connect device failed");
                return -1;
            }
            try {
                // The port must be opened on the connection before setParameters. If either step
                // fails, the port is closed and cleared so that write() reports -1.
                mUsbPort.open(connection);

                mUsbPort.setParameters(cfg.getBaudRate(), cfg.getDataBits(), cfg.getStopBits(), cfg.getParity());
            } catch (IOException e) {
                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);

                try {
                    mUsbPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                mUsbPort = null;

                Log.e(TAG, "Opening device failed");
                return -1;
            }
            // Starts the reader for the new port and replaces any manager left from an earlier
            // open.
            onDeviceStateChange();
        } else {
            Log.e(TAG, "no device: ");
            return -1;
        }

        return 0;
    }

    /**
     * Stops the reader first, then closes and clears the port. Always returns 0, even when nothing
     * was open. Bytes still in rcvData are kept.
     */
    @Override
    public int close() {

        stopIoManager();

        Log.d(TAG, "usb close");

        if (mUsbPort != null) {
            try {
                mUsbPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            mUsbPort = null;
        }

        return 0;
    }

    /**
     * timeout is handed unchanged to the port's write. Returns -1 when no port is open, data is
     * null, or the write throws.
     */
    @Override
    public int write(byte[] data, int timeout) {

        if (null == mUsbPort) return -1;

        if (null == data) return -1;

        try {
            mUsbPort.write(data, timeout);
        } catch (IOException e) {
            Log.e(TAG, "send error " + e.getMessage(), e);
            return -1;
        }
        return 0;
    }

    /**
     * Returns -1 when nothing is buffered, unlike read(byte[]), which returns 0. data must have
     * room for maxLen bytes. Holding the instance lock keeps onNewData from appending while bytes
     * are shifted.
     */
    @Override
    public synchronized int read(byte[] data, int maxLen) {
        int len = 0;

        if (rcvLen != 0)//有数据
        {
            // Returns the number of bytes copied, at most maxLen. Bytes beyond maxLen stay
            // buffered for the next read.
            len = Math.min(rcvLen, maxLen);

            System.arraycopy(rcvData, 0, data, 0, len);

            // The leftover bytes move to the front. For example, with rcvLen 10 and maxLen 4,
            // bytes 4 to 9 become bytes 0 to 5 and rcvLen drops to 6.
            System.arraycopy(rcvData, len, rcvData, 0, rcvLen - len);
            rcvLen -= len;
        } else {
            len = -1;
        }

        return len;
    }

    /**
     * Drops any pending bytes. onNewData reads rcvData under the same lock, so it appends to the
     * new array.
     */
    @Override
    public synchronized void clrBuffer() {
        rcvLen = 0;
        rcvData = new byte[4096];
    }

    /**
     * Follows the same steps as open(cfg, listener), but without the null check and without
     * touching the current read listener.
     */
    public int open(int vid, int pid, int baudRate, int dataBits, int stopBits, int parity) {

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        Log.e(TAG, "open input :vid = " + vid + "  pid = " + pid);

        List<UsbSerialDriver> driver = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        boolean found = vid == 0 && pid == 0 && !driver.isEmpty();
        for (UsbSerialDriver d : driver) {
            if (d.getDevice().getVendorId() == vid && d.getDevice().getProductId() == pid) {
                found = true;
            }
        }

        // As in open(cfg, listener), the CDC ACM fallback is probed when the default prober
        // finds no matching driver; a vid and pid of 0 and 0 accept any driver.
        if (!found) {
            ProbeTable customTable = new ProbeTable();
            customTable.addProduct(vid, pid, CdcAcmSerialDriver.class); // 根据不同需要再添加更多不同的 USB 转串口设备类, 具体类名请参考 com.xgd.android.usbserial.driver.CdcAcmSerialDriver 的创建方法
            UsbSerialProber usbserialProber = new UsbSerialProber(customTable);
            // As in the other open, the fallback list replaces the default one rather than adding
            // to it.
            driver = usbserialProber.findAllDrivers(mUsbManager);
            Log.e(TAG, "add usb cdc device");
        }

        if (driver.isEmpty()) {
            Log.e(TAG, "find device failed");
            return -1;

        }

        List<UsbSerialPort> result = new ArrayList<UsbSerialPort>();
        for (UsbSerialDriver d : driver) {

            List<UsbSerialPort> ports = d.getPorts();
            Log.d(TAG,
                    String.format("**** %s: %s port%s",
                            d, ports.size(), ports.size() == 1 ? "" : "s"));
            result.addAll(ports);
        }

        for (UsbSerialPort port : result) {

            UsbDevice device = port.getDriver().getDevice();
            Log.e(TAG, "usb debice:vid = " + device.getVendorId() + "  pid = " + device.getProductId());

            if (vid == 0 && pid == 0) {
                Log.e(TAG, "vid = " + HexDump.toHexString((short) device.getVendorId()) + "  pid = " + HexDump.toHexString((short) device.getProductId()));
                mUsbPort = port;
                break;
            }
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                mUsbPort = port;
                break;
            }
        }

        if (mUsbPort != null) {
            Log.e(TAG, "mUsbPort :" + mUsbPort.getDriver().getDevice());
            UsbDeviceConnection connection = mUsbManager.openDevice(mUsbPort.getDriver().getDevice());
            if (connection == null) {
                mUsbPort = null;
                Log.e(TAG, "connect device failed");
                return -1;
            }
            try {
                mUsbPort.open(connection);
                mUsbPort.setParameters(baudRate, dataBits, stopBits, parity);
            } catch (IOException e) {
                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                try {
                    mUsbPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                mUsbPort = null;

                Log.e(TAG, "Opening device failed");
                return -1;
            }
            onDeviceStateChange();
        } else {
            Log.e(TAG, "no device: ");
            return -1;
        }

        return 0;
    }

    /**
     * Same as write(data, timeout), with a fixed timeout value of 1000 passed to the port.
     */
    public int write(byte[] data) {

        if (null == mUsbPort) return -1;

        if (null == data) return -1;

        try {
            mUsbPort.write(data, 1000);
        } catch (IOException e) {
            Log.e(TAG, "send error " + e.getMessage(), e);
            return -1;
        }
        return 0;
    }

    /**
     * Copies at most data.length bytes and keeps the rest buffered. Returns 0 when the buffer is
     * empty.
     */
    public synchronized int read(byte[] data) {
        int len = 0;

        if (rcvLen != 0)//有数据
        {
            len = Math.min(rcvLen, data.length);

            System.arraycopy(rcvData, 0, data, 0, len);

            System.arraycopy(rcvData, len, rcvData, 0, rcvLen - len);
            rcvLen -= len;
        }

        return len;
    }

    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                // Errors from the read loop are only logged here; mUsbPort stays set and no new
                // manager is started.
                @Override
                public void onRunError(Exception e) {

                    Log.d(TAG, "Runner stopped.");
                }

                // Runs on the executor thread for each chunk the manager reads.
                @Override
                public void onNewData(final byte[] data) {

                    Log.d(TAG, "new data = " + ByteUtils.byteArray2HexString(data));

                    if (readListener != null) {
                        readListener.onReadResult(data);
                    } else {
                        synchronized (UsbSerialImpl.this) {
                            byte[] buf = rcvData;
                            // Bytes that do not fit are dropped. For example, with rcvLen 4000 and
                            // a 200-byte chunk, copyLen is 96, the other 104 bytes are lost, and
                            // rcvLen becomes 4096.
                            int copyLen = Math.min(data.length, buf.length - rcvLen);
                            if (copyLen > 0) {
                                System.arraycopy(data, 0, buf, rcvLen, copyLen);

                                rcvLen += copyLen;
                            }
                        }
                    }
                }
            };

    /**
     * The old manager is told to stop before its replacement is queued behind it on the single
     * executor thread.
     */
    private void onDeviceStateChange() {
        stopIoManager();

        startIoManager();
    }


    /**
     * Does nothing when no port is open, so mSerialIoManager stays null.
     */
    private void startIoManager() {

        if (mUsbPort != null) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(mUsbPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Clearing the field after stop() makes later calls from close or a restart skip this block.
     */
    private void stopIoManager() {

        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }
}
