// Stand-in: the code's strings are hidden behind tpec; this returns its argument unchanged and decodes nothing.
package com.dorbefen.tslocationmanager;

public class Application {
    /**
     * Returns its argument unchanged; the tests use it to name the preferences file.
     */
    public static String tpec(String value) {
        return value;
    }
}
