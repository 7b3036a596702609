/*
 * Base of the worksheet tables, keeping most of the table's state in a TableAssemblyInfo that
 * createInfo supplies and nearly every getter and setter forwards to. The two runtime condition
 * lists are the exception: they live in fields of the assembly itself. Setting the private columns
 * always rebuilds the public ones from them, keeping only grouped or summarized columns when the
 * table aggregates. Content equality and its hash both come from the XML of a clone whose name,
 * position and size are normalized. checkDependency scans expression text for field references and
 * walks them to find cycles.
 */
package fendato.uql.asset;

import fendato.uql.ColumnSelection;
import fendato.uql.ConditionListWrapper;
import fendato.uql.asset.internal.TableAssemblyInfo;
import fendato.uql.asset.internal.WSAssemblyInfo;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.ExpressionRef;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AbstractTableAssembly is the base of the worksheet tables; its table info
 * holds the table's definition.
 */
public abstract class AbstractTableAssembly extends AbstractWSAssembly
   implements TableAssembly
{
   /**
    * Constructor used when a table is read from XML.
    */
   protected AbstractTableAssembly() {
      super();
   }

   /**
    * Create a table.
    * @param ws the worksheet of the table.
    * @param name the name of the table.
    */
   protected AbstractTableAssembly(Worksheet ws, String name) {
      super(ws, name);
   }

   /**
    * Create the info of the table.
    */
   @Override
   protected WSAssemblyInfo createInfo() {
      // This is called from the base constructor before this class's fields are set, so it must
      // not read them; returning a TableAssemblyInfo is what makes the cast in getTableInfo hold.
      return new TableAssemblyInfo();
   }

   /**
    * Get the type of the assembly, 4 for a table.
    */
   @Override
   public int getAssemblyType() {
      return 4;
   }

   @Override
   public void resetColumnSelection() {
      ColumnSelection cols = getColumnSelection(false);
      ColumnSelection pub = new ColumnSelection("public");
      AggregateInfo ainfo = getAggregateInfo();
      // The table summarizes only when the aggregate flag is on and the aggregate info has a group
      // or an aggregate; with the flag on but an empty info, every column stays public.
      boolean agg = isAggregate() && !ainfo.isEmpty();

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         DataRef col = cols.getAttribute(i);

         // For example, private columns A, B and C with A grouped and C summarized give the public
         // columns A and C; without aggregation, A, B and C are all copied.
         if(!agg || ainfo.containsGroup(col) || ainfo.containsAggregate(col)) {
            pub.addAttribute(col);
         }
      }

      // The new selection replaces the public one outright, so columns added to it earlier are
      // dropped.
      setColumnSelection(pub, true);
   }

   /**
    * Check that no expression column of the table reads itself, directly
    * or through other expression columns: an expression reads the columns
    * it names as field['name'] or field["name"].
    * @throws InvalidDependencyException if one does.
    */
   @Override
   public void checkDependency() throws InvalidDependencyException {
      ColumnSelection cols = getColumnSelection(false);
      // Maps each expression column's name to the set of column names its expression reads;
      // columns that are not expressions get no entry.
      Map reads = new HashMap();

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         DataRef col = cols.getAttribute(i);
         // A ColumnRef wraps the ref that carries the expression, so it is unwrapped first; the
         // map key, though, is the outer column's name.
         DataRef ref = col instanceof ColumnRef ? ((ColumnRef) col).getDataRef() : col;

         if(ref instanceof ExpressionRef && ((ExpressionRef) ref).getExpression() != null) {
            Set names = new HashSet();
            // For example, the text field['a'] + field["b"] yields the names a and b; field['a"]
            // is not matched because the quotes differ.
            Matcher matcher = FIELD.matcher(((ExpressionRef) ref).getExpression());

            while(matcher.find()) {
               names.add(matcher.group(2));
            }

            reads.put(col.getName(), names);
         }
      }

      for(Iterator it = reads.keySet().iterator(); it.hasNext();) {
         String name = (String) it.next();

         // Each start column gets a fresh visited set, so a column explored while checking one
         // column is explored again for the next.
         if(reads(reads, name, name, new HashSet())) {
            throw new InvalidDependencyException(Catalog.getCatalog().getString(
               "The expression of column {0} reads itself.", name));
         }
      }
   }

   /**
    * Check if an expression column reads a column, directly or through the
    * expression columns it reads.
    */
   private static boolean reads(Map reads, String col, String target, Set visited) {
      Set names = (Set) reads.get(col);

      // A name missing from the map is not an expression column and ends the path; a name already
      // visited was explored before, which stops the walk from looping forever on a cycle that
      // does not reach the target.
      if(names == null || !visited.add(col)) {
         return false;
      }

      for(Iterator it = names.iterator(); it.hasNext();) {
         String name = (String) it.next();

         // Trace with a reading b and b reading a, target a: a's names are {b}; b is not a, so
         // recurse into b, whose names are {a}, and a equals the target, so the result is true.
         if(name.equals(target) || reads(reads, name, target, visited)) {
            return true;
         }
      }

      return false;
   }

   /**
    * A table of its own data reads no source.
    */
   @Override
   public String getSource() {
      return null;
   }

   @Override
   public void print(int level, StringBuffer buf) {
      // Three spaces of indent for each level, so nested tables line up under their parent.
      for(int i = 0; i < level; i++) {
         buf.append("   ");
      }

      buf.append(getClass().getName()).append('[').append(getName()).append("] ")
         .append(getColumnSelection(true)).append(' ').append(getAggregateInfo())
         .append(" pre ").append(getPreConditionList().getConditionList())
         .append(" post ").append(getPostConditionList().getConditionList()).append('\n');
   }

   @Override
   public TableAssemblyInfo getTableInfo() {
      return (TableAssemblyInfo) getInfo();
   }

   @Override
   public ColumnSelection getColumnSelection(boolean pub) {
      return getTableInfo().getColumnSelection(pub);
   }

   @Override
   public void setColumnSelection(ColumnSelection columns, boolean pub) {
      getTableInfo().setColumnSelection(columns, pub);
   }

   @Override
   public ColumnSelection getColumnSelection() {
      return getColumnSelection(false);
   }

   /**
    * Set the private columns; the public columns are made from them.
    */
   @Override
   public void setColumnSelection(ColumnSelection columns) {
      setColumnSelection(columns, false);
      resetColumnSelection();
   }

   @Override
   public ConditionListWrapper getPreConditionList() {
      return getTableInfo().getPreConditionList();
   }

   @Override
   public void setPreConditionList(ConditionListWrapper conds) {
      getTableInfo().setPreConditionList(conds);
   }

   @Override
   public ConditionListWrapper getPostConditionList() {
      return getTableInfo().getPostConditionList();
   }

   @Override
   public void setPostConditionList(ConditionListWrapper conds) {
      getTableInfo().setPostConditionList(conds);
   }

   @Override
   public ConditionListWrapper getRankingConditionList() {
      return getTableInfo().getRankingConditionList();
   }

   @Override
   public void setRankingConditionList(ConditionListWrapper conds) {
      getTableInfo().setRankingConditionList(conds);
   }

   @Override
   public ConditionListWrapper getPreRuntimeConditionList() {
      return preRuntime;
   }

   @Override
   public void setPreRuntimeConditionList(ConditionListWrapper conds) {
      this.preRuntime = conds;
   }

   @Override
   public ConditionListWrapper getPostRuntimeConditionList() {
      return postRuntime;
   }

   @Override
   public void setPostRuntimeConditionList(ConditionListWrapper conds) {
      this.postRuntime = conds;
   }

   /**
    * Tables of the same class whose definitions write the same XML, once
    * name, place and size are set aside, have the same content.
    */
   @Override
   public boolean equalsContent(TableAssembly table) {
      // Classes must match exactly, so a subclass writing the same XML is still not equal; that
      // check also makes the cast safe.
      return table != null && table.getClass() == getClass() &&
         getContent().equals(((AbstractTableAssembly) table).getContent());
   }

   @Override
   public int getContentCode() {
      // Hashes the same text equalsContent compares, so tables of equal content share a code.
      return getContent().hashCode();
   }

   /**
    * A table of its own data depends on no other table.
    */
   @Override
   public void update() {
   }

   /**
    * Get the definition as XML, without the name, place and size.
    */
   private String getContent() {
      // The work is done on a clone so the live table's name, position and size are left as they
      // are.
      AbstractTableAssembly table = (AbstractTableAssembly) clone();
      table.getInfo().setName(null);
      table.getInfo().setPosition(new Point(0, 0));
      // Fixed values for name, position and size, so two tables differing only in these write
      // identical XML.
      table.getInfo().setSize(new Dimension(1, 1));
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      table.writeXML(writer);
      // The writer is flushed so that all the written text has reached the buffer before it is
      // read.
      writer.flush();
      return buf.toString();
   }

   @Override
   public AggregateInfo getAggregateInfo() {
      return getTableInfo().getAggregateInfo();
   }

   @Override
   public void setAggregateInfo(AggregateInfo info) {
      getTableInfo().setAggregateInfo(info);
   }

   @Override
   public SortInfo getSortInfo() {
      return getTableInfo().getSortInfo();
   }

   @Override
   public void setSortInfo(SortInfo info) {
      getTableInfo().setSortInfo(info);
   }

   @Override
   public boolean isAggregate() {
      return getTableInfo().isAggregate();
   }

   @Override
   public void setAggregate(boolean aggregate) {
      getTableInfo().setAggregate(aggregate);
   }

   @Override
   public boolean isDistinct() {
      return getTableInfo().isDistinct();
   }

   @Override
   public void setDistinct(boolean distinct) {
      getTableInfo().setDistinct(distinct);
   }

   @Override
   public int getMaxRows() {
      return getTableInfo().getMaxRows();
   }

   @Override
   public void setMaxRows(int rows) {
      getTableInfo().setMaxRows(rows);
   }

   @Override
   public void setMaxDisplayRows(int rows) {
      getTableInfo().setMaxDisplayRows(rows);
   }

   @Override
   public boolean isLiveData() {
      return getTableInfo().isLiveData();
   }

   @Override
   public void setLiveData(boolean live) {
      getTableInfo().setLiveData(live);
   }

   @Override
   public boolean isRuntime() {
      return getTableInfo().isRuntime();
   }

   @Override
   public void setRuntime(boolean runtime) {
      getTableInfo().setRuntime(runtime);
   }

   @Override
   public boolean isComposed() {
      return getTableInfo().isComposed();
   }

   /**
    * Check if the table is plain: it groups, summarizes and sorts nothing.
    */
   @Override
   public boolean isPlain() {
      // A table with aggregate info but its aggregate flag off counts as not grouping, as in
      // resetColumnSelection.
      return (!isAggregate() || getAggregateInfo().isEmpty()) && getSortInfo().isEmpty() &&
         !isDistinct();
   }

   @Override
   public void setDescription(String desc) {
      getTableInfo().setDescription(desc);
   }

   @Override
   public void setSQLMergeable(boolean mergeable) {
      getTableInfo().setSQLMergeable(mergeable);
   }

   /**
    * Clone the table with copies of its runtime conditions.
    */
   @Override
   public Object clone() {
      AbstractTableAssembly table = (AbstractTableAssembly) super.clone();
      // The runtime condition lists are cloned too, so a change through the clone leaves the
      // original's lists alone; a null list stays null in the clone.
      table.preRuntime = preRuntime == null ? null : (ConditionListWrapper) preRuntime.clone();
      table.postRuntime = postRuntime == null ? null :
         (ConditionListWrapper) postRuntime.clone();
      return table;
   }

   @Override
   public String getProperty(String key) {
      return getTableInfo().getProperty(key);
   }

   @Override
   public void setProperty(String key, String val) {
      getTableInfo().setProperty(key, val);
   }

   @Override
   public void clearProperty(String key) {
      setProperty(key, null);
   }

   /**
    * The runtime condition lists are held outside the table info and, being transient, are skipped
    * by Java serialization.
    */
   private transient ConditionListWrapper preRuntime;
   private transient ConditionListWrapper postRuntime;
   /**
    * Group 1 captures the opening quote and the backreference requires the same quote to close;
    * group 2 is the column name, matched lazily so it stops at the first matching quote.
    */
   private static final Pattern FIELD = Pattern.compile("field\\[\\s*(['\"])(.*?)\\1\\s*\\]");
}
