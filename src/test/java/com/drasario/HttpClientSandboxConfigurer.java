/*
 * Takes Robolectric's Android configuration as it is, then excludes the org.apache.http package
 * from the sandbox's instrumentation, so those classes load from the ordinary class path as they
 * are.
 */
package com.drasario;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric's Android configuration, except that Apache HttpClient comes from the class path (httpclient 4.5)
 * as a whole: android-all carries a few legacy org.apache.http classes (SSLSocketFactory among them) that would
 * otherwise shadow httpclient's own and break its https connections. Found through META-INF/services.
 */
public class HttpClientSandboxConfigurer extends AndroidConfigurer {

    public HttpClientSandboxConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        // Runs after super so it adds to the default exclusions. The trailing dot makes it a
        // prefix that matches the package and its subpackages.
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
