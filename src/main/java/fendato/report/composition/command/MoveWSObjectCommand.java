package fendato.report.composition.command;

import fendato.report.composition.WSContext;

import java.awt.Point;

/**
 * <tt>MoveWSObjectCommand</tt> is a command that moves an object
 * to a spcified point.
 *
 */
public class MoveWSObjectCommand extends WorksheetCommand {
   /**
    * Creates a new instance of <tt>MoveWSObjectCommand</tt>.
    */
   public MoveWSObjectCommand() {
   }

   /**
    * Creates a new instance of <tt>MoveWSObjectCommand</tt>.
    */
   public MoveWSObjectCommand(String name, Point point) {
      // The point's x is passed as row and y as col.
      this(name, point.x, point.y);
   }

   /**
    * Creates a new instance of <tt>MoveWSObjectCommand</tt>.
    */
   public MoveWSObjectCommand(String name, int row, int col) {
      this();
      put("name", name);
      put("row", row + "");
      put("col", col + "");
   }

   /**
    * Moves the table to another point.
    * @param pool the specified <tt>WSContext</tt>.
    */
   public void execute(WSContext pool) {
      // Row and col were stored as strings, so both are parsed back here; a missing value makes
      // parseInt throw.
      pool.moveObject((String) get("name"), Integer.parseInt((String) get("row")),
         Integer.parseInt((String) get("col")));
   }
}
