/*
 * Top-page package list that redeclares its own packageList array over PackageListBean's.
 */
package jp.co.selrolix.moraroid.bean;

public class MusicTopBean extends PackageListBean{
	private static final long serialVersionUID = -5170606582017489731L;
	
	public PackageBean[] packageList;
	
	public MusicTopBean(){
	}
}
