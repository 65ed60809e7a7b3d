/*
 * Test runner for every test of the app: Robolectric's, except that the three JNI classes are
 * left to the JVM's own class loader. A JNI library binds to the one class loader that loaded it,
 * so a second Robolectric sandbox loading SmiEncoder, JpegDecoder or LogEncoder would fail with
 * "already loaded in another classloader"; they use only java.* types, so sharing them is safe.
 */
package com.cysania.usbdisplay;

import com.cysania.jpegdecoder.JpegDecoder;
import com.cysania.logencoder.LogEncoder;
import com.cysania.smiencoder.SmiEncoder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(SmiEncoder.class)
                .doNotAcquireClass(JpegDecoder.class)
                .doNotAcquireClass(LogEncoder.class)
                .build();
    }

    /** Runs the main looper until the app's own threads have brought the condition about. */
    public static void waitUntil(long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
