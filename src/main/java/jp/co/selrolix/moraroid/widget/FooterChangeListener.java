package jp.co.selrolix.moraroid.widget;

/**
 * Receives the item the user picks in a FooterLayout.
 */
public interface FooterChangeListener {
	/**
	 * @param selectedItemIndex index of the picked child of the footer
	 */
	void onChanged(int selectedItemIndex);
}
