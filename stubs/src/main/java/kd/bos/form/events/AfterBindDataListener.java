// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.AfterBindDataListener (written from this project's calls).
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent e);
}
