/*
 * Maps a small set of product group ids (1 to 4) to Group records that hold a display name and an
 * asset folder name, and builds asset paths from them. The GROUPS registry is filled once in a
 * static block, and lookups return the shared instances. getGroupNames returns a separate fixed
 * label array instead of reading names from GROUPS.
 */
package pl.com.ralnonix.android.configapp.productconfig.model;

import android.util.SparseArray;

public class ProductGroups {
	
	public static final int DEFAULT_GROUP_ID = 1;
	
	public static final int SIMON_54PREMIUM = 1;
	public static final int SIMON_54NATURE = 2;
	public static final int SIMON_BASIC_STANDARD = 3;
	public static final int SIMON_BASIC_NEOS = 4;
	
	/**
	 * Index i holds the label for group id i+1; some labels differ from the names stored in
	 * GROUPS, for example "Simon 54 Premium" against "Simon 54".
	 */
	private final static String[] GROUP_NAMES = new String[] {
			"Simon 54 Premium",
			"Simon 54 Nature",
			"Simon Basic Standard",
			"Simon Basic Neos"
		};
	
	public static class Group {

		protected int id;
		protected String name;
		protected String assetsSubPath;
		
		public Group(int id, String name, String assetsSubPath) {
			this.id = id;
			this.name = name;
			this.assetsSubPath = assetsSubPath;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAssetsSubPath() {
			return assetsSubPath;
		}

		public void setAssetsSubPath(String assetsSubPath) {
			this.assetsSubPath = assetsSubPath;
		}
	}
	
	public static final SparseArray<Group> GROUPS = new SparseArray<ProductGroups.Group>();
	
	static {
		GROUPS.append(SIMON_54PREMIUM, new Group(SIMON_54PREMIUM, "Simon 54", "54premium"));
		GROUPS.append(SIMON_54NATURE, new Group(SIMON_54NATURE, "Simon 54 Nature", "54nature"));
		GROUPS.append(SIMON_BASIC_STANDARD, new Group(SIMON_BASIC_STANDARD, "Simon Basic", "basic_standard"));
		GROUPS.append(SIMON_BASIC_NEOS, new Group(SIMON_BASIC_NEOS, "Simon Basic Neos", "basic_neos"));
	}
	
	public static Group getGroup(Integer groupId) {
		// Returns the shared registered instance, not a copy, and null for an unknown id; the
		// argument is unboxed, so it must be non-null.
		return GROUPS.get(groupId);
	}
	
	public static String[] getGroupNames() {
		return GROUP_NAMES;
	}
	
	public static String getAssetPathForGroup(Integer productGroupId) {
		Group group = GROUPS.get(productGroupId);
		// For example, id 2 gives "products/54nature/", with a trailing slash so that file names
		// can be appended directly.
		return group!=null?"products/" + group.assetsSubPath + "/":null;
	}
	
	public static String getGroupName(Integer groupId) {
		return getGroup(groupId)!=null?getGroup(groupId).getName():null;
	}
}
