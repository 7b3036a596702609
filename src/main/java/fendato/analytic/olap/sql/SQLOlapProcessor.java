/*
 * Turns a multi-dimensional cube selection into a grouped model query, runs it through the
 * repository and keeps the grouped result in an on-disk cache. execute builds an XDataSelection
 * with one grouped column per dimension and conditions from each dimension's selected path, then
 * adds one aggregate column per measure. It hashes the user's roles, the condition-parameter
 * variables and the generated SQL into a cache key. A fresh cache file for that key is returned
 * directly; otherwise the query runs, TableNodeWrapper renames its columns to dimension and
 * measure names, and a CacheTableNode copy is written. Drill-through selections take
 * executeDrillThrough instead, which neither groups nor caches, and getLevelMembers lists one
 * level's distinct members. The instance field metaMap is rebuilt by each execute call and read by
 * every TableNodeWrapper when it reports column metadata.
 */
package fendato.analytic.olap.sql;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.GroupInfo;
import fendato.uql.JunctionOperator;
import fendato.uql.OlapProcessor;
import fendato.uql.VariableTable;
import fendato.uql.XCubeSelection;
import fendato.uql.XDataSelection;
import fendato.uql.XFactory;
import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XRepository;
import fendato.uql.XTableNode;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.ERMCubeMember;
import fendato.uql.erm.ERMDateDimension;
import fendato.uql.erm.ERMDimension;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.erm.XMeasure;
import fendato.uql.jdbc.JDBCHandler;
import fendato.uql.jdbc.JDBCModelHandler;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.util.LevelValue;
import fendato.uql.util.OlapMessage;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * SQL olap processor.
 */
public class SQLOlapProcessor extends OlapProcessor {
   /**
    * DataSpace directory that holds one "<key>.cube.cache" file per cached grouped result;
    * getCachedResult reads these files and writeCachedResult writes them.
    */
   static final String cachedir = "cubeCache";

   /**
    * Execute a multi-dimension cell set selection.
    * @param selection the specified multi-dimension cell set selection.
    */
   public XNode execute(XCubeSelection selection, VariableTable vars,
                        Principal user)  throws Exception {
      // Drill-through returns detail rows, so it bypasses both the grouping and the file cache.
      if(selection.isDrillThrough()) {
         return executeDrillThrough(selection, vars, user);
      }

      XRepository rep = XFactory.getRepository();
      // A fresh map for this query; the wrappers built below look up column metadata in it by the
      // names collected in colList.
      metaMap = new HashMap();

      // Find the logical model of the cube.
      XLogicalModel lmodel = ((XDataModel) getDomain()).getLogicalModel(
         selection.getCube());
      // Create a calculation plan.
      XDataSelection qsel = new XDataSelection("Model");
      qsel.setSource(selection.getSource() + "." + selection.getCube());
      // SQL grouping is switched on here; the OlapGrouping below supplies the group references,
      // one per dimension.
      qsel.setSQLGroup(true);
      OlapGrouping group = new OlapGrouping();
      // colList gets one name per dimension and then one per measure, in the order the columns are
      // added to qsel, so it positionally names the result columns; dateLvl gets one entry per
      // dimension only.
      ArrayList colList = new ArrayList();
      ArrayList dateLvl = new ArrayList();
      Enumeration dims = selection.getDimensions();
      // The same junction instance is placed between every pair of condition items, so all path
      // conditions of all dimensions are joined by it.
      JunctionOperator join = new JunctionOperator();
      ConditionList list = qsel.getConditionList();

      while(dims.hasMoreElements()) {
	 String name = (String) dims.nextElement();
         ERMDimension dim =  lmodel == null ? null :
            (ERMDimension) lmodel.getDimension(name);

	 // A missing logical model or an unknown dimension name aborts with a localized message naming
	 // the cube and the dimension.
	 if(dim == null) {
	    throw new OlapMessage(Catalog.getCatalog().getString(
               "viewer.olap.common.cannotExecuteCube", 
               new String[] {selection.getCube(), name}
            ));
         }

         colList.add(dim.getName());
         XCubeSelection.Path path = selection.getPath(dim.getName());
         // The grouped column is the level just below the selected path: a path of length n groups
         // on level index n, so an empty path groups on the top level and a one-element path
         // groups on the second level.
         DataRef ref = dim.getLevelAt(
            path.getLength()).getDataRef();
         qsel.getColumnSelection().addAttribute(ref);
         group.addGroupRef(ref);
         // Keyed by dimension name, the same name the wrapper reports for this column.
         metaMap.put(dim.getName(), getMetaInfo(lmodel, ref));

	 if(dim instanceof ERMDateDimension) {
	    // For a date dimension the grouped level index decides how the cache node shows the
	    // column: index 1 is shown as a quarter label, 2 as a month name and 3 as a formatted day;
	    // index 0 and deeper levels keep their raw values.
	    switch(path.getLength()) {
	       case 1:
		  dateLvl.add(new Integer(CacheTableNode.QUARTER));
                  break;
               case 2:
                  dateLvl.add(new Integer(CacheTableNode.MONTH));
                  break;
               case 3:
                  dateLvl.add(new Integer(CacheTableNode.DATE));
                  break;
               default:
                  dateLvl.add(new Integer(CacheTableNode.NONE));
                  break;
	    }
	 }
	 else {
	    dateLvl.add(new Integer(CacheTableNode.NONE));
	 }

         // append conditions for this hierarchy
         for(int i = 0; i < path.getLength(); i++) {
            XCubeSelection.PathElement elem = path.getElementAt(i);
            ERMCubeMember clvl = (ERMCubeMember)
               dim.getLevel(elem.getLevel());
	    String value = null;
            long l = 0L;

            Condition cond = new Condition(clvl.getType());

	    // Date-dimension strings are converted to the stored form; any other value goes in
	    // unchanged.
	    if((dim instanceof ERMDateDimension) &&
	        elem.getValue() instanceof String)
	    {
		value = (String) elem.getValue();

		try {
		    // A numeric string such as "12" becomes Integer 12; only a non-numeric string falls
		    // through to parsing by its position i in the path.
		    l = Integer.parseInt(value);
		    cond.addValue(new Integer((int) l));
		}
		catch(NumberFormatException e) {
		    switch(i) {
		      case 1: // quarter
			// The quarter number is taken to start after the catalog "Qtr" text plus one separator
			// character: if that text is three characters long, "Qtr 3" yields substring(4) = "3".
			int qpos = Catalog.getCatalog().getString("Qtr").length();
			qpos += 1;
			l = Integer.valueOf(value.substring(qpos)).longValue();
			cond.addValue(new Integer((int) l));
			break;
		      case 2: // month
			SimpleDateFormat fmt =
			    new SimpleDateFormat("MMMM");
			Calendar cal = Calendar.getInstance();

			cal.setTime(fmt.parse(value));

			// Calendar.MONTH is zero-based, so a parsed "March" gives 2 + 1 = 3.
			l = cal.get(Calendar.MONTH) + 1;
			cond.addValue(new Integer((int) l));
			break;
		      case 3: // day, time
			Date mcd = null;

			// Three parse attempts in turn: the long "MMMM dd, yyyy" form, then
			// Tool.parseDateTime, then Tool.parseDate; if the last one fails its exception leaves
			// execute.
			try {
			    fmt   = new SimpleDateFormat("MMMM dd, yyyy");
			    mcd = fmt.parse(value);
			}
			catch(Exception ex1) {
			    try {
				mcd = Tool.parseDateTime(value);
			    }
			    catch(Exception ex2) {
				mcd = Tool.parseDate(value);
			    }
			}

			cal = Calendar.getInstance();
			cal.setTime(mcd);

			// between the start and the end of the day
			cond.setOperation(Condition.BETWEEN);
			cond.addValue(cal.getTime());
			// The range runs from the parsed instant to one millisecond before the same instant on
			// the next day, so a value parsed at midnight covers 00:00:00.000 through 23:59:59.999
			// of that day.
			cal.add(Calendar.DATE, 1);
			cal.add(Calendar.MILLISECOND, -1);
			cond.addValue(cal.getTime());
			break;
		      // A non-numeric string at position 0, or at any position past 3, is used as it
		      // stands.
		      default:
			cond.addValue(elem.getValue());
			break;
		    }
		}
	    }
	    else {
		cond.addValue(elem.getValue());
	    }

            ConditionItem citem = new ConditionItem(
               clvl.getDataRef(), cond, 0);

            // The junction goes only between items, so the list alternates item, junction, item.
            if(list.getSize() == 0) {
               list.append(citem);
            }
            else {
               list.append(join);
               list.append(citem);
            }
         }
      }

      // Set after the loop so the grouping holds every dimension's reference.
      qsel.setGroup(group);

      // append measures
      Enumeration vals = selection.getMeasures();

      while(vals.hasMoreElements()) {
         Object val = vals.nextElement();
         ExpressionRef attr = null;

         // A measure named by a string must exist in the logical model; an unknown name throws.
         if(val instanceof String) {
            XMeasure ms = lmodel.getMeasure((String) val);

            if(ms == null) {
               throw new RuntimeException("Measure not found: " + val);
            }

            colList.add(ms.getName());
            DataRef ref = ms.getDataRef();
            metaMap.put(ms.getName(), getMetaInfo(lmodel, ref));

            // if ref is an ExpressionRef don't push the aggregate down into
            // the ref, instead wrap it at the top level and use the measure
            // name as the alias for the aggregation
            if(ref instanceof ExpressionRef) {
               ExpressionRef eref = (ExpressionRef) ref;
               // The column is named after the measure, and its expression wraps the whole measure
               // expression: aggregate "Sum" over expression "a*b" gives "Sum(a*b)".
               attr = new ExpressionRef(eref.getEntity(), ms.getName());
               attr.setExpression(ms.getAggregate() + "(" + 
                  eref.getExpression() + ")");
            }
            else {
               // The query column name is "entity.attribute", or the bare attribute when the
               // entity is empty, while colList still records the measure name; e.g. entity
               // "Orders", attribute "Total" and aggregate "Sum" give column "Orders.Total" with
               // expression "Sum(field['Orders.Total'])".
               String attrName = ref.getEntity();
               attrName = (attrName == null || attrName.length() == 0)
                  ? ref.getAttribute() : attrName + "." +
                  ref.getAttribute();
               // use the qualified attribute name as the column name
               attr = new ExpressionRef(ref.getEntity(), attrName);
               attr.setExpression(ms.getAggregate() + "(field['" +
                  ref.getEntity() + "." + ref.getAttribute() + "'])");
            }
         }
         else if(val instanceof ExpressionRef) {
            // In a free expression, each field['X'] whose X names a measure is replaced by that
            // measure's aggregate over its own data; references that name no measure are left as
            // written.
            ExpressionRef ref = (ExpressionRef) val;
            // replace all field references with measure specific aggregates
            StringBuffer expr = new StringBuffer().append(ref.getExpression());
            int fidx = expr.toString().indexOf("field['");

            colList.add(ref.getName());
            metaMap.put(ref.getName(), getMetaInfo(lmodel, ref));

            while(fidx >= 0) {
               // 7 is the length of the text "field['", so fidx0 is the first character of the
               // referenced name.
               int fidx0 = fidx + 7;
               int fidx1 = expr.toString().indexOf("']", fidx + 7);
               XMeasure ms = lmodel.getMeasure(
                  expr.substring(fidx0, fidx1));

               if(ms != null) {
                  DataRef ref0 = ms.getDataRef();

                  if(ref0 instanceof ExpressionRef) {
                     expr.replace(fidx, fidx1 + 2,
                        ms.getAggregate() + "(" +
                        ((ExpressionRef) ref0).getExpression() + ")");
                  }
                  else {
                     expr.replace(fidx, fidx1 + 2,
                        ms.getAggregate() + "(field['" +
                        ((AttributeRef) ref0).getEntity() + "." +
                        ((AttributeRef) ref0).getAttribute() + "'])");
                  }
               }

               fidx = expr.toString().indexOf("field['", fidx1);
            }

            attr = new ExpressionRef(ref.getEntity(), ref.getName());
            attr.setExpression(expr.toString());
         }

         // Measure columns are added after all dimension columns, matching their order in colList.
         qsel.getColumnSelection().addAttribute(attr);
      }

      // A null key means the query could not be prepared for this user, which is logged as missing
      // access rights and turned into a null result.
      String cachekey = getCacheKey(qsel, vars, user);

      if(cachekey == null) {
         ReportLog.print("User " + user + " has insufficient access rights on " + lmodel.getName(),
                         ReportLog.INFO);
         return null;
      }

      // A hit returns the stored CacheTableNode as it is; its column names and date formatting
      // were saved when it was written.
      XTableNode cxt = getCachedResult(cachekey);

      if(cxt != null) {
         return cxt;
      }

      XTableNode result = (XTableNode) rep.execute(getSession(), qsel, vars, user);
      String[] cols = new String[colList.size()];
      colList.toArray(cols);

      // One date marker per dimension, aligned with the first result columns.
      int[] cdates = new int[dateLvl.size()];

      for(int i = 0; i < dateLvl.size(); i++) {
         cdates[i] = ((Integer) dateLvl.get(i)).intValue();
      }

      if(result == null) {
         return null;
      }
      else {
         // The wrapper gives the first cols.length columns the dimension and measure names;
         // writeCachedResult then returns either the rewound cache node or this wrapper unchanged.
         result = new TableNodeWrapper(result, cols);
         result = writeCachedResult(result, cachekey, cdates);
         return result;
      }
   }

   /**
    * Builds an ungrouped query that lists, for each dimension with a selected path, the deepest
    * selected level and every finer level, plus the raw measure values, filtered by the same path
    * conditions as execute.
    */
   private XNode executeDrillThrough(XCubeSelection selection,
                                     VariableTable vars, Principal user)
      throws Exception
   {
      XRepository rep = XFactory.getRepository();
      metaMap = new HashMap();

      // Find the logical model of the cube.
      XLogicalModel lmodel = ((XDataModel) getDomain()).getLogicalModel(
         selection.getCube());

      // Create a calculation plan.
      XDataSelection qsel = new XDataSelection("Model");
      qsel.setSource(selection.getSource() + "." + selection.getCube());

      ArrayList colList = new ArrayList();
      Enumeration dims = selection.getDimensions();
      JunctionOperator join = new JunctionOperator();
      ConditionList list = qsel.getConditionList();
      HashMap selectLevels = new HashMap();

      while(dims.hasMoreElements()) {
	 ERMDimension dim = (ERMDimension)
            lmodel.getDimension((String) dims.nextElement());
         XCubeSelection.Path path = selection.getPath(dim.getName());
         // Deepest level index touched by this dimension's path; it stays -1 for an empty path,
         // and the dimension then adds no columns.
         int max = -1;

         // append conditions for this hierarchy
         for(int i = 0; i < path.getLength(); i++) {
            XCubeSelection.PathElement elem = path.getElementAt(i);
            max = Math.max(max, dim.indexOf(elem.getLevel()));
            ERMCubeMember clvl = (ERMCubeMember)
               dim.getLevel(elem.getLevel());
            Condition cond = new Condition(clvl.getType());
	    // A null element value adds no condition but still counts toward max.
	    boolean ok = addConditionValue(cond, dim, elem.getValue(), i);

            if(ok) {
               ConditionItem citem = new ConditionItem(
                  clvl.getDataRef(), cond, 0);

               if(list.getSize() == 0) {
                  list.append(citem);
               }
               else {
                  list.append(join);
                  list.append(citem);
               }
            }
         }

         if(max != -1) {
            // Stored as text and parsed back in the loop below.
            selectLevels.put(dim.getName(), max + "");
         }
      }

      // Columns are added in the model's dimension order, not in the order of the selection.
      Enumeration dimensions = lmodel.getDimensions();

      while(dimensions.hasMoreElements()) {
	 ERMDimension dim = (ERMDimension) dimensions.nextElement();
         String val;

         if((val = (String) selectLevels.get(dim.getName())) != null) {
            int index = Integer.parseInt(val);

            // With a path reaching level index 1 in a four-level dimension, levels 1, 2 and 3
            // become columns, so the selected level itself is included.
            for(int i = index; i < dim.getLevelCount(); i++) {
               DataRef ref = dim.getLevelAt(i).getDataRef();

               // coalesce the columns if they have the same attribute
               if(!colList.contains(ref.getAttribute())) {
                  colList.add(ref.getName());
                  qsel.getColumnSelection().addAttribute(ref);
                  metaMap.put(ref.getName(), getMetaInfo(lmodel, ref));
               }
            }
         }
      }

      Enumeration vals = selection.getMeasures();

      while(vals.hasMoreElements()) {
         Object val = vals.nextElement();
         ExpressionRef attr = null;

         // A measure whose data reference is already a column is skipped; otherwise its
         // unaggregated value is added once, named by its reference name.
         if(val instanceof String) {
            XMeasure ms = lmodel.getMeasure((String) val);
            DataRef ref = ms.getDataRef();

            // see if measure in columns
            if(qsel.getColumnSelection().containsAttribute(ref)) {
               continue;
            }

            if(ref instanceof ExpressionRef) {
               ExpressionRef eref = (ExpressionRef) ref;
               attr = new ExpressionRef(eref.getEntity(), eref.getName());
               attr.setExpression("(" + eref.getExpression() + ")");
            }
            else {
               attr = new ExpressionRef(
                  ref.getEntity(), ref.getName());
               attr.setExpression("(field['" + ref.getEntity() + "." +
                                  ref.getAttribute() + "'])");
            }

            if(!colList.contains(attr.getName())) {
               colList.add(attr.getName());
               qsel.getColumnSelection().addAttribute(attr);
               metaMap.put(attr.getName(), getMetaInfo(lmodel, attr));
            }
         }
         else if(val instanceof ExpressionRef) {
            // Expression measures are added as given, with no colList or metaMap entry; the
            // wrapper names columns by position, so past the end of colList it reports the
            // underlying column name.
            ExpressionRef ref = (ExpressionRef) val;
            qsel.getColumnSelection().addAttribute(ref);
         }
      }

      XTableNode result = (XTableNode) rep.execute(getSession(),
                                                   qsel, vars, user);
      String[] cols = new String[colList.size()];
      colList.toArray(cols);

      return new TableNodeWrapper(result, cols);
   }

   /**
    * Gets meta information from logical model.
    */
   private XMetaInfo getMetaInfo(XLogicalModel lmodel, DataRef ref) {
      // Resolves the reference's entity and then its attribute in the logical model; a miss at any
      // step yields null metadata.
      if(lmodel == null || ref == null) {
         return null;
      }

      XEntity xentity = lmodel.getEntity(ref.getEntity());

      if(xentity == null) {
         return null;
      }

      XAttribute xattribute = xentity.getAttribute(ref.getAttribute());

      if(xattribute == null) {
         return null;
      }

      return xattribute.getXMetaInfo();
   }

   /**
    * Add a value to the condition.
    * @return <tt>true</tt> if condition added, <tt>false</tt> otherwise.
    */
   private boolean addConditionValue(Condition cond, ERMDimension dim,
                                     Object val, int level) throws Exception
   {
      // A null value adds nothing, and the caller then skips the condition item.
      if(val == null) {
         return false;
      }
      else if(val.toString().length() == 0) {
         // An empty value switches the condition to the NULL operation with no operand.
         cond.setOperation(Condition.NULL);
         return true;
      }

      String value = null;
      long l = 0L;

      if((dim instanceof ERMDateDimension)) {
         value = val.toString();

         try {
            // Numbers and numeric strings become Integer through intValue or parseInt; anything
            // else throws NumberFormatException and is then handled by level.
            l = val instanceof Number ? ((Number) val).intValue() :
               Integer.parseInt(value);
            val = new Integer((int) l);
            cond.addValue(val);

            return true;
         }
         catch(NumberFormatException e) {
            switch(level) {
            case 1: // quarter
               String qtr = Catalog.getCatalog().getString("Qtr");
               // Unlike in execute, the "Qtr" text is optional here: when absent the digit is read
               // from position 0, and exactly one character is taken, so "Qtr 3" with a
               // three-character catalog text gives "3".
               int qpos = value.indexOf(qtr) == -1 ? 0 : qtr.length() + 1;
               val = value.substring(qpos, qpos + 1);
               cond.addValue(Integer.valueOf((String) val));
               break;

            case 2: // month
               // Date objects are passed through for the month and day levels; only strings are
               // parsed.
               if(val instanceof Date) {
                  cond.addValue(val);
               }
               else {
                  SimpleDateFormat mfm = new SimpleDateFormat("MMMM");
                  Calendar cal = Calendar.getInstance();
                  cal.setTime(mfm.parse(value));
                  l = cal.get(Calendar.MONTH) + 1;
                  cond.addValue(new Integer((int) l));
               }

               break;

            case 3: // day, time
               if(val instanceof Date) {
                  cond.addValue(val);
               }
               else {
                  Calendar cal = Calendar.getInstance();
                  SimpleDateFormat dfm = new SimpleDateFormat("MMMM dd, yyyy");
                  // Only the "MMMM dd, yyyy" form is accepted here, and a ParseException leaves
                  // the method.
                  cal.setTime(dfm.parse(value));
                  // between the start and the end of the day
                  cond.setOperation(Condition.BETWEEN);
                  cond.addValue(cal.getTime());
                  cal.add(Calendar.DATE, 1);
                  cal.add(Calendar.MILLISECOND, -1);
                  cond.addValue(cal.getTime());
               }

               break;

            // Level 0 with a non-numeric value, or any level past 3, uses the value unchanged.
            default:
               cond.addValue(val);
               break;
            }
         }
      }
      else {
         cond.addValue(val);
      }

      return true;
   }

   /**
    * Get level members of the specified cube dimension levelpath.
    * @param cube the specified cube name.
    * @param dimension the specified cube dimension.
    * @param level the specified cube level path string.
    * @param values the specified dimension member values. It can be null.
    * @param vars the specified variable table to get parameters.
    * @param user the specified user to get role information.
    */
   public Enumeration getLevelMembers(String cube, String dimension, String level,
                                      Object[] values, VariableTable vars,
                                      Principal user) throws Exception
   {
      XRepository rep = XFactory.getRepository();

      XDataModel model = (XDataModel) getDomain();
      XLogicalModel lmodel = model.getLogicalModel(cube);
      ERMDimension dim = (ERMDimension) lmodel.getDimension(dimension);
      // The level is found by name; the distinct query below returns one row per member of that
      // level.
      ERMCubeMember ermlevel = (ERMCubeMember) dim.getLevel(level);

      XDataSelection qsel = new XDataSelection("Model");
      // The source is the model's data source plus the cube, not the source of any selection.
      qsel.setSource(model.getDataSource() + "." + cube);
      qsel.setDistinct(true);
      qsel.getColumnSelection().addAttribute(ermlevel.getDataRef());

      ConditionList list = qsel.getConditionList();
      JunctionOperator join = new JunctionOperator();

      // values[i] restricts level i from the top, so one value limits the members to those under
      // that first-level value.
      for(int i = 0; values != null && i < values.length; i++) {
         ERMCubeMember clvl = (ERMCubeMember) dim.getLevelAt(i);
         Condition cond = new Condition(clvl.getType());
	 boolean ok = addConditionValue(cond, dim, values[i], i);

         if(ok) {
            ConditionItem citem = new ConditionItem(
               clvl.getDataRef(), cond, 0);

            if(list.getSize() == 0) {
               list.append(citem);
            }
            else {
               list.append(join);
               list.append(citem);
            }
         }
      }

      final XTableNode result = (XTableNode) rep.execute(getSession(),
         qsel, vars, user);

      // dim.getScope(level) picks the formatting: for a date dimension, 1, 2 and 3 are shown as
      // quarter, month and day, matching CacheTableNode's date markers.
      int lvl0 = dim.getScope(level);

      if((dim instanceof ERMDateDimension) &&
         lvl0 > 0 && lvl0 < 4)
      {
	 final int lvlnum = lvl0;

	 // Lazy over the live result: hasMoreElements advances the cursor, so each call to it must be
	 // followed by exactly one nextElement, and a second hasMoreElements in a row skips a row.
	 return new Enumeration() {
	    public boolean hasMoreElements() {
	       return result.next();
	    }

	    public Object nextElement() {
	       Object rval = null;
	       Object fval = null;

	       switch(lvlnum) {
	       case 1: // quarter
		  rval = result.getObject(0);
		  // The label is the formatted text and the value stays the raw number, so a value handed
		  // back to addConditionValue is still numeric.
		  fval = Catalog.getCatalog().getString("viewer.common.olap.qtrParam", rval);
		  break;
	       case 2: // month
		  rval = result.getObject(0);
		  Calendar cal = Calendar.getInstance();
		  // The day is set to 1 before the month, so the lenient calendar never rolls over: a
		  // current day of 31 with month 2 would otherwise land in March; a stored 2 becomes MONTH
		  // 1 and formats as "February".
		  cal.set(Calendar.DAY_OF_MONTH, 1);
		  cal.set(Calendar.MONTH, ((Number) rval).intValue() - 1);

		  SimpleDateFormat fmt = new SimpleDateFormat("MMMM");
		  fval = fmt.format(cal.getTime());
		  break;
	       case 3: // day, ignore time
		  rval = result.getObject(0);
		  cal = Calendar.getInstance();
		  // Day values must be Date objects; they are shown without the time.
		  cal.setTime((Date) rval);

		  fmt = new SimpleDateFormat("MMMM dd, yyyy");
		  fval = fmt.format(cal.getTime());
		  break;
	       default:
		  rval = fval = result.getObject(0);
		  break;
	       }

	       return new LevelValue(fval.toString(), rval);
	    }
	 };
      }

      // Non-date levels use the raw value as both label and value, with a null label for a null
      // value.
      return new Enumeration() {
         public boolean hasMoreElements() {
            return result.next();
         }

         public Object nextElement() {
            Object rval = result.getObject(0);
            return new LevelValue(rval != null ? rval.toString() : null,
               rval);
         }
      };
   }

   /**
    * Get cached result from file.
    */
   private XTableNode getCachedResult(String cachekey) {
      CacheTableNode xtn = null;
      InputStream in = null;
      DataSpace space = null;

      try {
         space = DataSpace.getDataSpace();

         // No file for this key is a plain miss.
         if(!space.exists(cachedir, cachekey + ".cube.cache")) {
            return null;
         }

         // Maximum cache age in milliseconds, defaulting to 3600000 (one hour); zero or a negative
         // value disables expiry, so a file written two hours earlier is ignored under the
         // default.
         int timeout = Integer.parseInt(
            ReportEnv.getProperty("cube.cache.max.age", "3600000"));

         if(timeout > 0 && System.currentTimeMillis() - timeout >
            space.getLastModified(cachedir, cachekey + ".cube.cache"))
         {
            return null;
         }

         in = space.getInputStream(cachedir, cachekey + ".cube.cache");

         ObjectInputStream ins = new ObjectInputStream(in);

         try {
            // An incompatible class or invalid object leaves xtn null, which the caller treats as
            // a miss; any other failure is logged and also gives null.
            xtn = (CacheTableNode) ins.readObject();
         }
         catch(InvalidClassException ex) {
            // ignore InvalidClassException
         }
         catch(InvalidObjectException ex) {
            // ignore InvalidObjectException, the cache doesn't have to be loaded
         }

         ins.close();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return null;
      }
      finally {
         // The input stream goes back to the DataSpace whether reading succeeded or not.
         if(space != null && in != null) {
            space.releaseInputStream(in);
         }
      }

      return xtn;
   }

   /**
    * Write cached result into a file.
    */
   private XTableNode writeCachedResult(XTableNode result,
      String cachekey, int[] cdates)
   {
      // Caching happens only when the columns cover the date-level entries, one per dimension,
      // ahead of the measures. Otherwise the uncached result is returned unchanged, and an empty
      // table is never cached.
      if(result.getColCount() == 0 || result.getColCount() < cdates.length) {
         return result;
      }

      OutputStream out = null;
      ObjectOutputStream os = null;
      // Building the cache node drains every row of result into memory and closes result.
      CacheTableNode cresult = new CacheTableNode(result);

      // Markers go to the first cdates.length columns, which are the dimension columns in
      // execute's order.
      for(int i = 0; (cdates != null) && i < cdates.length; i++) {
         cresult.setDateColumn(i, cdates[i]);
      }

      DataSpace space = null;

      try {
         space = DataSpace.getDataSpace();
         out = space.getOutputStream(cachedir,
            cachekey + ".cube.cache");
         os = new ObjectOutputStream(out);
         os.writeObject(cresult);
         os.flush();
         os.close();
         // Puts the cursor before the first row so the caller reads the in-memory copy from the
         // start.
         cresult.rewind();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         // return original result
         return result;
      }
      finally {
         if(space != null && out != null) {
            space.releaseOutputStream(out);
         }
      }

      return cresult;
   }

   /**
    * Get cache key based on the user roles, the condition parameters and the
    * sql definition.
    */
   private String getCacheKey(XDataSelection qsel, VariableTable vars,
                              Principal user)
      throws Exception
   {
      // add role info in cache key
      String[] roles = XUtil.getUserRoles(user);

      if(roles == null) {
         roles = new String[0];
      }

      // Sorting makes the key independent of the order in which roles are reported.
      Arrays.sort(roles);

      JDBCHandler handler = new JDBCHandler();
      JDBCModelHandler jmh = new JDBCModelHandler(handler);
      // Preparing the query yields the exact SQL to hash; a null query stops key creation.
      JDBCQuery query = (JDBCQuery)jmh.prepareQuery(qsel, (XDataModel) getDomain(),
                                                    vars, user);

      if(query == null) {
         return null;
      }

      MessageDigest msgdigest = MessageDigest.getInstance("SHA");

      // Role names are hashed back to back with no separator.
      for(int i = 0; roles != null && i < roles.length; i++) {
         msgdigest.update(roles[i].getBytes());
      }

      // Check for variables which are used as condition parameters
      Enumeration vlist = vars.keys();
      // Only hash the value if it is a condition parameter
      while(vlist.hasMoreElements()) {
         String key = (String)vlist.nextElement();

         // Only variables whose names start with "dataselcond" and that have a value count; both
         // name and value are hashed.
         if(!key.startsWith("dataselcond") || vars.get(key) == null) {
            continue;
         }

         msgdigest.update(key.getBytes());
         msgdigest.update(vars.get(key).toString().getBytes());
      }

      // The SQL text goes in last, so any change in columns, grouping or filters gives a different
      // key.
      msgdigest.update(query.getSQLDefinition().getSQLString().getBytes());

      byte[] bytekey = msgdigest.digest();
      StringBuffer skey = new StringBuffer();

      // data source name as prefix, with separators replaced
      skey.append(((XDataModel) getDomain()).getDataSource().replace(
         ' ', '_').replace('/', '_').replace('\\', '_'));

      // Each digest byte becomes two uppercase hex digits, high nibble first: 0x3C gives b1 = 3,
      // written "3", and b2 = 12, written 'A' + 2 = "C".
      for(int i = 0; i < bytekey.length; i++) {
         byte b1 = (byte) ((bytekey[i] & 0xF0) >> 4);
         byte b2 = (byte) (bytekey[i] & 0x0F);

         if(b1 < 10) {
            skey.append((char) ('0' + b1));
         }
         else {
            skey.append((char) ('A' + (b1 - 10)));
         }

         if(b2 < 10) {
            skey.append((char) ('0' + b2));
         }
         else {
            skey.append((char) ('A' + (b2 - 10)));
         }
      }

      return skey.toString();
   }

   /**
    * Group-by list for the cube query; references are kept in insertion order, and every reference
    * reports sort order 1.
    */
   class OlapGrouping implements GroupInfo {
      /**
       * Get the list of data references to group by.
       */
      public Enumeration getGroupRefs() {
         return new IteratorEnumeration(groups.iterator());
      }

      /**
       * Add a data group reference.
       */
      public void addGroupRef(DataRef ref) throws Exception {
         // Two dimensions whose grouped levels share an equal data reference make execute fail
         // with a localized duplicate-attribute message.
         if(groups.contains(ref)) {
            throw new OlapMessage(Catalog.getCatalog().getString(
               "designer.bindingCube.attributesDuplicate"));
         }

         groups.add(ref);
      }

      /**
       * Remove the specified data reference group.
       */
      public void removeGroupRef(DataRef ref) {
         groups.remove(ref);
      }

      /**
       * Get the sort order of the specified data reference.
       */
      public int getOrderType(DataRef ref) {
         return 1;
      }

      /**
       * Write the contents of this group info as XML to the print writer.
       */
      public void writeXML(PrintWriter out) {
      }

      /**
       * Parse the contents of this group info from an XML element.
       */
      public void parseXML(Element elem) throws Exception {
      }

      /**
       * Clones this grouping.
       */
      public Object clone() {
         OlapGrouping group = new OlapGrouping();
         // The clone gets its own list holding the same reference objects.
         group.groups = (ArrayList) groups.clone();
         return group;
      }

      // private fields
      private ArrayList groups = new ArrayList();
   }

   /**
    * Presents a query result under the cube's column names and metadata; every other call goes
    * straight to the wrapped node.
    */
   class TableNodeWrapper extends XTableNode {
      public TableNodeWrapper(XTableNode root, String[] names) {
         this.root = root;
         this.names = names;

         // More names than result columns is only logged; surplus names are never shown.
         if(names.length > root.getColCount()) {
            ReportLog.print("Column is hidden by vpm!", ReportLog.WARNING);
         }
      }

      public boolean next() {
         return root.next();
      }

      public int getColCount() {
         return root.getColCount();
      }

      public String getName(int col) {
         // Names are positional; columns past the end of names keep the underlying name.
         if(col >= names.length) {
            return root.getName(col);
         }

         return names[col];
      }

      public Class getType(int col) {
         return root.getType(col);
      }

      public Object getObject(int col) {
         return root.getObject(col);
      }

      public XMetaInfo getXMetaInfo(int col) {
         if(col < names.length) {
            // Metadata comes from the processor's current metaMap, looked up by the reported name;
            // unnamed columns and unknown names give null.
            Object metaTmp = metaMap.get(getName(col));

            if(metaTmp != null) {
               return (XMetaInfo) metaTmp;
            }
         }

         return null;
      }

      public boolean rewind() {
         return root.rewind();
      }

      public boolean isRewindable() {
         return root.isRewindable();
      }

      public void close() {
         root.close();
      }

      public void cancel() {
         root.cancel();
      }

      // properties
      public Object getValue(String name) {
         return root.getNode(name) == null ? null : root.getNode(name).getValue();
      }

      public XNode getNode(String name) {
         return root.getNode(name);
      }

      public String getPath() {
         return root.getPath();
      }

      public String getPath(XNode child) {
         // A child's path is the wrapped node's path, a dot and the child's name.
         return root.getPath() + "." + child.getName();
      }

      public String getName() {
         return root.getName();
      }

      public void setName(String name) {
         if(root != null) {
            root.setName(name);
         }
         else {
            super.setName(name);
         }
      }

      public void setValue(Object val) {
         root.setValue(val);
      }

      public Object getValue() {
         return root.getValue();
      }

      // attributes
      public Object getAttribute(Object name) {
         return root.getAttribute((String) name);
      }

      public void setAttribute(Object name, Object val) {
         root.setAttribute((String) name, val);
      }

      public Enumeration getAttributeNames() {
         return root.getAttributeNames();
      }

      // children
      public int getChildCount() {
         return root.getChildCount();
      }

      public XNode getChild(int idx) {
         return root.getChild(idx);
      }

      public XNode getChild(String name) {
         return root.getChild(name);
      }

      public int getChildIndex(XNode node) {
         return root.getChildIndex(node);
      }

      public void addChild(XNode node) {
         root.addChild(node);
      }

      public void addChild(XNode node, boolean copy) {
         // With copy set, a clone of the node is added instead of the node itself.
         root.addChild(copy ? (XNode) node.clone() : node);
      }

      public void setChild(int idx, XNode node) {
         root.setChild(idx, node);
      }

      public void removeChild(XNode node) {
         root.removeChild(node);
      }

      public void removeChild(int idx) {
         root.removeChild(idx);
      }

      public void removeChild(int idx, boolean keep) {
         // The keep flag is ignored; the child is always removed.
         root.removeChild(idx);
      }

      public void removeAllChildren() {
         root.removeAllChildren();
      }

      public void insertChild(int idx, XNode node) {
         root.insertChild(idx, node);
      }

      public XNode getParent() {
         return root.getParent();
      }

      public String toString() {
         return root.toString();
      }

      public boolean equals(Object obj) {
         // Equality and hash code are those of the wrapped node, not of the wrapper.
         return root.equals(obj);
      }

      public int hashCode() {
         return root.hashCode();
      }

      public Object clone() {
         // The clone wraps a clone of the wrapped node with its own copy of the names.
         XTableNode node = (XTableNode) root.clone();
         String[] names0 = names.clone();
         return new TableNodeWrapper(node, names0);
      }

      // fields
      String[] names;
      XTableNode root;
   }

   /**
    * Serializable in-memory snapshot of a table; columns marked as date levels are stored raw and
    * formatted into display strings on each read.
    */
   class CacheTableNode extends XTableNode implements Serializable {
      /**
       * Column display markers; QUARTER, MONTH and DATE equal the level indexes 1, 2 and 3 that
       * execute maps to them.
       */
      public static final int NONE = 0;
      public static final int QUARTER = 1;
      public static final int MONTH = 2;
      public static final int DATE = 3;

      public CacheTableNode() {
      }

      public CacheTableNode(XTableNode node) {
         colCount = node.getColCount();
         names = new String[colCount];
         types = new Class[colCount];

         dates = new int[colCount];
         metas = new XMetaInfo[colCount];
         rows = new ArrayList();

         for(int i = 0; i < colCount; i++) {
            names[i] = node.getName(i);
            types[i] = node.getType(i);
            // Every column starts unformatted; setDateColumn marks date columns afterwards.
            dates[i] = NONE;
            metas[i] = node.getXMetaInfo(i);
         }

         // All rows are buffered in memory, after which the source node is closed.
         while(node.next()) {
            Object[] row = new Object[colCount];

            for(int i = 0; i < colCount; i++) {
               row[i] = node.getObject(i);
            }

            rows.add(row);
         }

         node.close();
      }

      /**
       * Get the next row.
       * @return true if a row was fetched, false otherwise.
       */
      public boolean next() {
         // With three buffered rows, next returns true three times, leaving current at 0, 1 and 2,
         // then returns false with current still at 2.
         if(current < rows.size() - 1) {
            current++;
            return true;
         }

         return false;
      }

      /**
       * Get the number of columns.
       * @return the number of columns.
       */
      public int getColCount() {
         return colCount;
      }

      /**
       * Get the name of the specified column.
       * @param col the specified column index.
       * @return the name of the specified column.
       */
      public String getName(int col) {
         return names[col];
      }

      /**
       * Get the column type of the specified column.
       * @param col the specified column index.
       * @return the column type of the specified column.
       */
      public Class getType(int col) {
         // Marked columns report String because getObject returns formatted text for them.
         if(dates[col] != NONE) {
            return String.class;
         }

         return types[col];
      }

      /**
       * Get the value at the specified column.
       * @param col the specified column index.
       * @return the value at the specified column.
       */
      public Object getObject(int col) {
         // Valid only after next has returned true; at the start current is -1 and the lookup
         // fails.
         Object[] row = (Object[]) rows.get(current);

         if(dates[col] == DATE) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) row[col]);
            SimpleDateFormat fm = new SimpleDateFormat("MMMM dd, yyyy");
            // DATE columns expect a Date and give "MMMM dd, yyyy" text with the time dropped.
            return fm.format(cal.getTime());
         }
         else if(dates[col] == QUARTER) {
            return Catalog.getCatalog().getString("viewer.common.olap.qtrParam", row[col]);
         }
         else if(dates[col] == MONTH) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // The day is set to 1 first so the month never rolls over; a stored 3 formats as
            // "March".
            cal.set(Calendar.MONTH, ((Number) row[col]).intValue() - 1);

            SimpleDateFormat fm = new SimpleDateFormat("MMMM");
            return fm.format(cal.getTime());
         }

         return row[col];
      }

      /**
       * Gets data type and format info.
       *
       * @param col col index.
       */
      public XMetaInfo getXMetaInfo(int col) {
         return metas[col];
      }

      /**
       * Rewind this XTableNode for further calls to next().
       */
      public boolean rewind() {
         // Rewinding always succeeds because the rows are held in memory.
         current = -1;
         return true;
      }

      /**
       * Check if the node was rewindable. If the node does not support rewind,
       * it should be buffered.
       */
      public boolean isRewindable() {
         return true;
      }

      public void setDateColumn(int idx, int type) {
         // idx must be below the column count given at construction.
         dates[idx] = type;
      }

      /**
       * Write table data into cache.
       */
      private void writeObject(ObjectOutputStream oo) throws IOException {
         // only store table info
         oo.writeInt(colCount);
         // Fields are written in a fixed order that readObject must follow; the cursor is not
         // stored, and readObject resets it to before the first row.
         oo.writeObject(names);
         oo.writeObject(types);
         oo.writeObject(rows);
         oo.writeObject(dates);
         oo.writeObject(metas);
      }

      /**
       * Read cached table node from cache.
       */
      private void readObject(ObjectInputStream oi) throws IOException,
         ClassNotFoundException
      {
         colCount = oi.readInt();
         names = (String[]) oi.readObject();
         types = (Class[]) oi.readObject();
         rows = (ArrayList) oi.readObject();
         dates = (int[]) oi.readObject();
         metas = (XMetaInfo[]) oi.readObject();
         current = -1;
      }

      // field
      private int colCount = 0;
      private String[] names;
      private Class[] types;
      private int[] dates;
      private ArrayList rows;
      /**
       * Index of the current row; -1 means before the first row.
       */
      private int current = -1;
      private XMetaInfo[] metas;
   }

   // private fields
   private HashMap metaMap = new HashMap();
}
