/*
 * Reads a byte range of a file as UTF-8 text and reports a file's length. Both methods share one
 * static RandomAccessFile, which each call opens and then closes and sets back to null.
 */
package android.pt.printer;

import java.io.RandomAccessFile;

/**
 * 从指定文件指针位置读取指定长度字符的工具类
 */
public class ReadRandomAccessFileTool {
	static RandomAccessFile raf;

	/**
	 * 
	 * @param path
	 *            要进行读取的文件的路径
	 * @param beginPtl
	 *            要进行定位读取的文件指针的位置
	 * @param len
	 *            要读取的字节长度
	 * @return 要取得字符内容
	 */
	public static String read(String path, int beginPtl, long len) {
		try {
			closeRaf();
			if (raf == null) {
				raf = new RandomAccessFile(path, "r");
			}
			// 移动文件指针到该位置
			raf.seek(beginPtl);

			byte[] data = new byte[(int) len];

			int n = raf.read(data);
			// read returns -1 at end of file, and Math.max turns that into an empty string; a
			// short read decodes only the bytes actually read. For example, seeking to 10 in a
			// 12-byte file with len 5 gives n=2.
			String strA = new String(data, 0, Math.max(n, 0), "utf-8");
			raf.close();
			if (raf != null) {
				raf = null;
			}
			return strA;
		} catch (Exception e) {
			e.printStackTrace();
			closeRaf();
		}
		// Any exception, such as a missing file or a negative offset, ends up here and yields an
		// empty string.
		return "";

	}

	private static void closeRaf() {
		if (raf != null) {
			try {
				raf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			raf = null;
		}
	}

	/**
	 * 获取文件的总长度
	 * 
	 * @param path
	 * @return 获取文件的总长度
	 */
	public static long getLength(String path) {
		try {
			if (raf == null) {
				raf = new RandomAccessFile(path, "r");
			}
			// 文件的总大小
			long d = raf.length();
			raf.close();
			if (raf != null) {
				raf = null;
			}
			return d;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failure returns 0, the same value an empty file gives.
		return 0L;
	}
}
