/*
 * Carries one locator reply: the agent list, the search location, fetched and total result counts,
 * the search radius and a status flag. The status starts as STATUS_NEW and changes only through
 * setStatusOk or setStatusError, so a caller can tell an untouched response from one that has been
 * marked.
 */
package pl.com.ralnonix.android.configapp.agentlocator.services;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;

import pl.com.ralnonix.android.configapp.agentlocator.model.Agent;

public class AgentLocatorServiceResponse {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;
    /**
     * Default status until one of the two status setters runs.
     */
    public static final int STATUS_NEW = -1;

    private ArrayList<Agent> agents = null;
    private LatLng location = null;
    private int results = 0;
    private int all = 0;
    private int radius = 0;
    private int status = STATUS_NEW;

    public int getStatus() {
        return status;
    }

    public void setStatusOk() {
        this.status = STATUS_OK;
    }

    public void setStatusError() {
        this.status = STATUS_ERROR;
    }

    public ArrayList<Agent> getAgentList() {
        return agents;
    }

    public void setAgentList(ArrayList<Agent> agents) {
        this.agents = agents;
    }

    public LatLng getSearchLocation() {
        return location;
    }

    public void setSearchLocation(LatLng location) {
        this.location = location;
    }

    public int getFetchedResults() {
        return results;
    }

    public void setFetchedResults(int results) {
        this.results = results;
    }

    public int getAllResults() {
        return all;
    }

    public void setAllResults(int all) {
        this.all = all;
    }

    public int getSearchRadius() {
        return radius;
    }

    public void setSearchRadius(int searchRadius) {
        this.radius = searchRadius;
    }

    @Override
    public String toString() {
        // Serialises the fields to JSON with a new Gson instance on each call.
        return new Gson().toJson(this);
    }
}
