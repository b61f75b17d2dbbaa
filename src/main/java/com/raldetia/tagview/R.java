package com.raldetia.tagview;

public final class R {
    private R() {}

    public static final class attr {
        public static int tagBorderRadius = 2130904136;
        public static int tagCircleColor = 2130904137;
        public static int tagCircleRadius = 2130904138;
        public static int tagColor = 2130904139;
        public static int tagTextColor = 2130904140;
        public static int tagType = 2130904141;
        public static int tagUpperCase = 2130904142;

        private attr() {}
    }

    public static final class id {
        public static int classic = 2131230933;
        public static int modern = 2131231280;
        public static int modern_reversed = 2131231281;
        public static int modern_trapezium = 2131231282;
        public static int modern_trapezium_reversed = 2131231283;
        public static int trapezium = 2131231631;
        public static int trapezium_reversed = 2131231632;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131820687;

        private string() {}
    }

    public static final class styleable {
        public static int[] TagView = {2130904136, 2130904137, 2130904138, 2130904139, 2130904140, 2130904141, 2130904142};
        public static int TagView_tagBorderRadius = 0;
        public static int TagView_tagCircleColor = 1;
        public static int TagView_tagCircleRadius = 2;
        public static int TagView_tagColor = 3;
        public static int TagView_tagTextColor = 4;
        public static int TagView_tagType = 5;
        public static int TagView_tagUpperCase = 6;

        private styleable() {}
    }
}
