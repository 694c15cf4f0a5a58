// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.form.Style (written from this project's calls).
package kd.bos.metadata.form;

public class Style {
    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
