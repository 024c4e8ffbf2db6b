/*
 * Status of a pickup request; statusCode follows the fragment's codes, from -1 for none to 4 for
 * cancelled.
 */
package ca.caltedor.meescan;

import java.util.Date;

public class PickupStatus {
    public PickupStatus(int statusCode) {
        this.statusCode = statusCode;
    }
    String message;
    int statusCode;

    Date startDate;
    Date cancelledDate;
    Date inProgressDate;
    Date deliveryDate;
    Date completedDate;
}
