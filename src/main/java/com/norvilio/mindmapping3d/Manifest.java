/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.norvilio.mindmapping3d;

@SuppressWarnings("ALL")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norvilio.mindmapping3d.permission.C2D_MESSAGE";
    }
}
