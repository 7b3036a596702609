/*
 * Stand-in for oracle.olapi.metadata.mdm.MdmMetadataProvider of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.metadata.mdm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The OLAP metadata of a database: its root schema, and its objects by id.
 */
public class MdmMetadataProvider {
   public MdmMetadataProvider(MdmSchema root) {
      this.root = root;
   }

   public MdmSchema getRootSchema() {
      return root;
   }

   /**
    * Add the objects of a dimension (its hierarchies and levels) or of a
    * measure, to be found by id.
    */
   public void add(MdmObject obj) {
      objects.put(obj.getID(), obj);

      if(obj instanceof MdmPrimaryDimension) {
         List hiers = ((MdmPrimaryDimension) obj).getHierarchies();

         for(int i = 0; i < hiers.size(); i++) {
            add((MdmObject) hiers.get(i));
         }
      }
      else if(obj instanceof MdmLevelHierarchy) {
         List levels = ((MdmLevelHierarchy) obj).getLevels();

         for(int i = 0; i < levels.size(); i++) {
            add((MdmObject) levels.get(i));
         }
      }
   }

   public MdmObject getMetadataObject(String id) {
      return (MdmObject) objects.get(id);
   }

   private MdmSchema root;
   private Map objects = new HashMap();
}
