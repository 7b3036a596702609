package fendato.sree;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class is used to describe the context of the replet, as well as
 * the name of the replet. Once the template is set to a replet, the
 * timestamp and filesize are set automatically. This class is used to
 * make sure the report cached for the context/replet combination is not
 * recalculated as long as the template file remains unchanged.
 */
public class RepletInfo implements Serializable {
   /**
    * Create a repletinfo.
    * @param name replet report name.
    * @param context repletcontext.
    */
   public RepletInfo(String name, RepletContext context) {
      this.name = name;
      this.context = context;
   }

   /**
    * Get the replet name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the replet name.
    */
   public void setName(String repletname) {
      this.name = repletname;
   }

   /**
    * Get replet context.
    */
   public RepletContext getContext() {
      return context;
   }

   /**
    * Set replet context.
    */
   public void setContext(RepletContext context) {
      this.context = context;
   }

   /**
    * Get the replet template file.
    * @return the replet template file.
    */
   public File getTemplateFile() {
      return template;
   }

   /**
    * Set the replet template. This function automatically sets the
    * timestamp and filesize.
    * @param config the replet template.
    */
   public void setTemplateFile(File config) {
      this.template = config;
      // The timestamp and size are captured once, here; later edits to the file are not seen until
      // this is called again. For a file that does not exist, File gives 0 for both. A null file
      // throws before anything else changes.
      this.time = config.lastModified();
      this.size = config.length();
   }

   /**
    * Get the timestamp when the template object specified to this
    * repletinfo object was modified last time.
    * @return the timestamp when the template object specified to
    * this repletinfo object was modified last time.
    */
   public long getTimestamp() {
      return time;
   }

   /**
    * Get the filesize when the template object specified to this
    * repletinfo object was modified last time.
    * @return the filesize when the template object specified to
    * this repletinfo object was modified last time.
    */
   public long getFileSize() {
      return size;
   }

   /**
    * Compare the two objects. Two repletinfo objects are the same if both
    * have the same context, timestamp, filesize and the same name.
    * @param obj the repletinfo object to be compared.
    * @return boolean.
    */
   public boolean equals(Object obj) {
      if(obj instanceof RepletInfo) {
         RepletInfo info = (RepletInfo) obj;

         // Equality uses the captured timestamp and size, not the template path, so the same name
         // and context with a changed file compares unequal. A null name or context on this side
         // throws.
         if(name.equals(info.getName()) &&
            time == info.getTimestamp() &&
            size == info.getFileSize() &&
            context.equals(info.getContext()))
            return true;
      }

      return false;
   }

   /**
    * Get the hash code, built from the same fields that equals compares.
    * @return the hash code.
    */
   public int hashCode() {
      return java.util.Objects.hash(name, time, size, context);
   }

   /**
    * Deserialize the object.
    * @param stream the input stream.
    */
   private void readObject(ObjectInputStream stream)
      throws ClassNotFoundException, IOException {
      // Default serialization covers every non-transient field, the template File included.
      stream.defaultReadObject();
   }

   /**
    * Serialize to an object output stream.
    * @param stream the output stream.
    */
   private void writeObject(ObjectOutputStream stream) throws IOException {
      // Writes the same fields readObject reads back, in the default order; both must change
      // together.
      stream.defaultWriteObject();
   }

   String name;
   long time;
   long size;
   RepletContext context;
   File template;
}
