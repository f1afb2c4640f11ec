/*
 * Encodes and decodes Base64 by hand, using strings of '0' and '1' characters instead of bit
 * operations. Encoding turns each byte into an 8-digit binary string and pads the joined string
 * with zeros to a multiple of 6 digits. It then maps each 6-digit group through encMap and pads
 * with '=' to a multiple of 4 characters. Decoding maps each non-'=' character back through decMap
 * and parses 8-digit groups into bytes. Both maps are filled once in the static block and only
 * read afterwards, and the String overloads wrap the byte routines with a charset conversion.
 */
package jp.co.selrolix.moraroid.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Base64Converter {

	/**
	 * encMap takes each 6-digit binary string to one Base64 character, and decMap is its exact
	 * inverse; each map holds all 64 groups.
	 */
	private static Map<String, String> encMap = new HashMap<String, String>();
	private static Map<String, String> decMap = new HashMap<String, String>();
	static{
		encMap.put ("000000", "A");
		encMap.put ("000001", "B");
		encMap.put ("000010", "C");
		encMap.put ("000011", "D");
		encMap.put ("000100", "E");
		encMap.put ("000101", "F");
		encMap.put ("000110", "G");
		encMap.put ("000111", "H");
		encMap.put ("001000", "I");
		encMap.put ("001001", "J");
		encMap.put ("001010", "K");
		encMap.put ("001011", "L");
		encMap.put ("001100", "M");
		encMap.put ("001101", "N");
		encMap.put ("001110", "O");
		encMap.put ("001111", "P");
		encMap.put ("010000", "Q");
		encMap.put ("010001", "R");
		encMap.put ("010010", "S");
		encMap.put ("010011", "T");
		encMap.put ("010100", "U");
		encMap.put ("010101", "V");
		encMap.put ("010110", "W");
		encMap.put ("010111", "X");
		encMap.put ("011000", "Y");
		encMap.put ("011001", "Z");
		encMap.put ("011010", "a");
		encMap.put ("011011", "b");
		encMap.put ("011100", "c");
		encMap.put ("011101", "d");
		encMap.put ("011110", "e");
		encMap.put ("011111", "f");
		encMap.put ("100000", "g");
		encMap.put ("100001", "h");
		encMap.put ("100010", "i");
		encMap.put ("100011", "j");
		encMap.put ("100100", "k");
		encMap.put ("100101", "l");
		encMap.put ("100110", "m");
		encMap.put ("100111", "n");
		encMap.put ("101000", "o");
		encMap.put ("101001", "p");
		encMap.put ("101010", "q");
		encMap.put ("101011", "r");
		encMap.put ("101100", "s");
		encMap.put ("101101", "t");
		encMap.put ("101110", "u");
		encMap.put ("101111", "v");
		encMap.put ("110000", "w");
		encMap.put ("110001", "x");
		encMap.put ("110010", "y");
		encMap.put ("110011", "z");
		encMap.put ("110100", "0");
		encMap.put ("110101", "1");
		encMap.put ("110110", "2");
		encMap.put ("110111", "3");
		encMap.put ("111000", "4");
		encMap.put ("111001", "5");
		encMap.put ("111010", "6");
		encMap.put ("111011", "7");
		encMap.put ("111100", "8");
		encMap.put ("111101", "9");
		encMap.put ("111110", "+");
		encMap.put ("111111", "/");

		decMap.put( "A","000000");
		decMap.put( "B","000001");
		decMap.put( "C","000010");
		decMap.put( "D","000011");
		decMap.put( "E","000100");
		decMap.put( "F","000101");
		decMap.put( "G","000110");
		decMap.put( "H","000111");
		decMap.put( "I","001000");
		decMap.put( "J","001001");
		decMap.put( "K","001010");
		decMap.put( "L","001011");
		decMap.put( "M","001100");
		decMap.put( "N","001101");
		decMap.put( "O","001110");
		decMap.put( "P","001111");
		decMap.put( "Q","010000");
		decMap.put( "R","010001");
		decMap.put( "S","010010");
		decMap.put( "T","010011");
		decMap.put( "U","010100");
		decMap.put( "V","010101");
		decMap.put( "W","010110");
		decMap.put( "X","010111");
		decMap.put( "Y","011000");
		decMap.put( "Z","011001");
		decMap.put( "a","011010");
		decMap.put( "b","011011");
		decMap.put( "c","011100");
		decMap.put( "d","011101");
		decMap.put( "e","011110");
		decMap.put( "f","011111");
		decMap.put( "g","100000");
		decMap.put( "h","100001");
		decMap.put( "i","100010");
		decMap.put( "j","100011");
		decMap.put( "k","100100");
		decMap.put( "l","100101");
		decMap.put( "m","100110");
		decMap.put( "n","100111");
		decMap.put( "o","101000");
		decMap.put( "p","101001");
		decMap.put( "q","101010");
		decMap.put( "r","101011");
		decMap.put( "s","101100");
		decMap.put( "t","101101");
		decMap.put( "u","101110");
		decMap.put( "v","101111");
		decMap.put( "w","110000");
		decMap.put( "x","110001");
		decMap.put( "y","110010");
		decMap.put( "z","110011");
		decMap.put( "0","110100");
		decMap.put( "1","110101");
		decMap.put( "2","110110");
		decMap.put( "3","110111");
		decMap.put( "4","111000");
		decMap.put( "5","111001");
		decMap.put( "6","111010");
		decMap.put( "7","111011");
		decMap.put( "8","111100");
		decMap.put( "9","111101");
		decMap.put( "+","111110");
		decMap.put( "/","111111");
	}

	/**
	 * 指定された文字列をBASE64エンコードする。
	 * @param source String
	 * @param encode String
	 * @return String
	 * @throws UnsupportedEncodingException
	 */
    public static String base64Encode( String source,String encode ) throws UnsupportedEncodingException {
           String destData = null;


           // getBytes throws for a charset name Java does not know, before the list check in the
           // byte overload runs.
           byte[] sjisData = source.getBytes(encode);
           destData = base64Encode(sjisData,encode);

           return destData;
      }

    /**
     * 指定された文字列をBASE64エンコードする。
     * @param sjisData byte[]
     * @param encode String
     * @return String
     * @throws UnsupportedEncodingException
     */
    public static String base64Encode( byte[] sjisData,String encode ) throws UnsupportedEncodingException {
    	// The name is only checked against this fixed list of UTF-8, EUC-JP and Shift_JIS
    	// spellings, ignoring case; any other name throws, even one Java supports. The bytes are
    	// encoded the same way whichever accepted name is given.
    	String enc = encode.toUpperCase();
        if(!(enc.equals("UTF8") || enc.equals("UTF-8")
        		|| enc.equals("UTF_8") || enc.equals("EUC")
        		|| enc.equals("EUC-JP") || enc.equals("EUC_JP")
        		|| enc.equals("SHIFT_JIS") || enc.equals("SHIFT-JIS")
        		|| enc.equals("S_JIS") || enc.equals("S-JIS")
        		|| enc.equals("SJIS"))){
        	throw new UnsupportedEncodingException(encode + " is un supported encoding.");
        }

        StringBuilder destSb =  new StringBuilder();
        StringBuilder buf =  new StringBuilder();

           for(int i=0;i<sjisData.length;i++){
                // & 0xff maps a negative byte into 0-255, so toBinaryString yields at most 8
                // digits; addZero then left-pads the result to exactly 8.
                buf.append( addZero(Integer.toBinaryString(sjisData[i] & 0xff)) );
           }

           // 6ビット単位になるまで'0'で埋める
           int zeroCount = (6 - (buf.length() % 6)) % 6;
           for(int i=0;i < zeroCount;i++){
                buf.append("0");
           }

           for(int i=0;i<buf.length()/6;i++){
                // Each 6-digit group is looked up in encMap; in the example, "010011" and "010000"
                // give "TQ".
                destSb.append(encMap.get(buf.substring(i*6, i*6+6)));
           }

           // 4文字単位になるまで'='で埋める
           int padCount = (4 - (destSb.length() % 4)) % 4;
           for(int i=0;i < padCount;i++){
                destSb.append("=");
           }

           return destSb.toString();
      }

    /**
     * 2進数で表現された１文字を８桁になるまで'0'パディングする。
     * @param str String
     * @return String
     */
	private static String addZero(String str){
		// Example: "101" becomes "00000101"; strings of 8 or more digits are returned unchanged.
		int strLength = str.length();
        if(strLength < 8){
             for(int i= 0;i < 8-strLength; i++){
                  str = "0" + str;
             }
        }
        return str;
   }

	/**
	 * 文字列をBase64デコードして指定した文字セットで文字列として返す。
	 * @param destData String
	 * @param encode String
	 * @return String
	 * @throws UnsupportedEncodingException
	 * @throws NumberFormatException
	 */
	public static String base64Decode( String destData,String encode ) throws UnsupportedEncodingException, NumberFormatException  {
		String shiftJisData = "";
		byte[] decbyte = base64Decode(destData);
		// The charset name goes straight to new String and is not limited to the list used when
		// encoding.
		shiftJisData = new String(decbyte,encode);
		return shiftJisData;
	}

	/**
	 * 文字列をBase64デコードしてbyte[]で返す。
	 * @param destData String
	 * @return byte[]
	 * @throws NumberFormatException
	 */
	public static byte[] base64Decode( String destData ) throws NumberFormatException {
		StringBuilder tmpStr = new StringBuilder();
        List<Byte> desByteList = new ArrayList<Byte>();

        String tmpChar = "";
        for(int i=0;i<destData.length();i++){
            tmpChar = destData.substring(i * 1, i * 1 + 1);
            // '=' is skipped wherever it appears, not only at the end.
            if(tmpChar.equals("=") == false){
                 tmpStr.append(decMap.get(tmpChar));
            }
        }

        // Only complete 8-digit groups become bytes, and leftover padding digits are dropped. For
        // "TQ==", 12 digits give one byte, "01001101", and the last 4 digits are discarded.
        for(int n=0;n<tmpStr.length()/8;n++){
             // Radix-2 parsing gives 0-255, and the cast to byte wraps values above 127 to
             // negative, which restores the original signed byte.
             desByteList.add((byte)Integer.parseInt(tmpStr.substring(n*8, n*8+8),2));
        }

        byte bytes[] = new byte[desByteList.size()];
        for(int n=0;n<desByteList.size();n++){
             bytes[n] = desByteList.get(n).byteValue();
        }

        return bytes;
	}

}
