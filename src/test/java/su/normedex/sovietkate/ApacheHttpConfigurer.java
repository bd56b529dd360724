package su.normedex.sovietkate;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric's sandbox takes a class from its android-all jar before the class path. That jar
 * holds a few old org.apache.http classes (SSLSocketFactory among them), which broke httpclient's
 * DefaultHttpClient (com.torrofen.Sender) with an IncompatibleClassChangeError. This has the
 * sandbox leave org.apache.http to the test class path, where httpclient and httpcore stand ahead
 * of android-all, as Robolectric already does for org.conscrypt. Found by Robolectric's plugin
 * finder through META-INF/services/org.robolectric.config.AndroidConfigurer.
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {
    public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
