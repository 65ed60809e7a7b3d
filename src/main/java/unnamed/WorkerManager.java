/*
 * Singleton that owns the host-log writer thread. The constructor takes the process id as the
 * thread's name and prepares the SMILog folder in the cache directory, the folder the main
 * screen's "Get Host Log" shares.
 */
package unnamed;

import android.content.Context;
import android.os.Process;

import java.io.File;

public final class WorkerManager {
    public static WorkerManager instance;
    /**
     * Path of the folder the host log is written to; handed to every WorkerThread.
     */
    public static String logDirPath;

    public final int name;
    public Thread worker;

    public WorkerManager(Context context) {
        name = Process.myPid();
        File dir = new File(context.getCacheDir(), "SMILog");
        dir.mkdirs();
        logDirPath = dir.getPath();
    }
}
