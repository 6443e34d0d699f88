/*
 * Constant holding the app's C2D message permission name.
 */
package com.garvavia.AVC;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garvavia.AVC.permission.C2D_MESSAGE";
    }
}
