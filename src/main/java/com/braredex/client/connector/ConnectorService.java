/*
 * Wraps each server API call the point-of-sale client makes in one asynchronous method that builds
 * a JSON body, posts it through an HttpRequest added to the current ServerLink's queue, and hands
 * the parsed result to a caller-supplied functional interface or an error message to an
 * ErrorResult. Every public call asks ServerLinkProvider for the link at call time, so the API
 * base URL and queue always come from whichever link is current then. Most success paths call
 * success(), which clears the shared NetworkStatus problem flag. Failures go through processError,
 * which logs, clears stored auth on 401, passes a server-sent message on for 400 and 401 bodies,
 * and otherwise marks the link as having a problem and reports the general error text. A few
 * fire-and-forget calls take no callbacks and drop failures without touching NetworkStatus.
 */
package com.braredex.client.connector;

import android.util.Base64;
import android.util.Log;

import com.android.volley.VolleyError;
import com.braredex.Util;
import com.braredex.client.Edition;
import com.braredex.client.NetworkStatus;
import com.braredex.client.PosApplication;
import com.braredex.client.bill.model.Bill;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.cash.CashRecordId;
import com.braredex.client.cash.CashRecordType;
import com.braredex.client.conf.ServerConf;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.LogoId;
import com.braredex.client.connector.info.RemoteOrderState;
import com.braredex.client.connector.info.Role;
import com.braredex.client.connector.info.StockStatus;
import com.braredex.client.connector.info.category.CategoryId;
import com.braredex.client.connector.info.device.Device;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.item.ItemId;
import com.braredex.client.connector.info.order.Order;
import com.braredex.client.connector.info.order.OrderId;
import com.braredex.client.connector.info.order.OrderState;
import com.braredex.client.connector.info.receipt.LastReceipt;
import com.braredex.client.connector.info.stock.StockDataItem;
import com.braredex.client.connector.info.stock.StockMixRecordSet;
import com.braredex.client.connector.info.stock.StockRecordSet;
import com.braredex.client.connector.info.subject.Customer;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.customer.CustomerData;
import com.braredex.client.gptom.GpTomClient;
import com.braredex.client.gptom.HttpUtil;
import com.braredex.client.kiosk.CartRecord;
import com.braredex.client.kiosk.RemoteOrderPaymentId;
import com.braredex.client.kiosk.RemoteOrderPaymentState;
import com.braredex.client.order.OrderBillUpdateType;
import com.braredex.client.order.OrderCreationType;
import com.braredex.client.order.OrderDisplayType;
import com.braredex.client.print.paper.ReceiptPresentment;
import com.braredex.client.receipt.model.AdditionalReceiptItemTax;
import com.braredex.client.receipt.model.FiscalStatus;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.ReceiptCreationMode;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;
import com.braredex.client.receipt.model.ReceiptValidity;
import com.braredex.client.remoteCashRegister.RemoteCashRegisterPaymentRequest;
import com.braredex.client.remoteCashRegister.RemoteCashRegisterPaymentRequestId;
import com.braredex.client.remoteCashRegister.RemoteCashRegisterState;
import com.braredex.client.rights.Right;
import com.braredex.client.settings.InputType;
import com.braredex.client.settings.NumberingMode;
import com.braredex.client.settings.QuickTabMode;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.company.Country;
import com.braredex.client.settings.print.CashDrawerOpenType;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.settings.user.UserId;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.TransactionSource;
import com.braredex.client.websocket.DeviceMode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

public class ConnectorService {

    /**
     * Consulted at the start of every call instead of holding one ServerLink, so a change of link
     * takes effect for the next request; each method keeps the link in a local variable so its
     * response and error handlers refer to the link the request was actually queued on.
     */
    private final ServerLinkProvider serverLinkProvider;
    /**
     * Shared problem indicator: success() clears it and processError sets it for the request's
     * link whenever a failure did not carry a server message; it also supplies the generic error
     * text that callers receive.
     */
    private final NetworkStatus networkStatus;

    public ConnectorService(ServerLinkProvider serverLinkProvider, NetworkStatus networkStatus) {
        this.serverLinkProvider = serverLinkProvider;
        this.networkStatus = networkStatus;
    }

    /**
     * Creates an account together with this device without an API key, since null is passed to
     * createPost. It returns the device key, company and user ids, an initial download code and a
     * welcome message. All five response fields are required: a missing one makes getString throw,
     * and the call ends in processError instead of onSuccess.
     */
    public void createAccountWithDevice(DeviceId deviceId, String androidId, String deviceName, Country country,
        TimeZone timeZone, Currency currency, String state, RegisterDevice onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/create-account-with-device";
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", deviceId.getId().toString());
            params.put("androidId", androidId);
            params.put("modelName", deviceName);
            params.put("locale", country.toApiString());
            params.put("timeZone", timeZone.getID());
            // Currency is optional; when it is null the body carries no currency key at all.
            if (currency != null) {
                params.put("currency", currency.getCurrencyCode());
            }
            params.put("state", state);
            // The request is only built here and nothing is sent until it is added to the queue
            // below; the first lambda receives the response JSON and the second the VolleyError.
            HttpRequest request = HttpRequest.createPost(null, url, params, response -> {
                // The inner try covers parsing and the caller's callback alike, so an exception
                // thrown inside onSuccess is also reported through processError and onError, after
                // onSuccess may already have done part of its work.
                try {
                    String apiKey = response.getString("deviceApiKey");
                    UUID companyId = UUID.fromString(response.getString("companyId"));
                    UUID userId = UUID.fromString(response.getString("userId"));
                    String initialDownloadCode = response.getString("code");
                    String welcomeMessage = response.getString("welcomeMessage");
                    // success() comes only after every field has been read, so a response missing
                    // a field never clears the network problem flag.
                    success();
                    onSuccess.onResult(apiKey, CompanyId.fromUUID(companyId), UserId.fromUUID(userId), initialDownloadCode, welcomeMessage);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Exchanges a user name and password for an API key without needing an existing key. Unlike
     * the device registration calls it passes the company and user ids to Login as raw UUIDs,
     * together with the adminUser flag; getBoolean throws if adminUser is absent or not a boolean,
     * which sends the whole call to onError.
     */
    public void login(String username, String password, Login onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/auth/login-with-password";
        JSONObject params = new JSONObject();
        try {
            params.put("userName", username);
            params.put("password", password);
            HttpRequest request = HttpRequest.createPost(null, url, params, response -> {
                try {
                    String apiKey = response.getString("apiKey");
                    UUID userId = UUID.fromString(response.getString("userId"));
                    UUID companyId = UUID.fromString(response.getString("companyId"));
                    boolean isAdmin = response.getBoolean("adminUser");
                    success();
                    onSuccess.onResult(apiKey, companyId, userId, isAdmin);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Checks another user's credentials under the current API key and returns their role and
     * rights. Each entry of the rights array goes through Right.deserialize in order, so an empty
     * array yields an empty list, while any entry that fails to deserialize aborts the whole
     * result into processError.
     */
    public void testUserCredentials(String apiKey, String username, String password, TestUserCredentials onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/auth/test-user-credentials";
        JSONObject params = new JSONObject();
        try {
            params.put("userName", username);
            params.put("password", password);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    String role = response.getString("role");
                    List<Right> rights = new ArrayList<>();
                    JSONArray rightsArray = response.getJSONArray("rights");
                    for (int i = 0; i < rightsArray.length(); i++) {
                        rights.add(Right.deserialize(rightsArray.getString(i)));
                    }
                    success();
                    onSuccess.onResult(Role.deserialize(role), rights);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Registers this device under an existing API key and receives a new device API key. The
     * response has the same five fields as createAccountWithDevice, which is why both share the
     * RegisterDevice callback; edition is sent in its api form from getApiValue.
     */
    public void registerDevice(String apiKey, DeviceId deviceId, String androidId, String modelName,
        String appVersion, Edition edition, RegisterDevice onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/register-device";
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", deviceId.getId());
            params.put("androidId", androidId);
            params.put("modelName", modelName);
            params.put("appVersion", appVersion);
            params.put("edition", edition.getApiValue());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    String newApiKey = response.getString("deviceApiKey");
                    UUID companyId = UUID.fromString(response.getString("companyId"));
                    UUID userId = UUID.fromString(response.getString("userId"));
                    String initialDownloadCode = response.getString("code");
                    String welcomeMessage = response.getString("welcomeMessage");
                    success();
                    onSuccess.onResult(newApiKey, CompanyId.fromUUID(companyId), UserId.fromUUID(userId), initialDownloadCode, welcomeMessage);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Registers a device when only the company and user ids are known, sending no API key. The
     * response carries only the new key, the download code and the welcome message, so onSuccess
     * receives the companyId and userId passed in here rather than values read back from the
     * server.
     */
    public void registerDeviceNoApiKey(CompanyId companyId, DeviceId deviceId, UserId userId,
            String appVersion, Edition edition, RegisterDevice onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/register-device-no-api-key";
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", deviceId.getId());
            params.put("companyId", companyId.getId());
            params.put("userId", userId.getId());
            params.put("appVersion", appVersion);
            params.put("edition", edition.getApiValue());
            HttpRequest request = HttpRequest.createPost(null, url, params, response -> {
                try {
                    String newApiKey = response.getString("deviceApiKey");
                    String initialDownloadCode = response.getString("code");
                    String welcomeMessage = response.getString("welcomeMessage");
                    success();
                    onSuccess.onResult(newApiKey, companyId, userId, initialDownloadCode, welcomeMessage);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Sets user name, password and email for the account behind apiKey; the response body is not
     * read, and its arrival alone counts as success.
     */
    public void activate(String apiKey, String userName, String password, String email, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/user/activate";
        JSONObject params = new JSONObject();
        try {
            params.put("userName", userName);
            params.put("password", password);
            params.put("email", email);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The key argument is sent as coupon and deviceName as partnerNote; nothing is read from the
     * response.
     */
    public void activateFromPartner(String apiKey, String key, String deviceName, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/partner-device/activation";
        JSONObject params = new JSONObject();
        try {
            params.put("coupon", key);
            params.put("partnerNote", deviceName);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Reports the app version and edition and learns whether a sync is required, which versions
     * are required and recommended, and the server timestamp. All four fields are mandatory:
     * getInt and getLong throw if one is missing or not numeric, so a partial response ends in
     * processError, which marks the link as having a problem.
     */
    public void ping(String apiKey, String appVersion, Edition edition, PingResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/ping";
        JSONObject params = new JSONObject();
        try {
            params.put("appVersion", appVersion);
            params.put("edition", edition.getApiValue());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    boolean syncRequired = response.getBoolean("syncRequired");
                    int requiredVersion = response.getInt("requiredVersion");
                    int recommendedVersion = response.getInt("recommendedVersion");
                    long timestamp = response.getLong("timestamp");
                    success();
                    onSuccess.onResult(syncRequired, requiredVersion, recommendedVersion, timestamp);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Posts an empty body only to learn whether the server accepts the device key; any successful
     * response counts and its content is ignored.
     */
    public void testDevice(String apiKey, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/test-device";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The mode is sent in its api form from toApiValue; only the arrival of a response is checked.
     */
    public void updateDeviceMode(String apiKey, DeviceMode deviceMode, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/update-device-mode";
        JSONObject params = new JSONObject();
        try {
            params.put("deviceMode", deviceMode.toApiValue());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Fire-and-forget with no callbacks. A successful response still clears the network problem
     * flag through success(), but any failure, whether building the request or on the network, is
     * dropped without logging or marking a problem, unlike the calls that route through
     * processError.
     */
    public void updateSyncedStatus(String apiKey, long syncTimestamp) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/update-synced-status";
        JSONObject params = new JSONObject();
        try {
            params.put("syncTimeStamp", syncTimestamp);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                success();
            }, error -> {
                // ignore error
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            // ignore error
        }
    }

    /**
     * The whole response object is handed to Company.deserialize; if that throws, the failure is
     * reported through processError just like a network failure.
     */
    public void getCompanyInfo(String apiKey, CompanyInfoResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/company/get-company-info";
        JSONObject params = new JSONObject();
        try {
            params.put("version", 2);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    Company company = Company.deserialize(response);
                    success();
                    onSuccess.onResult(company);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Uploads a complete receipt with its items and each item's additional taxes, and returns
     * server-computed data plus the bill the server associated with it, if any. Nullable
     * references such as originalReceiptId, customerId and billId are guarded, and any null value
     * disappears from the body because org.json's put removes a key when given null. Arguments
     * such as receiptId, receiptDate, total, paymentType, receiptValidity, currency, companyId and
     * items have no null guard, so a null one throws before anything is queued.
     */
    public void createReceipt(String apiKey, ReceiptId receiptId, CompanyId companyId, LocalDateTime receiptDate,
        String receiptNumber, int receiptNumberNum, String code1, String code2, BigDecimal total, PaymentType paymentType,
        ReceiptValidity receiptValidity, Currency currency, String header, String footer,
        String seller, String buyer, String note, ReceiptId originalReceiptId, String computedData,
        List<ReceiptItem> items, int printNum, BigDecimal amountReceived, String shiftCode,
        String bankAccount, String billName, Integer billNum, CustomerId customerId, BillId billId,
        String customerTaxNumber, ReceiptCreationMode receiptCreationMode, ReceiptResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/receipt/create-receipt";
        JSONObject params = new JSONObject();
        try {
            params.put("receiptId", receiptId.getId().toString());
            params.put("dateTime", receiptDate.toString());
            params.put("receiptNumber", receiptNumber);
            params.put("receiptNumberNum", receiptNumberNum);
            params.put("code1", code1);
            params.put("code2", code2);
            params.put("total", total.toString());
            params.put("paymentType", paymentType.toApiValue());
            params.put("validity", receiptValidity.toApiValue());
            params.put("currency", currency.getCurrencyCode());
            params.put("header", header);
            params.put("footer", footer);
            params.put("seller", seller);
            params.put("originalReceiptId", originalReceiptId != null ? originalReceiptId.getId().toString() : null);
            params.put("buyer", buyer);
            params.put("note", note);
            params.put("clientComputedData", computedData);
            params.put("printNum", printNum);
            // amountReceived goes in as a BigDecimal number rather than a string, unlike total
            // above; a null amount simply drops the key.
            params.put("amountReceived", amountReceived);
            params.put("shiftCode", shiftCode);
            params.put("bankAccount", bankAccount);
            params.put("billName", billName);
            params.put("billNum", billNum);
            params.put("companyId", companyId.getId());
            params.put("customerId", customerId != null ? customerId.getId() : null);
            params.put("billId", billId != null ? billId.getId() : null);
            params.put("taxNumber", customerTaxNumber);
            // receiptCreationMode is put as the enum object itself, so the JSON carries its
            // toString text, not a value from a conversion method as for paymentType and validity.
            params.put("receiptCreationMode", receiptCreationMode);
            JSONArray itemsArray = new JSONArray();
            // Each ReceiptItem becomes one object in items, in list order. priceToPay,
            // priceWithoutTax, taxValue, receiptItemType and taxType are dereferenced without a
            // null check, so every item must have them; addBillItems, by contrast, accepts null
            // priceWithoutTax and taxValue.
            for (ReceiptItem item : items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("receiptItemId", item.getReceiptItemId().getId().toString());
                itemJson.put("itemId", item.getItemId() != null ? item.getItemId().getId() : null);
                itemJson.put("text", item.getName());
                itemJson.put("itemPrice", item.getItemPrice() != null ? item.getItemPrice().toString() : null);
                itemJson.put("itemCount", item.getQuantity() != null ? item.getQuantity().toString() : null);
                itemJson.put("taxId", item.getTaxId() != null ? item.getTaxId().getId() : null);
                itemJson.put("taxPercent", item.getTaxPercent() != null ? item.getTaxPercent().toString() : null);
                itemJson.put("priceToPay", item.getPriceToPay().toString());
                itemJson.put("priceWithoutTax", item.getPriceWithoutTax().toString());
                itemJson.put("taxValue", item.getTaxValue().toString());
                itemJson.put("receiptItemType", item.getReceiptItemType().toApiValue());
                itemJson.put("note", item.getNote());
                itemJson.put("parentReceiptItemId", item.getParentReceiptItemId() != null ? item.getParentReceiptItemId().toString() : null);
                // Loyalty points are put as returned by the item, so a null value leaves the key
                // out of this item.
                itemJson.put("loyaltyPoints", item.getLoyaltyPoints());
                itemJson.put("taxType", item.getTaxType().toStorage());
                List<AdditionalReceiptItemTax> additionalReceiptItemTaxList = item.getAdditionalTaxes();
                // The additionalTaxes array is attached before it is filled; this works because
                // put stores a reference to this same JSONArray, so entries added in the loop are
                // part of the sent body. An item without additional taxes still sends an empty
                // array, but getAdditionalTaxes must not return null.
                JSONArray additionalTaxesArray = new JSONArray();
                itemJson.put("additionalTaxes", additionalTaxesArray);
                for (int i = 0; i < additionalReceiptItemTaxList.size(); i++) {
                    AdditionalReceiptItemTax additionalTax = additionalReceiptItemTaxList.get(i);
                    JSONObject additionalTaxJson = new JSONObject();
                    additionalTaxesArray.put(additionalTaxJson);
                    // taxId, taxType and priceWithoutTax are required on every additional tax,
                    // while percent and taxValue may be null and are then left out.
                    additionalTaxJson.put("taxId", additionalTax.getTaxId().getId());
                    additionalTaxJson.put("taxPercent", additionalTax.getPercent() != null ? additionalTax.getPercent().toString() : null);
                    additionalTaxJson.put("taxValue", additionalTax.getTaxValue() != null ? additionalTax.getTaxValue().toString() : null);
                    additionalTaxJson.put("taxType", additionalTax.getTaxType().toStorage());
                    additionalTaxJson.put("priceWithoutTax", additionalTax.getPriceWithoutTax().toString());
                }
                itemsArray.put(itemJson);
            }
            params.put("items", itemsArray);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    // Every response field is optional: has plus isNull treats an absent key and
                    // an explicit JSON null alike, so a receipt with no bill yields null id, name
                    // and number. billNumber is boxed into an Integer, which keeps "no number"
                    // apart from a number of 0.
                    String serverComputedData = response.has("serverComputedData") && !response.isNull("serverComputedData") ? response.getString("serverComputedData") : null;
                    BillId newBillId = response.has("billId") && !response.isNull("billId") ? BillId.fromString(response.getString("billId")) : null;
                    String newBillName = response.has("billName") && !response.isNull("billName") ? response.getString("billName") : null;
                    Integer newBillNum = response.has("billNumber") && !response.isNull("billNumber") ? response.getInt("billNumber") : null;
                    success();
                    onSuccess.onResult(serverComputedData, newBillId, newBillName, newBillNum);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Sends the changed fields of an existing receipt, including its number and currency exchange
     * details, and parses the same optional response fields as createReceipt. The
     * customerTaxNumber argument travels under the buyer key, and the bill number goes out as
     * billNumber rather than billNum. amountReceived is converted with toString and must not be
     * null, while receivedExchangeRate and receivedAmountInCurrency go in as numbers and vanish
     * when null.
     */
    public void updateReceipt(String apiKey, ReceiptId receiptId, CompanyId companyId, String note,
                              String customerTaxNumber, PaymentType paymentType, BigDecimal total, ReceiptValidity receiptValidity,
                              int printNum, BigDecimal amountReceived, String receiptNumberStr, int receiptNumber, CustomerId customerId,
                              BillId billId, String billName, Integer billNumber, BigDecimal receivedExchangeRate, Currency receivedCurrency, BigDecimal receivedAmountInCurrency,
                              ReceiptResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/receipt/update-receipt";
        JSONObject params = new JSONObject();
        try {
            params.put("receiptId", receiptId.getId().toString());
            params.put("note", note);
            params.put("buyer", customerTaxNumber);
            params.put("paymentType", paymentType.toApiValue());
            params.put("total", total.toString());
            params.put("validity", receiptValidity.toApiValue());
            params.put("printNum", printNum);
            params.put("amountReceived", amountReceived.toString());
            params.put("receiptNumber", receiptNumberStr);
            params.put("receiptNumberNum", receiptNumber);
            params.put("companyId", companyId.getId());
            params.put("customerId", customerId != null ? customerId.getId() : null);
            params.put("billId", billId != null ? billId.getId() : null);
            params.put("billName", billName);
            params.put("billNumber", billNumber);
            params.put("receivedExchangeRate", receivedExchangeRate);
            params.put("receivedCurrency", receivedCurrency != null ? receivedCurrency.getCurrencyCode() : null);
            params.put("receivedAmountInCurrency", receivedAmountInCurrency);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    String serverComputedData = response.has("serverComputedData") && !response.isNull("serverComputedData") ? response.getString("serverComputedData") : null;
                    BillId newBillId = response.has("billId") && !response.isNull("billId") ? BillId.fromString(response.getString("billId")) : null;
                    String newBillName = response.has("billName") && !response.isNull("billName") ? response.getString("billName") : null;
                    Integer newBillNum = response.has("billNumber") && !response.isNull("billNumber") ? response.getInt("billNumber") : null;
                    success();
                    onSuccess.onResult(serverComputedData, newBillId, newBillName, newBillNum);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Asks the server to start fiscal processing for a receipt; nothing beyond the arrival of a
     * response is checked, and getReceiptFiscalStatus below is the call that reads a fiscal status
     * back.
     */
    public void requestFiscal(String apiKey, ReceiptId receiptId, CompanyId companyId, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/fiscal/request-fiscal";
        JSONObject params = new JSONObject();
        try {
            params.put("receiptId", receiptId.getId().toString());
            params.put("companyId", companyId.getId());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * success() runs before any field is read, so a response missing fiscalStatus or
     * serverComputedData first clears the problem flag and is then turned into an error by
     * processError, which sets it again. fiscalMessage and fiscalCode become null both when they
     * are JSON null and when the key is absent, because isNull returns true for a missing name.
     */
    public void getReceiptFiscalStatus(String apiKey, ReceiptId receiptId, ReceiptFiscalStatusResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/fiscal/get-fiscal-status";
        JSONObject params = new JSONObject();
        try {
            params.put("receiptId", receiptId.getId().toString());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult(FiscalStatus.fromApiValue(response.getString("fiscalStatus")),
                            response.isNull("fiscalMessage") ? null : response.getString("fiscalMessage"),
                            response.isNull("fiscalCode") ? null : response.getString("fiscalCode"),
                            response.getString("serverComputedData"));
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Asks for taxes with deleted set to false and deserializes each entry of the taxes array in
     * order; a single bad entry fails the whole call.
     */
    public void getTaxes(String apiKey, TaxResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/tax/get-taxes";
        JSONObject params = new JSONObject();
        try {
            params.put("deleted", false);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    JSONArray taxesArray = response.getJSONArray("taxes");
                    List<Tax> taxes = new ArrayList<>();
                    for (int i = 0; i < taxesArray.length(); i++) {
                        taxes.add(Tax.deserialize(taxesArray.getJSONObject(i)));
                    }
                    success();
                    onSuccess.onResult(taxes);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * percent may be null and is then left out of the body. relatedTaxes is iterated without a
     * check, so it must be a list; an empty list sends an empty relatedTaxes array. The array is
     * attached before it is filled, relying on put keeping the same JSONArray reference.
     */
    public void createTax(String apiKey, TaxType taxType, BigDecimal percent, String name,
        List<TaxId> relatedTaxes, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/tax/create-tax";
        JSONObject params = new JSONObject();
        try {
            params.put("taxType", taxType.toStorage());
            params.put("percent", percent == null ? null : percent.toString());
            params.put("name", name);
            JSONArray relatedTaxesArray = new JSONArray();
            params.put("relatedTaxes", relatedTaxesArray);
            for (TaxId taxId : relatedTaxes) {
                relatedTaxesArray.put(taxId.getId().toString());
            }
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Same body rules as createTax, keyed by taxId: a null percent is omitted and the related
     * taxes are sent as id strings in list order, replacing nothing on the client side.
     */
    public void editTax(String apiKey, TaxId taxId, BigDecimal percent, List<TaxId> relatedTaxes, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/tax/edit-tax";
        JSONObject params = new JSONObject();
        try {
            params.put("taxId", taxId.getId().toString());
            params.put("percent", percent == null ? null : percent.toString());
            JSONArray relatedTaxesArray = new JSONArray();
            params.put("relatedTaxes", relatedTaxesArray);
            for (TaxId relTaxId : relatedTaxes) {
                relatedTaxesArray.put(relTaxId.getId().toString());
            }
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Only the tax id is sent; the response content is ignored.
     */
    public void deleteTax(String apiKey, TaxId taxId, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/tax/delete-tax";
        JSONObject params = new JSONObject();
        try {
            params.put("taxId", taxId.getId().toString());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * searchText is sent as query, so a null search leaves the key out; each entry of items is
     * deserialized in order and one bad entry fails the call.
     */
    public void getItems(String apiKey, String searchText, ItemResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/item/get-items";
        JSONObject params = new JSONObject();
        try {
            params.put("query", searchText);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    JSONArray itemsArray = response.getJSONArray("items");
                    List<Item> items = new ArrayList<>();
                    for (int i = 0; i < itemsArray.length(); i++) {
                        items.add(Item.deserialize(itemsArray.getJSONObject(i)));
                    }
                    success();
                    onSuccess.onResult(items);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * code and color travel as mcode and mcolor. taxId and price may be null and are then left
     * out, and categoryId is added only when present, so an item without a category sends no
     * categoryId key.
     */
    public void editItem(String apiKey, ItemId id, int code, String text, TaxId taxId, BigDecimal price, int color, String sku, CategoryId categoryId, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/item/edit-item";
        JSONObject params = new JSONObject();
        try {
            params.put("itemId", id.getId().toString());
            params.put("mcode", code);
            params.put("text", text);
            params.put("taxId", taxId != null ? taxId.getId().toString() : null);
            params.put("price", price != null ? price.toString() : null);
            params.put("mcolor", color);
            params.put("sku", sku);
            if (categoryId != null) {
                params.put("categoryId", categoryId.getId().toString());
            }
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Same body as editItem without the itemId, except taxId is dereferenced directly and
     * therefore must not be null here.
     */
    public void addItem(String apiKey, int code, String text, TaxId taxId, BigDecimal price, int color, String sku, CategoryId categoryId, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/item/add-item";
        JSONObject params = new JSONObject();
        try {
            params.put("mcode", code);
            params.put("text", text);
            params.put("taxId", taxId.getId().toString());
            params.put("price", price != null ? price.toString() : null);
            params.put("mcolor", color);
            params.put("sku", sku);
            if (categoryId != null) {
                params.put("categoryId", categoryId.getId().toString());
            }
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    public void deleteItem(String apiKey, ItemId itemId, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/item/delete-item";
        JSONObject params = new JSONObject();
        try {
            params.put("itemId", itemId.getId().toString());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Reads the three receipt texts through getValue, which maps an absent or JSON-null field to
     * an empty string, so the callback never receives null for name, header or footer.
     */
    public void getCompanySettings(String apiKey, CompanySettingsResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/company/get-company-settings";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    String receiptCompanyName = getValue(response, "receiptCompanyName");
                    String receiptHeader = getValue(response, "receiptHeader");
                    String receiptFooter = getValue(response, "receiptFooter");
                    success();
                    onSuccess.onResult(receiptCompanyName, receiptHeader, receiptFooter);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The new key also comes through getValue, so a response without apiKey yields an empty string
     * passed to onSuccess rather than an error.
     */
    public void generateTemporalApiKey(String apiKey, GenerateTemporalApiKeyResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/auth/generate-api-key";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    String newApiKey = getValue(response, "apiKey");
                    success();
                    onSuccess.onResult(newApiKey);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Shares the set-company-settings endpoint with editCompanyTaxIdSettings; each call sends only
     * its own fields, and any null value is left out of the body.
     */
    public void editCompanySettings(String apiKey, String receiptCompanyName, String receiptHeader, String receiptFooter, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/company/set-company-settings";
        JSONObject params = new JSONObject();
        try {
            params.put("receiptCompanyName", receiptCompanyName);
            params.put("receiptHeader", receiptHeader);
            params.put("receiptFooter", receiptFooter);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Posts only taxNumber and companyNumber to the same endpoint as editCompanySettings; a null
     * value drops its key.
     */
    public void editCompanyTaxIdSettings(String apiKey, String taxNumber, String companyNumber, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/company/set-company-settings";
        JSONObject params = new JSONObject();
        try {
            params.put("taxNumber", taxNumber);
            params.put("companyNumber", companyNumber);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Uploads a card transaction tagged with its payment source. The edition is checked before
     * terminal authorization: a MYPOS build always reports mypos and a SUNMI or BESTSERON build
     * always reports sunmi, even when the GP tom client is authorized; any other edition reports
     * gpTom when that client is authorized and sumUp otherwise. The choice is made before the try,
     * so an exception from Edition or GpTomClient reaches the caller instead of onError.
     */
    public void createTransaction(String apiKey, CardTransaction transaction, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/card/create-transaction";
        final TransactionSource source;
        if (Edition.getEdition() == Edition.MYPOS) {
            source = TransactionSource.mypos;
        } else if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) {
            source = TransactionSource.sunmi;
        } else if (GpTomClient.getInstance().isAuthorized()) {
            source = TransactionSource.gpTom;
        } else {
            source = TransactionSource.sumUp;
        }
        JSONObject params = new JSONObject();
        try {
            // toTransferJson fills params itself, using the source chosen above; an exception from
            // it is caught by the handler below.
            transaction.toTransferJson(params, source);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * from and to are sent as LocalDateTime.toString text, an ISO-8601 local date-time with no
     * zone or offset.
     */
    public void createReport(String apiKey, LocalDateTime from, LocalDateTime to, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/report/create-report";
        JSONObject params = new JSONObject();
        try {
            params.put("from", from.toString());
            params.put("to", to.toString());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Sends an error report with an optional stack trace and the stored company, user and device
     * ids. It has no callbacks and passes null as the error listener, and any failure while
     * building the request is only written to logcat under the tag conn, so this method never
     * reaches processError; its only effect on NetworkStatus is that a successful post clears the
     * problem flag.
     */
    public void logError(String apiKey, String tag, String message, Exception e) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        try {
            String url = serverLink.getApiServer()+"/log/error";
            // Without an exception stackTrace stays an empty string, so the stackTrace key is
            // present in every report.
            String stackTrace = "";
            if (e != null) {
                StringWriter sw = new StringWriter();
                // printStackTrace writes the trace, causes included, into the StringWriter, and
                // the flush comes before the buffer is read.
                PrintWriter pw = new PrintWriter(sw, true);
                e.printStackTrace(pw);
                pw.flush();
                stackTrace = sw.toString();
            }
            CompanyId companyId;
            UserId userId;
            DeviceId deviceId;
            // When settings storage is not available all three ids stay null and their keys are
            // omitted from the body.
            SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
            if (settingsStorage != null) {
                companyId = settingsStorage.getCompanyId();
                userId = settingsStorage.getUserId();
                deviceId = settingsStorage.getDeviceId();
            } else {
                companyId = null;
                userId = null;
                deviceId = null;
            }
            JSONObject params = new JSONObject();
            params.put("message", message);
            params.put("stackTrace", stackTrace);
            params.put("tag", tag);
            if (companyId != null) {
                params.put("companyId", companyId.getId());
            }
            if (userId != null) {
                params.put("userId", userId.getId());
            }
            if (deviceId != null) {
                params.put("deviceId", deviceId.getId());
            }
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                success();
            }, null);
            serverLink.getQueue().add(request);
        } catch (Exception ex) {
            Log.e("conn", Log.getStackTraceString(ex));
        }
    }

    /**
     * Posts an empty body; only the arrival of a response is checked.
     */
    public void sendConfirmEmail(String apiKey, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/user/send-confirm-email";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Sends the new address under email; the response content is ignored.
     */
    public void changeEmail(String apiKey, String email, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/user/change-email";
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Both passwords are sent in the same body; the response content is ignored and a server-side
     * rejection arrives through processError.
     */
    public void changePassword(String apiKey, String oldPassword, String newPassword, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/user/change-password";
        JSONObject params = new JSONObject();
        try {
            params.put("oldPassword", oldPassword);
            params.put("newPassword", newPassword);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Needs no API key: createPost gets null and only the email is sent.
     */
    public void lostPassword(String email, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/user/lost-password";
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            HttpRequest request = HttpRequest.createPost(null, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The orderId argument is sent under subscriptionId together with the purchase token; the
     * response content is ignored.
     */
    public void registerPayment(String apiKey, String orderId, String purchaseToken, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/gbilling/register-payment";
        JSONObject params = new JSONObject();
        try {
            params.put("subscriptionId", orderId);
            params.put("purchaseToken", purchaseToken);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * success() runs before email is read, so a response without email first clears the problem
     * flag and then processError sets it again when getString throws.
     */
    public void sendPaymentEmailInfo(String apiKey, SendPaymentEmailInfoResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/user/send-payment-info";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    String email = response.getString("email");
                    onSuccess.onResult(email);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Serializes bill items into an items array on the given object; it serves create, paid-bill,
     * add, update and both halves of a move. Its format differs from the receipt item format in
     * createReceipt: it adds code and color, accepts null priceWithoutTax and taxValue, and omits
     * loyalty points, tax type and additional taxes. Any null value disappears from its item
     * object.
     */
    private void addBillItems(JSONObject params, List<ReceiptItem> items) throws JSONException {
        JSONArray itemsArray = new JSONArray();
        for (ReceiptItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("receiptItemId", item.getReceiptItemId().getId().toString());
            itemJson.put("itemId", item.getItemId() != null ? item.getItemId().getId() : null);
            itemJson.put("text", item.getName());
            itemJson.put("itemPrice", item.getItemPrice() != null ? item.getItemPrice().toString() : null);
            itemJson.put("itemCount", item.getQuantity() != null ? item.getQuantity().toString() : null);
            itemJson.put("taxId", item.getTaxId() != null ? item.getTaxId().getId() : null);
            itemJson.put("taxPercent", item.getTaxPercent() != null ? item.getTaxPercent().toString() : null);
            itemJson.put("priceToPay", item.getPriceToPay().toString());
            itemJson.put("priceWithoutTax", item.getPriceWithoutTax() != null ? item.getPriceWithoutTax().toString() : null);
            itemJson.put("taxValue", item.getTaxValue() != null ? item.getTaxValue().toString() : null);
            itemJson.put("code", item.getCode());
            itemJson.put("color", item.getColor());
            itemJson.put("receiptItemType", item.getReceiptItemType().toApiValue());
            itemJson.put("note", item.getNote());
            itemJson.put("parentReceiptItemId", item.getParentReceiptItemId() != null ? item.getParentReceiptItemId().toString() : null);
            itemsArray.put(itemJson);
        }
        params.put("items", itemsArray);
    }

    /**
     * True only when the key exists and holds something other than JSON null; used to read every
     * optional field below.
     */
    private boolean isNotNull(JSONObject json, String name) throws JSONException {
        return json.has(name) && !json.isNull(name);
    }

    /**
     * Rebuilds ReceiptItems from a bill response. Each item requires receiptItemId, text,
     * priceToPay and receiptItemTypeV2, a different key from the receiptItemType key that
     * addBillItems writes; every other field becomes null when absent. Numbers arrive as strings
     * and are parsed with new BigDecimal, so "12.50" keeps scale 2.
     */
    private List<ReceiptItem> getBillItemsFromData(JSONObject data) throws JSONException {
        JSONArray itemsArray = data.getJSONArray("items");
        List<ReceiptItem> items = new ArrayList<>();
        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject itemJson = itemsArray.getJSONObject(i);
            ReceiptItemId receiptItemId = ReceiptItemId.fromString(itemJson.getString("receiptItemId"));
            ItemId itemId = isNotNull(itemJson, "itemId") ? ItemId.fromString(itemJson.getString("itemId")) : null;
            String name = itemJson.getString("text");
            BigDecimal itemPrice = isNotNull(itemJson, "itemPrice") ? new BigDecimal(itemJson.getString("itemPrice")) : null;
            BigDecimal quantity = isNotNull(itemJson, "itemCount") ? new BigDecimal(itemJson.getString("itemCount")) : null;
            TaxId taxId = isNotNull(itemJson, "taxId") ? TaxId.fromString(itemJson.getString("taxId")) : null;
            BigDecimal taxPercent = isNotNull(itemJson, "taxPercent") ? new BigDecimal(itemJson.getString("taxPercent")) : null;
            BigDecimal priceToPay = new BigDecimal(itemJson.getString("priceToPay"));
            BigDecimal priceWithoutTax = isNotNull(itemJson, "priceWithoutTax") ? new BigDecimal(itemJson.getString("priceWithoutTax")) : null;
            BigDecimal taxValue = isNotNull(itemJson, "taxValue") ? new BigDecimal(itemJson.getString("taxValue")) : null;
            Integer code = isNotNull(itemJson, "code") ? itemJson.getInt("code") : null;
            Integer color = isNotNull(itemJson, "color") ? itemJson.getInt("color") : null;
            ReceiptItemType receiptItemType = ReceiptItemType.fromApiValue(itemJson.getString("receiptItemTypeV2"));
            String note = isNotNull(itemJson, "note") ? itemJson.getString("note") : null;
            ReceiptItemId parentReceiptItemId = isNotNull(itemJson, "parentReceiptItemId") ? ReceiptItemId.fromString(itemJson.getString("parentReceiptItemId")) : null;
            List<AdditionalReceiptItemTax> additionalReceiptItemTaxList = new ArrayList<>();
            // The tax type is looked up in the locally stored company by taxId and stays UNKNOWN
            // when the company has no such tax. This lookup needs settings storage and a company,
            // and runs even when taxId is null.
            TaxType taxType = TaxType.UNKNOWN;
            Tax tax = PosApplication.get().getSettingsStorage().getCompany().getTax(taxId);
            if (tax != null) {
                taxType = tax.getTaxType();
            }
            // Loyalty points are set to zero and the additional-tax list to a fresh empty list,
            // because neither is read from the bill data.
            items.add(new ReceiptItem(receiptItemId, itemId, name, itemPrice, quantity, taxId, taxPercent,
                    priceWithoutTax, taxValue, priceToPay, code, color, receiptItemType, note, parentReceiptItemId, BigDecimal.ZERO, taxType, additionalReceiptItemTaxList));
        }
        return items;
    }

    /**
     * Builds a Bill from one bill object; receiptItems is passed straight through and is null when
     * getBills calls it for bills listed without items. color is optional, and customer data is
     * created only when both customerId and customerName are present and non-null, so a bill with
     * an id but no name ends up with no customer.
     */
    private Bill getBillFromData(JSONObject data, List<ReceiptItem> receiptItems) throws JSONException {
        String name = data.getString("name");
        BillId billId = BillId.fromString(data.getString("billId"));
        String userName = data.getString("userName");
        BigDecimal total = new BigDecimal(data.getString("total"));
        long timestamp = data.getLong("timestamp");
        BillType billType = BillType.deserialize(data.getString("billType"));
        int billNum = data.getInt("billNum");
        Integer color = isNotNull(data, "color") ? data.getInt("color") : null;
        CustomerData customerData = isNotNull(data, "customerId") && isNotNull(data, "customerName") ? new CustomerData(CustomerId.fromString(data.getString("customerId")), data.getString("customerName")) : null;
        return new Bill(billId, name, userName, total, timestamp, billType, billNum, receiptItems, customerData, color);
    }

    /**
     * Returns null when the response has no orders key but an empty list for an empty array, which
     * lets callers tell an absent list from zero orders. Orders here are deserialized with a time
     * difference of 0, unlike the order queries that compute an offset from the server timestamp.
     */
    private List<Order> processOrdersFromBill(JSONObject response) throws JSONException {
        if (response.has("orders")) {
            JSONArray ordersArray = response.getJSONArray("orders");
            List<Order> orders = new ArrayList<>();
            for (int i = 0; i < ordersArray.length(); i++) {
                orders.add(Order.deserialize(ordersArray.getJSONObject(i), 0));
            }
            return orders;
        } else {
            return null;
        }
    }

    /**
     * Creates an open bill from items, optionally with orders. billType is put as the enum object,
     * so its toString text is sent. billNum goes out as keepNumber and is omitted when null. In
     * the response billId and billName may be null, while a missing billNum becomes 0 because it
     * is read into an int; orders follow the null-versus-empty rule of processOrdersFromBill.
     */
    public void createBill(String apiKey, String name, String nameCounterPrefix, BillType billType, boolean paidBill,
        List<ReceiptItem> items, boolean separateOrders, boolean createOrders, Integer billNum,
        CustomerId customerId, CreateBillResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/create-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
            params.put("namePrefix", nameCounterPrefix);
            params.put("billType", billType);
            params.put("paidBill", paidBill);
            params.put("separateOrders", separateOrders);
            params.put("createOrders", createOrders);
            params.put("keepNumber", billNum);
            params.put("customerId", customerId != null ? customerId.getId().toString() : null);
            addBillItems(params, items);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    BillId billId = response.has("billId") && !response.isNull("billId") ? BillId.fromString(response.getString("billId")) : null;
                    String billName = response.has("billName") && !response.isNull("billName") ? response.getString("billName") : null;
                    int newBillNum = response.has("billNum") && !response.isNull("billNum") ? response.getInt("billNum") : 0;
                    List<Order> orders = processOrdersFromBill(response);
                    success();
                    onSuccess.onResult(billId, billName, newBillNum, orders);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Creates a bill for an existing receipt. The number is sent as billNumber, but the response
     * is read from billNum exactly as in createBill, and both share CreateBillResult.
     */
    public void createPaidBill(String apiKey, ReceiptId receiptId, List<ReceiptItem> items,boolean separateOrders, CustomerId customerId, Integer billNum, CreateBillResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/create-paid-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("receiptId", receiptId.getId().toString());
            params.put("separateOrders", separateOrders);
            params.put("customerId", customerId != null ? customerId.getId().toString() : null);
            params.put("billNumber", billNum);
            addBillItems(params, items);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    BillId billId = response.has("billId") && !response.isNull("billId") ? BillId.fromString(response.getString("billId")) : null;
                    String billName = response.has("billName") && !response.isNull("billName") ? response.getString("billName") : null;
                    int newBillNum = response.has("billNum") && !response.isNull("billNum") ? response.getInt("billNum") : 0;
                    List<Order> orders = processOrdersFromBill(response);
                    success();
                    onSuccess.onResult(billId, billName, newBillNum, orders);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Appends items to an existing bill, sending the bill's timestamp with them. billId is put as
     * the BillId object, so its toString text is sent, while customerId is converted explicitly.
     * The callback receives only the orders list from processOrdersFromBill.
     */
    public void addToBill(String apiKey, BillId billId, List<ReceiptItem> items, long timestamp, boolean separateOrders, boolean createOrders, CustomerId customerId, AddToBillResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/add-to-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", billId);
            params.put("timestamp", timestamp);
            params.put("separateOrders", separateOrders);
            params.put("createOrders", createOrders);
            params.put("customerId", customerId != null ? customerId.getId().toString() : null);
            addBillItems(params, items);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    List<Order> orders = processOrdersFromBill(response);
                    success();
                    onSuccess.onResult(orders);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Replaces a bill's items. Its success handler differs from the rest: a failure to read orders
     * does not reach onError but is logged through HttpUtil.logError and replaced by null, and an
     * exception from the caller's onSuccess is also only logged. onError is therefore called only
     * for HTTP or transport errors and for failures while building the request.
     */
    public void updateBill(String apiKey, BillId billId, List<ReceiptItem> items, long timestamp, boolean separateOrders, boolean createOrders, boolean standardUpdate, UpdateBillResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/update-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", billId);
            params.put("timestamp", timestamp);
            params.put("separateOrders", separateOrders);
            params.put("createOrders", createOrders);
            params.put("standardUpdate", standardUpdate);
            addBillItems(params, items);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                List<Order> orders;
                try {
                    orders = processOrdersFromBill(response);
                } catch (Exception e) {
                    orders = null;
                    HttpUtil.logError("cannot process result from bill update "+e.getMessage(), e, "billUpdate");
                }
                // success() sits outside both try blocks, so the problem flag is cleared even when
                // the orders could not be parsed.
                success();
                try {
                    onSuccess.onResult(orders);
                } catch (Exception e) {
                    HttpUtil.logError("cannot send result from bill update "+e.getMessage(), e, "billUpdate");
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Moves items between bills in one request: the source bill's items and the destination's
     * items are serialized by addBillItems into their own nested source and destination objects.
     * destinationBillId is optional and left out when null; namePrefix is sent either way. The
     * response's billId and billName are both optional and passed to onSuccess as read.
     */
    public void moveBillItems(String apiKey, BillId sourceBillId, List<ReceiptItem> sourceItems,
                              long timestamp, BillId destinationBillId, List<ReceiptItem> destinationItems,
                              String nameCounterPrefix, MoveBillResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/move-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", sourceBillId.getId().toString());
            params.put("timestamp", timestamp);
            JSONObject sourceParams = new JSONObject();
            JSONObject destinationParams = new JSONObject();
            // source and destination are attached before addBillItems fills them; put keeps the
            // references, so the items are part of the sent body.
            params.put("source", sourceParams);
            params.put("destination", destinationParams);
            if (destinationBillId != null) {
                params.put("destinationBillId", destinationBillId.getId().toString());
            }
            addBillItems(sourceParams, sourceItems);
            addBillItems(destinationParams, destinationItems);
            params.put("namePrefix", nameCounterPrefix);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    BillId billId = response.has("billId") && !response.isNull("billId") ? BillId.fromString(response.getString("billId")) : null;
                    String billName = response.has("billName") && !response.isNull("billName") ? response.getString("billName") : null;
                    success();
                    onSuccess.onResult(billId, billName);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * billId is put as the object, so its toString text is sent, and the timestamp travels with
     * the new name as in the other bill edits.
     */
    public void renameBill(String apiKey, BillId billId, String name, long timestamp, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/rename-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", billId);
            params.put("timestamp", timestamp);
            params.put("name", name);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Sends both the new number and the new name together with the bill's timestamp; the response
     * content is ignored.
     */
    public void changeBillNum(String apiKey, BillId billId, int billNum, String billName, long timestamp, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/change-bill-num";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", billId);
            params.put("timestamp", timestamp);
            params.put("billNum", billNum);
            params.put("billName", billName);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * A null color leaves the color key out of the body; otherwise it is sent as an int.
     */
    public void changeBillColor(String apiKey, BillId billId, Integer color, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/change-bill-color";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", billId);
            if (color != null) {
                params.put("color", color);
            }
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * A null customerId leaves the customerId key out, since org.json drops null values.
     */
    public void changeBillCustomer(String apiKey, BillId billId, CustomerId customerId, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/change-bill-customer";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", billId);
            params.put("customerId", customerId != null ? customerId.getId().toString() : null);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Fetches one bill with its items from a single response object: the items are parsed first
     * and then passed into getBillFromData. It uses the createPost overload that takes an extra
     * int, here 3000.
     */
    public void getBillDetail(String apiKey, BillId billId, GetBillDetailResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/get-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", billId.getId());
            HttpRequest request = HttpRequest.createPost(apiKey, url, 3000, params, response -> {
                try {
                    // Items and bill fields are read from the same top-level object, so a missing
                    // items array or a missing bill field fails the call as a whole.
                    Bill bill = getBillFromData(response, getBillItemsFromData(response));
                    success();
                    onSuccess.onResult(bill);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Lists bills from the bills array with null items, through the same createPost overload with
     * 3000; a bad entry fails the whole list.
     */
    public void getBills(String apiKey, GetBillsResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/get-bills";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, 3000, params, response -> {
                try {
                    List<Bill> bills = new ArrayList<>();
                    JSONArray billsArray = response.getJSONArray("bills");
                    for (int i = 0; i < billsArray.length(); i++) {
                        bills.add(getBillFromData(billsArray.getJSONObject(i), null));
                    }
                    success();
                    onSuccess.onResult(bills);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Sends the bill id and its timestamp; the response content is ignored.
     */
    public void removeBill(String apiKey, BillId billId, long timestamp, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/bill/remove-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", billId.getId());
            params.put("timestamp", timestamp);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The userName argument is sent under the message key together with shiftCode.
     */
    public void logout(String apiKey, String userName, String shiftCode, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/auth/logout-from-device";
        JSONObject params = new JSONObject();
        try {
            params.put("message", userName);
            params.put("shiftCode", shiftCode);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Uploads printer settings under server key names that differ from the arguments: printer
     * becomes printerName, characterAmount becomes lineCharacterCount and the escape code strings
     * become printEscCodesPrefix and printEscCodesSuffix. receiptPresentment and
     * cashDrawerOpenType are converted without a null check and must be set.
     */
    public void sendPrinterInfo(String apiKey, String printerType, String printer, boolean switchEcoPrint, boolean switchOpenDrawer,
                                boolean switchStripAccent, String encoding, String escCodesPrefix, String escCodesSuffix, int characterAmount,
            ReceiptPresentment receiptPresentment, boolean autoPrint, CashDrawerOpenType cashDrawerOpenType, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/update-printer-info";
        JSONObject params = new JSONObject();
        try {
            params.put("printerType", printerType);
            params.put("printerName", printer);
            params.put("switchEcoPrint", switchEcoPrint);
            params.put("switchOpenDrawer", switchOpenDrawer);
            params.put("switchStripAccent", switchStripAccent);
            params.put("encoding", encoding);
            params.put("printEscCodesPrefix", escCodesPrefix);
            params.put("printEscCodesSuffix", escCodesSuffix);
            params.put("lineCharacterCount", characterAmount);
            params.put("receiptPresentment", receiptPresentment.toApiValue());
            params.put("autoPrint", autoPrint);
            params.put("drawerOpenType", cashDrawerOpenType.toStorage());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Uploads the device's display and ordering settings. Most values keep their own names, but
     * autoPrintKitchenOrder travels as autoPrint, separateOrder as separateOrders and
     * receiptTemplateEnabled as receiptTemplate. barcodeType is sent as its enum name, the other
     * enums through toDbValue, and inputTypes as an array of their db values in list order.
     */
    public void sendSettingsInfo(String apiKey, List<InputType> inputTypes, SettingsStorage.BarcodeType barcodeType, boolean companyLanguage,
                                 int selectorColumns, boolean bigFontSalesItems, NumberingMode numberingMode, boolean printButton,
                                 boolean shareButton, boolean newReceiptButton, String cdWelcomeText, boolean autoPrintKitchenOrder, boolean showActiveOrders,
                                 boolean showFinishedOrders, boolean newReceiptAfterPayment, boolean showRemoteScanner, OrderCreationType orderCreationType,
                                 QuickTabMode quickTabMode, boolean showColorFilter, boolean hideOldOrders, boolean separateOrder, boolean receiptTemplateEnabled,
                                 OrderDisplayType orderDisplayType, OrderBillUpdateType orderBillUpdateType,
                                 VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/update-device-info";
        JSONObject params = new JSONObject();
        try {
            JSONArray inputTypesArray = new JSONArray();
            for (InputType inputType : inputTypes) {
                inputTypesArray.put(inputType.toDbValue());
            }
            params.put("inputTypes", inputTypesArray);
            params.put("barcodeType", barcodeType.name());
            params.put("companyLanguage", companyLanguage);
            params.put("selectorColumns", selectorColumns);
            params.put("bigFontSalesItems", bigFontSalesItems);
            params.put("numberingMode", numberingMode.toDbValue());
            params.put("printButton", printButton);
            params.put("shareButton", shareButton);
            params.put("newReceiptButton", newReceiptButton);
            params.put("cdWelcomeText", cdWelcomeText);
            params.put("autoPrint", autoPrintKitchenOrder);
            params.put("showActiveOrders", showActiveOrders);
            params.put("showFinishedOrders", showFinishedOrders);
            params.put("newReceiptAfterPayment", newReceiptAfterPayment);
            params.put("showRemoteScanner", showRemoteScanner);
            params.put("orderCreationType", orderCreationType.toDbValue());
            params.put("quickTabMode", quickTabMode.toDbValue());
            params.put("showColorFilter", showColorFilter);
            params.put("hideOldOrders", hideOldOrders);
            params.put("separateOrders", separateOrder);
            params.put("receiptTemplate", receiptTemplateEnabled);
            params.put("orderDisplayType", orderDisplayType.toDbValue());
            params.put("orderBillUpdateType", orderBillUpdateType.toDbValue());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The logo bytes arrive Base64-encoded in data and are decoded with Base64.DEFAULT; malformed
     * Base64 makes decode throw IllegalArgumentException, which is reported through processError.
     */
    public void downloadLogo(String apiKey, LogoId logoId, DownloadLogoResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/logo/download-logo";
        JSONObject params = new JSONObject();
        try {
            params.put("logoId", logoId.getId().toString());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    byte[] data = Base64.decode(response.getString("data"), Base64.DEFAULT);
                    success();
                    onSuccess.onResult(data);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * success() runs before any field is read. note and error are required strings; when data is
     * JSON null the callback receives null bytes with the note and error, otherwise the decoded
     * bytes.
     */
    public void downloadPaymentQRCode(String apiKey, ReceiptId receiptId, DownloadPaymentQrCodeResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/barcode/get-payment-qr-code";
        JSONObject params = new JSONObject();
        try {
            params.put("receiptId", receiptId.getId().toString());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    String note = response.getString("note");
                    String error = response.getString("error");
                    if (response.isNull("data")) {
                        onSuccess.onResult(null, note, error);
                    } else {
                        byte[] data = Base64.decode(response.getString("data"), Base64.DEFAULT);
                        onSuccess.onResult(data, note, error);
                    }
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Asks for at most one latest receipt (limit 1), optionally for one device; a null deviceId
     * drops the key. The clock offset is local time minus the server timestamp: a device reading
     * 1,000,500 ms against a server timestamp of 1,000,000 gives 500, which
     * LastReceipt.deserialize receives.
     */
    public void getLastReceipt(String apiKey, DeviceId deviceId, LastReceiptResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/receipt/get-last-receipts";
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", deviceId != null ? deviceId.getId() : null);
            params.put("limit", 1);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    long timestamp = response.getLong("timestamp");
                    String addedReceiptSuffix = response.getString("addedReceiptSuffix");
                    long timeDiff = System.currentTimeMillis() - timestamp;
                    JSONArray receiptsArray = response.getJSONArray("receipts");
                    success();
                    // When the receipts array is empty neither onSuccess nor onError is called, so
                    // the caller gets no callback at all.
                    if (receiptsArray.length() > 0) {
                        onSuccess.onResult(LastReceipt.deserialize(receiptsArray.getJSONObject(0), timeDiff), addedReceiptSuffix);
                    }
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Both customerId and customerName are read with getString, so a response missing either key
     * ends in onError rather than a null result.
     */
    public void getReceiptCustomer(String apiKey, ReceiptId receiptId, GetReceiptCustomerResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/receipt/get-receipt-customer";
        JSONObject params = new JSONObject();
        try {
            params.put("receiptId", receiptId.getId());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    CustomerId customerId = CustomerId.fromString(response.getString("customerId"));
                    String customerName = response.getString("customerName");
                    success();
                    onSuccess.onResult(customerId, customerName);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * billId, billName and billNumber are all required here, unlike the optional reading in
     * createReceipt; orders follow processOrdersFromBill's null-versus-empty rule.
     */
    public void getReceiptBill(String apiKey, ReceiptId receiptId, GetReceiptBillResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/receipt/get-receipt-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("receiptId", receiptId.getId());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    BillId billId = BillId.fromString(response.getString("billId"));
                    String receiptBillName = response.getString("billName");
                    Integer receiptBillNum = response.getInt("billNumber");
                    List<Order> orders = processOrdersFromBill(response);
                    success();
                    onSuccess.onResult(billId, receiptBillNum, receiptBillName, orders);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * categoryId and searchText are optional filters added only when non-null; categoryId is put
     * as the object, so its toString text is sent. includeStockMix is always true.
     */
    public void getStockStatus(String apiKey, CategoryId categoryId, String searchText, StockStatusResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/stock/get-actual-stock-data-selector";
        JSONObject params = new JSONObject();
        try {
            if (categoryId != null) {
                params.put("categoryId", categoryId);
            }
            if (searchText != null) {
                params.put("query", searchText);
            }
            params.put("includeStockMix", true);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    JSONArray array = response.getJSONArray("list");
                    List<StockStatus> stockStatusList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        StockStatus stockStatus = StockStatus.deserialize(array.getJSONObject(i));
                        stockStatusList.add(stockStatus);
                    }
                    success();
                    onSuccess.onResult(stockStatusList);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Queries orders with an optional age limit and color filter. A null secondsBack or colors
     * leaves its key out, while an empty colors list sends an empty colorFilter array.
     */
    public void getOrders(String apiKey, Integer secondsBack, List<Integer> colors, boolean orderDescending,
            boolean getCreated, boolean getFinished, LastOrdersResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/order/get-orders";
        JSONObject params = new JSONObject();
        try {
            if (secondsBack != null) {
                params.put("secondsBack", secondsBack);
            }
            if (colors != null) {
                JSONArray array = new JSONArray();
                for (Integer color : colors) {
                    // intValue unboxes each color, so a null entry in colors throws
                    // NullPointerException here and the call ends in onError via the outer
                    // handler.
                    array.put(color.intValue());
                }
                params.put("colorFilter", array);
            }
            params.put("orderDesc", orderDescending);
            params.put("getCreated", getCreated);
            params.put("getFinished", getFinished);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    // Created orders come first and finished orders are appended after them in one
                    // list, all deserialized with the same offset of local time minus server
                    // timestamp. Both arrays must be present in the response even when getCreated
                    // or getFinished is false, or getJSONArray throws.
                    long timestamp = response.getLong("timestamp");
                    long timeDiff = System.currentTimeMillis() - timestamp;
                    JSONArray ordersCreatedArray = response.getJSONArray("ordersCreated");
                    List<Order> orders = new ArrayList<>();
                    for (int i = 0; i < ordersCreatedArray.length(); i++) {
                        JSONObject orderJson = ordersCreatedArray.getJSONObject(i);
                        orders.add(Order.deserialize(orderJson, timeDiff));
                    }
                    JSONArray ordersFinishedArray = response.getJSONArray("ordersFinished");
                    for (int i = 0; i < ordersFinishedArray.length(); i++) {
                        JSONObject orderJson = ordersFinishedArray.getJSONObject(i);
                        orders.add(Order.deserialize(orderJson, timeDiff));
                    }
                    success();
                    onSuccess.onResult(orders);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Orders for one bill, each deserialized with the offset of local time minus server timestamp;
     * the orders array is required.
     */
    public void getOrdersForBill(String apiKey, BillId billId, LastOrdersResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/order/get-orders-for-bill";
        JSONObject params = new JSONObject();
        try {
            params.put("billId", billId.getId());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    long timestamp = response.getLong("timestamp");
                    long timeDiff = System.currentTimeMillis() - timestamp;
                    JSONArray ordersArray = response.getJSONArray("orders");
                    List<Order> orders = new ArrayList<>();
                    for (int i = 0; i < ordersArray.length(); i++) {
                        JSONObject orderJson = ordersArray.getJSONObject(i);
                        orders.add(Order.deserialize(orderJson, timeDiff));
                    }
                    success();
                    onSuccess.onResult(orders);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * orderFilter is sent under id as a UUID, and a null colors list leaves the filter out. The
     * response's orders and otherStationOrders arrays are each parsed with the same clock offset
     * and returned as two separate lists; both arrays are required.
     */
    public void getOrdersForReceipt(String apiKey, UUID orderFilter, List<Integer> colors, OrdersForReceiptResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/order/get-orders-for-receipt";
        JSONObject params = new JSONObject();
        try {
            params.put("id", orderFilter);
            if (colors != null) {
                JSONArray array = new JSONArray();
                for (Integer color : colors) {
                    array.put(color.intValue());
                }
                params.put("colorFilter", array);
            }
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    long timestamp = response.getLong("timestamp");
                    long timeDiff = System.currentTimeMillis() - timestamp;
                    List<Order> orders = new ArrayList<>();
                    JSONArray ordersArray = response.getJSONArray("orders");
                    for (int i = 0; i < ordersArray.length(); i++) {
                        JSONObject orderJson = ordersArray.getJSONObject(i);
                        orders.add(Order.deserialize(orderJson, timeDiff));
                    }
                    JSONArray otherStationOrdersArray = response.getJSONArray("otherStationOrders");
                    List<Order> otherStationOrders = new ArrayList<>();
                    for (int i = 0; i < otherStationOrdersArray.length(); i++) {
                        JSONObject orderJson = otherStationOrdersArray.getJSONObject(i);
                        otherStationOrders.add(Order.deserialize(orderJson, timeDiff));
                    }
                    success();
                    onSuccess.onResult(orders, otherStationOrders);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The success handler here has no try block: success() runs first, and an exception from
     * onSuccess is not turned into an onError call.
     */
    public void setOrderState(String apiKey, OrderId orderId, OrderState orderState, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/order/set-order-state";
        JSONObject params = new JSONObject();
        try {
            params.put("orderId", orderId.getId());
            params.put("orderState", orderState.toApiValue());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                success();
                onSuccess.onResult();
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Order ids are sent as an array in list order, so an empty list sends an empty orderIds
     * array; as in setOrderState, the success handler has no try.
     */
    public void setOrderStates(String apiKey, List<OrderId> orderIds, OrderState orderState, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/order/set-order-states";
        JSONObject params = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (OrderId orderId : orderIds) {
                array.put(orderId.getId());
            }
            params.put("orderIds", array);
            params.put("orderState", orderState.toApiValue());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                success();
                onSuccess.onResult();
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Posts an empty body; like the other order-state calls its success handler has no try, so a
     * callback exception does not reach onError.
     */
    public void deleteAllOrders(String apiKey, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/order/delete-all-orders";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                success();
                onSuccess.onResult();
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Fire-and-forget: a successful post clears the problem flag, and every failure is dropped
     * without logging or marking a problem.
     */
    public void setGaAppInstanceId(String apiKey, String gaAppInstanceId) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/user/set-ga-app-instance-id";
        JSONObject params = new JSONObject();
        try {
            params.put("appInstanceId", gaAppInstanceId);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                success();
            }, error -> {
                // ignore result
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            // ignore result
        }
    }

    /**
     * Fire-and-forget like setGaAppInstanceId; type and data are sent as eventType and data, with
     * a null value dropping its key.
     */
    public void sendCustomEvent(String apiKey, String type, String data) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/event/send-event";
        JSONObject params = new JSONObject();
        try {
            params.put("eventType", type);
            params.put("data", data);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                success();
            }, error -> {
                // ignore result
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            // ignore result
        }
    }

    /**
     * Each entry of devices is deserialized in order into the list passed to onSuccess; one bad
     * entry fails the call.
     */
    public void getDevices(String apiKey, DeviceListResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/device/get-devices";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    JSONArray array = response.getJSONArray("devices");
                    List<Device> result = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        result.add(Device.deserialize(array.getJSONObject(i)));
                    }
                    success();
                    onSuccess.onResult(result);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * cashRecordId, dateTime, cashRecordType, amount, currency and companyId are dereferenced and
     * must be non-null, while note and shiftCode may be null and are then omitted. amount goes
     * through BigDecimal.toString, so an amount held as 1E+2 is sent in that scientific form
     * rather than as 100.
     */
    public void createCashRecord(String apiKey, CashRecordId cashRecordId, CompanyId companyId, LocalDateTime dateTime, CashRecordType cashRecordType, BigDecimal amount, Currency currency, String note, String shiftCode, boolean cashDrawerOpened, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/cash/create-cash-record";
        JSONObject params = new JSONObject();
        try {
            params.put("cashRecordId", cashRecordId.getId().toString());
            params.put("dateTime", dateTime.toString());
            params.put("cashRecordType", cashRecordType.toApiValue());
            params.put("amount", amount.toString());
            params.put("currency", currency.getCurrencyCode());
            params.put("note", note);
            params.put("shiftCode", shiftCode);
            params.put("cashDrawerOpened", cashDrawerOpened);
            params.put("companyId", companyId.getId());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Central failure path for every call with callbacks. A local exception is logged as a general
     * network error, a missing VolleyError as its own error, and a VolleyError only when bit 0 of
     * the company flags is set, with status code, network time and body in the message: flags 5
     * gives 5 & 1 = 1, so it logs, while flags 4 gives 0, so it does not. The 400 and 401 handling
     * and the generic path follow.
     */
    private void processError(VolleyError error, ErrorResult onError, Exception e, ServerLink serverLink) {
        if (e != null) {
            Util.logException(null, "General network error", e);
        } else if (error == null) {
            Util.logException(null, "Server error is null", new RuntimeException("Server error is null"));
        } else if ((PosApplication.get().getSettingsStorage().getCompany().getFlags() & 1L) > 0L) {
            StringBuilder sb = new StringBuilder();
            if (error.networkResponse != null) {
                sb.append(error.networkResponse.statusCode);
                sb.append(" ");
                sb.append(error.networkResponse.networkTimeMs);
                sb.append(" ");
                if (error.networkResponse.data != null) {
                    sb.append(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                }
            }
            Util.logException(null, sb.toString(), error);
        }
        if (error != null && error.networkResponse != null) {
            // Only 400 and 401 are inspected for a server message; other statuses, errors without
            // a networkResponse and local exceptions all fall through to the generic path below.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                try {
                    // On 401 the stored auth is cleared and a company-changed broadcast sent
                    // before the body is parsed, so this happens even when the body carries no
                    // usable message.
                    if (error.networkResponse.statusCode == 401) {
                        PosApplication.get().getSettingsStorage().cleanAuth(false);
                        PosApplication.get().getCompanyRefresh().sendCompanyChangedBroadCast();
                    }
                    // A body that is not JSON or lacks a message key throws JSONException and
                    // continues to the generic path; with a message, the return below skips
                    // markProblem, so a server-sent message never marks the link as having a
                    // problem.
                    JSONObject json = new JSONObject(body);
                    String message = json.getString("message");
                    if (message != null) {
                        // onError may be null; the message is then dropped, but the early return
                        // still happens.
                        if (onError != null) {
                            onError.onError(message);
                        }
                        return;
                    }
                } catch (JSONException exception) {
                    // ignore exception
                }
            }
        }
        // Generic path: flags the link this request used as having a problem and gives the caller
        // NetworkStatus's general message instead of any detail.
        networkStatus.markProblem(true, serverLink);
        String errorMessage = networkStatus.getGeneralErrorMessage();
        if (onError != null) {
            onError.onError(errorMessage);
        }
    }

    /**
     * receiptTemplate is read with getString, so an absent key is an error rather than the empty
     * string getValue would have produced.
     */
    public void getReceiptTemplate(String apiKey, ReceiptTemplateResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/company/get-receipt-template";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    String receiptTemplate = response.getString("receiptTemplate");
                    success();
                    onSuccess.onResult(receiptTemplate);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * text is sent as query; each entry of subjects is deserialized into a Customer in order, and
     * a bad entry fails the call.
     */
    public void getCustomers(String apiKey, String text, GetCustomersResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/subject/get-customers-suggestion";
        JSONObject params = new JSONObject();
        try {
            params.put("query", text);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    JSONArray subjects = response.getJSONArray("subjects");
                    List<Customer> customerSuggestions = new ArrayList<>();
                    for (int i = 0; i < subjects.length(); i++) {
                        customerSuggestions.add(Customer.deserialize(subjects.getJSONObject(i)));
                    }
                    success();
                    onSuccess.onResult(customerSuggestions);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Looks a customer up by custom id. A JSON-null or absent customer gives onResult(null) rather
     * than an error, since isNull is true for both. success() is never called here, so a
     * successful lookup leaves the NetworkStatus problem flag as it was.
     */
    public void getCustomerByCustomId(String apiKey, String customId, GetCustomerByCustomIdResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/subject/get-customer-by-custom-id";
        JSONObject params = new JSONObject();
        try {
            params.put("customId", customId);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    if (!response.isNull("customer")) {
                        JSONObject customerObj = response.getJSONObject("customer");
                        Customer customer = Customer.deserialize(customerObj);
                        onSuccess.onResult(customer);
                    } else {
                        onSuccess.onResult(null);
                    }
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Posts a subject with the fixed type customer and returns the new id read from subjectId; any
     * null field is left out of the body.
     */
    public void createCustomer(String apiKey, String name, String email, String phone, String customId, String note,
                               CreateCustomerResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/subject/add-subject";
        JSONObject params = new JSONObject();
        try {
            params.put("type", "customer");
            params.put("name", name);
            params.put("email", email);
            params.put("phone", phone);
            params.put("customId", customId);
            params.put("note", note);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    CustomerId customerId = CustomerId.fromString(response.getString("subjectId"));
                    success();
                    onSuccess.onResult(customerId);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Same fields as createCustomer keyed by subjectId, without a type; the response content is
     * ignored.
     */
    public void editCustomer(String apiKey, CustomerId customerId, String name, String email, String phone, String customId, String note, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/subject/edit-subject";
        JSONObject params = new JSONObject();
        try {
            params.put("subjectId", customerId.getId());
            params.put("name", name);
            params.put("email", email);
            params.put("phone", phone);
            params.put("customId", customId);
            params.put("note", note);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Customer.deserialize reads the top-level response, which also holds loyaltyPoints. success()
     * runs first, so a missing loyaltyPoints key fails the call after the problem flag was
     * cleared.
     */
    public void getCustomer(String apiKey, CustomerId customerId, GetCustomerResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/subject/get-customer";
        JSONObject params = new JSONObject();
        try {
            params.put("subjectId", customerId.getId());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    Customer customer = Customer.deserialize(response);
                    // The double is converted through Double.toString before BigDecimal, so 0.1
                    // becomes exactly 0.1 rather than the long binary expansion that new
                    // BigDecimal(0.1) would give.
                    BigDecimal loyaltyPoints = new BigDecimal(Double.toString(response.getDouble("loyaltyPoints")));
                    onSuccess.onResult(customer, loyaltyPoints);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Each entry of stockData is deserialized in order; the array is required and one bad entry
     * fails the call.
     */
    public void getActualStockDataForInventory(String apiKey, GetActualStockData onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/stock/get-actual-stock-data-for-inventory";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    JSONArray stockDataArray = response.getJSONArray("stockData");
                    List<StockDataItem> stockData = new ArrayList<>();
                    for (int i = 0; i < stockDataArray.length(); i++) {
                        stockData.add(StockDataItem.deserialize(stockDataArray.getJSONObject(i)));
                    }
                    success();
                    onSuccess.onResult(stockData);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Adds stock records and stock-mix records in one request. The timestamp is the device's local
     * LocalDateTime.now() at the time of the call, not a caller value. Both lists are iterated
     * without a null check; empty lists send empty dataList and stockMixList arrays.
     */
    public void addStockRecords(String apiKey, String note, List<StockRecordSet> stockRecordSets, List<StockMixRecordSet> stockMixRecordSets, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/stock/add-stock-records";
        JSONObject params = new JSONObject();
        try {
            params.put("note", note);
            params.put("dateTime", LocalDateTime.now().toString());
            JSONArray dataList = new JSONArray();
            for (StockRecordSet stockRecordSet : stockRecordSets) {
                JSONObject record = new JSONObject();
                record.put("sku", stockRecordSet.getSku());
                // Quantities use toPlainString while prices use toString, so a quantity held as
                // 1E+3 goes out as 1000, whereas a price in the same form would go out as 1E+3.
                record.put("quantity", stockRecordSet.getQuantity().toPlainString());
                record.put("price", stockRecordSet.getPrice().toString());
                record.put("unitCode", stockRecordSet.getUnitCode());
                dataList.put(record);
            }
            params.put("dataList", dataList);
            JSONArray stockMixRecords = new JSONArray();
            for (StockMixRecordSet stockMixRecordSet : stockMixRecordSets) {
                JSONObject record = new JSONObject();
                record.put("itemId", stockMixRecordSet.getItemId().toString());
                record.put("quantity", stockMixRecordSet.getQuantity().toPlainString());
                stockMixRecords.put(record);
            }
            params.put("stockMixList", stockMixRecords);
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The whole response is handed to ServerConf.deserialize after success() has run; a
     * deserialization failure then goes to processError.
     */
    public void getServerConfiguration(String apiKey, GetServerConfiguration onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/conf/get-conf";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult(ServerConf.deserialize(response));
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * openNow is required and becomes the callback's second argument; state goes through
     * RemoteOrderState.deserialize.
     */
    public void getRemoteOrderState(String apiKey, GetRemoteOrderState onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/remote-order-settings/get-ro-settings-state";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult(RemoteOrderState.deserialize(JsonUtil.getString(response, "state")), response.getBoolean("openNow"));
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The state is sent in the form produced by its serialize method; the response content is
     * ignored.
     */
    public void setRemoteOrderState(String apiKey, RemoteOrderState state, VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/remote-order-settings/update-ro-settings-state";
        JSONObject params = new JSONObject();
        try {
            params.put("state", state.serialize());
            HttpRequest request = HttpRequest.createPost(apiKey, url, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Polls for a pending kiosk payment through the createPost overload with 3000. When paymentId
     * is null or absent the callback gets (null, null); otherwise the content array becomes cart
     * records in order.
     */
    public void obtainKioskLastPayment(String apiKey, GetKioskLastPaymentResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/kiosk-payment/obtain-last-payment-request";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, 3000, params, response -> {
                try {
                    if (!response.isNull("paymentId")) {
                        List<CartRecord> cartRecord = new ArrayList<>();
                        JSONArray contentArray = response.getJSONArray("content");
                        RemoteOrderPaymentId paymentId = RemoteOrderPaymentId.fromString(response.getString("paymentId"));

                        for (int i = 0; i < contentArray.length(); i++) {
                            cartRecord.add(CartRecord.deserialize(contentArray.getJSONObject(i)));
                        }
                        onSuccess.onResult(paymentId, cartRecord);
                    } else {
                        onSuccess.onResult(null, null);
                    }
                    // success() runs after the callback here, so an exception thrown by onSuccess
                    // skips it and processError runs instead.
                    success();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * cancelled is required; as in obtainKioskLastPayment, success() runs only after the callback
     * returns normally.
     */
    public void isKioskPaymentCancelled(String apiKey, RemoteOrderPaymentId orderId, IsKioskPaymentCancelledResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/kiosk-payment/is-cancelled";
        JSONObject params = new JSONObject();
        try {
            params.put("paymentId", orderId.getId().toString());
            HttpRequest request = HttpRequest.createPost(apiKey, url, 3000, params, response -> {
                try {
                    boolean cancelled = response.getBoolean("cancelled");
                    onSuccess.onResult(cancelled);
                    success();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Reports the state of a kiosk payment through the createPost overload with 5000. receiptId,
     * createdBillId and errorMessage are each added only when non-null, while the state is always
     * sent.
     */
    public void updateKioskPayment(String apiKey, RemoteOrderPaymentId orderId, RemoteOrderPaymentState orderState,
                                   ReceiptId receiptId, BillId createdBillId, String errorMessage,
            VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/kiosk-payment/update-payment";
        JSONObject params = new JSONObject();
        try {
            params.put("paymentId", orderId.getId().toString());
            if (receiptId != null) {
                params.put("receiptId", receiptId.getId().toString());
            }
            if (createdBillId != null) {
                params.put("billId", createdBillId.getId().toString());
            }
            if (errorMessage != null) {
                params.put("errorMessage", errorMessage);
            }
            params.put("state", orderState.toApiValue());
            HttpRequest request = HttpRequest.createPost(apiKey, url, 5000, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * state is required and converted with fromApiValue; success() runs only after the callback
     * returns normally.
     */
    public void getKioskPaymentResult(String apiKey, GetKioskPaymentResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/kiosk-payment/get-kiosk-payment-result";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, 3000, params, response -> {
                try {
                    RemoteOrderPaymentState state = RemoteOrderPaymentState.fromApiValue(response.getString("state"));
                    onSuccess.onResult(state);
                    success();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * The device id is sent as its string form and url is required in the response; this uses the
     * createPost overload with 5000.
     */
    public void getKioskUrl(String apiKey, DeviceId deviceId, GetKioskUrlResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/remote-order-settings/get-kiosk-code-link";
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", deviceId.getId().toString());
            HttpRequest request = HttpRequest.createPost(apiKey, url, 5000, params, response -> {
                try {
                    String kioskUrl = response.getString("url");
                    success();
                    onSuccess.onResult(kioskUrl);
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * A JSON-null or absent paymentRequestResponse passes null to the callback; otherwise the
     * nested object is deserialized. success() runs after the callback.
     */
    public void remoteCashRegisterTakePaymentRequest(String apiKey, TakePaymentRequestResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/remote-cash-register/take-payment-request";
        JSONObject params = new JSONObject();
        try {
            HttpRequest request = HttpRequest.createPost(apiKey, url, 3000, params, response -> {
                try {
                    RemoteCashRegisterPaymentRequest paymentRequest = !response.isNull("paymentRequestResponse") ? RemoteCashRegisterPaymentRequest.deserialize(response.getJSONObject("paymentRequestResponse")) : null;
                    onSuccess.onResult(paymentRequest);
                    success();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Reports a new state for a remote cash register payment request; createdReceiptId and
     * errorMessage are added only when non-null, and the id is sent under paymentId.
     */
    public void updateRemoteCashRegisterPayment(String apiKey, RemoteCashRegisterPaymentRequestId paymentRequestId, RemoteCashRegisterState newState,
                                                ReceiptId createdReceiptId, String errorMessage,
            VoidResult onSuccess, ErrorResult onError) {
        ServerLink serverLink = serverLinkProvider.getServerLink();
        String url = serverLink.getApiServer()+"/remote-cash-register/update-payment-request";
        JSONObject params = new JSONObject();
        try {
            params.put("paymentId", paymentRequestId.getId().toString());
            if (createdReceiptId != null) {
                params.put("receiptId", createdReceiptId.getId().toString());
            }
            if (errorMessage != null) {
                params.put("errorMessage", errorMessage);
            }
            params.put("state", newState.toApiValue());
            HttpRequest request = HttpRequest.createPost(apiKey, url, 5000, params, response -> {
                try {
                    success();
                    onSuccess.onResult();
                } catch (Exception e) {
                    processError(null, onError, e, serverLink);
                }
            }, error -> {
                processError(error, onError, null, serverLink);
            });
            serverLink.getQueue().add(request);
        } catch (Exception e) {
            processError(null, onError, e, serverLink);
        }
    }

    /**
     * Clears the shared problem flag, passing no link, in contrast to processError, which names
     * the link it marks.
     */
    private void success() {
        networkStatus.markProblem(false, null);
    }

    /**
     * Returns an empty string, never null, for an absent or JSON-null key; any other value goes
     * through getString.
     */
    private static String getValue(JSONObject json, String key) throws JSONException {
        if (!json.has(key) || json.isNull(key)) {
            return "";
        } else {
            return json.getString(key);
        }
    }

    /**
     * Shared by createAccountWithDevice, registerDevice and registerDeviceNoApiKey; the last
     * passes back the company and user ids it was given.
     */
    @FunctionalInterface
    public interface RegisterDevice {
        void onResult(String apiKey, CompanyId companyId, UserId userId, String initialDownloadCode, String welcomeMessage);
    }

    /**
     * Company and user ids arrive as plain UUIDs, not wrapped in CompanyId or UserId as for
     * RegisterDevice.
     */
    @FunctionalInterface
    public interface Login {
        void onResult(String apiKey, UUID companyId, UUID userId, boolean isAdmin);
    }

    @FunctionalInterface
    public interface TestUserCredentials {
        void onResult(Role role, List<Right> rights);
    }

    /**
     * minVersion receives the response's requiredVersion, and timestamp is the server's value
     * passed on unchanged.
     */
    @FunctionalInterface
    public interface PingResult {
        void onResult(boolean syncRequired, int minVersion, int recommendedVersion, long timestamp);
    }

    /**
     * Used by every call whose response content is ignored; invoked once per successful response,
     * and never for getLastReceipt-style empty results.
     */
    @FunctionalInterface
    public interface VoidResult {
        void onResult();
    }

    @FunctionalInterface
    public interface CompanyInfoResult {
        void onResult(Company company);
    }

    /**
     * Shared by createReceipt and updateReceipt; all four arguments may be null when the server
     * omits them.
     */
    @FunctionalInterface
    public interface ReceiptResult {
        void onResult(String computedData, BillId billId, String billName, Integer billNum);
    }

    /**
     * fiscalMessage and fiscalCode may be null; status and computedData are always read from the
     * response.
     */
    @FunctionalInterface
    public interface ReceiptFiscalStatusResult {
        void onResult(FiscalStatus status, String fiscalMessage, String fiscalCode, String computedData);
    }

    @FunctionalInterface
    public interface TaxResult {
        void onResult(List<Tax> taxes);
    }

    @FunctionalInterface
    public interface ItemResult {
        void onResult(List<Item> items);
    }

    /**
     * All three strings are non-null, an empty string standing for an absent field.
     */
    @FunctionalInterface
    public interface CompanySettingsResult {
        void onResult(String name, String header, String footer);
    }

    /**
     * The key is an empty string when the response has no apiKey.
     */
    @FunctionalInterface
    public interface GenerateTemporalApiKeyResult {
        void onResult(String key);
    }

    @FunctionalInterface
    public interface SendPaymentEmailInfoResult {
        void onResult(String email);
    }

    /**
     * billId and billName may be null, billNum is 0 when absent, and orders is null when the
     * response has no orders key.
     */
    @FunctionalInterface
    public interface CreateBillResult {
        void onResult(BillId billId, String billName, int billNum, List<Order> orders);
    }

    @FunctionalInterface
    public interface AddToBillResult {
        void onResult(List<Order> orders);
    }

    /**
     * orders is null both when the response has none and when they could not be parsed.
     */
    @FunctionalInterface
    public interface UpdateBillResult {
        void onResult(List<Order> orders);
    }

    /**
     * Both arguments may be null when the server omits them.
     */
    @FunctionalInterface
    public interface MoveBillResult {
        void onResult(BillId billId, String billName);
    }

    @FunctionalInterface
    public interface GetBillDetailResult {
        void onResult(Bill bill);
    }

    /**
     * Each Bill arrives without items, since getBills passes null to getBillFromData.
     */
    @FunctionalInterface
    public interface GetBillsResult {
        void onResult(List<Bill> bills);
    }

    @FunctionalInterface
    public interface DownloadLogoResult {
        void onResult(byte[] data);
    }

    /**
     * data is null when the server sends no bytes; note and error are always present.
     */
    @FunctionalInterface
    public interface DownloadPaymentQrCodeResult {
        void onResult(byte[] data, String note, String error);
    }

    /**
     * Called only with a receipt, never with null; addedContentSuffix receives the response's
     * addedReceiptSuffix.
     */
    @FunctionalInterface
    public interface LastReceiptResult {
        void onResult(LastReceipt receipt, String addedContentSuffix);
    }

    @FunctionalInterface
    public interface GetReceiptCustomerResult {
        void onResult(CustomerId customerId, String customerName);
    }

    /**
     * Arguments come as id, number, name, a different order from CreateBillResult's id, name,
     * number.
     */
    @FunctionalInterface
    public interface GetReceiptBillResult {
        void onResult(BillId billId, Integer billNum, String billName, List<Order> orders);
    }

    @FunctionalInterface
    public interface StockStatusResult {
        void onResult(List<StockStatus> stockStatus);
    }

    /**
     * Receives created orders followed by finished ones in one list, or the orders of one bill.
     */
    @FunctionalInterface
    public interface LastOrdersResult {
        void onResult(List<Order> items);
    }

    /**
     * The two lists come from the orders and otherStationOrders arrays respectively.
     */
    @FunctionalInterface
    public interface OrdersForReceiptResult {
        void onResult(List<Order> orders, List<Order> otherStationOrders);
    }

    @FunctionalInterface
    public interface DeviceListResult {
        void onResult(List<Device> devices);
    }

    @FunctionalInterface
    public interface ReceiptTemplateResult {
        void onResult(String template);
    }

    @FunctionalInterface
    public interface GetCustomersResult {
        void onResult(List<Customer> customers);
    }

    /**
     * customer is null when the server has no match.
     */
    @FunctionalInterface
    public interface GetCustomerByCustomIdResult {
        void onResult(Customer customer);
    }

    @FunctionalInterface
    public interface CreateCustomerResult {
        void onResult(CustomerId customerId);
    }

    /**
     * loyaltyPoints is built from the double's decimal string form.
     */
    @FunctionalInterface
    public interface GetCustomerResult {
        void onResult(Customer customer, BigDecimal loyaltyPoints);
    }

    @FunctionalInterface
    public interface GetActualStockData {
        void onResult(List<StockDataItem> stockData);
    }

    @FunctionalInterface
    public interface GetServerConfiguration {
        void onResult(ServerConf conf);
    }

    /**
     * showcaseOpen receives the response's openNow flag.
     */
    @FunctionalInterface
    public interface GetRemoteOrderState {
        void onResult(RemoteOrderState state, boolean showcaseOpen);
    }

    /**
     * Both arguments are null together when no payment is pending.
     */
    @FunctionalInterface
    public interface GetKioskLastPaymentResult {
        void onResult(RemoteOrderPaymentId requestId, List<CartRecord> cartRecords);
    }

    @FunctionalInterface
    public interface IsKioskPaymentCancelledResult {
        void onResult(boolean cancelled);
    }

    @FunctionalInterface
    public interface GetKioskPaymentResult {
        void onResult(RemoteOrderPaymentState state);
    }

    @FunctionalInterface
    public interface GetKioskUrlResult {
        void onResult(String url);
    }

    /**
     * paymentRequest is null when the response carries no paymentRequestResponse.
     */
    @FunctionalInterface
    public interface TakePaymentRequestResult {
        void onResult(RemoteCashRegisterPaymentRequest paymentRequest);
    }
}
