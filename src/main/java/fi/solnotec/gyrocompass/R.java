package fi.solnotec.gyrocompass;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int gear=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int free_camera_menuitem=0x7f060001;
        public static final int hud_menuitem=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int mainview=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int free_camera=0x7f040002;
        public static final int hud=0x7f040001;
    }
}
