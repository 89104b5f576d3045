/*
 * Produces the raw bytes sent to a receipt printer. paperToBytes is the assembly point: it writes,
 * in a fixed order, optional start codes, a drawer-open command, the paper's content as text
 * commands or as a bitmap, a cut command and optional end codes into one buffer. The other static
 * methods build individual command fragments for that stream and for callers. Several of those
 * builders return empty arrays, so writing them adds nothing to the output.
 */
package com.braredex.client.print;

import android.content.Context;
import android.util.Log;

import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.command.PrinterDescription;
import com.braredex.client.settings.print.PrintStorage;
import com.google.android.gms.common.util.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PrintBytes {

	public static byte[] generateByteMessage(String message, String charsetName) {
		// Three lines of a space and a newline are appended, which feeds blank paper after the
		// message.
		message += " \n";
		message += " \n";
		message += " \n";
		try {
			return message.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			// If charsetName is not a known charset, the platform default charset is used instead
			// of failing.
			return message.getBytes();
		}
	}


	public static byte[] cutPaper() {
		return new byte[]{};
	}

	public static byte[] openDrawer() {
		return new byte[]{};
	}



	/**
	 * 0x1B 0x40 is the ESC/POS "ESC @" command, which resets the printer to its default settings.
	 */
	public static byte[] init() {
		byte[] result = new byte[2];
		result[0] = 0x1B;
		result[1] = 0x40;
		return result;
	}

	public static byte[] generateCenter() {
		return new byte[]{};
	}

	public static byte[] setupBarcodeText() {
		return new byte[]{};
	}


	/**
	 * Checks characters for validity of barcode type.
	 *
	 * @param text              text to check
	 * @param alphaNumericOnly  false = numeric only, true = alpha numeric
	 * @return                  true=valid false=invalid chars found
	 */
	public boolean testValidCharacters(String text, boolean alphaNumericOnly) {
		boolean result = true;

		// Any non-ASCII character encodes to UTF-8 bytes of 0x80 or more, which are negative as
		// Java bytes. They match none of the ranges below, so they make the text invalid.
		byte[] barcodeNumeric_codes = text.getBytes(StandardCharsets.UTF_8);

		for (int ii = 0; ii < barcodeNumeric_codes.length; ii++) {
			// Digits are accepted in both modes. With alphaNumericOnly false, any other byte fails
			// at once: "A1" returns false because 'A' is 0x41. An empty string never enters the
			// loop and returns true.
			if ((barcodeNumeric_codes[ii] >= 0x30) && (barcodeNumeric_codes[ii] <= 0x39)) {
				continue; // digit 0-9 okay
			}

			if ((alphaNumericOnly) && (
					((barcodeNumeric_codes[ii] >= 0x41) && (barcodeNumeric_codes[ii] <= 0x5A))	// A-Z okay
							|| (barcodeNumeric_codes[ii] == 0x20)	// space okay
							|| (barcodeNumeric_codes[ii] == 0x24)	// $ okay
							|| (barcodeNumeric_codes[ii] == 0x25)	// % okay
							|| (barcodeNumeric_codes[ii] == 0x2B)	// + okay
							|| (barcodeNumeric_codes[ii] == 0x2D)	// - okay
							|| (barcodeNumeric_codes[ii] == 0x2E)	// . okay
							|| (barcodeNumeric_codes[ii] == 0x2F)	// / okay
			)
			) {
				continue;
			}

			// If we are here, we found something that is invalid, so we bail.
			result = false;
			break;
		}

		return result;
	}

	public static byte[] printBarcodeUPCA_11_12(String barcodeNumeric) {
		byte[] tmpHeader = {};
		// The header is empty, so the result is the barcode text in UTF-8 followed by a 0xFF byte.
		// For example, "123" gives 0x31 0x32 0x33 0xFF.
		byte[] tmpBarcode = addBarcodeData(tmpHeader, barcodeNumeric);

		return tmpBarcode;
	}

	public static byte[] printBarcodeUPCE_7_8(String barcodeNumeric) {
		byte[] tmpHeader = {};
		byte[] tmpBarcode = addBarcodeData(tmpHeader, barcodeNumeric);

		return tmpBarcode;
	}


	public static byte[] printBarcodeEAN8_7_8(String barcodeNumeric) {
		byte[] tmpHeader = {};
		byte[] tmpBarcode = addBarcodeData(tmpHeader, barcodeNumeric);

		return tmpBarcode;
	}


	public static byte[] printBarcodeEAN13_12_13(String barcodeNumeric) {
		byte[] tmpHeader = {};
		byte[] tmpBarcode = addBarcodeData(tmpHeader, barcodeNumeric);

		return tmpBarcode;
	}

	public static byte[] printBarcodeCODE39(String barcodeNumeric) {
		byte[] tmpHeader = {};
		byte[] tmpBarcode = addBarcodeData(tmpHeader, barcodeNumeric);

		return tmpBarcode;
	}


	/**
	 * Appends the barcode text and a terminating byte to the header.
	 */
	private static byte[] addBarcodeData(byte[] header, String barcodeNumeric) {
		byte[] barcodeContents = barcodeNumeric.getBytes(StandardCharsets.UTF_8);
		// -1 as a byte is 0xFF, the terminator placed after the barcode text.
		byte[] printBarcode = new byte[]{-1};
		return ArrayUtils.concatByteArrays(header, barcodeContents, printBarcode);
	}

	public static byte[] generateLeft() {
		return new byte[]{};
	}

	public static byte[] generateRight() {
		return new byte[]{};
	}

	public static byte[] generateFontA() {
		return getEscCodes("");
	}

	public static byte[] generateFontB() {
		return getEscCodes("");
	}

	public static byte[] generateBoldCommand(boolean bold) {
		if (bold){
			return getEscCodes("");
		}
		return getEscCodes("");
	}

	public static byte[] generateBigCommand(boolean big) {
		if (big) {
			return getEscCodes("");
		}
		return getEscCodes("");
	}


	public static byte[] generateLargeCommand(boolean big) {
		if (big) {
			return getEscCodes("");
		}
		return getEscCodes("");
	}

	public static byte[] getEscCodes(String command){
		// Splitting on "" yields one string per character, so each character becomes its own byte.
		// "A5" yields {10, 5}, not a single byte.
		String[] split = command.split("");
		byte[] result = new byte[split.length];

		for (int i = 0; i < split.length; i++) {
			try {
				result[i] = (byte) Integer.parseInt(split[i], 16);
			} catch (NumberFormatException ignored) {
				// Characters that are not hex digits become a 0 byte rather than aborting the
				// whole sequence.
				result[i] = 0;
			}

		}

		return result;
	}


	public static byte[] concat(byte[] aBytes, byte[] bBytes) {
		int aLen = aBytes.length;
		int bLen = bBytes.length;
		// copyOf keeps aBytes at the front and pads the tail with zeros, and arraycopy then fills
		// that tail with bBytes. Example: {1,2} and {3} give {1,2,3}.
		byte[] c= Arrays.copyOf(aBytes, aLen+bLen);
		System.arraycopy(bBytes, 0, c, aLen, bLen);
		return c;
	}


	public static byte[] paperToBytes(Context context, Paper paper,  PrinterDescription printerDescription, String escCodesStart, String escCodesEnd, boolean paperCut, boolean openDrawer, boolean generateImage) {
		// The stream is in-memory and closed by try-with-resources. The returned array is a copy
		// taken before closing.
		try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream()) {

			if (escCodesStart != null && !escCodesStart.isEmpty()){
				bytesOut.write(getEscCodes(escCodesStart));
			}

			if (openDrawer) {
				bytesOut.write(PrintBytes.openDrawer());
			}

			if (generateImage) {
				// The bitmap width follows the configured characters-per-line setting but is
				// capped at 64.
				int r = Math.min(PrintStorage.getInstance(context).getCharactersWidth(), 64);
				BitmapPrinter bitmapPrinter = new BitmapPrinter(r);
				paper.generatePOSBitmapBytes(printerDescription, bytesOut, context, bitmapPrinter);
				// flush is called after generatePOSBitmapBytes, so whatever the BitmapPrinter
				// holds is written before the cut and end codes.
				bitmapPrinter.flush(bytesOut);
			} else {
				paper.generatePOSBytes(printerDescription, bytesOut, context);
			}
			if (paperCut) {
				bytesOut.write(PrintBytes.cutPaper());
			}

			if (escCodesEnd != null && !escCodesEnd.isEmpty()){
				bytesOut.write(getEscCodes(escCodesEnd));
			}

			return bytesOut.toByteArray();
		} catch (IOException e) {
			// On any write failure the error is logged and an empty array is returned, so callers
			// get no partial job.
			Log.e("", e.getMessage(), e);
			return new byte[]{};
		}
	}
}
