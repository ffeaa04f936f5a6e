package zhan.rippleview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int duration = 2130968855;
        public static final int max_more_radius_times = 2130969081;
        public static final int radius = 2130969161;
        public static final int repeat_count = 2130969180;
        public static final int stroke_width = 2130969233;
        public static final int three_ripple_times = 2130969319;
        public static final int two_ripple_times = 2130969360;
    }

    public static final class color {
        private color() {
        }

        public static final int white10 = 2131099847;
        public static final int white50 = 2131099848;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131689520;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] RippleView = {R.attr.duration, R.attr.max_more_radius_times, R.attr.radius, R.attr.repeat_count, R.attr.stroke_width, R.attr.three_ripple_times, R.attr.two_ripple_times};
        public static final int RippleView_duration = 0;
        public static final int RippleView_max_more_radius_times = 1;
        public static final int RippleView_radius = 2;
        public static final int RippleView_repeat_count = 3;
        public static final int RippleView_stroke_width = 4;
        public static final int RippleView_three_ripple_times = 5;
        public static final int RippleView_two_ripple_times = 6;
    }
}
