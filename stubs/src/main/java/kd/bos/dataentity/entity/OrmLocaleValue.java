// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.entity.OrmLocaleValue (written from this project's calls).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
