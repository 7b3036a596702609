package fendato.graph.region;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Palette keeps the strings of the areas of a chart once each: the areas
 * write the index of a string instead of the string.
 */
public class Palette {
   /**
    * Add a string if not yet kept.
    * @return the index of the string.
    */
   public int put(String str) {
      int idx = strs.indexOf(str);

      if(idx < 0) {
         strs.add(str);
         idx = strs.size() - 1;
      }

      return idx;
   }

   /**
    * Write the strings: their count, then each string (null as empty).
    */
   public void writeData(DataOutputStream os) throws IOException {
      os.writeInt(strs.size());

      for(String str : strs) {
         os.writeUTF(str == null ? "" : str);
      }
   }

   private List<String> strs = new ArrayList<>();
}
