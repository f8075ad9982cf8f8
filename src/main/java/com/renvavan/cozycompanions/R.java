package com.renvavan.cozycompanions;

public final class R {
    public static final class drawable { public static final int ic_launcher = 0x7f020000; public static final int ic_launcher_foreground = 0x7f020001; public static final int ic_launcher_monochrome = 0x7f020002; public static final int ic_notification = 0x7f020003; public static final int pair_portrait = 0x7f020004; public static final int splash_art = 0x7f020005; }
    public static final class color { public static final int icon_background = 0x7f010000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f030000; }
    public static final class style { public static final int Theme_Cozy = 0x7f040000; public static final int Theme_Cozy_Dark = 0x7f040001; public static final int Theme_Cozy_Dark_Dialog = 0x7f040002; public static final int Theme_Cozy_Dialog = 0x7f040003; }
}
