package android.support.coordinatorlayout;

public final class R
{
    /**
     * Each id here reappears in the styleable arrays below. For example, layout_anchor,
     * 2130968805, is entry 1 of CoordinatorLayout_Layout.
     */
    public static final class attr
    {
        public static final int coordinatorLayoutStyle = 2130968701;
        public static final int font = 2130968766;
        public static final int fontProviderAuthority = 2130968768;
        public static final int fontProviderCerts = 2130968769;
        public static final int fontProviderFetchStrategy = 2130968770;
        public static final int fontProviderFetchTimeout = 2130968771;
        public static final int fontProviderPackage = 2130968772;
        public static final int fontProviderQuery = 2130968773;
        public static final int fontStyle = 2130968774;
        public static final int fontWeight = 2130968775;
        public static final int keylines = 2130968802;
        public static final int layout_anchor = 2130968805;
        public static final int layout_anchorGravity = 2130968806;
        public static final int layout_behavior = 2130968807;
        public static final int layout_dodgeInsetEdges = 2130968851;
        public static final int layout_insetEdge = 2130968860;
        public static final int layout_keyline = 2130968861;
        public static final int statusBarBackground = 2130969015;
    }

    public static final class style
    {
        public static final int TextAppearance_Compat_Notification = 2131755258;
        public static final int TextAppearance_Compat_Notification_Info = 2131755259;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755261;
        public static final int TextAppearance_Compat_Notification_Time = 2131755264;
        public static final int TextAppearance_Compat_Notification_Title = 2131755266;
        public static final int Widget_Compat_NotificationActionContainer = 2131755385;
        public static final int Widget_Compat_NotificationActionText = 2131755386;
        public static final int Widget_Support_CoordinatorLayout = 2131755398;
    }

    public static final class styleable
    {
        /**
         * Indices into CoordinatorLayout: 0 is keylines (2130968802) and 1 is statusBarBackground
         * (2130969015).
         */
        public static final int CoordinatorLayout_keylines = 0x00000000;
        public static final int CoordinatorLayout_statusBarBackground = 0x00000001;
        /**
         * Entry 0 is the platform layout_gravity attribute. Entries 1 to 6 are the attr ids
         * layout_anchor through layout_keyline, matching the CoordinatorLayout_Layout_* indices.
         * Reordering the array breaks every index below.
         */
        public static final int[] CoordinatorLayout_Layout = {
            16842931, 2130968805, 2130968806, 2130968807, 2130968851, 2130968860, 2130968861
        };
        /**
         * Same numbers as android.support.compat.R.styleable.FontFamilyFont. Entries 3 to 5 are
         * attr.font, attr.fontStyle and attr.fontWeight.
         */
        public static final int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 2130968766, 2130968774, 2130968775
        };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
        public static final int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
        public static final int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
        public static final int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
        public static final int[] CoordinatorLayout = {
            2130968802, 2130969015
        };
        /**
         * Entries 0 to 5 are attr.fontProviderAuthority through attr.fontProviderQuery, matching
         * the FontFamily_* indices.
         */
        public static final int[] FontFamily = {
            2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773
        };
        public static final int FontFamilyFont_android_font = 0;
        /**
         * 2 and 1 are where these ids sit in FontFamilyFont. The indices do not follow
         * alphabetical order.
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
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
