// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.form.control.LabelAp (written from this project's calls).
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

/** The design metadata of a label; createControl gives its runtime description. */
public class LabelAp {
    private String key;
    private String id;
    private LocaleString name;
    private String textAlign;
    private int fontSize;
    private String foreColor;
    private Style style;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The label as the client gets it: key, id, text and style values. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new HashMap<>();
        m.put("key", key);
        m.put("id", id);
        m.put("text", name == null ? null : name.getLocaleValue());
        m.put("textAlign", textAlign);
        m.put("fontSize", fontSize);
        m.put("foreColor", foreColor);
        if (style != null && style.getMargin() != null) {
            m.put("marginBottom", style.getMargin().getBottom());
        }
        return m;
    }
}
