/*
 * Host-log writer: reads this process's logcat output and appends the lines of the given process
 * id to a log file in the given folder until running is cleared.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies logcat lines that contain pid into a file under dir, flushing one line at a time. It
 * stops when running is cleared, logcat ends or an I/O error occurs. The logcat process is
 * destroyed on every exit path.
 */
public final class WorkerThread extends Thread {
    public volatile boolean running = true;
    public final String pid;
    public final String dir;

    public WorkerThread(String pid, String dir) {
        super("HostLog-" + pid);
        this.pid = pid;
        this.dir = dir;
        // A daemon, so a writer left running does not keep the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        // One file per run, named by local start time to the second. Two runs started in the same
        // second share a file, and append mode keeps both outputs.
        String fileName = "SMILog_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
        java.lang.Process logcat = null;
        try {
            logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime"});
            try (BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
                 FileWriter out = new FileWriter(new File(dir, fileName), true)) {
                String line;
                // running is checked only between lines. readLine blocks while logcat is quiet, so
                // clearing the flag takes effect only once the next line arrives.
                while (running && (line = in.readLine()) != null) {
                    // This is a plain substring match, so pid "12" also keeps lines that hold
                    // "123" anywhere.
                    if (line.contains(pid)) {
                        out.write(line);
                        out.write('\n');
                        // Flushing each line keeps the file complete up to the last kept line if
                        // the thread dies.
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            Log.e("WorkerThread", "host log stopped", e);
        } finally {
            if (logcat != null) {
                // Ensures no logcat child outlives this thread, whether the loop ended normally or
                // by exception.
                logcat.destroy();
            }
        }
    }
}
