/*
 * Maps dimension resource names used by the browser and compat notification libraries to integer
 * resource IDs, so code can fetch sizes through Android Resources by field. The fields given a
 * value where they are declared are compile-time constants and get inlined into callers. The two
 * browser action fields are blank finals assigned once in the static initializer, so callers read
 * them from the class at runtime.
 */
package androidx.browser;

public final class R$dimen
{
    /**
     * Blank final: it has no value here and must be assigned exactly once in the static block
     * below, or the class would not compile.
     */
    public static final int browser_actions_context_menu_max_width;
    public static final int browser_actions_context_menu_min_padding;
    public static final int compat_button_inset_horizontal_material = 2131099770;
    public static final int compat_button_inset_vertical_material = 2131099771;
    public static final int compat_button_padding_horizontal_material = 2131099772;
    public static final int compat_button_padding_vertical_material = 2131099773;
    public static final int compat_control_corner_material = 2131099774;
    public static final int compat_notification_large_icon_max_height = 2131099775;
    public static final int compat_notification_large_icon_max_width = 2131099776;
    public static final int notification_action_icon_size = 2131099884;
    public static final int notification_action_text_size = 2131099885;
    public static final int notification_big_circle_margin = 2131099886;
    public static final int notification_content_margin_start = 2131099887;
    public static final int notification_large_icon_height = 2131099888;
    public static final int notification_large_icon_width = 2131099889;
    public static final int notification_main_column_padding_top = 2131099890;
    public static final int notification_media_narrow_margin = 2131099891;
    public static final int notification_right_icon_size = 2131099892;
    public static final int notification_right_side_padding_top = 2131099893;
    public static final int notification_small_icon_background_padding = 2131099894;
    public static final int notification_small_icon_size_as_large = 2131099895;
    public static final int notification_subtext_size = 2131099896;
    public static final int notification_top_pad = 2131099897;
    public static final int notification_top_pad_large_text = 2131099898;

    static {
        browser_actions_context_menu_max_width = 2131099723;
        browser_actions_context_menu_min_padding = 2131099724;
    }
}
