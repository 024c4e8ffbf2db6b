/*
 * Callback interface that receives a single boolean result.
 */
package ca.caltedor.meescan;

interface BoolCallback {
    void onResult(boolean result);
}
