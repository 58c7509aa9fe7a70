package android.support.compat;

/**
 * Holds view ids and font attribute indices of the support-compat library.
 */
public final class R
{
    /**
     * Same ids and numbers as android.support.transition.R.id, so a lookup through either class
     * finds the same view.
     */
    public static final class id
    {
        public static final int action_container = 2131296289;
        public static final int action_divider = 2131296291;
        public static final int action_image = 2131296292;
        public static final int action_text = 2131296298;
        public static final int actions = 2131296299;
        public static final int async = 2131296315;
        public static final int blocking = 2131296329;
        public static final int chronometer = 2131296383;
        public static final int forever = 2131296541;
        public static final int icon = 2131296557;
        public static final int icon_group = 2131296558;
        public static final int info = 2131296569;
        public static final int italic = 2131296577;
        public static final int line1 = 2131296614;
        public static final int line3 = 2131296616;
        public static final int normal = 2131296742;
        public static final int notification_background = 2131296750;
        public static final int notification_main_column = 2131296751;
        public static final int notification_main_column_container = 2131296752;
        public static final int right_icon = 2131296941;
        public static final int right_side = 2131296942;
        public static final int tag_transition_group = 2131297033;
        public static final int text = 2131297034;
        public static final int text2 = 2131297035;
        public static final int time = 2131297050;
        public static final int title = 2131297051;
    }

    public static final class styleable
    {
        /**
         * Entries line up with the FontFamily_* indices below: 0 is fontProviderAuthority through
         * 5 for fontProviderQuery. Array order and indices must change together.
         */
        public static final int[] FontFamily = {
            2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773
        };
        public static final int FontFamilyFont_android_font = 0;
        /**
         * Indices follow array order, not name order. fontWeight's id is second in FontFamilyFont
         * and fontStyle's third, hence 1 and 2.
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 2130968766, 2130968774, 2130968775
        };
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
