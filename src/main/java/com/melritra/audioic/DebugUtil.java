/*
 * Writes debugging output for the package into files under a fixed external-storage folder and,
 * for the level-specific calls, also to the Android log. logError and logDebug send a message to
 * the Android log and then pass it to log, which appends a timestamped line to one shared debugLog
 * file. logSource dumps a raw byte array to its own named file. Each write opens, writes and
 * closes a fresh stream, and every failure is caught and logged rather than thrown, so callers
 * never see an exception.
 */
package com.melritra.audioic;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtil {
    public static final boolean DEBUG = true;
    public static final String TAG = DebugUtil.class.getSimpleName();
    public static final String DEBUG_PATH = "/sdcard/melritra";

    /**
     * only use to log the bytes
     * @param content bytes
     * @param fileName file name
     */
    public static void logSource(byte[] content, String fileName) {
        File fileFolder = new File(DEBUG_PATH);
        if (!fileFolder.exists()) {
            // mkdir creates only the last folder of the path, so if the parent is missing the
            // write below fails and the failure is logged.
            fileFolder.mkdir();
        }
        try {
            // The file is opened without append, so an existing file of the same name is replaced.
            OutputStream out = new FileOutputStream(DEBUG_PATH + "/" + fileName);
            out.write(content, 0, content.length);
            out.close();
        } catch (Exception e) {
            log(TAG, e.getMessage());
        }
    }

    /**
     * log the error message to debug file
     * @param tag the tag
     * @param content the log message
     */
    public static void logError(String tag, String content) {
        if(content == null){
            content = "null";
        }
        Log.e(tag, content);
        // Null was already swapped for the text "null", so the Android log and the file line both
        // get a real message.
        log(tag, content);
    }

    /**
     * log the message to debug file and default debug log level
     * @param tag the tag
     * @param content the log message
     */
    public static void logDebug(String tag, String content) {
        if(content == null){
            content = "null";
        }
        Log.d(tag, content);
        log(tag, content);
    }

    /**
     * log the message to debug file
     * @param tag the tag
     * @param content the log message
     */
    public static void log(String tag, String content){
        File fileFolder = new File(DEBUG_PATH);
        if (!fileFolder.exists()) {
            fileFolder.mkdir();
        }
        try {
            StringBuilder contentBuilder = new StringBuilder();
            contentBuilder.append(new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date()));
            contentBuilder.append("  ");
            contentBuilder.append("|");
            contentBuilder.append("  ");
            contentBuilder.append(tag);
            contentBuilder.append("  ");
            contentBuilder.append("|");
            contentBuilder.append("  ");
            contentBuilder.append(content);
            contentBuilder.append('\n');
            byte[] bt = contentBuilder.toString().getBytes();
            // Append mode means each call adds one line of the form time  |  tag  |  content to
            // debugLog, and the date pattern carries no year.
            OutputStream out = new FileOutputStream(DEBUG_PATH + "/" + "debugLog", true);
            out.write(bt, 0, bt.length);
            out.close();
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        }

    }
}
