package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int normal = 2131297620;
        public static final int hybrid = 2131297167;
        public static final int satellite = 2131297849;
        public static final int terrain = 2131298156;
        public static final int none = 2131297619;

        private id() {
        }
    }

    public static final class attr {
        public static final int useViewLifecycle = 2130969768;
        public static final int zOrderOnTop = 2130969799;
        public static final int uiTiltGestures = 2130969762;
        public static final int uiScrollGestures = 2130969760;
        public static final int uiMapToolbar = 2130969758;
        public static final int cameraBearing = 2130968715;
        public static final int cameraMaxZoomPreference = 2130968716;
        public static final int cameraTargetLat = 2130968718;
        public static final int cameraZoom = 2130968721;
        public static final int mapType = 2130969278;
        public static final int cameraTilt = 2130968720;
        public static final int uiRotateGestures = 2130969759;
        public static final int uiZoomControls = 2130969763;
        public static final int uiCompass = 2130969757;
        public static final int latLngBoundsSouthWestLongitude = 2130969168;
        public static final int latLngBoundsNorthEastLongitude = 2130969166;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130969761;
        public static final int cameraTargetLng = 2130968719;
        public static final int latLngBoundsNorthEastLatitude = 2130969165;
        public static final int liteMode = 2130969273;
        public static final int latLngBoundsSouthWestLatitude = 2130969167;
        public static final int cameraMinZoomPreference = 2130968717;
        public static final int ambientEnabled = 2130968625;
        public static final int uiZoomGestures = 2130969764;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int MapAttrs_zOrderOnTop = 23;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int[] MapAttrs = new int[]{2130968625, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130969165, 2130969166, 2130969167, 2130969168, 2130969273, 2130969278, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762, 2130969763, 2130969764, 2130969768, 2130969799};
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_uiZoomGestures = 21;

        private styleable() {
        }
    }
}
