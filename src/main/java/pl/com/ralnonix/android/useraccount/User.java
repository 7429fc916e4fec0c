/*
 * The signed-in user as the user repository API returns it (GET user/me); Gson fills and writes the
 * fields by their names, so the stored JSON copy round-trips.
 */
package pl.com.ralnonix.android.useraccount;

import java.util.Map;

public class User {

    private String uuid;
    private String version;
    private String email;
    private String firstName;
    private String lastName;
    private boolean registeredToSmartAction;
    private boolean registeredToGreenAction;
    /**
     * String properties of each linked service, keyed by the service's domain
     */
    private Map<String, Map<String, String>> properties;

    public String getUuid() {
        return uuid;
    }

    public String getVersion() {
        return version;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isRegisteredToSmartAction() {
        return registeredToSmartAction;
    }

    public boolean isRegisteredToGreenAction() {
        return registeredToGreenAction;
    }

    public String getProperty(String domain, String key, String defaultValue) {
        if (properties == null || properties.get(domain) == null) {
            return defaultValue;
        }
        String value = properties.get(domain).get(key);
        return value != null ? value : defaultValue;
    }
}
