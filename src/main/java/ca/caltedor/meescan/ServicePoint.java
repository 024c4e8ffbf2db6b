package ca.caltedor.meescan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place where the app can activate itself for a library: a circle of radius metres around a
 * point, read from the JSON object that the servicePoints response holds for the point's id.
 */
public class ServicePoint {
    final double latitude;
    final double longitude;
    final double radius;

    /**
     * getDouble throws when a key is missing or not a number, so no point is built from partial
     * data.
     */
    ServicePoint(String json) throws JSONException {
        final JSONObject data = new JSONObject(json);
        latitude = data.getDouble("latitude");
        longitude = data.getDouble("longitude");
        radius = data.getDouble("radius");
    }
}
