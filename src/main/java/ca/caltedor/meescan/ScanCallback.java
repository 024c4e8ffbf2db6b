package ca.caltedor.meescan;

interface ScanCallback {
    void onScanned(boolean synchronous, String code, String type);
}
