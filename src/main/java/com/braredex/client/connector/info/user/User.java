/*
 * Holds a user account, with serialize and deserialize converting it to and from a JSONObject
 * under the key constants. The id and the role are stored as text and parsed back through their
 * own types. The flag that allows the user on this device may be missing when read, and then it is
 * false. All other keys must be present, or deserialize throws JSONException.
 */
package com.braredex.client.connector.info.user;

import com.braredex.client.connector.info.Role;
import com.braredex.client.settings.user.UserId;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public JSONObject serialize() throws JSONException {
		JSONObject o = new JSONObject();
		o.put(USER_ID, userId.getId().toString());
		o.put(USER_NAME, userName);
		o.put(EMAIL, email);
		// The role is written through its own serialize and read back from a string by
		// Role.deserialize, so both sides must agree on that text form.
		o.put(ROLE, role.serialize());
		o.put(ALLOWED_FOR_DEVICE, allowedForDevice);
		return o;
	}

	public static User deserialize(JSONObject o) throws JSONException {
		UserId userId = UserId.fromString(o.getString(USER_ID));
		String userName = o.getString(USER_NAME);
		String email = o.getString(EMAIL);
		Role role = Role.deserialize(o.getString(ROLE));
		boolean allowedForDevice;
		// The key is checked first, so records saved without the flag still load, and the device
		// permission stays off for them.
		if (o.has(ALLOWED_FOR_DEVICE)) {
			allowedForDevice = o.getBoolean(ALLOWED_FOR_DEVICE);
		} else {
			allowedForDevice = false;
		}
		User u = new User(userId, userName, email, role, allowedForDevice);
		return u;
	}

	private static final String USER_ID = "userId";
	private static final String USER_NAME = "userName";
	private static final String EMAIL = "email";
	private static final String ROLE = "role";
	private static final String ALLOWED_FOR_DEVICE = "allowedForDevice";

	private final UserId userId;
	private final String userName;
	private final String email;
	private final Role role;
	private final boolean allowedForDevice;

	public User(UserId userId, String userName, String email, Role role, boolean allowedForDevice) {
		super();
		this.userId = userId;
		this.userName = userName;
		this.email = email;
		this.role = role;
		this.allowedForDevice = allowedForDevice;
	}

	public UserId getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmail() {
		return email;
	}

	public Role getRole() {
		return role;
	}

	public boolean isAllowedForDevice() {
		return allowedForDevice;
	}

}
