// Stand-in for the Kingdee Cosmic platform class kd.bos.form.StyleCss (written from this project's calls).
package kd.bos.form;

public class StyleCss {
    private String height;
    private String width;

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
