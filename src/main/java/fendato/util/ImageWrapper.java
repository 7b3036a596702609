/*
 * Carries an AWT Image through Java serialization: the image field is transient, so writeObject
 * stores it as Encoder bytes plus width and height, and readObject rebuilds it from them.
 */
package fendato.util;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A wrapper to wrap an image in order to do custom serialization.
 *
 */
public class ImageWrapper implements ObjectWrapper {
   public ImageWrapper(Image image) {
      this.image = image;
   }

   public Object unwrap() {
      return image;
   }

   private void readObject(ObjectInputStream stream)
      throws ClassNotFoundException, IOException
   {
      stream.defaultReadObject();

      // Reads must mirror writeObject: the byte array comes first, then the two ints only when the
      // array is non-null.
      byte[] data = (byte[]) stream.readObject();

      if(data != null) {
	 int width = stream.readInt();
	 int height = stream.readInt();

	 if(width > 0 && height > 0) {
	    image = Encoder.decodeImage(width, height, data);
	 }
      }
   }

   private void writeObject(ObjectOutputStream stream) throws IOException {
      stream.defaultWriteObject();

      byte[] data = image != null ? Encoder.encodeImage(image) : null;

      stream.writeObject(data);

      if(data != null) {
	 // getWidth(null) returns -1 while the size is still unknown; readObject then skips decoding
	 // and leaves image null.
	 stream.writeInt(image.getWidth(null));
	 stream.writeInt(image.getHeight(null));
      }
   }

   private transient Image image;
}
