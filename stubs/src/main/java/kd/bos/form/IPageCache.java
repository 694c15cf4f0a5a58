// Stand-in for the Kingdee Cosmic platform class kd.bos.form.IPageCache (written from this project's calls).
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
