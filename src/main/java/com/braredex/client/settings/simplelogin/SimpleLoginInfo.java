/*
 * Pairs a company id with the users allowed to log in for that company. It converts to and from a
 * JSON object that holds the id as a string under "companyId" and a "users" array of `User`
 * objects. `SimpleLoginStorage` keeps a list of these, one per company.
 */
package com.braredex.client.settings.simplelogin;

import com.braredex.client.connector.info.user.User;
import com.braredex.client.settings.company.CompanyId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleLoginInfo {

    public static final String USERS = "users";
    public static final String COMPANY_ID = "companyId";

    private final CompanyId companyId;
    private final List<User> allowedUsers;

    public SimpleLoginInfo(CompanyId companyId, List<User> allowedUsers) {
        this.companyId = companyId;
        this.allowedUsers = allowedUsers;
    }

    public JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(COMPANY_ID, companyId.getId().toString());
        JSONArray users = new JSONArray();
        // The array is attached before it is filled. The object keeps that same array, so the
        // users added below appear in the output.
        json.put(USERS, users);
        for (User user : allowedUsers) {
            users.put(user.serialize());
        }
        return json;
    }

    /**
     * Throws `JSONException` when either key is missing or when an element of "users" is not an
     * object. An empty array gives an info with no users.
     */
    public static SimpleLoginInfo deserialize(JSONObject json) throws JSONException {
        List<User> allowedUsers = new ArrayList<>();
        JSONArray jsonArray = json.getJSONArray(USERS);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject userJson = jsonArray.getJSONObject(i);
            allowedUsers.add(User.deserialize(userJson));
        }
        CompanyId companyId = CompanyId.fromString(json.getString(COMPANY_ID));
        SimpleLoginInfo info = new SimpleLoginInfo(companyId, allowedUsers);

        return info;
    }

    public CompanyId getCompanyId() {
        return companyId;
    }

    /**
     * Returns the list held by this object, not a copy, so changes to it show up here.
     */
    public List<User> getAllowedUsers() {
        return allowedUsers;
    }
}
