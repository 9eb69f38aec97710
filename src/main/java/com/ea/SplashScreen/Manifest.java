/*
 * Exposes one permission name as a string constant in a nested class.
 */
package com.ea.SplashScreen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ea.gp.easportsufc2beta.permission.C2D_MESSAGE";
    }
}
