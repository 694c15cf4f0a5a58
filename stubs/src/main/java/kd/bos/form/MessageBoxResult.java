// Stand-in for the Kingdee Cosmic platform class kd.bos.form.MessageBoxResult (written from this project's calls).
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
