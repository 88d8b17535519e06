// Stand-in for the host platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(Throwable e);

    void error(String message, Object... args);
}
