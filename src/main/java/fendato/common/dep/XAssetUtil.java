package fendato.common.dep;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * XAssetUtil holds the asset types and makes assets from their identifiers.
 */
public class XAssetUtil {
   /**
    * Get the types of the assets.
    */
   public static List getXAssetTypes() {
      return Arrays.asList(TYPES);
   }

   /**
    * Create an asset from its identifier (see XAsset.getIdentifier).
    * @return the asset, or null if the identifier names no asset class.
    */
   public static XAsset createXAsset(String identifier) {
      int idx = identifier.indexOf('^');

      try {
         Class cls = Class.forName(identifier.substring(0, Math.max(idx, 0)), false,
                                   XAssetUtil.class.getClassLoader());

         if(!XAsset.class.isAssignableFrom(cls)) {
            return null;
         }

         XAsset asset = (XAsset) cls.getDeclaredConstructor().newInstance();
         asset.parseIdentifier(identifier);
         return asset;
      }
      catch(Exception ex) {
         return null;
      }
   }

   /**
    * Write an object as the content of an asset.
    */
   static void writeObject(OutputStream out, Object obj) throws Exception {
      ObjectOutputStream oout = new ObjectOutputStream(out);
      oout.writeObject(obj);
      oout.flush();
   }

   /**
    * Read an object written by writeObject.
    */
   static Object readObject(InputStream in) throws Exception {
      ObjectInputStream oin = new ObjectInputStream(in);
      oin.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
         "java.**;sun.util.calendar.ZoneInfo;fendato.**;!*"));
      return oin.readObject();
   }

   private static final String[] TYPES = {
      "REPLET", "XQUERY", "XDATASOURCE", "XLOGICALMODEL", "XPARTITION", "VPM",
      "WORKSHEET", "VIEWSHEET", "VSSNAPSHOT", "DASHBOARD", "METRIC", "METAREPORT",
      "TABLESTYLE", "SCRIPT", "BEAN", "PARAMETERSHEET", "SCHEDULETASK", "DATACYCLE",
      "TARGET"};
}
