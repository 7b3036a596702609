package fendato.sree.internal.loader;

import fendato.sree.Replet;
import fendato.sree.RepletException;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class RepletLoader implements FileChangedListener {
    public RepletLoader () {
	parentLoader = this.getClass().getClassLoader();
	
	// start the file change monitor
	fileMonitor = new FileMonitor();
	fileMonitor.start();  
    }

    /**
     * The replet loader class loader is a proxy of the parent class loader
     * plus custom loading for replets.
     */
    private class CustomClassLoader extends ClassLoader { 
	/**
	 * Classes found as loose class files are defined here once per loader and cached. Anything
	 * else goes to the parent.
	 */
	public Class loadClass(String cname, boolean resolve) 
	    throws ClassNotFoundException { 
	    try {
	        Class cls = (Class)classMap.get(cname);

	        if(cls != null) return cls;

		// the class cannot be reloaded if it's an inner class
		Enumeration enu = classMap.keys();

		while(enu.hasMoreElements()) {
		    String oname = (String) enu.nextElement();

		    if(cname.startsWith(oname + "$")) {
		        replet = true;
		        break;
		    }
		}

		// Defining TemplateReplet here would create a class distinct from the parent's copy.
		if(cname.equals("fendato.sree.TemplateReplet") ||
		   cname.equals("fendato.sree.Replet")) {
		    // TemplateReplet and Replet must be loaded by the parent loader
		    return parentLoader.loadClass(cname);
		}
		else {
		    replet = false;
		    // A null name, for a class only in a jar or absent, makes the stream open fail and
		    // lands in the parent fallback.
		    String name = getClassFileName("/" +
					    cname.replace('.','/') + ".class");
	      
		    // Load the class data from the file.
		    FileInputStream stream = new FileInputStream(name);
		    byte buffer[] = new byte[stream.available()];
	      
		    stream.read(buffer);
		    stream.close();

		    cls = defineClass(cname, buffer, 0, buffer.length);
		  
		    // Cache the class and watch its file for changes.
		    if(cls != null) {
		        classMap.put(cname, cls);        
			// Each defined class file is watched, and any change to one replaces this whole
			// loader.
			fileMonitor.register(name, RepletLoader.this);
		    }

		    return cls;
		}
	    }
	    catch(Exception exception) {
		// fall back to the parent loader
		replet = false;
		return parentLoader.loadClass(cname);
	    } 
	}
	
	/**
	 * cname must start with "/". The first non-jar class path entry holding the file wins, and the
	 * result is null if none does.
	 */
	protected String getClassFileName(String cname) {
	    String classPath = System.getProperty("java.class.path");
	    String paths[] = Tool.split(classPath, File.pathSeparatorChar);

	    // return the first non-jar class path entry containing the file
	    String path = null;

	    for(int i = 0; i < paths.length; i++) {
		path = paths[i].replace('\\', '/');

		if(path.endsWith(".jar")) {
		    continue;
		}

		String name = path + cname;

		if(new File(name).exists()) {
		    return name;
		}
	    }

	    return null;
	}

	// loaded classes by class name.
	Hashtable classMap = new Hashtable();
	boolean replet = false;
    }

    /**
     * Returns null on any failure, including a class that is not a Replet.
     */
    public Replet createReplet(String classname) throws RepletException {
	Replet replet;

	try {
	    currentLoader.replet = true;

	    // load and instantiate class
	    replet = (Replet) currentLoader.
		loadClass(classname, true).newInstance();
	}
	catch(Exception exc) {
	    replet = null;
	}

	return replet;
    }

    public void restart() {
	currentLoader = new CustomClassLoader();
    }

    // from the FileChangedListener interface
    public void fileChanged(String classname) {
	// Dropping all watches and the loader makes the next createReplet redefine classes from disk.
	// Replets already created keep their old classes.
	fileMonitor.clear();
	restart();
    }  
 
    // members.
    private FileMonitor fileMonitor;
    private CustomClassLoader currentLoader = new CustomClassLoader();
    private ClassLoader parentLoader;
}
