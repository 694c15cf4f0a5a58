// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.RefObject (written from this project's calls).
package kd.bos.dataentity;

/** A holder for a value passed by reference. */
public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
