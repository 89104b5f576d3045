/*
 * Drives a receipt printer over a CommInterface, usually a USB CDC link looked up by vendor and
 * product id, and is shared as a single instance. Callers open a link, call printerInit to start
 * an ESC/POS command buffer, append text, images, barcodes, QR codes and formatting to it, then
 * call startPrint to send the collected bytes and reset the buffer. Append methods do nothing, or
 * return -1, until printerInit has created the buffer. getStatus and the callback form of
 * startPrint write to the link, then poll for a reply with a timeout and map three reply bytes to
 * -1005. close drops both the link and the cached USB handle.
 */
package com.dorvovan.external.device;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;
import com.dorvovan.external.utils.EscPosUtil;
import com.dorvovan.external.utils.ImageUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class PrinterDevice implements Device {
    /**
     * Eager singleton, so every caller shares one command buffer and one link.
     */
    private static PrinterDevice instance = new PrinterDevice();

    private Context mContext;
    /**
     * A non-null value means open(Context) already succeeded, and later calls to it return 0
     * without reopening.
     */
    private CommInterface mUsbCdc = null;
    private CommInterface mCommInterface;
    private EscPosUtil escPosUtil;

    /**
     * Ids used by open(Context). setUsbConfig only takes effect if it is called before the handle
     * is cached.
     */
    private int mPid = 0xC401;
    private int mVid = 0x294A;

    private PrinterDevice() {
    }

    public static PrinterDevice getInstance() {
        return instance;
    }

    /**
     * 自定义配置USB的vid、pid
     *
     * @param vid
     * @param pid
     */
    public void setUsbConfig(int vid, int pid) {
        mPid = pid;
        mVid = vid;
    }

    /**
     * 打开设备
     *
     * @param context 上下文
     * @return 错误码
     */
    public int open(Context context) {
        mContext = context;

        // A cached handle short-circuits to 0, even if setUsbConfig changed the ids after the
        // first open.
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(mContext, mVid, mPid);
            if (mUsbCdc == null)
                return -1;

            int retParam4 = open(mUsbCdc);
            // The cached handle is dropped on failure, so the next call repeats the lookup instead
            // of returning 0.
            if (retParam4 != 0)
                mUsbCdc = null;
            return retParam4;
        }

        return 0;
    }

    public int open(Context context, int brand, int deviceIndex, int product, int interfaceNum) {
        mContext = context;
        // Closes any existing link first, so the new parameters are used for a fresh lookup.
        if(mUsbCdc != null) {
            close();
        }
        DeviceHelper.setParameters(brand, deviceIndex, product, interfaceNum);
        // 10570 and 50177 are the decimal forms of the default 0x294A and 0xC401. Values from
        // setUsbConfig are not used here.
        mUsbCdc = DeviceHelper.getUsbCdc(mContext, 10570, 50177);

        if (mUsbCdc == null)
            return -1;

        int retParam4 = open(mUsbCdc);
        if (retParam4 != 0)
            mUsbCdc = null;
        return retParam4;
    }

    @Override
    public int open(CommInterface commInterface) {
        if (commInterface == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }

        mCommInterface = commInterface;

        // Closes before opening, so an interface that is already open is reset rather than opened
        // twice.
        mCommInterface.commClose();

        int ret = mCommInterface.commOpen();

        // The error code is returned unchanged. mCommInterface stays assigned even when opening
        // fails, so isDeviceClosed still reports false.
        if (ret != 0)
            LogUtils.debug("commOpen err = {}", ret);

        return ret;
    }

    /**
     * 初始化打印机
     */
    public void printerInit() {
        LogUtils.debug("Enter printerInit");
        // Uses a default feed of 3 lines.
        printerInit((byte) 0x03);
    }

    /**
     * 初始化打印机
     *
     * @param cotentLine 内容行高
     */
    public void printerInit(byte cotentLine) {
        LogUtils.debug("Enter printerInit");
        // A new EscPosUtil discards any commands not yet printed. The buffer then starts with
        // reset, a line feed and centring, so content stays centred until setAlign is called.
        escPosUtil = new EscPosUtil();
        escPosUtil.addInitializePrinter();
        escPosUtil.addPrintAndFeedLines(cotentLine);
        escPosUtil.addSelectJustification(EscPosUtil.JUSTIFICATION.CENTER);
    }

    /**
     * 添加字符串
     *
     * @param content
     * @param encoded 编码
     * @return
     */
    public int appendPrnStr(String content, String encoded) {
        LogUtils.debug("Enter appendPrnStr");
        if (escPosUtil == null)
            return -1;
        // The newline makes each call end its own printed line.
        content += "\n";
        escPosUtil.addText(content, encoded);
        return 0;
    }
    /**
     * 添加字符串
     *
     * @param content
     * @return
     */
    public int appendPrnStr(String content) {
        LogUtils.debug("Enter appendPrnStr");
        if (escPosUtil == null)
            return -1;
        content += "\n";
        // Text is encoded as GBK when no charset is given.
        escPosUtil.addText(content, "GBK");
        return 0;
    }

    /**
     * 添加图片
     *
     * @param bmp
     */
    public void appendBitmap(Bitmap bmp, int printerWidth, int aligment) {
        LogUtils.debug("Enter appendBitmap");
        if (bmp == null) {
            LogUtils.debug("bmp.  null ");
            return;
        }

        /* 缩放图片 */
        int width = ((printerWidth + 7) / 8) * 8;
        // Keeps the aspect ratio using integer maths. For example, a 200x100 bitmap at width 384
        // gets height 100*384/200 = 192.
        int height = bmp.getHeight() * width / bmp.getWidth();
        Bitmap grayBitmap = ImageUtils.toGrayscale(bmp);
        Bitmap rszBitmap = ImageUtils.resizeImage(grayBitmap, width, height);

        byte[] dithered = ImageUtils.bitmapToBWPix(rszBitmap);

        // Only the low bit of aligment is kept, and it becomes the m byte of the GS v 0 raster
        // command.
        int m = aligment&0x01;
        // The row count is taken from the pixel array length divided by width, rather than from
        // the computed height.
        int height_correction = dithered.length/width;
        // Width in bytes and height in rows are sent low byte first. For example, 48 gives 0x30
        // 0x00 and 192 gives 0xC0 0x00.
        byte[] codecontent = {0x1d, 0x76, 0x30,
                (byte) m, (byte) ((width / 8) % 256),
                (byte) ((width / 8) / 256), (byte) (height_correction % 256), (byte) (height_correction / 256)};

        // The image work above runs even when no buffer exists; its result is then thrown away.
        if (escPosUtil == null)
            return;
        escPosUtil.addArrayToCommand(codecontent);

        escPosUtil.addArrayToCommand(ImageUtils.pixToEscRastBitImageCmd(dithered));

    }

    /**
     * 添加条形码
     *
     * @param code     条码内容
     * @param width    条码宽度
     * @param height   条码高度
     * @param position 打印HR位置
     * @param type     条码格式
     */
    public void appendBarcode(String code, int width, int height, EscPosUtil.HRI_POSITION position,
                              EscPosUtil.BARCODE_TYPE type) {
        LogUtils.debug("Enter appendCodeBar");
        if (escPosUtil == null)
            return;
        // Height and width are truncated to one byte, so values above 255 wrap.
        escPosUtil.addSetBarcodeHeight((byte) height);
        escPosUtil.addSetBarcodeWidth((byte) width);
        escPosUtil.addSelectPrintingPositionForHRICharacters(position);

        // Every branch passes the content through genCodeB first. Any type not listed here, null
        // included, ends up as CODE128.
        if (type == EscPosUtil.BARCODE_TYPE.BARCODE_UPC_A)
            escPosUtil.addUPCA(escPosUtil.genCodeB(code));
        else if (type == EscPosUtil.BARCODE_TYPE.BARCODE_UPC_E)
            escPosUtil.addUPCE(escPosUtil.genCodeB(code));
        else if (type == EscPosUtil.BARCODE_TYPE.BARCODE_JAN13)
            escPosUtil.addEAN13(escPosUtil.genCodeB(code));
        else if (type == EscPosUtil.BARCODE_TYPE.BARCODE_JAN8)
            escPosUtil.addEAN8(escPosUtil.genCodeB(code));
        else if (type == EscPosUtil.BARCODE_TYPE.BARCODE_CODE39)
            escPosUtil.addCODE39(escPosUtil.genCodeB(code));
        else if (type == EscPosUtil.BARCODE_TYPE.BARCODE_ITF)
            escPosUtil.addITF(escPosUtil.genCodeB(code));
        else if (type == EscPosUtil.BARCODE_TYPE.BARCODE_CODABAR)
            escPosUtil.addCODABAR(escPosUtil.genCodeB(code));
        else if (type == EscPosUtil.BARCODE_TYPE.BARCODE_CODE93)
            escPosUtil.addCODE93(escPosUtil.genCodeB(code));
        else // BARCODE_CODE128
            escPosUtil.addCODE128(escPosUtil.genCodeB(code));

    }

    /**
     * 添加二维码
     *
     * @param content
     * @param size    二维码大小
     */
    public void appendQRCode(String content, int size) {
        LogUtils.debug("Enter appendQRCode");
        if (escPosUtil == null)
            return;
        // The error-correction byte is fixed, whatever the content. Then come size, store and
        // print, in that order.
        escPosUtil.addSelectErrorCorrectionLevelForQRCode((byte) 0x31);
        escPosUtil.addSelectSizeOfModuleForQRCode((byte) size);
        escPosUtil.addStoreQRCodeData(content);
        escPosUtil.addPrintQRCode();
    }

    /**
     * 设置对齐模式
     *
     * @param align
     */
    public void setAlign(EscPosUtil.JUSTIFICATION align) {
        if (escPosUtil == null)
            return;

        LogUtils.debug("Enter setAlign {}", align.toString());
        escPosUtil.addSelectJustification(align);
    }

    /**
     * 设置打印模式
     *
     * @param font
     * @param bold
     * @param doublePrintStrength
     * @param underline
     * @param doubleHeight300KM
     */
    public void setPrintModes(EscPosUtil.FONT font, EscPosUtil.ENABLE bold, EscPosUtil.ENABLE doublePrintStrength,
                              EscPosUtil.ENABLE underline, EscPosUtil.ENABLE doubleHeight300KM) {
        if (escPosUtil == null)
            return;

        LogUtils.debug("Enter setPrintModes {}", font.toString());
        escPosUtil.addSelectPrintModes(font, bold, doublePrintStrength, underline, doubleHeight300KM);
    }

    /**
     * 设置换行的纵向距离
     *
     * @param noutofcw
     */
    public void addSetLineSpacing(byte noutofcw) {
        if (escPosUtil == null)
            return;

        escPosUtil.addSetLineSpacing(noutofcw);
    }

    /**
     * 打印内容并一次调纸noutofcw行
     *
     * @param noutofcw
     */
    public void addPrintAndFeedLines(byte noutofcw) {
        if (escPosUtil == null)
            return;

        escPosUtil.addPrintAndFeedLines(noutofcw);
    }

    /**
     * 开始打印
     *
     * @return 错误码
     */
    public int startPrint() {
        LogUtils.debug("Enter startPrint");
        if (null == escPosUtil || mCommInterface == null)
            return -1;

        // The buffer is a Vector of boxed Byte values, which are unboxed one at a time into a
        // plain array.
        Vector vector = escPosUtil.getCommand();
        byte[] data = new byte[vector.size()];

        int len = 0;
        for (Iterator it = vector.iterator(); it.hasNext(); ) {
            byte trans = (Byte) it.next();
            data[len++] = trans;
        }
        // The buffer is replaced before writing, so its content is lost even if the write fails.
        // Later appends work without printerInit, but the new buffer lacks the reset and centring
        // commands.
        escPosUtil = new EscPosUtil();

        LogUtils.error(ByteUtils.byteArray2HexString(data));

        int ret = mCommInterface.commWrite(data, data.length);
        // A partial write counts as failure.
        if (ret != data.length) {
            LogUtils.error("startPrint | commWrite = {}", ret);
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * start print with callback
     *
     * @param onFrameListener
     * @return
     */
    public int startPrint(OnFrameListener onFrameListener) {
        LogUtils.debug("Enter startPrint");
        if (null == escPosUtil || mCommInterface == null || null == onFrameListener)
            return -1;

        // The commands are captured and the buffer replaced on the caller's thread, so appends
        // made after this call do not touch the data being sent. The method returns 0 at once, and
        // the real result arrives through onCommResult on the worker thread.
        final Vector vector = escPosUtil.getCommand();
        escPosUtil = new EscPosUtil();
        final CommInterface comm = mCommInterface;
        new Thread() {
            @Override
            public void run() {
                byte a[] = new byte[3];
                byte[] data = new byte[vector.size()];

                int len = 0;
                for (Iterator it = vector.iterator(); it.hasNext(); ) {
                    byte trans = (Byte) it.next();
                    data[len++] = trans;
                }


                // Pending input is cleared so that the reply read below belongs to this job.
                comm.commClearBuffer();
                int retLen = comm.commWrite(data, data.length);
                LogUtils.error("data.length {}", data.length);
                // Logs in 1000-byte slices. For example, 2500 bytes give 0-1000, 1000-2000 and
                // 2000-2500; an exact multiple of 1000 produces a final empty slice.
                for (int i = 0; i < data.length / 1000 + 1; i++) {
                    int start = i * 1000;
                    int end = Math.min((i + 1) * 1000, data.length);
                    LogUtils.error("start {}; end {}", start, end);
                    LogUtils.error("print data {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, start, end)));
                }
                if (retLen != data.length) {
                    onFrameListener.onCommResult(-1, null);
                    return;
                }
                long l_time = System.currentTimeMillis();
                // Busy-polls for up to 10 seconds. If nothing arrives, a[0] stays 0 and the result
                // is 0.
                while (System.currentTimeMillis() - l_time < 10000) {
                    int ret_len = comm.commRead(a, a.length);
                    if (ret_len > 0) {
                        LogUtils.debug("commRead ret {}", ret_len);
                        break;
                    }
                }

                int ret = 0;
                // No break is needed: the three listed bytes give -1005 and anything else leaves
                // 0.
                switch (a[0]) {
                    case 0x32:
                    case 0x16:
                    case 0x72:
                        ret = -1005;
                }
                onFrameListener.onCommResult(ret, null);
            }
        }.start();

        return 0;
    }

    /**
     * 获取打印机状态
     *
     * @return 错误码
     */
    public int getStatus() {
        // An ESC/POS real-time status request (DLE EOT).
        byte [] get_status={0x10, 0x04, 0x04};
        byte [] get_cmd = new byte[4];
        LogUtils.debug("Enter getStatus");

        if (isDeviceClosed())
            return -1;

        mCommInterface.commClearBuffer();

        byte status = 0;

        int retParam2 = mCommInterface.commWrite(get_status, get_status.length);
        // All 3 bytes must be written, otherwise the method returns -1.
        if (retParam2 != 3) {
            LogUtils.error("getStatus | commWrite = {}", retParam2);
            return -1;
        }

        long l_time = System.currentTimeMillis();
        // Polls for up to 1 second. With no reply, status stays 0 and the printer is reported as
        // fine.
        while (System.currentTimeMillis() - l_time < 1000) {
            int ret_len = mCommInterface.commRead(get_cmd, get_cmd.length);
            if (ret_len > 0) {
                status = get_cmd[0];
                break;
            }
        }
        LogUtils.debug("getStatus status {}", String.format("0x%02X", status));
        // 0x016 and 0x072 are the same hex values as 0x16 and 0x72, which matches the callback
        // form of startPrint.
        switch (status) {
            case 0x32:
            case 0x016:
            case 0x072:
                return -1005;
            default:
                return 0;
        }

    }

    @Override
    public void close() {
        if (mCommInterface != null)
            mCommInterface.commClose();

        mCommInterface = null;
        // Clearing the cached handle makes the next open(Context) look up the USB device again.
        mUsbCdc = null;
    }

    @Override
    public boolean isDeviceClosed() {
        if (mCommInterface == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }

        return false;
    }

}
