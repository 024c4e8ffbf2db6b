package ca.caltedor.meescan;

/**
 * Told when the service points have loaded, or failed to.
 */
interface ServicePointCallback {
    /**
     * Takes no argument, so loading and failing reach it the same way.
     */
    void onLoaded();
}
