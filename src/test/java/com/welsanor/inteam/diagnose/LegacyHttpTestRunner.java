package com.welsanor.inteam.diagnose;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the whole of org.apache.http from the served HttpClient, as a phone's
 * org.apache.http.legacy library has it: android-all carries a few classes of that package
 * (SSLSocketFactory among them) that do not fit HttpClient 4.5, so an HTTPS post through
 * DefaultHttpClient fails there with IncompatibleClassChangeError. The class path puts android-all
 * after HttpClient (app/pom.xml, surefire), so the classes left out here come from HttpClient.
 */
public class LegacyHttpTestRunner extends RobolectricTestRunner {
    public LegacyHttpTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
