package fendato.report.composition.optimize;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to create/maintain the embedded sub materialized view.
 */
public class EmbeddedMVDAO extends MVDAO {
   /**
    * Create an EmbeddedMVDAO.
    */
   protected EmbeddedMVDAO() {
      super(null);
   }

   /**
    * Get mv names.
    */
   public String[] getMVNames() {
      MVManager mgr = MVManager.getMVManager();
      String[] mvs = mgr.getMVNames();

      List<String> list = new ArrayList<>();

      for(int i = 0; i < mvs.length; i++) {
         MaterializedView mv = mgr.getMV(mvs[i]);

         if(mv.getType() == 2) {
            list.add(mv.getName());
         }
      }

      String[] result = new String[list.size()];
      list.toArray(result);

      return result;
   }

   /**
    * Check if mv exists.
    */
   public boolean containsMV(String mvName) {
      MVManager mgr = MVManager.getMVManager();
      MaterializedView mv = mgr.getMV(mvName);

      return mv != null && (mv.getType() == 2);
   }

   /**
    * Create a sub materialized view.
    */
   public void createMV(MaterializedView mv) throws Exception {
      createMV0(mv);
   }

   /**
    * Dispose a sub materialized view.
    */
   public void disposeMV(MaterializedView mv) throws Exception {
      disposeMV0(mv);
   }

   /**
    * Load materialized view information.
    */
   protected void reload() {
   }

   /**
    * Create a sub materialized view.
    */
   protected void createMV0(MaterializedView mv) throws Exception {
      if(isRefreshImmediately()) {
         ((EmbeddedMV) mv).run();
      }
   }

   /**
    * Dispose a sub materialized view.
    */
   protected void disposeMV0(MaterializedView mv) throws Exception {
      ((EmbeddedMV) mv).dispose();
   }

   /**
    * Load materialized view information.
    */
   protected void reload0() {
   }
}
