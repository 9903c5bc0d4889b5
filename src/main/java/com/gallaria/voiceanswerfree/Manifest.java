/*
 * Constant holding the app's C2D_MESSAGE permission name inside a nested permission class.
 */
package com.gallaria.voiceanswerfree;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gallaria.voiceanswerfree.permission.C2D_MESSAGE";
    }
}
