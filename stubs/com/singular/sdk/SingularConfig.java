// Stand-in for the Singular SDK's settings (com.singular.sdk.SingularConfig), which Maven Central
// does not serve.
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
    final String apiKey;
    final String secret;
    Intent linkIntent;
    SingularLinkHandler linkHandler;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        linkIntent = intent;
        linkHandler = handler;
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        // Nothing turns logging on here, and withLogLevel ignores its level.
        return this;
    }

    public SingularConfig withLogLevel(int level) {
        return this;
    }
}
