// Stand-in of the Comgate payment app: answers the app's `switchio.pay.ECR` payment request with a result Intent.
package stubs.apps;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the request the app sends ({@code app://switchiopay/api/main/v4/payment?data={json}} with transactionId, amount
 * in minor units, numeric currencyCode and invoiceNumber) and answers with extra {@code transaction_result}: the JSON
 * that ComgateTransaction.deserialize reads. A declined payment is answered with RESULT_OK too, its response code tells.
 */
public final class ComgatePaymentApp {
    public static final String ACTION = "switchio.pay.ECR";
    public static final String RESULT_EXTRA = "transaction_result";

    private static int sequenceNumber = 0;

    private ComgatePaymentApp() {
    }

    /** The payment app's answer: result code and result Intent (null when cancelled). */
    public static final class Answer {
        public final int resultCode;
        public final Intent data;

        Answer(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public static boolean handles(Intent intent) {
        return intent != null && ACTION.equals(intent.getAction());
    }

    /** Approves the payment, or declines it when {@code decline} is set; an unreadable request is cancelled. */
    public static Answer pay(Intent request, boolean decline) {
        String uri = request.getDataString();
        int at = uri != null ? uri.indexOf("data=") : -1;
        if (at < 0) {
            return new Answer(Activity.RESULT_CANCELED, null);
        }
        try {
            JSONObject in = new JSONObject(uri.substring(at + "data=".length()));
            int seq = ++sequenceNumber;
            JSONObject out = new JSONObject();
            out.put("transactionId", in.getString("transactionId"));
            out.put("transactionType", "SALE");
            out.put("aid", "A0000000041010");
            out.put("amount", in.getInt("amount"));
            out.put("appLabel", "MASTERCARD");
            out.put("reversal", false);
            out.put("brand", "MASTERCARD");
            out.put("currency", in.getInt("currencyCode"));
            out.put("dateTimeTerminal", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date()));
            if (in.has("invoiceNumber") && !in.isNull("invoiceNumber")) {
                out.put("invoiceNumber", in.getString("invoiceNumber"));
            }
            if (decline) {
                out.put("responseCode", "05");
                out.put("responseMessage", "DECLINED");
            } else {
                out.put("authCode", String.format(Locale.ROOT, "%06d", (in.getInt("amount") * 31 + seq) % 1000000));
                out.put("responseCode", "OK");
                out.put("responseMessage", "APPROVED");
            }
            out.put("terminalIdAcquirer", "STUB0001");
            out.put("pan", "541333******0005");
            out.put("sequenceNumber", String.valueOf(seq));
            out.put("tipAmount", 0);
            return new Answer(Activity.RESULT_OK, new Intent().putExtra(RESULT_EXTRA, out.toString()));
        } catch (JSONException e) {
            return new Answer(Activity.RESULT_CANCELED, null);
        }
    }
}
