/*
 * PackageListBean subtype adding no fields, used for pickup package lists.
 */
package jp.co.selrolix.moraroid.bean;

public class PickupListBean extends PackageListBean {

	private static final long serialVersionUID = 923798903390026327L;
    public PickupListBean()
    {
    }
}
