/* Stand-in for the kd.bos platform (not the platform itself): a logger. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    default void warn(String message, Object arg) {
        warn(message.replace("{}", String.valueOf(arg)));
    }

    void error(String message);

    void error(Throwable t);
}
