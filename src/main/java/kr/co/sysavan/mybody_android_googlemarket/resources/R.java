package kr.co.sysavan.mybody_android_googlemarket.resources;

public final class R {

    public static final class drawable {
        public static final int app_noti = 2131034120;
    }

    public static final class xml {
        public static final int network_security_config = 2131558400;
    }
}
