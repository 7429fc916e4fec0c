/*
 * Groups one search result as public fields set by the constructor: the agents found, the point
 * searched around, the radius used and the total result count.
 */
package pl.com.ralnonix.android.configapp.agentlocator.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class AgentList {
    public ArrayList<Agent> agents = new ArrayList<>();
    public LatLng point;
    public int radius;
    public int allResults;

    public AgentList(ArrayList<Agent> agents, LatLng point, int radius, int allResults) {
        this.agents = agents;
        this.point = point;
        this.radius = radius;
        this.allResults = allResults;
    }
}
