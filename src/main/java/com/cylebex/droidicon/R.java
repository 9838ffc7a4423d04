package com.cylebex.droidicon;

public final class R {
    public static final class attr {
        public static final int db_alpha=0x7f0100ee;
        public static final int db_bg_color=0x7f0100e6;
        public static final int db_contour_color=0x7f0100eb;
        public static final int db_contour_width=0x7f0100ed;
        public static final int db_draw_contour=0x7f0100ec;
        public static final int db_icon=0x7f0100e8;
        public static final int db_icon_color=0x7f0100e7;
        public static final int db_icon_padding=0x7f0100ea;
        public static final int db_size=0x7f0100e9;
    }
    public static final class color {
        public static final int amethyst=0x7f0f0093;
        public static final int android=0x7f0f0094;
        public static final int behance=0x7f0f009a;
        public static final int black=0x7f0f009b;
        public static final int carrot=0x7f0f00aa;
        public static final int dribble=0x7f0f00d8;
        public static final int dropbox=0x7f0f00d9;
        public static final int evernote=0x7f0f00da;
        public static final int facebook=0x7f0f00db;
        public static final int foursquare=0x7f0f00ec;
        public static final int github=0x7f0f00ed;
        public static final int googleplus=0x7f0f00ee;
        public static final int instagram=0x7f0f0207;
        public static final int lastfm=0x7f0f0208;
        public static final int linkedin=0x7f0f020a;
        public static final int paypal=0x7f0f021c;
        public static final int pinterest=0x7f0f021d;
        public static final int pumpkin=0x7f0f022a;
        public static final int rdio=0x7f0f022b;
        public static final int skype=0x7f0f0235;
        public static final int soundcloud=0x7f0f0236;
        public static final int spotify=0x7f0f0238;
        public static final int stackoverflow=0x7f0f0239;
        public static final int stumbleupon=0x7f0f023a;
        public static final int sunflower=0x7f0f023b;
        public static final int trello=0x7f0f0284;
        public static final int tumblr=0x7f0f0285;
        public static final int twitter_bg=0x7f0f029e;
        public static final int twitter_blue=0x7f0f029f;
        public static final int vimeo=0x7f0f02a0;
        public static final int white=0x7f0f02a1;
        public static final int youtube=0x7f0f02a2;
    }
    public static final class drawable {
        public static final int badge=0x7f02004d;
        public static final int ic_launcher=0x7f020095;
        public static final int test=0x7f0200f1;
    }
    public static final class id {
        public static final int container=0x7f1000d4;
        public static final int view_icon=0x7f1000d5;
    }
    public static final class layout {
        public static final int badge=0x7f030024;
        public static final int premade_badge=0x7f030060;
    }
    public static final class raw {
        public static final int entypo=0x7f070002;
        public static final int entypo_social=0x7f070003;
        public static final int fontawesome_webfont=0x7f070004;
        public static final int google_material_design=0x7f070005;
        public static final int iconic=0x7f070006;
        public static final int meteocons=0x7f070007;
    }
    public static final class string {
        public static final int app_name=0x7f0801d4;
    }
    public static final class styleable {
        public static final int[] DroidiconBadge={
            0x7f0100e6, 0x7f0100e7, 0x7f0100e8, 0x7f0100e9,
            0x7f0100ea, 0x7f0100eb, 0x7f0100ec, 0x7f0100ed,
            0x7f0100ee
        };
        public static final int DroidiconBadge_db_alpha=8;
        public static final int DroidiconBadge_db_bg_color=0;
        public static final int DroidiconBadge_db_contour_color=5;
        public static final int DroidiconBadge_db_contour_width=7;
        public static final int DroidiconBadge_db_draw_contour=6;
        public static final int DroidiconBadge_db_icon=2;
        public static final int DroidiconBadge_db_icon_color=1;
        public static final int DroidiconBadge_db_icon_padding=4;
        public static final int DroidiconBadge_db_size=3;
    }
}
