/*
 * A lazily created singleton that binds to a fixed system service component and hands out its
 * ICloudService binder and sub-manager binders. init must run first: it stores the application
 * context and starts the bind. The connection callback stores the binder under mServiceSync and
 * wakes waiting threads; on disconnect it clears the binder and schedules a rebind on the main
 * thread 5 s later. The binder and manager getters block until a binder arrives, while the two
 * general-call methods read the field once and fail fast. Command codes are offset by a base
 * chosen at class load.
 */
package com.dorvovan.oaf.apiv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.xgd.smartpos.manager.ICloudService;
import com.xgd.smartpos.manager.IGeneralCallback;
import com.xgd.smartpos.manager.app.IAppManager;
import com.xgd.smartpos.manager.system.INetwork;
import com.xgd.smartpos.manager.system.ISystemManager;
import com.xgd.smartpos.manager.system.ISystemUIOperate;

public class SystemServiceHelper {
    /**
     * Type codes passed to ICloudService.getManager to select which sub-manager binder comes back.
     */
    private static final int SYSTEM_MANAGER = 2;
    private static final int APP_MANAGER = 1;
    private static final int SYSTEMUI_OPRERATE = 5;
    private static final int SYSTEMNETWORK_OPRERATE = 8;
    public static final int RETURN_NOT_PERMIS = -13;
    /**
     * Besides bad input, INVALID_PARAM is also what the general-call methods return on a
     * RemoteException.
     */
    public static final int INVALID_PARAM = -1;
    public static final int RETURN_FAIL = -2;
    public static final int RETURN_SUCC = 0;
    /**
     * CMD_BASE 命令开头量
     */
    private static final int CMD_BASE = getCMDBASE();
    /**
     * With base 10000000 this gives 10200431.
     */
    public static final int CMD_SLEEPORWAKEUP = 200431 + CMD_BASE;
    /**
     * With base 10000000 this gives 10220316*10+1 = 102203161. The largest listed base, 80000000,
     * gives 802203161, which is still within int range.
     */
    public static final int CMD_RECHARGE_CAP = (CMD_BASE + 220316) * 10 + 1;


    private static SystemServiceHelper sInstance;

    /**
     * Set only in init. doBindService dereferences it, so both the first bind and any rebind need
     * init to have run.
     */
    private Context mContext;
    private ICloudService mICloudService;
    /**
     * Guards mICloudService and serves as the wait/notify monitor for threads waiting on the
     * binder.
     */
    private final Object mServiceSync = new Object();
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.info("system service onServiceConnected : {}", name);
            synchronized (mServiceSync) {
                mICloudService = ICloudService.Stub.asInterface(service);
                // Wakes threads blocked in getICloudService or getManager.
                mServiceSync.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("onServiceDisconnected -> {}", name);
            synchronized (mServiceSync) {
                mICloudService = null;
                // Waiters are woken here too and find null, so getICloudService and getManager
                // return null during a disconnect.
                mServiceSync.notifyAll();
            }

            LogUtils.info("re-bind system service");
            Handler handler = new Handler(Looper.getMainLooper());
            // The rebind runs on the main looper 5000 ms later. If bindService fails, the
            // RuntimeException is printed and no further retry is scheduled from here.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        SystemServiceHelper.this.doBindService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 5000);
        }
    };

    private SystemServiceHelper() {
    }

    public static SystemServiceHelper getInstance() {
        // The class-level lock ensures that concurrent first calls create only one instance.
        synchronized (SystemServiceHelper.class) {
            if (sInstance == null) {
                sInstance = new SystemServiceHelper();
            }
        }

        return sInstance;
    }

    public void init(Context context) {
        if (context == null) {
            LogUtils.debug("SystemServiceHelper init, context == null, return");
            return;
        }

        // Stores the application context rather than the caller's, and returns before binding if
        // it is null.
        if (null == (mContext = context.getApplicationContext())) {
            return;
        }
        try {
            doBindService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doBindService() {
        LogUtils.debug("start bind system service");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.xgd.possystemservice", "com.xgd.smartpos.systemservice.SystemInterfaceService"));
        // A false result from bindService becomes a RuntimeException, which init and the rebind
        // runnable catch and print.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            LogUtils.error("bind system service fail");
            throw new RuntimeException("bind system service fail");
        }
    }

    /**
     * 获取ICloudService
     *
     * @return 返回ICloudService对象
     */
    public ICloudService getICloudService() {
        synchronized (mServiceSync) {
            // A single wait guarded by if: the call returns after the first notify, an interrupt
            // or a spurious wakeup, possibly still returning null. An interrupt restores the
            // thread's interrupt flag.
            if (mICloudService == null) {
                try {
                    mServiceSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
        return mICloudService;
    }

    public ISystemManager getSystemManager() {
        try {
            return ISystemManager.Stub.asInterface(getManager(SYSTEM_MANAGER));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public IAppManager getAppManager() {
        try {
            return IAppManager.Stub.asInterface(getManager(APP_MANAGER));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ISystemUIOperate getSystemUIManager() {
        try {
            return ISystemUIOperate.Stub.asInterface(getManager(SYSTEMUI_OPRERATE));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public INetwork getNetworkManager() {
        try {
            return INetwork.Stub.asInterface(getManager(SYSTEMNETWORK_OPRERATE));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通用接口
     *
     * @param cmd          命令
     * @param byteRequest  命令请求参数Byte
     * @param stringInput  命令请求参数String
     * @param valReturnVal 获取回传Byte
     * @return 结果代码
     */
    public int executeGeneralMethod(int cmd, byte[] byteRequest, byte[] stringInput, byte[] valReturnVal) {
        // The local copy makes the null check and the call use the same reference even if the
        // connection callback clears the field meanwhile. No waiting happens, so calls made before
        // connection get RETURN_FAIL.
        ICloudService service = mICloudService;
        if (service == null || byteRequest == null || stringInput == null) {
            return RETURN_FAIL;
        }
        try {
            // The service takes valReturnVal before stringInput, the reverse of this method's
            // parameter order.
            return service.generalMethod(cmd, byteRequest, valReturnVal, stringInput);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return INVALID_PARAM;
    }

    /**
     * 回传通用接口
     *
     * @param cmd           命令
     * @param byteRequest   命令请求参数Byte
     * @param stringInput   命令请求参数String
     * @param valReturnVal  获取回传Byte
     * @param iGeneralCallback 回传类型
     * @return 结果代码
     */
    public int executeGeneralMethodWithCallback(int cmd, byte[] byteRequest, byte[] stringInput, byte[] valReturnVal, IGeneralCallback iGeneralCallback) {
        // Same fail-fast rules as executeGeneralMethod, with the callback passed through
        // unchecked.
        ICloudService service = mICloudService;
        if (service == null || byteRequest == null || stringInput == null) {
            return RETURN_FAIL;
        }
        try {
            return service.generalMethodWithCallback(cmd, byteRequest, valReturnVal, stringInput,iGeneralCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_PARAM;
    }

    private static int getCMDBASE() {
        // A positive ro.xgd.pss.basecmd always wins. Otherwise the model comes from ro.xgd.type,
        // then ro.product.model, then "".
        int base = Utils.getPropertyInt("ro.xgd.pss.basecmd");
        if (base > 0) {
            return base;
        }

        int cmdbase = 0;
        String model = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
        // Only N5s is compared ignoring case. An unlisted model gives base 0, leaving command
        // codes unshifted.
        if ("N5s".equalsIgnoreCase(model) || "N6".equals(model)) {
            cmdbase = 30000000;
        } else if ("N5".equals(model)) {
            cmdbase = 10000000;
        } else if ("N86".equals(model)) {
            cmdbase = 50000000;
        } else if ("N3".equals(model)) {
            cmdbase = 20000000;
        } else if ("F900".equals(model)) {
            cmdbase = 40000000;
        } else if ("N5PRO".equals(model)) {
            cmdbase = 60000000;
        } else if ("UN20".equals(model)) {
            cmdbase = 70000000;
        } else if ("N82".equals(model) || "N6S".equals(model)) {
            cmdbase = 80000000;
        }

        return cmdbase;
    }

    /**
     * Waits for the binder the same way getICloudService does, but copies it under the lock. The
     * remote getManager call then runs outside the lock, so a slow call cannot hold up the
     * connection callbacks.
     */
    private IBinder getManager(int type) throws RemoteException {
        ICloudService service;
        synchronized (mServiceSync) {
            if (mICloudService == null) {
                try {
                    mServiceSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
            service = mICloudService;
        }
        if (service == null) {
            return null;
        }
        IBinder iBinder = service.getManager(type);
        return iBinder;
    }
}
