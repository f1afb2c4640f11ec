/*
 * Extends the app-compat edit text with validation rules and optional trimming of surrounding
 * whitespace; the rules come from layout XML attributes or from setters. The attribute
 * constructors call initAttrs, which fills the fields and may install an alphabet input filter,
 * while the one-argument constructor keeps the defaults. Trimming happens in setText and again
 * when focus leaves the field. Callers invoke validate, which runs the checks in a fixed order,
 * shows a dialog for the first failure and returns false, or returns true when every check passes.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

import androidx.appcompat.widget.AppCompatEditText;

import jp.co.selrolix.moraroid.util.WidgetUtil;
import jp.co.selrolix.moraroid.widget.filter.AlphabetFilter;
import jp.co.selrolix.moratouch.R;

/**
 * 独自アノテーションをサポートするEditText
 */
public class ValidEditText extends AppCompatEditText {

    // アノテーションキー
    static final String KEY_TRIM = "trim";
    static final String KEY_REQUIRED = "required";
    static final String KEY_REQUIRED_MESSAGE = "requiredMessage";
    static final String KEY_MIN_LENGTH = "minLength";
    static final String KEY_MIN_LENGTH_MESSAGE = "minLengthMessage";
    static final String KEY_CHECK_LENGTH = "checkLength";
    static final String KEY_CHECK_LENGTH_MESSAGE = "checkLengthMessage";
    /**
     * inputFilter names both a pattern checked in validate (nickname, email, cardname) and, in
     * initAttrs, an alphabet filter applied while typing; its message is shown for pattern
     * failures only.
     */
    static final String KEY_INPUTFILTER = "inputFilter";
    static final String KEY_INPUTFILTER_MESSAGE = "inputFilterMessage";

    // 正規チェック
    static final String REGEX_NICKNAME = ".*\\S.*"; // 空白以外の文字を含む
    /**
     * Card name: uppercase A–Z with spaces only between letters, at least two characters; "TARO
     * YAMADA" matches, while "A", "taro" and "TARO " do not. String.matches needs the whole text
     * to match.
     */
    static final String REGEX_CARDNAME = "^[A-Z][A-Z\\s]*[A-Z]$";
    /**
     * The domain part allows only lowercase letters, digits and hyphens and must end in a dot and
     * letters, so an address whose domain has any uppercase letter does not match.
     */
    static final String REGEX_EMAIL = "^[-+.\\w]+@[-a-z0-9]+(\\.[-a-z0-9]+)*\\.[a-z]+$";

    /** setTextにて自動的に空文字列を削除する(TRIM)か否か */
    private boolean trim = false;
    /**
     * When true, validate rejects an empty text and shows requiredMessage.
     */
    private boolean required;
    private String requiredMessage;

    /** 文字数チェックするか */
    private int checkLength = -1;
    /**
     * Shown when checkLength is not -1 and the text length differs from it; -1 turns that
     * exact-length check off.
     */
    private String checkLengthMessage;

    /** 最低文字数 */
    private int minLength = -1;
    /**
     * Shown when minLength is not -1 and the text is shorter than it; -1 turns that check off.
     */
    private String minLengthMessage;

    /** inputFilter属性 */
    private String inputFilter;
    /**
     * Shown when the text fails the nickname, email or cardname pattern.
     */
    private String inputFilterMessage;


    /**
     * initAttrs does not run here, so all rules keep their field defaults: no trimming, not
     * required, both length checks off and no input filter.
     */
    public ValidEditText(Context context) {
        super(context);
    }

    public ValidEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public ValidEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
    }

    /**
     * @param trim setTextにて自動的に空文字列を削除するか
     */
    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    /**
     * @return setTextにて自動的に空文字列を削除するか
     */
    public boolean isTrim() {
        return trim;
    }

    /**
     * @return 必須項目か
     */
    public boolean getRequired() {
        return required;
    }

    /**
     * @param required 必須項目か
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * @return 入力必須時のメッセージ
     */
    public String getRequiredMessage() {
        return requiredMessage;
    }

    /**
     * @param requiredMessage 入力必須時のメッセージ
     */
    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage = requiredMessage;
    }

    public String getInputFilter() {
        return inputFilter;
    }

    public void setInputFilter(String inputFilter) {
        // Lowercased so validate can compare against lowercase names; a null argument throws
        // NullPointerException.
        this.inputFilter = inputFilter.toLowerCase();
    }

    public String getInputFilterMessage() {
        return inputFilterMessage;
    }

    /**
     * Sets the message shown when a pattern check fails.
     */
    public void setInputFiltere(String inputFilterMessage) {
        this.inputFilterMessage = inputFilterMessage;
    }

    @Override
    public void setText(CharSequence text,
                        TextView.BufferType type) {
        // With trimming off, the text passes through unchanged, null included.
        if (!trim) {
            super.setText(text, type);
            return;
        }

        // 前後の空白を取り除く
        String str = text != null ? WidgetUtil.trim(text.toString()) : null;
        super.setText(str, type);
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // On losing focus the current text is set again, which goes through the setText override
        // above and trims what the user typed; gaining focus leaves the text as it is.
        if (trim == true && !focused) {
            setText(super.getText());
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public int getCheckLength() {
        return checkLength;
    }

    public void setCheckLength(int checkLength) {
        this.checkLength = checkLength;
    }

    public String getCheckLengthMessage() {
        return checkLengthMessage;
    }

    public void setCheckLengthMessage(String checkLengthMessage) {
        this.checkLengthMessage = checkLengthMessage;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public String getMinLengthMessage() {
        return minLengthMessage;
    }

    public void setMinLengthMessage(String minLengthMessage) {
        this.minLengthMessage = minLengthMessage;
    }

    /**
     * Checks run as required, minimum length, exact length, pattern, then characters that are not
     * allowed, and only the first failure shows a dialog; with required set, minLength 3 and text
     * "ab", the required check passes and the minLength check fails.
     */
    public boolean validate() {

        if (required && (getText() == null || getText().length() == 0)) {
            // 必須入力チェック
            WidgetUtil.showValidateDialog(requiredMessage);
            return false;
        }

        // Unlike the pattern checks, this also measures an empty text on a field that is not
        // required, so minLength 3 rejects "" as well.
        if (minLength != -1 && getText() != null && getText().length() < minLength) {
            WidgetUtil.showValidateDialog(minLengthMessage);
            return false;
        }

        // Exact length: with checkLength 4, both "123" and "12345" fail, and as with minLength an
        // empty text is checked too.
        if (checkLength != -1 && getText() != null && getText().length() != checkLength) {
            WidgetUtil.showValidateDialog(checkLengthMessage);
            return false;
        }

        // The stored name is lowercase, so the comparisons below use lowercase names; any other
        // name, the alphabet ones included, adds no pattern check here.
        String p = getInputFilter();

        if (p != null) {
            String inputFilter = getInputFilter();
            if (inputFilter.equals("nickname")) {
                String inputString = getText().toString();

                // Empty text skips the pattern check so that optional fields pass; "   " fails the
                // nickname pattern, while " a " passes.
                if (!(getText() == null) && getText().length() > 0 && !inputString.matches(REGEX_NICKNAME)) {
                    WidgetUtil.showValidateDialog(getInputFilterMessage());
                    return false;
                }
            } else if (inputFilter.equals("email")) {
                String inputString = getText().toString();

                if (!(getText() == null) && getText().length() > 0 && !inputString.matches(REGEX_EMAIL)) {
                    WidgetUtil.showValidateDialog(getInputFilterMessage());
                    return false;
                }
            } else if (inputFilter.equals("cardname")) {
                String inputString = getText().toString();
                if (!(getText() == null) && getText().length() > 0 && !inputString.matches(REGEX_CARDNAME)) {
                    WidgetUtil.showValidateDialog(getInputFilterMessage());
                    return false;
                }
            }
        }

        // 使用不可文字列のチェック
        boolean isNGCharCode = false;
        // Each char is inspected, and any high or low surrogate is rejected, which rules out every
        // character outside the Basic Multilingual Plane, emoji for example, as well as the
        // private use areas. For a pair, codePointAt on the high half returns the full
        // supplementary code point.
        String s = getText().toString();
        for (int i = 0; i < s.toCharArray().length; i++) {
            int codePoint = Character.codePointAt(s.toCharArray(), i);
            if (Character.UnicodeBlock.of(codePoint) == Character.UnicodeBlock.SUPPLEMENTARY_PRIVATE_USE_AREA_A ||
                    Character.UnicodeBlock.of(codePoint) == Character.UnicodeBlock.PRIVATE_USE_AREA || Character.isHighSurrogate(s.toCharArray()[i])
                    || Character.isLowSurrogate(s.toCharArray()[i])
                    || Character.UnicodeBlock.of(codePoint) == Character.UnicodeBlock.HIGH_PRIVATE_USE_SURROGATES) {
                isNGCharCode = true;
                break;
            }
        }

        if (isNGCharCode) {
            // Uses a fixed string resource instead of a field message, so this error text is the
            // same for every field.
            WidgetUtil.showValidateDialog(R.string.ERR_MSG_NG_CHAR_CODE);
            return false;
        }

        return true;
    }

    /**
     * XMLより取得した情報を初期化する
     */
    private void initAttrs(AttributeSet attrs) {
        // With null attributes every field keeps its default.
        if (attrs != null) {
            // 基本属性の取得
            this.required = WidgetUtil.getBooleanValue(attrs, KEY_REQUIRED);
            this.trim = WidgetUtil.getBooleanValue(attrs, KEY_TRIM);
            this.requiredMessage =
                    WidgetUtil.getStringValue(attrs, KEY_REQUIRED_MESSAGE);
            this.minLength = WidgetUtil.getIntValue(attrs, KEY_MIN_LENGTH);
            this.minLengthMessage =
                    WidgetUtil.getStringValue(attrs, KEY_MIN_LENGTH_MESSAGE);
            this.checkLength = WidgetUtil.getIntValue(attrs, KEY_CHECK_LENGTH);
            this.checkLengthMessage =
                    WidgetUtil.getStringValue(attrs, KEY_CHECK_LENGTH_MESSAGE);

            String inputFilterValue = WidgetUtil.getStringValue(attrs, KEY_INPUTFILTER);
            // Lowercased with Locale.ROOT so that a value such as "Email" still matches the
            // lowercase names in validate.
            this.inputFilter = inputFilterValue != null ? inputFilterValue.toLowerCase(Locale.ROOT) : null;
            this.inputFilterMessage =
                    WidgetUtil.getStringValue(attrs, KEY_INPUTFILTER_MESSAGE);

            // The alphabet modes pass their name to AlphabetFilter. setFilters replaces the whole
            // filter array, so any filter set on this view earlier stops applying.
            if (getInputFilter() != null) {
                String p = getInputFilter().toLowerCase();
                if (p.equals("alphabet") || p.equals("alphabetlarge") || p.equals("alphabetsmall")) {
                    AlphabetFilter filter = new AlphabetFilter(p);
                    InputFilter filters[] = new InputFilter[1];
                    filters[0] = filter;
                    setFilters(filters);
                }
            }
        }
    }
}
