package ca.caltedor.meescan;

/**
 * The amount is only meaningful when the request succeeded.
 */
interface BalanceCallback {
    // Callback for patron balance inquiry
	void onBalance(boolean requestSucceeded, String message, double amount);
}
