// Stand-in for the Kingdee Cosmic platform class kd.bos.tree.TreeFilterParameter (written from this project's calls).
package kd.bos.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();

    public TreeFilterParameter() {
    }

    public TreeFilterParameter(List<QFilter> qFilters) {
        setQFilters(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    public void setFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
