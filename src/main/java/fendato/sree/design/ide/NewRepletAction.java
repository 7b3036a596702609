/*
 * Generates Java source text for a new replet by reading one of two template resources stored
 * beside this class and replacing its placeholder lines. Callers set the type, package and file
 * name, then call createReplet, which returns the text and also keeps it for getContent. The type
 * string picks the template. getFileName normalizes the name before it is used in the class
 * declaration.
 */
package fendato.sree.design.ide;

import fendato.sree.SreeLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class creates a customized replet source file based on user inputs.
 */

public class NewRepletAction {
    
    public NewRepletAction(String type, String packagename, String filename) {
	this.type = type;
	this.packagename = packagename;
	this.filename = filename;
    }
    
    public String getContent() {
	return content;
    }

    public void setPackageName(String packagename) {
	this.packagename = packagename;
    }

    public String getPackageName() {
	return packagename;
    }

    public void setType(String type) {
	this.type = type;
    }

    public String getType() {
	return type;
    }

    public void setFileName(String filename) {
	this.filename = filename;
    }

    /**
     * Normalizes the name and stores it back: null or empty becomes UNTITLED_FILE, and a missing
     * extension is added. So "Sales" becomes "Sales.java", and later calls return that same stored
     * value.
     */
    public String getFileName() {
	filename = (filename == null || filename.equals("")) ?
            UNTITLED_FILE : filename;

	if(!filename.endsWith(".java")) {
	    filename = filename + ".java";
	}

	return filename;
    }

    private String copyTemplate(String packageName, String fileName, 
        boolean isBasic) throws IOException {

	InputStream in = null;
	String resource = null;

	// The resource names are relative, so Class.getResourceAsStream resolves them in this class's
	// package; the Class object is loaded once and cached in repletActionClass.
	if(isBasic) {
	    resource = "basic.tmp";

	    in =  (repletActionClass == null ? (repletActionClass = 
                    loadClass("fendato.sree.design.ide.NewRepletAction")): 
                    repletActionClass).getResourceAsStream(resource);
	}
	else {
	    resource = "template.tmp";
            in =  (repletActionClass == null ? (repletActionClass = loadClass(
                    "fendato.sree.design.ide.NewRepletAction")) : 
                    repletActionClass).getResourceAsStream(resource);
	}

	if(in == null) {
	       SreeLog.print("Resource missing: basic.tmp|template.tmp");
	       throw new IOException("Resource not found: basic.tmp|template.tmp");
	}

        BufferedReader in2 = new BufferedReader(new InputStreamReader(in));
        StringBuffer sb = new StringBuffer(); 
	String line;
	try {
	while((line = in2.readLine()) != null) {
	    // A placeholder must fill the whole line to be replaced; an empty package name drops the
	    // package statement entirely.
	    if(line.equals("$(PackageName)")) {
		if(!packageName.equals("")) {
		    sb.append("package " + packageName + ";\n\n");
		}
	    } 
	    else if(line.equals("$(FileName)")) {
		// strip the ".java" extension to get the class name
		String newString = "public class " + 
                    fileName.substring(0, fileName.length() - 5);
		// No newline is added here, so the next template line continues the class header;
		// "Sales.java" yields "public class Sales" joined with that line.
		sb.append(newString);
	    } else {
	        sb.append(line + "\n");
            }
        }
	}
	finally {
	    in2.close();
	}

	return sb.toString();
    }

    public String createReplet() throws IOException {
	String fileName = getFileName();
	String packageName = getPackageName();
        
        if(fileName == null || fileName.length() == 0) {
            fileName = UNTITLED_FILE;
        }

	// Only the exact type "TemplateReplet" selects template.tmp; any other value uses basic.tmp.
	if(getType().equals("TemplateReplet")) {
	    content = copyTemplate(packageName, fileName, false);
	}
	else {
	    content = copyTemplate(packageName, fileName, true);
	}

	return content;
    }

    /**
     * Holds the last generated source; stays empty until createReplet succeeds.
     */
    private String content = "";
    private String type;
    private String packagename;
    private String filename;

    public static String UNTITLED_FILE = "Untitled.java";

    static Class repletActionClass;

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, so the cached lookup
     * above can run inside an expression.
     */
    static Class loadClass(String clsname) {
        try {
            return Class.forName(clsname);
        }
        catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
