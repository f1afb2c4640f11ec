/*
 * Base for API request beans: getParamMap uses reflection to flatten a subclass's instance fields
 * into a string map of request parameters. serializeObject walks the fields that createFieldList
 * gathers up the class chain and skips static and final ones. It recurses into collection and
 * array elements under indexed keys. isValidValue drops numbers equal to Integer.MIN_VALUE, which
 * subclasses use as the unset marker.
 */
package jp.co.selrolix.moraroid.bean.meta;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import jp.co.selrolix.moraroid.bean.BaseBean;
import jp.co.selrolix.moraroid.util.MLog;

public abstract class BaseRequestParams implements BaseBean {
	
	/** serialVersionUID */
	private static final long serialVersionUID = -3971958787376205151L;

	/**
	 * リクエストパラメータのマップを返す
	 * @return リクエストパラメータのマップ
	 */
	public HashMap<String, String> getParamMap(){
		// The empty prefix puts top-level fields under their bare names; only nested elements get
		// a prefix.
		HashMap<String, String> paramMap = serializeObject(this, "");
		return paramMap;
	}
	
	
	/**
	 * 任意のオブジェクトをシリアライズしたマップを返す
	 * @param obj シリアライズ対象のオブジェクト
	 * @param prefix プリフィックス
	 * @return シリアライズ後のマップ
	 */
	private HashMap<String, String> serializeObject(Object obj, String prefix){
		HashMap<String, String> map = new HashMap<String, String>();
		Class<? extends Object> clazz = obj.getClass();
		// The list includes inherited fields, so parameters declared in a superclass are sent too.
		ArrayList<Field> fields = createFieldList(clazz);

		for(Field field : fields){
			try {
				if(Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())){
					// static定数及び定数はスキップ
					continue;
				}

				// フィールド名
				String fieldName = field.getName();
				// このフィールドに対するアクセス許可を設定
				field.setAccessible(true);

				// フィールドから値を取得
				Object fieldObj = (Object) field.get(obj);

				String value = null;
				// Null fields are sent as empty strings rather than left out, unlike numbers
				// holding the MIN_VALUE marker.
				if(fieldObj == null) {
					// nullの場合は空文字を入れる
					value = "";
				} else if(fieldObj instanceof char[]) {
					// キャストで変換できる場合は文字列にキャスト
					value = new String((char[])fieldObj);
				} else if(fieldObj instanceof Collection || fieldObj.getClass().isArray()){
					// フィールドがコレクション、またはArrayの場合

					// コレクションの場合、一度リストを配列に直しておく
					Object[] tmpArray;
					if(fieldObj instanceof Collection){
						tmpArray = ((Collection<?>) fieldObj).toArray();
					} else {
						tmpArray = ((Object[]) fieldObj);
					}

					// 要素の型を判定し、String型ならそのまま、そうでなければ再帰的にシリアライズ
					for(int i=0; i < tmpArray.length; i++) {
						Class<? extends Object> arrayInstance = tmpArray[i].getClass();

						if (arrayInstance == String.class) {
							// Example: a field tags holding "a" and "b" yields the keys tags[0]
							// and tags[1].
							map.put(prefix + fieldName + "[" + i + "]", (String)tmpArray[i]);
						} else {
							// Non-string elements recurse with a prefix such as items[0]., so a
							// name field inside the first element becomes the key items[0].name.
							map.putAll(this.serializeObject(tmpArray[i], new StringBuilder(prefix).append(fieldName).append("[").append(i).append("].").toString()));
						}
					}
					// Collections and arrays put only their element keys, never a key for the
					// field itself, so an empty one adds nothing to the map.
					continue;
				} else {
					// それ以外
					// 有効な値であれば
					if(true == isValidValue(fieldObj)) {
						// toString supplies the value that is sent, so a boolean becomes true or
						// false and a long its decimal digits.
						value = fieldObj.toString();
					} else {
						continue;
					}
				}

				// 結果に格納
				if(value != null) {
					StringBuilder key = new StringBuilder(prefix).append(fieldName);
					map.put(key.toString(), value);
				}
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
		}
		return map;
	}
	
	
	/**
	 * 指定された値がWebAPIに送信すべき（有効である）かどうかを返す。
	 * 数値が Integer.MIN_VALUE の場合は未設定とみなし false を返す。
	 * @param value 判定対象の値
	 * @return 有効（送信すべき）ならtrue、そうでなければfalse
	 */
	private boolean isValidValue(Object value) {
		// The check compares text: any Number whose toString is -2147483648 counts as unset, a
		// long with that value included, while a double with that value prints as -2.147483648E9
		// and is kept.
		boolean result = true;
		if(value instanceof Number) {
			// 数値型の場合
			if(value.toString().equals(String.valueOf(Integer.MIN_VALUE))) {
				// Integer.MIN_VALUE は未設定の印
				result = false;
			}
		}
		return result;
	}
	
	
	/**
	 * 対象クラスの全フィールドを格納したリストを返す。
	 * @param inClass 対象クラス
	 * @return フィールドリスト
	 */
	private ArrayList<Field> createFieldList(Class<? extends Object> inClass) {
		ArrayList<Field> out = new ArrayList<Field>();
		// フィールドを取得
		Field[] fields = inClass.getDeclaredFields();
		
		for(Field f : fields) out.add(f);
		
		// Recursion stops after BaseRequestParams' own fields; for a nested element class outside
		// this hierarchy it climbs until getSuperclass returns null.
		if(inClass != BaseRequestParams.class && inClass.getSuperclass() != null) {
			// Superclass fields come after the subclass's fields, so if both declare the same
			// name, the superclass value is put later and wins in the map.
			out.addAll(createFieldList(inClass.getSuperclass()));
		}
		return out;
	}
	
}
