/*
 * One agent (distributor, fitter or designer) as the agent locator service returns it; Gson fills
 * the fields by their names. Absent contact values read as empty text, since callers trim them.
 */
package pl.com.ralnonix.android.configapp.agentlocator.model;

import com.google.android.gms.maps.model.LatLng;

public class Agent {

    // Values of "type" in replies and in searches; 0 in a search means all types.
    public static final int TYPE_DISTRIBUTOR = 1;
    public static final int TYPE_FITTER = 2;
    public static final int TYPE_DESIGNER = 3;

    private String name;
    private String address;
    private String phone;
    private String email;
    private String www;
    private String image;
    private int type;
    /**
     * Distance from the search location in kilometres.
     */
    private float distance;
    private LatLng location;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone != null ? phone : "";
    }

    public String getEmail() {
        return email != null ? email : "";
    }

    public String getWww() {
        return www != null ? www : "";
    }

    public String getImage() {
        return image;
    }

    public Integer getType() {
        return type;
    }

    public Float getDistance() {
        return distance;
    }

    public LatLng getLocation() {
        return location;
    }
}
