// Stand-in for the Singular SDK's link handler, which Maven Central does not serve.
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
