/*
 * Supplies the Robolectric runner used by AppTest and changes only its class-loader configuration.
 */
package com.alvalix.my;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Host fix: android-all carries a few classes of the platform's old org.apache.http, which clash
 * with the HttpClient 4.5 that the app ships; the app's own copy is loaded as it is on its class
 * path.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage leaves every org.apache.http class to the parent loader, so the
        // sandbox neither instruments nor replaces those classes.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
