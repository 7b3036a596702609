/*
 * Connects to an Oracle OLAP database over JDBC, reads cube, measure and dimension metadata from
 * the ALL_OLAP2 catalog views and the OLAP API metadata provider, and runs cube selections as flat
 * tables. connect() builds the connection, transaction provider, data provider and metadata
 * provider and keeps them in fields; getCubes, getLevelMembers and execute need them, and close()
 * drops all four. getCubes caches the discovered cubes in cubeArrayList. execute parses
 * calculated-measure expressions into trees, joins each measure Source with the selected and
 * default dimension sources, and hands the result to the inner Table. Table walks cursors row by
 * row and evaluates the trees on each row.
 */
package fendato.analytic.olap.oracle;

import antlr.collections.AST;

import fendato.analytic.olap.oracle.parser.OracleExprLexer;
import fendato.analytic.olap.oracle.parser.OracleExprParser;
import fendato.report.ReportLog;
import fendato.uql.OlapProcessor;
import fendato.uql.VariableTable;
import fendato.uql.XCube;
import fendato.uql.XCubeSelection;
import fendato.uql.XFactory;
import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XTableNode;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.util.LevelValue;
import fendato.uql.util.OlapException;
import fendato.uql.util.OlapMessage;
import fendato.util.Catalog;
import fendato.util.IteratorEnumeration;
import fendato.util.gui.GuiTool;

import java.io.StringReader;
import java.security.Principal;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import oracle.express.mdm.UnsupportedDatabaseException;
import oracle.express.olapi.data.full.ExpressDataProvider;
import oracle.express.olapi.transaction.ExpressTransactionProvider;
import oracle.jdbc.OracleConnection;
import oracle.olapi.data.cursor.CompoundCursor;
import oracle.olapi.data.cursor.Cursor;
import oracle.olapi.data.cursor.ValueCursor;
import oracle.olapi.data.source.CursorManagerSpecification;
import oracle.olapi.data.source.FundamentalMetadataProvider;
import oracle.olapi.data.source.Source;
import oracle.olapi.metadata.mdm.MdmAttribute;
import oracle.olapi.metadata.mdm.MdmDimension;
import oracle.olapi.metadata.mdm.MdmHierarchy;
import oracle.olapi.metadata.mdm.MdmLevel;
import oracle.olapi.metadata.mdm.MdmLevelHierarchy;
import oracle.olapi.metadata.mdm.MdmMeasure;
import oracle.olapi.metadata.mdm.MdmMetadataProvider;
import oracle.olapi.metadata.mdm.MdmObject;
import oracle.olapi.metadata.mdm.MdmPrimaryDimension;
import oracle.olapi.metadata.mdm.MdmSchema;
import oracle.olapi.metadata.mdm.MdmSource;
import oracle.olapi.metadata.mdm.MdmValueHierarchy;
import oracle.olapi.transaction.NotCommittableException;

// oracle olap connect class.
public class OracleOlapConnector extends OlapProcessor 
{
	// commit the current transaction.
	private void commitCurrentTransaction() throws OlapException
	{
		// prepareCurrentTransaction must succeed before the commit; a NotCommittableException is
		// wrapped as an OlapException, and the commit below is then never reached.
		try
		{ 
			transactionProvider.prepareCurrentTransaction(); 
		}
		catch(NotCommittableException e) 
		{
			throw new OlapException(e);
		}

		transactionProvider.commitCurrentTransaction();
	}

	// get the source of values for the top level of a given dimension. 
	private Source getValuesForTopLevel(OracleDimension dim)
	{
		// Level 0 is the top level. Its unique ID is looked up and cast to MdmDimension, so the
		// object stored under that ID must be an MdmDimension. For list and value dimensions,
		// processNonHierDimension set this ID to the MDM source's own ID.
		OracleLevel topOracleLevel = (OracleLevel)dim.getLevelAt(0);		 
		MdmDimension mdmDim = (MdmDimension)getMdmObject(topOracleLevel.getUniqueID());
		// Joining the dimension's short value description attribute gives each element its label
		// as an output; arrayListOfSourceValues reads that label from outputs[0] and the element
		// from the value cursor.
		Source valuesAtTopLevel = mdmDim.getSource().join(mdmDim.getPrimaryDimension().getShortValueDescriptionAttribute().getSource());
		
		return valuesAtTopLevel;
	}

	
	// check if a source generates one value.
	private boolean checkIfSourceHasOneVal(Source source) throws OlapException
	{
		// The count of the source is itself a one-value source. Its cursor is created after a
		// commit and set to position 1, and the method returns true only when the count is exactly
		// 1, so zero or many values both give false.
		boolean oneValue = false;
		Cursor cursor = createCursorFromSource(source.count(), false);
		((ValueCursor)cursor).setPosition(1);
		if(((Number)(((ValueCursor)cursor).getCurrentValue())).intValue() == 1)
		{
			oneValue = true;
		}
		
		return oneValue;
	}

	// get the children at the next level in the level hierarchy for the given level value.
	private Source getChildrenOfLevelValue(OracleHierDimension oracleHierDim, Object levelValue) throws OlapException
	{
		// The dimension's unique ID is the MdmLevelHierarchy ID set in processLevelHierarchy, so
		// this cast holds for any OracleHierDimension built there.
		MdmLevelHierarchy hierDim = (MdmLevelHierarchy)getMdmObject(oracleHierDim.getUniqueID());
		
		MdmAttribute newAttribute = hierDim.getPrimaryDimension().getShortValueDescriptionAttribute();
		// The same label join as for the top level, so the result can go through
		// arrayListOfSourceValues unchanged.
		Source valuesForTopLevel = hierDim.getSource().join(newAttribute.getSource());
		
		// Keeping the hierarchy members whose parent attribute equals levelValue yields the
		// children one level below that value. The join overload used depends on the Java type of
		// levelValue.
		return performJoinWithSourcesAndObject(valuesForTopLevel, hierDim.getParentAttribute().getSource(),
						levelValue);
	}
		
	/**
	 * Builds a cursor manager specification for the source and opens a cursor without committing.
	 * The source's transaction must already be committed; setUpCursor does one commit before
	 * creating many cursors this way.
	 */
	private Cursor createCursorFromSource(Source source)
	{
		CursorManagerSpecification spec = dataProvider.createCursorManagerSpecification(source);					
		return dataProvider.createCursorManager(spec).createCursor();
	}

	// create a cursor to iterate through the output of a source.
	private Cursor createCursorFromSource(Source source, boolean commit) throws OlapException
	{			
		// When commit is false the current transaction is committed first; passing true skips the
		// commit.
		Cursor cursor;
		if(!commit)
			commitCurrentTransaction();
		
		cursor = createCursorFromSource(source);
		return cursor;
	}
	
	//Processes a calculated measure recursively
	Double processCalcMeasure(Object[] measures, ArrayList measureNames,
		Object[] measuresHidden, ArrayList measureNamesHidden, AST currentNode) throws OlapException
	{
		// Evaluates a parsed expression tree for one row. Operator nodes recurse into the first
		// child and its next sibling; leaves are numeric constants or field['name'] references
		// resolved against the row's measure values. For example, a "*" node over field['Sales']
		// and 2, with Sales 5, returns 10.0. All arithmetic is on doubles, so "/" or "%" by zero
		// gives Infinity or NaN and not an exception.
		if(((currentNode.getText()).equals("+")))
		{	//Process child expressions
			// A "+" node with a single child is unary plus and returns the child's value
			// unchanged.
			if(currentNode.getFirstChild().getNextSibling() != null)
			{
				return(new Double(processCalcMeasure(measures, measureNames, measuresHidden, measureNamesHidden, currentNode.getFirstChild()).doubleValue() +
					processCalcMeasure(measures, measureNames, measuresHidden, measureNamesHidden, currentNode.getFirstChild().getNextSibling()).doubleValue()));
			}
			//Exp of the form "+ exp"
			else
				return (new Double(processCalcMeasure (measures, measureNames, measuresHidden, measureNamesHidden,
					currentNode.getFirstChild()).doubleValue()));
		}
		else if((currentNode.getText()).equals("-"))
		{	
			//Process child expressions
			if(currentNode.getFirstChild().getNextSibling() != null)
			{
				// Binary minus subtracts the second child from the first; the else branch handles
				// unary minus by negating the only child.
				return(new Double(processCalcMeasure (measures, measureNames, measuresHidden, measureNamesHidden,
					currentNode.getFirstChild()).doubleValue() - processCalcMeasure(measures, measureNames,
					measuresHidden, measureNamesHidden, currentNode.getFirstChild().getNextSibling()).doubleValue()));
			}
			else
				return(new Double(-(processCalcMeasure (measures, measureNames, measuresHidden, measureNamesHidden,
					currentNode.getFirstChild()).doubleValue())));
		}
		else if((currentNode.getText()).equals("*"))
		{
			//Process child expressions
			return(new Double(processCalcMeasure (measures, measureNames, measuresHidden, measureNamesHidden,
				currentNode.getFirstChild()).doubleValue() * processCalcMeasure (measures, measureNames,
				measuresHidden, measureNamesHidden, currentNode.getFirstChild().getNextSibling()).doubleValue()));
		}
		else if((currentNode.getText()).equals("/"))
		{
			//Process child expressions
			return(new Double(processCalcMeasure (measures, measureNames, measuresHidden, measureNamesHidden,
				currentNode.getFirstChild()).doubleValue() / processCalcMeasure (measures, measureNames,
				measuresHidden, measureNamesHidden, currentNode.getFirstChild().getNextSibling()).doubleValue()));
		}
		else if((currentNode.getText()).equals("%"))
		{
			//Process child expressions
			return(new Double(processCalcMeasure (measures, measureNames, measuresHidden, measureNamesHidden,
				currentNode.getFirstChild()).doubleValue() % processCalcMeasure (measures, measureNames,
				measuresHidden, measureNamesHidden, currentNode.getFirstChild().getNextSibling()).doubleValue()));
		}
		else
		{
			//Measure, constant or invalid
			try
			{
				// A leaf whose text parses as a double is a constant; for example "2" becomes 2.0.
				// Any other text falls into the catch and is treated as a measure reference.
				return (new Double(Double.parseDouble(currentNode.getText())));
			}
		 	catch(NumberFormatException e)
		 	{
				String text = currentNode.getText();
				// The reference text has the form field['name']. Skipping 7 characters and
				// dropping the last 2 leaves the name, so "field['Sales']" gives "Sales".
				String measureName = text.substring(7, text.length() - 2);
				// Visible measures are searched first. measures[i] is the value at the same index
				// as the name in measureNames, so the two must stay aligned in getNextRow.
				int i = measureNames.indexOf(measureName);
				if(i >= 0)
					return(new Double((((Number)(measures[i])).doubleValue())));
				else
				{
					// Hidden measures are ones that only calculated expressions reference. A name
					// found in neither list raises an OlapException.
					i = measureNamesHidden.indexOf(measureName);
					if(i >= 0)
						return(new Double((((Number)(measuresHidden[i])).doubleValue())));
					else
						throw new OlapException("Error in \"processCalcMeasure\"");
				}
			}						
		}
	}

	// get the MdmObject with a given id.
	MdmObject getMdmObject(String ID)
	{
		// Needs connect() to have set mdmMetadataProvider; every ID stored on the Oracle cube,
		// measure, dimension and level objects is resolved through here.
		return mdmMetadataProvider.getMetadataObject(ID);
	}

	/**
	 * Reads a label-joined source into a list of LevelValue. Each cursor position is a compound
	 * cursor: its first output is the label, and its value cursor holds the dimension element.
	 */
	private ArrayList arrayListOfSourceValues(Source source) throws OlapException
	{
		// Both cursors below are created after their own commit of the current transaction.
		Cursor cursor = createCursorFromSource(source, false);

		ArrayList arList = new ArrayList();

		// a source of no values (the children of a leaf) has no position to read
		Cursor count = createCursorFromSource(source.count(), false);

		// The count is checked before the do-while loop, because that loop reads the first
		// position unconditionally.
		if(((Number) ((ValueCursor) count).getCurrentValue()).intValue() == 0)
		{
			return arList;
		}

		do
		{
			// outputs[0] is the short value description attribute joined in getValuesForTopLevel
			// or getChildrenOfLevelValue.
			Object[] outputs = ((CompoundCursor)cursor).getOutputs().toArray();
			ValueCursor vCursor = (ValueCursor)outputs[0];
			String label = (vCursor).getCurrentString();
				
			Object value = ((CompoundCursor)cursor).getValueCursor().getCurrentValue();

			// A null or empty label falls back to the value's string, with everything up to the
			// last "::" removed; for example "GEOG::REGION::EAST" becomes "EAST".
			if(label == null || label.toString().length() == 0)
			{
				label = value.toString();
				int idx = label.lastIndexOf("::");

				if(idx != -1)
				{
					label = label.substring(label.lastIndexOf("::") + 2);
				}
			}
			
			// The raw value is kept next to the label, because callers pass it back as a path
			// element or as a default value for joins.
			arList.add(new LevelValue(label, value));
		}
		while(((CompoundCursor)cursor).next());
		
		return arList;
	}
	
	// check that a default value was input for the given dimension.
	private void processDefaultHierarchy(Source valuesAtTopLevel, String cube_name, OracleDimension oracleDim)
		throws OlapException
	{
		// The user is asked only when the top level holds more than one value. With zero or one
		// value no default is set, and execute then uses the first top-level value.
		ArrayList listOfValues = arrayListOfSourceValues(valuesAtTopLevel);

		if (listOfValues.size() > 1) {
			Object def = null;
			// Offers the top-level values in an input dialog, with the first one preselected. A
			// null result means the user cancelled; the OlapMessage then aborts the whole getCubes
			// run.
			def = GuiTool.showInputDialog(null,
				Catalog.getCatalog().getString("viewer.oraleOlapConnector.cubeDimNameParam",
				cube_name, oracleDim.getName()),
				Catalog.getCatalog().getString("Specify default value"), 
				-1, null, listOfValues.toArray(), listOfValues.get(0));
			if(def == null) {
				throw new OlapMessage(Catalog.getCatalog().getString("Operation cancelled"));
			}

			// The raw element value is stored, and execute later joins the top-level source on it
			// to pick that single member.
			oracleDim.setDefaultValue(((LevelValue)def).getValue());
		}
	}

	// process non hierarchical (levelless) dimensions.
	private OracleDimension processNonHierDimension(OracleNonHierDimension oracleNonHierDim, MdmSource mdmSource,
								 ArrayList arList)
		throws OlapException
	{
	 // The source's ID serves as both the unique ID and the dimension ID. For a value hierarchy
	 // this is the hierarchy's own ID and not that of its primary dimension, so execute's conflict
	 // check treats each value hierarchy as separate.
	 oracleNonHierDim.setUniqueID(mdmSource.getID());
	 oracleNonHierDim.setMdmDimensionID(mdmSource.getID());
	 // A single simulated level at index 0 carries the same ID, so getValuesForTopLevel resolves
	 // it back to this source.
	 arList.add(oracleNonHierDim);
	 //Simulate a top level
	 oracleNonHierDim.setLevel(new OracleLevel(mdmSource.getName(),
		oracleNonHierDim.getDisplayName(), mdmSource.getID(),
		0, getOlapType(mdmSource)));

	 return oracleNonHierDim;
	}

	// process non hierarchical (level less) dimensions from a primary dimension.
	private OracleDimension processDimension(MdmPrimaryDimension mdmDimension, ArrayList arList, boolean displayName)
		throws OlapException
	{
		// Wraps a primary dimension with no hierarchy as a list dimension. The display name comes
		// from the short description only when displayName is true.
		OracleListDimension oracleListDim = new OracleListDimension();
		oracleListDim.setRealName(mdmDimension.getName());
		
		if(displayName) {
			oracleListDim.setDisplayName(mdmDimension.getShortDescription());
		}
		
		return processNonHierDimension(oracleListDim, mdmDimension, arList);
	}

	// process value hierarchy (level less hierarchy)
	private OracleDimension processValueHierarchy(MdmValueHierarchy mdmHier, ArrayList arList, String dimDescrip, String dimID,
				boolean hasMultiHier, boolean displayName)
		throws OlapException
	{	
		OracleValueDimension oracleValueDim = new OracleValueDimension();
		// The real name is the dimension's description, with ".hierarchy" appended when the
		// dimension has several hierarchies; for example "Time.Fiscal" in that case, and just
		// "Time" for a single hierarchy.
		oracleValueDim.setRealName(dimDescrip + (hasMultiHier ? "." + mdmHier.getName() : ""));
		
		if(displayName) {
			oracleValueDim.setDisplayName(dimDescrip + (hasMultiHier ? "." + mdmHier.getShortDescription() : ""));
		}
		
		return(processNonHierDimension(oracleValueDim, mdmHier, arList));
	}
		
	// process level hierarchy (hierarchy with levels)
	private OracleDimension processLevelHierarchy(MdmLevelHierarchy mdmHier, ArrayList arList,
		String dimDescrip, String mdmDimID, boolean hasMultiHier, boolean displayName)
		throws OlapException
	{	
		// Builds the dimension for a hierarchy with levels, registers it in arList and then reads
		// its levels.
		OracleHierDimension oracleHierDim = new OracleHierDimension();
		oracleHierDim.setRealName(dimDescrip + (hasMultiHier ? "." + mdmHier.getName() : ""));
	
		if(displayName) {
			oracleHierDim.setDisplayName(dimDescrip + (hasMultiHier ? "." + mdmHier.getShortDescription() : ""));
		}
			
		oracleHierDim.setUniqueID(mdmHier.getID());
		// mdmDimID is the owning primary dimension's ID, shared by all its hierarchies. This lets
		// execute reject a query that selects two hierarchies of the same dimension.
		oracleHierDim.setMdmDimensionID(mdmDimID);
		oracleHierDim.setDefaultHierarchy(mdmHier.isDefaultHierarchy());
		
		// the default hierarchy is moved to the front of the list
		if (!oracleHierDim.isDefaultHierarchyOrList() || arList.size() == 0) {
			arList.add(oracleHierDim);
		}
		else {
			arList.add(arList.get(0));
			arList.set(0, oracleHierDim);
		}

		// Reads the levels through the MDM object stored under the unique ID set above.
		getLevelHierarchyMetadata(oracleHierDim);
		
		return oracleHierDim;
	}
	
	// find out meta data for a levelled Hierarchy.
	private void getLevelHierarchyMetadata(OracleHierDimension oracleHierDim)
	{										
		// Builds one OracleLevel for each MdmLevel in the order the hierarchy returns them, with
		// indexes counting up from 0. Display names are kept only if every level's short
		// description is non-empty and distinct. The first failure clears the names already set
		// and stops naming the remaining levels; for example, descriptions "Year", "Year" leave
		// both levels unnamed.
		ArrayList oracleLevels = new ArrayList();
		
		MdmLevelHierarchy obj = (MdmLevelHierarchy)getMdmObject(oracleHierDim.getUniqueID());
		
		Iterator levelIter = obj.getLevels().iterator();
		MdmLevel mdmLevel;
		OracleLevel level;
		int index = 0;
		String displayName;
		boolean keepDisplayName = true;
		HashSet hashSet = new HashSet();

		while(levelIter.hasNext()) {
			mdmLevel = (MdmLevel)(levelIter.next());
			displayName = null;

			if(keepDisplayName) {
				displayName = mdmLevel.getShortDescription();
				
				if(displayName == null || displayName.equals("")
					|| !hashSet.add(displayName)) {
					keepDisplayName = false;
					displayName = null;

					// remove existing names
					for(int i = 0; i < oracleLevels.size(); i++) {
						level = (OracleLevel)(oracleLevels.get(i));
						level.setDisplayName(null);
					}
				}
			}

			// index++ gives each level its position in the list as its depth.
			level = new OracleLevel(mdmLevel.getName(), displayName,
				mdmLevel.getID(), index++, getOlapType(mdmLevel));

			oracleLevels.add(level);
		}

		oracleHierDim.setLevels(oracleLevels);
	}

	private void retrieveFMOs()
	{
		// Caches the source IDs of the fundamental data types, so that getOlapType can compare
		// types by ID string.
		FundamentalMetadataProvider FMDP = dataProvider.getFundamentalMetadataProvider();
					
		stringFMO_ID = FMDP.getStringDataType().getSource().getID();
		numberFMO_ID = FMDP.getNumberDataType().getSource().getID();
		doubleFMO_ID = FMDP.getDoubleDataType().getSource().getID();
		floatFMO_ID = FMDP.getFloatDataType().getSource().getID();
		integerFMO_ID = FMDP.getIntegerDataType().getSource().getID();
		shortFMO_ID = FMDP.getShortDataType().getSource().getID();
		dateFMO_ID = FMDP.getDateDataType().getSource().getID();
		booleanFMO_ID = FMDP.getBooleanDataType().getSource().getID();
		emptyFMO_ID = FMDP.getEmptyDataType().getSource().getID();
		valueFMO_ID = FMDP.getValueDataType().getSource().getID();
		voidFMO_ID = FMDP.getVoidDataType().getSource().getID();
	}
	
	//returns data type
	private OracleOlapType getOlapType(MdmSource mdmSource)
	{
		// The IDs are fetched on first use, keyed on stringFMO_ID alone, since retrieveFMOs sets
		// all of them together. This requires a connected dataProvider.
		if(stringFMO_ID == null)
			retrieveFMOs();
		
		// The source's data type ID is compared against each cached ID in turn; a type that
		// matches none gets a default OracleOlapType.
		String dataType = mdmSource.getSource().getDataType().getID();

		if(dataType.equals(stringFMO_ID))
			return (new OracleOlapType("string"));
		
		if(dataType.equals(numberFMO_ID))
			return (new OracleOlapType("number"));

		if(dataType.equals(doubleFMO_ID))
			return (new OracleOlapType("double"));

		if(dataType.equals(floatFMO_ID))
			return (new OracleOlapType("float"));

		if(dataType.equals(integerFMO_ID))
			return (new OracleOlapType("integer"));

		if(dataType.equals(shortFMO_ID))
			return (new OracleOlapType("short"));

		if(dataType.equals(dateFMO_ID))
			return (new OracleOlapType("date"));

		if(dataType.equals(booleanFMO_ID))
			return (new OracleOlapType("boolean"));

		if(dataType.equals(emptyFMO_ID))
			return (new OracleOlapType("empty"));

		if(dataType.equals(valueFMO_ID))
			return (new OracleOlapType("value"));

		if(dataType.equals(voidFMO_ID))
			return (new OracleOlapType("void"));

		return (new OracleOlapType());
	}

	// get the members of a level in a dimension.
	@Override
	public Enumeration getLevelMembers(String cubeName, String dimName, String levelName, Object[] path,
		VariableTable vars, Principal user) throws OlapException
	{
		try {
			// Connects on demand. A false return from connect() becomes "Could not connect", and
			// that or any other exception is wrapped again as an OlapException.
			if(!connected() && !connect()) {
				throw new OlapException("Could not connect");
			}
		}
		catch(Exception e) {
			throw new OlapException(e);
		}

		Enumeration strEnum = null;
		
		try {
			XCube oracleCube = getDomain().getCube(cubeName);
			OracleDimension oracleDim = (OracleDimension)(oracleCube.getDimension(dimName));
			// The path length must equal the level's scope, and a scope of -1 means an unknown
			// level name. For example, a level with scope 2 needs a two-element path, and scope 0
			// needs a null or empty path.
			int scope = oracleDim.getScope(levelName);
			int pathLength = (path == null) ? 0 : path.length;
							
			if(pathLength != scope) {
				if(scope == -1) {
					throw new OlapException("Invalid level name (" + levelName + ")");
				}
				else {
					throw new OlapException("Invalid params - \"path\" and \"level\" mismatched.");
				}
			}

			// Only the last path element is used, and its children are fetched. This path requires
			// an OracleHierDimension; a failed cast is reported through the catch below.
			Source children = (pathLength > 0) ? 
				getChildrenOfLevelValue((OracleHierDimension)oracleDim, path[pathLength - 1]) : 
				getValuesForTopLevel(oracleDim);
			
			ArrayList arList = arrayListOfSourceValues(children);
			strEnum = new IteratorEnumeration(arList.iterator());
		}
		catch(Exception e) 
		{
			// Each failure is re-checked against the domain, the cube and then the dimension so
			// the message names the missing piece; otherwise the original exception is wrapped.
			if(getDomain() == null) {
				throw new OlapException("Could not retrieve Domain!");
			}
			else if(getDomain().getCube(cubeName) == null) {
				throw new OlapException("Could not retrieve cube (cube name = \"" + cubeName + "\")!");
			}
			else if(getDomain().getCube(cubeName).getDimension(dimName) == null) {
				throw new OlapException("Could not retrieve dimension (dimension name = \"" + dimName + "\")!");
			}
			else {
				throw new OlapException(e);
			}
		}
		finally 
		{
			// Every call closes the connection in finally, so the next call reconnects. The
			// returned enumeration runs over a list that is already built, so it stays usable
			// after the close.
			try {
				close();
			}
			catch(Exception e) {
				throw new OlapException(e);
			}
		}
						
		return strEnum;
	}
	
	/**
	 * Resolves a measure to its MDM object in three steps. It finds the measure's catalog ID in
	 * ALL_OLAP2_CATALOG_ENTITY_USES by name and owner, then climbs ALL_OLAP2_CATALOGS to the root
	 * collecting the folder chain, then descends the MDM schema tree by matching those folder
	 * names. It returns false when no catalog uses the measure.
	 */
	private boolean getMdmMeasureUsingNameAndOwner(OracleMeasure oracleMeasure) throws SQLException, OlapException
	{
		String measure_name = oracleMeasure.getRealName();
		PreparedStatement stmt1 = null;
		ResultSet rs1 = null;
			
		String catalogID = null;

		stmt1 = oracleConn.prepareStatement("SELECT CATALOG_ID from ALL_OLAP2_CATALOG_ENTITY_USES" +
		 				" where CHILD_ENTITY_NAME = ? and " +
						"ENTITY_OWNER = ?");
		stmt1.setString(1, measure_name);
		stmt1.setString(2, oracleMeasure.getOwner());
	
		rs1 = stmt1.executeQuery();

		// Only the first matching row is used; with no row, both statements are closed and false
		// is returned.
		if(rs1.next()) 
		{
			catalogID = rs1.getString(1);
		}
		else {
			rs1.close();
			stmt1.close();
			return false;
		}

		rs1.close();
		stmt1.close();

	
		// get Measure Catalog Folders
		Vector catalogList = new Vector();
		String catalog_id = catalogID;
		String catalog_name = null;
		String parentCatalogID = null;
		
		// The climb ends at a catalog whose parent ID is null. The list is ordered innermost
		// first; for example, a measure in folder B under folder A yields [B, A].
		do
		{
			PreparedStatement stmt = oracleConn.prepareStatement("SELECT CATALOG_NAME, PARENT_CATALOG_ID from ALL_OLAP2_CATALOGS" + 
				" where CATALOG_ID = ?");
			stmt.setString(1, catalog_id);
			ResultSet rs = stmt.executeQuery();
			
			if(rs.next()) 
			{
				catalog_name = rs.getString(1);
				parentCatalogID = rs.getString(2);
				catalogList.add(new String[]{catalog_id, catalog_name, parentCatalogID});	
				catalog_id = parentCatalogID;
			}
			else {
				throw new OlapException("Query for parent measure folder yields no result set");
			}
			
			stmt.close();
			rs.close();
		}
		while(parentCatalogID != null);
		
		//walk down hierarchy of sub-schemas to find the schema corresponding to the catalogID
		
		MdmSchema schem = mdmMetadataProvider.getRootSchema();
		// The list is consumed from its end, so the descent starts with A among the root's
		// sub-schemas and then B inside A.
		int i = catalogList.size();
		Iterator iter;
		while(i > 0) 
		{
			String [] elmSet = (String [])catalogList.elementAt(i - 1);
			catalog_name = elmSet[1];
			catalogList.remove(i - 1);
			--i;

			// When no sub-schema matches, the loop leaves schem at the last one it visited, which
			// is why the name is checked again after the loop.
			iter = schem.getSubSchemas().iterator();
			while (iter.hasNext()) 
			{
				schem = ((MdmSchema)iter.next());
				if(schem.getName().equals(catalog_name))
					break;
			}
			
			if(!schem.getName().equals(catalog_name))
				throw new OlapException("Invalid metadata");
		}
				
		//Search for the mdm measure with the appropriate name
		iter = schem.getMeasures().iterator();
		MdmMeasure m = null;
		while (iter.hasNext()) 
		{
			m = ((MdmMeasure)iter.next());
			if(m.getName().equals(measure_name))
				break;
		}
	
		if(!m.getName().equals(measure_name))
			throw new OlapException("Invalid metadata");
									
		// The MDM ID and data type stored here are what execute and getCubeProperties later
		// resolve.
		oracleMeasure.setUniqueID(m.getID());
		oracleMeasure.setOlapType(getOlapType(m));
		return true;
	}

	// Process a hierarchy using the type of the hierarchy.
	private void processHierarchy(MdmHierarchy hierarchy, ArrayList arList, String dimID, String dimDescrip,
		boolean hasMultiHier, boolean displayName)
		throws OlapException
	{
		// Level hierarchies become OracleHierDimension, value hierarchies become
		// OracleValueDimension, and any other hierarchy type aborts with an OlapException.
		if(hierarchy instanceof MdmLevelHierarchy) 
		{
			processLevelHierarchy((MdmLevelHierarchy)hierarchy, arList, dimDescrip, dimID, hasMultiHier, displayName);
		}
		else if(hierarchy instanceof MdmValueHierarchy) 
		{
			processValueHierarchy((MdmValueHierarchy)hierarchy, arList, dimDescrip, dimID, hasMultiHier, displayName);
		}
		else 
		{
			throw new OlapException("Unsupported Hierarchy Type");
		}
	}

	// check if display name (descriptions) should be used.
	// it's ok to use them if they are non-null and unique.
	private boolean useDimensionDisplayNames(Iterator dimIter) {
		// Returns true only if every element's short description is non-empty and no two are
		// equal; an empty iterator gives true. getCubeProperties passes it a dimension's
		// hierarchies, so each element must cast to MdmDimension.
		MdmDimension dimension;
		String name;
		boolean displayName = true;
		HashSet hashSet = new HashSet();
		
		while(dimIter.hasNext()) {
			dimension = (MdmDimension)(dimIter.next());
			name = dimension.getShortDescription();

			if(name == null || name.equals("") || !hashSet.add(name)) {
				displayName = false;
				break;
			}
		}

		return displayName;
	}
	
	// Retrieve properties based on the name of the cube from ALL_OLAP2_CUBE_MEASURES.
	private boolean getCubeProperties(OracleCube oracleCube, boolean fetchDefaults) throws SQLException, OlapException
	{
		// Reads the cube's measures from ALL_OLAP2_CUBE_MEASURES, keeps those that resolve to MDM
		// measures, and builds the cube's dimensions. The dimension structure is taken from the
		// first kept measure only.
		MdmMeasure m;
		ArrayList measureList = new ArrayList();
		ArrayList dimensionList;
		
		PreparedStatement stmt = oracleConn.prepareStatement("SELECT MEASURE_NAME, OWNER, DISPLAY_NAME from ALL_OLAP2_CUBE_MEASURES" +
			" where CUBE_NAME = ?");
		stmt.setString(1, oracleCube.getRealName());
		
		ResultSet rs = stmt.executeQuery();
			
		// check measure display names for uniqueness.		
		boolean displayName = true;
		HashSet hashSet = new HashSet();
			
		while(rs.next()) 
		{
			OracleMeasure oracleMeas = new OracleMeasure();
			oracleMeas.setRealName(rs.getString(1));
			oracleMeas.setOwner(rs.getString(2));

			// Measures that cannot be resolved are skipped without an error.
			if(getMdmMeasureUsingNameAndOwner(oracleMeas)) {
				measureList.add(oracleMeas);
			
				if(displayName) {
					String name = rs.getString(3);

					// On a missing or repeated display name, the names already given are cleared.
					// The loop stops at size - 1 because the current measure is last in the list
					// and has not been given a name.
					if(name == null || name.equals("") || !hashSet.add(name))
					{
						displayName = false;

						// remove names already set.
						for(int i = 0; i < measureList.size() - 1; i++) {
							oracleMeas = (OracleMeasure)(measureList.get(i));
							oracleMeas.setDisplayName(null);
						}

					}
					else {
						oracleMeas.setDisplayName(rs.getString(3));
					}
				}
			}
		}
			
		// A cube with no resolvable measures gets false, and getCubes then leaves it out.
		if(measureList.size() == 0) {
			rs.close();
			stmt.close();
			return false;
		}
			
		oracleCube.setMeasures(measureList);
	
		rs.close();
		stmt.close();
						
		m = (MdmMeasure)(getMdmObject((((OracleMeasure)(measureList.get(0))).getUniqueID())));
			
		dimensionList = new ArrayList();
			
		for(Iterator dimIter = m.getDimensions().iterator(); dimIter.hasNext(); ) 
		{
			ArrayList arList = new ArrayList();
			MdmDimension obj = (MdmDimension)(dimIter.next());
			String dimID = obj.getID();
			
			if(obj instanceof MdmPrimaryDimension)
			{
				MdmPrimaryDimension dimension = (MdmPrimaryDimension)obj;
				
				// Process all hierarchies for a dimension
				boolean multiHierarchies = false;
				// More than one hierarchy makes processLevelHierarchy and processValueHierarchy
				// add the hierarchy name to each real and display name.
				List hlist = dimension.getHierarchies();
				if(hlist.size() > 1)
					multiHierarchies = true;
				
				// Whether hierarchy names are used as display names is decided separately for each
				// dimension.
				boolean displayName2 = useDimensionDisplayNames(hlist.iterator());

				for(Iterator hIter = hlist.iterator(); hIter.hasNext(); ) 
				{
					MdmHierarchy hier = (MdmHierarchy)hIter.next();
					// Each hierarchy becomes its own OracleDimension in arList, all sharing dimID.
					processHierarchy(hier, arList, dimID, dimension.getShortDescription(), multiHierarchies, displayName2);
				}
				
				if(fetchDefaults)
				{
					// Index 0 holds the default level hierarchy when there is one, so the default
					// value is asked for only on that dimension.
					OracleDimension oracleDim = (OracleDimension)arList.get(0);
					processDefaultHierarchy(getValuesForTopLevel(oracleDim), oracleCube.getName(), oracleDim);
				}

				dimensionList.addAll(arList);
			}
			else throw new OlapException("Unsupported Dimension Type");
		}

		oracleCube.setDimensions(dimensionList);
			
		return true;
	}

	// close the connection and release the providers.
	private void close() throws SQLException
	{
		// The fields are cleared even when there was no connection. The cached cube list and data
		// type IDs are kept.
		if(connected()) {
			oracleConn.close();
		}

		oracleConn = null;
		transactionProvider = null;
		dataProvider = null;
		mdmMetadataProvider = null;
	}

	// close the connection, logging any error.
	private void closeQuietly() {
		// Used before throwing from execute, where a close error must not hide the original
		// exception.
		try {
			close();
		}
		catch(SQLException e) {
			ReportLog.print(e, ReportLog.ERROR);
		}
	}

	// check if a connection exists.
	private boolean connected() {
		// A non-null connection is the sole sign of being connected; close() resets it.
		return oracleConn != null;
	}

	// open a connection to the database set in the OracleDomain object.
	// this method should be called before any enumeration methods.
	boolean connect() throws
		SQLException, OlapException, UnsupportedDatabaseException
	{
		// Repeated calls reuse the open connection and providers.
		if(connected()) {
			return true;
		}

		// Returns false instead of throwing; callers turn that into a "Could not connect"
		// OlapException.
		if(!(getDomain() instanceof OracleDomain)) {
			ReportLog.print("OracleOlapConnector: Domain not set, or set incorrectly.", ReportLog.ERROR);
			return false; 
		}
		
		JDBCDataSource ds_jdbc;
		
		try {
			// Looks up the domain's data source in the repository and loads its driver class. Any
			// failure, including a data source that is not a JDBCDataSource, is wrapped as an
			// OlapException.
			ds_jdbc = (JDBCDataSource)XFactory.getRepository().getDataSource(((OracleDomain)getDomain()).getDataSource());
			Class.forName(ds_jdbc.getDriver());
		}
		catch(Exception e) {
			// catch all exception
			throw new OlapException(e);
		}

		// User and password are passed only when the data source requires a login; otherwise both
		// are null.
		String dataSourceName = (ds_jdbc.isRequireLogin()) ? ds_jdbc.getUser() : null;
		String dataSourcePassword = (ds_jdbc.isRequireLogin()) ? ds_jdbc.getPassword() : null;

		oracleConn = (OracleConnection)DriverManager.getConnection(ds_jdbc.getURL(), dataSourceName, dataSourcePassword);

		// The order matters: the data provider needs the connection and the transaction provider,
		// must be initialized, and only then supplies the metadata provider.
		transactionProvider = new ExpressTransactionProvider();
		dataProvider = new ExpressDataProvider(oracleConn, transactionProvider);
		
		dataProvider.initialize();
								
		mdmMetadataProvider = dataProvider.getDefaultMetadataProvider();
		return true;
	}

	// retrieve the OracleCube objects from the database.
	ArrayList getCubes(boolean fetchDefaults)
	  throws SQLException, OlapException, UnsupportedDatabaseException
	{
		// Loads cubes once and caches them. The failed flag stays true on any exception, so
		// finally resets the cache and the next call starts over; the connection is closed either
		// way.
		if(!connected() && !connect()) {
			throw new OlapException("Could not connect");
		}

		boolean failed = true;

		try {
			// A cached list is returned as is, so fetchDefaults has no effect after the first
			// successful load.
			if(cubeArrayList != null) {
				failed = false;
				return cubeArrayList;
			}

			cubeArrayList = new ArrayList();
			Statement stmt = oracleConn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT CUBE_NAME, OWNER, DISPLAY_NAME from ALL_OLAP2_CUBES");

			// check for uniqueness of display name.	
			boolean displayName = true;
			HashSet hashSet = new HashSet();

			while(rs.next()) 
			{
				OracleCube oracleCube = new OracleCube();
				oracleCube.setRealName(rs.getString(1));
				oracleCube.setOwner(rs.getString(2));

				if(displayName) {
					String name = rs.getString(3);

					// Uses the same uniqueness rule as for measures. A name is added to the set
					// before getCubeProperties runs, so a cube dropped later still counts toward
					// uniqueness.
					if(name == null || name.equals("") || !hashSet.add(name))
					{
						displayName = false;

						// remove names already set.
						for(int i = 0; i < cubeArrayList.size(); i++) {
							oracleCube = (OracleCube)(cubeArrayList.get(i));
							oracleCube.setDisplayName(null);
						}
					}
					else {
						oracleCube.setDisplayName(rs.getString(3));
					}
				}

				// This may show default-value dialogs when fetchDefaults is true.
				if(getCubeProperties(oracleCube, fetchDefaults)) {
					cubeArrayList.add(oracleCube);
				}
			}

			rs.close();
			stmt.close();

			// An empty result throws, and the finally block then resets the cache.
			if(cubeArrayList.size() == 0) {
				throw new OlapException("Data source contains no cubes!");
			}

			failed = false;
		}
		finally {
			if(failed) {
				cubeArrayList = null;
			}

			close();
		}

		return cubeArrayList;
	}

	// performs join between two sources.
	Source performJoinWithSourcesAndObject(Source mainSource, Source valueSource, Object value)
	  throws OlapException
	{
		// Chooses the join overload by the runtime type of value; for example, an Integer 3 calls
		// join(valueSource, 3). A Short joins against valueSource.value(), and any other type,
		// such as Long, raises an OlapException.
		Source source = null;

		if(value instanceof String ) {
			source = mainSource.join(valueSource, (String)value);
		}
		else if(value instanceof Double ) {
			source = mainSource.join(valueSource, ((Double)value).doubleValue());
		}
		else if(value instanceof Date ) {
			source = mainSource.join(valueSource, (Date)value);	
		}
		else if(value instanceof Float ) {
			source = mainSource.join(valueSource, ((Float)value).floatValue());	
		}
		else if(value instanceof Integer ) {
			source = mainSource.join(valueSource, ((Integer)value).intValue());
		}
		else if(value instanceof Boolean ) {
			source = mainSource.join(valueSource, ((Boolean)value).booleanValue());
		}
		else if(value instanceof Short ) {
			source = mainSource.join(valueSource.value(), ((Short)value).shortValue());	
		}
		else {
			throw new OlapException("could not perform \"join\"");
		}

		return source;
	}

	// combine measures with information about what the user wants to see
	// and fill in the gaps by using the defaults for hierarchies.
	private void combineMeasuresAndDimensions(ArrayList measureList, ArrayList sourceDimList,
		ArrayList defaultArrayList)
	{
		// Rewrites each measure source in place. Default dimensions are joined hidden, so they
		// constrain the data without adding outputs. The user's dimensions are then joined from
		// the last selected to the first; getNextRow maps output i to dimension column i.
		int msize = measureList.size();
		int dsize = defaultArrayList.size();
		int osize = sourceDimList.size();

		// complete the defaults for each measure.
		for(int i = 0; i < msize; i++)
		{
			for(int j = 0; j < dsize; j++)
			{
				measureList.set(i, ((Source)measureList.get(i)).joinHidden
						((Source)defaultArrayList.get(j)));
			}
			// add the user defined dimensions.
			for(int j = osize - 1; j >= 0; j--)
			{
				measureList.set(i, ((Source)measureList.get(i)).join
					((Source)sourceDimList.get(j)));
			}
		}
	}

	// execute the cube selection and return the result as a table.
	// calculated measures are parsed into trees and evaluated per row.
	@Override
	public XNode execute(XCubeSelection cube, VariableTable vars, Principal user) throws OlapException
	{
		// drill through is not supported.
		if(cube.isDrillThrough()) {
			// Drill-through requests are rejected with a localized message before any connection
			// is made.
			throw new OlapMessage(Catalog.getCatalog().getString("viewer.olap.common.notSupportDrillThrough"));
		}

		try { 
			// This follows the same connect-or-fail pattern as getLevelMembers.
			if(!connected() && !connect()) {
				throw new OlapException("Could not connect!");
			}
		}
		catch(Exception e) {
			throw new OlapException(e);
		}

		ArrayList measureList = new ArrayList();

		ArrayList measureNames = new ArrayList();
		ArrayList measureHiddenList = new ArrayList();
		ArrayList measureHiddenNames = new ArrayList();

		ArrayList measureNamesCalc = new ArrayList();
		ArrayList calcMeasureList = new ArrayList();
		
		ArrayList sourceDimList = new ArrayList();
		ArrayList dimensionNames = new ArrayList();
		
		ArrayList defaultDimHiddenList = new ArrayList();
		ArrayList dimensionNamesHidden = new ArrayList();
		
		//stores the information of which dim has been selected
		HashMap dimSelected = new HashMap();
		ArrayList measureOrder = new ArrayList();

		ArrayList calcExpr = new ArrayList();
		
		// The domain must be an OracleDomain; the requested cube is looked up by name.
		XCube mainCube = ((OracleDomain)(getDomain())).getCube(cube.getCube());
		if(mainCube == null) {
			throw new OlapException(Catalog.getCatalog().getString("viewer.oraleOlapConnector.cubeNameInvalid"));
		}
		
		// allows both measure "String" objects and calculated measures "ExpressionRef"
		for(Enumeration e = cube.getMeasures(); e.hasMoreElements(); ) {
			Object obj = e.nextElement();

			if(obj instanceof String) {
				// measureOrder records "R" for a plain measure and "C" for a calculated one, in
				// request order. Both the column names and the row values follow it; for example,
				// Sales, calc Margin, Cost gives R, C, R.
				measureOrder.add("R");

				String measureName = (String) obj;
				OracleMeasure oracleMeasure = (OracleMeasure)mainCube.getMeasure(measureName);
				
				if(oracleMeasure == null) {
					closeQuietly();
					throw new OlapException("Invalid measure name (" + measureName + ")");
				}
				
				measureNames.add(measureName);
				// measureList stays index-aligned with measureNames.
				MdmObject mObj = getMdmObject(oracleMeasure.getUniqueID());
				measureList.add(((MdmMeasure)mObj).getSource());
			}
			else {
				measureOrder.add("C");
				calcExpr.add(obj);
			}
		}

		int index = 0;
	
		// parse all calculated expressions into AST trees
	 	while(index < calcExpr.size()) 
		{
			try 
			{
				ExpressionRef exp =  (ExpressionRef)calcExpr.get(index);
				String exp_string = exp.getExpression();
				
				OracleExprLexer lex = new OracleExprLexer(new StringReader(exp_string + '?'));
				OracleExprParser parser = new OracleExprParser(lex);
				parser.expr();
				AST temp = parser.getAST();
				// traverseASTTree registers each field reference that is not already requested as
				// a hidden measure, so its values get a cursor too.
				traverseASTTree(temp, measureList, measureNames, measureHiddenList, measureHiddenNames, mainCube);
				calcMeasureList.add(temp);
				measureNamesCalc.add(exp.getName());
				++index;
			}
			catch(Exception ex)
			{
				// Exceptions other than OlapException are logged and replaced by a generic
				// localized message.
				if(!(ex instanceof OlapException)) {
					ReportLog.print(ex, ReportLog.ERROR);
					ex =  new OlapException(Catalog.getCatalog().getString("Error Found") + '!');
				}

				throw (OlapException)ex;
			}     
		}
	
		// The query must request at least one measure, plain or calculated.
		if(measureNames.size() == 0 && measureNamesCalc.size() == 0) {
			throw new OlapException(Catalog.getCatalog().getString("viewer.oracleOlapConnector.queryContainsNoMeasure"));
		}
	
		// gather information of what is selected in the drop downs.
		for(Enumeration e = cube.getDimensions(); e.hasMoreElements();) 
		{
			String dim = (String)e.nextElement();
			OracleDimension oracleDim = (OracleDimension)mainCube.getDimension(dim);

			if(oracleDim == null) {
				closeQuietly();
				throw new OlapException("Invalid dimension name (" + dim + ")");
			}
			
			// Hierarchies of one primary dimension share this ID, so selecting two of them raises
			// a conflict message naming both.
			String dimID = oracleDim.getMdmDimensionID();
		
			if(dimSelected.get(dimID) != null) {
				String conflict = (String)dimSelected.get(dimID);
				throw new OlapMessage(Catalog.getCatalog().
					getString("viewer.oracleOlapConnector.hierarchyConflict",
					new String[]{conflict, dim}));
			}

			dimSelected.put(dimID, dim);
		
			Source levelValues;
			
			XCubeSelection.Path path = cube.getPath(dim);

			// With no path, the dimension contributes its top-level values; otherwise it
			// contributes the children of the last path element's value.
			if(path == null || path.getLength() < 1) {
				levelValues = getValuesForTopLevel(oracleDim);
			}
			else {
				// this array should hold only one element (i.e. the top val)
				// if there is more than one element, the last one is taken to be the top val
				XCubeSelection.PathElement selpe = (path.getElementAt(path.getLength() - 1));

				levelValues = getChildrenOfLevelValue((OracleHierDimension)oracleDim,
					(selpe.getValue()));
			}

			// dimensionNames and sourceDimList stay index-aligned and set the dimension column
			// order.
			dimensionNames.add(dim);
			sourceDimList.add(levelValues);
		}
	
		if(dimensionNames.size() == 0) {
			throw new OlapException(Catalog.getCatalog().getString("viewer.oracleOlapConnector.queryContainsNoDim"));
		}
		
		Source measureSource = null;
		// selected measure from standard or calculated measures.
		if(measureList.size() > 0) {
			// The first visible measure, or failing that the first hidden one, sets how many
			// dimension inputs still need filling.
			measureSource = (Source) measureList.get(0);
		}
		else {
			// calculated measure is referencing atleast one other measure or 
			// in query, select at least one measure directly

			if(measureHiddenList.size() > 0) {
				measureSource = (Source) measureHiddenList.get(0);				
			}
		}
	
		if(measureSource == null) {
			throw new OlapException("Query has no measures specified!\nAll queries must include atleast " + 
				"one measure or a calculated measure with an existing measure in the calculation.");	
	    }

		// calculate how many more dimensions we need to "join"
		int numDimToFillIn = measureSource.getInputs().size() - sourceDimList.size();
		
		// fill in dimensions that user selected as topmost level so as to satisfy the 
		// input requirements of the measure source.
		if(numDimToFillIn > 0) {
			// The count to fill is the measure's inputs minus the selected dimensions; for
			// example, 4 inputs and 2 selected leaves 2. Candidates are taken in the cube's
			// dimension order.
			Enumeration enum1 = mainCube.getDimensions();

			while(enum1.hasMoreElements() && numDimToFillIn > 0)
			{
				OracleDimension oracleDim1 = (OracleDimension)(enum1.nextElement());
				String key = oracleDim1.getMdmDimensionID();
				
				// check with the HashMap that stores which dim has been picked.
				if(oracleDim1.isDefaultHierarchyOrList() && dimSelected.get(key) == null)
				{
					// Only a default hierarchy or list dimension whose dimension is not yet
					// selected qualifies. Without a stored default, the first top-level value is
					// used; otherwise, the top-level member equal to the stored value.
					Object value = oracleDim1.getDefaultValue();
					Source topLevelSource = getValuesForTopLevel(oracleDim1);
		            
					if(value == null) {
						defaultDimHiddenList.add(topLevelSource.first());
					}
					else {
						defaultDimHiddenList.add(performJoinWithSourcesAndObject(
							topLevelSource, topLevelSource.value(), value));
					}
					
					// add the dimension to the list of know hidden or default dimensions.
					dimensionNamesHidden.add(oracleDim1.getName());
					// Marking the dimension as selected keeps another hierarchy of it from being
					// filled in as well.
					dimSelected.put(key, oracleDim1.getName());
					numDimToFillIn--;
				}
			}
		}
			
		// combine measures with dimensions that have been selected/inferred.
		combineMeasuresAndDimensions(measureList, sourceDimList, defaultDimHiddenList);
		// Hidden measures get the same joins, so their cursors run through the same positions as
		// the visible ones.
		combineMeasuresAndDimensions(measureHiddenList, sourceDimList, defaultDimHiddenList);

		// count the columns.
		int ncol = dimensionNames.size();
		int measuresSize = measureNames.size();
		int calcSize = measureNamesCalc.size();
		
		// Columns are the dimensions first, then visible and calculated measures interleaved in
		// request order.
		int ncolAll = ncol + measuresSize + calcSize;
		Object[] columnNames = new Object[ncolAll];
		
		for(int i = 0; i < ncol; i++) {
			columnNames[i] = (String)dimensionNames.get(i);
		}

		//Spaces for measures and their calculated measures are allocated for columns names.
		int i = 0;
		int n = 0;
		int m = 0;

		// n walks measureOrder, while i and m index the visible and calculated name lists. For
		// example, R, C, R with [Sales, Cost] and [Margin] gives Sales, Margin, Cost.
		while(n < measuresSize + calcSize) 
		{
			if(measureOrder.get(n).equals("R"))
				columnNames[ncol + n] = measureNames.get(i++);
			else
				columnNames[ncol + n] = measureNamesCalc.get(m++);
			n++;
		}
	
		// Creating the table commits and opens every cursor; the connection stays open until the
		// table closes it.
		XTableNode table = new Table(ncol + measuresSize + calcSize, measureList,
		        measureNames, measureHiddenList, measureHiddenNames, calcMeasureList, columnNames,
			cube.isSuppressBlankRows(), measureOrder);

		table.setName("table1");
		return table;
	}
	
	//this function traverses the AST tree and creates a source for each new measure measure. The order of this source
	//is used to determine the order of the measure in which the sources are combined together
	private void traverseASTTree(AST node, ArrayList measureList, ArrayList measureNames,
			ArrayList measureHiddenList, ArrayList measureHiddenNames, XCube cube) throws OlapException
	{
	
		// A null node ends the recursion, for example the missing second child of a unary
		// operator.
		if(node != null)
		{
			String text = node.getText();
		
			try 
			{
				// Numeric constants need no source.
				Double.parseDouble(node.getText());
				//Don't create source. Do nothing
				return;
			}	
			catch(NumberFormatException ex) 
			{
				// not a constant
			}
		
			// A field reference already among the visible or hidden measures is skipped, so each
			// measure gets exactly one source.
			if(text.endsWith("']") && text.startsWith("field['"))
			{
				String measureName = text.substring(7, text.length() - 2);
				int k = measureNames.indexOf(measureName);

				if(k >= 0) {
					//Measure is already there
				}	
				else if((k = measureHiddenNames.indexOf(measureName)) >= 0) {
					//Already processed
				}	
				else
				{
					OracleMeasure oracleMeas = (OracleMeasure)cube.getMeasure(measureName);
					if(oracleMeas == null) {
						closeQuietly();
						throw new OlapException("Invalid measure name (" + measureName + ")");
					}
		
					MdmObject mObj = getMdmObject(oracleMeas.getUniqueID());
					measureHiddenList.add(((MdmMeasure)mObj).getSource());
					measureHiddenNames.add(measureName);
				}		
			}
			else
			{
				// Operator nodes recurse into the first child and its sibling, matching how
				// processCalcMeasure later evaluates them.
				traverseASTTree(node.getFirstChild(), measureList, measureNames, measureHiddenList, measureHiddenNames,
					cube);
				traverseASTTree(node.getFirstChild().getNextSibling(), measureList, measureNames, measureHiddenList,
					measureHiddenNames, cube);
			}		
		}			
	}
		
	//nested class table
	class Table extends XTableNode {
	
		// multi-dimensional tables are "flattened" into a two-dimensional tables. Each column
		// is a separate dimension.
		public Table(int ncol, ArrayList measureList, ArrayList measureNames,
			ArrayList measureHiddenList, ArrayList measureHiddenNames, ArrayList calcMeasureList, Object[] firstRow,
			boolean isSuppressBlankRows, ArrayList measureOrder)
			throws OlapException
		{
			// currentRow starts as the header array, so getObject returns column names until the
			// first next().
			this.ncol = ncol;
			this.currentRow = firstRow;
			this.headerRow = firstRow;
			 //Gets a compound cursor
			 setUpCursor(measureList, measureNames, measureHiddenList, measureHiddenNames, calcMeasureList,
			 	 firstRow, isSuppressBlankRows, measureOrder);
		}

		@Override
		public boolean next()
		{
			// Reads rows until one is not blank, or the cursor ends, or cancel() is called. idx
			// counts the reads, and read 0 uses the cursor's starting position without advancing.
			boolean valid = false;
			
			try {
				while(!cancelled && getNextRow(idx++)) {
					if(!blankRow) {
						valid = true;
						break;
					}
				}
		    
				// With no further valid row, the connector's connection is closed.
				if(!valid) {
					close();
				}
			}
			catch(OlapException ee) {
				// Errors are logged and the table closed; next() then returns false.
				close();
				ReportLog.print(ee, ReportLog.ERROR);
			}

			return valid;
		}
	
		@Override
		public int getColCount() {
			return ncol;
		}

		@Override
		public String getName(int col) {
			// Header names are the strings built in execute.
			return (String) headerRow[col];
		}

		@Override
		public Class getType(int col) 
		{
			// The type comes from the current cell, so it can change from row to row, and a null
			// cell gives null.
			return (currentRow[col] != null) ? currentRow[col].getClass() : null;	
		}

		@Override
		public Object getObject(int col) 
		{
			// Indexes past the current row return null.
			return col < currentRow.length ? currentRow[col] : null;
		}

		@Override
		public XMetaInfo getXMetaInfo(int col) 
		{
			return null;
		}
	
		@Override
		public boolean rewind() {
			// Cursors only move forward, so rewind always fails.
			return false;
		}

		@Override
		public boolean isRewindable() {
			return false;
		}
		
		@Override
		public void cancel() {
			// The flag is checked before each row read in next().
			cancelled = true;
		}

		@Override
		public void close() 
		{
			try {
				// Closes the enclosing connector; this drops the providers that every other method
				// of the connector relies on.
				OracleOlapConnector.this.close();
			}
			catch(SQLException ee) {
				ReportLog.print(ee, ReportLog.ERROR);
			}
		}
		
		//Get compound cursor for all the measures. If there are no dimensions then dimCursorArrayList will be empty
		private void setUpCursor(ArrayList measureList, ArrayList measureNames,
			ArrayList measureHiddenList, ArrayList measureHiddenNames, ArrayList calcMeasureList,
			 Object[] measureRow, boolean isSuppressBlankRows, ArrayList measureOrder) throws OlapException
		{
		    //copy calculated measures
			calcMeasures = calcMeasureList;
			//and their names
			measuresName = measureNames;
			// These lists are shared with execute, not copied.
			measuresHiddenName = measureHiddenNames;
			//gets the sizes
			measureSize = measureList.size();
			measureHiddenSize = measureHiddenList.size();
			calcMeasuresSize = calcMeasureList.size();
			//get the boolean isSuppressBlankRows
			this.isSuppressBlankRows = isSuppressBlankRows;
			//gets the measure info to process the calculated measures
			this.measureOrder = measureOrder;

			// One commit covers all the cursors below, which are created without their own commit.
			commitCurrentTransaction();
			for(int i = 0; i < measureSize; i++)
				cursorArrayList.add(createCursorFromSource((Source) measureList.get(i)));
			for(int i = 0; i < measureHiddenSize; i++)
				cursorHiddenArrayList.add(createCursorFromSource((Source) measureHiddenList.get(i)));

			if(measureSize > 0)
			{
				// numDims is the number of dimension outputs of the first combined source. The
				// first visible measure's cursor drives the rows, or the first hidden one's if
				// there are no visible measures.
				numDims = ((Source)(measureList.get(0))).getOutputs().size();
				//Sets up the compound cursor if numDims > 0, so that cursor can be used to iterate through it and the value cursor
				//both in the case of compound cursor and normal cursor
				cursor = (Cursor) cursorArrayList.get(0);
			}
			else if(measureHiddenList.size() > 0)
			{
				numDims = ((Source)(measureHiddenList.get(0))).getOutputs().size();
				cursor = (Cursor) cursorHiddenArrayList.get(0);
			}
		}
	
		//function that returns the next row in the cursor
		private boolean getNextRow(int index) throws OlapException
		{
			// A row holds the dimension values, then the visible and calculated measures; hidden
			// measure values are kept aside for evaluating the calculated ones. When there are no
			// dimension outputs, no row is ever returned.
			Object[] row = new Object[numDims + measureSize + calcMeasuresSize];
			Object[] measureRow = new Object[measureSize];
			Object[] measureHiddenRow = new Object[measureHiddenSize];
    
			// The dimension values are stored first and only the non-hidden measures
			if ((index == 0 || cursor.next()) && numDims > 0) {
				if(numDims > 0)
				{
					CompoundCursor compoundCursor = (CompoundCursor) cursor;
	                		//for each dimension, store the value in the current row
					for(int i = 0; i < numDims; i++)
					{
						// Each dimension output is itself a compound cursor, with the label as its
						// first output and the element in its value cursor.
						CompoundCursor temp = (CompoundCursor)compoundCursor.getOutputs().get(i);

						// extract the label to use
						String label =
							((ValueCursor)temp.getOutputs().get(0)).getCurrentString();
						Object value =
							temp.getValueCursor().getCurrentValue();
				
						// The blank-label fallback is the same as in arrayListOfSourceValues.
						if(label == null || label.toString().length() == 0) {
							label = value.toString();
							int lastIdx = label.lastIndexOf("::");

							if(lastIdx != -1) {
								label = label.substring(label.lastIndexOf("::") + 2);
							}
						}
							
					    // create LevelValue for being used to set the dimension 
					    // value to the new displayName label	
						row[i] = new LevelValue(label, value);
					}
				} 
				//Get the measure info
				for(int i = 0; i < measureSize; i++)
				{
					Cursor cur = (Cursor)(cursorArrayList.get(i));
					// With dimensions, each measure cursor is compound and its value cursor holds
					// the measure value at the current position.
					ValueCursor vcursor = (numDims > 0) ? ((CompoundCursor) cur).getValueCursor() : (ValueCursor)cur;
					measureRow[i] = vcursor.getCurrentValue();
				}
			
				//Values of the hidden measures referenced by calculated measures
				for(int i = 0; i < measureHiddenSize; i++)
				{
					Cursor cur = (Cursor)(cursorHiddenArrayList.get(i));
					ValueCursor vcursor = (numDims > 0) ? ((CompoundCursor) cur).getValueCursor() : (ValueCursor)cur;
					measureHiddenRow[i] = vcursor.getCurrentValue();
				}
			
				// j and m pair measureOrder with the visible values and the calculation trees, as
				// in execute's column loop.
				int j = 0;
				int m = 0;//measures
				for(int i = 0; i < measureSize + calcMeasuresSize; i++)
				{
					//No processing needed
					if(measureOrder.get(i).equals("R"))
						row[numDims + i] = measureRow[j++];
					else
					{
						//Calculate the exp
						row[numDims + i] = processCalcMeasure(measureRow, measuresName,
							measureHiddenRow, measuresHiddenName, (AST)calcMeasures.get(m++));
					}
				}
			}
			else {
				return false;
			}
			
			//isBlank is used to determine if the row is blank and the parameter isSuppressBlankRows is used to signify whether
			//users want to see the empty rows
			boolean isBlank = true;
			// A row is blank when every measure and calculated cell is null or an empty string;
			// for example [EAST, null, ""] is blank. The check runs only when blank rows are
			// suppressed.
			if(isSuppressBlankRows)
			{
				int size = measureSize + numDims + calcMeasuresSize;
				for(int k = numDims; k < size; k++)
				{
					if(row[k] != null && !((row[k] instanceof String) && 
						((String)row[k]).equals("")))
					{
						isBlank = false;
						break;
					}
				}
			}
	
			//Move forward
			for(int j = 1; j < measureSize; j++)
				((Cursor)cursorArrayList.get(j)).next();
			
			// The driving cursor was advanced by cursor.next() at the start of the read. The other
			// visible cursors move from index 1, and the hidden ones from index 0, or from 1 when
			// hidden[0] is the driver. Values line up only while every cursor has the same number
			// of positions.
			for(int j = (measureSize == 0) ? 1 : 0; j < measureHiddenSize; j++)
				((Cursor)cursorHiddenArrayList.get(j)).next();
			
			currentRow = row;
			// blankRow can be true only when suppression is on, so next() returns every row
			// otherwise.
			blankRow = isSuppressBlankRows && isBlank;
			return true;
		}

		Object[] currentRow = null;
		Object[] headerRow = null;
	
		int ncol;
		/**
		 * idx counts rows read; 0 marks the first read, which must not advance the driving cursor.
		 */
		int idx = 0;
		boolean cancelled = false;
		boolean blankRow = false;

		int numDims = 0;
		boolean isSuppressBlankRows = false;
		ArrayList cursorArrayList = new ArrayList();
		ArrayList cursorHiddenArrayList = new ArrayList();
		ArrayList dimCursorArrayList = new ArrayList();
		ArrayList measuresName = null;
		ArrayList measuresHiddenName = null;
		ArrayList calcMeasures = null;
		ArrayList measureOrder = null;
		int measureSize = 0;
		int measureHiddenSize = 0;
		int calcMeasuresSize = 0;
		/**
		 * The driving cursor whose next() ends the row sequence.
		 */
		Cursor cursor = null;
	}

	// connection information.
	ArrayList cubeArrayList = null;
	/**
	 * Connection and providers are set by connect() and reset by close().
	 */
	OracleConnection oracleConn = null;
	ExpressTransactionProvider transactionProvider = null;
	ExpressDataProvider dataProvider = null;
	MdmMetadataProvider mdmMetadataProvider = null;
	/**
	 * Data type IDs cached by retrieveFMOs; close() does not clear them.
	 */
	String stringFMO_ID = null;
	String numberFMO_ID = null;
	String doubleFMO_ID = null;
	String floatFMO_ID = null;
	String integerFMO_ID = null;
	String shortFMO_ID = null;
	String dateFMO_ID = null;
	String booleanFMO_ID = null;
	String emptyFMO_ID = null;
	String valueFMO_ID = null;
	String voidFMO_ID = null;
}
