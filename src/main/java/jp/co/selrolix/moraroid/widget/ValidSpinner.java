/*
 * Extends the app-compat spinner with a required check and setup from XML attributes. init reads
 * the attributes and, when an array is given, builds the adapter through setItems, which starts at
 * position 0. validate treats position 0 as the unselected placeholder when the field is required.
 * performClick can move a spinner that is still at the placeholder to a preset item before its
 * list opens, using setSelectedItem to find that item by text.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.WidgetUtil;
import jp.co.selrolix.moratouch.R;

/**
 * 独自アノテーションをサポートするSpinner
 */
public class ValidSpinner extends AppCompatSpinner {

    static final String KEY_ARRAY_ID = "arrayId";
    static final String KEY_REQUIRED = "required";
    static final String KEY_REQUIRED_MESSAGE = "requiredMessage";
    static final String KEY_ON_CLICK_POSITION = "onClickPosition";


    /**
     * Items read from the arrayId attribute; when it is null, init builds no adapter.
     */
    private String[] arrayString = null;

    private boolean required;

    /**
     * A string resource id, resolved with getString in validate.
     */
    private int requiredMessage;

    /**
     * Item text to jump to when the list opens while position 0 is selected; null or empty turns
     * this off.
     */
    private String onClickPosition = null;

    public ValidSpinner(Context context) {
        super(context);
    }

    public ValidSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ValidSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        if (attrs != null) {
            // 基本属性の取得
            this.required = WidgetUtil.getBooleanValue(attrs, KEY_REQUIRED);
            this.requiredMessage = WidgetUtil.getIntValue(attrs,
                    KEY_REQUIRED_MESSAGE);
            this.arrayString = WidgetUtil.getArrayValue(attrs, KEY_ARRAY_ID);
            this.onClickPosition = WidgetUtil.getStringValue(attrs,
                    KEY_ON_CLICK_POSITION);
        }

        // Runs even without attributes, but arrayString is then null and no adapter is set.
        if (arrayString != null) {
            setItems(arrayString);
        }
    }

    /**
     * リストの位置を指定する
     */
    public void setSelectedItem(String item) {
        SpinnerAdapter adapter = getAdapter();
        // Looking an item up by its text needs an ArrayAdapter; with any other adapter the spinner
        // falls back to position 0 and logs an error.
        if (adapter instanceof ArrayAdapter) {
            @SuppressWarnings("unchecked")
            ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) adapter;

            // A null item selects the placeholder at position 0.
            if (item == null) {
                setSelection(0);
                return;
            }

            // ArrayAdapter.getPosition returns -1 when the text is not in the list, and that value
            // goes to setSelection unchanged.
            int index = arrayAdapter.getPosition(item);
            setSelection(index);
        } else {
            setSelection(0);
            MLog.e("this method is invalid if this adapter is not ArrayAdapter");
        }
    }

    /**
     * リストをセットする
     */
    public void setItems(String[] items) {
        // The adapter takes the shared base context from StaticInfo rather than this view's
        // context, and uses fixed item and drop-down layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                StaticInfo.getBaseContext(), R.layout.spinner_item_market_info,
                items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_market_info);
        setAdapter(adapter);
        setSelection(0);
        setFocusable(true);
    }

    @Override
    public boolean performClick() {

        // Acts only while the placeholder is selected, so a choice already made is kept; with
        // onClickPosition "1980", an untouched spinner opens at 1980.
        if (onClickPosition != null && !onClickPosition.equals("")) {
            if (getSelectedItemPosition() == 0) {
                setSelectedItem(onClickPosition);
            }
        }
        return super.performClick();
    }

    public void setOnClickPosition(String onClickPosition) {
        this.onClickPosition = onClickPosition;
    }

    public String getOnClickPosition() {
        return onClickPosition;
    }

    /**
     * Only stores the array; the adapter keeps its current items until setItems is called.
     */
    protected void setArrayString(String[] arrayString) {
        this.arrayString = arrayString;
    }

    public String[] getArrayString() {
        return arrayString;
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
    public int getRequiredMessage() {
        return requiredMessage;
    }

    /**
     * @param requiredMessage 入力必須時のメッセージ
     */
    public void setRequiredMessage(int requiredMessage) {
        this.requiredMessage = requiredMessage;
    }

    public boolean validate() {

        // Needs StaticInfo to hold a base activity, which shows the required message resource in
        // an alert.
        if (required) {
            // 必須入力チェック
            // 0番目だと未入力扱い
            if (this.getSelectedItemPosition() == 0) {
                MoraActivity activity = StaticInfo.getBaseActivity();
                activity.showAlertDialog(null, activity.getString(this.getRequiredMessage()));
                return false;
            }
        }
        return true;
    }
}
