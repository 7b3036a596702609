package fendato.report.io.excel;

import fendato.report.internal.IndexedEnumeration;

import java.util.Map;
import java.util.Vector;

/**
 * Container to put together in Excel : Paintable data and information.
 * Concretely it helps to recognize the paintables that need to be put in
 * Excel.
 *
 */
public class PaintableDataContainer extends PaintableContainer {
   /**
    * Constructor.
    */
   public PaintableDataContainer(IndexedEnumeration cache, Map fmap ){
      super(cache, fmap);

      tmpXVector = new Vector();
      tmpYVector = new Vector();
   }

   /**
    *Add the x coordinate.
    */
   public void addX(int x){
      super.addX(x);

      // The vectors are assigned only after the superclass constructor returns, so a call made
      // while it runs would find them null and must skip the bookkeeping.
      if( tmpXVector != null ){
         CoordInfo tmpX = new CoordInfo(x);
         // A coordinate is kept only once, so these vectors hold each distinct value in the order
         // first seen.
         if( !tmpXVector.contains(tmpX) )
            tmpXVector.add(tmpX);
      }
   }

   /**
    * Add the y coordinate.
    * @param y y coordinate fetched.
    */
   public void addY(int y){
      super.addY(y);

      if( tmpYVector != null ){
         CoordInfo tmpY = new CoordInfo(y);
         if( !tmpYVector.contains(tmpY) )
            tmpYVector.add(tmpY);
      }
   }

   /**
    * Get the x coords Vector with dup deleted.
    */
   public Vector getTmpXVector(){
      return tmpXVector;
   }

   /**
    * Get the y coords Vector with dup deleted.
    */
   public Vector getTmpYVector(){
      return tmpYVector;
   }

   /**
    * Adjust the coords again.
    */
   public void adjust() {
      //free down the temporary vectors.
      tmpXVector.removeAllElements();
      tmpYVector.removeAllElements();

      super.adjust();
   }

   public void addTablePosInfo(TablePosInfo posInfo) {
      tablePosInfoVector.add(posInfo);
   }

   public TablePosInfo getTablePosInfo(String id) {
      TablePosInfo posInfo = null;

      // Returns the first table added with this id, or null if none matches.
      for(int i = 0; i < tablePosInfoVector.size(); i++) {
         posInfo = (TablePosInfo) tablePosInfoVector.elementAt(i);
         if(posInfo.getID().equals(id))
            return posInfo;
      }

      return null;
   }

   private Vector tmpXVector;
   private Vector tmpYVector;

   private Vector tablePosInfoVector = new Vector();
}
