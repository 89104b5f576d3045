// Stands for CzechSpaydPayment of the SPAYD library cz.geek.spayd, which no registry serves: a
// payment in the Czech Short Payment Descriptor format (SPD 1.0) with the Czech X- fields.
package cz.geek.spayd;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.TreeMap;

public class CzechSpaydPayment {
    private static final String HEADER = "SPD*1.0";

    private final CzechBankAccount account;
    private BigDecimal amount;
    private String currency;
    private String message;
    private String paymentType;
    private String vs;
    private String id;

    public CzechSpaydPayment(CzechBankAccount account) {
        if (account == null) {
            throw new IllegalArgumentException("Account is required");
        }
        this.account = account;
    }

    /** AM: at most 10 characters with 2 decimals, so up to 9999999.99. */
    public void setAmount(BigDecimal amount) {
        if (amount != null) {
            amount = amount.setScale(2, RoundingMode.HALF_UP);
            if (amount.signum() < 0 || amount.toPlainString().length() > 10) {
                throw new IllegalArgumentException("Invalid amount " + amount);
            }
        }
        this.amount = amount;
    }

    /** CC: ISO 4217 code, 3 letters. */
    public void setCurrency(String currency) {
        if (currency != null && !currency.matches("[A-Z]{3}")) {
            throw new IllegalArgumentException("Invalid currency " + currency);
        }
        this.currency = currency;
    }

    /** MSG: message for the payee, at most 60 characters. */
    public void setMessage(String message) {
        this.message = checkLength("MSG", message, 60);
    }

    /** PT: payment type, at most 3 characters ("IP" is an instant payment). */
    public void setPaymentType(String paymentType) {
        this.paymentType = checkLength("PT", paymentType, 3);
    }

    /** X-VS: variable symbol, at most 10 digits. */
    public void setVs(String vs) {
        if (vs != null && !vs.matches("\\d{1,10}")) {
            throw new IllegalArgumentException("Invalid variable symbol " + vs);
        }
        this.vs = vs;
    }

    /** X-ID: payer's payment id, at most 20 characters. */
    public void setId(String id) {
        this.id = checkLength("X-ID", id, 20);
    }

    /**
     * The descriptor "SPD*1.0*ACC:...*AM:...", with the set fields in key order; in values '%' and
     * '*' are written as %25 and %2A.
     */
    public String asString() {
        Map<String, String> fields = new TreeMap<>();
        fields.put("ACC", account.getIban());
        if (amount != null) {
            fields.put("AM", amount.toPlainString());
        }
        if (currency != null) {
            fields.put("CC", currency);
        }
        if (message != null) {
            fields.put("MSG", message);
        }
        if (paymentType != null) {
            fields.put("PT", paymentType);
        }
        if (id != null) {
            fields.put("X-ID", id);
        }
        if (vs != null) {
            fields.put("X-VS", vs);
        }
        StringBuilder sb = new StringBuilder(HEADER);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            sb.append('*').append(field.getKey()).append(':').append(escape(field.getValue()));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return asString();
    }

    private static String checkLength(String key, String value, int maxLength) {
        if (value != null && value.length() > maxLength) {
            throw new IllegalArgumentException(key + " longer than " + maxLength + ": " + value);
        }
        return value;
    }

    private static String escape(String value) {
        return value.replace("%", "%25").replace("*", "%2A");
    }
}
