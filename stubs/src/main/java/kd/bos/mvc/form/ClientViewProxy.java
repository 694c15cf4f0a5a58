// Stand-in for the Kingdee Cosmic platform class kd.bos.mvc.form.ClientViewProxy (written from this project's calls).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

/** What the view sent to the client side: control method calls and entry cell values. */
public class ClientViewProxy implements IClientViewProxy {
    /**
     * Only records each call; the platform's proxy queues these as actions for the client.
     */
    private final List<Object[]> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(new Object[]{key, methodName, args == null ? new Object[0] : args.clone()});
    }

    @Override
    public void setEntryFieldValue(kd.bos.form.control.Control grid, String fieldKey, int rowIndex, Object value) {
        calls.add(new Object[]{grid == null ? null : grid.getKey(), "setEntryFieldValue", new Object[]{fieldKey, rowIndex, value}});
    }

    /** Each call as {control key, method name, Object[] args}. */
    public List<Object[]> getCalls() {
        return calls;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object[] c : calls) {
            sb.append(c[0]).append('.').append(c[1]).append(Arrays.toString((Object[]) c[2])).append('\n');
        }
        return sb.toString();
    }
}
