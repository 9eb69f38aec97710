// Stand-in for the Singular attribution SDK's SingularConfig (the app's keys); its servers aren't here.
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    final String secret;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
