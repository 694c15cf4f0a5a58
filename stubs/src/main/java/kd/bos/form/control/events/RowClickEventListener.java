// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.RowClickEventListener (written from this project's calls).
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
