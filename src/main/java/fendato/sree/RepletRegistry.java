package fendato.sree;

import fendato.sree.internal.SUtil;
import fendato.util.DataSpace;
import fendato.util.KeyRing;
import fendato.util.RenameEvent;
import fendato.util.RenameListener;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RepletRegistry is the list of the replets the server offers, with their
 * classes, settings and requests, in the folders they are filed in, and the
 * prototypes new reports are made from. It is kept in the file named by
 * replet.repository.file (repository.xml) in the data space, in the layout
 * of the My Reports registry: Replet elements with their Request elements
 * and the description as text, folders as Replet elements marked folder,
 * and Prototype elements. The replets of
 * a user's My Reports folder are kept in a MyReportRegistry of the user.
 */
public class RepletRegistry {
   /**
    * Class of the replets made from a report template.
    */
   public static final String TEMPLATE_REPLET = "fendato.sree.TemplateReplet";

   /**
    * Get the registry of the server.
    */
   public static RepletRegistry getRegistry() throws Exception {
      Object key = KeyRing.getKey();

      synchronized(registries) {
         RepletRegistry registry = (RepletRegistry) registries.get(key);

         if(registry == null) {
            registry = new RepletRegistry(
               SreeEnv.getProperty("replet.repository.file", "repository.xml"));
            registries.put(key, registry);
         }

         return registry;
      }
   }

   /**
    * Get the registry of a user's My Reports, or that of the server if the
    * user is null.
    */
   public static RepletRegistry getRegistry(String user) throws Exception {
      if(user == null || user.length() == 0) {
         return getRegistry();
      }

      return MyReportRegistry.getRegistry(user);
   }

   /**
    * Drop the loaded registries, so that they are read again.
    */
   public static void clear() {
      synchronized(registries) {
         registries.clear();
      }
   }

   /**
    * Remove the My Reports registry of a removed user.
    */
   public static void removeUser(String user) {
      if(user == null) {
         return;
      }

      String dir = SreeEnv.getProperty("sree.home", ".") + "/portal/" + user;
      deleteTree(new java.io.File(dir));
      clear();
   }

   /**
    * Move the My Reports of a renamed user to the new name.
    */
   public static void renameUser(String oname, String nname) {
      if(oname == null || nname == null || oname.equals(nname)) {
         return;
      }

      String home = SreeEnv.getProperty("sree.home", ".") + "/portal/";
      java.io.File odir = new java.io.File(home + oname);

      if(odir.exists() && !odir.renameTo(new java.io.File(home + nname))) {
         SreeLog.print("Failed to rename the portal folder of " + oname, SreeLog.ERROR);
      }

      clear();
   }

   private static void deleteTree(java.io.File file) {
      java.io.File[] files = file.listFiles();

      for(int i = 0; files != null && i < files.length; i++) {
         deleteTree(files[i]);
      }

      file.delete();
   }

   /**
    * Create an empty registry, for subclasses that keep their own list.
    */
   protected RepletRegistry() {
   }

   /**
    * Create the registry kept in a file of the data space.
    */
   private RepletRegistry(String file) throws Exception {
      this.file = file;
      load();
   }

   /**
    * Read the registry file; a missing file is an empty registry.
    */
   private void load() throws Exception {
      DataSpace space = DataSpace.getDataSpace();

      if(!space.exists(null, file)) {
         return;
      }

      InputStream input = space.getInputStream(null, file);

      try {
         Document doc = Tool.parseXML(input);
         NodeList list = doc.getDocumentElement().getChildNodes();

         for(int i = 0; i < list.getLength(); i++) {
            if(!(list.item(i) instanceof Element)) {
               continue;
            }

            Element node = (Element) list.item(i);

            if(node.getTagName().equals("Replet")) {
               String name = node.getAttribute("name");

               if("true".equals(node.getAttribute("folder"))) {
                  addFolder0(name);
               }
               else {
                  RepletContext context = parseContext(node);
                  classes.put(name, node.getAttribute("class"));
                  contexts.put(name, context);
                  names.addElement(name);
               }
            }
            else if(node.getTagName().equals("Prototype")) {
               String name = node.getAttribute("name");
               classes.put(name, node.getAttribute("class"));
               prototypes.put(name, parseContext(node));
               protoNames.addElement(name);
            }
         }
      }
      finally {
         space.releaseInputStream(input);
      }
   }

   /**
    * Read the settings of a Replet or Prototype element.
    */
   private RepletContext parseContext(Element node) throws Exception {
      RepletRequest initReq = null;
      RepletRequest defReq = null;
      NodeList reqs = Tool.getChildNodesByTagName(node, "Request");

      for(int i = 0; i < reqs.getLength(); i++) {
         RepletRequest req = new RepletRequest("create");
         req.parseXML((Element) reqs.item(i));

         if(req.getRequestName().equals("init")) {
            initReq = req;
         }
         else {
            defReq = req;
         }
      }

      String layout = node.getAttribute("layout");
      String priority = node.getAttribute("priority");
      String desc = Tool.getValue(node);
      RepletContext context = new RepletContext(
         node.getAttribute("name"), attr(node, "alias"),
         desc == null || desc.trim().length() == 0 ? null : desc.trim(),
         layout.length() == 0 ? "default" : layout, initReq, defReq,
         priority.length() == 0 ? 5 : Integer.parseInt(priority));
      context.setTemplate(attr(node, "template"));
      context.setVisible(!"false".equals(node.getAttribute("visible")));
      context.setDirectFile("true".equals(node.getAttribute("file")));
      context.setPortlet("true".equals(node.getAttribute("portlet")));
      context.setParamOnly("true".equals(node.getAttribute("paramOnly")));
      context.setBursting("true".equals(node.getAttribute("bursting")));
      return context;
   }

   private static String attr(Element node, String name) {
      String val = node.getAttribute(name);
      return val.length() == 0 ? null : val;
   }

   /**
    * Save the registry to its file.
    */
   public synchronized void save() throws Exception {
      if(file == null) {
         return;
      }

      DataSpace space = DataSpace.getDataSpace();
      OutputStream output = space.getOutputStream(null, file);

      try {
         PrintWriter writer = new PrintWriter(
            new OutputStreamWriter(output, "UTF-8"));
         writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         writer.println("<Registry>");
         writer.println("<Version>4.4</Version>");

         for(int i = 0; i < folders.size(); i++) {
            writer.println("<Replet name=\"" +
                           Tool.escape((String) folders.elementAt(i)) +
                           "\" folder=\"true\"/>");
         }

         for(int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            writeContext(writer, "Replet", name,
                         (RepletContext) contexts.get(name));
         }

         for(int i = 0; i < protoNames.size(); i++) {
            String name = (String) protoNames.elementAt(i);
            writeContext(writer, "Prototype", name,
                         (RepletContext) prototypes.get(name));
         }

         writer.println("</Registry>");
         writer.flush();
      }
      finally {
         space.releaseOutputStream(output);
      }
   }

   private void writeContext(PrintWriter writer, String tag, String name,
                             RepletContext context)
   {
      writer.print("<" + tag + " name=\"" + Tool.escape(name) +
                   "\" folder=\"false\" class=\"" +
                   Tool.escape((String) classes.get(name)) + "\"");
      writeAttr(writer, "alias", context.getAlias());
      writeAttr(writer, "template", context.getTemplate());
      writeAttr(writer, "layout", context.getLayout());
      writer.print(" priority=\"" + context.getPriority() + "\" visible=\"" +
                   context.isVisible() + "\"");

      if(context.isDirectFile()) {
         writer.print(" file=\"true\"");
      }

      if(context.isPortlet()) {
         writer.print(" portlet=\"true\"");
      }

      if(context.isParamOnly()) {
         writer.print(" paramOnly=\"true\"");
      }

      if(context.isBursting()) {
         writer.print(" bursting=\"true\"");
      }

      writer.println(">");

      if(context.getInitRequest() != null) {
         context.getInitRequest().writeXML(writer);
      }

      if(context.getDefaultRequest() != null) {
         context.getDefaultRequest().writeXML(writer);
      }

      if(context.getDescription() != null) {
         writer.println(Tool.escape(context.getDescription()));
      }

      writer.println("</" + tag + ">");
   }

   private static void writeAttr(PrintWriter writer, String name, String val) {
      if(val != null) {
         writer.print(" " + name + "=\"" + Tool.escape(val) + "\"");
      }
   }

   /**
    * Register a replet in the folder of its name.
    */
   public void register(String name, String clazz, String alias, String desc,
                        String layout, RepletRequest initReq,
                        RepletRequest defReq)
   {
      register(name, clazz, alias, desc, layout, 5, initReq, defReq);
   }

   /**
    * Register a replet in the folder of its name, with a priority.
    * @param name the replet path.
    * @param clazz the replet class.
    * @param alias the name shown, or null.
    * @param desc the description.
    * @param layout the page layout.
    * @param priority the priority, 1 to 10.
    * @param initReq the request sent on creation.
    * @param defReq the default request.
    */
   public synchronized void register(String name, String clazz, String alias,
                                     String desc, String layout, int priority,
                                     RepletRequest initReq,
                                     RepletRequest defReq)
   {
      if(name == null || name.equals("/") || clazz == null) {
         return;
      }

      priority = Math.max(1, Math.min(10, priority));
      RepletContext context = new RepletContext(name, alias, desc,
         layout == null ? "default" : layout, initReq, defReq, priority);
      RepletContext old = (RepletContext) contexts.get(name);

      if(old != null) {
         context.setTemplate(old.getTemplate());
         context.setVisible(old.isVisible());
         context.setDirectFile(old.isDirectFile());
         context.setPortlet(old.isPortlet());
         context.setParamOnly(old.isParamOnly());
         context.setBursting(old.isBursting());
      }

      classes.put(name, clazz);
      contexts.put(name, context);

      if(!names.contains(name)) {
         names.addElement(name);
      }

      String folder = SUtil.getFolder(name);

      if(!folder.equals("/")) {
         addFolder0(folder);
      }
   }

   /**
    * Register a prototype.
    * @param name the prototype name.
    * @param alias the name shown, or null.
    * @param desc the description.
    * @param layout the page layout.
    * @param initReq the request sent on creation.
    * @param defReq the default request.
    * @param template the report template.
    */
   public synchronized void registerPrototype(String name, String alias,
      String desc, String layout, RepletRequest initReq, RepletRequest defReq,
      String template)
   {
      RepletContext context = new RepletContext(name, alias, desc,
         layout == null ? "default" : layout, initReq, defReq, 5);
      context.setTemplate(template);
      classes.put(name, TEMPLATE_REPLET);
      prototypes.put(name, context);

      if(!protoNames.contains(name)) {
         protoNames.addElement(name);
      }
   }

   /**
    * Register one of the built-in prototypes (Table, Chart, Section and
    * Crosstab report), made from the template of its name under
    * /fendato/sree/adm/prototypes.
    */
   public void registryDefault(String name) {
      String template = "/fendato/sree/adm/prototypes/" +
         name.toLowerCase().replace(' ', '_') + ".srt";
      registerPrototype(name, name, name, "default", null, null, template);
   }

   /**
    * Remove a prototype.
    * @return false if a veto listener refused it.
    */
   public synchronized boolean removePrototype(String name) {
      try {
         fireVeto(name, "remove_prototype");
      }
      catch(Exception ex) {
         SreeLog.print(ex.getMessage(), SreeLog.WARNING);
         return false;
      }

      prototypes.remove(name);
      protoNames.removeElement(name);

      if(!contexts.containsKey(name)) {
         classes.remove(name);
      }

      return true;
   }

   /**
    * Remove a replet.
    */
   public synchronized void remove(String name) {
      if(name == null) {
         return;
      }

      names.removeElement(name);
      contexts.remove(name);

      if(!prototypes.containsKey(name)) {
         classes.remove(name);
      }
   }

   /**
    * Remove a replet.
    */
   public void removeReplet(String name) {
      remove(name);
   }

   /**
    * Check if a name is a registered replet.
    */
   public boolean isReplet(String name) {
      return name != null && names.contains(name);
   }

   /**
    * Check if a name is a folder of the registry; "/" is the top folder.
    */
   public boolean isFolder(String name) {
      return "/".equals(name) || name != null && folders.contains(name);
   }

   /**
    * Remove a replet that is a report file from the registry; another
    * replet of the name stays.
    */
   public void removeReportFile(String name) {
      if(isFile(name)) {
         remove(name);
      }
   }

   /**
    * Check if a name is a prototype.
    */
   public boolean isPrototype(String name) {
      return name != null && prototypes.containsKey(name);
   }

   /**
    * Check if a replet is made from a report template.
    */
   public boolean isTemplate(String name) {
      return TEMPLATE_REPLET.equals(getRepletClass(name)) ||
         getTemplate(name) != null;
   }

   /**
    * Get the replet names: all, or only those shown.
    */
   public Enumeration getRepletNames(boolean visibleOnly) {
      Vector list = new Vector();
      String[] all = getAllRepletNames();

      for(int i = 0; i < all.length; i++) {
         if(!visibleOnly || isVisible(all[i])) {
            list.addElement(all[i]);
         }
      }

      return list.elements();
   }

   /**
    * Get all replet names, in the order they are listed.
    */
   public String[] getAllRepletNames() {
      String[] arr = new String[names.size()];
      names.copyInto(arr);
      return arr;
   }

   /**
    * Get all replet names.
    */
   public String[] getAllReplets() {
      return getAllReplets(true);
   }

   /**
    * Get all replet names, with or without the report files.
    */
   public String[] getAllReplets(boolean files) {
      String[] all = getAllRepletNames();
      ArrayList list = new ArrayList();

      for(int i = 0; i < all.length; i++) {
         if(files || !isFile(all[i])) {
            list.add(all[i]);
         }
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   /**
    * Get the replets directly in a folder.
    */
   public String[] getReplets(String folder) {
      String[] all = getAllRepletNames();
      ArrayList list = new ArrayList();

      for(int i = 0; i < all.length; i++) {
         if(SUtil.getFolder(all[i]).equals(folder)) {
            list.add(all[i]);
         }
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   /**
    * Get the number of replets.
    */
   public int getRepletCount() {
      return getAllRepletNames().length;
   }

   /**
    * Get the number of replets that are report files.
    */
   public int getDirectFileCount() {
      String[] all = getAllRepletNames();
      int cnt = 0;

      for(int i = 0; i < all.length; i++) {
         if(isFile(all[i])) {
            cnt++;
         }
      }

      return cnt;
   }

   /**
    * Get all prototype names.
    */
   public String[] getAllPrototypes() {
      String[] arr = new String[protoNames.size()];
      protoNames.copyInto(arr);
      return arr;
   }

   /**
    * Get the number of prototypes.
    */
   public int getPrototypeCount() {
      return protoNames.size();
   }

   /**
    * Get the context of a prototype.
    */
   public RepletContext getPrototypeRepletContext(String name) {
      return (RepletContext) prototypes.get(name);
   }

   /**
    * Get the context of a replet or prototype.
    */
   public RepletContext getRepletContext(String name) {
      RepletContext context = (RepletContext) contexts.get(name);
      return context != null ? context : (RepletContext) prototypes.get(name);
   }

   /**
    * Get the pregenerated replets refreshed by a data cycle. The registry
    * keeps no data cycle for its replets (a pregenerated report is marked
    * only by its own "Pregenerated" property), so no registered replet
    * depends on a cycle.
    * @param cycle the data cycle name.
    * @return the replet names, never null.
    */
   public String[] getPregeneratedReplets(String cycle) {
      return new String[0];
   }

   /**
    * Get the folder names.
    */
   public String[] getFolderNames() {
      return getFolderNames(false);
   }

   /**
    * Get the folder names, sorted or in the order they were added.
    */
   public String[] getFolderNames(boolean sort) {
      String[] arr = new String[folders.size()];
      folders.copyInto(arr);

      if(sort) {
         Arrays.sort(arr);
      }

      return arr;
   }

   /**
    * Get all folder names, sorted or in the order they were added.
    */
   public String[] getAllFolders(boolean sort) {
      return getFolderNames(sort);
   }

   /**
    * Get the number of folders.
    */
   public int getFolderCounts() {
      return folders.size();
   }

   /**
    * Add a folder and the folders above it.
    * @return false if it exists already.
    */
   public synchronized boolean addFolder(String folder) {
      if(folder == null || folder.length() == 0 || folders.contains(folder)) {
         return false;
      }

      addFolder0(folder);
      return true;
   }

   private void addFolder0(String folder) {
      String parent = SUtil.getFolder(folder);

      if(!parent.equals("/")) {
         addFolder0(parent);
      }

      if(!folders.contains(folder)) {
         folders.addElement(folder);
      }
   }

   /**
    * Remove an empty folder.
    * @return false if it holds replets or folders.
    */
   public synchronized boolean removeFolder(String folder) {
      String prefix = folder + "/";

      for(int i = 0; i < names.size(); i++) {
         if(((String) names.elementAt(i)).startsWith(prefix)) {
            return false;
         }
      }

      for(int i = 0; i < folders.size(); i++) {
         if(((String) folders.elementAt(i)).startsWith(prefix)) {
            return false;
         }
      }

      folders.removeElement(folder);
      return true;
   }

   /**
    * Rename a folder with its replets and folders.
    * @return "true", or the reason it failed.
    */
   public synchronized String changeFolder(String ofolder, String nfolder) {
      if(nfolder == null || nfolder.length() == 0) {
         return "Folder name is empty";
      }

      if(folders.contains(nfolder)) {
         return "Folder already exists: " + nfolder;
      }

      if(!folders.contains(ofolder)) {
         return "Folder not found: " + ofolder;
      }

      for(int i = 0; i < folders.size(); i++) {
         String name = (String) folders.elementAt(i);

         if(name.equals(ofolder) || name.startsWith(ofolder + "/")) {
            folders.setElementAt(nfolder + name.substring(ofolder.length()), i);
         }
      }

      fireRename(ofolder, nfolder);

      for(int i = 0; i < names.size(); i++) {
         String name = (String) names.elementAt(i);

         if(name.startsWith(ofolder + "/")) {
            rename(name, nfolder + name.substring(ofolder.length()));
         }
      }

      String parent = SUtil.getFolder(nfolder);

      if(!parent.equals("/")) {
         addFolder0(parent);
      }

      return "true";
   }

   /**
    * Rename a replet, or change its class.
    * @param name the replet name.
    * @param value the new name, or the new class.
    * @param isName true to rename, false to change the class.
    */
   public synchronized void renameResource(String name, String value,
                                           boolean isName)
   {
      if(isName) {
         rename(name, value);
      }
      else if(classes.containsKey(name)) {
         classes.put(name, value);
      }
   }

   private void rename(String oname, String nname) {
      int idx = names.indexOf(oname);

      if(idx < 0) {
         return;
      }

      names.setElementAt(nname, idx);
      classes.put(nname, classes.remove(oname));
      RepletContext ocontext = (RepletContext) contexts.remove(oname);
      RepletContext context = new RepletContext(nname, ocontext.getAlias(),
         ocontext.getDescription(), ocontext.getLayout(),
         ocontext.getInitRequest(), ocontext.getDefaultRequest(),
         ocontext.getPriority());
      context.setTemplate(ocontext.getTemplate());
      context.setVisible(ocontext.isVisible());
      context.setDirectFile(ocontext.isDirectFile());
      context.setPortlet(ocontext.isPortlet());
      context.setParamOnly(ocontext.isParamOnly());
      context.setBursting(ocontext.isBursting());
      contexts.put(nname, context);
      fireRename(oname, nname);
   }

   /**
    * Move a replet up (1) or down (-1) in the list.
    */
   public synchronized void move(String name, int dir) {
      int idx = names.indexOf(name);
      int nidx = idx - dir;

      if(idx < 0 || nidx < 0 || nidx >= names.size()) {
         return;
      }

      names.setElementAt(names.elementAt(nidx), idx);
      names.setElementAt(name, nidx);
   }

   /**
    * Get the class of a replet or prototype.
    */
   public String getRepletClass(String name) {
      return (String) classes.get(name);
   }

   /**
    * Set the class of a replet.
    */
   public void setRepletClass(String name, String clazz) {
      if(getRepletContext(name) != null) {
         classes.put(name, clazz);
      }
   }

   /**
    * Get the alias of a replet.
    */
   public String getRepletAlias(String name) {
      RepletContext context = getRepletContext(name);
      return context == null ? null : context.getAlias();
   }

   /**
    * Get the description of a replet.
    */
   public String getRepletDescription(String name) {
      RepletContext context = getRepletContext(name);
      return context == null ? null : context.getDescription();
   }

   /**
    * Set the description of a replet.
    */
   public void setRepletDescription(String name, String desc) {
      RepletContext context = getRepletContext(name);

      if(context != null) {
         context.setDescription(desc);
      }
   }

   /**
    * Get the template of a replet.
    */
   public String getTemplate(String name) {
      RepletContext context = getRepletContext(name);
      return context == null ? null : context.getTemplate();
   }

   /**
    * Set the template of a replet.
    */
   public void setTemplate(String name, String template) {
      RepletContext context = getRepletContext(name);

      if(context != null) {
         context.setTemplate(template);
      }
   }

   /**
    * Get the layout of a replet.
    */
   public String getLayout(String name) {
      RepletContext context = getRepletContext(name);
      return context == null ? null : context.getLayout();
   }

   /**
    * Set the layout of a replet.
    */
   public void setLayout(String name, String layout) {
      RepletContext context = getRepletContext(name);

      if(context != null) {
         context.setLayout(layout);
      }
   }

   /**
    * Get the priority of a replet, 5 if unknown.
    */
   public int getPriority(String name) {
      RepletContext context = getRepletContext(name);
      return context == null ? 5 : context.getPriority();
   }

   /**
    * Set the priority of a replet.
    */
   public void setPriority(String name, int priority) {
      RepletContext context = getRepletContext(name);

      if(context != null) {
         context.setPriority(Math.max(1, Math.min(10, priority)));
      }
   }

   /**
    * Check if a replet is shown; unknown ones are.
    */
   public boolean isVisible(String name) {
      RepletContext context = getRepletContext(name);
      return context == null || context.isVisible();
   }

   /**
    * Set if a replet is shown.
    */
   public void setVisible(String name, boolean visible) {
      RepletContext context = getRepletContext(name);

      if(context != null) {
         context.setVisible(visible);
      }
   }

   /**
    * Check if a replet is a report file.
    */
   public boolean isFile(String name) {
      RepletContext context = getRepletContext(name);
      return context != null && context.isDirectFile();
   }

   /**
    * Set if a replet is a report file.
    */
   public void setFile(String name, boolean file) {
      RepletContext context = getRepletContext(name);

      if(context != null) {
         context.setDirectFile(file);
      }
   }

   /**
    * Check if a replet is a portlet.
    */
   public boolean isPortlet(String name) {
      RepletContext context = getRepletContext(name);
      return context != null && context.isPortlet();
   }

   /**
    * Set if a replet is a portlet.
    */
   public void setPortlet(String name, boolean portlet) {
      RepletContext context = getRepletContext(name);

      if(context != null) {
         context.setPortlet(portlet);
      }
   }

   /**
    * Set if a replet only shows its parameters.
    */
   public void setParamOnly(String name, boolean paramOnly) {
      RepletContext context = getRepletContext(name);

      if(context != null) {
         context.setParamOnly(paramOnly);
      }
   }

   /**
    * Get the request a replet is created with.
    */
   public RepletRequest getInitRequest(String name) {
      RepletContext context = getRepletContext(name);
      return context == null ? null : context.getInitRequest();
   }

   /**
    * Get the default request of a replet.
    */
   public RepletRequest getDefaultRequest(String name) {
      RepletContext context = getRepletContext(name);
      return context == null ? null : context.getDefaultRequest();
   }

   /**
    * Set a request of a replet: the init request if it is named "init",
    * else the default request.
    */
   public void setRepletRequest(String name, RepletRequest req) {
      RepletContext context = getRepletContext(name);

      if(context == null || req == null) {
         return;
      }

      if("init".equals(req.getRequestName())) {
         context.setInitRequest(req);
      }
      else {
         context.setDefaultRequest(req);
      }
   }

   /**
    * Add a listener told of renamed replets and folders.
    */
   public void addRenameListener(RenameListener listener) {
      if(!renameListeners.contains(listener)) {
         renameListeners.addElement(listener);
      }
   }

   /**
    * Add a listener that may refuse an action, such as removing a prototype.
    */
   public void addVetoListener(ActionVetoListener listener) {
      if(!vetoListeners.contains(listener)) {
         vetoListeners.addElement(listener);
      }
   }

   private void fireRename(String oname, String nname) {
      RenameEvent event = new RenameEvent(this, oname, nname);

      for(int i = 0; i < renameListeners.size(); i++) {
         ((RenameListener) renameListeners.elementAt(i)).valueChanged(event);
      }
   }

   private void fireVeto(Object target, String action) throws Exception {
      for(int i = 0; i < vetoListeners.size(); i++) {
         ((ActionVetoListener) vetoListeners.elementAt(i)).
            vetoAction(target, action);
      }
   }

   private static final Hashtable registries = new Hashtable();
   private String file;
   private Vector names = new Vector();
   private Vector folders = new Vector();
   private Vector protoNames = new Vector();
   private Hashtable classes = new Hashtable();
   private Hashtable contexts = new Hashtable();
   private Hashtable prototypes = new Hashtable();
   private Vector renameListeners = new Vector();
   private Vector vetoListeners = new Vector();
}
