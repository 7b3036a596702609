/*
 * Writes a placement tag that puts character charID at the given depth, with flag bits stating
 * that only a character ID and a matrix follow; the depth word is written before the ID.
 */
package fendato.analytic.web.flash.flashgen;

import java.io.IOException;

public class PlaceObject2Tag implements Tag {
   public PlaceObject2Tag(int charID, int depth) {
      this.charID = charID;
      this.depth = depth;
   }

   public void write(FlashWriter writer) throws IOException {
      // The length 6 counts the packed flag byte, the depth and character ID words and the single
      // matrix byte.
      writer.writeHeader(26, 6); 

      // placeFlagHasClipActions; 
      writer.writeBit(false); 
      // placeFlagHasClipDepth; 
      writer.writeBit(false); 
      // placeFlagHasName; 
      writer.writeBit(false); 
      // placeFlagHasRatio 
      writer.writeBit(false); 
      // placeFlagHasColorTransform; 
      writer.writeBit(false); 
      // placeFlagHasMatrix; 
      writer.writeBit(true); 
      // placeFlagHasCharacter; 
      writer.writeBit(true); 
      // placeFlagMove; 
      writer.writeBit(false); 
 
      writer.writeWord(depth); 
      //CharacterID			
      writer.writeWord(charID); 
      //	Matrix 	MATRIX 	Transformation matrix data
      writer.writeByte((byte)0); 
   }

   private int charID = 0, depth = 0;
}
