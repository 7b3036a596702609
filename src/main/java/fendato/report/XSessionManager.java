package fendato.report;

import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.event.ExecuteEvent;
import fendato.report.internal.BindableElement;
import fendato.report.internal.BindableTabularElement;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.RuntimeAssetEngine;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.CubeBindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.VariableTable;
import fendato.uql.XDataService;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XTableNode;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.schema.UserVariable;
import fendato.uql.util.XUtil;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The session manager executes reports: the query each bound element names runs in the data
 * service session of the manager with the report's variables, and its result becomes the
 * element's data.
 */
public class XSessionManager {
   /**
    * Get the shared session manager.
    */
   public static synchronized XSessionManager getSessionManager() {
      XSessionManager mgr = (XSessionManager) sessionmap.get(DEFAULT_KEY);

      if(mgr == null) {
         mgr = new XSessionManager();

         try {
            mgr.bind(System.getProperty("user.name"));
            sessionmap.put(DEFAULT_KEY, mgr);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      return mgr;
   }

   /**
    * Drop the session managers, so the next one opens a new session.
    */
   public static synchronized void restart() {
      sessionmap.clear();
   }

   /**
    * Create a session manager; bind opens its session.
    */
   public XSessionManager() {
   }

   /**
    * Create a session manager on an open session of a data service.
    */
   public XSessionManager(XDataService service, Object session) {
      this.service = service;
      this.session = session;
   }

   /**
    * Get the data service the session is open in.
    */
   public XDataService getDataService() {
      return service;
   }

   /**
    * Open the data service session of a user.
    */
   public void bind(Object user) throws java.rmi.RemoteException {
      try {
         service = XFactory.getDataService();
         session = service.bind(user);
      }
      catch(java.rmi.RemoteException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new java.rmi.RemoteException("Data service session not opened: " + ex, ex);
      }
   }

   /**
    * Get the data service session.
    */
   public Object getSession() {
      return session;
   }

   /**
    * Set whether a variable name is unique across the queries of a report.
    */
   public void setVariableNameUnique(boolean unique) {
      this.unique = unique;
   }

   /**
    * Check whether a variable name is unique across the queries of a report.
    */
   public boolean isVariableNameUnique() {
      return unique;
   }

   /**
    * Get the binding of an element, null if it is not bound.
    */
   public BindingAttr getBindingAttr(ReportElement elem) {
      return elem instanceof BindableElement ? ((BindableElement) elem).getBindingAttr() : null;
   }

   /**
    * Execute a report with no variables.
    */
   public void execute(ReportSheet report) throws Exception {
      execute(report, new VariableTable());
   }

   /**
    * Execute a report with variables.
    */
   public void execute(ReportSheet report, VariableTable vars) throws Exception {
      execute(report, vars, null);
   }

   /**
    * Execute a report: every bound element gets the result of its query.
    */
   public void execute(ReportSheet report, VariableTable vars, Principal user)
      throws Exception
   {
      vars = vars == null ? new VariableTable() : vars;
      report.setVariableTable(vars);
      replaceVariables(report, vars);

      Vector elems = report.getAllElements();

      for(int i = 0; i < elems.size(); i++) {
         Object elem = elems.get(i);

         if(elem instanceof BindableElement) {
            BindableElement belem = (BindableElement) elem;
            execute(belem, belem.getBindingAttr(), vars, user, null);
         }
      }

      report.runOnInit();
      report.fireExecuteEvent(new ExecuteEvent(this, report, vars));
   }

   /**
    * Replace the variables of the bindings of a report's elements with their values.
    */
   public static void replaceVariables(ReportSheet report, VariableTable vars) {
      Vector elems = report.getAllElements();

      for(int i = 0; i < elems.size(); i++) {
         Object elem = elems.get(i);

         if(elem instanceof BindableElement &&
            ((BindableElement) elem).getBindingAttr() != null)
         {
            ((BindableElement) elem).getBindingAttr().replaceVariables(vars);
         }
      }
   }

   /**
    * Execute the query of an element's binding and set the result into the element.
    * @param elem the element.
    * @param attr its binding.
    * @param vars the variables.
    * @param user the user.
    * @param ignoredCols the columns not to read (unused by the query).
    */
   public void execute(BindableElement elem, BindingAttr attr, VariableTable vars,
                       Principal user, Hashtable ignoredCols) throws Exception
   {
      SourceAttr source = attr == null ? null : attr.getSourceAttr();

      if(source == null || source.isBlank() ||
         !(elem instanceof BindableTabularElement || elem instanceof MapElementDef))
      {
         return;
      }

      String qname = source.getSource();
      XQuery query = null;
      ReportSheet report = ((fendato.report.internal.BaseElement) elem).getReport();

      if(report != null) {
         query = report.getQuery(qname);
      }

      TableLens table = source.getType() == WORKSHEET_SOURCE ?
         getWorksheetTableLens(qname, report, vars, user) :
         attr instanceof CubeBindingAttr ? toTableLens(service.execute(
            session, ((CubeBindingAttr) attr).createDynamicQuery(), vars, user)) :
         query != null ? getXNodeTableLens(query, vars, user) :
         toTableLens(service.execute(session, qname, vars));

      if(table != null && elem instanceof MapElementDef) {
         ((MapElementDef) elem).setData(table);
      }
      else if(table != null) {
         ((BindableTabularElement) elem).setData(table);
      }
   }

   /**
    * Execute an element of a report with variables.
    */
   public void execute(ReportElement elem, VariableTable vars) throws Exception {
      if(elem instanceof BindableElement) {
         execute((BindableElement) elem, getBindingAttr(elem), vars, null, null);
      }
   }

   /**
    * Execute an element of a report with the report's variables.
    * @param all true to read all rows.
    */
   public void execute(ReportElement elem, boolean all) throws Exception {
      ReportSheet report = elem instanceof fendato.report.internal.BaseElement ?
         ((fendato.report.internal.BaseElement) elem).getReport() : null;
      VariableTable vars = report == null || report.getVariableTable() == null ?
         new VariableTable() : report.getVariableTable();

      execute(elem, vars);
   }

   /**
    * Execute the bound elements of a report with the report's variables.
    * @param all true to read all rows.
    */
   public void execute(ReportSheet report, boolean all) throws Exception {
      VariableTable vars = report.getVariableTable();

      execute(report, vars == null ? new VariableTable() : vars, null);
   }

   /**
    * Run the primary table of a worksheet, read from the asset repository
    * with the report's own queries first.
    * @param id the identifier of the worksheet's asset entry.
    */
   private static TableLens getWorksheetTableLens(String id, ReportSheet report,
                                                  VariableTable vars, Principal user)
      throws Exception
   {
      AssetRepository repository = AssetUtil.getAssetRepository(ReportEnv.isDesignTime());

      if(repository == null) {
         throw new Exception("Asset repository not available");
      }

      Worksheet ws = (Worksheet) new RuntimeAssetEngine(repository, report).getSheet(
         AssetEntry.createAssetEntry(id), user, false, false);
      AssetQuerySandbox box = new AssetQuerySandbox(ws);
      String primary = ws.getPrimaryAssemblyName();
      box.setUser(user);
      box.refreshColumnSelection(primary, true);
      return box.getTableLens(primary, 0, vars);
   }

   /**
    * Run a query and read its result as a table.
    */
   public TableLens getXNodeTableLens(XQuery query, VariableTable vars, Principal user)
      throws Exception
   {
      return toTableLens(service.execute(session, query, vars, user));
   }

   /**
    * Read a query result into a table: the column names are the header row.
    */
   protected static TableLens toTableLens(XNode node) {
      if(!(node instanceof XTableNode)) {
         return null;
      }

      XTableNode tnode = (XTableNode) node;
      int ncol = tnode.getColCount();
      Vector rows = new Vector();

      while(tnode.next()) {
         Object[] row = new Object[ncol];

         for(int c = 0; c < ncol; c++) {
            row[c] = tnode.getObject(c);
         }

         rows.add(row);
      }

      DefaultTableLens lens = new DefaultTableLens(rows.size() + 1, ncol);

      for(int c = 0; c < ncol; c++) {
         lens.setObject(0, c, tnode.getName(c));
      }

      for(int r = 0; r < rows.size(); r++) {
         Object[] row = (Object[]) rows.get(r);

         for(int c = 0; c < ncol; c++) {
            lens.setObject(r + 1, c, row[c]);
         }
      }

      lens.setHeaderRowCount(1);
      return lens;
   }

   /**
    * Get the parameters of the queries of a report.
    * @param prompt true for the parameters the user is prompted for only.
    */
   public UserVariable[] getQueryParameters(ReportSheet report, boolean prompt)
      throws java.rmi.RemoteException
   {
      Vector params = new Vector();
      Hashtable names = new Hashtable();

      for(int i = 0; i < report.getParameterCount(); i++) {
         UserVariable var = report.getParameter(i);

         if(!prompt || var.isPrompt()) {
            names.put(var.getName(), var);
            params.add(var);
         }
      }

      Vector lists = new Vector();
      Enumeration queries = report.getQueries();

      while(queries.hasMoreElements()) {
         XQuery query = (XQuery) queries.nextElement();
         lists.add(service.getQueryParameters(session, query, prompt));
      }

      // the queries the bindings of the elements name, the report's own first
      Vector elems = report.getAllElements();

      for(int i = 0; i < elems.size(); i++) {
         BindingAttr attr = getBindingAttr((ReportElement) elems.get(i));
         SourceAttr source = attr == null ? null : attr.getSourceAttr();

         if(source != null && !source.isBlank() &&
            (source.getType() == SourceAttr.NORMAL || source.getType() == LOCAL_SOURCE))
         {
            XQuery query = report.getQuery(source.getSource());
            lists.add(query != null ? service.getQueryParameters(session, query, prompt) :
               service.getQueryParameters(session, source.getSource(), prompt));
         }
      }

      for(int j = 0; j < lists.size(); j++) {
         UserVariable[] vars = (UserVariable[]) lists.get(j);

         for(int i = 0; vars != null && i < vars.length; i++) {
            if(names.get(vars[i].getName()) == null) {
               names.put(vars[i].getName(), vars[i]);
               params.add(vars[i]);
            }
         }
      }

      return (UserVariable[]) params.toArray(new UserVariable[params.size()]);
   }

   /**
    * Get the parameters of the queries of a report of some kinds of elements.
    * @param prompt true for the parameters the user is prompted for only.
    * @param types the kinds of queries (unused: all queries of the report are read).
    */
   public UserVariable[] getQueryParameters(ReportSheet report, boolean prompt, int types)
      throws Exception
   {
      return getQueryParameters(report, prompt);
   }

   /**
    * Run the choice query of a variable and give the variable its choices (the
    * first column) and their labels (the second column, if any). The report's
    * own query of that name is used first, else the query of the repository;
    * it runs with the report's variables.
    */
   public void executeChoiceQuery(UserVariable var, ReportSheet report)
      throws java.rmi.RemoteException
   {
      executeChoiceQuery(var, report, null);
   }

   /**
    * Run the choice query of a variable of an element's binding.
    * @param id the full name of the element, which runs in its report's
    * context, so the report's variables are those of the query.
    */
   public void executeChoiceQuery(UserVariable var, ReportSheet report,
                                  String id)
      throws java.rmi.RemoteException
   {
      String qname = var.getChoiceQuery();

      if(qname == null || qname.length() == 0) {
         return;
      }

      VariableTable vars = report == null ? null : report.getVariableTable();
      vars = vars == null ? new VariableTable() : vars;
      XQuery query = report == null ? null : report.getQuery(qname);
      XNode result;

      try {
         result = query != null ?
            service.execute(session, query, vars, null) :
            service.execute(session, qname, vars);
      }
      catch(java.rmi.RemoteException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new java.rmi.RemoteException("Choice query failed: " + qname, ex);
      }

      XUtil.setChoiceList(var, result);
   }

   /**
    * Get the name a variable of a query goes by in a report: its own name when
    * variable names are unique across the queries, else the name qualified by
    * the query (query.name).
    */
   public String getQueryVariableName(String query, String name) {
      if(unique || query == null || query.length() == 0) {
         return name;
      }

      return query + "." + name;
   }

   /**
    * Release what the manager holds for a report.
    */
   public void destroyReport(ReportSheet report) {
      report.setVariableTable(null);
      report.deleteScriptEnv();
   }

   /**
    * Drop the cached query results.
    */
   public void clearCache() {
   }

   private static final String DEFAULT_KEY = "__default__";
   /**
    * The source type of an element bound to a query of its report.
    */
   private static final int LOCAL_SOURCE = 4;
   /**
    * The source type of an element bound to a worksheet.
    */
   private static final int WORKSHEET_SOURCE = 7;
   /**
    * The session managers by key.
    */
   protected static Hashtable sessionmap = new Hashtable();
   private transient XDataService service;
   private transient Object session;
   private boolean unique = true;
}
