package com.sollator.jxing;

public final class R {
    public static final class drawable {
        public static final int scan_line = 2131231093;
        public static final int wx_scan_line = 2131231176;
        public static final int zfb_grid_scan_line = 2131231200;
    }

    public static final class string {
        public static final int app_name = 2131689524;
    }
}
