/*
 * Chooses the country implementation for the current company and sends each receipt, rounding and
 * settings call on to it. The country is found again on every call, using the company country
 * stored in the application settings. So a change to that setting takes effect on the next call
 * without rebuilding the service. The candidates are checked in the order the constructor adds
 * them, with a default used when none matches.
 */
package com.braredex.client.country;

import com.braredex.client.PosApplication;
import com.braredex.client.country.impl.AustraliaNewZealandCountry;
import com.braredex.client.country.impl.BangladeshCountry;
import com.braredex.client.country.impl.CanadaCountry;
import com.braredex.client.country.impl.CyprusCountry;
import com.braredex.client.country.impl.DefaultCountry;
import com.braredex.client.country.impl.SlovakCountry;
import com.braredex.client.country.impl.SwedenCountry;
import com.braredex.client.country.impl.USACountry;
import com.braredex.client.country.impl.UruguayCountry;
import com.braredex.client.country.impl.VenezuelaCountry;
import com.braredex.client.country.impl.cz.CzechiaCountry;
import com.braredex.client.country.impl.de.GermanyCountry;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.settings.fragment.SettingsArrayAdapter;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountryService {

	/**
	 * Because findCountry scans the list in the order entries were added, the first implementation
	 * that lists a code wins if two of them list it.
	 */
	private List<CountryInterface> countries = new CopyOnWriteArrayList<>();

	private CountryInterface defaultCreator;

	/**
	 * Created lazily by getInstance without synchronisation. The constructor is public, so other
	 * instances can also be made apart from this shared one.
	 */
	private static CountryService instance;

	public static CountryService getInstance() {
		if (instance == null) {
			instance = new CountryService();
		}
		return instance;
	}

	public CountryService() {
		countries.add(new CzechiaCountry());
		countries.add(new GermanyCountry());
		countries.add(new AustraliaNewZealandCountry());
		countries.add(new SlovakCountry());
		countries.add(new CanadaCountry());
		countries.add(new BangladeshCountry());
		countries.add(new VenezuelaCountry());
		countries.add(new UruguayCountry());
		countries.add(new USACountry());
		countries.add(new SwedenCountry());
		countries.add(new CyprusCountry());
		// The fallback is kept outside the list, so it is only used after no listed implementation
		// claims the code.
		defaultCreator = new DefaultCountry();
	}

	/**
	 * The code comes from getISO3Country on the company's country locale. A code that no entry
	 * lists returns the default implementation rather than null.
	 */
	public CountryInterface findCountry() {
		String code = PosApplication.get().getSettingsStorage().getCompany().getCountry().getLocale().getISO3Country();
		for (CountryInterface countryInterface : countries) {
			List<String> list = countryInterface.getSupportedISO3Countries();
			if (list.contains(code)) {
				return countryInterface;
			}
		}
		return defaultCreator;
	}

	public String computeClientComputedData(Receipt receipt) {
		return findCountry().computeClientComputedData(receipt);
	}

	public String getReceiptComputedHeader(Receipt receipt) {
		return findCountry().getReceiptComputedHeader(receipt);
	}

	public String getReceiptComputedFooter(Receipt receipt) {
		return findCountry().getReceiptComputedFooter(receipt);
	}

	public void validate(List<ReceiptItem> receiptItems) throws ValidateException {
		findCountry().validate(receiptItems);
	}

	public String getWarning(Receipt receipt) {
		return findCountry().getWarning(receipt);
	}
	
	public void addMenuItems(SettingsArrayAdapter adapter) {
		findCountry().addMenuItems(adapter);
	}
	
	public String getPricingUrl() {
		return findCountry().getPricingURL();
	}

	/**
	 * The onePriceIncTax flag is passed through unchanged. Its meaning depends on the chosen
	 * country's rounding rule.
	 */
	public BigDecimal roundTotal(BigDecimal total, boolean onePriceIncTax) {
		return findCountry().roundTotal(total, onePriceIncTax);
	}

}
