/*
 * Holds one room of a project, with its product, frame and module counts, total cost and version,
 * as an entity that the DAO layer stores by Integer id. A new room starts with zero counts and
 * cost and a creation time formatted as a string in the default locale. The copy constructor and
 * the static clone both copy every field through the getters, but clone then clears the id and
 * gives the copy a fresh timestamp, so the copy can be stored as a separate record. toJsonString
 * serializes the fields with Gson.
 */
package pl.com.ralnonix.android.configapp.productconfig.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import pl.com.ralnonix.android.configapp.productconfig.dao.AbstractDAOEntity;

public class Room implements AbstractDAOEntity, Serializable {
	/**
	 * Fixed so that serialized Room objects stay compatible with java.io serialization across
	 * builds.
	 */
	private static final long serialVersionUID = 6794375677027321418L;

	/**
	 * Stays null until setId assigns one; clone puts it back to null.
	 */
	protected Integer id = null;
	protected Integer projectId;
	protected Integer productCount;
	protected String name;
	protected String dateCreated;
	protected Float cost;
	protected Integer framesCount;
	protected Integer modulesCount;
	
	protected Integer version;

	public Room() {
	}

	/**
	 * Stores the counts directly, so unlike the setters it does not clamp negative values.
	 */
	public Room(Integer id, Integer projectId, Integer productCount, String name, String dateCreated, Float cost, Integer frameCount, Integer moduleCount, Integer version) {
		this.id = id;
		this.projectId = projectId;
		this.productCount = productCount;
		this.name = name;
		this.dateCreated = dateCreated;
		this.cost = cost;
		this.framesCount = frameCount;
		this.modulesCount = moduleCount;
		this.version = version;
	}

	public Room(Integer projectId, String name) {
		this.projectId = projectId;
		this.productCount = 0;
		this.name = name;
		// Stored as preformatted text in the device's default locale, not as a Date, so it cannot
		// be parsed back reliably across locales.
		this.dateCreated = DateFormat.getDateTimeInstance().format(new Date());
		this.cost = 0.0f;
		this.modulesCount = 0;
		this.framesCount = 0;
		this.version = 0;
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param source
	 */
	public Room(Room source) {
		// Gives the same id as the source; use the static clone to get a copy without an id.
		this.id = source.getId();
		this.projectId = source.getProjectId();
		this.productCount = source.getProductCount();
		this.name = source.getName();
		this.dateCreated = source.getDateCreated();
		this.cost = source.getCost();
		this.modulesCount = source.getModuleCount();
		this.framesCount = source.getFrameCount();
		this.version = source.getVersion();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getProductCount() {
		return productCount;
	}

	public void setProductCount(Integer productCount) {
		this.productCount = productCount;
	}
	
	public Integer getFrameCount() {
		return framesCount;
	}
	
	public void setFrameCount(Integer frameCount) {
		// Negative counts are clamped, so setFrameCount(-3) stores 0; a null argument fails on
		// unboxing.
		this.framesCount = (frameCount < 0 ? 0 : frameCount);
	}
	
	public Integer getModuleCount() {
		return modulesCount;
	}
	
	public void setModuleCount(Integer moduleCount) {
		this.modulesCount = (moduleCount < 0 ? 0 : moduleCount);
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	@Override
	public String toString() {
		return "Room [name=" + name + ", dateCreated=" + dateCreated + "]";
	}

	public String toJsonString() {
		Gson gson = new Gson();
		
		// Gson serializes fields, not getters, so the JSON keys are framesCount and modulesCount,
		// and null fields such as an unsaved id are left out by default.
		return gson.toJson(this);
	}

	public Float getCost() {
		return cost;
	}

	public void setCost(Float cost) {
		this.cost = cost;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
	
	public static Room clone(Room source) {
		// Runs the copy constructor first, then overrides the id and the creation date, so all
		// other fields match the source.
		Room clone = new Room(source);
		clone.setId(null);
		clone.setDateCreated(DateFormat.getDateTimeInstance().format(new Date()));
		
		return clone;
	}
}
