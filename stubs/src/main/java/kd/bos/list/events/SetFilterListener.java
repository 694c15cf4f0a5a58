// Stand-in for the Kingdee Cosmic platform class kd.bos.list.events.SetFilterListener (written from this project's calls).
package kd.bos.list.events;

import kd.bos.form.events.SetFilterEvent;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
