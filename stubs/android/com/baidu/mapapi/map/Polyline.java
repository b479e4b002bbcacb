// Stand-in for the Baidu map SDK, which no registry here serves: only the members that the app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {
    private final List<LatLng> points;

    Polyline(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
