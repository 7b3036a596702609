package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * BIFF element for<b>SST</b> record.
 *
 */
public class SSTBiffElement extends AbstractBiffElement {
   /**
    * Constructor.
    */
   SSTBiffElement() {
      // The length depends on how the strings split into records. getBinaryLength() computes it by
      // writing.
      super(252, 0); // can't know the length for now
   }

   /**
    * Add content, return the string index.
    */
   public int addContent(String s){
      // Strings are deduplicated by equals, so adding the same text again returns its existing
      // index.
      int index = contents.indexOf(s);
      if( index != -1 )
         return index;

      contents.addElement(s);
      return contents.size() - 1; // 0-based index
   }

   /**
    * Get the size.
    */
   public int size(){
      return contents.size();
   }

   public int getBinaryLength(){
      // Running write() into a counting stream gives the exact size, including every CONTINUE
      // header.
      CounterOutputStream dos = new CounterOutputStream();

      // to calculate each content's length
      try{
         write(dos);
      }
      catch(IOException e){// ignored, only the counted size is needed
      }

      return dos.size();
   }

   public void write(DataOutput data) throws IOException{
      // With no strings nothing is written, not even the SST header, so getBinaryLength() returns
      // 0.
      if(contents.size() == 0)
         return;

      Position start = new Position(0, 0, 0, false);
      Position end = null;

      // Each pass writes one SST or CONTINUE record. The end of one record becomes the start of
      // the next.
      do{
         end = findPosition(start);
         writeRecord(data, start, end);
         start = end;
      } while(!end.end);
   }

   /**
    * String maybe be in multi objects, so between is a junction,
    * ex: 1. prev end:<"xxxx", 0>
    * 2. and the next start: <"yyyy", 3>
    */
   private Position findPosition(Position start){
      // start.innerIndex above 0 means the record begins partway through a string.
      int outerIndex = start.outerIndex;
      int innerIndex = start.innerIndex;

      // <Note> first record starts with 8 bytes of counts, a junction needs 1 byte of option flags
      int currentLength = (outerIndex == 0 && innerIndex == 0) ? 8 :
         (innerIndex != 0 ? 1 : 0);

      // Byte counts mirror writeRecord(): 3 header bytes per new string and 2 bytes per character.
      // For example, a first record holding "ab" counts 8 + 3 + 4 = 15.
      for( int i = outerIndex; i < contents.size(); i++ ){
         String theString = (String)contents.elementAt(i);

         // An empty string has no characters but still takes its 3 header bytes.
         if(theString.length() == 0) {
            if(currentLength + 3 > BiffConstants.getMaxRecordLength()) {
               return new Position(i, 0, currentLength, false);
            }

            currentLength += 3;
         }

         for( int j = (i == outerIndex) ? innerIndex : 0;
         j < theString.length(); j++ ){
            if(j == 0){ // <xxx:>char count 2 bytes, and option flags 1 bytes
               // The header is started only if it and at least one character (3 + 2 bytes) still
               // fit. This keeps a header from being stranded at a record's end.
               if(currentLength + 5 > BiffConstants.getMaxRecordLength()) {
                  return new Position(i, j, currentLength, false);
               }
               else
                  currentLength += 3;
            }

            // 2 bytes a character
            if(currentLength + 2 > BiffConstants.getMaxRecordLength())
               return new Position(i, j, currentLength, false);
            else{
               currentLength += 2;
            }
         }
      }

      // end=true stops the loop in write(). outerIndex equal to the string count marks that every
      // string is placed.
      return new Position(contents.size(), 0, currentLength, true);
   }

   /**
    * Write one SST or CONTINUE record holding the strings between the
    * start and end positions.
    */
   private void writeRecord(DataOutput data, Position start, Position end)
      throws IOException
   {
      int outerIndex = start.outerIndex;
      int innerIndex = start.innerIndex;
      int endOuterIndex = end.outerIndex;
      int endInnerIndex = end.innerIndex;
      int recordLength = end.recordLength;

      // start SST record
      if(outerIndex == 0 && innerIndex == 0){
         data.writeShort(252);
         // Both counts are written as the number of distinct strings held.
         data.writeShort(recordLength);

         data.writeInt(contents.size());
         data.writeInt(contents.size());
      }
      else{
         data.writeShort(60);
         data.writeShort(recordLength);
      }

      // A string continued from the previous record is preceded by its option-flag byte again.
      if(innerIndex != 0)
         data.write(0x01);

      for( int i = outerIndex; i <= endOuterIndex; i++ ){
         // The final end position has outerIndex equal to the string count, so stop there.
         if(i >= contents.size())
            return;

         String theString = (String)contents.elementAt(i);

         // one object
         if(outerIndex == endOuterIndex){
            if(innerIndex == 0){ // not a junction node, the count is of the whole string
               data.writeShort(theString.length());
               data.write(0x01);// option flags
            }

            writeString(data, theString.substring(innerIndex, endInnerIndex));

            return;
         }
         // just at the start object
         else if(i == outerIndex){
            if(innerIndex == 0){ // not a junction node
               data.writeShort(theString.length());
               data.write(0x01);// option flags
            }

            writeString(data, theString.substring(innerIndex));
         }
         // in the middle
         else if(outerIndex < i && i < endOuterIndex){
            data.writeShort(theString.length());
            data.write(0x01);// option flags

            writeString(data, theString);
         }
         // at the end
         else if(endInnerIndex > 0){
            data.writeShort(theString.length());
            data.write(0x01);// option flags

            writeString(data, theString.substring(0, endInnerIndex));
         }
      }
   }

   /**
    * write the string.
    */
   private void writeString(DataOutput data, String str) throws IOException{
      byte[] b = toUnicodeBytes(str);
      data.write(b, 0, b.length);
   }

   /**
    * A point in the string list: the string index, the character offset within it, the bytes
    * counted so far, and whether all strings are placed.
    */
   class Position{
      int outerIndex;// outer arrayList (Strings)
      int innerIndex;// inner String
      int recordLength;
      boolean end;

      Position(int oi, int ii, int len, boolean end){
         this.outerIndex = oi;
         this.innerIndex = ii;
         this.recordLength = len;
         this.end = end;
      }

      public String toString(){
         return "Position: " + "\n" +
            "          outerIndex = " + outerIndex + "\n" +
            "          innerIndex = " + innerIndex + "\n" +
            "          recordLength = " + recordLength + "\n" +
            "          end = " + end;
      }
   }

   // Attributes
   private Vector contents = new Vector();// string value

}
