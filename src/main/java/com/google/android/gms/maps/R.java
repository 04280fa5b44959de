package com.google.android.gms.maps;

public final class R {

	private R() {}

	public static final class attr {
		public static final int ambientEnabled = 0x7f04002e;
		public static final int cameraBearing = 0x7f04006e;
		public static final int cameraMaxZoomPreference = 0x7f04006f;
		public static final int cameraMinZoomPreference = 0x7f040070;
		public static final int cameraTargetLat = 0x7f040071;
		public static final int cameraTargetLng = 0x7f040072;
		public static final int cameraTilt = 0x7f040073;
		public static final int cameraZoom = 0x7f040074;
		public static final int latLngBoundsNorthEastLatitude = 0x7f0401a0;
		public static final int latLngBoundsNorthEastLongitude = 0x7f0401a1;
		public static final int latLngBoundsSouthWestLatitude = 0x7f0401a2;
		public static final int latLngBoundsSouthWestLongitude = 0x7f0401a3;
		public static final int liteMode = 0x7f040209;
		public static final int mapType = 0x7f04020c;
		public static final int uiCompass = 0x7f04035a;
		public static final int uiMapToolbar = 0x7f04035b;
		public static final int uiRotateGestures = 0x7f04035c;
		public static final int uiScrollGestures = 0x7f04035d;
		public static final int uiScrollGesturesDuringRotateOrZoom = 0x7f04035e;
		public static final int uiTiltGestures = 0x7f04035f;
		public static final int uiZoomControls = 0x7f040360;
		public static final int uiZoomGestures = 0x7f040361;
		public static final int useViewLifecycle = 0x7f040364;
		public static final int zOrderOnTop = 0x7f040380;

		private attr() {}
	}

	public static final class id {
		  public static final int none = 0x7f09013c;
		  public static final int normal = 0x7f09013d;
		  public static final int hybrid = 0x7f0900f7;
		  public static final int satellite = 0x7f090198;
		  public static final int terrain = 0x7f0901e4;

		  private id() {}
	}

	public static final class styleable {

		public static final int[] MapAttrs = {
			0x7f04002e, 0x7f04006e, 0x7f04006f, 0x7f040070,
			0x7f040071, 0x7f040072, 0x7f040073, 0x7f040074,
			0x7f0401a0, 0x7f0401a1, 0x7f0401a2, 0x7f0401a3,
			0x7f040209, 0x7f04020c, 0x7f04035a, 0x7f04035b,
			0x7f04035c, 0x7f04035d, 0x7f04035e, 0x7f04035f,
			0x7f040360, 0x7f040361, 0x7f040364, 0x7f040380
		};
		public static final int MapAttrs_ambientEnabled = 0;
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraMaxZoomPreference = 2;
		public static final int MapAttrs_cameraMinZoomPreference = 3;
		public static final int MapAttrs_cameraTargetLat = 4;
		public static final int MapAttrs_cameraTargetLng = 5;
		public static final int MapAttrs_cameraTilt = 6;
		public static final int MapAttrs_cameraZoom = 7;
		public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
		public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
		public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
		public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
		public static final int MapAttrs_liteMode = 12;
		public static final int MapAttrs_mapType = 13;
		public static final int MapAttrs_uiCompass = 14;
		public static final int MapAttrs_uiMapToolbar = 15;
		public static final int MapAttrs_uiRotateGestures = 16;
		public static final int MapAttrs_uiScrollGestures = 17;
		public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
		public static final int MapAttrs_uiTiltGestures = 19;
		public static final int MapAttrs_uiZoomControls = 20;
		public static final int MapAttrs_uiZoomGestures = 21;
		public static final int MapAttrs_useViewLifecycle = 22;
		public static final int MapAttrs_zOrderOnTop = 23;

		private styleable() {}
	}
}
