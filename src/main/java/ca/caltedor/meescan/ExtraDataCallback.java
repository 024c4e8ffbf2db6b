/*
 * Callback interface that receives a loaded flag together with a table of string request
 * parameters.
 */
package ca.caltedor.meescan;

import java.util.Hashtable;

interface ExtraDataCallback {
    void onResult(boolean loaded,Hashtable<String, String> requestParams);
}
