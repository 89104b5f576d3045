// Stand-in of the app's backend: the HTTPS API server (REST, websocket, ARES host) and the eKasa unit, started in-process.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Entry point of the stand-in backend. {@link #start()} starts, once per JVM, the HTTPS server on 127.0.0.1
 * (port {@code stub.httpsPort}, default 443; key store {@code stub.keystore}, default target/stub-tls/server.p12,
 * password changeit) and the plain HTTP eKasa unit (port {@code stub.ekasaPort}, default 3010). With
 * {@code -Dstub.plain=true} the API server speaks plain HTTP (for quick tries without a key store).
 */
public final class StubBackend {

    /** Thrown by handlers: answered with the status code and {"message": ...}, which the app shows. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @FunctionalInterface
    interface Handler {
        /** Returns a JsonObject (sent as JSON) or a ready MockResponse. */
        Object handle(Call call);
    }

    /** One REST call: path, parsed body and the session of its X-Api-Key (null for key-less paths). */
    static final class Call {
        final String path;
        final JsonObject body;
        final Store.Session session;
        final RecordedRequest request;

        Call(String path, JsonObject body, Store.Session session, RecordedRequest request) {
            this.path = path;
            this.body = body;
            this.session = session;
            this.request = request;
        }

        Store.Company company() {
            return session.company;
        }

        String deviceId() {
            return session.device != null ? session.device.id : null;
        }

        String userName() {
            return session.user.name != null ? session.user.name : "";
        }
    }

    private static final class Route {
        final boolean needsKey;
        final Handler handler;

        Route(boolean needsKey, Handler handler) {
            this.needsKey = needsKey;
            this.handler = handler;
        }
    }

    private static final class Socket {
        final WebSocket ws;
        final String companyId;
        final String deviceId;
        final String deviceMode;

        Socket(WebSocket ws, String companyId, String deviceId, String deviceMode) {
            this.ws = ws;
            this.companyId = companyId;
            this.deviceId = deviceId;
            this.deviceMode = deviceMode;
        }
    }

    /** Kept referenced so the level sticks: MockWebServer logs every request at INFO. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private static StubBackend instance;

    private volatile Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final MockWebServer api = new MockWebServer();
    private final MockWebServer ekasaServer = new MockWebServer();
    private final EkasaServer ekasa = new EkasaServer();
    private volatile boolean offline;

    private StubBackend() {
        AccountHandlers.register(this);
        SalesHandlers.register(this);
        CatalogHandlers.register(this);
        RemoteHandlers.register(this);
    }

    /** Starts both servers once per JVM and returns the running instance. */
    public static synchronized StubBackend start() {
        if (instance == null) {
            StubBackend b = new StubBackend();
            try {
                b.startServers();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the stub backend: " + e, e);
            }
            instance = b;
        }
        return instance;
    }

    /** Stops both servers; a later start() begins again from the start data. */
    public static synchronized void stop() {
        if (instance != null) {
            try {
                instance.api.shutdown();
                instance.ekasaServer.shutdown();
            } catch (Exception e) {
                // ignore on shutdown
            }
            instance = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubBackend b = start();
        System.out.println("Stub backend on 127.0.0.1:" + b.apiPort() + " (eKasa on " + b.ekasaPort() + "), user "
            + Store.ADMIN_NAME + " / " + Store.ADMIN_PASSWORD);
        Thread.currentThread().join();
    }

    private void startServers() throws Exception {
        SERVER_LOG.setLevel(Level.WARNING);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        api.setProtocols(List.of(Protocol.HTTP_1_1));
        if (!Boolean.getBoolean("stub.plain")) {
            api.useHttps(sslContext().getSocketFactory(), false);
        }
        api.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return dispatchApi(request);
            }

            @Override
            public MockResponse peek() {
                return offline ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) : super.peek();
            }
        });
        api.start(local, Integer.getInteger("stub.httpsPort", 443));
        ekasaServer.setProtocols(List.of(Protocol.HTTP_1_1));
        ekasaServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                drain(ekasaServer);
                return ekasa.dispatch(request);
            }
        });
        ekasaServer.start(local, Integer.getInteger("stub.ekasaPort", 3010));
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-tls/server.p12");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public int apiPort() {
        return api.getPort();
    }

    public int ekasaPort() {
        return ekasaServer.getPort();
    }

    /** The live state; lock it (synchronized (backend.store())) while reading it from a test. */
    public Store store() {
        return store;
    }

    /** The eKasa unit's state (registered receipts, printed texts, drawer openings). */
    public EkasaServer ekasa() {
        return ekasa;
    }

    /** Whether a device holds an open websocket: a push sent before that is lost, as on the real server. */
    public boolean socketOpen() {
        return !sockets.isEmpty();
    }

    /** Drops all state and begins again from the start data (open websockets are closed). */
    public void reset() {
        for (Socket s : sockets) {
            s.ws.close(1001, "reset");
        }
        sockets.clear();
        offline = false;
        synchronized (this) {
            store = new Store();
        }
        ekasa.reset();
    }

    /** Offline the server drops each connection unanswered and its open websockets; its state is kept. */
    public void setOffline(boolean offline) {
        this.offline = offline;
        for (Socket s : offline ? sockets : List.<Socket>of()) {
            s.ws.close(1001, "offline");
        }
    }

    void route(String path, boolean needsKey, Handler handler) {
        routes.put(path, new Route(needsKey, handler));
    }

    // ---- requests made by the "outside world" (office, web menu), for tests and manual tries ----

    /** Queues a kiosk payment for a kiosk device (cart lines: itemId, quantity, modifiers, note) and pushes kioskPayment. */
    public String createKioskPaymentRequest(String companyId, String deviceId, JsonArray cart) {
        Store s = store;
        synchronized (s) {
            Store.Company c = s.companyOf(companyId);
            JsonArray lines = new JsonArray();
            for (int i = 0; i < cart.size(); i++) {
                JsonObject in = cart.get(i).getAsJsonObject();
                lines.add(Json.obj("itemId", Json.str(in, "itemId"), "quantity", Json.str(in, "quantity", "1"),
                    "modifiers", Json.arr(in, "modifiers"), "note", Json.str(in, "note", "")));
            }
            Store.PaymentRequest p = new Store.PaymentRequest(Store.newId(), deviceId,
                Json.obj("content", lines), "payRequest");
            c.kioskPayments.put(p.id, p);
            pushTo(c.id, deviceId, Json.obj("type", "kioskPayment", "deviceId", deviceId));
            return p.id;
        }
    }

    /** Cancels a kiosk payment, as the web menu does when the customer gives up. */
    public void cancelKioskPaymentRequest(String companyId, String paymentId) {
        Store s = store;
        synchronized (s) {
            s.companyOf(companyId).kioskPayments.get(paymentId).state = "cancelled";
        }
    }

    /**
     * Queues a payment request for a cash register device and pushes remoteCashRegisterStartPayment. items: itemId,
     * quantity and optional pricePerItem, note, discount; the price defaults to the item's price.
     */
    public String createCashRegisterPaymentRequest(String companyId, String deviceId, JsonArray items, String paymentType,
        String customerId) {
        Store s = store;
        synchronized (s) {
            Store.Company c = s.companyOf(companyId);
            JsonArray lines = new JsonArray();
            for (int i = 0; i < items.size(); i++) {
                JsonObject in = items.get(i).getAsJsonObject();
                JsonObject item = c.items.get(Json.str(in, "itemId"));
                lines.add(Json.obj("itemId", Json.str(in, "itemId"), "quantity", Json.str(in, "quantity", "1"),
                    "modifiers", new JsonArray(), "note", Json.str(in, "note"),
                    "pricePerItem", Json.str(in, "pricePerItem", item != null ? Json.str(item, "price", "0") : "0"),
                    "discount", Json.str(in, "discount"), "currency", c.currency));
            }
            JsonObject customer = customerId != null ? c.customers.get(customerId) : null;
            String id = Store.newId();
            JsonObject request = Json.obj("paymentId", id, "paymentType", paymentType, "customerId", customerId,
                "customerName", customer != null ? Json.str(customer, "name") : null, "items", lines);
            c.cashRegisterPayments.put(id, new Store.PaymentRequest(id, deviceId, request, "waiting"));
            push(c.id, null, Json.obj("type", "remoteCashRegisterStartPayment", "deviceId", deviceId, "companyId", c.id));
            return id;
        }
    }

    /** Disables a device as the office does: its keys stop working and it gets deviceDisable. */
    public void disableDevice(String companyId, String deviceId) {
        Store s = store;
        synchronized (s) {
            Store.Company c = s.companyOf(companyId);
            c.devices.get(deviceId).disabled = true;
            push(c.id, null, Json.obj("type", "deviceDisable", "deviceId", deviceId, "companyId", c.id));
        }
    }

    /** Mails the backend would have sent (lost password, confirmation, payment info, reports). */
    public List<Store.Mail> mails() {
        Store s = store;
        synchronized (s) {
            return List.copyOf(s.mails);
        }
    }

    // ---- websocket pushes ----

    /** Sends a message to every open socket of the company except those of exceptDeviceId. */
    void push(String companyId, String exceptDeviceId, JsonObject message) {
        String text = message.toString();
        for (Socket s : sockets) {
            if (s.companyId.equals(companyId) && (exceptDeviceId == null || !exceptDeviceId.equals(s.deviceId))) {
                s.ws.send(text);
            }
        }
    }

    void pushTo(String companyId, String deviceId, JsonObject message) {
        String text = message.toString();
        for (Socket s : sockets) {
            if (s.companyId.equals(companyId) && deviceId != null && deviceId.equals(s.deviceId)) {
                s.ws.send(text);
            }
        }
    }

    void companyChanged(Store.Company c) {
        c.touch();
        push(c.id, null, Json.obj("type", "companyRefresh"));
    }

    // ---- dispatching ----

    private static void drain(MockWebServer server) {
        try {
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                // recorded requests are not needed; keep memory flat
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private MockResponse dispatchApi(RecordedRequest request) {
        drain(api);
        if (offline) {
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        }
        String host = request.getHeader("Host");
        if (host != null && host.toLowerCase().startsWith("ares.gov.cz")) {
            return AresRegistry.answer(request);
        }
        String path = request.getRequestUrl() != null ? request.getRequestUrl().encodedPath() : request.getPath();
        Store s = store;
        Store.Session session = s.sessions.get(request.getHeader("X-Api-Key"));
        try {
            if (path.equals("/app-ws")) {
                return webSocket(request, session);
            }
            if (path.startsWith("/doc/")) {
                synchronized (s) {
                    return SalesHandlers.document(s, path);
                }
            }
            Route route = routes.get(path);
            if (route == null) {
                return json(404, Json.obj("message", "Unknown path " + path));
            }
            if (route.needsKey) {
                checkSession(s, session);
            }
            String text = request.getBody().readString(StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            Object result;
            synchronized (s) {
                result = route.handler.handle(new Call(path, body, session, request));
            }
            return result instanceof MockResponse ? (MockResponse) result : json(200, (JsonObject) result);
        } catch (ApiError e) {
            return json(e.code, Json.obj("message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return json(500, Json.obj("message", "Server error: " + e));
        }
    }

    /** An unknown or withdrawn key gets 401 with a message: the app then clears its login (ConnectorService.processError). */
    static void checkSession(Store s, Store.Session session) {
        if (session == null || !s.sessions.containsKey(session.apiKey)) {
            throw new ApiError(401, "Invalid API key");
        }
        if (session.device != null && session.device.disabled) {
            throw new ApiError(401, "This device has been disabled");
        }
    }

    static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body.toString());
    }

    private MockResponse webSocket(RecordedRequest request, Store.Session session) {
        checkSession(store, session);
        String mode = request.getRequestUrl() != null ? request.getRequestUrl().queryParameter("deviceMode") : null;
        String companyId = session.company.id;
        String deviceId = session.device != null ? session.device.id : null;
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private Socket socket;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                socket = new Socket(webSocket, companyId, deviceId, mode);
                sockets.add(socket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                sockets.remove(socket);
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                sockets.remove(socket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.remove(socket);
            }
        });
    }
}
