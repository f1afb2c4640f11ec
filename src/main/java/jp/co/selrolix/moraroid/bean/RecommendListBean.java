/*
 * Wraps a response array of RecommendBean entries; getLength returns its size, or 0 when the array
 * is null.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * おすすめ配信プラン用Beanクラス
 *
 */
public class RecommendListBean extends BaseResBean{
	
	public RecommendBean[] recommendList;

	public int getLength(){
		if(recommendList != null && recommendList.length > 0){
			return recommendList.length;
		}
		return 0;
	}
	
}
