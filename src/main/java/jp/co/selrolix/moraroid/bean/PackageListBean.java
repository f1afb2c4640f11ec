/*
 * Publish response carrying a PackageBean array; MusicTopBean and PickupListBean extend it.
 */
package jp.co.selrolix.moraroid.bean;

public class PackageListBean extends PublishBean{
	private static final long serialVersionUID = 4466537427818545427L;
	

    public PackageBean[] packageList;

    public PackageListBean()
    {
    }
}
