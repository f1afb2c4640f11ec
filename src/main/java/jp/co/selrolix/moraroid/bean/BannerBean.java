package jp.co.selrolix.moraroid.bean;

/**
 * バナーマテリアルBeanクラス
 */
public class BannerBean extends PackageMoaiBean implements BeanConst {

	/** serialVersionUID */
	private static final long serialVersionUID = 3999506506278526630L;

	/** バナーID */
	public int id = BeanConst.INVALID_INT;

	/** バナータイトル */
	public String title = null;
}
