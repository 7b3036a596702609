/*
 * Stand-in for com.essbase.api.dataquery.IEssCubeView of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssCube;
import java.util.ArrayList;
import java.util.List;

/**
 * A view on a cube that runs report specifications into a grid. A specification names its row
 * dimensions (&lt;ROW), then for each the member whose children are the rows (&lt;CHILD "m"),
 * then the members of the columns ("m"), and ends with "!". The grid has a header row of the
 * column members, then one row for each combination of row members: their names, then the value
 * of the cell at them and each column member (#Missing where the cube has none).
 */
public class IEssCubeView {
   public enum EEssQueryGrammar { ESSBASE }

   public IEssCubeView(IEssCube cube) {
      this.cube = cube;
   }

   public void setRepeatMemberNames(boolean repeat) {
   }

   public void setIncludeSelection(boolean include) {
   }

   public void setSelectionOnly(boolean only) {
   }

   public IEssGridView getGridView() {
      return grid;
   }

   public IEssOpRetrieve createIEssOpRetrieve() {
      return new IEssOpRetrieve();
   }

   public void performOperation(IEssOpRetrieve op) throws EssException {
      String spec = op.query;
      List rowspecs = new ArrayList();
      List cols = new ArrayList();
      boolean child = false;

      for(int i = 0; i < spec.length() && spec.charAt(i) != '!';) {
         char c = spec.charAt(i);

         if(c == '{') {
            i = spec.indexOf('}', i) + 1;
         }
         else if(c == '<') {
            int e = i + 1;

            while(e < spec.length() && Character.isLetter(spec.charAt(e))) {
               e++;
            }

            String cmd = spec.substring(i + 1, e).toLowerCase();
            child = cmd.equals("child");
            i = cmd.equals("row") || cmd.equals("column") ? spec.indexOf(')', e) + 1 : e;
         }
         else if(c == '"') {
            int e = spec.indexOf('"', i + 1);
            String member = spec.substring(i + 1, e);
            (child ? rowspecs : cols).add(child ? cube.getChildren(member) : member);
            child = false;
            i = e + 1;
         }
         else {
            i++;
         }
      }

      grid.rows.clear();
      List header = new ArrayList();

      for(int i = 0; i < rowspecs.size(); i++) {
         header.add(new IEssCell(IEssCell.EEssCellType.BLANK, ""));
      }

      for(int i = 0; i < cols.size(); i++) {
         header.add(new IEssCell(IEssCell.EEssCellType.MEMBER, cols.get(i)));
      }

      grid.rows.add(header);
      addRows(rowspecs, new ArrayList(), cols);
   }

   /**
    * Add the rows of the combinations of the members of the row specifications from the one
    * after the members given.
    */
   private void addRows(List rowspecs, List members, List cols) {
      if(members.size() == rowspecs.size()) {
         List row = new ArrayList();

         for(int i = 0; i < members.size(); i++) {
            row.add(new IEssCell(IEssCell.EEssCellType.MEMBER, members.get(i)));
         }

         for(int i = 0; i < cols.size(); i++) {
            List at = new ArrayList(members);
            at.add(cols.get(i));
            Object value = cube.getCell(at);
            row.add(new IEssDataCell(value == null ? "#Missing" : value, new ArrayList()));
         }

         grid.rows.add(row);
         return;
      }

      List mbrs = (List) rowspecs.get(members.size());

      for(int i = 0; i < mbrs.size(); i++) {
         members.add(mbrs.get(i));
         addRows(rowspecs, members, cols);
         members.remove(members.size() - 1);
      }
   }

   public void close() {
   }

   private IEssCube cube;
   private IEssGridView grid = new IEssGridView();
}
