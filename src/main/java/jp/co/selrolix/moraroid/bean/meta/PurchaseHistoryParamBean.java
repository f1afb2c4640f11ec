package jp.co.selrolix.moraroid.bean.meta;

/**
 * 購入履歴リクエストパラメータ
 *
 */
public class PurchaseHistoryParamBean extends BaseRequestParams {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -9112217106305112949L;

    /**
     * <pre>
     * 購入履歴を取得する期間（任意）
     * ※ここで固定的に指定できる値は以下の２種類
     * (半角数字のみ)
     * ・0    未指定と同じく全期間
     * ・499  直近499日の購入履歴
     * ※期間をカレンダー的な月や年などの単位でユーザが自由に選べるものではないことに注意（直近1年の履歴、直近3ヶ月の履歴など指定不可）。
     * </pre>
     */
    public String period;

    /**
     * 取得する購入履歴数（任意）
     */
    public int count;

    /**
     * 結果表示ページNo.（任意）
     */
    public int page;

    /**
     * <pre>
     * 並び替えカラム（任意）
     * 値　カラム名
     * 1　　購入日時（デフォルト）
     * 2　　アルバムタイトル
     * </pre>
     */
    public int sortColumn;

    /**
     * <pre>
     * 並び替え順序（任意）
     * 値　並び替え順序
     * 1　　昇順（デフォルト）
     * 2　　降順
     * </pre>
     */
    public int sortOrder;

}
