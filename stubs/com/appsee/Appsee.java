// Stand-in for the Appsee session analytics library, which is not served: start records nothing.
package com.appsee;

public final class Appsee {
    private Appsee() {
    }

    public static void start(String apiKey) {
    }
}
