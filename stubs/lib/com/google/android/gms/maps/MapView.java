// Stand-in for Google Play services' com.google.android.gms.maps.MapView: a plain View holding a
// GoogleMap stand-in from onCreate on; the lifecycle calls the app forwards do nothing else.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private GoogleMap mMap;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (mMap == null) mMap = new GoogleMap();
	}

	/** Null until onCreate has been called, as with the real MapView. */
	public GoogleMap getMap() {
		return mMap;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
