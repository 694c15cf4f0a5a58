// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.FilterContainerInitListener (written from this project's calls).
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent);
}
