package fendato.sree.internal;

import fendato.graph.data.DataSet;
import fendato.report.ChartLens;
import fendato.report.ChartPainter;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.internal.CheckBoxPainter;
import fendato.report.internal.ChoicePainter;
import fendato.report.internal.DateComboPainter;
import fendato.report.internal.ListPainter;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.RadioButtonPainter;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextAreaPainter;
import fendato.report.internal.TextFieldPainter;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.TextPainter;
import fendato.report.map.MapTableLens;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.uql.asset.Assembly;
import fendato.uql.viewsheet.CalendarVSAssembly;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.CompositeSelectionValue;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.DrillBoxVSAssembly;
import fendato.uql.viewsheet.DrillLevel;
import fendato.uql.viewsheet.ListInputVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.NumericRangeVSAssembly;
import fendato.uql.viewsheet.OutputVSAssembly;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.TableDataVSAssembly;
import fendato.uql.viewsheet.TimeSliderVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.MapVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSMapInfo;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.Tool;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

/**
 * IndexingEngine creates and modifies indices for the searchable content
 * of style pages and viewsheets. It abstracts complex methods of indexing and
 * querying from user interface and provide methods of minimal complexity for
 * working with SRObject indices.
 *
 */
public class IndexingEngine {
   /**
    * Get the indexing engine for the current report key.
    */
   public static synchronized IndexingEngine getIndexingEngine() {
      // Indexing is on unless the property is set to something other than "true", ignoring case;
      // when it is off this returns null, so callers must check for null.
      if(!SreeEnv.getProperty("report.archive.indexing", "true").equalsIgnoreCase(
        "true")) {
         return null;
      }

      // Each report key gets its own engine, created the first time it is asked for and cached in
      // engineMap after that.
      ReportKey reportKey = KeyRing.getKey();
      IndexingEngine engine = (IndexingEngine) engineMap.get(reportKey);

      if(engine == null) {
         engine = new IndexingEngine();
         engineMap.put(reportKey, engine);
      }

      return engine;
   }

   /**
    * Constructor for IndexingEngine.
    */
   private IndexingEngine() {
      // An unset or empty "index.directory" falls back to the SRIndex folder under sree.home.
      indexDirectory = SreeEnv.getProperty("index.directory");

      if(indexDirectory == null || indexDirectory.length() == 0) {
         indexDirectory = DEFAULT_INDEX_DIRECTORY;
      }
   }

   /**
    * Creates a new index document from the searchable data in the specified
    * style pages.
    * @param name the style page's name.
    */
   public void indexStylePages(String repoId, String name, String version, StylePage[] pages, String user) {
      // Nothing is indexed without a repository id or at least one page.
      if(repoId == null || pages == null || pages.length == 0) {
         return;
      }

      indexStylePages(repoId, name, version, Tool.enumerate(pages), user);
   }

   /**
    * Creates a new index document from the searchable data in the specified
    * viewsheets.
    * @param name the viewsheet's name.
    */
   public void indexViewsheets(String name, String version, ViewsheetSandbox[] sheets, String user) {
      if(sheets == null || sheets.length == 0) {
         return;
      }

      indexViewsheets(name, version, Tool.enumerate(sheets), user);
   }

   /**
    * Creates a new index document from the searchable data in the specified
    * style pages.
    * @param name the style page's name.
    */
   public void indexStylePages(String id, String name, String version,
      Enumeration styles, String user)
   {
      // An id is required here because every document gets an "ID" field.
      if(id == null || styles == null || !styles.hasMoreElements()) {
         return;
      }

      // The indexed set removes duplicate values within one Lucene document, so each distinct
      // value is stored at most once per document.
      Set indexed = new HashSet();
      Document doc = null;
      int count = 0;

      while(styles.hasMoreElements()) {
         if(doc == null) {
            doc = new Document();

            if(name != null) {
               doc.add(Field.Text("Name", name));
            }

            if(version != null) {
               doc.add(Field.Text("Version", version));
            }

            // The User field is written only for my-report names, which lets rename and unindex
            // match them per user.
            if(SUtil.isMyReport(name)) {
               doc.add(Field.Text("User", user));
            }

            doc.add(Field.Text("ID", id));
         }

         // Every element of the enumeration must be a StylePage, or the cast fails.
         indexStylePage(doc, (StylePage) styles.nextElement(), indexed);

         // start a new index document after 5000 distinct values
         if(indexed.size() > 5000) {
            addDocument(doc);

            doc = null;
            indexed = new HashSet();
         }
      }

      // Flush the last document, which holds fewer than the limit.
      if(doc != null) {
         addDocument(doc);
      }
   }

   /**
    * Creates a new index document from the searchable data in the specified
    * viewsheets.
    * @param name the viewsheet's name.
    */
   public void indexViewsheets(String name, String version,
      Enumeration sheets, String user)
   {
      if(sheets == null || !sheets.hasMoreElements()) {
         return;
      }

      Set indexed = new HashSet();
      Document doc = null;
      int count = 0;

      while(sheets.hasMoreElements()) {
         if(doc == null) {
            // Viewsheet documents get no ID field, unlike style page documents.
            doc = new Document();

            if(name != null) {
               doc.add(Field.Text("Name", name));
            }

            if(version != null) {
               doc.add(Field.Text("Version", version));
            }

            if(SUtil.isMyReport(name)) {
               doc.add(Field.Text("User", user));
            }
         }

         indexViewsheet(doc, (ViewsheetSandbox) sheets.nextElement(), indexed);

         // start a new index document after 5000 distinct values
         if(indexed.size() > 5000) {
            addDocument(doc);

            doc = null;
            indexed = new HashSet();
         }
      }

      if(doc != null) {
         addDocument(doc);
      }
   }

   /**
    * Renames index documents under the old name.
    * @param oname old archive name.
    * @param nname new archive name.
    * @param user user identification
    */
   public void renameArchive(String oname, String version, String nname,
                             String nversion, String user) {
      IndexReader reader = null;
      ArrayList docs = new ArrayList();

      try {
         // delete existing documents for this archive
         reader = IndexReader.open(indexDirectory);
         int count = reader.maxDoc();
         Document doc = null;
         boolean my = SUtil.isMyReport(oname);

         // Matching documents are copied before they are deleted and re-added only after the
         // reader is closed, because addDocument opens its own IndexWriter on the same directory.
         for(int i = count - 1; i >= 0; i--) {
            if(reader.isDeleted(i)) {
               continue;
            }

            Document document = reader.document(i);

            // For my-reports the User field must match too, so one user's rename never touches
            // another user's archive with the same name.
            if(document != null && (!my || Tool.equals(document.get("User"),
              user)) && Tool.equals(document.get("Name"), oname) &&
               Tool.equals(document.get("Version"), version))
            {
               // Only Name and Version are replaced; contents, User, ID and boost carry over from
               // the old document.
               Document ndoc = copyDocument(document);
               reader.delete(i);
               ndoc.removeFields("Name");
               ndoc.removeFields("Version");
               ndoc.add(Field.Text("Name", nname));
               ndoc.add(Field.Text("Version", nversion));
               docs.add(ndoc);
            }
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.WARNING);
      }
      finally {
         try {
            if(reader != null) {
               reader.close();
            }
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.WARNING);
         }
      }

      // Copies collected before a failure are still re-added, even if the scan stopped partway.
      for(int i = 0; i < docs.size(); i++) {
         Document ndoc = (Document) docs.get(i);
         addDocument(ndoc);
      }
   }

   /**
    * Removes indexed documents of the specified name and version from the
    * index.
    * @param name archive name.
    * @param version archive version.
    */
   public void unindexArchive(String name, String version, String user) {
      IndexReader reader = null;

      try {
         // delete existing documents for this archive
         reader = IndexReader.open(indexDirectory);
         int count = reader.maxDoc();
         Document doc = null;
         boolean my = SUtil.isMyReport(name);

         for(int i = count - 1; i >= 0; i--) {
            if(reader.isDeleted(i)) {
               continue;
            }

            Document d = reader.document(i);

            // A null version removes every version of the named archive.
            if(d != null && (!my || Tool.equals(d.get("User"), user)) &&
               Tool.equals(d.get("Name"), name) &&
               (version == null || Tool.equals(d.get("Version"), version)))
            {
               reader.delete(i);
            }
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.WARNING);
      }
      finally {
         try {
            if(reader != null) {
               reader.close();
            }
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.WARNING);
         }
      }

      // optimize the index after the deletions
      addDocument(null);
   }

   /**
    * Resets index data by removing the index directory.
    */
   public void reset() {
      // The results of delete are ignored, so a file that cannot be removed is left in place
      // silently.
      File rep = new File(indexDirectory);
      File[] children = rep.listFiles();

      if(children != null) {
         for(int i = 0; i < children.length; i++) {
            if(children[i].exists()) {
               children[i].delete();
            }
         }
      }

      if(rep.exists()) {
         rep.delete();
      }
   }

   /**
    * Index a single viewsheet.
    */
   private void indexViewsheet(Document document, ViewsheetSandbox vbox,
                               Set indexed)
   {
      if(vbox == null) {
         return;
      }

      Viewsheet vs = vbox.getViewsheet();

      if(vs == null) {
         return;
      }

      // Branches are tested in order and the first match wins, so an assembly that fits several
      // types is indexed only by the earliest one.
      Assembly[] assemblies = vs.getAssemblies(true);

      // retrieve searchable content from each input/output assembly
      for(int i = 0; i < assemblies.length; i++) {
         // input assembly - labels of list items
         if(assemblies[i] instanceof ListInputVSAssembly) {
            String[] values = ((ListInputVSAssembly) assemblies[i]).getLabels();

            for(int j = 0; values != null && j < values.length; j++) {
               addSearchableValues(values[j], document, indexed);
            }
         }
         // value of output assembly
         else if(assemblies[i] instanceof OutputVSAssembly) {
            addSearchableValues(((OutputVSAssembly)assemblies[i]).getValue(),
                               document, indexed);
         }
         // selected object of the range
         else if(assemblies[i] instanceof NumericRangeVSAssembly) {
            addSearchableValues(
               ((NumericRangeVSAssembly)assemblies[i]).getSelectedObject(),
               document, indexed);
         }
         // the value of the calendar
         else if(assemblies[i] instanceof CalendarVSAssembly) {
            addSearchableValues(
               ((CalendarVSAssembly) assemblies[i]).getDisplayValue(), document,
               indexed);
         }
         // the value of the time slider
         else if(assemblies[i] instanceof TimeSliderVSAssembly) {
            addSearchableValues(
               ((TimeSliderVSAssembly) assemblies[i]).getDisplayValue(),
               document, indexed);
         }
         // data of chart assembly
         else if(assemblies[i] instanceof ChartVSAssembly) {
            try {
               // The chart data must be a DataSet. A cast or data failure is logged at level 4,
               // and the remaining assemblies are still indexed.
               addDataSetSearchable((DataSet) vbox.getData(
                  assemblies[i].getAbsoluteName(), false, false), document,
                  indexed);
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
         else if(assemblies[i] instanceof TableDataVSAssembly) {
            try {
               addTableLensSearchable(vbox.getVSTableLens(
                  assemblies[i].getAbsoluteName(), false), document, indexed);
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
         // data of map assembly
         else if(assemblies[i] instanceof MapVSAssembly) {
            MapVSAssemblyInfo info = (MapVSAssemblyInfo)
               ((MapVSAssembly) assemblies[i]).getInfo();
            VSMapInfo minfo = new VSMapInfo(info, vs);

            try {
               // The map data may be a TableLens, a DataProvider, both or neither; MapTableLens
               // gets null for whichever role the data does not fill.
               Object data = vbox.getData(assemblies[i].getAbsoluteName(), false,
                  true);
               TableLens lens =
                  (data instanceof TableLens) ? (TableLens) data : null;
               MapTableLens.DataProvider dprovider = (data instanceof
                  MapTableLens.DataProvider) ?
                  (MapTableLens.DataProvider) data : null;

               addTableLensSearchable(new MapTableLens(minfo, lens, dprovider),
                                      document, indexed);
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
         // selected values of each selection assembly
         else if(assemblies[i] instanceof DrillBoxVSAssembly) {
            DrillBoxInfo info = ((DrillBoxVSAssembly) assemblies[i]).getDrillBoxInfo();
            // A missing drill box info is treated as having no levels.
            DrillLevel[] dlevels = info == null ? new DrillLevel[0] : info.getDrillLevels();

            for(int j = 0; dlevels != null && j < dlevels.length; j++) {
               if(dlevels[j] != null) {
                  addSelectionListSearchable(dlevels[j].getSelectionList(),
                     document, indexed);
               }
            }
         }
         else if(assemblies[i] instanceof SelectionListVSAssembly) {
            addSelectionListSearchable(((SelectionListVSAssembly)
               assemblies[i]).getSelectionList(), document, indexed);
         }
         else if(assemblies[i] instanceof SelectionTreeVSAssembly) {
            addSelectionListSearchable(((SelectionTreeVSAssembly)
               assemblies[i]).getSelectionList(), document, indexed);
         }
      }
   }

   /**
    * Index a single style page.
    */
   private void indexStylePage(Document document, StylePage page, Set indexed) {
      String value = null;
      TableLens table = null;

      if(page == null) {
         return;
      }

      // loop through each element in the style page
      for(int i = 0; i < page.getPaintableCount(); i++) {
         Paintable element = page.getPaintable(i);

         if(element == null) {
            continue;
         }

         // text element
         if(element instanceof TextPaintable) {
            // Text elements check and record the text string itself, so a null text is recorded
            // but never stored as a field.
            value = ((TextPaintable) element).getText();

            if(!indexed.contains(value)) {
               addSearchableValue(document, "contents", value);
               indexed.add(value);
            }
         }
         // painter element
         else if(element instanceof PainterPaintable) {
            value = null;

            Painter painter = ((PainterPaintable) element).getPainter();

            if(painter != null) {
               if(painter instanceof TextPainter) {
                  value = ((TextPainter) painter).getText();
               }
               else if(painter instanceof DateComboPainter) {
                  Date date = ((DateComboPainter) painter).getDate();

                  if(date != null) {
                     value = ((DateComboPainter) painter).getFormat().format(date);
                  }
               }
               else if(painter instanceof CheckBoxPainter) {
                  value = ((CheckBoxPainter) painter).getText();
               }
               else if(painter instanceof ChoicePainter) {
                  Object val = ((ChoicePainter) painter).getValue();

                  // A null choice becomes "", which is recorded as indexed but skipped by
                  // addSearchableValue.
                  value = val == null ? "" : val.toString();
               }
               else if(painter instanceof ListPainter) {
                  // The values array and its items must not be null. Items are deduplicated by
                  // their string form.
                  Object[] list = ((ListPainter) painter).getValues();

                  for(int j = 0; j < list.length; j++) {
                     String item = list[j].toString();

                     if(!indexed.contains(item)) {
                        addSearchableValue(document, "contents", item);
                        indexed.add(item);
                     }
                  }
               }
               else if(painter instanceof RadioButtonPainter) {
                  value = ((RadioButtonPainter) painter).getText();
               }
               else if(painter instanceof TextFieldPainter) {
                  value = ((TextFieldPainter) painter).getText();
               }
               else if(painter instanceof TextAreaPainter) {
                  value = ((TextAreaPainter) painter).getText();
               }
               else if(painter instanceof ChartPainter) {
                  ChartLens chart = ((ChartPainter) painter).getChartLens();
                  addChartLensSearchable(chart, document, indexed);
                  // Skip the shared value handling below, because chart values were already added.
                  continue;
               }
            }

            if(value != null && !indexed.contains(value)) {
               addSearchableValue(document, "contents", value);
               indexed.add(value);
            }
         }
         // table element
         else if(element instanceof TablePaintable) {
            table = ((TablePaintable) element).getTable();
            value = null;

            Rectangle rect = ((TablePaintable) element).getTableRegion();

            if(table == null) {
               continue;
            }

            // loop through each cell in the table lens
            for(int j = 0; j < rect.y + rect.height; j++) {
               // only index the displayed rows in the table
               if(j < table.getHeaderRowCount() || j >= rect.y) {
                  for(int k = 0; k < rect.x + rect.width; k++) {
                     // only index the displayed columns in the table
                     if(k < table.getHeaderColCount() || k >= rect.x) {
                        Object cell = table.getObject(j, k);

                        if(cell != null && !indexed.contains(cell)) {
                           addSearchableValue(document, "contents",
                                              cell.toString());
                           // The cell object is recorded, not its string, so the Integer 5 and the
                           // String "5" are both stored.
                           indexed.add(cell);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Retrieves the searchable data from a ChartLens and adds the searchable
    * data to the index document.
    * @param chart ChartLens object being searched.
    * @param document document that searchable content is added to.
    * @param indexed Set of values that have already been indexed.
    */
   private void addChartLensSearchable(ChartLens chart, Document document,
                                       Set indexed)
   {
      if(chart == null) {
         return;
      }

      // Every dataset must have the same size, because the same size is used for each of them.
      int dsize = chart.getDatasetCount();
      int size = chart.getDatasetSize();

      // loop through each data set to pull search data
      for(int i = 0; i < dsize; i++) {
         Object dlabel = chart.getDatasetLabel(i);

         addSearchableValues(dlabel, document, indexed);

         // loop through each item in the data set
         for(int j = 0; j < size; j++) {
            Object value = null;

            // Category labels are read only during the first dataset's pass. For example, 2
            // datasets of 3 items add 2 dataset labels, 3 labels and 6 data values before
            // duplicates are removed.
            if(i == 0) {
               value = chart.getLabel(j);

               addSearchableValues(value, document, indexed);
            }

            value = chart.getData(i, j);

            addSearchableValues(value, document, indexed);
         }
      }
   }

   /**
    * Retrieves the searchable data from a DataSet and adds the searchable
    * data to the document object.
    * @param ds DataSet object containing the searchable data.
    * @param document document that searchable content is added to.
    * @param indexed Set of values that have already been indexed.
    */
   private void addDataSetSearchable(DataSet ds, Document document,
                                     Set indexed)
   {
      if(ds == null) {
         return;
      }

      Object value = null;

      // loop through each cell in the table to pull the data
      for(int j = 0; j < ds.getColCount(); j++) {
         for(int k = 0; k < ds.getRowCount(); k++) {
            // DataSet is read as getData(column, row), walking column by column.
            value = ds.getData(j, k);

            addSearchableValues(value, document, indexed);
         }
      }
   }

   /**
    * Retrieves the searchable data from a TableLens and adds the searchable
    * data to the document object.
    * @param lens TableLens object containing the searchable data.
    * @param document document that searchable content is added to.
    * @param indexed Set of values that have already been indexed.
    */
   private void addTableLensSearchable(TableLens lens, Document document,
                                       Set indexed)
   {
      if(lens == null) {
         return;
      }

      int cols = lens.getColCount();

      // loop through each cell in the table to pull the data
      for(int j = 0; lens.moreRows(j); j++) {
         for(int k = 0; k < cols; k++) {
            Object obj = lens.getObject(j, k);

            addSearchableValues(obj, document, indexed);
         }
      }
   }

   /**
    * Retrieves the searchable data from a SelectionList and adds the searchable
    * data to the document object.
    * @param list SelectionList object containing the searchable data.
    * @param document document that searchable content is added to.
    * @param indexed Set of values that have already been indexed.
    */
   private void addSelectionListSearchable(SelectionList list,
                               Document document, Set indexed) {
      if(list == null) {
         return;
      }

      SelectionValue[] values = list.getSelectionValues();

      for(int i = 0; i < values.length; i++) {
         if(values[i] == null) {
            continue;
         }

         // Nested lists are walked whether or not the composite is selected; its own label is
         // added only if it is selected.
         if(values[i] instanceof CompositeSelectionValue) {
            addSelectionListSearchable(((CompositeSelectionValue) values[i]).
               getSelectionList(), document, indexed);
         }

         if(values[i].isSelected()) {
            String label = values[i].getLabel();
            addSearchableValues(label, document, indexed);
         }
      }
   }

   /**
    * Ensures the value is searchable and hasn't already been indexed.
    * @param value object to be indexed after verifying it hasn't been added.
    * @param document document that searchable content is added to.
    * @param indexed Set of values that have already been indexed.
    */
   private void addSearchableValues(Object value, Document document,
      Set indexed)
   {
      // null values aren't searchable
      if(value != null && !indexed.contains(value)) {
         // Duplicates are judged by the object's equals, while the stored text is its toString.
         addSearchableValue(document, "contents", value.toString());
         indexed.add(value);
      }
   }

   /**
    * Adds a searchable string to a Document object to be added to a
    * Lucene search index.
    * @param document Document object to have the searchable string added.
    * @param field name of the field that searchable data is added to.
    * @param value string to be indexing in a Lucene search index.
    */
   private void addSearchableValue(Document document, String field, String value)
   {
      // Null and empty strings never become fields.
      if(value == null || value.equals("")) {
         return;
      }

      document.add(Field.Text(field, value));
   }

   /**
    * Adds a Document object to a Lucene search index.
    * @param doc Document to be added to Lucene search index
    */
   private synchronized void addDocument(Document doc)
   {
      // Synchronized because the writer field is shared. Each call opens a fresh writer, adds at
      // most one document, optimizes and closes. The index is created only when the directory is
      // missing; otherwise the writer appends.
      try {
         // create a new index if the directory doesn't exist
         File rep = new File(indexDirectory);
         boolean create = !rep.exists();

         writer = new IndexWriter(indexDirectory, new StandardAnalyzer(), create);

         if(doc != null) {
            writer.addDocument(doc);
         }

         writer.optimize();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.WARNING);
      }
      finally {
         try {
            if(writer != null) {
               writer.close();
            }
         }
         catch(Exception exc) {
            SreeLog.print(exc, SreeLog.ERROR);
         }
      }
   }

   /**
    * Creates a new Document that is a duplicate of the specified source
    * document. The fields and the boost of the source document are copied
    * into the new Document.
    * @param doc source Document to be copied.
    * @return Document for the Lucene search index.
    */
   private Document copyDocument(Document doc) {
      // A new Document is built because the one read from the index is deleted and re-added under
      // a new name.
      Document ndoc = new Document();
      Enumeration fields = doc.fields();

      while(fields.hasMoreElements()) {
         Field field = (Field) fields.nextElement();
         ndoc.add(field);
      }

      ndoc.setBoost(doc.getBoost());
      return ndoc;
   }

   private IndexWriter writer = null;
   private String indexDirectory = null;
   /**
    * Resolved once when the class loads, so a later change to sree.home does not move it.
    */
   public static final String DEFAULT_INDEX_DIRECTORY =
      SreeEnv.getProperty("sree.home") + File.separator + "SRIndex";
   /**
    * Maps ReportKey to IndexingEngine.
    */
   private static Hashtable engineMap = new Hashtable();
}
