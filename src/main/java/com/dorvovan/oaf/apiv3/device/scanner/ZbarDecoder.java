/*
 * Decodes a single grayscale frame with the ZBar library behind the ImageDecoder interface. open
 * builds a new ImageScanner and enables symbologies from the given set, or from system properties
 * when the set is null. decode then scans one frame and returns the first non-empty symbol as a
 * hex string, and close destroys the scanner. open must run before decode, and after close the
 * instance can only be used again after another open.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Utils;

import java.util.Set;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

class ZbarDecoder implements ImageDecoder {

    private ImageScanner mImageScanner;

    @Override
    public void open(Set<SymbolEnum> symbolEnums) {
        mImageScanner = new ImageScanner();
        // for test
        int density = Utils.getPropertyInt("debug.Zbar_SannerDensity");
        if(density != 0){
            mImageScanner.setConfig(Symbol.NONE, Config.X_DENSITY, density);
            mImageScanner.setConfig(Symbol.NONE, Config.Y_DENSITY, density);
        }

        if (symbolEnums != null) {
            // Config 0 with value 1 enables a symbology. DATAMATRIX and COMPOSITE have no case, so
            // they enable nothing, and an empty set configures nothing, leaving the new scanner's
            // own defaults.
            for (SymbolEnum symbolEnum : symbolEnums) {
                switch (symbolEnum) {
                    case CODABAR:
                        mImageScanner.setConfig(Symbol.CODABAR, 0, 1);
                        break;

                    case CODE39:
                        mImageScanner.setConfig(Symbol.CODE39, 0, 1);
                        break;

                    case CODE93:
                        mImageScanner.setConfig(Symbol.CODE93, 0, 1);
                        break;

                    case CODE128:
                        mImageScanner.setConfig(Symbol.CODE128, 0, 1);
                        break;

                    case PDF417:
                        mImageScanner.setConfig(Symbol.PDF417, 0, 1);
                        break;

                    case QR:
                        mImageScanner.setConfig(Symbol.QRCODE, 0, 1);
                        break;

                    case RSS:
                        // DataBar / DataBar Expanded
                        mImageScanner.setConfig(34, 0, 1);
                        mImageScanner.setConfig(35, 0, 1);
                        break;

                    case EAN8:
                        mImageScanner.setConfig(Symbol.EAN8, 0, 1);
                        break;

                    case UPCE0:
                    // Both UPC-E variants map to the single ZBar UPCE symbology.
                    case UPCE1:
                        mImageScanner.setConfig(Symbol.UPCE, 0, 1);
                        break;

                    case UPCA:
                        mImageScanner.setConfig(Symbol.UPCA, 0, 1);
                        break;

                    case EAN13:
                        // Selecting EAN13 also enables the ISBN-10 and ISBN-13 readings of the
                        // same barcodes.
                        mImageScanner.setConfig(Symbol.ISBN10, 0, 1);
                        mImageScanner.setConfig(Symbol.ISBN13, 0, 1);
                        mImageScanner.setConfig(Symbol.EAN13, 0, 1);
                        break;

                    case INT25:
                        mImageScanner.setConfig(Symbol.I25, 0, 1);
                        break;

                }
            }

        } else {
            // 未指定码制时由属性决定是否使能所有符号
            boolean supportAllTypes = Utils.getPropertyBoolean("debug.SupportAllTypes");
            LogUtils.info("{}支持全部码制", supportAllTypes ? "" : "不");
            if (supportAllTypes) {
                mImageScanner.setConfig(Symbol.NONE, 0, 1);
            } else {
                // 默认使能二维码和CODE128码
                mImageScanner.setConfig(Symbol.NONE, 0, 0);
                mImageScanner.setConfig(Symbol.QRCODE, 0, 1);
                mImageScanner.setConfig(Symbol.CODE128, 0, 1);
            }
        }
    }

    @Override
    public String decode(byte[] data, int imageWidth, int imageHeight) {
        // Y800 treats the data as 8-bit grayscale, one byte per pixel, so data must hold at least
        // width times height bytes.
        Image image = new Image(imageWidth, imageHeight, "Y800");
        image.setData(data);
        int result = mImageScanner.scanImage(image);
        // The image can be destroyed right after scanning because the results are read from the
        // scanner, not from the image.
        image.destroy();

        // scanImage returns the number of symbols found, so 0 means no barcode and the result is
        // null.
        if (result != 0) {
            byte[] symData = null;
            SymbolSet syms = mImageScanner.getResults();
            // Stops at the first symbol with non-empty data; symbols that carry no bytes are
            // skipped.
            for (Symbol sym : syms) {
                symData = sym.getDataBytes();

                if (symData != null && symData.length > 0) {
                    break;
                }
            }

            if(symData != null && symData.length > 0) {
                return ByteUtils.byteArray2HexString(symData);
            }
        }

        return null;
    }

    @Override
    public void close() {
        mImageScanner.destroy();
    }
}
