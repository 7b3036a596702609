package fendato.util.db;

import fendato.report.ReportLog;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.Tool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DBConfig, contains the properties for the target database.
 *
 **/
public class DBConfig {
   /**
    * The order matters: DBConnectionPool maps indexes 0, 2 and 3 to JDBC constants, and anything
    * else, including index 1, means READ COMMITTED.
    */
   public static final String[] LEVELS = {"READ UNCOMMITTED", "READ COMMITTED", "REPEATABLE READ", "SERIALIZABLE"};

	/**
	 * Loads the driver lists and isolation levels from DBConfig.xml next to this class, then this
	 * key's properties file. Failures are logged and leave the instance usable: prop is always
	 * set, but databaseTypes stays null if the XML can't be read. Instances come only from
	 * getDBConfig().
	 */
	private DBConfig() {
	  // Retrieving database driver names and isolation levels
	  synchronized(configMap){
	 	   try {
	  		 InputStream in = getClass().getResourceAsStream("DBConfig.xml");
	  		 Element root = Tool.parseXML(in).getDocumentElement();
	  		 getConfigFromNode( root );
	  		 in.close();
	 	  }catch(Exception exc) {
	   	  ReportLog.print(exc, ReportLog.ERROR);
	 	  }
	  }
	  // Created before any file access, so get() and set() work even when the file can't be
	  // loaded.
	  prop = new Properties();

	  try {
		 // the properties file lives in a directory named after the current key
		 File file = new File(new File(KeyRing.getKey().toString()), dbPropFile);

		 // An empty file is created on first use so the load below and later save() find it. An
		 // empty file loads as no properties.
		 if(!file.exists()) {
            File parent = file.getParentFile();

            if(!parent.exists()) {
               parent.mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.close();
		 }

		 FileInputStream fis = new FileInputStream(file);

		 try {
			prop.load(fis);
		 }
		 finally {
			fis.close();
		 }
	  }
	  catch(Exception exc){
		 ReportLog.print(exc, ReportLog.ERROR);
	  }
	}

	/**
	 * Overwrites this key's properties file with every current property. assetChanged is static
	 * and starts true, so the first successful save in the process fires "Asset" even with no
	 * change. If writing throws, the flag stays set and no event is sent.
	 */
	public void save() {
		try{
		  File file = new File(new File(KeyRing.getKey().toString()), dbPropFile);
		  FileOutputStream fos = new FileOutputStream(file);

		  prop.store(fos, dbPropFile);
		  fos.close();

		  // notify listeners when the storage settings have changed
		  if(assetChanged) {
			  // The source is the class, not this instance, and the old and new values are null.
			  // Listeners learn only that something changed.
			  firePropertyChange(new PropertyChangeEvent(DBConfig.class,
														 "Asset",
														 null,
														 null));

			  assetChanged = false;
		  }
		}
		catch(Exception exc){
			ReportLog.print(exc, ReportLog.ERROR);
		}
	}

	public String getDatabase(){
	  	return get("report.dataspace.database", "");
  	}

	public void setDatabase(String database) {
		set("report.dataspace.database", database);
	}

	public String getURL(){
	  	return get("report.dataspace.url", "");
  	}

  	public void setURL(String database_url) {
		set("report.dataspace.url", database_url);
	}

	public String getDriver(){
	  	return get("report.dataspace.driver", "");
  	}

    public void setDriver(String database_driver) {
		set("report.dataspace.driver", database_driver);
	}

    public String getUser(){
	  	return get("report.dataspace.user", "");
  	}

	public void setUser(String database_user) {
		set("report.dataspace.user", database_user);
	}

	public String getPassword(){
	  	return get("report.dataspace.password", "");
  	}

	public void setPassword(String database_password) {
		set("report.dataspace.password", database_password);
	}

  	public String getDefaultDB(){
	  	return get("report.dataspace.defaultDB", "");
  	}

	public void setDefaultDB(String database_databaseName) {
		set("report.dataspace.defaultDB", database_databaseName);
	}

	public String getIsolationLevel(){
	  	return get("report.dataspace.isolationLevel", "");
  	}

	public void setIsolationLevel(String isolationLevel) {
		set("report.dataspace.isolationLevel", isolationLevel);
  	}

	/**
	 * Unlike the other getters, this one defaults to "true" rather than "".
	 */
	public String getRequiresLogin(){
	  	return get("report.dataspace.requiresLogin", "true");
  	}

	public void setRequiresLogin(String requiresLogin) {
		set("report.dataspace.requiresLogin", requiresLogin);
	}

	public String get(String key, String def){
		String str = prop.getProperty(key);

		return str != null ? str : def;
	}

	/**
	 * A null value removes the key. The old value is read first so that setting the same value
	 * again does not mark a change. Removing an existing key does count as one.
	 */
	public void set(String key, String value) {
		String obj = prop.getProperty(key);

    	if(value==null){
			prop.remove(key);
		}
		else{
			prop.setProperty(key, value);
		}

		String value2 = (String) prop.get(key);

		// remember a change of the storage settings so save() can notify listeners
		if(key.equals("storage.class") ||
		   key.equals("asset.path")) {
			if (!Tool.equals(obj, value2))
			   assetChanged = true;
		}
  	}

  	// getDatabaseTypes() - returns unique xml node id's
	public String[] getDatabaseTypes(){
		// This is null when the XML failed to load.
		return databaseTypes;
	}

	// getIsolationLevels() - returns isolation levels for each DBE
  	// id: is the id of the section, i.e.: DB2
  	// returns the default LEVELS if it fails to find <id> in the xml
	public String[] getIsolationLevels(String id) {
		// The XML list is split on commas without trimming, so "A, B" gives " B". On a miss this
		// returns the shared LEVELS array itself.
		String[] levels = (String[])isolationLevelMap.get(id);
        	
        	return levels == null ? LEVELS : levels;
	}

	// getDriverNames() - returns the driver names of a section
	// id: is the id of the section, i.e.: DB2
	// returns an empty array of strings if it fails to find section <id>
	public String[] getDriverNames(String id){
		// A new array is built on each call.
		ArrayList vec = (ArrayList)configMap.get(id);
		// Make sure we always return something we can handle
		if(vec == null)
			return new String [] {};
		String [] driverNames = new String [vec.size()];
		vec.toArray(driverNames);

             	return driverNames;
	}

	// parse entire database config file
	// @param node is the root node of the file
	private void getConfigFromNode(Element node) {
		// first get all DBMS types
		Element dbTypesNode = Tool.getChildNodeByTagName(node, NODE_DB_TYPES);
		Element dbNode = null;

		NodeList dbTypeNodes = Tool.getChildNodesByTagName(dbTypesNode,
														   NODE_DB_TYPE);
		databaseTypes = new String[dbTypeNodes.getLength()];

		for(int i=0; i<dbTypeNodes.getLength(); i++) {
			dbNode = (Element)dbTypeNodes.item(i);
			String id = dbNode.getAttribute("id");
			NodeList drivers = Tool.getChildNodesByTagName(dbNode,
														   NODE_DRIVER);
			ArrayList vec = new ArrayList();

			for(int k=0; k<drivers.getLength(); k++) {
				if(drivers.item(k) instanceof Element) {
					vec.add(k,
							Tool.getValue((Element)drivers.item(k),
										  true, true).trim());
				}
			}

			// The isolation-level node is optional; without it, getIsolationLevels() falls back to
			// LEVELS. If an id appears twice, the later entry replaces the earlier one in both
			// maps, but both stay in databaseTypes.
			dbNode = Tool.getChildNodeByTagName(dbNode, NODE_ISOLATIONLEVEL);

			if(dbNode != null) {
				String curr = Tool.getValue(dbNode);
				isolationLevelMap.put(id, curr.split(","));
			}

			configMap.put(id, vec);
			databaseTypes[i] = id;
		}
	}

   /**
    * Listeners are held only weakly, so a listener not referenced elsewhere can be collected and
    * then stops receiving events. Adding a listener equal to one already present does nothing.
    */
   public static void addPropertyChangeListener(PropertyChangeListener l) {
      for(int i = 0; i < listeners.size(); i++) {
         if(l.equals(((WeakReference) listeners.get(i)).get())) {
            return;
         }
      }

      WeakReference globalRef = new WeakReference(l);
      listeners.add(globalRef);
   }

   /**
    * Remove the listener.
    */
   public void removePropertyChangeListener(PropertyChangeListener l) {
      for(int i = listeners.size() - 1; i >= 0; i--) {
         if(l.equals(((WeakReference) listeners.get(i)).get())) {
            listeners.remove(i);
            break;
         }
      }
   }

   /**
    * The loop walks backwards so that removing cleared references doesn't skip entries. Each
    * listener's exception is logged so the rest are still notified.
    */
   private static void firePropertyChange(PropertyChangeEvent evt) {
      for(int i = listeners.size() - 1; i >= 0; i--) {
         PropertyChangeListener l =
            (PropertyChangeListener) ((WeakReference)listeners.get(i)).get();

         if(l == null) {
            listeners.remove(i);
         } else {
					 try {
					l.propertyChange(evt);
					 } catch(Exception ex) {
						 ReportLog.print(ex, ReportLog.ERROR);
					 }
				 }
      }
   }

	// XML node identifier for <dbTypes> node
  	private static final String NODE_DB_TYPES = "dbTypes";
  	// XML node identifier for <dbType> node
  	private static final String NODE_DB_TYPE = "dbType";
  	// XML node identifier for <DBConfig> node
  	private static final String NODE_DBCONFIG = "dbConfig";
  	// XML node identifier for <transIsolationLevel> node
  	private static final String NODE_ISOLATIONLEVEL =
											 "transIsolationLevel";
	private static final String dbPropFile = "dbProp.properties";
	private static final String DB_CONFIG_XML = "DBConfig.xml";
	// XML node identifier for <driver> node
	private static final String NODE_DRIVER = "driver";
	// XML node identifier for <level> node
	private static final String NODE_LEVEL = "level";
   static Vector listeners = new Vector();

   // unique dbType identifiers
	private String [] databaseTypes = null;

	// section name from xml file is the key to configMap which is a <ArrayList> of
  	// alternate driver names
	private HashMap configMap = new HashMap();

	// section name from xml file is the key to isolationLevelMap for isolation levels for each section
	private HashMap isolationLevelMap = new HashMap();
	private Properties prop = null;

	// cache of DBConfig objects for every key on the KeyRing
	private static Map configs = new HashMap();
   private static boolean assetChanged = true;

	/**
	 * Returns an instance of the DBConfig class using the current user
	 * specified in the KeyRing.
	 */ 
	public synchronized static DBConfig getDBConfig() {
		ReportKey key = KeyRing.getKey();
		DBConfig config = (DBConfig) configs.get(key);
	
		if (config == null) {
			config = new DBConfig();
			configs.put(key, config);
		}

		return config;
	}
}
