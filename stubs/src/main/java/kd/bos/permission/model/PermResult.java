// Stand-in for the Kingdee Cosmic platform class kd.bos.permission.model.PermResult (written from this project's calls).
package kd.bos.permission.model;

public class PermResult {
    private boolean ok;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }
}
