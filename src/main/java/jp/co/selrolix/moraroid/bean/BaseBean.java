package jp.co.selrolix.moraroid.bean;

import java.io.Serializable;

/**
 * アプリケーションで使用するデータを格納するクラスが実装するインターフェイス。
 */
public interface BaseBean extends Serializable {
}
