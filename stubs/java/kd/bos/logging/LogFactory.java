// Stand-in for the host platform (kd.bos): gives loggers; info is dropped, errors go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void error(Throwable e) {
                System.err.println(owner.getName() + ": " + e);
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println(owner.getName() + ": " + message);
            }
        };
    }
}
