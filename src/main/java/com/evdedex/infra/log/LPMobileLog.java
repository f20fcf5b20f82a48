/*
 * Static logging facade that writes to a replaceable ILogger and forwards messages to Loggos. d
 * reaches only the logger, and only in debug mode. i and w queue their message through
 * Loggos.addMessage, while e calls sendMessageImmediately; this forwarding happens whatever the
 * debug flag is. The Loggos instance is fetched from Infra.instance on every call, and the message
 * is dropped when it is null.
 */
package com.evdedex.infra.log;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.logreporter.loggos.Loggos;
import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class LPMobileLog {

    private static final String TAG = "Evdedex";
    /**
     * Starts true; setDebugMode switches only local logger output, not Loggos forwarding.
     */
    private static boolean DEBUG = true;
    public static final String INFO = "INFO";
    public static final String WARNING = "WARNING";
    public static final String ERROR = "ERROR";
    public static final String LOGGOS_CONTEXT = "AndroidSdk";
    private static ILogger logger = new DefaultAndroidLogger();


    public static void setLogger(ILogger logger) {
        LPMobileLog.logger = logger;
    }

    public static void setDebugMode(boolean debugMode) {
        DEBUG = debugMode;
    }

    public static void d(String classTAG, String string) {
        if (DEBUG) {
            // Tags look like "Evdedex **Loggos**" for classTAG "Loggos".
            logger.d(TAG + " **" + classTAG + "**", string);
        }
    }

    public static void i(String classTAG, String string) {
        if (DEBUG) {
            logger.i(TAG + " **" + classTAG + "**", string);
        }
        addToLoggos(classTAG, string, INFO);

    }

    public static void w(String classTAG, String string) {
        if (DEBUG) {
            logger.w(TAG + " **" + classTAG + "**", string);
        }
        addToLoggos(classTAG, string, WARNING);
    }

    /**
     * The logger gets only the throwable's message, while Loggos receives the full stack trace
     * text.
     */
    public static void w(String classTAG, Throwable t) {
        if (DEBUG) {
            logger.w(TAG + " **" + classTAG + "**", WARNING + " " + t.getMessage());
        }
        addToLoggos(classTAG, getStackTrace(t), WARNING);
    }

    public static void e(String classTAG, String string) {
        if (DEBUG) {
            logger.e(TAG + " **" + classTAG + "**", string);
        }

        sendToLoggosNow(classTAG, string, ERROR);
    }

    public static void e(String classTAG, Throwable t) {
        if (DEBUG) {
            logger.e(TAG + " **" + classTAG + "**", ERROR + " " + t.getMessage());
            // Prints to standard error as well, and only in debug mode.
            t.printStackTrace();
        }

        sendToLoggosNow(classTAG, getStackTrace(t), ERROR);
    }


    // This method is used to return the full error from the Throwable and is used to view the full error message
    private static String getStackTrace(Throwable aThrowable) {
        // Capturing printStackTrace output in a StringWriter turns the trace, with causes, into a
        // single string that can be sent.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Adds the message to the loggos message queue
     *
     * @param level The log level
     * @param msg   The log message
     */
    private static void addToLoggos(String classTAG, String msg, String level) {
        // Every message carries the fixed context "AndroidSdk" and the caller's tag; Loggos may
        // later fill in the account id.
        LoggosMessage loggosMessage = new LoggosMessage(level, LOGGOS_CONTEXT, msg, classTAG);
        Loggos loggos = Infra.instance.getLoggos();
        if (loggos != null) {
            loggos.addMessage(loggosMessage);
        }
    }

    /**
     * Send the log message immediately
     */
    private static void sendToLoggosNow(String classTAG, String msg, String level) {
        LoggosMessage loggosMessage = new LoggosMessage(level, LOGGOS_CONTEXT, msg, classTAG);
        Loggos loggos = Infra.instance.getLoggos();
        if (loggos != null) {
            // Loggos may still only queue this when its domain or target id is unset or the
            // network is down, and it sends at most once per hour.
            loggos.sendMessageImmediately(loggosMessage);
        }
    }

}
