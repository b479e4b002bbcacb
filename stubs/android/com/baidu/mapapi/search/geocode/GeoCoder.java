// Stand-in for the Baidu map SDK, which no registry here serves: only the members that the app calls.
// Reverse geocoding from the small table of places below: the nearest place within the option's
// radius, else a not-found result, answered through the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

public class GeoCoder {
    private static final Object[][] PLACES = {
            {"广东省深圳市南山区科技园", 22.5405, 113.9345},
            {"广东省深圳市福田区市民中心", 22.5431, 114.0579},
            {"广东省深圳市宝安区西乡街道", 22.5780, 113.8700},
            {"广东省深圳市龙岗区坂田街道", 22.6280, 114.0660},
            {"上海市浦东新区陆家嘴", 31.2397, 121.4998},
    };

    private OnGetGeoCoderResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        String address = null;
        double nearest = option.radius;
        for (Object[] place : PLACES) {
            double d = DistanceUtil.getDistance(option.location, new LatLng((Double) place[1], (Double) place[2]));
            if (d <= nearest) {
                nearest = d;
                address = (String) place[0];
            }
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
