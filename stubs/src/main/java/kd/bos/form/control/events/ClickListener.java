// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.ClickListener (written from this project's calls).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
