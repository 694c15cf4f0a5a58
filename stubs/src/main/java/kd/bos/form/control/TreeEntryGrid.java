// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.TreeEntryGrid (written from this project's calls).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
