package fendato.analytic.olap.oracle;

/**
 * Class <tt>OracleMdmMetaObj</tt> is the abstract base class of all mdm
 * metadata object types.
 */
public abstract class OracleMdmMetaObj implements Cloneable {
	/**
	 * No-arg constructor.
	 */
	public OracleMdmMetaObj() {
		// Names start null and are set only through the package-private setters, normally by
		// parseXML in subclasses.
		super();
	}

	/**
	 * Get the object's name.
	 */
	public String getName() {
		// A display name, when set, takes precedence over the real name; the result is null only
		// when both are unset.
		if(displayName != null) {
			return displayName;
		}
		else {
			return realName;
		}
	}

	/**
	 * Get the object's real name.
	 */
	String getRealName() {
		return realName;
	}

	/**
	 * Get the object's display name.
	 */
	String getDisplayName() {
		return displayName;
	}

	/**
	 * Set the object's real name.
	 * @param realName  the object's real name.
	 */
	void setRealName(String realName) {
		this.realName = realName;
	}

	/**
	 * Set the object's display name.
	 * @param displayName  the object's display name.
	 */
	void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Get the unique id of the MdmMetaObj
	 * @return uniqueID of the MdmMetaObj.
	 */
	String getUniqueID() {
		return uniqueID;
	}

	/**
	 * Set the uniqueID of the MdmMetaObj
	 * @param uniqueID uniqueID of the MdmMetaObj.
	 */
	void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}	

	/**
	 * Clone the object.
	 * @return a clone of this object.
	 */
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone() already copies the three name references; the strings are immutable, so
		// the copy shares them with the original.
		OracleMdmMetaObj obj = (OracleMdmMetaObj) super.clone();
		obj.setRealName(getRealName());
		obj.setDisplayName(getDisplayName());
		obj.setUniqueID(getUniqueID());
		return obj;
	}

	////////////////////////////////////////////////////////////////////////////

	private String displayName = null;
	private String realName = null;
	private String uniqueID = null;
}
