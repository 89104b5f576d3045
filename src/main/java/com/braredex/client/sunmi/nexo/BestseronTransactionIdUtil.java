/*
 * Turns a transaction id into a short base-62 string. The low 32 bits of the id's UUID are written
 * with digits and both letter cases, and negatives get a leading N. A private decoder reads the
 * format back to an int.
 */
package com.braredex.client.sunmi.nexo;

import com.braredex.client.sumup.storage.TransactionId;

import java.util.Arrays;

public class BestseronTransactionIdUtil {

  /**
   * The characters are in ascending order, which the decoder's binary search relies on, and each
   * character's index is its digit value.
   */
  private static final char[] CHAR_SET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
  private static final int BASE = CHAR_SET.length;

  public static String shortTransactionId(TransactionId transactionId) {
    // Casting the long to int keeps only the low 32 bits, so different ids can share a short form.
    return intToAlphanumeric((int) transactionId.getId().getLeastSignificantBits());
  }

  private static String intToAlphanumeric(int number) {
    if (number == 0) {
      return "0";
    }

    boolean negative = number < 0;
    if (negative) {
      // MIN_VALUE cannot be negated, so it encodes the same as -MAX_VALUE.
      number = (number == Integer.MIN_VALUE) ? Integer.MAX_VALUE : -number;
    }

    StringBuilder alphanumeric = new StringBuilder();
    while (number > 0) {
      // Example: 62 leaves remainder 0 and then quotient 1, giving "10"; -62 gives "N10".
      alphanumeric.insert(0, CHAR_SET[number % BASE]);
      number /= BASE;
    }

    if (negative) {
      alphanumeric.insert(0, 'N');
    }

    return alphanumeric.toString();
  }

  private static int alphanumericToInt(String encoded) {
    if (encoded == null || encoded.isEmpty()) {
      throw new IllegalArgumentException("Input string cannot be null or empty");
    }

    if (encoded.equals("0")) {
      return 0;
    }

    boolean negative = false;
    if (encoded.charAt(0) == 'N') {
      negative = true;
      encoded = encoded.substring(1);
    }

    int decoded = 0;
    for (int i = 0; i < encoded.length(); i++) {
      char c = encoded.charAt(i);
      int index = Arrays.binarySearch(CHAR_SET, c);
      if (index < 0) {
        throw new IllegalArgumentException("Invalid character in the encoded string: " + c);
      }
      // Checking before multiplying catches overflow from the multiplication, and the sign check
      // after it catches overflow from adding the index.
      if (decoded > Integer.MAX_VALUE / BASE) {
        throw new ArithmeticException("Integer overflow during decoding");
      }
      decoded = decoded * BASE + index;

      if (decoded < 0) {
        throw new ArithmeticException("Integer overflow during decoding");
      }
    }

    return negative ? -decoded : decoded;
  }
}
