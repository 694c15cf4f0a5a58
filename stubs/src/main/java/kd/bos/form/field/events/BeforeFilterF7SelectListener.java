// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.events.BeforeFilterF7SelectListener (written from this project's calls).
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
