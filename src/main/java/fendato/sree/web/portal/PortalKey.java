package fendato.sree.web.portal;

import java.io.Serializable;

/**
 * This class is only used as a hashtable key that combines a key object
 * with a user name.
 */
public class PortalKey implements Serializable
{
	public PortalKey(Object key, String user)
	{
		this.key = key;
		this.user = user;
	}
	public Object getKey()
	{
		return key;
	}
	public void setKey(Object key)
	{
		this.key = key;
	}
	public String getUser()
	{
		return user;
	}
	public void setUser(String user)
	{
		this.user = user;
	}
	/**
	 * Both parts must be non-null and equal, so a key with a null part matches no other key.
	 */
	public boolean equals(Object other)
	{
		if ((other != null) && (other instanceof PortalKey)) {
			PortalKey otherKey = (PortalKey) other;

			if (key != null && key.equals(otherKey.getKey())) {
				if (user != null && user.equals(otherKey.getUser())) {
					return true;
				}
			}
		}
			
		return false;
	}

	/**
	 * Built from mutable fields, so don't change them while the key is held in a table.
	 */
	public int hashCode()
	{
		return (key == null ? 0 : key.hashCode()) +
			(user == null ? 0 : user.hashCode());
	}

	Object key;
	String user;
}
