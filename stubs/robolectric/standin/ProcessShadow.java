/*
 * Stand-in for the phone's process id under Robolectric: Process.myPid() is the id of the process
 * the app runs in, the JVM's own, as on a phone (Robolectric's is 0). The logcat stand-in
 * (stubs/bin/logcat), which the app starts, marks the app's log lines with it.
 */
package standin;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class ProcessShadow extends ShadowProcess {

    @Implementation
    protected static int myPid() {
        return (int) ProcessHandle.current().pid();
    }
}
