package android.support.v7.e;

public final class R
{

    /**
     * These fields are static final int constants, so Java copies their values into every class
     * compiled against them. Changing a value here does not reach code that was already compiled.
     */
    public static final class dimen
    {

        public static final int compat_button_inset_horizontal_material = 2131165264;
        public static final int compat_button_inset_vertical_material = 2131165265;
        public static final int compat_button_padding_horizontal_material = 2131165266;
        public static final int compat_button_padding_vertical_material = 2131165267;
        public static final int compat_control_corner_material = 2131165268;
        public static final int fastscroll_default_thickness = 2131165309;
        public static final int fastscroll_margin = 2131165310;
        public static final int fastscroll_minimum_range = 2131165311;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165319;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165320;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165321;
        public static final int notification_action_icon_size = 2131165325;
        public static final int notification_action_text_size = 2131165326;
        public static final int notification_big_circle_margin = 2131165327;
        public static final int notification_content_margin_start = 2131165328;
        public static final int notification_large_icon_height = 2131165329;
        public static final int notification_large_icon_width = 2131165330;
        public static final int notification_main_column_padding_top = 2131165331;
        public static final int notification_media_narrow_margin = 2131165332;
        public static final int notification_right_icon_size = 2131165333;
        public static final int notification_right_side_padding_top = 2131165334;
        public static final int notification_small_icon_background_padding = 2131165335;
        public static final int notification_small_icon_size_as_large = 2131165336;
        public static final int notification_subtext_size = 2131165337;
        public static final int notification_top_pad = 2131165338;
        public static final int notification_top_pad_large_text = 2131165339;

        public dimen()
        {
        }
    }

    public static final class styleable
    {

        /**
         * Each int array lists attribute ids in ascending numeric order. The index constants that
         * follow name positions in that array, so any value read back by index depends on this
         * exact order.
         */
        public static final int CoordinatorLayout[] = {
            2130968805, 2130968971
        };
        public static final int CoordinatorLayout_Layout[] = {
            0x10100b3, 2130968808, 2130968809, 2130968810, 2130968854, 2130968863, 2130968864
        };
        /**
         * Indices 0 to 6 match the seven entries of CoordinatorLayout_Layout. Inserting or
         * reordering an entry shifts every index after it.
         */
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int FontFamily[] = {
            2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771
        };
        public static final int FontFamilyFont[] = {
            0x1010532, 0x1010533, 0x101053f, 2130968764, 2130968772, 2130968773
        };
        /**
         * The indices follow the numeric order of the array, not the order of the names. That is
         * why fontWeight is 1 and fontStyle is 2: those are the positions of their ids among the
         * values.
         */
        public static final int FontFamilyFont_android_font = 0;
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
        public static final int RecyclerView[] = {
            0x10100c4, 0x10100f1, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968807, 2130968938, 2130968961, 
            2130968967
        };
        /**
         * Here too the array order and the name order differ: orientation is 0 and
         * descendantFocusability is 1.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;

        public styleable()
        {
        }
    }

}
