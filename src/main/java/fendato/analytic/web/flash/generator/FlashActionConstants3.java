/*
 * Frame-control action codes such as play, stop, goto and URL fetch, kept as byte constants that
 * FlashConstants merges with the other groups.
 */
package fendato.analytic.web.flash.generator;

/**
 * FlashActionConstants3 stores constants of Flash Format.
 *
 */
public interface FlashActionConstants3 {
   // frame
   byte ACTION_NEXT_FRAME = 0x04;
   byte ACTION_PREVIOUS_FRAME = 0x05;
   byte ACTION_PLAY = 0x06;
   byte ACTION_STOP = 0x07;
   byte ACTION_TOGGLE_QUALITY = 0x08;
   byte ACTION_STOP_SOUNDS = 0x09;
   /**
    * Codes from 0x80 up need a cast because Java bytes are signed, so this one holds -127; mask it
    * with 0xFF before comparing it to a byte read as an int.
    */
   byte ACTION_GOTO_FRAME = (byte) 0x81;
   byte ACTION_GET_URL = (byte) 0x83;
   byte ACTION_WAIT_FOR_FRAME = (byte) 0x8A;
   byte ACTION_SET_TARGET = (byte) 0x8B;
   byte ACTION_GOTO_LABEL = (byte) 0x8C;

}
