package fendato.analytic.olap.db2;

import fendato.report.ReportLog;
import fendato.uql.OlapProcessor;
import fendato.uql.VariableTable;
import fendato.uql.XCubeSelection;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.util.Tool;

import java.io.StringReader;
import java.security.Principal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DB2CubeViewConnector extends OlapProcessor
 * and provides cube browsing interface for DB2 Web Services
 * Connector.
 */
public class DB2CubeViewConnector extends OlapProcessor {
   /**
    * Default constructor.
    */
   public DB2CubeViewConnector() {
      super();
   }

   /**
    * Get all cubes.
    * @return Array list of DB2Cube objects with dimensions and measures.
    */
   public ArrayList getCubes() throws Exception {
      // connect() reuses an already open connection, so repeated calls do not reconnect.
      CallableStatement cs = null;

      try {
         // connect to data server
         connect();

         // send describe all request
         cs =
            connection.prepareCall("call DB2INFO.MD_MESSAGE(?, ?, ?)");
         // Parameter 1 carries the describe request. Parameter 2 is in/out: it is seeded with an
         // empty string and returns the response XML. Parameter 3 returns error text.
         cs.setString(1, DESCRIBE_QUERY_XML);
         cs.setString(2, "");
         cs.registerOutParameter(2, Types.VARCHAR);
         cs.registerOutParameter(3, Types.VARCHAR);
         cs.execute();
         String err = cs.getString(3);

         // Failure is detected by an "<error>" tag in the error text. A null error value throws
         // here, and the catch below logs and rethrows it like any other failure.
         if(err.indexOf("<error>")!=-1) {
            throw new Exception("Unable to retrieve cubes: \n" + err);
         }

         String xml = cs.getString(2);

         // parse cube information from describe xml
         return parseCubes(Tool.parseXML(new StringReader(xml)).
                           getDocumentElement());
      }
      catch(Exception ex1) {
         // Every failure is logged before being rethrown to the caller.
         ReportLog.print(ex1, ReportLog.ERROR);
         throw ex1;
      }
      finally {
         if(cs != null) {
            cs.close();
         }
      }
   }

   /**
    * Parse cube information from describe all response.
    * @param ele Response Xml element.
    * @return Array list of DB2Cube objects with dimensions and measures.
    */
   private ArrayList parseCubes(Element ele) {
      // References are resolved by name against elements directly under the response root. A cube
      // names its cube model and cube facts, the model lists dimension refs, and the facts list
      // measure refs.
      ArrayList list = new ArrayList();
      NodeList nl = Tool.getChildNodesByTagName(ele, "cube");

      for(int i=0; i<nl.getLength(); i++) {
         Element cubeEle = (Element) nl.item(i);
         String cubeName =
            Tool.getAttribute(cubeEle, "name");
         DB2Cube xcube = new DB2Cube(cubeName);
         Element cubeModelRefEle =
            Tool.getChildNodeByTagName(cubeEle, "cubeModelRef");
         String cubeModelName =
            Tool.getAttribute(cubeModelRefEle, "name");
         Element cubeFactsRefEle =
            Tool.getChildNodeByTagName(cubeEle, "cubeFactsRef");
         String cubeFactsName =
            Tool.getAttribute(cubeFactsRefEle, "name");

         // parse dimension names first
         NodeList cubeModelList = Tool.getChildNodesByTagName(ele,
                                                              "cubeModel");
         ArrayList dimNames = new ArrayList();

         for(int j=0; j<cubeModelList.getLength(); j++) {
            Element cubeModelEle = (Element) cubeModelList.item(j);
            String cubeModelEleName =
               Tool.getAttribute(cubeModelEle, "name");

            if(cubeModelEleName.equals(cubeModelName)) {
               NodeList dimensionInfoList =
                  Tool.getChildNodesByTagName(cubeModelEle, "dimensionInfo");

               for(int k=0; k<dimensionInfoList.getLength(); k++) {
                  Element dimensionInfoEle =
                     (Element) dimensionInfoList.item(k);
                  Element dimRefEle =
                     Tool.getChildNodeByTagName(dimensionInfoEle,
                                                "dimensionRef");
                  String dimName =
                     Tool.getAttribute(dimRefEle, "name");
                  dimNames.add(dimName);
               }
            }
         }

         // With no dimension names, the cube keeps its initial empty dimension list.
         if(dimNames.size()>0) {
            xcube.setDimensions(parseDimensions(ele, dimNames));
         }

         // parse measure names next
         NodeList cubeFactsList = Tool.getChildNodesByTagName(ele,
                                                              "cubeFacts");
         // Measure names are gathered from every cubeFacts element whose name matches the cube's
         // facts reference.
         ArrayList measureNames = new ArrayList();

         for(int j=0; j<cubeFactsList.getLength(); j++) {
            Element cubeFactsEle = (Element) cubeFactsList.item(j);
            String cubeFactsEleName =
               Tool.getAttribute(cubeFactsEle, "name");

            if(cubeFactsEleName.equals(cubeFactsName)) {
               NodeList measureRefList =
                  Tool.getChildNodesByTagName(cubeFactsEle, "measureRef");

               for(int k=0; k<measureRefList.getLength(); k++) {
                  Element measureRefEle = (Element) measureRefList.item(k);
                  String measureName =
                     Tool.getAttribute(measureRefEle,
                                       "name");

                  measureNames.add(measureName);
               }
            }
         }

         // With no measure names, the cube keeps its initial empty measure list.
         if(measureNames.size()>0) {
            xcube.setMeasures(parseMeasures(ele, measureNames));
         }

         list.add(xcube);
      }

      return list;
   }

   /**
    * Parse dimensions from xml element. This will create dimensions if
    * dimension names are in child dimension names.
    * @param ele Xml element.
    * @param dimNames Dimension names.
    * @return Array list of DB2Dimension objects.
    */
   private ArrayList parseDimensions(Element ele, ArrayList dimNames) {
      // The result follows the order of cubeDimension elements in the response, not the order of
      // dimNames. A dimension whose hierarchy is not found keeps an empty level list.
      ArrayList list = new ArrayList();
      NodeList cubeDimensionList =
         Tool.getChildNodesByTagName(ele, "cubeDimension");

      for(int i=0; i<cubeDimensionList.getLength(); i++) {
         Element cubeDimensionEle = (Element) cubeDimensionList.item(i);
         String cubeDimensionEleName =
            Tool.getAttribute(cubeDimensionEle, "name");

         if(dimNames.contains(cubeDimensionEleName)) {
            DB2Dimension dim = new DB2Dimension(cubeDimensionEleName);
            Element cubeHierarchyRefEle =
               Tool.getChildNodeByTagName(cubeDimensionEle,
                                          "cubeHierarchyRef");
            NodeList cubeHierarchyList =
               Tool.getChildNodesByTagName(ele, "cubeHierarchy");
            String cubeHierarchyName = Tool.getAttribute(cubeHierarchyRefEle,
                                                         "name");

            for(int j=0; j<cubeHierarchyList.getLength(); j++) {
               Element cubeHierarchyEle = (Element) cubeHierarchyList.item(j);
               String cubeHierarchyEleName =
                  Tool.getAttribute(cubeHierarchyEle, "name");

               // If several hierarchies share this name, the levels of the last match replace the
               // earlier ones.
               if(cubeHierarchyName.equals(cubeHierarchyEleName)) {
                  ArrayList levelList = new ArrayList();
                  NodeList attributeRefList =
                     Tool.getChildNodesByTagName(cubeHierarchyEle,
                                                 "attributeRef");

                  for(int k=0; k<attributeRefList.getLength(); k++) {
                     Element attributeRefEle =
                        (Element) attributeRefList.item(k);
                     String attributeName =
                        Tool.getAttribute(attributeRefEle,
                                          "name");
                     DB2CubeMember levelMember =
                        new DB2CubeMember(attributeName);
                     levelMember.setRepresentationType(DB2CubeMember.
                        REP_TYPE_LEVEL);
                     // The level is the 0-based position of the attribute ref in its hierarchy.
                     // For example, the third attributeRef gets level 2, which
                     // DB2Dimension.getScope later returns.
                     levelMember.setLevel(k);
                     levelList.add(levelMember);
                  }

                  dim.setLevels(levelList);
               }
            }

            list.add(dim);
         }
      }

      return list;
   }

   /**
    * Parse measures from describe xml.
    * @param ele Xml element.
    * @param measureNames Measure names.
    * @return Array list of DB2CubeMember object.
    */
   private ArrayList parseMeasures(Element ele, ArrayList measureNames) {
      ArrayList list = new ArrayList();
      // Measures follow the order of measure elements in the response, not the order of
      // measureNames.
      NodeList measureList =  Tool.getChildNodesByTagName(ele, "measure");

      for(int i=0; i<measureList.getLength(); i++) {
         Element measureEle = (Element) measureList.item(i);
         String measurePluname =
            Tool.getAttribute(measureEle, "name");

         if(measureNames.contains(measurePluname)) {
            DB2CubeMember measure = new DB2CubeMember(measurePluname);
            measure.setRepresentationType(measure.REP_TYPE_MEASURE);
            Element dataTypeEle =
               Tool.getChildNodeByTagName(measureEle, "datatype");
            String dataType =
               Tool.getAttribute(dataTypeEle, "name");
            // getDataType ignores the reported data type, so every measure gets "double".
            measure.setType(getDataType(dataType));
            list.add(measure);
         }
      }

      return list;
   }

   /**
    * Get formated data type.
    * @param type Data type.
    * @return Formated data type, always "double".
    */
   private String getDataType(String type) {
      return "double";
   }

   /**
    * Test connection to OLAP providor.
    * @exception Exception if error occurred.
    */
   public void testConnection() throws Exception {
      // connect to data server
      connect();
   }

   /**
    * Connect to a data server.
    * @exception Exception in case of failure connecting to
    * a data server.
    */
   private void connect() throws Exception {
      // An open connection is reused. If any step below fails, connection stays null and the next
      // call tries again.
      if(connection != null) {
         return;
      }

      // The data source named by the domain must be a JDBC data source, or the cast throws.
      JDBCDataSource db =
         (JDBCDataSource) XFactory.getRepository().getDataSource(getDomain().getDataSource());

      // Loading the driver class lets DriverManager find it. User and password are passed only
      // when the data source requires login; otherwise both are null.
      Class.forName(db.getDriver());
      connection = DriverManager.getConnection(db.getURL(),
                                               db.isRequireLogin()?db.getUser():null,
                                               db.isRequireLogin()?db.getPassword():null);
   }

   /**
    * Get line token enumeration in a specified level.
    */
   public Enumeration getLevelMembers(String table, String column,
      String qualifier, Object[] params, VariableTable vars,
      Principal user) throws Exception
   {
      throw(new Exception("Cube execution not implemented yet for cube views."));
   }

   /**
    * Execute cube selection.
    * @param sel Cube selection.
    * @param vars Variable table.
    * @param user Current user.
    * @return XNode query node
    * @exception Exception if error occurred.
    */
   public XNode execute(XCubeSelection sel, fendato.uql.VariableTable vars,
                        java.security.Principal user) throws Exception {
      throw(new Exception("Cube execution not implemented yet for cube views."));
   }

   /**
    * Get the label for this connector class.
    * @return Label string.
    */
   public String getLabel() {
      return "DB2 Web Services Processor";
   }

   // private vars
   private Connection connection;

   // query request regarding to get cube dimensions and measures
   private static final String DESCRIBE_QUERY_XML =
      "<olap:request xmlns:olap=\"http://www.ibm.com/olap\" " +
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
      "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
      "version=\"8.1.2.1.0\">" +
      "<describe objectType=\"all\" recurse=\"no\">" +
      "</describe>" +
      "</olap:request>";
}
