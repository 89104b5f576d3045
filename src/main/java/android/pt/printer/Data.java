package android.pt.printer;

/**
 * One glyph read from the font file: its code point, size in dots and the gray values sent to
 * the printer.
 */
public class Data {
	private final int unicode;
	private final int width;
	private final int height;
	private final int[] data;
	private final int datalength;

	public Data(int unicode, int width, int height, int[] data, int datalength) {
		this.unicode = unicode;
		this.width = width;
		this.height = height;
		this.data = data;
		this.datalength = datalength;
	}

	public int getUnicode() {
		return unicode;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int[] getData() {
		return data;
	}

	public int getDatalength() {
		return datalength;
	}
}
