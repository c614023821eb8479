// Stand-in of the Kingdee Cosmic platform (kd.bos): gives the log of a class.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }
}
