/*
 * Holds a fixed SDK version string and, through the inner DorvovanPackageUtil, keeps a JSON file
 * of per-package SDK records at a fixed path. writeSdkInfo first reads the current records with
 * getInfosList, drops the record with the same package name, appends the new one, and rewrites the
 * whole file. The file is one object whose "SmartSDKInfo" key holds an array of records.
 * SmartSDKInfo is the record type that both the reader and the writer fill or consume.
 */
package com.dorvovan.oaf.apiv3;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dorvovan.common.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class DorvovanSdkVersion {
    private static final String SdkVersion = "3.08.002";

    String getSdkVersion() {
        return SdkVersion;
    }

    DorvovanPackageUtil getDorvovanPackageUtil() {
        return new DorvovanPackageUtil();
    }

    /**
     * Each call to getDorvovanPackageUtil makes a new instance. The key strings below are shared
     * by the reader and the writer, so changing one changes the file format in both directions.
     */
    class DorvovanPackageUtil {
        private final String SmartSDKInfo = "SmartSDKInfo";
        private final String pName = "packageName";
        private final String sVersion = "sdkVersion";
        private final String rfu1 = "rfu1";
        private final String rfu2 = "rfu2";

        /**
         * The file at this path is replaced entirely on every successful write.
         */
        private String path = "/private/config/" + "DorvovanSmartSDKInfo.txt";

        void writeSdkInfo(SmartSDKInfo info) {
            // Package name and version are required. Without them the method only logs and leaves
            // the file untouched.
            if (info == null || TextUtils.isEmpty(info.getpName()) || TextUtils.isEmpty(info.getsVersion())) {
                LogUtils.error("parameter error");
                return;
            }
            List<SmartSDKInfo> infosList = getInfosList();
            // A null result (no file, or an I/O failure while reading) and an empty list both
            // start a fresh list.
            if (infosList == null || infosList.size() == 0) {
                infosList = new ArrayList<>();
            } else {
                for (SmartSDKInfo smartSDKInfo : infosList) {
                    if (smartSDKInfo.getpName().equals(info.getpName())) {
                        // Only the first record with a matching package name is removed. Breaking
                        // right after the remove keeps the for-each iterator from advancing over
                        // the changed list, which would throw ConcurrentModificationException.
                        infosList.remove(smartSDKInfo);
                        break;
                    }
                }
            }
            // The new record always goes last, so an updated package moves to the end. For
            // example, writing A into [A,B] gives [B,A'].
            infosList.add(info);
            LogUtils.debug("info list size:{}", infosList.size());
            try {
                boolean isFileDeleteSuccess;
                boolean isFileCreateSuccess;
                LogUtils.debug("path:{}", path);
                File file = new File(path);
                // The delete and create results are only logged, and a false result does not stop
                // the write below.
                if (file.exists()) {
                    isFileDeleteSuccess = file.delete();
                    LogUtils.debug("file delete:{}", isFileDeleteSuccess);
                    isFileCreateSuccess = file.createNewFile();
                    LogUtils.debug("file create:{}", isFileCreateSuccess);
                } else {
                    isFileCreateSuccess = file.createNewFile();
                    LogUtils.debug("file create2:{}", isFileCreateSuccess);
                }

                // The output has the shape
                // {"SmartSDKInfo":[{"packageName":"p","sdkVersion":"v"}]}. The rfu keys appear
                // only when non-empty, so an empty rfu value reads back as null.
                try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                writer.beginObject();
                writer.name(SmartSDKInfo);
                writer.beginArray();
                for (int i = 0; i < infosList.size(); i++) {
                    writer.beginObject();
                    SmartSDKInfo iinfo = infosList.get(i);
                    writer.name(pName).value(iinfo.getpName());
                    writer.name(sVersion).value(iinfo.getsVersion());
                    if (!TextUtils.isEmpty(iinfo.getRfu1())) {
                        writer.name(rfu1).value(iinfo.getRfu1());
                    }
                    if (!TextUtils.isEmpty(iinfo.getRfu2())) {
                        writer.name(rfu2).value(iinfo.getRfu2());
                    }
                    writer.endObject();
                }
                writer.endArray();
                writer.endObject();
                writer.flush();
                }
            } catch (IOException | NullPointerException e) {
            }
        }

        /**
         * Returns null when the file is absent or an IOException occurs. Otherwise it returns the
         * parsed records, which may be an empty list.
         */
        List<SmartSDKInfo> getInfosList() {
            File file = new File(path);

            if (!file.exists()) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(file)) {
                int len;

                // The buffer is sized by available() and filled by a single read, and len is only
                // logged.
                byte[] buffer2 = new byte[fis.available()];

                len = fis.read(buffer2);
                LogUtils.debug("len=" + len);
                String strbuffer = new String(buffer2);

                StringReader stringReader = new StringReader(strbuffer);
                JsonReader reader = new JsonReader(stringReader);

                List<SmartSDKInfo> infos = new ArrayList<>();
                SmartSDKInfo info;
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();

                    // Top-level keys other than SmartSDKInfo are skipped with their values.
                    // Unknown fields inside a record are also skipped.
                    if (SmartSDKInfo.equals(key)) {
                        reader.beginArray();
                        try {
                            while (reader.hasNext()) {
                                reader.beginObject();
                                info = new SmartSDKInfo();
                                while (reader.hasNext()) {
                                    String name = reader.nextName();
                                    if (pName.equals(name)) {
                                        info.setpName(reader.nextString());
                                    } else if (sVersion.equals(name)) {
                                        info.setsVersion(reader.nextString());
                                    } else if (rfu1.equals(name)) {
                                        info.setRfu1(reader.nextString());
                                    } else if (rfu2.equals(name)) {
                                        info.setRfu2(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                // A record is added even when packageName or sdkVersion is
                                // missing, and the missing fields stay null.
                                infos.add(info);
                                reader.endObject();
                            }
                        } catch (IllegalStateException e) {
                            LogUtils.error("read error");
                            break;
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
                return infos;
            } catch (IOException e) {
                LogUtils.info("获取文件内容异常", e.toString());
                return null;
            }
        }
    }

    /**
     * Being static, it can be created without an outer instance, as getInfosList does. All four
     * fields may be null.
     */
    static class SmartSDKInfo {
        private String pName;
        private String sVersion;
        private String rfu1;
        private String rfu2;

        public String getpName() {
            return pName;
        }

        public void setpName(String pName) {
            this.pName = pName;
        }

        public String getsVersion() {
            return sVersion;
        }

        public void setsVersion(String sVersion) {
            this.sVersion = sVersion;
        }

        public String getRfu1() {
            return rfu1;
        }

        public void setRfu1(String rfu1) {
            this.rfu1 = rfu1;
        }

        public String getRfu2() {
            return rfu2;
        }

        public void setRfu2(String rfu2) {
            this.rfu2 = rfu2;
        }
    }
}
