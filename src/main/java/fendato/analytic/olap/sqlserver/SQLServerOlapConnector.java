package fendato.analytic.olap.sqlserver;

import fendato.analytic.olap.sqlserver.stub.MsXmlAnalysisSoapStub;
import fendato.analytic.olap.sqlserver.stub._Discover_Properties;
import fendato.analytic.olap.sqlserver.stub._Discover_Restrictions;
import fendato.analytic.olap.sqlserver.stub._ExecuteResponse_return;
import fendato.analytic.olap.sqlserver.stub._Execute_Command;
import fendato.analytic.olap.sqlserver.stub._Execute_Properties;
import fendato.report.ReportLog;
import fendato.uql.OlapProcessor;
import fendato.uql.VariableTable;
import fendato.uql.XCubeSelection;
import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XTableNode;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.util.LevelValue;
import fendato.uql.util.OlapException;
import fendato.uql.util.OlapMessage;
import fendato.util.Catalog;
import fendato.util.IteratorEnumeration;

import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;

/**
 * This is the class which holds all of the code for connecting to the
 * SQL Server OLAP server database.  It handles making all of the
 * actual SOAP requests and parsing the XML responses. It also
 * extends <tt>OlapProcessor</tt> so that it
 * can be called by the application in order to request
 * data.
 */
public class SQLServerOlapConnector extends OlapProcessor {
    /**
     * Stub for the Microsoft SQLServer OLAP Data Service
     * Web Application
     */
    private MsXmlAnalysisSoapStub stub;

    /**
     * Type of request to send to the XML Services API to get info
     * about the datasources on the server.
     */
    private final static String DATASOURCES_REQUEST = "DISCOVER_DATASOURCES";

    /**
     * Type of request to send to the XML Services API to get
     * a list of catalogs on the server
     */
    private final static String CATALOGS_REQUEST = "DBSCHEMA_CATALOGS";

    /**
     * Type of request to send to the XML Services API to get
     * a list of cubes.
     */
    private final static String CUBES_REQUEST = "MDSCHEMA_CUBES";

    /**
     * Type of request to send to the XML Services API to get info
     * about the dimensions for a particular cube.
     */
    private final static String DIMENSIONS_REQUEST = "MDSCHEMA_DIMENSIONS";

    /**
     * Type of request to send to the XML Services API to get info
     * about the hierarchies of a particular dimension.
     */
    private final static String HIERARCHIES_REQUEST = "MDSCHEMA_HIERARCHIES";

    /**
     * Type of request to send to the XML Services API to get the
     * levels for a particular hierarchy within a dimension.
     */
    private final static String LEVELS_REQUEST = "MDSCHEMA_LEVELS";

    /**
     * Type of request to send to the XML Services API to get the
     * names of all the measures for the cube.
     */
    private final static String MEASURES_REQUEST = "MDSCHEMA_MEASURES";

    /**
     * Connect to the server. Return false if domain is not set up.
     */
    private boolean connect() throws Exception {
      // Every request method depends on this check before touching the stub.
      if(!(getDomain() instanceof SQLServerDomain)) {
		      ReportLog.print("SQLServerOlapConnector: Domain not set.", ReportLog.ERROR);
		      return false;    
      }
      
      // The stub is built once from the domain URL and reused for every later request.
      if(stub == null) {
		    // Instantiate the Stub Object which talks to the SQL XML Services
		    URL url = new URL (((SQLServerDomain) getDomain()).getURL());
		    stub = new MsXmlAnalysisSoapStub (url, null);
      }
      return true;
    }

	/**
	 * Test a connection.
	 */
	public void test() throws Exception {
		String[] cnames = getCatalogs(((SQLServerDomain) getDomain()).getCatalogName());

		// The configured catalog name, used as the restriction, must match exactly one catalog.
		if (cnames == null || cnames.length != 1) {
			throw new OlapException(Catalog.getCatalog().getString("common.catalog.nameInvalid"));
		}
	}

    /**
     *  Returns a list of the data sources present on the remote server.
     */
    public Map getDataSources() throws Exception {
      if(!connect()) return null;
      // Get the array of data sources and their format
      Hashtable table = new Hashtable();
	  _Discover_Restrictions restrictions = new _Discover_Restrictions();
      Object[] obj = stub.discover(DATASOURCES_REQUEST, restrictions, new _Discover_Properties()).
	      get_any()[0].getChildren().toArray();
      // Move past the "schema" tag and go on
      for(int i = 1; i < obj.length; i++) {
		MessageElement elem = (MessageElement) obj[i];
		if(elem.getName().equals("row")) {
	    	Object[] row = elem.getChildren().toArray();
	    	String name = null, info = null;
	    	for(int n = 0; n < row.length; n++) {
				MessageElement el = (MessageElement) row[n];
				if(el != null) {
		    		String tagName = el.getName();
		    		String value = el.getValue();
		    		if(tagName.equals("DataSourceName"))   name = value;
		    		if(tagName.equals("DataSourceInfo"))   info = value;
				}
	    	}
	    	table.put(name, info);
		}
      }
      return table;
    }

    /**
     * Returns a list of the catalogs present on the remote server.
     */
    public String[] getCatalogs() throws Exception {
      return getCatalogs(null);
    }

    /**
     * Returns a list of the catalogs present on the remote server,
     * restricted to the given catalog name when it is not null.
     */
    private String[] getCatalogs(String oname) throws Exception {
      	if(!connect()) return null;
      
		// This will send an array of the properties and their values
		MessageElement[] properties = new MessageElement[1];
		// This will send an array of the restrictions and their values
		MessageElement[] restrictions = new MessageElement[1];
		// Add stuff to the properties array
		properties[0] = new MessageElement("urn:schemas-microsoft-com:xml-analysis", "PropertyList");
		((MessageElement) properties[0].addChildElement("DataSourceInfo")).
	    	setObjectValue(((SQLServerDomain) getDomain()).getDatasourceInfo());
		((MessageElement) properties[0].addChildElement("Format")).setObjectValue("Tabular");
		// Add stuff to the restrictions array
		restrictions[0] = new MessageElement("urn:schemas-microsoft-com:xml-analysis", "RestrictionList");
		if(oname != null)
			((MessageElement) restrictions[0].addChildElement("CATALOG_NAME")).setObjectValue(oname);
	
		_Discover_Properties props = new _Discover_Properties();
		props.set_any(properties);
		_Discover_Restrictions rest = new _Discover_Restrictions();
		rest.set_any(restrictions);	
		// Get the array of catalogs and columns
		Object[] obj = stub.discover(CATALOGS_REQUEST, rest, props).get_any()[0].getChildren().toArray();
		// One slot per child after the schema element. Children that are not rows leave null
		// entries.
		String[] ret = new String[obj.length - 1];
		// Move past the "schema" tag and go on
		for(int i = 1; i < obj.length; i++) {
	    	MessageElement elem = (MessageElement) obj[i];
	    	
	    	if(elem.getName().equals("row")) {
				Object[] row = elem.getChildren().toArray();
				String name = null;
				for(int n = 0; n < row.length; n++) {
		    		MessageElement el = (MessageElement) row[n];
		    		if(el != null) {
						String tagName = el.getName();
						String value = el.getValue();
						if(tagName.equals("CATALOG_NAME"))   name = value;
		    		}
				}
				ret[i - 1] = name;
			}	
		}
    
		return ret;
    }

     /**
     * Return an enumeration of the cubes found in the database
     */
    public Collection getCubes() throws Exception {
	  	// Send the server the following restriction names & values
		Hashtable restrictions = new Hashtable();
		restrictions.put("CATALOG_NAME", ((SQLServerDomain) getDomain()).getCatalogName());
		
		// Send the server the following property names & values
		Hashtable properties = new Hashtable();
		properties.put("Catalog", ((SQLServerDomain) getDomain()).getCatalogName());
		
		// Make the request
		return makeRequestCall(CUBES_REQUEST, restrictions, properties);
    }
    
    /**
     *  Returns a collection of <tt>Dimension</tt> objects.  Makes a request
     *  to the server for the call
     */
    private Collection getDimensions(String cname) throws Exception {
		// Send the server the following restriction names & values
		Hashtable restrictions = new Hashtable();
		restrictions.put("CATALOG_NAME", ((SQLServerDomain) getDomain()).getCatalogName());
		restrictions.put("CUBE_NAME", cname);
			
		Hashtable properties = new Hashtable();
		properties.put("Catalog", ((SQLServerDomain) getDomain()).getCatalogName());
		return makeRequestCall(DIMENSIONS_REQUEST, restrictions, properties);
    }

    /**
     * Returns the measures of the cube.
     */
    private Collection getMeasures(String cname) throws Exception {
		// Send the server the following restriction names & values
		Hashtable restrictions = new Hashtable();
		restrictions.put("CATALOG_NAME", ((SQLServerDomain) getDomain()).getCatalogName());
		restrictions.put("CUBE_NAME", cname);
			
		Hashtable properties = new Hashtable();
		properties.put("Catalog", ((SQLServerDomain) getDomain()).getCatalogName());
		return makeRequestCall(MEASURES_REQUEST, restrictions, properties);
    }

    /**
     * Returns a collection of arrays.  In each array index[0] is
     * the Hierarchy Name and index[1] the Hierarchy Unique name.
     */
    private Collection getHierarchies(String duname, String cname) throws Exception {
		// Send the server the following restriction names & values
		Hashtable restrictions = new Hashtable();
		restrictions.put("CATALOG_NAME", ((SQLServerDomain) getDomain()).getCatalogName());
		restrictions.put("CUBE_NAME", cname);
		restrictions.put("DIMENSION_UNIQUE_NAME", duname);
			
		Hashtable properties = new Hashtable();
		properties.put("Catalog", ((SQLServerDomain) getDomain()).getCatalogName());
		return makeRequestCall(HIERARCHIES_REQUEST, restrictions, properties);
    }

    /**
     * Similar to getHierarchies();
     */
    private Collection getLevels(String duname, String huname, String cname) throws Exception {
		// Send the server the following restriction names & values
		Hashtable restrictions = new Hashtable();
		restrictions.put("CATALOG_NAME", ((SQLServerDomain) getDomain()).getCatalogName());
		restrictions.put("CUBE_NAME", cname);
		restrictions.put("DIMENSION_UNIQUE_NAME", duname);
		// Without a hierarchy name, levels for every hierarchy of the dimension are requested.
		if(huname != null)
			restrictions.put("HIERARCHY_UNIQUE_NAME", huname);
			
		Hashtable properties = new Hashtable();
		properties.put("Catalog", ((SQLServerDomain) getDomain()).getCatalogName());
		return makeRequestCall(LEVELS_REQUEST, restrictions, properties);
    }

    /**
   	 * Get all the level members which belong to the level path.
     * @return level member value.
     */
    @Override
    public Enumeration getLevelMembers(String cname, String dimension, String level, Object[] path,
									   VariableTable vars, Principal principal) throws Exception {
		StringBuffer buf = new StringBuffer();
		SQLServerCube cube = (SQLServerCube) ((SQLServerDomain) getDomain()).getCube(cname); 

		if(cube == null) {
	    	throw new OlapException(Catalog.getCatalog().getString("viewer.olap." +
							"sqlolap.invalidCubeName"));
		}

		SQLServerDimension dim = 
	    	(SQLServerDimension) cube.getDimension(dimension);

		if(dim == null) {
	    	throw new OlapException(Catalog.getCatalog().getString(
									"viewer.olap.sqlolap.invalidDimensionName"));
		}

		buf.append("SELECT {[").append(quoteName(dim.getDimensionName())).append("]");
		if(dim.isHierarchy()) {
	    	buf.append(".[").append(quoteName(dim.getHierarchyName())).append("]"); 
		}

		int len = path == null ? 0 : path.length;

		for(int i = 0; i < len; i++) {
	    	String elem = (String) path[i];
	    	// Only the text after the first '=' is used, so "Region=East" gives "East". Without
	    	// '=', indexOf returns -1 and the whole string is kept.
	    	String mname = elem.substring(elem.indexOf("=") + 1);
	    	buf.append(".[").append(quoteName(mname)).append("]"); 
		}

		if(len > 0) {
	  		buf.append(".Children");
		}
		else if(dim.getLevelCount() > 0 && !dim.getLevelAt(0).getName().equals("(All)")) {
	    	buf.append(".[").append(quoteName(dim.getLevelAt(0).getName())).append("].Members");
		}

		buf.append("} on columns FROM [").append(quoteName(cname)).append("]");
      
		// The statement is built from the domain's cube metadata before any connection is
		// attempted.
		if(!connect()) return null;	

		ArrayList values = new ArrayList();

		MessageElement[] statement = new MessageElement[1];
		statement[0] = new MessageElement("urn:schemas-microsoft-com:xml-analysis", "Statement");
		statement[0].setObjectValue(buf.toString());
		MessageElement[] properties = new MessageElement[1];
		properties[0] = new MessageElement("urn:schemas-microsoft-com:xml-analysis", "PropertyList");
		((MessageElement) properties[0].addChildElement("DataSourceInfo")).
			setObjectValue(((SQLServerDomain) getDomain()).getDatasourceInfo());
		((MessageElement) properties[0].addChildElement("Catalog")).
			setObjectValue(((SQLServerDomain) getDomain()).getCatalogName());		
		((MessageElement) properties[0].addChildElement("Format")).setObjectValue("Multidimensional");
		((MessageElement) properties[0].addChildElement("AxisFormat")).setObjectValue("TupleFormat");

		_Execute_Command execute = new _Execute_Command();
		_Execute_Properties executeProperties = new _Execute_Properties();

		execute.set_any(statement);
		executeProperties.set_any(properties);
		_ExecuteResponse_return rv = stub.execute(execute, executeProperties);


		Object[] obj = rv.get_any()[0].getChildren().toArray();
		// The third child of the response root is taken as the axes list, and its first axis holds
		// the requested members.
		Object[] axes = ((MessageElement) obj[2]).getChildren().toArray();
		obj = ((MessageElement) axes[0]).getChildren().toArray();

		MessageElement pos = (MessageElement) obj[0];
		// An axis with no positions yields an empty enumeration.
		if(pos.getChildren() == null)
	    	return new Vector(0).elements();
		
		obj = pos.getChildren().toArray();

		for(int i = 0; i < obj.length; i++) {
	    	MessageElement elem = (MessageElement) obj[i];
	    	Object[] tmem = ((MessageElement) elem.getChildren().toArray()[0]).getChildren().toArray();
	    	for (int j=0; j<tmem.length; j++) {
				MessageElement e = (MessageElement) tmem[j];
				if(e != null) {
		    		String tagName = e.getName();

		    		if(tagName.equals("Caption")) {
						// The caption serves as both parts of the level value.
						values.add(new LevelValue(e.getValue() , e.getValue()));
		    		}
				}
	    	}
		}

		return new IteratorEnumeration(values.iterator());
   	 }
    
    /**
     * Sends requests to the Microsoft SQL Server's XML Services API. 
     * It parses the response and 
     * puts the data into <tt>Dimension</tt>, <tt>Measure</tt>, or
     * <tt>Level</tt> specific objects before returning them in a
     * <tt>ArrayList</tt>
     */
    private Collection makeRequestCall(String queryName, Hashtable restrictions,
									   Hashtable properties) throws Exception {
		// Unlike the other callers, this returns an empty list rather than null when no SQL Server
		// domain is set.
		if(!connect()) return new ArrayList();
		
		// This will send an array of the restriction names and their values
		MessageElement[] restrictionElements = new MessageElement[1];
		restrictionElements[0] = new MessageElement("urn:schemas-microsoft-com:xml-analysis", "RestrictionList");
		// Add the required fields for this request
		Enumeration e = restrictions.keys();
		while(e.hasMoreElements()) {
	    	String key = (String) e.nextElement();
	    	((MessageElement) restrictionElements[0].addChildElement(key)).setObjectValue(restrictions.get(key));
		}
	
		// This will send an array of the properties names and their values
		MessageElement[] propertyElements = new MessageElement[1];
		propertyElements[0] = new MessageElement("urn:schemas-microsoft-com:xml-analysis", "PropertyList");
		((MessageElement) propertyElements[0].addChildElement("DataSourceInfo")).
	    	setObjectValue(((SQLServerDomain) getDomain()).getDatasourceInfo());
		((MessageElement) propertyElements[0].addChildElement("Format")).setObjectValue("Tabular");
		
		e = properties.keys();
		while(e.hasMoreElements()) {
	    	String propertyName = (String) e.nextElement();
	    	((MessageElement) propertyElements[0].addChildElement(propertyName)).
				setObjectValue(properties.get(propertyName));
		}
	
		// Send the discover request
		_Discover_Restrictions res = new _Discover_Restrictions();
		_Discover_Properties props = new _Discover_Properties();		
		res.set_any(restrictionElements);
		props.set_any(propertyElements);
	
		Object[] obj = stub.discover(queryName, res, props).get_any()[0].getChildren().toArray();
		
		ArrayList list = new ArrayList();
	
		if(queryName.equals(CUBES_REQUEST)) {
	    	// Move past the "schema" tag and go on
	    	l1: 
	    	for(int i = 1; i < obj.length; i++) {
				MessageElement elem = (MessageElement) obj[i];
				SQLServerCube cube = new SQLServerCube();
				
				if(elem.getName().equals("row")) {
					Object[] row = elem.getChildren().toArray();
					for(int n = 0; n < row.length; n++) {
			    		MessageElement el = (MessageElement) row[n];
			    		if(el != null) {
							String tagName = el.getName();
							String value = el.getValue();
							if(tagName.equals("CUBE_NAME"))   {
								cube.setName(value);
							}
							if(tagName.equals("BASE_CUBE_NAME")) {
								if(value != null && value.length() != 0) {
					    			// skip cubes that are based on another cube
					    			continue l1;
								}
			    			}
			    		}
			    	}
			    }
	
			    // Each cube costs two further discover calls, and each dimension in turn costs
			    // hierarchy and level calls.
			    cube.setDimensions((ArrayList) getDimensions(cube.getName()));
			    cube.setMeasures((ArrayList) getMeasures(cube.getName()));
			    list.add(cube);
			}
		}
		else if(queryName.equals(DIMENSIONS_REQUEST)) {
	    	for(int i = 1; i < obj.length; i++) {
				MessageElement elem = (MessageElement) obj[i];
				SQLServerDimension dimension = new SQLServerDimension();
	    		if(elem.getName().equals("row")) {
					Object[] row = elem.getChildren().toArray();
	    	    	for(int n = 0; n < row.length; n++) 
	    	    	{
			        	MessageElement el = (MessageElement) row[n];
			        	if(el != null) {
							String tagName = el.getName();
							String value = el.getValue();

							if(tagName.equals("DIMENSION_NAME"))   
								dimension.setDimensionName(value);
							else if(tagName.equals("DIMENSION_UNIQUE_NAME")) 
								dimension.setUniqueName(value);
							else if(tagName.equals("DIMENSION_TYPE")) 
							    dimension.setType(value);
			        	}
	    	    	}
	        	}

				// The Measures dimension is left out. Every other dimension yields one clone per
				// hierarchy, so a dimension with no hierarchies adds nothing.
				if(!dimension.getName().equals("Measures")) {
					ArrayList hierarchies = (ArrayList)
						getHierarchies(dimension.getUniqueName(),
							   (String) restrictions.get("CUBE_NAME"));
					for(int hn = 0; hn < hierarchies.size(); hn++) {
					    SQLServerDimension hierarchy = (SQLServerDimension) dimension.clone();
					    String[] h = (String[]) hierarchies.get(hn);
					    hierarchy.setHierarchyName(h[0]);
					    hierarchy.setHierarchyUniqueName(h[1]);
					    hierarchy.setLevels(getLevels(hierarchy.getUniqueName(),
							hierarchy.getHierarchyUniqueName(),
							(String) restrictions.get("CUBE_NAME")));
					    list.add(hierarchy);
					}
	    		}
			}
		}
		else if(queryName.equals(MEASURES_REQUEST)) {
	    	l2: 
	    	for(int i = 1; i < obj.length; i++) {
				MessageElement elem = (MessageElement) obj[i];
				SQLServerMeasure measure = new SQLServerMeasure();
				if(elem.getName().equals("row")) {
					Object[] row = elem.getChildren().toArray();
					for(int n = 0; n < row.length; n++) {
			    		MessageElement el = (MessageElement) row[n];
			    		if(el != null) {
							String tagName = el.getName();
							String value = el.getValue();
							if(tagName.equals("MEASURE_NAME")) 
								measure.setName(value);
							else if(tagName.equals("DATA_TYPE")) 
								measure.setType(getType(new Integer(value)));
							else if(tagName.equals("MEASUREGROUP_NAME")) 
							    measure.setFolder(value);
							else if(tagName.equals("MEASURE_IS_VISIBLE")) {
			    	    		// A hidden measure is dropped entirely, whatever fields were read
			    	    		// before this one.
			    	    		if(value.equals("false"))
			    	    			continue l2;
			    	    	}
							else if(tagName.equals("MEASURE_UNIQUE_NAME")) 
							    measure.setUniqueName(value);
			    		}
			    	}
			    }
	
			    list.add(measure);
	    	}
		}
		else if(queryName.equals(HIERARCHIES_REQUEST)) {
	    	for(int i = 1; i < obj.length; i++) {
				MessageElement elem = (MessageElement) obj[i];
					String[] h = new String[2];
	    		if(elem.getName().equals("row")) {
					Object[] row = elem.getChildren().toArray();
					for(int n = 0; n < row.length; n++) {
			    		MessageElement el = (MessageElement) row[n];
			    		if(el != null) {
							String tagName = el.getName();
							String value = el.getValue();
							if(tagName.equals("HIERARCHY_NAME")) 
								h[0] = value;
							else if(tagName.equals("HIERARCHY_UNIQUE_NAME"))
								h[1] = value;
			    		}
					}
			    }

			    list.add(h);
			}
		}
		else if(queryName.equals(LEVELS_REQUEST)) {
		   // Move past the "schema" tag and go on
		   for(int i = 1; i < obj.length; i++) {
				MessageElement elem = (MessageElement) obj[i];
				SQLServerLevel level = new SQLServerLevel();
		   		if(elem.getName().equals("row")) {
		   			Object[] row = elem.getChildren().toArray();
		   			for(int n = 0; n < row.length; n++) {
						MessageElement el = (MessageElement) row[n];
		   				if(el != null) {
							String tagName = el.getName();
							String value = el.getValue();
		   					if(tagName.equals("LEVEL_NAME")) {
		   						level.setName(value);
							}
		   					else if(tagName.equals("LEVEL_UNIQUE_NAME")) {
		   						level.setUniqueName(value);
							}
		   					else if(tagName.equals("LEVEL_NUMBER")) {
		   						level.setNumber(new Integer(value));
		   					}
		   				}
		   			}
		   			// Every level is typed as string regardless of its members.
		   			level.setType("string");
		   		}
				// Inserts at LEVEL_NUMBER so the list is ordered by level. Each number must not
				// exceed the count already added; rows in order 0, 1, 2 meet this.
				list.add(new Integer(level.getNumber()).intValue(), level);
			}
		}

		return list;	
	}

    /**
	 * Map the DATA_TYPE code reported by the server for a measure
	 * to a type name.
	 * @param i the data type code
	 * @return "integer", "double" or "string"
     */
    private String getType(int i) {
	  switch(i) {
		// Integer types
      	case 3:
     	case 20: 
	    	return "integer";
		// Double types
		case 5:
    	case 6:
     	case 12:
			return "double";
		// String types
		default:
			return "string";
		}
    }
  
    /**
     * Escape a name for use inside square brackets in an MDX statement.
     */
    private static String quoteName(String name) {
        // A closing bracket inside a name is doubled so it cannot end the bracketed identifier
        // early, e.g. "a]b" becomes "a]]b".
        return name == null ? null : name.replace("]", "]]");
    }

    /**
    * Create a query string given a cube selection object.
    */
    private String createQuery(XCubeSelection selection, VariableTable vars, 
                               Principal user) throws Exception {
        Enumeration dims = selection.getDimensions();
		Enumeration measures = selection.getMeasures();
		String cubeName = selection.getCube();
		
		/**
		 * Start building up the MDX query
		 */
        StringBuffer withbuf = new StringBuffer();
        StringBuffer dimbuf = new StringBuffer();
        StringBuffer measurebuf = new StringBuffer();
		int dc = 0;

		if(cubeName == null || cubeName.length() <= 0) { 
			throw new OlapException(Catalog.getCatalog().getString("viewer.olap." +
				"sqlolap.specifyCubeName"));
		}
		else {
			/**
			 * Process all dimensions
			 */
			while(dims.hasMoreElements()) 
			{
				String dim = (String) dims.nextElement();
				SQLServerDimension dimension = (SQLServerDimension)
					((SQLServerDomain) getDomain()).getCube(cubeName).getDimension(dim);
				dc++;
				XCubeSelection.Path path = selection.getPath(dim);

				if(dc > 1) dimbuf.append(", ");
				
				int pl = path == null ? 0 : path.getLength();

				// Drill-through statements list plain member paths with no set braces or
				// CrossJoin.
				if(!selection.isDrillThrough())
					dimbuf.append("{");
				dimbuf.append("[").append(quoteName(dimension.getDimensionName())).append("]");
				if(dimension.isHierarchy()) dimbuf.append(".[").append(quoteName(dimension.getHierarchyName())).append("]"); 
				
				for(int sen = 0; sen < pl; sen++) {
					XCubeSelection.PathElement pe = path.getElementAt(sen);
					if(pe.getValue() != null) 
						dimbuf.append(".[").append(quoteName(pe.getValue().toString())).append("]");
				}

				// A path drills to the children of its last member. With no path, the first
				// level's members are listed unless that level is "(All)", in which case only the
				// dimension or hierarchy itself is selected.
				if(pl > 0 && !selection.isDrillThrough()) 
					dimbuf.append(".Children");
				else if(pl == 0 && dimension.getLevelCount() > 0 && !dimension.getLevelAt(0).getName().
					equals("(All)"))
					dimbuf.append(".[").append(quoteName(dimension.getLevelAt(0).getName())).append("].Members");

				if(!selection.isDrillThrough())
					dimbuf.append("}");

				// Each extra dimension wraps everything built so far. Dimensions A, B, C give
				// CrossJoin(CrossJoin({A}, {B}), {C}).
				if(dc > 1 && !selection.isDrillThrough())
					dimbuf = dimbuf.insert(0, "CrossJoin(").append(")");
			}

			/**
			 * Process all the measures
			 */
			while((measures.hasMoreElements()) && (!selection.isDrillThrough())) {
				Object oo = measures.nextElement();

				if(oo instanceof ExpressionRef) {
					ExpressionRef engine = (ExpressionRef) oo;

					// Convert an expression to an SQLOLAP expression.
					String expression = engine.getExpression();
					String cmd = new String();
					int idx = 0, last = 0;

					// Rewrites each field['X'] reference as [Measures].[X]. For example,
					// "field['A']*2" becomes "[Measures].[A]*2". The offset 7 is the length of
					// "field['" and 2 the length of "']". An unterminated reference makes indexOf
					// return -1, and substring then throws.
					while((idx = expression.indexOf("field['", last)) != -1) {
						cmd += expression.substring(last, idx);
						cmd += "[Measures].[";

						last = idx + 7;
						idx = expression.indexOf("']", last);
						cmd += expression.substring(last, idx);
						cmd += "]";
						last = idx + 2;
					}

					cmd += expression.substring(last);  

					// Each expression becomes a calculated member in the WITH clause and is also
					// listed on the measure axis under its own name.
					withbuf.append("MEMBER [Measures].[").append(quoteName(engine.getName()))
						.append("] AS '").append(cmd).append("' ");

					// After the first entry the buffer is longer than one character, so later
					// entries get a separator.
					if(measurebuf.length() > 1) measurebuf.append(", ");
					measurebuf.append("[Measures].[").append(quoteName(engine.getName())).append("]");
					continue;
				}
			
				if(measurebuf.length() > 1) measurebuf.append(", ");
				measurebuf.append("[Measures].[").append(quoteName(oo.toString())).append("]");
			}
		}
	  
        if(withbuf.length() <= 0 && measurebuf.length() <= 0 
            && !selection.isDrillThrough())
        {
            throw new OlapException(Catalog.getCatalog().getString("viewer.olap." +
				"sqlolap.specifyMeasures"));
        }

        if(dimbuf.length() > 0) 
		{
            if(!selection.isDrillThrough()) {
                // Measures take columns and dimensions rows. Without measures the dimensions take
                // columns, which execute mirrors when reading axes.
                if(measurebuf.length() > 0)
                    dimbuf.append(" on rows");
                else
                    dimbuf.append(" on columns");
            }
      
            if(withbuf.length() > 0)
                withbuf.insert(0, "WITH ");
    	  
    		if(measurebuf.length() > 0) {
    			measurebuf.insert(0, "{");
    			measurebuf.append("} on columns");
      
        		// Always true inside this branch, so the measure axis is always followed by a
        		// separator before the dimension axis.
        		if(dimbuf.length() > 0)
        			measurebuf.append(", ");
            }
        }
        else {
            throw new OlapException(Catalog.getCatalog().getString("viewer.olap." +
								"sqlolap.specifyDimensions"));
        }
      
        // A normal query reads "[WITH ...]SELECT {measures} on columns, dims on rows FROM [cube]".
        // Drill-through reads "DRILLTHROUGH SELECT FROM [cube] WHERE (dims)".
        if(!selection.isDrillThrough())
            return new StringBuffer().append(withbuf.toString()).append("SELECT ").
                append(measurebuf.toString()).append(dimbuf.toString()).
                append(" FROM [").append(quoteName(cubeName)).append("]").toString(); 
        else
            return new StringBuffer().append("DRILLTHROUGH SELECT").
                append(" FROM [").append(quoteName(cubeName)).append("] WHERE (").
                append(dimbuf.toString()).append(")").toString();	
	}
  
    /**
     * This method is called when a binding or recalculate wants to get
     * data from the datasource. It creates a
     * valid query from the <tt>CubeSelection</tt> parameter and sends
     * the query to the server, processes the results, and returns them
     * wrapped in an <tt>XTableNode</tt> object
     */
    @Override
    public XNode execute(XCubeSelection spec, VariableTable vars, Principal user) throws Exception {
		if(!connect()) return null;
		String oql = createQuery(spec, vars, user);
		MessageElement[] statement = new MessageElement[1];
		statement[0] = new MessageElement("urn:schemas-microsoft-com:xml-analysis", "Statement");
		statement[0].setObjectValue(oql);
			
		MessageElement[] properties = new MessageElement[1];
				
		properties[0] = new MessageElement("urn:schemas-microsoft-com:xml-analysis", "PropertyList");
		((MessageElement) properties[0].addChildElement("DataSourceInfo")).
			setObjectValue(((SQLServerDomain) getDomain()).getDatasourceInfo());
		((MessageElement) properties[0].addChildElement("Catalog")).
			setObjectValue(((SQLServerDomain) getDomain()).getCatalogName());
		// Drill-through returns flat rows, so it asks for the tabular format. Other queries ask
		// for the multidimensional format.
		MessageElement e = (MessageElement) properties[0].addChildElement("Format");
		if(!spec.isDrillThrough())
			e.setObjectValue("Multidimensional");
		else
			e.setObjectValue("Tabular");	    
		((MessageElement) properties[0].addChildElement("AxisFormat")).setObjectValue("TupleFormat");
			
		_Execute_Command execute = new _Execute_Command();
		_Execute_Properties executeProperties = new _Execute_Properties();
		
		execute.set_any(statement);
		executeProperties.set_any(properties);
		_ExecuteResponse_return rv = null;
		try {
	  		rv = stub.execute(execute, executeProperties);
		}
		catch(Exception ex) {
	  		throw ex;
		}
		Object[] co = rv.get_any()[0].getChildren().toArray();
				
		Vector tablDataVec = new Vector();
		String[] colHeaderNames = null;
		Object[] rowHeaderNames = null;
		int dimLength = 0;
		if(!spec.isDrillThrough()) {
			String firstAxis = "Axis0";
			String secondAxis = "Axis1";
			// With no measures, createQuery puts the dimensions on columns, so the axis holding
			// the row tuples is Axis0 rather than Axis1.
			if(!spec.getMeasures().hasMoreElements()) {
				firstAxis = "Axis1";
				secondAxis = "Axis0";
			}
			
			// Axes and CellData are searched from the third child of the response root onward.
			for(int r = 2; r < co.length; r++) {
				MessageElement elem = (MessageElement) co[r];
				if(elem.getName().equals("Axes")) {
					Object[] axes = elem.getChildren().toArray();
					for(int k = 0; k < axes.length; k++) {
						MessageElement element = (MessageElement) axes[k];
						if(element.getAttributeValue("name").equals(firstAxis)) {
							Object[] columns = ((MessageElement) element.getChildren().toArray()[0]).
												getChildren().toArray();
							colHeaderNames = new String[columns.length];
						
							for(int n = 0; n < columns.length; n++) {
								Object[] row = ((MessageElement)((MessageElement)columns[n]).
										getChildren().toArray()[0]).getChildren().toArray();
								for(int i = 0; i < row.length; i++) {
									MessageElement elem2 = (MessageElement) row[i];
									if(elem2 != null && elem2.getName().equals("Caption")) {
										colHeaderNames[n] = elem2.getValue();
									}
								}
							}
						}	
						if(element.getAttributeValue("name").equals(secondAxis)) {
							MessageElement me = (MessageElement) element.getChildren().toArray()[0];
							Object[] rows;
							// A missing position list on the row axis is reported as a
							// cannot-drill message rather than a bare NullPointerException.
							try {
								rows = me.getChildren().toArray();
							}
							catch(NullPointerException nullException) {
								throw new OlapMessage(Catalog.getCatalog().getString("viewer." +
										"olap.sqlolap.cannotDrill"));									
							}
							rowHeaderNames = new Object[rows.length];
							for(int n = 0; n < rows.length; n++) {
								Object[] row = ((MessageElement)rows[n]).getChildren().toArray();
								String[] headerRow = new String[row.length];
								// The widest row tuple sets how many header columns precede the
								// data, one per member in the tuple.
								dimLength = Math.max(dimLength, row.length);
								for(int i = 0; i < row.length; i++) {
									Object[] tuple = ((MessageElement) row[i]).getChildren().toArray();
									for(int j = 0; j < tuple.length; j++) {
										MessageElement elem2 = (MessageElement) tuple[j];
										if(elem2 != null && elem2.getName().equals("Caption")) {
											headerRow[i] = elem2.getValue();
										}
									}
								}
								rowHeaderNames[n] = (Object) headerRow;
							}
						}
					}
				}
				if(elem.getName().equals("CellData")) {
					Object[] cellRows;
					try {
						cellRows = elem.getChildren().toArray();
					}
					catch(NullPointerException nullException) {
						throw new OlapMessage(Catalog.getCatalog().getString("viewer." +
								"olap.sqlolap.cannotDrill"));									
					}
					int cols = colHeaderNames == null ? 0 : colHeaderNames.length;
					int rws = rowHeaderNames == null ? 0 : rowHeaderNames.length;
					// derive a missing axis length from the number of cells
					cols = cols == 0 && rws != 0 ? cellRows.length / rws : cols;
					rws = rws == 0 && cols != 0 ? cellRows.length / cols : rws;
					Object[] cHead = new Object[cols + dimLength];
					
					Enumeration enumeration = spec.getDimensions();
					int i = 0;
					while(enumeration.hasMoreElements()) {
						// The leading header slots are named after the selected dimensions, in
						// selection order.
						cHead[i] = ((String) enumeration.nextElement());
						i++;
					}
					
					if(colHeaderNames != null) {
						// Data column captions fill the slots after the dimLength row-header
						// slots. With dimLength 2 and 3 columns, cHead indices 2..4 receive
						// colHeaderNames[0..2].
						for(int f = cHead.length - 1; f >= dimLength; f--) {
							cHead[f] = colHeaderNames[f - dimLength];
						}
					}
					else {
						for(int f = i; f < cHead.length; f++) {
							cHead[f] = "";
						}
					}										
					
					return new Table(cellRows, cHead, cols, rws, dimLength,
									 colHeaderNames, rowHeaderNames, true, spec.isSuppressBlankRows());
				}				
			}
		}
		else {
			QName[] mTypesForCols = null;
			HashMap mColPositionByColName = null;
			for(int k = 0; k < co.length; k++) {
				MessageElement elem = (MessageElement) co[k];
				if(elem.getName().equals("schema")) {
					Object[] obj = elem.getChildren().toArray();					
					for(int v = 0; v < obj.length; v++) {
						MessageElement child = (MessageElement) obj[v];
						// The row type in the inline schema lists the result columns in order, and
						// its elements give each column's name and type.
						if(child.getAttributeValue("name").equals("row")) {
							Object[] rows = ((MessageElement) child.getChildren().toArray()[0]).getChildren().toArray();
							colHeaderNames = new String[rows.length];
							mTypesForCols = new QName[rows.length];

							mColPositionByColName = new HashMap(rows.length);

							for(int i = 0; i < rows.length; i++) {
								MessageElement element = (MessageElement) rows[i];
								colHeaderNames[i] = element.getAttributeValue("name");
								String tdata = element.getAttributeValue("type");

	    						if (tdata != null) {
	        						// Drops a four-character prefix from the declared type, e.g.
	        						// "xsd:int" gives "int", resolved against the element's
	        						// namespace.
	        						mTypesForCols[i] = new QName(element.getNamespaceURI(),
											    	tdata.substring(4));
	        					}

								mColPositionByColName.put(colHeaderNames[i], new Integer(i));
							}
						}
					}
				}
				
				if(elem.getName().equals("row")) {
					Object[] obj = elem.getChildren().toArray();
					int index = -1;
					// Rows are sized to the schema's column count when a schema was read, so
					// values land by column position.
					Object[] data = mTypesForCols != null ? new Object[mTypesForCols.length] :
															new Object[obj.length];
					for(int v = 0; v < obj.length; v++) {
						MessageElement child = (MessageElement) obj[v];
						int colPos = -1;

						try {
							// A child whose name is not a known column, or any child seen before
							// the schema, leaves colPos at -1 and is dropped.
							colPos = ((Integer) mColPositionByColName.get(child.getName())).intValue();
						}
						catch(Exception exc) {
							// unknown column, ignore it
						}

						if(colPos != -1) {
							index = colPos;

							if (mTypesForCols[index] != null) {
								Object obVal = child.getValueAsType(mTypesForCols[index]);

								// Date values are returned as Date rather than Calendar. The same
								// is done for cell values in Table.
								if (obVal instanceof Calendar)
									data[index] = ((Calendar) obVal).getTime();
								else
									data[index] = obVal;
							}
							else
								data[index] = child.getValue();
						}	
					}
					tablDataVec.add(data);
				}
			}
						
			Object[] tablData = new Object[tablDataVec.size()];
			tablDataVec.toArray(tablData);
			
			return new DetailTable(tablData, colHeaderNames);
		}

		// Reached when a multidimensional response contains no CellData element.
		return null;
    }
	
	/**
	 * Simple inner class which is used to wrap the data which is returned
	 * from a query to XML Services
	 */
	class Table extends XTableNode {
	 	public Table(Object[] cells, Object[] cHead, int colLength, 
								 int rowLength, int dimLength, 
								 Object[] cHeaders, Object[] rHeaders,
								 boolean rewind, boolean sbr) 
		{
	    	this.cells = cells;
	    	this.headerRow = cHead;
	    	// Until next() is called, currentRow is the header row, and its length fixes the width
	    	// of every built row.
	    	this.currentRow = headerRow;
	    	this.numCols = colLength;
		this.numRows = rowLength;
		this.numHeaderCols = dimLength;
		this.colHeaders = cHeaders;
		this.rowHeaders = rHeaders;
	    	this.header = rewind;
		// idx begins at 0 when header is set, otherwise at -1.
		this.idx = header ? 0 : -1;
	    	this.isSuppressBlankRows = sbr;
		}

		@Override
		public boolean next() {
			try {
		   		// Passes the current idx and then increments it, so the first call builds row 0
		   		// when idx starts at 0.
		   		return !cancelled && getNextRow(idx++);
			}
			catch(OlapException e) {
				ReportLog.print(e, ReportLog.ERROR);
				return false;
			}
		}
	
		/**
	     * Build the row at the given index from the cell data and
	     * make it the <tt>currentRow</tt>.
	     */
		public boolean getNextRow(int index) throws OlapException {
	    	int rowIndex = index;
		
		// Returns false once every row has been produced.
		if(rowIndex == numRows) return false;
	    	boolean oneObject = false;	    	
			Object[] result = new Object[currentRow.length];
	    	String[] rRows = rowHeaders == null ? null : ((String[]) rowHeaders[rowIndex]);

		for(int i = 0; i < result.length; i++) {
				// The first numHeaderCols slots hold the row tuple's captions, and the remaining
				// slots hold cell values.
				if(i < numHeaderCols) 
				{
		    		if(rowHeaders != null) 
		    		{
						result[i] = rRows[i];
		    		}
				} 
				else 
				{
					if(writtenCells < cells.length)
					{
	 				   	MessageElement msg = (MessageElement) cells[writtenCells];
     					// Cells arrive sparse, so this only consumes the next cell when its
     					// CellOrdinal equals the running slot count. With 3 data columns, row 1
     					// column 2 is slot 5, and an absent ordinal leaves that slot null. Cells
     					// must come in ascending ordinal order. A cell whose ordinal has already
     					// been passed is never matched, and no later cell is consumed after it.
     					int someInt = new Integer(msg.getAttributeValue("CellOrdinal")).intValue();
			    		if(cellCount == someInt) {
							writtenCells++;
		    				Object[] obs = msg.getChildren().toArray();
				    		for(int c = 0; c < obs.length; c++) 
				    		{
				    	    	MessageElement ele = (MessageElement) obs[c];
				    	    	if(ele != null) 
				    	    	{
							    	String tagName = ele.getName();
							    	if(tagName.equals("Value")) 
									{
										oneObject = true;
										try {
											Object obResult = ele.getValueAsType(ele.getType());
											if (obResult instanceof Calendar)
												result[i] = ((Calendar) obResult).getTime();
											else
												result[i] = obResult;
							    		}
										catch(Exception ex) {
											throw new OlapMessage(Catalog.getCatalog().getString(
													"viewer.olap.sqlolap.invalidMeasureValue",
													ele.getValue()
												));
										}
									}
				    	    	}
				    		}
						}
			    	}
			    	// Advances for every data slot, whether or not a cell was found, so the
			    	// ordinal mapping stays row * numCols + column across all rows.
			    	cellCount++;
				}
	    	}
		
			// A row with no Value element is skipped by recursing into next(), which moves idx on.
			// Each consecutive blank row adds one stack frame.
			if(oneObject == false && isSuppressBlankRows)
				return next();
		
	    	currentRow = result;
		
			return true;
    	}

		/**
	     * Return the number of columns in the ResultSet.
	     */
		@Override
		public int getColCount() {
	    	// Header columns are counted only when row headers exist.
	    	return rowHeaders == null ? numCols : (numCols + numHeaderCols);
		}	

		/**
		 * Return the name of the column at index i. If this table has a
		 * header row then the column name will be taken from it. Otherwise
		 * we will provide a generic column name.
	     */
		@Override
		public String getName(int i) {
		return header ? (String) headerRow[i] : "column"+i;
		}
	
		/**
	     * Return the type of the column at index i.
	     */
		@Override
		public Class getType(int i) {
	    	if (currentRow[i] != null) {
				return currentRow[i].getClass();
	    	} else {
				return null;
	    	}
		}
	
		/**
	     * Return the object in column i.
	     */
		@Override
		public Object getObject(int i) {
	    	return i < currentRow.length ? currentRow[i] : null;
		}
	
		/**
	     * Return the meta info associated with a column.
	     */
		@Override
		public XMetaInfo getXMetaInfo(int i) {
	    	return null;
		}

		/**
	     * Rewind is not supported.
	     */
		@Override
		public boolean rewind() {
	    	return false;
		}
	
		/**
	     * Return a flag if this XDataSet can be rewinded.
	     */
		@Override
		public boolean isRewindable() {
	    	return false;
		}
	
		/**
	     * Cancel this row process.
	     */
		@Override
		public void cancel() {
			cancelled = true;
		}

	 	Object[] currentRow = null;
		int idx = -1;
		boolean cancelled = false;

		Object[] cells = null;
		Object[] headerRow = null;
		int numCols = 0;
		int numRows = 0;
		int numHeaderCols = 0;
		Object[] colHeaders = null;
		Object[] rowHeaders = null;
		boolean header = false;
		int writtenCells = 0;
		int cellCount = 0;
		boolean isSuppressBlankRows = false;
    }	

	class DetailTable extends XTableNode {
		public DetailTable(Object[] cells, String[] cHeaders) {
			this.headers = cHeaders;
			this.cells = cells;
			// Before the first next(), getObject returns the column names.
			this.currentRow = headers;
		}
	
        	@Override
        	public int getColCount() {
			return headers.length;
        	}
		
        	@Override
        	public String getName(int i) {
			return headers[i];
        	}
	
        	@Override
        	public Object getObject(int i) {
			return currentRow[i];
        	}

        	@Override
        	public XMetaInfo getXMetaInfo(int i) {
			return null;
        	}

		@Override
		public Class getType(int i) {
	    		if (currentRow[i] != null)
			{
				return currentRow[i].getClass();
	    	} 
			else 
			{
				return null;
	    	}
        	}
	
        	@Override
        	public boolean isRewindable() {
			return false;
        	}
	
        	@Override
        	public boolean next() {
			idx++;
			if(idx < cells.length) {
		    		// Each element of cells is one row array, in the column order of headers.
		    		currentRow = (Object[]) cells[idx];
		    		return true;
			}
			return false;
        	}

        	@Override
        	public boolean rewind() {
			return false;
        	}

        	private Object[] currentRow;
        	private int idx = -1;
        	private String[] headers;
        	private Object[] cells;
   	}	
}
