/*
 * Represents one Oracle OLAP data source together with its cubes and the class name of its OLAP
 * processor. The cube list is filled either from a saved Domain element by parseXML or from the
 * repository by refreshCubes. refreshCubes hands this domain to an OracleOlapConnector and
 * replaces the list with the connector's result. writeXML and parseXML mirror each other, reading
 * and writing each cube through OracleCube, and clone copies the settings and clones every cube.
 */
package fendato.analytic.olap.oracle;

import fendato.uql.XCube;
import fendato.uql.XDomain;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Oracle domain object.
 */
public class OracleDomain implements XDomain, Cloneable {
   public OracleDomain() {
   }

   /**
    * Get the cubes available in this domain.
    * @return enumeration of XCube objects.
    */
   @Override
   public Enumeration getCubes() {
      // Returns null rather than an empty enumeration, which happens only after setCubes(null),
      // since the field starts as an empty list.
      if(cubes == null) {
         return null;
      }

      return new IteratorEnumeration(cubes.iterator());
   }

   /**
    * Set cubes of the domain.
    */
   public void setCubes(ArrayList cubes) {
      this.cubes = cubes;
   }

   /**
    * Get a cube by name.
    */
   @Override
   public XCube getCube(String name) {
      // Returns the first cube whose getName equals the argument, which for OracleCube means the
      // display name when one is set, or null when none matches.
      XCube rc = null;

      if(cubes == null) {
         return null;
      }

      for(int i = 0; i < cubes.size(); i++) {
         XCube cube = (XCube) cubes.get(i);

         if(cube.getName().equals(name)) {
            rc = cube;
            break;
         }
      }

      return rc;
   }

   /**
    * Load cube meta data from Oracle repository
    */
   private void initCubes(boolean forceRefresh) throws Exception {
      // The domain is passed to the connector before getCubes is called. The previous cube list is
      // discarded and replaced by the connector's result, with forceRefresh passed straight
      // through.
      OracleOlapConnector conn = new OracleOlapConnector();
      conn.setDomain(this);
      cubes = conn.getCubes(forceRefresh);
   }

   /**
    * Refresh cube information.
    */
   public void refreshCubes(boolean forceRefresh) throws Exception {
      initCubes(forceRefresh);
   }

   /**
    * Get the data source name.
    */
   public String getDataSource() {
      return datasourceName;
   }

   /**
    * Set the data source name.
    */
   @Override
   public void setDataSource(String name) {
      this.datasourceName = name;
   }

   /**
    * Get OLAP processor class name.
    */
   public String getOlapProcessorClass() {
      return procclass;
   }

   /**
    * Set OLAP processor class name.
    */
   @Override
   public void setOlapProcessorClass(String procclass) {
      this.procclass = procclass;
   }

   /**
    * Read this object from the specified node (for persistence).
    */
   public void parseXML(Element tag) throws DOMException {
      String val = null;

      if((val = Tool.getAttribute(tag, "datasource")) != null) {
         setDataSource(val);
      }

      // The processor class is assigned directly instead of through setOlapProcessorClass, which
      // has the same effect.
      if((val = Tool.getAttribute(tag, "procclass")) != null) {
         procclass = val;
      }

      NodeList cubes = Tool.getChildNodesByTagName(tag, "Cube");
      ArrayList cubes2 = new ArrayList();

      for(int i = 0; i < cubes.getLength(); i++) {
         OracleCube cube = new OracleCube();
         cube.parseXML((Element) cubes.item(i));
         cubes2.add(cube);
      }

      setCubes(cubes2);
   }

   /**
    * Write this object to the specified writer (for persistence).
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<Domain datasource=\"");
      writer.print(Tool.escape(getDataSource()));
      // The runtime class name is written into the tag, but parseXML here does not read it back.
      writer.print("\" class=\"");
      writer.print(getClass().getName());

      if(procclass != null) {
         writer.print("\" procclass=\"");
         writer.print(procclass);
      }

      writer.println("\">");

      if(cubes != null) {
         for(Iterator iter = cubes.iterator(); iter.hasNext();) {
            OracleCube cube = (OracleCube) iter.next();

            cube.writeXML(writer);
         }
      }

      writer.println("</Domain>");
   }

   @Override
   public Object clone() {
      // Cubes are cloned one by one, so changes to the copy's cubes do not reach this domain.
      OracleDomain cl = new OracleDomain();

      cl.setDataSource(getDataSource());
      cl.setOlapProcessorClass(getOlapProcessorClass());

      if(cubes != null) {
         ArrayList ncube = new ArrayList(cubes.size());

         for(int i = 0; i < cubes.size(); i++) {
            ncube.add(i, ((OracleCube) cubes.get(i)).clone());
         }

         cl.setCubes(ncube);
      }

      return cl;
   }

   private String procclass = null;
   private String datasourceName = null;
   private ArrayList cubes = new ArrayList();
}
