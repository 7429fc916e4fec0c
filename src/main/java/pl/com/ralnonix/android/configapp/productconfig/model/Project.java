package pl.com.ralnonix.android.configapp.productconfig.model;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import pl.com.ralnonix.android.configapp.productconfig.dao.AbstractDAOEntity;
import pl.norderix.android.BirdHouseUtils;

/**
 * A saved project: a named set of rooms with its total cost kept up to date by the configurator.
 */
public class Project implements AbstractDAOEntity {

    private Integer id;
    private String name;
    private String dateCreated;
    private Float cost;
    private Boolean smartActionAdded;
    private String uuid;
    private Integer version;
    private String comments;

    public Project(Integer id, String name, String dateCreated, Float cost, Boolean smartActionAdded) {
        this(id, name, dateCreated, cost, smartActionAdded, null, 0, null);
    }

    public Project(Integer id, String name, String dateCreated, Float cost, Boolean smartActionAdded,
                   String uuid, Integer version, String comments) {
        this.id = id;
        this.name = name;
        this.dateCreated = dateCreated;
        this.cost = cost;
        this.smartActionAdded = smartActionAdded;
        this.uuid = uuid;
        this.version = version;
        this.comments = comments;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public Float getCost() {
        return cost;
    }

    public void setCost(Float cost) {
        this.cost = cost;
    }

    public Boolean getSmartActionAdded() {
        return smartActionAdded;
    }

    public void setSmartActionAdded(Boolean smartActionAdded) {
        this.smartActionAdded = smartActionAdded;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Listing identifier: CRC-16 of the project's id, uuid and creation date as four hex digits,
     * so it stays the same for the project when it is renamed or its rooms change.
     */
    public String getHash() {
        String source = id + "|" + uuid + "|" + dateCreated;
        return String.format(Locale.US, "%04X", BirdHouseUtils.crc16(source.getBytes(StandardCharsets.UTF_8)));
    }
}
