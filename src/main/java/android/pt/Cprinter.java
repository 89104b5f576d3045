/*
 * A thin Java binding to a native printer library that is loaded once, when the class is first
 * initialised. Every method is native, takes ints or byte arrays, and returns an int whose meaning
 * is defined by the native side. No fields exist, so the Java side keeps no state and enforces no
 * call order; any required sequence of open, setter and print calls is decided by the native
 * library.
 */
package android.pt;

public class Cprinter {
	static {
		try {
			// Runs once per class loader, before any native method can be called; the platform
			// maps the bare name to the lib-prefixed shared object it searches for.
			System.loadLibrary("printer7003");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public native int init();

	public native int open();

	public native int close();

	public native int sentWord(byte[] cFileName, int cDirectory);

	public native int print();

	public native int setLineSpace(int space);

	public native int setWordLine(int lineNum);

	public native int setWordWide(int wordWide);

	public native int setWordHigh(int wordHigh);

	public native int setCharSpace(int charSpace);

	public native int setChinSpace(int chinSpaceLeft, int chinSpaceRight);

	public native int setLeftMargin(int left);

	public native int setRightMargin(int right);

	public native int setFontSize(int fontSize);

	public native int setFontStyle(int fontStyle);

	public native int setBold(int bold);

	public native int setAlignType(int alignType);

	public native int setInverse(int inverse);

	public native int setLangage(int langage);

	public native int setPrintOrientation(int direction);

	public native int setPrintConcentration(int concentration);

	public native int printPic(int changeSize, byte[] path, int size);

	public native int printOnebar(int barType, byte[] data, int length);

	public native int setOnebarHigh(int high);

	public native int setOnebarWide(int wide);

	public native int setOnebarLeftSp(int leftSp);

	public native int printBlankSpOrLine(int blankLineFlag, int spOrLineNum);

	public native int printQR(int qr_level, byte[] amount, int amountLen);

	public native int setQRCenter();

	public native int printDataMatrix(int ecc_level, byte[] DataMatrixCode, int len);

	public native int printPDF417(int type, int ecc_level, int Param1, byte[] seriesInforByte, int seriesInforByteLen);

	public native int printString1(int codedest, int codesource, int n_par1, int n_par2, int[] text, int text_len);

	public native int setPicLeftSpace(int left);

	public native int queState(byte[] objectState);

	public native int callback(byte[] funcName, int nLen, byte[] respCall);
}
