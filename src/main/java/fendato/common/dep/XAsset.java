package fendato.common.dep;

import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * XAsset is a deployable asset of the server (a replet, a worksheet, a data
 * source, a schedule task ...): it names the asset by its path and owner,
 * lists the assets it depends on, and writes its content into a deployment
 * jar and reads it back into the server.
 */
public abstract class XAsset implements Serializable {
   /**
    * The user name written for an asset without an owner.
    */
   public static final String NULL = "__NULL__";

   /**
    * Get the type of the asset, such as REPLET.
    */
   public abstract String getType();

   /**
    * Get the dependencies of the asset on other assets.
    */
   public abstract XAssetDependency[] getDependencies();

   /**
    * Write the content of the asset.
    */
   protected abstract void writeContent0(OutputStream out) throws Exception;

   /**
    * Read the content written by writeContent into the server.
    * @param in the content.
    * @param config the import settings.
    */
   public abstract void parseContent(InputStream in, XAssetConfig config) throws Exception;

   /**
    * Check if the asset exists in the server.
    */
   public abstract boolean exists();

   /**
    * Set the path and owner of the asset.
    * @param path the path of the asset.
    * @param user the owner, null if global.
    */
   public void parseIdentifier(String path, String user) {
      this.path = path;
      this.user = NULL.equals(user) ? null : user;
   }

   /**
    * Set the path and owner of the asset from its identifier.
    */
   public void parseIdentifier(String identifier) {
      int idx = identifier.indexOf('^');
      int idx2 = identifier.indexOf('^', idx + 1);
      parseIdentifier(identifier.substring(idx2 + 1), identifier.substring(idx + 1, idx2));
   }

   /**
    * Get the identifier of the asset: its class, owner and path.
    */
   public String getIdentifier() {
      return getClass().getName() + "^" + (user == null ? NULL : user) + "^" + path;
   }

   /**
    * Get the path of the asset.
    */
   public String getPath() {
      return path;
   }

   /**
    * Get the owner of the asset, null if global.
    */
   public String getUser() {
      return user;
   }

   /**
    * Write the asset into a deployment jar, as an entry named by its type
    * and identifier.
    */
   public void writeContent(JarOutputStream out) throws Exception {
      String name = getType() + "_" + Tool.replaceAll(getIdentifier(), "/", "^_^");
      out.putNextEntry(new JarEntry(name));
      writeContent0(out);
      out.closeEntry();
   }

   /**
    * Check if the content of an import may be stored: the asset is new, or
    * overwriting is on.
    */
   protected boolean isWritable(XAssetConfig config) {
      return config.isOverwriting() || !exists();
   }

   /**
    * Assets of the same class, path and owner are equal.
    */
   public boolean equals(Object obj) {
      return obj != null && obj.getClass() == getClass() &&
         Tool.equals(path, ((XAsset) obj).path) && Tool.equals(user, ((XAsset) obj).user);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return getClass().hashCode() + (path == null ? 0 : path.hashCode());
   }

   /**
    * Get the string form: the type and path.
    */
   public String toString() {
      return getType() + ": " + path;
   }

   private String path;
   private String user;
}
