package fendato.sree.soap;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.schedule.DefaultUserCondition;

import org.junit.jupiter.api.Test;

/**
 * The translation of the structs a soap client sends.
 */
class ObjectTranslatorTest {
   /**
    * A struct is made into an object of its class only when the class is
    * XML serializable.
    */
   @Test
   void serializableIsMadeOnlyFromASerializableClass() {
      XMLSerializableStruct struct =
         ObjectTranslator.toXMLSerializableStruct(new DefaultUserCondition());
      assertTrue(ObjectTranslator.toXMLSerializable(struct) instanceof DefaultUserCondition);

      NotSerializable.made = false;
      struct.setCls(NotSerializable.class.getName());
      assertNull(ObjectTranslator.toXMLSerializable(struct));
      assertFalse(NotSerializable.made);
   }

   /**
    * A class that is not XML serializable.
    */
   public static class NotSerializable {
      public NotSerializable() {
         made = true;
      }

      static boolean made;
   }
}
