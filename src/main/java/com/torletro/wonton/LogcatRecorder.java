/*
 * Captures the device log into a per-day text file in a collected_data folder under the app
 * directory. Building the single instance clears the logcat buffer and fixes today's file name.
 * startLogcatProcess must run afterwards: it creates the folder, deletes logs older than a week
 * and starts a logcat process that writes to that file. Only files whose names begin with the
 * Logging_ prefix are considered for deletion.
 */
package com.torletro.wonton;

import android.content.Context;
import android.util.Log;

import com.torletro.util.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Singleton class. Create logcat log file and remove one week before logs
 *
 */
public final class LogcatRecorder {

    public String logTag = getClass().getSimpleName();

    private static LogcatRecorder instance = null;
    private String folderName = "collected_data";
    private String filePrefix = "Logging_";
    private String fileSuffix = ".txt";
    public String logDirectory;
    private String logFilePath;
    /**
     * Holds the process started most recently: first the buffer clear, then the logcat that writes
     * the file.
     */
    public Process logcatProcess;

    private LogcatRecorder(Context context) {
        try {
            logDirectory = MediaUtils.getAppDirectory(context) + File.separator + folderName;
            // The date stamp uses yyyyMMdd with Locale.US so the digits stay ASCII, and it is
            // computed once here, so every later start in this process writes to the same file.
            logFilePath = logDirectory + File.separator + filePrefix + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + fileSuffix;
            Log.d(logTag, "Logging_yyyymmdd.txt=" + logFilePath);
            logcatProcess = Runtime.getRuntime().exec("logcat -c");
        } catch (Exception e) {
            Log.d(logTag, "clear logcat error");
            e.printStackTrace();
        }
    }

    public static LogcatRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatRecorder(context);
        }
        return instance;
    }

    public final void startLogcatProcess() {
        Log.d(logTag, "startLogcatProcess");
        try {
            File folder = new File(logDirectory);
            if (!folder.exists()) {
                if (folder.mkdir()) {
                    Log.d(logTag, "create " + folderName + " folder success");
                }
            }

            // Pruning runs before the new logcat process opens today's file.
            deleteOldLogs(folder);
            logcatProcess = Runtime.getRuntime().exec("logcat -f " + logFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteOldLogs(File folder) {
        if (folder.isDirectory()) {
            Date theDate = new Date(); // today
            for (File file : folder.listFiles()) {
                String name = file.getName();
                if (name.startsWith(filePrefix)) {
                    Date fileDate = new Date();
                    fileDate.setTime(file.lastModified());
                    // Age is measured from the file's last-modified time, not from the date in its
                    // name.
                    if (!isWithinDays(fileDate, theDate)) {
                        try {
                            Log.d(logTag, "Delete file " + file.getPath());
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private static boolean isWithinDays(Date startDate, Date endDate) {
        try {
            long diff = endDate.getTime() - startDate.getTime();
            // Integer division truncates to whole days: a file 6.9 days old gives 6 and is kept,
            // and one 7.0 days old gives 7 and is deleted.
            if (diff / (1000 * 60 * 60 * 24) < 7) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
