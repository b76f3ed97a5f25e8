/*
 * Stand-in for the OneStore IAP library's product type holder (obfuscated name "c" as the SDK
 * calls it): the nested enum "a" names the in-app product type.
 */
package com.a.b.a;

public class c {

    /**
     * Product types. a() gives the type string the store's queries take.
     */
    public enum a {
        IN_APP("inapp");

        private final String type;

        a(String type) {
            this.type = type;
        }

        public String a() {
            return type;
        }
    }
}
