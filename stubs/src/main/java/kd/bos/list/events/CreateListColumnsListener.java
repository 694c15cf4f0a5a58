// Stand-in for the Kingdee Cosmic platform class kd.bos.list.events.CreateListColumnsListener (written from this project's calls).
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
