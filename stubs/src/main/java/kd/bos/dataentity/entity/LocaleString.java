// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.entity.LocaleString (written from this project's calls).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /**
     * Always reads zh_CN here; the platform reads the current user's language.
     */
    public String getLocaleValue() {
        return get(DEFAULT_LANG);
    }

    public void setLocaleValue(String value) {
        put(DEFAULT_LANG, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
