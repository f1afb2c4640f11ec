/*
 * Unchecked, so JSON parse and binding failures propagate without throws clauses; it carries only
 * a message.
 */
package jp.co.selrolix.moraroid.json;

/**
 * JSONの読み込み、またはオブジェクトへのバインドに失敗したことを表す例外
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}
