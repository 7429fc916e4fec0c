/*
 * Result of a slider fetch: a status that starts as STATUS_NEW and changes through its two
 * setters, plus the slide list. toString renders the whole object as JSON with Gson.
 */
package pl.com.ralnonix.android.configapp.home.slider;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SliderContentResponse {
    public static final int STATUS_NEW = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    private int status = STATUS_NEW;
    /**
     * Stays null until setItems is called or a deserializer fills it.
     */
    private ArrayList<SliderContentItem> sliderItems = null;


    public SliderContentResponse() {

    }


    public int getStatus() {
        return status;
    }


    public void setStatusOk() {
        status = STATUS_OK;
    }


    public void setStatusError() {
        status = STATUS_ERROR;
    }


    public ArrayList<SliderContentItem> getItems() {
        return sliderItems;
    }


    public void setItems(ArrayList<SliderContentItem> sliderItems) {
        this.sliderItems = sliderItems;
    }


    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
