/*
 * Binds JSON text, given as a Reader or a String, to a BaseBean subclass. Each call reads the
 * whole value with JSONReader and binds it with a fresh ObjectBinder, which is registered with a
 * FactoryClassLocator fixed to the requested class.
 */
package jp.co.selrolix.moraroid.json;

import java.io.Reader;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * JSONからオブジェクトへのバインド用クラス
 */
public class JSONParser {

    /**
     * JSONデータをリーダーとして渡してオブジェクトを取得
     */
    public <E extends BaseBean> E getBean(Reader reader, Class<E> clazz) throws Exception {
        ObjectBinder binder = this.createBinder(clazz);
        JSONReader jreader = new JSONReader(reader);
        Object obj = binder.bind(jreader.getValue());

        return (E) obj;
    }

    /**
     * JSONデータを文字列として渡してオブジェクトを取得
     */
    public <E extends BaseBean> E getBean(String jsonData, Class<E> clazz) throws Exception {
        ObjectBinder binder = this.createBinder(clazz);
        JSONReader jreader = new JSONReader(jsonData);
        Object obj = binder.bind(jreader.getValue());

        return (E) obj;
    }

    private ObjectBinder createBinder(Class<?> clazz) {
        // A new binder is built for each call, so no binding state is shared between parses.
        Path path = new Path();

        // JSONの変換先クラスを設定
        FactoryClassLocator factoryClassLocator = new FactoryClassLocator(new StaticClassLocator(clazz));

        ObjectBinder binder = new ObjectBinder();
        binder.use(path, factoryClassLocator);

        return binder;
    }
}
