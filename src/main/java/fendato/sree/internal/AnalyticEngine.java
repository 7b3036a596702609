/*
 * Extends the replet engine with the server-side editing operations of an ad hoc report designer:
 * making editable copies of registered reports, reading and changing element settings, table
 * layouts, section bands, page setup and parameter sheets, and saving the result as a template.
 * Most methods take a report handle and resolve it with getReport or the inherited activerep map
 * to reach a Replet and its ReportSheet. getObject and setObject dispatch on an operation name,
 * and setObject, setElementInfo and changeElement finish with setChanged. That adds the handle to
 * the changed set, which getRepletContext reports and destroy and save clear. Variables found in
 * bindings and highlights are pushed to the main BasicReplet as ad hoc variables, and
 * processCreationVariables then drops creation parameters that no query of the report still uses.
 */
package fendato.sree.internal;

import fendato.report.ButtonElement;
import fendato.report.CubeElement;
import fendato.report.EditRegionElement;
import fendato.report.FieldElement;
import fendato.report.FixedContainer;
import fendato.report.FreehandLayout;
import fendato.report.Margin;
import fendato.report.PageBreakElement;
import fendato.report.PageLayoutElement;
import fendato.report.Paintable;
import fendato.report.ParameterSheet;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionLens;
import fendato.report.Size;
import fendato.report.SpaceElement;
import fendato.report.StyleConstants;
import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.report.SubreportElement;
import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableElement;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.TabularSheet;
import fendato.report.TextBoxElement;
import fendato.report.XSessionManager;
import fendato.report.chart.ChartConfig;
import fendato.report.composition.WorksheetEngine;
import fendato.report.composition.event.AssetEventUtil;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BeanElementDef;
import fendato.report.internal.BindableElement;
import fendato.report.internal.ButtonElementDef;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.Common;
import fendato.report.internal.CubeElementDef;
import fendato.report.internal.DesignSession;
import fendato.report.internal.EditRegionElementDef;
import fendato.report.internal.ElementIterator;
import fendato.report.internal.FormElementDef;
import fendato.report.internal.Groupable;
import fendato.report.internal.ImageElementDef;
import fendato.report.internal.ImageLocation;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.NewlineElementDef;
import fendato.report.internal.PainterElementDef;
import fendato.report.internal.ParameterElementDef;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.RuntimeAssetEngine;
import fendato.report.internal.SectionElementDef;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.SectionUtil;
import fendato.report.internal.SeparatorElementDef;
import fendato.report.internal.StyleTreeModel;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TableGroupable;
import fendato.report.internal.TextBased;
import fendato.report.internal.TextBoxElementDef;
import fendato.report.internal.TextElementDef;
import fendato.report.internal.Util;
import fendato.report.internal.XNodeMetaTable;
import fendato.report.internal.binding.AssetNamedGroupInfo;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.BindingTreeModel;
import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.GroupAttr;
import fendato.report.internal.binding.PostBindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.dataview.DataView;
import fendato.report.internal.info.BeanElementInfo;
import fendato.report.internal.info.BindableInfo;
import fendato.report.internal.info.ChartConfigInfo;
import fendato.report.internal.info.ChoiceElementInfo;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.FieldElementInfo;
import fendato.report.internal.info.ListElementInfo;
import fendato.report.internal.info.PageSetupInfo;
import fendato.report.internal.info.SectionBandInfo;
import fendato.report.internal.info.SectionContainedElementInfo;
import fendato.report.internal.info.SectionElementInfo;
import fendato.report.internal.info.SectionLensInfo;
import fendato.report.internal.info.TableLayoutInfo;
import fendato.report.internal.info.TableLayoutOperationInfo;
import fendato.report.internal.info.TabularSheetInfo;
import fendato.report.internal.table.TableFormat;
import fendato.report.internal.table.TableFormatAttr;
import fendato.report.internal.table.TableHighlightAttr;
import fendato.report.internal.table.TableTool;
import fendato.report.io.Builder;
import fendato.report.lens.CalcTableLens;
import fendato.report.lens.DefaultTextLens;
import fendato.report.lens.MaxRowsTableLens;
import fendato.sree.AnalyticRepository;
import fendato.sree.BasicReplet;
import fendato.sree.ClientInfo;
import fendato.sree.Replet;
import fendato.sree.RepletContext;
import fendato.sree.RepletEngine;
import fendato.sree.RepletEntry;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.security.Permission;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SRSecurityException;
import fendato.sree.security.SecurityEngine;
import fendato.uql.VariableTable;
import fendato.uql.XDataService;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.InvalidDependencyException;
import fendato.uql.asset.ReportEntry;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.ItemList;
import fendato.util.IteratorEnumeration;
import fendato.util.KeyRing;
import fendato.util.OrderedMap;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.TreePath;

/**
 * AnalyticEngine provides the ad hoc report editing operations on top of
 * the replet engine.
 */
public class AnalyticEngine extends RepletEngine implements AnalyticRepository {
   /**
    * Constructor.
    */
   public AnalyticEngine() {
      super();
   }

   /**
    * Constructor.
    */
   public AnalyticEngine(String cdir) {
      super(cdir);
   }

   /**
    * Constructor.
    */
   public AnalyticEngine(String cdir, String ctype) {
      super(cdir, ctype);
   }

   /**
    * Initialize the engine.
    */
   public void init() {
      // The analytic registry and the style tree are built before super.init runs. A failure is
      // only logged, leaving aregistry or styleTree null; accessReplet, getRegistry and
      // getTableStyles read these fields later.
      try {
         aregistry = new AnalyticRegistry();
         styleTree = new StyleTreeModel(
            getClass().getResourceAsStream("/fendato/report/design/style.tree"));
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      super.init();
   }

   /**
    * Destroy a replet.
    */
   protected void destroy(Object handle) {
      // The base engine releases the replet first, then the handle leaves the changed set, so the
      // set does not keep handles of destroyed replets.
      super.destroy(handle);
      changed.remove(handle);
   }

   /**
    * Access a replet. Records the access of analytic reports and recycles
    * the analytic registry.
    */
   protected void accessReplet(Replet arep) {
      String rep = arep.getName();

      // Only names that SUtil.isAnalyticReport accepts are recorded as accessed. recycle runs on
      // every access, whatever report is being accessed.
      if(SUtil.isAnalyticReport(rep)) {
         aregistry.access(rep);
      }

      aregistry.recycle();
   }

   /**
    * Get the named group info for a named group.
    */
   private ItemList getPredefinedNamedGroup(ReportSheet report, Field group)
      throws RemoteException
   {
      // Passes false to AssetUtil.getAssetRepository, as the other lookups here do; only
      // getVariables passes ReportEnv.isDesignTime() instead.
      AssetRepository engine = AssetUtil.getAssetRepository(false);
      ItemList namedGroupInfos = new ItemList("infos");

      // Without an asset repository the caller still gets the empty ItemList named infos rather
      // than null.
      if(engine == null) {
         SreeLog.print("Asset repository not available", SreeLog.WARNING);
         return namedGroupInfos;
      }

      // Each named group info found for the group field becomes one item, in the order SummaryAttr
      // returns them.
      AssetNamedGroupInfo[] infos =
         SummaryAttr.getAssetNamedGroupInfos(group, engine, report);

      for(int i = 0; i < infos.length; i++) {
         namedGroupInfos.addItem(infos[i]);
      }

      return namedGroupInfos;
   }

   /**
    * Get the replet context. If the context does not exist, and
    * force is true, a new one should be created.
    * @param reportId the specified report id.
    * @param force if true when the context does not exits, a new one
    * should be created.
    */
   protected RepletContext getRepletContext(Object reportId, boolean force) {
      // The changed flag is recomputed from the changed set on each lookup, so a returned context
      // reflects setChanged, save and destroy calls made since it was created.
      RepletContext rc = super.getRepletContext(reportId, force);

      if(rc != null) {
         rc.setChanged(changed.contains(reportId));
      }

      return rc;
   }

   /**
    * Get the registry for the named replet.
    */
   public RepletRegistry getRegistry(String rep, Principal user)
      throws Exception
   {
      // Every analytic copy shares the single aregistry built in init; any other name falls back
      // to the base registries for that user.
      if(SUtil.isAnalyticReport(rep)) {
         return aregistry;
      }

      return super.getRegistry(rep, user);
   }

   /**
    * Create a replet.
    * @param name the specified replet name.
    * @param user the specified user principal.
    * @param rtype the specified type id.
    */
   public Object createReplet(Object name, Principal user, int rtype)
      throws SRSecurityException, RepletException
   {
      // The base engine is tried first with the type exactly as passed. This method builds a
      // replet itself only when the base engine returns null.
      Object handle = super.createReplet(name, user, rtype);

      // strip the 0x2000 flag from the type
      if((rtype & 0x2000) == 0x2000) {
         // Example: rtype 0x2000 | 2001, which is 10193, becomes 2001, so the flag does not stop
         // the analytic branch below. The base call above still received the unstripped value.
         rtype &= ~0x2000;
      }

      if(handle != null) {
         return handle;
      }

      // With no principal, one is built from the JVM user.name property and the local host
      // address, with empty string arrays and 0 as its remaining arguments. Any failure, such as
      // an unresolvable host, is swallowed and leaves user null.
      if(user == null) {
         try {
            String userAdd = InetAddress.getLocalHost().getHostAddress();

            user = new SRPrincipal(new ClientInfo(System.getProperty(
                                          "user.name"), userAdd),
                                   new String[0], new String[0], 0);
         }
         catch(Throwable t) {
            // nothing
         }
      }

      // Only type 2001 becomes an analytic copy. Any other type the base engine did not handle
      // ends in RepletException with the type in its message.
      if(rtype == 2001) {
         return createAnalyticReplet((String) name, user);
      }

      throw new RepletException("Unsupported type found: " + rtype);
   }

   /**
    * Create an analytic report.
    */
   protected Object createAnalyticReplet(String name, Principal user)
      throws SRSecurityException, RepletException
   {
      // first register a dummy report
      RepletRegistry reg = null;
      Object handle = null;

      try {
         // getRegistry picks aregistry for a name that is already an analytic copy and the base
         // registry otherwise, so copying a copy reads its settings from aregistry.
         reg = getRegistry(name, user);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         throw new RepletException(ex.toString());
      }

      // The copy name joins a fixed prefix, the source name and the current time in milliseconds.
      // save0 later recognises copies by that prefix when deciding how to treat parameters-only
      // saves.
      String dname = "__ANALYTIC_REPORT__" +
                     name + System.currentTimeMillis();

      // On a clash the loop counter is appended cumulatively: a taken name N becomes N1, then N12,
      // then N123, until aregistry has no replet of that name.
      for(int i = 1; aregistry.isReplet(dname); i++) {
         dname += i;
      }

      // Class, alias, description, layout, both requests, visibility, file flag and template are
      // all read from the source entry, so the copy starts with the same registry settings.
      String cls = reg.getRepletClass(name);
      String alias = reg.getRepletAlias(name);
      boolean prototype = reg.isPrototype(name);

      // A prototype copy takes the source name as its alias and an empty description, so it
      // appears under the prototype's name without the prototype's description text.
      if(prototype) {
         alias = name;
      }

      String desc = reg.getRepletDescription(name);
      String layout = reg.getLayout(name);
      RepletRequest sreq = reg.getInitRequest(name);
      RepletRequest initreq = reg.getDefaultRequest(name);
      boolean visible = reg.isVisible(name);
      boolean isFile = reg.isFile(name);
      String template = reg.getTemplate(name);

      if(prototype) {
         desc = "";
      }

      // The copy is fully registered and its visibility, file flag and template set before the
      // replet is created, so creation sees a complete entry.
      aregistry.register(dname, cls, alias, desc, layout, sreq, initreq);
      aregistry.setVisible(dname, visible);
      aregistry.setFile(dname, isFile);
      aregistry.setTemplate(dname, template);
      // Re-enters createReplet with type 2000. If the base engine returns no handle for it, this
      // call ends in RepletException, because only 2001 is handled here.
      handle = createReplet(dname, user, 2000);

      if(prototype) {
         try {
            // Prototype copies start with their parameter sheet disabled; a RemoteException from
            // that step is wrapped in RepletException for the caller.
            disableParameterSheet(handle);
         }
         catch(RemoteException ex) {
            throw new RepletException(ex);
         }
      }

      return handle;
   }

   /**
    * Generate a new replet.
    */
   public void generateReplet(Object handle, RepletRequest resource)
      throws RepletException
   {
      // Plain generation always uses report mode 2; callers that need another mode call
      // generateReplet2 directly.
      generateReplet2(handle, resource, 2);
   }

   public void generateReplet2(Object handle, RepletRequest resource, int mode)
      throws RepletException
   {
      // The mode must be set on the live replet before the base generation runs, so a destroyed
      // handle is rejected first with an exception logged at INFO level.
      Replet arep = (Replet) activerep.get(handle);

      if(arep == null) {
         RepletException repletException =
            new RepletException(Catalog.getCatalog().getString(
               "viewer.replet.destroyed", handle));

         repletException.setLogLevel(SreeLog.INFO);
         throw repletException;
      }

      arep.setReportMode(mode);
      super.generateReplet(handle, resource);
   }

   /**
    * Check if the user can access to the specified path.
    * @param user user principal.
    * @param path the specified path.
    * @param type the specified access type: read/write/delete.
    */
   public boolean checkPermission(Principal user, String path, char type) {
      // Analytic copies are read-only for every user: type 'r' is granted and any other access
      // type is refused without consulting the base security checks.
      if(SUtil.isAnalyticReport(path)) {
         return type == 'r';
      }

      return super.checkPermission(user, path, type);
   }

   /**
    * Get the prototype replets.
    */
   public RepositoryEntry[] getPrototypes() {
      // Builds one RepletEntry per prototype of the global registry with its description,
      // visibility and alias. Any failure is logged and an empty array is returned instead of
      // null.
      try {
         RepletRegistry reg = RepletRegistry.getRegistry();
         Vector list = new Vector();

         String[] prototypes = reg.getAllPrototypes();

         for(int i = 0; i < prototypes.length; i++) {
            String path = prototypes[i];
            RepletEntry entry = new RepletEntry(path);

            entry.setDescription(reg.getRepletDescription(path));
            entry.setVisible(reg.isVisible(path));
            entry.setAlias(reg.getRepletAlias(path));
            list.addElement(entry);
         }

         return (RepositoryEntry[])
            list.toArray(new RepositoryEntry[list.size()]);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      return new RepositoryEntry[0];
   }

   /**
    * Get query by name.
    */
   public XQuery getQuery(String qname, Object report) {
      XQuery query = null;
      // A localQuery:: prefix makes the report's own queries the first place to look; without it
      // the shared repository is tried first. Either way a miss falls back to the other source, so
      // localQuery::q1 missing from the report is still looked up as q1 in the repository.
      boolean isLocal = qname.startsWith("localQuery::");

      if(isLocal) {
         qname = qname.substring("localQuery::".length());
      }

      try {
         ReportSheet sheet = getReport(report);
         XRepository xrepository = (XRepository) DesignSession.
            getDesignSession().getDataService();

         if(isLocal) {
            query = sheet.getQuery(qname);
         }
         else {
            query = xrepository.getQuery(qname);
         }

         // Fallback lookups: the report is asked when the first source gave nothing, and the
         // repository after that; for an unprefixed name the last lookup repeats the first one.
         if(query == null) {
            query = sheet.getQuery(qname);
         }

         if(query == null) {
            query = xrepository.getQuery(qname);
         }
      }
      catch(Exception ex) {
         // Any exception during lookup is logged and the method returns null.
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return query;
   }

   /**
    * Get model by name.
    */
   public XLogicalModel getLogicalModel(String name, Principal user) {
      try {
         // The name must split into exactly two parts on "::": sales::orders looks up logical
         // model sales in data source orders. Any other shape is logged and yields null.
         String[] mnames = Tool.split(name, "::");

         if(mnames.length != 2) {
            SreeLog.print("name format should be \"logicalmodel_name::datasource_name\"", SreeLog.ERROR);
            return null;
         }

         String lname = mnames[0];
         String sname = mnames[1];
         XRepository xrepository = (XRepository) DesignSession.
            getDesignSession().getDataService();
         SecurityEngine engine = SecurityEngine.getSecurity();
         XDataModel xmodel = xrepository.getDataModel(sname);

         if(xmodel == null) {
            SreeLog.print("Data source not found: " + sname, SreeLog.ERROR);
            return null;
         }

         // The read check uses the whole combined name with the _query_ prefix, the same resource
         // prefix getQueryNames and the binding tree use for queries.
         if(!engine.checkPermission(user, "_query_" + name, 'r')) {
            return null;
         }

         return xmodel.getLogicalModel(lname);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      return null;
   }

   /**
    * Get array of element queries to format.
    */
   public String[] getElementQueries(Object report) throws RemoteException {
      ReportSheet sheet = getReport(report);
      Vector qnames = new Vector();
      Vector elements = sheet.getAllElements();

      // Each Groupable element contributes two names; an element with ID table1 gives
      // element::table1 and element::table1[rotated]. Other elements contribute nothing.
      for(int i = 0; i < elements.size(); i++) {
         ReportElement elem = (ReportElement) elements.elementAt(i);

         if(elem instanceof Groupable) {
            qnames.addElement("element::" + elem.getID());
            qnames.addElement("element::" + elem.getID() + "[rotated]");
         }
      }

      return (String[]) qnames.toArray(new String[qnames.size()]);
   }

   /**
    * Get all the elements of a report.
    */
   private ElementIdentity[] getAllElements(ReportSheet report) {
      Vector v = new Vector();
      // Walks the report with ElementIterator using false and 8 as passed. Page breaks and spaces
      // are skipped, matching what addElement leaves out of getElementList.
      Enumeration elems = ElementIterator.elements(report, false, 8);

      while(elems.hasMoreElements()) {
         ReportElement elem = (ReportElement) elems.nextElement();

         // skip page breaks and spaces
         if (elem instanceof PageBreakElement || elem instanceof SpaceElement) {
            continue;
         }

         v.add(new ElementIdentity(report, elem));
      }

      return (ElementIdentity[]) v.toArray(new ElementIdentity[v.size()]);
   }

   /**
    * Get query names.
    */
   public String[] getQueryNames(Principal user, Object id) {
      // Returns report-local queries first, each prefixed with localQuery:: and sorted, followed
      // by the sorted repository queries the user may read. On an error the result is null, not an
      // empty array.
      try {
         Vector queries = new Vector();
         XRepository xrepository = (XRepository) DesignSession.
            getDesignSession().getDataService();
         String[] qnames = xrepository.getQueryNames();
         SecurityEngine engine = SecurityEngine.getSecurity();

         for(int i = 0; i < qnames.length; i++) {
            String name = qnames[i];

            // Queries the security engine refuses for reading are left out entirely.
            if(!engine.checkPermission(user, "_query_" + name, 'r')) {
               continue;
            }

            // A repository name listed twice is kept once.
            if(!queries.contains(name)) {
               queries.addElement(name);
            }
         }

         Collections.sort(queries);
         Vector localQueries = new Vector();

         // A null id, or a handle with no report, yields only repository names.
         if(id != null) {
            ReportSheet report = getReport(id);

            if(report != null) {
               Enumeration nenum = report.getQueryNames();

               while(nenum.hasMoreElements()) {
                  String name = (String) nenum.nextElement();

                  localQueries.addElement("localQuery::" + name);
               }
            }
         }

         // Local names are sorted on their own and the repository names appended after them, so
         // the two groups never interleave.
         Collections.sort(localQueries);
         localQueries.addAll(queries);

         return (String[]) localQueries.toArray(new String[localQueries.size()]);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      return null;
   }

   /**
    * Get the field(column) information in the table.
    */
   public Field[] getQueryMetaData(String qname, int mode,
                                   Object report, Principal user)
      throws RemoteException
   {
      ReportSheet sheet = getReport(report);

      // A destroyed handle, an exception from the design session and a null meta table each give
      // an empty array rather than null.
      if(sheet == null) {
         SreeLog.print(Catalog.getCatalog().getString(
            "viewer.replet.destroyed", report), SreeLog.ERROR);

         return new Field[0];
      }

      DesignSession session = DesignSession.getDesignSession();
      TableLens table = null;

      try {
         table = session.getQueryMetaData(qname, sheet, mode, user);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return new Field[0];
      }

      if(table == null) {
         SreeLog.print("Table is null: " + report + ", " + qname + ", " + mode,
            SreeLog.ERROR);

         return new Field[0];
      }

      // One Field per column: the header text becomes the field name and the column class is
      // mapped to a data type name by Tool.getDataType. A meta table with no columns gives an
      // empty array.
      Field[] metaData = new Field[table.getColCount()];

      for(int i = 0; i < metaData.length; i++) {
         String name = Util.getHeader(table, i).toString();
         String type = Tool.getDataType(table.getColType(i));

         metaData[i] = new BaseField(name);
         metaData[i].setDataType(type);
      }

      return metaData;
   }

   /**
    * Get available data model entries.
    */
   public String[] getDataModelNames() {
      try {
         ArrayList list = new ArrayList();
         XRepository xrepository = (XRepository) DesignSession.
            getDesignSession().getDataService();
         String[] datasources = xrepository.getDataSourceNames();
         // Sorting the data sources first groups the results by source in name order. Each result
         // has the form model::source, the same form getLogicalModel splits.
         Arrays.sort(datasources);

         for(int i = 0; i < datasources.length; i++) {
            xrepository.getDataSource(datasources[i]);
            XDataModel xmodel = xrepository.getDataModel(datasources[i]);

            // Data sources without a data model are skipped.
            if(xmodel == null) {
               continue;
            }

            Enumeration enu = xmodel.getLogicalModelNames();

            while(enu.hasMoreElements()) {
               String mname = (String) enu.nextElement();
               XLogicalModel lmodel = xmodel.getLogicalModel(mname);
               list.add(lmodel.getName() + "::" + datasources[i]);
            }
         }

         return (String[]) list.toArray(new String[list.size()]);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return new String[0];
   }

   /**
    * Get an array of style names.
    */
   public String[] getTableStyles(Object report) {
      // The report handle is not used; every report gets the styles of the shared style tree
      // loaded in init.
      return styleTree.getStyles();
   }

   /**
    * Get an array of ElementIndentity for all elements in report.
    */
   public ElementIdentity[] getElementList(Object report, boolean visible) {
      ReportSheet sheet = getReport(report);

      if(sheet == null) {
         return null;
      }

      Vector sitems = new Vector();

      // Walks with ElementIterator flag true, unlike the private getAllElements, and passes each
      // element to addElement, which filters by visibility.
      Enumeration elems = ElementIterator.elements(sheet, true);

      while(elems.hasMoreElements()) {
         ReportElement elem = (ReportElement) elems.nextElement();
         addElement(sheet, elem, sitems, visible);
      }

      return (ElementIdentity[])
         sitems.toArray(new ElementIdentity[sitems.size()]);
   }

   /**
    * Add element to a list.
    * @param sheet report sheet.
    * @param elem element to add.
    * @param list vector to add element to.
    * @param visible whether to display only visible elements.
    */
   private void addElement(ReportSheet sheet, ReportElement elem,
                           List list, boolean visible) {
      // page breaks and spaces are not listed
      if(elem instanceof PageBreakElement ||
         elem instanceof SpaceElement)
      {
         return;
      }

      // visible selects exactly one group: true lists visible elements only and false lists hidden
      // elements only, never both.
      if(elem.isVisible() != visible) {
         return;
      }

      list.add(new ElementIdentity(sheet, elem));
   }

   /**
    * Get source tree model.
    */
   public Serializable getSourceTreeModel(Object report, String id,
                                          Principal user, Serializable sources,
                                          Serializable source)
      throws RemoteException
   {
      ReportSheet sheet = getReport(report);

      if(sheet == null) {
         SreeLog.print("can't get report: " + report, SreeLog.ERROR);
         return null;
      }

      BaseElement elem = null;

      // An id prefixed __PARAMSHEET__^ names an element of the embedded parameter sheet. The sheet
      // is switched to that parameter sheet and the prefix removed, so __PARAMSHEET__^text1 is
      // looked up there as text1.
      if(id != null && id.startsWith("__PARAMSHEET__^")) {
         sheet = (ReportSheet) sheet.getParameterSheet(
            "__EMBED_PARAMETER_SHEET__");
         id = id.substring("__PARAMSHEET__^".length());
      }

      // If the report has no embedded parameter sheet, sheet becomes null here and the tree is
      // built with no report and no element, so the context offers no local queries.
      if(id != null && sheet != null) {
         elem = (BaseElement) sheet.getElement(id);
      }

      return getAvailableSources(sheet, elem, user, sources, source);
   }

   /**
    * Get object.
    * @param op operation name.
    * @param report report instance.
    * @param id element or object id.
    */
   public Serializable getObject(String op, Object report, String id)
      throws RemoteException
   {
      // An operation may carry a query string after ?, e.g. getEmbeddedValues?column=Sales. The
      // part after ? is parsed into the shared parameters table and the part before it is
      // dispatched.
      boolean ordinaryOp = op.indexOf("?") < 0;
      String main_op = ordinaryOp ? op : op.substring(0, op.indexOf("?"));

      if(!ordinaryOp) {
         parseParameters(op.substring(op.indexOf("?") + 1));
      }

      // This branch reuses the arguments: id carries the report handle and report carries the
      // group Field, so it runs before any lookup by report.
      if(main_op.equals("getPredefinedNamedGroup")) {
         ReportSheet arep = getReport(id);

         if(arep == null) {
            SreeLog.print("can't get report: " + report, SreeLog.ERROR);
            return null;
         }

         return getPredefinedNamedGroup(arep, (Field) report);
      }

      ReportSheet rsheet = (report == null) ? null : getReport(report);

      // getDateRange needs no report and returns the provider even when rsheet is null.
      if(main_op.equals("getDateRange")) {
         AssetRepository engine = AssetUtil.getAssetRepository(false);

         return WorksheetEngine.getDateRangeProvider(engine, rsheet);
      }

      if(rsheet == null) {
         SreeLog.print("can't get report: " + report, SreeLog.ERROR);
         return null;
      }

      // Answered before element lookup and before the supportsOps check.
      if(main_op.equals("isFromMetaTemplate")) {
         return rsheet.isFromMetaTemplate() ? Boolean.TRUE : Boolean.FALSE;
      }

      BaseElement elem = null;

      // Same __PARAMSHEET__^ handling as getSourceTreeModel: the element is looked up in the
      // embedded parameter sheet under the id without its prefix.
      if(id != null && id.startsWith("__PARAMSHEET__^")) {
         rsheet = (ReportSheet) rsheet.getParameterSheet(
            "__EMBED_PARAMETER_SHEET__");
         id = id.substring("__PARAMSHEET__^".length());
      }

      if(id != null) {
         elem = (BaseElement) rsheet.getElement(id);
      }

      // getImage and getChartConfigInfo still run without an element: an image may be held on the
      // replet under id^IMAGE^, and chart info needs no element.
      if(elem == null && id != null && !main_op.equals("getImage") &&
         !main_op.equals("getChartConfigInfo"))
      {
         SreeLog.print("Report element doesn't exist: " + id, SreeLog.ERROR);
         return null;
      }

      // Names not in getterops are rejected before dispatch; the check is a binary search over
      // that array.
      if(!supportsOps(main_op, true)) {
         SreeLog.print("unsupported operation found: " + main_op, SreeLog.ERROR);
         return null;
      }

      if(main_op.equals("getAllFormatTableDataPaths")) {
         return getAllTableDataPaths(rsheet, elem, "format");
      }
      if(main_op.equals("getAllHighlightTableDataPaths")) {
         return getAllTableDataPaths(rsheet, elem, "highlight");
      }
      if(main_op.equals("getAllHLFields")) {
         return getAllHLFields(rsheet, elem);
      }
      if(main_op.equals("getAllHyperlinkTableDataPaths")) {
         return getAllTableDataPaths(rsheet, elem, "hyperlink");
      }
      if(main_op.equals("getAvailableFields")) {
         return getAvailableFields(rsheet, elem);
      }
      if(main_op.equals("getCellBindingColumns")) {
         return getCellBindingColumns(rsheet, elem);
      }
      if(main_op.equals("getEmbeddedValues")) {
         // The parse is repeated inside the lock on the shared parameters table, so the column
         // read by getEmbeddedValues comes from this call's query string and not one parsed by
         // another call meanwhile.
         synchronized(parameters) {
            if(!ordinaryOp) {
               parseParameters(op.substring(op.indexOf("?") + 1));
            }

            return getEmbeddedValues(rsheet, elem);
         }
      }
      if(main_op.equals("getFormat")) {
         return getFormat(rsheet, elem);
      }
      else if(main_op.equals("getFormatAttr")) {
         return getFormatAttr(rsheet, elem);
      }
      if(main_op.equals("getHighlight")) {
         return getHighlight(rsheet, elem);
      }
      if(main_op.equals("getHighlightAttr")) {
         return getHighlightAttr(rsheet, elem);
      }
      if(main_op.equals("getPageSetupInfo")) {
         return getPageSetupInfo(rsheet);
      }
      if(main_op.equals("getParameterSheetInfo")) {
         return getParameterSheetInfo(rsheet);
      }
      else if(main_op.equals("getChartConfigInfo")) {
         return getChartConfigInfo();
      }
      if(main_op.equals("getSectionID")) {
         return getSectionID(rsheet, id);
      }
      if(main_op.equals("getSectionLensInfo")) {
         return getSectionLensInfo(rsheet, elem, report);
      }
      if(main_op.equals("getTabularSheetInfo")) {
         return getTabularSheetInfo(rsheet);
      }
      if(main_op.equals("getTableLayoutInfo")) {
         return getTableLayoutInfo(rsheet, elem);
      }
      if(main_op.equals("isLayoutSupported")) {
         // Tabular sheets always support layout. A StyleSheet supports it only when it has no
         // element page layouts and no PageLayoutElement anywhere in its tree. Any other sheet
         // type does not.
         if(rsheet instanceof TabularSheet) {
            return Boolean.TRUE;
         }
         else if(rsheet instanceof StyleSheet) {
            Enumeration layouts = ((StyleSheet) rsheet).getElementPageLayouts();
            if(layouts.hasMoreElements()) {
               return Boolean.FALSE;
            }

            Enumeration elms = ElementIterator.elements(rsheet);

            while(elms.hasMoreElements()) {
               if(elms.nextElement() instanceof PageLayoutElement) {
                  return Boolean.FALSE;
               }
            }

            return Boolean.TRUE;
         }

         return Boolean.FALSE;
      }
      if(main_op.equals("getAllElements")) {
         return getAllElements(rsheet);
      }
      else if(main_op.equals("getImage")) {
         return getImage(report, id);
      }
      else if(main_op.equals("getTextBinding")) {
         // Returns the binding a section band holds for this element's id. An element outside a
         // band falls through to the final null.
         Object parent = elem.getParent();

         if(parent instanceof SectionBand) {
            return ((SectionBand) parent).getBinding(id);
         }
      }
      else if(main_op.equals("getTextIDs")) {
         // Text ids come only from table elements; any other element gives null.
         return elem instanceof TableElementDef ?
            ((TableElementDef) elem).getTextIDs() : null;
      }
      else {
         SreeLog.print("unsupported operation found: " + main_op);
      }

      return null;
   }

   /**
    * Set object.
    * @param op operation name.
    * @param report report instance.
    * @param id element or object id.
    * @param obj object to set.
    */
   public void setObject(String op, Object report, String id,
                         Serializable obj) throws RemoteException {
      // Unlike getObject, no __PARAMSHEET__^ prefix is handled here, so ids address the main
      // report only.
      ReportSheet sheet = getReport(report);

      if(sheet == null) {
         SreeLog.print("can't get report: " + report, SreeLog.ERROR);
         return;
      }

      BaseElement elem = null;

      if(id != null) {
         elem = (BaseElement) sheet.getElement(id);
      }

      // setImage alone tolerates a missing element, because its bytes are still stored on the
      // replet under id^IMAGE^.
      if(elem == null && id != null && !op.equals("setImage")) {
         SreeLog.print("Report element doesn't exist: " + id, SreeLog.ERROR);
         return;
      }

      if(!supportsOps(op, false)) {
         SreeLog.print("unsupported operation found: " + op, SreeLog.ERROR);
         return;
      }

      if(op.equals("setFormat")) {
         TableFormat format = (TableFormat) obj;

         // check if error format
         if(format.format != null && format.getFormat(
            Locale.getDefault()) == null)
         {
            throw new RemoteException("Error format!");
         }

         setFormat(sheet, elem, (TableFormat) obj);
      }
      else if(op.equals("setFormatAttr")) {
         // check if error format
         TableFormatAttr format = (TableFormatAttr) obj;

         // The same check runs for every format the attribute holds; the first invalid one aborts
         // the whole update.
         IteratorEnumeration iter = (IteratorEnumeration)format.getAllFormats();

         while(iter.hasMoreElements()) {
            TableFormat format2 = (TableFormat)iter.nextElement();

            if(format2.format != null && format2.getFormat(
               Locale.getDefault()) == null)
            {
               throw new RemoteException("Error format!");
            }
         }

         setFormatAttr(sheet, elem, (TableFormatAttr) obj);
      }
      else if(op.equals("setHighlight")) {
         setHighlight(sheet, elem, (HighlightGroup) obj, report);
      }
      else if(op.equals("setHighlightAttr")) {
         setHighlightAttr(sheet, elem, (TableHighlightAttr) obj, report);
      }
      else if(op.equals("setPageSetupInfo")) {
         setPageSetupInfo(sheet, (PageSetupInfo) obj);
      }
      else if(op.equals("setParameterSheetInfo")) {
         setParameterSheetInfo(report, (SectionLensInfo) obj);
      }
      else if(op.equals("setSectionLensInfo")) {
         setSectionLensInfo(report, elem, (SectionLensInfo) obj, false);
      }
      else if(op.equals("setTabularSheetInfo")) {
         setTabularSheetInfo(report, (TabularSheetInfo) obj);
      }
      else if(op.equals("setTableLayoutInfo")) {
         setTableLayoutInfo(sheet, elem, (TableLayoutOperationInfo) obj);
      }
      else if(op.equals("setImage")) {
         setImage(report, id, (byte[]) obj);
      }
      else {
         SreeLog.print("unsupported operation found: " + op, SreeLog.ERROR);
         return;
      }

      // Every handled operation marks the report changed; the unsupported branch returns before
      // this point.
      setChanged(report);
   }

   /**
    * Picks getterops or setterops and tests membership with Arrays.binarySearch, which gives a
    * defined answer only on an array in ascending String order.
    */
   private boolean supportsOps(String op, boolean isget) {
      if(isget) {
         return Arrays.binarySearch(getterops, op) >= 0;
      }

      return Arrays.binarySearch(setterops, op) >= 0;
   }

   /**
    * Names searched by binary search in supportsOps, so entries are meant to be listed in
    * ascending String order.
    */
   private static final String[] getterops = {
      "getAllElements",
      "getAllFormatTableDataPaths",
      "getAllHLFields",
      "getAllHighlightTableDataPaths",
      "getAllHyperlinkTableDataPaths",
      "getAvailableFields",
      "getAvailableSources",
      "getCellBindingColumns",
      "getChartConfigInfo",
      "getEmbeddedValues",
      "getFormat",
      "getFormatAttr",
      "getHighlight",
      "getHighlightAttr",
      "getImage",
      "getPageSetupInfo",
      "getParameterSheetInfo",
      "getSectionID",
      "getSectionLensInfo",
      "getTableLayoutInfo",
      "getTabularSheetInfo",
      "getTextBinding",
      "getTextIDs",
      "isLayoutSupported",
      "isFromMetaTemplate"
   };

   /**
    * Names searched by binary search in supportsOps, listed in ascending String order.
    */
   private static final String[] setterops = {
      "setFormat",
      "setFormatAttr",
      "setHighlight",
      "setHighlightAttr",
      "setImage",
      "setPageSetupInfo",
      "setParameterSheetInfo",
      "setSectionLensInfo",
      "setTableLayoutInfo",
      "setTabularSheetInfo"
   };

   /**
    * Get element info
    */
   public ElementInfo getElementInfo(String name, Object report,
                                     Principal user) {
      // A null or destroyed handle and a null name both give null; so does a name that matches no
      // element.
      ReportSheet sheet = (report == null) ? null : getReport(report);
      ElementInfo einfo;

      if(sheet == null) {
         return null;
      }

      if(name == null) {
         return null;
      }

      // A name containing __PARAMSHEET__^ is resolved in the embedded parameter sheet after the
      // prefix's length is stripped from the front.
      if(name.indexOf("__PARAMSHEET__^") >= 0) {
         sheet = (ReportSheet) sheet.getParameterSheet(
            "__EMBED_PARAMETER_SHEET__");
         name = name.substring("__PARAMSHEET__^".length());
      }

      // for *__TOC names, strip the part after the last dot
      if(name.endsWith("__TOC")) {
         // Example: detail.total__TOC becomes detail. A name whose only dot is at index 0, or with
         // no dot, is left as it is.
         int dot = name.lastIndexOf('.');

         if(dot > 0) {
            name = name.substring(0, dot);
         }
      }

      ReportElement elem = sheet.getElement(name);

      if(elem == null) {
         return null;
      }

      einfo = ((BaseElement) elem).getElementInfo();

      // for a bean element, update a copy of the info with its current bean
      if(einfo instanceof BeanElementInfo) {
         BeanElementInfo beanInfo = (BeanElementInfo) einfo.clone();

         beanInfo.updateBeanDefinitions(((BeanElementDef) elem).getBean());
         einfo = beanInfo;
      }

      return einfo;
   }

   /**
    * Get ChartConfigInfo.
    */
   private ChartConfigInfo getChartConfigInfo() {
      // Builds three maps keyed by boxed chart type, holding the coordinate, the display name and
      // the 3D flag from ChartConfig, so the client gets all chart types in one call.
      int[] types = ChartConfig.getChartTypes();
      HashMap coords = new HashMap();
      HashMap displayNames = new HashMap();
      HashMap effect3Ds = new HashMap();

      for(int i = 0; i < types.length; i++) {
         Integer type = new Integer(types[i]);

         coords.put(type, ChartConfig.getCoord(types[i]));
         displayNames.put(type, ChartConfig.getDisplayName(types[i]));
         effect3Ds.put(type, new Boolean(ChartConfig.isEffect3D(types[i])));
      }

      ChartConfigInfo cinfo = new ChartConfigInfo();

      cinfo.setCoords(coords);
      cinfo.setDisplayNames(displayNames);
      cinfo.setEffect3Ds(effect3Ds);

      return cinfo;
   }

   /**
    * Shorthand that passes no binding attribute and no id.
    */
   private List getVariables(Object obj, ReportSheet arep) {
      return getVariables(obj, arep, null);
   }

   /**
    * Shorthand that passes no id.
    */
   private List getVariables(Object obj, ReportSheet arep, BindingAttr bindingAttr)
   {
      return getVariables(obj, arep, bindingAttr, null);
   }

   /**
    * Collects the user variables a highlight or a binding needs, running the choice query of any
    * variable that has one but no choices yet. Any other kind of object gives null.
    */
   private List getVariables(Object obj, ReportSheet arep,
                             BindingAttr bindingAttr,
                             String id)
   {
      List vars = null;

      // Highlight branch: vars stays null when the highlight has no variables, which
      // processAdhocVariables treats as nothing to do.
      if((obj instanceof TableHighlightAttr) || obj instanceof HighlightGroup)
      {
         UserVariable[] vars2 = (obj instanceof TableHighlightAttr) ?
                                  ((TableHighlightAttr) obj).getAllVariables() :
                                  ((HighlightGroup) obj).getAllVariables();

         try {
            XSessionManager session = XSessionManager.getSessionManager();
            XFactory.getDataService();
            session.getSession();
            SourceAttr src = null;

            if(bindingAttr != null) {
               src = bindingAttr.getSourceAttr();
            }

            if(vars2.length > 0) {
               vars = new ArrayList();

               for(int i = 0; i < vars2.length; i++) {
                  // With a binding attribute, source type 4 marks each variable as a local query;
                  // without one the flag is left unchanged.
                  if(src != null) {
                     boolean isLocal = src.getType() == 4;
                     vars2[i].setLocalQuery(isLocal);
                  }

                  // Choices are fetched once; a variable that already has choices is not queried
                  // again.
                  if(vars2[i].getChoiceQuery() != null &&
                     vars2[i].getChoices() == null)
                  {
                     session.executeChoiceQuery(vars2[i], arep);
                  }

                  vars.add(vars2[i]);
               }
            }
         }
         catch(RemoteException ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }

         return vars;
      }
      else if(obj instanceof BindingAttr) {
         // Binding branch: first the variables the binding itself declares, then the parameters of
         // its data source, renamed for that source with getQueryVariableName.
         UserVariable[] vars3 = null;
         vars = new ArrayList();
         BindingAttr battr = (BindingAttr) obj;
         Enumeration vars2 = battr.getAllVariables();
         SourceAttr sattr = battr.getSourceAttr();
         boolean isLocal = sattr.getType() == 4;

         try {
            XSessionManager session = XSessionManager.getSessionManager();
            XDataService service = XFactory.getDataService();
            Object sid = session.getSession();
            String src = "";

            while(vars2.hasMoreElements()) {
               UserVariable var = (UserVariable) vars2.nextElement();

               // Every declared variable gets the local query flag of the binding's source type,
               // true only for type 4.
               var.setLocalQuery(isLocal);

               if(var.getChoiceQuery() != null && var.getChoices() == null) {
                  // For declared variables the choice query also receives the id, which
                  // setElementInfo passes as the element's full name.
                  session.executeChoiceQuery(var, arep, id);
               }

               vars.add(var);
            }

            // Types 0 and 4 take parameters from the named query, preferring a query defined in
            // the report over the repository name; an empty source adds none.
            if(sattr != null && (sattr.getType() == 0 ||
               sattr.getType() == 4))
            {
               src = sattr.getSource();

               if(src != null && src.length() > 0) {
                  XQuery query = arep.getQuery(src);

                  if(query != null) {
                     vars3 = service.getQueryParameters(sid, query, false);
                  }
                  else {
                     vars3 = service.getQueryParameters(sid, src, false);
                  }
               }
            }
            else if(sattr != null && sattr.getType() == 1) {
               String prefix = sattr.getPrefix();
               src = prefix;
               vars3 = service.getConnectionParameters(sid, ":" + prefix);
            }
            else if(sattr != null && sattr.getType() == 7) {
               Principal user = KeyRing.getContextPrincipal();
               String name = sattr.getSource();
               AssetEntry sourceEntry = AssetEntry.createAssetEntry(name);
               AssetRepository assetRep =
                  AssetUtil.getAssetRepository(ReportEnv.isDesignTime());

               // A missing repository throws a RuntimeException, which the RemoteException handler
               // of this method does not catch.
               if(assetRep == null) {
                  throw new RuntimeException(
                     "Asset repository not available");
               }

               AssetRepository engine = new RuntimeAssetEngine(assetRep, arep);
               Worksheet ws = null;

               try {
                  ws = (Worksheet)engine.getSheet(sourceEntry, user, true, false);

                  if(ws != null) {
                     vars3 = AssetEventUtil.executeVariables(new AssetQuerySandbox(ws), null);
                     // Each variable's source becomes the text after the last ^ of the name, so a
                     // name a^b gives b; a name without ^ is used whole.
                     String sname = name.substring(name.lastIndexOf("^") + 1);

                     for(int i = 0; i < vars3.length; i++) {
                        vars3[i].setSource(sname);
                     }
                  }
               }
               catch(Exception e) {
                  SreeLog.print(e, SreeLog.ERROR);
               }
            }

            // Renaming is applied to a clone of each source parameter, not to the array element
            // returned by the service.
            for(int i = 0; vars3 != null && i < vars3.length; i++) {
               UserVariable var = (UserVariable) vars3[i].clone();
               String name = session.getQueryVariableName(src, var.getName());
               var.setName(name);

               if(var.getChoiceQuery() != null && var.getChoices() == null) {
                  session.executeChoiceQuery(var, arep);
               }

               vars.add(var);
            }
         }
         catch(RemoteException ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }

         return vars;
      }

      return vars;
   }

   /**
    * Routes a variable list to removeAdhocVariables or setAdhocVariables on the main replet.
    */
   private void processAdhocVariables(List vars, BasicReplet breplet,
                                      boolean remove)
   {
      if(remove) {
         breplet.removeAdhocVariables(vars);
      }
      else {
         breplet.setAdhocVariables(vars);
      }
   }

   /**
    * Set element info.
    */
   public void setElementInfo(ElementInfo einfo, String id, Object report)
      throws RemoteException
   {
      // The handle is resolved directly through activerep because the replet itself is needed
      // later for reexecute and its variable table.
      Replet arep = (Replet) activerep.get(report);
      ReportSheet sheet = (arep == null) ? null : arep.getReport();

      if(sheet != null && id != null && id.startsWith("__PARAMSHEET__^")) {
         sheet = (ReportSheet) sheet.getParameterSheet(
            "__EMBED_PARAMETER_SHEET__");
         id = id.substring("__PARAMSHEET__^".length());
      }

      if(sheet == null) {
         SreeLog.print("can't get report: " + report, SreeLog.ERROR);
         return;
      }

      BaseElement elem = (BaseElement) sheet.getElement(id);

      if(elem == null) {
         SreeLog.print("Report element doesn't exist: " + id, SreeLog.ERROR);
         return;
      }

      // battr is null for infos that are not bindable. genTable is decided now, before the new
      // info is applied, by asking the section whether this binding would change its layout.
      BindingAttr battr =
         (einfo instanceof BindableInfo) ?
            ((BindableInfo) einfo).getBindingAttr() : null;
      boolean genTable =
         (elem instanceof SectionElementDef) &&
         ((SectionElementDef) elem).isLayoutNeedChange(battr);
      // Two one-shot flags travel as info properties, checkBindingVariable and regen; choice and
      // list infos always force the binding check.
      String chkVar = einfo.getProperty("checkBindingVariable");
      boolean checkBinding = "true".equals(chkVar);
      boolean regen = "true".equals(einfo.getProperty("regen"));
      TableLens prevTable = null;
      FreehandLayout prevLayout = null;

      if(einfo instanceof ChoiceElementInfo ||
         einfo instanceof ListElementInfo)
      {
         checkBinding = true;
      }

      // Both flags are cleared on the info before it is stored, so they do not remain on the
      // element.
      einfo.setProperty("checkBindingVariable", null);
      einfo.setProperty("regen", null);

      if(checkBinding) {
         // A table's freehand layout and its current visible table are captured before anything
         // changes, so the layout can be synced to the new binding afterwards.
         if(elem instanceof TableElementDef) {
            prevLayout = ((TableElementDef) elem).getFreehandLayout();

            if(prevLayout != null) {
               prevTable = ((TableElementDef) elem).getVisibleTable();
            }
         }

         // The new binding enters ad hoc mode and the replet re-executes before the variables of
         // the old and new bindings are gathered.
         battr.setAdhocMode(true);
         arep.reexecute();

         BindingAttr oldBattr = (elem instanceof BindableElement) ?
            ((BindableElement) elem).getBindingAttr() : null;
         // The element's full name is passed on to executeChoiceQuery for the binding's declared
         // variables.
         String id2 = elem.getFullName();

         if(oldBattr != null) {
            // remove old variables first, then set values after
            processAdhocVariables(getVariables(oldBattr, sheet, null, id2),
                                  report, true);
         }

         // The new binding's variables are added after the old ones were removed, so variables
         // shared by both end up present.
         processAdhocVariables(getVariables(((BindableInfo) einfo).getBindingAttr(),
            sheet, null, id2), report, false);
         // The info is applied here so populateMetaData reads the new binding; it is applied again
         // below on every path.
         elem.setElementInfo(einfo);
         populateMetaData(elem, null);
      }

      // Applied unconditionally, after which binding and highlight variables are replaced with
      // current values from the replet's variable table.
      elem.setElementInfo(einfo);
      VariableTable vars = arep.getVariableTable();

      if((elem instanceof BindableElement) && battr != null) {
         battr.replaceVariables(vars);
      }

      Util.replaceHighlightVariables(elem, vars);
      // Creation parameters that no query of the report still uses are dropped once the new
      // binding is in place.
      processCreationVariables(report);

      // re-apply the formatted data to the text based element
      if(elem instanceof TextBased) {
         Object data = ((TextBased) elem).getData();

         if(data != null) {
            sheet.setValue(elem, Util.format(elem, data, sheet.getLocale()));
         }
      }

      // An image path of _CURRENT_IMAGE_ refers to the image setImage stored on the replet as
      // id^IMAGE^; it is embedded into the element so no path is kept.
      if(elem instanceof ImageElementDef) {
         ImageElementDef imgelem = (ImageElementDef) elem;

         if("_CURRENT_IMAGE_".equals(imgelem.getPath())) {
            try {
               String name = id + "^IMAGE^";
               Image image = (Image) ((RuntimeReplet) arep).getObject(name);

               if(image != null) {
                  imgelem.setEmbedded(true);
                  imgelem.setPathType(ImageLocation.NONE);
                  imgelem.setImage(image);
               }
            }
            catch(Exception ex) {
               throw new RemoteException(ex.toString());
            }

            // In a fixed container the slot takes the image's set size times 72 at the same
            // position, so a Size of 2 by 1.5 gives a 144 by 108 box.
            if(imgelem.getParent() instanceof FixedContainer) {
               Size size = imgelem.getSize();

               if(size != null) {
                  FixedContainer fixed = (FixedContainer) imgelem.getParent();
                  int index = fixed.getElementIndex(imgelem);
                  Rectangle box = fixed.getBounds(index);

                  fixed.setBounds(index, new Rectangle(
                     (int) box.getX(), (int) box.getY(),
                     (int) (size.width * 72), (int) (size.height * 72)));
               }
            }
         }
      }

      if(prevLayout != null) {
         // Resyncs the captured freehand layout: metadata is repopulated, the old layout is synced
         // in design mode against the new binding and the previous visible table, then the base
         // table and report mode are put back.
         int mode = sheet.getReportMode();
         TableLens table = ((TableElementDef) elem).getBaseTable();

         populateMetaData(elem, null);

         sheet.setReportMode(ReportSheet.DESIGN_MODE);
         FreehandLayout layout = TableTool.syncLayout(
            (TableElementDef) elem, prevLayout, battr, prevTable, true);
         ((TableElementDef) elem).setFreehandLayout(layout);

         ((TableElementDef) elem).setTable(table);
         sheet.setReportMode(mode);
      }

      if(einfo instanceof SectionElementInfo) {
         SectionElementDef sec = (SectionElementDef) elem;
         SectionElementInfo seinfo = (SectionElementInfo) einfo;
         // gen.needed forces field generation the same way a layout change does, and is cleared
         // once read.
         String genNeeded = seinfo.getProperty("gen.needed");

         if("true".equals(genNeeded)) {
            genTable = true;
            seinfo.setProperty("gen.needed", null);
         }

         // Group i maps to section level i+1; the footers at that level show only when the group
         // is summarized and the attribute has at least one aggregate. With two groups where only
         // the first is summarized, level 2 footers are hidden.
         if(sec.getSummaryAttr() instanceof GroupAttr) {
            GroupAttr attr = (GroupAttr) sec.getSummaryAttr();
            SectionLens lens = sec.getSection();

            for(int i = 0; i < attr.getGroupCount(); i++) {
               Field attr2 = attr.getGroup(i);
               SectionLens seg = Util.getSection(lens, i+1);

               if(seg != null) {
                  SectionBand[] footers = seg.getSectionFooter();

                  for(int j = 0; j < footers.length; j++) {
                     boolean visible = attr.isSummarize(attr2) &&
                       attr.getAggregateCount() > 0;
                     footers[j].setVisible(visible);
                  }
               }
            }
         }

         SourceAttr srcAttr = sec.getSourceAttr();

         // Fields are generated only for a non-blank source. Conditions and runtime binding are
         // detached during generation and restored in finally, together with the three gen.*
         // properties.
         if(genTable && srcAttr != null && !srcAttr.isBlank()) {
            battr = sec.getBindingAttr();
            BindingAttr rbattr = null;
            ConditionAttr oattr = null;

            if(battr != null) {
               rbattr = battr.getRuntimeBindingAttr();
               oattr = battr.getConditionAttr();
               battr.setConditionAttr(new ConditionAttr());
               battr.setRuntimeBindingAttr(null);
            }

            String removeAll = elem.getProperty("gen.removeAll");
            String notGen = elem.getProperty("gen.notGen");
            String genTableProp = elem.getProperty("gen.table");

            try {
               populateMetaData(sec, null);
               Properties props = new Properties();

               // regen forces removal of existing fields and generation; the finally block puts
               // back the properties as they were before.
               if(regen) {
                  elem.setProperty("gen.removeAll", "true");
                  elem.setProperty("gen.notGen", "false");
               }

               SectionUtil.generateFields((SectionElementDef) elem, props);
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
            finally {
               if(battr != null) {
                  battr.setConditionAttr(oattr);
                  battr.setRuntimeBindingAttr(rbattr);
               }

               elem.setProperty("gen.removeAll", removeAll);
               elem.setProperty("gen.notGen", notGen);
               elem.setProperty("gen.table", genTableProp);
            }
         }
      }

      // size image elements in a fixed container to their set size
      Object parent = elem.getParent();

      // Only an ImageElementDef with a set size is handled: the rectangle returned by the
      // container is resized with setRect, e.g. a 3 by 1 size gives 216 by 72, and grow is turned
      // off.
      if(parent != null && parent instanceof FixedContainer &&
         elem instanceof PainterElementDef) {
         FixedContainer fixed = (FixedContainer) parent;
         int index = fixed.getElementIndex(elem);
         Rectangle bound = fixed.getBounds(index);

         PainterElementDef painter = (PainterElementDef) elem;

         if(painter.getSize() != null) {
            if(painter instanceof ImageElementDef) {
               bound.setRect(bound.getX(), bound.getY(),
                             (int) (painter.getSize().width * 72),
                             (int) (painter.getSize().height * 72));

               // do not grow, for image has set the size
               elem.setProperty("grow", "false");
            }
         }
      }

      // Throws if the handle's replet was destroyed while the update ran.
      setChanged(report);
   }

   /**
    * Process adhoc variables and set back to the adhoc list.
    */
   private void processAdhocVariables(List vars, Object report,
                                      boolean remove) {
      // Null and empty lists are ignored. Otherwise the replet must be a RuntimeReplet whose main
      // replet is a BasicReplet, as the casts require.
      if(vars != null && vars.size() > 0) {
         Replet arep = (Replet) activerep.get(report);
         BasicReplet breplet = (BasicReplet) ((RuntimeReplet) arep).
            getMainReplet();
         processAdhocVariables(vars, breplet, remove);
      }
   }

   /**
    * Remove creation parameters that are not query parameters of the report.
    */
   private void processCreationVariables(Object report) throws RemoteException {
      // Keeps the create parameters in step with the report's query parameters: a create parameter
      // whose name matches no query parameter is removed from both the create and customize sets.
      Replet arep = (Replet) activerep.get(report);

      BasicReplet breplet = (BasicReplet) ((RuntimeReplet) arep).getMainReplet();
      ReportSheet sheet = breplet.getReport();
      XSessionManager session = XSessionManager.getSessionManager();
      UserVariable[] vars = session.getQueryParameters(sheet, false);
      RepletParameters rparams = breplet.getRepletParameters("create");
      RepletParameters cparams = breplet.getRepletParameters("customize");

      if(rparams != null) {
         // Walks backwards so a removal does not shift indexes still to visit: with a, b, c and
         // only b unused, c is checked, then b is removed, then a is checked at index 0.
         for(int i = rparams.getParameterCount() - 1 ; i >= 0; i--) {
            RepletParameters.Parameter param = rparams.getParameter(i);

            boolean found = false;

            // A null query parameter array matches nothing, so every create parameter is removed.
            for(int j = 0; vars != null && j < vars.length; j++) {
               if(Tool.equals(param.getName(), vars[j].getName())) {
                  found = true;
                  break;
               }
            }

            if(!found) {
               rparams.removeParameter(param.getName());

               if(cparams != null) {
                  cparams.removeParameter(param.getName());
               }
            }
         }
      }

      // A customize set emptied by this pruning is removed entirely.
      if(cparams != null && cparams.getParameterCount() == 0) {
         breplet.removeRepletParameters("customize");
      }
   }

   /**
    * Get highlight.
    */
   private HighlightGroup getHighlight(ReportSheet sheet, ReportElement elem)
      throws RemoteException
   {
      if(elem instanceof TextBased) {
         HighlightGroup group = ((TextBased) elem).getHighlightGroup();
         // A text element without a highlight gets a new empty group, so null comes back only for
         // unsupported elements.
         group = group == null ? new HighlightGroup() : group;

         return group;
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
      }

      return null;
   }

   /**
    * Get highlight attribute.
    */
   private TableHighlightAttr getHighlightAttr(ReportSheet sheet,
                                               ReportElement elem)
      throws RemoteException
   {
      // Cube elements are handled through their inner table element; several methods below unwrap
      // them the same way.
      if(elem instanceof CubeElement) {
         elem = ((CubeElement) elem).getTableElement();
      }

      if(elem instanceof TableElementDef) {
         return ((TableElementDef) elem).getHighlightAttr();
      }
      else if(elem instanceof SectionElementDef) {
         // Sections hold no table highlight attribute, so one is assembled from the highlight
         // group of each text element named first in each section data path.
         SectionElementDef sec = (SectionElementDef) elem;
         TableHighlightAttr highlightAttr = new TableHighlightAttr();
         TableDataPath[] paths = getAllTableDataPaths(sheet, sec,
                                                     "highlight");

         for(int i = 0; i < paths.length; i++) {
            TableDataPath path = paths[i];
            // The first path part is the element id, as built by collectBandTableDataPaths.
            TextBased elem2 = (TextBased) sheet.getElement(path.getPath()[0]);
            HighlightGroup g = elem2.getHighlightGroup();

            highlightAttr.setHighlight(path, g);
         }

         return highlightAttr;
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
      }

      return null;
   }

   /**
    * Get the available fields for an element.
    * @param sheet the specified report sheet instance.
    * @param elem the specified embedded element.
    * @return fielditemlist array to be used as available fields.
    */
   private FieldItemList getAvailableFields(ReportSheet sheet,
                                            ReportElement elem)
      throws RemoteException
   {
      TableLens table = null;

      if(elem instanceof CubeElement) {
         elem = ((CubeElement ) elem).getTableElement();
      }

      // Both element kinds go through getMetadataFilterTable, which works on a clone and restores
      // the binding settings it clears.
      if(elem instanceof TableElementDef) {
         table = getMetadataFilterTable((TableGroupable) elem);
      }
      else if(elem instanceof SectionElementDef) {
         table = getMetadataFilterTable((TableGroupable) elem);
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
         return null;
      }

      // The filter table's header row count is passed as the row whose fields are offered.
      Field[] fields = TableHighlightAttr.getAvailableFields(table,
         table.getHeaderRowCount());

      FieldItemList items = new FieldItemList("AvailableFields");

      for(int i = 0; i < fields.length; i++) {
         items.addItem(fields[i]);
      }

      return items;
   }

   /**
    * Get the browsed values of a column of an element.
    * @param sheet the specified report sheet instance.
    * @param elem the specified embedded element.
    * @return itemlist array of values.
    */
   private ItemList getEmbeddedValues(ReportSheet sheet,
                                            ReportElement elem)
      throws RemoteException
   {
      TableLens table = null;

      if(elem instanceof CubeElement) {
         elem = ((CubeElement ) elem).getTableElement();
      }

      // Tables and sections use their current table and charts their base table, not a metadata
      // clone, so values come from data already loaded.
      if(elem instanceof TableElementDef) {
         table = ((TableElementDef) elem).getTable();
      }
      else if(elem instanceof SectionElementDef) {
         table = ((SectionElementDef) elem).getTable();
      }
      else if(elem instanceof ChartElementDef) {
         table = ((ChartElementDef) elem).getBaseTable();
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
         return null;
      }

      ItemList vals = new ItemList("Values");
      // The column name comes from the query string of the getObject call; each browsed value is
      // turned into its data string, and no data gives an empty list.
      Object[] data = Util.getBrowsedData(table, parameters.getProperty("column"));

      for(int i = 0; data != null && i < data.length; i++) {
         vals.addItem(Tool.getDataString(data[i]));
      }

      return vals;
   }

   /**
    * Get available sources for binding.
    * @param sheet the specified report sheet.
    * @param elem the specified validate element.
    * @param user the specified user.
    * @param sources all the expanded elements of a source tree.
    * @param source the specified source to expand.
    * @ return source tree model.
    */
   private SourceEntry getAvailableSources(ReportSheet sheet,
                                           ReportElement elem,
                                           Principal user, Serializable sources,
                                           Serializable source)
   {
      // Builds a fresh binding tree for this report, element and user, and returns a SourceEntry
      // tree loaded only along entries the client had open plus the path to the selected source.
      BindingTreeModel btmodel = getBindingTreeModel(sheet, elem, user);
      ArrayList list = new ArrayList();

      if(sources != null) {
         // Entries the client had expanded arrive as the children of the sources entry.
         SourceEntry sentry = (SourceEntry) sources;
         SourceEntry[] sents = sentry.getEntires();

         for(int i = 0; i < sents.length; i++) {
            list.add(sents[i]);
         }
      }

      if(source != null) {
         // Each node on the tree path to the current source is marked for loading too, so the
         // selected source is reachable in the result.
         TreePath path = btmodel.getTreePath((SourceAttr) source);

         if(path != null) {
            Object[] nodes = path.getPath();

            for(int i = 0; i < nodes.length; i++) {
               BindingTreeModel.Entry entry = (BindingTreeModel.Entry) nodes[i];
               list.add(new SourceEntry(entry));
            }
         }
      }

      SourceEntry[] sentries = new SourceEntry[list.size()];
      list.toArray(sentries);

      SourceEntry root = new SourceEntry(
         (BindingTreeModel.Entry) btmodel.getRoot());
      // Loading starts at the root, and the whole result is sorted before it is returned.
      getAvailableSources0(root, sentries, btmodel);
      root.sort();

      return root;
   }

   private void getAvailableSources0(SourceEntry parent,
                                     SourceEntry[] sent,
                                     BindingTreeModel model)
   {
      // The parent is marked as loaded even when it is not a folder.
      parent.setRequested(true);
      BindingTreeModel.Entry pentry = parent.getEntry(model);

      // Only folders, entry type -1, get children. A child is loaded recursively only if it equals
      // one of the requested entries, so unrequested folders stay unloaded.
      if(pentry.getType() == -1) {
         BindingTreeModel.Entry[] entries = ((BindingTreeModel.Folder) pentry)
            .getEntries();
         SourceEntry[] sentries = new SourceEntry[entries.length];

         for(int i = 0; i < entries.length; i++) {
            sentries[i] = new SourceEntry(entries[i]);

            // Linear match against the requested entries; the first match loads the child and ends
            // the search.
            for(int j = 0; j < sent.length; j++) {
               if(sent[j].getEntry(model).equals(entries[i])) {
                  getAvailableSources0(sentries[i], sent, model);
                  break;
               }
            }
         }

         parent.setEntires(sentries);
      }
   }

   private BindingTreeModel getBindingTreeModel(final ReportSheet report,
                                                final ReportElement elem,
                                                Principal user)
   {
      // The anonymous model checks query and data source access against the security engine for
      // the principal set below; any security error denies access.
      BindingTreeModel btmodel = new BindingTreeModel(new BTContext(report, elem)) {
         protected boolean checkQueryPermission(String path) {
            try {
               SecurityEngine engine = SecurityEngine.getSecurity();
               Principal user = getPrincipal();

               return engine.checkPermission(user, "_query_" + path, 'r');
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
               return false;
            }
         }

         protected boolean checkDataSourcePermission(String path) {
            try {
               SecurityEngine engine = SecurityEngine.getSecurity();
               path = "_datasource_" + path;
               Principal user = getPrincipal();
               // With security.datasource.everyone set to true, a data source with no permission
               // entry, or a blank one, is readable even when the user check fails.
               boolean dsReadCheckPermBypass = "true".equals(
                  SreeEnv.getProperty("security.datasource.everyone"));
               return engine.checkPermission(user, path, 'r') ||
                  dsReadCheckPermBypass &&
                  (engine.getPermission(path) == null || engine.getPermission(path).isBlank());
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
               return false;
            }
         }
      };

      btmodel.setPrincipal(user);

      return btmodel;
   }

   /**
    * Maps each highlight data path of a table or section element to the fields a highlight
    * condition at that path may use.
    */
   private OrderedMap getAllHLFields(ReportSheet report, ReportElement elem)
      throws RemoteException
   {
      TableLens ltable = null;
      TableLens ntable = null;
      OrderedMap map = new OrderedMap();

      if(elem instanceof CubeElement) {
         elem = ((CubeElement ) elem).getTableElement();
      }

      if(elem instanceof TableElementDef) {
         ltable = getMetadataTable((TableGroupable) elem);
         ntable = getMetadataFilterTable((TableGroupable) elem);
         int nrows = 0;

         // moreRows is asked row by row to count the rows the metadata table really has; if rows 0
         // to 4 exist, nrows ends at 5.
         for(int i = 0; ltable.moreRows(i); i++) {
            nrows = i + 1;
         }

         int rcount = nrows;
         int ccount = ltable.getColCount();

         TableDataPath[] paths = getAllTableDataPaths(
            report, elem, "highlight");
         TableDataDescriptor descriptor = ltable.getDescriptor();

         for(int i = 0; i < rcount; i++) {
            // Row i is translated from the element's table down to its filter table by
            // getBaseRowIndex; a negative result becomes 0.
            int brow = getBaseRowIndex(((TableElementDef)elem).getTable(),
                ((TableElementDef)elem).getFilterTable(), i);

            if(brow < 0) {
               brow = 0;
            }

            // Row paths and cell paths are both compared with the highlight paths; a path matched
            // again on a later row replaces its earlier field list in the map.
            for(int j = 0; j < paths.length; j++) {
               if(paths[j].equals(descriptor.getRowDataPath(i))) {
                  Field[] fields = TableHighlightAttr.getAvailableFields(ntable,
                                                                         brow);
                  map.put(paths[j], fields);
               }
            }

            for(int j = 0; j < ccount; j++) {
               for(int k = 0; k < paths.length; k++) {
                  if(paths[k].equals(descriptor.getCellDataPath(i, j))) {
                     Field[] fields =
                        TableHighlightAttr.getAvailableFields(ntable, brow, j);
                     map.put(paths[k], fields);
                  }
               }
            }
         }
      }
      else if(elem instanceof SectionElementDef) {
         // For sections each path is looked up with its element id removed by
         // getTableDataPathNoID.
         ntable = getMetadataFilterTable((TableGroupable) elem);

         TableDataPath[] paths = getAllTableDataPaths(report, elem,
            "highlight");

         for(int i = 0; i < paths.length; i++) {
            Field[] fields = null;

           fields = TableHighlightAttr.getAvailableFields(ntable,
              getTableDataPathNoID(paths[i]));
           map.put(paths[i], fields);
         }
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
         return null;
      }

      return map;
   }

   /**
    * Follows TableFilter links from table toward ftable, converting the row at each step. It stops
    * at ftable, at a table that is not a filter, or at a negative row, which is returned as 0.
    */
   private int getBaseRowIndex(TableLens table, TableLens ftable,
                               int row) {
      while(table != ftable) {
         if(table instanceof TableFilter) {
            row = ((TableFilter) table).getBaseRowIndex(row);

            if(row < 0) {
               break;
            }

            table = ((TableFilter) table).getTable();
         }
         else {
            break;
         }
      }

      if(row < 0) {
         row = 0;
      }

      return row;
   }

   /**
    * Get page setup information from the report sheet.
    * @param report specified report sheet.
    * @return page setup information instance.
    */
   private PageSetupInfo getPageSetupInfo(ReportSheet report) {
      return new PageSetupInfo(report);
   }

   /**
    * Set page setup information to the report sheet.
    * @param report specified report sheet.
    * @param info page setup information instance.
    */
   private void setPageSetupInfo(ReportSheet report, PageSetupInfo info)
      throws RemoteException
   {
      // Landscape is stored as orientation 0 and anything else as 1; the other settings are copied
      // over one by one.
      int orientation = info.isLandscape() ? 0 : 1;

      report.setPageSize(info.getSize());
      report.setOrientation(orientation);
      report.setMargin(info.getMargin());
      report.setHeaderFromEdge(info.getHeaderFromEdge());
      report.setFooterFromEdge(info.getFooterFromEdge());
      report.setPageNumberingStart(info.getPageNumberingStart());
   }

   /**
    * Get parameter sheet information.
    * @return parameter sheet lens information instance.
    */
   private SectionLensInfo getParameterSheetInfo(ReportSheet report) {
      // With no embedded parameter sheet, a temporary one with a single section is built so the
      // client still gets an empty layout; it is not attached to the report.
      ParameterSheet ps = report.getParameterSheet(
         "__EMBED_PARAMETER_SHEET__");
      Size size = report.getPageSize();
      Margin margin = report.getMargin();
      // Width is the page width minus both margins, truncated to int and then multiplied by 72: an
      // 8.5 page with margins of 1 on each side gives 6, then 432.
      int pageWidth = (int) (size.width - margin.left - margin.right);
      ReportElement elem = null;

      if(ps == null) {
         ps = new ParameterSheet();
         elem = new SectionElementDef(ps);
         elem.setID("__EMBEDED_SECTION__");
         ps.addElement(0, 0, elem);
      }
      else {
         elem = ps.getElement("__EMBEDED_SECTION__");
      }

      SectionLens lens = ((SectionElementDef) elem).getSection();
      SectionLensInfo info = getLensInfoFromSection(lens, 0);
      info.setWidth(pageWidth * 72);

      return info;
   }

   /**
    * Set parameter sheet information.
    * @param report report sheet instance.
    * @param info parameter sheet information to be set.
    */
   private void setParameterSheetInfo(Object report, SectionLensInfo info)
      throws RemoteException
   {
      ReportSheet sheet = getReport(report);

      // A null info clears the parameter sheet; if the embedded sheet is then the only one listed,
      // the parameter flow is cleared and prompting switched on.
      if(info == null) {
         sheet.setParameterSheet(null);

         String[] psheets = sheet.getParameterSheets();

         if(Tool.equals(psheets, new String[] {
            "__EMBED_PARAMETER_SHEET__" }))
         {
            sheet.setParameterSheetFlow(null);
            sheet.setParameterPrompting(true);
         }

         return;
      }

      // The new sheet is installed at once because setSectionLensInfo resolves its elements
      // through setElementInfo, which looks them up in the report's embedded parameter sheet.
      ParameterSheet ps = new ParameterSheet();
      ReportElement elem = new SectionElementDef(ps);
      elem.setID("__EMBEDED_SECTION__");
      ps.addElement(0, 0, elem);
      sheet.setParameterSheet(ps);

      SectionBandInfo[] bandinfos = info.getSectionBandInfos();
      SectionLens lens = ((SectionElementDef) elem).getSection();
      boolean hasAnyElement = false;

      // Only tests whether any band info lists an element; the first such band ends the scan.
      for(int i = 0; i < bandinfos.length; i++) {
         getSectionBandFromInfo(bandinfos[i], lens);

         if(bandinfos[i].getElements().hasMoreElements()) {
            hasAnyElement = true;
            break;
         }
      }

      // An info with no elements leaves ps null, so the final call removes the sheet.
      if(hasAnyElement) {
         setSectionLensInfo(report, elem, info, true);
      }
      else {
         ps = null;
      }

      // Validation runs on a clone with the embedded parameter flow staged; a sheet failing
      // isValid is refused with a catalog message.
      if(ps != null) {
         ParameterSheet ps2 = (ParameterSheet) ps.clone();
         ps2.addStagedParameterFlow(SUtil.getEmbeddedParameterFlow(ps));

         if(!ps2.isValid()) {
            Catalog catalog = Catalog.getCatalog();
            throw new RemoteException(catalog.getString("designer.parameter.invalidLevel"));
         }
      }

      sheet.setParameterSheet(ps);
   }

   /**
    * Set highlight to an element.
    */
   private void setHighlight(ReportSheet report, ReportElement elem,
                             HighlightGroup group, Object rep)
      throws RemoteException
   {
      if(elem instanceof TextBased) {
         BindingAttr battr = null;

         // A text element that is not bindable gets no binding attribute, so no re-execution
         // happens for it.
         if(elem instanceof BindableElement) {
            battr = ((BindableElement) elem).getBindingAttr();
         }

         // Both passes use the new group: its variables are removed from the ad hoc list and then
         // added again, so entries for those variables are refreshed.
         if(group != null) {
            processAdhocVariables(getVariables(group, report, battr), rep, true);
         }

         List vars = getVariables(group, report, battr);
         processAdhocVariables(vars, rep, false);

         // When the highlight brings variables and the element has a binding, the binding enters
         // ad hoc mode and the replet re-executes before the group is stored.
         if(vars != null && vars.size() > 0 && battr != null) {
            Replet arep = (Replet) activerep.get(rep);

            battr.setAdhocMode(true);
            arep.reexecute();
         }

         ((TextBased) elem).setHighlightGroup(group);
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
      }

      // replace variables in the highlight
      Replet arep = (Replet) activerep.get(rep);
      // Variable replacement and creation parameter pruning run even for unsupported elements.
      Util.replaceHighlightVariables(elem, arep.getVariableTable());
      processCreationVariables(rep);
   }

   /**
    * Set highlight attribute to an element.
    * @param sheet report.
    * @param elem the specified element.
    * @param attr highlight attribute to be set.
    */
   private void setHighlightAttr(ReportSheet sheet, ReportElement elem,
                                 TableHighlightAttr attr, Object rep)
      throws RemoteException
   {
      if(elem instanceof CubeElement) {
         elem = ((CubeElement ) elem).getTableElement();
      }

      // The current attribute is read first so its variables can be removed before those of the
      // new attribute are added.
      TableHighlightAttr oattr = getHighlightAttr(sheet, elem);
      BindingAttr battr = null;

      if(elem instanceof BindableElement) {
         battr = ((BindableElement) elem).getBindingAttr();
      }

      if(oattr != null) {
         processAdhocVariables(getVariables(oattr, sheet, battr), rep, true);
      }

      List vars = getVariables(attr, sheet, battr);
      processAdhocVariables(vars, rep, false);

      // Same re-execution rule as setHighlight: only when there are new variables and a binding
      // exists.
      if(vars != null && vars.size() > 0 && battr != null) {
         Replet arep = (Replet) activerep.get(rep);

         battr.setAdhocMode(true);
         arep.reexecute();
      }

      if(elem instanceof TableElementDef) {
         ((TableElementDef) elem).setHighlightAttr(attr);
      }
      else if(elem instanceof SectionElementDef) {
         // For sections, each text element named first in a highlight path receives the group the
         // new attribute holds for that path.
         SectionElementDef sec = (SectionElementDef) elem;
         TableDataPath[] paths = getAllTableDataPaths(sheet, elem,
                                                      "highlight");

         for(int i = 0; i < paths.length; i++) {
            TableDataPath path = paths[i];
            TextBased elem2 = (TextBased)sheet.getElement(path.getPath()[0]);
            elem2.setHighlightGroup(attr.getHighlight(path));
         }
      }
      else {
         SreeLog.print("Unsupported element found: " + elem);
      }

      Replet arep = (Replet) activerep.get(rep);
      Util.replaceHighlightVariables(elem, arep.getVariableTable());
      processCreationVariables(rep);
   }

   /**
    * Get format attribute.
    */
   private TableFormatAttr getFormatAttr(ReportSheet sheet, ReportElement elem)
      throws RemoteException
   {
      if(elem instanceof CubeElement) {
         elem = ((CubeElement) elem).getTableElement();
      }

      if(elem instanceof TableElementDef) {
         return ((TableElementDef) elem).getFormatAttr();
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
      }

      return null;
   }

   /**
    * Get format.
    */
   private TableFormat getFormat(ReportSheet sheet, ReportElement elem)
      throws RemoteException {
      // Text element formats are stored as four info properties; the two suppress flags read true
      // only for a case-insensitive "true".
      if(elem instanceof TextBased) {
         TableFormat fmt = new TableFormat();
         ElementInfo info = ((BaseElement) elem).getElementInfo();
         String fmtstr = info.getProperty("__format__");
         String rotstr = info.getProperty("__format_spec__");
         String zeros = info.getProperty("__suppressIfZero__");
         String dups = info.getProperty("__suppressIfDuplicate__");

         fmt.format = fmtstr;
         fmt.format_spec = rotstr;
         fmt.suppressIfZero = "true".equalsIgnoreCase(zeros);
         fmt.suppressIfDuplicate = "true".equalsIgnoreCase(dups);

         return fmt;
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
      }

      return null;
   }

   /**
    * Set format attribute to an element.
    * @param sheet report.
    * @param elem the specified element.
    * @param attr format attribute to be set.
    */
   private void setFormatAttr(ReportSheet sheet, ReportElement elem,
                              TableFormatAttr attr) throws RemoteException {
      if(elem instanceof CubeElement) {
         elem = ((CubeElement ) elem).getTableElement();
      }

      if(elem instanceof TableElementDef) {
         TableElementDef tdef = (TableElementDef) elem;
         // After the attribute is attached the table is localized with the report catalog.
         Catalog catalog = Catalog.getCatalog(null, Catalog.REPORT);

         // bind table attr to table element
         tdef.setFormatAttr(attr);
         TableTool.localize(tdef, catalog);
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
      }
   }

   /**
    * Set format.
    */
   private void setFormat(ReportSheet sheet, ReportElement elem,
                          TableFormat fmt) throws RemoteException {
      if(elem instanceof TextBased) {
         // A null format is stored as a default TableFormat; the two booleans are written as
         // "true" or "false" strings, which getFormat reads back.
         fmt = fmt == null ? new TableFormat() : fmt;
         ElementInfo info = ((BaseElement) elem).getElementInfo();

         info.setProperty("__format__", fmt.format);
         info.setProperty("__format_spec__", fmt.format_spec);
         info.setProperty("__suppressIfZero__", fmt.suppressIfZero + "");
         info.setProperty("__suppressIfDuplicate__", fmt.suppressIfDuplicate + "");

         Object val = ((TextBased) elem).getData();

         // if there is data, update text as well
         if(val != null) {
            // Only a String result replaces the text; any other formatted value leaves the text
            // unchanged.
            val = Util.format(elem, val, sheet.getLocale());

            if(val instanceof String) {
               ((TextBased) elem).setText((String) val);
            }
         }
      }
      else {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
      }
   }

   /**
    * Get the metadata table.
    */
   private TableLens getMetadataTable(TableGroupable table)
      throws RemoteException
   {
      // Works on a clone so metadata population does not replace the element's own table.
      table = (TableGroupable) table.clone();

      // temporarily clear the condition, runtime and post binding while
      // populating the metadata
      BindingAttr battr = table.getBindingAttr();
      BindingAttr rbattr = null;
      ConditionAttr oattr = null;
      PostBindingAttr pattr = null;

      if(battr != null) {
         rbattr = battr.getRuntimeBindingAttr();
         oattr = battr.getConditionAttr();
         pattr = battr.getPostBindingAttr();
         battr.setConditionAttr(new ConditionAttr());
         battr.setRuntimeBindingAttr(null);
         battr.setPostBindingAttr(null);
      }

      // finally restores the three saved attributes even when populateMetaData throws.
      try {
         // Uses the context principal here, while getMetadataFilterTable passes null.
         populateMetaData(table, KeyRing.getContextPrincipal());
         return table.getTable();
      }
      finally {
         if(battr != null) {
            battr.setConditionAttr(oattr);
            battr.setRuntimeBindingAttr(rbattr);
            battr.setPostBindingAttr(pattr);
         }
      }
   }

   /**
    * Get the metadata filter table.
    */
   private TableLens getMetadataFilterTable(TableGroupable table)
      throws RemoteException
   {
      // Same pattern as getMetadataTable but keeps the post binding in place and returns the
      // filter table instead of the table.
      table = (TableGroupable) table.clone();

      // temporarily clear the condition and runtime binding while
      // populating the metadata
      BindingAttr battr = table.getBindingAttr();
      BindingAttr rbattr = null;
      ConditionAttr oattr = null;

      if(battr != null) {
         rbattr = battr.getRuntimeBindingAttr();
         oattr = battr.getConditionAttr();
         battr.setConditionAttr(new ConditionAttr());
         battr.setRuntimeBindingAttr(null);
      }

      try {
         populateMetaData(table, null);
         return table.getFilterTable();
      }
      finally {
         if(battr != null) {
            battr.setConditionAttr(oattr);
            battr.setRuntimeBindingAttr(rbattr);
         }
      }
   }

   /**
    * Get all the table data paths of a report.
    * @param sheet the specified report sheet instance.
    * @param elem the specified embedded element.
    * @param type type of table data paths (format/highlight/hyperlink).
    * @return available pathes.
    */
   private TableDataPath[] getAllTableDataPaths(ReportSheet sheet,
                                                ReportElement elem, String type)
      throws RemoteException
   {
      if(elem instanceof CubeElement) {
         elem = ((CubeElement ) elem).getTableElement();
      }

      // Tables take paths of the given type from the metadata table; sections build paths from
      // their bands against the section's current table, starting at level -1.
      if(elem instanceof TableElementDef) {
         TableLens table = getMetadataTable((TableGroupable) elem);
         List list = Util.getAllTableDataPaths(table, type);
         return (TableDataPath[]) list.toArray(new TableDataPath[list.size()]);
      }
      else if(elem instanceof SectionElementDef) {
         SectionElementDef sec = (SectionElementDef) elem;
         SectionLens lens = sec.getSection();
         TableLens table = null;
         table = sec.getTable();
         List list = new ArrayList();
         collectSectionTableDataPaths(list, lens, table, -1);
         return (TableDataPath[]) list.toArray(new TableDataPath[list.size()]);
      }
      else {
         SreeLog.print("Unsupported element found: " + elem);
      }

      return null;
   }

   /**
    * Get the cell binding columns.
    * @param sheet the specified report sheet instance.
    * @param elem the specified embedded element.
    * @return cell bindings.
    */
   private ItemList getCellBindingColumns(ReportSheet sheet, ReportElement elem)
      throws RemoteException
   {
      TableElementDef tableElem = null;
      TableLens table = null;

      // Only table elements are populated through TableLayoutInfo; for sections tableElem stays
      // null and only the section table is passed on. Other elements give null.
      if(elem instanceof TableElement) {
         tableElem = TableLayoutInfo.populateTableElement(
            (TableElementDef) elem);
         table = tableElem.getVisibleTable();
      }
      else if(elem instanceof SectionElementDef) {
         SectionElementDef sec= (SectionElementDef) elem;
         table = sec.getTable();
      }

      if(tableElem == null && table == null) {
         return null;
      }

      Object[] columns = Util.getCellBindingColumns(tableElem, table);
      ItemList items = new ItemList("cellBindingColumns");

      for(int i = 0; i < columns.length; i++) {
         items.addItem(columns[i]);
      }

      return items;
   }

   /**
    * Recursively walks header, content and footer bands. At level -1 headers use type 256 and
    * footers 1024; deeper headers and footers use 2048 and 4096. Content bands always use 512 at
    * level -1, and nested content raises the level by one, so the first nested section is level 0.
    */
   private void collectSectionTableDataPaths(List pathes, SectionLens lens,
                                             TableLens table, int level) {
      SectionBand[] hbands = lens.getSectionHeader();

      for(int i = 0; hbands != null && i < hbands.length; i++) {
         int type = (level < 0) ? 256 : 2048;
         collectBandTableDataPaths(pathes, hbands[i], table, level, type);
      }

      Object content = lens.getSectionContent();

      if(content instanceof SectionBand[]) {
         SectionBand[] bands = (SectionBand[]) content;

         for(int i = 0; i < bands.length; i++) {
            collectBandTableDataPaths(pathes, bands[i], table, -1, 512);
         }
      }
      else if(content instanceof SectionLens) {
         collectSectionTableDataPaths(pathes, (SectionLens) content, table,
                                      level + 1);
      }

      SectionBand[] fbands = lens.getSectionFooter();

      for(int i = 0; fbands != null && i < fbands.length; i++) {
         int type = (level < 0) ? 1024 : 4096;
         collectBandTableDataPaths(pathes, fbands[i], table, level, type);
      }
   }

   private void collectBandTableDataPaths(List pathes, SectionBand band,
                                          TableLens table, int level, int type)
   {
      // Adds one path per text element that has a binding, or whose text stands in for a missing
      // binding; the path parts are the element id and the binding.
      for(int i = 0; i < band.getElementCount(); i++) {
         ReportElement elem = band.getElement(i);
         String id = elem.getID();
         String binding = band.getBinding(id);
         binding = (binding == null && (elem instanceof TextBased)) ?
            ((TextBased) elem).getText() : binding;

         if((elem instanceof TextBased) && binding != null) {
            TextBased be = (TextBased) elem;
            String[] path = new String[] {id, binding};
            String dtype = "string";

            // Columns match on header text, and the type test looks for substrings of the class
            // name, so java.lang.Integer gives integer and java.math.BigDecimal gives double. With
            // two columns of the same header the last one decides; an unmatched binding stays
            // string.
            for(int j = 0; j < table.getColCount(); j++) {
               String cname = XUtil.getHeader(table, j).toString();

               if(cname.equals(binding)) {
                  Class ctype = table.getColType(j);

                  if(ctype.getName().indexOf("Integer") >= 0) {
                     dtype = "integer";
                  }
                  else if(ctype.getName().indexOf("Double") >= 0 ||
                          ctype.getName().indexOf("BigDecimal") >= 0)
                  {
                     dtype = "double";
                  }
                  else if(ctype.getName().indexOf("Long") >= 0 ||
                          ctype.getName().indexOf("BigInteger") >= 0)
                  {
                     dtype = "long";
                  }
                  else if(ctype.getName().indexOf("Float") >= 0) {
                     dtype = "float";
                  }
                  else if(ctype.getName().indexOf("Short") >= 0) {
                     dtype = "short";
                  }
               }
            }

            pathes.add(new TableDataPath(level, type, dtype, path));
         }
      }
   }

   /**
    * A two-part path that is neither a row nor a column path loses its first part, keeping level,
    * type and data type: {text1, Sales} becomes {Sales}. Other paths come back unchanged.
    */
   private TableDataPath getTableDataPathNoID(TableDataPath path) {
      int level = path.getLevel();
      int type = path.getType();
      String dataType = path.getDataType();
      String[] paths = path.getPath();

      if(paths.length == 2 && !path.isRow() && !path.isCol()) {
         paths = new String[1];
         paths[0] = path.getPath()[1];
         return new TableDataPath(level, type, dataType, paths);
      }
      else {
         return path;
      }
   }

   private void removeElementFromSectionLens(SectionLens sl, String id)
      throws RemoteException
   {
      // Searches the bands returned by genSectionBands and removes only the first element with the
      // id, then stops.
      SectionBand[] sb = SectionUtil.genSectionBands(sl);

      for(int i = 0; i < sb.length; i++) {
         for(int j = 0; j < sb[i].getElementCount(); j++) {
            if(sb[i].getElement(j).getID().equals(id)) {
               sb[i].removeElement(j);
               return;
            }
         }
      }
   }

   /**
    * Get the section id an element belongs to.
    */
   private String getSectionID(ReportSheet rsheet, String id) {
      // Returns the id of the first section, in iteration order, that contains the element, or
      // null when none does.
      Enumeration elems = ElementIterator.elements(rsheet);

      while(elems.hasMoreElements()) {
         ReportElement elem = (ReportElement) elems.nextElement();

         if(elem instanceof SectionElementDef) {
            SectionElementDef sec = (SectionElementDef) elem;

            if(sec.getElement(id) != null) {
               return sec.getID();
            }
         }
      }

      return null;
   }

   public void changeElement(String action, int type, String id, Object report) {
      ReportSheet sheet = getReport(report);

      if(sheet == null) {
         SreeLog.print("can't get report: " + report, SreeLog.ERROR);
         return;
      }

      BaseElement elem = (BaseElement) sheet.getElement(id);
      Point coord = null;

      // An id like [2,3] with no matching element names a cell for add. For a tabular sheet it is
      // parsed as row 2, column 3; for a StyleSheet the point stays (-1, -1).
      if(elem == null &&
         id != null && id.startsWith("[") && id.endsWith("]") &&
         id.indexOf(",") >= 0 && "add".equals(action))
      {
         int row = -1;
         int col = -1;

         String srow = id.substring(1, id.indexOf(","));
         String scol = id.substring(id.indexOf(",") + 1, id.length() - 1);

         if(sheet instanceof StyleSheet) {
            coord = new Point(row, col);
         }
         else {
            row = Integer.parseInt(srow);
            col = Integer.parseInt(scol);
            coord = new Point(row, col);
         }
      }

      if(elem == null && coord == null) {
         SreeLog.print("Report element doesn't exist: " + id, SreeLog.ERROR);
         return;
      }

      int hidx = -1;
      int fidx = -1;
      int flow = -1;

      if(elem != null) {
         // Tries the four header and footer kinds in turn; the first match sets hidx or fidx. The
         // sheet's current header and footer are left on the last kind tried, which is the kind
         // where the element was found if it matched.
         for(int i = 0; i < headers.length; i++) {
            sheet.setCurrentHeader(headers[i]);
            hidx = sheet.getHeaderElementIndex(elem);

            if(hidx >= 0) {
               flow = hidx;
               break;
            }

            sheet.setCurrentFooter(footers[i]);
            fidx = sheet.getFooterElementIndex(elem);

            if(fidx >= 0) {
               flow = fidx;
               break;
            }
         }
      }

      // recognize elements inside a fixed container as well as edit regions
      boolean inEditRegion = false;
      EditRegionElementDef editRegion = null;
      FixedContainer container = null;

      // An edit region parent takes precedence; a fixed container parent is only used by delete.
      if(elem != null) {
         if(elem.getParent() instanceof EditRegionElement) {
            inEditRegion = true;
            editRegion = (EditRegionElementDef) elem.getParent();
         }
         else if(elem.getParent() instanceof FixedContainer) {
            container = (FixedContainer) elem.getParent();
         }
      }

      // Delete removes from the edit region by id, from the fixed container by index, or from the
      // sheet by id.
      if("delete".equals(action)) {
         if(inEditRegion) {
            editRegion.removeElement(id);
         }
         else if(container != null) {
            int elementIndex = container.getElementIndex(elem);

            if(elementIndex >= 0) {
               container.removeElement(elementIndex);
            }
         }
         else {
            sheet.removeElement(id);
         }
      }
      else if("moveup".equals(action)) {
         // Moves pass direction code 1 for up and 16 for down to the edit region or the sheet.
         if(inEditRegion) {
            editRegion.moveElement(id, 1);
         }
         else {
            sheet.moveElement(id, 1);
         }
      }
      else if("movedown".equals(action)) {
         if(inEditRegion) {
            editRegion.moveElement(id, 16);
         }
         else {
            sheet.moveElement(id, 16);
         }
      }
      else if("add".equals(action)) {
         // The new element gets a unique id, then goes right after the reference element, or at
         // the end when that element is last or not found: reference at index 2 of 5 inserts at 3,
         // at index 4 appends.
         ReportElement ne = createElement(type, sheet);
         makeIDUnique(sheet, ne);

         if(inEditRegion) {
            int index = editRegion.getElementIndex(elem);

            if(index < 0 || index >= editRegion.getElementCount() - 1) {
               editRegion.addElement(ne);
            }
            else {
               editRegion.insertElementAt(ne, index + 1);
            }
         }
         else if(hidx > -1 || fidx > -1) {
            // Header and footer elements follow the same rule within their own header or footer
            // list.
            if(hidx > -1) {
               if(hidx >= sheet.getHeaderElementCount() - 1) {
                  sheet.addHeaderElement(ne);
               }
               else {
                  sheet.insertHeaderElement(hidx + 1, ne);
               }
            }
            else if(fidx > -1) {
               if(fidx >= sheet.getFooterElementCount() - 1) {
                  sheet.addFooterElement(ne);
               }
               else {
                  sheet.insertFooterElement(fidx + 1, ne);
               }
            }
         }
         else {
            if(sheet instanceof StyleSheet) {
               StyleSheet ssheet = (StyleSheet) sheet;
               int index = ssheet.getElementIndex(elem);

               if(index < 0 || index >= ssheet.getElementCount() - 1) {
                  ssheet.addElement(ne);
               }
               else {
                  ssheet.insertElement(index + 1, ne);
               }
            }
            else if(sheet instanceof TabularSheet) {
               TabularSheet tsheet = (TabularSheet) sheet;

               if(elem != null) {
                  // getElementCell gives a point whose y is passed as the first and x as the
                  // second cell argument in these calls.
                  Point size = tsheet.getElementCell(elem);

                  if(size != null) {
                     int index = tsheet.getElementIndex(size.y, size.x, elem);

                     if(index < 0 || index >=
                        tsheet.getElementCount(size.y, size.x)-1)
                     {
                        tsheet.addElement(size.y, size.x, ne);
                     }
                     else {
                        tsheet.insertElement(size.y, size.x, index + 1, ne);
                     }
                  }
               }
               else if(coord != null) {
                  // For a cell id, the first number of [row,col] goes first to addElement.
                  tsheet.addElement(coord.x, coord.y, ne);
               }
            }
         }
      }
      else if("insert".equals(action)) {
         // insert places the new element before the reference element, at the reference's own
         // index.
         ReportElement ne = createElement(type, sheet);
         makeIDUnique(sheet, ne);

         if(inEditRegion) {
            editRegion.insertElementAt(ne, editRegion.getElementIndex(elem));
         }
         else if(hidx > -1 || fidx > -1) {
            if(hidx > -1) {
               sheet.insertHeaderElement(hidx, ne);
            }
            else if(fidx > -1) {
               sheet.insertFooterElement(fidx, ne);
            }
         }
         else {
            if(sheet instanceof StyleSheet) {
               StyleSheet ssheet = (StyleSheet) sheet;
               int index = ssheet.getElementIndex(elem);
               ssheet.insertElement(index, ne);
            }
            else if(sheet instanceof TabularSheet) {
               TabularSheet tsheet = (TabularSheet) sheet;
               Point size = tsheet.getElementCell(elem);

               if(size != null) {
                  int index = tsheet.getElementIndex(size.y, size.x, elem);
                  tsheet.insertElement(size.y, size.x, index, ne);
               }
            }
         }
      }
      else {
         SreeLog.print("Unsupported action found: " + action);
      }

      // The report is marked changed even for an unsupported action.
      setChanged(report);
   }

   /**
    * Mark the replet as changed.
    */
   private void setChanged(Object rep) {
      // Records the handle for getRepletContext and flags the live replet; an unknown handle
      // raises a RuntimeException with the destroyed-replet message.
      changed.add(rep);
      Replet arep = (Replet) activerep.get(rep);

      if(arep == null) {
         throw new RuntimeException(Catalog.getCatalog().getString(
            "viewer.replet.destroyed", rep));
      }

      arep.setChanged();
   }

   /**
    * Create a new element.
    */
   private ReportElement createElement(int type, ReportSheet sheet) {
      ReportElement elem;

      // Maps the client's type code to a new element on the sheet; unknown codes are logged and
      // give null. New tables start as a 6 by 6 CalcTableLens, and sections read gen.table from
      // adhoc.section.table, defaulting to false.
      if(type == 1) {
         elem = new TextElementDef(sheet, new DefaultTextLens("text"));
      }
      else if(type == 2) {
         TextBoxElement elem2 = new TextBoxElementDef(sheet,
            new DefaultTextLens("textbox"));
         elem2.setBorder(0);
         elem2.setBorders(new Insets(4097, 4097, 4097, 4097));
         elem = elem2;
      }
      else if(type == 8) {
         elem = new ImageElementDef(sheet);
      }
      else if(type == 3) {
         elem = new TableElementDef(sheet, new CalcTableLens(6, 6));
      }
      else if(type == 4) {
         elem = new ChartElementDef(sheet);
      }
      else if(type == 5) {
         elem = new SectionElementDef(sheet);
         elem.setProperty("gen.table", SreeEnv.getProperty("adhoc.section.table",
                          "false"));
      }
      else if(type == 6) {
         elem = new SeparatorElementDef(sheet, 4097);
      }
      else if(type == 7) {
         elem = new NewlineElementDef(sheet, 1, false);
      }
      else if(type == 9) {
         elem = new CubeElementDef(sheet);
      }
      else {
         elem = null;
         SreeLog.print("Unsupported element type found: " + type, SreeLog.ERROR);
      }

      return elem;
   }

   /**
    * Save report.
    * @param user current user
    * @param rep report handle.
    * @param name name of saving target.
    * @param alias target alias.
    * @param description target description.
    * @param layout target layout info.
    * @param type save type.
    * @param userOnly whether to grant read, write and delete permission
    * to the current user only.
    * @return whether to success or not.
    */
   public boolean save(Principal user, Object rep, String name,
                       String alias, String description, String layout,
                       int type, boolean userOnly) throws RemoteException {
      // Example: type 7 sets overwrite, paramflow and hidden; type 2 sets only hidden; type 8 sets
      // portlet. Mask 3 includes bit 2, so any type with overwrite also has hidden.
      boolean overwrite = (type & 3) == 3;
      boolean paramflow = (type & 4) == 4;
      boolean hidden = (type & 2) == 2;
      // A null name saves back to the current target and also skips the permission step below.
      boolean removeme = name == null;

      // The changed flag is cleared first, even if saving fails later.
      changed.remove(rep);

      if(activerep.get(rep) == null) {
         SreeLog.print(Catalog.getCatalog().getString(
            "viewer.replet.destroyed", rep), SreeLog.ERROR);
         return false;
      }

      // old target name
      String otarget = (String) namemap.get(rep);

      if(name == null) {
         name = (String) namemap.get(rep);
      }

      // newtemplate is true when saving to the same target or when overwrite is set; save0 then
      // leaves an existing registry entry in place instead of registering it again.
      boolean newtemplate = otarget.equals(name) || overwrite;
      boolean portlet = (type & 8) == 8;

      boolean myReport = SUtil.isMyReport(name);

      boolean rets = save0(user, rep, name, alias, description, layout,
                           newtemplate, paramflow, portlet);

      // Permissions are written only after a successful save to a name that is not
      // SUtil.isMyReport, not hidden and explicitly given. userOnly limits read, write and delete
      // to the saving user; otherwise a null permission is passed.
      if(rets && !myReport && !hidden && !removeme) {
         try {
            String[] users = new String[] { user.getName() };
            Permission perm = null;

            if(userOnly) {
               perm = new Permission();
               perm.setReadUsers(users);
               perm.setWriteUsers(users);
               perm.setDeleteUsers(users);
            }

            setPermission(user, name, perm);
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
            throw new RemoteException(e.toString());
         }
      }

      return rets;
   }

   private ReportSheet getSaveReport(Object rep, Principal user) {
      // Saves a design-mode clone refreshed with data for the user, so saving does not change the
      // live report; refresh errors are logged and the clone is still returned.
      ReportSheet sheet = (ReportSheet) getReport(rep).clone();

      try {
         sheet.setReportMode(ReportSheet.DESIGN_MODE);
         refreshReportData(sheet, user);
      }
      catch(RemoteException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return sheet;
   }

   private File saveTempReport(ReportSheet sheet) throws Exception {
      // Writes the sheet to a cache temp file with a builder taking 1 and the engine's cdir. The
      // user styles are set on Builder statically before writing, and the stream is closed even if
      // writing fails.
      File file = Tool.getCacheTempFile("replet", "srt");
      OutputStream out = new FileOutputStream(file);

      try {
         Builder builder = Builder.getBuilder(1, out, cdir);
         // embed the user styles
         Builder.setEmbeddedStyles(StyleTreeModel.getUserStyles());
         builder.write(sheet);
      }
      finally {
         out.close();
      }

      return file;
   }

   private void moveFile(File fromFile, String toPath, boolean dataSpace)
      throws Exception
   {
      // Copies, then deletes the source. Without dataSpace it copies between file paths; with it
      // the file is streamed into a DataSpace output stream released in finally. A null target or
      // a failed copy throws RepletException and leaves the temp file in place.
      DataSpace space = DataSpace.getDataSpace();

      if(!dataSpace) {
         String fromPath = fromFile.getAbsolutePath();

         if(toPath == null || !Tool.fileCopy(fromPath, toPath)) {
            throw new RepletException("Move file failed: " +
                                      fromPath + " to " + toPath);
         }

         if(fromFile.exists()) {
            fromFile.delete();
         }
      }
      else {
         InputStream inStream = null;
         OutputStream outStream = null;

         try {
            inStream = new FileInputStream(fromFile);
            outStream = space.getOutputStream(null, toPath);

            if(!Tool.fileCopy(inStream, outStream)) {
               throw new RepletException("Move file failed: " +
                                         fromFile + " to " + toPath);
            }

            if(fromFile.exists()) {
               fromFile.delete();
            }
         }
         finally {
            inStream.close();

            if(space != null) {
               space.releaseOutputStream(outStream);
            }
         }
      }
   }

   /**
    * Copy the user properties prefixed with the old target name to the
    * new target name.
    */
   private void copyParameters(Principal user, String otarget, String ntarget) {
      // Duplicates every user property keyed by the old target and a dot under the new target:
      // with rep1 and rep2, rep1.country is also stored as rep2.country. The old keys are kept.
      Map props = UserEnv.getProperties(user);
      Iterator iter = props.keySet().iterator();
      Hashtable newProps = new Hashtable();

      // iterate over all properties and record the new ones that can be
      // added to the user property set
      while(iter.hasNext()) {
         String key = (String) iter.next();

         if(key.startsWith(otarget + ".")) {
            String nkey = ntarget + "." + key.substring(otarget.length() + 1);
            Object val = props.get(key);

            newProps.put(nkey, val);
         }
      }

      // add the properties after we are not iterating over it
      props.putAll(newProps);

      try {
         UserEnv.save(user, props);
      }
      catch(Exception ex) {
         // A failed save of the properties is logged at DEBUG only.
         SreeLog.print(ex, SreeLog.DEBUG);
      }
   }

   /**
    * Save report.
    * @param user current user
    * @param rep report handle.
    * @param name name of saving target.
    * @param alias alias.
    * @param description target description.
    * @param layout target layout info.
    * @param newtemplate whether to make the name as new target.
    * @param propsOnly just save the replet properties, not its contents.
    * @param portlet true if the repl is a portlet.
    * @return whether to success or not.
    */
   private boolean save0(Principal user, Object rep, String name, String alias, String description,
                         String layout, boolean newtemplate, boolean propsOnly, boolean portlet)
      throws RemoteException
   {
      // All changes below are made on the clone from getSaveReport, never on the live report.
      ReportSheet sheetclone = getSaveReport(rep, user);

      // old target name
      String otarget = (String) namemap.get(rep);
      // whether isMyItem is true for the old target name
      boolean oldMine = SUtil.isMyReport(otarget);

      // whether isMyItem is true for the new target name
      boolean newMine = SUtil.isMyReport(name);
      // oldSame and isAnalytic steer metadata and template handling; copies made by
      // createAnalyticReplet carry the analytic prefix in their names.
      boolean oldSame = otarget.equals(name);
      boolean isAnalytic = otarget.startsWith("__ANALYTIC_REPORT__");

      try {
         // Author and creation date are reset when saving under a new name, or filled in when
         // missing; modified time and user are set on every save, in the form yyyy-MM-dd HH:mm:ss.
         if(!oldSame || noProperty(sheetclone, "report.author")) {
            sheetclone.setProperty("report.author", user.getName());
         }

         if(!oldSame || noProperty(sheetclone, "report.created")) {
            sheetclone.setProperty("report.created", now());
         }

         sheetclone.setProperty("report.modified", now());
         sheetclone.setProperty("report.modifiedUser", user.getName());

         RepletContext rc = getRepletContext(rep, false);
         String cls = SUtil.getRepletClass();
         RepletRequest sreq = rc.getInitRequest();
         RepletRequest initreq = rc.getDefaultRequest();
         rc.isVisible();
         int priority = rc.getPriority();

         // For a parameters-only save the replet's current request, stripped of internal
         // parameters, becomes the init request marked __savedParameter__ and named create unless
         // it is named init.
         if(propsOnly) {
            RuntimeReplet rr = (RuntimeReplet) activerep.get(rep);

            if(rr != null) {
               RepletRequest initReq = rr.getRepletRequest();

               if(initReq != null) {
                  initreq = SUtil.removeInternalParameters(initReq);
                  initreq.setParameter("__savedParameter__", "true");

                  // keep the init request name
                  if(!initreq.getRequestName().equals("init")) {
                     initreq.setRequestName("create");
                  }
               }
            }
         }

         // drop the saved parameter flag from a copy of the request
         if(!propsOnly && initreq != null) {
            initreq = (RepletRequest) initreq.clone();
            initreq.remove("__savedParameter__");
         }

         // The old target's registry is the user's own for user-scope reports and the global one
         // otherwise; it supplies the template of the old target.
         RepletRegistry reg = oldMine ?
            RepletRegistry.getRegistry(user.getName()) : RepletRegistry.getRegistry();
         Catalog catalog = Catalog.getCatalog(user);
         String template;

         // no display paramter flow
         if(propsOnly && oldMine && !newMine) {
            // A parameters-only save from user scope to a non-user name is refused, with the two
            // scope names filling the catalog message.
            String oScope = oldMine ?
               catalog.getString("user scope") : catalog.getString("global scope");
            String nScope = newMine ?
               catalog.getString("user scope") : catalog.getString("global scope");
            String message = catalog.getString("viewer.saveas.parameteronly", nScope, oScope);
            InvalidDependencyException e = new InvalidDependencyException(message);

            e.setKeywords("");
            throw e;
         }
         else if(propsOnly && !oldSame && !isAnalytic) {
            // A parameters-only save of a non-analytic report under another name reuses the old
            // template file instead of writing a new one.
            template = reg.getTemplate(otarget);
         }
         else {
            // Otherwise the clone is written to a temp file and its dependencies checked before a
            // location is chosen.
            File rfile = saveTempReport(sheetclone);
            checkReportValidity(rfile, newMine, catalog);

            File toFile = null;
            String toPath = null;

            template = reg.getTemplate(name);
            // User-scope targets go under sree.home/portal/<user>/myreport and others under
            // sree.home/templates; sree.home defaults to the working directory.
            String datadir = newMine ?
               SreeEnv.getProperty("sree.home", ".") + File.separator + "portal" + File.separator +
               user.getName() + File.separator + "myreport" + File.separator :
               SreeEnv.getProperty("sree.home", ".") + File.separator + "templates" + File.separator;
            boolean dataSpace = false;
            DataSpace space = DataSpace.getDataSpace();

            File file = new File(datadir);

            if(!file.exists()) {
               file.mkdirs();
            }

            if(newtemplate) {
               // New templates fall back to the context's alias, layout and description when the
               // caller passed none or an empty string.
               alias = alias == null || alias.length() == 0 ? rc.getAlias() : alias;
               layout = layout == null || layout.length() == 0 ? rc.getLayout() : layout;
               description = description == null || description.length() == 0 ?
                  rc.getDescription() : description;

               // A name could include a fully qualified path, strip
               // it out of our template name
               if(newMine) {
                  // The file name is the last path segment plus .srt, so folder/Sales becomes
                  // Sales.srt.
                  String repName = name.substring(name.lastIndexOf("/") + 1);
                  template = repName + ".srt";
                  toPath = datadir + template;
                  dataSpace = true;
                  // Quota is checked on the size difference: a 40000 byte template replacing one
                  // of 30000 needs 10000 more, after which the old length is released with
                  // decreaseUsage.
                  long olength = DataSpace.getDataSpace().getFileLength(null, toPath);
                  InputStream inFile = new FileInputStream(rfile);
                  long nlength = Tool.getInputstreamLength(inFile);
                  inFile.close();
                  QuotaManager quotaManager = QuotaManager.getManager();

                  if(!quotaManager.canIncreaseUsage(user, nlength - olength)) {
                     throw new Exception("No free disk space for: " + user.getName());
                  }

                  quotaManager.decreaseUsage(user, olength);
               }
               else {
                  // save the template to the location it was found at
                  if(rc.isDirectFile()) {
                     toPath = template;
                  }
                  else if(template != null) {
                     URL url = this.getClass().getResource(template);

                     if(url != null) {
                        toFile = new File(url.getFile());

                        // use the resource location if it is a file
                        if(toFile.isFile()) {
                           toPath = url.getFile();
                        }
                     }

                     // look in the classpath for this file as a relative
                     // reference.
                     if(toPath == null) {
                        toPath = Tool.findFileInClasspath(template);
                     }

                     if(toPath == null) {
                        if(space.exists(datadir, template)) {
                           toPath = datadir+template;
                           dataSpace = true;
                        }
                     }

                     if(toPath == null) {
                        if(space.exists(null, template)) {
                           toPath = template;
                           dataSpace = true;
                        }
                     }

                     // Couldn't determine a file location, search the
                     // data directory and the working directory.
                     if(toPath == null) {
                        toFile = new File(datadir + template);
                        File templateFile = new File(template);

                        if(toFile.exists()) {
                           toPath = toFile.getPath();
                        }
                        else if(templateFile.exists()) {
                           toPath = templateFile.getPath();
                        }
                     }
                  }

                  // no existing template location found, create a new
                  // file in the data space
                  if(toPath == null) {
                     // findIdleReportFileNameInSpace picks an unused file name under templates for
                     // this target.
                     template = SUtil.findIdleReportFileNameInSpace("templates", name);
                     toPath = datadir + template;
                     dataSpace = true;
                  }
               }
            }
            else {
               // When not replacing a template, a fresh file name is chosen in the data directory.
               template = SUtil.findIdleReportFileNameInSpace(datadir, name);
               toPath = datadir + template;
               dataSpace = true;
            }

            moveFile(rfile, toPath, dataSpace);

            // Templates are registered with a leading slash, so Sales.srt becomes /Sales.srt.
            if(!template.startsWith("/")) {
               template = "/" + template;
            }
         }

         // The target registry follows the new name's scope, which may differ from the registry
         // read above.
         reg = newMine ?
            RepletRegistry.getRegistry(user.getName()) : RepletRegistry.getRegistry();

         // An existing entry is kept when replacing; otherwise the name is registered with the
         // context's init and default requests.
         if(!newtemplate || !reg.isReplet(name)) {
            reg.register(name, cls, alias, description, layout, sreq, initreq);
         }

         // Only a parameters-only save of a non-analytic report under a new name marks the entry
         // as parameters-only.
         if(propsOnly && !isAnalytic && !oldSame) {
            reg.setParamOnly(name, propsOnly);
         }

         reg.setTemplate(name, template);
         reg.setRepletClass(name, cls);
         reg.setRepletDescription(name, description);
         reg.setLayout(name, layout);
         reg.setPortlet(name, portlet);

         reg.setRepletRequest(name, sreq);
         reg.setRepletRequest(name, initreq);
         reg.setPriority(name, priority);

         // Remove replet from registry if saving the registry fails.
         try {
            reg.save();
         }
         catch(Exception exc) {
            // Remove the registry key in memory
            // to ensure registry remains stable
            reg.removeReplet(name);
            // propagate the exp for processing
            // in main save process
            throw exc;
         }

         // A full save copies the user's properties for the old target to the new name; a
         // parameters-only save clears them for the new name.
         if(!propsOnly) {
            copyParameters(user, otarget, name);
         }
         else {
            SUtil.clearParameters(user, name);
         }

         return true;
      }
      catch(InvalidDependencyException ex) {
         SreeLog.print(ex, SreeLog.DEBUG);
         throw new RemoteException(ex.getMessage());
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return false;
   }

   private void checkReportValidity(File rfile, boolean newMine, Catalog catalog)
      throws Exception
   {
      // don't check dependencies if we are saving in user scope
      if(newMine) {
         return;
      }

      // The temp file is read as a report entry of type 1 so its contained assets can be listed;
      // any user-scope asset fails a non-user save with that asset's description in the message.
      ReportEntry reportEntry = new ReportEntry(rfile.getAbsolutePath(), null) {
         @Override
         public int getType() {
            return 1;
         }
      };

      AssetEntry[] assets = reportEntry.getContainedAssetEntries();

      for(int i = 0; i < assets.length; i++) {
         // check if referencing a user scope entry
         int scope = assets[i].getScope();

         if(scope == AssetRepository.USER_SCOPE) {
            String message = catalog.getString("viewer.saveas.dependency",
                                               assets[i].getDescription());
            InvalidDependencyException ex =
               new InvalidDependencyException(message);
            ex.setKeywords("");
            throw ex;
         }
      }
   }

   /**
    * Get available data views.
    */
   public DataView[] getAvailableDataViews(Object report)
      throws RemoteException
   {
      ReportSheet sheet = getReport(report);

      // Copies the report's data views in index order.
      DataView[] views = new DataView[sheet.getDataViewCount()];

      for(int i = 0; i < views.length; i++) {
         views[i] = sheet.getDataView(i);
      }

      return views;
   }

   /**
    * Get a report property.
    */
   public String getReportProperty(Object rep, Object prop)
      throws RemoteException
   {
      // Answers a fixed set of property names as strings; a name matching none of them gives null.
      if("Bursting".equals(prop)) {
         // true when the main replet is a BurstReplet.
         RuntimeReplet arep = (RuntimeReplet) activerep.get(rep);
         Replet replet = arep.getMainReplet();

         return (replet instanceof BurstReplet) + "";
      }
      else if("subReport".equals(prop)) {
         ReportSheet sheet = getReport(rep);
         // true when any element is a SubreportElement; a missing report gives false.
         Enumeration elems = sheet == null ?
            null : ElementIterator.elements(sheet, false);
         boolean containSub = false;

         while(elems != null && elems.hasMoreElements()) {
            if(elems.nextElement() instanceof SubreportElement) {
               containSub = true;
               break;
            }
         }

         return containSub + "";
      }
      else if("Pregenerated".equals(prop)) {
         return isPregenerated(rep) + "";
      }
      else if("Locale".equals(prop)) {
         // Formatted as language_country_variant, e.g. en_US_ for a locale without a variant; no
         // locale gives __.
         Locale locale = getReport(rep) == null ? null : getReport(rep).getLocale();
         return locale == null ? "__" : locale.getLanguage() + "_" +
            locale.getCountry() + "_" + locale.getVariant();
      }
      else if("date.format".equals(prop) || "time.format".equals(prop) ||
              "date.time.format".equals(prop))
      {
         // the report is still null while the parameters of its creation are asked
         ReportSheet report = getReport(rep);
         return report == null ? null : report.getProperty(prop + "");
      }
      else if(prop != null && prop instanceof String &&
              ((String) prop).startsWith("__REPLET__PATH__"))
      {
         // Strips the prefix, expands {name} references through getPath and checks the last
         // segment with isValidIdentifier: __REPLET__PATH__out/{region} with region east gives
         // out/east.
         String property = (String) prop;
         property = property.substring("__REPLET__PATH__".length(),
                                       property.length());
         Replet arep = (Replet) activerep.get(rep);
         property = getPath(property, arep);

         int slash = property.lastIndexOf("/");
         String path = property;

         if(slash != -1) {
            path = property.substring(slash + 1, property.length());
         }

         if(!Tool.isValidIdentifier(path, null, false)) {
            throw new RemoteException(Catalog.getCatalog().getString(
               "Invalid Name found") + " '" + property + "'!");
         }

         return property;
      }
      else if(prop != null && prop instanceof String &&
              ((String) prop).startsWith("__ARCHIVED__CALCTABLE__"))
      {
         // The text after the prefix names a table; descriptor type 64 answers true, otherwise the
         // element's own property of that name is returned. A name that is not a table element
         // gives null.
         String tname = ((String) prop).
            substring("__ARCHIVED__CALCTABLE__".length());
         ReportSheet report = ((Replet) activerep.get(rep)).getReport();
         ReportElement elem = report.getElement(tname);

         if(elem != null && (elem instanceof TableElementDef)) {
            TableLens table = ((TableElementDef) elem).getBaseTable();
            return table.getDescriptor().getType() == 64 ? "true" :
               elem.getProperty("__ARCHIVED__CALCTABLE__");
         }
      }

      return null;
   }

   /**
    * Get the real path which might contain parameter reference.
    * @param property the path, parameters referenced as {name}.
    * @param arep the replet providing the parameter values.
    * @return the real path.
    */
   private String getPath(String property, Replet arep) throws RemoteException {
      // Each {name} is replaced by its value's toString, so a/{x}/b with x set to 5 gives a/5/b.
      // Unpaired brackets or a missing value throw RemoteException.
      if(property.indexOf("{") != -1 || property.indexOf("}") != -1) {
         if(!Tool.isBracketPaired(property)) {
            throw new RemoteException(Catalog.getCatalog().getString(
               "Brackets do not match"));
         }

         VariableTable vars = arep.getVariableTable();

         int start = 0;
         String newProperty = "";

         while(start < property.length()) {
            // get the parameter name
            int varIndex = property.indexOf("{", start);

            if(varIndex == -1) {
               newProperty += property.substring(start, property.length());
               break;
            }

            String first = property.substring(start, varIndex);
            newProperty += first;

            // varIndex is moved past the open bracket first, so var holds only the name between
            // the brackets.
            int varIndex2 = property.indexOf("}", ++varIndex);
            String var = property.substring(varIndex, varIndex2);
            Object obj = null;
            start = varIndex2 + 1;

            try {
               obj = vars.get(var);
            }
            catch(Exception e) {
               SreeLog.print(e, SreeLog.ERROR);
            }

            if(obj == null) {
               throw new RemoteException(Catalog.getCatalog().getString(
                  "Parameter not found", "'" + var + "'"));
            }

            String varStr = obj.toString();
            newProperty += varStr;
         }

         property = newProperty;
      }

      return property;
   }

   /**
    * Get the replet object from viewer handler.
    * @return the replet object.
    */
   public RuntimeReplet getReplet(Object rep) {
      return (RuntimeReplet) activerep.get(rep);
   }

   /**
    * Fill the metadata for an element.
    */
   public void populateMetaData(ReportElement elem, Principal user)
       throws RemoteException
   {
     // Wraps the design session call and turns any failure into a RemoteException carrying the
     // exception text.
     try {
        DesignSession session = DesignSession.getDesignSession();
        session.populateMetaData(elem, user);
     }
     catch(Exception ex) {
        throw new RemoteException(ex.toString());
     }
  }

  public void refreshReportData(ReportSheet sheet, Principal user)
     throws RemoteException
  {
     // Repopulates the whole sheet, passing true for both flags; getSaveReport calls this before a
     // report is saved.
     try {
        DesignSession session = DesignSession.getDesignSession();
        session.populateMetaData(sheet, user, true, true);
     }
     catch(Exception ex) {
        throw new RemoteException(ex.toString());
     }
  }

   /**
    * Set section lens information.
    * @param report report handle.
    * @param elem fetching information from the current element.
    * @param info lens information instance.
    * @param parameterSheet whether is for parameter sheet.
    */
   private void setSectionLensInfo(Object report, ReportElement elem,
                                   SectionLensInfo info, boolean parameterSheet)
      throws RemoteException
   {
      // Applies band settings and element layout from the info to a section; non-section elements
      // are logged and ignored.
      if(elem == null || !(elem instanceof SectionElementDef)) {
         SreeLog.print("Unsupported element found: " + elem, SreeLog.ERROR);
         return;
      }

      SectionElementDef sec = (SectionElementDef) elem;
      SectionLens lens = sec.getSection();
      SectionBandInfo[] bandinfos = info.getSectionBandInfos();
      // First pass indexes every element listed in the info's bands by id and clears its two
      // format properties, so elements can be found again by id when they move between bands.
      Hashtable elems = new Hashtable();

      for(int i = 0; i < bandinfos.length; i++) {
         SectionBand band = getSectionBandFromInfo(bandinfos[i], lens);

         for(int j = 0; j < band.getElementCount(); j++) {
            ReportElement elem1 = band.getElement(j);
            elem1.setProperty("__format__", null);
            elem1.setProperty("__format_spec__", null);
            String id = elem1.getID();
            String data = band.getBinding(id);

            elems.put(id, elem1);
         }
      }

      // Second pass copies band settings; a null background clears the band's, while null border
      // colors leave the current ones.
      for(int i = 0; i < bandinfos.length; i++) {
         SectionBand band = getSectionBandFromInfo(bandinfos[i], lens);
         band.setVisible(bandinfos[i].isVisible());
         band.setHeight((float) bandinfos[i].getHeight());
         band.setSuppressBlank(bandinfos[i].isSuppressBlank());
         band.setShrinkToFit(bandinfos[i].isShrinkToFit());
         band.setUnderlay(bandinfos[i].isUnderlay());
         band.setTopBorder(bandinfos[i].getTopBorder());
         band.setLeftBorder(bandinfos[i].getLeftBorder());
         band.setBottomBorder(bandinfos[i].getBottomBorder());
         band.setRightBorder(bandinfos[i].getRightBorder());

         if(bandinfos[i].getBackground() != null) {
            band.setBackground(bandinfos[i].getBackground());
         }
         else {
            band.setBackground(null);
         }

         if(bandinfos[i].getTopBorderColor() != null) {
            band.setTopBorderColor(bandinfos[i].getTopBorderColor());
         }

         if(bandinfos[i].getLeftBorderColor() != null) {
            band.setLeftBorderColor(bandinfos[i].getLeftBorderColor());
         }

         if(bandinfos[i].getBottomBorderColor() != null) {
            band.setBottomBorderColor(bandinfos[i].getBottomBorderColor());
         }

         if(bandinfos[i].getRightBorderColor() != null) {
            band.setRightBorderColor(bandinfos[i].getRightBorderColor());
         }

         Enumeration infos = bandinfos[i].getElements();

         while(infos.hasMoreElements()) {
            SectionContainedElementInfo einfo =
               (SectionContainedElementInfo) infos.nextElement();
            ReportElement elem1 = (ReportElement) elems.get(einfo.getID());
            ReportElement elem2 = null;
            SectionBand.Separator sep = null;

            // An existing element is cloned, keeps the separator it had in this band and is
            // removed from wherever it sits; an unknown id creates a new element of the info's
            // type with that id.
            if(elem1 != null) {
               elem2 = (ReportElement) ((BaseElement) elem1).clone();
               int idx = band.getElementIndex(elem1);
               sep = idx < 0 ? null : band.getVSeparator(idx);
               removeElementFromSectionLens(lens, einfo.getID());
            }

            String elemType = einfo.getType();

            if(elem2 == null) {
               if(elemType.equals("textElementInfo")) {
                  elem2 = new TextElementDef(band.getReport(),
                     new DefaultTextLens("text"));
               }
               else if(elemType.equals("textBoxElementInfo")) {
                  elem2 = new TextBoxElementDef(band.getReport(),
                     new DefaultTextLens("text"));
                  ((TextBoxElementDef) elem2).
                     setPadding(new Insets(0, 1, 0, 1));
               }
               else if(elemType.equals("tableElementInfo")) {
                  elem2 = new TableElementDef(band.getReport(),
                     new CalcTableLens(6, 6));
               }
               else if(elemType.equals("chartElementInfo")) {
                  elem2 = new ChartElementDef(band.getReport());
               }
               else if(elemType.equals("imageElementInfo")) {
                  elem2 = new ImageElementDef(band.getReport());
               }
               else if(elemType.equals("separatorElementInfo")) {
                  elem2 = new SeparatorElementDef(band.getReport(), 4097);
               }
               else if(elemType.equals("parameterElementInfo")) {
                  elem2 = new ParameterElementDef(band.getReport());
               }
               else if(elemType.equals("buttonElementInfo")) {
                  elem2 = new ButtonElementDef();
               }

               elem2.setID(einfo.getID());
            }

            // Missing bounds become an empty rectangle at the origin. A new separator sits at the
            // right edge, so x 10 with width 50 puts it at 60.
            Rectangle bounds = new Rectangle(0, 0, 0, 0);

            if(einfo.getBounds() != null) {
               bounds = einfo.getBounds();
            }

            // Text elements take the info's data as their text; their data is dropped when the
            // info has no binding.
            if(elem2 instanceof TextBased) {
               ((TextBased) elem2).setText(einfo.getData());

               if(einfo.getBinding() == null) {
                  ((TextBased) elem2).setData(null);
               }
            }

            band.addElement(elem2, bounds, sep == null ? new SectionBand.Separator(
               (int) (bounds.getX() + bounds.getWidth()), 0, Color.black) : sep);
            ElementInfo einfo2 = einfo.getElementInfo();

            if(einfo2 == null) {
               continue;
            }

            // The nested info is marked as in a section, and properties it lacks are copied from
            // the element, so setElementInfo does not lose them.
            einfo2.setInSection(true);

            if(!einfo2.isNull()) {
               Enumeration pnames = elem2.getPropertyNames();

               while(pnames.hasMoreElements()) {
                  String pname = (String) pnames.nextElement();
                  String val = elem2.getProperty(pname);
                  String nval = einfo2.getProperty(pname);

                  // keep the element's property if the info has none
                  if(nval == null) {
                     einfo2.setProperty(pname, val);
                  }
               }

               // Parameter sheet elements are addressed with the __PARAMSHEET__^ prefix, which
               // setElementInfo resolves to the embedded parameter sheet.
               if(parameterSheet) {
                  setElementInfo(einfo2, "__PARAMSHEET__^" + einfo.getID(), report);
               }
               else {
                  setElementInfo(einfo2, einfo.getID(), report);
               }
            }

            band.setBinding(elem2.getID(), einfo.getBinding());
         }

         // Finally, elements still in the band but not listed in its info are removed, walking
         // from the end.
         for(int idx = band.getElementCount() - 1; idx >= 0; idx--) {
            ReportElement elem1 = band.getElement(idx);
            infos = bandinfos[i].getElements();
            boolean valid = false;

            while(infos.hasMoreElements()) {
               SectionContainedElementInfo und = (SectionContainedElementInfo) infos.
                  nextElement();

               if(elem1.getID().equals(und.getID())) {
                  valid = true;
                  break;
               }
            }

            if(!valid) {
               removeElementFromSectionLens(lens, elem1.getID());
            }
         }
      }
   }

   /**
    * Get section lens information.
    * @param report report handle.
    * @param elem fetching information from the current element.
    */
   private SectionLensInfo getSectionLensInfo(ReportSheet sheet,
                                              ReportElement elem,
                                              Object report) {
      if(elem == null || !(elem instanceof SectionElementDef)) {
         SreeLog.print("Unsupported element found: " + elem);
         return null;
      }

      // The info's width comes from the first SectionPaintable of this element on the generated
      // pages; if none is found or paging fails, no width is set here.
      SectionLens slens = ((SectionElementDef) elem).getSection();
      SectionLensInfo info = getLensInfoFromSection(slens, 0);

      // use the width of the painted section if it is found
      try {
         int pcnt = getPageCount(report);

         for(int pidx = 0; pidx < pcnt; pidx++) {
            StylePage page = getPage(report, pidx);

            for(int idx = 0; idx < page.getPaintableCount(); idx++) {
               Paintable paint = page.getPaintable(idx);

               if((paint instanceof SectionPaintable) &&
                  paint.getElement().getID().equals(elem.getID()))
               {
                  info.setWidth((int) paint.getBounds().getWidth());
                  return info;
               }
            }
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.WARNING);
      }

      return info;
   }

   /**
    * Get SectionLensInfo from an SectionLens.
    * @param slens the current specified section lens.
    * @param level which section.
    */
   private SectionLensInfo getLensInfoFromSection(SectionLens slens,
                                                  int level) {
      // Builds headers, footers and content at this level; nested content recurses one level
      // deeper, so two nested sections give levels 0, 1 and 2.
      SectionLensInfo info = new SectionLensInfo();
      SectionBand[] hbands = slens.getSectionHeader();

      if(hbands != null) {
         SectionBandInfo[] hinfos = getSectionBandInfos(hbands, "Header", level);
         info.setSectionHeader(hinfos);
      }

      SectionBand[] fbands = slens.getSectionFooter();

      if(fbands != null) {
         SectionBandInfo[] finfos = getSectionBandInfos(fbands, "Footer", level);
         info.setSectionFooter(finfos);
      }

      if(slens.getSectionContent() instanceof SectionLens) {
         SectionLens content = (SectionLens) slens.getSectionContent();
         info.setSectionContent(getLensInfoFromSection(content, ++level));
      }
      else {
         // Content that is not a nested lens is treated as a band array.
         SectionBand[] cbands = (SectionBand[]) slens.getSectionContent();

         if(cbands != null) {
            SectionBandInfo[] cinfos = getSectionBandInfos(cbands, "Content", level);
            info.setSectionContent(cinfos);
         }
      }

      return info;
   }

   /**
    * Get SectionBand from an SectionBandInfo.
    * @param bandinfo the current specified band inforamtion.
    * @param lens which SectionLens.
    */
   private SectionBand getSectionBandFromInfo(SectionBandInfo bandinfo,
                                              SectionLens lens) {
      // Descends level times through section content, then picks the header, footer or content
      // bands by the info type. Returns the band at the info's index, or null when the index is
      // out of range.
      SectionBand band;
      int level = bandinfo.getLevel();

      for(int i = 0; i < level; i++) {
         if(!(lens instanceof SectionLens) || lens == null) {
            return null;
         }

         lens = (SectionLens) lens.getSectionContent();
      }

      band = null;

      SectionBand[] bands;

      if(bandinfo.getType().equals("Header")) {
         bands = lens.getSectionHeader();
      }
      else if(bandinfo.getType().equals("Footer")) {
         bands = lens.getSectionFooter();
      }
      else {
         bands = (SectionBand[]) lens.getSectionContent();
      }

      int index = bandinfo.getIndex();

      if(bands != null && index < bands.length) {
         band = bands[index];
      }

      return band;
   }

   /**
    * Get SectionBandInfo from an SectionBand array list.
    * @param bands SectionBand array list.
    * @param type which section.
    * @param level which level.
    */
   private SectionBandInfo[] getSectionBandInfos(SectionBand[] bands,
                                                 String type,
                                                 int level) {
      Vector infos = new Vector();

      // Each info records its position in the array, which getSectionBandFromInfo uses to find the
      // same band again.
      for(int i = 0; i < bands.length; i++) {
         SectionBand band = bands[i];
         SectionBandInfo info = getSectionBandInfo(band, type, level);
         info.setIndex(i);
         infos.addElement(info);
      }

      SectionBandInfo[] infos2 = new SectionBandInfo[infos.size()];
      infos.copyInto(infos2);

      return infos2;
   }

   /**
    * Get SectionBandInfo from an SectionBand.
    * @param band the current specified section band.
    * @param type which section.
    * @param level which level.
    */
   private SectionBandInfo getSectionBandInfo(SectionBand band,
                                              String type,
                                              int level) {
      SectionBandInfo info = new SectionBandInfo();
      info.setLevel(level);
      info.setType(type);
      info.setVisible(band.isVisible());
      info.setHeight(band.getHeight());

      for(int i = 0; i < band.getElementCount(); i++) {
         ReportElement elem = band.getElement(i);
         SectionContainedElementInfo elemInfo =
            new SectionContainedElementInfo();
         elemInfo.setID(elem.getID());
         elemInfo.setBounds(band.getBounds(i));
         elemInfo.setBinding(band.getBinding(elem.getID()));

         ElementInfo einfo = ((BaseElement) elem).getElementInfo();

         if(einfo != null) {
            // Field infos pick up the element's current enabled and hide-on-print flags before
            // being attached.
            if(einfo instanceof FieldElementInfo &&
               (elem instanceof FieldElement))
            {
               ((FieldElementInfo) einfo).setEnabled(((FieldElement) elem).
                  isEnabled());
               ((FieldElementInfo) einfo).setHideOnPrint(((FieldElement) elem).
                  isHideOnPrint());
            }

            elemInfo.setElementInfo(einfo);
            elemInfo.setType(einfo.getTagName());
         }

         String data = null;

         if(elem instanceof TextBased) {
            TextBased textElem = (TextBased) elem;

            if(textElem.getData() != null) {
               // Text data, except the header value others, is replaced on the element by an
               // example value of the same data type built through XNodeMetaTable.
               if(textElem.getData() instanceof String && type.equals("Header") &&
                  ((String) textElem.getData()).equalsIgnoreCase("others"))
               {
               }
               else {
                  String tname = Tool.getDataType(textElem.getData());

                  if(tname != null) {
                     // The anonymous subclass makes getExampler build its type node from the type
                     // name it is given.
                     var table =
                        new XNodeMetaTable(new XTypeNode()) {
                           protected Object getExampler(String str, String tn)
                           {
                              return super.getExampler(str, new
                                 XTypeNode(tn));
                           }
                        };
                     Object nval = table.getExampler("_class_", tname);
                     textElem.setData(nval);
                  }
               }
            }

            data = textElem.getText();
         }
         else if(elem instanceof ButtonElement) {
            ButtonElement buttonElem = (ButtonElement) elem;
            data = buttonElem.getText();
         }
         else if(elem instanceof ParameterElementDef) {
            ParameterElementDef pelem = (ParameterElementDef) elem;
            data = pelem.getLabel();
         }

         // The data sent to the client is the text, a button's text or a parameter's label; an
         // empty string is not set.
         if(data != null && data.length() > 0) {
            elemInfo.setData(data);
         }

         info.addElement(elemInfo);
      }

      info.setSuppressBlank(band.isSuppressBlank());
      info.setShrinkToFit(band.isShrinkToFit());
      info.setUnderlay(band.isUnderlay());
      info.setTopBorder(band.getTopBorder());
      info.setLeftBorder(band.getLeftBorder());
      info.setBottomBorder(band.getBottomBorder());
      info.setRightBorder(band.getRightBorder());

      if(band.getBackground() != null) {
         info.setBackground(band.getBackground());
      }

      if(band.getTopBorderColor() != null) {
         info.setTopBorderColor(band.getTopBorderColor());
      }

      if(band.getLeftBorderColor() != null) {
         info.setLeftBorderColor(band.getLeftBorderColor());
      }

      if(band.getBottomBorderColor() != null) {
         info.setBottomBorderColor(band.getBottomBorderColor());
      }

      if(band.getRightBorderColor() != null) {
         info.setRightBorderColor(band.getRightBorderColor());
      }

      return info;
   }

   /**
    * Set tabular sheet info.
    */
   private void setTabularSheetInfo(Object report, TabularSheetInfo info)
      throws RemoteException
   {
      // Regenerates the main replet, then applies the info to the regenerated report or, if there
      // is none, to the report from before, and installs the result.
      Replet arep = (Replet) activerep.get(report);
      BasicReplet brep = (BasicReplet) ((RuntimeReplet) arep).getMainReplet();
      ReportSheet report2 = brep.getReport();
      brep.regenerate();
      ReportSheet report0 = brep.getReport();
      brep.setReport(info.setReportSheetInfo(report0 == null ? report2 :
         report0));
   }

   /**
    * Get tabular sheet info.
    */
   private TabularSheetInfo getTabularSheetInfo(ReportSheet report) {
      // Generates a reset design-mode clone fully, draining the enumeration and disposing it when
      // indexed, so the info reflects a laid-out report without touching the live one.
      TabularSheetInfo tinfo = null;

      if(report != null) {
         ReportSheet report2 = (ReportSheet) report.clone();
         report2.reset();
         report2.setReportMode(ReportSheet.DESIGN_MODE);
         Enumeration enu = ReportGenerator.generate(report2);

         while(enu.hasMoreElements()) {
            enu.nextElement();
         }

         if(enu instanceof IndexedEnumeration) {
            ((IndexedEnumeration) enu).dispose();
         }

         tinfo = new TabularSheetInfo(report2);
      }

      return tinfo;
   }

   /**
    * Set table layout info.
    */
   private void setTableLayoutInfo(ReportSheet report, ReportElement elem,
                                   TableLayoutOperationInfo opinfo)
      throws RemoteException
   {
      if(report == null || opinfo == null) {
         return;
      }

      // only table elements are handled
      if(elem instanceof TableElement) {
         // The base table and report mode are saved first and restored in finally, so the metadata
         // or one-row table used while editing does not stay on the element.
         String op = opinfo.getOperation();
         TableLens oldTable = ((TableElementDef) elem).getBaseTable();
         int mode = report.getReportMode();
         report.setReportMode(ReportSheet.DESIGN_MODE);

         try {
         ((TableElementDef) elem).resetFilter();
         BindingAttr battr = ((TableElementDef) elem).getBindingAttr();
         SourceAttr sattr = battr == null ? null : battr.getSourceAttr();

         // Source type 6 keeps its current data limited to one row; any other source, or none,
         // gets fresh metadata.
         if(sattr == null || sattr.isBlank() ||
            sattr.getType() != 6)
         {
            populateMetaData(elem, null);
         }
         else {
            // for source type 6, use a single row of the current table
            TableLens newTable = new MaxRowsTableLens(oldTable, 1);
            ((TableElementDef) elem).setTable(newTable);
         }

         // SetCellBinding: when the cell's binding type changes, a MessageFormat on that cell's
         // data path is cleared before the new binding is applied.
         if(op.equals("SetCellBinding")) {
            int type;
            String value = null;
            type = opinfo.getCellBindingType();
            value = opinfo.getCellBindingValue();

            FreehandLayout.CellBinding cellBinding = null;
            cellBinding = new FreehandLayout.CellBinding();
            cellBinding.setType(type);
            cellBinding.setValue(value);

            FreehandLayout.CellBinding cellBinding2 = null;
            cellBinding2 = TableTool.
               getCellBinding((TableElement) elem, opinfo.getRow(),
                              opinfo.getCol(), false);

            // if the cell binding type changes, reset a message format
            if(cellBinding2 == null ||
               cellBinding2.getType() != cellBinding.getType())
            {
               TableLens lens = ((TableElementDef) elem).getLayoutTable();

               // moreRows with MAX_VALUE loads every row so the descriptor can give a path for the
               // cell.
               lens.moreRows(Integer.MAX_VALUE);
               TableDataDescriptor desc = lens.getDescriptor();
               TableDataPath path = desc.getCellDataPath(opinfo.getRow(),
                  opinfo.getCol());
               TableFormatAttr attr = ((TableElementDef) elem).getFormatAttr();
               TableFormat fmt = attr.getFormat(path);

               if(fmt != null && "MessageFormat".equals(fmt.format)) {
                  fmt.setFormat(null);
               }
            }

            TableTool.setCellBinding((TableElement) elem, opinfo.getRow(),
                                     opinfo.getCol(), cellBinding);
         }
         else if(op.equals("MergeCells")) {
            // MergeCells sets a span of width by height at the cell; SplitCells removes the span
            // there.
            Dimension span = new Dimension(opinfo.getWidth(),
                                           opinfo.getHeight());
            TableTool.setCellSpan((TableElementDef) elem, opinfo.getRow(),
                                  opinfo.getCol(), span);
         }
         else if(op.equals("SplitCells")) {
            TableTool.removeCellSpan((TableElementDef) elem, opinfo.getRow(),
                                     opinfo.getCol());
         }
         else if(op.equals("InsertRows")) {
            // Plural row and column operations repeat the single insert height or width times at
            // the same index; false inserts and true appends relative to that index.
            for(int i = 0; i < opinfo.getHeight(); i++) {
               TableTool.insertRow((TableElementDef) elem, opinfo.getRow(),
                                   false);
            }
         }
         else if(op.equals("AppendRows")) {
            for(int i = 0; i < opinfo.getHeight(); i++) {
               TableTool.insertRow((TableElementDef) elem, opinfo.getRow(),
                                   true);
            }
         }
         else if(op.equals("InsertColumns")) {
            for(int i = 0; i < opinfo.getWidth(); i++) {
               TableTool.insertColumn((TableElementDef) elem, opinfo.getCol(),
                  false);
            }
         }
         else if(op.equals("AppendColumns")) {
            for(int i = 0; i < opinfo.getWidth(); i++) {
               TableTool.insertColumn((TableElementDef) elem, opinfo.getCol(),
                  true);
            }
         }
         // reset the layout to restore default
         else if(op.equals("RestoreDefault")) {
            ((TableElementDef) elem).setFreehandLayout(null);
            ((TableElementDef) elem).sync();
         }
         else if(op.equals("InsertRow")) {
            TableTool.insertRow((TableElementDef) elem, opinfo.getRow(),
               false);
         }
         else if(op.equals("AppendRow")) {
            TableTool.insertRow((TableElementDef) elem, opinfo.getRow(),
               true);
         }
         else if(op.equals("DeleteRow")) {
            // Removes height rows at the same index, so later rows move up: row 2 with height 3
            // removes original rows 2, 3 and 4.
            for(int i = 0; i < opinfo.getHeight(); i++) {
               TableTool.removeRow((TableElementDef) elem, opinfo.getRow());
            }
         }
         else if(op.equals("MoveUp")) {
            // MoveUp swaps row r with r-1: after the layout is prepared and header formats
            // crossing the swap cleared, both rows are copied, cleared and pasted crosswise.
            TableElementDef table = (TableElementDef) elem;
            TableLens lens = table.getTable();
            TableTool.prepareLayout(table);
            TableTool.updateLayoutType(table, lens, table.getFreehandLayout(),
               opinfo.getRow());
            Rectangle region1 = new Rectangle(0, opinfo.getRow() - 1,
               lens.getColCount(), 1);
            Rectangle region2 = new Rectangle(0, opinfo.getRow(),
               lens.getColCount(), 1);
            clearCrossofHeaderCellFormat(table, lens, opinfo.getRow() - 1,
                                         opinfo.getRow());
            Object[][] data1 = TableTool.copy(table, region1);
            Object[][] data2 = TableTool.copy(table, region2);
            TableTool.clear(table, region1);
            TableTool.clear(table, region2);
            TableTool.paste(table, opinfo.getRow() - 1, 0, data2);
            TableTool.paste(table, opinfo.getRow(), 0, data1);
         }
         else if(op.equals("MoveDown")) {
            // MoveDown swaps row r with r+1 in the same way.
            TableElementDef table = (TableElementDef) elem;
            TableLens lens = table.getTable();
            TableTool.prepareLayout(table);
            TableTool.updateLayoutType(table, lens, table.getFreehandLayout(),
               opinfo.getRow() + 1);
            Rectangle region1 = new Rectangle(0, opinfo.getRow(),
               lens.getColCount(), 1);
            Rectangle region2 = new Rectangle(0, opinfo.getRow() + 1,
               lens.getColCount(), 1);
            clearCrossofHeaderCellFormat(table, lens, opinfo.getRow(),
                                         opinfo.getRow() + 1);
            Object[][] data1 = TableTool.copy(table, region1);
            Object[][] data2 = TableTool.copy(table, region2);
            TableTool.clear(table, region1);
            TableTool.clear(table, region2);
            TableTool.paste(table, opinfo.getRow(), 0, data2);
            TableTool.paste(table, opinfo.getRow() + 1, 0, data1);
         }
         else if(op.equals("ClearHeight")) {
            // Clears rows row through row+height-1, so row 3 with height 2 clears rows 3 and 4.
            int start = opinfo.getRow();
            int end = opinfo.getRow() + opinfo.getHeight() - 1;
            TableTool.clearRowHeights((TableElementDef) elem, start, end);
         }
         else if(op.equals("UpdateRows")) {
            TableElementDef table = (TableElementDef) elem;

            // Only an existing freehand layout has its regions refreshed from the visible table.
            if(table.getFreehandLayout() != null) {
               FreehandLayout layout = table.getFreehandLayout();
               layout.updateRegions(table.getVisibleTable());
               table.setFreehandLayout(layout);
            }
         }
         else if(op.equals("InsertColumn")) {
            TableTool.insertColumn((TableElementDef) elem, opinfo.getCol(),
                                   false);
         }
         else if(op.equals("AppendColumn")) {
            TableTool.insertColumn((TableElementDef) elem, opinfo.getCol(),
                                   true);
         }
         else if(op.equals("DeleteColumn")) {
            // Removes width columns at the same index, as DeleteRow does for rows.
            for(int i = 0; i < opinfo.getWidth(); i++) {
               TableTool.removeColumn((TableElementDef) elem, opinfo.getCol());
            }
         }
         else if(op.equals("MoveLeft")) {
            // MoveLeft swaps column c with c-1 across all rows; every row is loaded first so the
            // regions cover the full height.
            TableElementDef table = (TableElementDef) elem;
            TableLens lens = table.getTable();
            lens.moreRows(Integer.MAX_VALUE);
            TableTool.prepareLayout(table);
            TableTool.updateLayoutType(table, lens, table.getFreehandLayout(),
               lens.getRowCount() - 1);
            Rectangle region1 = new Rectangle(opinfo.getCol() - 1, 0,
               1, lens.getRowCount());
            Rectangle region2 = new Rectangle(opinfo.getCol(), 0,
               1, lens.getRowCount());
            Object[][] data1 = TableTool.copy(table, region1);
            Object[][] data2 = TableTool.copy(table, region2);
            TableTool.clear(table, region1);
            TableTool.clear(table, region2);
            TableTool.paste(table, 0, opinfo.getCol() - 1, data2);
            TableTool.paste(table, 0, opinfo.getCol(), data1);
         }
         else if(op.equals("MoveRight")) {
            // MoveRight swaps column c with c+1 in the same way.
            TableElementDef table = (TableElementDef) elem;
            TableLens lens = table.getTable();
            lens.moreRows(Integer.MAX_VALUE);
            TableTool.prepareLayout(table);
            TableTool.updateLayoutType(table, lens, table.getFreehandLayout(),
               lens.getRowCount() - 1);
            Rectangle region1 = new Rectangle(opinfo.getCol(), 0,
               1, lens.getRowCount());
            Rectangle region2 = new Rectangle(opinfo.getCol() + 1, 0,
               1, lens.getRowCount());
            Object[][] data1 = TableTool.copy(table, region1);
            Object[][] data2 = TableTool.copy(table, region2);
            TableTool.clear(table, region1);
            TableTool.clear(table, region2);
            TableTool.paste(table, 0, opinfo.getCol(), data2);
            TableTool.paste(table, 0, opinfo.getCol() + 1, data1);
         }
         else if(op.equals("ResizeRowColumn")) {
            resizeRow((TableElementDef) elem, opinfo);
            resizeColumn((TableElementDef) elem, opinfo);
         }
         else if(op.equals("ResizeRow")) {
            resizeRow((TableElementDef) elem, opinfo);
         }
         else if(op.equals("ResizeColumn")) {
            resizeColumn((TableElementDef) elem, opinfo);
         }

         }
         finally {
            // restore default mode
            report.setReportMode(mode);
            ((TableElementDef) elem).setTable(oldTable);
         }
      }
   }

   /**
    * Resize row height.
    * @param elem the specified table definition.
    * @param opinfo the specified op information.
    */
   private void resizeRow(TableElementDef elem, TableLayoutOperationInfo opinfo) {
      // The info's height becomes the new height of the given row.
      int height = opinfo.getHeight();
      TableTool.setRowHeight(elem, opinfo.getRow(), height);
   }

   /**
    * Resize column width.
    * @param elem the specified table definition.
    * @param opinfo the specified op information.
    */
   private void resizeColumn(TableElementDef elem,
                             TableLayoutOperationInfo opinfo) {
      // always update elem before getFixedWidths, for table columns may have changed
      TableElementDef elem2 = TableLayoutInfo.updateTableElement(elem);
      TableLens table = elem2.getTable();
      int[] fixedWidths = elem2.getFixedWidths();

      // Stored widths that no longer match the column count are discarded and rebuilt from current
      // column widths, truncated to int; only the chosen column then gets the new width.
      if(fixedWidths != null && fixedWidths.length != table.getColCount()) {
         fixedWidths = null;
      }

      if(fixedWidths == null) {
         fixedWidths = new int[table.getColCount()];

         for(int i = 0; i < fixedWidths.length; i++) {
            fixedWidths[i] = (int) elem2.getColWidth(i);
         }
      }

      fixedWidths[opinfo.getCol()] = opinfo.getWidth();

      // Widths are set on the original element, not on the updated copy.
      elem.setFixedWidths(fixedWidths);
      int layout = elem.getLayout();

      // switch other layouts to layout 0, except for form elements
      if(layout != StyleConstants.TABLE_FIT_CONTENT && layout != StyleConstants.TABLE_FIT_CONTENT_PAGE &&
         layout != StyleConstants.TABLE_FIT_CONTENT_1PP && !(elem instanceof FormElementDef))
      {
         elem.setLayout(StyleConstants.TABLE_FIT_CONTENT);
      }
   }

   /**
    * Get table layout info.
    */
   private TableLayoutInfo getTableLayoutInfo(ReportSheet sheet,
                                              ReportElement elem) {
      if(elem instanceof CubeElement) {
         elem = ((CubeElement) elem).getTableElement();
      }

      if(sheet != null && elem instanceof TableElement) {
         return new TableLayoutInfo((TableElementDef) elem);
      }

      return null;
   }

   /**
    * Set the image element image.
    */
   private void setImage(Object report, String id, byte[] imagedata)
         throws RemoteException {
      // Decodes the bytes with the AWT toolkit and waits until loaded. The image is embedded into
      // the element if it exists and is kept on the replet under id^IMAGE^ in any case, where
      // getImage and setElementInfo read it back.
      try {
         ImageElementDef elem = (ImageElementDef)
            getReport(report).getElement(id);
         Image image = Tool.getToolkit().createImage(imagedata);
         Tool.waitForImage(image);

         if(elem != null) {
            elem.setEmbedded(true);
            elem.setPathType(ImageLocation.NONE);
            elem.setImage(image);
         }

      // keep the image in the replet
      ((RuntimeReplet) activerep.get(report)).setObject(
         id + "^IMAGE^", image);
      }
      catch(Exception ex) {
         throw new RemoteException(ex.toString());
      }
   }

   /**
    * Get image element image.
    */
   private Serializable getImage(Object report, String elementID)
         throws RemoteException {
      // Prefers the element's image and falls back to the one stored on the replet; the result is
      // JPEG bytes, or an empty array when there is no image.
      try {
         ReportSheet sheet = getReport(report);
         ImageElementDef elem =
            (ImageElementDef) sheet.getElement(elementID);
         RuntimeReplet rt = (RuntimeReplet) activerep.get(report);
         ByteArrayOutputStream byteImage = new ByteArrayOutputStream();
         Image image = elem != null ? elem.getImage() :
            (Image) rt.getObject(elementID + "^IMAGE^");

         if(image != null) {
            Common.writeImage(image, byteImage, "jpeg");
         }

         return byteImage.toByteArray();
      }
      catch(Exception ex) {
         throw new RemoteException(ex.toString());
      }
   }

   /**
    * Make the element's ID unique within the specified report sheet. If
    * the element's ID is a duplicate, it will be changed.
    */
   private void makeIDUnique(ReportSheet sheet, ReportElement elem) {
      // Asks the sheet for the next id of the element's type until one is unused; an id not
      // already taken is kept unchanged.
      String id = elem.getID();

      while(sheet.getElement(id) != null) {
         id = sheet.getNextID(elem.getType());
      }

      elem.setID(id);
   }

   private void parseParameters(String param) {
      // Replaces the shared parameters with the pairs of the query string; a pair that does not
      // split into exactly two parts on = is ignored, so a=1&b&c=2=3 keeps only a.
      String[] pairs = Tool.split(param, '&');
      parameters.clear();

      for(int i = 0; i < pairs.length; i++) {
         String[] pair = Tool.split(pairs[i], '=');

         if(pair.length == 2) {
            parameters.setProperty(pair[0], pair[1]);
         }
      }
   }

   private boolean noProperty(ReportSheet sheet, String property) {
      String prop = sheet.getProperty(property);

      // Missing and blank values both count as absent, so the save path fills them in.
      if(prop == null) {
         return true;
      }

      if(prop.trim().equals("")) {
         return true;
      }

      return false;
   }

   private String now() {
      Date now = new Date();
      return Tool.createDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
   }

   /**
    * When exactly one of the two rows is a header row (type 256), clear
    * the cell formats and the row format of that header row.
    * @param table the specified table.
    * @param lens the table lens.
    * @param hrow the first row.
    * @param row the second row.
    */
   private void clearCrossofHeaderCellFormat(TableElementDef table, TableLens lens,
                                             int hrow, int row) {
      TableFormatAttr attr = table.getFormatAttr();
      TableDataDescriptor desc = lens.getDescriptor();
      TableDataPath pathHeader = desc.getRowDataPath(hrow);
      TableDataPath path = desc.getRowDataPath(row);
      boolean headerUp = pathHeader.getType() == 256;
      boolean headerDown = path.getType() == 256;

      // If only the lower row is type 256 the two are swapped so hrow names that row; if neither
      // or both are, nothing is cleared. Rows 0 (type 256) and 1 clear row 0's cell formats and
      // its row format.
      if(!headerUp || headerDown) {
         if(!headerUp && headerDown) {
            int tmp = hrow;
            hrow = row;
            row = tmp;

            TableDataPath tmpPath = pathHeader;
            pathHeader = path;
            path = tmpPath;
         }
         else {
            return;
         }
      }

      for(int i = 0; i < lens.getColCount(); i++) {
         attr.setFormat(desc.getCellDataPath(hrow, i), null);
      }

      attr.setFormat(pathHeader, null);
   }

   /**
    * Binding tree context for one report and element: shows assets, reports, user scope and
    * visible queries only, local queries when a report is given, and embedded data when the
    * element's source is type 6.
    */
   private class BTContext implements BindingTreeModel.Context {
      public BTContext(ReportSheet report, ReportElement elem) {
         setReport(report);
         setElement(elem);
      }

      public XRepository getRepository() {
         return (XRepository) getDesignSession().getDataService();
      }

      public AssetRepository getAssetRepository() {
         return AssetUtil.getAssetRepository(false);
      }

      /**
       * Returns null instead of throwing when no design session can be obtained.
       */
      public DesignSession getDesignSession() {
         try {
            return DesignSession.getDesignSession();
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            return null;
         }
      }

      public ReportSheet getReport() {
         return report;
      }

      public void setReport(ReportSheet report) {
         this.report = report;
      }

      public ReportElement getElement() {
         return elem;
      }

      public void setElement(ReportElement elemIn) {
         this.elem = elemIn;
      }

      public boolean isDisplayAsset() {
         return true;
      }

      public boolean isDisplayViewsheet() {
         return false;
      }

      public boolean isDisplayDataView() {
         return false;
      }

      public boolean isDisplayLocalQuery() {
         return report != null;
      }

      public boolean isDisplayEmbeddedData() {
         if(getElement() instanceof Groupable &&
            !((Groupable) getElement()).isSourceBlank())
         {
            return ((Groupable) getElement()).getSourceAttr().getType() == 6;
         }

         return false;
      }

      public boolean isDisplayReport() {
         return true;
      }

      public boolean isBlocked() {
         return false;
      }

      public boolean isDisplayEmptyDataSource() {
         return false;
      }

      public boolean isDisplayUserScope() {
         return true;
      }

      public boolean isDisplayEmptyReportScope() {
         return false;
      }

      public boolean isAll() {
         return false;
      }

      public boolean isVisibleQueryOnly() {
         return true;
      }

      private ReportSheet report;
      private ReportElement elem;
   }

   /**
    * Header kinds tried by changeElement, paired by position with the footer kinds below.
    */
   private static final int[] headers = {256, 257, 259, 258};

   private static final int[] footers = {512, 513, 515, 514};

   /**
    * Registry that holds every analytic copy; created in init.
    */
   private AnalyticRegistry aregistry;
   private StyleTreeModel styleTree;
   /**
    * Handles of replets edited since creation or their last save; read by getRepletContext.
    */
   private Set changed = new HashSet();
   /**
    * Query string pairs of the last parsed getObject call, shared by every caller of this engine.
    */
   private Properties parameters = new Properties();
}
