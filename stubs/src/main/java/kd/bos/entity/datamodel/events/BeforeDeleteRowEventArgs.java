// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs (written from this project's calls).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforeDeleteRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexs;
    private final DynamicObjectCollection entryEntity;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(String entryKey, int[] rowIndexs, DynamicObjectCollection entryEntity) {
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
        this.entryEntity = entryEntity;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public DynamicObjectCollection getEntryEntity() {
        return entryEntity;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
