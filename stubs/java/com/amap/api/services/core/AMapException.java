// Stand-in for the AMap search SDK: the checked exception its requests declare.
package com.amap.api.services.core;

public class AMapException extends Exception {
}
