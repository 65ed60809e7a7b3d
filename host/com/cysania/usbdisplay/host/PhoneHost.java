/*
 * The phone the app runs on, for a person at a terminal (README, "Start the app"): under
 * Robolectric, with the adapter stand-in of stubs/ at hand, it starts the app the way a phone does
 * (the launcher's intent to EntryActivity; the Application, provider, services and receivers of the
 * manifest; the main looper running) and then plays the user's and the system's part from the lines
 * typed on standard input, printing after each what the screen shows. It is the host only: the
 * app's own classes compute everything shown; nothing here is asserted.
 */
package com.cysania.usbdisplay.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ServiceConnection;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cysania.usbdisplay.AppTestRunner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.AdapterPlug;
import standin.MediaProjectionShadow;
import standin.MediaStoreStandIn;
import standin.SmiAdapterStandIn;

/**
 * Runs as one JUnit test under the app's own runner, with the Binding shadow installed so the
 * app's bindService and unbindService calls come to this host. The test method plays a whole
 * session and passes unless it throws.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PhoneHost.Binding.class)
public class PhoneHost {
    /**
     * Runs only the phone method, prints each failure's stack trace to standard error, and exits
     * with 0 when the run succeeded and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(PhoneHost.class, "phone"));
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Printed once at the start, and again after any line that handle does not know.
     */
    private static final String HELP = "lines: tap ID [N times] | menu ITEM | pick TEXT|NUMBER | ok | cancel | back | launch"
            + " | allow usb | deny usb | allow capture | deny capture | stop capture | allow notifications | deny notifications"
            + " | allow popups | plug adapter [VERSION] | unplug adapter | plug monitor | unplug monitor [PORT] | phone MAKER | boot"
            + " | show FILE | frame FILE | files | quit";

    /**
     * Both are set at the start of phone() and used by every later step.
     */
    private Application app;
    private PackageManager packages;
    /** The app's activities, bottom first; the last one is on top. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The lifecycle state the host last drove each stacked activity into: "created", "resumed",
     * "paused" or "stopped". cover, resumeTop, finish and the back-to-home step in pump read it to
     * decide which lifecycle calls are still owed, so each one is made once.
     */
    private final Map<Activity, String> states = new HashMap<>();
    /** The running services by class name, what each gave onBind, and the app's bindings to them. */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * onBind is called once per running service and its binder is cached here, so every binding to
     * that service gets the same binder; stopService drops the entry.
     */
    private final Map<String, IBinder> binders = new HashMap<>();
    /**
     * Every connection the app has bound, with its service's class name, whether or not that
     * service runs yet.
     */
    private final Map<ServiceConnection, String> bound = new HashMap<>();
    /**
     * Connections that have been handed a binder, so connect never calls onServiceConnected twice.
     * An entry is dropped on unbind, or when its service stops, so a restarted service connects it
     * again.
     */
    private final Set<ServiceConnection> connected = new HashSet<>();
    /**
     * Counts every startCommand, so the ids handed to services run 1, 2, 3 and so on across all
     * services.
     */
    private int startId;
    /** A screen of another app on top (settings, the system's capture consent), and who waits for its result. */
    private Intent outside;
    /**
     * The requester's pending startActivityForResult, taken when the outside screen opened. It
     * stays null when that screen was started without asking for a result.
     */
    private ShadowActivity.IntentForResult outsideRequest;
    private Activity outsideRequester;
    /**
     * Set when the app's task is moved to the back. It is cleared by launch and by any start of
     * one of the app's own activities.
     */
    private boolean home;
    /**
     * Index of the first shown toast not yet printed.
     */
    private int toastsSeen;

    /**
     * The version the adapter reports when "plug adapter" is given without one.
     */
    private static final String BUNDLED_FIRMWARE = "v 4.6.1.0";
    private static final String MIUI_EDITOR = "miui.intent.action.APP_PERM_EDITOR";
    private final SmiAdapterStandIn adapter = new SmiAdapterStandIn(BUNDLED_FIRMWARE, "BL1", "SERIAL0001", 512);
    private final boolean[] monitors = new boolean[3];
    /**
     * The adapter's current device, or null when unplugged. pump replaces it when the adapter
     * comes back under a new device name.
     */
    private UsbDevice plugged;
    /** The system's "open USB Display for this device?" dialog is up (the adapter was plugged in). */
    private boolean attachPrompt;
    /**
     * Time of the last pump. Each pump advances the main looper by the real time passed since
     * then.
     */
    private long lastPump = System.nanoTime();

    @Test
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        packages = app.getPackageManager();
        // What a phone has before any app runs: an ANDROID_ID, a MediaStore, the manifest's providers.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a17c0de0badcafe");
        MediaStoreStandIn.install(app);
        // Must be set before providers are created and before the app starts, because any
        // bindService from the app reaches this instance only through this static field.
        phone = this;
        // Each provider the manifest declares is created by class name under its authority, as the
        // system does before the app's code runs.
        for (ProviderInfo provider : packages.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);

        // A separate thread blocks on standard input, so the main thread can keep the app running
        // while nobody types.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (Exception ignored) {
            }
            // End of input or a read error becomes a "quit" line, so the session always ends.
            lines.add("quit");
        });
        // As a daemon thread it cannot keep the JVM alive; main also exits through System.exit.
        reader.setDaemon(true);
        reader.start();

        System.out.println(HELP);
        // launch only records the launcher's intent. The pumps inside settle then create and
        // resume EntryActivity.
        launch();
        while (true) {
            settle();
            printScreen();
            String line = null;
            // Polls every 50 ms and pumps in between, so timers, posted work and services keep
            // running in step with the wall clock while the host waits for input.
            while (line == null) {
                line = lines.poll(50, TimeUnit.MILLISECONDS);
                pump();
            }
            line = line.trim();
            System.out.println("> " + line);
            // Leaving the loop ends the test normally, so main exits with 0.
            if (line.equals("quit"))
                break;
            // A line that throws prints its exception as a note, and the session goes on.
            try {
                String answer = handle(line);
                if (answer != null)
                    System.out.println(answer);
            } catch (Exception e) {
                System.out.println("(" + e + ")");
            }
        }
    }

    /** One line of the user's or the system's part; returns a note to print, if any. */
    private String handle(String line) throws Exception {
        // Splits off the first word. The rest, even when it holds spaces, becomes the argument,
        // e.g. "pick Save as" gives "pick" and "Save as".
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        // "allow usb", "plug monitor" ...: two words name the line; other lines are one word and an argument.
        switch (words[0].matches("allow|deny|stop|plug|unplug") ? line.replaceAll("^(\\S+\\s+\\S+).*", "$1") : words[0]) {
            case "tap": {
                // Splits only before a number that ends the line: "next 3" gives ["next", "3"] and
                // three taps. "Save as" stays whole and gets one tap.
                String[] tapArgs = arg.split("\\s+(?=\\d+$)");
                View view = find(tapArgs[0]);
                if (view == null)
                    return "no view \"" + tapArgs[0] + "\" on the screen";
                // Disabled or non-clickable views are refused rather than clicked, as a finger
                // would have no effect on them.
                if (!view.isEnabled() || !view.isClickable())
                    return "\"" + tapArgs[0] + "\" takes no taps now (disabled)";
                // Each click is followed by a pump, so the app handles one tap fully, including
                // work it posts, before the next tap.
                for (int i = tapArgs.length > 1 ? Integer.parseInt(tapArgs[1]) : 1; i > 0; i--) {
                    view.performClick();
                    pump();
                }
                return null;
            }
            case "menu": {
                // A menu exists only while one of the app's own activities is in front; the first
                // shown Toolbar in its window is used.
                Toolbar toolbar = top() == null || home || outside != null ? null
                        : (Toolbar) first(top().getWindow().getDecorView(), view -> view instanceof Toolbar);
                if (toolbar == null)
                    return "no menu on the screen";
                Menu menu = toolbar.getMenu();
                // An item matches by its id's entry name or by its title, ignoring case in both.
                for (int i = 0; i < menu.size(); i++)
                    if (arg.equalsIgnoreCase(name(menu.getItem(i).getItemId())) || arg.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                        menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                        return null;
                    }
                return "no menu item \"" + arg + "\"";
            }
            case "pick": {
                AlertDialog dialog = alertDialog();
                if (dialog == null || dialog.getListView() == null)
                    return "no dialog with items";
                Adapter items = dialog.getListView().getAdapter();
                // NUMBER counts from 1, so "pick 2" clicks index 1. Otherwise the item's text must
                // match, ignoring case.
                for (int i = 0; i < items.getCount(); i++)
                    if (arg.equals(String.valueOf(i + 1)) || arg.equalsIgnoreCase(String.valueOf(items.getItem(i)))) {
                        shadowOf(dialog).clickOnItem(i);
                        return null;
                    }
                return "no item \"" + arg + "\"";
            }
            case "ok":
            case "cancel": {
                AlertDialog dialog = alertDialog();
                // "ok" means the positive button and "cancel" the negative one; a button that is
                // not visible counts as absent.
                View button = dialog == null ? null : dialog.getButton(line.equals("ok") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE);
                if (button == null || button.getVisibility() != View.VISIBLE)
                    return "no " + line.toUpperCase() + " button";
                button.performClick();
                return null;
            }
            case "back":
                back();
                return null;
            case "launch":
                launch();
                return null;
            case "allow usb":
            case "deny usb":
                return usbAnswer(line.startsWith("allow"));
            case "allow capture":
            case "deny capture":
                if (!consent())
                    return "no screen-capture consent asked";
                // Allowing returns RESULT_OK with an empty intent. Denying returns
                // RESULT_CANCELED, and answerOutside then passes no data.
                answerOutside(line.startsWith("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                return null;
            case "stop capture":
                MediaProjectionShadow.stopAll();
                return null;
            case "allow notifications":
            case "deny notifications": {
                if (!permissionAsked())
                    return "no notification permission asked";
                String[] asked = outside.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // Every permission asked gets the same answer. The result code is RESULT_OK either
                // way, because the per-permission results carry the decision.
                int[] results = new int[asked.length];
                Arrays.fill(results, line.startsWith("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Granting only on allow makes later permission checks by the app agree with the
                // answer it received.
                if (line.startsWith("allow"))
                    shadowOf(app).grantPermissions(asked);
                answerOutside(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                return null;
            }
            case "allow popups":
                // The editor stays on screen after this; only back leaves it.
                if (outside == null || !MIUI_EDITOR.equals(outside.getAction()))
                    return "no MIUI permission editor open";
                // the editor's switch for pop-up windows from the background
                setPopupOp(AppOpsManager.MODE_ALLOWED);
                return null;
            case "plug adapter": {
                // Only one adapter can be plugged in at a time.
                if (plugged != null)
                    return "the adapter is plugged in already";
                // the firmware version the adapter reports: the one given, or the bundled one
                String version = arg.replaceFirst("^adapter\\s*", "");
                adapter.firmwareVersion = version.isEmpty() ? BUNDLED_FIRMWARE : version;
                plugged = AdapterPlug.plug(app, adapter, false);
                // The system's attach dialog stays up until "allow usb" or "deny usb", or until
                // the adapter is unplugged.
                attachPrompt = true;
                return null;
            }
            case "unplug adapter":
                if (plugged == null)
                    return "no adapter plugged in";
                AdapterPlug.unplug(app, plugged);
                plugged = null;
                attachPrompt = false;
                return null;
            case "plug monitor":
                // The lowest free port gets the monitor, e.g. with ports 0 and 1 taken it goes
                // into port 2.
                for (int port = 0; port < 3; port++)
                    if (!monitors[port]) {
                        monitors[port] = true;
                        adapter.plugMonitor(port, SmiAdapterStandIn.Monitor.named("Monitor " + (port + 1), 1920, 1080));
                        return "monitor \"Monitor " + (port + 1) + "\" (1920x1080) plugged into port " + port;
                    }
                return "all three ports are taken";
            case "unplug monitor": {
                // "monitor " is eight characters, so "unplug monitor 1" picks port 1. Without a
                // port number, the highest occupied port is picked: with monitors on 0 and 2,
                // plain "unplug monitor" frees port 2. "unplug monitor 7" is out of range and
                // refused.
                int port = arg.matches("monitor \\d") ? Integer.parseInt(arg.substring(8)) : -1;
                for (int p = 2; port < 0 && p >= 0; p--)
                    if (monitors[p]) port = p;
                if (port < 0 || port > 2 || !monitors[port])
                    return "no monitor on that port";
                monitors[port] = false;
                adapter.unplugMonitor(port);
                return "monitor unplugged from port " + port;
            }
            case "phone":
                // Build's brand and manufacturer; a Xiaomi phone runs MIUI, whose pop-up op starts not allowed
                ShadowBuild.setBrand(arg);
                ShadowBuild.setManufacturer(arg);
                // The MIUI version property gets a non-empty value only for "xiaomi". For any
                // other maker it is overridden with an empty string.
                ShadowSystemProperties.override("ro.miui.ui.version.name", arg.equalsIgnoreCase("xiaomi") ? "V140" : "");
                if (arg.equalsIgnoreCase("xiaomi"))
                    setPopupOp(AppOpsManager.MODE_IGNORED);
                return null;
            case "boot":
                // Goes to the manifest's receivers for that action, as after a phone restart.
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                return null;
            case "show":
                MediaProjectionShadow.show(BitmapFactory.decodeFile(arg));
                return null;
            case "frame": {
                if (adapter.lastFrame == null)
                    return "the adapter has received no frame";
                // Defaults to frame.jpg in the working directory; the absolute path is printed.
                File file = new File(arg.isEmpty() ? "frame.jpg" : arg).getAbsoluteFile();
                adapter.writeLastFrame(file);
                return "the adapter received " + adapter.frameCount + " frames; the last one (" + file.length()
                        + " bytes) is in " + file;
            }
            case "files": {
                // the app's own folder; the phone's shared storage (Documents) is "shared" in it
                Path data = app.getDataDir().toPath();
                try (Stream<Path> files = Files.walk(data)) {
                    return files.filter(Files::isRegularFile).sorted()
                            .map(file -> data.relativize(file) + "  " + file.toFile().length() + " bytes")
                            .collect(Collectors.joining("\n"));
                }
            }
            default:
                return "unknown line \"" + line + "\"; " + HELP;
        }
    }

    // ---- the system: services, activities, the USB prompts ----

    private static PhoneHost phone;

    /** bindService as the phone does it: a binding connects once its service runs (BIND_AUTO_CREATE creates it). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        /**
         * Records the binding first, so connect can find it. Without BIND_AUTO_CREATE, a binding
         * to a service that is not running waits until the service is created by a later start,
         * whose createService runs connect again. The call always returns true.
         */
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            phone.bound.put(connection, intent.getComponent().getClassName());
            if ((flags & Context.BIND_AUTO_CREATE) != 0 && !phone.services.containsKey(intent.getComponent().getClassName()))
                phone.createService(intent);
            phone.connect();
            return true;
        }

        /**
         * onServiceDisconnected is not called, and the service keeps running.
         */
        @Implementation
        protected void unbindService(ServiceConnection connection) {
            phone.bound.remove(connection);
            phone.connected.remove(connection);
        }
    }

    /**
     * Builds the service and calls onCreate only. startCommand is the caller's part, and connect
     * afterwards hands waiting bindings the new binder.
     */
    private void createService(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        connect();
    }

    /** Hands each binding whose service runs the service's binder, on the main thread. */
    private void connect() {
        // Walks all bindings, and skips those whose service is not running or that already hold a
        // binder; connected.add returns false for the latter.
        for (Map.Entry<ServiceConnection, String> binding : bound.entrySet()) {
            ServiceController<?> service = services.get(binding.getValue());
            if (service == null || !connected.add(binding.getKey()))
                continue;
            ComponentName name = new ComponentName(app, binding.getValue());
            // onBind runs at most once per service and uses the intent the service was built with.
            IBinder binder = binders.computeIfAbsent(binding.getValue(), n -> service.get().onBind(service.getIntent()));
            // Posted rather than called, so onServiceConnected runs on the main thread after
            // bindService has returned, when the looper next runs.
            new Handler(Looper.getMainLooper()).post(() -> binding.getKey().onServiceConnected(name, binder));
        }
    }

    /**
     * The intent is only recorded here. The next pump resolves it and starts EntryActivity, or
     * brings up an existing instance if that activity is singleTask.
     */
    private void launch() {
        home = false;
        app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, "com.cysania.usbdisplay.EntryActivity"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Lets the app run for the real time passed and does what the system owes it. */
    private void pump() throws Exception {
        // If 50 ms passed since the last pump, the looper's clock moves 50 ms and everything due
        // in that span runs. max(0, ...) keeps the step from going negative.
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - lastPump)));
        lastPump = now;
        // An adapter that restarted (after a firmware image) is back as a new device: the system asks again.
        UsbDevice back = plugged == null ? null : AdapterPlug.deviceOf(app, adapter);
        if (back != null && !back.getDeviceName().equals(plugged.getDeviceName())) {
            plugged = back;
            attachPrompt = true;
        }
        // Each pass can cause more work, e.g. a started service starting an activity, or an
        // activity finishing in onResume. Passes repeat, with an idle of the main looper between
        // them, until one finds nothing to do.
        boolean again = true;
        while (again) {
            again = false;
            // A start for a service that is not running creates it first. Every start then runs
            // onStartCommand with flags 0 and the next id.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; again = true) {
                if (!services.containsKey(intent.getComponent().getClassName()))
                    createService(intent);
                services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; again = true)
                stopService(intent.getComponent().getClassName());
            // Iterates over a copy, because stopService removes the entry from the map.
            for (String name : new ArrayList<>(services.keySet()))
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    stopService(name);
                    again = true;
                }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; again = true)
                startActivity(intent);
            // Goes from the top down, so removing one entry leaves the indices still to visit
            // unchanged.
            for (int i = stack.size() - 1; i >= 0; i--)
                if (stack.get(i).get().isFinishing()) {
                    finish(i);
                    again = true;
                }
            for (ActivityController<?> c : stack)
                if (shadowOf(c.get()).isTaskMovedToBack()) {
                    // The shadow's flag is cleared so the next pass does not act on the same move
                    // again. Only the first move while away from home covers the top activity and
                    // stops the rest.
                    ReflectionHelpers.setField(Shadow.extract(c.get()), "isTaskMovedToBack", false);
                    if (!home) {
                        home = true;
                        cover(false);
                        for (ActivityController<?> other : stack)
                            if (!"stopped".equals(states.get(other.get()))) {
                                other.stop();
                                states.put(other.get(), "stopped");
                            }
                    }
                }
            if (again)
                shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Connections to the service stay bound but lose their binder, so a later start of the same
     * service connects them again through connect.
     */
    private void stopService(String name) {
        ServiceController<?> service = services.remove(name);
        if (service != null) {
            service.destroy();
            binders.remove(name);
            connected.removeIf(connection -> name.equals(bound.get(connection)));
        }
    }

    private void startActivity(Intent intent) {
        ResolveInfo resolved = packages.resolveActivity(intent, 0);
        // An intent that resolves to nothing, or to another package, opens another app's screen.
        // The app's own stack stays below it.
        if (resolved == null || !resolved.activityInfo.packageName.equals(app.getPackageName())) {
            // Another app's screen: the user sees it until Back (or the consent's answer).
            cover(false);
            outside = intent;
            outsideRequester = top();
            // The requester's pending for-result request is taken now, so the later answer goes
            // back to that activity with its request.
            outsideRequest = outsideRequester == null ? null : shadowOf(outsideRequester).getNextStartedActivityForResult();
            return;
        }
        home = false;
        ActivityInfo info = resolved.activityInfo;
        // For a singleTask activity already on the stack, everything above it is finished, it gets
        // onNewIntent, and it is resumed; no new instance is made.
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
            for (int i = 0; i < stack.size(); i++)
                if (stack.get(i).get().getClass().getName().equals(info.name)) {
                    for (int j = stack.size() - 1; j > i; j--)
                        finish(j);
                    stack.get(i).newIntent(intent);
                    resumeTop();
                    return;
                }
        try {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // The previous top is covered before the new activity is pushed, so cover acts on the
            // old top. A translucent newcomer leaves it paused rather than stopped.
            cover(translucent(controller.get()));
            stack.add(controller);
            controller.create();
            states.put(controller.get(), "created");
            // An activity that finishes inside onCreate is not started; the next pass of pump
            // finds it finishing and removes it.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                states.put(controller.get(), "resumed");
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads windowIsTranslucent from the activity's theme, defaulting to false.
     */
    private static boolean translucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent;
    }

    /** Pauses the top activity for something coming over it, and stops it unless that is see-through. */
    private void cover(boolean seeThrough) {
        // Nothing is done when another app's screen is already up, because the top was stopped
        // when that screen opened.
        Activity top = top();
        if (top == null || outside != null)
            return;
        ActivityController<?> c = stack.get(stack.size() - 1);
        if ("resumed".equals(states.get(top))) {
            c.pause();
            states.put(top, "paused");
        }
        if (!seeThrough && "paused".equals(states.get(top))) {
            c.stop();
            states.put(top, "stopped");
        }
    }

    private void resumeTop() {
        Activity top = top();
        // Nothing resumes while the app is at home or under another app's screen. The next
        // answerOutside or app start does it.
        if (top == null || home || outside != null)
            return;
        ActivityController<?> c = stack.get(stack.size() - 1);
        // A stopped activity gets onRestart and onStart before onResume; a paused one gets only
        // onResume.
        if ("stopped".equals(states.get(top)))
            c.restart();
        if (!"resumed".equals(states.get(top)))
            c.resume();
        states.put(top, "resumed");
    }

    private void finish(int index) {
        // The order is pause, resume the new top (only when the removed one was on top, since the
        // stack size then equals its old index), then stop and destroy. The next activity thus
        // resumes before the old one stops, as on a phone.
        ActivityController<?> c = stack.remove(index);
        String state = states.remove(c.get());
        if ("resumed".equals(state))
            c.pause();
        if (index == stack.size())
            resumeTop();
        if ("resumed".equals(state) || "paused".equals(state))
            c.stop();
        c.destroy();
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** MIUI's op for pop-up windows from the background (10021, as the app checks it), for this app. */
    private void setPopupOp(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(10021, Process.myUid(), app.getPackageName(), mode);
    }

    /** The screen of another app on top is the system's capture consent: started for a result, not a permission request. */
    private boolean consent() {
        // A request code of 0 or more marks a start for result. Permission requests are excluded
        // here, since permissionAsked handles them.
        return outsideRequest != null && outsideRequest.requestCode >= 0 && !permissionAsked();
    }

    /** The screen of another app on top is the system's dialog for a runtime permission (Activity.requestPermissions). */
    private boolean permissionAsked() {
        return outside != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(outside.getAction());
    }

    private void answerOutside(int resultCode, Intent data) {
        // Data reaches the requester only with RESULT_OK. Either way the outside screen closes and
        // the app's top activity resumes.
        if (outsideRequest != null)
            shadowOf(outsideRequester).receiveResult(outsideRequest.intent, resultCode,
                    resultCode == Activity.RESULT_OK ? data : null);
        outside = null;
        outsideRequest = null;
        outsideRequester = null;
        resumeTop();
    }

    private void back() {
        // Back goes first to a showing dialog, then closes another app's screen as cancelled, and
        // only then reaches the top activity as a key press and release. At home it does nothing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) {
                dialog.onBackPressed();
                return;
            }
        if (outside != null) {
            answerOutside(Activity.RESULT_CANCELED, null);
        } else if (top() != null && !home) {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** The user's answer to the system's USB dialog: the app's own request, or the attach prompt. */
    private String usbAnswer(boolean allow) throws Exception {
        if (AdapterPlug.answerPermission(app, allow))
            return null;
        if (!attachPrompt)
            return "no USB permission asked";
        attachPrompt = false;
        if (allow) {
            // the app may open the adapter, and its activity for attached devices starts
            ((ShadowUsbManager) Shadow.extract(app.getSystemService(Context.USB_SERVICE))).addOrUpdateUsbDevice(plugged, true);
            Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged);
            for (ResolveInfo info : packages.queryIntentActivities(attached, 0))
                startActivity(new Intent(attached).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return null;
    }

    /** Runs the app until what the screen shows has kept still for 2.5 s (at most 20 s). */
    private void settle() throws Exception {
        // Stops once the screen text and the toast count have not changed for 2.5 s, or after 20 s
        // in all. For example, a change at 1 s restarts the quiet period, so the loop ends at
        // about 3.5 s at the earliest. The adapter's status line is left out of the comparison.
        long end = System.currentTimeMillis() + 20000, still = System.currentTimeMillis();
        String shown = screen(false) + ShadowToast.shownToastCount();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - still < 2500) {
            Thread.sleep(50);
            pump();
            String now = screen(false) + ShadowToast.shownToastCount();
            if (!now.equals(shown)) {
                shown = now;
                still = System.currentTimeMillis();
            }
        }
    }

    // ---- what the screen shows ----

    private void printScreen() {
        // New toasts are printed first, then the full screen including the adapter's status.
        System.out.print(toasts() + screen(true));
        System.out.flush();
    }

    private String toasts() {
        StringBuilder out = new StringBuilder();
        List<Toast> shown = shadowOf(app).getShownToasts();
        // Prints only the toasts shown since the last call, then moves the mark past them.
        for (; toastsSeen < shown.size(); toastsSeen++)
            out.append("toast: \"").append((String) ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text")).append("\"\n");
        return out.toString();
    }

    private String screen(boolean all) {
        StringBuilder out = new StringBuilder();
        // The main area is one of four: home, another app's screen, the top activity's view tree,
        // or the empty home screen. Showing dialogs, the USB prompt and every notification follow
        // in that order.
        if (home)
            out.append("[home screen; the app is in the background]\n");
        else if (outside != null)
            out.append("[another app's screen: ").append(outside.getAction() != null ? outside.getAction() : outside.getComponent().flattenToShortString())
                    .append(consent() ? " (waiting for an answer: allow capture / deny capture)"
                            : permissionAsked() ? " (waiting for an answer: allow notifications / deny notifications)"
                            : MIUI_EDITOR.equals(outside.getAction()) ? " (allow popups; back leaves it)" : " (back leaves it)").append("]\n");
        else if (top() != null) {
            out.append("[").append(top().getClass().getSimpleName()).append("]\n");
            views(top().getWindow().getDecorView().findViewById(android.R.id.content), "  ", out);
        } else
            out.append("[home screen]\n");
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                dialog(dialog, out);
        if (AdapterPlug.permissionAsked() || attachPrompt)
            out.append("[system dialog: allow USB Display to access the USB Display Adapter? (allow usb / deny usb)]\n");
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            out.append("status bar: \"").append(shadowOf(notification).getContentTitle()).append("\" \"")
                    .append(shadowOf(notification).getContentText()).append("\"\n");
        if (all) {
            // Monitors on ports 0 and 2 give " 0 2", printed as "monitors on ports 0 2".
            String ports = (monitors[0] ? " 0" : "") + (monitors[1] ? " 1" : "") + (monitors[2] ? " 2" : "");
            out.append("(adapter stand-in: ").append(plugged != null ? "plugged in" : "not plugged in")
                    .append(ports.isEmpty() ? ", no monitors" : ", monitors on ports" + ports)
                    .append(", frames received: ").append(adapter.frameCount).append(")\n");
        }
        return out.toString();
    }

    private void views(View view, String indent, StringBuilder out) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            out.append(indent).append(name(view.getId())).append(": \"").append(toolbar.getTitle()).append("\"  menu:");
            for (int i = 0; i < toolbar.getMenu().size(); i++)
                out.append(" ").append(name(toolbar.getMenu().getItem(i).getItemId()));
            out.append("\n");
        } else if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            boolean named = view.getId() != View.NO_ID && group.getChildCount() > 0 && view.getId() != android.R.id.content
                    && !(view.getParent() instanceof View && ((View) view.getParent()).getId() == android.R.id.content);
            if (named)
                out.append(indent).append(name(view.getId())).append(":\n");
            for (int i = 0; i < group.getChildCount(); i++)
                views(group.getChildAt(i), named ? indent + "  " : indent, out);
        } else {
            // A leaf without an id shows its class name, lowercased and without "AppCompat", so an
            // AppCompatButton shows as "button".
            out.append(indent).append(view.getId() != View.NO_ID ? name(view.getId())
                    : view.getClass().getSimpleName().replace("AppCompat", "").toLowerCase());
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                // A drawable's resource name is shown only when it was created from a resource,
                // i.e. when the id is positive.
                int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                out.append(id > 0 ? " " + name(id) : "");
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                out.append(" \"").append(((TextView) view).getText()).append("\"");
            if (view instanceof CompoundButton)
                out.append(((CompoundButton) view).isChecked() ? " on" : " off");
            if (!view.isEnabled())
                out.append(" (disabled)");
            out.append("\n");
        }
    }

    private void dialog(Dialog dialog, StringBuilder out) {
        if (!(dialog instanceof AlertDialog)) {
            out.append("dialog:\n");
            views(dialog.getWindow().getDecorView(), "  ", out);
            return;
        }
        AlertDialog alert = (AlertDialog) dialog;
        out.append("dialog \"").append(shadowOf(alert).getTitle()).append("\"\n");
        if (shadowOf(alert).getMessage() != null && shadowOf(alert).getMessage().length() > 0)
            out.append("  ").append(shadowOf(alert).getMessage()).append("\n");
        ListView list = alert.getListView();
        if (list != null && list.getAdapter() != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                out.append("  ").append(i + 1).append(". ")
                        .append(list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE ? (list.isItemChecked(i) ? "[x] " : "[ ] ") : "")
                        .append(list.getAdapter().getItem(i)).append("\n");
        for (int which : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
            View button = alert.getButton(which);
            if (button instanceof TextView && button.getVisibility() == View.VISIBLE)
                out.append("  [").append(((TextView) button).getText()).append("]\n");
        }
    }

    private AlertDialog alertDialog() {
        // The first showing AlertDialog is returned, so pick, ok and cancel act on it.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog)
                return (AlertDialog) dialog;
        return null;
    }

    /** A view on the screen (or in a dialog) by its id's name, or by its text. */
    private View find(String key) {
        // Dialogs are searched before the activity. The activity counts only while it is in front.
        // Id names must match exactly, while texts match ignoring case.
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                roots.add(dialog.getWindow().getDecorView());
        if (top() != null && !home && outside == null)
            roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View found = first(root, view -> (view.getId() != View.NO_ID && key.equals(name(view.getId())))
                    || (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString())));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The first shown view of the tree that matches. */
    private static View first(View view, Predicate<View> match) {
        // A hidden view yields null without its children being searched. Otherwise the search is
        // depth-first, with a parent before its children.
        if (view.getVisibility() != View.VISIBLE || match.test(view))
            return view.getVisibility() == View.VISIBLE ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), match);
            if (found != null)
                return found;
        }
        return null;
    }

    private String name(int id) {
        try {
            // An id without a resource name prints as "#" and its hex value, e.g. View.NO_ID (-1)
            // prints as "#ffffffff".
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "#" + Integer.toHexString(id);
        }
    }

}
