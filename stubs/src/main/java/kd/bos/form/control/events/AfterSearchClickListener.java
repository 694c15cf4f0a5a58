// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.AfterSearchClickListener (written from this project's calls).
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent searchClickEvent);
}
