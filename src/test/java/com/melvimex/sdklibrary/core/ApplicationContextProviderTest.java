package com.melvimex.sdklibrary.core;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationContextProviderTest {
    @Test
    public void providerPublishesItselfWhenCreated() {
        ApplicationContextProvider.instance = null;
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        assertNotNull(ApplicationContextProvider.instance);
        assertNotNull(ApplicationContextProvider.instance.getContext());
    }
}
