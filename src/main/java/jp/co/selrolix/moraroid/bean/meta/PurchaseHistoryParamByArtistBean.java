package jp.co.selrolix.moraroid.bean.meta;

/**
 * アーティスト別購入履歴リクエストパラメータ
 *
 */
public class PurchaseHistoryParamByArtistBean extends BaseRequestParams {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -722456597191374633L;

    /**
     * 取得する購入履歴数（任意）
     */
    public int count;

    /**
     * 結果表示ページNo.（任意）
     */
    public int page;

    /**
     * アーティストNo.（任意）<br>
     * 未設定の場合は、ユーザに表示されているアーティスト一覧を返却する
     */
    public String artistNo;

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
