package jp.valdefen.sakura.resources;

public final class R {
	public static final class string {
		public static final int app_id=0x7f0e0020;
		public static final int app_id_basic=0x7f0e0021;
		public static final int app_name=0x7f0e0022;
		public static final int item_name=0x7f0e006f;
		public static final int promo_tag=0x7f0e008a;
		public static final int url_terms=0x7f0e0096;
		public static final int valdefen_app_scheme_host=0x7f0e0027;
		public static final int valdefen_app_scheme=0x7f0e0026;
		public static final int notification_title=0x7f0e0080;
		public static final int notification_channel_id=0x7f0e007b;
		public static final int notification_channel_name=0x7f0e007c;
		public static final int bglocation_channel_id=0x7f0e0023;
		public static final int bglocation_channel_name=0x7f0e0024;
	}
	public static final class array {
		public static final int iab_product=0x7f020000;
	}
	public static final class integer {
		public static final int bglocation_notification_id=0x7f090002;
	}
	public static final class drawable {
		public static final int ic_notification0=0x7f07008c;
		public static final int ic_notification_large=0x7f07008d;
	}
}
