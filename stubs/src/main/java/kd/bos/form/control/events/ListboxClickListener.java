// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.ListboxClickListener (written from this project's calls).
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent event);
}
