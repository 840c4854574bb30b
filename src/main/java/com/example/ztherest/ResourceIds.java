/*
 * Holds styleable data for custom views. Each int[] lists attribute ids, and each companion int
 * constant gives the position of one attribute inside that array, the pairing Android uses to read
 * values out of a TypedArray by index. No member runs logic: the nested Styleable class holds only
 * static final data, and the outer class has an empty public constructor.
 */
package com.example.ztherest;

import com.app.zimare.R;

public final class ResourceIds {
    public static final class Styleable {
        /**
         * Entries are in declaration order, so index constants 0 to 4 below line up one to one;
         * for example, CircleImageView_view_borderWidth = 3 selects R.attr.view_borderWidth.
         */
        public static final int[] CircleImageView = new int[] {
            R.attr.view_backgroundColor, 
            R.attr.view_border, 
            R.attr.view_borderColor, 
            R.attr.view_borderWidth, 
            R.attr.view_selectedColor
        };
        public static final int CircleImageView_view_backgroundColor = 0;
        public static final int CircleImageView_view_border = 1;
        public static final int CircleImageView_view_borderColor = 2;
        public static final int CircleImageView_view_borderWidth = 3;
        public static final int CircleImageView_view_selectedColor = 4;
      
        /**
         * A one-entry array, so its only index constant is 0.
         */
        public static final int[] CircleImageViewStyle = new int[] {
            R.attr.circleImageViewDefault
        };
        public static final int CircleImageViewStyle_circleImageViewDefault = 0;
      
        /**
         * The same single-entry pattern: GIFView_src = 0 selects R.attr.src.
         */
        public static final int[] GIFView = new int[] {
            R.attr.src
        };
        public static final int GIFView_src = 0;
      
        /**
         * 22 entries given as literal ids. The 22 index constants below cover positions 0 to 21
         * once each, and they are declared in alphabetical order, not array order.
         */
        public static final int[] PagerIndicator = new int[] {
            2130771975, 
            2130771976, 
            2130771977, 
            2130771978, 
            2130771979, 
            2130771980, 
            2130771981, 
            2130771982, 
            2130771983, 
            2130771984, 
            2130771985, 
            2130771986, 
            2130771987, 
            2130771988, 
            2130771989, 
            2130771990, 
            2130771991, 
            2130771992, 
            2130771993, 
            2130771994, 
            2130771995, 
            2130771996
        };
        /**
         * The constant is the position to read: PagerIndicator_padding_bottom = 13 reads the
         * fourteenth id in the array above. Reordering the array means renumbering these constants
         * to match.
         */
        public static final int PagerIndicator_padding_bottom = 13;
        public static final int PagerIndicator_padding_left = 10;
        public static final int PagerIndicator_padding_right = 11;
        public static final int PagerIndicator_padding_top = 12;
        public static final int PagerIndicator_selected_color = 2;
        public static final int PagerIndicator_selected_drawable = 4;
        public static final int PagerIndicator_selected_height = 7;
        public static final int PagerIndicator_selected_padding_bottom = 17;
        public static final int PagerIndicator_selected_padding_left = 14;
        public static final int PagerIndicator_selected_padding_right = 15;
        public static final int PagerIndicator_selected_padding_top = 16;
        public static final int PagerIndicator_selected_width = 6;
        public static final int PagerIndicator_shape = 1;
        public static final int PagerIndicator_unselected_color = 3;
        public static final int PagerIndicator_unselected_drawable = 5;
        public static final int PagerIndicator_unselected_height = 9;
        public static final int PagerIndicator_unselected_padding_bottom = 21;
        public static final int PagerIndicator_unselected_padding_left = 18;
        public static final int PagerIndicator_unselected_padding_right = 19;
        public static final int PagerIndicator_unselected_padding_top = 20;
        public static final int PagerIndicator_unselected_width = 8;
        /**
         * PagerIndicator_visibility = 0 is the first entry of the array.
         */
        public static final int PagerIndicator_visibility = 0;
      
        /**
         * Four literal ids; the four constants below cover positions 0 to 3, again listed
         * alphabetically.
         */
        public static final int[] SliderLayout = new int[] {
            2130771997, 
            2130771998, 
            2130771999, 
            2130772000
        };
        public static final int SliderLayout_auto_cycle = 1;
        public static final int SliderLayout_indicator_visibility = 0;
        public static final int SliderLayout_pager_animation = 2;
        public static final int SliderLayout_pager_animation_span = 3;
      
        /**
         * Two literal ids, with Themes_SliderStyle at position 0 and Themes_PagerIndicatorStyle at
         * position 1.
         */
        public static final int[] Themes = new int[] {
            2130772001, 
            2130772002
        };
        public static final int Themes_PagerIndicatorStyle = 1;
        public static final int Themes_SliderStyle = 0;
      
        /**
         * Uses platform attributes from android.R.attr; the android_-prefixed constants follow
         * array order, from orientation at 0 through choiceMode at 3.
         */
        public static final int[] TwoWayView = new int[] {
            android.R.attr.orientation, 
            android.R.attr.listSelector, 
            android.R.attr.drawSelectorOnTop, 
            android.R.attr.choiceMode
        };
        public static final int TwoWayView_android_choiceMode = 3;
        public static final int TwoWayView_android_drawSelectorOnTop = 2;
        public static final int TwoWayView_android_listSelector = 1;
        public static final int TwoWayView_android_orientation = 0;
      
        /**
         * Six literal ids, read through the six constants below at positions 0 to 5.
         */
        public static final int[] com_facebook_like_view = new int[] {
            2130772003, 
            2130772004, 
            2130772005, 
            2130772006, 
            2130772007, 
            2130772008
        };
        public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;
        public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
        public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
        public static final int com_facebook_like_view_com_facebook_object_id = 1;
        public static final int com_facebook_like_view_com_facebook_object_type = 2;
        public static final int com_facebook_like_view_com_facebook_style = 3;
      
        /**
         * Four literal ids, read at positions 0 to 3.
         */
        public static final int[] com_facebook_login_view = new int[] {
            2130772009, 
            2130772010, 
            2130772011, 
            2130772012
        };
        public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
        public static final int com_facebook_login_view_com_facebook_login_text = 1;
        public static final int com_facebook_login_view_com_facebook_logout_text = 2;
        public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
      
        /**
         * Two literal ids, read at positions 0 and 1.
         */
        public static final int[] com_facebook_profile_picture_view = new int[] {
            2130772013, 
            2130772014
        };
        public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
      }
    /**
     * An empty public constructor; all data is reached statically through Styleable.
     */
    public ResourceIds() {

	}

}
