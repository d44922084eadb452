// Stand-in for the AMap search SDK: a POI detail answer. The stand-in never searches details;
// the type is only part of the search listener.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
