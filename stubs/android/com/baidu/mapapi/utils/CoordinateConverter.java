// Stand-in for the Baidu map SDK, which no registry here serves: only the members that the app calls.
// The stand-in draws no basemap, so there is no map datum to shift GPS points to: convert() hands
// the given point back unchanged.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType { GPS, COMMON }

    private LatLng point;

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng point) {
        this.point = point;
        return this;
    }

    public LatLng convert() {
        return point;
    }
}
