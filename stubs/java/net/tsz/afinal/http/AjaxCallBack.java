/*
 * Working replacement for afinal's AjaxCallBack: the answer of a FinalHttp.post, called on the
 * main thread.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** Progress; not reported by this replacement. */
	public void onLoading(long count, long current) {
	}

	/** The answer body, as a String. */
	public void onSuccess(T t) {
	}

	/** A network error (errorNo 0) or an HTTP error status (errorNo the status code). */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
