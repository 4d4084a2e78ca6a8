/* Stand-in for the kd.bos platform (not the platform itself): loggers writing to standard error. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            public void info(String message) {
            }

            public void warn(String message) {
                System.err.println("[warn] " + name + ": " + message);
            }

            public void error(String message) {
                System.err.println("[error] " + name + ": " + message);
            }

            public void error(Throwable t) {
                System.err.println("[error] " + name + ": " + t);
            }
        };
    }
}
