/*
 * Reports how a profile load ended: a success flag, an error message and an app URL.
 */
package ca.caltedor.meescan;

interface ProfileCallback {
    void onProfileLoaded(boolean success, String errorMessage, String appUrl);
}
