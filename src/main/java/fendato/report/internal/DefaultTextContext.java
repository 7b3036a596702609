package fendato.report.internal;

import fendato.report.ReportElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Default text context.
 */
@SuppressWarnings("CloneableClassWithoutClone")
public class DefaultTextContext extends BaseElement implements TextContext,
   Cacheable
{
   /**
    * Get the context level. The returned value is the heading level.
    * @return the context level associated with this context.
    */
   public int getLevel() {
      return heading;
   }

   /**
    * Set the context level.
    * @param level the context level associated with this context.
    */
   public void setLevel(int level) {
      this.heading = level;
   }

   /**
    * System use only.
    */
   public static void write(ObjectOutputStream out, ReportElement elem)
      throws IOException {
      ((BaseElement) elem).writeObjectMin(out);

      // support TextContext as element
      if(elem instanceof TextContext) {
         // The level is written only for TextContext elements; all others write -1.
         out.writeInt(((TextContext) elem).getLevel());
      }
      else {
         // -1 matches the default heading, so elements without a level read back unchanged.
         out.writeInt(-1);
      }
   }

   /**
    * System use only. Read object from stream.
    */
   public void read(ObjectInputStream stream)
      throws IOException, ClassNotFoundException {
      // This pairs with writeObjectMin in write; the int that follows is the level.
      super.readObjectMin(stream);
      heading = stream.readInt();
   }

   /**
    * Test if equals another object.
    */
   @Override
   public boolean equals(Object obj) {
      // Equality requires both the base fields and the heading level to match.
      if(!super.equals(obj)) {
         return false;
      }

      if(!(obj instanceof DefaultTextContext)) {
         return false;
      }

      DefaultTextContext context = (DefaultTextContext) obj;
      return heading == context.heading;
   }

   /**
    * -1 is the default level and the value written for elements without one.
    */
   private int heading = -1;
}
