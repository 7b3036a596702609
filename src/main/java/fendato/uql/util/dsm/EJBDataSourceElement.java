/*
 * Holds the target name and nested context properties of one ds_ejb element. In modify, it merges
 * those properties into the named EJB datasource fetched from the repository, then writes that
 * datasource back under the same name.
 */
package fendato.uql.util.dsm;

import fendato.uql.XDataSource;
import fendato.uql.XRepository;
import fendato.uql.ejb.EJBDataSource;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

/**
 * ejb datasource element modify routine
 *
 */
public class EJBDataSourceElement implements DataSourceElement {
   public String getType() {
      return XDataSource.EJB;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * Both name and value are required; a repeated name overwrites the earlier value, because
    * context is a Properties table.
    */
   public void addConfiguredContextProperty(ContextProperty p) 
      throws BuildException 
   {
      if (p.getName() == null || p.getValue() == null) {
         throw new BuildException("ds_ejb context property's name or value is null!");
      }

      context.setProperty(p.getName(), p.getValue());
   }

   public void modify(XRepository rep) 
      throws Exception
   {
      if (name == null) {
         throw new BuildException("ds_ejb name is null!");
      }

      // A datasource of another type under this name fails this cast with ClassCastException
      // rather than a BuildException.
      EJBDataSource ds = (EJBDataSource) rep.getDataSource(name);

      if (ds == null) {
         throw new BuildException("ds_ejb named " + name + " not found!");
      }

      Hashtable props = ds.getContextProperties();
      Enumeration e = context.keys();

      // Keys in the datasource's table that are absent here keep their values, and shared keys
      // take this element's value.
      while (e.hasMoreElements()) {
         String key = (String) e.nextElement();
         props.put(key, context.getProperty(key));
      }

      rep.updateDataSource(ds, name);
   }

   Properties context = new Properties();
   String name;
}
