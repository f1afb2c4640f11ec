/*
 * Wraps a list of blog entries that starts as an empty ArrayList rather than null.
 */
package jp.co.selrolix.moraroid.bean;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 *ブログリストBeanクラス
 *  BlogBeanのArrayListを保持する
 */
public class BlogListBean extends BaseResBean  implements BeanConst  {

	/** serialVersionUID */
	private static final long serialVersionUID = -626027207423202982L;

	private ArrayList<BlogBean> blogList = new ArrayList<>();

	/**
	 * ブログリストのArrayListを返す
	 * @return blogList ブログリストのArrayList
	 */
	public ArrayList<BlogBean> getBlogList(){
		// Returns the live list, not a copy, so changes made by callers alter this bean.
		return this.blogList;
	}

	/**
	 * 渡ってきたArrayListをBlogListBeanに格納
	 * @param blogList ArrayList
	 */
	public void setBlogList(ArrayList<BlogBean> blogList){
		// Stores the given reference as is, so passing null makes getBlogList return null.
		this.blogList = blogList;
	}
}
