// Stand-in of the Czech company registry (ARES) REST lookup, answered on the API server for Host ares.gov.cz.
package stubs.backend;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class AresRegistry {

    private static final String PATH = "/ekonomicke-subjekty-v-be/rest/ekonomicke-subjekty/";

    /** A few made-up companies, by IČO. */
    private static final Map<String, JsonObject> COMPANIES = new LinkedHashMap<>();

    static {
        add("12345678", "Demo Bistro s.r.o.", "Na Příkopě 1, 11000 Praha 1", "CZ12345678");
        add("11223344", "Ukázková Firma a.s.", "Dlouhá 15, 60200 Brno", "CZ11223344");
        add("87654321", "Testovací Dílna s.r.o.", "Polní 7, 37001 České Budějovice", "CZ87654321");
        add("10000005", "Jan Novák", "Školní 3, 53002 Pardubice", null);
    }

    private AresRegistry() {
    }

    private static void add(String ico, String name, String address, String dic) {
        COMPANIES.put(ico, Json.obj("ico", ico, "obchodniJmeno", name, "sidlo", Json.obj("textovaAdresa", address),
            "dic", dic));
    }

    /**
     * Only the four made-up IČO numbers above are found, each with four fields; the real ARES
     * service answers for any registered subject and gives more fields.
     */
    static MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl() != null ? request.getRequestUrl().encodedPath() : request.getPath();
        if (!"GET".equals(request.getMethod()) || !path.startsWith(PATH)) {
            return StubBackend.json(404, Json.obj("kod", "NENALEZENO", "popis", "Neznámá cesta"));
        }
        JsonObject company = COMPANIES.get(path.substring(PATH.length()));
        if (company == null) {
            return StubBackend.json(404, Json.obj("kod", "NENALEZENO", "popis", "Ekonomický subjekt nebyl nalezen"));
        }
        return StubBackend.json(200, company);
    }
}
