// Stand-in for the Kingdee Cosmic platform class kd.bos.list.IListColumn (written from this project's calls).
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    String getCaption();
}
