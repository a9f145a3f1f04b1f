// Stand-in of the host platform: a logger, handed on to commons-logging.
package kd.bos.logging;

public class Log {
    private final org.apache.commons.logging.Log log;

    Log(Class<?> owner) {
        log = org.apache.commons.logging.LogFactory.getLog(owner);
    }

    public void info(String message) {
        log.info(message);
    }

    public void error(Object message) {
        log.error(message);
    }
}
