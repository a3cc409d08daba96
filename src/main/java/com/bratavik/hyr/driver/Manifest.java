/*
 * Holds a custom permission name as a string constant.
 */
package com.bratavik.hyr.driver;

public final class Manifest {
    public static final class permission {
        public static final String GetuiService="getui.permission.GetuiService";
    }
}
