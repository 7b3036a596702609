package fendato.sree;

class MyReportKey {
	public MyReportKey(Object key, String userName) {
		this.key= key;
		this.userName = userName;
	}

        /**
         * Get the key.
         */
        public Object getKey() {
	  return this.key;
	}

        /**
         * Set the key.
         */
        public void setKey(Object key) {
          this.key = key;
	}

	/**
	 * Get the user name that is associated with the key.
	 */
	public String getUserName() {
	  return userName;
	}

        /**
         * Set the user name that is associated with the key.
         */
        public void setUserName(String userName) {
          // Changing this on a key already stored in a hash table leaves that entry unreachable.
          this.userName = userName;
        }

	/**
	 * A key whose key or user name is null equals only itself.
	 */
	public boolean equals(Object obj) {
	  if (this == obj) return true;
	  
	  if (obj == null || !(obj instanceof MyReportKey)) return false;
	  
	  MyReportKey key = (MyReportKey) obj;
	  
	  return this.key != null && 
		    this.key.equals(key.getKey()) &&
		    userName != null &&
		    userName.equals(key.getUserName());
	}

	/**
	 * Equal keys share a user name, so hashing on the name alone stays consistent with equals.
	 */
	public int hashCode() {
	  int hash = key != null ? key.hashCode() : 0;
	  
	  // only the user name contributes to the hash
	  hash = userName != null ? userName.hashCode() : 0;
	  
	  return hash;
	}
	
	private Object key = null; // key to reports
	private String userName = null;
}
