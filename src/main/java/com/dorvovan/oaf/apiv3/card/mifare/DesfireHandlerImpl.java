/*
 * Adapts the native Ddi DESFire functions to the DesfireHandler interface. Each method hands its
 * arguments to one or more Ddi calls. Status codes are mapped through ddiResultSwap, and any
 * Exception, NoSuchMethodError or UnsatisfiedLinkError becomes -1, null or an empty result instead
 * of reaching the caller. Query methods pass small arrays as out-parameters and, only when the
 * native call returns 0, copy them into entity objects or trimmed byte arrays. The three
 * listener-based authenticate overloads run a two-round exchange: read the card's RndB, let the
 * listener build the reply, send it, then let the listener check the card's answer.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * desfire接口实现类
 */

public class DesfireHandlerImpl implements DesfireHandler {

    /**
     * 3des认证
     */
    private static final byte DESFIRE_AUTHENTICATE = (byte) 0x0A;

    /**
     * iso 认证
     */
    private static final byte DESFIRE_AUTHENTICATE_ISO = (byte) 0x1A;

    /**
     * aes 加密认证
     */
    private static final byte DESFIRE_AUTHENTICATE_AES = (byte) 0xAA;

    /**
     * 上下文.
     */
    private Context mContext;


    /**
     * {@link Ddi}中的结果值与设备通用的结果值映射.
     *
     * @param ddiResult ddi结果值
     * @return 通用结果值
     */
    private int ddiResultSwap(int ddiResult) {
        LogUtils.debug("ddiResultSwap ddiResult = {}", ddiResult);

        // Turns a Ddi status into the interface's common code: 0 stays 0, -2 becomes -3, -6
        // becomes -2, and every other value, positive or negative, collapses to -1. For example, a
        // Ddi return of -6 reaches the caller as -2, while -4 or 1 both reach the caller as -1.
        switch (ddiResult) {
            case 0:
                return 0;
            case -2:
                return -3;
            case -6:
                return -2;
            default:
                return -1;
        }
    }

    /**
     * Keeps the given context in mContext; no other method shown here reads it, so the native
     * calls do not depend on it.
     */
    public DesfireHandlerImpl(Context context) {
        mContext = context;
    }


    /**
     * Forwards the key number and key bytes to the native 3DES authenticate and maps its status.
     * The catch also covers NoSuchMethodError and UnsatisfiedLinkError, which the JVM throws when
     * the native library or symbol cannot be linked, so a device without the library yields -1
     * instead of crashing.
     */
    @Override
    public int authenticate(byte keyNo, byte[] key) {

        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_authenticate(keyNo, key));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same shape as authenticate, but calls the native ISO authenticate; the key bytes are passed
     * through unchanged.
     */
    @Override
    public int authenticateIso(byte keyNo, byte[] key) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_authenticate_iso(keyNo, key));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same shape as authenticate, but calls the native AES authenticate.
     */
    @Override
    public int authenticateAes(byte keyNo, byte[] key) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_authenticate_aes(keyNo, key));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends one settings byte to the native call and maps the resulting status.
     */
    @Override
    public int changeKeySettings(byte keySettings) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_change_key_settings(keySettings));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads both values through one-byte out-arrays. An entity is built only when the native call
     * returns exactly 0. Any other status, or a thrown error, falls through to null, so the caller
     * gets no status code here.
     */
    @Override
    public KeySettingsEntity getKeySettings() {
        try {
            byte[] keySettings = new byte[1];
            byte[] maxKeyNum = new byte[1];
            if (Ddi.ddi_rf_desfire_get_key_settings(keySettings, maxKeyNum) == 0) {
                KeySettingsEntity entity = new KeySettingsEntity();
                entity.keySettings = keySettings[0];
                entity.maxKeyNum = maxKeyNum[0];
                return entity;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Maps the enum to the native type byte: TDES_192 becomes 1, AES becomes 2, and any other
     * constant keeps the default 0. The key and version go through unchanged.
     */
    @Override
    public int changePiccMasterkey(KeyTypeEnum keyTypeEnum, byte[] key, byte version) {
        byte type = 0;

        // A null keyTypeEnum makes this switch throw before the try block, so that case is not
        // turned into -1.
        switch (keyTypeEnum) {
            case TDES_192:
                type = 1;
                break;
            case AES:
                type = 2;
                break;
            default:
                break;
        }
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_change_picc_masterkey(type, key, version));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Uses the same enum-to-byte mapping as changePiccMasterkey (TDES_192→1, AES→2, else 0), then
     * sends key number, old key, new key and version to the native call.
     */
    @Override
    public int changeAppKey(KeyTypeEnum keyTypeEnum, byte keyNo, byte[] oldKey, byte[] newKey, byte version) {
        byte type = 0;

        switch (keyTypeEnum) {
            case TDES_192:
                type = 1;
                break;
            case AES:
                type = 2;
                break;
            default:
                break;
        }


        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_change_app_key(type, keyNo, oldKey, newKey, version));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the version into a one-byte out-array and returns it on status 0. A failure or thrown
     * error returns (byte) -1, and the native status is not mapped.
     */
    @Override
    public byte getKeyVersion(byte keyNo) {
        try {
            byte[] keyVersion = new byte[1];
            if (Ddi.ddi_rf_desfire_get_key_version(keyNo, keyVersion) == 0) {
                return keyVersion[0];
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }


    /**
     * Uses the same key-type mapping as changeAppKey and then creates the application from the
     * entity's fields.
     */
    @Override
    public int createApplication(ApplicationEntity entity) {

        byte type = 0;

        switch (entity.getKeyType()) {
            case TDES_192:
                type = 1;
                break;
            case AES:
                type = 2;
                break;
            default:
                break;
        }


        try {

            // The native call takes a fixed 16-byte name buffer plus a separate length, so the
            // name is copied to the front and the rest stays zero. A name longer than 16 bytes
            // makes arraycopy throw, and a null name throws; both are caught and return -1.
            byte[] dfName = new byte[16];
            System.arraycopy(entity.getDfName(), 0, dfName, 0, entity.getDfName().length);

            // The booleans for FID support and ISO FID support are passed as 1 or 0, and the final
            // argument is always 0.
            return ddiResultSwap(Ddi.ddi_rf_desfire_create_application((entity.getAid()),
                    entity.getMasterKeySetting(), entity.getNumberOfKey(), type,
                    entity.isSupFid() ? (byte) 1 : (byte) 0, entity.isSupIsoFid() ? (byte) 1 : (byte) 0,
                    entity.getIsoFid(), (byte) entity.getDfName().length, dfName, (byte) 0));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Hands the AID array straight to the native delete and maps its status.
     */
    @Override
    public int deleteApplication(byte[] aid) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_delete_application(aid));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns an empty list, not null, when the native call fails or throws, so callers can
     * iterate without a null check.
     */
    @Override
    public List<byte[]> getAids() {

        List<byte[]> aids = new ArrayList<>();

        try {
            byte[] num = new byte[1];
            // The buffer holds 28 AIDs of 3 bytes each, 84 bytes in all, and the native call fills
            // num[0] with how many are valid.
            byte[] aidsData = new byte[3 * 28];

            if (Ddi.ddi_rf_desfire_get_application_ids(num, aidsData) == 0) {
                // Slices AID i from bytes i*3 up to but not including i*3+3. For example, with
                // num[0] = 2 the AIDs are bytes 0–2 and 3–5.
                for (int i = 0; i < num[0]; i++) {
                    aids.add(Arrays.copyOfRange(aidsData, i * 3, i * 3 + 3));
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return aids;
    }

    /**
     * Returns an empty list when the native call fails or throws.
     */
    @Override
    public List<DfNameEntity> getDfNames() {
        List<DfNameEntity> list = new ArrayList<>();
        try {

            byte[] num = new byte[1];
            // 672 bytes is 28 records of 24 bytes each. In each record, bytes 0–2 hold the AID,
            // 3–4 the ISO FID, byte 5 the name length, and 6–21 a 16-byte name area; bytes 22–23
            // are not read.
            byte[] names = new byte[672];

            if (Ddi.ddi_rf_desfire_get_dfnames(num, names) == 0) {
                for (int i = 0; i < num[0]; i++) {

                    DfNameEntity entity = new DfNameEntity();
                    // Record i occupies bytes i*24 to i*24+23. For example, record 1 is bytes
                    // 24–47.
                    byte[] dfName = Arrays.copyOfRange(names, i * 24, i * 24 + 24);
                    entity.aid = Arrays.copyOfRange(dfName, 0, 3);
                    entity.isoFid = Arrays.copyOfRange(dfName, 3, 5);
                    byte len = dfName[5];
                    // Cuts the 16-byte name area down to the stated length. For example, len 5
                    // keeps name bytes 6–10 of the record. Because len is a signed byte, a
                    // negative value would make copyOfRange throw, and the catch then returns the
                    // records collected so far.
                    entity.dfName = Arrays.copyOfRange(Arrays.copyOfRange(dfName, 6, 22), 0, len);
                    list.add(entity);
                }
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Forwards the AID to the native select and maps its status.
     */
    @Override
    public int selectApplication(byte[] aid) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_select_application(aid));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Calls the native format with no arguments and maps its status.
     */
    @Override
    public int formatPicc() {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_format_picc());
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Every hardware and software field is a one-byte out-array. The UID takes 7 bytes and the
     * batch number 5, and each has to be sized before the call so the native side can fill it.
     */
    @Override
    public VersionEntity getVersion() {
        try {
            byte[] hw_vendordId = new byte[1];
            byte[] hw_typeId = new byte[1];
            byte[] hw_subTypeId = new byte[1];
            byte[] hw_majorVer = new byte[1];
            byte[] hw_minorVer = new byte[1];
            byte[] hw_size = new byte[1];
            byte[] hw_protocolType = new byte[1];
            byte[] sw_vendordId = new byte[1];
            byte[] sw_typeId = new byte[1];
            byte[] sw_subTypeId = new byte[1];
            byte[] sw_majorVer = new byte[1];
            byte[] sw_minorVer = new byte[1];
            byte[] sw_size = new byte[1];
            byte[] sw_protocolType = new byte[1];
            byte[] uid = new byte[7];
            byte[] batchNum = new byte[5];
            byte[] weekProd = new byte[1];
            byte[] yearProd = new byte[1];

            if (Ddi.ddi_rf_desfire_get_version(hw_vendordId, hw_typeId, hw_subTypeId, hw_majorVer, hw_minorVer, hw_size, hw_protocolType,
                    sw_vendordId, sw_typeId, sw_subTypeId, sw_majorVer, sw_minorVer, sw_size, sw_protocolType, uid, batchNum, weekProd, yearProd) == 0) {


                // Built only on status 0. The uid and batchNum arrays are assigned to the entity
                // directly, so the entity holds the same arrays the native call filled.
                VersionEntity entity = new VersionEntity();
                entity.hwVendorId = hw_vendordId[0];
                entity.hwType = hw_typeId[0];
                entity.hwSubType = hw_subTypeId[0];
                entity.hwMajorVer = hw_majorVer[0];
                entity.hwMinorVer = hw_minorVer[0];
                entity.hwSize = hw_size[0];
                entity.hwProtocol = hw_protocolType[0];
                entity.swVendorId = sw_vendordId[0];
                entity.swType = sw_typeId[0];
                entity.swSubType = sw_subTypeId[0];
                entity.swMajorVer = sw_majorVer[0];
                entity.swMinorVer = sw_minorVer[0];
                entity.swSize = sw_size[0];
                entity.swProtocol = sw_protocolType[0];
                entity.uid = uid;
                entity.batchNo = batchNum;
                entity.weekOfProduction = weekProd[0];
                entity.yearOfProduction = yearProd[0];


                return entity;
            }

            // A non-zero native status returns null here, the same as a thrown error below, so the
            // two cases cannot be told apart.
            return null;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the free size from the int out-array on status 0. Otherwise it returns -1, and the
     * native status is not mapped.
     */
    @Override
    public int getFreeMemory() {
        try {
            int[] size = new int[1];
            if (Ddi.ddi_rf_desfire_free_memory(size) == 0) {
                return size[0];
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * The length is cast to a byte, so data of 128 bytes or more wraps around. For example, 200
     * bytes is sent as a length of -56. A null data array throws here and returns -1.
     */
    @Override
    public int setConfiguration(byte option, byte[] data) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_set_configuration(option, (byte) data.length, data));

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Reads into a fixed 7-byte buffer and returns that buffer on status 0, or null otherwise.
     */
    @Override
    public byte[] getCardUid() {
        try {
            byte[] uid = new byte[7];
            if (Ddi.ddi_rf_desfire_get_card_uid(uid) == 0) {
                return uid;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }


        return null;
    }


    /**
     * Reads up to 32 one-byte FIDs and wraps each one in its own one-element array. The result is
     * an empty list on failure.
     */
    @Override
    public List<byte[]> getFids() {
        List<byte[]> fids = new ArrayList<>();

        try {
            byte[] num = new byte[1];
            byte[] fidData = new byte[32];
            if (Ddi.ddi_rf_desfire_get_fid(num, fidData) == 0) {
                for (int i = 0; i < num[0]; i++) {
                    fids.add(new byte[]{fidData[i]});
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return fids;
    }

    /**
     * Calls the same native get_fid as getFids, but with a 64-byte buffer read as 2-byte pairs.
     * ISO FID i is bytes i*2 and i*2+1; for example, the second one is bytes 2–3.
     */
    @Override
    public List<byte[]> getIsoFids() {
        List<byte[]> fids = new ArrayList<>();

        try {
            byte[] num = new byte[1];
            byte[] fidData = new byte[32 * 2];

            if (Ddi.ddi_rf_desfire_get_fid(num, fidData) == 0) {
                for (int i = 0; i < num[0]; i++) {
                    fids.add(Arrays.copyOfRange(fidData, i * 2, i * 2 + 2));
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return fids;
    }

    /**
     * Every out-array is filled by one native call, and every entity field is copied whatever the
     * file type. Which fields are meaningful for a given type is left to the caller. A failure or
     * thrown error returns null.
     */
    @Override
    public FileSettingsEntity getFileSettings(byte fileNo) {

        try {

            byte[] fileType = new byte[1];
            byte[] CommSettings = new byte[1];
            byte[] ReadAccessRightKeyNum = new byte[1];
            byte[] WriteAccessRightKeyNum = new byte[1];
            byte[] ReadAndWriteAccessRightKeyNum = new byte[1];
            byte[] ChangeAccessRightKeyNum = new byte[1];
            int[] fileSize = new int[1];
            int[] LowerLimit = new int[1];
            int[] UpperLimit = new int[1];
            int[] LimitedCreditValue = new int[1];
            byte[] LimitedCreditEnabled = new byte[1];
            int[] RecordSize = new int[1];
            int[] MaxNumRecords = new int[1];
            int[] CurNumRecords = new int[1];

            if (Ddi.ddi_rf_desfire_get_filesetting(fileNo, fileType, CommSettings, ReadAccessRightKeyNum, WriteAccessRightKeyNum,
                    ReadAndWriteAccessRightKeyNum, ChangeAccessRightKeyNum, fileSize, LowerLimit, UpperLimit,
                    LimitedCreditValue, LimitedCreditEnabled, RecordSize, MaxNumRecords, CurNumRecords) == 0) {


                FileSettingsEntity entity = new FileSettingsEntity();
                entity.fileType = fileType[0];
                entity.commSettings = CommSettings[0];
                entity.readAccessRightKeyNum = ReadAccessRightKeyNum[0];
                entity.writeAccessRightKeyNum = WriteAccessRightKeyNum[0];
                entity.readAndWriteAccessRightKeyNum = ReadAndWriteAccessRightKeyNum[0];
                entity.changeAccessRightKeyNum = ChangeAccessRightKeyNum[0];

                entity.fileSize = fileSize[0];
                entity.lowerLimit = LowerLimit[0];
                entity.upperLimit = UpperLimit[0];
                entity.limitedCreditValue = LimitedCreditValue[0];
                // Only a byte equal to 1 counts as enabled; 0 and any other value give false.
                entity.limitedCreditEnabled = LimitedCreditEnabled[0] == 1;

                entity.recordSize = RecordSize[0];
                entity.maxNumberOfRecords = MaxNumRecords[0];
                entity.currentNumberOfRecords = CurNumRecords[0];

                return entity;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Forwards the file number, communication mode and the four access-right key numbers in that
     * order, then maps the status.
     */
    @Override
    public int changeFileSettings(byte fileNo, byte commMode, byte readRright, byte writeRight,
                                  byte readWriteRight, byte changeRight) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_change_filesettings(fileNo, commMode, readRright, writeRight, readWriteRight, changeRight));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Converts the ISO FID flag to 1 or 0 and passes the entity's communication settings, four
     * access-right key numbers and file size. A null entity throws inside the try and returns -1.
     */
    @Override
    public int createStdDataFile(byte fileNo, DataFileEntity entity) {

        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_create_std_datafile(fileNo, entity.isIsoFidEnable() ? (byte) 1 : (byte) 0,
                    entity.getIsoFid(), entity.getCommSettings(), entity.getReadAccessRightKeyNum(), entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(), entity.getChangeAccessRightKeyNum(), entity.getFileSize()));

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes the same parameters as createStdDataFile and differs only in the native function it
     * calls.
     */
    @Override
    public int createBackupDatafile(byte fileNo, DataFileEntity entity) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_create_backup_datafile(fileNo, entity.isIsoFidEnable() ? (byte) 1 : (byte) 0,
                    entity.getIsoFid(), entity.getCommSettings(), entity.getReadAccessRightKeyNum(), entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(), entity.getChangeAccessRightKeyNum(), entity.getFileSize()));

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Value files take no ISO FID arguments. The lower limit, upper limit and initial value are
     * passed, and the limited-credit flag goes as 1 or 0.
     */
    @Override
    public int createValueFile(byte fileNo, ValueFileEntity entity) {

        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_create_valuefile(fileNo, entity.getCommSettings(),
                    entity.getReadAccessRightKeyNum(), entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(), entity.getChangeAccessRightKeyNum(),
                    entity.getLowerLimit(), entity.getUpperLimit(), entity.getInitValue(), entity.isLimitedCreditEnabled() ? (byte) 1 : (byte) 0));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The ISO FID flag is sent as a byte, while the random-write flag at the end is sent as an int
     * 1 or 0. Both follow the entity's record size and maximum record count.
     */
    @Override
    public int createLinearRecordFile(byte fileNo, RecordFileEntity entity) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_create_linear_recordfile(fileNo, entity.isIsoFidEnable() ? (byte) 1 : (byte) 0,
                    entity.getIsoFid(), entity.getCommSettings(), entity.getReadAccessRightKeyNum(), entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(), entity.getChangeAccessRightKeyNum(),
                    entity.getRecordSize(), entity.getMaxNumberOfRecords(), entity.getSpecifiesRandomWriteAccessOption(), entity.isAllowedRandomWriteAccess() ? 1 : 0));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes the same argument list as createLinearRecordFile and calls the native cyclic-file
     * function instead.
     */
    @Override
    public int createCyclicRecordFile(byte fileNo, RecordFileEntity entity) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_create_cyclic_recordfile(fileNo, entity.isIsoFidEnable() ? (byte) 1 : (byte) 0,
                    entity.getIsoFid(), entity.getCommSettings(), entity.getReadAccessRightKeyNum(), entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(), entity.getChangeAccessRightKeyNum(),
                    entity.getRecordSize(), entity.getMaxNumberOfRecords(), entity.getSpecifiesRandomWriteAccessOption(), entity.isAllowedRandomWriteAccess() ? 1 : 0));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Forwards the file number to the native delete and maps its status.
     */
    @Override
    public int deleteFile(byte fileNo) {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_delete_file(fileNo));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns an empty array, never null, on failure. A negative len throws
     * NegativeArraySizeException, which is also caught and gives an empty array.
     */
    @Override
    public byte[] readData(byte fileNo, byte commSet, int offset, int len) {

        try {
            int[] size = new int[1];
            // The buffer is sized to the requested length, and the native call reports in size[0]
            // how many bytes it actually wrote.
            byte[] data = new byte[len];
            if (Ddi.ddi_rf_desfire_read_data(fileNo, commSet, offset, len, size, data) == 0) {
                // Trims to the reported size. For example, asking for 32 bytes when the card
                // returns 10 gives a 10-byte array.
                data = Arrays.copyOfRange(data, 0, size[0]);
                return data;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return new byte[0];
    }

    /**
     * The length sent to the native call is always buf.length, so the whole array is written
     * starting at offset.
     */
    @Override
    public int writeData(byte fileNo, byte commSet, int offset, byte[] buf) {
        try {

            return ddiResultSwap(Ddi.ddi_rf_desfire_write_data(fileNo, commSet, offset, buf.length, buf));

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the value from the int out-array on status 0, otherwise -1. A stored value of -1
     * therefore looks the same as a failure to the caller.
     */
    @Override
    public int getValue(byte fileNo, byte CommSet) {
        try {
            int[] value = new int[1];

            if (Ddi.ddi_rf_desfire_get_value(fileNo, CommSet, value) == 0) {
                return value[0];
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Forwards the amount unchanged and maps the status.
     */
    @Override
    public int credit(byte fileNo, byte CommSet, int num) {
        try {

            return ddiResultSwap(Ddi.ddi_rf_desfire_credit(fileNo, CommSet, num));

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Forwards the amount unchanged and maps the status.
     */
    @Override
    public int debit(byte fileNo, byte CommSet, int num) {
        try {

            return ddiResultSwap(Ddi.ddi_rf_desfire_debit(fileNo, CommSet, num));

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Forwards the amount unchanged and maps the status.
     */
    @Override
    public int limitedCredit(byte fileNo, byte CommSet, int num) {
        try {

            return ddiResultSwap(Ddi.ddi_rf_desfire_limited_credit(fileNo, CommSet, num));

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Unlike writeData, the length is taken from len rather than from buf.length, so the caller
     * must keep the two consistent.
     */
    @Override
    public int writeRecord(byte fileNo, byte CommSet, int offset, int len, byte[] buf) {
        try {

            return ddiResultSwap(Ddi.ddi_rf_desfire_write_record(fileNo, CommSet, offset, len, buf));

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns an empty array on failure or on a thrown error, including the
     * NegativeArraySizeException raised when size*RecNum is negative.
     */
    @Override
    public byte[] readRecords(byte fileNo, byte CommSet, int size, int offset, int RecNum) {

        try {
            int[] outSize = new int[1];
            // A RecNum of 0 gets a fixed 4096-byte buffer; otherwise the buffer is size*RecNum
            // bytes. For example, 16-byte records with RecNum 3 give a 48-byte buffer.
            byte[] data = new byte[RecNum == 0 ? 4096 : size * RecNum];
            if (Ddi.ddi_rf_desfire_read_records(fileNo, CommSet, size, offset, RecNum, outSize, data) == 0) {
                // Trims the result to outSize[0], the number of bytes the native call reports.
                return Arrays.copyOfRange(data, 0, outSize[0]);
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return new byte[0];
    }

    /**
     * Forwards the file number to the native clear and maps its status.
     */
    @Override
    public int clearRecordFile(byte fileNo) {
        try {

            return ddiResultSwap(Ddi.ddi_rf_desfire_clear_recordfile(fileNo));

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Calls the native commit and maps its status.
     */
    @Override
    public int commitTransaction() {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_commit_transaction());

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Calls the native abort and maps its status.
     */
    @Override
    public int abortTransaction() {
        try {
            return ddiResultSwap(Ddi.ddi_rf_desfire_abort_transaction());

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Runs 3DES authentication in two rounds through the listener, which supplies the
     * cryptography. Only index 0 of the length arrays is used, and RndB and the card's reply are
     * read into 128-byte buffers.
     */
    @Override
    public int authenticate(byte keyNo, DesfireAuthenticationListener listener) {
        int[] pRndBLen = new int[10];
        byte[] pRndB = new byte[128];
        int[] pRndABLen = new int[10];
        byte[] pRndAB = new byte[128];

        // The null check comes before any native call, so no exchange is started without a
        // listener to finish it.
        if (listener == null) {
            return -1;
        }

        try {
            // First round: the native call fills pRndB and its length. Any non-zero status stops
            // the exchange and is returned after mapping.
            int result = Ddi.ddi_rf_desfire_authenticate_rndB(DESFIRE_AUTHENTICATE, keyNo, pRndB, pRndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_rndB result = {}", result);
            if (result != 0) {
                return ddiResultSwap(result);
            }

            // Only pRndBLen[0] bytes of the 128-byte buffer are meaningful; the listener receives
            // both the buffer and the length.
            byte[] rndAB = listener.authenticateRndB(pRndB, pRndBLen[0]);

            // A null reply aborts with -1 before the second native call is made.
            if (rndAB == null) {
                return -1;
            }

            // Second round: the listener's bytes go to the card with their full length, and the
            // card's response is read into pRndAB and pRndABLen.
            result = Ddi.ddi_rf_desfire_authenticate_rndAB(DESFIRE_AUTHENTICATE, keyNo, rndAB, rndAB.length, pRndAB, pRndABLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_rndAB result = {}", result);
            if (result != 0) {
                return ddiResultSwap(result);
            }

            // The listener's check result also goes through ddiResultSwap, so it must use the Ddi
            // convention. For example, 0 stays 0, while a listener returning -6 reaches the caller
            // as -2.
            result = listener.authenticateRndAB(pRndAB, pRndABLen[0]);
            LogUtils.debug("authenticateRndAB result = {}", result);

            return ddiResultSwap(result);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Follows the same two-round exchange as authenticate, but sends the ISO mode byte to both
     * native calls.
     */
    @Override
    public int authenticateIso(byte keyNo, DesfireAuthenticationListener listener) {

        int[] pRndBLen = new int[10];
        byte[] pRndB = new byte[128];

        int[] rndABInLen = new int[10];
        int[] pRndABLen = new int[10];
        byte[] pRndAB = new byte[128];


        if (listener == null) {
            return -1;
        }

        try {
            int result = Ddi.ddi_rf_desfire_authenticate_rndB(DESFIRE_AUTHENTICATE_ISO, keyNo, pRndB, pRndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_iso_rndB result = {}", result);
            if (result != 0) {
                return ddiResultSwap(result);
            }

            byte[] rndAB = listener.authenticateRndB(pRndB, pRndBLen[0]);


            LogUtils.debug("authenticateRndB result = {}", result);
            LogUtils.debug("authenticateRndB rndABLen = {}", rndABInLen);

            if (rndAB == null) {
                return -1;
            }

            // The reply length is kept in rndABInLen[0] and then passed to the second round.
            rndABInLen[0] = rndAB.length;
            result = Ddi.ddi_rf_desfire_authenticate_rndAB(DESFIRE_AUTHENTICATE_ISO, keyNo, rndAB, rndABInLen[0], pRndAB, pRndABLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_iso_rndAB result = {}", result);
            if (result != 0) {
                return ddiResultSwap(result);
            }

            // As in authenticate, the listener's verdict is mapped through ddiResultSwap, so only
            // 0 maps to success.
            result = listener.authenticateRndAB(pRndAB, pRndABLen[0]);
            LogUtils.debug("authenticateRndAB result = {}", result);

            return ddiResultSwap(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Follows the same two-round exchange as authenticate, but sends the AES mode byte to both
     * native calls.
     */
    @Override
    public int authenticateAes(byte keyNo, DesfireAuthenticationListener listener) {
        int[] pRndBLen = new int[10];
        byte[] pRndB = new byte[128];
        int[] pRndABLen = new int[10];
        byte[] pRndAB = new byte[128];

        if (listener == null) {
            return -1;
        }

        try {
            int result = Ddi.ddi_rf_desfire_authenticate_rndB(DESFIRE_AUTHENTICATE_AES, keyNo, pRndB, pRndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_aes_rndB result = {}", result);
            if (result != 0) {
                return ddiResultSwap(result);
            }

            byte[] rndAB = listener.authenticateRndB(pRndB, pRndBLen[0]);

            LogUtils.debug("authenticateRndB result = {}", result);

            // A null reply from the listener ends the exchange with -1, and no second native call
            // is made.
            if (rndAB == null) {
                return -1;
            }

            result = Ddi.ddi_rf_desfire_authenticate_rndAB(DESFIRE_AUTHENTICATE_AES, keyNo, rndAB, rndAB.length, pRndAB, pRndABLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_aes_rndAB result = {}", result);
            if (result != 0) {
                return ddiResultSwap(result);
            }

            // The listener's check result is the final outcome after mapping, so 0 means the
            // exchange succeeded.
            result = listener.authenticateRndAB(pRndAB, pRndABLen[0]);
            LogUtils.debug("authenticateRndAB result = {}", result);

            return ddiResultSwap(result);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
