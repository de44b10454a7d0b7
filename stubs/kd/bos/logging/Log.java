/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.logging;

import org.slf4j.Logger;

/** Over SLF4J: {} placeholders, a last Throwable is logged as the exception. */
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
