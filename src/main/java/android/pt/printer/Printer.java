/*
 * Wraps a Cprinter device handle, adding argument checks, return-code rules and data conversion
 * for text, barcodes, 2D codes and pictures. open() must succeed first: it sets the use flag,
 * every device method returns -1 while the flag is false, and close() clears it again. Text goes
 * through printString, which picks a path from the fontsize field set by setFontSize: the device
 * font with a locale-chosen encoding, or per-character glyphs read from the font3232 file. Barcode
 * methods check the content bytes before sending a type letter. Picture methods turn a bitmap into
 * 1-bit rows and send them in 24-row blocks. Failures are -1 for not open or encoding errors, -3
 * for rejected arguments, and negative device results are passed through.
 */
package android.pt.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.pt.Cprinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 
 * 打印机类，封装打印机所需的方法，通过 Cprinter 调用打印机设备提供的接口。
 * 
 */

public class Printer
{
	/**
	 * Glyph file read by printString1; each character's record starts at 396 times its code point.
	 */
	private static final String font3232 = "/system/res/images/font3232.dat";

    /**
     * 打印机版本信息
     *
     */
	public static String getVersion() {
		// Fixed version string of this wrapper, returned without touching the device.
		return "V1.4";
	}	
	
	/**
	 * Created by open() and set back to null by close(); it is non-null whenever use is true,
	 * which is why methods test use before calling it.
	 */
	Cprinter cprinter = null;
	
	/**
	 * True only between a successful open() and close().
	 */
	boolean use = false;
	/**
     * 功能：打开打印机。 
     *
     * @return
     * @return int<br>
     * 结果：大于等于0表示成功。<br>  
     *       =-1表示失败。
     */
	
	public int open()
	{     
		// A new Cprinter is created on each call; use is set only when the device open returns 0
		// or more, so after a failed open later calls return -1 instead of reaching the device.
		cprinter = new Cprinter();
		int ret =  cprinter.open();
		if(ret < 0)
		 return -1;
		use =true;
		return ret;
	}

	/**
     * 功能：关闭打印机
     *	
     * @return int<br>
     * 结果：=0表示成功。<br>  
     *       <0,表示失败。
     */
	public int close()
	{
		// Closing when not open does nothing and still reports 0, so close() may be called more
		// than once.
		if(!use) return 0;
		cprinter.close();
		use = false;
		cprinter = null;
	    return 0;
	}
	/**
     * 功能：打印机初始化
     *
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>  
     *       <0,表示失败。
     */
	public int init()
	{
		if(!use)
			return -1;
		return cprinter.init();
	}

	/**
     * 功能：查询打印机状态
     *	
     * @return int<br>
     * 结果：大于=0,表示打印机状态。<br>
     *                                0表示打印机空闲，<br>
     *                                1表示打印机缺纸，<br>
     *                                2表示打印机出错，<br>
     *                                3表示打印机缺温，<br>
     *            小于0，表示查询失败。
     */
	public int queState()
	{
		if(!use) return -1;
		int ret;
		// The device writes its raw status into this one-byte buffer; the call's own return value
		// only tells whether the query worked.
		byte[] bs = new byte[1];
		ret = cprinter.queState(bs);
		if(ret < 0)
			return ret;
		// Raw codes are remapped to the documented values: raw 1 becomes 3 (low temperature), raw
		// 2 becomes 1 (out of paper), raw 3 becomes 2 (error). Any other raw code, 0 included,
		// leaves ret as the query's own non-negative result.
		switch(bs[0])
		{
			case 1: ret= 3;break;
			case 2: ret= 1;break;
			case 3: ret= 2;break;
				
		}
		return ret;
	}
	
	/**
	 * 功能：设置打印机的加粗功能。
     *
     * @param: bold<br>
               功能：true表示加粗设置为打开。<br>
                     false表示加粗设置为关闭。
     * @return
     * @return int<br>
     * 结果：=0表示成功 。
     *       <0表示失败。
     */
	public int setBold(boolean bold)
	{
		if(!use)
			return -1;
		// Booleans reach the device as 1 for on and 0 for off; setInverse and setUnderline use the
		// same mapping.
		if(bold)
			return cprinter.setBold(1);
		else
			return cprinter.setBold(0);
	}
	
	/**
	 * 功能：设置打印机的打印方向。
     *
     * @param: mode
               功能：0 - 表示是正常方向。
                     1 - 表示为顺时针旋转90度。
                     2 - 表示为顺时针旋转180度。
                     3 - 表示为顺时针旋转270度。
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int setPrintOrientation(int mode)
	{
		if(!use) return -1;
		// Modes outside 0..3, e.g. 4 or -1, return -3 without contacting the device.
		if(mode > 3 || mode < 0)
			return -3;
	    return cprinter.setPrintOrientation(mode);
	} 
	
	/**
	 * 功能：设置打印机的反像打印功能。
     *
     * @param: inverse<br>
               功能：true表示反像打印设置为打开。<br>
                     false表示反像打印设置为关闭。
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */	
	public int setInverse(boolean inverse)
	{
		if(!use) return -1;
		if(inverse)
			return cprinter.setInverse(1);
		else
			return cprinter.setInverse(0);
	}
	/**
	 * 功能：设置打印机的下划线打印功能
     *
     * @param: underline<br>
               功能：true表示下划线设置为打开。<br>
                     false表示下划线设置为关闭。
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int setUnderline(boolean underline)
	{
		if(!use) return -1;
		if(underline)
			return cprinter.setWordLine(1);
		else
			return cprinter.setWordLine(0);
	}

	/**
	 * 功能：设置打印机的行间距。
     *
     * @param: spacevalue<br>
               功能：设置为具体数值，单位为点粒 。
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int setLineSpacing(int spacevalue)
	{
		if(!use) return -1;
		// Forwarded without a range check; the spacing, zoom and margin setters below do the same,
		// so any limit is up to the device.
		return cprinter.setLineSpace(spacevalue);
	}	
	
	/**
	 * 功能：设置打印机的字符间距。
     *
     * @param: spacevalue<br>
               功能：设置为具体数值，单位为点粒 。
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int setCharacterSpacing(int spacevalue)
	{
		if(!use) return -1;
		return cprinter.setCharSpace(spacevalue);
	}
	/**
	 * 功能：设置打印机的打印字符宽放大
     *
     * @param: widthindex<br>
               功能：设置为具体数值，单位为点粒 。
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int setFontwidthZoomIn(int widthindex)
	{
		if(!use) return -1;
		return cprinter.setWordWide(widthindex);
	}	

	/**
	 * 功能：设置打印机的打印字符高放大
     *
     * @param: heightindex<br>
               功能：设置为具体数值，单位为点粒 。
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int setFontHeightZoomIn(int heightindex)
	{
		if(!use) return -1;
		return cprinter.setWordHigh(heightindex);
	}

	/**
	 * 功能：设置打印机的左边界
     *
     * @param: leftmargin<br>
               功能：设置为具体数值，单位为点粒 。
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int setLeftMargin(int leftmargin)
	{
		if(!use) return -1;
		return cprinter.setLeftMargin(leftmargin);
	}
	/**
	 * 功能：设置打印机的右边界
     *
     * @param: rightmargin<br>
               功能：设置为具体数值，单位为点粒 。
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int setRightMargin(int rightmargin)
	{
		if(!use) return -1;
		return cprinter.setRightMargin(rightmargin);
	}

	/**
	 * 功能：设置打印字符的对齐方式。
     *
     * @param: modeindex<br>
               功能：0表示使用左对齐。<br>
                     1表示使用右对齐。<br>
                     2表示使用居中对齐。<br>                     
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int setAlignment(int modeindex)
	{
		if(!use) return -1;
		// Forwarded unchecked, so values other than the documented 0, 1 and 2 reach the device
		// unchanged.
		return cprinter.setAlignType(modeindex);
	} 
	
	/**
	 * 功能：设置打印条形码为放大的倍数
     *
     * @param: indexwidth<br>
               功能：表示放大倍数。<br>                   
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	private int setOnebarWidthZoomIn(int indexwidth)
	{
		if(!use) return -1;
		return cprinter.setOnebarWide(indexwidth);
	}
	/**
	 * 功能：设置打印条形码为放大的高度
     *
     * @param: heightindex<br>
               功能：表示条形码指定高度值。<br>                   
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	private int setOnebarHeight(int heightindex)
	{
		if(!use) return -1;
		return cprinter.setOnebarHigh(heightindex);
	}

	/**
	 * 功能：设置打印机所要打印的字符字体样式
     *
     * @param: fonttypestr<br>
               功能：表示Arial和宋体字体。<br>
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	private int setFontType(String fonttypestr)
	{
		if(!use) return -1;
		// Only the exact strings "Arial" (style 1) and "Songti" (style 0) are accepted; any other
		// name returns -3, and a null name throws NullPointerException at equals.
		if(fonttypestr.equals("Arial"))
			return cprinter.setFontStyle(1);
		else if(fonttypestr.equals("Songti"))
			return cprinter.setFontStyle(0);
		else
			return -3;
	}

	/**
	 * 功能：设置打印字符的字体大小。参数为0或1时直接设置打印机字体大小；
	 * 参数为2时使用字库以3倍字号打印。
     *
     * @param: fontsize<br>
               功能：表示字体大小。<br>
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	private int fontsize = 0;
	/**
	 * Sizes 0 and 1 go to the device and are stored as given. Any other value is stored as value+1
	 * and nothing is sent: setFontSize(2) stores 3, which sends printString down the glyph-file
	 * path, and setFontSize(3) stores 4, which printString1 rejects with -2 on the first character
	 * of a non-empty string.
	 */
	public int setFontSize(int fontsize)
	{
		if(!use) return -1;

		if(fontsize>=0&&fontsize<2){
			this.fontsize = fontsize;
			return cprinter.setFontSize(fontsize);
		}
		this.fontsize = fontsize+1;
		return 0;
	}

	/**
	 * 功能：设置打印机的浓度。
	 *
	 * @param: concentration<br>
	 功能：表示字体浓度：0:90% 1:100% 2:110% 3:120% 4:130%。<br>
	 * @return
	 * @return int<br>
	 * 结果：=0表示成功。
	 *       <0表示失败。
	 */
	public int setPrintConcentration(int concentration){
		if(!use) return -1;
		// Only levels 0 through 4 are forwarded; any other value returns -3.
		if(concentration>=0&&concentration<=4){
			return cprinter.setPrintConcentration(concentration);
		}
		return -3;

	}
	
	/**
	 * 功能：打印当地语言字符串。
	 * 	 	                               
     *
     * @param: strContent														<p>	                            					功能：打印的字符串。 
     * @return int																<p>
     * 结果：=0表示打印当地语言字符串成功。                                                         <p> 
     *       <0表示打印当地语言字符串失败。
     */
	public int printString(String strContent) {
		// Stored sizes up to 2 use the device font via printString0; larger ones render glyphs
		// from the font file via printString1.
		if(fontsize<=2) {
			return printString0(strContent);
		} else {
			return printString1(strContent);
		}
	}
	private int printString0(String strContent)
	{
		if(!use)
			return -1;
		byte[] contentByte;
		// Both the country and the language of the default Locale must match a pair below; e.g.
		// English with country AU matches none and falls to the default 13, the same code as
		// English with country US.
		Locale locale = Locale.getDefault();

		String language = locale.getLanguage();
		String country = locale.getCountry();
		int langCode = 0;

		if(country.equals("PK") && language.equals("ur"))
			langCode = 1;
		else if(country.equals("EG") && language.equals("ar"))
			langCode = 2;
		else if(country.equals("IR") && language.equals("fa"))
			langCode = 3;
		else if(country.equals("ID") && language.equals("in"))
			langCode = 4;
		else if(country.equals("MY") && language.equals("ms"))
			langCode = 5;
		else if(country.equals("ES") && language.equals("ca"))
			langCode = 6;
		else if(country.equals("CZ") && language.equals("cs"))
			langCode = 7;
		else if(country.equals("DK") && language.equals("da"))
			langCode = 8;
		else if(country.equals("DE") && language.equals("de"))
			langCode = 9;
		else if(country.equals("AT") && language.equals("de"))
			langCode = 10;
		else if(country.equals("EE") && language.equals("et"))
			langCode = 11;
		else if(country.equals("GB") && language.equals("en"))
			langCode = 12;
		else if(country.equals("US") && language.equals("en"))
			langCode = 13;
		else if(country.equals("ES") && language.equals("es"))
			langCode = 14;
		else if(country.equals("US") && language.equals("es"))
			langCode = 15;
		else if(country.equals("PH") && language.equals("fil"))
			langCode = 16;
		else if(country.equals("FR") && language.equals("fr"))
			langCode = 17;
		else if(country.equals("HR") && language.equals("hr"))
			langCode = 18;
		else if(country.equals("IT") && language.equals("it"))
			langCode = 19;
		else if(country.equals("LV") && language.equals("lv"))
			langCode = 20;
		else if(country.equals("LT") && language.equals("lt"))
			langCode = 21;
		else if(country.equals("HU") && language.equals("hu"))
			langCode = 22;
		else if(country.equals("NL") && language.equals("nl"))
			langCode = 23;
		else if(country.equals("NO") && language.equals("nb"))
			langCode = 24;
		else if(country.equals("PL") && language.equals("pl"))
			langCode = 25;
		else if(country.equals("BR") && language.equals("pt"))
			langCode = 26;
		else if(country.equals("PT") && language.equals("pt"))
			langCode = 27;
		else if(country.equals("RO") && language.equals("ro"))
			langCode = 28;
		else if(country.equals("SK") && language.equals("sk"))
			langCode = 29;
		else if(country.equals("SI") && language.equals("sl"))
			langCode = 30;
		else if(country.equals("FI") && language.equals("fi"))
			langCode = 31;
		else if(country.equals("SE") && language.equals("sv"))
			langCode = 32;
		else if(country.equals("VN") && language.equals("vi"))
			langCode = 33;
		else if(country.equals("TR") && language.equals("tr"))
			langCode = 34;
		else if(country.equals("GR") && language.equals("el"))
			langCode = 35;
		else if(country.equals("BG") && language.equals("bg"))
			langCode = 36;
		else if(country.equals("KZ") && language.equals("kk"))
			langCode = 37;
		else if(country.equals("RU") && language.equals("ru"))
			langCode = 38;
		else if(country.equals("RS") && language.equals("sr"))
			langCode = 39;
		else if(country.equals("UA") && language.equals("uk"))
			langCode = 40;
		else if(country.equals("AM") && language.equals("hy"))
			langCode = 41;
		else if(country.equals("IL") && language.equals("iw"))
			langCode = 42;
		else if(country.equals("IN") && language.equals("hi"))
			langCode = 43;
		else if(country.equals("IN") && language.equals("bn"))
			langCode = 44;
		else if(country.equals("TH") && language.equals("th"))
			langCode = 45;
		else if(country.equals("MM") && language.equals("my"))
			langCode = 46;
		else if(country.equals("KH") && language.equals("km"))
			langCode = 47;
		else if(country.equals("KR") && language.equals("ko"))
			langCode = 48;
		else if(country.equals("CN") && language.equals("zh"))
			langCode = 49;
		else if(country.equals("TW") && language.equals("zh"))
			langCode = 50;
		else if(country.equals("HK") && language.equals("zh"))
			langCode = 51;
		else if(country.equals("JP") && language.equals("ja"))
			langCode = 52;
		else
			langCode = 13;
		// The language is set before the bytes are sent, and a negative result stops here with
		// nothing printed.
		int ret = cprinter.setLangage(langCode);
		if (ret < 0) {
			return ret;
		}
		try {
			// The encoding follows the language code: 48 (ko-KR) uses KSC5601, 49 to 51 (zh with
			// CN, TW or HK) use GBK, and every other code, the default included, uses UTF-16
			// big-endian without a byte-order mark, two bytes per BMP character.
			if (langCode == 48){
				contentByte = strContent.getBytes("KSC5601");
			}else if(langCode >= 49 && langCode <=51){
				contentByte = strContent.getBytes("GBK");
			}else{
				contentByte = strContent.getBytes("UnicodeBigUnmarked");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// The bytes are sent first and printed by print() afterwards; a negative send result skips
		// print().
		ret = cprinter.sentWord(contentByte, contentByte.length);

		if (ret < 0) {
			return ret;
		}

		ret = cprinter.print();

		return ret;
	}

	/**
	 * 以3倍字号（使用 font3232.dat 字库）打印字符串。
	 * @param strContent 打印的字符串
	 * @return
	 */
	private int printString1(String strContent)
	{
		if(!use)
			return -1;
		try {
			// Splits by UTF-16 unit, so a character outside the BMP becomes two surrogate entries
			// and codePointAt(0) of each gives the surrogate value.
			String[] text = toArrayString(strContent);

			int[] cu = new int[text.length];

			for (int i = 0; i < text.length; i++) {
				cu[i] = text[i].codePointAt(0);
			}
			List<Data> list = new ArrayList<>();
			for (int j = 0; j < cu.length; j++) {
				// Only a stored fontsize of 3, from setFontSize(2), gets past here; any other
				// value returns -2 at the first character, before anything is sent.
				if(fontsize!=3)
					return -2;
				// 每个字符在字库中占 396 字节
				int pos = 396 * cu[j];

				// The offset grows with the code point: 'A' (65) is read at 396 × 65 = 25740.
				String strdata = ReadRandomAccessFileTool.read(font3232, pos, 396L);
				// A record whose first character is not a digit, or an empty record where charAt
				// throws, is replaced by a 12-character zero header, which parses as code 0, width
				// 0, height 0 and no pixel values.
				try{
					Integer.parseInt(String.valueOf(strdata.charAt(0)));
				} catch (Exception e){
					e.printStackTrace();
					strdata = "000000000000";
				}

				// Record layout as parsed: characters 0–4 hold the code, 5–6 the width, 7–8 the
				// height, 9–11 are skipped, and the rest is pixel data in three-digit decimal
				// groups.
				String datastr = strdata.substring(0, 5);
				String datawidthstr = strdata.substring(5, 7);
				String dataheightstr = strdata.substring(7, 9);
				String grayscalestr = strdata.substring(12, strdata.length());

				List<String> graylist = new ArrayList<>();

				// Cuts the pixel text into three-digit values and drops a trailing group shorter
				// than three. A 396-character record leaves 384 characters, i.e. 128 values, which
				// matches the 32 rows of 4 values read through 4*k below.
				while (true) {
					if (grayscalestr.length() >= 3) {
						graylist.add(grayscalestr.substring(0, 3));
						grayscalestr = grayscalestr.substring(3);
					} else {
						break;
					}
				}
				int[] dataform = new int[graylist.size()];
				for (int a = 0; a < graylist.size(); a++) {
					dataform[a] = Integer.parseInt(graylist.get(a));
				}
				int unicode = Integer.parseInt(datastr);
				int dataheight = Integer.parseInt(dataheightstr);
				int datawidth = Integer.parseInt(datawidthstr);
				if(fontsize==3){
					int[] data1 = new int[32 * 3];
					int[] data2 = new int[32 * 2];
					int[] data3 = new int[32 * 1];

					// Three columns of spacing are added to the glyph width, capped at 32: width
					// 14 becomes 17, and width 30 becomes 32.
					if (datawidth+3>32)// 添加行空3位
						datawidth = 32;
					else
						datawidth+=3;

					// The padded width decides how many of the 4 values per row are kept: 25–32
					// keeps the full data, 17–24 keeps 3, 9–16 keeps 2, and 1–8 keeps 1. Since 3
					// is always added, width 0 lands in the 1–8 case.
					if (datawidth > 8 * 3 && datawidth <= 8 * 4) {// 25~32宽情况
						Data data = new Data(unicode, datawidth, dataheight, dataform, dataform.length);
						list.add(data);
					} else if (datawidth > 8 * 2 && datawidth <= 8 * 3) {// 17~24宽情况
						// Copies the first three values of each of the 32 rows, reaching up to
						// index 4*31+2 = 126. With fewer values the index exception goes to the
						// outer catch, and the whole string returns -1.
						for (int k = 0; k < 32; k++) {
							data1[3 * k + 0] = dataform[4 * k + 0];
							data1[3 * k + 1] = dataform[4 * k + 1];
							data1[3 * k + 2] = dataform[4 * k + 2];
						}
						Data data = new Data(unicode, datawidth, dataheight, data1, 32 * 3);
						list.add(data);
					} else if (datawidth > 8 * 1 && datawidth <= 8 * 2) {// 9~16宽情况
						for (int k = 0; k < 32; k++) {
							data2[2 * k + 0] = dataform[4 * k + 0];
							data2[2 * k + 1] = dataform[4 * k + 1];
						}
						Data data = new Data(unicode, datawidth, dataheight, data2, 32 * 2);
						list.add(data);
					} else if (datawidth > 8 * 0 && datawidth <= 8 * 1) {// 1~8宽情况
						// The length guard lets the zero fallback record, which has no pixel
						// values, through with data3 left all zero, a blank 32-row cell.
						for (int k = 0; k < 32; k++) {
							if (dataform.length > 4 * k)
								data3[k] = dataform[4 * k + 0];
						}
						Data data = new Data(unicode, datawidth, dataheight, data3, 32 * 1);
						list.add(data);
					}
				}
			}
			// Glyphs are sent only after every character has been read, so an exception in the
			// loop above skips all of them and -1 is returned.
			for (int i = 0; i < list.size(); i++) {
				// Each glyph is handed to the device separately; the print() result at the end is
				// what the method returns.
				printString1(list.get(i).getUnicode(), list.get(i).getWidth(), list.get(i).getHeight(), list.get(i)
						.getData(), list.get(i).getDatalength());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		return cprinter.print();
	}

	private int printString1(int Unicode, int width, int height, int[] pictureData,int lenth)
	{
		// Splits the code into high and low bytes: 0x4E2D gives 0x4E and 0x2D, and bits above 16
		// are lost by the byte cast.
		byte i1=(byte)(Unicode>>8);
		byte i0=(byte)(Unicode);

		if( !use)
			return -1;
		// Width and height must stay below 384 and the data length must be at least 1, otherwise
		// -3.
		if( width>= 384 )
			return -3;
		if( height>= 384 )
			return -3;

		if( lenth < 1 )
			return -3;
		
		try {
			return cprinter.printString1(i1, i0, width, height, pictureData,lenth);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	private String[] toArrayString(String s)
	{
		// An empty string gives an empty array, so printString1 sends no glyphs and only calls
		// print().
		char[] chars = s.toCharArray();
		String[] strings = new String[chars.length];
		for(int i=0;i<chars.length;i++)
	    	strings[i] = String.valueOf(chars[i]);
		return strings;
	}
	
	/**
	 * 功能：打印空点行。
     *
     * @param: linenum<br>
               功能：表示要打印的空点行数。                                   
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int printBlankLines(int linenum)
	{
		if( !use)
			return -1;
		// Passes 1 as the first argument and the line count as the second; linenum is not
		// range-checked.
		return cprinter.printBlankSpOrLine(1,linenum);
	}
	
	/**
	 * 功能：打印一维条形码UPC-A。
     *
     * @param: onebarstr<br>
               功能：表示要打印的数值，字符串内容为11位纯数字形式，格式为 s=" 01234567891 "。<br>                                                                                              
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>
     *       <0,表示失败。
     */
	public int printUPCA(String onebarstr)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			// Each barcode method encodes the text as UTF-8, so a non-ASCII character becomes
			// bytes of 0x80 or more, which are negative as Java bytes and fail the range checks,
			// returning -3.
			contentByte = onebarstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// UPC-A requires exactly 11 digit bytes: "01234567891" passes, and a 12-digit string
		// returns -3.
		if (contentByte.length != 11) {
			return -3;
		}
		for (int i = 0; i < contentByte.length; i++) {
			if(contentByte[i]<0x30||contentByte[i]>0x39){
				return -3;
			}
		}
    	// The letter selects the symbology for printOnebar: 'A' here, then 'B' through 'I' for
    	// UPC-E, EAN-13, EAN-8, CODE-39, ITF, CODABAR, CODE-93 and CODE-128 below.
    	return cprinter.printOnebar('A',contentByte, contentByte.length);
    }

	/**
	 * 功能：打印一维条形码UPC-E。
     *
     * @param: onebarstr<br>
               功能：表示要打印的数值，字符串内容为8位纯数字形式，格式为 s=" 01234567 "。<br>                                                                                              
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>
     *       <0,表示失败。
     */
	public int printUPCE(String onebarstr)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			contentByte = onebarstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Exactly 8 digit bytes are required.
		if (contentByte.length != 8) {
			return -3;
		}
		for (int i = 0; i < contentByte.length; i++) {
			if(contentByte[i]<0x30||contentByte[i]>0x39){
				return -3;
			}
		}
		return cprinter.printOnebar('B',contentByte, contentByte.length);
	}

	/**
	 * 功能：打印一维条形码EAN-13。
     *
     * @param: onebarstr<br>
               功能：表示要打印的数值，字符串内容为12位纯数字形式，格式为 s=" 012345678912 "。<br>                                                                                              
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>
     *       <0,表示失败。
     */
	public int printEAN13(String onebarstr)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			contentByte = onebarstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Exactly 12 digit bytes are required.
		if (contentByte.length != 12) {
			return -3;
		}
		for (int i = 0; i < contentByte.length; i++) {
			if(contentByte[i]<0x30||contentByte[i]>0x39){
				return -3;
			}
		}
		return cprinter.printOnebar('C',contentByte, contentByte.length);
	}

	/**
	 * 功能：打印一维条形码EAN-8。
     *
     * @param: onebarstr<br>
               功能：表示要打印的数值，字符串内容为7位纯数字形式，格式为 s=" 0123456 "。<br>                                                                                              
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>
     *       <0,表示失败。
     */
	public int printEAN8(String onebarstr)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			contentByte = onebarstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Exactly 7 digit bytes are required.
		if (contentByte.length != 7) {
			return -3;
		}
		for (int i = 0; i < contentByte.length; i++) {
			if(contentByte[i]<0x30||contentByte[i]>0x39){
				return -3;
			}
		}
		return cprinter.printOnebar('D',contentByte, contentByte.length);
	}

	/**
	 * 功能：打印一维条形码CODE-39。
     *
     * @param: onebarstr<br>
               功能：表示要打印的数值，字符串内容为 ASCII 值可接受范围为:48-57, 65-90之间 。<br>                                                                                              
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>
     *       <0,表示失败。
     */
	public int printCODE39(String onebarstr)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			contentByte = onebarstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if (contentByte.length < 1) {
			return -3;
		}
		for (int i = 0; i < contentByte.length; i++) {
			// Because && binds tighter than ||, this rejects bytes below '0', between '9' and 'A',
			// and above 'Z', so only digits and upper-case letters pass; "abc" returns -3.
			if(contentByte[i]<0x30||(contentByte[i]>0x39)&&contentByte[i]<0x41||contentByte[i]>0x5a){
				return -3;
			}
		}
		return cprinter.printOnebar('E',contentByte, contentByte.length);
	}

	/**
	 * 功能：打印一维条形码ITF。
     *
     * @param: onebarstr<br>
               功能：表示要打印的数值，字符串内容为偶数位纯数字形式，格式为 s=" 0123456789 "。<br>                                                                                              
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>
     *       <0,表示失败。
     */
	public int printITF(String onebarstr)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			contentByte = onebarstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Needs a non-empty, even number of digits: "1234" passes, and "12345" returns -3.
		if ((contentByte.length < 1) || ((contentByte.length) % 2 != 0)) {
			return -3;
		}
		for (int i = 0; i < contentByte.length; i++) {
			if(contentByte[i]<0x30||contentByte[i]>0x39){
				return -3;
			}
		}
		return cprinter.printOnebar('F',contentByte, contentByte.length);
	}

	/**
	 * 功能：打印一维条形码CODABAR。
     *
     * @param: onebarstr<br>
               功能：数据可接受的范围为:ASCII值 36,43,45-58,65-90 之间，首尾字符须为65-90。<br>                                                                                              
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>
     *       <0,表示失败。
     */
	public int printCODABAR(String onebarstr)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			contentByte = onebarstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if (contentByte.length < 1) {
			return -3;
		}
		// The first and last bytes must be A–Z: "A123B" passes, while "123" returns -3 before the
		// per-byte check.
		if(!(contentByte[0]>=0x41&&contentByte[0]<=0x5a)||!(contentByte[contentByte.length-1]>=0x41&&contentByte[contentByte.length-1]<=0x5a))
			return -3;
		for (int i = 0; i < contentByte.length; i++) {
			// Allowed bytes are '$' (0x24), '+' (0x2B), 0x2D through 0x3A ('-', '.', '/', digits,
			// ':') and A–Z.
			if (contentByte[i]<0x24||(contentByte[i]>0x24&&contentByte[i]<0x2b)||(contentByte[i]>0x2b&&contentByte[i]<0x2d)
					||(contentByte[i]>0x3a&&contentByte[i]<0x41)||contentByte[i]>0x5a) {
				return -3;
			}
		}
		return cprinter.printOnebar('G',contentByte, contentByte.length);
	}

	/**
	 * 功能：打印一维条形码CODE-93。
     *
     * @param: onebarstr<br>
               功能：数据可接受的范围为:ASCII值:32,36-37,43,45-57,65-90之间。<br>                                                                                              
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>
     *       <0,表示失败。
     */
	public int printCODE93(String onebarstr)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			contentByte = onebarstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if (contentByte.length < 1) {
			return -3;
		}
		for (int i = 0; i < contentByte.length; i++) {
			// Allowed bytes are space (0x20), '$' and '%' (0x24–0x25), '+' (0x2B), 0x2D through
			// 0x39 ('-', '.', '/', digits) and A–Z.
			if (contentByte[i]<0x20||(contentByte[i]>0x20&&contentByte[i]<0x24)||(contentByte[i]>0x25&&contentByte[i]<0x2b)
					||(contentByte[i]>0x2b&&contentByte[i]<0x2d)||(contentByte[i]>0x39&&contentByte[i]<0x41)||contentByte[i]>0x5a) {
				return -3;
			}
		}
		return cprinter.printOnebar('H',contentByte, contentByte.length);
	}

	/**
	 * 功能：打印一维条形码CODE-128。
     *
     * @param: onebarstr<br>
               功能：数据可接受的范围为:ASCII 值:0-126 之间。<br>                                                                                              
     * @return
     * @return int<br>
     * 结果：=0表示成功。<br>
     *       <0,表示失败。
     */
	public int printCODE128(String onebarstr)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			contentByte = onebarstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if (contentByte.length < 1) {
			return -3;
		}
		for (int i = 0; i < contentByte.length; i++) {
			// Negative bytes and bytes above 0x7E are rejected here.
			if (contentByte[i] < 0 || contentByte[i] > 0x7e) {
				return -3;
			}
		}
		return cprinter.printOnebar('I',contentByte, contentByte.length);
	}

	/**
	 * 功能：二维码打印(QR CODE)
     *
     * @param: QRstr<br>
               功能：要打印的字符串。<br>                                             
     * @param: QRlevel<br>
               功能：二维码大小设置，取值为1-7。<br>
     * @return
     * @return int<br>
     * 结果：=0表示成功。
     *       <0表示失败。
     */
	public int printQR(String QRstr,int QRlevel)
	{
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			// The device receives GBK bytes, so the length check below counts bytes; a Chinese
			// character counts as two.
			contentByte = QRstr.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// 内容长度小于 1 时返回 -3
		if (contentByte.length < 1) {
			return -3;
		}
		
		// The size level must be 1 to 7.
		if(QRlevel < 1 || QRlevel > 7)
			return -3;
		return cprinter.printQR(QRlevel, contentByte, contentByte.length);
	}

	/**
	 * 功能：二维码打印(Data Matrix Code)
	 *
	 * @param: DMCstr<br>
	 功能：要打印的字符串。<br>
	 * @param: DMClevel<br>
	 功能：二维码大小设置，取值为1-7。<br>
	 * @return int<br>
	 * 结果：= 0表示成功。<br>
	 <0 表示失败。<br>
	 */
	public int printDataMatrix(String DMCstr,int DMClevel) {
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			// Same GBK encoding, empty check and 1–7 level rule as printQR.
			contentByte = DMCstr.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// 内容长度小于 1 时返回 -3
		if (contentByte.length < 1) {
			return -3;
		}
		if(DMClevel < 1 || DMClevel > 7)
			return -3;
		return cprinter.printDataMatrix(DMClevel, contentByte, contentByte.length);
	}

	/**
	 * 功能：二维码打印(PDF417)
	 *
	 * @param: PDF417str<br>
	 功能：要打印的字符串。<br>
	 * @param: width<br>
	 功能：宽度像素图个数，参数范围[3-7]。<br>
	 * @return int <br>
	 * 结果：= 0表示成功。<br>
	 <0 表示失败。<br>
	 */

	public int printPDF417(String PDF417str, int width) {
		if( !use)
			return -1;
		byte[] contentByte;
		try {
			contentByte = PDF417str.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// 内容长度小于 1 时返回 -3
		if (contentByte.length < 1) {
			return -3;
		}
		// Only the width in 3–7 comes from the caller; the other two numeric arguments are fixed
		// at 5 and 7.
		if(width < 3 || width > 7)
			return -3;

		return cprinter.printPDF417(5, width, 7, contentByte, contentByte.length);
	}
	
	
	/**
	 * Converts to gray, then ThumbnailUtils.extractThumbnail scales and center-crops to w by h, so
	 * the caller's size decides the printed size.
	 */
	private Bitmap convertToBlackWhite(Bitmap bmp, int w, int h) {
				int width = bmp.getWidth(); // 获取位图的宽
				int height = bmp.getHeight(); // 获取位图的高
				int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组
				bmp.getPixels(pixels, 0, width, 0, 0, width, height);
				int alpha = 0xFF << 24;
				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++) {
						int pixel = pixels[width * i + j];
						int red = ((pixel & 0x00FF0000) >> 16);
						int green = ((pixel & 0x0000FF00) >> 8);
						int blue = (pixel & 0x000000FF);
						// Weighted luminance truncated to int: pure red (255,0,0) gives 76.5,
						// stored as 76. Alpha is forced opaque, so a fully transparent pixel with
						// zero colour channels turns black.
						pixel = (int) ((double) red * 0.3 + (double) green * 0.59 + (double) blue * 0.11);
						pixel = alpha | (pixel << 16) | (pixel << 8) | pixel;
						pixels[width * i + j] = pixel;
					}
				}
				Bitmap grayBitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				grayBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				Bitmap reBitmap = ThumbnailUtils.extractThumbnail(grayBitmap, w, h);
				return reBitmap;

	}
	

	/**
	 * 功能：图片打印(注:目前打印的图片不能太大，若图片过大建议自行缩放图片到指定大小后再调用该方法)
     *
     * @param: picturebmp<br>
               功能：要打印的图片文件。<br> 
               
     * @param: width<br>
               功能：要打印的宽度设置，参数范围为：0-383。<br> 
               
     * @param: height<br>
               功能：要打印的高度设置。<br>                          
     * @return
     * @return int<br> 
     * 结果：=0表示成功。<br>
     *       <0表示失败。
     */	
	public int printPicture(Bitmap picturebmp,int width,int height)
	{
		// ret is replaced only when a block is sent, so if no block goes out the method returns
		// -1.
		int ret = -1;
		int i,j;
		int b,g,r;
		if( !use)
			return -1;
		if( picturebmp == null )
			return -3;
		// Only the width is bounded: at most 383 pixels packs into (383+7)/8 = 48 bytes, the size
		// of the row buffer. Height has no limit because rows go out in 24-row blocks.
		if(width>=384)
			return -3;
	
		// One block holds 24 packed rows of at most 48 bytes each; result holds one row while it
		// is built.
		byte[] sendbyte = new byte[48*24];
		byte[] result = new byte[48];
		Bitmap map = convertToBlackWhite(picturebmp, width, height);
		int mi = map.getByteCount();
		// getByteCount is at least w*h, so the array can hold every pixel getPixels writes.
		int[] g1 = new int[mi];

		int h = map.getHeight();
		int w = map.getWidth();

		int rows = 0; // 已填入的行数（含末尾补齐的空行）
		int n = 0;    // 当前 24 行数据块中的行数
		int m = 0;
		int lineBytes = 0;

		map.getPixels(g1, 0, w, 0, 0, w, h);
		for( i = 0; i < h;i++){
			// The row buffer is cleared for each row because bits are only ever OR-ed in.
			for( m = 0;m<48;m++)
				result[m]=0;
			for(j=0,m=0;j<w;j++){
				b = g1[i*w+j];
				r = (b & 0xff0000) >> 16;
				g = (b & 0xff00) >> 8;
				b = (b & 0xff);
				// A pixel becomes a dot only when all three channels are below 100. Bits go most
				// significant first, so column 0 is bit 7 of byte 0 and column 9 is bit 6 of byte
				// 1.
				if(r<100&&g<100&&b<100)
					result[m/8]=(byte)(result[m/8] | (1<<(7-m%8)));
				m++;
			}
			// Rounds the bit count up to whole bytes: w = 100 gives (100+7)/8 = 13 bytes per row.
			m=m+7;
			lineBytes = m/8;

		    // Rows are stored back to back at lineBytes stride, so a block is exactly lineBytes*24
		    // bytes.
		    System.arraycopy(result,0,sendbyte,n*lineBytes,lineBytes);
			n++;
			rows++;

			// 最后一行后用空行补齐到 24 行
			if( h-rows == 0){
				int pad = rows%24;

				if(pad!=0){
					pad = 24 - pad;
					for( m = 0;m<48;m++)
						result[m]=0;
					for( j = 0; j < pad ; j++){
						System.arraycopy(result,0,sendbyte,(n+j)*lineBytes,lineBytes);
						rows++;
					}
				}
			}
			// A full block is sent and n restarts at 0. Every block is fully rewritten before it
			// is sent, so no rows from the previous block go out again. A negative send result
			// returns at once.
			if(( rows % 24 == 0)){
				ret = cprinter.printPic(w,sendbyte , lineBytes*24);
				if(ret<0)
					return ret;
				n = 0;
			}
		}
		return ret;
	}	

	/**
	 * 功能：通过项目资源路径打印图片(注:目前打印的图片不能太大，若图片过大建议自行缩放图片到指定大小后再调用该方法)
     *
     * @param: picturePath<br>
               功能：要打印的图片资源的路径地址。例如/res/drawable-hdpi/ic_launcher.png<br>
               
     * @param: width<br>
               功能：要打印的宽度设置，参数范围为：0-383。<br> 
               
     * @param: height<br>
               功能：要打印的高度设置。<br>                          
     * @return
     * @return int<br> 
     * 结果：=0表示成功。<br>
     *       <0表示失败。
     */
	public int printPictureByRelativePath(String picturePath,int width,int height)
	{
		int ret = -1;
		int i,j;
		int b,g,r;
		if( !use)
			return -1;

		// Loads from the class's resources, e.g. "/res/drawable-hdpi/ic_launcher.png", and closes
		// the stream right after decoding.
		InputStream in = this.getClass().getResourceAsStream(picturePath);
		Bitmap picturebmp = BitmapFactory.decodeStream(in);
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// A missing or undecodable resource leaves picturebmp null and returns -3.
		if( picturebmp == null )
			return -3;
		if(width>=384)
			return -3;
	
		byte[] sendbyte = new byte[48*24];
		byte[] result = new byte[48];
		// From here on the packing matches printPicture: gray thumbnail, 1-bit rows of (w+7)/8
		// bytes, and 24-row blocks padded with blank rows.
		Bitmap map = convertToBlackWhite(picturebmp, width, height);
		int mi = map.getByteCount();
		int[] g1 = new int[mi];

		int h = map.getHeight();
		int w = map.getWidth();

		int rows = 0; // 已填入的行数（含末尾补齐的空行）
		int n = 0;    // 当前 24 行数据块中的行数
		int m = 0;
		int lineBytes = 0;

		map.getPixels(g1, 0, w, 0, 0, w, h);
		for( i = 0; i < h;i++){
			for( m = 0;m<48;m++)
				result[m]=0;
			for(j=0,m=0;j<w;j++){
				b = g1[i*w+j];
				r = (b & 0xff0000) >> 16;
				g = (b & 0xff00) >> 8;
				b = (b & 0xff);
				if(r<100&&g<100&&b<100)
					result[m/8]=(byte)(result[m/8] | (1<<(7-m%8)));
				m++;
			}
			m=m+7;
			lineBytes = m/8;

			System.arraycopy(result,0,sendbyte,n*lineBytes,lineBytes);
			n++;
			rows++;

			// 最后一行后用空行补齐到 24 行
			if( h-rows == 0){
				int pad = rows%24;

				if(pad!=0){
					pad = 24 - pad;
					for( m = 0;m<48;m++)
						result[m]=0;
					for( j = 0; j < pad ; j++){
						System.arraycopy(result,0,sendbyte,(n+j)*lineBytes,lineBytes);
						rows++;
					}
				}
			}
			if(( rows % 24 == 0)){
				ret = cprinter.printPic(w,sendbyte , lineBytes*24);
				if(ret<0)
					return ret;
				n = 0;
			}
		}
		return ret;
	}

	/**
	 * 功能：通过存储卡路径打印图片(注:图片打印目前不能太大，图片过大建议自行缩放图片到指定大小后再调用该方法)
     *
     * @param: picturePath<br>
               功能：要打印的路径地址。例如:/mnt/external_sd/image.jpg<br>
     * @param: width<br>
               功能：要打印的宽度设置，参数范围为：0-383。<br> 
               
     * @param: height<br>
               功能：要打印的高度设置。<br>
               
     * @return
     * @return int<br>
     * 结果：=0表示成功 。
     *       <0表示失败。
     */
	public int printPictureByAbsolutePath(String picturePath,int width,int height)
	{
		int ret = -1;
		int i,j;
		int b,g,r;
		if( !use)
			return -1;
		
		// The file is decoded from an absolute path; if it cannot be decoded, the null bitmap
		// returns -3. From here on the packing matches printPicture.
		Bitmap picturebmp = BitmapFactory.decodeFile(picturePath);
		if( picturebmp == null )
			return -3;
		if(width>=384)
			return -3;
	
		byte[] sendbyte = new byte[48*24];
		byte[] result = new byte[48];
		Bitmap map = convertToBlackWhite(picturebmp, width, height);
		int mi = map.getByteCount();
		int[] g1 = new int[mi];

		int h = map.getHeight();
		int w = map.getWidth();

		int rows = 0; // 已填入的行数（含末尾补齐的空行）
		int n = 0;    // 当前 24 行数据块中的行数
		int m = 0;
		int lineBytes = 0;

		map.getPixels(g1, 0, w, 0, 0, w, h);
		// Same row packing as printPicture; a change to the dark threshold or the bit order must
		// be made in all three picture methods to keep them alike.
		for( i = 0; i < h;i++){
			for( m = 0;m<48;m++)
				result[m]=0;
			for(j=0,m=0;j<w;j++){
				b = g1[i*w+j];
				r = (b & 0xff0000) >> 16;
				g = (b & 0xff00) >> 8;
				b = (b & 0xff);
				if(r<100&&g<100&&b<100)
					result[m/8]=(byte)(result[m/8] | (1<<(7-m%8)));
				m++;
			}
			m=m+7;
			lineBytes = m/8;

			System.arraycopy(result,0,sendbyte,n*lineBytes,lineBytes);
			n++;
			rows++;

			// 最后一行后用空行补齐到 24 行
			if( h-rows == 0){
				int pad = rows%24;

				if(pad!=0){
					pad = 24 - pad;
					for( m = 0;m<48;m++)
						result[m]=0;
					for( j = 0; j < pad ; j++){
						System.arraycopy(result,0,sendbyte,(n+j)*lineBytes,lineBytes);
						rows++;
					}
				}
			}
			if(( rows % 24 == 0)){
				ret = cprinter.printPic(w,sendbyte , lineBytes*24);
				if(ret<0)
					return ret;
				n = 0;
			}
		}
		return ret;
	}
	
	/**
	 * 功能：打印信息测试。
	 *
	 * @return
	 * @return int<br>
	 * 结果：= 0表示成功。<br>
	 <0 表示失败。<br>
	 */
	private int printSelfInfo() {
		int ret = 0;
		// Prints a label before each sample, and the labels go through printString, so the output
		// follows the current fontsize.
		ret = printString("hello world");   
		if( ret != 0 )
		    return ret;
		ret = printString("printUPCA");
		if( ret != 0 )
		    return ret;
	    ret = printUPCA("01234567891");
	    
		ret = printString("printQR");
		if( ret != 0 )
		    return ret;
	    ret = printQR("hello world",4);
	    if( ret != 0 )
		    return ret;
		ret = printString("printDataMatrix");
		if( ret != 0 )
			return ret;
		ret = printDataMatrix("hello world",4);
		if( ret != 0 )
			return ret;
	    
	    ret = printString("printpicture");
	    if( ret != 0 )
		      return ret;
	
	    // The sample picture is loaded from class resources at 100 by 100 pixels, and its result
	    // is returned last.
	    ret = printPictureByRelativePath("/res/drawable-hdpi/ic_launcher.png",100, 100);
		return ret;
	}
	
	
}
