/*
 * Parses JSON by recursive descent, reading one character at a time from a Reader with a single
 * character of lookahead. getValue reads one value and then demands end of input. readValue picks
 * a branch from the first non-space character, and the object, array, string and number readers
 * share the peeked slot and the pos counter. pos appears in every error message.
 */
package jp.co.selrolix.moraroid.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSONテキストを読み込み、オブジェクトはMap(キー順を保持)、配列はList、文字列はString、
 * 数値はLong(整数)・Double(小数)・BigDecimal(Longに収まらない整数)、true/falseはBoolean、nullはnullにする。
 * 文書全体が1つの値でない場合(途中で切れている、余分な文字が続くなど)はJSONExceptionを投げる。
 */
public class JSONReader {

    private final Reader reader;
    /**
     * Count of characters consumed so far, reported in error messages.
     */
    private int pos;
    /**
     * Lookahead slot: -2 means empty, because -1 is the Reader's end-of-input value and 0 upward
     * are characters.
     */
    private int peeked = -2;

    public JSONReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Convenience constructor for parsing an in-memory string.
     */
    public JSONReader(String json) {
        this(new StringReader(json));
    }

    /**
     * 文書全体を読み込んで値を返す
     */
    public Object getValue() throws IOException {
        Object value = readValue();
        // Only whitespace may follow the value; for example "[1] x" fails here with "unexpected
        // text after the value at 4".
        if (skipSpace() != -1) {
            throw error("unexpected text after the value");
        }
        return value;
    }

    private Object readValue() throws IOException {
        // The dispatch character is only peeked and each branch consumes it itself, except for
        // strings, whose opening quote is consumed here because readString expects it gone.
        int c = skipSpace();
        switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
                next();
                return readString();
            case 't':
                readWord("true");
                return Boolean.TRUE;
            case 'f':
                readWord("false");
                return Boolean.FALSE;
            case 'n':
                readWord("null");
                return null;
            case -1:
                throw error("unexpected end of text");
            default:
                // Only '-' or a digit can start a number, so a leading '+' or '.' is rejected.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("unexpected character '" + (char) c + "'");
        }
    }

    private Map<String, Object> readObject() throws IOException {
        // Skips the '{'. LinkedHashMap keeps key order; a repeated key keeps its first position
        // but takes the last value.
        next();
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (skipSpace() == '}') {
            next();
            return map;
        }
        while (true) {
            // After a ',' a key must follow, so a trailing comma such as {"a":1,} fails here.
            if (skipSpace() != '"') {
                throw error("object key expected");
            }
            next();
            String key = readString();
            if (skipSpace() != ':') {
                throw error("':' expected");
            }
            next();
            map.put(key, readValue());
            int c = skipSpace();
            // The delimiter is consumed before it is checked, so the error position points one
            // past it.
            next();
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                throw error("',' or '}' expected");
            }
        }
    }

    private List<Object> readArray() throws IOException {
        next();
        List<Object> list = new ArrayList<Object>();
        if (skipSpace() == ']') {
            next();
            return list;
        }
        while (true) {
            // A trailing comma as in [1,] reaches readValue with ']' and fails there as an
            // unexpected character.
            list.add(readValue());
            int c = skipSpace();
            next();
            if (c == ']') {
                return list;
            }
            if (c != ',') {
                throw error("',' or ']' expected");
            }
        }
    }

    // 開始の'"'は読み込み済み
    private String readString() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = next();
            // Raw control characters below 0x20, such as a literal newline, are rejected inside
            // strings just like end of input.
            if (c == -1 || c < 0x20) {
                throw error("unterminated string");
            }
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                // Characters outside the BMP arrive from the Reader as two UTF-16 chars and are
                // copied through unchanged.
                sb.append((char) c);
                continue;
            }
            c = next();
            switch (c) {
                case '"': case '\\': case '/': sb.append((char) c); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u': {
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int d = Character.digit(next(), 16);
                        if (d < 0) {
                            throw error("bad \\u escape");
                        }
                        code = code * 16 + d;
                    }
                    sb.append((char) code);
                    break;
                }
                default:
                    throw error("bad escape");
            }
        }
    }

    private Number readNumber() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Gathers every character that can appear in a number, then validates the whole run
        // against the JSON grammar; for example 01, 1.e5 and 1- all fail the regex.
        int c = peek();
        while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || (c >= '0' && c <= '9')) {
            sb.append((char) next());
            c = peek();
        }
        String text = sb.toString();
        if (!text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            throw error("bad number " + text);
        }
        // Integers become Long, and one that overflows it, such as 9223372036854775808, becomes
        // BigDecimal. Any fraction or exponent gives a Double, so 1e2 is 100.0, not 100.
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                return Long.valueOf(text);
            } catch (NumberFormatException e) {
                return new BigDecimal(text);
            }
        }
        return Double.valueOf(text);
    }

    private void readWord(String word) throws IOException {
        for (int i = 0; i < word.length(); i++) {
            // Compares character by character and stops at the first mismatch, so "nul" followed
            // by end of input fails too.
            if (next() != word.charAt(i)) {
                throw error("unexpected word, '" + word + "' expected");
            }
        }
    }

    private int skipSpace() throws IOException {
        int c = peek();
        // Skips only the four JSON whitespace characters; the returned character is peeked, not
        // consumed.
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            next();
            c = peek();
        }
        return c;
    }

    private int peek() throws IOException {
        if (peeked == -2) {
            // Fills the slot once, so repeated peeks return the same character without reading
            // again.
            peeked = reader.read();
        }
        return peeked;
    }

    private int next() throws IOException {
        int c = peek();
        // Empties the slot so the next peek reads ahead; pos stops growing at end of input.
        peeked = -2;
        if (c != -1) {
            pos++;
        }
        return c;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw error(...) and the
     * branch visibly ends.
     */
    private JSONException error(String message) {
        return new JSONException(message + " at " + pos);
    }
}
