// Stand-in of the host platform: makes loggers.
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new Log(owner);
    }
}
