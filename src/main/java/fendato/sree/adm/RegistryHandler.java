/*
 * Serves the administration pages for the replet registry: it lists, edits, adds, deletes,
 * reorders and backs up replets, and manages registry folders through the inner FolderHandler.
 * Each call to process rebuilds the dict of template values, dispatches on the "op" request
 * parameter, and renders an HTML markup page through the inherited showPage. Shared fields hold
 * state from one request to the next. The replets, permissions, initParams and defParams arrays
 * are parallel and indexed by the "seq" number that createRepletTable writes into each edit link.
 * seqn and errorMsg also carry values into later requests.
 */
package fendato.sree.adm;

import fendato.report.filter.DefaultComparer;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.Permission;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.RenameEvent;
import fendato.util.RenameListener;
import fendato.util.Tool;

import java.beans.PropertyChangeEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One handler instance keeps its page state in fields, not locals, so a later request (edit,
 * parameter, save) finds the arrays filled by an earlier listing request. It listens for registry
 * renames so permissions can follow a renamed entry.
 */
class RegistryHandler extends AdmHandler implements RenameListener {
   /**
    * Row index of the replet being edited in the parallel arrays. It is set from "seq" on edit,
    * set to the last slot on add, and left as is for the Delete_ ops and for saveParameter, which
    * use the value from an earlier request.
    */
   int seqn;

   /**
    * Constructor.
    */
   public RegistryHandler() {
      // A failure while getting the registry or security engine is only logged, so the handler is
      // still built and later requests may meet a null registry or security field.
      try {
         registry = RepletRegistry.getRegistry();

         if(registry == null) {
            SreeLog.print("registry is null");
         }
         else {
            registry.addRenameListener(this);
         }

         security = SecurityEngine.getSecurity();
      }
      catch(Exception ex) {
         SreeLog.print(ex);
      }

      // Registers itself for property changes so propertyChange can reload the registry when
      // sree.home changes.
      addPropertyChangeListener(this);
   }

   /**
    * Process a Repository Management HTTP request.
    */
   public void process(HttpServletRequest req, HttpServletResponse res) {
      // A fresh dict for every request; the inner FolderHandler writes into the same table, so it
      // has to be created before delegation below.
      dict = new Hashtable();

      // The configured replet.adm.servlet property, falling back to the request URI, becomes the
      // base of every link built for the pages.
      uri = new String(SreeEnv.getProperty("replet.adm.servlet",
                                           req.getRequestURI()));
      dict.put("SERVLET", uri);

      String sessionID = HTMLUtil.getSessionID(req);
      dict.put("sessionID", sessionID);

      // Errors gathered by earlier operations (delete, move, folder changes) are shown on this
      // page and cleared. Delete and move errors raised later in this same request will only
      // appear on the next one.
      if(errorMsg.length() != 0) {
         showErrorMsg(dict, errorMsg);
         errorMsg = "";
      }

      try {
         String op = req.getParameter("op");
         String action = req.getParameter("action");
         String act = (action == null) ? "default" : action;

         // A request without "op" throws NullPointerException here, which the outer catch logs and
         // turns into an error page.
         if(op.equals("registry_select")) {
            select(req, res);
            return;
         }
         else if(op.startsWith("registry_folders")) {
           folderHandler.process(req, res);
         }
         else if(op.equals("registry_")) {
            // A non-empty __registry_zip asks for a backup before the registry menu is shown;
            // __entire_home_dir set to "on" picks a zip of the whole home directory instead of the
            // three registry files.
            String zipFile = req.getParameter("__registry_zip");
            String zipHomeDir = req.getParameter("__entire_home_dir");
            String sreehome = SreeEnv.getProperty("sree.home", "/");

            if(zipFile != null && !zipFile.equals("")) {
               if(!zipFile.endsWith(".zip")) {
                  zipFile = zipFile + ".zip";
               }

               // A bare file name is placed under sree.home. For example, "backup" becomes
               // "backup.zip" and then sree.home plus the separator plus "backup.zip". A name that
               // already contains a slash or separator is used as given.
               if(zipFile.indexOf('/') < 0 && zipFile.indexOf(File.separator) < 0) {
                  zipFile = sreehome + File.separator + zipFile;
               }

               if((zipHomeDir != null) && (zipHomeDir.equals("on"))) {
                  if(Tool.zipDirectory(sreehome, zipFile)) {
                     showErrorMsg(dict, ZIP_SUCCESSFUL);
                  }
                  else {
                     showErrorMsg(dict, ZIP_FAILED);
                  }
               }
               else {
                  // The replet, data source and query registry files, each taken from its own
                  // property with a default under sree.home.
                  String[] files = new String[3];
                  files[0] = SreeEnv.getProperty("replet.repository.file",
                                                 sreehome +
                                                 "/repository.xml");
                  files[1] = SreeEnv.getProperty(
                                 "datasource.registry.file",
                                 sreehome + "/datasource.xml");
                  files[2] = SreeEnv.getProperty("query.registry.file",
                                                 sreehome + "/query.xml");

                  if(Tool.zipFiles(files, zipFile)) {
                     showErrorMsg(dict, ZIP_SUCCESSFUL);
                  }
                  else {
                     showErrorMsg(dict, ZIP_FAILED);
                  }
               }
            }

            // create replet repository table
            String[][] content = new String[3][1];
            // The three rows of the registry menu; the urls and target arrays below must keep the
            // same order and length, since row i uses urls[i] and target[i].
            content[0][0] = "Folders";
            content[1][0] = "Replets";
            content[2][0] = "Backup Registry";
            dict.put("table.list", content);

            String[] urls = new String[3];
            urls[0] = new StringBuffer(uri).append("?op=registry_folders").toString();
            urls[1] = new StringBuffer(uri).append("?op=registry_replets").toString();
            urls[2] = new StringBuffer(uri).append("?op=registry_backup").toString();
            dict.put("table.list.url", urls);

            // Only the backup row gets a named target frame; the empty strings leave the other two
            // links without one.
            String[] target = {"", "", "registry_3"};
            dict.put("table.list.target", target);

            showPage("/fendato/sree/adm/markup/registry.html", res, dict);
         }
         else if(op.equals("registry_backup")) {
            showPage("/fendato/sree/adm/markup/registry_backup.html", res, dict);
         }
         else if(op.equals("registry_replets")) {
            // The permission must be stored in permissions[seqn] before saveRegistry runs, because
            // saveRegistry writes permissions[seqn] to the security engine.
            if(act.equals("save_registry")) {
               savePermission(req);
               saveRegistry(req);
            }
            else if(act.equals("delete_registry")) {
               deleteRegistry(req);
            }
            else if(act.startsWith("move")) {
               moveReplet(req, dict);
            }
            else if(act.equals("cancel")) {
               // Cancel resizes the parallel arrays to the current registry and then clears and
               // refetches the registry, dropping edits that were not saved.
               init(false);
               RepletRegistry.getRegistry().clear();
               registry = RepletRegistry.getRegistry();
            }

            // A negative marker left in seqn after the list page is built.
            seqn = -2;

            if(registry == null) {
               HTMLUtil.showError("registry is null", res);
               return;
            }

            // Reloads every row from the registry, so the list reflects the save, delete or move
            // done just above.
            createRepletTable();

            // this line support the not sort mode for replets
            if(SreeEnv.getProperty("repository.tree.sort", "none").toLowerCase().
               equals("none")) {
               dict.put("NOT_SORT", "not_sort");
            }

            showPage("/fendato/sree/adm/markup/registry_replets.html", res, dict);
         }
         else if(op.equals("registry_Edit") ||
                 op.equals("registry_Add") ||
                 op.startsWith("registry_Delete_")) {
            // Records the op so the replet page can send it back as previous_op and later requests
            // know which screen they came from.
            dict.put("previous_op", op);

            if(op.equals("registry_Edit") ||
               op.equals("registry_Add")) {
               addProperty("replets_list", getRepletsList());
            }

            String name = req.getParameter("replet_name");

            if(name != null) {
               name = Tool.byteDecode(name);
            }

            SUtil.getFolder(name);

            if(name != null) {
               // Splits a full replet path at its last slash. For example, "Reports/Sales" gives
               // folder name "Sales" and default folder "Reports"; a name without a slash sets
               // neither.
               int index = name.lastIndexOf('/');

               if(index >= 0 && index < name.length()) {
                  dict.put("repletfolder_name",
                                    name.substring(index + 1, name.length()));
                  dict.put("repletfolder.def", name.substring(0, index));
               }
            }

            // The folder names are copied through a Vector into a new array before sorting, so the
            // array returned by the registry is never the one sorted.
            String[] folders = registry.getFolderNames(true);
            Vector vfolders = new Vector();

            for(int i = 0; i < folders.length; i++) {
               vfolders.addElement(folders[i]);
            }

            folders = new String[vfolders.size()];
            vfolders.copyInto(folders);
            Tool.qsort(folders, true);
            dict.put("repletfolder", folders);

            String layout = null;
            String seq = req.getParameter("seq");
            layout = req.getParameter("layout");
            String alias = "";
            String description = "";
            String visible = "";
            String prioritystr = "";
            // Builds the priority choices "1" through "10" for the page's select list.
            String[] pro = new String[10];
            int p = 1;

            for(int k = 0; k < 10; k++) {
               pro[k] = String.valueOf(p);
               p++;
            }

            dict.put("repletpriority", pro);

            // get repletfolder definition
            String rfolder_def = req.getParameter("repletfolder_name");
            rfolder_def = Tool.byteDecode(rfolder_def);

            if(rfolder_def == null) {
               rfolder_def = "";
            }

            // This replaces the repletfolder.def set from the replet name above with the folder
            // the request carried, or "" when it carried none.
            dict.put("repletfolder.def", rfolder_def);

            //get old replet folder

            String toldrfolder_name = req.getParameter("orepletfolder_name");
            toldrfolder_name = Tool.byteDecode(toldrfolder_name);

            if(toldrfolder_name == null) {
               toldrfolder_name = "";
            }

            dict.put("orepletfolder.name", toldrfolder_name);

            String tpname = name;

            // Removes the folder prefix and its slash from the displayed name. For example, name
            // "Reports/Sales" with folder "Reports" gives "Sales". With no folder, or a name
            // outside that folder, the full name stays.
            if(!rfolder_def.equals("") && name != null && name.startsWith(rfolder_def)) {
               tpname = name.substring(rfolder_def.length() + 1);
            }

            String replet_name = Tool.byteDecode(
               req.getParameter("replet_oname"));

            if(replet_name == null || replet_name.length() <= 0) {
               replet_name = (name == null) ? "" : name;
            }

            replet_name.trim();
            dict.put("replet.oname", replet_name);

            String type = req.getParameter("replet_classtype");
            String clazz = req.getParameter("replet_class");

            // Values sent back in the request take precedence over the registry, so edits made
            // before visiting another screen are kept; the registry supplies them only on the
            // first visit.
            if(name != null) {
               clazz = (clazz == null) ? registry.getRepletClass(name) :
                  Tool.byteDecode(clazz);
               type = (type == null) ? registry.getRepletClass(name) : type;
            }

            // save previous settings
            if(op.equals("registry_Edit")) {
               // The seq from the edit link selects this replet's row in the parallel arrays; a
               // missing or non-numeric seq throws and ends in the error page.
               seqn = Integer.parseInt(seq);
               String s = Tool.byteDecode(req.getParameter("replet_alias"));
               alias = (s == null) ? registry.getRepletAlias(name) : s;
               s = Tool.byteDecode(req.getParameter("replet_description"));
               description = (s == null) ? registry.getRepletDescription(name) :
                  s;
               s = req.getParameter("layout");
               layout = (s == null) ? registry.getLayout(name) : s;
               s = req.getParameter("replet_visible");
               visible = (s == null) ? new Boolean(registry.isVisible(name)).toString() : s;
               s = req.getParameter("replet_priority");
               prioritystr = (s == null) ? new Integer(
                  registry.getPriority(name)).toString() : s;
            }
            else if(op.startsWith("registry_Add")) {
               // Growing the arrays by one leaves an empty last row, and seqn points at it, so a
               // new replet gets empty permission and parameter slots.
               init(true);
               seqn = replets.length - 1;
               type = req.getParameter("replet_classtype");
               clazz = Tool.byteDecode(req.getParameter("replet_class"));
               seq = new StringBuffer("").append(seqn).toString();
            }

            clazz = (clazz == null) ? "" : clazz;

            if(op.startsWith("registry_Delete_")) {
               // "registry_Delete_" is 16 characters, so "registry_Delete_init" gives category
               // "init", and any other suffix selects the default (create) parameters.
               String category = op.substring(16);
               RepletRequest request = null;

               if(category.equals("init")) {
                  request = initParams[seqn];
               }
               else {
                  request = defParams[seqn];
               }

               if(request == null) {
                  throw new Exception("The parameter screen is out of sync " +
                                      "with the replet list!");
               }

               // The page sends the names to delete as category plus index, for example "init0"
               // and "init1"; indexes are tried up to the parameter count, and each name present
               // is removed from the request object.
               int cnts = request.getParameterCount();

               for(int i = 0; i < cnts; i++) {
                  String str = req.getParameter(category + i);
                  str = Tool.byteDecode(str);

                  if(str != null) {
                     request.remove(str);
                  }
               }
            }

            if(op.equals("registry_Edit")) {
               addProperty("replet.name", tpname); // for input replet name
               addProperty("replet.alias", alias);
               addProperty("replet.description", description);
               dict.put("replet.visible", new Boolean(visible));
               dict.put("repletpriority.def", prioritystr);
               addProperty("replet.seq", seq);
               addProperty("replet.class", clazz);
               addProperty("replet.classtype", type);
               dict.put("previous_op", "registry_Edit");

               String permission_type = req.getParameter("permission_type");

               // On first display the radio choice follows the stored state: a null permission
               // means the replet inherits its folder's permission, otherwise it has its own.
               if(permission_type == null) {
                  dict.put("permission.folder",
                                    new Boolean(permissions[seqn] == null));
                  dict.put("permission.replet",
                                    new Boolean(permissions[seqn] != null));
               }
               else {
                  if(permission_type.equals("repletPermission")) {
                     dict.put("permission.replet", new Boolean(true));
                  }
                  else {
                     dict.put("permission.folder", new Boolean(true));
                  }
               }
            }
            else {
               setHiddenParam(req);

               if(op.startsWith("registry_Delete_")) {
                  String rname = Tool.byteDecode(req.getParameter("replet_name"));
                  rname = (rname == null) ? "" : rname;
                  replet_name = Tool.byteDecode(req.getParameter("replet_oname"));
                  replet_name = (replet_name == null) ? rname : replet_name;
                  dict.put("replet.name", rname);
                  dict.put("replet.oname", replet_name);
               }
            }

            // The "parameter" action first stores the parameter just entered, then shows security
            // settings without a stored permission; otherwise the row's saved permission is shown.
            if(act.equals("parameter")) {
               saveParameter(req);
               SecurityController.setSecurityParameters(req, dict, null);
            }
            else {
               SecurityController.setSecurityParameters(req, dict,
                                                        permissions[seqn]);
            }

            if(layout == null) {
               layout = "";
            }

            // Exactly one layout flag is set; any value other than auto, css2 or table, including
            // "", selects the default layout.
            if(layout.equals("auto")) {
               dict.put("replet.layout.auto", new Boolean(true));
            }
            else if(layout.equals("css2")) {
               dict.put("replet.layout.css2", new Boolean(true));
            }
            else if(layout.equals("table")) {
               dict.put("replet.layout.table", new Boolean(true));
            }
            else {
               dict.put("replet.layout.default", new Boolean(true));
            }

            // For template replets the class field shows the registry's template path, falling
            // back to the submitted class when none is stored.
            if(type != null &&
               type.equals("fendato.sree.TemplateReplet")) {
               dict.put("replet.type.template", new Boolean(true));

               String template = registry.getTemplate(name);

               if(template == null || template.equals("")) {
                  template = clazz;
               }

               dict.put("replet.class", template);
            }
            else { // if rtype equals "class"
               dict.put("replet.type.class", new Boolean(true));
            }

            // No SECURITY entry from setSecurityParameters means the page has nothing to show for
            // permissions, so a localized notice takes its place.
            if(!dict.containsKey("SECURITY")) {
               dict.put("NO_SECURITY",
                                 new StringBuffer().append(Catalog.getString("No security provider is selected"))
                                 .append(", ").append(Catalog.getString("or"))
                                 .append(" ").append(Catalog.getString("no user is defined"))
                                 .append(" .").toString());
            }

            // init parameters
            String[][] content = createParameterTable(initParams[seqn], "init");
            dict.put("replet.parameters.init", content);
            dict.put("replet.parameters.init.name", "init");
            dict.put("replet.parameters.init.target", "init_params");

            // One link per parameter row; the link names the parameter, its type and seq so
            // registry_Param can find the same RepletRequest again.
            String[] url = new String[content.length];

            for(int i = 0; i < url.length; i++) {
               url[i] = new StringBuffer().append(uri).append("?op=registry_Param&type=init&name=")
                        .append(Tool.byteEncode(content[i][0])).append("&seq=").append(seq).append("&previous_op=")
                        .append(Tool.encodeURL(op)).toString(); // for parameter.html return name

               // The appended text ends the quoted string, inserts the result of the page's
               // initUrl() script function and reopens the quote, so the URL only works when the
               // template writes it inside a double-quoted script string.
               url[i] = new StringBuffer(url[i]).append("\"+initUrl()+\"").toString(); // for parameter.html return name
            }

            dict.put("replet.parameters.init.url", url);

            // def parameters
            content = createParameterTable(defParams[seqn], "def");
            dict.put("replet.parameters.create", content);
            dict.put("replet.parameters.create.name", "def");
            dict.put("replet.parameters.create.target", "def_params");

            url = new String[content.length];

            for(int i = 0; i < url.length; i++) {
               url[i] = new StringBuffer().append(uri).append("?op=registry_Param&type=def&name=")
                        .append(Tool.byteEncode(content[i][0])).append("&seq=").append(seq).append("&previous_op=")
                        .append(Tool.encodeURL(op)).toString(); // for parameter.html return name

               url[i] = new StringBuffer(url[i]).append("\"+initUrl()+\"").toString(); // for parameter.html return name
            }

            dict.put("replet.parameters.create.url", url);

            showPage("/fendato/sree/adm/markup/replet.html", res, dict);
         }
         else if(op.equals("registry_Param")) {
            setHiddenParam(req);

            SecurityController.setSecurityParameters(req, dict, null);

            Object value = null;
            String type = req.getParameter("type");
            String name = Tool.byteDecode(req.getParameter("name"));
            // A local seqn taken from the link; it shadows the field, which keeps its value from
            // the edit request.
            int seqn = Integer.parseInt(req.getParameter("seq"));
            RepletRequest request = null;
            String str = null;

            if(type.equals("init")) {
               request = initParams[seqn];
            }
            else {
               request = defParams[seqn];
            }

            str = req.getParameter(new StringBuffer().append("parameters_").append(type).toString());
            str = (str == null) ? "" : str;
            dict.put(new StringBuffer().append("parameters_").append(type).toString(), str);
            // value stays null when the row has no request or no name was given, which makes the
            // page preselect the string type.
            value = (request == null || name == null) ? null :
               request.getParameter(name);

            dict.put("param.type", type);
            dict.put("replet.seq", Integer.toString(seqn));

            if(type != null && type.equals("init")) {
               dict.put("INITPARAM", "true");
            }
            else {
               dict.remove("INITPARAM");
            }

            if(name != null) {
               dict.put("param.name", name);
            }

            if(value != null) {
               dict.put("param.value", value);
            }

            // The Java type of the stored value chooses which value-type radio button is checked;
            // unknown types fall back to string.
            if(value == null) {
               dict.put("param.string", "checked");
            }
            else if(value instanceof Boolean) {
               dict.put("param.boolean", "checked");
            }
            else if(value instanceof Integer) {
               dict.put("param.integer", "checked");
            }
            else if(value instanceof Double) {
               dict.put("param.double", "checked");
            }
            else if(value instanceof Date) {
               Calendar calendar = new GregorianCalendar();
               calendar.setTime((java.util.Date) value);

               // A date on the day that timeFmt gives for a parsed time (year 1970, month index 0,
               // day 1) is shown as a time, for example "9:5:0", without zero padding. Any other
               // date is shown as year-month-day, with Calendar's zero-based month plus one.
               if(calendar.get(Calendar.YEAR) == 1970 &&
                  calendar.get(Calendar.MONTH) == 0 &&
                  calendar.get(Calendar.DAY_OF_MONTH) == 1) { // time format
                  dict.put("param.time", "checked");
                  dict.put("param.value",
                                    new StringBuffer("").append(
                                       calendar.get(Calendar.HOUR_OF_DAY)).append(":")
                  .append(calendar.get(Calendar.MINUTE)).append(":")
                  .append(calendar.get(Calendar.SECOND)).toString());
               }
               else {
                  dict.put("param.date", "checked");
                  dict.put("param.value",
                                    new StringBuffer("").append(
                                       calendar.get(Calendar.YEAR)).append("-")
                  .append(calendar.get(Calendar.MONTH) + 1).append("-")
                  .append(calendar.get(Calendar.DAY_OF_MONTH)).toString());
               }
            }
            else {
               dict.put("param.string", "checked");
            }

            showPage("/fendato/sree/adm/markup/parameter.html", res, dict);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex);
         HTMLUtil.showError(ex.toString(), res);
      }
   }

   // save the new registry
   private void saveRegistry(HttpServletRequest req) throws Exception {

      // The new name from "nname"; when it is empty the replet keeps its old name and no folder is
      // prefixed.
      String name = req.getParameter("nname");
      name = Tool.byteDecode(name);

      String old_name = Tool.byteDecode(req.getParameter("oname")); // OLD NAME

      Tool.byteDecode(req.getParameter("orepletfoldername"));

      if(name == null || name.length() <= 0) {
         name = old_name;
      }
      else {
         String repfolder = req.getParameter("nrepletfoldername");
         repfolder = Tool.byteDecode(repfolder);

         // A folder other than "" or "/" is prefixed. For example, folder "Reports" and name
         // "Sales" give "Reports/Sales".
         if(repfolder != null && repfolder.length() > 0 && !repfolder.equals("/")) { // contain folder
            name = new StringBuffer().append(repfolder).append("/").append(name).toString();
         }
      }

      if(old_name != null && old_name.length() > 0) {
         String replet_replace = req.getParameter("replet_replace") == null ?
                                 null : req.getParameter("replet_replace").
                                 trim();

         // A missing replet_replace, or the value "Replace", removes the old entry before
         // registering, so a rename does not leave the old entry behind. Any other value keeps the
         // old entry and registers a copy under the new name.
         if(replet_replace == null ||
            replet_replace.equalsIgnoreCase("Replace")) {
            registry.remove(old_name);

            // if old name changed delete original old one
         }
      }

      String alias = req.getParameter("replet_alias");
      alias = Tool.byteDecode(alias);

      String description = req.getParameter("replet_description");
      description = Tool.byteDecode(description);

      String replet_class = req.getParameter("replet_class");
      replet_class = Tool.byteDecode(replet_class);

      String layout = req.getParameter("layout");
      layout = (layout == null) ? "default" : layout;

      String seq = req.getParameter("seq");

      String str = req.getParameter("replet_visible");
      String priority = req.getParameter("replet_priority");

      // Without a submitted priority, the old entry's registry priority is reused; this lookup
      // happens after the old entry may already have been removed above.
      priority = (priority == null) ? new StringBuffer("").append(registry.getPriority(old_name)).toString() :
                 priority;
      int seqn = Integer.parseInt(seq);

      String type = req.getParameter("replet_type"); // template or class
      String rclass = req.getParameter("replet_classtype"); // template or class

      if(type != null) {
         type.trim();
      }

      if(rclass != null) {
         rclass.trim();
      }

      rclass = Tool.byteDecode(rclass);

      // A replet counts as a template when replet_type is "template", or when replet_type is
      // absent and the class type is the TemplateReplet class.
      boolean isTemplate = ((type != null && type.equals("template")) ||
                            type == null &&
                               (rclass != null &&
                                rclass.equals("fendato.sree.TemplateReplet")));

      registry.register(name,
                                    (isTemplate) ?
                                       "fendato.sree.TemplateReplet" :
                                       replet_class,
                                     alias,
                                     description,
                                     layout,
                                     Integer.parseInt(priority),
                                     initParams[seqn],
                                     defParams[seqn]);

      // For templates the registry records the TemplateReplet class, and the submitted class
      // string is stored separately as the template.
      if(isTemplate) {
         registry.setTemplate(name, replet_class);
      }

      registry.setVisible(name, (str != null && str.equals("true")));

      // The registry is saved before the permission is written, and both use the final name, so a
      // renamed replet gets the permission held in its row.
      registry.save();
      security.setPermission(name, permissions[seqn]);
   }

   private void addProperty2(String name, String value) {
      addProperty(name, Tool.byteDecode(value));
   }

   /**
    * Null becomes "" so the templates get an empty value instead of a missing key.
    */
   private void addProperty(String name, String value) {
      if(value == null) {
         value = "";
      }

      dict.put(name, value);
   }

   // copy current replet settings to a new replet
   private void select(HttpServletRequest req, HttpServletResponse res)
      throws Exception {
      // Echoes every field of the edit form into the copy page, so choosing a target there can
      // send the same values back to the edit screen.
      addProperty("nname", Tool.byteDecode(req.getParameter("nname")));
      addProperty("nrepletfoldername",
                  Tool.byteDecode(req.getParameter("nrepletfoldername")));
      addProperty("previous_op",
                  Tool.byteDecode(req.getParameter("previous_op")));
      addProperty("replet_alias",
                  Tool.byteDecode(req.getParameter("replet_alias")));
      addProperty("replet_description",
                  Tool.byteDecode(req.getParameter("replet_description")));
      addProperty("replet_class",
                  Tool.byteDecode(req.getParameter("replet_class")));

      String s = req.getParameter("layout");
      addProperty("layout", (s == null) ? "auto" : s);
      addProperty("oname", Tool.byteDecode(req.getParameter("oname")));
      addProperty("orepletfoldername",
                  Tool.byteDecode(req.getParameter("orepletfoldername")));
      addProperty("seq", req.getParameter("seq"));
      addProperty("replet_visible", req.getParameter("replet_visible"));
      addProperty("replet_classtype", req.getParameter("replet_classtype"));
      addProperty("permission_type", req.getParameter("permission_type"));
      addProperty("replet_priority", req.getParameter("replet_priority"));

      SecurityController.setSecurityParameters(req, dict, null);
      showPage("/fendato/sree/adm/markup/copy_select.html", res, dict);
   }

   private void deleteRegistry(HttpServletRequest req) throws Exception {
      // Checkbox i of the list page belongs to replets[i], which is valid only while the arrays
      // match the list the page was built from.
      for(int i = 0; i < replets.length; i++) {
         String s = req.getParameter("checkbox" + i);

         if(s != null) {
            String rname = Tool.byteDecode(replets[i][0]);

            try {
               registry.remove(rname);
               SecurityEngine.getSecurity().
                  removePermission(rname);
            }
            catch(Exception ex) {
               SreeLog.print(ex);
               errorMsg += ("\nFailed to remove replet: " + rname);
            }
         }
      }

      // A failed removal is logged and noted in errorMsg but does not stop the others; one save
      // follows all the removals.
      registry.save();
   }

   private void moveReplet(HttpServletRequest req, Hashtable dict) throws Exception {
      String act = req.getParameter("action");
      // idx is the row in replets as last built by createRepletTable; a missing or non-numeric idx
      // throws.
      int sel = new Integer(req.getParameter("idx")).intValue();

      String rname = Tool.byteDecode(replets[sel][0]);

      try {
         // "moveUp" passes 1 to registry.move and every other move action passes -1.
         if(act.equals("moveUp")) {
            registry.move(rname, 1);
         }
         else {
            registry.move(rname, -1);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex);
         errorMsg += ("\nFailed to move replet: " + rname);
      }

      registry.save();

      String[] a = new String[1];
      a[0] = rname;
      // The moved name is passed to the page as the list default.
      dict.put("replet.list.def", a);
   }

   // save replet's permission
   private void savePermission(HttpServletRequest req) throws Exception {
      int seqn = Integer.parseInt(req.getParameter("seq"));
      Permission p = null;

      // Without a security provider the stored permission is null.
      if(security.getSecurityProvider() != null) {
         p = SecurityController.getPermission(req);
      }

      permissions[seqn] = p;
   }

   // save parameter
   private void saveParameter(HttpServletRequest req) throws Exception {
      String type = req.getParameter("type");
      String layout = req.getParameter("layout");
      String oname = Tool.byteDecode(req.getParameter("oname")); // old name
      String name = Tool.byteDecode(req.getParameter("name"));
      // A missing "value" parameter throws here, before any change; the value is trimmed before
      // decoding.
      String value = Tool.byteDecode(req.getParameter("value").trim());
      String vtype = req.getParameter("vtype");
      RepletRequest rr = null;

      // The parameter goes into the row that seqn points at, creating an "init" or "create"
      // RepletRequest when the slot is empty.
      if(type.equals("init")) {
         rr = initParams[seqn];

         if(rr == null) {
            rr = initParams[seqn] = new RepletRequest("init");
         }
      }
      else {
         rr = defParams[seqn];

         if(rr == null) {
            rr = defParams[seqn] = new RepletRequest("create");
         }
      }

      // remove the old parameter
      if(oname != null && oname.length() > 0) {
         // Removing the old name first lets a rename replace the entry instead of adding a second
         // one.
         rr.remove(oname);
      }

      // vtype selects the Java type stored; a value that does not parse as an integer, double,
      // date or time throws and nothing is stored.
      if(layout != null && layout.equals("default")) {
         rr.remove(layout);
      }

      if(vtype.equals("boolean")) {
         rr.setParameter(name, Boolean.valueOf(value));
      }
      else if(vtype.equals("integer")) {
         rr.setParameter(name, Integer.valueOf(value));
      }
      else if(vtype.equals("double")) {
         rr.setParameter(name, Double.valueOf(value));
      }
      else if(vtype.equals("date")) {
         // The formats are static and shared by all requests, and SimpleDateFormat is not
         // thread-safe, so each parse holds the format's lock.
         synchronized(dateFmt) {
            rr.setParameter(name, dateFmt.parse(value));
         }
      }
      else if(vtype.equals("time")) {
         synchronized(timeFmt) {
            rr.setParameter(name, timeFmt.parse(value));
         }
      }
      else {
         rr.setParameter(name, value);
      }

      // Uses the raw, undecoded replet_name to update the registry's copy, while the row in the
      // array is already updated through rr.
      registry.setRepletRequest(req.getParameter("replet_name"), rr);
   }

   // retrieve parameters for replet, save it in dict
   private void setHiddenParam(HttpServletRequest req) {
      // Copies the edit form's fields from the request into dict as hidden values, with defaults
      // for missing ones, so the parameter and delete pages can send the whole form back.
      String name = req.getParameter("replet_name");
      name = Tool.byteDecode(name);
      name = (name == null) ? "" : name;

      String rfoldername = req.getParameter("repletfolder_name");
      rfoldername = Tool.byteDecode(rfoldername);
      rfoldername = (rfoldername == null) ? "" : rfoldername;

      String orfoldername = req.getParameter("orepletfolder_name");
      orfoldername = Tool.byteDecode(orfoldername);
      orfoldername = (orfoldername == null) ? "" : orfoldername;

      String seq = req.getParameter("seq");
      // Without a seq, the field seqn from an earlier request fills it.
      seq = (seq == null) ? new StringBuffer("").append(seqn).toString() : seq;

      String alias = req.getParameter("replet_alias");
      alias = Tool.byteDecode(alias);
      alias = (alias == null) ? "" : alias;

      String descripion = req.getParameter("replet_description");
      descripion = Tool.byteDecode(descripion);
      descripion = (descripion == null) ? "" : descripion;

      String layout = req.getParameter("replet_layout");
      layout = (layout == null) ? "default" : layout;

      String visible = req.getParameter("replet_visible");
      visible = (visible == null) ? "true" : visible;

      String clazz = req.getParameter("replet_class");
      clazz = (clazz == null) ? "" : Tool.byteDecode(clazz);

      String classType = req.getParameter("replet_classtype");
      classType = (classType == null) ? "" : classType;

      // previous_op falls back to the current op, then to "".
      String preop = req.getParameter("previous_op");
      preop = (preop == null) ? req.getParameter("op") : preop;
      preop = (preop == null) ? "" : preop;

      String oname = req.getParameter("replet_oname");
      oname = Tool.byteDecode(oname);
      oname = (oname == null) ? name : oname;

      dict.put("replet.name", name);
      dict.put("replet.oname", oname);
      dict.put("repletfolder.name", rfoldername);
      dict.put("orepletfolder.name", orfoldername);
      dict.put("replet.seq", seq);
      dict.put("replet.alias", alias);
      dict.put("replet.description", descripion);

      if(!layout.equals("default") || !layout.equals("") ||
         layout != null) {
         dict.put("replet.layout", layout);
      }

      dict.put("replet.visible", new Boolean(visible));
      dict.put("replet.class", clazz);
      dict.put("replet.classtype", classType);
      dict.put("previous_op", preop);

      String permission_type = req.getParameter("permission_type");

      // Folder-level permission is the default whenever permission_type is absent or names the
      // folder.
      if(permission_type == null ||
         permission_type.equals("folderPermission")) {
         dict.put("permission.folder", new Boolean(true));
         dict.put("permission_type", "folderPermission");
      }
      else {
         dict.put("permission.replet",
                           new Boolean(true));
         dict.put("permission_type", "repletPermission");
      }
   }

   private void init(boolean add) {
      // Row count is the registry's replet count minus its direct files, plus one when adding. For
      // example, 12 entries with 2 direct files give 10 rows, or 11 when adding.
      int cnt = (add) ? registry.getRepletCount() + 1 :
                registry.getRepletCount();

      // Direct file entries are left out, matching createRepletTable, which skips entries for
      // which isFile is true.
      cnt = cnt - registry.getDirectFileCount();

      replets = new String[cnt][2];
      permissions = new Permission[cnt];

      // Existing parameter requests are copied by position into the resized array: extra rows are
      // dropped when it shrinks and new rows stay null when it grows.
      if(initParams != null) {
         RepletRequest[] ps = initParams;
         initParams = new RepletRequest[cnt];

         int j = 0;

         for(int i = 0; i < ps.length; i++) {
            if(i < initParams.length) {
               initParams[j] = ps[i];
               j = j + 1;
            }
         }
      }
      else {
         initParams = new RepletRequest[cnt];
      }

      if(defParams != null) {
         RepletRequest[] ps = defParams;
         defParams = new RepletRequest[cnt];

         int j = 0;

         for(int i = 0; i < ps.length; i++) {
            if(i < defParams.length) {
               defParams[j] = ps[i];
               j = j + 1;
            }
         }
      }
      else {
         defParams = new RepletRequest[cnt];
      }
   }

   private String getRepletsList() {
      // Joins up to replets.length registry names with commas, for example "a,b,c", with no
      // trailing comma; an empty table or registry gives "".
      Enumeration vec = registry.getRepletNames(false);
      StringBuffer str = new StringBuffer();

      if(replets.length > 0 && vec.hasMoreElements()) {
         str.append((String) vec.nextElement());
      }

      for(int i = 1; i < replets.length && vec.hasMoreElements(); i++) {
         str.append(new StringBuffer().append(",").append((String) vec.nextElement()).toString());
      }

      return str.toString();
   }

   // load replet names from registry to replets array
   void createRepletTable() {
      // Resizes the arrays first so every row filled below has a slot.
      init(false);

      String[] url = new String[replets.length];
      Enumeration vec = registry.getRepletNames(false);
      String[] sortReplets = new String[replets.length];
      int first = 0;

      // Entries for which isFile is true are skipped, so the row count from init matches the names
      // collected here.
      while(vec.hasMoreElements()) {
         String name = (String) vec.nextElement();

         if(!registry.isFile(name)) {
            sortReplets[first++] = name;
         }
      }

      String sort = SreeEnv.getProperty("repository.tree.sort", "none").toLowerCase();

      if(sort.equals("ascending")) {
         SUtil.sortReplets(sortReplets, true);
      }
      else if(sort.equals("descending")) {
         SUtil.sortReplets(sortReplets, false);
      }

      // Row i gets the name and its class; for template replets column 1 shows the template
      // instead of the TemplateReplet class.
      for(int i = 0; i < replets.length; i++) {
         String name = sortReplets[i];

         replets[i][0] = name;
         replets[i][1] = registry.getRepletClass(name);

         if(replets[i][1].equals("fendato.sree.TemplateReplet")) {
            replets[i][1] = registry.getTemplate(name);
         }

         String fold = SUtil.getFolder(name);
         fold = (fold.equals("/")) ? "" : fold;
         // The edit link carries the folder twice, as current and original folder, and seq=i, so
         // the edit request can find this row.
         url[i] = new StringBuffer().append(uri).append("?op=registry_Edit&replet_name=").append(Tool.byteEncode(name)).append("&repletfolder_name=")
                  .append(Tool.encodeURL(fold)).append("&orepletfolder_name=") // for second time use this folder
                  .append(Tool.encodeURL(fold)).append("&seq=")
                  .append(i).toString();

         // Permission and both parameter requests are loaded into the same row index used in the
         // link above.
         permissions[i] = security.getPermission(name);
         initParams[i] = registry.getInitRequest(name);
         defParams[i] = registry.getDefaultRequest(name);
      }

      dict.put("replet.list", replets);
      dict.put("replet.list.url", url);
      dict.put("replet.list.target", "replet_win");
   }

   String[][] createParameterTable(RepletRequest request, String oname) {
      // A null request gives an empty table with three columns, so callers can still use its
      // length.
      if(request == null) {
         return new String[0][3];
      }

      Enumeration vec = request.getParameterNames();
      String[] pnames = new String[request.getParameterCount()];
      String names = "";

      for(int i = 0; i < pnames.length; i++) {
         pnames[i] = (String) vec.nextElement();
         // Names are joined in enumeration order, each followed by a comma, for example "a,b,",
         // and stored under "parameters_" plus the table name.
         names = new StringBuffer().append(names).append(pnames[i]).append(",").toString();
      }

      dict.put(new StringBuffer().append("parameters_").append(oname).toString(), names);
      // The names are sorted after the joined list is built, so the list keeps the request's order
      // while the table is sorted.
      Tool.qsort(pnames, 0, pnames.length - 1, true, new DefaultComparer());

      String[][] result = new String[pnames.length][3];

      for(int i = 0; i < result.length; i++) {
         String name = pnames[i];
         Object value = request.getParameter(name);
         // The type column is the simple class name, the text after the last dot, for example
         // "Integer".
         String vclass = value.getClass().getName();
         int k = vclass.lastIndexOf(".");
         result[i][0] = name;

         if(value instanceof Date) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime((java.util.Date) value);

            // Same time-or-date rule as in registry_Param: values on the day timeFmt produces show
            // as an unpadded time; other dates show as year-month-day.
            if(calendar.get(Calendar.YEAR) == 1970 &&
               calendar.get(Calendar.MONTH) == 0 &&
               calendar.get(Calendar.DAY_OF_MONTH) == 1) { // time format
               result[i][1] = new StringBuffer("").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE)).append(":")
                              .append(calendar.get(Calendar.SECOND)).toString();
               result[i][2] = "Time";
            }
            else {
               result[i][1] = new StringBuffer("").append(calendar.get(Calendar.YEAR)).append("-").append(calendar.get(Calendar.MONTH) + 1).append("-")
                              .append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
               result[i][2] = "Date";
            }
         }
         else {
            // Non-date values are shown through toString.
            result[i][1] = value.toString();
            result[i][2] = vclass.substring(k + 1);
         }
      }

      return result;
   }

   private Object[] remove(Object[] array, Object obj) {
      for(int i = 0; i < array.length; i++) {
         if(array[i].equals(obj)) {
            String[] array2 = new String[array.length - 1];
            System.arraycopy(array, 0, array2, 0, i);
            System.arraycopy(array, i + 1, array2, i, array2.length - i);
            return array2;
         }
      }

      return array;
   }

   private String getDateValue(Object obj) {
      Calendar calendar = new GregorianCalendar();
      calendar.setTime((java.util.Date) obj);

      if(calendar.get(Calendar.YEAR) == 1970 &&
         calendar.get(Calendar.MONTH) == 0 &&
         calendar.get(Calendar.DAY_OF_MONTH) == 1) { // time format
         return new StringBuffer("").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE)).append(":")
                .append(calendar.get(Calendar.SECOND)).toString();
      }
      else {
         return new StringBuffer("").append(calendar.get(Calendar.YEAR)).append("-").append(calendar.get(Calendar.MONTH) + 1).append("-")
                .append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
      }
   }

   public void propertyChange(PropertyChangeEvent evt) {
      // A new sree.home means a different registry, so the cached one is cleared and fetched
      // again; a failure is only logged.
      if(evt.getPropertyName().equals("sree.home")) {
         try {
            RepletRegistry.getRegistry().clear();
            registry = RepletRegistry.getRegistry();
         }
         catch(Exception ex) {
            SreeLog.print(ex);
         }
      }
   }

   /**
    * Notification that a repository entry need to be renamed on
    * this server.
    */
   public void valueChanged(RenameEvent e) {
      // The old entry's permission is also set on the new name; the old name keeps its permission
      // here.
      if(security != null) {
         // carry the old entry's permission over to the new name
         security.setPermission(
            e.getNewName(), security.getPermission(e.getOldName()));
      }
   }

   /**
    * Handles the "registry_folders..." ops. It shares the outer dict, uri, errorMsg, registry and
    * security, so the outer process must build dict before delegating.
    */
   class FolderHandler extends AdmHandler {
      /**
       * Constructor.
       */
      public FolderHandler() {}

      /**
       * Process a Folder Management HTTP request.
       * @param req servlet request.
       * @param res servlet response.
       */
      public void process(HttpServletRequest req, HttpServletResponse res) {
         try {
            // The request and response go into fields so the helper methods below can use them
            // without parameters.
            this.req = req;
            this.res = res;

            String op = req.getParameter("op");

            if(op.equals("registry_folders")) {
               showFolderTableList();
            }
            else if(op.equals("registry_folders_delete")) {
               deleteFolder();
               showFolderTableList();
            }
            else if(op.equals("registry_folders_add") ||
                    op.equals("registry_folders_edit")) {
               createFolderProp();
            }
            else if(op.equals("registry_folders_addedit_save")) {
               String act = req.getParameter("action");

               if(act == null) {
                  addEditFolder(req);
                  showFolderTableList();
               }
            }

            // The outer process already showed errorMsg on the way in, so it is reset after folder
            // handling.
            if(errorMsg.length() != 0) {
               errorMsg = "";
            }
         }
         catch(Exception ex) {
            SreeLog.print(ex);
            HTMLUtil.showError(ex.toString(), res);
         }
      }

      /**
       * show the folders list.
       */
      void showFolderTableList() {
         try {
            // The root folder "/" is kept out of the table so it cannot be deleted or renamed
            // here.
            String[] folders = registry.getFolderNames(true);

            if(folders.length > 0) {
               Vector v = new Vector();

               for(int i = 0; i < folders.length; i++) {
                  if(!folders[i].equals("/")) {
                     v.addElement(folders[i]);
                  }
               }

               folders = new String[v.size()];
               v.copyInto(folders);
               Tool.qsort(folders, true);

               String[][] table = new String[folders.length][2];
               String[] url = new String[table.length];

               for(int i = 0; i < table.length; i++) {
                  String folder = folders[i];

                  // Column 0 holds the encoded name used as the checkbox value, which deleteFolder
                  // decodes; column 1 holds the name encoded for display in an HTML attribute.
                  table[i][0] = Tool.byteEncode(folder);
                  table[i][1] = Tool.encodeHTMLAttribute(folder);

                  url[i] = new StringBuffer().append(uri).append("?op=registry_folders_edit").append(
                     "&repletfolder_name=").
                     append(Tool.encodeURL(folder)).
                     toString();
               }

               dict.put("repletFolder.list", table);
               dict.put("repletFolder.list.excluded", "true");
               dict.put("repletFolder.list.url", url);
            }

            dict.put("repletFolder.list.target", "repletfolder_win");
            showPage("/fendato/sree/adm/markup/registry_folders.html", res, dict);
         }
         catch(Exception ex) {
            SreeLog.print(ex);
            HTMLUtil.showError(ex.toString(), res);
         }
      }

      /**
       * delete folder from registry file.
       */
      void deleteFolder() {
         Vector ves = new Vector();
         // Checkboxes are read by index up to the registry's folder count, so their numbering must
         // match the table built by showFolderTableList.
         int cnt = registry.getFolderCounts();

         for(int i = 0; i < cnt; i++) {
            String s = req.getParameter("checkbox" + i);

            if(s != null) {
               ves.addElement(s);
            }
         }

         try {
            for(int i = 0; i < ves.size(); i++) {
               String fold = (String) ves.elementAt(i);
               fold = Tool.byteDecode(fold);

               // A false result is reported as a non-empty folder and that folder is left; after
               // each successful removal its permission is cleared and the registry saved.
               if(registry.removeFolder(fold) == false) {
                  errorMsg = new StringBuffer().append(errorMsg).append("Sorry,Folder: '").append(fold).append(
                     "' is not empty!").
                     toString();
                  showErrorMsg(dict, errorMsg);
               }
               else {
                  security.setPermission(fold, null);
                  registry.save();
               }
            }
         }
         catch(Exception e) {
            SreeLog.print(e);
            errorMsg = new StringBuffer().append(errorMsg).append(" ").append(e.toString()).toString();
            showErrorMsg(dict, errorMsg);
            errorMsg = "";
         }
      }

      /**
       * create the folder properties.
       */
      void createFolderProp() {
         try {
            // An empty name means a new folder: the parent defaults to "/" and the old name stays
            // empty, which addEditFolder treats as an add.
            String name = req.getParameter("repletfolder_name");
            name = Tool.byteDecode(name);
            name = (name == null) ? "" : name;

            String tname = name;
            dict.put("old_fname", Tool.byteEncode(name));

            // Splits at the last slash. For example, "A/B" gives the short name "B" and the parent
            // "A".
            int index = name.lastIndexOf('/');

            if(index >= 0 && index < name.length()) {
               tname = name.substring(index + 1, name.length());
               dict.put("folders_list.def", name.substring(0, index));
            }
            else {
               dict.put("folders_list.def", "/");
            }

            dict.put("repletfolder_name", tname);
            dict.put("folder_prop.target", "repletfolder_win");

            // Names are encoded for HTML attributes before being joined with commas and listed.
            String[] folders = registry.getFolderNames(true);

            for(int i = 0; i < folders.length; i++) {
               folders[i] = Tool.encodeHTMLAttribute(folders[i]);
            }

            // With no folders, "/" is still offered as the parent.
            if(folders.length == 0) {
               folders = new String[1];
               folders[0] = "/";
            }

            dict.put("repletfolders_list", SUtil.concat(folders, ','));
            dict.put("folders_list", folders);

            // Existing permissions are shown only when a security provider is set.
            if(security.getSecurityProvider() != null) {
               SecurityController.setSecurityParameters(req, dict, security.getPermission(name));
            }

            if(!dict.containsKey("SECURITY")) {
               dict.put("NO_SECURITY", "No security provider is selected, or no user is defined.");
            }

            showPage("/fendato/sree/adm/markup/registry_folders_prop.html", res, dict);
         }
         catch(Exception ex) {
            SreeLog.print(ex);
            errorMsg = ex.toString();
            HTMLUtil.showError(ex.toString(), res);
         }
      }

      /**
       * An empty old name adds the folder; otherwise the folder is renamed. In both cases the
       * permission from the request is then written under the new name and the registry saved.
       */
      void addEditFolder(HttpServletRequest req) {
         String rfoldername = req.getParameter("old_repletfolder_name");
         String nrfoldername = req.getParameter("repletfolder_name");

         rfoldername = Tool.byteDecode(rfoldername);
         nrfoldername = Tool.byteDecode(nrfoldername);

         // If addFolder fails the error is recorded, a script closing the popup window is written,
         // and nothing is saved.
         if(rfoldername == null || rfoldername.equals("")) {
            if(!registry.addFolder(nrfoldername)) {
               errorMsg += "Sorry, Add new folder name failed !";
               showErrorMsg(dict, errorMsg);

               try {
                  PrintWriter out = new PrintWriter(new BufferedOutputStream(
                     res.getOutputStream()));
                  out.println("<script language=\"JavaScript\">");
                  out.println("window.close();");
                  out.println("</script>");
                  out.flush();
               }
               catch(Exception e) {
                  SreeLog.print(e);
               }

               return;
            }
         }
         else {
            // changeFolder returns the text "true" on success; any other text is the error message
            // to show.
            String result = registry.changeFolder(rfoldername, nrfoldername);

            if(!result.equals("true")) {
               errorMsg += result;
               showErrorMsg(dict, errorMsg);

               try {
                  PrintWriter out = new PrintWriter(new BufferedOutputStream(
                     res.getOutputStream()));
                  out.println("<script language=\"JavaScript\">");
                  out.println("window.close();");
                  out.println("</script>\n");
                  out.flush();
               }
               catch(Exception e) {
                  SreeLog.print(e);
               }

               return;
            }

            // The old name's permission is cleared and the request's permission is set on the new
            // name below.
            if(security.getPermission(rfoldername) != null) {
               security.setPermission(rfoldername, null);
            }
         }

         // Reached only when the add or rename succeeded; the failure paths above return first.
         security.setPermission(nrfoldername, SecurityController.getPermission(req));

         try {
            registry.save();
         }
         catch(Exception e) {
            SreeLog.print(e);
            errorMsg = new StringBuffer().append(errorMsg).append(" ").append(e.toString()).toString();
            showErrorMsg(dict, errorMsg);
            errorMsg = "";
         }
      }

      /**
       * Set at the start of each process call and read by the helper methods.
       */
      HttpServletRequest req;
      HttpServletResponse res;
   }

   /**
    * Template values for the page being built; replaced at the start of each process call.
    */
   Hashtable dict = null;
   String uri;
   /**
    * Messages gathered by failing operations, shown and cleared at the start of the next process
    * call.
    */
   String errorMsg = "";
   /**
    * One row per registry replet: column 0 the name, column 1 the class or template; it is
    * parallel to permissions, initParams and defParams.
    */
   String[][] replets = null;
   Permission[] permissions = null;
   Permission[] folderPermissions = null;
   /**
    * Per-row init and create parameter requests; init keeps them across resizes by position.
    */
   RepletRequest[] initParams = null;
   RepletRequest[] defParams = null;
   FolderHandler folderHandler = new FolderHandler();
   SecurityEngine security;
   RepletRegistry registry;
   /**
    * Shared formats for date and time parameter values; callers lock each one while parsing.
    */
   static SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
   static SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss");
   /**
    * Localized messages shown after a backup attempt.
    */
   private static final String ZIP_SUCCESSFUL = Catalog.getString(
      "Backup completed successfully");
   private static final String ZIP_FAILED = Catalog.getString(
      "There was an error backing up the repository. Please check the " +
      "log file for details.");
}
