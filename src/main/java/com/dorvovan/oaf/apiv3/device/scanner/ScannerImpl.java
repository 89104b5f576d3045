/*
 * Implements the scanner interface in two ways: camera scans go over Binder to a separately bound
 * decode service, and still frames are decoded in-process by an ImageDecoder obtained from
 * DecoderFactory. initScanner stores the config and listener, and if no service is bound yet it
 * binds and returns. In that case the init result comes later from the ServiceConnection, which
 * sends the same config bundle the direct path would. startScan needs a bound service; stopScan
 * releases it and unbinds, so the next initScanner binds again. The in-process path keeps one
 * decoder in DecoderInfo and reuses it while the frame size stays the same, until closeDecoder.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dorvovan.cameradecode.aidl.CameraDecode;
import com.dorvovan.cameradecode.aidl.OnDecodeListener;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p> 扫码控制器接口实现类
 */
class ScannerImpl implements Scanner {
    /**
     * Keys of the config bundle sent to the decode service; the service side reads them by these
     * exact strings.
     */
    private static final String IS_USE_FRONT_CCD = "is_use_front_ccd";
    private static final String IS_BLUK_MODE = "is_bluk_mode";
    private static final String INTERVAL = "interval";
    private static final String IS_AUTO_FOCUS = "is_auto_focus";

    private final DecoderInfo mDecoderInfo;

    /**
     * Cache for the in-process path: the decoder together with the frame size and symbologies it
     * was opened with, compared on every decode call to decide whether to rebuild.
     */
    class DecoderInfo {
        int imageWidth;
        int imageHeight;
        Set<SymbolEnum> symbolEnums;
        ImageDecoder imageDecoder;
    }

    ScannerImpl(Context context){
        LogUtils.error("ScannerImpl");
        mContext = context.getApplicationContext();
        mDecoderInfo = new DecoderInfo();
    }

    /**
     * Stores the negation of isNeedPreview, so true here means no preview.
     */
    private static final String IS_PREVIEW = "isNoDsp";

    @Override
    public void initScanner(ScannerCfgEntity cfgEntity, OnScannerListener listener) {
        // Null config or listener returns silently, with no init callback at all.
        if (cfgEntity == null || listener == null) return;
        try {
            LogUtils.error("initScanner");
            // Both are stored before binding because onServiceConnected reads mScannerCfgEntity
            // and mListener when the connection arrives.
            mScannerCfgEntity = cfgEntity;
            mListener = listener;
            if(mCameraDecode ==null) {
                LogUtils.debug("mCameraDecode == null");
                if(mContext !=null){
                    LogUtils.debug("bindService");
                    Intent intent = new Intent();
                    intent.setAction("com.dorvovan.cameradecode.service");
                    intent.setPackage("com.dorvovan.cameradecode.service");
                    mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
                }else {

                    LogUtils.debug("mContext == null");
                    // The listener is cleared first so that a later connection event cannot also
                    // report SUCCESS to it.
                    mListener =null;
                    listener.onInitResult(FAIL);
                }
                // Returning here means the caller gets onInitResult asynchronously from
                // onServiceConnected, not from this call.
                return;
            }

            Bundle bundle = cfgEntity.getCustomBundle()==null?new Bundle():cfgEntity.getCustomBundle();
            bundle.putBoolean(IS_USE_FRONT_CCD, cfgEntity.isUsedFrontCcd());
            bundle.putBoolean(IS_BLUK_MODE, cfgEntity.isBulkMode());
            bundle.putInt(INTERVAL, cfgEntity.getInterval());
            // 是否自动对焦
            bundle.putBoolean(IS_AUTO_FOCUS, cfgEntity.isAutoFocus());
            // 是否关闭预览
            bundle.putBoolean(IS_PREVIEW, !cfgEntity.isNeedPreview());

            // bundleConvert writes into and returns the same Bundle object, so b and bundle refer
            // to one bundle and passing bundle below sends the symbology flags too.
            Bundle b = bundleConvert(cfgEntity, bundle);
            LogUtils.debug("initScanner IS_BLUK_MODE{}:", cfgEntity.isBulkMode());
            LogUtils.debug("initScanner IS_BLUK_MODE{}:", b.getBoolean(IS_BLUK_MODE));

            mCameraDecode.initScanner(bundle);
            listener.onInitResult(SUCCESS);
        } catch (RemoteException e) {
            // On a RemoteException no init result is reported to the listener.
            e.printStackTrace();
        }

    }

    private Bundle bundleConvert(ScannerCfgEntity cfgEntity, Bundle bundle) {

        // A null list enables every SymbolEnum. A non-null list, even an empty one, first disables
        // all of them and then re-enables only the listed ones, so an empty list leaves every
        // symbology off and duplicates are harmless.
        if(cfgEntity.getSymbolEnumList()==null) {
            LogUtils.debug("bundleConvert app does not config the SymbolEnumList, enable all SymbolEnum");
            for (SymbolEnum symbolEnum : SymbolEnum.values()) {
                bundle.putBoolean(symbolEnum.getValue(), true);
            }
        } else {
            LogUtils.debug("bundleConvert app config the SymbolEnumList, disable all SymbolEnum first");
            for (SymbolEnum symbolEnum : SymbolEnum.values()) {
                bundle.putBoolean(symbolEnum.getValue(), false);
            }
            LogUtils.debug("bundleConvert config the SymbolEnumList second");
            for (SymbolEnum symbolEnum : cfgEntity.getSymbolEnumList()) {
                bundle.putBoolean(symbolEnum.getValue(),true);
            }
        }

        return bundle;
    }

    @Override
    public int startScan(int timeout, final OnScannerListener listener) {
        try {
            LogUtils.debug("startScan");
            // Invalid arguments return PARAM_INVALID (-2) without calling the listener, unlike the
            // unbound case below, which does both.
            if (timeout < 0 || listener == null) return PARAM_INVALID;
            if (mCameraDecode == null) {
                listener.onScannerResult(FAIL,null);
                return FAIL;
            }
            // The synchronous return code from the service is converted here; the decoded text
            // arrives later through the callbacks on the Binder stub.
            return resultConvert(mCameraDecode.startScan(timeout, new OnDecodeListener.Stub() {
                @Override
                public void onDecodeResult(int i, String s) {
                    LogUtils.debug("startScan callback retCode:{}", i, s);
                    listener.onScannerResult(resultConvert(i), s);
                }

                @Override
                public void onDecodeResult02(int i, String s, String s1) throws RemoteException {
                    LogUtils.debug("startScan callback02 retCode:{} type:{} value:{}", i, s, s1);
                }

                @Override
                public void onDecodeResult03(int retCode, String type, byte[] s) throws RemoteException {
                    LogUtils.debug("startScan callback03 retCode:{} type:{} value:{}", retCode, type, ByteUtils.byteArray2HexString(s));
                    // Raw bytes are passed to the listener as a hex string, so callers receive hex
                    // here rather than text.
                    listener.onScannerResult(resultConvert(retCode), ByteUtils.byteArray2HexString(s));
                }
            }));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only after a RemoteException, which is turned into FAIL with no listener
        // callback.
        return FAIL;
    }

    @Override
    public void stopScan() {
        LogUtils.error("stopScan");
        try {
            if (mCameraDecode != null) {
                LogUtils.error("mCameraDecode");
                mCameraDecode.stopScan();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so that, even if the remote stopScan throws, startScan afterwards
            // fails fast and initScanner rebinds.
            mCameraDecode = null;

            if (mContext != null) {
                LogUtils.error("unbindService");
                try {
                    mContext.unbindService(mConn);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private OnScannerListener mListener;

    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.error("onServiceConnected");
            try {
                // If the service process dies, the recipient nulls the proxy so that startScan
                // reports FAIL instead of calling a dead binder.
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LogUtils.error("set mCameraDecode = null");
                        mCameraDecode = null;
                    }
                }, 0);

                mCameraDecode = CameraDecode.Stub.asInterface(service);
                Bundle bundle=null;
                if(mScannerCfgEntity.getCustomBundle() ==null){
                    bundle =new Bundle();
                    LogUtils.error("Scanner not custom");
                }else{
                    bundle = mScannerCfgEntity.getCustomBundle();
                    LogUtils.error("Scanner custom");
                }
                bundle.putBoolean(IS_USE_FRONT_CCD, mScannerCfgEntity.isUsedFrontCcd());
                bundle.putBoolean(IS_BLUK_MODE, mScannerCfgEntity.isBulkMode());
                bundle.putInt(INTERVAL, mScannerCfgEntity.getInterval());
                // 是否自动对焦
                bundle.putBoolean(IS_AUTO_FOCUS, mScannerCfgEntity.isAutoFocus());
                // 是否关闭预览
                bundle.putBoolean(IS_PREVIEW, !mScannerCfgEntity.isNeedPreview());

                Bundle b = bundleConvert(mScannerCfgEntity, bundle);

                mCameraDecode.initScanner(b);
                // mListener is null after a disconnect or an initScanner call that failed, so a
                // later reconnect initialises the service but reports nothing.
                if (mListener != null) {
                    mListener.onInitResult(SUCCESS);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            LogUtils.error("onServiceDisconnected");
            mCameraDecode = null;
            if (mListener != null) {
                mListener.onInitResult(FAIL);
            }
            // Dropped after the single FAIL report so that a later reconnect does not report
            // SUCCESS to this listener.
            mListener = null;
        }
    };


    private Context mContext;
    private CameraDecode mCameraDecode;
    private ScannerCfgEntity mScannerCfgEntity;

    /**
     * Status codes shared with the decode service; resultConvert maps the service's values onto
     * what is returned to callers.
     */
    private static final int  SUCCESS         =0;
    private static final int  FAIL            =-1;
    private static final int  PARAM_INVALID   =-2;
    private static final int  TIMEOUT         =-3;
    private static final int  DEVICE_BUSY     =-4;
    private static final int  CANCEL          =-5;

    @Override
    public String decode(byte[] data, int imageWidth, int imageHeight) {
        // Zero width or height passes this check; only negatives and null data return null.
        if (data == null || imageWidth < 0 || imageHeight < 0) return null;

        // Fixed default set of 14 symbologies; INT25 is not among them, so this overload never
        // enables it.
        Set<SymbolEnum> symbolEnums = new HashSet<>(64);
        symbolEnums.add(SymbolEnum.CODABAR);
        symbolEnums.add(SymbolEnum.CODE39);
        symbolEnums.add(SymbolEnum.CODE93);
        symbolEnums.add(SymbolEnum.CODE128);
        symbolEnums.add(SymbolEnum.PDF417);
        symbolEnums.add(SymbolEnum.QR);
        symbolEnums.add(SymbolEnum.DATAMATRIX);
        symbolEnums.add(SymbolEnum.RSS);
        symbolEnums.add(SymbolEnum.EAN8);
        symbolEnums.add(SymbolEnum.UPCE0);
        symbolEnums.add(SymbolEnum.UPCE1);
        symbolEnums.add(SymbolEnum.UPCA);
        symbolEnums.add(SymbolEnum.EAN13);
        symbolEnums.add(SymbolEnum.COMPOSITE);
        return decode(symbolEnums, data, imageWidth, imageHeight);
    }

    @Override
    public String decode(Set<SymbolEnum> symbolEnums, byte[] data, int imageWidth, int imageHeight) {
        if (data == null || imageWidth < 0 || imageHeight < 0) return null;

        // Initial width and height are 0 and the decoder is null, so the first call always builds
        // one. After that, a different symbol set passed with unchanged dimensions is not applied
        // until the size changes or closeDecoder runs.
        if (imageWidth != mDecoderInfo.imageWidth || imageHeight != mDecoderInfo.imageHeight
                || mDecoderInfo.imageDecoder == null) {
            mDecoderInfo.imageWidth = imageWidth;
            mDecoderInfo.imageHeight = imageHeight;
            if (mDecoderInfo.imageDecoder != null) {
                mDecoderInfo.imageDecoder.close();
            }
            mDecoderInfo.imageDecoder = DecoderFactory.get(imageWidth, imageHeight);

            // A null set keeps the previously stored symbologies, or null if none, and the decoder
            // then picks its own defaults.
            if (symbolEnums != null) {
                if (mDecoderInfo.symbolEnums == null) {
                    // A copy of the caller's set is stored, not the set itself.
                    mDecoderInfo.symbolEnums = new HashSet<>(symbolEnums);
                }

                // Mutual containsAll is set equality, so the stored copy is replaced only when the
                // contents differ; afterwards it always matches the caller's set.
                if (!mDecoderInfo.symbolEnums.containsAll(symbolEnums)
                        || !symbolEnums.containsAll(mDecoderInfo.symbolEnums)) {
                    mDecoderInfo.symbolEnums = new HashSet<>(symbolEnums);
                }
            }

            mDecoderInfo.imageDecoder.open(mDecoderInfo.symbolEnums);
        }

        String ret = mDecoderInfo.imageDecoder.decode(data, imageWidth, imageHeight);
        LogUtils.debug("解码结果 {}", ret);
        // The decoder returns hex-encoded bytes, or null or empty when nothing was found, which
        // becomes null here.
        if (TextUtils.isEmpty(ret))return null;
        boolean isResultBytes = false;
        if(mScannerCfgEntity!=null && mScannerCfgEntity.getCustomBundle()!=null)
            isResultBytes = mScannerCfgEntity.getCustomBundle().getBoolean("resultBytes", false);
        LogUtils.debug("isResultBytes:{}", isResultBytes);
        // Unless the custom bundle sets resultBytes to true, the hex is turned back into bytes and
        // decoded with the platform charset; for example, "4142" gives bytes 0x41 0x42 and the
        // string "AB".
        if (!isResultBytes)
            return new String(ByteUtils.hexString2ByteArray(ret));
        else
            return ret;
    }

    @Override
    public void closeDecoder() {
        LogUtils.debug("关闭解码器");
        if (mDecoderInfo.symbolEnums != null) {
            // clear() empties the stored copy, not the set a caller passed to decode.
            mDecoderInfo.symbolEnums.clear();
            mDecoderInfo.symbolEnums = null;
        }
        if(mDecoderInfo.imageDecoder != null) {
            mDecoderInfo.imageDecoder.close();
            mDecoderInfo.imageDecoder = null;
        }
        // Resetting the size to 0 together with the null decoder makes the next decode call build
        // and open a fresh one.
        mDecoderInfo.imageHeight = 0;
        mDecoderInfo.imageWidth = 0;
    }

    /**
     * SUCCESS, PARAM_INVALID and TIMEOUT pass through unchanged, and CANCEL (-5) becomes -2001.
     * FAIL, DEVICE_BUSY and any unlisted code become FAIL, so DEVICE_BUSY (-4) or 7 both return
     * -1.
     */
    private int resultConvert(int ret) {
        switch (ret) {
            case SUCCESS:
                ret = SUCCESS;
                break;
            case PARAM_INVALID:
                ret = PARAM_INVALID;
                break;
            case TIMEOUT:
                ret = TIMEOUT;
                break;
            case CANCEL:
                ret = -2001;
                break;
            case FAIL:
            case DEVICE_BUSY:
            default:
                ret = FAIL;
                break;
        }
        return ret;
    }
}
