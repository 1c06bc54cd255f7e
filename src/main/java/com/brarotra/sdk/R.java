package com.brarotra.sdk;

public final class R {

    public static final class attr {

        public static final int adSize = 2130771974;
        public static final int adSizes = 2130771975;
        public static final int adUnitId = 2130771976;
        public static final int circleCrop = 2130771979;
        public static final int imageAspectRatio = 2130771978;
        public static final int imageAspectRatioAdjust = 2130771977;
    }

    public static final class dimen {
    }

    public static final class drawable {
    }

    public static final class id {

        public static final int adjust_height = 2131492864;
        public static final int adjust_width = 2131492865;
        public static final int none = 2131492866;
    }

    public static final class integer {

        public static final int google_play_services_version = 2131361792;
    }

    public static final class mipmap {
    }

    public static final class string {

        public static final int common_google_play_services_unknown_issue = 2131034119;
    }

    public static final class styleable {

        public static final int[] AdsAttrs = new int[]{2130771974, 2130771975, 2130771976};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        public static final int[] LoadingImageView = new int[]{R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }

    public static final class style {

        public static final int Theme_IAPTheme = 2131427328;
    }
}
