package fendato.report.internal.binding;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.BindableElement;
import fendato.report.internal.DesignSession;
import fendato.uql.XDataSource;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.erm.XDataModel;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Image;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of the sources an element can be bound to: the report's own
 * data (parameters, local queries, other elements' data, embedded data),
 * the data sources with their data models and queries, the report's data
 * views and the assets (worksheets) of the asset repository. The context
 * tells what is shown and gives the repositories; the permission checks
 * are hooks a server overrides.
 */
public class BindingTreeModel implements TreeModel {
   /**
    * What the tree shows and where it reads from.
    */
   public static interface Context {
      /**
       * Get the query and data source repository.
       */
      public XRepository getRepository();

      /**
       * Get the asset repository, null if there is none.
       */
      public AssetRepository getAssetRepository();

      /**
       * Get the design session, null outside the designer.
       */
      public DesignSession getDesignSession();

      /**
       * Get the report whose own data is shown, null if none.
       */
      public ReportSheet getReport();

      /**
       * Get the element being bound, null if none.
       */
      public ReportElement getElement();

      /**
       * Check if the assets are shown.
       */
      public boolean isDisplayAsset();

      /**
       * Check if the report's data views are shown.
       */
      public boolean isDisplayDataView();

      /**
       * Check if the report's local queries are shown.
       */
      public boolean isDisplayLocalQuery();

      /**
       * Check if the element's embedded data is shown.
       */
      public boolean isDisplayEmbeddedData();

      /**
       * Check if the report's own data is shown.
       */
      public boolean isDisplayReport();

      /**
       * Check if the binding may not be changed: then the tree is empty.
       */
      public boolean isBlocked();

      /**
       * Check if a data source without models or queries is shown.
       */
      public boolean isDisplayEmptyDataSource();

      /**
       * Check if the user's own assets are shown.
       */
      public boolean isDisplayUserScope();

      /**
       * Check if the report folder is shown when the report has no data of
       * its own.
       */
      public boolean isDisplayEmptyReportScope();

      /**
       * Check if every data source and query is shown, whatever the
       * permissions.
       */
      public boolean isAll();

      /**
       * Check if only the visible queries are shown.
       */
      public boolean isVisibleQueryOnly();
   }

   /**
    * Create a binding tree.
    * @param context what the tree shows and where it reads from.
    */
   public BindingTreeModel(Context context) {
      this.context = context;
   }

   /**
    * Get the context of the tree.
    */
   public Context getContext() {
      return context;
   }

   /**
    * Get the user the permissions are checked for.
    */
   public Principal getPrincipal() {
      return principal;
   }

   /**
    * Set the user the permissions are checked for.
    */
   public void setPrincipal(Principal principal) {
      this.principal = principal;
   }

   /**
    * Check if the user may read a query. Every query may be read unless a
    * server checks it.
    * @param query the query name.
    */
   protected boolean checkQueryPermission(String query) {
      return true;
   }

   /**
    * Check if the user may read a data source. Every data source may be
    * read unless a server checks it.
    * @param path the data source name.
    */
   protected boolean checkDataSourcePermission(String path) {
      return true;
   }

   /**
    * Read the sources again: the next look at the tree lists them anew.
    */
   public void refresh() {
      root = null;
      TreeModelEvent evt = new TreeModelEvent(this, new Object[] {getRoot()});

      for(int i = 0; i < listeners.size(); i++) {
         ((TreeModelListener) listeners.elementAt(i)).treeStructureChanged(evt);
      }
   }

   /**
    * Get the root folder.
    */
   @Override
   public Object getRoot() {
      if(root == null) {
         root = new RootFolder();
      }

      return root;
   }

   /**
    * Get a child of a folder.
    */
   @Override
   public Object getChild(Object parent, int index) {
      return ((Folder) parent).getChildren()[index];
   }

   /**
    * Get the number of children of a node: 0 for a source.
    */
   @Override
   public int getChildCount(Object parent) {
      return parent instanceof Folder ? ((Folder) parent).getChildren().length : 0;
   }

   /**
    * Check if a node is a source rather than a folder.
    */
   @Override
   public boolean isLeaf(Object node) {
      return !(node instanceof Folder);
   }

   /**
    * The tree is not edited in place.
    */
   @Override
   public void valueForPathChanged(TreePath path, Object newValue) {
   }

   /**
    * Get the index of a child in a folder, -1 if it isn't there.
    */
   @Override
   public int getIndexOfChild(Object parent, Object child) {
      Entry[] children = parent instanceof Folder ?
         ((Folder) parent).getChildren() : new Entry[0];

      for(int i = 0; i < children.length; i++) {
         if(children[i].equals(child)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Add a listener of the changes of the tree.
    */
   @Override
   public void addTreeModelListener(TreeModelListener listener) {
      listeners.addElement(listener);
   }

   /**
    * Remove a listener of the changes of the tree.
    */
   @Override
   public void removeTreeModelListener(TreeModelListener listener) {
      listeners.removeElement(listener);
   }

   /**
    * Get the entry of a source: the query, data model, asset or report
    * data it names, placed under its folder.
    * @param attr the source of a binding.
    */
   public Entry getEntry(SourceAttr attr) {
      String source = attr.getSource();
      String prefix = attr.getPrefix();

      switch(attr.getType()) {
      case SourceAttr.NORMAL:
         if(prefix == null || prefix.length() == 0) {
            prefix = getQueryDataSource(source);
         }

         return new QueryEntry(source, prefix);
      case SourceAttr.MODEL:
         // a model source may carry a qualifier before "::"
         int idx = source == null ? -1 : source.lastIndexOf("::");
         return new LogicalModelEntry(idx < 0 ? source : source.substring(idx + 2),
                                      prefix);
      case ASSET:
         return new AssetData(AssetEntry.createAssetEntry(source));
      default:
         return new DataEntry(attr.getType(), source, prefix);
      }
   }

   /**
    * Get the path from the root to the entry of a source.
    * @param attr the source of a binding.
    * @return the path, null if the source is blank.
    */
   public TreePath getTreePath(SourceAttr attr) {
      if(attr == null || attr.isBlank()) {
         return null;
      }

      return getTreePath(getEntry(attr));
   }

   /**
    * Get the path from the root to an entry, through the folders it is in.
    */
   public TreePath getTreePath(Entry entry) {
      Vector path = new Vector();

      for(; entry != null; entry = entry.getParent()) {
         path.insertElementAt(entry, 0);
      }

      return new TreePath(path.toArray());
   }

   /**
    * Get the data source of a query of the repository, null if unknown.
    */
   private String getQueryDataSource(String name) {
      try {
         XQuery query = context.getRepository() == null || name == null ?
            null : context.getRepository().getQuery(name);

         return query == null || query.getDataSource() == null ?
            null : query.getDataSource().getName();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get the queries of a data source that the user may see, in a folder
    * (null for those in no folder).
    */
   private List getQueries(String dsname, String folder) throws Exception {
      List list = new ArrayList();
      XRepository rep = context.getRepository();

      for(Enumeration e = rep == null ? null : rep.getQueries();
          e != null && e.hasMoreElements();)
      {
         XQuery query = (XQuery) e.nextElement();
         String qfolder = query.getFolder() == null || query.getFolder().length() == 0 ?
            null : query.getFolder();

         if(query.getDataSource() == null ||
            !Tool.equals(dsname, query.getDataSource().getName()) ||
            !Tool.equals(folder, qfolder) ||
            context.isVisibleQueryOnly() && !query.isVisible() ||
            !context.isAll() && !checkQueryPermission(query.getName()))
         {
            continue;
         }

         list.add(query);
      }

      return list;
   }

   /**
    * Load the icon of a path, null if the image isn't there.
    */
   private Icon loadIcon(String path) {
      Image img = path == null ? null : Tool.getImage(this, path);
      return img == null ? null : new ImageIcon(img);
   }

   /**
    * A node of the tree: a folder or a source.
    */
   public abstract class Entry implements Comparable {
      /**
       * Get the folder of the entry, null for the root.
       */
      public abstract Entry getParent();

      /**
       * Get the name of the entry: the source name for a source.
       */
      public abstract String getName();

      /**
       * Get the type of the entry: the source type for a source, -1 for a
       * folder.
       */
      public abstract int getType();

      /**
       * Get the order of the entry among its siblings: lower first.
       */
      public abstract int score();

      /**
       * Get the icon of the entry.
       */
      public abstract Icon getIcon();

      /**
       * Get the resource path of the icon of the entry.
       */
      public abstract String getIconPath();

      /**
       * Get the text shown: the name.
       */
      public String getLabel() {
         return getName();
      }

      /**
       * Get the description shown as the tip, null if none.
       */
      public String getDescription() {
         return null;
      }

      /**
       * Get the data source of the entry, null if none.
       */
      public String getDataSource() {
         return null;
      }

      /**
       * Get the model the entry is in.
       */
      public BindingTreeModel getModel() {
         return BindingTreeModel.this;
      }

      /**
       * Order by score, then by the text shown.
       */
      @Override
      public int compareTo(Object obj) {
         if(!(obj instanceof Entry)) {
            return 1;
         }

         Entry entry = (Entry) obj;

         if(score() != entry.score()) {
            return score() < entry.score() ? -1 : 1;
         }

         String label1 = getLabel() == null ? "" : getLabel();
         String label2 = entry.getLabel() == null ? "" : entry.getLabel();
         return label1.compareToIgnoreCase(label2);
      }

      /**
       * Entries of the same class, type, name and data source are the
       * same node.
       */
      @Override
      public boolean equals(Object obj) {
         if(obj == null || obj.getClass() != getClass()) {
            return false;
         }

         Entry entry = (Entry) obj;
         return getType() == entry.getType() && Tool.equals(getName(), entry.getName()) &&
            Tool.equals(getDataSource(), entry.getDataSource());
      }

      @Override
      public int hashCode() {
         return getClass().hashCode() + getType() +
            (getName() == null ? 0 : getName().hashCode());
      }

      @Override
      public String toString() {
         return getLabel();
      }
   }

   /**
    * A folder of entries.
    */
   public abstract class Folder extends Entry {
      /**
       * Get the entries in the folder, read anew.
       */
      public abstract Entry[] getEntries();

      /**
       * A folder's type is -1.
       */
      @Override
      public int getType() {
         return -1;
      }

      /**
       * Folders come before sources.
       */
      @Override
      public int score() {
         return 0;
      }

      /**
       * Get the icon of a folder.
       */
      @Override
      public Icon getIcon() {
         return loadIcon(getIconPath());
      }

      /**
       * Get the icon path of a folder.
       */
      @Override
      public String getIconPath() {
         return FOLDER_ICON;
      }

      /**
       * Get the entries as the tree shows them: read once, sorted.
       */
      Entry[] getChildren() {
         if(children == null) {
            Entry[] entries = getEntries();
            children = entries == null ? new Entry[0] : entries.clone();
            java.util.Arrays.sort(children);
         }

         return children;
      }

      private transient Entry[] children;
   }

   /**
    * The root: the report folder, the data sources, the data views and the
    * assets, as the context shows them.
    */
   public class RootFolder extends Folder {
      @Override
      public Entry getParent() {
         return null;
      }

      @Override
      public String getName() {
         return Catalog.getString("Data Source");
      }

      @Override
      public Entry[] getEntries() {
         List list = new ArrayList();

         if(context.isBlocked()) {
            return new Entry[0];
         }

         ReportFolder rfolder = new ReportFolder();

         if(context.isDisplayReport() && context.getReport() != null &&
            (rfolder.getEntries().length > 0 || context.isDisplayEmptyReportScope()))
         {
            list.add(rfolder);
         }

         try {
            XRepository rep = context.getRepository();
            String[] names = rep == null ? new String[0] : rep.getDataSourceNames();

            for(int i = 0; i < names.length; i++) {
               if(!context.isAll() && !checkDataSourcePermission(names[i])) {
                  continue;
               }

               DataSourceFolder folder = new DataSourceFolder(names[i]);

               if(context.isDisplayEmptyDataSource() || folder.getEntries().length > 0) {
                  list.add(folder);
               }
            }
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }

         if(context.isDisplayDataView() && context.getReport() != null &&
            context.getReport().getDataViewCount() > 0)
         {
            list.add(new DataViewFolder());
         }

         if(context.isDisplayAsset() && context.getAssetRepository() != null) {
            list.add(new AssetRoot());
         }

         return (Entry[]) list.toArray(new Entry[list.size()]);
      }
   }

   /**
    * The report's own data: parameters, local queries, the data of its
    * other elements, the element's embedded data.
    */
   public class ReportFolder extends Folder {
      @Override
      public Entry getParent() {
         return new RootFolder();
      }

      @Override
      public String getName() {
         return Catalog.getString("Report");
      }

      @Override
      public Entry[] getEntries() {
         List list = new ArrayList();
         ReportSheet report = context.getReport();

         if(report == null) {
            return new Entry[0];
         }

         if(report.getParameterCount() > 0) {
            list.add(new ParameterFolder());
         }

         if(context.isDisplayLocalQuery() && report.getQueryNames().hasMoreElements()) {
            list.add(new LocalQueryFolder());
         }

         if(new ReportDataFolder().getEntries().length > 0) {
            list.add(new ReportDataFolder());
         }

         if(context.isDisplayEmbeddedData() && context.getElement() != null) {
            list.add(new DataEntry(EMBEDDED, context.getElement().getID(), null));
         }

         return (Entry[]) list.toArray(new Entry[list.size()]);
      }
   }

   /**
    * The parameters of the report.
    */
   public class ParameterFolder extends Folder {
      @Override
      public Entry getParent() {
         return new ReportFolder();
      }

      @Override
      public String getName() {
         return Catalog.getString("Parameter");
      }

      @Override
      public Entry[] getEntries() {
         ReportSheet report = context.getReport();
         int count = report == null ? 0 : report.getParameterCount();
         Entry[] entries = new Entry[count];

         for(int i = 0; i < count; i++) {
            entries[i] = new DataEntry(SourceAttr.PARAMETER,
                                       report.getParameter(i).getName(), null);
         }

         return entries;
      }
   }

   /**
    * The queries defined in the report.
    */
   public class LocalQueryFolder extends Folder {
      @Override
      public Entry getParent() {
         return new ReportFolder();
      }

      @Override
      public String getName() {
         return Catalog.getString("Local Query");
      }

      @Override
      public Entry[] getEntries() {
         List list = new ArrayList();
         ReportSheet report = context.getReport();

         for(Enumeration e = report == null ? null : report.getQueryNames();
             e != null && e.hasMoreElements();)
         {
            list.add(new DataEntry(LOCAL_QUERY, (String) e.nextElement(), null));
         }

         return (Entry[]) list.toArray(new Entry[list.size()]);
      }
   }

   /**
    * The other elements of the report that are bound to data: an element
    * can be bound to their data.
    */
   public class ReportDataFolder extends Folder {
      @Override
      public Entry getParent() {
         return new ReportFolder();
      }

      @Override
      public String getName() {
         return Catalog.getString("Report Data");
      }

      @Override
      public Entry[] getEntries() {
         List list = new ArrayList();
         ReportSheet report = context.getReport();
         Vector elems = report == null ? new Vector() : report.getAllElements();

         for(int i = 0; i < elems.size(); i++) {
            Object elem = elems.elementAt(i);

            if(elem != context.getElement() && elem instanceof BindableElement &&
               !((BindableElement) elem).isSourceBlank())
            {
               list.add(new DataEntry(REPORT_DATA, ((ReportElement) elem).getID(), null));
            }
         }

         return (Entry[]) list.toArray(new Entry[list.size()]);
      }
   }

   /**
    * The data views of the report.
    */
   public class DataViewFolder extends Folder {
      @Override
      public Entry getParent() {
         return new RootFolder();
      }

      @Override
      public String getName() {
         return Catalog.getString("Data View");
      }

      @Override
      public Entry[] getEntries() {
         ReportSheet report = context.getReport();
         int count = report == null ? 0 : report.getDataViewCount();
         Entry[] entries = new Entry[count];

         for(int i = 0; i < count; i++) {
            entries[i] = new DataEntry(DATA_VIEW, report.getDataView(i).getName(), null);
         }

         return entries;
      }
   }

   /**
    * A data source: its data models, then its query folders and the
    * queries in no folder.
    */
   public class DataSourceFolder extends Folder {
      /**
       * Create the folder of a data source.
       * @param name the data source name.
       */
      public DataSourceFolder(String name) {
         this.name = name;
      }

      @Override
      public Entry getParent() {
         return new RootFolder();
      }

      @Override
      public String getName() {
         return name;
      }

      @Override
      public String getDataSource() {
         return name;
      }

      @Override
      public String getIconPath() {
         return DATASOURCE_ICON;
      }

      @Override
      public Entry[] getEntries() {
         List list = new ArrayList();

         try {
            processModel(list);
            processQuery(list);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }

         return (Entry[]) list.toArray(new Entry[list.size()]);
      }

      /**
       * Add the logical models of the data source's data model.
       * @param list the entries of the folder.
       */
      protected void processModel(List list) throws Exception {
         XRepository rep = context.getRepository();
         XDataModel model = rep == null ? null : rep.getDataModel(name);

         for(Enumeration e = model == null ? null : model.getLogicalModelNames();
             e != null && e.hasMoreElements();)
         {
            list.add(new LogicalModelEntry((String) e.nextElement(), name));
         }
      }

      /**
       * Add the query folders of the data source and its queries in no
       * folder.
       * @param list the entries of the folder.
       */
      protected void processQuery(List list) throws Exception {
         XRepository rep = context.getRepository();
         XDataSource ds = rep == null ? null : rep.getDataSource(name);
         String[] folders = ds == null ? new String[0] : ds.getFolders();

         for(int i = 0; i < folders.length; i++) {
            QueryFolder folder = new QueryFolder(folders[i], name);

            if(context.isAll() || folder.getEntries().length > 0) {
               list.add(folder);
            }
         }

         List queries = getQueries(name, null);

         for(int i = 0; i < queries.size(); i++) {
            XQuery query = (XQuery) queries.get(i);
            list.add(new QueryEntry(query.getName(), name));
         }
      }

      private String name;
   }

   /**
    * A folder of queries of a data source.
    */
   public class QueryFolder extends Folder {
      /**
       * Create a query folder.
       * @param name the folder name.
       * @param dataSource the data source name.
       */
      public QueryFolder(String name, String dataSource) {
         this.name = name;
         this.dataSource = dataSource;
      }

      @Override
      public Entry getParent() {
         return new DataSourceFolder(dataSource);
      }

      @Override
      public String getName() {
         return name;
      }

      @Override
      public String getDataSource() {
         return dataSource;
      }

      @Override
      public Entry[] getEntries() {
         try {
            List queries = getQueries(dataSource, name);
            Entry[] entries = new Entry[queries.size()];

            for(int i = 0; i < entries.length; i++) {
               entries[i] = new QueryEntry(((XQuery) queries.get(i)).getName(), dataSource);
            }

            return entries;
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
            return new Entry[0];
         }
      }

      private String name;
      private String dataSource;
   }

   /**
    * A source that isn't a query, a data model or an asset: a parameter,
    * a local query, another element's data, embedded data or a data view.
    */
   public class DataEntry extends Entry {
      /**
       * Create the entry of a source.
       * @param type the source type.
       * @param name the source name.
       * @param dataSource the data source, or the prefix of the source.
       */
      public DataEntry(int type, String name, String dataSource) {
         this.type = type;
         this.name = name;
         this.dataSource = dataSource;
      }

      @Override
      public Entry getParent() {
         switch(type) {
         case SourceAttr.PARAMETER:
            return new ParameterFolder();
         case LOCAL_QUERY:
            return new LocalQueryFolder();
         case REPORT_DATA:
            return new ReportDataFolder();
         case EMBEDDED:
            return new ReportFolder();
         case DATA_VIEW:
            return new DataViewFolder();
         default:
            return new RootFolder();
         }
      }

      @Override
      public String getName() {
         return name;
      }

      @Override
      public String getLabel() {
         return type == EMBEDDED ? Catalog.getString("Embedded Data") : name;
      }

      @Override
      public int getType() {
         return type;
      }

      @Override
      public String getDataSource() {
         return dataSource;
      }

      @Override
      public int score() {
         return 1;
      }

      @Override
      public Icon getIcon() {
         return loadIcon(getIconPath());
      }

      @Override
      public String getIconPath() {
         return QUERY_ICON;
      }

      /**
       * Get the source the entry stands for.
       */
      public SourceAttr getSourceAttr() {
         return new SourceAttr(getType(), getDataSource(), getName());
      }

      private int type;
      private String name;
      private String dataSource;
   }

   /**
    * A query of the query registry.
    */
   public class QueryEntry extends DataEntry {
      /**
       * Create the entry of a query.
       * @param name the query name.
       * @param dataSource the data source of the query.
       */
      public QueryEntry(String name, String dataSource) {
         super(SourceAttr.NORMAL, name, dataSource);
      }

      /**
       * The query is in its folder, or in its data source.
       */
      @Override
      public Entry getParent() {
         try {
            XRepository rep = context.getRepository();
            XQuery query = rep == null ? null : rep.getQuery(getName());
            String folder = query == null ? null : query.getFolder();

            if(folder != null && folder.length() > 0) {
               return new QueryFolder(folder, getDataSource());
            }
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }

         return new DataSourceFolder(getDataSource());
      }

      /**
       * Get the description of the query.
       */
      @Override
      public String getDescription() {
         try {
            XRepository rep = context.getRepository();
            XQuery query = rep == null ? null : rep.getQuery(getName());
            return query == null ? null : query.getDescription();
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
            return null;
         }
      }
   }

   /**
    * A logical model of a data source's data model.
    */
   public class LogicalModelEntry extends DataEntry {
      /**
       * Create the entry of a logical model.
       * @param name the logical model name.
       * @param dataSource the data source of the data model.
       */
      public LogicalModelEntry(String name, String dataSource) {
         super(SourceAttr.MODEL, name, dataSource);
      }

      @Override
      public Entry getParent() {
         return new DataSourceFolder(getDataSource());
      }

      @Override
      public String getIconPath() {
         return MODEL_ICON;
      }

      /**
       * Get the description of the logical model.
       */
      @Override
      public String getDescription() {
         try {
            XRepository rep = context.getRepository();
            XDataModel model = rep == null ? null : rep.getDataModel(getDataSource());
            return model == null || model.getLogicalModel(getName()) == null ? null :
               model.getLogicalModel(getName()).getDescription();
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
            return null;
         }
      }
   }

   /**
    * The assets: the global worksheets and, if shown, the user's own.
    */
   public class AssetRoot extends Folder {
      @Override
      public Entry getParent() {
         return new RootFolder();
      }

      @Override
      public String getName() {
         return Catalog.getString("Worksheet");
      }

      @Override
      public Entry[] getEntries() {
         List list = new ArrayList();
         list.add(new AssetFolder(new AssetEntry(AssetRepository.GLOBAL_SCOPE,
            ASSET_ROOT, "/", null)));

         if(context.isDisplayUserScope() && principal != null) {
            AssetFolder folder = new AssetFolder(new AssetEntry(
               AssetRepository.USER_SCOPE, ASSET_ROOT, "/", principal.getName()));
            folder.setLabel(Catalog.getString("User Worksheet"));
            list.add(folder);
         }

         return (Entry[]) list.toArray(new Entry[list.size()]);
      }
   }

   /**
    * A folder of the asset repository.
    */
   public class AssetFolder extends Folder {
      /**
       * Create the entry of an asset folder.
       * @param entry the folder's asset entry.
       */
      public AssetFolder(AssetEntry entry) {
         this.entry = entry;
      }

      /**
       * Get the folder's asset entry.
       */
      public AssetEntry getAssetEntry() {
         return entry;
      }

      @Override
      public Entry getParent() {
         return entry.isRoot() ? (Entry) new AssetRoot() : new AssetFolder(entry.getParent());
      }

      @Override
      public String getName() {
         return entry.toIdentifier();
      }

      /**
       * Get the text shown: the last part of the path, or the label set.
       */
      @Override
      public String getLabel() {
         if(label != null) {
            return label;
         }

         return entry.isRoot() ? Catalog.getString("Global Worksheet") : entry.getName();
      }

      /**
       * Set the text shown.
       */
      public void setLabel(String label) {
         this.label = label;
      }

      @Override
      public String getIconPath() {
         return iconPath == null ? super.getIconPath() : iconPath;
      }

      /**
       * Set the resource path of the icon.
       */
      public void setIconPath(String iconPath) {
         this.iconPath = iconPath;
      }

      /**
       * Get the folders and worksheets in the folder that the user may
       * read.
       */
      @Override
      public Entry[] getEntries() {
         List list = new ArrayList();
         AssetRepository rep = context.getAssetRepository();

         try {
            AssetEntry[] entries = rep == null ? new AssetEntry[0] :
               rep.getEntries(entry, principal, "r", ASSET_FOLDER | ASSET_WORKSHEET);

            for(int i = 0; i < entries.length; i++) {
               list.add(entries[i].isFolder() ?
                  (Entry) new AssetFolder(entries[i]) : new AssetData(entries[i]));
            }
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }

         return (Entry[]) list.toArray(new Entry[list.size()]);
      }

      private AssetEntry entry;
      private String label;
      private String iconPath;
   }

   /**
    * A worksheet of the asset repository: the source of a binding to an
    * asset, named by the asset's identifier.
    */
   public class AssetData extends Entry {
      /**
       * Create the entry of a worksheet.
       * @param entry the worksheet's asset entry.
       */
      public AssetData(AssetEntry entry) {
         this.entry = entry;
      }

      /**
       * Get the worksheet's asset entry.
       */
      public AssetEntry getAssetEntry() {
         return entry;
      }

      @Override
      public Entry getParent() {
         return new AssetFolder(entry.getParent());
      }

      @Override
      public String getName() {
         return entry.toIdentifier();
      }

      @Override
      public String getLabel() {
         return entry.getName();
      }

      @Override
      public int getType() {
         return ASSET;
      }

      @Override
      public int score() {
         return 1;
      }

      @Override
      public Icon getIcon() {
         return loadIcon(getIconPath());
      }

      @Override
      public String getIconPath() {
         return WORKSHEET_ICON;
      }

      @Override
      public String getDescription() {
         return entry.getDescription();
      }

      private AssetEntry entry;
   }

   /**
    * The source type of a query defined in the report.
    */
   static final int LOCAL_QUERY = 4;
   /**
    * The source type of another element's data.
    */
   static final int REPORT_DATA = 2;
   /**
    * The source type of a data view.
    */
   static final int DATA_VIEW = 5;
   /**
    * The source type of the element's embedded data.
    */
   static final int EMBEDDED = 6;
   /**
    * The source type of an asset.
    */
   static final int ASSET = 7;
   /**
    * The asset type of a folder.
    */
   private static final int ASSET_FOLDER = 1;
   /**
    * The asset type of the root folder of a scope.
    */
   private static final int ASSET_ROOT = 4097;
   /**
    * The asset type of a worksheet.
    */
   private static final int ASSET_WORKSHEET = 2;
   private static final String FOLDER_ICON =
      "/fendato/report/design/composition/images/folder.gif";
   private static final String DATASOURCE_ICON = "/fendato/uql/jdbc/gui/images/database.gif";
   private static final String QUERY_ICON =
      "/fendato/report/design/composition/images/query.gif";
   private static final String MODEL_ICON = "/fendato/uql/builder/images/model.gif";
   private static final String WORKSHEET_ICON =
      "/fendato/report/design/composition/images/worksheet.gif";

   private Context context;
   private Principal principal;
   private RootFolder root;
   private Vector listeners = new Vector();
}
