/*
 * Keeps two things in a private SharedPreferences file: the last device id, and a list of
 * per-company login entries with the most recently updated company first. `update` keeps only the
 * users allowed for the device, replaces that company's entry and puts it at the front. It then
 * writes both keys through one editor. `getUserList` and `getDeviceId` read them back. Missing or
 * unreadable JSON gives an empty list rather than an error.
 */
package com.braredex.client.settings.simplelogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.braredex.client.connector.info.user.User;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.user.DeviceId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleLoginStorage {

    private static final String INFO_LIST = "info_list";
    private static final String JSON_DATA = "json_data";
    private static final String DEVICE_ID = "device_id";

    private SharedPreferences sp;

    public SimpleLoginStorage(Context ctx) {
        sp = ctx.getSharedPreferences("SimpleLoginPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Example: with stored entries [A, B, C], an update for B gives [B', A, C], and an update for
     * a new company D gives [D, A, B, C]. The device id is overwritten on every call, whichever
     * company is updated.
     */
    public void update(CompanyId companyId, DeviceId deviceId, List<User> users) {
        List<User> allowedUsers = new ArrayList<>();
        for (User user : users) {
            if (user.isAllowedForDevice()) {
                allowedUsers.add(user);
            }
        }

        SharedPreferences.Editor edit = sp.edit();

        edit.putString(DEVICE_ID, deviceId.toString());

        // Reads what is already saved. If nothing is saved, or the JSON cannot be parsed, the list
        // is empty and only this company's entry ends up stored.
        List<SimpleLoginInfo> list = deserialize(sp.getString(JSON_DATA, null));

        // the updated company entry is moved to the front of the list
        for (int i = 0; i < list.size(); i++) {
            // Entries are matched on their `getId()` values. Only the first match is removed.
            if (list.get(i).getCompanyId().getId().equals(companyId.getId())) {
                list.remove(i);
                break;
            }
        }

        list.add(0, new SimpleLoginInfo(companyId, allowedUsers));

        // If serializing fails, the old JSON stays in place, but `apply` below still writes the
        // new device id.
        try {
            edit.putString(JSON_DATA, serialize(list));
        } catch (Exception e) {
            Log.e("serialize", e.getMessage(), e);
        }

        edit.apply();
    }

    private String serialize(List<SimpleLoginInfo> list) throws JSONException {
        JSONObject main = new JSONObject();
        JSONArray infoList = new JSONArray();
        main.put(INFO_LIST, infoList);

        for (SimpleLoginInfo info : list) {
            infoList.put(info.serialize());
        }
        return main.toString();
    }

    /**
     * Any failure is logged, and the entries read before it are kept. For example, a bad third
     * item returns the first two.
     */
    private List<SimpleLoginInfo> deserialize(String json) {
        List<SimpleLoginInfo> list = new ArrayList<>();
        try {
            if (json != null) {
                JSONObject main = new JSONObject(json);
                if (main.has(INFO_LIST)) {
                    JSONArray jsonArray = main.getJSONArray(INFO_LIST);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemJson = jsonArray.getJSONObject(i);
                        SimpleLoginInfo info = SimpleLoginInfo.deserialize(itemJson);
                        list.add(info);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("deserialize", e.getMessage(), e);
        }
        return list;
    }

    public DeviceId getDeviceId() {
        // Returns null until `update` has run once.
        String str = sp.getString(DEVICE_ID, null);
        if (str == null) {
            return null;
        }
        return DeviceId.fromString(str);
    }

    public List<SimpleLoginInfo> getUserList() {
        String json = sp.getString(JSON_DATA, null);
        return deserialize(json);
    }
}
