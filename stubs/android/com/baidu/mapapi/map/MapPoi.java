// Stand-in for the Baidu map SDK, which no registry here serves: only the members that the app calls.
package com.baidu.mapapi.map;

public class MapPoi {
}
