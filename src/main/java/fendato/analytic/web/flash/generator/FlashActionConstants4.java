/*
 * Action codes for arithmetic, comparison, string, variable, sprite, push, branch and call
 * operations, plus property indices and push value types, kept as byte constants that
 * FlashConstants merges with the other groups. As interface fields they are implicitly public
 * static final compile-time constants, so they are inlined into the classes that use them. A
 * changed value only reaches classes that are recompiled.
 */
package fendato.analytic.web.flash.generator;

/**
 * FlashActionConstants4 stores constants of Flash Format.
 *
 */
@SuppressWarnings({"SameReturnValue", "SameReturnValue", "SameReturnValue"})
public interface FlashActionConstants4 {
   // math
   byte ACTION_ADD = 0x0A;
   byte ACTION_SUBTRACT = 0x0B;
   byte ACTION_MULTIPLY = 0x0C;
   byte ACTION_DIVIDE = 0x0D;
   byte ACTION_EQUALS = 0x0E;
   byte ACTION_LESS = 0x0F;
   byte ACTION_AND = 0x10;
   byte ACTION_OR = 0x11;
   byte ACTION_NOT = 0x12;
   byte ACTION_STRING_EQUALS = 0x13;
   byte ACTION_STRING_LENGTH = 0x14;
   byte ACTION_STRING_EXTRACT = 0x15;
   byte ACTION_POP = 0x17;
   byte ACTION_TO_INTEGER = 0x18;
   // misc
   byte ACTION_GET_VARIABLE = 0x1C;
   byte ACTION_SET_VARIABLE = 0x1D;
   byte ACTION_SET_TARGET_2 = 0x20;
   byte ACTION_STRING_ADD = 0x21;
   byte ACTION_GET_PROPERTY = 0x22;
   byte ACTION_SET_PROPERTY = 0x23;
   byte ACTION_CLONE_SPRITE = 0x24;
   byte ACTION_REMOVE_SPRITE = 0x25;
   byte ACTION_START_DRAG = 0x27;
   byte ACTION_END_DRAG = 0x28;
   byte ACTION_STRING_LESS = 0x29;
   // multibyte
   byte ACTION_MB_STRING_LENGTH = 0x31;
   byte ACTION_CHAR_TO_ASCII = 0x32;
   byte ACTION_ASCII_TO_CHAR = 0x33;
   byte ACTION_MB_STRING_EXTRACT = 0x35;
   byte ACTION_MB_CHAR_TO_ASCII = 0x36;
   byte ACTION_MB_ASCII_TO_CHAR = 0x37;
   // jump
   byte ACTION_WAIT_FOR_FRAME_2 = (byte) 0x8D;
   // variable format
   byte ACTION_PUSH = (byte) 0x96;
   // branch
   byte ACTION_JUMP = (byte) 0x99;
   // ACTION_IF is 0x9D but sits before ACTION_GET_URL_2 at 0x9A, because the constants are grouped
   // by purpose, not sorted by value.
   byte ACTION_IF = (byte) 0x9D;
   // miscellaneous actions 2
   byte ACTION_GET_URL_2 = (byte) 0x9A;
   // movie clip actions
   byte ACTION_CALL = (byte) 0x9E;
   byte ACTION_GOTO_FRAME_2 = (byte) 0x9F;

    // Properties
    byte PROPERTY_X = 0x00;
    // Property indices 0x00 to 0x12 run without gaps and continue in FlashActionConstants5 with
    // 0x13 to 0x15.
    byte PROPERTY_Y = 0x01;
    byte PROPERTY_XSCALE = 0x02;
    byte PROPERTY_YSCALE = 0x03;
    byte PROPERTY_CURRENTFRAME = 0x04;
    byte PROPERTY_TOTALFRAMES = 0x05;
    byte PROPERTY_ALPHA = 0x06;
    byte PROPERTY_VISIBLE = 0x07;
    byte PROPERTY_WIDTH = 0x08;
    byte PROPERTY_HEIGHT = 0x09;
    byte PROPERTY_ROTATION = 0x0A;
    byte PROPERTY_TARGET = 0x0B;
    byte PROPERTY_FRAMESLOADED = 0x0C;
    byte PROPERTY_NAME = 0x0D;
    byte PROPERTY_DROPTARGET = 0x0E;
    byte PROPERTY_URL = 0x0F;
    byte PROPERTY_HIGHQUALITY = 0x10;
    byte PROPERTY_FOCUSRECT = 0x11;
    byte PROPERTY_SOUNDBUFTIME = 0x12;

  //PUSH TYPE
  byte TYPE_STRING = 0x00;
    // Push value types here cover 0 and 1; FlashActionConstants5 continues the same numbering from
    // 2 to 9.
    byte TYPE_FLOAT = 0x01;
}
