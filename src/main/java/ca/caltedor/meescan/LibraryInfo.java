package ca.caltedor.meescan;

import org.json.JSONObject;

// Library information from a branch list request
public class LibraryInfo {
    public String name;
    public String description;
    public String addressLine1;
    public String addressLine2;
    public String city;
    public String state;
    public String postalCode;
    public String phone;
    public String website;
    public double latitude;
    public double longitude;
    public boolean active;
    public int priority;
    public double distance;
    public boolean hasHours;
    public boolean open;
    public JSONObject hours = null;
    public JSONObject extras = null;
    public Double fee;
    public Double balance;

    // Format multi-line address string for display
    String getAddress() {
        String details = (this.addressLine1==null ? "" : this.addressLine1).trim();
        details = (details + "\n" + (this.addressLine2==null ? "" : this.addressLine2)).trim();
        details = (details + "\n" + (this.city==null ? "" : this.city)).trim();
        details = (details + " " + (this.state==null ? "" : this.state)).trim();
        details = (details + " " + (this.postalCode==null ? "" : this.postalCode)).trim();
        return details;
    }


    // The description may contain escaped "\n" sequences; convert them to newlines for display
    String getDisplayName() {
        // A null description gives an empty name.
        String name = (this.description==null ? "" : this.description);
        name = name.replace("\\n", "\n");
        return name;
    }


    // Return the URL of the site, or an empty string if there is none
    String getWebsite() {
        String url = (this.website==null ? "" : this.website);
        return url;
    }
}
