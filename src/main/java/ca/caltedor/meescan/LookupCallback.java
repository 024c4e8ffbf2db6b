/*
 * Receives whether a branch lookup failed, and the guessed branch code.
 */
package ca.caltedor.meescan;

interface LookupCallback {
    void onResult(Boolean failed, String guess);
}
