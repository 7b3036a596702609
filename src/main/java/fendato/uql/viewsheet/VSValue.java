package fendato.uql.viewsheet;

import fendato.uql.asset.AssetObject;

import java.io.PrintWriter;

/**
 * VSValue is a value a viewsheet selection shows, which may hold the
 * values of the next level under it (a node of a selection tree).
 */
public interface VSValue extends AssetObject {
   /**
    * Write the value with the values under it down to some levels.
    * @param writer the writer.
    * @param levels the levels of values written under it: 0 none, a
    * negative number all.
    * @param fmt the format written for a value that has none of its own,
    * null for none.
    */
   public void writeXML(PrintWriter writer, int levels, VSFormat fmt);
}
