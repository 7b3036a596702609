package fendato.common.dep;

import fendato.report.LibManager;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * LibraryAsset is an item of the report library (a bean, a script, a table
 * style or a parameter sheet), kept under its name.
 */
abstract class LibraryAsset extends XAsset {
   /**
    * Get the item from the library.
    */
   protected abstract Object getItem(LibManager lib);

   /**
    * Put the item into the library.
    */
   protected abstract void setItem(LibManager lib, Object item);

   /**
    * A library item depends on no other asset.
    */
   public XAssetDependency[] getDependencies() {
      return new XAssetDependency[0];
   }

   /**
    * Check if the library holds the item.
    */
   public boolean exists() {
      return getItem(LibManager.getManager()) != null;
   }

   /**
    * Write the item.
    */
   protected void writeContent0(OutputStream out) throws Exception {
      XAssetUtil.writeObject(out, getItem(LibManager.getManager()));
   }

   /**
    * Put the item into the library and save it.
    */
   public void parseContent(InputStream in, XAssetConfig config) throws Exception {
      Object item = XAssetUtil.readObject(in);

      if(isWritable(config)) {
         LibManager lib = LibManager.getManager();
         setItem(lib, item);
         lib.save();
      }
   }
}
