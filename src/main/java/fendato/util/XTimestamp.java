package fendato.util;

import java.sql.Timestamp;

/**
* XTimestamp extends <tt>java.sql.Timestamp</tt>.
* Its string form leaves out the fractional seconds.
*/
public class XTimestamp extends Timestamp {
   public XTimestamp(long time) {
      super(time);
   }

   public String toString() {
      String time = super.toString();
      
      // Timestamp text always has a fractional part, so cutting at the last dot turns "12:30:05.0"
      // into "12:30:05".
      return time.substring(0, time.lastIndexOf("."));
   }
}
