package com.prilenor.circularsliderrange;

final public class R {
    private R() {
    }

    final public static class attr {
        private attr() {
        }

        final public static int arc_color = 2130968622;
        final public static int arc_dash_size = 2130968623;
        final public static int border_color = 2130968645;
        final public static int border_thickness = 2130968646;
        final public static int end_angle = 2130968717;
        final public static int end_thumb_color = 2130968718;
        final public static int end_thumb_image = 2130968719;
        final public static int end_thumb_size = 2130968720;
        final public static int start_angle = 2130968863;
        final public static int start_thumb_color = 2130968864;
        final public static int start_thumb_image = 2130968865;
        final public static int start_thumb_size = 2130968866;
        final public static int thumb_size = 2130968925;
    }

    final public static class styleable {
        private styleable() {
        }

        final public static int[] CircularSlider = {2130968622, 2130968623, 2130968645, 2130968646, 2130968717, 2130968718, 2130968719, 2130968720, 2130968863, 2130968864, 2130968865, 2130968866, 2130968925};
        final public static int CircularSlider_arc_color = 0;
        final public static int CircularSlider_arc_dash_size = 1;
        final public static int CircularSlider_border_color = 2;
        final public static int CircularSlider_border_thickness = 3;
        final public static int CircularSlider_end_angle = 4;
        final public static int CircularSlider_end_thumb_color = 5;
        final public static int CircularSlider_end_thumb_image = 6;
        final public static int CircularSlider_end_thumb_size = 7;
        final public static int CircularSlider_start_angle = 8;
        final public static int CircularSlider_start_thumb_color = 9;
        final public static int CircularSlider_start_thumb_image = 10;
        final public static int CircularSlider_start_thumb_size = 11;
        final public static int CircularSlider_thumb_size = 12;
    }
}
