// Stand-in for the Kingdee Cosmic platform class kd.bos.mvc.list.TreeListModel (written from this project's calls).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The tree part of a tree list: the filters of the group nodes it shows. */
public class TreeListModel {
    private final List<QFilter> treeFilter = new ArrayList<>();

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
