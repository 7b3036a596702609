/*
 * More action codes for objects, functions, bitwise operations, registers, the constant pool and
 * with, plus further property indices and push value types, kept as byte constants merged into
 * FlashConstants. In the SWF action format, a code of 0x80 or above is followed by a 16-bit length
 * and a payload, while a lower code stands alone.
 */
package fendato.analytic.web.flash.generator;

/**
 * FlashActionConstants5 stores constants of Flash Format.
 *
 */
public interface FlashActionConstants5 {
  // misc
  byte ACTION_DELETE = 0x3A;
  byte ACTION_DELETE_2 = 0x3B;
  byte ACTION_DEFINE_LOCAL = 0x3C;
  byte ACTION_CALL_FUNCTION = 0x3D;
  byte ACTION_RETURN = 0x3E;
  byte ACTION_MODULO = 0x3F;
  byte ACTION_NEW_OBJECT = 0x40;
  byte ACTION_DEFINE_LOCAL_2 = 0x41;
  byte ACTION_INIT_ARRAY = 0x42;
  byte ACTION_INIT_OBJECT = 0x43;
  byte ACTION_TYPE_OF = 0x44;
  byte ACTION_TARGET_PATH = 0x45;
  byte ACTION_ENUMERATE = 0x46;
  byte ACTION_ADD_2 = 0x47;
  byte ACTION_LESS_2 = 0x48;
  byte ACTION_EQUALS_2 = 0x49;
  byte ACTION_TO_NUMBER = 0x4A;
  byte ACTION_TO_STRING = 0x4B;
  byte ACTION_PUSH_DUPLICATE = 0x4C;
  byte ACTION_STACK_SWAP = 0x4D;
  byte ACTION_GET_MEMBER = 0x4E;
  byte ACTION_SET_MEMBER = 0x4F;
  byte ACTION_INCREMENT = 0x50;
  byte ACTION_DECREMENT = 0x51;
  byte ACTION_CALL_METHOD = 0x52;
  byte ACTION_NEW_METHOD = 0x53;
  // bitwise actions
  byte ACTION_BIT_AND = 0x60;
  byte ACTION_BIT_OR = 0x61;
  byte ACTION_BIT_XOR = 0x62;
  byte ACTION_BIT_LSHIFT = 0x63;
  byte ACTION_BIT_RSHIFT = 0x64;
  byte ACTION_BIT_URSHIFT = 0x65;
  // variable format
  byte ACTION_STORE_REGISTER = (byte) 0x87;
  // constant pool
  byte ACTION_CONSTANT_POOL = (byte) 0x88;
  // flow control
  byte ACTION_WITH = (byte) 0x94;
  // functions
  byte ACTION_DEFINE_FUNCTION = (byte) 0x9B;

  //Properties
  byte PROPERTY_QUALITY = 0x13;
  /**
   * Continues the property numbering after PROPERTY_SOUNDBUFTIME at 0x12.
   */
  byte PROPERTY_XMOUSE = 0x14;
  byte PROPERTY_YMOUSE = 0x15;

  //PUSH TYPE
  byte TYPE_NULL = 0x02;
  /**
   * Continues the push-type numbering after TYPE_FLOAT; the two constant-pool types select an
   * 8-bit or a 16-bit pool index.
   */
  byte TYPE_UNDEFINED = 0x03;
  byte TYPE_REGISTER = 0x04;
  byte TYPE_BOOLEAN = 0x05;
  byte TYPE_DOUBLE = 0x06;
  byte TYPE_INTEGER = 0x07;
  byte TYPE_CONSTANT_8 = 0x08;
  byte TYPE_CONSTANT_16 = 0x09;


}
