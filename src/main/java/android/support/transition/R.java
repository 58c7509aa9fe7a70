package android.support.transition;

public final class R
{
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
        public static final int ghost_view = 2131296544;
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
        public static final int parent_matrix = 2131296807;
        public static final int right_icon = 2131296941;
        public static final int right_side = 2131296942;
        public static final int save_image_matrix = 2131296948;
        public static final int save_non_transition_alpha = 2131296949;
        public static final int save_scale_type = 2131296950;
        public static final int tag_transition_group = 2131297033;
        public static final int text = 2131297034;
        public static final int text2 = 2131297035;
        public static final int time = 2131297050;
        public static final int title = 2131297051;
        public static final int transition_current_scene = 2131297070;
        public static final int transition_layout_save = 2131297071;
        public static final int transition_position = 2131297072;
        public static final int transition_scene_layoutid_cache = 2131297073;
        public static final int transition_transform = 2131297074;
    }
}
