/*
 * Holds the settings of an OLAP data source together with a list of cubes. The cubes are filled
 * either by parseXML from Cube child elements or by initMD, which asks SQLServerOlapConnector for
 * them. writeXML writes the settings as attributes of a Domain element, followed by each cube's
 * own XML, and clone copies the settings and deep-copies every cube. Unlike the cube class, this
 * class treats a null cube list as "no cubes" and returns null from its getters instead of
 * failing.
 */
package fendato.analytic.olap.sqlserver;

import fendato.uql.XCube;
import fendato.uql.XDomain;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The domain of a SQL Server OLAP data source.
 */
public class SQLServerDomain implements XDomain {
   /**
    * Create an empty domain.
    */
   public SQLServerDomain() {
   }

   /**
    * Get all cubes under the domain.
    */
   public Enumeration getCubes() {
      // Callers get null here, not an empty enumeration, when no cubes were ever set.
      if(cubes == null) {
         return null;
      }

      return new IteratorEnumeration(cubes.iterator());
   }

   /**
    * Set the domain cubes.
    */
   public void setCubes(ArrayList cubes) {
      // The list is stored as given, not copied.
      this.cubes= cubes;
   }

   /**
    * Get the cube with gvien name.
    */
   public XCube getCube(String name) {
      if(cubes == null) {
         return null;
      }

      XCube cube= null;

      // Linear scan by name that returns the first match; elements are only cast to XCube here,
      // although writeXML and clone need SQLServerCube.
      for(int i = 0; i < cubes.size(); i++) {
         cube = (XCube) cubes.get(i);

         if(cube.getName().equals(name)) {
            return cube;
         }
      }

      return null;
   }

   /**
    * Initiate domain meta data .
    */
   public void initMD() throws Exception {
      // The connector is handed this domain before getCubes is called. The result must be an
      // ArrayList for the cast. If getCubes throws, the field is not assigned, so the cubes held
      // before are kept.
      SQLServerOlapConnector mdb= new SQLServerOlapConnector();
      mdb.setDomain(this);
      cubes = (ArrayList) mdb.getCubes();
   }

   /**
    * Get the datasource.
    */
   public String getDataSource() {
      return datasource;
   }

   /**
    * Set the data source.
    */
   public void setDataSource(String datasource) {
      this.datasource= datasource;
   }

   /**
    * Get the OLAP Processor Class;
    */
   public String getOlapProcessorClass() {
      return procclass;
   }

   /**
    * Set the OLAP Processor Class;
    */
   public void setOlapProcessorClass(String procclass) {
      this.procclass = procclass;
   }

   /**
    * Get the database datasource name.
    */
   public String getDatasourceName() {
      return datasourceName;
   }

   /**
    * Set the database datasource name.
    */
   public void setDatasourceName(String datasourceName) {
      this.datasourceName= datasourceName;
   }

   /**
    * Get the database datasource properties.
    */
   public String getDatasourceInfo() {
      return datasourceInfo;
   }

   /**
    * Set the database datasource properties.
    */
   public void setDatasourceInfo(String datasourceInfo) {
      this.datasourceInfo= datasourceInfo;
   }

   /**
    * Get the database catalog name.
    */
   public String getCatalogName() {
      return catalogName;
   }

   /**
    * Set the database catalog name.
    */
   public void setCatalogName(String catalogName) {
      this.catalogName= catalogName;
   }

   /**
    * Get the url address.
    */
   public String getURL() {
      return url;
   }

   /**
    * Set the url address.
    */
   public void setURL(String url) {
      this.url= url;
   }

   /**
    * Write the domain into a print stream.
    */
   public void writeXML(PrintWriter writer) {
      // Each optional attribute below opens by closing the previous value's quote, and the final
      // "\">" closes whichever value came last. A null optional setting is therefore left out
      // entirely, while the datasource and class attributes are always written.
      writer.print("<Domain datasource=\"");
      writer.print(Tool.escape(datasource));
      writer.print("\" class=\"");
      // Records the runtime class name; parseXML does not read this attribute back.
      writer.print(this.getClass().getName());

      if(datasourceName != null) {
         writer.print("\" datasourceName=\"");
         writer.print(Tool.escape(datasourceName));
      }

      if(datasourceInfo != null) {
         writer.print("\" datasourceInfo=\"");
         writer.print(Tool.escape(datasourceInfo));
      }

      if(catalogName != null) {
         writer.print("\" catalogName=\"");
         writer.print(Tool.escape(catalogName));
      }

      if(url != null) {
         writer.print("\" url=\"");
         writer.print(Tool.escape(url));
      }

      if(procclass != null) {
         writer.print("\" procclass=\"");
         writer.print(Tool.escape(procclass));
      }

      writer.println("\">");

      // Each cube must be a SQLServerCube for this cast.
      if(cubes != null) {
         for(int i = 0; i < cubes.size(); i++) {
            SQLServerCube cube= (SQLServerCube) cubes.get(i);
            cube.writeXML(writer);
         }
      }

      writer.println("</Domain>");
   }

   /**
    * Parse the element to initiate this domain.
    */
   public void parseXML(Element domainTag) throws DOMException {
      String attr= null;

      // Each setting changes only when its attribute is present, so missing attributes keep the
      // values already held.
      if((attr = Tool.getAttribute(domainTag,"datasource")) != null) {
         setDataSource(attr);
      }

      if((attr = Tool.getAttribute(domainTag,"datasourceName")) != null) {
         setDatasourceName(attr);
      }

      if((attr = Tool.getAttribute(domainTag,"datasourceInfo")) != null) {
         setDatasourceInfo(attr);
      }

      if((attr = Tool.getAttribute(domainTag, "catalogName")) != null) {
         setCatalogName(attr);
      }

      if((attr = Tool.getAttribute(domainTag, "url")) != null) {
         setURL(attr);
      }

      if((attr = Tool.getAttribute(domainTag, "procclass")) != null) {
         procclass = attr;
      }

      NodeList cubesTag = Tool.getChildNodesByTagName(domainTag,"Cube");
      // This local list is separate from the field; setCubes swaps it in only after every Cube
      // element has been parsed.
      ArrayList cubes= new ArrayList();

      for(int i= 0; i < cubesTag.getLength(); i++) {
         SQLServerCube cube= new SQLServerCube();
         cube.parseXML((Element) cubesTag.item(i));
         cubes.add(cube);
      }

      setCubes(cubes);
   }

   @Override
   public Object clone() {
      SQLServerDomain domain= new SQLServerDomain();
      domain.setDataSource(datasource);
      domain.setDatasourceName(datasourceName);
      domain.setDatasourceInfo(datasourceInfo);
      domain.setCatalogName(catalogName);
      domain.setURL(url);
      domain.setOlapProcessorClass(procclass);
      ArrayList collection= new ArrayList();

      // A null cube list becomes an empty list in the copy, so the copy's getCubes returns an
      // empty enumeration instead of null.
      for(int i= 0; cubes != null && i < cubes.size(); i++) {
         collection.add(((SQLServerCube) cubes.get(i)).clone());
      }

      domain.setCubes(collection);

      return domain;
   }

   private String procclass= null;
   private String datasource= null;
   private String datasourceName= null;
   private String datasourceInfo= null;
   private String catalogName= null;
   private String url= null;
   private ArrayList cubes= null;
}
