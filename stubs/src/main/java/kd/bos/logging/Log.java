// Stand-in for the host's logger: hands every call on to slf4j ({} placeholders, a trailing Throwable).
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }
}
