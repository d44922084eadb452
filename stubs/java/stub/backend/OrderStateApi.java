/*
 * Part of the backend stand-in: the OrderState calls.
 */
package stub.backend;

final class OrderStateApi {

	private OrderStateApi() {
	}

	static void register() {
	}
}
