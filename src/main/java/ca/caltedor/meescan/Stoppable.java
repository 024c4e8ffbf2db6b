package ca.caltedor.meescan;

/**
 * Something that can be told to stop what it is doing.
 */
interface Stoppable {
    void stop();
}
