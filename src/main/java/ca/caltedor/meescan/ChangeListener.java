/*
 * A single, argument-free notice that watched state has changed.
 */
package ca.caltedor.meescan;

interface ChangeListener {
    void onChanged();
}
