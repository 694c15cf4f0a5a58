// Stand-in for the Kingdee Cosmic platform class kd.bos.form.IClientViewProxy (written from this project's calls).
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void setEntryFieldValue(kd.bos.form.control.Control grid, String fieldKey, int rowIndex, Object value);
}
