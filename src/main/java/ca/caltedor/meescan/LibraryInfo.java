package ca.caltedor.meescan;

import org.json.JSONObject;

// Library information from a branch list request
public class LibraryInfo {
    public String code;
    public String name;
    public String addressLine1;
    public String addressLine2;
    public String city;
    public String state;
    public String postalCode;
    public String country;
    public String phoneNumber;
    public double latitude;
    public double longitude;
    public boolean offsite;
    public int beaconId;
    public double radius;
    public boolean allowReturns;
    public boolean curbsidePickup;
    public JSONObject branchParameters = null;
    public JSONObject printers = null;
    public Double fixDistance;
    public Double fixAccuracy;

    // Format multi-line address string for display
    String getAddress() {
        String details = (this.addressLine1==null ? "" : this.addressLine1).trim();
        details = (details + "\n" + (this.addressLine2==null ? "" : this.addressLine2)).trim();
        details = (details + "\n" + (this.city==null ? "" : this.city)).trim();
        details = (details + " " + (this.state==null ? "" : this.state)).trim();
        details = (details + " " + (this.postalCode==null ? "" : this.postalCode)).trim();
        return details;
    }


    // The name may contain escaped "\n" sequences; convert them to newlines for display
    String getDisplayName() {
        // A null name gives an empty one.
        String name = (this.name==null ? "" : this.name);
        name = name.replace("\\n", "\n");
        return name;
    }


    // Return the phone number, or an empty string if there is none
    String getPhoneNumber() {
        return (this.phoneNumber==null ? "" : this.phoneNumber);
    }
}
