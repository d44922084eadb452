/*
 * Part of the backend stand-in: the Wallet area's calls.
 */
package stub.backend;

final class WalletApi {

	private WalletApi() {
	}

	static void register() {
	}
}
