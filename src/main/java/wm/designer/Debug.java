package wm.designer;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

/**
 * Error logging for the designer services.
 */
public class Debug {

  private static Logger logger = Logger.getLogger(Debug.class);

  /**
   * Logs an error message with the facility and message numbers it belongs to.
   */
  public static void logError(int facility, int messageNumber, String message) {
    logger.error("[" + facility + "." + messageNumber + "] " + message);
  }

  public static String stackTraceToString(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
