// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.Control (written from this project's calls).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.base.BaseView;

/** A control of a form, by key; the host gives it its view. */
public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** A person clicks the control: every click listener gets the event with this control as source. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }

    public void setVisible(String key, boolean visible) {
        if (view != null) {
            view.setVisible(visible, key == null ? this.key : key);
        }
    }

    public void setEnable(String key, boolean enable) {
        if (view != null) {
            view.setEnable(enable, key == null ? this.key : key);
        }
    }

    protected BaseView host() {
        return (BaseView) view;
    }
}
