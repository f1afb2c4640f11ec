/*
 * Validates a spinner whose selected item is a date string in yyyy/MM/dd form, accepting only real
 * calendar dates that are neither in the future nor before 1900/01/01. Every failure ends in the
 * catch block, which logs it and shows the required message dialog, and that includes a selected
 * item that is null or not a String. The required flag checked by the parent validate is not
 * consulted.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.util.WidgetUtil;

/**
 * 独自アノテーションをサポートするSpinner 日付専用
 */
public class ValidSpinnerBirthDate extends ValidSpinner {

    public final static String SEPARATE_STR = "/";

    public ValidSpinnerBirthDate(Context context) {
        super(context);
    }

    public ValidSpinnerBirthDate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidSpinnerBirthDate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean validate() {
        boolean result = false;
        try {
            // 入力されている日付を取得
            String birthDateStr = (String) getSelectedItem();
            // 日付形式にあっているかチェック
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            // For example, 2001/02/29 fails here instead of rolling over to March 1.
            df.setLenient(false); // これで偽の日付もエラーとなる
            df.parse(birthDateStr);

            // 未来日の誕生日は弾く
            if (Util.isDateFuture(birthDateStr)) {
                throw new Exception("birthDate is Future birthDateStr:" + birthDateStr);
            }
            // 最低誕生日は1900/01/01
            GregorianCalendar minCalendar = new GregorianCalendar();
            minCalendar.set(1900, 0, 1);
            String[] birthDateArray = birthDateStr.split(SEPARATE_STR);
            GregorianCalendar birthCal = new GregorianCalendar();
            // Calendar months are zero-based, so "2000/03/15" becomes set(2000, 2, 15).
            birthCal.set(Integer.parseInt(birthDateArray[0]), Integer.parseInt(birthDateArray[1]) - 1, Integer.parseInt(birthDateArray[2]));
            // 1900/01/01よりも以前の場合はエラー
            if (minCalendar.after(birthCal)) {
                throw new Exception("birthDate is min birthDateStr:" + birthCal.toString());
            }
            result = true;
        } catch (Exception e) {
            MLog.e("validate error:" + e.getMessage(), e);
            WidgetUtil.showValidateDialog(getRequiredMessage());
        }
        return result;
    }
}
