/*
 * Implements ClassLocator with a fixed answer: locate ignores both the parent property map and the
 * path and returns the class passed to the constructor, which may be null.
 */
package jp.co.selrolix.moraroid.json;

import java.util.Map;

/**
 * 常に指定されたクラスを返すClassLocatorの実装クラスです。
 *
 */
public class StaticClassLocator implements ClassLocator {

	/**
	 * 返却するクラスを指定し、StaticClassLocatorを生成します。
	 * @param clazz クラス
	 */
	public StaticClassLocator(Class<?> clazz){
		this.target = clazz;
	}

	private Class<?> target;

	/* (非 Javadoc)
	 * @see jp.co.selrolix.moraroid.json.ClassLocator#locate(java.util.Map, jp.co.selrolix.moraroid.json.Path)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Class<?> locate(Map parentProps, Path path) {
		return target;
	}

}
