/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmAttribute of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

import oracle.olapi.data.source.Source;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An attribute of the members of a dimension: a value of each.
 */
public class MdmAttribute extends MdmSource {
   public MdmAttribute(String id, String name, String desc, String dim, Map values) {
      super(id, name, desc);
      this.dim = dim;
      this.values = values;
   }

   public Source getSource() {
      Map cells = new HashMap();

      for(Iterator i = values.keySet().iterator(); i.hasNext();) {
         Object key = i.next();
         cells.put(new ArrayList(Arrays.asList(new Object[] {key})), values.get(key));
      }

      return new Source(getID(), Arrays.asList(new String[] {dim}), cells, "string");
   }

   private String dim;
   private Map values;
}
