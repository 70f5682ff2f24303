/*
 * Holds the package-scoped C2D_MESSAGE permission name as a compile-time string constant.
 */
package kr.co.sysavan.mybody_android_googlemarket;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "kr.co.sysavan.mybody_android_googlemarket.permission.C2D_MESSAGE";
    }
}
