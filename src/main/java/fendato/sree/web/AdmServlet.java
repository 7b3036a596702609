/*
 * Serves the web administration screens: each request names a screen, and the servlet may apply
 * submitted changes before filling a shared dictionary and rendering an HTML template from the
 * class path. The dictionary is a NestedHashtable over the SreeEnv properties, so templates can
 * read any configuration value that the request did not set. init must run before any request: it
 * resolves the home and properties locations and loads the replet registry, the default security
 * provider and the scheduled task list. doGet is synchronized because the dictionary, task list
 * and base URI are instance fields shared by all requests. Changes are written through
 * registry.save, security.save, TaskUtil.save or saveSreeEnv, and the helper methods convert
 * request parameters to and from indexed HTML form fields (paramN, nameN, typeN, valueN).
 */
package fendato.sree.web;

import fendato.report.filter.DefaultComparer;
import fendato.report.internal.Util;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.TaskUtil;
import fendato.sree.schedule.CompletionCondition;
import fendato.sree.schedule.DefaultUserAction;
import fendato.sree.schedule.RepletAction;
import fendato.sree.schedule.ScheduleAction;
import fendato.sree.schedule.ScheduleCondition;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.TimeCondition;
import fendato.sree.schedule.UserAction;
import fendato.sree.security.DefaultSecurityProvider;
import fendato.sree.security.Permission;
import fendato.sree.security.SecurityProvider;
import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.DefaultReportArchive;
import fendato.sree.store.DefaultVersionedArchive;
import fendato.sree.store.DisableArchiveRule;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.VersionArchiveRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides a web-based administration facility. The screen
 * to show is selected with the <code>screen</code> request parameter.
 */
public class AdmServlet extends HttpServlet {
   /**
    * Initialize servlet.
    * @param config servlet configuration information.
    */
   public void init(ServletConfig config) throws ServletException {
      // Set default init parameters if not specified.
     
         String prop = config.getInitParameter("sree.home");

         // The home init parameter goes into the JVM system properties, not into SreeEnv. It is
         // set before SreeEnv.init runs on the properties file below.
         if(prop != null) {
            System.getProperties().put("sree.home",prop);
         }
      
         // The same variable is reused for the path of the properties file, which may be absent,
         // in which case SreeEnv is not initialised here.
         prop = config.getInitParameter("sree.properties");
      
         if(prop != null) {
            try {
               // The path is stored back as a property because saveSreeEnv looks for
               // sree.properties first when it decides which file to overwrite.
               SreeEnv.init(prop);
               SreeEnv.setProperty("sree.properties", prop);

               // When the loaded file does not define a home, the file's directory is used; for
               // example, "/opt/app/sree.properties" gives "/opt/app". A bare file name has no
               // parent, so nothing is set here and the "." fallback below applies.
               if(SreeEnv.getProperty("sree.home") == null) {
                  File file = new File(prop);
                  String parent = file.getParent();

                  if(parent != null) {
                     SreeEnv.setProperty("sree.home", parent);
                  }
               }
            }
            catch(Throwable e) {
               // Any Throwable, including an Error, is turned into a ServletException carrying
               // only its text, so a bad properties file fails servlet startup.
               throw new ServletException(e.toString());
            }
         }
      
         // Last fallback: the working directory of the process becomes the home.
         if(SreeEnv.getProperty("sree.home") == null) {
            SreeEnv.setProperty("sree.home", ".");
         }
      
         // This may be null. In that case doGet takes the URI of the first request and keeps it as
         // the base for every self-link the screens write.
         uri = config.getInitParameter("replet.adm.servlet");
      
         try {
            // The registry, security provider and task list are created once here and then reused
            // by every request. The dictionary wraps SreeEnv.getProperties(), so lookups of keys
            // that no screen put return configuration values.
            registry  = RepletRegistry.getRegistry();
            security = new DefaultSecurityProvider();
            tasks = TaskUtil.load();

            dict = new NestedHashtable(this, SreeEnv.getProperties());
         }
         catch(Throwable e) {
            // The exception is logged before it is rethrown, because the ServletException keeps
            // only its toString text.
            SreeLog.print(e);
            throw new ServletException(e.toString());
         }
   }

   /**
    * Destroy <code>this</code> servlet instance.
    */
   public void destroy() {
   }

   /**
    * Process an HTTP GET request from a client.
    *
    * @param req the servlet request.
    * @param res the servlet response.
    */
   public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
   {
      // The writer wraps the raw output stream, and some branches also write straight to
      // res.getOutputStream(). Text buffered in out must be flushed before such a direct write, or
      // it would appear after the copied resource.
      PrintWriter out = new PrintWriter(res.getOutputStream());

      // save uri
      if(uri == null) {
         // Without an init parameter, the URI of the first request becomes the servlet's base URI
         // for all later requests.
         uri = req.getRequestURI();
      }

      // The dictionary is shared, so it is emptied at the start of each request and values from a
      // previous screen do not reach this one. The property fallback is unaffected, because it
      // lives outside the hashtable's own entries.
      dict.clear();
      dict.put("SERVLET", uri);

      // Caching is disabled in three ways, so that an admin page reloaded after a change shows the
      // current settings. An Expires date of 0 is already in the past.
      res.setContentType("text/html");
      res.setHeader("Cache-Control", "no-cache");
      res.setHeader("Pragma", "no-cache");
      res.setDateHeader("Expires", 0);

      // disable the security settings unless the default provider is used
      String provider = SreeEnv.getProperty("security.provider");

      if(provider == null ||
         !provider.equals("fendato.sree.security.DefaultSecurityProvider")) {
         dict.put("replet.nosec", "disabled");
      }

      try {
         String screen = req.getParameter("screen");

         // A missing screen parameter shows the index page, the same as "index".
         if(screen == null || screen.equals("index")) {
            HTMLUtil.copyTemplate("/fendato/sree/web/adm/index.html", out, dict);
         }
         else if(screen.equals("tabs")) {
            HTMLUtil.copyTemplate("/fendato/sree/web/adm/tabs.html", out, dict);
         }
         // replet security panel
         else if(screen.equals("repane")) {
            // The name is the replet's registry path. The param value selects which request is
            // edited: null or "init" means initialization parameters, and any other value means
            // the default ("create") parameters.
            String name = req.getParameter("name");
            String paramTag = req.getParameter("param");

            // set property from servlet request
            if(name != null && name.length() > 0) {
               // add parameter
               if(req.getParameter("add_param") != null) {
                  // The ptype value picks the type of the new parameter; addParameter generates
                  // its name and a zero or empty value.
                  String type = req.getParameter("ptype");
                  RepletRequest info = null;

                  // The same rule as in the rest of this screen applies: only a non-null value
                  // other than "init" works on the default request.
                  if(paramTag != null && !paramTag.equals("init")) {
                     info = registry.getDefaultRequest(name);
                  }
                  else {
                     info = registry.getInitRequest(name);
                  }

                  // A replet with no request of this kind gets a new one tagged with paramTag,
                  // which is stored in the registry so the added parameter is kept.
                  if(info == null) {
                     info = new RepletRequest(paramTag);
                     registry.setRepletRequest(name, info);
                  }

                  addParameter(info, type);
                  registry.save();
               }
               // remove parameter
               else if(req.getParameter("remove_param") != null) {
                  RepletRequest info = null;

                  if(paramTag != null && !paramTag.equals("init")) {
                     info = registry.getDefaultRequest(name);
                  }
                  else {
                     info = registry.getInitRequest(name);
                  }

                  if(info == null) {
                     info = new RepletRequest(paramTag);
                     registry.setRepletRequest(name, info);
                  }

                  // The form shows one checkbox per parameter, named param0 to paramN-1, whose
                  // value is the parameter name (see getParameterList). Each checked box removes
                  // that name. The count is read once before any removal, so every box index is
                  // checked even as parameters disappear.
                  int count = info.getParameterCount();

                  for(int i = 0; i < count; i++) {
                     String param = req.getParameter("param" + i);

                     if(param != null) {
                        info.remove(param);
                     }
                  }

                  registry.save();
               }
               else if(req.getParameter("modify") != null ||
                       req.getParameter("new") != null) {
                  // rname is the name typed in the form and oname is the name the form was loaded
                  // with. When modifying, the stored requests are looked up under oname; for a new
                  // replet they are looked up under rname.
                  String rname = req.getParameter("name");
                  String oname = req.getParameter("oname");
                  String alias = req.getParameter("alias");
                  String cname = req.getParameter("cls");
                  boolean visible = req.getParameter("visible") == null ? false : true;
                  boolean template = req.getParameter("template") == null ? false : true;

                  RepletRequest init = registry.getInitRequest(
                     req.getParameter("modify") != null ? oname : rname);
                  RepletRequest def = registry.getDefaultRequest(
                     req.getParameter("modify") != null ? oname : rname);

                  // Only the request set shown on the page is rebuilt from the nameN/typeN/valueN
                  // fields; the other keeps its stored value. For example, param="create" rebuilds
                  // the default request and leaves the init request as it was.
                  if(paramTag != null && !paramTag.equals("init")) {
                     def = getRepletRequest("create", req);
                  }
                  else {
                     init = getRepletRequest("init", req);
                  }

                  // A changed name reloads the whole frameset with the tree selecting the new
                  // name, so the repository tree shows the rename.
                  if(!rname.equals(oname)) {
                     dict.put("onLoad", "parent.location = '" +
                              uri + "?screen=replets&name=" +
                              HTMLUtil.encode(name) + "';");
                  }

                  // On a rename, the old entry is removed before the register call, so the replet
                  // is not left under both names.
                  if(req.getParameter("modify") != null &&
                     !rname.equals(oname)) {
                     registry.remove(oname);
                  }

                  // register replet
                  registry.register(rname, template ? "fendato.sree.TemplateReplet" : cname, alias,
                                    init, def);
                  // For a template replet, the registry class is TemplateReplet and the class
                  // typed in the form is kept as the template; otherwise the template is cleared
                  // with null. The display code below reverses this mapping.
                  registry.setVisible(rname, visible);
                  registry.setTemplate(rname, template ? cname : null);

                  // Read users and groups arrive as comma-separated strings. An existing
                  // Permission is reused, so only its read lists are replaced and any other rights
                  // it holds are kept.
                  String readUsers = req.getParameter("users");
                  String readGroups = req.getParameter("groups");
                  Permission perm = security.getPermission(rname);

                  if(perm == null) {
                     perm = new Permission();
                  }

                  perm.setReadUsers(Util.split(readUsers, ','));
                  perm.setReadGroups(Util.split(readGroups, ','));
                  security.setPermission(rname, perm);

                  // A present defperm checkbox means the replet uses the default permissions.
                  boolean useDefault = req.getParameter("defperm") != null;

                  security.setUseDefault(rname, useDefault);
                  // The three stores are saved in turn. If one throws, the outer catch shows an
                  // error, and the stores saved before it keep their new contents.
                  saveSreeEnv();
                  registry.save();
                  security.save();
               }
               else if(req.getParameter("remove") != null) {
                  // Removal uses oname, the name the form was loaded with. Setting name to null
                  // stops the details below from rendering for the deleted replet, and the
                  // frameset is reloaded without a selection.
                  String rname = req.getParameter("oname");

                  registry.remove(rname);
                  name = null;
                  dict.put("onLoad", "parent.location = '" +
                           uri + "?screen=replets';");
                  registry.save();
               }
            }

            // The full user and group lists are offered on every repane request, whether or not a
            // replet is selected.
            dict.put("replet.users", toVector(security.getAllUsers()));
            dict.put("replet.groups", toVector(security.getAllGroups()));

            if(name != null) {
               // A non-null template marks a template replet. The class field then shows the
               // template class instead of TemplateReplet, matching how the replet was registered.
               String template = registry.getTemplate(name);

               dict.put("replet.name", name);
               dict.put("replet.alias", registry.getRepletAlias(name));
               dict.put("replet.class", template == null ?
                        registry.getRepletClass(name) : template);
               dict.put("replet.visible", new Boolean(registry.isVisible(name)));
               dict.put("replet.template", new Boolean(template != null));
               dict.put("replet.default.permission", new
                  Boolean(security.isUseDefault(name)));

               Permission perm = security.getPermission(name);

               if(perm != null) {
                  dict.put("replet.users.def", toVector(perm.getReadUsers()));
                  dict.put("replet.groups.def",
                           toVector(perm.getReadGroups()));
               }
            }

            // The two section headings swap. The dimmed one is a link that sets the form's param
            // field and resubmits, so switching between init and default parameters goes back to
            // the server. replet.param feeds that hidden field, so the next submit edits the same
            // set.
            if(paramTag != null && !paramTag.equals("init")) {
               dict.put("replet.param", "create");
               dict.put("replet.init", "<td valign=center " + "class=sectiontitledim><a " +
                        "href='javascript: document.repletform.param.value = " + "\"init\"; " +
                        "document.repletform.submit();'><img src=" +
                        uri + "?screen=resource&name=adm/go.gif border=0></a>Initialization Parameters</td>");
               dict.put("replet.def", "<td valign=center class=sectiontitle>Default Parameters</td>");

               if(name != null) {
                  // The parameter rows come from the stored default request; getParameterList
                  // returns an empty string when the replet has none.
                  dict.put("replet.paramlist", getParameterList(registry.getDefaultRequest(name)));
               }
            }
            else {
               dict.put("replet.param", "init");
               dict.put("replet.init", "<td valign=center class=sectiontitle>Initialization Parameters</td>");
               dict.put("replet.def", "<td valign=center class=sectiontitledim><a " +
                        "href='javascript: document.repletform.param.value = " + "\"create\"; " +
                        "document.repletform.submit();'><img src=" +
                        uri + "?screen=resource&name=adm/go.gif border=0></a>Default Parameters</td>");

               if(name != null) {
                  dict.put("replet.paramlist", getParameterList(registry.getInitRequest(name)));
               }
            }

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/replets.html", out, dict);
         }
         else if(screen.equals("replets")) {
            // The page is assembled in a fixed order: tree1.html, a generated loadData script,
            // tree2.html, and then a frameset. The stream writes and writer writes are interleaved
            // around the flush below.
            String name = req.getParameter("name");

            res.setContentType("text/html");
            res.setHeader("Cache-Control", "no-cache");

            // The names are sorted with DefaultComparer so that replets sharing leading folders
            // sit next to each other. The prefix comparison below depends on that order to skip
            // folders that were already written.
            Enumeration names = registry.getRepletNames(false);
            Vector vec = new Vector();

            while(names.hasMoreElements()) {
               vec.addElement(names.nextElement());
            }

            String[] strs = new String[vec.size()];
            vec.copyInto(strs);
            // With no replets, qsort is called with the range 0 to -1, and the loop below writes
            // only the root node.
            Util.qsort(strs, 0, strs.length - 1, true, new DefaultComparer());

            HTMLUtil.copyResource("/fendato/sree/web/tree1.html", res.getOutputStream());
            out.println("function loadData() {");
            out.println("treeData = new Collection();");
            out.println("treeData.add(new RootNode('root','Report Repository','','',''));");

            // parts2 holds the path components of the previous replet. It starts empty, so the
            // first replet writes all of its folders.
            String[] parts2 = new String[0];

            for(int j = 0; j < strs.length; j++) {
               String[] parts = Util.split(strs[j], "/");
               // begin is the first component to write. It starts at min(last index, previous
               // length) and moves back to the first component that differs. For example, after
               // "Sales/East/Q1", "Sales/West/Q2" differs at index 1, so it writes folder West and
               // link Q2 and skips Sales. After "A/B/C", "A/B" starts at 1 and finds no
               // difference, so only the leaf link B is written.
               int begin = Math.min(parts.length - 1, parts2.length);

               for(int i = 0; i < Math.min(parts.length, parts2.length); i++) {
                  if(!parts[i].equals(parts2[i])) {
                     begin = i;
                     break;
                  }
               }

               for(int i = begin; i < parts.length; i++) {
                  String parent;

                  // The parent id is the previous component's bare name, not its full path,
                  // because FolderNode ids are just parts[i]. Top-level entries hang from "root",
                  // the id of the RootNode.
                  if(i > 0) {
                     parent = parts[i - 1];
                  }
                  else {
                     parent = "root";
                  }

                  // The last component becomes a link to the repane screen for the full encoded
                  // path. The j suffix gives each link a distinct window name.
                  if(i == parts.length - 1) {
                     // output path link
                     out.println("treeData.add(new LinkNode('" + parent + "','" +
                                 parts[i] + "','" + uri + "?" +
                                 "screen=repane&name=" + 
                                 HTMLUtil.encode(strs[j]) + "','RepletWindow" + j +"',''));");
                  }
                  else {
                     // Each intermediate component becomes a FolderNode whose id and label are
                     // both the component name, under the parent chosen above.
                     out.println("treeData.add(new FolderNode('" + parts[i] + "','" + parent +
                                 "','" + parts[i] + "','',''))");
                  }
               }

               // The current path is remembered so the next, sorted, name can skip the folders it
               // shares with this one.
               parts2 = parts;
            }

            // These script globals are read by the tree code that tree2.html adds. The header and
            // footer come from properties and default to empty strings.
            out.println("defaultImageURL = '" + uri + "?screen=resource&name=images/';");
            out.println("prefixHTML = '" + SreeEnv.getProperty("html.repository.header", "") + "';");
            out.println("suffixHTML = '" + SreeEnv.getProperty("html.repository.footer", "") + "';");
            out.println("winOptions = '';");
            out.println("trailingHTML = '';");
            out.println("pageTarget='pageFrame';");
            // The flush must come before tree2.html is copied to the underlying stream; otherwise
            // the buffered loadData script would land after it.
            out.flush();
            HTMLUtil.copyResource("/fendato/sree/web/tree2.html", res.getOutputStream());

            // The frameset gives a 180-pixel left column to treeFrame, loaded with the blank
            // screen, and the rest to pageFrame. pageFrame opens repane for the name in the
            // request, if there is one.
            out.println("<FRAMESET COLS=\"180,*\" onLoad=\"start()\">");
            out.println("<FRAME NAME=\"treeFrame\" SRC=\"" + uri + "?screen=blank\" MARGINWIDTH=2 " +
                        "MARGINHEIGHT=2 SCROLLING=Auto>");

            if(name != null) {
               out.println("<FRAME NAME=\"pageFrame\" SRC=\"" + uri + "?screen=repane&name=" +
                           HTMLUtil.encodeHTML(name) + "\" MARGINWIDTH=8 " +
                           "MARGINHEIGHT=4 SCROLLING=Auto>");
            }
            else {
               out.println("<FRAME NAME=\"pageFrame\" SRC=\"" + uri + "?screen=repane\" " +
                           "MARGINWIDTH=8 MARGINHEIGHT=4 SCROLLING=Auto>");
            }

            out.println("</FRAMESET></HTML>");
         }
         // Scheduler panel
         else if(screen.equals("tasks")) {
            HTMLUtil.copyTemplate("/fendato/sree/web/adm/tasks.html", out, dict);
         }
         else if(screen.equals("tasklist")) {
            // The "tasks" parameter is the currently selected task name, and "task" carries the
            // new name for the new and rename actions.
            String tname = req.getParameter("tasks");

            if(req.getParameter("new") != null) {
               // A new task is appended and the whole list is saved at once.
               tasks.addElement(new ScheduleTask(req.getParameter("task")));
               TaskUtil.save(tasks.elements());
            }
            else if(req.getParameter("rename") != null) {
               // findTask returns -1 when no task has that name; the error is written and the
               // method returns without rendering the template.
               int tidx = findTask(tname);

               if(tidx < 0) {
                  error(out, "Internal Error: task not found - " + tname);
                  return;
               }

               ((ScheduleTask) tasks.elementAt(tidx)).
                  setName(req.getParameter("task"));
               TaskUtil.save(tasks.elements());
            }
            else if(req.getParameter("remove") != null) {
               int tidx = findTask(tname);

               if(tidx < 0) {
                  error(out, "Internal Error: task not found - " + tname);
                  return;
               }

               // After a removal, the details frame is pointed at the taskdetails screen with no
               // task, which renders an empty details page.
               tasks.removeElementAt(tidx);
               dict.put("onLoad", "parent.taskdetails.location = '" + uri +
                        "?screen=taskdetails'");
               TaskUtil.save(tasks.elements());
            }
            else if(tname != null) {
               // Without an action, the selected name is preselected by passing a fresh
               // ScheduleTask with that name, and the details frame loads that task.
               dict.put("task.list.def", toVector(new Object[] {new ScheduleTask(tname)}));
               dict.put("onLoad", "parent.taskdetails.location = '" + uri +
                        "?screen=taskdetails&task=" + 
                        HTMLUtil.encode(tname) + "'");
            }

            // The template receives the live task Vector itself, not a copy.
            dict.put("task.list", tasks);

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/tasklist.html", out, dict);
         }
         else if(screen.equals("taskdetails")) {
            String task = req.getParameter("task");
            String stype = req.getParameter("stype");

            // Without a task parameter, only the bare template is rendered.
            if(task != null) {
               dict.put("task.name", task);

               int tidx = findTask(task);

               if(tidx < 0) {
                  error(out, "Internal Error: task not found - " + task);
                  return;
               }

               ScheduleTask st = (ScheduleTask) tasks.elementAt(tidx);
               // vec1 and vec2 are display copies of the task's conditions and actions. Every add
               // or remove below is applied both to the task and to the matching copy by the same
               // index, so the list the page shows stays aligned with the task.
               Vector vec1 = new Vector();
               Vector vec2 = new Vector();

               for(int j = 0; j < st.getConditionCount(); j++) {
                  vec1.addElement(st.getCondition(j));
               }

               for(int j = 0; j < st.getActionCount(); j++) {
                  vec2.addElement(st.getAction(j));
               }

               if(req.getParameter("add_cond") != null) {
                  ScheduleCondition cond = null;
                  String cond_type = req.getParameter("cond_type");

                  // New conditions start from fixed values such as midnight, day 1 or the current
                  // moment. An unknown cond_type leaves cond null and adds nothing. A missing
                  // cond_type throws, and the outer catch shows the error.
                  if(cond_type.equals("every_day")) {
                     cond = TimeCondition.at(0, 0, 0);
                  }
                  else if(cond_type.equals("day_of_month")) {
                     cond = TimeCondition.atDayOfMonth(1, 0, 0, 0);
                  }
                  else if(cond_type.equals("day_of_week")) {
                     cond = TimeCondition.atDayOfWeek(1, 0, 0, 0);
                  }
                  else if(cond_type.equals("week_of_month")) {
                     cond = TimeCondition.atWeekOfMonth(0, 1, 0, 0, 0);
                  }
                  else if(cond_type.equals("week_of_year")) {
                     cond = TimeCondition.atWeekOfYear(0, 1, 0, 0, 0);
                  }
                  else if(cond_type.equals("at")) {
                     cond = TimeCondition.at(new Date());
                  }
                  else if(cond_type.equals("completion")) {
                     cond = new CompletionCondition("");
                  }

                  if(cond != null) {
                     // The index is read before the add, so it is the new condition's position.
                     // The new condition is preselected and opened for editing, but the task list
                     // is not saved here; it stays in memory until a later TaskUtil.save.
                     int idx = st.getConditionCount();

                     vec1.addElement(cond);
                     st.addCondition(cond);
                     dict.put("task.conditions.def", toVector(new Object[] {new Integer(idx)}));
                     dict.put("onLoad", "parent.parent.content.location ='" +
                              uri + "?screen=condition&name=" + HTMLUtil.encode(task) + "&index=" +
                              idx + "'");
                  }
               }
               else if(req.getParameter("remove_cond") != null) {
                  // conds carries the index of the selected list entry. A missing or non-numeric
                  // value makes parseInt throw, and the outer catch handles it.
                  int idx = Integer.parseInt(req.getParameter("conds"));

                  st.removeCondition(idx);
                  vec1.removeElementAt(idx);
                  TaskUtil.save(tasks.elements());
                  dict.put("onLoad", "parent.parent.content.location ='" +
                           uri + "?screen=condition'");
               }
               else if(req.getParameter("add_act") != null) {
                  ScheduleAction act = null;
                  String act_type = req.getParameter("act_type");

                  // Only two action kinds can be added; any other act_type leaves act null and
                  // adds nothing.
                  if(act_type.equals("replet_act")) {
                     act = new RepletAction("", null);
                  }
                  else if(act_type.equals("user_act")) {
                     act = new DefaultUserAction();
                  }

                  if(act != null) {
                     // As with conditions, the index taken before the add is the new action's
                     // position, and the content frame opens it for editing without saving the
                     // task list.
                     int idx = st.getActionCount();
                     vec2.addElement(act);
                     st.addAction(act);
                     dict.put("task.actions.def", toVector(new Object[] {new Integer(idx)}));
                     dict.put("onLoad", "parent.parent.content.location ='" +
                              uri + "?screen=action&name=" + HTMLUtil.encode(task) + "&index=" +
                              idx + "'");
                  }
               }
               else if(req.getParameter("remove_act") != null) {
                  int idx = Integer.parseInt(req.getParameter("acts"));

                  // After an action is removed, the content frame loads the condition screen with
                  // no name, which shows the default every_day form.
                  st.removeAction(idx);
                  vec2.removeElementAt(idx);
                  TaskUtil.save(tasks.elements());
                  dict.put("onLoad", "parent.parent.content.location ='" +
                           uri + "?screen=condition'");
               }
               else if(stype != null && stype.equals("condition")) {
                  // A plain selection preselects the chosen index and points the content frame at
                  // that condition's editor. An index out of range would throw from getCondition
                  // before anything is put.
                  int cidx = Integer.parseInt(req.getParameter("conds"));
                  st.getCondition(cidx);

                  dict.put("task.conditions.def", toVector(new Object[] {new Integer(cidx)}));
                  dict.put("onLoad", "parent.parent.content.location ='" +
                           uri + "?screen=condition&name=" + HTMLUtil.encode(task) +
                           "&index=" + cidx + "'");
               }
               else if(stype != null && stype.equals("action")) {
                  int cidx = Integer.parseInt(req.getParameter("acts"));
                  st.getAction(cidx);

                  dict.put("task.actions.def", toVector(new Object[] {new Integer(cidx)}));
                  dict.put("onLoad", "parent.parent.content.location ='" +
                           uri + "?screen=action&name=" + HTMLUtil.encode(task) +
                           "&index=" + cidx + "'");
               }

               dict.put("task.conditions", vec1);
               dict.put("task.actions", vec2);
            }

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/taskdetails.html", out, dict);
         }
         else if(screen.equals("condition")) {
            // name is the task name and index is the position of the condition within that task.
            String task = req.getParameter("name");

            if(task != null) {
               int idx = Integer.parseInt(req.getParameter("index"));
               int tidx = findTask(task);

               if(tidx < 0) {
                  error(out, "Internal Error: task not found - " + task);
                  return;
               }

               ScheduleTask st = (ScheduleTask) tasks.elementAt(tidx);
               ScheduleCondition cond = st.getCondition(idx);

               // cond is replaced only if createCondition returns. If parsing the form throws, the
               // stored condition is kept, an alert is queued through onLoad, and the page renders
               // with the old values.
               if(req.getParameter("set") != null) {
                  try {
                     cond = createCondition(req);
                     st.setCondition(idx, cond);
                     TaskUtil.save(tasks.elements());
                  }
                  catch(Throwable e) {
                     dict.put("onLoad", "alert('Condition data invalid, " +
                              "please verify!')");
                     SreeLog.print(e);
                     e.printStackTrace();
                  }
               }

               dict.put("task.name", task);
               dict.put("cond.index", new Integer(idx));
               // The template is chosen by condition kind, for example every_day.html or
               // completion.html. getConditionType also puts that kind's fields into the
               // dictionary.
               HTMLUtil.copyTemplate("/fendato/sree/web/adm/" + getConditionType(cond) +
                                     ".html", out, dict);
            }
            else {
               // Without a task, the every_day form is shown as a blank editor.
               HTMLUtil.copyTemplate("/fendato/sree/web/adm/every_day.html", out, dict);
            }
         }
         else if(screen.equals("action")) {
            String task = req.getParameter("name");

            if(task != null) {
               int idx = Integer.parseInt(req.getParameter("index"));
               int tidx = findTask(task);

               if(tidx < 0) {
                  error(out, "Internal Error: task not found - " + task);
                  return;
               }

               ScheduleTask st = (ScheduleTask) tasks.elementAt(tidx);
               ScheduleAction act = st.getAction(idx);

               dict.put("task.name", task);
               dict.put("act.index", new Integer(idx));

               // RepletAction and UserAction each have their own template. The add_param and
               // remove_param actions edit the action's request in place and save nothing; only
               // "set" calls TaskUtil.save.
               if(act instanceof RepletAction) {
                  RepletAction ract = (RepletAction) act;

                  if(req.getParameter("add_param") != null) {
                     String type = req.getParameter("ptype");
                     addParameter(ract.getRepletRequest(), type);
                  }
                  else if(req.getParameter("remove_param") != null) {
                     RepletRequest info = ract.getRepletRequest();

                     int count = info.getParameterCount();

                     for(int i = 0; i < count; i++) {
                        String param = req.getParameter("param" + i);

                        if(param != null) {
                           info.remove(param);
                        }
                     }             
                  }
                  else if(req.getParameter("set") != null) {
                     // On set, the printers are split on spaces or commas, and the whole request
                     // is rebuilt from the nameN/typeN/valueN fields, replacing the previous one.
                     ract.setRepletName(req.getParameter("replet"));
                     ract.setRepletRequest(getRepletRequest("init", req));
                     ract.setPrinters(Util.split(req.getParameter("printers"), " ,"));
                     ract.savePDF(req.getParameter("pdf"));
                     ract.mailTo(req.getParameter("emails"), req.
                                 getParameter("format"), "");
                     ract.notify(req.getParameter("notifications"));

                     st.setAction(idx, ract);
                     TaskUtil.save(tasks.elements());
                  }

                  // The PDF path is read here but the result is not used on this screen.
                  ract.getPDF();

                  // The replet choices come from the registry, and the action's current replet
                  // name is preselected.
                  dict.put("act.replets", toVector(registry.getRepletNames(false)));
                  dict.put("act.replets.def", toVector(new Object[] {ract.getRepletName()}));
                  dict.put("act.paramlist", getParameterList(ract.
                                                             getRepletRequest()));

                  HTMLUtil.copyTemplate("/fendato/sree/web/adm/replet_act.html", out, dict);
               }
               else if(act instanceof UserAction) {
                  UserAction uact = (UserAction) act;

                  if(req.getParameter("add_param") != null) {
                     String type = req.getParameter("ptype");
                     addParameter(uact.getRepletRequest(), type);
                  }
                  else if(req.getParameter("remove_param") != null) {
                     RepletRequest info = uact.getRepletRequest();

                     int count = info.getParameterCount();

                     for(int i = 0; i < count; i++) {
                        String param = req.getParameter("param" + i);

                        if(param != null) {
                           info.remove(param);
                        }
                     }
                  }
                  else if(req.getParameter("set") != null) {
                     // The class is loaded by name and built with its no-argument constructor. If
                     // that fails, an alert is queued and uact keeps the existing action object,
                     // whose request is still replaced and saved below.
                     String cls = req.getParameter("cls");

                     try {
                        uact = (UserAction) Class.forName(cls).newInstance();
                     }
                     catch(Throwable e) {
                        SreeLog.print(e);
                        dict.put("onLoad", "alert('User class not found: " +
                                 cls + "')");
                     }

                     RepletRequest info = getRepletRequest("init", req);
                     uact.setRepletRequest(info);

                     st.setAction(idx, uact);
                     TaskUtil.save(tasks.elements());
                  }

                  // This is the class of whichever action object ends up in uact, so after a
                  // failed load it still shows the old class.
                  dict.put("act.class", uact.getClass().getName());
                  dict.put("act.paramlist", getParameterList(uact.
                                                             getRepletRequest()));

                  HTMLUtil.copyTemplate("/fendato/sree/web/adm/user_act.html", out, dict);
               }
            }
            else {
               HTMLUtil.copyTemplate("/fendato/sree/web/adm/every_day.html", out, dict);
            }
         }
         else if(screen.equals("repletoutput")) {
            // This screen edits the output options of a replet action: printers, PDF path, mail
            // settings and notifications.
            String task = req.getParameter("name");

            if(task != null) {
               int idx = Integer.parseInt(req.getParameter("index"));
               int tidx = findTask(task);

               if(tidx < 0) {
                  error(out, "Internal Error: task not found - " + task);
                  return;
               }

               ScheduleTask st = (ScheduleTask) tasks.elementAt(tidx);
               ScheduleAction act = st.getAction(idx);

               dict.put("task.name", task);
               dict.put("act.index", new Integer(idx));

               // Only RepletAction has output options; any other action kind gets an error page.
               if(!(act instanceof RepletAction)) {
                  error(out, "Internal Error: action is not a RepletAction - " + task + " at " + idx);
                  return;
               }

               RepletAction ract = (RepletAction) act;

               if(req.getParameter("set") != null) {
                  ract.setPrinters(Util.split(req.getParameter("printers"), " ,"));
                  ract.savePDF(req.getParameter("pdf"));
                  ract.mailTo(req.getParameter("emails"), req.
                              getParameter("format"), "");
                  ract.notify(req.getParameter("notifications"));

                  st.setAction(idx, ract);
                  TaskUtil.save(tasks.elements());
               }

               String pdf = ract.getPDF();

               // Three fixed format choices are offered, and the action's current file format is
               // preselected.
               dict.put("act.formats", toVector(new String[] {"PDF", 
                                                              "Excel", "RTF"
                        }));
               dict.put("act.formats.def", toVector(new Object[] {ract.getFileFormat()}));
               // Printers are shown joined with commas by the toString helper, which expects a
               // non-null array.
               dict.put("act.printers", toString(ract.getPrinters()));
               dict.put("act.pdf", pdf == null ? "" : pdf);
               dict.put("act.emails", ract.getEmails());
               dict.put("act.notifications", ract.getNotifications());

               HTMLUtil.copyTemplate("/fendato/sree/web/adm/replet_output.html", out, dict);
            }
            else {
               HTMLUtil.copyTemplate("/fendato/sree/web/adm/every_day.html", out, dict);
            }
         }
         else if(screen.equals("repletarchive")) {
            // Without a storage setting, archiving cannot be configured, and the screen stops with
            // an error message.
            String storage_type = SreeEnv.getProperty("report.archive.storage");
            ReportArchive archive = null;
            String[] folders = null;
            boolean versioned = false;

            if(storage_type == null) {
               error(out, "Report archive is not properly configured. Can " +
                     "not set archive options.");
               return;
            }

            try {
               // The type is compared after trimming and lower-casing, so " CVS " selects the
               // versioned archive. Any other value leaves archive null, and getFolders then
               // throws, which is caught and reported.
               String type = storage_type.trim().toLowerCase();

               if(type.equals("cvs")) {
                  archive = new DefaultVersionedArchive();
                  versioned = true;
               }
               else if(type.equals("file")) {
                  archive = new DefaultReportArchive();
               }

               folders = archive.getFolders();
            }
            catch(Exception e) {
               error(out, e.toString());
               return;
            }

            // load security provider if changed
            provider = SreeEnv.getProperty("security.provider");

            // The archive's security provider is built by reflection and cached across requests.
            // It is rebuilt only when none is cached yet or the configured class name differs from
            // securityCls. A load failure writes an error but the page still renders, without the
            // permission section.
            if(provider != null && (archiveSecurity == null ||
               securityCls != null && !securityCls.equals(provider))) {
               try {
                  archiveSecurity = 
                     (SecurityProvider) Class.forName(provider).newInstance();
                  securityCls = provider;
               }
               catch(Exception e) {
                  error(out, "Failed to load security provider: " + provider);
               }
            }

            String task = req.getParameter("name");

            if(task != null) {
               int idx = Integer.parseInt(req.getParameter("index"));
               int tidx = findTask(task);

               if(tidx < 0) {
                  error(out, "Internal Error: task not found - " + task);
                  return;
               }

               ScheduleTask st = (ScheduleTask) tasks.elementAt(tidx);
               ScheduleAction act = st.getAction(idx);

               dict.put("task.name", task);
               dict.put("act.index", new Integer(idx));

               if(!(act instanceof RepletAction)) {
                  error(out, "Internal Error: action is not a RepletAction - " + task + " at " + idx);
                  return;
               }

               RepletAction ract = (RepletAction) act;

               System.err.println("set0: " + task);

               // actually set archive
               if(req.getParameter("set") != null) {
                  System.err.println("set: " + task);

                  // create archive request and parse parameters to get
                  // all the settings
                  RepletRequest info = ServletRepository.
                     createRequest("", req, res, true);
                  String repository = info.getString("folder") + "/" + 
                     info.getString("report");
                  int format = info.getInt("format");
                  String comment = info.getString("comment");
                  String[] usersR = (String[]) info.getArray("usersR");
                  String[] usersW = (String[]) info.getArray("usersW");
                  String[] usersD = (String[]) info.getArray("usersD");
                  String[] groupsR = (String[]) info.getArray("groupsR");
                  String[] groupsW = (String[]) info.getArray("groupsW");
                  String[] groupsD = (String[]) info.getArray("groupsD");
                  Permission perm = null;

                  // A Permission is built only when at least one of the six lists is non-empty;
                  // otherwise null is passed, meaning no explicit permission.
                  if((usersR != null && usersR.length > 0) ||
                     (usersW != null && usersW.length > 0) ||
                     (usersD != null && usersD.length > 0) ||
                     (groupsR != null && groupsR.length > 0) || 
                     (groupsW != null && groupsW.length > 0) ||
                     (groupsD != null && groupsD.length > 0)) {
                     perm = new Permission();
                     perm.setReadUsers(usersR);
                     perm.setWriteUsers(usersW);
                     perm.setDeleteUsers(usersD);
                     perm.setReadGroups(groupsR);
                     perm.setWriteGroups(groupsW);
                     perm.setDeleteGroups(groupsD);
                  }

                  // The rule is "age", "date" or "version". Any other value, such as a disabled
                  // choice, leaves rule null. A missing rule throws, and the outer catch handles
                  // it.
                  String type = info.getString("rule");
                  ArchiveRule rule = null;

                  if(type.equals("age")) {
                     int years = info.getInt("years");
                     int months = info.getInt("months");
                     int days = info.getInt("days");

                     rule = new AgeArchiveRule(years, months, days);
                  }
                  else if(type.equals("date")) {
                     int year = info.getInt("year");
                     int month = info.getInt("month");
                     int day = info.getInt("day");

                     rule = new DateArchiveRule(year, month, day);
                  }
                  else if(type.equals("version")) {
                     int versions = info.getInt("versions");

                     rule = new VersionArchiveRule(versions);
                  }

                  // set archive
                  ract.saveInArchive(repository, format, perm, rule, comment);

                  // After saving, the response is a page that closes its own window. This branch
                  // does not call TaskUtil.save.
                  out.println("<html><body " + "onLoad='close()'></body></html>");
                  out.flush();
                  return;
               }

               // existing settings
               String repository = ract.getArchivePath();
               // The action's stored archive settings are read so the form can preselect them.
               int format = ract.getArchiveFormat();
               Permission perm = ract.getArchivePermission();
               ArchiveRule rule = ract.getArchiveRule();
               String old_comment = ract.getArchiveComment();

               // pre-select previous settings
               if(repository != null) {
                  // The stored path is split back into report name and folder with SUtil,
                  // mirroring the "folder/report" form used on save.
                  dict.put("archive.report", SUtil.getName(repository));
                  dict.put("archive.folders.def", toVector(new String [] {SUtil.getFolder(repository)}));
               }

               if(old_comment != null) {
                  dict.put("archive.comment", old_comment);
               }

               // selection
               dict.put("closeOnSubmit", "window.close();");
               dict.put("archive.folders", folders);
               // The format number becomes part of the key, for example "archive.format.2", so the
               // template can mark that option as selected.
               dict.put("archive.format." + format, "selected");

               // A missing or disabled rule checks the disabled option.
               if(rule == null || rule instanceof DisableArchiveRule) {
                  dict.put("archive.rule.disabled", "checked");
               }
               else if(rule instanceof AgeArchiveRule) {
                  AgeArchiveRule arule = (AgeArchiveRule) rule;

                  dict.put("archive.rule.age", "checked");
                  dict.put("age.years." + arule.getYears(), "selected");
                  dict.put("age.months." + arule.getMonths(), "selected");
                  dict.put("age.days." + arule.getDays(), "selected");
               }
               else if(rule instanceof DateArchiveRule) {
                  // Calendar.MONTH is zero-based, so a March date gives "date.month.2";
                  // Calendar.DATE is the day of the month.
                  Date date = ((DateArchiveRule) rule).getDate();
                  Calendar cal = new GregorianCalendar();
                  cal.setTime(date);

                  dict.put("archive.rule.date", "checked");
                  dict.put("date.year", cal.get(Calendar.YEAR) + "");
                  dict.put("date.month." + cal.get(Calendar.MONTH), "selected");
                  dict.put("date.day." + cal.get(Calendar.DATE), "selected");
               }
               else if(rule instanceof VersionArchiveRule) {
                  dict.put("archive.rule.version", "checked");

                  int versions = ((VersionArchiveRule) rule).getVersions();
                  dict.put("version.versions", versions + "");
               }

               // versioned?
               if(versioned) {
                  // VERSIONED and PERMISSION are put as empty-string markers.
                  dict.put("VERSIONED", "");
               }

               // security?
               if(archiveSecurity != null) {
                  // The same user and group lists are offered for the read, write and delete
                  // choices.
                  dict.put("PERMISSION", "");

                  String[] users = archiveSecurity.getUsers();
                  String[] groups = archiveSecurity.getGroups();

                  dict.put("archive.usersR", users);
                  dict.put("archive.usersW", users);
                  dict.put("archive.usersD", users);
                  dict.put("archive.groupsR", groups);
                  dict.put("archive.groupsW", groups);
                  dict.put("archive.groupsD", groups);

                  if(perm != null) {
                     dict.put("archive.usersR.def", toVector(perm.getReadUsers()));
                     dict.put("archive.usersW.def", toVector(perm.getWriteUsers()));
                     dict.put("archive.usersD.def", toVector(perm.getDeleteUsers()));
                     dict.put("archive.groupsR.def", toVector(perm.getReadGroups()));
                     dict.put("archive.groupsW.def", toVector(perm.getWriteGroups()));
                     dict.put("archive.groupsD.def", toVector(perm.getDeleteGroups()));
                  }
                  else {
                     // With no stored permission, the folder-permission option is checked.
                     dict.put("permission.folder", "checked");
                  }
               }
            }

            // The archive template is rendered even when no task name is given.
            HTMLUtil.copyTemplate("/fendato/sree/web/saveA.html", out, dict);
         }
         // Security panel
         else if(screen.equals("users")) {
            // Removals take the name selected in the list and are saved immediately.
            if(req.getParameter("remove_user") != null) {
               security.removeUser(req.getParameter("userlist"));
               security.save();
            }

            if(req.getParameter("remove_group") != null) {
               security.removeGroup(req.getParameter("grouplist"));
               security.save();
            }

            // The default-user and default-group lists share the same Vector objects as the plain
            // lists.
            dict.put("user.list", toVector(security.getAllUsers()));
            dict.put("group.list", toVector(security.getAllGroups()));
            dict.put("def.user.list", dict.get("user.list"));
            dict.put("def.group.list", dict.get("group.list"));

            // The default user and group lists arrive comma-separated and replace the stored
            // defaults.
            if(req.getParameter("set") != null) {
               String userlist = req.getParameter("defuserlist");
               String grouplist = req.getParameter("defgrouplist");

               security.setDefaultUsers(Util.split(userlist, ','));
               security.setDefaultGroups(Util.split(grouplist, ','));
               security.save();
            }

            // The submitted selections are echoed back so the lists keep their selection after the
            // page reloads.
            dict.put("user.list.def", toVector(req.getParameter("userlist")));
            dict.put("group.list.def", toVector(req.getParameter("grouplist")));

            dict.put("def.user.list.def", toVector(security.getDefaultUsers()));
            dict.put("def.group.list.def", toVector(security.getDefaultGroups()));

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/users.html", out, dict);
         }
         else if(screen.equals("add_user")) {
            // On OK, the password is stored and the popup reloads its opener and closes itself.
            if(req.getParameter("ok") != null) {
               dict.put("onLoad", "opener.location.reload(); self.close();");
               security.setUserPassword(req.getParameter("user"),
                                        req.getParameter("password"));
               security.save();
            }

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/add_user.html", out, dict);
         }
         else if(screen.equals("password")) {
            // The user name is echoed into the form so the same user is edited on resubmit.
            String user = req.getParameter("user");

            if(user != null) {
               dict.put("user", user);
            }

            if(req.getParameter("ok") != null) {
               security.setUserPassword(user, req.getParameter("password"));
               security.save();
            }

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/password.html", out, dict);
         }
         else if(screen.equals("add_group")) {
            if(req.getParameter("ok") != null) {
               dict.put("onLoad", "opener.location.reload(); self.close();");
               security.addGroup(req.getParameter("group"));
               security.save();
            }

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/add_group.html", out, dict);
         }
         else if(screen.equals("edit_group")) {
            // On OK, the group's member list is replaced with the comma-separated users and the
            // window closes.
            String group = req.getParameter("group");

            if(group != null) {
               dict.put("group", group);
            }

            if(req.getParameter("ok") != null) {
               security.
                  setGroupUsers(group, Util.split(req.getParameter("userlist"),
                                                  ','));
               dict.put("onLoad", "window.close()");
               security.save();
            }

            dict.put("user.list", toVector(security.getAllUsers()));
            dict.put("user.list.def", toVector(security.getGroupUsers(group)));

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/edit_group.html", out, dict);
         }
         // repository panel
         else if(screen.equals("repository")) {
            // extractProperties copies every "__" field into SreeEnv; the uniqueness flag is
            // stored as "true" whenever its parameter is absent.
            if(req.getParameter("set") != null) {
               extractProperties(req);

               String unique = req.getParameter("query_variable_unique");
               SreeEnv.setProperty("query.variable.unique", unique == null ? "true" : unique);
               saveSreeEnv();
            }

            // An unset flag reads as "true", so the box is checked by default.
            String prop = SreeEnv.getProperty("query.variable.unique", "true");

            if(prop != null) {
               prop = prop.toLowerCase();
               dict.put("query_variable_unique", prop.equals("true") ? 
                  "checked" : "");
            }

            // The protocol value becomes part of a key such as "protocol.<value>"; an unset
            // property yields the key "protocol.null".
            prop = SreeEnv.getProperty("replet.repository.protocol");
            dict.put("protocol." + prop, "selected");

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/repository.html", out, dict);
         }
         // pdf panel
         else if(screen.equals("pdf")) {
            // The font mapping is a list of name:value entries, each ending in ';'. Adding appends
            // the placeholder entry "font:new font;". add_prop and remove_prop do not call
            // saveSreeEnv; the file is written only on "set".
            if(req.getParameter("add_prop") != null) {
               String mapping = SreeEnv.getProperty("pdf.font.mapping", "");
               SreeEnv.setProperty("pdf.font.mapping", mapping + 
                  "font:new font;");
            }
            else if(req.getParameter("remove_prop") != null) {
               // The form numbers only well-formed entries (extra0, extra1, ...), so n advances
               // only past entries that pass the same check used to render them, while i walks
               // every split entry. For example, entries [a:b, bad, c:d] give extra0 to a:b and
               // extra1 to c:d, and "bad" is never numbered and stays in the result.
               int count = Integer.parseInt(req.getParameter("count"));

               String prop2 = SreeEnv.getProperty("pdf.font.mapping", "");
               StringBuffer mappings = new StringBuffer();
               String[] props2 = Util.split(prop2, ';');
               boolean[] remove = new boolean[props2.length];

               for(int i = 0, n = 0; i < props2.length; i++) {
                  String[] properties = Util.split(props2[i], ':');

                  if(properties.length != 2 || properties[0].length() ==
                     0 || properties[1].length() == 0) {
                     continue;
                  }

                  String remove_prop = req.getParameter("extra" + n++);

                  if(remove_prop != null) {
                     remove[i] = true;
                  }
               }

               for(int i = 0; i < props2.length; i++) {
                  if(remove[i]) {
                     continue;
                  }

                  mappings.append(props2[i] + ";");
               }

               // When every entry has been removed, null is passed instead of an empty string.
               SreeEnv.setProperty("pdf.font.mapping", mappings.length() > 0 ?
                                   mappings.toString() : null);
            }
            else if(req.getParameter("set") != null) {
               extractProperties(req);

               // An unchecked box sends nothing, so each absent checkbox is stored as "false".
               String compress = req.getParameter("pdftext");
               SreeEnv.setProperty("pdf.compress.text", compress == null ?
                                   "false" : compress);

               compress = req.getParameter("pdfimage");
               SreeEnv.setProperty("pdf.compress.image", compress == null ?
                                   "false" : compress);

               String ascii = req.getParameter("pdfascii");
               SreeEnv.setProperty("pdf.output.ascii", ascii == null ?
                                   "false" : ascii);

               String symbol = req.getParameter("pdfsymbols");
               SreeEnv.setProperty("pdf.map.symbols", symbol == null ?
                                   "false" : symbol);
							  
               // The mapping is rebuilt only from the rows the form sent, nameN:valueN for N below
               // count. Malformed entries that were never shown are therefore dropped here.
               int count = Integer.parseInt(req.getParameter("count"));
               StringBuffer mappings = new StringBuffer();

               for(int i = 0; i < count; i++) {
                  mappings.append(req.getParameter("name" + i) + ":" +
                                  req.getParameter("value" + i) + ";");
               }

               SreeEnv.setProperty("pdf.font.mapping", mappings.length() > 0 ?
                                   mappings.toString() : null);
               saveSreeEnv();
            }

            // Unset text compression, image compression and ASCII output read as "true", and
            // symbol mapping reads as "false".
            String prop = SreeEnv.getProperty("pdf.compress.text", "true");

            if(prop != null) {
               prop = prop.toLowerCase();
               dict.put("pdftext", prop.equals("true") ? 
                  "checked" : "");
            }

            prop = SreeEnv.getProperty("pdf.compress.image", "true");

            if(prop != null) {
               prop = prop.toLowerCase();
               dict.put("pdfimage", prop.equals("true") ? 
                  "checked" : "");
            }

            prop = SreeEnv.getProperty("pdf.output.ascii", "true");

            if(prop != null) {
               prop = prop.toLowerCase();
               dict.put("pdfascii", prop.equals("true") ? 
                  "checked" : "");
            }

            prop = SreeEnv.getProperty("pdf.map.symbols", "false");

            if(prop != null) {
               prop = prop.toLowerCase();
               dict.put("pdfsymbols", prop.equals("true") ?
                        "checked" : "");
            }

            StringBuffer mappings = new StringBuffer();
            int count = 0;

            prop = SreeEnv.getProperty("pdf.font.mapping");

            if(prop != null) {
               String[] props2 = Util.split(prop, ';');

               for(int i = 0; i < props2.length; i++) {
                  String[] properties = Util.split(props2[i], ':');

                  if(properties.length != 2 || properties[0].length() ==
                     0 || properties[1].length() == 0) {
                     continue;
                  }

                  // Each well-formed entry renders a removal checkbox extraN, an editable name and
                  // an editable value. The final count tells the form how many rows to send back.
                  mappings.append("<tr><td><input " +
                                  "type=checkbox name=extra" + count + " " +
                                  "value=\"" + properties[0] + "\"></td>");
                  mappings.append("<td><input type=text " +
                                  "name=name" + count + " " +
                                  "value=\"" + properties[0] + "\"></td>");
                  mappings.append("<td>=</td>");
                  mappings.append("<td><input type=text " +
                                  "name=value" + count + " " +
                                  "value=\"" + properties[1] + "\"></td></tr>");
                  count++;
               }
            }

            dict.put("count", new Integer(count));
            dict.put("proplist", mappings.toString());
            HTMLUtil.copyTemplate("/fendato/sree/web/adm/pdf.html", out, dict);
         }
         else if(screen.equals("html")) {
            // Each checkbox below stores "false" when it is absent from the request.
            if(req.getParameter("set") != null) {
               extractProperties(req);

               String frameset = req.getParameter("frameset");
               SreeEnv.setProperty("html.viewer.frameset", frameset == null ?
                  "false" : frameset);

               String window = req.getParameter("pagewin");
               SreeEnv.setProperty("html.page.window", window == null ?
                  "false" : window);

               window = req.getParameter("showwin");
               SreeEnv.setProperty("html.showreplet.window", window == null ?
                  "false" : window);

               String toolbar = req.getParameter("text_toolbar");
               SreeEnv.setProperty("html.toolbar.text", toolbar == null ?
                  "false" : toolbar);

               toolbar = req.getParameter("find_button");
               SreeEnv.setProperty("html.find.button", toolbar == null ?
                  "false" : toolbar);

               toolbar = req.getParameter("findNext_button");
               SreeEnv.setProperty("html.findNext.button", toolbar == null ?
                  "false" : toolbar);

               toolbar = req.getParameter("pdf_button");
               SreeEnv.setProperty("html.pdf.button", toolbar == null ?
                  "false" : toolbar);

               toolbar = req.getParameter("mail_button");
               SreeEnv.setProperty("html.mail.button", toolbar == null ?
                  "false" : toolbar);

               toolbar = req.getParameter("toc_button");
               SreeEnv.setProperty("html.toc.button", toolbar == null ?
                  "false" : toolbar);

               toolbar = req.getParameter("export_button");
               SreeEnv.setProperty("html.export.button", toolbar == null ?
                  "false" : toolbar);

               toolbar = req.getParameter("refresh_button");
               SreeEnv.setProperty("html.refresh.button", toolbar == null ?
                  "false" : toolbar);

               saveSreeEnv();
            }

            String prop = SreeEnv.getProperty("html.viewer.frameset", "true");

            if(prop != null) {
               prop = prop.toLowerCase();
               dict.put("frameset", prop.equals("true") ? 
                  "checked" : "");
            }

            prop = SreeEnv.getProperty("html.page.window", "true");

            if(prop != null) {
               prop = prop.toLowerCase();
               dict.put("pagewin", prop.equals("true") ? 
                  "checked" : "");
            }

            prop = SreeEnv.getProperty("html.showreplet.window", "true");

            if(prop != null) {
               prop = prop.toLowerCase();
               dict.put("showwin", prop.equals("true") ? 
                  "checked" : "");
            }

            // HTML toolbar buttons
            prop = SreeEnv.getProperty("html.toolbar.text", "true");
            // Unlike the flags above, these buttons are unchecked only by an explicit value other
            // than "true"; unset properties default to "true" and show checked.
            dict.put("text_toolbar", prop != null && 
                     !prop.toLowerCase().equals("true") ? "" : "checked");
            prop = SreeEnv.getProperty("html.find.button", "true");
            dict.put("find_button", prop != null && 
                     !prop.toLowerCase().equals("true") ? "" : "checked");
            prop = SreeEnv.getProperty("html.findNext.button", "true");
            dict.put("findNext_button", prop != null && 
                     !prop.toLowerCase().equals("true") ? "" : "checked");
            prop = SreeEnv.getProperty("html.pdf.button", "true");
            dict.put("pdf_button", prop != null && 
                     !prop.toLowerCase().equals("true") ? "" : "checked");
            prop = SreeEnv.getProperty("html.mail.button", "true");
            dict.put("mail_button", prop != null && 
                     !prop.toLowerCase().equals("true") ? "" : "checked");
            prop = SreeEnv.getProperty("html.toc.button", "true");
            dict.put("toc_button", prop != null && 
                     !prop.toLowerCase().equals("true") ? "" : "checked");
            prop = SreeEnv.getProperty("html.export.button", "true");
            dict.put("export_button", prop != null && 
                     !prop.toLowerCase().equals("true") ? "" : "checked");
            prop = SreeEnv.getProperty("html.refresh.button", "true");
            dict.put("refresh_button", prop != null && 
                     !prop.toLowerCase().equals("true") ? "" : "checked");
            HTMLUtil.copyTemplate("/fendato/sree/web/adm/html.html", out, dict);
         }
         else if(screen.equals("security")) {
            if(req.getParameter("set") != null) {
               // The generic "__" fields are saved to the properties file, and then the security
               // provider's own data is saved.
               extractProperties(req);
               saveSreeEnv();
               security.save();
            }

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/security.html", out, dict);
         }
         else if(screen.equals("mail")) {
            if(req.getParameter("set") != null) {
               extractProperties(req);
               saveSreeEnv();
            }

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/mail.html", out, dict);
         }
         else if(screen.equals("scheduler")) {
            if(req.getParameter("set") != null) {
               // Besides the properties, the in-memory task list is written out on save.
               extractProperties(req);
               saveSreeEnv();
               TaskUtil.save(tasks.elements());
            }

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/scheduler.html", out, dict);
         }
         else if(screen.equals("misc")) {
            if(req.getParameter("set") != null) {
               extractProperties(req);

               // An absent stderr box is stored as "false"; an unset value later reads as "true".
               String flag = req.getParameter("stderr");
               SreeEnv.setProperty("log.output.stderr",
                                   flag == null ? "false" : flag);
               saveSreeEnv();
            }
            
            String prop = SreeEnv.getProperty("log.output.stderr", "true");

            if(prop != null) {
               prop = prop.toLowerCase();
               dict.put("stderr", prop.equals("true") ? "checked" : "");
            }
            
            // The sort setting is lower-cased into a key such as "sort.<value>" so the template
            // can preselect it.
            String sort = SreeEnv.getProperty("repository.tree.sort");

            if(sort != null) {
               dict.put("sort." + sort.toLowerCase(), "selected");
            }

            HTMLUtil.copyTemplate("/fendato/sree/web/adm/misc.html", out, dict);
         }
         else if(screen.equals("extra")) {
            // Numbering starts at 1 and takes the first unused slot; for example, with extra.1 and
            // extra.2 present, extra.3 is created empty.
            if(req.getParameter("add_prop") != null) {
               int seq = 1;

               for(;; seq++) {
                  if(SreeEnv.getProperty("extra." + seq) == null) {
                     SreeEnv.setProperty("extra." + seq, "");
                     break;
                  }
               }
            }
            else if(req.getParameter("remove_prop") != null) {
               // The removal checkboxes carry full property names such as "extra.3", which are
               // removed directly.
               int count = Integer.parseInt(req.getParameter("count"));

               for(int i = 0; i < count; i++) {
                  String remove_prop = req.getParameter("extra" + i);

                  if(remove_prop != null) {
                     SreeEnv.remove(remove_prop);
                  }
               }
            }
            else if(req.getParameter("set") != null) {
               // Every extra.* property is removed first and then recreated from the submitted
               // rows, so renamed or edited rows replace the old keys.
               int count = Integer.parseInt(req.getParameter("count"));
               Enumeration props = SreeEnv.getProperties().keys();

               while(props.hasMoreElements()) {
                  String name = (String) props.nextElement();

                  if(name.startsWith("extra.")) {
                     SreeEnv.remove(name);
                  }
               }

               for(int i = 0; i < count; i++) {
                  // The stored key is "extra." followed by the name typed in the row.
                  SreeEnv.setProperty("extra." +
                                      req.getParameter("name" + i),
                                      req.getParameter("value" + i));
               }

               saveSreeEnv();
            }

            // Only extra.* properties are listed; substring(6) drops the six-character "extra."
            // prefix for the editable name.
            Enumeration props = SreeEnv.getProperties().keys();
            StringBuffer env = new StringBuffer();
            int count = 0;

            while(props.hasMoreElements()) {
               String name = (String) props.nextElement();

               if(name.startsWith("extra.")) {
                  env.append("<tr><td><input type=checkbox " +
                             "name=extra" + count + " value=\"" + name +
                             "\"></td>");
                  env.append("<td>extra.<input type=text " +
                             "name=name" + count + " value=\"" +
                             name.substring(6) + "\"></td>");
                  env.append("<td>=</td>");
                  env.append("<td><input type=text " +
                             "name=value" + count + " value=\"" + 
                             SreeEnv.getProperty(name) +
                             "\"></td></tr>");
                  count++;
               }
            }
            
            dict.put("count", new Integer(count));
            dict.put("proplist", env.toString());
            HTMLUtil.copyTemplate("/fendato/sree/web/adm/extra.html", out, dict);
         }
         // Extract static resources from jar file

         else if(screen.equals("resource")) {
            // The name is relative to the web resource folder. GIF names get an image content
            // type, and everything else is sent as HTML.
            String resource = req.getParameter("name");

            if(resource.toLowerCase().endsWith(".gif")) {
               res.setContentType("image/gif");
            }
            else {
               res.setContentType("text/html");
            }

            try {
               // only the resources under the web folder are served
               if(resource.startsWith("/") || resource.indexOf("..") >= 0) {
                  // A name starting with "/" or containing ".." is rejected, so lookups stay under
                  // /fendato/sree/web/.
                  throw new IOException("Resource not found: " + resource);
               }

               String path = "/fendato/sree/web/" + resource;

               // HTML resources are filled in from the dictionary like the screens are, while
               // other files are copied byte for byte.
               if(resource.endsWith(".html")) {
                  HTMLUtil.copyTemplate(path, out, dict);
               }
               else {
                  HTMLUtil.copyResource(path, res.getOutputStream());
               }

               res.getOutputStream().flush();
            }
            catch(Throwable e) {
               SreeLog.print(e);
               error(out, "Resource not found: " + resource);
            }
         }
         else { // # and blank
            // Any other screen value, including "blank", gets an empty page.
            out.println("<HTML><BODY>&nbsp;</BODY></HTML>");
         }
      }
      catch(Throwable e) {
         // Any failure in a screen is logged and shown inside the page instead of being passed to
         // the container.
         SreeLog.print(e);
         error(out, "<h2>Internal Error: </h2>" + e.toString());
      }

      // A single flush at the end sends whatever the writer still holds, after all direct stream
      // writes.
      out.flush();
   }

   /**
    * Process an HTTP POST request from a client.
    *
    * @param req the servlet request.
    * @param res the servlet response.
    */
   public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
   {
      // POST is handled exactly like GET, so forms may use either method, and both share doGet's
      // synchronization.
      doGet(req, res);        
   }

   // print an error message to a print writer.
   void error(PrintWriter out, String msg) {
      // The message is inserted into the HTML as is.
      out.println("<h2>Error: " + msg + "</h2>");
   }

   // get a list html input elements to modify parameters for a request.
   String getParameterList(RepletRequest request) {
      // Rows are numbered in the order of getParameterNames. Each row has a removal checkbox
      // paramN holding the name, a text field nameN, a hidden typeN and a valueN input.
      // getRepletRequest and the remove loops read these fields back by the same N.
      StringBuffer paramlist = new StringBuffer();

      if(request != null) {
         Enumeration names = request.getParameterNames();

         for(int i = 0; names.hasMoreElements(); i++) {
            String param = (String) names.nextElement();
            Object obj = request.getParameter(param);

            paramlist.append("<tr><td><input type=checkbox " +
                             "name=param" + i + " " +
                             "value='" + param + "'></td><td>" + 
                             "<input type=text " +
                             "name=name" + i + " " +
                             "value='" + param + "'></td><td>&nbsp;=&nbsp;</td><td>");

            // A Boolean is a checkbox whose value is the field name. getRepletRequest treats the
            // presence of the field as true and its absence as false.
            if(obj instanceof Boolean) {
               paramlist.append("<input type=hidden " +
                                "name=type" + i + " " +
                                "value=Boolean>" +
                                "<input type=checkbox " +
                                "name=value" + i + " " +
                                "value=value" + i);
               paramlist.append(((Boolean)obj).booleanValue() ?
                                "checked" : "");
               paramlist.append("></td></tr>");
            }
            else if(obj instanceof Integer) {
               paramlist.append("<input type=hidden " +
                                "name=type" + i + " " +
                                "value=Integer>" +
                                "<input type=text " +
                                "name=value" + i + " " +
                                "value='" + obj + "'>");
               paramlist.append("</td></tr>");
            }
            else if(obj instanceof Double) {
               paramlist.append("<input type=hidden " +
                                "name=type" + i + " " +
                                "value=Double>" +
                                "<input type=text " +
                                "name=value" + i + " " +
                                "value='" + obj + "'>");
               paramlist.append("</td></tr>");
            }
            else if(obj instanceof Date) {
               long time = ((Date) obj).getTime();
               String value = "";

               // dates within the first two days of the epoch are times
               if(time <= 1000 * 60 * 60 * 24 * 2) {
                  value = SUtil.getTimeFormat().format((Date) obj);
                  paramlist.append("<input type=hidden " +
                                   "name=type" + i + " " +
                                   "value=Time>" +
                                   "<input type=text " +
                                   "name=value" + i + " " +
                                   "value='" + value + "'>");
               }
               else {
                  value = SUtil.getDateFormat().format((Date) obj);
                  paramlist.append("<input type=hidden " +
                                   "name=type" + i + " " +
                                   "value=Date>" +
                                   "<input type=text " +
                                   "name=value" + i + " " +
                                   "value='" + value + "'>");
               }

               paramlist.append("</td></tr>");
            }
            else {
               // Any other value, including a String, is written as a String field using its
               // toString; a null value becomes the text "null".
               paramlist.append("<input type=hidden " +
                                "name=type" + i + " " +
                                "value=String>" +
                                "<input type=text " +
                                "name=value" + i + " " +
                                "value='" + obj + "'>");
               paramlist.append("</td></tr>");
            }
         }
      }

      return paramlist.toString();
   }

   // get a replet request from html elements.
   RepletRequest getRepletRequest(String type, HttpServletRequest req) {
      // Rows are read from name0 upward until the first missing nameN, so a gap in the numbering
      // ends the list. The type field picks the conversion. On any failure, the raw string is
      // stored instead; for example, type Integer with value "abc" becomes the String "abc".
      RepletRequest request = new RepletRequest(type);

      for(int i = 0;; i++) {
         String name = req.getParameter("name" + i);

         if(name == null) {
            break;
         }

         String stype = req.getParameter("type" + i);
         String value = req.getParameter("value" + i);

         try {
            if(stype.equals("Boolean")) {
               // A Boolean is true exactly when its checkbox field was sent.
               request.setParameter(name, new Boolean(value != null));
            }
            else if(stype.equals("Integer")) {
               request.setParameter(name, Integer.valueOf(value));
            }
            else if(stype.equals("Double")) {
               request.setParameter(name, Double.valueOf(value));
            }
            else if(stype.equals("Date")) {
               request.setParameter(name, SUtil.getDateFormat().parse(value));
            }
            else if(stype.equals("Time")) {
               request.setParameter(name, SUtil.getTimeFormat().parse(value));
            }
            else {
               request.setParameter(name, value);
            }
         }
         catch(Throwable e) {
            SreeLog.print(e);
            e.printStackTrace();
            request.setParameter(name, value);
         }
      }

      return request;
   }

   // get the index of a task.
   int findTask(String task) {
      // The search is linear and returns the first task with an equal name, or -1 when none
      // matches.
      for(int i = 0; i < tasks.size(); i++) {
         if(((ScheduleTask) tasks.elementAt(i)).getName().equals(task)) {
            return i;
         }
      }

      return -1;
   }

   // get the type of a schedule condition.
   String getConditionType(ScheduleCondition cond) {
      // The integer type selects which fields are put for the template and indexes cond_types for
      // the template name. For example, type 2 returns "day_of_month". A type outside 0 to 5
      // throws.
      if(cond instanceof TimeCondition) {
         TimeCondition tcond = (TimeCondition) cond;
         int type = tcond.getType();

         // type indexes match the entries of cond_types
         switch(type) {
         case 0:
            dict.put("cond.datetime",
                     SUtil.getDateTimeFormat().format(tcond.getDate()));
            break;

         case 1:
            dict.put("cond.hour", new Integer(tcond.getHour()));
            dict.put("cond.minute", new Integer(tcond.getMinute()));
            dict.put("cond.second", new Integer(tcond.getSecond()));
            break;

         case 2:
            int dom = tcond.getDayOfMonth();

            // A negative day of month counts from the end of the month; for example, -1 puts
            // "cond.last1".
            if(dom < 0) {
               dict.put("cond.last" + Math.abs(dom), "selected");
            }
            else {
               dict.put("cond." + dom, "selected");
            }

            dict.put("cond.hour", new Integer(tcond.getHour()));
            dict.put("cond.minute", new Integer(tcond.getMinute()));
            dict.put("cond.second", new Integer(tcond.getSecond()));
            break;

         case 3:
            dict.put("cond." + tcond.getDayOfWeek(), "selected");
            dict.put("cond.hour", new Integer(tcond.getHour()));
            dict.put("cond.minute", new Integer(tcond.getMinute()));
            dict.put("cond.second", new Integer(tcond.getSecond()));
            break;

         case 4:
            dict.put("cond." + tcond.getDayOfWeek(), "selected");
            dict.put("wom." + tcond.getWeekOfMonth(), "selected");
            dict.put("cond.hour", new Integer(tcond.getHour()));
            dict.put("cond.minute", new Integer(tcond.getMinute()));
            dict.put("cond.second", new Integer(tcond.getSecond()));
            break;

         case 5:
            dict.put("cond." + tcond.getDayOfWeek(), "selected");
            dict.put("woy." + tcond.getWeekOfYear(), "selected");
            dict.put("cond.hour", new Integer(tcond.getHour()));
            dict.put("cond.minute", new Integer(tcond.getMinute()));
            dict.put("cond.second", new Integer(tcond.getSecond()));
            break;
         }

         return cond_types[type];
      }
      else if(cond instanceof CompletionCondition) {
         // A completion condition offers the whole task list to choose from.
         dict.put("task.list", tasks);
         return "completion";
      }
      else {
         // Any other condition kind returns null, which the condition screen turns into the
         // template path ".../adm/null.html".
         return null;
      }
   }

   // add a request parameter based on type.
   void addParameter(RepletRequest info, String type) {
      // The numbering starts at count + 1 and skips names already taken. For example, with two
      // parameters it tries Parameter3, then Parameter4 if Parameter3 exists.
      String param = "Parameter";
      int i = info.getParameterCount() + 1;

      for(; true; i++) {
         if(info.getParameter(param + i) == null) {
            param += i;
            break;
         }
      }

      // A null type adds a String. An unrecognised type adds nothing, although a free name was
      // still chosen.
      if(type == null || type.equals("String")) {
         info.setParameter(param, "");
      }
      else if(type.equals("Boolean")) {
         info.setParameter(param, new Boolean(false));
      }
      else if(type.equals("Integer")) {
         info.setParameter(param, new Integer(0));
      }
      else if(type.equals("Double")) {
         info.setParameter(param, new Double(0));
      }
      else if(type.equals("Date")) {
         info.setParameter(param, new Date());
      }
      else if(type.equals("Time")) {
         // A Time is stored as Date(0), which falls in getParameterList's time range.
         info.setParameter(param, new Date(0L));
      }
   }

   // create a <tt>ScheduleCondition</tt> from the request parameters.
   // the "type" parameter selects the kind of condition, the other
   // parameters hold its values.
   ScheduleCondition createCondition(HttpServletRequest req) throws Exception {
      // A missing type returns null. Each kind reads its own fields, and a missing or non-numeric
      // number makes parseInt throw, which the condition screen reports as invalid data.
      String type = req.getParameter("type");

      if(type == null) {
         return null;
      }

      if(type.equals("at")) {
         String datetime = req.getParameter("datetime");
         return TimeCondition.at(SUtil.getDateTimeFormat().parse(datetime));
      }
      else if(type.equals("every_day")) {
         return TimeCondition.at(Integer.parseInt(req.getParameter("hour")),
                                 Integer.parseInt(req.getParameter("minute")),
                                 Integer.parseInt(req.getParameter("second")));
      }
      else if(type.equals("day_of_month")) {
         return TimeCondition.
               atDayOfMonth(Integer.parseInt(req.getParameter("dom")),
                            Integer.parseInt(req.getParameter("hour")),
                            Integer.parseInt(req.getParameter("minute")),
                            Integer.parseInt(req.getParameter("second")));
      }
      else if(type.equals("day_of_week")) {
         return TimeCondition.
               atDayOfWeek(Integer.parseInt(req.getParameter("dow")),
                           Integer.parseInt(req.getParameter("hour")),
                           Integer.parseInt(req.getParameter("minute")),
                           Integer.parseInt(req.getParameter("second")));
      }
      else if(type.equals("week_of_month")) {
         return TimeCondition.
               atWeekOfMonth(Integer.parseInt(req.getParameter("wom")),
                             Integer.parseInt(req.getParameter("dow")),
                             Integer.parseInt(req.getParameter("hour")),
                             Integer.parseInt(req.getParameter("minute")),
                             Integer.parseInt(req.getParameter("second")));
      }
      else if(type.equals("week_of_year")) {
         return TimeCondition.
               atWeekOfYear(Integer.parseInt(req.getParameter("woy")),
                            Integer.parseInt(req.getParameter("dow")),
                            Integer.parseInt(req.getParameter("hour")),
                            Integer.parseInt(req.getParameter("minute")),
                            Integer.parseInt(req.getParameter("second")));
      }
      else if(type.equals("completion")) {
         return new CompletionCondition(req.getParameter("task"));
      }

      return null;
   }

   /**
    * The order must match the TimeCondition type numbers used by getConditionType: index 0 is "at"
    * and index 5 is "week_of_year".
    */
   static final String[] cond_types = {"at", "every_day", "day_of_month",
      "day_of_week", "week_of_month", "week_of_year"};

   // extract the parameters starting with "__" and replace '_' with '.'
   // and set to SreeEnv.
   void extractProperties(HttpServletRequest req) {
      // For example, "__mail_smtp_host" sets "mail.smtp.host". Every underscore after the prefix
      // becomes a dot, so this path cannot set a property whose name contains an underscore.
      Enumeration parameters = req.getParameterNames();

      while(parameters.hasMoreElements()) {
         String parameter = (String) parameters.nextElement();

         if(parameter.startsWith("__")) {
            SreeEnv.setProperty(parameter.substring(2).replace('_', '.'),
                                req.getParameter(parameter));
         }
      }
   }

   // convert an Enumeration to Vector.
   Vector toVector(Enumeration enu) {
      // The enumeration is consumed fully and cannot be reused afterwards.
      Vector vec = new Vector();

      while(enu.hasMoreElements()) {
         vec.addElement(enu.nextElement());
      }

      return vec;
   }

   // convert an Object array to a Vector.
   Vector toVector(Object[] vals) {
      // A null array gives an empty Vector, so templates always receive a list.
      if(vals == null) {
         return new Vector();
      }

      Vector vec = new Vector(vals.length);

      for(int i = 0; i < vals.length; i++) {
         vec.addElement(vals[i]);
      }

      return vec;
   }

   // convert a string to Vector using ',' as delimiter.
   Vector toVector(String strs) {
      // The string is split on commas and handed to the array overload.
      return toVector(Util.split(strs, ','));
   }

   // convert an Object array to a String.
   String toString(Object[] vals) {
      // Values are joined with commas and no spaces; for example, {"lp1","lp2"} gives "lp1,lp2".
      // Each element must be non-null.
      StringBuffer buf = new StringBuffer();

      for(int i = 0; i < vals.length; i++) {
         if(i > 0) {
            buf.append(',');
         }

         buf.append(vals[i].toString());
      }

      return buf.toString();
   }

   void saveSreeEnv()
      throws IOException
   {
      // The target file is taken from sree.properties, then from sree.home plus "sree.properties",
      // then from the first class path entry holding sree.properties directly or under
      // fendato/sree.
      File file = null;
      String tmp = SreeEnv.getProperty("sree.properties");

      if(tmp != null) {
         file = new File(tmp);
      }

      if(file == null) {
         tmp = SreeEnv.getProperty("sree.home");

         if(tmp != null) {
            file = new File(tmp + File.separator + "sree.properties");
         }
      }

      // look for an existing properties file on the class path
      if(file == null) {
         String cp = System.getProperty("java.class.path");
         String ps = System.getProperty("path.separator");
         StringTokenizer tok = new StringTokenizer(cp, ps);

         while(tok.hasMoreTokens()) {
            String dir = tok.nextToken();
            File candidate = new File(dir, "sree.properties");

            if(candidate.exists()) {
               file = candidate;
               break;
            }

            candidate = new File(dir, "fendato/sree/sree.properties");

            if(candidate.exists()) {
               file = candidate;
               break;
            }
         }
      }

      // With no candidate found, the save fails with an IOException, which the calling screen
      // reports.
      if(file == null) {
         throw new IOException("sree.properties file not found");
      }

      // The chosen file is overwritten with every current SreeEnv property, not just the ones
      // changed.
      FileOutputStream fout = new FileOutputStream(file);

      try {
         SreeEnv.getProperties().save(fout, null);
      }
      finally {
         // The stream is closed in finally, so it is released even if writing throws.
         fout.close();
      }
   }

   /**
    * Hashtable used as the template dictionary. Null values are stored as
    * empty strings, and missing keys fall back to the properties.
    */
   static class NestedHashtable extends Hashtable {
      /**
       * The properties given here serve as the fallback for lookups that miss.
       */
      public NestedHashtable(AdmServlet admServlet, Properties prop) {
         this.admServlet = admServlet;
         this.prop = prop;
      }

      public Object put(Object a, Object b) {
         // Hashtable rejects null values, so a null is stored as "" and screens can put lookups
         // that may return null.
         return super.put(a, b == null ? "" : b);
      }

      public Object get(Object key) {
         Object val = super.get(key);

         // Only String keys fall back to the properties, so a template can read any configuration
         // value, such as "sree.home", without a screen putting it.
         return val == null && (key instanceof String) ?
            prop.getProperty((String) key) : val;
      }

      Properties prop;
      private final AdmServlet admServlet;
   }
   
   /**
    * The template dictionary is created in init and cleared at the start of every request.
    */
   Hashtable dict;
   /**
    * Base URI for self-links, taken from the init parameter or from the first request.
    */
   String uri = null;
   RepletRegistry registry;
   DefaultSecurityProvider security = null;
   /**
    * The in-memory task list that every scheduler screen edits; it is written through
    * TaskUtil.save(tasks.elements()).
    */
   Vector tasks = new Vector(); // list of ScheduleTask
   /**
    * Cached provider for archive permissions, built by reflection on the archive screen.
    */
   SecurityProvider archiveSecurity = null;
   /**
    * Class name of the cached archive provider, compared with the configured one to decide when to
    * rebuild it.
    */
   String securityCls = "";
}
