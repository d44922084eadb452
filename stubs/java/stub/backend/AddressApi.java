/*
 * Part of the backend stand-in: the Address calls.
 */
package stub.backend;

final class AddressApi {

	private AddressApi() {
	}

	static void register() {
	}
}
