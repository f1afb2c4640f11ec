package jp.co.selrolix.moraroid.bean;

/**
 * バナーマテリアルリストBeanクラス
 */
public class BannerListBean extends PackageMoaiListBean implements BeanConst {

	/** serialVersionUID */
	private static final long serialVersionUID = 4454446077161348020L;
}
