// Stands for CzechBankAccount of the SPAYD library cz.geek.spayd, which no registry serves: a Czech
// account number "[prefix-]number/bank code" and its IBAN.
package cz.geek.spayd;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CzechBankAccount {
    private static final Pattern ACCOUNT = Pattern.compile("^(?:(\\d{1,6})-)?(\\d{2,10})/(\\d{4})$");

    private final String iban;

    /**
     * @param account "19-2000145399/0800" or "2000145399/0800"; spaces are ignored
     * @throws IllegalArgumentException when the text is no Czech account number
     */
    public CzechBankAccount(String account) {
        Matcher matcher = ACCOUNT.matcher(account == null ? "" : account.replace(" ", ""));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a Czech bank account: " + account);
        }
        String prefix = matcher.group(1) == null ? "" : matcher.group(1);
        String bban = matcher.group(3) + leftPad(prefix, 6) + leftPad(matcher.group(2), 10);
        // ISO 13616 check digits: BBAN + "CZ00" with C=12, Z=35, taken mod 97.
        int remainder = new BigInteger(bban + "123500").mod(BigInteger.valueOf(97)).intValue();
        int check = 98 - remainder;
        this.iban = "CZ" + (check < 10 ? "0" : "") + check + bban;
    }

    public String getIban() {
        return iban;
    }

    private static String leftPad(String digits, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }
}
