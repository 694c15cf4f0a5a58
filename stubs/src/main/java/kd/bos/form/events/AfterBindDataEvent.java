// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.AfterBindDataEvent (written from this project's calls).
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {
    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
