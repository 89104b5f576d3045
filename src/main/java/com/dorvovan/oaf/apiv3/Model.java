/*
 * Reports device traits from Build.MODEL and from system properties read through reflection on
 * android.os.SystemProperties. The baseband version and the beeper flag are read once when the
 * class loads and are cached in static fields. isWithoutBeeper prefers the beeper flag and only
 * falls back to model and baseband checks when the flag is absent.
 */
package com.dorvovan.oaf.apiv3;

import android.os.Build;

import com.dorvovan.common.LogUtils;

import java.lang.reflect.InvocationTargetException;

/**
 * Just for Dorvovan used.
 */
public class Model {
    private static String sBasebandVer = getBasebandVer();
    private static String mIsExistBeeper = getBeeperProperty();

    /**
     * see whether virtual pin pad, only for dorvovan
     * 判断是否为虚拟密码键盘
     *
     * @return true, virtual pin pad; false, general pin pad
     */
    public static boolean isVirtualPinPad() {
        // Every model other than G870 counts as a virtual pin pad, including unknown models.
        return !Build.MODEL.equals(G870);
    }

    /**
     * see whether without beeper, only for dorvovan
     * 判断是否没有蜂鸣器
     *
     * @return true, without beeper; false, with beeper
     */
    public static boolean isWithoutBeeper() {
        if (mIsExistBeeper != null && !mIsExistBeeper.isEmpty()) {
            LogUtils.info("mIsExistBeeper is {}", mIsExistBeeper);
            // A non-empty flag decides alone: "true" in any letter case means a beeper is present.
            // For example, "TRUE" gives false, and "0" gives true.
            return !("true".equals(mIsExistBeeper.toLowerCase()));
        }

        // The fallback treats model N3, or any baseband containing EC25 in any case, as having no
        // beeper.
        return Build.MODEL.equals(N3) || (sBasebandVer != null && sBasebandVer.toUpperCase().contains("EC25"));
    }

    private static String getBasebandVer() {
        String ver = (String) getProperty("gsm.version.baseband");
        LogUtils.debug("基带版本 {}", ver);
        return ver;
    }

    private static String getBeeperProperty() {
        String beeper;
        try {
            beeper = getProperty("ro.xgd.beep.exist");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtils.debug("蜂鸣器是否存在 {}", beeper);
        return beeper;
    }

    private static String getProperty(String key) {
        Class<?> propName;
        try {
            propName = Class.forName("android.os.SystemProperties");
            Class<?>[] argClass = new Class<?>[]{String.class, String.class};
            Object[] arg = new Object[]{key, null};

            // Calls the static get(key, null) through reflection. The receiver is ignored for a
            // static method, and any reflection failure yields null.
            return (String) propName.getMethod("get", argClass).invoke(propName, arg);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static final String G870 = "G870";
    public static final String N3 = "N3";
    public static final String N5 = "N5";
}
