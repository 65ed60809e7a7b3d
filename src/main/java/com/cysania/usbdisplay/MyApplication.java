/*
 * Sets up process-wide state when the app starts. onCreate publishes the instance, registers an
 * ActivityLifecycleTracker, and lazily creates the WorkerManager singleton and its WorkerThread.
 * It then starts that thread and registers the notification channel. onTerminate stops the worker
 * by clearing the thread's running flag and dropping its reference, so a later start would build a
 * new thread.
 */
package com.cysania.usbdisplay;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActivityLifecycleTracker;
import unnamed.WorkerManager;
import unnamed.WorkerThread;

public class MyApplication extends Application {

    public static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Volatile so that other threads see the value set in onCreate.
     */
    public static volatile MyApplication instance;
    @Override
    public final void onCreate() {
        Log.d("MyApplication", "--->onCreate");
        super.onCreate();
        instance=this;

        this.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        // The channel is only built here and is registered with the NotificationManager at the end
        // of onCreate.
        NotificationChannel serviceChannel = new NotificationChannel("com.smi.usbDisplay.notification", "Screen Mirror", NotificationManager.IMPORTANCE_DEFAULT);
        if (WorkerManager.instance == null) {
            WorkerManager.instance = new WorkerManager(this);
        }
        WorkerManager workerManager = WorkerManager.instance;
        // The thread is created only if the manager holds none; its name is the string form of the
        // manager's name.
        if (workerManager.worker == null) {
            workerManager.worker = new WorkerThread(String.valueOf(workerManager.name), WorkerManager.logDirPath);
        }
        workerManager.worker.start();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(serviceChannel);
    }

    @Override
    public final void onLowMemory() {
        Log.d("MyApplication", "--->onLowMemory");
        super.onLowMemory();
    }

    @Override
    public final void onTerminate() {
        Log.d("MyApplication", "--->onTerminate");

        // Makes sure workerManager is non-null before its worker is read.
        if (WorkerManager.instance == null) {
            WorkerManager.instance = new WorkerManager(this);
        }
        WorkerManager workerManager = WorkerManager.instance;
        WorkerThread worker = (WorkerThread) workerManager.worker;
        if (worker!=null){
            // Stops the thread by clearing its running flag rather than by interrupting it.
            worker.running=false;
            workerManager.worker = null;
        }
        super.onTerminate();
    }

    @Override
    public final void onTrimMemory(int level) {
        Log.d("MyApplication", "--->onTrimMemory");

        super.onTrimMemory(level);
    }

}
