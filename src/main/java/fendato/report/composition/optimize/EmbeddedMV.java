/*
 * Represents a materialized view whose rows are stored in a local file built by EMVBuilder and
 * read through EMVCache and PhysicalEMV, not in a database table. getName hashes the data source
 * with the defining statement or assembly, and that name keys both the cache entry and the file
 * used by run, getRowCount, createQuery and dispose. run fetches the data by raw SQL or by running
 * the worksheet table, then writes the file. createQuery rewrites a caller's table so it can be
 * answered from that file, and writeContents and parseContents persist the definition as XML.
 */
package fendato.report.composition.optimize;

import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.XSessionManager;
import fendato.report.composition.emv.EMVBuilder;
import fendato.report.composition.emv.EMVCache;
import fendato.report.composition.emv.EMVQuery;
import fendato.report.composition.emv.PhysicalEMV;
import fendato.report.composition.execution.AssetDataCache;
import fendato.report.composition.execution.AssetQuery;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRPrincipal;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.VariableTable;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.jdbc.UniformSQL;
import fendato.uql.service.DataSourceRegistry;
import fendato.util.DataSpace;
import fendato.util.Encoder;
import fendato.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This class represents the embedded sub materialized view.
 */
public class EmbeddedMV extends MaterializedView {
   /**
    * Create an embedded mv.
    */
   public EmbeddedMV() {
      super();
   }

   /**
    * Create an embedded mv.
    */
   public EmbeddedMV(UniformSQL sql, String mvName,
                     String ds, String stmt, TableAssembly info) {
      super(sql, mvName, ds, stmt);
      // The captured column selection later fixes the headers in run, feeds the getName fallback
      // and is written to XML.
      columns = info.getColumnSelection(true);
   }

   /**
    * Get mv type.
    * @return mv type.
    */
   public int getType() {
      // MVDAO.getMVDAO maps type 2 to an EmbeddedMVDAO with no data source, and EmbeddedMVDAO
      // filters views on this value.
      return 2;
   }

   /**
    * Get the data cycle of mv storage.
    * @return the cycle mv is physically refreshed.
    */
   public String getDataCycle() {
      return cycle;
   }

   /**
    * Set the data cycle of mv storage.
    * @param cycle the cycle mv is persisted.
    */
   public void setDataCycle(String cycle) {
      this.cycle = cycle;
   }

   /**
    * Get number of rows that mv stores.
    * @return mv row count of the mv.
    */
   public int getRowCount() {
      try {
         EMVCache cache = EMVCache.getCache();
         PhysicalEMV mv = cache.getView(getName());
         // A view missing from the cache, or any error reading it, reports Integer.MAX_VALUE, the
         // largest possible count, rather than zero.
         return mv == null ? Integer.MAX_VALUE : mv.getRowCount();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return Integer.MAX_VALUE;
   }

   /**
    * Create a retrieve query.
    * @param table a retrieve query will be created from the assembly.
    * @return retrieve query on the embedded mv, or null if the mv is missing.
    */
   public AssetQuery createQuery(TableAssembly table, int level,
      AssetQuerySandbox wbox, boolean vs) throws Exception
   {
      EMVCache cache = EMVCache.getCache();
      PhysicalEMV mv = cache.getView(getName());

      // Without a physical view for this name no query can be built, and the caller receives null.
      if(mv == null) {
         return null;
      }

      // The caller's table is modified in place before EMVQuery wraps it.
      normalizeTable(table);
      return new EMVQuery(table, mv, this, level, wbox, vs);
   }

   /**
    * Normalize the table assembly: transform its aggregates and merge
    * the runtime conditions into the pre runtime condition list.
    */
   private void normalizeTable(TableAssembly table) {
      TableAssembly org = (TableAssembly)
         getWorksheet().getAssembly(getTable());

      // Only the first argument's aggregates are rewritten; each formula is replaced inside the
      // caller's own AggregateInfo.
      transformAggregateInfo(table.getAggregateInfo(),
         org.getAggregateInfo());

      ConditionListWrapper preCondWrapper = table.getPreRuntimeConditionList();
      ConditionListWrapper postCondWrapper = table.getPostRuntimeConditionList();
      ConditionList preCondList = preCondWrapper == null ? null : preCondWrapper.getConditionList();
      ConditionList postCondList = postCondWrapper == null ? null : postCondWrapper.getConditionList();

      // Either list may be null; both go into one list so the merge sees them side by side.
      List<ConditionList> condList = new ArrayList<>();

      condList.add(preCondList);
      condList.add(postCondList);

      ConditionList allCondList = AssetUtil.mergeConditionList(condList, 0);

      // After the merge every runtime condition sits in the pre-runtime list and the post list is
      // emptied, so the conditions end up in one place only.
      table.setPostRuntimeConditionList(null);
      table.setPreRuntimeConditionList(allCondList);
   }

   /**
    * Get the name associated with this sub mv.
    * @return sub mv name.
    */
   public String getName() {
      // The name is recomputed on every call, so changing the statement, assembly or columns
      // changes it. dispose must therefore run before such a change, or the old file is no longer
      // found.
      String content = getStatement();

      if(content == null || content.length() == 0) {
         TableAssembly assembly = getAssembly();

         if(assembly != null) {
            // With no statement, a text description of the assembly stands in for it: aggregate
            // XML, then columns, name, class and both condition lists, joined by "-".
            CharArrayWriter writer = new CharArrayWriter();
            PrintWriter pw = new PrintWriter(writer);

            assembly.getAggregateInfo().writeXML(pw);
            pw.write("-" + assembly.getColumnSelection());
            pw.write("-" + assembly.getName());
            pw.write("-" + assembly.getClass());
            pw.write("-" + assembly.getPreConditionList());
            pw.write("-" + assembly.getPostConditionList());
            pw.flush();

            content = writer.toString();
         }
         else {
            content = columns + "";
         }
      }

      // For example, data source "orders" with statement "select a" hashes the string
      // "orders_select a", and the name is FENDATO_EMV_PREFIX followed by the absolute value of
      // that hash.
      int hash = Math.abs(
         (getDataSource() + '_' + content).hashCode());

      return FENDATO_EMV_PREFIX + hash;
   }

   /**
    * Transform the aggregate info of user worksheet to match
    * aggregate info of view worksheet.
    */
   private void transformAggregateInfo(AggregateInfo info,
                                       AggregateInfo orgInfo) {
      // Each aggregate's formula is replaced in place with its transformed form.
      for(int i = 0; i < info.getAggregateCount(); i++) {
         AggregateRef ref = info.getAggregate(i);
         ref.setFormula(transformAggregate(ref.getFormula()));
      }
   }

   /**
    * Transform the aggregate to match aggregate info in physical
    * database.
    */
   private AggregateFormula transformAggregate(AggregateFormula aggregate) {
      // An unsupported formula aborts createQuery with an unchecked exception.
      if(!supportsAggregate(getType(), aggregate)) {
         throw new RuntimeException(
            "Unsupported formula found: " + aggregate);
      }

      // COUNT_ALL, SUMSQ and SUMWT are all rewritten to SUM, so the query over the stored view
      // sums the values it holds. Other supported formulas pass through unchanged.
      if(aggregate.equals(AggregateFormula.COUNT_ALL)) {
         return AggregateFormula.SUM;
      }
      else if(aggregate.equals(AggregateFormula.SUMSQ)) {
         return AggregateFormula.SUM;
      }
      else if(aggregate.equals(AggregateFormula.SUMWT)) {
         return AggregateFormula.SUM;
      }

      return aggregate;
   }

   /**
    * Run embedded mv. The mv data is written to the mv file.
    */
   public void run() throws Exception {
      String mvName = getName();
      EMVCache cache = EMVCache.getCache();
      // Any cached physical view under this name is closed before its file is rewritten.
      cache.close(mvName);

      TableLens lens = getTableLens();

      if(columns != null) {
         lens = AssetQuery.fixColumnHeaders(lens, columns);
      }

      // A clone is used so reading the assembly leaves the stored worksheet untouched.
      Worksheet newWs = (Worksheet) getWorksheet().clone();
      TableAssembly table = (TableAssembly) newWs.getAssembly(getTable());

      AggregateInfo aggrInfo = table.getAggregateInfo();
      // The group count is what EMVBuilder receives as its type; for example, two group columns
      // give 2.
      int type = aggrInfo.getGroupCount();
      EMVBuilder builder = new EMVBuilder(getDataSource(), type, lens);
      builder.addAll(lens);
      // PhysicalEMV.getFile gives the same path from the same name, which is the file dispose
      // later deletes.
      File file = PhysicalEMV.getFile(mvName);
      builder.write(file);

      // write a marker to mv.txt in the data space
      DataSpace space = DataSpace.getDataSpace();
      OutputStream out = null;

      // A single byte 1 is written to mv.txt in the data space. A failure here is only logged, so
      // run still completes after the view file is written.
      try {
         out = space.getOutputStream(null, "mv.txt");

         if(out != null) {
            out.write(1);
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
      finally {
         if(out != null) {
            space.releaseOutputStream(out);
         }
      }
   }

   /**
    * Get table lens according to worksheet data.
    */
   private TableLens getTableLens() throws Exception {
      String ip = InetAddress.getLocalHost().getHostAddress();
      // With no user the principal stays null; the instanceof check is then false, so
      // setIgnoreLogin is skipped.
      SRPrincipal principal = getUser() == null ? null :
         SUtil.getPrincipal(getUser(), ip);

      if(principal instanceof SRPrincipal) {
         principal.setIgnoreLogin(true);
      }

      // A non-empty physical statement is run directly as SQL; otherwise the worksheet table is
      // executed.
      if(getPhysicalStatement() != null &&
         getPhysicalStatement().length() > 0)
      {
         return getTableLens1(principal);
      }
      else {
         return getTableLens2(principal);
      }
   }

   /**
    * Get table lens according to SQL statement.
    */
   private TableLens getTableLens1(Principal principal) throws Exception {
      UniformSQL sql = new UniformSQL(getPhysicalStatement());
      // The SQL is sent as written, without parsing, and VPM is disabled on the query.
      sql.setParseSQL(false);

      JDBCQuery query = new JDBCQuery();
      query.setSQLDefinition(sql);
      query.setVPMEnabled(false);
      query.setDataSource(DataSourceRegistry.getRegistry().getDataSource(
         getDataSource()));
      // The flag is put on a clone so the view's own variable table stays unchanged.
      VariableTable vars = (VariableTable) getVariableTable().clone();
      XSessionManager manager = XSessionManager.getSessionManager();
      vars.put("__CACHED_DATA__", "false");

      return manager.getXNodeTableLens(query, vars, principal);
   }

   /**
    * Get table lens according to worksheet data.
    */
   private TableLens getTableLens2(Principal principal) throws Exception {
      // The worksheet is cloned so running it in the sandbox cannot alter the stored definition.
      Worksheet newWs = (Worksheet) getWorksheet().clone();
      TableAssembly table = (TableAssembly) newWs.getAssembly(getTable());
      AssetQuerySandbox wbox = new AssetQuerySandbox(newWs);
      wbox.setUser(principal);

      return AssetDataCache.getData(table, wbox, null);
   }

   /**
    * Dispose the mv.
    */
   public void dispose() throws Exception {
      EMVCache cache = EMVCache.getCache();
      // The cache is closed before deletion; a failed delete is only logged as a warning and does
      // not throw.
      cache.close(getName());

      File file = PhysicalEMV.getFile(getName());

      if(!file.delete()) {
         ReportLog.print("Fail to delete file ;" + file.getAbsolutePath() +
            "' when dispose embedded " +
            "materialized view '" + getName() + "'.", ReportLog.WARNING);
      }
   }

   /**
    * Write content of mv without type and name information.
    * @param writer xml writer.
    */
   protected void writeContents(PrintWriter writer) {
      // Text values are wrapped in CDATA, and user, dataCycle and columns are written only when
      // set. The variable table is always written, as hex-encoded Java serialization.
      super.writeContents(writer);

      writer.write("<worksheet>");
      getWorksheet().writeXML(writer);
      writer.write("</worksheet>");

      writer.write("<table><![CDATA[" + getTable() + "]]></table>");

      if(getUser() != null) {
         writer.write("<user><![CDATA[" + getUser() + "]]></user>");
      }

      if(cycle != null) {
         writer.write("<dataCycle><![CDATA[" + cycle + "]]></dataCycle>");
      }

      if(columns != null) {
         columns.writeXML(writer);
      }

      String variableTableStr = encodeVariableTable(getVariableTable());

      writer.write("<variableTable><![CDATA[" +
         variableTableStr + "]]></variableTable>");
   }

   /**
    * Parse content of mv without type and name information.
    * @param query mv node.
    */
   protected void parseContents(Element query) throws Exception {
      super.parseContents(query);

      // The worksheet is parsed from the first child of the worksheet element, matching the
      // wrapper that writeContents adds.
      Element worksheetNode = Tool.getChildNodeByTagName(query, "worksheet");

      if(worksheetNode != null) {
         Element wsNode = Tool.getFirstChildNode(worksheetNode);

         Worksheet ws = new Worksheet();
         ws.parseXML(wsNode);
         setWorksheet(ws);
      }

      Element tableNode = Tool.getChildNodeByTagName(query, "table");

      if(tableNode != null) {
         setTable(Tool.getValue(tableNode));
      }

      Element userNode = Tool.getChildNodeByTagName(query, "user");

      if(userNode != null) {
         setUser(Tool.getValue(userNode));
      }

      Element cycleNode = Tool.getChildNodeByTagName(query, "dataCycle");

      if(cycleNode != null) {
         cycle = Tool.getValue(cycleNode);
      }

      // Columns are read from a ColumnSelection element and stay unchanged when it is absent.
      Element columnsNode = Tool.getChildNodeByTagName(query, "ColumnSelection");

      if(columnsNode != null) {
         columns = new ColumnSelection();
         columns.parseXML(columnsNode);
      }

      Element vtableNode = Tool.getChildNodeByTagName(query, "variableTable");
      // The variable table is read without a presence check, matching writeContents, which always
      // writes it.
      String content = Tool.getValue(vtableNode);
      VariableTable table = decodeVariableTable(content);

      setVariableTable(table);
   }

   /**
    * Encode the variable table.
    */
   private String encodeVariableTable(VariableTable vtable) {
      // Serializes the table with Java object streams and hex-encodes the bytes. Any failure is
      // logged and rethrown unchecked, which aborts writeContents.
      try {
         ByteArrayOutputStream bout = new ByteArrayOutputStream();
         ObjectOutputStream oout = new ObjectOutputStream(bout);
         oout.writeObject(vtable);
         oout.flush();
         oout.close();

         return Encoder.encodeAsciiHex(bout.toByteArray());
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         throw new RuntimeException(ex);
      }
   }

   /**
    * Decode the variable table.
    */
   private VariableTable decodeVariableTable(String content) throws Exception {
      // Reverses encodeVariableTable: hex to bytes, then Java deserialization cast to
      // VariableTable.
      byte[] data = Encoder.decodeAsciiHex(content);
      ByteArrayInputStream bin = new ByteArrayInputStream(data);
      ObjectInputStream oin = new ObjectInputStream(bin);
      VariableTable table = (VariableTable) oin.readObject();
      oin.close();

      return table;
   }

   // data cycle of the mv storage.
   private String cycle;
   // column selection of the mv table.
   private ColumnSelection columns;
}
