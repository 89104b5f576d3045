/*
 * Implements the Platform interface by passing each request to system service managers from
 * SystemServiceHelper, to shell commands, to system properties, to broadcasts or to the native Ddi
 * call, then turning the outcome into an integer code or a boolean. Most methods follow one
 * pattern: empty or missing input returns -2, a service exception is logged, and the method
 * returns 0 on success or -1 on failure. Install and uninstall are asynchronous: the service later
 * calls a Binder observer, whose raw code is mapped by installResultConvert or
 * uninstallResultConvert before it reaches the caller's listener. Boot logo and animation updates
 * map the service code at once through updateTmsResultConvert. Shutdown picks a command number
 * from the device model, using getModel and getCMDBASE. The only instance state is the Context
 * given to the constructor.
 */
package com.dorvovan.oaf.apiv3.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.SystemServiceHelper;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;
import com.xgd.smartpos.manager.app.IAppDeleteObserver;
import com.xgd.smartpos.manager.app.IAppInstallObserver;
import com.xgd.smartpos.manager.system.ITeleListener;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;
import java.util.Map;

/**
 * 平台API
 */
public class PlatformImpl implements Platform{

    /**
     * 安装成功
     */
    private static final int SYSTEM_INSTALL_SUCCESS = 1;

    /**
     * 安装失败--已安装各相同的应用或者系统应用
     */
    private static final int SYSTEM_INSTALL_ALREADY_EXISTS = -1;
    /**
     * 安装失败--应用包无效
     */
    private static final int SYSTEM_INSTALL_INVALID_APK = -2;
    /**
     * 安装失败--URI
     */
    private static final int SYSTEM_INSTALL_INVALID_URI = -3;
    /**
     * 安装失败--设备存储空间不足
     */
    private static final int SYSTEM_INSTALL_INSUFFICIENT_STORAGE = -4;
    /**
     * 安装失败--包名重复
     */
    private static final int SYSTEM_INSTALL_DUPLICATE_PACKAGE = -5;
    /**
     * 安装失败--共享用户不存在
     */
    private static final int SYSTEM_INSTALL_NO_SHARED_USER = -6;
    /**
     * 安装失败--更新版本不兼容
     */
    private static final int SYSTEM_INSTALL_UPDATE_INCOMPATIBLE = -7;
    /**
     * 安装失败--共享用户不兼容
     */
    private static final int SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE = -8;
    /**
     * 安装失败--找不到共享链接库
     */
    private static final int SYSTEM_INSTALL_MISSING_SHARED_LIBRARY = -9;
    /**
     * 安装失败--替换时删除失败
     */
    private static final int SYSTEM_INSTALL_REPLACE_COULDNT_DELETE = -10;
    /**
     * 安装失败--dex优化失败
     */
    private static final int SYSTEM_INSTALL_DEXOPT= -11;

    /**
     * 卸载成功
     */
    private static final int SYSTEM_UNINSTALL_SUCCESS = 1;

    /**
     * 卸载失败--内部错误
     */
    private static final int SYSTEM_UNINSTALL_INTERNAL_ERROR= -1;
    /**
     * 卸载失败--设备管理中此APP是活动APP
     */
    private static final int SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER = -2;
    /**
     * 卸载失败--用户限制性（可能由策略）
     */
    private static final int SYSTEM_UNINSTALL_USER_RESTRICTED = -3;
    /**
     * 卸载失败--所属者阻止
     */
    private static final int SYSTEM_UNINSTALL_OWNER_BLOCKED= -4;
    /**
     * 卸载失败--中止
     */
    private static final int SYSTEM_UNINSTALL_ABORTED= -5;

    /**
     * 升级系统-升级固件包
     */
    private static final int UPDATE_OS= 1;

    /**
     * 更新TMS成功
     */
    private static final int SYSTEM_UPDATETMS_SUCCESS = 0;
    /**
     * 更新TMS失败--路径为空
     */
    private static final int SYSTEM_UPDATETMS_PATH_NULL= -1;
    /**
     * 更新TMS失败--文件不存在
     */
    private static final int SYSTEM_UPDATETMS_FILE_NOT_EXIST= -2;
    /**
     * 更新TMS失败--TMS文件不匹配
     */
    private static final int SYSTEM_UPDATETMS_NO_MATCH= -3;
    /**
     * 更新TMS失败--TMS更新失败
     */
    private static final int SYSTEM_UPDATETMS_UPDATE_FAILED= -5;


    /**
     *  N5基础指令码
     */
    private static final int CMD_N5_BASE = 10000000;

    /**
     *  N5S基础指令码
     */
    private static final int CMD_N5S_BASE = 30000000;

    /**
     *  N3基础指令码
     */
    private static final int CMD_N3_BASE = 20000000;

    /**
     *  N86基础指令码
     */
    private static final int CMD_N86_BASE = 50000000;

    private static final int CMD_BASE = 50000000;

    /**
     * N5P基础指令码
     */
    private static final int CMD_N5P_BASE = 60000000;

    /**
     * UN20基础指令码
     */
    private static final int CMD_UN20_BASE = 70000000;

    /**
     * N82/N6S基础指令码
     */
    private static final int CMD_N82_BASE = 80000000;

    /**
     * Used for the caller package name in installApp, the content resolver in
     * getAirplaneModeStatus, broadcasts for the navigation bar, and asset copying. Only some
     * methods check it for null before use.
     */
    private Context mContext;


    /**
     * Platform implement constructor.
     *
     * @param context context
     */
    PlatformImpl(Context context){
        mContext = context;
    }

    /**
     * Returns a synchronous code for issuing the request; the real install outcome arrives later
     * through the listener.
     */
    @Override
    public int installApp(final String appFilePath, final OnAppOperatListener listener) {
        // Empty path, missing listener or missing context return -2 before any observer is built,
        // so the listener is never called in that case.
        if(TextUtils.isEmpty(appFilePath) || listener == null || mContext == null){
            return -2;
        }
        try {
            IAppInstallObserver.Stub observer = new IAppInstallObserver.Stub() {
                @Override
                public void onInstallFinished(String msg1, int msg2, String msg3) {
                    LogUtils.debug("installApp packageName = {}", msg1);
                    LogUtils.debug("installApp returnCode = {}", msg2);
                    LogUtils.debug("installApp msg = {}", msg3);
                    // The raw service code is mapped before delivery; for example -4 becomes
                    // -20104, 1 becomes 0, and a code outside 1 and -1..-11, such as -12, becomes
                    // -1.
                    listener.onOperatResult(installResultConvert(msg2));
                }
            };
            // The third argument is this process's own package name, taken from mContext.
            SystemServiceHelper.getInstance().getAppManager().installApp(appFilePath, observer, mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("installApp service error");
            return -1;
        }
        // Returns 0 whenever the request was issued. A service exception is logged and returns -1,
        // and the listener is then not called.
        return 0;
    }

    @Override
    public int uninstallApp(final String appPackagePath,final OnAppOperatListener listener) {
        // Same checks as installApp: empty package argument, missing listener or missing context
        // give -2 and no callback.
        if(TextUtils.isEmpty(appPackagePath) || listener == null || mContext == null){
            return -2;
        }
        try {
            IAppDeleteObserver.Stub observer = new IAppDeleteObserver.Stub() {
                @Override
                public void onDeleteFinished(String msg1, int msg2, String msg3) {
                    LogUtils.debug("uninstallApp packageName = {}", msg1);
                    LogUtils.debug("uninstallApp returnCode = {}", msg2);
                    LogUtils.debug("uninstallApp msg = {}", msg3);
                    // For example, a service code of -2 reaches the listener as -20202, 1 as 0,
                    // and any code outside 1 and -1..-5 as -1.
                    listener.onOperatResult(uninstallResultConvert(msg2));
                }
            };
            SystemServiceHelper.getInstance().getAppManager().uninstallApp(appPackagePath, observer);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("uninstallApp service error");
            return -1;
        }
        // 0 means only that the request was issued; the outcome comes through the listener, and a
        // service exception returns -1 with no callback.
        return 0;
    }

    @Override
    public int updateFirmware(String firmwareFilePath) {
        // An empty path and a missing file both return -2, so the caller cannot tell them apart by
        // code.
        if(TextUtils.isEmpty(firmwareFilePath)){
            return -2;
        }
        try {
            File file = new File(firmwareFilePath);
            // Existence is checked locally before the service call, so a missing file never
            // reaches the system manager.
            if(!file.exists()){
                LogUtils.error("firmwareFilePath file not exist!");
                return -2;
            }
            // UPDATE_OS (1) is passed as the update type for a firmware package.
            SystemServiceHelper.getInstance().getSystemManager().updateSystem(firmwareFilePath,UPDATE_OS);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateFirmware service error");
            return -1;
        }
        // 0 means only that the update was requested. A service exception is logged and returns
        // -1.
        return 0;
    }

    @Override
    public int updateBootLogo(String logoFilePath) {
        if(TextUtils.isEmpty(logoFilePath)){
            return -2;
        }
        // Starts at -1 so a service exception leaves -1, which updateTmsResultConvert maps to -2,
        // the same code as an empty path.
        int result = -1;
        try {
            // Only the file path is passed; nothing in this call tells the service whether the
            // file is a logo or an animation.
            result = SystemServiceHelper.getInstance().getSystemManager().updateTms(logoFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(result);
    }

    @Override
    public int updateBootAnimation(String animationFilePath) {
        if(TextUtils.isEmpty(animationFilePath)){
            return -2;
        }
        // As in updateBootLogo, an exception leaves -1 here and the caller receives -2 after
        // conversion.
        int result = -1;
        try {
            // Same updateTms call as updateBootLogo, with the animation path in place of the logo
            // path.
            result = SystemServiceHelper.getInstance().getSystemManager().updateTms(animationFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(result);
    }

    @Override
    public int shutDownDevice() {
        // getModel falls back to Build.MODEL, so -1 is returned only when both the property and
        // Build.MODEL are empty.
        String model = getModel();
        if(TextUtils.isEmpty(model)){
            return -1;
        }
        // Stays 0 on the shell branch, where it is not used.
        int cmd_shutDown = 0;
        LogUtils.debug("Build.VERSION.SDK_INT = {}", Build.VERSION.SDK_INT);
        boolean result = false;
        try {
            // These two models shut down through the shell command; its boolean result is turned
            // into 0 or -1 at the end of the method.
            if (model.equalsIgnoreCase("N3") || model.equalsIgnoreCase("P100")) {
                result = SystemServiceHelper.getInstance().getSystemManager().executeCmd("reboot -p");
            } else {
                // shutdown command = device base command + 0x3120A
                if (model.equalsIgnoreCase("N6")) {
                    // Worked value: 0x3120A is 201226, so this model's command is 30000000 +
                    // 201226 = 30201226.
                    cmd_shutDown = CMD_N5S_BASE + 0x3120A;
                } else if(model.equalsIgnoreCase("P200") || model.equalsIgnoreCase("N86")){
                    cmd_shutDown = CMD_N86_BASE + 0x3120A;
                }else if(model.equalsIgnoreCase("UN20")){
                    cmd_shutDown = CMD_UN20_BASE + 0x3120A;
                }else if(model.equalsIgnoreCase("N82")){
                    cmd_shutDown = CMD_N82_BASE + 0x3120A;
                }else{
                    // Every other model goes through getCMDBASE, including all that getModel
                    // collapsed to "N5"; if no base is found, the command is the bare 201226.
                    cmd_shutDown = getCMDBASE() + 0x3120A;
                }
                LogUtils.debug("cmd_shutDown = {}", cmd_shutDown);
                // The general method's int is returned as is, so on these branches the 0/-1
                // mapping below is never reached; an exception still falls to the catch and yields
                // -1.
                return SystemServiceHelper.getInstance().executeGeneralMethod(cmd_shutDown,
                        new byte[128], new byte[128], new byte[128]);
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("shutDownDevice service error");
            result = false;
        }
        // Only the shell branch or an exception on either branch gets here.
        if(result) {
            return 0;
        }else{
            return -1;
        }
    }

    /**
     * Reads a device type property first and falls back to Build.MODEL when it is empty. Any value
     * containing "N5" in any case becomes "N5"; for example "n5s" and "N5PRO" both return "N5".
     * getCMDBASE reads the raw property again, so it still sees the full model name.
     */
    private String getModel(){
        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model );
        if (TextUtils.isEmpty(model)){
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        if (model.toUpperCase().contains("N5")){
            model = "N5";
        }
        LogUtils.debug("getModel model = {}", model );
        return model;
    }

    @Override
    public int rebootDevice() {
        try {
            // Returns 0 whenever the reboot call returns without an exception.
            SystemServiceHelper.getInstance().getSystemManager().reboot();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("rebootDevice service error");
            return -1;
        }
        return 0;
    }

    @Override
    public int setNtpServer(String ntpServerAddress) {
        // Empty input returns -2 before the character check below.
        if(TextUtils.isEmpty(ntpServerAddress)){
            return -2;
        }
        // the address is passed to a shell command, so only host name / IP characters are accepted
        if(!ntpServerAddress.matches("[A-Za-z0-9.:\\-\\[\\]]+")){
            return -2;
        }
        boolean result = false;
        try {
            StringBuilder sb = new StringBuilder();
            // Builds a single setprop shell command with the address as its last word, separated
            // by one space.
            sb.append("setprop persist.backup.ntpServer").append(" ").append(ntpServerAddress);
            String cmd =sb.toString();
            LogUtils.error("cmd:"+cmd);
            // The command's boolean result becomes 0 or -1; an exception leaves it false and so
            // gives -1.
            result = SystemServiceHelper.getInstance().getSystemManager().executeCmd(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("setNtpServer service error");
        }
        if(result) {
            return 0;
        }else{
            return -1;
        }
    }

    @Override
    public int enableUsbCdc() {
        try {
            // The enable and disable USB CDC methods return 0 even when the service call throws;
            // the exception is only logged.
            SystemServiceHelper.getInstance().getSystemManager().SetUsbCdcEnable(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    @Override
    public int disableUsbCdc() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().SetUsbCdcEnable(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    @Override
    public boolean getUsbCdcStatus() {
        // True only when the USB config property, lowercased, contains "only_acm_tty"; for example
        // "mtp,only_acm_tty" gives true, and an empty property gives false.
        String usbCdcStatus = Utils.getProperty("sys.usb.config");
        if(TextUtils.isEmpty(usbCdcStatus)){
            return false;
        }
        LogUtils.debug("getUsbCdcStatus usbCdcStatus {}" + usbCdcStatus);
        return usbCdcStatus.toLowerCase().contains("only_acm_tty");
    }

    @Override
    public int enableMobileData() {
        try {
            // The mobile data, data roaming and airplane mode setters all return 0 whatever
            // happens; a service exception is logged but not reported.
            SystemServiceHelper.getInstance().getNetworkManager().setDataEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableMobileData service error");
        }
        return 0;
    }

    @Override
    public int disableMobileData() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableMobileData service error");
        }
        return 0;
    }

    @Override
    public int enableDataRoaming() {
        // Same fixed 0 return as the mobile data setters.
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataRoamingEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableDataRoaming service error");
        }
        return 0;
    }

    @Override
    public int disableDataRoaming() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataRoamingEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableDataRoaming service error");
        }
        return 0;
    }

    @Override
    public int enableAirplaneMode() {
        try {
            // Air plane mode is set through the system manager rather than written to settings
            // here; getAirplaneModeStatus reads the setting back.
            SystemServiceHelper.getInstance().getSystemManager().setAirPlaneModeOn(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    @Override
    public int disableAirplaneMode() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().setAirPlaneModeOn(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    @Override
    public boolean getAirplaneModeStatus() {
        if(mContext == null){
            return false;
        }
        // Reads the global setting with a default of 0 when it is absent; any nonzero value counts
        // as on.
        int on = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return on != 0;
    }

    @Override
    public int enableHomeButton() {
        try {
            // The argument is the inverse of the method name: enabling passes false and
            // disableHomeButton passes true. Unlike most setters here, an exception returns -1.
            SystemServiceHelper.getInstance().getSystemUIManager().enableHome(false);
            return 0;
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }
    }

    @Override
    public int disableHomeButton() {
        try {
            SystemServiceHelper.getInstance().getSystemUIManager().enableHome(true);
            return 0;
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }
    }

    @Override
    public int enableTaskButton() {
        boolean result = false;
        try {
            // enableRecv is also called with the inverse flag, false to enable and true to
            // disable. Its boolean result becomes 0 or -1, and an exception leaves it false,
            // giving -1.
            result = SystemServiceHelper.getInstance().getSystemUIManager().enableRecv(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        if(result) {
            return 0;
        }else{
            return -1;
        }
    }

    @Override
    public int disableTaskButton() {
        boolean result = false;
        try {
            result = SystemServiceHelper.getInstance().getSystemUIManager().enableRecv(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        if(result) {
            return 0;
        }else{
            return -1;
        }
    }

    @Override
    public int enablePowerButton() {
        boolean result = false;
        try {
            // Same inverse-flag pattern as the task button: false enables the power key and true
            // disables it, with the boolean result mapped to 0 or -1.
            result = SystemServiceHelper.getInstance().getSystemUIManager().enablePowerKey(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        if(result) {
            return 0;
        }else{
            return -1;
        }
    }

    @Override
    public int disablePowerButton() {
        boolean result = false;
        try {
            result = SystemServiceHelper.getInstance().getSystemUIManager().enablePowerKey(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        if(result) {
            return 0;
        }else{
            return -1;
        }
    }

    @Override
    public int enableControlBar() {
        boolean result = false;
        try {
            // Same inverse-flag pattern: false enables the control bar and true disables it.
            result = SystemServiceHelper.getInstance().getSystemUIManager().enableControlBar(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableControlBar service error");
        }
        if(result) {
            return 0;
        }else{
            return -1;
        }
    }

    @Override
    public int disableControlBar() {
        boolean result = false;
        try {
            result = SystemServiceHelper.getInstance().getSystemUIManager().enableControlBar(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableControlBar service error");
        }
        if(result) {
            return 0;
        }else{
            return -1;
        }
    }

    @Override
    public int executeGeneralMethod(int cmd, byte[] inMsg, byte[] outMsg, byte[] execInfo) {
        // Logs the command and the hex form of the first two buffers; execInfo is not logged.
        // shutDownDevice calls the same helper method directly, not through this method.
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inMsg));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(outMsg));
        // The helper's int is returned unchanged; exceptions are not caught here and reach the
        // caller.
        return SystemServiceHelper.getInstance().executeGeneralMethod(cmd, inMsg, outMsg, execInfo);
    }

    @Override
    public void setBeepMode(BeepVolumeModeEnum mode, int volume) {
        LogUtils.debug("BeepMode:{} volume:{}",mode,volume);
        try {
            if(mode == BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT) {
                Ddi.ddi_write_custom_beep_volum(0, 0);
            }else if(mode == BeepVolumeModeEnum.BEEP_MODE_CUSTOM){
                Ddi.ddi_write_custom_beep_volum(1, volume);
            }else{
                Ddi.ddi_write_custom_beep_volum(2, 0);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void showNavigationBar() {
        LogUtils.debug("---showNavigationBar---");
        // The broadcast carries only the action; with no context nothing is sent and only an error
        // is logged.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.display_navigationbar");
        if(mContext != null){
            mContext.sendBroadcast(intent);
        }else{
            LogUtils.error("Context is null");
        }
    }

    @Override
    public void hideNavigationBar() {
        LogUtils.debug("---hideNavigationBar---");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.hide_navigationbar");
        // Hiding adds an integer extra set to 1 along with the action.
        intent.putExtra("disable_slide_out_navbar", 1);
        if(mContext != null){
            mContext.sendBroadcast(intent);
        }else{
            LogUtils.error("Context is null");
        }
    }

    @Override
    public void setNetworkStatusListener(final onMobileDataNetworkListener listener) {
        // A null listener is ignored silently; no existing listener is changed.
        if(listener == null){
            return;
        }
        try {
            // Both map callbacks drop null maps before calling the listener, while the
            // service-state callback forwards its int and string without any check.
            SystemServiceHelper.getInstance().getSystemManager().setTeleListener(new ITeleListener.Stub() {
                @Override
                public void onStateChanged(Map map) {
                    if(map != null){
                        listener.onStatusChanged(map);
                    }
                }

                @Override
                public void onStrengthChanged(Map map) {
                    if(map != null){
                        listener.onStrengthChanged(map);
                    }
                }

                @Override
                public void onServiceStateChanged(int i, String s) {
                        listener.onServiceStatusChanged(i,s);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("setNetworkStatusListener error");
        }
    }

    @Override
    public int switchMobileDataNetwork(int mobileDataSlot) {
        try {
            LogUtils.debug("mobileDataSlot:{}{}",mobileDataSlot);
            // Returns the service's result unchanged; -1 is returned only when the call throws.
            return SystemServiceHelper.getInstance().getSystemManager().switchDataNetwork(mobileDataSlot);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("switchMobileDataNetwork error");
        }
        return -1;
    }

    @Override
    public void stopNetworkStatusListener() {
        try {
            // Unregisters through the system manager; an exception is logged and not reported to
            // the caller.
            SystemServiceHelper.getInstance().getSystemManager().stopTeleListener();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("stopNetworkStatusListener error");
        }
    }

    @Override
    public boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity pinPadAudioEntity) {
        if(pinPadAudioEntity == null){
            return false;
        }
        try {
            AssetsFileUtilsHelper assetsFileUtilsHelper = new AssetsFileUtilsHelper();
            boolean bool1 = true;
            boolean bool2 = true;
            boolean bool3 = true;
            boolean bool4 = true;
            boolean bool5 = true;
            boolean bool6 = true;
            boolean bool7 = true;
            if (!TextUtils.isEmpty(pinPadAudioEntity.getNumber5AudioName())) {
                bool1 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, pinPadAudioEntity.getNumber5AudioName(), "/private/config/blind5pinbeep.wav");
            }
            if (!TextUtils.isEmpty(pinPadAudioEntity.getLeftAreaAudioName())) {
                bool2 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, pinPadAudioEntity.getLeftAreaAudioName(), "/private/config/left_area_keyboard_below.wav");
            }
            if (!TextUtils.isEmpty(pinPadAudioEntity.getCentralAreaAudioName())) {
                bool3 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, pinPadAudioEntity.getCentralAreaAudioName(), "/private/config/central_area_keyboard_below.wav");
            }
            if (!TextUtils.isEmpty(pinPadAudioEntity.getRightAreaAudioName())) {
                bool4 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, pinPadAudioEntity.getRightAreaAudioName(), "/private/config/right_area_keyboard_below.wav");
            }
            if (!TextUtils.isEmpty(pinPadAudioEntity.getCancelAudioName())) {
                bool5 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, pinPadAudioEntity.getCancelAudioName(), "/private/config/cancel_sound.wav");
            }
            if (!TextUtils.isEmpty(pinPadAudioEntity.getClearAudioName())) {
                bool6 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, pinPadAudioEntity.getClearAudioName(), "/private/config/clear_sound.wav");
            }
            if (!TextUtils.isEmpty(pinPadAudioEntity.getOkAudioName())) {
                bool7 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, pinPadAudioEntity.getOkAudioName(), "/private/config/ok_sound.wav");
            }
            // The update flag property is set even when a copy failed; copies that already
            // succeeded are not undone.
            boolean bool = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            LogUtils.debug("bool1:{} bool2:{} bool3:{} bool4:{} bool5:{} bool6:{} bool7:{} bool:{}", bool1, bool2, bool3, bool4, bool5, bool6, bool7, bool);
            return (bool) && (bool1) && (bool2) && (bool3) && (bool4) && (bool5) && (bool6) && (bool7);
        }catch (Exception e){
            LogUtils.error("customBlindPinPadAudioFile error", e);
            return false;
        }
    }

    @Override
    public void removeAllBlindPinPadAudioFile() {
        // Deletes the same seven fixed paths that customBlindPinPadAudioFile writes, then sets the
        // same update flag. Results of deleteFile are ignored; an exception stops the remaining
        // deletions and the property write, and is only printed.
        AssetsFileUtilsHelper assetsFileUtilsHelper = new AssetsFileUtilsHelper();
        try {
            assetsFileUtilsHelper.deleteFile("/private/config/blind5pinbeep.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/left_area_keyboard_below.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/central_area_keyboard_below.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/right_area_keyboard_below.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/cancel_sound.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/clear_sound.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/ok_sound.wav");
            boolean bool = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            LogUtils.debug("setProperty:{}",bool);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Raw code 1 maps to 0, and each raw code -n for n from 1 to 11 maps to -20100 - n; for
     * example -7 gives -20107. Any other code gives -1.
     */
    private int installResultConvert(int code){
        LogUtils.debug("installResultConvert installResult = {}", code);
        int result;
        switch (code){
            case SYSTEM_INSTALL_SUCCESS: // 安装成功
                result = 0;
                break;
            case SYSTEM_INSTALL_ALREADY_EXISTS: // 安装失败--已安装各相同的应用或者系统应用
                result = -20101;
                break;
            case SYSTEM_INSTALL_INVALID_APK: // 安装失败--应用包无效
                result = -20102;
                break;
            case SYSTEM_INSTALL_INVALID_URI: // 安装失败--URI
                result = -20103;
                break;
            case SYSTEM_INSTALL_INSUFFICIENT_STORAGE: // 安装失败--设备存储空间不足
                result = -20104;
                break;
            case SYSTEM_INSTALL_DUPLICATE_PACKAGE: // 安装失败--包名重复
                result = -20105;
                break;
            case SYSTEM_INSTALL_NO_SHARED_USER: //安装失败--共享用户不存在
                result = -20106;
                break;
            case SYSTEM_INSTALL_UPDATE_INCOMPATIBLE: //安装失败--更新版本不兼容
                result = -20107;
                break;
            case SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE: //安装失败--共享用户不兼容
                result = -20108;
                break;
            case SYSTEM_INSTALL_MISSING_SHARED_LIBRARY: //安装失败--找不到共享链接库
                result = -20109;
                break;
            case SYSTEM_INSTALL_REPLACE_COULDNT_DELETE: // 安装失败--替换时删除失败
                result = -20110;
                break;
            case SYSTEM_INSTALL_DEXOPT: // 安装失败--dex优化失败
                result = -20111;
                break;
            default:
                result = -1;
                break;
        }
        LogUtils.debug("installResultConvert result = {}", result);
        return result;
    }

    /**
     * Raw code 1 maps to 0, and each raw code -n for n from 1 to 5 maps to -20200 - n; for example
     * -4 gives -20204. Any other code gives -1.
     */
    private int uninstallResultConvert(int code){
        LogUtils.debug("uninstallResultConvert uninstallResult = {}", code);
        int result;
        switch (code){
            case SYSTEM_UNINSTALL_SUCCESS: // 卸载成功
                result = 0;
                break;
            case SYSTEM_UNINSTALL_INTERNAL_ERROR: // 卸载失败--内部错误
                result = -20201;
                break;
            case SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER: // 卸载失败--设备管理中此APP是活动APP
                result = -20202;
                break;
            case SYSTEM_UNINSTALL_USER_RESTRICTED: // 卸载失败--用户限制性（可能由策略）
                result = -20203;
                break;
            case SYSTEM_UNINSTALL_OWNER_BLOCKED: // 卸载失败--所属者阻止
                result = -20204;
                break;
            case SYSTEM_UNINSTALL_ABORTED: // 卸载失败--中止
                result = -20205;
                break;
            default:
                result = -1;
                break;
        }
        LogUtils.debug("uninstallResultConvert result = {}", result);
        return result;
    }

    /**
     * 0 maps to 0, -1 and -2 both map to -2, -3 maps to -20301 and -5 maps to -20302. Any other
     * code, such as -4 or 1, maps to -1.
     */
    private int updateTmsResultConvert(int code){
        LogUtils.debug("updateTmsResultConvert updateTmsResult = {}", code);
        int result;
        switch (code){
            case SYSTEM_UPDATETMS_SUCCESS: // 成功
                result = 0;
                break;
            case SYSTEM_UPDATETMS_PATH_NULL: // TMS文件路径为空
            case SYSTEM_UPDATETMS_FILE_NOT_EXIST: // 升级文件不存在
                result = -2;
                break;
            case SYSTEM_UPDATETMS_NO_MATCH: // TMS文件不匹配
                result = -20301;
                break;
            case SYSTEM_UPDATETMS_UPDATE_FAILED: // TMS更新失败
                result = -20302;
                break;
            default:
                result = -1;
                break;
        }
        LogUtils.debug("updateTmsResultConvert result = {}", result);
        return result;
    }

    private int getCMDBASE() {
        // A positive integer property overrides the model lookup; 0 or a negative value falls
        // through to matching by model name.
        int base = Utils.getPropertyInt("ro.xgd.pss.basecmd");
        if(base > 0){
            return base;
        }
        // The model comes from the device type property, then the product model property, and
        // otherwise an empty string, which matches no branch.
        String deviceModel = Utils.getProperty("ro.xgd.type",
                Utils.getProperty("ro.product.model", ""));
        // Only the "N5s" test ignores case; every other comparison is exact, so "n6" or "n86"
        // would fall to 0.
        if ("N5s".equalsIgnoreCase(deviceModel) || "N6".equals(deviceModel)){
            base = CMD_N5S_BASE;
        }else if ("N5".equals(deviceModel)){
            base = CMD_N5_BASE;
        }else if ("N86".equals(deviceModel)){
            base = CMD_N86_BASE;
        }else if ("N3".equals(deviceModel)){
            base = CMD_N3_BASE;
        }else if ("F900".equals(deviceModel)){
            // Worked value: with no override property, model "F900" gives 40000000, so the
            // shutdown command would be 40000000 + 201226 = 40201226.
            base = 40000000;
        }else if ("N5PRO".equals(deviceModel)){
            // Reached through shutDownDevice because this method reads the raw property; getModel
            // had already turned the same model into "N5".
            base = CMD_N5P_BASE;
        }else if ("UN20".equals(deviceModel)){
            base = CMD_UN20_BASE;
        }else if("N82".equals(deviceModel) || "N6S".equals(deviceModel)){
            base = CMD_N82_BASE;
        }else{
            // No match gives 0, and shutDownDevice then sends 201226 alone.
            base = 0;
        }
        return base;
    }
}
