/*
 * Passes a retained object across a configuration change: restore returns the given instance
 * unchanged, with null meaning the caller must initialise, and the retain hook returns null unless
 * a subclass overrides it.
 */
package jp.co.selrolix.moraroid.core;

import jp.co.selrolix.moraroid.util.Util;

public class NonConfigrationInstanceCacher {
	
	/**
	 * NonConfigurationInstanceから復元したインスタンスを返す。
	 * @return 復元したインスタンス　nullの場合は初期化が必要
	 * @throws Exception
	 */
	protected final Object restoreLastCustomOnRetainNonConfigurationIntance(Object instance) throws Exception {
		if (instance == null) {
			//以前使っていない場合初期化
			Util.L("*====* restoreLastCustomOnRetainNonConfigurationIntance == null.need initilize.");
			return null;
		}
		Util.L("*===* restoreLastCustomOnRetainNonConfigurationIntance != null. restore non configuration instance from getLastCustomNonConfigurationInstance().");
		return instance;
	}

	protected Object customOnRetainNonConfigurationIntance() {
		return null;
	}
}
