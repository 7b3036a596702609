/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmLevelHierarchy of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

import java.util.ArrayList;
import java.util.List;

/**
 * A hierarchy of levels.
 */
public class MdmLevelHierarchy extends MdmHierarchy {
   public MdmLevelHierarchy(String id, String name, String desc, MdmPrimaryDimension primary,
                            boolean isDefault)
   {
      super(id, name, desc, primary, isDefault);
   }

   public MdmLevel addLevel(String id, String name, String desc) {
      MdmLevel level = new MdmLevel(id, name, desc, getPrimaryDimension());
      levels.add(level);
      return level;
   }

   public List getLevels() {
      return levels;
   }

   /**
    * The parent of each member.
    */
   public MdmAttribute getParentAttribute() {
      return getPrimaryDimension().getParentAttribute();
   }

   private List levels = new ArrayList();
}
