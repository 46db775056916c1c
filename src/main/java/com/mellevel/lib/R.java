package com.mellevel.lib;

public final class R {
	public static final class dimen {
		public static final int file_type_box_height = 2131230720;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131099648;
		public static final int AppTheme = 2131099649;
		public static final int Transparent = 2131099650;
	}

	public static final class string {
		public static final int app_name = 2131034119;
	}
}
