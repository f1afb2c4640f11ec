/*
 * Reads custom view attributes from an AttributeSet by name with a null namespace. References such
 * as @string/ and @array/ are resolved through the package resources of StaticInfo's base context.
 * The class also offers a whitespace trim and an alert-dialog helper. Each reader returns its
 * default when attrs is null, when the attribute is absent, or when the lookup throws. The public
 * overloads fix those defaults at false, "", -1 and null.
 */
package jp.co.selrolix.moraroid.util;

import android.util.AttributeSet;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;

/**
 * クラス：WidgetUtil.java
 */
public class WidgetUtil {

    //
    // 属性取得
    //

    /**
     * boolean属性取得
     */
    public static boolean getBooleanValue(AttributeSet attrs, String name) {
        return getBooleanValue(attrs, name, false);
    }

    /**
     * String属性取得
     */
    public static String getStringValue(AttributeSet attrs, String name) {
        return getStringValue(attrs, name, "");
    }

    /**
     * int属性取得
     */
    public static int getIntValue(AttributeSet attrs, String name) {
        return getIntValue(attrs, name, -1);
    }

    /**
     * String Array取得
     * @param attrs
     * @param name
     * @return
     */
    public static String[] getArrayValue(AttributeSet attrs, String name) {
        return getArrayValue(attrs, name, null);
    }

    /**
     * boolean属性取得
     *
     * @param attrs
     * @param name
     * @param def
     * @return
     */
    private static boolean getBooleanValue(AttributeSet attrs, String name, boolean def) {
        if (attrs == null) {
            return def;
        }
        String ns = null;
        return attrs.getAttributeBooleanValue(ns, name, false);
    }

    /**
     * int属性取得
     *
     * @param attrs
     * @param name
     * @param def
     * @return
     */
    private static int getIntValue(AttributeSet attrs, String name, int def) {
        if (attrs == null) {
            return def;
        }
        try {
            String ns = null;
            String value = attrs.getAttributeValue(ns, name);
            MLog.d("WidgetUtil getIntValue " + name + ":" + value);
            if (value == null)
                return def;
            // Without a base context, references stay unresolved, so "@string/x" reaches parseInt,
            // which throws; the method then logs and returns def.
            if (StaticInfo.getBaseContext() != null) {
                // For "@string/name" the resource id itself is returned, not the text, and
                // getIdentifier gives 0 when no such string exists. Example: "42" returns 42, and
                // "abc" fails to parse and returns -1 through the public overload.
                if (value.startsWith("@string/")) {
                    int id = StaticInfo.getBaseContext().getResources().getIdentifier(value.substring(value.indexOf('/') + 1), "string", StaticInfo.getBaseContext().getPackageName().toString());
                    return id;
                }
            }
            return Integer.parseInt(value);
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
        return def;
    }

    /**
     * String属性取得
     *
     * @param attrs
     * @param name
     * @param def
     * @return
     */
    private static String getStringValue(AttributeSet attrs, String name, String def) {
        if (attrs == null) {
            return def;
        }
        try {
            String ns = null;
            String value = attrs.getAttributeValue(ns, name);
            if (value == null)
                return def;
            if (StaticInfo.getBaseContext() != null) {
                if (value.startsWith("@string/")) {
                    //TODO 文字列リソース以外は無理
                    int id = StaticInfo.getBaseContext().getResources().getIdentifier(value.substring(value.indexOf('/') + 1), "string", StaticInfo.getBaseContext().getPackageName().toString());
                    // An unresolved "@string/name" (id 0) falls through and is returned as its
                    // literal text.
                    if (id != 0)
                        return StaticInfo.getBaseContext().getResources().getString(id);
                }
            }
            return value;
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
        return def;
    }

    /**
     * String Array取得
     * @param attrs
     * @param name
     * @param def
     * @return
     */
    private static String[] getArrayValue(AttributeSet attrs, String name, String[] def) {
        if (attrs == null) {
            return def;
        }
        try {
            String ns = null;
            String value = attrs.getAttributeValue(ns, name);
            if (value == null)
                return def;
            if (StaticInfo.getBaseContext() != null) {
                // Only "@array/name" references yield a value; a literal attribute value or an
                // unknown array name returns def.
                if (value.startsWith("@array/")) {
                    int id = StaticInfo.getBaseContext().getResources().getIdentifier(value.substring(value.indexOf('/') + 1), "array", StaticInfo.getBaseContext().getPackageName().toString());
                    if (id != 0)
                        return StaticInfo.getBaseContext().getResources().getStringArray(id);
                }
            }
            return def;
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
        return def;
    }

    /**
     * 文字列の前後のスペースを除去する
     *
     * @param s
     * @return sの前後のスペースを除去した文字列
     */
    public static String trim(String s) {
        if (s == null) {
            return null;
        }
        String h_trimed = s.replaceAll("^[\\s　]*", "");
        String result = h_trimed.replaceAll("[\\s　]*$", "");

        return result;
    }

    /**
     * アラートダイアログを表示
     * @param strId
     */
    public static void showValidateDialog(int strId) {
        try {
            // A null base activity makes getString throw here; the exception is logged and no
            // dialog is shown.
            String string = StaticInfo.getBaseActivity().getString(strId);
            showValidateDialog(string);
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    /**
     * アラートダイアログを表示
     * @param string
     */
    public static void showValidateDialog(String string) {
        try {
            MoraActivity activity = StaticInfo.getBaseActivity();
            if (activity != null) {
                // Shows the message with a null title.
                activity.showAlertDialog(null, string);
            }
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }
}
