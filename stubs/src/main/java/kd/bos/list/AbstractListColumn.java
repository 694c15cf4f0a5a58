// Stand-in for the Kingdee Cosmic platform class kd.bos.list.AbstractListColumn (written from this project's calls).
package kd.bos.list;

/** A column of a list: the field key it shows and its caption. */
public class AbstractListColumn implements IListColumn {
    private String listFieldKey;
    private String caption;

    public AbstractListColumn() {
    }

    public AbstractListColumn(String listFieldKey, String caption) {
        this.listFieldKey = listFieldKey;
        this.caption = caption;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
