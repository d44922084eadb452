/*
 * Part of the backend stand-in: the Mall calls.
 */
package stub.backend;

final class MallApi {

	private MallApi() {
	}

	static void register() {
	}
}
