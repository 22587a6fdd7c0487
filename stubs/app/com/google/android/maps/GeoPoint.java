// Stand-in for the Google Maps add-on's GeoPoint: a latitude and longitude in microdegrees.
package com.google.android.maps;

public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GeoPoint)) {
			return false;
		}
		GeoPoint point = (GeoPoint) other;
		return latitudeE6 == point.latitudeE6 && longitudeE6 == point.longitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * latitudeE6 + longitudeE6;
	}
}
