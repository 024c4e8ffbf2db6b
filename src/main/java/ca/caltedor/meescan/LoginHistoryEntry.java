/*
 * Holds one remembered patron login as plain fields that the constructor copies in unchanged; the
 * fields are package-private with no accessors, so code in the package reads and writes them
 * directly.
 */
package ca.caltedor.meescan;

/**
 * One patron login kept by LoginHistory, stored as JSON by Gson.
 */
public class LoginHistoryEntry {
    String patronCode;
    String displayCode;
    String patronName;
    String pin;
    boolean useLoginProvider;
    String email;
    String phone;

    LoginHistoryEntry(String patronCode, String displayCode, String patronName, String pin,
                      boolean useLoginProvider, String email, String phone) {
        this.patronCode = patronCode;
        this.displayCode = displayCode;
        this.patronName = patronName;
        this.pin = pin;
        this.useLoginProvider = useLoginProvider;
        this.email = email;
        this.phone = phone;
    }
}
