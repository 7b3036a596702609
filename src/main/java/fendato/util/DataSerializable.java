package fendato.util;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes itself as binary data (to the clients that read
 * the data form).
 */
public interface DataSerializable {
   /**
    * Write the object as binary data.
    */
   public void writeData(DataOutputStream os) throws IOException;
}
