/*
 * Wraps the connector service's bill calls and keeps a local copy of bills in private
 * SharedPreferences. Each server call passes the API key and, where needed, the separate-orders
 * setting, both read from settings at call time. The bill list is cached under one key per
 * company, and each bill's detail is cached under its own key. getBills refreshes that cache,
 * fetches details whose timestamp changed and removes details of bills no longer listed. When
 * reads fail, the cache is used. Most calls wrap their error callback so the error code is shown
 * as a toast before it is passed on.
 */
package com.braredex.client.bill.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.ErrorResult;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.settings.company.CompanyId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillsStorage {

    /**
     * Marks per-bill detail keys, and syncAllBills finds them by this prefix. The company list key
     * starts with "bills-" and does not match, because its fifth character differs.
     */
    private static final String BILL_PREFIX = "bill-";

    private Context context;
    private SharedPreferences sp;

    public BillsStorage(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("BillPreferences", Context.MODE_PRIVATE);
    }

    public void addNewBill(String billName, String billNum, BillType billType, boolean isSkipIfZero, List<ReceiptItem> items,
                           boolean saveOrders, Integer color, CustomerId customerId,
                           ConnectorService.CreateBillResult result, ErrorResult error) {
        // The setting is read on every call, so a change applies from the next request.
        boolean doSeparateOrdersForBill = PosApplication.get().getSettingsStorage().isSeparateOrders();

        PosApplication.get().getConnectorService().createBill(PosApplication.get().getSettingsStorage().getApiKey(), billName, billNum, billType, isSkipIfZero,
                items, doSeparateOrdersForBill, saveOrders, color, customerId, result, processErrorResult(error));
    }

    /**
     * The error callback is passed on without processErrorResult, so this call shows no toast of
     * its own.
     */
    public void createPaidBillWithOrders(ReceiptId receiptId, List<ReceiptItem> items,
                                         CustomerId customerId, Integer color, ConnectorService.CreateBillResult result, ErrorResult error) {
        boolean doSeparateOrdersForBill = PosApplication.get().getSettingsStorage().isSeparateOrders();

        PosApplication.get().getConnectorService().createPaidBill(PosApplication.get().getSettingsStorage().getApiKey(), receiptId, items,
                doSeparateOrdersForBill, customerId, color, result, error);
    }


    public void addToBill(BillId billId, List<ReceiptItem> items, long updateTimestamp, boolean saveOrders, CustomerId customerId,
                          ConnectorService.AddToBillResult result, ErrorResult error) {
        boolean doSeparateOrdersForBill = PosApplication.get().getSettingsStorage().isSeparateOrders();
        PosApplication.get().getConnectorService().addToBill(PosApplication.get().getSettingsStorage().getApiKey(), billId, items, updateTimestamp,
                doSeparateOrdersForBill, saveOrders, customerId, result, processErrorResult(error));
    }

    /**
     * On success, the list is cached, detail sync starts, and then the server list is delivered.
     * On failure, the cached list for the current company, which may be empty, is delivered
     * through result, and no error is reported.
     */
    public void getBills(ConnectorService.GetBillsResult result, ErrorResult processErrorResult) {
        PosApplication.get().getConnectorService().getBills(PosApplication.get().getSettingsStorage().getApiKey(), resultData -> {
            storeToLocal(resultData);
            // Runs after storeToLocal, so it reads back the list just stored.
            syncAllBills();
            result.onResult(resultData);
        }, error -> {
            result.onResult(loadFromLocal());

        });
    }

    /**
     * Compares the cached list with the cached details: it fetches details that are missing or
     * have a different timestamp, then deletes details of bills no longer in the list.
     */
    private void syncAllBills(){
        List<Bill> bills = loadFromLocal();
        for (Bill bill : bills){
            Bill billFromLocal = loadBillFromLocal(bill.getBillId());
            // Fetches run asynchronously, each result is stored when it arrives, and errors are
            // ignored, so a failed detail stays stale until a later sync.
            if (billFromLocal == null || billFromLocal.getTimestamp() != bill.getTimestamp()) {
                PosApplication.get().getConnectorService().getBillDetail(PosApplication.get().getSettingsStorage().getApiKey(), bill.getBillId(),
                        billResult -> {
                            storeBillToLocal(billResult);
                        }, error -> {
                        });
            }
        }

        // Remove stored bill details whose bill is no longer in the list
        List<String> oldBills = new ArrayList<>();
        // Counts every key in the preferences, not only bill keys. The loop stops once 202 keys
        // have been examined, so any stale details past that point are left in place.
        int cykles = 0;
        for (String spKey : sp.getAll().keySet()){
            if (spKey.startsWith(BILL_PREFIX)){
                BillId billId = BillId.fromString(spKey.substring(BILL_PREFIX.length()));
                boolean found = false;
                for (Bill bill : bills){
                    if (bill.getBillId().equals(billId)){
                        found = true;
                        break;
                    }
                }
                if (!found){
                    oldBills.add(spKey);
                }
            }
            cykles++;
            if (cykles > 201){
                break;
            }
        }

        // All removals go through one editor. apply writes them in the background.
        if (oldBills.size() > 0){
            SharedPreferences.Editor editor = sp.edit();
            for (String oldKey : oldBills){
                editor.remove(oldKey);
            }
            editor.apply();
        }
    }

    /**
     * On success, the detail is cached and delivered. On failure, a toast shows the error, then
     * the cached detail is delivered if there is one. Otherwise the error goes straight to
     * processErrorResult, unwrapped, so the toast appears only once.
     */
    public void getBill(BillId billId, ConnectorService.GetBillDetailResult result, ErrorResult processErrorResult) {

        PosApplication.get().getConnectorService().getBillDetail(PosApplication.get().getSettingsStorage().getApiKey(), billId, resultData -> {
            storeBillToLocal(resultData);
            result.onResult(resultData);
        }, error -> {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            Bill bill = loadBillFromLocal(billId);
            if (bill != null){
                result.onResult(bill);
            } else {
                processErrorResult.onError(error);
            }

        });
    }

    public void renameBill(BillId billId, String billName, long updateTimestamp, ConnectorService.VoidResult result, ErrorResult error) {
        PosApplication.get().getConnectorService().renameBill(PosApplication.get().getSettingsStorage().getApiKey(), billId, billName, updateTimestamp, result, processErrorResult(error));
    }

    public void changeBillNum(BillId billId, int billNum, String billNumName, long updateTimestamp, ConnectorService.VoidResult result, ErrorResult error) {
        PosApplication.get().getConnectorService().changeBillNum(PosApplication.get().getSettingsStorage().getApiKey(), billId, billNum, billNumName, updateTimestamp, result, processErrorResult(error));
    }

    public void changeBillColor(BillId billId, Integer color, ConnectorService.VoidResult result, ErrorResult error) {
        PosApplication.get().getConnectorService().changeBillColor(PosApplication.get().getSettingsStorage().getApiKey(), billId, color, result, processErrorResult(error));
    }

    public void changeBillCustomer(BillId billId, CustomerId customerId, ConnectorService.VoidResult result, ErrorResult error) {
        PosApplication.get().getConnectorService().changeBillCustomer(PosApplication.get().getSettingsStorage().getApiKey(), billId, customerId, result, processErrorResult(error));
    }

    public void updateBillItems(BillId billId, List<ReceiptItem> items, long updateTimestamp, boolean isSkipIfZero, boolean updateAllItems,
                                ConnectorService.UpdateBillResult result, ErrorResult error) {
        boolean doSeparateOrdersForBill = PosApplication.get().getSettingsStorage().isSeparateOrders();
        PosApplication.get().getConnectorService().updateBill(PosApplication.get().getSettingsStorage().getApiKey(), billId, items, updateTimestamp,
                doSeparateOrdersForBill, isSkipIfZero, updateAllItems, result, processErrorResult(error));
    }

    public void moveBillItems(BillId billId, List<ReceiptItem> itemsFrom, long updateTimestampFrom, BillId billIdTo, List<ReceiptItem> itemsTo,
                              ConnectorService.MoveBillResult result, ErrorResult error) {
        // The localized prefix is sent with the request, so the server can use it when items are
        // moved to a new bill.
        String newBillPrefix = context.getString(R.string.bill_new_prefix);

        PosApplication.get().getConnectorService().moveBillItems(PosApplication.get().getSettingsStorage().getApiKey(), billId, itemsFrom, updateTimestampFrom,
                billIdTo, itemsTo, newBillPrefix, result, processErrorResult(error));
    }

    public void removeBill(BillId billId, long updateTimestamp, ConnectorService.VoidResult result, ErrorResult error) {
        PosApplication.get().getConnectorService().removeBill(PosApplication.get().getSettingsStorage().getApiKey(), billId, updateTimestamp, result, processErrorResult(error));
    }

    /**
     * Wraps a callback so each error code is first shown as a short toast, then forwarded.
     */
    private ErrorResult processErrorResult(ErrorResult result) {
        return code -> {
            Toast.makeText(context, code, Toast.LENGTH_SHORT).show();
            result.onError(code);
        };
    }

    /**
     * Nothing is stored when there is no company id. A serialization failure is logged, and the
     * previously cached list stays.
     */
    private void storeToLocal(List<Bill> items) {
        try {
            JSONArray arr = new JSONArray();
            for (Bill bill : items) {
                arr.put(bill.serialize());
            }
            JSONObject ret = new JSONObject();
            ret.put("bills", arr);
            String content = ret.toString();

            CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
            if (companyId != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(getStorageKey(companyId), content);
                editor.apply();
            }
        } catch (JSONException e) {
            Util.logException(context, "Cannot store bills from storage " + e.getMessage(), e);
        }
    }


    /**
     * Overwrites any earlier detail for the same bill.
     */
    private void storeBillToLocal(Bill bill) {
        try {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(getBillKey(bill.getBillId()), bill.serialize().toString());
            editor.apply();

        } catch (JSONException e) {
            Util.logException(context, "Cannot store bills from storage " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when no detail is cached or the stored text cannot be parsed; the parse failure
     * is logged.
     */
    private Bill loadBillFromLocal(BillId billId){
        try {
            String billString = sp.getString(getBillKey(billId), null);
            if (billString == null){
                return null;
            }
            JSONObject billObject = new JSONObject(billString);
            return Bill.deserialize(billObject);
        } catch (JSONException e) {
            Util.logException(context, "Cannot store bills from storage " + e.getMessage(), e);
            return null;
        }


    }

    /**
     * Keyed by company, so lists of different companies are kept apart and only the current
     * company's list is read.
     */
    private String getStorageKey(CompanyId companyId) {
        return "bills-" + companyId.getId().toString();
    }

    private String getBillKey(BillId billId) {
        return BILL_PREFIX + billId.toString();
    }

    /**
     * Returns an empty list when there is no company id or nothing is cached. If parsing fails
     * partway, the bills read before the bad entry are returned.
     */
    public List<Bill> loadFromLocal() {
        List<Bill> ret = new ArrayList<>();
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        if (companyId != null) {
            String content = sp.getString(getStorageKey(companyId), null);
            if (content != null) {
                try {
                    JSONObject js = new JSONObject(content);
                    JSONArray arr = js.getJSONArray("bills");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        ret.add(Bill.deserialize(o));
                    }
                } catch (JSONException e) {
                    Util.logException(context, "Cannot read bills from storage " + e.getMessage() + " " + content, e);
                }
            }
        }
        return ret;
    }

    /**
     * Parses the whole cached list just to test whether it has at least one bill.
     */
    public boolean isLocalBillExist(){
        return loadFromLocal().size()>0;
    }
}
