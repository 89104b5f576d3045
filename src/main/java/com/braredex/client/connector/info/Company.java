/*
 * Holds a company's receipt texts, catalogue (items, taxes, categories), users, rights and
 * subscription settings, and converts them to and from JSON through serialize and the static
 * deserialize. Items, taxes, categories and users are plain lists searched linearly by id or code.
 * SKU and barcode lookups instead go through two hash maps that are built lazily on the first such
 * lookup and dropped by clearBarcodeMap. deserialize insists on a core set of keys and fills
 * defaults for the rest, so JSON lacking the newer keys still loads. getComputedPremiumType and
 * getCashExchangeRates derive their results instead of returning a field as stored.
 */
package com.braredex.client.connector.info;

import com.braredex.client.barcode.WeightBarcodeDetector;
import com.braredex.client.connector.JsonUtil;
import com.braredex.client.connector.info.category.Category;
import com.braredex.client.connector.info.category.CategoryId;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.item.ItemId;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.connector.info.user.User;
import com.braredex.client.rights.Right;
import com.braredex.client.settings.company.Country;
import com.braredex.client.settings.user.UserId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

public class Company {
	private static final String		HEADER						= "header";
	private static final String		FOOTER						= "footer";
	private static final String		SELLER						= "seller";
	private static final String		LOCALE						= "locale";
	private static final String		ITEMS						= "items";
	private static final String		USER_NAME					= "userName";
	private static final String		EMAIL						= "email";
	private static final String		REG_REQUIRED				= "regRequired";
	private static final String		EMAIL_CONFIRMED				= "emailConfirmed";
	private static final String		CURRENCY					= "currency";
	private static final String		DEFAULT_PRINT_ENCODING		= "defaultPrintEncoding";
	private static final String		DEFAULT_POS_CODES			= "defaultPOSCodes";
	private static final String		ADDED_RECEIPT_SUFFIX		= "addedReceiptSuffix";
	private static final String		ROLE						= "role";
	private static final String		PREMIUM_TYPE				= "premiumType";
	private static final String		SUBSCRIPTION_TYPE			= "subscriptionType";
	private static final String		PREMIUM_VALID_TO			= "premiumValidTo";
	private static final String		PREMIUM_AUTO_RENEW			= "premiumAutoRenew";
	private static final String		SYNC_TIME_STAMP				= "syncTimeStamp";
	private static final String		CATEGORIES					= "categories";
	private static final String		USERS						= "users";
	private static final String		BANNER_PREMIUM_TEXT			= "bannerPremiumText";
	private static final String		LOGO_ID						= "logoId";
	private static final String		CUSTOMER_DISPLAY_ENABLED	= "customerDisplayEnabled";
	private static final String		INFO_TEXT					= "infoText";
	private static final String 	TAX_TYPES					= "taxTypes";
	private static final String		BANK_ACCOUNT				= "bankAccount";
	private static final String		RECEIPT_TEMPLATE			= "receiptTemplate";
	private static final String		FLAGS						= "flags";
	private static final String		RIGHTS						= "rights";
	private static final String		FISCAL_MODE					= "fiscalMode";
	private static final String 	TAXES						= "taxes";
	private static final String		CASH_EXCHANGE_RATES			= "cashExchangeRates";
	private static final String		CASH_EXCHANGE_RATE_CURRENCY = "currency";
	private static final String		CASH_EXCHANGE_RATE_RATE		= "rate";
	private static final String		TAX_NUMBER 					= "taxNumber";
	private static final String		COMPANY_NUMBER 				= "companyNumber";
	private static final String		EET_PREMISE_ID 				= "eetPremiseId";

	/**
	 * The flag values are distinct powers of two, so several can be combined in the flags field
	 * with bitwise or and tested with a mask, e.g. flags 3 has both bits set.
	 */
	public static final long		FLAG_LOG_NETWORK_ERRORS		= 1L;
	public static final long		FLAG_OFFICE_PAYMENT			= 2L;

	private String			header;
	private String			footer;
	private String			seller;
	private Country			country;
	private List<Item>		items;
	private List<Tax>		taxes;
	private List<Category>	categories;

	/**
	 * Lazy lookup caches keyed by SKU or barcode text; both stay null until the first getItemBySku
	 * or getItemBySkuContainsWeight call and are rebuilt only after clearBarcodeMap.
	 */
	private HashMap<String, Item>	barcodeMap;
	private HashMap<String, Item>	weightBarcodeMap;

	private String		userName;
	private String		email;
	private boolean		regRequired;
	private boolean		emailConfirmed;

	private Currency	currency;
	private String		defaultPrintEncoding;
	private String		defaultPOSCodes;
	private String addedReceiptSuffix;

	private Role				role;
	private List<TaxType>		taxTypes;
	private PremiumType			premiumType;
	private SubscriptionType	subscriptionType;
	private LocalDateTime		premiumValidTo;
	private boolean premiumAutoRenew;
	private Long	syncTimeStamp;
	private String	bannerPremiumText;
	private LogoId	logoId;
	private boolean customerDisplayEnabled;
	private List<User>	users;
	private String infoText;
	private String bankAccount;
	private String receiptTemplate;
	private long flags;
	private List<Right> rights;
	private FiscalMode fiscalMode;
	private String taxNumber;

	/**
	 * Holds only the extra currencies; the company's own currency is not stored here but is
	 * prepended with rate 1 by getCashExchangeRates.
	 */
	private List<CashExchangeRate> cashExchangeRates;

	private String	companyNumber;

	private Integer	eetPremiseId;

	/**
	 * Every argument is stored by reference with no copying or checks, so later changes to the
	 * passed lists show through this object, and the barcode caches go stale until clearBarcodeMap
	 * is called.
	 */
	public Company(String header, String footer, String seller, Country country, List<Item> items, List<Tax> taxes, List<Category> categories, String userName, String email, boolean regRequired, boolean emailConfirmed, Currency currency, String defaultPrintEncoding, String defaultPOSCodes, String addedReceiptSuffix, Role role, List<TaxType> taxTypes, PremiumType premiumType, SubscriptionType subscriptionType, LocalDateTime premiumValidTo, boolean premiumAutoRenew, Long syncTimeStamp, String bannerPremiumText, LogoId logoId, boolean customerDisplayEnabled, List<User> users, String infoText, String bankAccount, String receiptTemplate, long flags, List<Right> rights, FiscalMode fiscalMode, String taxNumber, List<CashExchangeRate> cashExchangeRates, String companyNumber, Integer eetPremiseId) {
		this.header = header;
		this.footer = footer;
		this.seller = seller;
		this.country = country;
		this.items = items;
		this.taxes = taxes;
		this.categories = categories;
		this.userName = userName;
		this.email = email;
		this.regRequired = regRequired;
		this.emailConfirmed = emailConfirmed;
		this.currency = currency;
		this.defaultPrintEncoding = defaultPrintEncoding;
		this.defaultPOSCodes = defaultPOSCodes;
		this.addedReceiptSuffix = addedReceiptSuffix;
		this.role = role;
		this.taxTypes = taxTypes;
		this.premiumType = premiumType;
		this.subscriptionType = subscriptionType;
		this.premiumValidTo = premiumValidTo;
		this.premiumAutoRenew = premiumAutoRenew;
		this.syncTimeStamp = syncTimeStamp;
		this.bannerPremiumText = bannerPremiumText;
		this.logoId = logoId;
		this.customerDisplayEnabled = customerDisplayEnabled;
		this.users = users;
		this.infoText = infoText;
		this.bankAccount = bankAccount;
		this.receiptTemplate = receiptTemplate;
		this.flags = flags;
		this.rights = rights;
		this.fiscalMode = fiscalMode;
		this.taxNumber = taxNumber;
		this.cashExchangeRates = cashExchangeRates;
		this.companyNumber = companyNumber;
		this.eetPremiseId = eetPremiseId;
	}

	/**
	 * Builds both caches in one go, guarded by barcodeMap alone; weightBarcodeMap is always
	 * created alongside it, so checking one map is enough. Requires items to be non-null.
	 */
	private void calculateBarcodeMap()
	{
		if (barcodeMap == null)
		{
			barcodeMap = new HashMap<>();
			weightBarcodeMap = new HashMap<>();

			// SKUs go in first so that the barcode pass below wins on a clash: if one item has SKU
			// "A1" and another lists barcode "A1", the lookup returns the second item. Within each
			// pass, a later item overwrites an earlier one with the same key.
			for (Item item : items)
		    {
		        if (item.getSku() != null && !item.getSku().isEmpty())
		        {
		            barcodeMap.put(item.getSku(), item);
					// A code gets a weight entry only when WeightBarcodeDetector.toWeightCore
					// returns non-null for it, and that entry is keyed by the returned core, not
					// by the full code.
					String barcodeCore = WeightBarcodeDetector.toWeightCore(item.getSku());
					if (barcodeCore != null)
					{
						weightBarcodeMap.put(barcodeCore, item);
					}
		        }
		    }
		    for (Item item : items)
		    {
		        for (String barcode : item.getBarcodes())
		        {
		            barcodeMap.put(barcode, item);

					String barcodeCore = WeightBarcodeDetector.toWeightCore(barcode);
					if (barcodeCore != null)
					{
						weightBarcodeMap.put(barcodeCore, item);
					}
		        }
		    }
		}
	}

	/**
	 * Clearing barcodeMap is enough to make calculateBarcodeMap rebuild both maps on the next
	 * lookup; call it after items or their SKUs or barcodes change.
	 */
	public void clearBarcodeMap()
	{
		barcodeMap = null;
	}
	
	/**
	 * Writes every field under its key constant. country, currency, role, premiumType,
	 * subscriptionType, fiscalMode and all the lists must be non-null, or a NullPointerException
	 * is thrown here.
	 */
	public JSONObject serialize() throws JSONException {
		JSONObject aJsonObject = new JSONObject();
		aJsonObject.put(HEADER, header);
		aJsonObject.put(FOOTER, footer);
		aJsonObject.put(SELLER, seller);
		aJsonObject.put(LOCALE, country.toApiString());
		JSONArray aItems = new JSONArray();
		for (int i = 0; i < items.size(); i++)
		{
			aItems.put(items.get(i).serialize());
		}
		aJsonObject.put(ITEMS, aItems);
		JSONArray aTaxes = new JSONArray();
		for (int i = 0; i < taxes.size(); i++)
		{
			aTaxes.put(taxes.get(i).serialize());
		}
		aJsonObject.put(TAXES, aTaxes);
		JSONArray aCategories = new JSONArray();
		for (int i = 0; i < categories.size(); i++)
		{
			aCategories.put(categories.get(i).serialize());
		}
		aJsonObject.put(CATEGORIES, aCategories);
		aJsonObject.put(USER_NAME, userName);
		aJsonObject.put(EMAIL, email);
		aJsonObject.put(REG_REQUIRED, regRequired);
		aJsonObject.put(EMAIL_CONFIRMED, emailConfirmed);
		aJsonObject.put(CURRENCY, currency.toString());
		aJsonObject.put(DEFAULT_PRINT_ENCODING, defaultPrintEncoding);
		aJsonObject.put(DEFAULT_POS_CODES, defaultPOSCodes);
		aJsonObject.put(ADDED_RECEIPT_SUFFIX, addedReceiptSuffix);
		aJsonObject.put(ROLE, role.serialize());
		JSONArray aTaxTypes = new JSONArray();
		for (int i = 0; i < taxTypes.size(); i++)
		{
			aTaxTypes.put(taxTypes.get(i).toStorage());
		}
		aJsonObject.put(TAX_TYPES, aTaxTypes);
		aJsonObject.put(PREMIUM_TYPE, premiumType.serialize());
		aJsonObject.put(SUBSCRIPTION_TYPE, subscriptionType.serialize());
		// Putting a null value removes the key in org.json, so absent dates, timestamps and texts
		// are simply left out of the output; deserialize handles that through its has and isNull
		// checks.
		aJsonObject.put(PREMIUM_VALID_TO, premiumValidTo != null ? premiumValidTo.toString() : null);
		aJsonObject.put(PREMIUM_AUTO_RENEW, premiumAutoRenew);
		aJsonObject.put(SYNC_TIME_STAMP, syncTimeStamp);
		aJsonObject.put(BANNER_PREMIUM_TEXT, bannerPremiumText);
		// The logo id is written as its id's string form only when present, and deserialize reads
		// it back with LogoId.fromString.
		if (logoId != null)
		{
			aJsonObject.put(LOGO_ID, logoId.getId().toString());
		}
		aJsonObject.put(CUSTOMER_DISPLAY_ENABLED, customerDisplayEnabled);
		JSONArray aUsers = new JSONArray();
		for (int i = 0; i < users.size(); i++)
		{
			aUsers.put(users.get(i).serialize());
		}
		aJsonObject.put(USERS, aUsers);
		aJsonObject.put(INFO_TEXT, infoText);
		aJsonObject.put(BANK_ACCOUNT, bankAccount);
		aJsonObject.put(RECEIPT_TEMPLATE, receiptTemplate);
		aJsonObject.put(FLAGS, flags);
		JSONArray aRights = new JSONArray();
		for (int i = 0; i < rights.size(); i++)
		{
			aRights.put(rights.get(i).serialize());
		}
		aJsonObject.put(RIGHTS, aRights);
		aJsonObject.put(FISCAL_MODE, fiscalMode.toApiValue());
		aJsonObject.put(TAX_NUMBER, taxNumber);
		JSONArray aCashExchangeRates = new JSONArray();

		// Writes the stored rates only, not the base-currency entry that getCashExchangeRates
		// adds, so a round trip does not duplicate that entry.
		for (int i = 0; i < cashExchangeRates.size(); i++)
		{
			JSONObject aExchangeRate = new JSONObject();
			aExchangeRate.put(CASH_EXCHANGE_RATE_CURRENCY, cashExchangeRates.get(i).getCurrency().getCurrencyCode());
			// toPlainString avoids exponent notation: a rate whose BigDecimal is 1E+2 is written
			// as "100". Writing it as text also keeps the exact digits and scale, so 25.50 stays
			// "25.50".
			aExchangeRate.put(CASH_EXCHANGE_RATE_RATE, cashExchangeRates.get(i).getExchangeRate().toPlainString());

			aCashExchangeRates.put(aExchangeRate);
		}

		aJsonObject.put(CASH_EXCHANGE_RATES, aCashExchangeRates);
		aJsonObject.put(COMPANY_NUMBER, companyNumber);
		aJsonObject.put(EET_PREMISE_ID, eetPremiseId);

		return aJsonObject;
	}

	/**
	 * Rebuilds a Company from the layout that serialize writes. getString, getBoolean and
	 * getJSONArray throw JSONException when a required key is absent, so any missing required key
	 * fails the whole call instead of producing a partial object.
	 */
	public static Company deserialize(JSONObject aJsonObject) throws JSONException {
		String aHeader = JsonUtil.getString(aJsonObject, HEADER);
		String aFooter = JsonUtil.getString(aJsonObject, FOOTER);
		String aSeller = JsonUtil.getString(aJsonObject, SELLER);
		// locale, items, taxes, regRequired, emailConfirmed, currency, defaultPrintEncoding,
		// defaultPOSCodes, role and taxTypes are required. Currency.getInstance also throws
		// IllegalArgumentException for a code it does not know.
		Country aCountry = Country.fromApiString(aJsonObject.getString(LOCALE));
		List<Item> aItems = new ArrayList<>();
		JSONArray aJsonArrayItems = aJsonObject.getJSONArray(ITEMS);
		for (int i = 0; i < aJsonArrayItems.length(); i++)
		{
			aItems.add(Item.deserialize(aJsonArrayItems.getJSONObject(i)));
		}
		List<Tax> aTaxes = new ArrayList<>();
		JSONArray aJsonArrayTaxes = aJsonObject.getJSONArray(TAXES);
		for (int i = 0; i < aJsonArrayTaxes.length(); i++)
		{
			aTaxes.add(Tax.deserialize(aJsonArrayTaxes.getJSONObject(i)));
		}
		List<Category> aCategories = new ArrayList<>();
		if (aJsonObject.has(CATEGORIES))
		{
			JSONArray aJsonArrayCategories = aJsonObject.getJSONArray(CATEGORIES);
			for (int i = 0; i < aJsonArrayCategories.length(); i++)
			{
				aCategories.add(Category.deserialize(aJsonArrayCategories.getJSONObject(i)));
			}
		}
		String aUserName = JsonUtil.getString(aJsonObject, USER_NAME);
		String aEmail = JsonUtil.getString(aJsonObject, EMAIL);
		boolean aRegRequired = aJsonObject.getBoolean(REG_REQUIRED);
		boolean aEmailConfirmed = aJsonObject.getBoolean(EMAIL_CONFIRMED);
		Currency aCurrency = Currency.getInstance(aJsonObject.getString(CURRENCY));
		String aDefaultPrintEncoding = aJsonObject.getString(DEFAULT_PRINT_ENCODING);
		String aDefaultPOSCodes = aJsonObject.getString(DEFAULT_POS_CODES);
		// A missing suffix becomes "" rather than null, so a company serialized with a null suffix
		// (whose key is therefore dropped) reads back with an empty string.
		String addedReceiptSuffix = aJsonObject.has(ADDED_RECEIPT_SUFFIX) ? aJsonObject.getString(ADDED_RECEIPT_SUFFIX) : "";
		Role aRole = Role.deserialize(aJsonObject.getString(ROLE));
		List<TaxType> aTaxTypes = new ArrayList<>();
		JSONArray aJsonArrayTaxTypes = aJsonObject.getJSONArray(TAX_TYPES);
		for (int i = 0; i < aJsonArrayTaxTypes.length(); i++)
		{
			aTaxTypes.add(TaxType.fromStorage(aJsonArrayTaxTypes.getString(i)));
		}
		// A missing key gives none, but a present key with an unmatched value goes through
		// PremiumType.deserialize and becomes premium_manual.
		PremiumType aPremiumType = PremiumType.none;
		if (aJsonObject.has(PREMIUM_TYPE))
		{
			aPremiumType = PremiumType.deserialize(aJsonObject.getString(PREMIUM_TYPE));
		}
		// When the key is absent, the subscription defaults to premium, not to a "none" value.
		SubscriptionType aSubscriptionType = SubscriptionType.premium;
		if (aJsonObject.has(SUBSCRIPTION_TYPE))
		{
			aSubscriptionType = SubscriptionType.deserialize(aJsonObject.getString(SUBSCRIPTION_TYPE));
		}
		// These optional fields accept both an absent key and an explicit JSON null, and map
		// either one to null, false or 0 as declared.
		LocalDateTime aPremiumValidTo = (aJsonObject.has(PREMIUM_VALID_TO) && !aJsonObject.isNull(PREMIUM_VALID_TO)) ? LocalDateTime.parse(aJsonObject.getString(PREMIUM_VALID_TO)) : null;
		boolean aPremiumAutoRenew = (aJsonObject.has(PREMIUM_AUTO_RENEW) && !aJsonObject.isNull(PREMIUM_AUTO_RENEW)) ? aJsonObject.getBoolean(PREMIUM_AUTO_RENEW) : false;
		Long aSyncTimeStamp = (aJsonObject.has(SYNC_TIME_STAMP) && !aJsonObject.isNull(SYNC_TIME_STAMP)) ? aJsonObject.getLong(SYNC_TIME_STAMP) : null;
		String abannerPremiumText = (aJsonObject.has(BANNER_PREMIUM_TEXT) && !aJsonObject.isNull(BANNER_PREMIUM_TEXT)) ? aJsonObject.getString(BANNER_PREMIUM_TEXT) : null;
		LogoId aLogoId = (aJsonObject.has(LOGO_ID) && !aJsonObject.isNull(LOGO_ID)) ? LogoId.fromString(aJsonObject.getString(LOGO_ID)) : null;
		boolean aCustomerDisplayEnabled = aJsonObject.has(CUSTOMER_DISPLAY_ENABLED) ? aJsonObject.getBoolean(CUSTOMER_DISPLAY_ENABLED) : false;
		List<User> aUsers = new ArrayList<>();
		if (aJsonObject.has(USERS))
		{
			JSONArray aJsonArrayUsers = aJsonObject.getJSONArray(USERS);
			for (int i = 0; i < aJsonArrayUsers.length(); i++)
			{
				aUsers.add(User.deserialize(aJsonArrayUsers.getJSONObject(i)));
			}
		}
		String aInfoText = (aJsonObject.has(INFO_TEXT) && !aJsonObject.isNull(INFO_TEXT)) ? aJsonObject.getString(INFO_TEXT) : null;
		String aBankAccount = (aJsonObject.has(BANK_ACCOUNT) && !aJsonObject.isNull(BANK_ACCOUNT)) ? aJsonObject.getString(BANK_ACCOUNT) : null;
		String aReceiptTemplate = (aJsonObject.has(RECEIPT_TEMPLATE) && !aJsonObject.isNull(RECEIPT_TEMPLATE)) ? aJsonObject.getString(RECEIPT_TEMPLATE) : null;
		long aFlags = (aJsonObject.has(FLAGS) && !aJsonObject.isNull(FLAGS)) ? aJsonObject.getLong(FLAGS) : 0L;
		List<Right> aRights = new ArrayList<>();
		if (aJsonObject.has(RIGHTS))
		{
			JSONArray aJsonArrayRights = aJsonObject.getJSONArray(RIGHTS);
			for (int i = 0; i < aJsonArrayRights.length(); i++)
			{
				aRights.add(Right.deserialize(aJsonArrayRights.getString(i)));
			}
		}
		// A missing key gives none, while an unrecognized value becomes unknown through
		// fromApiValue.
		FiscalMode aFiscalMode = FiscalMode.none;
		if (aJsonObject.has(FISCAL_MODE))
		{
			aFiscalMode = FiscalMode.fromApiValue(aJsonObject.getString(FISCAL_MODE));
		}

		String aTaxNumber = (aJsonObject.has(TAX_NUMBER) && !aJsonObject.isNull(TAX_NUMBER)) ? aJsonObject.getString(TAX_NUMBER) : null;

		List<CashExchangeRate> aCashExchangeRates = new ArrayList<>();
		if (aJsonObject.has(CASH_EXCHANGE_RATES))
		{
			JSONArray aJsonArrayCashExchangeRates = aJsonObject.getJSONArray(CASH_EXCHANGE_RATES);
			for (int i = 0; i < aJsonArrayCashExchangeRates.length(); i++)
			{
				JSONObject aJsonExchangeRate = aJsonArrayCashExchangeRates.getJSONObject(i);
				Currency aCurrency2 = Currency.getInstance(aJsonExchangeRate.getString(CASH_EXCHANGE_RATE_CURRENCY));
				// The rate is parsed from the string form that serialize writes, so "25.50"
				// becomes a BigDecimal with scale 2 and no binary rounding. A non-numeric string
				// throws NumberFormatException.
				BigDecimal aRate = new BigDecimal(aJsonExchangeRate.getString(CASH_EXCHANGE_RATE_RATE));
				aCashExchangeRates.add(new CashExchangeRate(aCurrency2, aRate));
			}
		}

		String aCompanyNumber = (aJsonObject.has(COMPANY_NUMBER) && !aJsonObject.isNull(COMPANY_NUMBER)) ? aJsonObject.getString(COMPANY_NUMBER) : null;
		Integer aEetPremiseId = (aJsonObject.has(EET_PREMISE_ID) && !aJsonObject.isNull(EET_PREMISE_ID)) ? aJsonObject.getInt(EET_PREMISE_ID) : null;

		return new Company(aHeader, aFooter, aSeller, aCountry, aItems, aTaxes, aCategories, aUserName, aEmail, aRegRequired, aEmailConfirmed, aCurrency, aDefaultPrintEncoding, aDefaultPOSCodes, addedReceiptSuffix, aRole, aTaxTypes, aPremiumType, aSubscriptionType, aPremiumValidTo, aPremiumAutoRenew, aSyncTimeStamp, abannerPremiumText, aLogoId, aCustomerDisplayEnabled, aUsers, aInfoText, aBankAccount, aReceiptTemplate, aFlags, aRights, aFiscalMode, aTaxNumber, aCashExchangeRates, aCompanyNumber, aEetPremiseId);
	}

	/**
	 * Returns the first item whose getmCode equals code, or null; duplicate codes are resolved by
	 * list order.
	 */
	public Item getItemByCode(int code) {
		for (int i = 0; i < items.size(); i++) {
			Item aItem = items.get(i);
			if (aItem.getmCode() == code) {
				return aItem;
			}
		}
		return null;
	}
	
	public Item getItemByItemId(ItemId itemId) {
		for (int i = 0; i < items.size(); i++) {
			Item aItem = items.get(i);
			if (aItem.getItemId().equals(itemId)) {
				return aItem;
			}
		}
		return null;
	}

	public Category getCategoryByCategoryId(CategoryId categoryId) {
		for (int i = 0; i < categories.size(); i++) {
			Category aCategory = categories.get(i);
			if (aCategory.getCategoryId().equals(categoryId)) {
				return aCategory;
			}
		}
		return null;
	}
	
	/**
	 * Checks the prefix against each code's decimal text: with codes 123 and 140, the prefix "14"
	 * gives true and "2" gives false. An empty prefix is true whenever at least one item exists.
	 */
	public boolean isItemPrefixValid(String prefix) {
		for (int i = 0; i < items.size(); i++) {			
			if (Integer.toString(items.get(i).getmCode()).startsWith(prefix)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Collects the digit that follows the prefix in each matching code. With codes 123, 140 and
	 * 15, prefix "1" gives {2, 4, 5} and "12" gives {3}. Prefix "123" gives an empty set, because
	 * the length check skips codes that equal the prefix exactly.
	 */
	public HashSet<Integer>	getAllowedNextNumbers(String prefix) {		
		HashSet<Integer>	aNumbers = new HashSet<Integer>();
		for (int i = 0; i < items.size(); i++) {			
			String aPLU = Integer.toString(items.get(i).getmCode());
			if (aPLU.startsWith(prefix) && aPLU.length() > prefix.length()) {
				aNumbers.add(Integer.parseInt("" + aPLU.charAt(prefix.length())));
			}
		}		
		return aNumbers;
	}

	/**
	 * Null or blank input returns null without building the caches. The lookup itself uses the
	 * untrimmed string, so " 123" does not match "123".
	 */
	public Item getItemBySku(String sku)
	{
		if (sku == null || sku.trim().isEmpty()) return null;

		calculateBarcodeMap();
		return barcodeMap.get(sku);
	}

	/**
	 * The argument is looked up as is among the weight cores, so it matches only when it already
	 * equals a core produced by WeightBarcodeDetector.toWeightCore, not a full scanned code.
	 */
	public Item getItemBySkuContainsWeight(String sku)
	{
		if (sku == null || sku.trim().isEmpty()) return null;

		calculateBarcodeMap();
		return weightBarcodeMap.get(sku);
	}

	public Tax getTax(TaxId taxId) {
		for (int i = 0; i < taxes.size(); i++) {
			Tax aTax = taxes.get(i);
			if (aTax.getTaxId().equals(taxId)) {
				return aTax;
			}
		}
		return null;
	}

	public String getHeader() {
		return header;
	}

	public String getFooter() {
		return footer;
	}

	public String getSeller() {
		return seller;
	}

	public Country getCountry() {
		return country;
	}

	/**
	 * Returns the internal list itself; adding, removing or editing items through it needs a
	 * following clearBarcodeMap so that the SKU lookups see the change.
	 */
	public List<Item> getItems() {
		return items;
	}

	public List<Tax> getTaxes() {
		return taxes;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmail() {
		return email;
	}

	public boolean isRegRequired() {
		return regRequired;
	}

	public boolean isEmailConfirmed() { return emailConfirmed; }

	public Currency getCurrency() {
		return currency;
	}

	/**
	 * Localizes the symbol with the country's locale; Currency.getSymbol falls back to the
	 * currency code when that locale has no symbol for it.
	 */
	public String getCurrencySymbol() {
		return currency.getSymbol(getCountry().getLocale());
	}

	public String getDefaultPrintEncoding() {
		return defaultPrintEncoding;
	}
	
	public String getDefaultPOSCodes() {
		return defaultPOSCodes;
	}

	public String getAddedReceiptSuffix() {
		return addedReceiptSuffix;
	}

	public Role getRole() {
		return role;
	}

	public List<TaxType> getTaxTypes() {
		return taxTypes;
	}

	public PremiumType getPremiumType() {
		return premiumType;
	}

	/**
	 * Treats premium as expired unless premiumValidTo lies strictly after the current local time:
	 * a stored premium_google with a validity ending yesterday, or ending exactly now, yields
	 * none.
	 */
	public PremiumType getComputedPremiumType() {
		if (getPremiumValidTo()== null || !getPremiumValidTo ().isAfter(LocalDateTime.now())) {
			return PremiumType.none;
		}
		else {
			return getPremiumType();
		}
	}

	public LocalDateTime getPremiumValidTo() {
		return premiumValidTo;
	}

	public boolean isPremiumAutoRenew() { return premiumAutoRenew; }

	public Long getSyncTimeStamp() {
		return syncTimeStamp;
	}

	public String getBannerPremiumText() {
		return bannerPremiumText;
	}

	public LogoId getLogoId() {
		return logoId;
	}

	public boolean isCustomerDisplayEnabled() {
		return customerDisplayEnabled;
	}

	/**
	 * Linear search over users; returns the first user whose id equals userId, or null.
	 */
	public User getUserById(UserId userId) {
		for (User user : users) {
			if (user.getUserId().equals(userId)) {
				return user;
			}
		}
		return null;
	}

	public List<User> getUsers() { return users; }

	/**
	 * Finds the id of the user whose name equals this company's userName, comparing
	 * case-sensitively; returns null when no user matches.
	 */
	public UserId getUserId() {
		for (User user : getUsers())
		{
			if (user.getUserName().equals(getUserName()))
			{
				return user.getUserId();
			}
		}
		return null;
	}

	public String getInfoText() { return infoText; }

	public String getBankAccount() {
		return bankAccount;
	}

	public String getReceiptTemplate() {
		return receiptTemplate;
	}

	public long getFlags() {
		return flags;
	}

	public List<Right> getRights() {
		return rights;
	}

	public SubscriptionType getSubscriptionType() {
		return subscriptionType;
	}

	public FiscalMode getServerFiscalMode() {
		return fiscalMode;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	/**
	 * Builds a new list each call with the company currency at index 0 and rate 1, followed by the
	 * stored rates. For example, a CZK company storing [EUR 25] returns [CZK 1, EUR 25]. Changes
	 * to the returned list do not affect this object.
	 */
	public List<CashExchangeRate> getCashExchangeRates() {
		if (cashExchangeRates == null)
		{
			cashExchangeRates = new ArrayList<>();
		}

		List<CashExchangeRate> list = new ArrayList<>(cashExchangeRates);
		list.add(0, new CashExchangeRate(currency, BigDecimal.ONE));
		return list;
	}

	public String getCompanyNumber() {
		return companyNumber;
	}

	public Integer getEetPremiseId() {
		return eetPremiseId;
	}
}
