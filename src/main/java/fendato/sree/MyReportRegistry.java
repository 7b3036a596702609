package fendato.sree;

import fendato.util.KeyRing;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.TaskUtil;
import fendato.util.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyReportRegistry extends RepletRegistry {
  /**
   * One registry is cached for each pair of current KeyRing key and user name, so a user gets a
   * separate registry under each key.
   */
  public static MyReportRegistry getRegistry(String userName) {
    Object currentKey = KeyRing.getKey();
    MyReportKey key = new MyReportKey(currentKey, userName);
    
    return getRegistry(key);
  }
  
  /**
   * This returns null if construction fails. Nothing is cached in that case, so the next call
   * tries again.
   */
  private static synchronized MyReportRegistry getRegistry(MyReportKey key) {
    MyReportRegistry registry = (MyReportRegistry) registryMap.get(key);
    
    if(registry == null) {
      try {
        registry = new MyReportRegistry(key);
        registryMap.put(key, registry);
      }
      catch(Exception ignore) {
      }
    }
    
    return registry;
  }
  
  private MyReportRegistry(MyReportKey key) throws Exception {
    super();
    
    this.key = key;
    // save() rebuilds the same path, so keep the two in step.
    String filename = SreeEnv.getProperty("sree.home", ".") + File.separator +
                            "portal" + File.separator + key.getUserName() +
                            File.separator + "myreport" + File.separator +
                            "repository.xml";
    
    // This is checked before loading, so a user name such as ../other that resolves outside the
    // portal directory throws before any file is read or created.
    checkDirectory(new File(filename).getParent());
    load(filename);

    if(loadFailed) {
      throw new IOException("Failed to load " + filename);
    }
  }

  /**
   * Make sure that the given directory is located below the portal directory.
   */
  private static void checkDirectory(String directoryPath) throws IOException {
    // Canonical paths resolve .. and links before the comparison. The trailing separator makes a
    // sibling such as portal2 fail the test, and it also rejects the portal directory itself.
    String portal = new File(SreeEnv.getProperty("sree.home", ".") +
                             File.separator + "portal").getCanonicalPath();
    String dir = new File(directoryPath).getCanonicalPath();

    if(!dir.startsWith(portal + File.separator)) {
      throw new IOException("Directory is outside of the portal directory: " +
                            directoryPath);
    }
  }
  
  /**
   * Load the repository file. A missing file is created empty.
   */
  public void load(String filePath) {
    try {
      File file = new File(filePath);
      InputStream fis = null;
      
      // A missing file is written out empty at once, so the registry starts with no reports.
      if(file.exists()) {
	fis = SUtil.getInputStream(filePath);
      }
      else {
	save();
	return;
      }

      Document doc = Tool.parseXML(fis);
      NodeList list = doc.getElementsByTagName("Replet");
      
      for(int i = 0; i < list.getLength(); i++) {
        Element node = (Element)list.item(i);
        String name = getAttribute(node, "name", "Name missing from Replet");
        repletNames.add(name);
        
        String clz = getAttribute(node, "class", "Class missing from Replet");
        repletClassMap.put(name, clz);
        NodeList list2 = Tool.getChildNodesByTagName(node, "Request");
	RepletRequest initReq = null;
	RepletRequest defaultReq = null;
	
        // Only requests named init or create are kept. If several share a name, the last one wins.
        for(int j = 0; j < list2.getLength(); j++) {
          RepletRequest req = new RepletRequest("create");
          Element requestNode = (Element)list2.item(j);
	  TaskUtil.getRequest(requestNode, req);

	  if(req.getRequestName().equals("init")) {
	    initReq = req;
	  }
	  else if(req.getRequestName().equals("create")) {
	    defaultReq = req;
	  }
        }
	
	String layout = node.getAttribute("layout");
	layout = (layout == null) ? "default" : layout;
	String priori = node.getAttribute("priority");
	// An empty priority means 5. A non-numeric one throws and stops the whole load, keeping only
	// the reports read so far.
	int priority = (priori == null || priori.equals("")) ? 5 : 
						   Integer.parseInt(priori);
	String visible = node.getAttribute("visible");
	RepletContext context = new RepletContext(name, node.getAttribute("alias"), 
						  Tool.getValue(node),
						  layout, initReq, defaultReq, 
						  priority);
	// Only the text false, in any case, hides a report.
	context.setVisible(visible == null || !visible.equalsIgnoreCase("false"));
	context.setLayout(layout);
	String template = node.getAttribute("template");
	// An empty template is stored as null so that save() omits the attribute.
	template = (template == null || template.length() <= 0) ? null : template;
	context.setTemplate(template);
        repletContextMap.put(name, context);
      }
    }
    catch(Exception ex) {
      // Errors are logged, not thrown, and reports read before the failure stay registered.
      loadFailed = true;
      SreeLog.print(ex);
    }
  }

  /**
   * Save the repository under the my report directory of the given user.
   */
  public void save() {
    String filePath = SreeEnv.getProperty("sree.home", ".") + File.separator +
                              "portal" + File.separator + key.getUserName() +
                              File.separator + "myreport" + File.separator + 
                              "repository.xml";
    String directoryPath = SreeEnv.getProperty("sree.home", ".") +  
		           File.separator + "portal" + File.separator + 
			   key.getUserName() + File.separator + "myreport";
    try {
      // The myreport directory itself must lie below the portal directory before anything is
      // created.
      checkDirectory(directoryPath);
    }
    catch (Exception ex) {
      SreeLog.print("Failed to save myreport registry file for " +
		    key.getUserName());
      return;
    }

    File directory = new File(directoryPath);
    File file = new File(filePath);

    // file doesn't exist
    if (!file.exists()) {
      // directory of registry doesn't exist
      if (!directory.exists()) {
	// mkdirs also creates the user's portal folder if it is missing.
	if (!directory.mkdirs()) {
	  SreeLog.print("Failed to create myreport directory for " +
			key.getUserName());
	  return;
	}
      }

      try {
	file.createNewFile();
      }
      catch (Exception ex) {
	SreeLog.print("Failed to create myreport registry file for " +
		      key.getUserName());
	return;
      }
    }

    // Failures are only logged, so callers cannot tell whether the file was written.
    try {
      save(file);
    }
    catch (Exception ex) {
      SreeLog.print("Failed to save myreport registry file for " +
		    key.getUserName());
    }
  }
  
  public void save(File file) throws IOException {
    try {
      Enumeration names = repletNames.elements();
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                                       new FileOutputStream(file), "UTF8"));
      pw.println("<?xml version=\"1.0\"?>");
      pw.println("<Registry>");
      pw.println("<Version>4.4</Version>");
      
      while(names.hasMoreElements()) {
        String name = (String) names.nextElement();
        RepletRequest request;
	
	//skip parameter sheet templates
	if(name.startsWith("__PARAMETER_SHEET__")) {
	  continue;
	}

        String alias = getRepletAlias(name);
        String desc = getRepletDescription(name);
        String clz = getRepletClass(name);
	String template = getTemplate(name);
	String layout = getLayout(name);
	int priority = getPriority(name);
	
        pw.print("<Replet name=\"" + Tool.escape(name) + "\" folder=\"false\"" + 
                 " class=\"" + clz + "\"");
	
        if(alias != null) {
	   pw.print(" alias=\"" + Tool.escape(alias) + "\"");
        }
	
	if(template != null) {
	  pw.print(" template=\"" + Tool.escape(template) + "\"");
	}
	
	// The default layout is left out of the file.
	if(layout != null && !layout.equals("default") && !layout.equals("")) {
	  pw.print(" layout=\"" + layout + "\"");
	}

	pw.print(" priority=\"" + priority + "\"");	
	pw.print(" visible=\"" + isVisible(name) + "\">\n");
	
	request = getDefaultRequest(name);
	
	// Requests without parameters are not written, so after a reload such a report has no request
	// of that kind.
	if(request != null && request.getParameterCount() > 0) {
	  TaskUtil.writeRequest(pw, request);
	}

	request = getInitRequest(name);
	
	if(request != null && request.getParameterCount() > 0) {
	  TaskUtil.writeRequest(pw, request);
	}

	if(desc != null) {
	  pw.print("<![CDATA[" + desc.replace("]]>", "]]]]><![CDATA[>") + "]]>");
	}
	
        pw.println("</Replet>");
      }

      pw.println("</Registry>");
      pw.flush();
      pw.close();
    }
    catch(Throwable ex) {
      // Any failure surfaces as an IOException that carries only the original message text.
      throw new IOException(ex.toString());
    }
  }
  
  /**
   * Check if a given receipient name is registered.
   * @param name receipient name
   */
  public boolean hasReplet(String name) {
    return repletNames.contains(name);
  }
  
  /**
   * Get all the report names registered under this registry.
   */
  public String[] getAllRepletNames() {
    // This returns a copy in registration order, so changing it does not affect the registry.
    String[] names = new String[repletNames.size()];
    repletNames.copyInto(names);
    
    return names;
  }
  
  /**
   * Register a receipient under the my report registry.
   * @param name new name of the receipient.
   * @param clazz new class of the receipient.
   * @param layout layout name
   * @param initReq initialize request
   * @param defaultRequest default request
   */
  public void register(String name, String clazz, String alias, 
                       String desc, String layout,
                       RepletRequest initReq, RepletRequest defaultRequest) {
      register(name, SUtil.getFolder(name), clazz, alias, desc, layout, 
	      initReq, defaultRequest);
  }
  
  /**
   * Register a receipient under the my report registry.
   * @param name new name of the receipient.
   * @param clazz new class of the receipient.
   * @param alias alias of the receipient.
   * @param desc description of the receipient.
   * @param initReq initialize request
   * @param defaultRequest defualt request
   */
  public void register(String name, String clazz, String alias, 
                       String desc, String layout, int priority,
                       RepletRequest initReq, RepletRequest defaultRequest) {
    register(name, SUtil.getFolder(name), clazz, alias, desc,
	layout, priority, initReq, defaultRequest);
  }
  
  /**
   * Register a receipient under the my report registry.
   * @param name new name of the receipient.
   * @param folder folder of the new receipient.
   * @param clazz new class of the receipient.
   * @param alias alias of the receipient.
   * @param desc description of the receipient.
   * @param initReq initialize request
   * @param defaultRequest default request
   */
  public void register(String name, String folder, String clazz, 
                       String alias, String desc, 
		       String layout, RepletRequest initReq, 
		       RepletRequest defaultRequest) {
    register(name, folder, clazz, alias, desc, layout, 5, initReq, 
             defaultRequest);
  }
  
  /**
   * Register a receipient under the my report registry.
   * @param name new name of the receipient.
   * @param folder folder of the new receipient.
   * @param clazz new class of the receipient.
   * @param alias alias of the receipient.
   * @param desc description of the receipient.
   * @param initReq initialize request
   * @param defaultRequest default request
   * @param priority report priority
   */
  public void register(String name, String folder, String clazz, 
                       String alias, String desc, 
		       String layout, int priority, RepletRequest initReq, 
		       RepletRequest defaultRequest) {
    // A null name, the root name /, or a null class is ignored without notice.
    if((name == null) || name.equals("/") || (clazz == null)) {
      return;
    }

    // Priority is clamped to 1..10, so 0 becomes 1 and 12 becomes 10.
    if(priority < 1) {
      priority = 1;
    }
      
    if(priority > 10) {
      priority = 10;
    }
    
    repletClassMap.put(name, clazz);
    // Registering a name again replaces its class and context.
    repletContextMap.put(name, 
      new RepletContext(name, alias, desc, layout, initReq, defaultRequest, priority));
    
    // A name keeps its first position in the list, which is the order save() writes.
    if(!repletNames.contains(name)) {
      repletNames.add(name);
    }
  }
  
  /**
   * Remove a given receipient from the registry.
   * @param name the name of the receipient
   */
  public void remove(String name) {
    // Null or unknown names are ignored.
    if(name == null) { return; }

    repletClassMap.remove(name);
    repletContextMap.remove(name);
    repletNames.remove(name);
  }
  
  /**
   * Get the description about a report
   */
  public String getRepletDescription(String name) {
    // An unknown name makes the lookup throw, and the catch turns that into null.
    try {
      RepletContext context = (RepletContext) repletContextMap.get(name); 
      return context.getDescription();
    }
    catch(Throwable ignore) { }
    return null;
  }

  /**
   * Get the alias about a report
   */
  public String getRepletAlias(String name) {
    try {
      RepletContext context = (RepletContext) repletContextMap.get(name); 
      return context.getAlias();
    }
    catch(Throwable ignore) { }
    return null;
  }
  
  /**
   * Get the template file about a my report
   */
  public String getTemplate(String name) {
    try {
      RepletContext context = (RepletContext) repletContextMap.get(name); 
      return context.getTemplate();
    }
    catch(Throwable ignore) { }
    return null;
  }

  /**
   * Set the template file about a my report
   */
  public void setTemplate(String name, String template) {
    RepletContext context = (RepletContext)repletContextMap.get(name);
    
    if(context != null) {
      context.setTemplate(template);
    }
  }

  /**
   * Get the replet class
   */
  public String getRepletClass(String name) {
    try {
      return (String) repletClassMap.get(name);
    }
    catch(Throwable ignore) { }
    return null;
  }
  
  /**
   * Get the layout name
   */
  public String getLayout(String name) {
    try {
      RepletContext context = (RepletContext) repletContextMap.get(name); 
      return context.getLayout();
    }
    catch(Throwable ignore) { }
    return null;
  }
  
  /**
   * Get the priority of a report.
   */
  public int getPriority(String name) {
    try {
      RepletContext context = (RepletContext) repletContextMap.get(name); 
      return context.getPriority();
    }
    catch(Throwable ignore) { }
    // Unknown reports default to priority 5, the same default that register and load use.
    return 5;
  }

  /**
   * Check if the report defined by the given path is visible.
   * @param path the specified path of the report.
   * @return <tt>true</tt> if the report is visible, <tt>false</tt> otherwise.
   */
  public boolean isVisible(String path) {
    try {
      RepletContext context = (RepletContext) repletContextMap.get(path); 
      return context.isVisible();
    }
    catch(Throwable ignore) { }
    // Unknown reports count as visible.
    return true;
  }
  
  /**
   * Get the default request
   */
  public RepletRequest getDefaultRequest(String name) {
    try {
      RepletContext context = (RepletContext) repletContextMap.get(name); 
      return context.getDefaultRequest();
    }
    catch(Throwable ignore) { }
    return null;
  }
  
  /**
   * Get the initialization request
   */
  public RepletRequest getInitRequest(String name) {
    try {
      RepletContext context = (RepletContext)repletContextMap.get(name); 
      return context.getInitRequest();
    }
    catch(Throwable ignore) { }
    return null;
  }
  
  /**
   * Check if a given receipient name is a replet or not.
   * @param name receipient name
   */
  public boolean isReplet(String name) {
    return repletNames.contains(name);
  }
  
  private String getAttribute(Element elem, String name, String message) {
    String value = elem.getAttribute(name);
    
    // Throwing here aborts load() for this report and all later ones.
    if(value == null) {
      throw new RuntimeException(message);
    }
    
    return value;
  }

  /**
   * This map is shared by all users and keys, and this class never removes entries from it.
   */
  private static Hashtable registryMap = new Hashtable();
  
  private MyReportKey key;
  private boolean loadFailed;
  /**
   * This list keeps the order in which reports were registered or loaded.
   */
  private Vector repletNames = new Vector();
  private Hashtable repletClassMap = new Hashtable();
  // mapping from replet name to replet context
  private Hashtable repletContextMap = new Hashtable();
}
