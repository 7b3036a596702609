package fendato.sree.internal;

import fendato.util.KeyRing;
import fendato.util.ReportKey;

/**
 * This class provides a key with a home place. The home place is
 * used for storing and retriving properties specific to one user.
 *
 *
 */

public class UserKey extends ReportKey {
    /**
     * Create a key with a home place.
     * @param user user name.
     */
    public UserKey(String user) {
	// Every UserKey shares the home from KeyRing.getKey(). Only the user name tells two keys
	// apart.
	super(KeyRing.getKey().getHome());
	this.user = user;
    }

    public String getUser() {
	return user;
    }

    public boolean equals(Object obj) {
	if(!super.equals(obj)) {
	    return false;
	}

	if(!(obj instanceof UserKey)) {
	    return false;
	}

	UserKey key = (UserKey) obj;
	// The user must be non-null, or equals and hashCode throw NullPointerException.
	return user.equals(key.user);
    }

    public int hashCode() {
	return super.hashCode() ^ user.hashCode();
    }

    public String toString() {
	return super.toString() + "." + user;
    }

    private String user;
}
