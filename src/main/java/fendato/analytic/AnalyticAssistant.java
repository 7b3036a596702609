package fendato.analytic;

import fendato.analytic.adhoc.info.BeanProperties;
import fendato.analytic.adhoc.info.ChartProperties;
import fendato.analytic.adhoc.info.ImageProperties;
import fendato.analytic.adhoc.info.SeparatorProperties;
import fendato.analytic.adhoc.info.TOCProperties;
import fendato.analytic.adhoc.info.TableProperties;
import fendato.analytic.adhoc.info.TextBoxProperties;
import fendato.analytic.adhoc.info.TextProperties;
import fendato.report.ChartElement;
import fendato.report.SectionElement;
import fendato.report.TableDataPath;
import fendato.report.TableElement;
import fendato.report.composition.DateRangeProvider;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.CubeBindingAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.FormulaField;
import fendato.report.internal.binding.PostBindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.dataview.DataView;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.internal.info.BeanElementInfo;
import fendato.report.internal.info.ChartConfigInfo;
import fendato.report.internal.info.ChartElementInfo;
import fendato.report.internal.info.CubeElementInfo;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.GroupableInfo;
import fendato.report.internal.info.ImageElementInfo;
import fendato.report.internal.info.PageSetupInfo;
import fendato.report.internal.info.SectionElementInfo;
import fendato.report.internal.info.SectionLensInfo;
import fendato.report.internal.info.SeparatorElementInfo;
import fendato.report.internal.info.TOCElementInfo;
import fendato.report.internal.info.TableElementInfo;
import fendato.report.internal.info.TableGroupableInfo;
import fendato.report.internal.info.TableLayoutInfo;
import fendato.report.internal.info.TableLayoutOperationInfo;
import fendato.report.internal.info.TabularSheetInfo;
import fendato.report.internal.info.TextBoxElementInfo;
import fendato.report.internal.info.TextElementInfo;
import fendato.report.internal.info.WrappedElementInfo;
import fendato.report.internal.table.TableFormat;
import fendato.report.internal.table.TableFormatAttr;
import fendato.report.internal.table.TableHighlightAttr;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeLog;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.ElementIdentity;
import fendato.sree.internal.ElementItemList;
import fendato.sree.internal.FieldItemList;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SourceEntry;
import fendato.sree.internal.SreeAssistant;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SRSecurityException;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.util.XSourceInfo;
import fendato.util.Catalog;
import fendato.util.ItemList;
import fendato.util.ItemMap;
import fendato.util.MessageException;
import fendato.util.OrderedMap;
import fendato.util.Tool;

import java.awt.GraphicsEnvironment;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * <p>Title: Analytic Assistant</p>
 * <p>Description: The analyticAssistant class provides friendly method for accessing
 *    the analytic portion of the server, this class does not access this server directly,
 * instead, it uses the server object passed in as a reference.</p>
 */
public class AnalyticAssistant extends SreeAssistant {
   public static final int MODEL_SOURCES  = 0x1;
   public static final int QUERY_SOURCES  = 0x2;
   public static final int EMBEDDED_DATA  = 0x4;
   public static final int REPORT_DATA    = 0x8;
   private static final String TABLETYPE = "Table";
   /**
    * Source-type codes for getAllSource, combined with bitwise OR. For example, MODEL_SOURCES |
    * QUERY_SOURCES = 0x3 asks for logical models and queries but no element data.
    */
   private static final String SECTIONTYPE = "Section";
   private static final String CHARTTYPE = "Chart";
   private static final String CROSSTABTYPE = "Table_crosstab";
   private static final String CUBETABLETYPE = "Cube_table";
   private static final String CUBECHARTTYPE = "Cube_chart";

   /**
    * Get the singleton object of analyticAssistant.
    * if there's no such an instance of the analyticAssistant, a new instance is
    * returned.
    */
   public static synchronized AnalyticAssistant getAnalyticAssistant() {
      // The instance is created lazily on first call and then reused.
      if(analyticAssistant == null) {
         analyticAssistant = new AnalyticAssistant();
      }

      return analyticAssistant;
   }

   /**
    * Create a new instance of the analyticAssistant class.
    */
   private AnalyticAssistant() {
      // If the repository lookup throws, the assistant falls back to a local AnalyticEngine. That
      // engine must be initialized before use.
      try {
         engine = SUtil.getRepletRepository();
      }
      catch(Throwable ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         SreeLog.print("Repository initialization error,\n" +
            "using local engine!" , SreeLog.WARNING);

         engine = new AnalyticEngine();
         ((AnalyticEngine)engine).init();
      }
   }

   /**
    * Create a new instance of the analyticAssistant class with
    * the specified engine.
    */
   public AnalyticAssistant(AnalyticRepository engine) {
      this.engine = engine;
   }

   /**
    * Get the repository the assistant works on.
    */
   public AnalyticRepository getAnalyticRepository() {
      return engine;
   }

   /**
    * Get the available source list of a data source and query source.
    */
   public ItemList getAllSource(String rname, Object viewsession, SRPrincipal user, int options)
      throws RemoteException
   {
      // Includes local queries.
      return getAllSource(rname, viewsession, user, options, true);
   }

   /**
    * Get the available source list of a data source and query source.
    */
   public ItemList getAllSource(String rname, Object viewsession, SRPrincipal user,
                                int options, boolean includeLocal)
      throws RemoteException
   {
      Vector embedded = new Vector();
      Vector models = new Vector();

      // The element info is fetched only when embedded or report data is requested.
      if((options & EMBEDDED_DATA) == EMBEDDED_DATA ||
         (options & REPORT_DATA) == REPORT_DATA)
      {
         ElementInfo einfo = engine.getElementInfo(rname, viewsession, user);
         Catalog catalog = Catalog.getCatalog(user);

         if((options & EMBEDDED_DATA) == EMBEDDED_DATA &&
            einfo instanceof GroupableInfo)
         {
            GroupableInfo ginfo = (GroupableInfo) einfo;
            BindingAttr battr = ginfo.getBindingAttr();

            // Only a binding whose source type is 6 gets the embedded-data entry. The new entry
            // names the element itself as its source.
            if(battr != null && battr.getSourceAttr() != null &&
               battr.getSourceAttr().getType() == 6)
            {
               SourceAttr sattr = new SourceAttr(
                  6,
                  "", rname);
               sattr.setProperty("description",
                  catalog.getString("viewer.analyticAssistant.useEmbeddedData"));
               embedded.add(sattr);
            }
         }

         // Report data is offered only when the target element is groupable.
         if((options & REPORT_DATA) == REPORT_DATA &&
            einfo instanceof GroupableInfo)
         {
            // collect the other table, chart and section elements as report data sources
            ElementIdentity[] elems = engine.getElementList(viewsession, true);

            for(int i = 0; i < elems.length; i++) {
               String jpath = elems[i].getID();
               String type = elems[i].getType();

               if(type.equals(TABLETYPE) || type.equals(CHARTTYPE) ||
                  type.equals(SECTIONTYPE)) {
                  // The element being edited is never offered as its own source.
                  if(!jpath.equals(rname)) {
                     boolean section = einfo instanceof SectionElementInfo;

                     // charts are not offered as sources for a section
                     if(section && type.equals(CHARTTYPE)) {
                        continue;
                     }

                     // sections get no rotated variant
                     String[] suffixes = new String[] { "", "[rotated]" };

                     // A section loops over one suffix less, so it gets only the plain path. Any
                     // other target gets both forms; for example, table "T1" yields "T1" and
                     // "T1[rotated]".
                     for(int j = 0; j < (section ? suffixes.length - 1 : suffixes.length); j++) {
                        SourceAttr sattr = new SourceAttr(
                           2, "", jpath + suffixes[j]);
                        sattr.setProperty("description",
                           catalog.getString("viewer.analyticAssistant.useData"));
                        embedded.add(sattr);
                     }
                  }
               }
            }
         }
      }

      if((options & MODEL_SOURCES) == MODEL_SOURCES) {
         XRepository rep = XFactory.getRepository();
         String[] dsnames = rep.getDataSourceNames();

         for(int i = 0; i < dsnames.length; i++) {
            XDataModel model = rep.getDataModel(dsnames[i]);

            if(model == null) {
               continue;
            }

            Enumeration items = model.getLogicalModelNames();

            while(items.hasMoreElements()) {
               String name = (String) items.nextElement();
               // Model availability is checked per user under the name "model::datasource". A null
               // result means the model is not listed for this user.
               String fullname = name + "::" + dsnames[i];

               if(engine.getLogicalModel(fullname, user) != null) {
                  SourceAttr sattr = new SourceAttr(
                     1, dsnames[i], name);
                  String desc = model.getLogicalModel(name).getDescription();
                  // A missing description becomes "" so every entry carries the property.
                  sattr.setProperty("description", desc == null ? "" : desc);
                  models.add(sattr);
               }
            }
         }
      }

      if((options & QUERY_SOURCES) == QUERY_SOURCES) {
         String[] qnames = engine.getQueryNames(user, viewsession);

         // A null query-name array is treated as empty.
         for(int i = 0; qnames != null && i < qnames.length; i++) {
            // Names prefixed "localQuery::" are local queries. They are dropped when includeLocal
            // is false and otherwise tagged with type 4.
            boolean localQuery = qnames[i].startsWith("localQuery::");

            if(localQuery && !includeLocal) {
               continue;
            }

            XQuery query = engine.getQuery(qnames[i], viewsession);

            // Hidden queries and queries without a data source are not listed.
            if(query != null && query.isVisible() &&
               query.getDataSource() != null)
            {
               String dname = query.getDataSource().getName();
               int type = localQuery ? 4 : 0;
               SourceAttr sattr = new SourceAttr(type, dname, query.getName());
               String desc = query.getDescription();
               sattr.setProperty("description", desc == null ? "" : desc);
               models.add(sattr);
            }
         }
      }

      Collections.sort(models, new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
            SourceAttr s1 = (SourceAttr) o1;
            SourceAttr s2 = (SourceAttr) o2;
            // Entries built from local queries (type 4) start at 0 and all others at 1000. The
            // later steps add at most 111, so local queries always sort ahead of everything else.
            int result1 = s1.getType() == 4 ? 0 : 1000;
            int result2 = s2.getType() == 4 ? 0 : 1000;
            // Within the same base, the entry with the larger prefix gets +100, so entries are
            // grouped by prefix in ascending order.
            int word = s1.getPrefix().compareTo(s2.getPrefix());

            if(word > 0) {
               result1 += 100;
            }
            else if(word < 0) {
               result2 += 100;
            }

            // Within the same prefix, plain queries (type 0) get +10 and so follow logical models
            // (type 1). Only after that does the source name decide. For example, two models with
            // prefixes "A" and "B" give 1000 against 1100, so "A" comes first.
            result1 += (s1.getType() == SourceAttr.NORMAL ? 10 : 0);
            result2 += (s2.getType() == SourceAttr.NORMAL ? 10 : 0);

            // Ties go to s1, so this step never leaves both sides equal.
            if(s1.getSource().compareTo(s2.getSource()) >= 0) {
               result1++;
            }
            else {
               result2++;
            }

            return result1 - result2;
         }
      });

      // Element-derived entries go first, in element order and unsorted. The sorted model and
      // query entries follow them.
      ItemList sources = new ItemList("Sources");

      for(int i = 0; i < embedded.size(); i++) {
         sources.addItem(embedded.elementAt(i));
      }

      for(int i = 0; i < models.size(); i++) {
         sources.addItem(models.elementAt(i));
      }

      return sources;
   }

   /**
    * Get the available fonts list.
    */
   public ItemList getAvailableFonts() {
      GraphicsEnvironment ge =
         GraphicsEnvironment.getLocalGraphicsEnvironment();
      // Lists the font families of the JVM running this code, not those of any client.
      String[] fontlist = ge.getAvailableFontFamilyNames();
      ItemList fons = new ItemList("Fonts");

      for(int i = 0; i < fontlist.length; i++) {
         fons.addItem(fontlist[i]);
      }

      return fons;
   }

   /**
    * Get the element list of the specified session.
    */
   public ItemList getAvailableElements(Object viewsession, Principal user)
      throws Exception
   {
      ElementIdentity[] fullnames = engine.getElementList(viewsession, true);

      // A null element list ends the call with the reload-report message instead of an empty list.
      if(fullnames == null) {
         throw new MessageException(Catalog.getCatalog().getString(
            "viewer.flash.alert.reloadReport"),
            2, false, 3);
      }

      ElementItemList elist = new ElementItemList("Elements");

      for(int j = 0; j < fullnames.length; j++) {
         String type = fullnames[j].getType();

         // Only table, section, chart, crosstab and cube table/chart elements are considered.
         if(type.equals(TABLETYPE) || type.equals(SECTIONTYPE) ||
            type.equals(CHARTTYPE) || type.equals(CROSSTABTYPE) ||
            type.equals(CUBETABLETYPE) || type.equals(CUBECHARTTYPE))
         {
            String jpath = fullnames[j].getID();
            BindingAttr binfo = getBindingAttr(jpath, viewsession, false, user);
            ElementInfo einfo = engine.
               getElementInfo(jpath, viewsession, user);
            boolean tableloc = einfo instanceof TableGroupableInfo;
            boolean xtab = false;

            if(type.equals(CROSSTABTYPE)) {
               xtab = true;
            }

            ItemList measures = getAvailableMeasures(viewsession, jpath,
                                    xtab, user);

            // Elements with no numeric measure are left out.
            if(measures.getSize() > 0) {
               elist.addElement(jpath, measures, xtab, tableloc, binfo, type);
            }
         }
      }

      // If no element qualifies, the single-element alert is thrown instead of returning an empty
      // list.
      if(elist.getSize() > 0) {
         return elist;
      }

      throw new MessageException(Catalog.getCatalog().getString(
         "viewer.flash.alert.singleElem"), 2, false);
   }

   /**
    * Get the available [numerical] measures of an element.
    */
   public ItemList getAvailableMeasures(Object viewsession, String rname, boolean crosstab, Principal user)
      throws RemoteException
   {
      ItemList measures = new ItemList("measures");
      ElementInfo einfo = engine.getElementInfo(rname, viewsession, user);
      BindingAttr binfo = getBindingAttr(rname, viewsession, false, user);

      // Wrapped infos are unwrapped before the type checks, so a wrapped table is handled as a
      // table.
      if(einfo instanceof WrappedElementInfo) {
         einfo = ((WrappedElementInfo) einfo).unwrap();
      }

      // Non-groupable elements yield an empty list rather than an error.
      if(!(einfo instanceof GroupableInfo)) {
         return measures;
      }

      if(einfo instanceof TableGroupableInfo) {
         binfo.getSummaryAttr();
         TableDataPath[] tpaths = (TableDataPath[]) engine.
            getObject("getAllFormatTableDataPaths", viewsession, rname);
         // add formula fields to the avaiable field list
         Vector fields = getFormulaFields(rname, viewsession, user);
         Vector fName = new Vector();

         for(int i = 0; i < fields.size(); i++) {
            measures.addItem(fields.get(i));
            fName.add(((Field)fields.get(i)).getName());
         }

         for(int i = 0; i < tpaths.length; i++) {
            String[] tPath = tpaths[i].getPath();

            if(tPath != null && tPath.length > 0 &&
               fName.contains(tPath[tPath.length - 1]))
            {
               continue;
            }

            String type = tpaths[i].getDataType();

            // A data path counts only if it is neither a row nor a column header. It must also be
            // of path type 512 or 4096 and carry a double, float, integer or long data type.
            if(!tpaths[i].isRow() && !tpaths[i].isCol() &&
               (tpaths[i].getType() == TableDataPath.DETAIL ||
                tpaths[i].getType() == TableDataPath.SUMMARY) &&
               (type.equals("double") || type.equals("float") ||
               type.equals("integer") || type.equals("long")))
            {
               measures.addItem(tpaths[i]);
            }
         }

         return measures;
      }

      ColumnSelectionAttr var = binfo.getColumnSelectionAttr();
      CrosstabAttr xattr = null;
      SummaryAttr sattr = binfo.getSummaryAttr();

      if(sattr != null && sattr instanceof CrosstabAttr) {
         xattr = (CrosstabAttr) binfo.getSummaryAttr();
      }

      for(int i = 0; i < var.getFieldCount(); i++) {
         Field field = var.getField(i);
         String fieldtype = field.getTypeNode().getType();
         boolean detail = false;

         // A field is a candidate when there is no crosstab summary, or the crosstab has no
         // aggregates, or the field is one of its aggregates.
         if(xattr != null && xattr.containsInAggregate(field) != null ||
            xattr != null && xattr.getAggregateCount() == 0 ||
            xattr == null) {
            detail = true;
         }

         // Formula fields are accepted whatever their type; other fields must be numeric.
         if(detail && (field instanceof FormulaField || fieldtype.equals("double") ||
            fieldtype.equals("float") || fieldtype.equals("integer") ||
            fieldtype.equals("long"))) {
            measures.addItem(field);
         }
      }

      return measures;
   }

   /**
    * Get the formula fields of an element.
    */
   private Vector getFormulaFields(String rname, Object viewsession, Principal user)
      throws RemoteException
   {
      BindingAttr binfo = getBindingAttr(rname, viewsession, false, user);
      ColumnSelectionAttr var = binfo.getColumnSelectionAttr();
      Vector fields = new Vector();

      for(int i = 0; i < var.getFieldCount(); i++) {
         Field field = var.getField(i);
         field.getTypeNode().getType();

         if(field instanceof FormulaField) {
            fields.add(field);
         }
      }

      return fields;
   }

   /**
    * Get a all available dataviews, a dataview is a view transform
    * specification applied to the tabular data, view transform tansforms
    * the columns of the dataset, some columns are hidden, some are combined,
    * this allows the managers to summarize the columns into a code conforming
    * to the same format, and allow the user to filter data based on the
    * view transform, or only access the transformed view for creating
    * reports for more effective data accessing and restriction.
    *
    * @return an ItemList of dataviews.
    */
   public ItemList getAvailableDataViews(Object viewsession)
      throws RemoteException
   {
      DataView[] ecats = engine.getAvailableDataViews(viewsession);
      ItemList ecatlist = new ItemList("DataViews");

      for(int i = 0; i < ecats.length; i++) {
         ecatlist.addItem(ecats[i]);
      }

      return ecatlist;
   }

   /**
    * Get the BindingAttr specification of a specified element, it fetches the
    * binding attribute specification from an element, this method only works on
    * a groupable element and a groupable element is an element which a binding
    * attr class is registered to it, such an element could be table, chart and
    * section element.
    */
   public BindingAttr getBindingAttr(String rname, Object viewsession,
                                     boolean createNew, Principal user)
      throws RemoteException
   {
      return getBindingAttr(rname, viewsession, createNew, false, user);
   }

   /**
    * Get the binding attribute specification.
    */
   public BindingAttr getBindingAttr(String rname, Object viewsession,
                                     boolean createNew,
                                     boolean throwEx, Principal user)
      throws RemoteException
   {
      ElementInfo einfo = engine.getElementInfo(
         rname, viewsession, user);
      BindingAttr binfo = null;
      // The cube check is made on the info as returned, before unwrapping.
      boolean cube = einfo instanceof CubeElementInfo;

      if(einfo instanceof WrappedElementInfo) {
         einfo = ((WrappedElementInfo) einfo).unwrap();
      }

      if(einfo instanceof GroupableInfo) {
         GroupableInfo groupInfo = (GroupableInfo) einfo;
         binfo = groupInfo.getBindingAttr();

         // A fresh binding is built only when the element has none. It is returned but not stored
         // on the element.
         if(binfo == null) {
            if(cube) {
               binfo = new CubeBindingAttr();
            }
            else if(einfo instanceof TableElementInfo) {
               binfo = new BindingAttr(TableElement.class);
            }
            else if(einfo instanceof ChartElementInfo) {
               // A chart's new binding always carries a crosstab summary from the start.
               binfo = new BindingAttr(ChartElement.class);
               // make sure a SummaryAttr exists for a chart binding
               binfo.setSummaryAttr(new CrosstabAttr());
            }
            else if(einfo instanceof SectionElementInfo) {
               binfo = new BindingAttr(SectionElement.class);
            }
            else if(throwEx) {
               throw new RemoteException(
                  "The element is not a table, a chart or a section.");
            }
         }
      }
      else if(throwEx) {
         throw new RemoteException("The element is not bindable.");
      }

      return binfo;
   }

   /**
    * Set the BindingAttr specification into the specified element, it sets the
    * binding attribute specification to an element, this method only works on a
    * groupable element and a groupable element is an element which a binding
    * attr class is registered to it, such an element could be table, chart and
    * section element.
    */
   public void setBindingAttr(String rname, Object viewsession, BindingAttr binfo,
                              Principal user)
      throws RemoteException
   {
      setBindingAttr(rname, viewsession, binfo, user, false);
   }

   /**
    * Set the binding attribute specification.
    */
   public void setBindingAttr(String rname, Object viewsession,
                              BindingAttr battr, Principal user, boolean regenMVMetaData)
         throws RemoteException
   {
      SourceAttr sattr = battr.getSourceAttr();

      // permission resource to check when the binding changes
      String permRecordName = null;

      // With a null or empty source the whole method does nothing: no permission check and no
      // update.
      if(sattr.getSource() != null && !"".equals(sattr.getSource())) {
         // Builds the permission resource for the source. For example, type 0 source "orders"
         // gives "_query_orders", and type 1 or 5 with prefix "ds1" gives "_query_orders::ds1". A
         // type 7 asset gets "_asset_" plus its path only when its scope is 1; other types get no
         // check.
         switch(sattr.getType()) {
         case SourceAttr.NORMAL:
            permRecordName = "_query_" + sattr.getSource();
            break;
         case SourceAttr.MODEL:
         case 5:
            permRecordName = "_query_" + sattr.getSource() +
               "::" + sattr.getPrefix();
            break;
         case 7:
            AssetEntry entry = AssetEntry.createAssetEntry(sattr.getSource());

            if(entry.getScope() == AssetRepository.GLOBAL_SCOPE) {
               permRecordName = "_asset_" + entry.getPath();
            }
            break;
         }

         // mark the column selection as edited
         battr.getColumnSelectionAttr().setProperty("adhoc.edit", "true");
         ElementInfo einfo = engine.getElementInfo(
            rname, viewsession, user);
         BindingAttr oattr = null;
         boolean bchanged = false;
         ElementInfo cinfo = einfo instanceof WrappedElementInfo ?
            ((WrappedElementInfo) einfo).unwrap() : einfo;

         if(cinfo instanceof GroupableInfo) {
            // The old binding is read from a clone, so the comparison uses a snapshot of the
            // current state.
            oattr = ((GroupableInfo) cinfo.clone()).getBindingAttr();

            // The parts are compared in order: source, column selection, conditions, then
            // summary. The first difference stops the search. A missing old binding counts as
            // a change.
            bchanged = oattr == null || !Tool.equals(sattr, oattr.getSourceAttr());

            if(!bchanged) {
               ColumnSelectionAttr cattr = battr.getColumnSelectionAttr();

               if(oattr != null) {
                  bchanged = !Tool.equals(cattr, oattr.getColumnSelectionAttr());
               }
            }

            if(!bchanged) {
               ConditionAttr mattr = battr.getConditionAttr();

               if(oattr != null) {
                  ConditionAttr ma = oattr.getConditionAttr();
                  bchanged = !mattr.getConditionList().equals(ma.getConditionList());
               }
            }

            if(!bchanged) {
               SummaryAttr gattr = battr.getSummaryAttr();

               if(oattr != null) {
                  bchanged = !Tool.equals(gattr, oattr.getSummaryAttr());
               }
            }
         }

         // Read permission is demanded only when the binding actually changed and a resource name
         // was built. Resubmitting an unchanged binding needs no check.
         if(bchanged && permRecordName != null &&
            !engine.checkPermission(user, permRecordName, 'r'))
         {
            String message = Catalog.getCatalog().getString(
               "viewer.flash.alert.nopermission",
               new Object[] {user.getName(), sattr.getSource()});
            // The security exception is kept as the cause so callers can tell a permission failure
            // from other remote errors.
            throw new RemoteException(message, new SRSecurityException(message));
         }

         // Every binding update starts with an empty post-binding attribute.
         battr.setPostBindingAttr(new PostBindingAttr());

         // Read before unwrapping so the value comes from the info as the engine returned it.
         String removeAll = einfo.getProperty("gen.removeAll");

         if(einfo instanceof WrappedElementInfo) {
            einfo = ((WrappedElementInfo) einfo).unwrap();
         }

         if(einfo instanceof GroupableInfo) {
            // The new binding goes on a clone, and the engine receives that clone. The fetched
            // info is not changed in place.
            GroupableInfo ginfo = (GroupableInfo) einfo.clone();
            ginfo.setBindingAttr(battr);
            // clear cached binding runtime attribute
            battr.setRuntimeBindingAttr(null);
            ((ElementInfo) ginfo).setProperty("checkBindingVariable", "true");

            // The regen flag is set only on request; otherwise it is left as it was.
            if(regenMVMetaData) {
               ((ElementInfo) ginfo).setProperty("regen", "true");
            }

            if(removeAll != null && removeAll != "") {
               ((ElementInfo) ginfo).setProperty("gen.removeAll", removeAll);
            }

            engine.setElementInfo((ElementInfo) ginfo, rname, viewsession);
         }
      }
   }

   /**
    * Fetch the dataview specified by the specified name, a dataview is a view
    * transform specification applied to the tabular data, view transform
    * transform the columns of the dataset, some columns are hidden, some are
    * combined, this allows the managers to summarize the columns into a code
    * conforming to the same format, and allow the user to filter data based on
    * the view transform, or only access the transformed view for creating
    * reports for more effective data accessing and restriction.
    *
    * @param dataviewName specifies the name to fetch.
    * @return the DataView specified by the specified name.
    */
   private DataView getDataView(String dataviewName, Object viewsession)
      throws RemoteException
   {
      DataView[] catalogs = engine.getAvailableDataViews(viewsession);

      for(int i = 0; i < catalogs.length; i++) {
         DataView catalog = catalogs[i];

         if(catalog.getName().equals(dataviewName)) {
            return catalog;
         }
      }

      return null;
   }

   /**
    * Fetch the dataview attribute specification, a dataview is a view
    * transform specification applied to the tabular data, view transform
    * transform the columns of the dataset, some columns are hidden, some are
    * combined, this allows the managers to summarize the columns into a code
    * conforming to the same format, and allow the user to filter data based on
    * the view transform, or only access the transformed view for creating
    * reports for more effective data accessing and restriction.
    *
    * @param rname the report element name of the dataset.
    * @param user the identity of the requesting user.
    * @return the DataViewAttr specification.
    */
   public DataViewAttr getDataViewAttr(String rname, Object viewsession, Principal user)
      throws RemoteException
   {
      // The element must be groupable, otherwise the cast throws.
      GroupableInfo ginfo = (GroupableInfo) engine.getElementInfo(rname,
         viewsession, user);
      DataViewAttr dataViewAttr = ginfo.getDataViewAttr();
      DataView dataView = dataViewAttr == null ? null :
         getDataView(dataViewAttr.getDataViewName(), viewsession);

      // The attribute is synced even when its named view no longer exists; dataView is then null.
      if(dataViewAttr != null) {
         dataViewAttr.sync(dataView);
      }

      return dataViewAttr;
   }

   /**
    * Set the dataview attribute to the specified dataview, thsi method applies
    * a view transform specificationto the tabular data, view transform tansforms
    * the columns of the dataset, some columns are hidden, some are combined,
    * this allows the managers to summarize the columns into a code conforming
    * to the same format, and allow the user to filter data based on the
    * view transform, or only access the transformed view for creating reports
    * for more effective data accessing and restriction.
    *
    * @param rname the report element name of the dataset.
    * @param user the identity of the requesting user.
    */
   public void setDataViewAttr(String rname, Object viewsession, DataViewAttr eattr,
                               Principal user)
      throws RemoteException
   {
      GroupableInfo ginfo = (GroupableInfo) engine.getElementInfo(rname,
         viewsession, user).clone();

      ginfo.setDataViewAttr(eattr);

      Class binding;

      // The binding class follows the element kind. Any other groupable kind is rejected before
      // anything is stored.
      if(ginfo instanceof TableElementInfo) {
         binding = TableElement.class;
      }
      else if(ginfo instanceof SectionElementInfo) {
         binding = SectionElement.class;
      }
      else if(ginfo instanceof ChartElementInfo) {
         binding = ChartElement.class;
      }
      else {
         throw new RuntimeException("Unsupported element info found: " + ginfo);
      }

      DataView catalog = getDataView(eattr.getDataViewName(), viewsession);

      // The binding is rebuilt only if the named view exists. Otherwise the element keeps its old
      // binding but still gets the new view attribute.
      if(catalog != null) {
         BindingAttr battr = eattr.createBindingAttr(catalog, binding, 3);
         ginfo.setBindingAttr(battr);
      }

      ((ElementInfo) ginfo).setProperty("checkBindingVariable", "true");
      engine.setElementInfo((ElementInfo) ginfo, rname, viewsession);
   }

   /**
    * Get the property of the specified report.
    */
   public String getReportProperty(Object viewsession, Object uid) throws RemoteException {
       return engine.getReportProperty(viewsession, uid);
   }

   /**
    * Get all properties of an element.
    * @param rname element name.
    * @param user the identity of the requesting user.
    */
   public ElementProperties getElementProperties(String rname, Object viewsession, Principal user)
      throws RemoteException
   {
      ElementInfo einfo = engine.getElementInfo(rname, viewsession, user);

      if(einfo instanceof WrappedElementInfo) {
         einfo = ((WrappedElementInfo) einfo).unwrap();
      }

      // The first matching type wins, so the order of these checks decides which properties class
      // is used. Any other element type gives null.
      if(einfo instanceof ChartElementInfo) {
         return new ChartProperties((ChartElementInfo) einfo);
      }
      else if(einfo instanceof BeanElementInfo) {
         return new BeanProperties((BeanElementInfo) einfo);
      }
      else if(einfo instanceof TableElementInfo) {
         return new TableProperties((TableElementInfo) einfo);
      }
      else if(einfo instanceof TextElementInfo) {
         return new TextProperties((TextElementInfo) einfo);
      }
      else if(einfo instanceof TextBoxElementInfo) {
         return new TextBoxProperties((TextBoxElementInfo) einfo);
      }
      else if(einfo instanceof SeparatorElementInfo) {
         return new SeparatorProperties((SeparatorElementInfo) einfo);
      }
      else if(einfo instanceof TOCElementInfo) {
         return new TOCProperties((TOCElementInfo) einfo);
      }
      else if(einfo instanceof ImageElementInfo) {
         return new ImageProperties((ImageElementInfo) einfo);
      }

      return null;
   }

   /**
    * Get the element info of the specified element.
    * @param rname element name.
    * @param user the identity of the requesting user.
    */
   public ElementInfo getElementInfo(String rname, Object viewsession, Principal user)
      throws RemoteException
   {
      ElementInfo einfo = engine.getElementInfo(rname, viewsession, user);

      // Callers always get the unwrapped info.
      if(einfo instanceof WrappedElementInfo) {
         einfo = ((WrappedElementInfo) einfo).unwrap();
      }

      return einfo;
   }

   /**
    * Get the chart configuration info of a session.
    * @param rname element name.
    * @return a ChartConfigInfo object.
    */
   public ChartConfigInfo getChartConfigInfo(String rname, Object viewsession)
      throws RemoteException
   {
      return (ChartConfigInfo) engine.getObject("getChartConfigInfo", viewsession, rname);
   }

   /**
    * Set the properties to the corresponding element.
    */
   public void setElementProperties(String rname, Object viewsession, ElementProperties prop)
      throws RemoteException
   {
      engine.setElementInfo(prop.getElementInfo(), rname, viewsession);
   }

   /**
    * Set the element info to the corresponding element.
    */
   public void setElementInfo(String rname, Object viewsession, ElementInfo info)
      throws RemoteException
   {
      engine.setElementInfo(info, rname, viewsession);
   }

   /**
    * Set the section specification to the corresponding element.
    */
   public void setSectionLensInfo(SectionLensInfo sinfo, String rname, Object viewsession)
      throws RemoteException
   {
      engine.setObject("setSectionLensInfo", viewsession, rname, sinfo);
   }

    /**
    * Set the Tabular Sheet specification to the corresponding element.
    * @param sinfo the TabularSheetInfo to be set to the section lens.
    * by the passed in element and viewsession.
    * @param rname element name.
    * @param viewsession a handle of the current running session.
    */
    public void setTabularSheetInfo(TabularSheetInfo sinfo, String rname, Object viewsession) throws RemoteException
    {
        engine.setObject("setTabularSheetInfo", viewsession, rname, sinfo);
    }

    /**
    * Set the PageSetup specification to the corresponding element.
    * @param sinfo the PageSetupInfo to be set to the section lens.
    * by the passed in element and viewsession.
    * @param rname element name.
    * @param viewsession a handle of the current running session.
    */
    public void setPageSetupInfo(PageSetupInfo sinfo, String rname, Object viewsession) throws RemoteException
    {
        engine.setObject("setPageSetupInfo", viewsession, rname, sinfo);
    }

    /**
    * Get the Section Lens Info specification of an element.
    * @param rname element name.
    * @param viewsession a handle of the current running session.
    * @return the section lens info of a session.
    */
   public SectionLensInfo getSectionLensInfo(String rname, Object viewsession) throws RemoteException
   {
      return(SectionLensInfo) engine.getObject("getSectionLensInfo", viewsession, rname);
   }

   /**
    * Get the tabular sheet Info specification of an element.
    * @param viewsession the current running state of the server.
    * @param rname element name.
    * @return the tabularSheet info of a session.
    */
   public TabularSheetInfo getTabularSheetInfo(String rname, Object viewsession) throws RemoteException
   {
      return(TabularSheetInfo) engine.getObject("getTabularSheetInfo", viewsession, rname);
   }
   
   /**
    * Get the table layout Info specification of an element.
    * @param viewsession the current running state of the server.
    * @param rname element name.
    * @return the tableLayout info of a session.
    */
   public TableLayoutInfo getTableLayoutInfo(String rname, Object viewsession) throws RemoteException
   {
      return(TableLayoutInfo) engine.getObject("getTableLayoutInfo", viewsession, rname);
   }

   /**
    * Get the PageSetup info specification of an element.
    * @param viewsession the current running state of the server.
    * @param rname element name.
    * @return the PageSetup info of a session.
    */
   public PageSetupInfo getPageSetupInfo(String rname, Object viewsession) throws RemoteException
   {
      return(PageSetupInfo) engine.getObject("getPageSetupInfo", viewsession, rname);
   }

   /**
    * Get all the available elements of a running session.
    */
   public ElementIdentity[] getAllElements(String rname, Object viewsession)
      throws RemoteException
   {
      return(ElementIdentity[]) engine.getObject("getAllElements", viewsession, rname);
   }

   /**
    * Get the tree data of all the available data set fields of a report element.
    */
   public ItemList getAllTableDataPaths(String rname, Object viewsession,
                                        String type) throws RemoteException
   {
      String single = null;

      // Only "highlight", "format" and "hyperlink" are accepted; any other value throws.
      if("highlight".equals(type)) {
         single = "getAllHighlightTableDataPaths";
      }
      else if("format".equals(type)) {
         single = "getAllFormatTableDataPaths";
      }
      else if("hyperlink".equals(type)) {
         single = "getAllHyperlinkTableDataPaths";
      }
      else {
         throw new RuntimeException("Invalid type found: " + type);
      }

      TableDataPath[] paths = (TableDataPath[]) engine.getObject(single, viewsession, rname);
      ItemList list = new ItemList("tableDataPaths");

      for(int i = 0; i < paths.length; i++) {
         list.addItem(paths[i]);
      }

      return list;
   }

   /**
    * Get the tree data of all the available data set fields of a report element.
    */
   public HLFieldItemList getAllHLFields(String rname, Object viewsession) throws RemoteException {
      OrderedMap map = (OrderedMap) engine.getObject("getAllHLFields", viewsession, rname);
      Iterator set = map.keySet().iterator();
      HLFieldItemList list = new HLFieldItemList("tableHLFields");

      while(set.hasNext()) {
         TableDataPath path = (TableDataPath) set.next();

         // Each map key is a data path and its value the fields usable for highlighting it.
         list.setHLFields(path, (Field[]) map.get(path));
      }

      return list;
   }

   /**
    * Get the field list of a specified source.
    */
   public FieldItemList getAvailableFields(String prefix, Object viewsession)
      throws RemoteException
   {
      return(FieldItemList) engine.getObject("getAvailableFields", viewsession, prefix);
   }

   /**
    * Get the fields of a source: the attributes of the entities of a logical
    * model, each under its entity, or the columns of a query, a worksheet or
    * the data of a report element.
    * @param attr the source.
    * @param viewsession the running session identifier.
    * @param user the identity of the requesting user.
    */
   public FieldItemList getAvailableFields(SourceAttr attr, Object viewsession, Principal user)
      throws RemoteException
   {
      FieldItemList items = new FieldItemList("AvailableFields");

      if(attr.getType() == SourceAttr.MODEL) {
         XLogicalModel lmodel = engine.getLogicalModel(
            attr.getSource() + "::" + attr.getPrefix(), user);

         for(Iterator ents = lmodel == null ? Collections.EMPTY_LIST.iterator() :
                lmodel.getEntities(); ents.hasNext();)
         {
            XEntity entity = (XEntity) ents.next();

            for(Iterator attrs = entity.getAttributes(); attrs.hasNext();) {
               XAttribute xattr = (XAttribute) attrs.next();
               BaseField field = new BaseField(entity.getName(), xattr.getName());
               field.setDataType(xattr.getDataType());
               field.setEntityDescription(entity.getDescription() == null ?
                  "" : entity.getDescription());
               items.addItem(field);
            }
         }
      }
      else {
         Field[] fields = engine.getQueryMetaData(attr.getSource(), attr.getType(),
            viewsession, user);

         for(int i = 0; fields != null && i < fields.length; i++) {
            items.addItem(fields[i]);
         }
      }

      return items;
   }

   /**
    * Get the distinct values of a field of a source, sorted, as the data
    * strings of the field's type.
    * @param info the source.
    * @param field the field.
    * @param user the identity of the requesting user.
    * @param dtype the data type of the field.
    * @param viewsession the running session identifier.
    * @param vars the variables of the query.
    * @return an item list "Values".
    */
   public ItemList getAvailableValues(XSourceInfo info, Field field, Principal user,
                                      String dtype, Object viewsession, VariableTable vars)
      throws Exception
   {
      Object[] data = getFieldValues(info, field, user, viewsession, null, vars);
      ItemList values = new ItemList("Values");

      for(int i = 0; i < data.length; i++) {
         values.addItem(Tool.getDataString(data[i], dtype));
      }

      return values;
   }

   /**
    * Get the embedded data values of the specified column.
    */
   public ItemList getEmbeddedValues(String jpath, Object viewsession, String column)
      throws RemoteException
   {
      // The column travels inside the request id. For example, column "Region" gives
      // "getEmbeddedValues?column=Region".
      String id = "getEmbeddedValues?column=" + column;

      return(ItemList) engine.getObject(id, viewsession, jpath);
   }

   /**
    * Get the SourceEntry tree model, it's only for data sources, each data
    * source has a data source level node labeled as the data source name,
    * under it, there's a group node for logical models and a group node for
    * queries, under these two nodes, there's data model level nodes, under
    * that, it's the real data fields.
    *
    * @param viewsession the running session identifier.
    * @param source specifies the target source.
    * @param user the identity of the requesting user.
    * @return the SourceEntry object which holds the entire model.
    */
   public SourceEntry getSourceTreeModel(Object viewsession, String source, Principal user,
                                   Serializable options, Serializable hvalues)
      throws RemoteException
   {
      return(SourceEntry) engine.getSourceTreeModel(viewsession, source, user,
             options, hvalues);
   }

   /**
    * Get the cell binding columns of an element.
    */
   public ItemList getCellBindingColumns(String rname, Object viewsession) throws RemoteException {
      return(ItemList) engine.getObject("getCellBindingColumns", viewsession, rname);
   }

   /**
    * Get the highlight attribute of the specified element.
    */
   public TableHighlightAttr getHighlightAttr(String rname, Object viewsession)
      throws RemoteException
   {
      return(TableHighlightAttr) engine.getObject("getHighlightAttr",
                                                  viewsession, rname);
   }

   /**
    * Set the highlight attribute to the specified element.
    */
   public void setHighlightAttr(String rname, Object viewsession, TableHighlightAttr hattr)
      throws RemoteException
   {
      engine.setObject("setHighlightAttr", viewsession, rname, hattr);
   }

    /**
    * Set the parameter sheet specification to the corresponding element.
    */
   public void setParameterSheetInfo(String rname, Object viewsession, SectionLensInfo psInfo)
      throws RemoteException
   {
      engine.setObject("setParameterSheetInfo", viewsession, rname, psInfo);
   }

   /**
    * Get the parameter sheet specification of an element.
    */
   public SectionLensInfo getParameterSheetInfo(String rname, Object viewsession)
      throws RemoteException
   {
      return (SectionLensInfo) engine.getObject(
         "getParameterSheetInfo", viewsession, rname);
   }

   /**
    * Get the min max of an date field.
    */
   public DateRangeProvider getDateRange(String conDef) throws RemoteException {
       // The condition definition goes in the session slot, and no element name is passed.
       return(DateRangeProvider) engine.getObject("getDateRange", conDef, null);
   }

   /**
    * Get all created named groups of a field.
    */
   public ItemList getPredefinedNamedGroup(Field field, String jpath) throws RemoteException {
      // The field goes in the session slot and the element path in the name slot.
      return(ItemList) engine.getObject("getPredefinedNamedGroup", field, jpath);
   }

   /**
    * Get the highlight attribute..
    */
   public HighlightGroup getHighlight(String rname, Object viewsession)
      throws RemoteException
   {
      return(HighlightGroup) engine.getObject("getHighlight",
                                              viewsession, rname);
   }

   /**
    * Set the highlight attribute to the specified element.
    */
   public void setHighlight(String rname, Object viewsession, HighlightGroup group)
      throws RemoteException
   {
      engine.setObject("setHighlight", viewsession, rname, group);
   }

   /**
    * Get the table format attribute of the specified element.
    */
   public TableFormatAttr getFormatAttr(String rname, Object viewsession)
      throws RemoteException
   {
      return(TableFormatAttr) engine.getObject("getFormatAttr",
                                               viewsession, rname);
   }

   /**
    * Get the table format of the specified element.
    */
   public TableFormat getFormat(String rname, Object viewsession)
      throws RemoteException
   {
      return(TableFormat) engine.getObject("getFormat",
                                           viewsession, rname);
   }

   /**
    * Set the table format attribute to the specified element.
    */
   public void setFormatAttr(String rname, Object viewsession, TableFormatAttr fattr)
      throws RemoteException
   {
      engine.setObject("setFormatAttr", viewsession, rname, fattr);
   }

   /**
    * Set the table format to the specified element.
    */
   public void setFormat(String rname, Object viewsession, TableFormat format)
      throws RemoteException
   {
      engine.setObject("setFormat", viewsession, rname, format);
   }

   /**
    * Modify the table layout.
    */
   public TableLayoutInfo modifyTableLayoutInfo(String rname, Object viewsession,
                                                TableLayoutOperationInfo tableLayoutOpInfo)
      throws RemoteException
   {
      // The operation is applied first, then the resulting layout is read back. Callers thus
      // receive the layout after the change.
      engine.setObject("setTableLayoutInfo", viewsession, rname, tableLayoutOpInfo);
      return(TableLayoutInfo) engine.getObject("getTableLayoutInfo", viewsession, rname);
   }

   /**
    * Gets a catalog from local, merge the together.
    */
   public ItemMap getViewerCatalogMap(ItemList itemList, Principal user) {
      return localizeIDs(Catalog.getCatalog(user), itemList, user);
   }

   /**
    * Gets a catalog from local, merge the together.
    */
   public ItemMap getModelCatalogMap(ItemList itemList, Principal user) {
      return localizeIDs(Catalog.getCatalog(user, Catalog.REPORT),
         itemList, user);
   }

   private ItemMap localizeIDs(Catalog cat, ItemList itemList, Principal user) {
      ItemMap map = new ItemMap();

      for(int i = 0; i < itemList.size(); i++) {
         String id = (String) itemList.getItem(i);

         // Null entries in the list are skipped.
         if(id != null) {
            // An id ending in ".*" pulls in every catalog string it matches.
            if(id.endsWith(".*")) {
               String[] sub = cat.getStrings(id);
               map.putAllItems(sub);
            }
            else {
               String value = cat.getString(id, false);

               // Ids whose lookup returns the id itself are left out, so the map holds only ids
               // that actually have a different text.
               if(!id.equals(value)) {
                  map.putItem(id, value);
               }
            }
         }
      }

      return map;
   }

   /**
    * @return the section ID of the specified element, if element is a section
    * element
    */
   public String getSectionID(String rname, Object viewsession) throws RemoteException {
      return(String) engine.getObject("getSectionID", viewsession, rname);
   }

   /**
    * Get all the import table styles in current worksheet.
    */
   public String[] getTableStyles(Object viewsession) throws RemoteException {
      return engine.getTableStyles(viewsession);
   }

   /**
    * Check if the variable in the binding is exist in the list.
    */
   public boolean isBindingText(String binding, Object list, String var) throws RemoteException {
      Serializable userVar = engine.getObject(binding, list, var);
      // The variable counts only if the lookup returns something other than null or an empty
      // string.
      return userVar != null && !userVar.equals("");
   }

   // keep only one instance of analyticAssistant class
   private static AnalyticAssistant analyticAssistant = null;
}
