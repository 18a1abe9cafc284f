package com.ak.addmedia;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int white = 2130837519;
        public static int black = 2130837506;
        public static int purple_200 = 2130837512;
        public static int purple_500 = 2130837513;
        public static int purple_700 = 2130837514;
        public static int teal_200 = 2130837515;
        public static int teal_700 = 2130837516;
        public static int ic_launcher_background = 2130837509;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class style {
        private style() {}

        public static int Theme_AddMedia = 2131361802;
    }

    public static final class string {
        private string() {}

        public static int app_title = 2131296258;
        public static int grant_permission = 2131296279;
        public static int generate_media = 2131296276;
        public static int clear_media = 2131296266;
        public static int app_name = 2131296257;
        public static int permissions_granted = 2131296344;
        public static int generate_images_desc = 2131296275;
        public static int generate_videos_desc = 2131296278;
        public static int generate_images = 2131296274;
        public static int permissions_denied = 2131296343;
        public static int permission_title = 2131296342;
        public static int permission_description = 2131296341;
        public static int generate_audios_desc = 2131296273;
        public static int generate_videos = 2131296277;
        public static int generate_audios = 2131296272;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131492865;
        public static int backup_rules = 2131492864;
    }
}
