// Stand-in for the Baidu map SDK, which no registry here serves: only the members that the app calls.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;
    int radius = 1000;

    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }

    public ReverseGeoCodeOption radius(int radius) {
        this.radius = radius;
        return this;
    }
}
