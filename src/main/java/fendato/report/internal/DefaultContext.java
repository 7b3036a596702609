/*
 * Base element that carries the shared context attributes of an element; a static write and an
 * instance read stream a fixed sequence of those attributes.
 */
package fendato.report.internal;

import fendato.report.ReportElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Default context object.
 */
public class DefaultContext extends BaseElement implements Cacheable {
   /**
    * System use only.
    */
   public static void write(ObjectOutputStream out, ReportElement elem)
      throws IOException {
      // The stream carries no field names, so this order must match read exactly; adding or
      // reordering a value means changing both methods.
      out.writeObject(elem.getUserObject());
      out.writeObject(elem.getID());
      out.writeObject(elem.getType());
      out.writeObject(elem.getScript());
      out.writeObject(elem.getOnClick());
      out.writeInt(elem.getAlignment());
      out.writeDouble(elem.getIndent());
      out.writeInt(elem.getSpacing());
      out.writeBoolean(elem.isVisible());
      out.writeBoolean(elem.isKeepWithNext());
   }

   /**
    * System use only. Read object from stream.
    */
   public void read(ObjectInputStream stream)
      throws IOException, ClassNotFoundException
   {
      // Reads in the same order as write; the casts expect the strings that write put at each
      // position.
      setUserObject(stream.readObject());
      setID((String) stream.readObject());
      setType((String) stream.readObject());
      setScript((String) stream.readObject());
      setOnClick((String) stream.readObject());
      setAlignment(stream.readInt());
      setIndent(stream.readDouble());
      setSpacing(stream.readInt());
      setVisible(stream.readBoolean());
      setKeepWithNext(stream.readBoolean());
   }

   /**
    * Clone the DefaultContext object.
    */
   public Object clone() {
      // If the superclass clone throws an exception, a new DefaultContext that copies this context
      // through setContext is returned instead, so the caller gets no exception.
      try {
         return super.clone();
      }
      catch(Exception ex) {
         BaseElement text = new DefaultContext();
         text.setContext(this);

         return text;
      }
   }
}
