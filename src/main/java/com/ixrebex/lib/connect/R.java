package com.ixrebex.lib.connect;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020023;
    }
    public static final class string {
        public static final int earn_credits = 0x7f050001;
        public static final int earn_credits_app = 0x7f050004;
        public static final int earn_credits_video = 0x7f050003;
        public static final int offer_tip = 0x7f050000;
        public static final int offer_tip_videoapp = 0x7f050002;
        public static final int video_complete = 0x7f050005;
        public static final int video_interrupt = 0x7f050006;
    }
	public static final class style {
		public static final int AppBaseTheme = 0x7f060000;
		public static final int AppTheme = 0x7f060001;
	}
}
