// Stand-in of the app's backend: accounts, login, devices, users, company settings, configuration, logo, events.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;

import stubs.backend.StubBackend.ApiError;
import stubs.backend.StubBackend.Call;

final class AccountHandlers {

    private AccountHandlers() {
    }

    static void register(StubBackend b) {
        b.route("/auth/login-with-password", false, c -> login(b.store(), c));
        b.route("/auth/test-user-credentials", true, AccountHandlers::testUserCredentials);
        b.route("/auth/generate-api-key", true, c -> Json.obj("apiKey", b.store().newSession(c.company(), c.session.user, null).apiKey));
        b.route("/auth/logout-from-device", true, c -> {
            b.store().sessions.remove(c.session.apiKey);
            return new JsonObject();
        });
        b.route("/device/create-account-with-device", false, c -> createAccount(b.store(), c));
        b.route("/device/register-device", true, c -> registerDevice(b.store(), c, c.company(), c.session.user, true));
        b.route("/device/register-device-no-api-key", false, c -> registerNoKey(b.store(), c));
        b.route("/device/ping", true, c -> ping(b.store(), c));
        b.route("/device/test-device", true, c -> new JsonObject());
        b.route("/device/update-device-mode", true, c -> {
            device(c).mode = Json.str(c.body, "deviceMode", "cashRegister");
            return new JsonObject();
        });
        b.route("/device/update-synced-status", true, c -> {
            device(c).syncedTimestamp = Json.lng(c.body, "syncTimeStamp", 0);
            return new JsonObject();
        });
        b.route("/device/update-device-info", true, c -> {
            device(c).settings = c.body;
            return new JsonObject();
        });
        b.route("/device/update-printer-info", true, c -> {
            device(c).printer = c.body;
            return new JsonObject();
        });
        b.route("/device/get-devices", true, AccountHandlers::devices);
        b.route("/company/get-company-info", true, c -> Store.companyInfo(c.company(), c.session.user));
        b.route("/company/get-company-settings", true, c -> Json.obj("receiptCompanyName", c.company().seller,
            "receiptHeader", c.company().header, "receiptFooter", c.company().footer));
        b.route("/company/set-company-settings", true, c -> setCompanySettings(b, c));
        b.route("/company/get-receipt-template", true, c -> Json.obj("receiptTemplate",
            c.company().receiptTemplate != null ? c.company().receiptTemplate : ""));
        b.route("/conf/get-conf", true, c -> Json.obj("webSocket", true, "fiscalReceiverCount", 5,
            "fiscalReceiverIncrementWait", 2000, "fiscalReceiverBaseWait", 1000,
            "fiscalFrom", "cz".equals(c.company().fiscalMode) ? "2016-12-01T00:00:00" : null));
        b.route("/logo/download-logo", true, AccountHandlers::logo);
        b.route("/user/activate", true, c -> activate(b, c));
        b.route("/user/lost-password", false, c -> lostPassword(b.store(), c));
        b.route("/user/change-email", true, c -> changeEmail(b, c));
        b.route("/user/change-password", true, AccountHandlers::changePassword);
        b.route("/user/send-confirm-email", true, c -> sendConfirmEmail(b.store(), c));
        b.route("/user/send-payment-info", true, c -> paymentInfo(b.store(), c));
        b.route("/user/set-ga-app-instance-id", true, c -> {
            c.session.user.gaAppInstanceId = Json.str(c.body, "appInstanceId");
            return new JsonObject();
        });
        b.route("/partner-device/activation", true, c -> {
            throw new ApiError(400, "Unknown or used activation code");
        });
        b.route("/gbilling/register-payment", true, c -> {
            throw new ApiError(400, "The payment is not confirmed; the company stays without premium");
        });
        b.route("/log/error", false, c -> {
            b.store().errorLog.add(c.body);
            if (b.store().errorLog.size() > 500) {
                b.store().errorLog.remove(0);
            }
            return new JsonObject();
        });
        b.route("/event/send-event", true, c -> {
            b.store().events.add(c.body);
            if (c.deviceId() == null) {
                return new JsonObject();
            }
            b.push(c.company().id, c.deviceId(), Json.obj("type", "clientEvent", "deviceId", c.deviceId(),
                "eventType", Json.str(c.body, "eventType", ""), "data", Json.str(c.body, "data", "")));
            return new JsonObject();
        });
        b.route("/remote-order-settings/get-ro-settings-state", true, c -> Json.obj(
            "state", c.company().remoteOrderState, "openNow", "open".equals(c.company().remoteOrderState)));
        b.route("/remote-order-settings/update-ro-settings-state", true, c -> {
            c.company().remoteOrderState = Json.str(c.body, "state", "open");
            return new JsonObject();
        });
        b.route("/remote-order-settings/get-kiosk-code-link", true, c -> Json.obj("url",
            "https://app.pos-vendor.example/kiosk/" + c.company().id + "?device=" + Json.str(c.body, "deviceId")));
    }

    static Store.Device device(Call c) {
        if (c.session.device == null) {
            throw new ApiError(400, "This key does not belong to a device");
        }
        return c.session.device;
    }

    private static JsonObject login(Store s, Call c) {
        String name = Json.str(c.body, "userName", "");
        String password = Json.str(c.body, "password", "");
        for (Store.Company company : s.companies.values()) {
            Store.User user = company.userByName(name);
            if (user != null && password.equals(user.password)) {
                Store.Session session = s.newSession(company, user, null);
                return Json.obj("apiKey", session.apiKey, "userId", user.id, "companyId", company.id,
                    "adminUser", "admin".equals(user.role));
            }
        }
        throw new ApiError(400, "Wrong user name or password");
    }

    private static JsonObject testUserCredentials(Call c) {
        Store.User user = c.company().userByName(Json.str(c.body, "userName", ""));
        if (user == null || !Json.str(c.body, "password", "").equals(user.password)) {
            throw new ApiError(400, "Wrong user name or password");
        }
        return Json.obj("role", user.role, "rights", Json.strings(Store.rightsOf(user.role)));
    }

    private static JsonObject registerDevice(Store s, Call c, Store.Company company, Store.User user, boolean full) {
        String deviceId = Json.str(c.body, "deviceId");
        if (deviceId == null) {
            throw new ApiError(400, "deviceId is missing");
        }
        Store.Device device = company.devices.get(deviceId);
        if (device == null) {
            device = new Store.Device(deviceId);
            device.name = "P" + (company.devices.size() + 1);
            company.devices.put(deviceId, device);
        }
        if (device.disabled) {
            throw new ApiError(400, "This device has been disabled");
        }
        device.userId = user.id;
        device.appVersion = Json.str(c.body, "appVersion");
        device.edition = Json.str(c.body, "edition");
        if (full) {
            device.androidId = Json.str(c.body, "androidId");
            device.settings.addProperty("modelName", Json.str(c.body, "modelName", ""));
        }
        Store.Session session = s.newSession(company, user, device);
        return Json.obj("deviceApiKey", session.apiKey, "companyId", company.id, "userId", user.id,
            "code", device.name, "welcomeMessage", "");
    }

    private static JsonObject registerNoKey(Store s, Call c) {
        Store.Company company = s.companyOf(Json.str(c.body, "companyId"));
        Store.User user = company != null ? company.users.get(Json.str(c.body, "userId")) : null;
        if (user == null || !user.allowedForDevice || user.name == null) {
            throw new ApiError(400, "The user cannot log in on this device");
        }
        return registerDevice(s, c, company, user, false);
    }

    private static JsonObject createAccount(Store s, Call c) {
        Store.Company company = s.newCompany(Store.newId());
        company.locale = Json.str(c.body, "locale", "cs-CZ");
        company.currency = Json.str(c.body, "currency", "CZK");
        company.timeZone = Json.str(c.body, "timeZone", "Europe/Prague");
        company.regRequired = true;
        Store.addTax(company, Store.newId(), "INCLUDED_IN_PRICE", "0.21", "VAT 21 %");
        Store.addTax(company, Store.newId(), "NO_TAX", null, "No VAT");
        Store.User user = new Store.User(Store.newId(), null, null, null);
        company.users.put(user.id, user);
        return registerDevice(s, c, company, user, true);
    }

    private static JsonObject ping(Store s, Call c) {
        Store.Device device = c.session.device;
        boolean syncRequired = device == null || device.syncedTimestamp < c.company().syncTimeStamp;
        if (device != null) {
            device.appVersion = Json.str(c.body, "appVersion", device.appVersion);
        }
        return Json.obj("syncRequired", syncRequired, "requiredVersion", 0, "recommendedVersion", s.recommendedVersion,
            "timestamp", System.currentTimeMillis());
    }

    private static JsonObject devices(Call c) {
        JsonArray list = new JsonArray();
        for (Store.Device d : c.company().devices.values()) {
            if (!d.disabled) {
                list.add(Json.obj("deviceId", d.id, "deviceMode", d.mode, "name", d.name, "type", "physical"));
            }
        }
        return Json.obj("devices", list);
    }

    private static JsonObject setCompanySettings(StubBackend b, Call c) {
        Store.Company company = c.company();
        company.seller = Json.str(c.body, "receiptCompanyName", company.seller);
        company.header = Json.str(c.body, "receiptHeader", company.header);
        company.footer = Json.str(c.body, "receiptFooter", company.footer);
        company.taxNumber = Json.str(c.body, "taxNumber", company.taxNumber);
        company.companyNumber = Json.str(c.body, "companyNumber", company.companyNumber);
        b.companyChanged(company);
        return new JsonObject();
    }

    private static JsonObject logo(Call c) {
        Store.Company company = c.company();
        if (company.logo == null || !Json.str(c.body, "logoId", "").equals(company.logoId)) {
            throw new ApiError(400, "Logo not found");
        }
        return Json.obj("data", Base64.getEncoder().encodeToString(company.logo));
    }

    private static JsonObject activate(StubBackend b, Call c) {
        Store.Company company = c.company();
        Store.User user = c.session.user;
        String name = Json.str(c.body, "userName", "").trim();
        String password = Json.str(c.body, "password", "");
        String email = Json.str(c.body, "email", "").trim();
        if (name.isEmpty() || password.length() < 4 || !email.contains("@")) {
            throw new ApiError(400, "Fill in a user name, a password of at least 4 characters and an e-mail");
        }
        for (Store.Company other : b.store().companies.values()) {
            Store.User same = other.userByName(name);
            if (same != null && same != user) {
                throw new ApiError(400, "The user name is already taken");
            }
        }
        user.name = name;
        user.password = password;
        user.email = email;
        user.emailConfirmed = false;
        company.regRequired = false;
        b.store().mails.add(new Store.Mail(email, "Confirm your e-mail", "Welcome " + name));
        b.companyChanged(company);
        return new JsonObject();
    }

    private static JsonObject lostPassword(Store s, Call c) {
        String email = Json.str(c.body, "email", "").trim();
        for (Store.Company company : s.companies.values()) {
            for (Store.User user : company.users.values()) {
                if (email.equalsIgnoreCase(user.email)) {
                    s.mails.add(new Store.Mail(user.email, "Password reset", "User " + user.name));
                    return new JsonObject();
                }
            }
        }
        throw new ApiError(400, "No account uses this e-mail");
    }

    private static JsonObject changeEmail(StubBackend b, Call c) {
        String email = Json.str(c.body, "email", "").trim();
        if (!email.contains("@")) {
            throw new ApiError(400, "Invalid e-mail");
        }
        c.session.user.email = email;
        c.session.user.emailConfirmed = false;
        b.store().mails.add(new Store.Mail(email, "Confirm your e-mail", "User " + c.session.user.name));
        b.companyChanged(c.company());
        return new JsonObject();
    }

    private static JsonObject changePassword(Call c) {
        Store.User user = c.session.user;
        if (!Json.str(c.body, "oldPassword", "").equals(user.password)) {
            throw new ApiError(400, "The current password is wrong");
        }
        String password = Json.str(c.body, "newPassword", "");
        if (password.length() < 4) {
            throw new ApiError(400, "The new password is too short");
        }
        user.password = password;
        return new JsonObject();
    }

    private static JsonObject sendConfirmEmail(Store s, Call c) {
        Store.User user = c.session.user;
        if (user.email == null) {
            throw new ApiError(400, "No e-mail is set");
        }
        s.mails.add(new Store.Mail(user.email, "Confirm your e-mail", "User " + user.name));
        return new JsonObject();
    }

    private static JsonObject paymentInfo(Store s, Call c) {
        Store.User user = c.session.user;
        if (user.email == null) {
            throw new ApiError(400, "No e-mail is set");
        }
        s.mails.add(new Store.Mail(user.email, "Premium payment details", "Company " + c.company().id));
        return Json.obj("email", user.email);
    }
}
