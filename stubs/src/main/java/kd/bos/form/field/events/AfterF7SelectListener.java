// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.events.AfterF7SelectListener (written from this project's calls).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent afterF7SelectEvent);
}
