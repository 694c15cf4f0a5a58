// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.HyperLinkClickListener (written from this project's calls).
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent);
}
