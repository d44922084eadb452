/*
 * Part of the backend stand-in: the Order area's calls.
 */
package stub.backend;

final class OrderApi {

	private OrderApi() {
	}

	static void register() {
	}
}
