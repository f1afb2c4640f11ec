package jp.co.selrolix.moraroid.bean;

/**
 * 特集Beanクラス
 *
 */
public class FeatureBean extends PackageMoaiBean {

	/** serialVersionUID */
	private static final long serialVersionUID = 6484714190447569935L;

}
