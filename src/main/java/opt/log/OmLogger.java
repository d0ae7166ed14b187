package opt.log;

/**
 * Logging front: the app installs its own logger with setLogger; until then messages are dropped.
 */
public class OmLogger {

    public static OmLogger logger = new OmLogger();
    public static int logLevel;

    public static void setLogger(OmLogger l) {
        logger = l;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public void info(String msg) {
    }

    public void error(String msg) {
    }
}
