package fendato.analytic.olap.db2;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssCell;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssDataCell;
import com.essbase.api.dataquery.IEssDrillThrough;
import com.essbase.api.dataquery.IEssDrillThroughReport;
import com.essbase.api.dataquery.IEssGridView;
import com.essbase.api.dataquery.IEssLinkedObject;
import com.essbase.api.dataquery.IEssOpRetrieve;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.metadata.IEssCubeOutline;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;
import com.essbase.api.session.IEssbase;

import fendato.report.ReportLog;
import fendato.uql.OlapProcessor;
import fendato.uql.VariableTable;
import fendato.uql.XCubeSelection;
import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XTableNode;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.util.LevelValue;
import fendato.uql.util.OlapException;
import fendato.uql.util.OlapMessage;
import fendato.util.Catalog;
import fendato.util.IteratorEnumeration;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class DB2OlapConnector extends OlapProcessor {
   private static final boolean NON_CALCULATED = false;
   private static final boolean CALCULATED = true;

   /**
    * Get cube info.
    */
   public ArrayList getCubes() throws Exception {
      ArrayList carr = new ArrayList();
      DB2Connection conn = null;

      try {
         conn = getConnection((DB2Domain) getDomain());

         IEssIterator apps = conn.olapServer.getApplications();

         for(int i = 0; i < apps.getCount(); i++) {
            IEssOlapApplication app = (IEssOlapApplication) apps.getAt(i);
            IEssIterator cubes = app.getCubes();

            for(int j = 0; j < cubes.getCount(); j++) {
               IEssCube cube = (IEssCube) cubes.getAt(j);
               // Application and cube names are joined with a dot; execute splits the name at its
               // first dot to recover them.
               DB2Cube db2cube = new DB2Cube(app.getName() + "." + cube.getName());
               db2cube.setDimensions(getCubeDimensions(cube));
               db2cube.setMeasures(getCubeMeasures(cube));
               carr.add(db2cube);
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         throw ex;
      }
      finally {
         if(conn != null) {
            releaseConnection(conn);
         }
      }

      return carr;
   }

   /**
    * Get a list of the level members defined in this cube and with the
    * specified level name.
    * @param cubeName the name of the cube.
    * @param levelName the name of the level.
    */
   @Override
   public Enumeration getLevelMembers(String cubeName, String dimName, String levelName,
                                      Object[] condition, VariableTable vars, Principal principal)
      throws Exception
   {
      ArrayList members = new ArrayList();
      ArrayList result = new ArrayList();
      DB2CubeMember member = null;

      DB2Cube cube = (DB2Cube) getDomain().getCube(cubeName);

      if(cube == null) {
         throw new OlapException("Invalid Cube name '" + cubeName + "'");
      }

      DB2Dimension dimension = (DB2Dimension) cube.getDimension(dimName);

      if(dimension == null) {
         throw new OlapException(
            "Invalid Dimension name '" + dimName + "' for Cube " + cubeName);
      }

      members = dimension.getLevelMembers(levelName);

      // Only null is treated as an unknown level. An empty list returns an empty enumeration.
      if(members == null) {
         throw new OlapException(
            "Invalid Level name '" + levelName + "' for Dimension " +
            dimName);
      }

      for(int i = 0; i < members.size(); i++) {
         member = (DB2CubeMember) members.get(i);
         String label = member.getName();
         // Each member name serves as both the label and the value.
         result.add(new LevelValue(label, label));
      }

      return new IteratorEnumeration(result.iterator());
   }

   /**
    * Test an olap domain connection. No test is performed.
    */
   public void testConnection() throws Exception {
   }

   /**
    * Get the dimensions and dimension levels for a cube.
    */
   private ArrayList getCubeDimensions(IEssCube cube)
      throws Exception
   {
      ArrayList dimensions = new ArrayList();
      IEssIterator dims = null;
      DB2Dimension dimension = null;

      IEssCubeOutline outline = cube.openOutline();
      dims = outline.getDimensions();

      for(int i = 0; i < dims.getCount(); i++) {
         IEssDimension next = (IEssDimension) dims.getAt(i);

         // Measure dimensions are skipped here; getCubeMeasures lists them instead.
         if(!isMeasure(next)) {
            dimension = new DB2Dimension(next.getName());
            dimension.setAttribute(isAttribute(next));
            dimension.setLevels(getDimensionLevels(cube, next));
            dimensions.add(dimension);
         }
      }

      outline.close();
      return dimensions;
   }

   /**
    * Get the measures for a cube.
    */
   private ArrayList getCubeMeasures(IEssCube cube)
      throws Exception
   {
      ArrayList measures = new ArrayList();
      ArrayList msrs = null;
      DB2CubeMember measure = null;
      IEssIterator dims = null;

      IEssCubeOutline outline = cube.openOutline();
      dims = outline.getDimensions();

      for(int i = 0; i < dims.getCount(); i++) {
         IEssDimension next = (IEssDimension) dims.getAt(i);

         // The measure dimension itself is listed at level 0, followed by all of its members from
         // getMeasureChildren.
         if(isMeasure(next)) {
            measure = new DB2CubeMember(next.getName());
            measure.setRepresentationType(DB2CubeMember.REP_TYPE_MEASURE);
            measure.setLevel(0);
            measure.setDimensionName(next.getName());
            measures.add(measure);
            msrs = getMeasureChildren(cube, next);

            for(int j = 0; j < msrs.size(); j++) {
               measures.add(msrs.get(j));
            }
         }
      }

      outline.close();
      return measures;
   }

   /**
    * Get the dimension levels for a cube.
    */
   private ArrayList getDimensionLevels(IEssCube cube, IEssDimension dim)
      throws Exception
   {
      ArrayList levels = new ArrayList();
      DB2CubeMember member = null;
      IEssIterator lvls = dim.getLevels();

      int dimLevels = lvls.getCount();
      IEssMemberSelection mbrSelection = cube.openMemberSelection("dummy");
      mbrSelection.executeQuery(dim.getName(), 2, 1, dim.getName(), "", "");

      IEssIterator mbrs = mbrSelection.getMembers();

      // A dimension with n levels yields n - 1 entries named Level0, Level1 and so on. LevelN
      // holds the members of generation N + 2.
      for(int i = 0; i < dimLevels - 1; i++) {
         member = new DB2CubeMember("Level" + i);
         member.setRepresentationType(DB2CubeMember.REP_TYPE_LEVEL);
         member.setLevel(i);
         member.setMembers(getLevelMembers(mbrs, i));
         levels.add(i, member);
      }

      mbrSelection.close();

      return levels;
   }

   /**
    * Get the members in a list for a specific level.
    */
   private ArrayList getLevelMembers(IEssIterator mbrs, int level)
      throws Exception
   {
      ArrayList levelMembers = new ArrayList();
      DB2CubeMember mem = null;

      for(int i = 0; i < mbrs.getCount(); i++) {
         IEssMember mbr = (IEssMember) mbrs.getAt(i);

         // Generation 2 maps to level 0, so the dimension root (generation 1) never appears in any
         // level.
         if(mbr.getGenerationNumber() - 2 == level) {
            mem = new DB2CubeMember(mbr.getName());
            mem.setRepresentationType(DB2CubeMember.REP_TYPE_LEVEL_MEMBER);
            mem.setLevel(level);
            mem.setParentName(mbr.getParentMemberName());
            levelMembers.add(mem);
         }
      }

      return levelMembers;
   }

   /**
    * Returns a list of the members of a measure dimension.
    * @param cube the cube containing the dimension.
    * @param dim the measure dimension whose members are to be returned.
    * @return ArrayList - a list of the dimension's members
    */
   private ArrayList getMeasureChildren(IEssCube cube, IEssDimension dim)
      throws Exception
   {
      ArrayList children = new ArrayList();
      DB2CubeMember member = null;
      int i = 0;

      IEssMemberSelection mbrSelection = cube.openMemberSelection("dummy");
      mbrSelection.executeQuery(dim.getName(), 2, 1, dim.getName(), "", "");

      IEssIterator mbrs = mbrSelection.getMembers();

      for(i = 0; i < mbrs.getCount(); i++) {
         IEssMember mbr = (IEssMember) mbrs.getAt(i);
         member = new DB2CubeMember(mbr.getName());
         member.setRepresentationType(DB2CubeMember.REP_TYPE_MEASURE);
         // Generation numbers are shifted by one here, so a generation 2 member gets level 1,
         // below the dimension's own level-0 entry.
         member.setLevel(mbr.getGenerationNumber() - 1);
         member.setParentName(mbr.getParentMemberName());
         member.setDimensionName(mbr.getDimensionName());
         children.add(i, member);
      }

      mbrSelection.close();
      return children;
   }

   /**
    * Filter measures by calculated vs. non-calculated.
    * @param meas the measures to filter.
    * @param calc true to return the calculated measures (expressions),
    *             false to return the plain measure names.
    * @return the matching measures.
    */
   public Enumeration getMeasures(Enumeration meas, boolean calc)
      throws Exception
   {
      ArrayList meas2 = new ArrayList();

      while(meas.hasMoreElements()) {
         Object measure = meas.nextElement();

         // Anything that is neither an ExpressionRef nor a String is dropped from both lists.
         if(calc && measure instanceof ExpressionRef ||
            !calc && measure instanceof String)
         {
            meas2.add(measure);
         }
      }

      return new IteratorEnumeration(meas2.iterator());
   }

   /**
    * Execute a selection on a DB2 cube.
    * @param sel the selection of information for which to query.
    * @return the query result.
    */
   @Override
   public XNode execute(XCubeSelection sel, VariableTable vars, Principal principal)
      throws Exception
   {
      DB2Cube cube = (DB2Cube) getDomain().getCube(sel.getCube());
      Enumeration dims = sel.getDimensions();
      Enumeration measures = getMeasures(sel.getMeasures(), NON_CALCULATED);
      Enumeration calculatedMeasures = getMeasures(sel.getMeasures(), CALCULATED);
      String mdx;

      if(cube == null) {
         throw new OlapException("Invalid Cube name '" + sel.getCube() + "'");
      }

      if(!dims.hasMoreElements()) {
         throw new OlapException("No Dimensions specified.");
      }

      if(!measures.hasMoreElements() && !calculatedMeasures.hasMoreElements()) {
         throw new OlapException("No Measures specified.");
      }

      // Every query starts with these format options. The missing-rows option is added only when
      // blank rows are to be suppressed.
      mdx = "{TABDELIMIT} {NOINDENTGEN} {ROWREPEAT}";

      if(sel.isSuppressBlankRows()) {
         mdx += " {SUPMISSINGROWS}";
      }

      String dim = null;
      String measure = null;
      String measureDim = null;
      ArrayList measureDims = new ArrayList();
      ArrayList rowDims = new ArrayList();
      ArrayList columnFields = new ArrayList();
      ArrayList calcColumns = new ArrayList();
      ArrayList measureFields = new ArrayList();
      ArrayList attributes = new ArrayList();
      boolean first = true;
      int numCalcColumns = 0;
      @SuppressWarnings("unchecked")
      Vector data = new Vector();

      // Gather the dimensions for the Row clause and the column fields.
      while(dims.hasMoreElements()) {
         dim = (String) dims.nextElement();
         dim = dim.trim();

         // Every selected dimension must exist in the cube. A dimension listed twice appears once
         // in the Row clause but still takes two columns.
         if(cube.getDimension(dim) == null) {
            throw new OlapException("Invalid Dimension name '" + dim + "'");
         }

         if(!rowDims.contains(dim)) {
            rowDims.add(dim);
         }

         columnFields.add(dim);
      }

      // Gather the measures and the dimensions they belong to for the Column clause.
      while(measures.hasMoreElements()) {
         measure = (String) measures.nextElement();
         measure = measure.trim();

         // Measures are looked up by their trimmed name. Each measure's dimension is added to the
         // Column clause only once.
         DB2CubeMember member = (DB2CubeMember) cube.getMeasure(measure);

         if(member == null) {
            throw new OlapException("Invalid Measure name '" + measure + "'");
         }

         measureDim = member.getDimensionName();
         measureDim = measureDim.trim();

         if(!measureDims.contains(measureDim)) {
            measureDims.add(measureDim);
         }

         columnFields.add(measure);
      }

      // Use measureDims as the column fields if they are available
      if(measureDims.size() > 0) {
         // The Column clause is written only when at least one plain measure was selected. A query
         // with only calculated measures has no Column clause.
         mdx += " <Column ";

         for(int i = 0; i < measureDims.size(); i++) {
            if(first) {
               mdx += "(";
               first = false;
            }
            else {
               mdx += ", ";
            }

            mdx += "\"" + measureDims.get(i) + "\"";

         }

         // unless this is a drill-through
         if(!sel.isDrillThrough()) {
            // Add the remaining non-attribute cube dimensions and measure
            // dimensions that are not part of the query to the Column clause.
            Enumeration allDims = cube.getDimensions();
            Enumeration allMeasures = cube.getMeasures();
            first = true;

            while(allDims.hasMoreElements()) {
               DB2Dimension cubeDim = (DB2Dimension) allDims.nextElement();
               dim = cubeDim.getName().trim();

               if(!measureDims.contains(dim) && !rowDims.contains(dim) &&
                  !cubeDim.isAttribute())
               {
                  // This block only runs after at least one measure dimension has been written, so
                  // every added name is preceded by a comma.
                  if(!first || measureDims.size() != 0) {
                     mdx += ", ";
                  }

                  measureDims.add(dim);
                  mdx += "\"" + dim + "\"";
                  first = false;
               }
            }

            while(allMeasures.hasMoreElements()) {
               DB2CubeMember cubeMeasure = (DB2CubeMember) allMeasures.nextElement();
               measureDim = cubeMeasure.getDimensionName().trim();

               if(!measureDims.contains(measureDim) && !rowDims.contains(measureDim)) {
                  measureDims.add(measureDim);
                  mdx += ", \"" + measureDim + "\"";
               }
            }
         }

         mdx += ") ";
      }

      // The enumeration of plain measures read above is already exhausted, so it is fetched again
      // for the list of bare members.
      measures = getMeasures(sel.getMeasures(), NON_CALCULATED);

      while(measures.hasMoreElements()) {
         measure = (String) measures.nextElement();
         measureFields.add(measure);
      }

      // unless this is a drill-through
      if(!sel.isDrillThrough()) {
         //calculated members can operate on 0 or more measures and 0 or more attributes
         //parse through the calculated elements and gather the measures and attributes involved

         while(calculatedMeasures.hasMoreElements()) {
            ExpressionRef calcElement = (ExpressionRef) calculatedMeasures.nextElement();
            Enumeration attrs = calcElement.getAttributes();

            //parse through all of the attributes of this element to add them to the available fields
            while(attrs.hasMoreElements()) {
               AttributeRef ref = (AttributeRef) attrs.nextElement();
               String attr = ref.getAttribute().trim();

               if(!measureFields.contains(attr) && !attributes.contains(attr)) {
                  attributes.add(attr);
               }
            }

            // The attributes list keeps growing across calculated measures, so an attribute keeps
            // the index it received when first seen.
            String expression = formatExpression(columnFields, attributes,
                                                 calcElement.getExpression());

            //add the calculation phrase to the MDX query.
            mdx += "{CALCULATE COLUMN \"" + calcElement.getName() + "\" = " + expression + "} ";

            calcColumns.add(calcElement.getName());
            numCalcColumns++;
         }
      }

      //Format the row dimensions and add them to a Row clause string
      mdx += "<Row";
      first = true;

      for(int i = 0; i < rowDims.size(); i++) {
         if(first) {
            mdx += " (";
            first = false;
         }
         else {
            mdx += ", ";
         }

         mdx += "\"" + rowDims.get(i) + "\"";
      }

      // The parenthesis opened in the loop is always closed here, because rowDims holds at least
      // one name once an empty dimension list has been rejected.
      mdx += ") ";

      //Format the range members for the query and add them as <child clauses
      Enumeration ranges = sel.getDimensions();

      while(ranges.hasMoreElements()) {
         dim = (String) ranges.nextElement();
         XCubeSelection.Path path = sel.getPath(dim);
         int pathLen = path.getLength();

         // A dimension with an empty path is named by itself; otherwise only the last element of
         // its path is used. Drill-through queries leave out the <child prefix.
         if(pathLen == 0) {
            // unless this is a drill-through
            if(!sel.isDrillThrough()) {
               mdx += " <child ";
            }

            mdx += "\"" + dim + "\" ";
            continue;
         }

         XCubeSelection.PathElement pathEl = path.getElementAt(pathLen - 1);

         // unless this is a drill-through
         if(!sel.isDrillThrough()) {
            mdx += " <child ";
         }

         mdx += "\"" + pathEl.getValue() + "\" ";
      }

      //Add measures and attributes to the query.
      //These are bare members of the cube - they aren't children of dimensions
      for(int i = 0; i < measureFields.size(); i++) {
         mdx += " \"" + measureFields.get(i) + "\"";
      }

      for(int i = 0; i < attributes.size(); i++) {
         mdx += " \"" + attributes.get(i) + "\"";
      }

      mdx += " !";

      ReportLog.print("Essbase query on cube " + cube.getName() + ": " + mdx, ReportLog.DEBUG);

      DB2Connection dbconn = null;
      IEssCubeView cubeView = null;

      try {
         // Connect to the DB2 Essbase domain, server, and application.
         DB2Domain domain = (DB2Domain) getDomain();
         dbconn = getConnection(domain);

         String cname = sel.getCube();
         // The name is split at its first dot, matching the application.cube form built in
         // getCubes. Anything after the first dot is treated as the cube name.
         String appName = cname.substring(0, cname.indexOf("."));
         String cubeName = cname.substring(cname.indexOf(".") + 1);
         String eesServerName = domain.getEesServerName();
         String olapServerName = domain.getOlapServerName();
         cubeView = dbconn.domain.openCubeView("Data Query", olapServerName, appName,
            cubeName, true, true, true, true);
         cubeView.setRepeatMemberNames(false);
         cubeView.setIncludeSelection(false);
         cubeView.setSelectionOnly(true);

         // build the header row from column fields and calculated measures.
         String[] header = new String[columnFields.size() + calcColumns.size()];

         for(int i = 0; i < columnFields.size(); i++) {
            header[i] = (String) columnFields.get(i);
         }

         for(int i = 0; i < calcColumns.size(); i++) {
            header[i + columnFields.size()] = (String) calcColumns.get(i);
         }

         data.add(header);

         // if we are querying attributes, we need to make sure we have a single measure column
         // for the data.
         int szCols = attributes.size();

         // This count is passed as filteredAttrCount, the number of grid columns to skip. With
         // only calculated measures and no attributes, one extra column is skipped.
         if(measureFields.size() == 0 && numCalcColumns > 0 && attributes.size() == 0) {
            szCols++;
         }

         // process query
         performCubeViewOperation(dbconn.essbase, cubeView, mdx,
            data, columnFields.size() + calcColumns.size(), szCols,
            numCalcColumns, sel.isDrillThrough());
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         throw ex;
      }
      finally {
         if(cubeView != null) {
            cubeView.close();
         }

         if(dbconn != null) {
            releaseConnection(dbconn);
         }
      }

      // A drill-through table takes its width from the report's header row. An empty result gives
      // 0 columns.
      int colCount = columnFields.size() + calcColumns.size();

      // adjust column count to the length of the returned data for a drill-through report
      if(sel.isDrillThrough()) {
         colCount = 0;

         if(data.size() > 0) {
            colCount = ((Object[]) data.get(0)).length;
         }
      }

      if(!sel.isDrillThrough()) {
         data = reorder(data, columnFields, calcColumns,
           sel.getMeasures(), sel.getDimensions());
      }

      // Outside drill-through the header row is always present. An empty table therefore means a
      // drill-through cleared the rows and found no report.
      if(data.size() == 0) {
         throw new OlapMessage(Catalog.getCatalog().getString("viewer.olap.common.drillThroughFailed"));
      }

      return new DB2TableNode(data, colCount, true);
   }

   //creates a readable label for the DB2 OLAP connector
   @Override
   public String getLabel() {
      return "DB2 Essbase Olap Processor";
   }

   // Calculated measures refer to fields by their column index. Returns the index of
   // the named field, or -1 if it is not found.
   private int getMeasurePosition(ArrayList columnFields, ArrayList measureFields, String measure) {
      // Column fields are searched first, so a name that appears in both lists gets its
      // column-field index.
      if(columnFields.contains(measure)) {
         for(int i = 0; i < columnFields.size(); i++) {
            if(columnFields.get(i).equals(measure)) {
               return i;
            }
         }
      }
      else if(measureFields.contains(measure)) {
         for(int i = 0; i < measureFields.size(); i++) {
            if(measureFields.get(i).equals(measure)) {
               return i + columnFields.size();
            }
         }
      }

      return -1;
   }

   // Convert the calculate measure expression from SQL format to MDX format.
   private String formatExpression(ArrayList columnFields, ArrayList measureFields, String exp)
      throws Exception
   {
      String newExp = "";
      String name = null;
      int i = 0;
      boolean trailingNumber = false;
      boolean trailingDecimalSeparator = false;
      boolean inQuote = false;

      // Only flat expressions built from + - * / are accepted. Any parenthesis is rejected before
      // tokenizing.
      if(exp.indexOf("(") > -1 || exp.indexOf(")") > -1) {
         throw new OlapException("Nested (parenthetical) expressions are not supported by this OLAP server.");
      }

      // Delimiters are returned as tokens, so every operand and operator ends up followed by a
      // space; "a*b" becomes "a * b ".
      StringTokenizer stoken = new StringTokenizer(exp, "+-*/", true);

      while(stoken.hasMoreElements()) {
         newExp += (String) stoken.nextElement() + " ";
      }

      exp = newExp;
      newExp = "";

      // Append '.' to integer literals (nn becomes nn.) so that they are
      // treated as floating point numbers.
      for(i = 0; i < exp.length(); i++) {
         char c = exp.charAt(i);

         if(inQuote) {
            if(c == '\'') {
               inQuote = false;
            }
         }
         else if(c >= '0' && c <= '9') {
            if(!trailingDecimalSeparator) {
               trailingNumber = true;
            }
         }
         else if(c == '.') {
            trailingNumber = false;
            trailingDecimalSeparator = true;
         }
         else {
            if(trailingNumber) {
               newExp += ".";
            }

            trailingNumber = false;
            trailingDecimalSeparator = false;

            if(c == '\'') {
               inQuote = true;
            }
         }

         newExp += c;
      }

      if(trailingNumber) {
         newExp += ".";
      }

      exp = newExp;
      newExp = "";
      i = 0;

      // replace each field['col'] with the column index of col
      i = exp.indexOf("field['");

      while(i != -1) {
         newExp += exp.substring(0, i);
         exp = exp.substring(i + 7);

         i = exp.indexOf("']");
         name = exp.substring(0, i).trim();
         exp = exp.substring(i + 2);

         newExp += " " + getMeasurePosition(columnFields, measureFields, name) + " ";

         i = exp.indexOf("field['");
      }

      return newExp + exp;
   }

   /**
    * Run the query on the cube view and collect the data rows.
    * @param  aConn reference to the essbase instance
    * @param  aCubeView Cube view object
    * @param  aQuery MDX query string
    * @param  vecData data rows to be filled
    * @param  szCols number of columns in each row
    * @param  filteredAttrCount count of attribute columns to skip
    * @param  calculatedColumns count of calculated columns
    * @param  drillThrough true to return the drill-through report instead
    */
   public Vector performCubeViewOperation(IEssbase aConn, IEssCubeView aCubeView, String aQuery, Vector vecData, int szCols, int filteredAttrCount, int calculatedColumns, boolean drillThrough) throws EssException
   {
      IEssGridView essGridView = aCubeView.getGridView();
      IEssOpRetrieve essOpRetrieve;

      // Creates the operation retrieve object to perform MDX query against the DB2 source.
      essOpRetrieve = aCubeView.createIEssOpRetrieve();
      essOpRetrieve.setQuery(aQuery, IEssCubeView.EEssQueryGrammar.ESSBASE);

      // Perform the query operation
      try {
         aCubeView.performOperation(essOpRetrieve);
      }
      catch(EssException ex) {
         // errors with code 0 are ignored
         if(ex.getCode() != 0) {
            ReportLog.print(ex, ReportLog.ERROR);
            throw ex;
         }
      }

      // Gets the number of rows and columns retrieved by the query operation.
      int rows = essGridView.getCountRows();
      int cols = essGridView.getCountColumns();
      int data_row_start = 0;
      // Grid columns from szCols - calculatedColumns up to filteredAttrCount further are skipped.
      // With szCols 5, 1 calculated column and 2 attributes, grid columns 4 and 5 are dropped.
      int filteredAttrStart = szCols - calculatedColumns;
      int filteredAttrEnd = filteredAttrStart + filteredAttrCount;

      for(int c_row = 0; c_row < rows; c_row ++) {
         for(int c_col = 0; c_col < cols; c_col ++) {
            IEssCell essCell = essGridView.getCell(c_row, c_col);

            if(essCell.getCellType() != IEssCell.EEssCellType.DATA) {
               continue;
            }

            // handle a drill through table node
            if(drillThrough) {
               // A drill-through replaces everything collected so far, including the header row
               // added by execute, with the linked report of the first data cell found.
               vecData.clear();
               return processDrillThrough((IEssDataCell) essCell, vecData);
            }

            data_row_start = c_row;
            break;
         }

         if(data_row_start > 0) {
            break;
         }
      }

      // Access the data within the IEssGridView
      // and populate the element 2D array with the data
      for(int r = data_row_start; r < rows; r++) {
         Object[] rowData = new Object[szCols];
         int c2 = 0;

         for(int c = 0; c < cols; c++) {
            IEssCell essCell = essGridView.getCell(r, c);
            IEssValueAny essOLEValue = essCell.getValue();

            // Each row holds at most szCols values. Extra grid columns are ignored, and a short
            // row leaves trailing nulls.
            if(c2 >= szCols) {
               break;
            }

            // filter out attributes
            if(c >= filteredAttrStart && c < filteredAttrEnd &&
               filteredAttrStart != filteredAttrEnd)
            {
               continue;
            }

            // missing values become null
            if(essCell.getCellType() == IEssCell.EEssCellType.DATA &&
               essOLEValue.getDataType() == IEssValueAny.EEssDataType.STRING &&
               essOLEValue.getString().equals("#Missing"))
            {
               rowData[c2++] = null;
               continue;
            }

            Object obj = essOLEValue.getObject();

            // Any other null or empty value aborts the whole query instead of producing a null
            // cell.
            if(obj == null || obj instanceof String && ((String) obj).length() == 0) {
               throw new EssException("No Data Available");
            }

            rowData[c2++] = obj;
         }

         vecData.add(rowData);
      }

      return vecData;
   }

   @SuppressWarnings("unchecked")
   private Vector processDrillThrough(IEssDataCell cell, Vector data) throws EssException {
      IEssIterator iterator = cell.getLinkedObjects();
      int numObjects = iterator.getCount();

      // Every drill-through link with a readable first report appends its own header and rows, so
      // several links stack up in one table.
      for(int i = 0; i < numObjects; i++) {
         IEssLinkedObject obj = (IEssLinkedObject) iterator.getAt(i);

         // find drill through link
         if(obj.getType() != IEssLinkedObject.EEssLinkedObjectType.HIS_DRILL_THROUGH) {
            continue;
         }

         IEssDrillThrough drillThrough = (IEssDrillThrough) obj;
         IEssIterator reports = null;

         try {
            // skip links whose integration server or reports cannot be read
            drillThrough.getIntegrationServerName();
            reports = drillThrough.getReports();
         }
         catch(Exception e) {
            continue;
         }

         // only the first report is processed
         if(reports.getCount() > 0) {
            IEssDrillThroughReport report = (IEssDrillThroughReport)
               reports.getAt(0);

            report.execute();
            int rows = report.getCountRows();
            int cols = report.getCountColumns();

            String[] headers = new String[cols];

            for(int c = 0; c < cols; c++) {
               headers[c] = report.getColumnName(c);
            }

            // The report's column names become the first row, in place of the header row cleared
            // by the caller.
            data.add(headers);

            for(int r = 0; r < rows; r++) {
               Object[] row = new Object[cols];

               for(int c = 0; c < cols; c++) {
                  IEssValueAny value = report.getValue(r, c);
                  Object oval = value.getObject();
                  row[c] = oval;
               }

               data.add(row);
            }
         }
      }

      return data;
   }

   /**
    * Tests to see if a dimension is a measure dimension by its category type.
    * Also, if the dimension is named "Measures", it is a measure dimension regardless of its category
    * @param dim IEssDimension the dimension to be tested
    * @return boolean true if the dimension is Accounts or named "Measures", false otherwise.
    */
   private boolean isMeasure(IEssDimension dim)
      throws Exception
   {
      boolean isMeasure = false;

      if(dim.getDimensionRootMember().getDimensionCategory().equals(IEssDimension.EEssDimensionCategory.ACCOUNTS) ||
          dim.getName().equalsIgnoreCase("Measures"))
      {
         isMeasure = true;
      }

      return isMeasure;
   }

   /**
    * Tests to see if a dimension is an attribute dimension by its category type.
    * @param dim IEssDimension the dimension to be tested
    * @return boolean true if the dimension is an attribute or calculated attribute
    * dimension, false if anything else.
    */
   private boolean isAttribute(IEssDimension dim)
      throws Exception
   {
      boolean isAttribute = false;
      IEssDimension.EEssDimensionCategory category;
      category = dim.getDimensionRootMember().getDimensionCategory();

      if(category.equals(IEssDimension.EEssDimensionCategory.ATTRIBUTE) ||
          category.equals(IEssDimension.EEssDimensionCategory.ATTRIBUTE_CALC))
      {
         isAttribute = true;
      }

      return isAttribute;
   }

   //reorder takes a vector and reorders the columns so that they correspond to the selection.
   //the selected dimensions come first, followed by the measures in selection order.
   Vector reorder(Vector v, ArrayList columns, ArrayList calc,
                  Enumeration selmeas, Enumeration seldims)
   {
      // ncols maps each source column to its destination. With columns [Region, Sales, Cost], no
      // calculated columns and measures selected as [Cost, Sales], ncols becomes [0, 2, 1] and a
      // row [R, S, C] becomes [R, C, S]. The header row is the first element of v and is moved the
      // same way as the data rows.
      int dcount = columns.size() + calc.size();
      int[] ncols = new int[dcount];

      int count = 0;
      int ccount = 0;

      while(seldims.hasMoreElements()) {
         seldims.nextElement();
         // The index count++ is fixed before the right side is evaluated, so count - 1 is the old
         // value and each selected dimension keeps its own position: ncols[k] = k.
         ncols[count++] = count - 1;
      }

      while(selmeas.hasMoreElements()) {
         Object mmeas = selmeas.nextElement();
         String meas = "";

         if(mmeas instanceof ExpressionRef) {
            meas = ((ExpressionRef) mmeas).getName();
         }
         else {
            meas = (String) mmeas;
         }

         for(int i = count; i < columns.size(); i++) {
            if(columns.get(i).equals(meas)) {
               ncols[i] = count + ccount++;
               break;
            }
         }

         for(int i = 0; i < calc.size(); i++) {
            if(calc.get(i).equals(meas)) {
               ncols[columns.size() + i] = count + ccount++;
               break;
            }
         }
      }

      Vector result = new Vector();

      for(int i = 0; i < v.size(); i++) {
         Object[] r = new Object[dcount];
         Object[] row = (Object[]) v.get(i);

         for(int j = 0; j < dcount; j++) {
            r[ncols[j]] = row[j];
         }

         result.add(r);
      }

      return result;
   }

   /**
    * Customized XTableNode for DB2.
    */
   class DB2TableNode extends XTableNode {
      public DB2TableNode(Vector rows, int ncol, boolean header) {
         this.rows = rows;
         this.ncol = ncol;
         this.header = header;

         // With a header, idx starts on row 0, so the first next() lands on the first data row.
         if(header) {
            idx = 0;
         }
      }

      /**
       * Move to next row.
       */
      @Override
      public boolean next() {
         return ++idx < rows.size();
      }

      /**
       * Get number of columns.
       */
      @Override
      public int getColCount() {
         return ncol;
      }

      /**
       * Get column name.
       */
      @Override
      public String getName(int col) {
         return header ? (String) ((Object[]) rows.elementAt(0))[col] :
            ("column" + col);
      }

      /**
       * Get column type.
       */
      @Override
      public Class getType(int col) {
         // The type comes from the first non-null value in the column. A row shorter than col, or
         // a column that is all null, gives null.
         for(int r = header ? 1 : 0; r < rows.size(); r++) {
            Object[] values = (Object[]) rows.elementAt(r);

            if(col >= values.length) {
               return null;
            }

            if(values[col] != null) {
               return values[col].getClass();
            }
         }

         return null;
      }

      /**
       * Get object value.
       */
      @Override
      public Object getObject(int col) {
         Object[] builds = (Object[]) rows.elementAt(idx);
         // Rows shorter than col read as null instead of failing.
         return col < builds.length ? builds[col] : null;
      }

      /**
       * Get column meta data(format, etc.).
       */
      @Override
      public XMetaInfo getXMetaInfo(int col) {
         return null;
      }

      /**
       * Rewind to the first row.
       */
      @Override
      public boolean rewind() {
         // Rewind returns to the same start position as the constructor, which keeps the header
         // row out of the cursor.
         idx = header ? 0 : -1;

         return true;
      }

      /**
       * Check if cursor is moveable before Rewinding.
       */
      @Override
      public boolean isRewindable() {
         return true;
      }

      Vector rows = null;
      boolean header = false;
      int ncol = -1;
      int idx = -1;
   }

   // synchronized to prevent pools from being corrupted
   private static synchronized DB2Connection getConnection(DB2Domain domain)
         throws OlapException, EssException
   {
      Stack pool = null;
      DB2Connection conn = null;

      // Pools are created lazily, one stack per domain. An empty pool opens a fresh sign-on.
      pool = (Stack) connections.get(domain);

      if(pool == null) {
         pool = new Stack();
         connections.put(domain, pool);
      }

      if(pool.empty()) {
         conn = new DB2Connection(domain);
      }
      else {
         conn = (DB2Connection) pool.pop();
      }

      return conn;
   }

   // synchronized to prevent pools from being corrupted
   private static synchronized void releaseConnection(
         DB2Connection conn) throws EssException
   {
      Stack pool = null;

      pool = (Stack) connections.get(conn.xdomain);

      if(pool == null) {
         pool = new Stack();
         connections.put(conn.xdomain, pool);
      }

      // At most five idle connections are kept per domain; any beyond that are signed off at once.
      if(pool.size() < 5) {
         pool.push(conn);
      }
      else {
         conn.dispose();
      }
   }

   // Store Connections in HashMap.
   private static HashMap connections = new HashMap();

   /**
    * An encapsulation of a connection to DB2
    */
   private static class DB2Connection {
      /**
       * Sign on to essbase and connect to the olap server of the domain.
       * @exception OlapException if the domain port is not a valid number.
       */
      public DB2Connection(DB2Domain xdomain)
            throws OlapException, EssException
      {
         this.xdomain = xdomain;
         String username = xdomain.getUserName();
         String password = xdomain.getPassword();
         String domainName = xdomain.getDomainName();
         String eesServerName = xdomain.getEesServerName();
         String olapServerName = xdomain.getOlapServerName();
         IEssbase.EEssOrbPluginType connectType = IEssbase.EEssOrbPluginType.TCPIP;
         String eesServerPortNumber = xdomain.getPort();
         int intServerPortNumber = 0;

         //validate eesServerPortNumber as an integer string
         try {
            // Any value that does not parse as an integer, including null, is reported as an
            // invalid port before signing on.
            intServerPortNumber = Integer.parseInt(eesServerPortNumber);
         }
         catch(Exception ex) {
            throw new OlapException("Invalid domain port: " + eesServerPortNumber);
         }

         //Connect to Essbase (Essbase Home Object)
         essbase = IEssbase.Home.create("6.5");
         essbase.setNetRetryCount(5);

         // Essbase sign (IEssDomain Object is now available)
         domain =  essbase.signOn(username, password, domainName,
                                  eesServerName, connectType, intServerPortNumber);

         // Use this domain to get the Olap server (IEssOlapServer Object)
         olapServer = domain.getOlapServer(olapServerName);
         olapServer.connect();
      }

      /**
       * Disconnect from the olap server and sign-off this essbase api instance.
       * @exception EssException
       */
      public void dispose() throws EssException {
         // Cleanup and disconnect from the olap server
         // Do in reverse order of Start up
         if(olapServer != null && olapServer.isConnected()) {
            olapServer.disconnect();
         }

         // Signoff from Essbase
         if(essbase != null && essbase.isSignedOn()) {
            essbase.signOff();
         }

         xdomain = null;
         domain = null;
         essbase = null;
         olapServer = null;
      }

      DB2Domain xdomain = null;
      IEssDomain domain = null;
      IEssbase essbase = null;
      IEssOlapServer olapServer = null;
   }
}
