/*
 * Turns one server JSON object into an immutable Customer. deserialize reads each key through
 * optString, which treats an absent key and a JSON null the same way, then converts numbers and
 * the date from their text and hands everything to the constructor. The subject id and the name
 * use getString directly, so their absence throws JSONException.
 */
package com.braredex.client.connector.info.subject;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

/**
 * A customer (subject) as the server sends it. Only the id and the name are required. A missing or
 * JSON-null text field gives "" (the customer screen calls isEmpty on the custom id); a missing
 * number, date or flag gives null.
 */
public class Customer {

	public static Customer deserialize(JSONObject o) throws JSONException {
		// A subject id that is present but not UUID text throws IllegalArgumentException from
		// CustomerId.fromString; it is unchecked, so it escapes the declared JSONException.
		CustomerId customerId = CustomerId.fromString(o.getString(SUBJECT_ID));
		String name = o.getString(NAME);
		String email = textOrEmpty(o, EMAIL);
		String phone = textOrEmpty(o, PHONE);
		String customId = textOrEmpty(o, CUSTOM_ID);
		String note = textOrEmpty(o, NOTE);
		String type = textOrEmpty(o, TYPE);
		// Amounts come as numbers or as text; both go through their text form.
		String points = optString(o, LOYALTY_POINTS);
		// Text such as "12.50" gives a BigDecimal with scale 2; text that is not a number throws
		// NumberFormatException.
		BigDecimal loyaltyPoints = points != null ? new BigDecimal(points) : null;
		// The last visit is ISO local date-time text, as the receipts send it.
		String visit = optString(o, LAST_VISIT);
		// A value in any other text form throws DateTimeParseException.
		LocalDateTime lastVisit = visit != null ? LocalDateTime.parse(visit) : null;
		String amount = optString(o, LAST_AMOUNT);
		BigDecimal lastAmount = amount != null ? new BigDecimal(amount) : null;
		// The flag is kept as a Boolean, so an absent flag stays null and is not read as false.
		Boolean deleted = o.has(DELETED) && !o.isNull(DELETED) ? o.getBoolean(DELETED) : null;
		return new Customer(customerId, name, email, phone, customId, note, type, loyaltyPoints, lastVisit, lastAmount, deleted);
	}

	private static String textOrEmpty(JSONObject o, String key) throws JSONException {
		String s = optString(o, key);
		return s != null ? s : "";
	}

	/**
	 * Both checks run before getString, so getString only ever sees a present, non-null value; a
	 * JSON number comes back as its text, for example 150 gives "150".
	 */
	private static String optString(JSONObject o, String key) throws JSONException {
		if (!o.has(key) || o.isNull(key)) {
			return null;
		}
		return o.getString(key);
	}

	private static final String SUBJECT_ID = "subjectId";
	private static final String NAME = "name";
	private static final String EMAIL = "email";
	private static final String PHONE = "phone";
	private static final String CUSTOM_ID = "customId";
	private static final String NOTE = "note";
	private static final String TYPE = "type";
	private static final String LOYALTY_POINTS = "loyaltyPoints";
	private static final String LAST_VISIT = "lastVisit";
	private static final String LAST_AMOUNT = "lastAmount";
	private static final String DELETED = "deleted";

	private final CustomerId customerId;
	private final String name;
	private final String email;
	private final String phone;
	private final String customId;
	private final String note;
	private final String type;
	private final BigDecimal loyaltyPoints;
	private final LocalDateTime lastVisit;
	private final BigDecimal lastAmount;
	private final Boolean deleted;

	/**
	 * Stores the values as given, without checks, so a direct caller can pass null text fields
	 * that deserialize would have turned into "".
	 */
	public Customer(CustomerId customerId, String name, String email, String phone, String customId, String note,
					String type, BigDecimal loyaltyPoints, LocalDateTime lastVisit, BigDecimal lastAmount, Boolean deleted) {
		this.customerId = customerId;
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.customId = customId;
		this.note = note;
		this.type = type;
		this.loyaltyPoints = loyaltyPoints;
		this.lastVisit = lastVisit;
		this.lastAmount = lastAmount;
		this.deleted = deleted;
	}

	public CustomerId getCustomerId() {
		return customerId;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getCustomId() {
		return customId;
	}

	public String getNote() {
		return note;
	}

	public BigDecimal getLoyaltyPoints() {
		return loyaltyPoints;
	}

	public LocalDateTime getLastVisit() {
		return lastVisit;
	}

	public BigDecimal getLastAmount() {
		return lastAmount;
	}
}
