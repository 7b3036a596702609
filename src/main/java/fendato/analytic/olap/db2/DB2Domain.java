package fendato.analytic.olap.db2;

import fendato.report.ReportLog;
import fendato.uql.OlapProcessor;
import fendato.uql.XCube;
import fendato.uql.XDomain;
import fendato.uql.util.Config;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <tt>DB2Domain</tt> contains necessary information for connectting to DB2.
 *
 */

public class DB2Domain implements XDomain, Cloneable, Serializable {
   /**
    * Set the data source of the this domain.
    * @param datasourceName the datasource name
    */
   public void setDataSource(String datasourceName) {
      this.datasourceName = datasourceName;
   }

   /**
    * Get data source of this domain.
    * @return datasourceName the datasource name
    */
   public String getDataSource() {
      return datasourceName;
    }

    /**
    * Get the class name of the OlapProcessor implementation for this
    * domain.
    */
   public String getOlapProcessorClass() {
      return procclass;
   }

   /**
    * Set the class name of the OlapProcessor implementation for this
    * domain.
    */
   public void setOlapProcessorClass(String procclass) {
      this.procclass = procclass;
   }

   /**
    * Get cubes information of this domain.
    * @return cube information collection
    */
   public Enumeration getCubes() {
      return new IteratorEnumeration(cubes.iterator());
   }

    public void setCubes(ArrayList cubes) {
        this.cubes = cubes;
    }

   /**
    * Get specific cube information by cube name.
    * @param key cube ID
    * @return Cube the found cube
    */
   public XCube getCube(String key) {
      // A null cube list gives null here instead of failing.
      if(cubes == null) {
         return null;
      }
      // Linear search with case-sensitive matching; with duplicate names the first cube wins.
      // Every element must be a DB2Cube.
      for(int i = 0; i < cubes.size(); i++) {
         DB2Cube cube = (DB2Cube) cubes.get(i);

         if(cube.getName().equals(key)) {
            return cube;
         }
      }
      return null;
   }

   /**
    * Write out xml format information of this domain.
    * @param writer PrintWriter
    */
   public void writeXML(PrintWriter writer) {
      // Each value's closing quote is written by the next attribute's prefix, and the final one by
      // the "\">" below.
      writer.print("<Domain class=\"" + getClass().getName() +
                   "\" username=\"" + Tool.escape(username) +
                   "\" password=\"" + Tool.escape(password) +
                   "\" domainName=\"" + Tool.escape(domainName) +
                   "\" eesServerName=\"" + Tool.escape(eesServerName) +
                   "\" olapServerName=\"" + Tool.escape(olapServerName) +
                   "\" datasourceName=\"" + Tool.escape(datasourceName) +
                   "\" port=\"" + port);

      // When procclass is null the attribute is left out, so reading this XML back keeps whatever
      // procclass the reader already holds.
      if(procclass != null) {
         writer.print("\" procclass=\"" + procclass);
      }

      writer.println("\">");

      for(int i = 0; cubes != null && i < cubes.size(); i++) {
         DB2Cube cube = (DB2Cube) cubes.get(i);
         cube.writeXML(writer);
      }
      writer.println("</Domain>");
   }

   /**
    * Parse the XML information.
    * @param tag element data
    * @throws Exception
    */
   public void parseXML(Element tag) throws Exception {
      Element elem = null;
      String val;
      String attr;

      // An absent attribute keeps the field's current value rather than resetting it.
      if((val = Tool.getAttribute(tag, "class")) != null) {
         className = val;
      }

      if((attr = Tool.getAttribute(tag, "username")) != null) {
         username = attr;
      }

      if((attr = Tool.getAttribute(tag, "password")) != null) {
         password = attr;
      }

      if((attr = Tool.getAttribute(tag, "domainName")) != null) {
         domainName = attr;
      }

      if((attr = Tool.getAttribute(tag, "eesServerName")) != null) {
         eesServerName = attr;
      }

      if((attr = Tool.getAttribute(tag, "olapServerName")) != null) {
         olapServerName = attr;
      }

      if((attr = Tool.getAttribute(tag, "datasourceName")) != null) {
         datasourceName = attr;
      }

      if((attr = Tool.getAttribute(tag, "port")) != null) {
         port = attr;
      }

      if((attr = Tool.getAttribute(tag, "procclass")) != null) {
         procclass = attr;
      }

      NodeList nodeList = Tool.getChildNodesByTagName(tag, "Cube");
      // Cubes are always replaced, even when the element has no Cube children, which leaves an
      // empty list.
      cubes = new ArrayList<>();

      for(int i = 0; i < nodeList.getLength(); i++) {
         Node node = nodeList.item(i);
         DB2Cube cube = new DB2Cube();
         cube.parseXML((Element)node);
         cubes.add(cube);
      }
   }

   /**
    * Set the user name of the DB2 OLAP server.
    * @param userName the user ID
    */
   public void setUserName(String userName) {
      this.username = userName;
   }

   /**
    * Get the user name of this DB2 OLAP server.
    * @return String userName
    */
   public String getUserName() {
      return username;
   }

   /**
    * Set the Password of the DB2 OLAP server.
    * @param password the password of this DB2 OLAP server
    */
   public void setPassword(String password) {
      this.password = password;
   }

   /**
    * Gets the Password of the DB2 OLAP server.
    * @return String password
    */
   public String getPassword() {
      return password;
   }

   /**
    * Set the domain name of the EES or CVS server.
    * @param domainName the domain of this DB2 OLAP server
    */
   public void setDomainName(String domainName) {
      this.domainName = domainName;
   }

   /**
    * Gets the DomainName of the EESServer.
    * @return String domainName
    */
   public String getDomainName() {
      return domainName;
   }

   /**
    * Set the name of the EES server.
    * @param eesServerName the name of this DB2 OLAP server
    */
   public void setEesServerName(String eesServerName) {
      this.eesServerName = eesServerName;
   }

   /**
    * Get the name of the EES or CVS server.
    * @return String eesServerName
    */
   public String getEesServerName() {
      return eesServerName;
   }

   /**
    * Set the OLAP server name.
    * @param olapServerName the name of this DB2 OLAP server
    */
   public void setOlapServerName(String olapServerName) {
      this.olapServerName = olapServerName;
   }

   /**
    * Get the OLAP server name.
    * @return String olapServerName
    */
   public String getOlapServerName() {
      return olapServerName;
   }

   /**
    * Set the port of the DB2 OLAP server.
    * @param port the port of this DB2 OLAP server
    */
   public void setPort(String port) {
      this.port = port;
   }

   /**
    * Get the port of the DB2 OLAP server.
    * @return String port
    */
   public String getPort() {
      return port;
   }

   /**
    * Create an identical copy of this object.
    * @return DB2Domain clone
    */
   public Object clone() {
      DB2Domain dest = null;
      ArrayList list = new ArrayList();

      try {
         dest = (DB2Domain)super.clone();
         dest.className = className;
         dest.username = username;
         dest.password = password;
         dest.domainName = domainName;
         dest.eesServerName = eesServerName;
         dest.olapServerName = olapServerName;
         dest.port = port;

         // Each cube is cloned, so the copy never shares cube objects with this domain. The other
         // fields are strings copied by reference.
         for(int i = 0; cubes != null && i < cubes.size(); i++) {
            list.add(((DB2Cube) cubes.get(i)).clone());
         }

         dest.setCubes(list);
      }
      catch(CloneNotSupportedException exc) {
         // The class implements Cloneable, so this is not expected to run; if it did, null would
         // be returned.
         ReportLog.print(exc, ReportLog.ERROR);
      }

      return dest;
   }

   /**
    * Retrieve the metadata of DB2 connection.
    * @throws Exception
    */
   public void getMetaData() throws Exception {
      // The class named by procclass takes precedence; only when it is null is the default looked
      // up from Config by DB2_IDX. Either class must have a public no-argument constructor.
      OlapProcessor processor =
         (procclass != null) ? (OlapProcessor)Class.forName(procclass).newInstance() :
                  (OlapProcessor)Class.forName(Config.getOlapProcessor(DB2_IDX)).newInstance();
      processor.setDomain(this);

      // Any processor that is not a DB2OlapConnector is cast to DB2CubeViewConnector, so a class
      // of any other type fails here with a ClassCastException. The fetched list replaces the
      // current cubes wholesale.
      if(processor instanceof DB2OlapConnector) {
         cubes = ((DB2OlapConnector)processor).getCubes();
      }
      else {
         cubes = ((DB2CubeViewConnector)processor).getCubes();
      }
   }

   /**
    * Check if the two DB2Domains are equal.
    * @param obj object to be tested
    * @return <tt>true</tt> if equal
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof DB2Domain)) {
         return false;
      }

      DB2Domain p = (DB2Domain) obj;
      // Only connection settings are compared; cubes, className and procclass play no part. Port
      // goes through Objects.equals and may be null on either side, while the other fields are
      // dereferenced on this instance and must be non-null.
      return username.equals(p.username) && password.equals(p.password) &&
             domainName.equals(p.domainName) &&
             eesServerName.equals(p.eesServerName) &&
             olapServerName.equals(p.olapServerName) &&
             datasourceName.equals(p.datasourceName) &&
             Objects.equals(port, p.port);
   }

   /**
    * Gets the hash code value.
    * @return the hash code value of this DB2Domain
    */
   public int hashCode() {
      // Built from the same fields as equals, so equal domains hash alike. A null field is
      // concatenated as "null".
      return (username + password + domainName + eesServerName + olapServerName + datasourceName + port).hashCode();
   }

   private ArrayList cubes = new ArrayList();
   private String className = "";
   private String username = "";
   private String password = "";
   private String domainName = "";
   private String eesServerName = "";
   private String olapServerName = "";
   private String datasourceName = "";
   private String procclass = null;
   private String port = "5001";

   /**
    * Index passed to Config.getOlapProcessor when no procclass is set.
    */
   private static final int DB2_IDX = 4;
}
