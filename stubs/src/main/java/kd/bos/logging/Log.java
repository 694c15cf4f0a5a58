// Stand-in for the Kingdee Cosmic platform interface kd.bos.logging.Log (written from this project's calls).
package kd.bos.logging;

/** A logger; "{}" places in a message are filled with the arguments. */
public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void warn(String msg, Throwable t);

    void info(String msg, Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
