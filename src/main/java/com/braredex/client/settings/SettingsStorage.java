/*
 * Stores this device's settings and login state in one private SharedPreferences file, and
 * converts them to and from typed values. Most members are getter and setter pairs over a single
 * key. The getters supply a default when the key is absent. The setters write asynchronously with
 * apply, except storeInputValue, which commits. Some keys get "/" plus a user, company, POS number
 * or variation id added, so that values stay separate for each of them. The stored company is
 * deserialized from JSON once and cached in memory. setCompany updates both copies and clears the
 * shared number-format cache, so currency formatting follows the new company's country.
 */
package com.braredex.client.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.braredex.Util;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.connector.info.PremiumType;
import com.braredex.client.connector.info.Role;
import com.braredex.client.connector.info.SubscriptionType;
import com.braredex.client.connector.info.category.CategoryId;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.NumberFormatCache;
import com.braredex.client.country.impl.cz.CzechiaCountry;
import com.braredex.client.inventory.InventoryData;
import com.braredex.client.order.OrderBillUpdateType;
import com.braredex.client.order.OrderCreationType;
import com.braredex.client.order.OrderDisplayType;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.company.Country;
import com.braredex.client.settings.paymentType.PaymentTypeConfiguration;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.settings.user.UserId;
import com.braredex.client.websocket.DeviceMode;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;

public class SettingsStorage {

    /**
     * Each constant is a preference key. The string value, not the constant name, is what sits on
     * disk, so changing a value makes settings saved under it unreachable and they fall back to
     * defaults. LAST_LOGIN_USER, SHIFT_NUMBER, STORED_PRICE, FAVORITE_CATEGORIES and
     * INVENTORY_CHECK are used as prefixes joined with "/" to an id.
     */
    private static final String LAST_CATEGORY = "lastCategory";
    private static final String DEVICE_MODE = "deviceMode";
    private static final String DETACHED_API_KEY = "detachedApiKey";
    private static final String CD_SOURCE_DEVICE_ID = "cdSourceDeviceId";
    private static final String BARCODE_SOURCE_DEVICE_ID = "barcodeSourceDeviceId";
    private static final String STORED_PRICE = "storedPrice";
    private static final String DEVICE_ID = "deviceId";
    private static final String COMPANY_ID = "companyId";
    private static final String KEEP_LAST_CATEGORY = "keepLastCategory";
    private static final String CD_WELCOME_TEXT = "cdWelcomeText";
    private static final String CD_SHOW_RECEIPT_QR = "cdShowReceiptQr";
    private static final String ORDER_PRINT_ORDERS_CUSTOMER_WHEN_CREATE = "orderPrintForCustomerWhenCreate";
    private static final String ORDER_PRINT_ORDERS_CUSTOMER_PICKUP_CODE_WHEN_CREATE = "orderPrintForCustomerPickupCodeWhenCreate";
    private static final String ORDER_PRINT_ORDERS_CUSTOMER_PICKUP_ORDER_CODE_WHEN_CREATE = "orderPrintForCustomerPickupOrderCodeWhenCreate";
    private static final String ORDER_LAST_PRINT_REQUEST = "orderLastPrintRequest";
    private static final String SHIFT_NUMBER = "shiftNumber";
    private static final String ORDER_ORDER_TYPE = "orderOrderType";
    private static final String ORDER_AUTO_PRINT = "orderAutoPrint";
    private static final String ORDER_SOUND = "orderSound";
    private static final String ORDER_SHOW_ACTIVE = "orderShowActive";
    private static final String ORDER_SHOW_FINISHED = "orderShowFinished";
    private static final String ORDER_LAST_TIMESTAMP = "orderLastTimestamp";
    private static final String ORDER_FILTER_COLOR = "orderFilterColor";
    private static final String ORDER_PRINT_ORDERS_WHEN_CREATE = "orderPrintWhenCreate";
    private static final String COMPANY = "company";
    private static final String NUMBERING_MODE = "numberingMode";
    private static final String ORDERING_MODE = "orderingMode";
    private static final String PAYMENT_MODE = "paymentMode";
    private static final String USE_COMPANY_LANGUAGE = "useCompanyLanguage";
    private static final String SELECTOR_COLUMNS = "selectorColumns";
    private static final String SELECTOR_FONT_SIZE = "selectorFontSize";
    private static final String LAST_LOCALE = "lastLocale";
    private static final String API_KEY = "apiKey";
    private static final String EXPAND_RECEIPT_TABLE = "expandReceiptTable";
    private static final String LAST_USER_NAME = "lastUserName";
    private static final String LAST_EMAIL = "lastEmail";
    private static final String DELTA_TIME = "deltaTime";
    private static final String ORDER_HIDE_DELETE_BUTTON = "oderHideDeleteButton";
    private static final String LAST_VERSION_CODE = "lastVersionCode";
    private static final String SUNMI_PAYMENT_INSTALLED = "sunmiPaymentInstalled";
    private static final String SUNMI_EXTERNAL_SERVER = "sunmiExternalServer";
    private static final String SUNMI_LOCAL_SERVER = "sunmiLocalServer";
    private static final String RECOMMENDED_VERSION = "recommendedVersion";
    private static final String ORDER_CREATION_TYPE = "orderCreationType";
    private static final String KIOSK_URL = "kioskUrl";
    private static final String SHOW_KIOSK_ON_THIS_DEVICE = "showKioskOnThisDevice";
    private static final String USER_ID = "userId";
    private static final String PAYMENT_TYPE_CONF = "paymentTypeConf";
    private static final String HIDE_OLD_ORDERS = "hideOldOrders";
    private static final String HIDE_OLD_ORDERS_MINUTES = "hideOldOrdersMinutes";
    private static final String SHOW_NEW_RECEIPT_BUTTON = "showNewReceiptButton";
    private static final String SHOW_ITEM_DISPLAY_MODE = "itemDisplayMode";
    private static final String RECEIPT_CODE = "receiptCode";
    private static final String ORDER_DISPLAY_TYPE = "orderDisplayType";
    private static final String ORDER_BILL_UPDATE_TYPE = "orderBillUpdateType";
    private static final String SKIP_CASH_RETURN = "skipCashReturn";
    private static final String BARCODE_SCANNER_TYPE = "barcodeScannerType";
    private static final String BARCODE_WEIGHT_DETECTION = "weightDetection";
    private static final String SHOW_REMOTE_SCANNER = "showRemoteScanner";
    private static final String SHOW_PRINT_BUTTON = "showPrintButton";
    private static final String SHOW_SHARE_BUTTON = "showShareButton";
    private static final String NEW_RECEIPT_AFTER_PAYMENT = "newReceiptAfterPayment";
    private static final String SHOW_ADDITIONAL_PAYMENTS_BUTTON = "showAdditionalPaymentsButton";
    private static final String RENAME_BILL_WHEN_CREATED = "RENAME_BILL_WHEN_CREATED";
    private static final String QUICK_TAB_MODE = "quickTabMode";
    private static final String BARCODE_WEIGHT_CUSTOM = "barcodeWeightCustom";
    private static final String BARCODE_WEIGHT_CUSTOM_CODE_POSITION = "barcodeWeightCustomCodePosition";
    private static final String BARCODE_WEIGHT_CUSTOM_WEIGHT_POSITION = "barcodeWeightCustomWeightPosition";
    private static final String SKIP_PREPARE_SCREEN = "skipPrepareScreen";
    private static final String SHOW_COLOR_FILTER = "showColorFilter";
    private static final String KEEP_SCREEN_ON = "keepScreenOn";
    private static final String ORDER_SEPARATE_ORDERS = "orderSeparateOrders";
    private static final String INVENTORY_CHECK = "inventoryCheck";
    private static final String INPUT_TYPES = "inputTypes";
    private static final String FAVORITE_CATEGORIES = "favoriteCategories";
    private static final String FIXED_DECIMAL_POINT = "fixedDecimalPoint";
    private static final String LAST_LOGIN_USER = "lastLogin";
    private static final String ENABLE_RECEIPT_TEMPLATE = "enableReceiptTemplate";
    private static final String SHOW_BILL_PAY_BILL = "SHOW_BILL_PAY_BILL";
    private static final String SHOW_BILL_SPLIT_BILL = "SHOW_BILL_SPLIT_BILL";
    private static final String SHOW_ADD_TO_BILL = "SHOW_ADD_TO_BILL";
    private static final String SHOW_CREATE_RECEIPT = "SHOW_CREATE_RECEIPT";

    private static SettingsStorage instance;

    /**
     * Stored with name() and read back with valueOf, so renaming or removing a constant makes a
     * saved choice throw IllegalArgumentException on read. Adding constants does no harm to saved
     * values.
     */
    public static enum BarcodeType {
        camera,
        external,
        externalDirect,
        serialPort, wsRemote
    }

    /**
     * Persisted by name in the same way as BarcodeType, under the weight-detection key.
     */
    public static enum BarcodeWeightType {
        none,
        weight,
        weight1000,
        weight100,
        weight10
    }

    /**
     * Used to open the preferences file, for the locale- and clock-aware formatting in the format
     * methods, and for the install-time lookup in getPaymentMode.
     */
    private Context context;
    /**
     * The single preferences file behind every setting. SharedPreferences keeps an in-memory copy
     * that apply updates at once, so a read right after a write sees the new value even before it
     * reaches disk.
     */
    private SharedPreferences sp;

    /**
     * Cache of the deserialized stored company. It stays null while no company is stored, because
     * getCompany does not cache the placeholder it builds. setCompany keeps it in step with the
     * stored JSON.
     */
    private Company company = null;


    /**
     * The device id is created only when its key is missing, so one id lasts as long as the app's
     * data and every later instance reads the same value. apply is enough here because the
     * in-memory copy is updated immediately for getDeviceId.
     */
    public SettingsStorage(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("MainPreferences", Context.MODE_PRIVATE);

        if (!sp.contains(DEVICE_ID)) {
            // The id is a random UUID stored as its text form, which getDeviceId turns back into a
            // DeviceId with fromString.
            DeviceId deviceId = DeviceId.fromUUID(UUID.randomUUID());
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(DEVICE_ID, deviceId.getId().toString());
            edit.apply();
        }
    }

    public DeviceId getDeviceId() {
        // Nothing in this class removes DEVICE_ID, and the constructor writes it when absent, so
        // an instance built here always has a stored value to parse.
        return DeviceId.fromString(sp.getString(DEVICE_ID, null));
    }

    /**
     * All four values go through one editor, so they are applied together. A null id or string is
     * stored as null, which SharedPreferences treats as removing the key. The getters then see the
     * key as absent.
     */
    public void setAuthorization(String apiKey, CompanyId companyId, UserId userId, String receiptCode) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(API_KEY, apiKey);
        edit.putString(COMPANY_ID, companyId != null ? companyId.getId().toString() : null);
        edit.putString(USER_ID, userId != null ? userId.getId().toString() : null);
        edit.putString(RECEIPT_CODE, receiptCode);
        edit.apply();

        // Runs after apply, and getDeviceId reads the in-memory copy. The logging helper therefore
        // receives the user and company ids just passed in, together with this device's id.
        Util.prepareFirebaseLogData(userId, companyId, getDeviceId());
    }

    public String getApiKey() {
        return sp.getString(API_KEY, null);
    }

    public String getReceiptCode() {
        return sp.getString(RECEIPT_CODE, null);
    }

    public UserId getUserId() {
        return UserId.fromString(sp.getString(USER_ID, null));
    }

    public CompanyId getCompanyId() {
        return CompanyId.fromString(sp.getString(COMPANY_ID, null));
    }

    /**
     * Logs out by passing nulls to setAuthorization, which removes the API key, company id, user
     * id and receipt code. The stored company survives unless deleteCompany is true. In that case
     * setCompany(null) also drops the cache and clears the number-format cache.
     */
    public void cleanAuth(boolean deleteCompany) {
        setAuthorization(null, null, null, null);
        if (deleteCompany) {
            setCompany(null);
        }
    }


    /**
     * Returns the cached company first, then the stored JSON, which it caches. With nothing stored
     * it builds a fresh placeholder on every call and does not cache it, so a later setCompany is
     * not masked by a stale placeholder. Malformed stored JSON surfaces as a RuntimeException
     * rather than falling back to the placeholder.
     */
    public Company getCompany() {
        if (company != null) {
            return company;
        }
        String data = sp.getString(COMPANY, null);
        if (data == null) {
            // The placeholder's country comes from LAST_LOCALE, or from the country of Locale.US
            // when no company was ever saved. Its currency follows that country's locale.
            // LAST_LOCALE is not cleared by setCompany(null), so the placeholder keeps the last
            // company's country.
            Country locale = Country.fromApiString(sp.getString(LAST_LOCALE, Country.fromLocale(Locale.US).toApiString()));
            return new Company(null, null, null, locale, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null, null, false, false, Currency.getInstance(locale.getLocale()),
                    "IBM437", "", "", Role.none, Collections.emptyList(), PremiumType.none,
                    SubscriptionType.premium, null, false, null, null, null, false, new ArrayList<>(), null, null,
                    null, 0L, new ArrayList<>(), FiscalMode.none, null, new ArrayList<>(), null, null);
        }
        try {
            // Only successfully parsed companies reach the cache. A parse failure leaves it null,
            // so the next call tries the stored text again.
            this.company = Company.deserialize(new JSONObject(data));
            return company;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A non-null company is serialized first. If that throws, nothing is written and the cache is
     * left as it was. On success the JSON and the company's country are stored together, then the
     * cache is replaced.
     */
    public void setCompany(Company company) {
        if (company != null) {
            try {
                String data = company.serialize().toString();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(COMPANY, data);
                // LAST_LOCALE is written with the company so that getCompany's placeholder can
                // keep this country after the company is removed.
                editor.putString(LAST_LOCALE, company.getCountry().toApiString());
                editor.apply();
                this.company = company;
            } catch (JSONException e) {
                throw new RuntimeException();
            }
        } else {
            SharedPreferences.Editor editor = sp.edit();
            // Per the SharedPreferences contract, putString with null removes the key, so
            // getCompany falls back to the placeholder from then on.
            editor.putString(COMPANY, null);
            editor.apply();
            this.company = null;
        }

        // Runs on both paths, so formats served by NumberFormatCache are rebuilt for whichever
        // country now applies.
        NumberFormatCache.getInstance().clear();
    }

    /**
     * Returns the cached currency format, in the locale of the company country. When no company is
     * stored, that is the placeholder's country.
     */
    public NumberFormat getCurrencyFormat() {
        return NumberFormatCache.getInstance().getCurrencyNumberFormat();
    }

    /**
     * Builds a new NumberFormat on each call from the company country's locale. It is not shared
     * with NumberFormatCache, so callers may change it without affecting each other. When no
     * company is stored, the placeholder's country applies.
     */
    public NumberFormat getSimpleDecimalFormat() {
        return NumberFormat.getNumberInstance(getCompany().getCountry().getLocale());
    }

    /**
     * Converts through java.sql.Timestamp, which reads the LocalDateTime in the JVM default time
     * zone. DateUtils then prints numeric date, year and time using the device locale and its 12-
     * or 24-hour setting.
     */
    public String format(LocalDateTime localDateTime) {
        Date date = DateTimeUtils.toSqlTimestamp(localDateTime);
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Same path as the date-time variant, without the time. The date is taken at midnight in the
     * default zone before formatting.
     */
    public String format(LocalDate localDate) {
        Date date = DateTimeUtils.toSqlDate(localDate);
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * Today's date is attached first, so the epoch value and any daylight-saving offset are
     * today's. Only the time of day is printed.
     */
    public String format(LocalTime time) {
        LocalDateTime localDateTime = time.atDate(LocalDate.now());
        Date date = DateTimeUtils.toSqlTimestamp(localDateTime);
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Reads a comma-separated list of db values; for example "x,y" yields two InputTypes from
     * InputType.fromDbValue, in stored order. A stored list comes back as a modifiable ArrayList.
     */
    public List<InputType> getInputTypes() {
        if (sp.contains(INPUT_TYPES)) {
            String value = sp.getString(INPUT_TYPES, null);
            String[] split = value.split(",");
            List<InputType> res = new ArrayList<>();
            for (String root : split) {
                res.add(InputType.fromDbValue(root));
            }
            return res;
        } else {
            // With nothing saved, returns items then calculator in a fixed-size list from
            // Arrays.asList. Callers must not add to or remove from this default.
            return Arrays.asList(InputType.items, InputType.calculator);
        }
    }

    /**
     * Joins toDbValue strings with commas and no trailing separator, so a list of two gives "x,y".
     * Db values must not contain commas, or getInputTypes would split them apart.
     */
    public void storeInputValue(List<InputType> inputTypes) {
        String value = "";
        for(int i = 0; i < inputTypes.size(); i++) {
            if(i != 0){
                value += ",";
            }
            value += inputTypes.get(i).toDbValue();
        }
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(INPUT_TYPES, value);
        // commit, unlike the other setters, writes to disk on the calling thread before returning.
        edit.commit();
    }

    /**
     * 0 until setRecommendedVersionAndDeltaTime has stored a version.
     */
    public int getRecommendedVersion() {
        return sp.getInt(RECOMMENDED_VERSION, 0);
    }

    public int getLastVersionCode() {
        // -1 marks that no version code has been recorded yet. Android version codes are positive,
        // so -1 cannot be confused with a real one.
        return sp.getInt(LAST_VERSION_CODE, -1);
    }

    public void setLastVersionCode(int versionCode) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(LAST_VERSION_CODE, versionCode);
        edit.apply();
    }

    /**
     * Both values go through one editor, so a reader never sees a new version with an old delta or
     * the reverse.
     */
    public void setRecommendedVersionAndDeltaTime(int version, long deltaTime) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(RECOMMENDED_VERSION, version);
        edit.putLong(DELTA_TIME, deltaTime);
        edit.apply();
    }

    public long getDeltaTime() {
        // 0 until setRecommendedVersionAndDeltaTime stores a value.
        return sp.getLong(DELTA_TIME, 0L);
    }

    public boolean isOrderHideDeleteButton() {
        return sp.getBoolean(ORDER_HIDE_DELETE_BUTTON, false);
    }

    public void setOrderHideDeleteButton(boolean hideDeleteButton) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_HIDE_DELETE_BUTTON, hideDeleteButton);
        edit.apply();
    }

    /**
     * Without a saved configuration, a standard one is built on each call from the
     * additional-payments flag and the current country. That default is not persisted, so it
     * changes with either input until a configuration is saved.
     */
    public PaymentTypeConfiguration getPaymentTypeConfiguration() {
        String paymentTypeConfString = sp.getString(PAYMENT_TYPE_CONF, null);
        if (paymentTypeConfString == null) {
            CountryService service = CountryService.getInstance();
            // Only the check for CzechiaCountry from CountryService feeds the default; any other
            // country counts as false.
            boolean czech = service.findCountry() instanceof CzechiaCountry;
            return PaymentTypeConfiguration.createStandard(isShowAdditionalPaymentsButton(), czech);
        }
        return PaymentTypeConfiguration.deserialize(paymentTypeConfString);
    }

    public void setPaymentTypeConfiguration(PaymentTypeConfiguration configuration) {
        SharedPreferences.Editor edit = sp.edit();
        // The configuration is shrunk before serializing and must be non-null.
        // getPaymentTypeConfiguration reads it back with deserialize.
        edit.putString(PAYMENT_TYPE_CONF, configuration.shrink().serialize());
        edit.apply();
    }

    public boolean isExpandReceiptTable() {
        return sp.getBoolean(EXPAND_RECEIPT_TABLE, false);
    }

    public void setExpandReceiptTable(boolean enabled) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(EXPAND_RECEIPT_TABLE, enabled);
        edit.apply();
    }

    public boolean getBarcodeWeightCustom() {
        return sp.getBoolean(BARCODE_WEIGHT_CUSTOM, false);
    }

    /**
     * Positions are kept as text ranges, defaulting to "3-7" here and "8-12" for the weight. This
     * class does not parse them, so the setters accept any string.
     */
    public String getCustomCodePosition() {
        return sp.getString(BARCODE_WEIGHT_CUSTOM_CODE_POSITION, "3-7");
    }

    public String getCustomWeightPosition() {
        return sp.getString(BARCODE_WEIGHT_CUSTOM_WEIGHT_POSITION, "8-12");
    }

    public void setBarcodeWeightCustom(boolean bool) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(BARCODE_WEIGHT_CUSTOM, bool);
        edit.apply();
    }

    public void setCustomCodePosition(String value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(BARCODE_WEIGHT_CUSTOM_CODE_POSITION, value);
        edit.apply();
    }

    public void setCustomWeightPosition(String value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(BARCODE_WEIGHT_CUSTOM_WEIGHT_POSITION, value);
        edit.apply();
    }

    public void setLastCategory(String value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(LAST_CATEGORY, value);
        edit.apply();
    }

    /**
     * null until setLastCategory stores one.
     */
    public String getLastCategory() {
        return sp.getString(LAST_CATEGORY, null);
    }

    public boolean isShowKioskOnThisDevice() {
        return sp.getBoolean(SHOW_KIOSK_ON_THIS_DEVICE, false);
    }

    public void setShowKioskOnThisDevice(boolean enabled) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_KIOSK_ON_THIS_DEVICE, enabled);
        edit.apply();
    }

    public String getKioskUrl() {
        return sp.getString(KIOSK_URL, "");
    }

    public void setKioskUrl(String url) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(KIOSK_URL, url);
        edit.apply();
    }

    public BarcodeType getBarcodeScannerType() {
        // A stored value that matches no BarcodeType name makes valueOf throw; it does not fall
        // back to camera.
        return BarcodeType.valueOf(sp.getString(BARCODE_SCANNER_TYPE, BarcodeType.camera.name()));
    }

    public void setBarcodeScannerType(BarcodeType type) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(BARCODE_SCANNER_TYPE, type.name());
        edit.apply();
    }

    public BarcodeWeightType getBarcodeWeightDetectionType() {
        // As with the scanner type, an unknown stored name throws rather than returning none.
        return BarcodeWeightType.valueOf(sp.getString(BARCODE_WEIGHT_DETECTION, BarcodeWeightType.none.name()));
    }

    public void setBarcodeWeightDetectionType(BarcodeWeightType type) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(BARCODE_WEIGHT_DETECTION, type.name());
        edit.apply();
    }

    public String getLastUserName() {
        // Returns an empty string rather than null when nothing was saved, so callers can use it
        // directly in text fields.
        return sp.getString(LAST_USER_NAME, "");
    }

    public void setLastUserName(String lastUserName) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(LAST_USER_NAME, lastUserName);
        edit.apply();
    }

    public String getLastEmail() {
        return sp.getString(LAST_EMAIL, "");
    }

    public void setLastEmail(String lastEmail) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(LAST_EMAIL, lastEmail);
        edit.apply();
    }

    public boolean isUseCompanyLanguage() {
        return sp.getBoolean(USE_COMPANY_LANGUAGE, false);
    }

    public void setUseCompanyLanguage(boolean useCompanyLanguage) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(USE_COMPANY_LANGUAGE, useCompanyLanguage);
        edit.apply();
    }

    public boolean isKeepScreenOn() {
        // Defaults to true, unlike most flags here, so the screen is kept on until the user turns
        // it off.
        return sp.getBoolean(KEEP_SCREEN_ON, true);
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(KEEP_SCREEN_ON, keepScreenOn);
        edit.apply();

    }

    public int getSelectorColumns() {
        // Three columns until changed. The setter does no range check, so any int is kept as
        // given.
        return sp.getInt(SELECTOR_COLUMNS, 3);
    }

    public void setSelectorColumns(int selectorColumns) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(SELECTOR_COLUMNS, selectorColumns);
        edit.apply();
    }

    /**
     * Login times are kept per user under "lastLogin/<user id>" as epoch milliseconds. A stored 0,
     * a missing entry or a null user all read as null.
     */
    public LocalDateTime getLastLogin(UserId userId) {
        if (userId != null) {
            long value = sp.getLong(LAST_LOGIN_USER + "/" + userId.getId().toString(), 0L);
            if (value == 0) {
                return null;
            } else {
                // The millis are turned back into local time with the current default zone. The
                // value round-trips exactly only while the zone matches the one used in
                // setLastLogin.
                return Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).toLocalDateTime();
            }
        } else {
            return null;
        }
    }

    /**
     * A null user is ignored. lastLogin must be non-null, and it is read in the default zone,
     * mirroring getLastLogin.
     */
    public void setLastLogin(UserId userId, LocalDateTime lastLogin) {
        if (userId != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(LAST_LOGIN_USER + "/" + userId.getId().toString(), lastLogin.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            edit.apply();
        }
    }

    public NumberingMode getNumberingMode() {
        String numberingModeString = sp.getString(NUMBERING_MODE, NumberingMode.allReceipts.name());
        return NumberingMode.fromDbValue(numberingModeString);
    }

    public void setNumberingMode(NumberingMode numberingMode) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(NUMBERING_MODE, numberingMode.toDbValue());
        edit.apply();
    }

    public boolean isShowPrintButton() {
        return sp.getBoolean(SHOW_PRINT_BUTTON, true);
    }

    public void setShowPrintButton(boolean showPrintButton) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_PRINT_BUTTON, showPrintButton);
        edit.apply();
    }

    public boolean isShowShareButton() {
        return sp.getBoolean(SHOW_SHARE_BUTTON, true);
    }

    public void setShowShareButton(boolean showPrintButton) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_SHARE_BUTTON, showPrintButton);
        edit.apply();
    }

    public boolean isShowNewReceiptButton() {
        return sp.getBoolean(SHOW_NEW_RECEIPT_BUTTON, true);
    }

    public void setShowNewReceiptButton(boolean showNewReceiptButton) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_NEW_RECEIPT_BUTTON, showNewReceiptButton);
        edit.apply();
    }

    public boolean isSkipPrepareReceiptScreenButton() {
        return sp.getBoolean(SKIP_PREPARE_SCREEN, false);
    }

    public void setSkipPrepareReceiptScreenButton(boolean skipPrepareReceiptScreenButton) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SKIP_PREPARE_SCREEN, skipPrepareReceiptScreenButton);
        edit.apply();
    }


    public boolean isSkipCashReturn() {
        return sp.getBoolean(SKIP_CASH_RETURN, false);
    }

    public void setSkipCashReturn(boolean skipCashReturn) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SKIP_CASH_RETURN, skipCashReturn);
        edit.apply();
    }

    public boolean isFixedDecimalPoint() {
        return sp.getBoolean(FIXED_DECIMAL_POINT, false);
    }

    public void setFixedDecimalPoint(boolean isFixedDecimalPoint) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(FIXED_DECIMAL_POINT, isFixedDecimalPoint);
        edit.apply();
    }

    public boolean isShowAdditionalPaymentsButton() {
        return sp.getBoolean(SHOW_ADDITIONAL_PAYMENTS_BUTTON, false);
    }

    public void setAdditionalPaymentsButton(boolean showAdditionalPaymentsButton) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_ADDITIONAL_PAYMENTS_BUTTON, showAdditionalPaymentsButton);
        edit.apply();
    }


    public DeviceMode getDeviceMode() {
        // Text is read through DeviceMode.fromSettingValue. The setter writes getSettingValue, so
        // those two must stay consistent for a saved mode to read back.
        return DeviceMode.fromSettingValue(sp.getString(DEVICE_MODE, DeviceMode.cashRegister.name()));
    }

    public void setDeviceMode(DeviceMode deviceMode) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(DEVICE_MODE, deviceMode.getSettingValue());
        edit.apply();
    }

    public String getDetachedApiKey() {
        // null when no detached key has been stored.
        return sp.getString(DETACHED_API_KEY, null);
    }


    public void setDetachedApiKey(String detachedApiKey) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(DETACHED_API_KEY, detachedApiKey);
        edit.apply();
    }

    public DeviceId getCdSourceDeviceId() {
        String cdSourceDeviceIdString = sp.getString(CD_SOURCE_DEVICE_ID, null);
        return DeviceId.fromString(cdSourceDeviceIdString);
    }

    /**
     * The id must be non-null, since getId is called on it. The same holds for
     * setBarcodeSourceDeviceId.
     */
    public void setCdSourceDeviceId(DeviceId cdSourceDeviceId) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(CD_SOURCE_DEVICE_ID, cdSourceDeviceId.getId().toString());
        edit.apply();
    }

    public DeviceId getBarcodeSourceDeviceId() {
        String barcodeSourceDeviceId = sp.getString(BARCODE_SOURCE_DEVICE_ID, null);
        return DeviceId.fromString(barcodeSourceDeviceId);
    }

    public void setBarcodeSourceDeviceId(DeviceId barcodeSourceDeviceId) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(BARCODE_SOURCE_DEVICE_ID, barcodeSourceDeviceId.getId().toString());
        edit.apply();
    }

    public String getCdWelcomeText() {
        return sp.getString(CD_WELCOME_TEXT, "");
    }

    public void setCdWelcomeText(String cdWelcomeText) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(CD_WELCOME_TEXT, cdWelcomeText);
        edit.apply();
    }

    public boolean isCdShowReceiptQr() {
        return sp.getBoolean(CD_SHOW_RECEIPT_QR, false);
    }

    public void setCdShowReceiptQr(boolean cdShowReceiptQr) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(CD_SHOW_RECEIPT_QR, cdShowReceiptQr);
        edit.apply();
    }

    /**
     * Stored as "asc" or "desc" text. Anything other than "desc", including a missing key, reads
     * as ascending.
     */
    public boolean isOrderDesc() {
        String value = sp.getString(ORDER_ORDER_TYPE, "asc");
        return value.equals("desc");
    }

    public void setOrderDesc(boolean orderDesc) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(ORDER_ORDER_TYPE, orderDesc ? "desc" : "asc");
        edit.apply();
    }

    public boolean isOrderAutoPrint() {
        return sp.getBoolean(ORDER_AUTO_PRINT, false);
    }

    public void setOrderAutoPrint(boolean orderautoprint) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_AUTO_PRINT, orderautoprint);
        edit.apply();
    }


    public boolean isOrderPrintWhenCreate() {
        return sp.getBoolean(ORDER_PRINT_ORDERS_WHEN_CREATE, false);
    }

    public void setOrderPrintWhenCreate(boolean orderPrintOrdersWhenCreate) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_PRINT_ORDERS_WHEN_CREATE, orderPrintOrdersWhenCreate);
        edit.apply();
    }


    public boolean isOrderPrintForCustomerWhenCreate() {
        return sp.getBoolean(ORDER_PRINT_ORDERS_CUSTOMER_WHEN_CREATE, false);
    }

    public void setOrderPrintForCustomerWhenCreate(boolean orderPrintOrdersCustomerWhenCreate) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_PRINT_ORDERS_CUSTOMER_WHEN_CREATE, orderPrintOrdersCustomerWhenCreate);
        edit.apply();
    }

    public boolean isOrderPrintForCustomerPickUpQRCodeWhenCreate() {
        return sp.getBoolean(ORDER_PRINT_ORDERS_CUSTOMER_PICKUP_CODE_WHEN_CREATE, false);
    }

    public void setOrderPrintForCustomerPickUpQRCodeWhenCreate(boolean orderPrintForCustomerPickUpQRCodeWhenCreate) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_PRINT_ORDERS_CUSTOMER_PICKUP_CODE_WHEN_CREATE, orderPrintForCustomerPickUpQRCodeWhenCreate);
        edit.apply();
    }

    public boolean isOrderPrintForCustomerPickUpQROrderCodeWhenCreate() {
        return sp.getBoolean(ORDER_PRINT_ORDERS_CUSTOMER_PICKUP_ORDER_CODE_WHEN_CREATE, false);
    }

    public void setOrderPrintForCustomerPickUpQROrderCodeWhenCreate(boolean orderPrintForCustomerPickUpQROrderCodeWhenCreate) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_PRINT_ORDERS_CUSTOMER_PICKUP_ORDER_CODE_WHEN_CREATE, orderPrintForCustomerPickUpQROrderCodeWhenCreate);
        edit.apply();
    }

    public String getOrderLastPrintRequest() {
        return sp.getString(ORDER_LAST_PRINT_REQUEST, null);
    }

    public void setOrderLastPrintRequest(String orderLastPrintRequest) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(ORDER_LAST_PRINT_REQUEST, orderLastPrintRequest);
        edit.apply();
    }


    public boolean isShowActiveOrders() {
        return sp.getBoolean(ORDER_SHOW_ACTIVE, true);
    }

    public void setShowActiveOrders(boolean activeOrders) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_SHOW_ACTIVE, activeOrders);
        edit.apply();
    }

    /**
     * Stored as toDbValue text and read with fromDbValue. The default's db value is used when the
     * key is missing. The bill-update, ordering, creation and quick-tab settings follow the same
     * pattern.
     */
    public OrderDisplayType getOrderDisplayType() {
        String stringVal = sp.getString(ORDER_DISPLAY_TYPE, OrderDisplayType.staffGrouped.toDbValue());
        return OrderDisplayType.fromDbValue(stringVal);
    }

    public void setOrderDisplayType(OrderDisplayType orderDisplayType) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(ORDER_DISPLAY_TYPE, orderDisplayType.toDbValue());
        edit.apply();
    }

    public OrderBillUpdateType getOrderBillUpdateType() {
        String stringVal = sp.getString(ORDER_BILL_UPDATE_TYPE, OrderBillUpdateType.ask.toDbValue());
        return OrderBillUpdateType.fromDbValue(stringVal);
    }

    public void setOrderBillUpdateType(OrderBillUpdateType orderBillUpdateType) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(ORDER_BILL_UPDATE_TYPE, orderBillUpdateType.toDbValue());
        edit.apply();
    }

    public boolean isShowFinishedOrders() {
        return sp.getBoolean(ORDER_SHOW_FINISHED, true);
    }

    public void setShowFinishedOrders(boolean finishedOrders) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_SHOW_FINISHED, finishedOrders);
        edit.apply();
    }

    public boolean isOrderSound() {
        return sp.getBoolean(ORDER_SOUND, false);
    }

    public void setOrderSound(boolean ordersound) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_SOUND, ordersound);
        edit.apply();
    }

    public long getOrderLastTimestamp() {
        // 0 until a timestamp is stored. The value is kept exactly as the caller passed it.
        return sp.getLong(ORDER_LAST_TIMESTAMP, 0);
    }

    public void setOrderLastTimestamp(long lastTimestamp) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(ORDER_LAST_TIMESTAMP, lastTimestamp);
        edit.apply();
    }

    public long getOrderFilterColors() {
        return sp.getLong(ORDER_FILTER_COLOR, 255L);
    }

    public void setOrderFilterColors(long orderFilterColor) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(ORDER_FILTER_COLOR, orderFilterColor);
        edit.apply();
    }

    /**
     * A counter kept for each POS number under "shiftNumber/<posNumber>", starting at 1. A null
     * posNumber joins as the text "null", so all null callers share one entry.
     */
    public int getShiftNumber(String posNumber) {
        return sp.getInt(SHIFT_NUMBER + "/" + posNumber, 1);
    }

    public void setShiftNumber(String posNumber, int number) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(SHIFT_NUMBER + "/" + posNumber, number);
        edit.apply();
    }

    public OrderingMode getOrderingMode() {
        String orderingModeString = sp.getString(ORDERING_MODE, OrderingMode.standard.toDbValue());
        return OrderingMode.fromDbValue(orderingModeString);
    }

    public void setOrderingMode(OrderingMode orderingMode) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(ORDERING_MODE, orderingMode.toDbValue());
        edit.apply();
    }

    /**
     * When no mode is saved, the default depends on install time. Installs after a fixed boundary
     * get ask; earlier installs, or an unknown install time, get defaultCash. This default is not
     * written back, so it is recomputed on every call until setPaymentMode stores a value.
     */
    public PaymentMode getPaymentMode() {
        String paymentModeString = sp.getString(PAYMENT_MODE, null);
        if (paymentModeString == null) {
            LocalDateTime installDateTime = Util.getInstallDateTime(context);
            LocalDateTime boundaryDate = LocalDateTime.of(2025, 10, 28, 0, 0);
            // The null check comes first, so a missing install time takes the defaultCash branch
            // instead of failing in isAfter.
            if (installDateTime != null && installDateTime.isAfter(boundaryDate)) {
                paymentModeString = PaymentMode.ask.toDbValue();
            } else {
                paymentModeString = PaymentMode.defaultCash.toDbValue();
            }
        }
        return PaymentMode.fromDbValue(paymentModeString);
    }

    public void setPaymentMode(PaymentMode paymentMode) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(PAYMENT_MODE, paymentMode.toDbValue());
        edit.apply();
    }

    public boolean isBigFontSelector() {
        // Stored as text. Any value other than "normal" counts as big, and the setter writes only
        // "big" or "normal".
        String selectorFontSize = sp.getString(SELECTOR_FONT_SIZE, "normal");
        return !selectorFontSize.equals("normal");
    }

    public void setBigFontSelector(boolean bigFontSelector) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(SELECTOR_FONT_SIZE, bigFontSelector ? "big" : "normal");
        edit.apply();
    }

    public boolean isKeepLastCategory() {
        return sp.getBoolean(KEEP_LAST_CATEGORY, false);
    }

    public void setKeepLastCategory(boolean keepLastCategory) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(KEEP_LAST_CATEGORY, keepLastCategory);
        edit.apply();
    }

    /**
     * Favorites are a JSON array of category id strings. The key appends getCompanyId() as text,
     * so each company keeps its own list and switching companies reads a different one. No entry
     * yields an empty modifiable list, and malformed JSON throws a RuntimeException.
     */
    public List<CategoryId> getFavoriteCategories() {
        List<CategoryId> categoryIds = new ArrayList<>();
        String data = sp.getString(FAVORITE_CATEGORIES + "/" + getCompanyId(), null);
        if (data != null) {
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    String id = array.getString(i);
                    categoryIds.add(CategoryId.fromString(id));
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return categoryIds;
    }

    /**
     * Null entries are dropped. Each id is written with toString and read back with
     * CategoryId.fromString, so those two must round-trip. The new list replaces the current
     * company's previous one whole.
     */
    public void setFavoriteCategories(List<CategoryId> categoryIds) {
        JSONArray array = new JSONArray();
        for (CategoryId c : categoryIds) {
            if (c != null) {
                array.put(c.toString());
            }
        }
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(FAVORITE_CATEGORIES + "/" + getCompanyId(), array.toString());
        edit.apply();
    }

    public boolean isShowItemDisplay() {
        // Stored as "on" or "off" text. A missing key means on, and any other stored text reads as
        // off.
        String value = sp.getString(SHOW_ITEM_DISPLAY_MODE, "on");
        return "on".equals(value);
    }

    public void setShowItemDisplay(boolean show) {
        SharedPreferences.Editor edit = sp.edit();
        if (show) {
            edit.putString(SHOW_ITEM_DISPLAY_MODE, "on");
        } else {
            edit.putString(SHOW_ITEM_DISPLAY_MODE, "off");
        }

        edit.apply();
    }

    /**
     * The key combines variation id and index; for example, variation "v" at index 2 uses
     * "storedPrice/v/2". toPlainString avoids exponent notation, so 1E+3 is stored as "1000" and
     * parses back to the same value. decimal must be non-null.
     */
    public void setStoredPrice(String variationId, int index, BigDecimal decimal) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(STORED_PRICE + "/" + variationId + "/" + index, decimal.toPlainString());
        edit.apply();
    }

    public BigDecimal getStoredPrice(String variationId, int index) {
        // null when nothing was stored for that variation and index pair.
        String value = sp.getString(STORED_PRICE + "/" + variationId + "/" + index, null);
        if (value != null) {
            return new BigDecimal(value);
        }
        return null;
    }

    public void setNewReceiptAfterPayment(boolean b) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(NEW_RECEIPT_AFTER_PAYMENT, b);
        edit.apply();
    }

    public boolean getNewReceiptAfterPayment() {
        return sp.getBoolean(NEW_RECEIPT_AFTER_PAYMENT, false);
    }

    public boolean isShowRemoteScanner() {
        return sp.getBoolean(SHOW_REMOTE_SCANNER, false);
    }

    public void setShowRemoteScanner(boolean value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_REMOTE_SCANNER, value);
        edit.apply();
    }

    public OrderCreationType getOrderCreationType() {
        String dbValue = sp.getString(ORDER_CREATION_TYPE, OrderCreationType.bill.toDbValue());
        return OrderCreationType.fromDbValue(dbValue);
    }

    public void setOrderCreationType(OrderCreationType value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(ORDER_CREATION_TYPE, value.toDbValue());
        edit.apply();
    }

    public boolean isHideOldOrders() {
        return sp.getBoolean(HIDE_OLD_ORDERS, true);
    }

    public void setHideOldOrders(boolean hideOldOrders) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(HIDE_OLD_ORDERS, hideOldOrders);
        edit.apply();
    }

    public int getHideOldOrdersMinutes() {
        // 2 * 60 gives a default of 120 minutes.
        return sp.getInt(HIDE_OLD_ORDERS_MINUTES, 2 * 60);
    }

    public void setHideOldOrdersMinutes(int minutes) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(HIDE_OLD_ORDERS_MINUTES, minutes);
        edit.apply();
    }

    public boolean isSeparateOrders() {
        return sp.getBoolean(ORDER_SEPARATE_ORDERS, true);
    }

    public void setSeparateOrders(boolean separateOrders) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ORDER_SEPARATE_ORDERS, separateOrders);
        edit.apply();
    }

    public QuickTabMode getQuickTabMode() {
        String dbValue = sp.getString(QUICK_TAB_MODE, QuickTabMode.receiptList.toDbValue());
        return QuickTabMode.fromDbValue(dbValue);
    }

    public void setQuickTabMode(QuickTabMode quickTabMode) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(QUICK_TAB_MODE, quickTabMode.toDbValue());
        edit.apply();
    }

    public boolean isShowColorFilter() {
        return sp.getBoolean(SHOW_COLOR_FILTER, false);
    }

    public void setShowColorFilter(boolean enabled) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_COLOR_FILTER, enabled);
        edit.apply();
    }

    public boolean isEnableReceiptTemplate() {
        return sp.getBoolean(ENABLE_RECEIPT_TEMPLATE, false);
    }

    public void setEnableReceiptTemplate(boolean enabled) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(ENABLE_RECEIPT_TEMPLATE, enabled);
        edit.apply();
    }


    public boolean isShowAddToBill() {
        // These four bill-screen flags default to true, and their key strings are upper-case. The
        // stored names are exactly as written, so they must keep that spelling.
        return sp.getBoolean(SHOW_ADD_TO_BILL, true);
    }

    public void setShowAddToBill(boolean value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_ADD_TO_BILL, value);
        edit.apply();
    }

    public boolean isShowCreateReceipt() {
        return sp.getBoolean(SHOW_CREATE_RECEIPT, true);
    }

    public void setShowCreateReceipt(boolean value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_CREATE_RECEIPT, value);
        edit.apply();
    }

    public boolean isShowBillPayBill() {
        return sp.getBoolean(SHOW_BILL_PAY_BILL, true);
    }

    public void setShowBillPayBill(boolean value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_BILL_PAY_BILL, value);
        edit.apply();
    }

    public boolean isShowBillSplitBill() {
        return sp.getBoolean(SHOW_BILL_SPLIT_BILL, true);
    }

    public void setShowBillSplitBill(boolean value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SHOW_BILL_SPLIT_BILL, value);
        edit.apply();
    }

    /**
     * Keyed per company, like the favorites. A missing entry deserializes the serialized empty
     * data. Unparsable text also returns InventoryData.empty() instead of throwing a
     * JSONException.
     */
    public InventoryData getInventoryCheck() {
        try {
            String serialized = sp.getString(INVENTORY_CHECK + "/" + getCompanyId(), InventoryData.empty().serialize());
            return InventoryData.deserialize(serialized);
        } catch (JSONException ex) {
            return InventoryData.empty();
        }
    }

    /**
     * If serialization fails, the error is logged with the key name as tag and the stored data is
     * left unchanged.
     */
    public void setInventoryCheck(InventoryData value) {
        SharedPreferences.Editor edit = sp.edit();
        try {
            String serialized = value.serialize();
            edit.putString(INVENTORY_CHECK + "/" + getCompanyId(), serialized);
            edit.apply();
        } catch (JSONException e) {
            Log.e(INVENTORY_CHECK, e.getMessage(), e);
        }

    }

    public boolean isSunmiPaymentInstalled() {
        return sp.getBoolean(SUNMI_PAYMENT_INSTALLED, false);
    }

    /**
     * Only a true argument writes anything; false leaves the flag as it was. Nothing in this class
     * clears it, so once set it stays true.
     */
    public void setSunmiPaymentReady(boolean ready) {
        SharedPreferences.Editor edit = sp.edit();
        if (ready) {
            edit.putBoolean(SUNMI_PAYMENT_INSTALLED, true);
        }
        edit.apply();
    }

    public String getSunmiLocalServer() {
        // Defaults to the loopback address when no server has been stored.
        return sp.getString(SUNMI_LOCAL_SERVER, "127.0.0.1");
    }

    public void setSunmiLocalServer(String sunmiLocalServer) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(SUNMI_LOCAL_SERVER, sunmiLocalServer);
        edit.apply();
    }

    public boolean isSunmiExternalServer() {
        // false until set, and kept separately from the local server address above.
        return sp.getBoolean(SUNMI_EXTERNAL_SERVER, false);
    }

    public void setSunmiExternalServer(boolean isSunmiExternalServer) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SUNMI_EXTERNAL_SERVER, isSunmiExternalServer);
        edit.apply();
    }

    public boolean isRenameBillWhenCreated() {
        return sp.getBoolean(RENAME_BILL_WHEN_CREATED, false);
    }

    public void setRenameBillWhenCreated(boolean value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(RENAME_BILL_WHEN_CREATED, value);
        edit.apply();
    }
}
