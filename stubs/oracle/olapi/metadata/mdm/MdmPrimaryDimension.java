/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmPrimaryDimension of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dimension: its hierarchies, its members and their labels (the short
 * value description attribute) and parents.
 */
public class MdmPrimaryDimension extends MdmDimension {
   public MdmPrimaryDimension(String id, String name, String desc) {
      super(id, name, desc, null);
   }

   public MdmPrimaryDimension getPrimaryDimension() {
      return this;
   }

   public MdmLevelHierarchy addLevelHierarchy(String id, String name, String desc,
                                              boolean isDefault)
   {
      MdmLevelHierarchy hier = new MdmLevelHierarchy(id, name, desc, this, isDefault);
      hierarchies.add(hier);
      return hier;
   }

   /**
    * Add a member, with its label, at a level of a hierarchy under a parent
    * (null at the top level).
    */
   public void addMember(MdmLevelHierarchy hier, MdmLevel level, String value, String label,
                         String parent)
   {
      members.add(value);
      hier.members.add(value);
      level.members.add(value);
      labels.put(value, label);
      parents.put(value, parent);
   }

   public List getHierarchies() {
      return hierarchies;
   }

   public MdmAttribute getShortValueDescriptionAttribute() {
      return new MdmAttribute(getID() + ".LABEL", "LABEL", null, getID(), labels);
   }

   MdmAttribute getParentAttribute() {
      return new MdmAttribute(getID() + ".PARENT", "PARENT", null, getID(), parents);
   }

   private List hierarchies = new ArrayList();
   private Map labels = new HashMap();
   private Map parents = new HashMap();
}
