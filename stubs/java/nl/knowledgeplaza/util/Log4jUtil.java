package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the knowledgeplaza library's Log4jUtil.
 */
public class Log4jUtil {
	/** @return a logger named after the class that calls this method */
	public static Logger createLogger() {
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
