/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code to use.
 */
package com.cyneren;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyneren.permission.C2D_MESSAGE";
    }
}
