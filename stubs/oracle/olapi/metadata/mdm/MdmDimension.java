/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmDimension of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

import oracle.olapi.data.source.Source;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension, or a part of one (a hierarchy, a level): the members of its
 * primary dimension it holds.
 */
public class MdmDimension extends MdmSource {
   public MdmDimension(String id, String name, String desc, MdmPrimaryDimension primary) {
      super(id, name, desc);
      this.primary = primary;
   }

   public MdmPrimaryDimension getPrimaryDimension() {
      return primary;
   }

   /**
    * The members, in the order they were added.
    */
   public Source getSource() {
      return new Source(getID(), primary.getID(), members, "string");
   }

   List members = new ArrayList();
   private MdmPrimaryDimension primary;
}
