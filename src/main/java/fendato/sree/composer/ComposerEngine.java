/*
 * Keeps report templates open for editing and links them to the query repository. create()
 * resolves a registry template, from the shared registry or a per-user one, and parses it into a
 * ReportSheet. It populates the sheet's metadata and files the sheet, its registry name and a
 * RepletContext in parallel hashtables under a new compose id. Later calls pass that id to list
 * elements, wrap them in ElementInfo objects, write edited info back, and add, delete or move
 * elements. The DesignSession built in init() serves query, data model and metadata lookups, and
 * query output columns are cached by query name.
 */
package fendato.sree.composer;

import fendato.report.chart.ChartDescriptor;
import fendato.report.ChartElement;
import fendato.report.ChartLens;
import fendato.report.NewlineElement;
import fendato.report.PageBreakElement;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SeparatorElement;
import fendato.report.SpaceElement;
import fendato.report.StyleSheet;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.TabularSheet;
import fendato.report.TextBoxElement;
import fendato.report.TextElement;
import fendato.report.internal.BaseElement;
import fendato.report.internal.ChartXElement;
import fendato.report.internal.DesignSession;
import fendato.report.internal.SectionUtil;
import fendato.report.internal.SectionXElement;
import fendato.report.internal.StyleCore;
import fendato.report.internal.StyleTreeModel;
import fendato.report.internal.TableAttr;
import fendato.report.internal.TableXElement;
import fendato.report.internal.TextElementDef;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SourceInfo;
import fendato.report.io.Builder;
import fendato.report.lens.AttributeChartLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.DefaultTextLens;
import fendato.report.lens.HeaderRowTableLens;
import fendato.sree.MyReportRegistry;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.composer.info.ChartInfo;
import fendato.sree.composer.info.ElementInfo;
import fendato.sree.composer.info.SectionInfo;
import fendato.sree.composer.info.TableInfo;
import fendato.sree.composer.info.TextBoxInfo;
import fendato.sree.composer.info.TextInfo;
import fendato.sree.security.SecurityEngine;
import fendato.uql.XDataService;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.erm.XDataModel;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.Principal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Per-instance state is split across several hashtables that share the compose id as key;
 * destroy() is the only shown method that removes entries.
 */
public class ComposerEngine implements ComposerService {
   public ComposerEngine() {
      // Runs init() so xsession and styleTree exist before any other call.
      init();
   }

   public void init() {
      // Setup holds this engine's monitor, and notifyAll() wakes any thread waiting on it once
      // setup finishes, whether or not it succeeded.
      synchronized(this) {
	 try {
		String home = SreeEnv.getProperty("sree.home");
		XDataService svc = XFactory.getRepository();
		// Binds a repository session under the JVM's user name, and DesignSession keeps both the
		// service and that session handle for later metadata calls.
		Object session = svc.bind(System.getProperty("user.name"));
	   	xsession = new DesignSession(svc, session);
		styleTree = new StyleTreeModel(getClass().getResourceAsStream(
			"/fendato/report/design/style.tree"));
	 }
	 catch(Throwable t) {
	    // Failures are only logged, so xsession or styleTree can stay null; refreshMetaData is the
	    // only shown method that checks xsession for null.
	    SreeLog.print(t);
	 }

	 notifyAll();
      }
   }
 
   /**
    * Get the report with the specified runtime id.
    */
   public ReportSheet getReport(Object reportID) {
      // Yields null for an id that was never created or was already destroyed.
      return (ReportSheet) composemap.get(reportID);
   }

   /**
    * Create a report object.
    */
   public synchronized Object create(String name, Object principal)
      throws RepletException
   {
      try {
	 String compose_id = getNextID(name);
	 RepletRegistry reg = RepletRegistry.getRegistry();
	 Principal usr = null;

	 // The per-user registry is used only when the name starts with "My Reports", the shared
	 // registry does not know it as a replet, and the caller passed a Principal; otherwise usr
	 // stays null, which later disables the per-user folder fallback.
	 if(name.startsWith("My Reports") && !reg.isReplet(name) &&
	    principal instanceof Principal) 
	 {
	    usr = (Principal) principal;
	    reg = MyReportRegistry.getRegistry(usr.getName());
	 }

	 String template = reg.getTemplate(name);
	 ReportSheet rpt = null;

	 if(template == null) {
	    throw new RepletException("Template not defined!");
	 }

	 InputStream in = null;

	 // Resolution order: a URL when "://" appears after the first character, else a classpath
	 // resource, then sree.home/templates plus the path, then the plain file path; each fallback
	 // runs only while in is still null, and its errors are swallowed so the next step runs.
	 if(template.indexOf("://") > 0) {
	    in = new URL(template).openStream();
	 }
	 else {
	    in = getClass().getResourceAsStream(template);
	 }

	 if(in == null) {
	    // local templates folder which is not included in classpath
	    try {
	       // The template path is appended directly, so it must start with a separator:
	       // "/sales.srt" with sree.home "/opt/s" gives "/opt/s/templates/sales.srt".
	       String templates =  SreeEnv.getProperty("sree.home", ".");
	       in = new FileInputStream(templates + "/templates" + template);
	    }
	    catch(Exception ex) {
	    }
	 }

	 if(in == null) {
	    try {
	       // When the path is missing on disk and a user is known, template itself is rewritten to
	       // sree.home/portal/<user>/myreport/<template>, so the context and the not-found message
	       // both carry the rebased path.
	       if(!new File(template).exists() && usr != null) {
		  template = SreeEnv.getProperty("sree.home", ".") +
		     File.separator + "portal" + File.separator +
		     usr.getName() + File.separator + "myreport" +
		     File.separator + template;
	       }

	       in = new FileInputStream(template);
	    }
	    catch(Exception ex) {
	    }
	 }

	 if(in != null) {
	    try {
	       rpt = (ReportSheet) Builder.getBuilder(1, in).read(".");
	    }
	    finally {
	       // The stream is closed in finally, so it is released even when parsing throws.
	       in.close();
	    }

	    rpt.setStatus(4);
	    // copy the styles embedded in the report to the StyleTreeModel
	    // as user styles
	    StyleTreeModel.addUserStyles(Builder.getEmbeddedStyles());
	 }
	 else {
	    throw new RepletException(
	       "Template not found: " + template);
	 }

	 // Metadata is filled before the sheet is registered, so a failure here leaves no map entry
	 // behind.
	 refreshMetaData(rpt);

	 String alias = reg.getRepletAlias(name);
	 String desc = reg.getRepletDescription(name);
	 String layout = reg.getLayout(name);
	 RepletRequest initrequest = reg.getInitRequest(name);
	 RepletRequest defrequest = reg.getDefaultRequest(name);
	 boolean visible = reg.isVisible(name);
	 boolean isFile = reg.isFile(name);

	 RepletContext context =
	    new RepletContext(name, alias, desc, layout,
	       initrequest, defrequest);

	 context.setVisible(visible);
	 context.setTemplate(template);
	 context.setDirectFile(isFile);
	 // The three maps are written only after loading succeeded; composeRepletmap is filled
	 // separately through setRepletID.
	 composemap.put(compose_id, rpt);
	 composeNamemap.put(compose_id, name);
	 composeContextmap.put(compose_id, context);
	 return compose_id;
      }
      catch(Throwable ex) {
	 // Every failure, including the RepletExceptions thrown above, is logged and rethrown as a new
	 // RepletException carrying the original's toString().
	 SreeLog.print(ex);
	 throw new RepletException(ex.toString());
      }
   }

   /**
    * Destroy a report instance.
    */
   public synchronized void destroy(Object reportID) {
      // Clears the id from all four per-instance maps; queryTypeNodemap is keyed by query name and
      // is left as is.
      composemap.remove(reportID);
      composeNamemap.remove(reportID);
      composeContextmap.remove(reportID);
      composeRepletmap.remove(reportID);
   }

   /**
    * Get the report id of the specified report.
    */
   public String getName(Object reportID) {
      return (String) composeNamemap.get(reportID);
   }

   /**
    * Get the replet context object.
    */
   public RepletContext getContext(Object reportID) {
      return (RepletContext) composeContextmap.get(reportID);
   }

   /**
    * Set the replet id for the report.
    */
   public void setRepletID(Object reportID, Object repletID) {
      composeRepletmap.put(reportID, repletID);
   }

   /**
    * Get the replet id for the report.
    */
   public Object getRepletID(Object reportID) {
      return composeRepletmap.get(reportID); 
   }

   /**
    * Get the element list of a band.
    * @param band the band to list the elements of.
    * @param visible for band 0, a flag indicating if element list is for
    * visible/invisible elements.
    * @return a two dimensional array of element id and type.
    */
   public String[][] getElementList(Object reportID, int band, boolean visible)
   {
      // reportID must name a live report, since the sheet is used without a null check.
      ReportSheet rpt = getReport(reportID);
      Vector names = new Vector();
      Vector ids = new Vector();
      Vector types = new Vector();
      Vector elems = rpt.getElements(band);

      if(elems.size() > 0) {
	 for(int i = 0; i < elems.size(); i++) {
	    ReportElement elem = (ReportElement) elems.elementAt(i);

	    // Page breaks, newlines, separators and spaces are layout-only and never listed.
	    if((elem instanceof PageBreakElement) ||
	       (elem instanceof NewlineElement) ||
	       (elem instanceof SeparatorElement) ||
	       (elem instanceof SpaceElement))
	       continue;

	    // The visible flag filters only band 0; every other band lists both visible and hidden
	    // elements.
	    if(band == 0 && elem.isVisible() != visible) {
	       continue;
	    }

	    ids.addElement(elem.getID());
	    types.addElement(elem.getType());
	 }
      }

      // Each row is {element id, element type}, in band order.
      String[][] r = new String[ids.size()][2];

      for(int i = 0; i < ids.size(); i++) {
	 r[i][0] = (String) ids.elementAt(i);
	 r[i][1] = (String) types.elementAt(i);
      }

      return r;
   }

   /**
    * Get the list of query and chart pair embedded in the report element.
    */
   public String[] getEmbedChartQuerys(Object reportID) {
      // The sheet must be a StyleCore so getAllElements can reach elements in every band.
      StyleCore rpt = (StyleCore) getReport(reportID);
      Vector v = new Vector();
      Vector elems = rpt.getAllElements();

      for(int i = 0; i < elems.size(); i++) {
	 ReportElement elem = (ReportElement) elems.elementAt(i);

	 if(elem instanceof ChartElement) {
	    // Each chart yields two pseudo-query names that getChartColumnNames accepts: chart "c1"
	    // gives "chart::c1" and "rchart::c1".
	    String names[] = {"chart", "rchart"};

	    for(int j = 0; j < names.length; j++) {
	       v.addElement(names[j] + "::" + elem.getID());
	    }
	 }
      }

      String arr[] = new String[v.size()];

      v.toArray(arr);
      return arr;
   }

   /**
    * Get query names for the report.
    */
   public String[] getQueryNames(Principal principal, Object reportID) {
      try {
	 // Repository queries are kept only when the principal has 'r' permission on "_query_" plus
	 // the name.
	 String arr[] = ((XRepository) xsession.getDataService()).
	    getQueryNames();
	 Vector v = new Vector();
	 SecurityEngine security = SecurityEngine.getSecurity();

	 for(int i = 0; i < arr.length; i++) {
	    String qname = arr[i];

	    if(security.checkPermission(principal, "_query_" + qname, 'r'))
            {
	       v.addElement(qname);	    
	    }
	 }

	 // Report-local query names are added without a permission check, and duplicates are not
	 // removed, so a name defined in both places appears twice.
	 if(reportID != null) {
	    ReportSheet rpt = getReport(reportID);

	    if(rpt != null) {
	       Enumeration qnames = rpt.getQueryNames();

	       while(qnames.hasMoreElements()) {
		  v.addElement(qnames.nextElement());
	       }
	    }
	 }

	 arr = new String[v.size()];
	 v.copyInto(arr);
	 // The merged list is sorted with Tool.qsort; any exception yields null rather than an empty
	 // array.
	 Tool.qsort(arr, true);
	 return arr;
      }
      catch(Exception ex) {
	 SreeLog.print(ex);
	 return null;
      }
   }

   public XQuery getQuery(String name, Object reportID) {
      XQuery query = null;

      try {
	 // A query stored in the report wins over a repository query with the same name; the result is
	 // null when neither has it or lookup fails.
	 if(reportID != null) {
	    ReportSheet rpt = getReport(reportID);

	    if(rpt != null) {
	       query = rpt.getQuery(name);
	    }
	 }

	 if(query == null) {
	    query = ((XRepository) xsession.getDataService()).getQuery(name);
	 }

	 return query;
      }
      catch(Exception ex) {
	 SreeLog.print(ex);
      }

      return query;
   }

   public String[] getChartColumnNames(String elemName, Object reportID,
      String query) {
      // reportID must name a live report; query must be non-null because equals is called on it.
      ReportElement elem = getReport(reportID).getElement(elemName);

      if(elem != null && elem instanceof ChartElement) {
	 ChartLens chart = ((ChartElement) elem).getChart();
	 String names[] = new String[0];

	 // "chart" returns one label per data point, getDatasetSize() entries, while "rchart" returns
	 // one label per dataset, getDatasetCount() entries; with 3 datasets of 5 points, "chart"
	 // gives 5 names and "rchart" gives 3. Any other query string gives an empty array.
	 if(query.equals("chart")) {
	    names = new String[chart.getDatasetSize()];

	    for(int i = 0; i < names.length; i++) {
	       names[i] = chart.getLabel(i);
	    }

	    return names;
	 }
	 else if(query.equals("rchart")) {
	    names = new String[chart.getDatasetCount()];

	    for(int i = 0; i < names.length; i++) {
	       names[i] = chart.getDatasetLabel(i);
	    }

	    return names;
	 }

	 return names;
      }

      return new String[0];
   }

   public XTypeNode[] getTypeNodes(String qname, Object reportID) {
      if(qname == null || qname.equals("")) {
	 return new XTypeNode[0];
      }

      // The cache key is the query name alone; reportID takes no part in it.
      XTypeNode[] nodes = (XTypeNode[]) queryTypeNodemap.get(qname);

      // Only non-empty arrays are reused, so an empty cached result is recomputed on every call.
      if(nodes != null && nodes.length > 0) {
         return nodes;
      }

      try {
	 XQuery query = getQuery(qname, reportID);

	 if(query == null) {
	    return new XTypeNode[0];
	 }

	 XRepository repository = (XRepository) xsession.getDataService();
         XTypeNode root = query.getOutputType();

	 // expandSQLColumns must run before the children are read, because it fills in root's child
	 // nodes from the query's data source and the session.
	 XUtil.expandSQLColumns(repository, root, qname, query.getDataSource(),
				xsession.getSession());

	 Vector v = new Vector();

         if(root != null) {
            for(int i = 0; i < root.getChildCount(); i++) {
               v.add(root.getChild(i));
            }
	 }

	 nodes = new XTypeNode[v.size()];
	 v.copyInto(nodes);
	 // A failed lookup is not cached, so the next call retries.
	 queryTypeNodemap.put(qname, nodes);
      }
      catch(Exception ex) {
	 SreeLog.print(ex);
	 nodes = new XTypeNode[0];
      }

      return nodes;
   }

   public String[] getDataModelNames()
   {
      try 
      {
	 XRepository rep = (XRepository) xsession.getDataService();
	 String[] a = rep.getDataModelNames();
	 // Sorted in place in natural string order; a failure yields an empty array.
	 Arrays.sort(a);

	 return a;
      }
      catch(Exception ex) 
      {
	 SreeLog.print(ex);
	 return new String[0];
      }
   }

   public XDataModel getDataModel(String name, String[] roles) {
      try {
	 // The roles array is passed straight through; null on failure.
	 return ((XRepository) xsession.getDataService()).getDataModel(name,
								       roles);
      }
      catch(Exception ex) {
	 SreeLog.print(ex);
	 return null;
      }
   }

   public String[] getTableStyles(Object reportID) {
      // reportID is not used, and every report sees the shared style tree's styles.
      return styleTree.getStyles();
   }

   /**
    * Get the information of the specified element in the report.
    * @param elementID the id of the element to get information from.
    * @return the element information object.
    */
   public ElementInfo getElementInfo(String elementID, Object reportID) {
      ReportSheet rpt = getReport(reportID);

      if(rpt == null) {
	 return null;
      }
 
      ReportElement elem = rpt.getElement(elementID);

      if(elem == null) {
	 return null;
      }

      // The first matching type wins, and elements matching none get a base ElementInfo; null
      // means the report or element was not found.
      if(elem instanceof TextElement) {
	 return new TextInfo((TextElement) elem);
      }
      else if(elem instanceof TextBoxElement) {
	 return new TextBoxInfo((TextBoxElement) elem);
      }
      else if(elem instanceof TableXElement) {
	 return new TableInfo((TableXElement) elem);
      }
      else if(elem instanceof SectionXElement) {
	 return new SectionInfo((SectionXElement) elem);
      }
      else if(elem instanceof ChartXElement) {
	 return new ChartInfo((ChartXElement) elem);
      }

      return new ElementInfo(elem);
   }

   /* Set the element Info for the element
    * @param elementInfo the new elementInfo which wants to change to.
    * @param elementID the id of the element which wants to change.
    */
   public void setElementInfo(ElementInfo elementInfo, String elementID,
      Object reportID)
   {
      ReportSheet rpt = getReport(reportID);

      if(rpt == null) {
	 SreeLog.print(Catalog.getString(
            "Can`t get the report reportID = " + reportID));
	 return;
      }

      ReportElement elem = rpt.getElement(elementID);

      if(elem == null) {
	 SreeLog.print(Catalog.getString(
            "Can't get the element elementID = " + elementID));
	 return;
      }
	
      // The info type selects the setter, and the element is cast to the matching class, so an
      // info that does not match the element's type throws ClassCastException.
      if(elementInfo instanceof TextInfo) {
	 setTextInfo((TextInfo) elementInfo, (TextElement) elem);
      }
      else if(elementInfo instanceof TextBoxInfo) {
	 setTextBoxInfo((TextBoxInfo) elementInfo, (TextBoxElement) elem);
      }
      else if(elementInfo instanceof TableInfo) {
	 setTableInfo((TableInfo) elementInfo, (TableXElement) elem);
      }
      else if(elementInfo instanceof SectionInfo) 
      {
	 try 
	 {
	    SectionXElement originalSection;
	    SectionXElement newSection;

	    // The clone snapshots the section before the edit so the old and new filters can be
	    // compared afterwards.
	    originalSection = (SectionXElement) (elem.clone());
	    newSection = (SectionXElement) elem;
	       
	    setSectionInfo((SectionInfo) elementInfo, newSection);

	    // Fields are regenerated only when remove-all generation is on or the filter changed, and
	    // only when the section has a non-null source; the table is replaced with that source's
	    // query metadata first, then fields are generated from it with empty Properties.
	    if(((SectionInfo) elementInfo).isGenRemoveAll() ||
		  isLayoutNeedChange(originalSection, newSection)) 
	    {
	       // refresh table info
	       SourceAttr srcAttr = newSection.getSourceAttr();

	       if(srcAttr != null) 
	       {
		  SourceInfo srcInfo = srcAttr.getSourceInfo();

		  if(srcInfo != null) 
		  {
		     String source = srcInfo.getSource();

		     if(source != null) 
		     {
			newSection.setTable(xsession.getQueryMetaData(
			   source, newSection.getReport()));
			SectionUtil.generateFields(newSection,
			   new Properties());
		     }
		  }
	       }
	    }
	 }
	 catch(Exception ex) 
	 {
	    // Section errors are logged and swallowed, and refresh still runs.
	    SreeLog.print(ex);
	 }
      }
      else if(elementInfo instanceof ChartInfo) {
	 setChartInfo((ChartInfo) elementInfo, (ChartXElement) elem);
      }
      else {
	 setElementInfo(elementInfo, elem);
      }

      // Metadata is refreshed after every update that reaches this point; the early returns above
      // skip it.
      refresh(reportID);
   }

   /* Change a elementID for the element
    * @param action which action will be done to the element.
    * @param type which type of the new element will be set.
    * @param elementID which element will be changed.
    */
   public void changeElement(int action, int type, String elementID,
      Object reportID) {
      ReportSheet rpt = getReport(reportID);
      ReportElement elem = null;

      if(elementID != null) {
	 elem = rpt.getElement(elementID);
      }

      // 2: delete, 3: move left, 4: move right, 1: new element
      if(action == 2) {
	 rpt.removeElement(elementID);
      }
      else if(action == 3) {
	 rpt.moveElement(elementID, 1);
      }
      else if(action == 4) {
	 rpt.moveElement(elementID, 16);
      }
      else if(action == 1) {	    
	 // No metadata refresh follows an element change, unlike setElementInfo.
	 BaseElement addedelem = null;

	 // 1: text, 3: table, 4: chart, 5: section
	 if(type == 1) 
	 {
	    addedelem = new TextElementDef(rpt, new DefaultTextLens("text"));
	 }
	 else if(type == 3) 
	 {
	    // A new table starts as a 6 by 6 DefaultTableLens.
	    addedelem = new TableXElement(rpt,
	       new DefaultTableLens(6, 6));
	 }
	 else if(type == 4) 
	 {
	    addedelem = new ChartXElement(rpt);
	 }
	 else if(type == 5) 
	 {
	    addedelem = new SectionXElement(rpt);
	 }

	 // A StyleSheet appends the element, a TabularSheet places it at cell 0,0, and other sheet
	 // types receive nothing.
	 if(rpt instanceof StyleSheet) {
	    ((StyleSheet) rpt).addElement(addedelem);
	 }
	 else if(rpt instanceof TabularSheet) {
	    ((TabularSheet) rpt).addElement(0, 0, addedelem);
	 }
      }
   }

   private void setElementInfo(ElementInfo info, ReportElement elem) {
      // A plain ElementInfo carries only visibility.
      elem.setVisible(info.isVisible());
   }


   private void setTextInfo(TextInfo info, TextElement elem) {
      // Every property is copied over unconditionally, so values the info leaves unset overwrite
      // the element's current ones.
      elem.setText(info.getText());
      elem.setVisible(info.isVisible());
      elem.setFont(info.getFont());
      elem.setJustify(info.isJustify());
      elem.setForeground(info.getForeground());
      elem.setBackground(info.getBackground());
      elem.setAlignment(info.getAlignment());
      elem.setOrphanControl(info.isOrphanControl());
      elem.setKeepWithNext(info.isKeepWithNext());
   }

   private void setTextBoxInfo(TextBoxInfo info, TextBoxElement elem) {
      // The same unconditional copy as setTextInfo, plus the box-only border, shape, indent and
      // spacing settings.
      elem.setText(info.getText());
      elem.setVisible(info.isVisible());
      elem.setFont(info.getFont());
      elem.setJustify(info.isJustify());
      elem.setForeground(info.getForeground());
      elem.setBackground(info.getBackground());
      elem.setAlignment(info.getAlignment());
      elem.setTextAlignment(info.getTextAlignment());
      elem.setBorder(info.getBorder());
      elem.setBorders(info.getBorders());
      elem.setShape(info.getShape());
      elem.setIndent(info.getIndent());
      elem.setSpacing(info.getSpacing());
      elem.setKeepWithNext(info.isKeepWithNext());
   }

   private void setTableInfo(TableInfo info, TableXElement tableElem) {
      FilterAttrHolder table_filter = info.getFilterAttrHolder();
      SourceAttr source_attr = info.getSourceAttr();
      // The info must carry a source attribute and source info, since both are dereferenced.
      String query = source_attr.getSourceInfo().getSource();

      // Without a query name, for example an empty string, the filter holder is cleared to null
      // instead of kept.
      if(query == null || query.length() <= 0) {
	 table_filter = null;
      }

      tableElem.setFilterAttrHolder(table_filter);

      Object[] colNames = info.getColNames();

      // Columns with an empty name are skipped.
      for(int i = 0; i < colNames.length; i++) {
	 String col = (String) colNames[i];

	 if(col.equals("")) {
	    continue;
	 }

	 // A column's attribute is rewritten only when both a format and a format spec are present; it
	 // is fetched, changed in place, then stored back.
	 if((info.getColFormat(col) != null) &&
	    (info.getSpecifiedFormat(col) != null)) {
	    TableAttr cattr = tableElem.getColAttribute(col);

	    cattr.format = info.getColFormat(col);
	    cattr.format_spec = info.getSpecifiedFormat(col);
	    cattr.suppressIfZero = info.isColSuppressIfZero(col);
	    cattr.suppressIfDuplicate = info.isColSuppressIfDuplicate(col);
	    tableElem.setColAttribute(col, cattr);
	 }
      }

      tableElem.setVisible(info.isVisible());
      tableElem.setStyle(info.getStyle());
      tableElem.setLayout(info.getLayout());
      tableElem.setOrphanControl(info.isOrphanControl());
      tableElem.setPadding(info.getPadding());

      TableLens table = tableElem.getTable();

      // One HeaderRowTableLens layer is removed so header cells are read from row 0 of the
      // underlying table.
      if(table instanceof HeaderRowTableLens) {
	 table = ((TableFilter) table).getTable();
      }

      // Rows run up to the element's header row count and columns up to the displayed table's
      // column count, while the original header is read from the unwrapped table.
      for(int i = 0; i < tableElem.getHeaderRowCount(); i++) {
	 for(int j = 0; j < tableElem.getTable().getColCount(); j++) {
	    String header = info.getColumnHeader(i, j);
	    int colIndex = j; // get colIndex from the original table,
	       // instead of adding headerRowCount to j
	    Object realHeader = table.getObject(0, colIndex);

	    // A null header leaves the cell alone, and an empty one restores the original value:
	    // original "amt" with header "" sets "amt", while "Amount" sets "Amount".
	    if(realHeader != null && header != null) {
	       tableElem.setHeader(realHeader, i,
		  header.length() == 0 ? realHeader : header);
	    }
	 }
      }
   }

   private void setSectionInfo(SectionInfo info, SectionXElement sectionElem)
   {
      FilterAttrHolder table_filter = info.getFilterAttrHolder();
      SourceAttr source_attr = info.getSourceAttr();
      // Like setTableInfo, this needs a non-null source attribute and source info, and it drops
      // the filter when no query is named.
      String query = source_attr.getSourceInfo().getSource();

      if(query == null || query.length() <= 0) {
	 table_filter = null;
      }

      sectionElem.setFilterAttrHolder(table_filter);

      // Generation options are stored as string properties; booleans and numbers become text by
      // concatenation, so true becomes "true".
      sectionElem.setProperty("gen.textbox", "" + info.isGenTextbox());
      sectionElem.setProperty("gen.removeAll", "" + info.isGenRemoveAll());
      sectionElem.setProperty("field.name", "" + info.isShowFieldName());
      sectionElem.setProperty("suppress.blank", "" + info.isSuppressBlank());
      sectionElem.setProperty("gen.vgap", "" + info.getGenVgap());
      sectionElem.setProperty("gen.hgap", "" + info.getGenHgap());
      sectionElem.setProperty("gen.layout", info.getGenLayout());
      sectionElem.setVisible(info.isVisible());
      sectionElem.setSection(info.getSection());
   }

   private boolean isLayoutNeedChange(SectionXElement elem1, 
      SectionXElement elem2)
   {
      // The layout needs a change when equalsFilter, checked against the design session, reports
      // different filters.
      return !elem1.equalsFilter(elem2, xsession);
   }

   private void setChartInfo(ChartInfo info, ChartXElement chartElem) {
      FilterAttrHolder table_filter = info.getFilterAttrHolder();
      SourceAttr source_attr = info.getSourceAttr();
      String query = source_attr.getSourceInfo().getSource();

      if(query == null || query.length() <= 0) {
	 table_filter = null;
      }

      chartElem.setFilterAttrHolder(table_filter);
  
      AttributeChartLens chart = (AttributeChartLens) chartElem.getChart();
      ChartDescriptor desc = chartElem.getChartDescriptor();

      // Legend labels are counted per point, but when there is at most one point the dataset count
      // is used: size 1 with 4 datasets clears 4 labels.
      int dsCnt = chart.getDatasetSize();

      if(dsCnt <= 1) {
	 dsCnt = chart.getDatasetCount();
      }

      for(int i = 0; i < dsCnt; i++) {
	 // clear legend label
	 desc.getLegendLabel(i);
	 // Each label is reset to null before the info's other settings are applied.
	 desc.setLegendLabel(i, null);
      }

      chartElem.setVisible(info.isVisible());
      desc.setLegendBorder(info.getLegendBorder());
      chartElem.setLegendPosition(info.getLegendPosition());
      chartElem.setStyle(info.getStyle());
      chartElem.setGridStyle(info.getHorizontalGridStyle());
      desc.setVerticalGridStyle(info.getVerticalGridStyle());
      chartElem.setShowPercentage(info.isShowPercentage());
      chartElem.setShowValue(info.isShowValue());
      chartElem.setXTitle(info.getXTitle());

      // The title font is applied only when the info supplies one, while the other properties are
      // copied even when null.
      if(info.getTitleFont() != null) {
	 chartElem.setFont(info.getTitleFont());
      }

      desc.setXLabelRotation(info.getXLabelRotation());
      chartElem.setYTitle(info.getYTitle());
      desc.setYLabelRotation(info.getYLabelRotation());
      desc.setYTitleRotation(info.getYTitleRotation());
      desc.setValueFormat(info.getValueFormat());
      desc.setYAxisFormat(info.getYAxisFormat());
      desc.setSecondaryYAxisFormat(info.getSecondaryYAxisFormat());
      desc.setFirstDatasetOfSecondaryAxis(
	 info.getFirstDatasetOfSecondaryAxis());
      chartElem.setMinimum(info.getMinimum());
      chartElem.setMaximum(info.getMaximum());
      chartElem.setIncrement(info.getIncrement());
      chartElem.setMinorIncrement(info.getMinorIncrement());
      desc.setLogarithmicYScale(info.isLogarithmicYScale());
      desc.setSecondaryYTitle(info.getSecondaryYTitle());
      desc.setSecondaryMinimum(info.getSecondaryMinimum());
      desc.setSecondaryMaximum(info.getSecondaryMaximum());
      desc.setSecondaryIncrement(info.getSecondaryIncrement());
      desc.setSecondaryMinorIncrement(info.getSecondaryMinorIncrement());
      desc.setSecondaryLogarithmicYScale(info.isSecondaryLogarithmicYScale());

      // Fixed counts are copied whatever the chart's dataset count: 6 styles and 10 colors.
      for(int i = 0; i < 6; i++) {
	 chart.setStyle(i, info.getStyle(i));
      }

      for(int i = 0; i < 10; i++) {
	 chart.setColor(i, info.getColor(i));
      }

      // The changed chart lens and descriptor are set back on the element.
      chartElem.setChart(chart);
      chartElem.setChartDescriptor(desc);
   }

   /**
    * Refresh cached data.
    */
   private void refresh(Object reportID) {
      // The report is looked up again by id so its metadata reflects the element just changed.
      refreshMetaData(getReport(reportID));
   }

   /**
    * Refresh metadata.
    */
   private void refreshMetaData(ReportSheet rpt) {
      try {
	 // Skipped when init() could not build the session; errors are logged, not thrown.
	 if(xsession != null) {
	    xsession.populateMetaData(rpt);
	 }
      }
      catch(Exception ex) {
	 SreeLog.print(ex);
      }
   }

   /** 
    * Create a unique compose id for the report instance.
    */
   private String getNextID(String file) {
      // Locks composemap so concurrent callers scan the same id set.
      synchronized(composemap) {
	 // The id is the name, a dot, the last 8 digits of the current millis, then a sequence from 1
	 // upward until the id is unused: "sales" at 1700000123456 gives "sales.001234561".
	 String str = Long.toString(System.currentTimeMillis());

	 str = file + "." + 
	    str.substring(Math.max(0, str.length() - 8));
	
	 int seq = 1;

	 while(true) {
	    String id = str + seq;

	    if(composemap.get(id) == null) {
	       return id;
	    }

	    seq++;
	 }
      }
   }

   /**
    * Compose id to ReportSheet; composeNamemap, composeContextmap and composeRepletmap map the
    * same id to the registry name, RepletContext and replet id.
    */
   Hashtable composemap = new Hashtable();
   Hashtable composeNamemap = new Hashtable();
   Hashtable composeContextmap = new Hashtable();
   Hashtable composeRepletmap = new Hashtable();
   protected DesignSession xsession;
   protected StyleTreeModel styleTree;
   /**
    * Query name to the cached child type nodes of its output type.
    */
   Hashtable queryTypeNodemap = new Hashtable();
}
