package fendato.analytic.adhoc;

import fendato.report.ReportElement;
import fendato.report.internal.ElementIterator;
import fendato.sree.ActionVetoListener;
import fendato.sree.Replet;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.TemplateReplet;
import fendato.sree.internal.SUtil;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AdhocWizardManager manages the available Ad Hoc wizards.
 *
 */
public class AdhocWizardManager implements ActionVetoListener {
   /**
    * Get a ad hoc wizard manager.
    */
   public static synchronized AdhocWizardManager getManager() {
      // There is one manager per ReportKey. The first call for a key creates it and registers it
      // as a registry veto listener. If registration fails, the error is logged and the manager is
      // still returned, but it will then not veto prototype removal.
      ReportKey key = KeyRing.getKey();
      AdhocWizardManager mgr = (AdhocWizardManager) managerMap.get(key);

      if(mgr == null) {
	 mgr = new AdhocWizardManager();
	 managerMap.put(key, mgr);

	 try {
	    RepletRegistry reg = RepletRegistry.getRegistry();
	    reg.addVetoListener(mgr);
	 }
	 catch(Exception ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
	 }
      }

      return mgr;
   }

   /**
    * Clear the ad hoc wizard manager for the current key.
    */
   public static synchronized void clear() {
      // reset ad hoc wizard for this key
      ReportKey key = KeyRing.getKey();
      AdhocWizardManager mgr =
	 (AdhocWizardManager) managerMap.remove(key);

      if(mgr != null) {
	 // clear cached contents and data change listener
	 mgr.dmgr.clear();
      }
   }

   /**
    * Check if the report file in <tt>AdhocWizard</tt> is a valid prototype.
    */
   public static boolean isReportValid(AdhocWizard wizard)
   {
      // Any failure, such as a missing registry or an unknown report, makes the report count as
      // invalid rather than throwing.
      try {
	 String report = wizard.getReport();
	 return RepletRegistry.getRegistry().isPrototype(report);
      }
      catch(Exception ex) {
	 return false;
      }
   }

   /**
    * Get all the element IDs according to supported element class.
    */
   public static String[] getElementIDs(AdhocWizard wizard)
   {
      return getElementIDs(wizard, wizard.getReport());
   }

   /**
    * Get all the element IDs according to supported element class, using
    * the specified report.
    */
   public static String[] getElementIDs(AdhocWizard wizard, String report)
   {
      // The replet is created and initialized only to walk its elements. Any failure is logged and
      // gives an empty array, the same result as a report with no supported elements.
      try {
	 RepletRegistry reg = RepletRegistry.getRegistry();
	 String repletclass = reg.getRepletClass(report);
	 String template = reg.getTemplate(report);
	 Replet rep = (Replet) Class.forName(repletclass).newInstance();

	 // The template is set before init so that init builds the report from it.
	 if(template != null && rep instanceof TemplateReplet) {
	    ((TemplateReplet) rep).setTemplate(template);
	 }

	 rep.init(reg.getInitRequest(report));

	 Enumeration e = ElementIterator.elements(rep.getReport());
	 List result = new ArrayList();

	 while(e.hasMoreElements()) {
	    ReportElement el = (ReportElement) e.nextElement();

	    if(wizard.supportsElement(el.getType())) {
	       result.add(el.getID());
	    }
	 }

	 return (String[]) result.toArray(new String[result.size()]);
      }
      catch(Exception ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
      }

      return new String[0];
   }

   /**
    * Create an ad hoc wizard manager and load the prototypes and wizards.
    */
   public AdhocWizardManager() {
      // Both lists must exist before initPrototypes and init, because they parse into them. The
      // dmgr field initializer has already run, so init can register its listener.
      wizards = new ArrayList();
      prototypes = new ArrayList();

      initPrototypes();
      init();
   }

   /**
    * Add a ad hoc wizard to the list.
    * @param wizard the specified ad hoc wizard.
    */
   public void addWizard(AdhocWizard wizard) {
      // Duplicates are detected by equals on AdhocWizard, not by title.
      if(wizards.contains(wizard)) {
	 throw new RuntimeException("Ad Hoc wizard already exists: " +
				    wizard.getTitle());
      }

      wizards.add(wizard);
   }

   /**
    * Set a wizard to a designated position in the wizards list. If the
    * specified position is not legal, nothing will be done.
    */
   public void setWizard(int index, AdhocWizard wizard)
   {
      // The duplicate check comes before the range check, so a duplicate throws even for an
      // invalid index. An invalid index is otherwise ignored. The replaced wizard is torn down.
      if(wizards.contains(wizard)) {
 	 throw new RuntimeException("Ad Hoc wizard already exists: " +
				    wizard.getTitle());
      }

      if(index >= 0 && index < getAllWizardCount()) {
	 AdhocWizard oldWizard = getWizard(index);
	 oldWizard.tearDown();
	 wizards.set(index, wizard);
      }
   }

   /**
    * Rename a specified AdhocWizard
    */
   public void renameWizard(String oldName, String newName) throws Exception {
      AdhocWizard oldWizard = getWizard(oldName);

      if(oldWizard == null) {
	 throw new RuntimeException(
	    "no available Ad Hoc wizard found: " + oldName);
      }
      else if(getWizard(newName) != null) {
	 throw new RuntimeException("Ad Hoc wizard already exists: " +
				    newName);
      }

      AdhocWizard newWizard = new AdhocWizard(newName);
      newWizard.copyFrom(oldWizard);
      // Replacing in place keeps the wizard's position. The old wizard is torn down by setWizard.
      setWizard(indexOfWizard(oldWizard), newWizard);
   }

   /**
    * Remove a ad hoc wizard from the list.
    */
   public void removeWizard(AdhocWizard wizard) {
      // tearDown runs only for a wizard that is actually in the list.
      if(indexOfWizard(wizard) >= 0) {
	 wizard.tearDown();
	 wizards.remove(wizard);
      }
   }

   /**
    * Remove a ad hoc wizard at the specified index.
    * @param index the specified index.
    */
   public void removeWizard(int index) {
      if(index >= 0 && index < getAllWizardCount()) {
	 getWizard(index).tearDown();
	 wizards.remove(index);
      }
   }

   /**
    * Remove all ad hoc wizard.
    */
   public void removeAllWizards() {
      // Each wizard is torn down before the list is emptied.
      for(int i = 0; i < getAllWizardCount(); i++) {
	 getWizard(i).tearDown();
      }

      wizards.clear();
   }

   /**
    * Get the ad hoc wizard at the index.
    * @param index the specified index.
    */
   public AdhocWizard getWizard(int index) {
      return (AdhocWizard) wizards.get(index);
   }

   /**
    * Get the ad hoc wizard according to the name.
    * @param title the specified name of ad hoc wizard.
    */
   public AdhocWizard getWizard(String title) {
      int pos = indexOfWizard(title);

      return (pos == -1) ? null : getWizard(pos);
   }

   /**
    * Check if an Ad Hoc Wizard is in the list.
    */
   public boolean containsWizard(AdhocWizard wizard)
   {
      return (wizards.contains(wizard));
   }

   /**
    * Check if an Ad Hoc Wizard with specific title name is in the list.
    */
   public boolean containsWizard(String title)
   {
      return (indexOfWizard(title) != -1);
   }

   /**
    * Return the index of specified ad hoc wizard.
    * @return -1 if not found.
    */
   public int indexOfWizard(AdhocWizard wizard) {
      return wizards.indexOf(wizard);
   }

   /**
    * Return the index of specified ad hoc wizard.
    * @return -1 if not found.
    */
   public int indexOfWizard(String title) {
      for(int i = 0; i < getAllWizardCount(); i++) {
	 // The first wizard with an equal title wins.
	 if(getWizard(i).getTitle().equals(title)) {
	    return i;
	 }
      }

      return -1;
   }

   /**
    * Return the number of all wizard report.
    * @return the number of all wizard report.
    */
   public int getAllWizardCount()
   {
      return wizards.size();
   }

   /**
    * Get some wizard prototype according to the index.
    * @param index the specified index.
    */
   public AdhocWizard getPrototype(int index) {
      return (AdhocWizard) prototypes.get(index);
   }

   /**
    * Get the ad hoc wizard prototype according to the name.
    * @param title the specified name of ad hoc wizard.
    */
   public AdhocWizard getPrototype(String title) {
      int pos = indexOfPrototype(title);

      return (pos == -1) ? null : getPrototype(pos);
   }

   /**
    * Return the index of specified ad hoc wizard prototype.
    * @return -1 if not found.
    */
   public int indexOfPrototype(AdhocWizard prototype) {
      return prototypes.indexOf(prototype);
   }

   /**
    * Return the index of specified ad hoc wizard prototype.
    * @return -1 if not found.
    */
   public int indexOfPrototype(String title) {
      for(int i = 0; i < getAllPrototypeCount(); i++) {
         if(getPrototype(i).getTitle().equals(title)) {
	    return i;
	 }
      }

      return -1;
   }

   /**
    * Return the number of all wizard prototypes.
    * @return the number of all wizard prototypes.
    */
   public int getAllPrototypeCount() {
      return prototypes.size();
   }

   /**
    * Get all available prototypes.
    * @return all available prototypes.
    */
   public String[] getAvailablePrototypes()
   {
      Vector v = new Vector();

      for(int i = 0; i < getAllPrototypeCount(); i++) {
	 AdhocWizard wizard = getPrototype(i);

	 // Only prototypes whose report is registered as a prototype are offered.
	 if(isReportValid(wizard)) {
	    v.add(wizard.getTitle());
	 }
      }

      String[] result = new String[v.size()];
      v.toArray(result);

      return result;
   }

   /**
    * Veto an action. If an exception is thrown, the action cannot be
    * performed. This method is called to veto an action on the firing
    * thread.
    * @param target target object.
    * @param action action name.
    */
   public void vetoAction(Object target, String action) throws Exception {
      // Only prototype removal is vetoed; every other action passes.
      if(!action.equals("remove_prototype")) {
	 return;
      }

      // The target must be a String. The base name is the text after the first underscore:
      // "p_sales" gives "sales", "a_b_c" gives "b_c", and with no underscore indexOf is -1, so the
      // whole name is used.
      String report = (String) target;
      // get base template name
      String base = report.substring(report.indexOf("_") + 1);

      // validate template if it can be removed, if the template is referenced by
      // ad hoc report, cannot be removed
      for(int i = 0; i < wizards.size(); i++) {
	 AdhocWizard wizard = getWizard(i);

	 // Throwing blocks the removal while any wizard still refers to the base report.
	 if(base.equals(wizard.getReport())) {
	    throw new Exception(base + " is in use!");
	 }
      }
   }

   /**
    * Initialize all builtin prototypes.
    */
   private void initPrototypes()
   {
      InputStream input = null;

      try {
	 // The built-in prototypes come from a bundled resource. If it is missing, the error is logged
	 // and prototypes stays empty.
	 input = SUtil.getInputStream("/fendato/analytic/adhoc/adhocWizard.xml");

	 if(input == null) {
	    throw new RuntimeException("can not find Ad Hoc wizard " +
				       "prototype file");
	 }

	 parse(input, prototypes);
      }
      catch(Exception ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
	 DataSpace.getDataSpace().releaseInputStream(input);
      }
   }

   /**
    * Initialize. Load from adhoc wizards file if it exists.
    */
   private void init() {
      // If getDataSpace fails, space stays null, and the resulting exception below is caught and
      // logged with no wizards loaded.
      DataSpace space = null;

      try {
	 space = DataSpace.getDataSpace();
      }
      catch(Exception ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
      }

      // A default path property is set so that getPath here and in save resolve a file.
      if(SreeEnv.getProperty("adhoc.wizard.path") == null) {
	 SreeEnv.setProperty("adhoc.wizard.path", "adhocWizard.xml");
      }

      String adhocWizardPath = SreeEnv.getPath("adhoc.wizard.path",
						"adhocWizard.xml");
      InputStream input = null;

      try {
	 // The listener is registered before the existence check, so a file created later still
	 // triggers a reload.
	 dmgr.addChangeListener(space, null, adhocWizardPath, changeListener,
			        6);

	 if(space.exists(null, adhocWizardPath)) {
	    input = space.getInputStream(null, adhocWizardPath);
	 }

	 // A missing wizards file is not an error; the wizards list simply stays empty.
	 if(input == null) {
	    return;
	 }

	 parse(input, wizards);
      }
      catch(Exception ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
	 if(input != null) {
	    space.releaseInputStream(input);
	 }
      }
   }

   /**
    * Parse ad hoc wizards from a input stream.
    */
   private void parse(InputStream input, List list) throws Exception
   {
      // Only adhocWizard elements are read, so the Version element written by save0 is ignored.
      // Entries are appended, so callers that reload must clear the list first.
      Document document = Tool.parseXML(input);
      Element root = document.getDocumentElement();
      NodeList nodes = Tool.getChildNodesByTagName(root, "adhocWizard");

      for(int i = 0; i < nodes.getLength(); i++) {
	 Element wizardNode = (Element) nodes.item(i);
	 AdhocWizard wizard = new AdhocWizard();

	 wizard.parseXML(wizardNode);
	 list.add(wizard);
      }
   }

   /**
    * Save ad hoc wizards to adhoc wizards file in XML format.
    */
   public void save() {
      String adhocWizardPath = SreeEnv.getPath("adhoc.wizard.path", null);
      DataSpace space = null;

      try {
	 space = DataSpace.getDataSpace();
      }
      catch(Exception ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
      }

      if(SreeEnv.getProperty("adhoc.wizard.path") == null) {
	 SreeEnv.setProperty("adhoc.wizard.path", "adhocWizard.xml");
      }

      OutputStream output = null;

      try {
	 output = space.getOutputStream(null, adhocWizardPath);
	 // stop listening while writing so the own change is not reloaded
	 dmgr.removeChangeListener(space, null, adhocWizardPath,
				   changeListener);
	 save0(output);
	 output.flush();
	 output.close();
	 // Storing and saving the property keeps the path used for this file across restarts.
	 SreeEnv.setProperty("adhoc.wizard.path", adhocWizardPath);
	 SreeEnv.save();
      }
      catch(Exception ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
	 if(space != null) {
	    space.releaseOutputStream(output);
	    // This runs in finally, so listening resumes even if writing failed. The file's
	    // modification time after the write is passed along with the listener.
	    long mtime =
	       space.getLastModified(null, adhocWizardPath);
	    dmgr.addChangeListener(space, null, adhocWizardPath,
				   changeListener, 6, mtime);
	 }
      }
   }

   /**
    * Save parsed ad hoc wizards to output stream
    * @param output OutputStream to save parsed ad hoc wizards
    */
   private void save0(OutputStream output) throws Exception {
      // The writer is flushed but not closed; the caller closes the stream. UTF-8 matches the XML
      // default, since the declaration names no encoding.
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"));

      writer.println("<?xml version=\"1.0\"?>");
      writer.println("<adhocWizards>");
      writer.println("<Version>4.4</Version>");

      for(int i = 0; i < wizards.size(); i++) {
	 AdhocWizard wizard = (AdhocWizard) wizards.get(i);
	 wizard.writeXML(writer);
      }

      writer.println("</adhocWizards>");
      writer.flush();
   }

   /**
    * change listener.
    */
   private DataChangeListener changeListener = new DataChangeListener() {
      // On an external change, both lists are cleared and rebuilt, because parse only appends.
      // init registers the listener again.
      public void dataChanged(DataChangeEvent evt) {
	 SreeLog.print(evt.toString(), SreeLog.TRACE);

	 prototypes.clear();
	 wizards.clear();

	 try {
	    initPrototypes();
	    init();
	 }
	 catch(Exception ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
	 }
      }
   };

   /**
    * Keyed by ReportKey and accessed only in synchronized static methods.
    */
   private static Hashtable managerMap = new Hashtable();
   private List wizards;
   private List prototypes;
   protected DataChangeListenerManager dmgr = new DataChangeListenerManager();
}
