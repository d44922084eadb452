/*
 * Part of the backend stand-in: the Misc area's calls.
 */
package stub.backend;

final class MiscApi {

	private MiscApi() {
	}

	static void register() {
	}
}
