package unnamed;

/**
 * Generated resource constants; each decimal value equals the hex value in the comment above it.
 */
public final class ResourceIds2 {

	/**
	 * View IDs. All of them share the same high bytes, so the decimal values rise in the same
	 * order as the hex values.
	 */
	public static final class ViewIds {

		// aapt resource value: 0x7f09002d
		public static final int action_container = 2131296301;

		// aapt resource value: 0x7f090031
		public static final int action_divider = 2131296305;

		// aapt resource value: 0x7f090034
		public static final int action_image = 2131296308;

		// aapt resource value: 0x7f090042
		public static final int action_text = 2131296322;

		// aapt resource value: 0x7f090044
		public static final int actions = 2131296324;

		// aapt resource value: 0x7f090065
		public static final int async = 2131296357;

		// aapt resource value: 0x7f090072
		public static final int blocking = 2131296370;

		// aapt resource value: 0x7f0900b3
		public static final int chronometer = 2131296435;

		// aapt resource value: 0x7f0901aa
		public static final int forever = 2131296682;

		// aapt resource value: 0x7f0901e7
		public static final int icon = 2131296743;

		// aapt resource value: 0x7f0901e9
		public static final int icon_group = 2131296745;

		// aapt resource value: 0x7f0901f3
		public static final int info = 2131296755;

		// aapt resource value: 0x7f0901f9
		public static final int italic = 2131296761;

		// aapt resource value: 0x7f090260
		public static final int line1 = 2131296864;

		// aapt resource value: 0x7f090261
		public static final int line3 = 2131296865;

		// aapt resource value: 0x7f0902ef
		public static final int normal = 2131297007;

		// aapt resource value: 0x7f0902f1
		public static final int notification_background = 2131297009;

		// aapt resource value: 0x7f0902f2
		public static final int notification_main_column = 2131297010;

		// aapt resource value: 0x7f0902f3
		public static final int notification_main_column_container = 2131297011;

		// aapt resource value: 0x7f090331
		public static final int right_icon = 2131297073;

		// aapt resource value: 0x7f090332
		public static final int right_side = 2131297074;

		// aapt resource value: 0x7f090411
		public static final int tag_transition_group = 2131297297;

		// aapt resource value: 0x7f090412
		public static final int text = 2131297298;

		// aapt resource value: 0x7f090415
		public static final int text2 = 2131297301;

		// aapt resource value: 0x7f090427
		public static final int time = 2131297319;

		// aapt resource value: 0x7f09043c
		public static final int title = 2131297340;

	}

	/**
	 * Styleable attribute arrays plus index constants. Each constant is a position in the array
	 * named by its prefix, so it must match that array's order.
	 */
	public static final class FontStyleable {

		/**
		 * Indices into FontFamilyFont, which is sorted by attribute ID rather than by name. That
		 * is why android_fontWeight is 1 and android_fontStyle is 2.
		 */
		public static final int FontFamilyFont_android_font = 0;

		public static final int FontFamilyFont_android_fontStyle = 2;

		public static final int FontFamilyFont_android_fontWeight = 1;

		public static final int FontFamilyFont_font = 3;

		public static final int FontFamilyFont_fontStyle = 4;

		public static final int FontFamilyFont_fontWeight = 5;

		/**
		 * Indices into FontFamily. Its six IDs are consecutive, so the order here is 0 to 5.
		 */
		public static final int FontFamily_fontProviderAuthority = 0;

		public static final int FontFamily_fontProviderCerts = 1;

		public static final int FontFamily_fontProviderFetchStrategy = 2;

		public static final int FontFamily_fontProviderFetchTimeout = 3;

		public static final int FontFamily_fontProviderPackage = 4;

		public static final int FontFamily_fontProviderQuery = 5;

		// aapt resource value: { 0x7f0400d4,0x7f0400d5,0x7f0400d6,0x7f0400d7,0x7f0400d8,0x7f0400d9 }
		public static final int[] FontFamily = { 0x7f0400d4, 0x7f0400d5, 0x7f0400d6, 0x7f0400d7, 0x7f0400d8, 0x7f0400d9 };

		// aapt resource value: { 0x1010532,0x1010533,0x101053f,0x7f0400d2,0x7f0400da,0x7f0400db }
		public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x7f0400d2, 0x7f0400da, 0x7f0400db };
	}
}
