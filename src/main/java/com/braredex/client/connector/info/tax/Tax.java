/*
 * Stores a tax definition and converts it to and from a JSONObject, with the key names fixed by
 * the constants. The id and the related tax ids are written as text and turned back into TaxId
 * objects when read. The type is written by its storage name, and text that does not match a type
 * reads back as UNKNOWN. The percent and the related list are optional on write. The name and the
 * deleted flag are required on read.
 */
package com.braredex.client.connector.info.tax;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tax implements Serializable {

	private final static String TAX_ID = "taxId";
	private final static String TAX_TYPE = "taxType";
	private final static String PERCENT = "percent";
	private final static String NAME = "name";
	private final static String RELATED_TAXES = "relatedTaxes";
	private final static String DELETED = "deleted";

	public Tax(TaxId taxId, TaxType taxType, BigDecimal percent, String name, List<TaxId> relatedTaxes, boolean deleted) {

		this.taxId = taxId;
		this.taxType = taxType;
		this.percent = percent;
		this.name = name;
		this.relatedTaxes = relatedTaxes;
		this.deleted = deleted;

	}

	private final TaxId taxId;
	private final TaxType taxType;
	private final BigDecimal percent;
	private final String name;
	private final List<TaxId> relatedTaxes;
	private final boolean deleted;

	/**
	 * The JSON this returns is the form that deserialize reads back. The one change on a round
	 * trip is that a null relatedTaxes list comes back as an empty list.
	 */
	public JSONObject serialize() throws JSONException {
		JSONObject o = new JSONObject();
		o.put(TAX_ID, taxId.getId().toString());
		o.put(TAX_TYPE, taxType.toStorage());
		// A null percent leaves the key out, and deserialize turns that back into null. A value
		// such as 21.50 is written as "21.50", so its scale is kept.
		if (percent != null) {
			o.put(PERCENT, percent.toString());
		}
		o.put(NAME, name);
		JSONArray a = new JSONArray();
		// Without this check a null list would throw here. With it, the key is left out, and on
		// read that gives an empty list.
		if (relatedTaxes != null) {
			for (int i = 0; i < relatedTaxes.size(); i++) {
				TaxId t = relatedTaxes.get(i);
				a.put(t.getId().toString());
			}
			o.put(RELATED_TAXES, a);
		}
		o.put(DELETED, deleted);
		return o;
	}

	public static Tax deserialize(JSONObject o) throws JSONException {
		TaxId taxId = TaxId.fromString(o.getString(TAX_ID));
		TaxType taxType = TaxType.fromStorage(o.getString(TAX_TYPE));
		BigDecimal percent;
		// An absent key and an explicit JSON null are treated the same way. The toString below
		// also accepts a JSON number as well as text.
		if (!o.has(PERCENT) || o.isNull(PERCENT)) {
			percent = null;
		} else {
			// Reading the stored text directly keeps the scale and precision: "21" stays
			// BigDecimal 21.
			percent = new BigDecimal(o.get(PERCENT).toString());
		}
		String name = o.getString(NAME);
		// optJSONArray gives null when the key is missing, so older data without related taxes
		// reads as an empty list.
		JSONArray relatedTaxesArray = o.optJSONArray(RELATED_TAXES);
		List<TaxId> relatedTaxes = new ArrayList<>();
		if (relatedTaxesArray != null) {
			for (int i = 0; i < relatedTaxesArray.length(); i++) {
				TaxId t = TaxId.fromString(relatedTaxesArray.getString(i));
				relatedTaxes.add(t);
			}
		}
		boolean deleted = o.getBoolean(DELETED);
		return new Tax(taxId, taxType, percent, name, relatedTaxes, deleted);
	}

	public TaxId getTaxId() {
		return taxId;
	}

	public TaxType getTaxType() {
		return taxType;
	}

	public BigDecimal getPercent() {
		return percent;
	}

	public String getName() {
		return name;
	}

	public List<TaxId> getRelatedTaxes() {
		return relatedTaxes;
	}

	public boolean isDeleted() {
		return deleted;
	}

}
