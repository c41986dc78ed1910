package com.valmenex.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_fg = 2131165292;
    }
}
