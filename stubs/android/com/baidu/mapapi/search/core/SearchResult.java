// Stand-in for the Baidu map SDK, which no registry here serves: only the members that the app calls.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
