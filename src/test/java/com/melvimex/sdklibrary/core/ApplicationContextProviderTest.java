/*
 * Checks that setting up ApplicationContextProvider, as the other tests do, stores the provider in
 * its static instance field with a context attached.
 */
package com.melvimex.sdklibrary.core;

import static org.junit.Assert.assertNotNull;

import com.cysania.usbdisplay.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ApplicationContextProviderTest {
    @Test
    public void providerPublishesItselfWhenCreated() {
        // Cleared first, so a provider left by an earlier setup can't make the checks pass.
        ApplicationContextProvider.instance = null;
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        assertNotNull(ApplicationContextProvider.instance);
        assertNotNull(ApplicationContextProvider.instance.getContext());
    }
}
