/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmMeasure of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

import oracle.olapi.data.source.Source;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A measure: its dimensions and the values of its cells, each at a member of
 * each dimension.
 */
public class MdmMeasure extends MdmSource {
   public MdmMeasure(String id, String name, String desc, MdmPrimaryDimension[] dims) {
      super(id, name, desc);
      this.dims = Arrays.asList(dims);
   }

   /**
    * Set the value of a cell at members, one of each dimension in order.
    */
   public void setCell(double value, String... members) {
      cells.put(new ArrayList(Arrays.asList(members)), Double.valueOf(value));
   }

   public List getDimensions() {
      return dims;
   }

   public Source getSource() {
      List inputs = new ArrayList();

      for(int i = 0; i < dims.size(); i++) {
         inputs.add(((MdmPrimaryDimension) dims.get(i)).getID());
      }

      return new Source(getID(), inputs, cells, "double");
   }

   private List dims;
   private Map cells = new HashMap();
}
