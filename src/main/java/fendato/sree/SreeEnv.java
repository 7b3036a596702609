package fendato.sree;

import fendato.report.ReportEnv;
import fendato.report.internal.Util;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.KeyRing;
import fendato.util.LayerProperties;
import fendato.util.ReportKey;
import fendato.util.Tool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

/**
 * Sree environment.
 */
public class SreeEnv {
    /**
     * Get catalog getter of the current application environment.
     */
    public static Catalog.CatalogGetter getCatalogGetter() {
    	// The returned getter serves only the DEFAULT and REPORT catalog types, and throws for any
    	// other type.
    	return catalogGetter;
    }

    /**
     * Get the value of the specified key.
     * @param key the specified key.
     * @return the value of the specified key.
     */
    public static String getProperty(String key) {
		// Properties are kept per KeyRing key, so each application environment has its own set.
		// init() makes sure the entry exists before the lookup.
		init();

		Properties prop = (Properties) propmap.get(KeyRing.getKey());
		String val = prop.getProperty(key);

		// A found value is expanded against the same properties, so a reference such as
		// $(sree.home) resolves. A null value is returned unexpanded.
		return (val == null) ? val : ReportEnv.substitute(val, prop);
    }

    /**
     * Get the value of the specified key.
     * @param key the specified key.
     * @param def the default value.
     * @return the value of the specified key.
     */
    public static String getProperty(String key, String def) {
		init();

		Properties prop = (Properties) propmap.get(KeyRing.getKey());
		// The default is expanded too, so a default written as "$(sree.home)/x" resolves the same
		// way as a stored value.
		String val = prop.getProperty(key, def);

		return (val == null) ? val : ReportEnv.substitute(val, prop);
    }

    /**
     * Get a path given a specified key whose value is relative to sree.home.
     * @param key the specified key.
     * @param def the default value.
     * @return the path.
     */
    public static String getPath(String key, String def) {
		return getPath(getProperty(key, def));
    }

    /**
     * Get a path given a specified path whose value is relative to sree.home.
     * A relative path is resolved against sree.home.
     *
     * @param path the specified path.
     * @return the path.
     */
    public static String getPath(String path) {
    	// Null or empty input is returned unchanged. The charAt(0) checks below need at least one
    	// character.
    	if(path == null || path.length() == 0) {
    		return path;
    	}

		// A path that already exists is kept as given. Only paths that are not found get
		// re-rooted.
		if (!(new File(path)).exists()) {
			String sreeHome = getProperty("sree.home");
	
			// use $(sree.home) substitute for sree.home if there
			if(path.equals("$(sree.home)")) {
				// The bare "$(sree.home)" maps to the home itself, falling back to the key's home
				// when sree.home is unset.
				return sreeHome != null ? sreeHome : KeyRing.getKey().getHome();
			}
			else if(path.startsWith("$(sree.home)")) {
				// 12 is the length of "$(sree.home)", and the exact-match case above guarantees a
				// character at this index. One following slash is dropped too, so
				// "$(sree.home)/lib" becomes "lib".
				int idx = 12;
				if(path.charAt(idx) == '/' || path.charAt(idx) == '\\') {
					idx += 1;
				}
	
				path = path.substring(idx);
			}
	
			// A leading '/' or '\\' is treated as absolute even where File.isAbsolute() disagrees,
			// so such paths are not prefixed.
			if (sreeHome != null &&
				!(new File(path)).isAbsolute() &&
				path.charAt(0) != '/' && path.charAt(0) != '\\') {
				path = sreeHome + File.separator + path;
			}
		}

		ReportKey key = KeyRing.getKey();

		// If the first resolution still names nothing, the key's home is tried, unless the path is
		// already under it. The instanceof test is also false for a null key.
		if(!(new File(path)).exists() && key instanceof ReportKey) {
		    if(!(new File(path)).isAbsolute() &&
				path.charAt(0) != '/' && path.charAt(0) != '\\' &&
				!path.startsWith(key.getHome())) {
				path = key.getHome() + File.separator + path;
			}
		}

		return path;
    }

    /**
     * Get a relative path of a specified key.
     * @param key the specified key.
     * @param def the default value.
     * @return the path relative to sree.home.
     */
    public static String getRelativePath(String key, String def) {
		String path = getProperty(key, def);

		// This is the inverse of getPath. With sree.home=/opt/sree, the path /opt/sree/repo
		// becomes "$(sree.home)/repo".
		if(!path.startsWith("$(sree.home)")) {
			String sreeHome = getProperty("sree.home");

			if(sreeHome != null && ((new File(path)).isAbsolute() || path.charAt(0) == '/' || path.charAt(0) == '\\')) {
				try {
					// Both sides are canonicalized so that ".." segments and links compare equal.
					// On IOException the raw strings are compared.
					sreeHome = (new File(sreeHome)).getCanonicalPath();
					path = (new File(path)).getCanonicalPath();
				}
				catch(IOException ex) {
					// ignore
				}

				if(sreeHome.equals(path)) {
					path = "$(sree.home)";
				}
				else if(path.startsWith(sreeHome)) {
					path = "$(sree.home)" + path.substring(sreeHome.length(), path.length());
				}
			}
		}

		return path;
    }

    /**
     * Set the value to the specified key.
     * @param key the specified key.
     * @param val the value.
     */
    public static void setProperty(String key, String val) {
		init();

		Properties prop = (Properties) propmap.get(KeyRing.getKey());

		// A null value removes the key, since Properties, as a Hashtable, rejects null values.
		if(val == null) {
			prop.remove(key);
		}
		else {
			// sree.home itself is never rewritten, because storing it as "$(sree.home)" would make
			// it refer to itself.
			if(!val.startsWith("$(sree.home)") &&
			   !key.equals("sree.home")) {
				String sreeHome = getProperty("sree.home");

				// try to use $(sree.home) for save path if possible
				String pathUpper = val.toUpperCase();
				String homeUpper = sreeHome == null ? null : sreeHome.toUpperCase();

				// The containment test ignores case, but once it matches, the value is stored in
				// canonical form even if the case-sensitive prefix test below fails.
				if(homeUpper != null && pathUpper.indexOf(homeUpper) >= 0) {
					try {
						sreeHome = (new File(sreeHome)).getCanonicalPath();
						val = (new File(val)).getCanonicalPath();
					}
					catch(IOException ex) {
						// ignore
					}

					if(val.startsWith(sreeHome)) {
						val = "$(sree.home)" +
							val.substring(sreeHome.length(), val.length());
					}
				}
			}

			prop.put(key, val);
		}
    }

    /**
     * Set a hashed password for the specified key.
     * Same as <tt>setProperty(key, Tool.hashPassword(password))</tt>.
     */
    public static void setPassword(String key, String password) {
		setProperty(key, Tool.hashPassword(password));
    }

    /**
     * Get the password for the specified key.
     * Same as <tt>Tool.unhashPassword(getProperty(key))</tt>, the value
     * must be hashed with <tt>setPassword()</tt>.
     */
    public static String getPassword(String key) {
		return Tool.unhashPassword(getProperty(key));
    }

    /**
     * Remove the value from the specified key.
     * @param key the specified key.
     */
    public static void remove(String key) {
		init();

    	Properties prop = (Properties) propmap.get(KeyRing.getKey());
		prop.remove(key);
    }

    /**
     * Get the properties object of the current application environment.
     * @return the properties object of the current application environment.
     */
    public static Properties getProperties() {
		init();

		return (Properties) propmap.get(KeyRing.getKey());
    }

    /**
     * Get the listener manager.
     */
    private static DataChangeListenerManager getChangeListenerManager() {
	    return (DataChangeListenerManager) listenerMap.get(KeyRing.getKey());
    }

    /**
     * Get the style report repository.
     * @return the style report repository.
     */
    public static AnalyticRepository getRepletRepository() throws Exception {
		return SUtil.getRepletRepository();
    }

    /**
     * Initialize the Sree environment using the specified properties file.
     * @param main the specified properties file to be loaded.
     */
	public static void init(String main) throws IOException {
		init();

		// init() has normally stored an entry already. The fallbacks below only cover a missing
		// one.
		Properties prop = (Properties) propmap.get(KeyRing.getKey());

		if(prop == null) {
	    	prop = ReportEnv.getProperties();
		}

		if(prop == null) {
	    	prop = new LayerProperties();
		}

		// This goes through setProperty, so a path under the current home may be stored in
		// "$(sree.home)" form.
		setProperty("sree.properties", main);
		File file = new File(main);

		// save the sree.home if not yet
		if(prop.getProperty("sree.home") == null) {
	    	// A bare file name has no parent, so the home becomes the current directory ".".
	    	String home = file.getParent();
	    	setProperty("sree.home", home == null ? "." : home);
		}

		propmap.put(KeyRing.getKey(), prop);
		DataSpace space = DataSpace.getDataSpace();

		if(space.exists(main, null)) {
			DataChangeListenerManager manager = getChangeListenerManager();

			if(manager == null) {
		    	manager = new DataChangeListenerManager();
		    	listenerMap.put(KeyRing.getKey(), manager);
			}

			InputStream input = null;

			try {
	    		// The listener is registered before loading, so later edits to the file trigger a
	    		// full reload through changeListener.
	    		manager.addChangeListener(space, null, main, changeListener, 3);
	    		input = space.getInputStream(null, main);

	    		prop.load(input);
			}
			catch(Exception e) {
	    		// Failures surface as an IOException carrying only the message text.
	    		throw new IOException(e.getMessage());
			}
			finally {
	    		if(input != null) {
					space.releaseInputStream(input);
				}
			}
		}
		else {
			// A missing file only warns. The properties built by init() stay in effect.
			System.err.println("Warning: file does not exist: " + main);
		}
    }

    /**
     * Clear the environment.
     */
    public static void clear() {
		clear(true);
    }

    /**
     * Clear the environment.
     * @param resend refresh all the underlying properties in ReportEnv?
     */
    public static void clear(boolean resend) {
		ReportKey key = KeyRing.getKey();
		// Only the current key's properties are dropped. The listener manager stays in listenerMap
		// but stops watching files.
		propmap.remove(key);

		DataChangeListenerManager manager = getChangeListenerManager();

		if(manager != null) {
	    	manager.clear();
		}

		if(resend) {
			ReportEnv.clear();
		}
    }

    /**
     * Initialize the Sree environment.
     */
    public static void init() {
		ReportKey key = KeyRing.getKey();

		// Fast path without locking. Hashtable.get is itself synchronized.
		if(propmap.get(key) != null) {
	    	return;
	    }

		synchronized(propmap) {
			if(propmap.get(key) != null) {
				return;
			}

			DataChangeListenerManager manager = getChangeListenerManager();

			if(manager == null) {
				manager = new DataChangeListenerManager();
				listenerMap.put(KeyRing.getKey(), manager);
			}

			Properties prop = null;

			try {
	    		// If ReportEnv fails, the environment still initializes with empty properties.
	    		prop = ReportEnv.getProperties();
			}
			catch(Throwable t) {
	    		prop = new LayerProperties();
			}

			String home = null;

			if(key instanceof ReportKey) {
	    		home = key.getHome();
			}
			else if((Object) key instanceof String) {
	    		home = (String) (Object) key;
			}
			else {
	    		home = key.toString();
			}

			String sfile = home + "/sree.properties";
			DataSpace space = DataSpace.getDataSpace();

			// If no sree.properties exists under the key's home, the directory of a previously
			// recorded sree.properties path is used instead. For example, /opt/app/sree.properties
			// gives the home /opt/app.
			if(!space.exists(null, sfile)) {
		    	String fpath = prop.getProperty("sree.properties");

		    	if(fpath != null) {
		    		fpath = (new File(fpath)).getAbsolutePath();
		    		home = fpath.substring(0, fpath.lastIndexOf(File.separator));
		    	}
			}

			sfile = home + "/sree.properties";

			if(space.exists(null, sfile)) {
		    	InputStream input = null;

		    	try {
					space = DataSpace.getDataSpace();
					manager.addChangeListener(space, null, sfile, changeListener, 3);
					input = space.getInputStream(null, sfile);

					prop.load(input);

					// A sree.home set inside the file overrides the home derived above.
					if(prop.getProperty("sree.home") != null) {
						home = prop.getProperty("sree.home");
					}

					System.out.println("The sree properties is: " + sfile);
		    	}
		    	catch(Exception e) {
					// A load failure is printed, not thrown, and the environment is registered
					// with whatever was read.
					e.printStackTrace();
		    	}
				finally {
					if(input != null) {
							space.releaseInputStream(input);
					}
				}
			}
			else {
				System.out.println("Can not find sree properties in " + sfile);
			}

			boolean server = Tool.isServer();
			if(server) {
				new File(home + "/ReportFiles").mkdirs();
			}

			// These two entries always end up holding the resolved home and file, whatever the
			// file contained.
			prop.setProperty("sree.home", home);
			prop.setProperty("sree.properties", sfile);

			// The entry is stored last, so the unsynchronized check in other threads only sees a
			// fully built set.
			propmap.put(key, prop);
       }

		// SreeLog reads its settings through getProperty, so this runs after the entry exists.
		// Otherwise getProperty would re-enter init.
		SreeLog.init();
    }

	/**
	 * Load properties from a directory into report environment.
	 * @param file the directory containing sree.properties.
	 */
    public static void load(String file) {
		try {
	    	init(file + "/sree.properties");

	    	// The given directory wins over any sree.home found in the loaded file.
	    	setProperty("sree.home", file);
		}
		catch(Exception e) {
	    	SreeLog.print(e, SreeLog.ERROR);
		}
    }

    /**
     * Save the environment properties to disk.
     */
    public static void save() throws IOException {
		String sreeHome = getProperty("sree.home");

		if(sreeHome != null) {
			save(sreeHome + "/sree.properties");
			return;
		}

		String sreeProps = getProperty("sree.properties", "sree.properties");

		if(sreeProps != null) {
			save(sreeProps);
			return;
		}
    }

    /**
     * Save the environment properties to disk.
     * @param file the properties file.
     */
    public static void save(String file) throws IOException {
		// There is no init() call here, so the environment must already be initialized for the
		// current key.
		Properties prop = (Properties) propmap.get(KeyRing.getKey());
		String sreeHome = prop.getProperty("sree.home", ".");
		String sreeProps = prop.getProperty("sree.properties",
					    sreeHome + "/sree.properties");
		// avoid to save internal used properties
		prop.remove("sree.home");
		// sree.home and sree.properties are internal and are kept out of the stored file. adm.home
		// is written in their place and removed again below.
		prop.remove("sree.properties");
		prop.put("adm.home", sreeHome);

		sreeHome = Util.verifyDirectory(sreeHome, ".");

		OutputStream output = null;
		DataSpace space = DataSpace.getDataSpace();
		DataChangeListenerManager manager = getChangeListenerManager();

		try {
	    	// The listener is detached while writing, so this save does not trigger a reload. It
	    	// is re-attached with the file's new modification time, so this write is not taken as
	    	// a change.
	    	manager.removeChangeListener(space, null, file, changeListener);
	    	output = space.getOutputStream(null, file);

	    	prop.store(output, null);
		}
		catch(Exception e) {
	    	throw new IOException(e.getMessage());
		}
		finally {
	    	if(space != null && output != null) {
				space.releaseOutputStream(output);
	    	}

			long modifiedTime = space.getLastModified(null, file);
			manager.addChangeListener(space, null, file, changeListener,
						  3,
						  modifiedTime);

			prop.remove("adm.home");
			// The restored sree.home is the verified directory, which may differ from the value
			// read above.
			prop.put("sree.home", sreeHome);
			prop.put("sree.properties", sreeProps);
		}
    }

    /**
     * Get the catalog of resources.
     */
    public static Catalog getEMCatalog() {
    	Locale locale = Catalog.parseLocale(getProperty("em.locale", ""));

    	if(locale == null) {
			locale = Locale.getDefault();
		}

    	return Catalog.getResCatalog(
			getProperty("StyleReport.locale.resource", "fendato/util/srinter"),
			"fendato/util/srinter", locale);
    }

    /**
     * Get the catalog of resources.
     */
    public static Catalog getReportCatalog() {
    	Locale locale = Catalog.parseLocale(getProperty("em.locale", ""));

    	if(locale == null) {
			locale = Locale.getDefault();
		}

    	return Catalog.getResCatalog(
			getProperty("sree.bundle", "SreeBundle"), locale);
    }

	private static DataChangeListener changeListener = new DataChangeListener() {
		public void dataChanged(DataChangeEvent e) {
			SreeLog.print(e.toString(), SreeLog.TRACE);
			// These values are read before clear() wipes them. sree.home is handed to ReportEnv so
			// the re-init finds the same home.
			String sreeHome = SreeEnv.getProperty("sree.home");
			String secProvider = SreeEnv.getProperty("security.provider", "");

			SreeEnv.clear();
			ReportEnv.setProperty("sree.home", sreeHome);
			SreeEnv.init();

			// The security engine is reset only when the security provider setting actually
			// changed.
			if(!secProvider.equals(SreeEnv.getProperty("security.provider", ""))) {
				try {
					if(SecurityEngine.getSecurity() != null) {
						SecurityEngine.clear();
					}
				}
				catch(Exception ex) {
					SreeLog.print(ex, SreeLog.ERROR);
				}
			}
		}
	};

	private static Catalog.CatalogGetter catalogGetter = new Catalog.CatalogGetter() {
		public Catalog getCatalog(Principal user, String type) {
			if(type.equals(Catalog.DEFAULT)) {
				return SreeEnv.getEMCatalog();
			}
			else if(type.equals(Catalog.REPORT)) {
				return SreeEnv.getReportCatalog();
			}
			else {
				throw new RuntimeException("Unsupported type found: " + type);
			}
		}
	};

    /**
     * Both maps are keyed by KeyRing.getKey(): one Properties and one listener manager per
     * environment.
     */
    static Hashtable propmap = new Hashtable();
    static Hashtable listenerMap = new Hashtable();
}
