/*
 * Stand-in for the Umeng update SDK's UpdateResponse: the details of an update check. The app
 * reads nothing from it.
 */
package com.umeng.update;

public class UpdateResponse {
}
