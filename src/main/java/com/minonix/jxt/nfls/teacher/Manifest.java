/*
 * Holds the app's JPush message permission name as a string constant.
 */
package com.minonix.jxt.nfls.teacher;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.minonix.jxt.nfls.teacher.permission.JPUSH_MESSAGE";
    }
}
