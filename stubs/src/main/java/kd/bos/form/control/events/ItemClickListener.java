// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.ItemClickListener (written from this project's calls).
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
