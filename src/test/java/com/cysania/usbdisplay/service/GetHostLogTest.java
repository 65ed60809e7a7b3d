/*
 * Get Host Log: the About dialog's item shares the host log folder as a zip saved to Documents
 * through MediaStore; the zip's naming and the toasts of shareFile's failures.
 */
package com.cysania.usbdisplay.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.appcompat.widget.Toolbar;

import com.cysania.usbdisplay.AppTestRunner;
import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.SM77X.R;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.MediaStoreStandIn;

/**
 * Tests call shareFile on a DeviceService that is created but not started, either directly or
 * through MainActivity's About dialog. They read the results from the cache directory and from the
 * folder that MediaStoreStandIn.install returns.
 */
@RunWith(AppTestRunner.class)
public class GetHostLogTest {
    private Application app;
    private DeviceService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The platform creates the manifest's provider at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ApplicationContextProvider.class, "com.cysania.usbdisplay.SM77X.contextprovider");
        // Created only, never started, so shareFile runs with no adapter plugged.
        service = Robolectric.buildService(DeviceService.class).create().get();
    }

    /** Entry name to content ("" for folders) of a zip file. */
    static Map<String, String> entries(File zip) throws IOException {
        // A TreeMap keeps entry names sorted, which the keySet string compared in the tree test
        // relies on.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // readAllBytes reads only to the end of the current entry, so a folder entry gives an
            // empty string.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return entries;
    }

    /** The one file saved to Documents, checked against the name shareFile gives it. */
    static File savedToDocuments(File root, String name) {
        // The saved file lands under Documents in the root that MediaStoreStandIn.install
        // returned.
        File[] saved = new File(root, "Documents").listFiles();
        assertEquals(1, saved.length);
        // The name must be 8 or 9 digits followed by the given name, e.g. 12345678SMILog.zip; the
        // file name serves as the failure message.
        assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{8,9}" + name));
        return saved[0];
    }

    private static void write(File file, String text) throws IOException {
        // Creates any missing parent folders first, so nested paths such as sub/b.txt can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aboutGetHostLogSavesTheLogFolderZipToDocuments() throws Exception {
        File root = MediaStoreStandIn.install(app);
        // Hands MainActivity's bind the service's own binder, so the activity talks to the service
        // built in setUp.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                service.onBind(new Intent(app, DeviceService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the bind connection be delivered before the activity's log folder is used.
        shadowOf(Looper.getMainLooper()).idle();
        write(new File(activity.logDirectory, "SMILog_host.txt"), "host log line\n");

        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        toolbar.getMenu().performIdentifierAction(R.id.about, 0);
        // Index 8 of the About list is the item under test; the idle afterwards runs the posted
        // save and its toast.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(8);
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> zip = entries(savedToDocuments(root, "SMILog.zip"));
        // The entry is prefixed with the folder's own name, so logDirectory here ends in SMILog.
        assertEquals("host log line\n", zip.get("SMILog/SMILog_host.txt"));
        assertEquals(app.getString(R.string.save2Documents), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zipIsNamedAfterThePathAndHoldsItsTreeReplacingAStaleOne() throws Exception {
        File root = MediaStoreStandIn.install(app);
        File folder = new File(app.getCacheDir(), "logs");
        write(new File(folder, "a.txt"), "a");
        write(new File(folder, "sub/b.txt"), "b");
        new File(folder, "empty").mkdirs();
        // A stale logs.zip already sits where the new zip goes; the entry check below shows it was
        // replaced rather than appended to.
        write(new File(app.getCacheDir(), "logs.zip"), "stale");

        // The zip is written beside the folder as its path plus .zip, here cache/logs.zip.
        service.shareFile(folder.getPath());

        Map<String, String> zip = entries(new File(app.getCacheDir(), "logs.zip"));
        // Folder entries end in a slash and sort before their contents, the empty folder is kept,
        // and every name starts with logs/.
        assertEquals("[logs/, logs/a.txt, logs/empty/, logs/sub/, logs/sub/b.txt]", zip.keySet().toString());
        assertEquals("b", zip.get("logs/sub/b.txt"));
        // The first insert into the ContentResolver is the Documents entry, and its values ask for
        // a zip under Documents.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("application/zip", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Documents", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The Documents copy must match the cache zip byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "logs.zip").toPath()),
                Files.readAllBytes(savedToDocuments(root, "logs.zip").toPath()));

        // A single file is one entry under its own name.
        write(new File(app.getCacheDir(), "one.txt"), "1");
        service.shareFile(new File(app.getCacheDir(), "one.txt").getPath());
        // one.txt becomes one.txt.zip, holding a single entry named one.txt whose content is 1.
        assertEquals("{one.txt=1}", entries(new File(app.getCacheDir(), "one.txt.zip")).toString());
    }

    @Test
    public void failuresAreToldByToast() {
        // A path with nothing behind it gets the no_file toast, which shows only after the main
        // looper runs.
        service.shareFile(new File(app.getCacheDir(), "missing").getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());

        // Storage that fails while the zip is copied (without a MediaStore, the insert gives .../1).
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Files.getContentUri("external") + "/1"),
                new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Every write fails, so copying any zip into the inserted entry fails on
                        // its first write.
                        throw new IOException("disk full");
                    }
                });
        // An empty SMILog folder still yields a zip holding its folder entry, so the copy step is
        // reached.
        new File(app.getCacheDir(), "SMILog").mkdirs();
        service.shareFile(new File(app.getCacheDir(), "SMILog").getPath());
        // The toast is copyFailed followed directly by the IOException's message.
        assertEquals(app.getString(R.string.copyFailed) + "disk full", ShadowToast.getTextOfLatestToast());
    }
}
