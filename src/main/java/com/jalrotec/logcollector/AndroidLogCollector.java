/*
 * Captures a snapshot of the device log and offers it for sending by e-mail. collect must succeed
 * first: it runs logcat and keeps the tail of its output in logs. sendLog does nothing while logs
 * is null. A failed collect leaves any earlier snapshot in place.
 */
package com.jalrotec.logcollector;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AndroidLogCollector {

    private static final String TAG = "HDLogCollector";
    /**
     * -d makes logcat dump the current buffer and exit, so reading its output reaches end of
     * stream.
     */
    private static final String LOGCAT_CMD = "logcat -d -v time *:V -r 50";
    private static final int MAX_LOG_SIZE = 100 * 1024;
    private Context context;
    private String logs;

    public AndroidLogCollector(Context context) {
        this.context = context;
    }

    public boolean collect() {
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(LOGCAT_CMD);
            BufferedReader is = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String currentLine;
            StringBuilder sb = new StringBuilder();
            Log.d(TAG, "Reading from logcat");
            while ((currentLine = is.readLine()) != null) {
                sb.append(currentLine);
                sb.append("\n");
            }
            Log.d(TAG, "Finished reading from logcat");
            logs = sb.toString();
            // Keeps only the newest MAX_LOG_SIZE characters by cutting from the front; output of
            // 150000 characters keeps its last 102400.
            if (logs.length() > MAX_LOG_SIZE) {
                logs = logs.substring(logs.length() - MAX_LOG_SIZE);
                Log.d(TAG, "Log size truncated to " + MAX_LOG_SIZE + " bytes.");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to collect logs: " + e.getMessage());
            return false;
        } finally {
            // Runs on success and on failure, closing the output stream and ending the process.
            if (proc != null) {
                try {
                    proc.getInputStream().close();
                } catch (IOException e) {
                }
                proc.destroy();
            }
        }
    }

    public void sendLog(String email, String subject, String bodyHeader) {
        if (logs == null) {
            Log.e(TAG, "Logs are not collected");
            return;
        }
        try {
            // A mailto URI with ACTION_SENDTO limits the chooser to e-mail apps. The body is the
            // header, then the logs between "===" lines.
            final Intent emailIntent = new Intent(	android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",email, null));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, bodyHeader + "\n===\n" +
                    logs + "\n===\n");
            context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } catch (Exception e) {
            Log.e(TAG, "Could not send e-mail: " + e.getMessage());
            Toast.makeText(context, "Could not send e-mail: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }


}
