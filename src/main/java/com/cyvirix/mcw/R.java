package com.cyvirix.mcw;

public final class R {
    public static final class array {
        public static final int glow_values=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int wallpaper=0x7f020001;
    }
    public static final class id {
        public static final int adView=0x7f070000;
        public static final int cancel=0x7f070007;
        public static final int color_blue=0x7f070004;
        public static final int color_green=0x7f070003;
        public static final int color_red=0x7f070002;
        public static final int color_sample=0x7f070001;
        public static final int glow=0x7f070006;
        public static final int opacity=0x7f070005;
        public static final int save=0x7f070008;
    }
    public static final class layout {
        public static final int add=0x7f030000;
        public static final int settings=0x7f030001;
    }
    public static final class string {
        public static final int app_description=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int cancel=0x7f05000c;
        public static final int color_blue=0x7f050007;
        public static final int color_description=0x7f050003;
        public static final int color_green=0x7f050006;
        public static final int color_label=0x7f050002;
        public static final int color_red=0x7f050005;
        public static final int color_sample=0x7f050004;
        public static final int glow_description=0x7f05000a;
        public static final int glow_label=0x7f050009;
        public static final int opacity=0x7f050008;
        public static final int save=0x7f05000b;
    }
    public static final class xml {
        public static final int wallpaper=0x7f040000;
    }
}
