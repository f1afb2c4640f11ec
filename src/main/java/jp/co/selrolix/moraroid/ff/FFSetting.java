/*
 * Declares an empty public class with no fields or methods.
 */
package jp.co.selrolix.moraroid.ff;

public class FFSetting {
}
