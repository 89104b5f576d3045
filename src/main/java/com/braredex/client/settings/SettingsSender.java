/*
 * Reads the current settings from the application's settings storage and pushes them to the server
 * in one connector service call. Nothing is sent when no API key is stored.
 */
package com.braredex.client.settings;

import com.braredex.client.PosApplication;

public class SettingsSender {

	public static void sendSettingsToServer() {

		SettingsStorage settings = PosApplication.get().getSettingsStorage();
		String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

		// Without an API key the method returns, so the settings remain only in local storage.
		if(apiKey == null)
			return;

		// The success and error callbacks are empty, so callers get no signal whether the server
		// accepted the settings.
		PosApplication.get().getConnectorService().sendSettingsInfo(
				apiKey,
				settings.getInputTypes(),
				settings.getBarcodeScannerType(),
				settings.isUseCompanyLanguage(),
				settings.getSelectorColumns(),
				settings.isBigFontSelector(),
				settings.getNumberingMode(),
				settings.isShowPrintButton(),
				settings.isShowShareButton(),
				settings.isShowNewReceiptButton(),
				settings.getCdWelcomeText(),
				settings.isOrderAutoPrint(),
				settings.isShowActiveOrders(),
				settings.isShowFinishedOrders(),
				settings.getNewReceiptAfterPayment(),
				settings.isShowRemoteScanner(),
				settings.getOrderCreationType(),
				settings.getQuickTabMode(),
				settings.isShowColorFilter(),
				settings.isHideOldOrders(),
				settings.isSeparateOrders(),
				settings.isEnableReceiptTemplate(),
				settings.getOrderDisplayType(),
				settings.getOrderBillUpdateType(),
				() -> {
				},
				errorString -> {
				}
				);

	}
}
