package fendato.report.internal.info;

import fendato.report.TableDataPath;
import fendato.report.internal.binding.Field;
import fendato.report.internal.table.TableFormatAttr;
import fendato.report.internal.table.TableHighlightAttr;

import java.util.Enumeration;

/**
 * The info of a groupable element laid out as a table (table, section): its
 * cell formats and highlights by table data path.
 */
public interface TableGroupableInfo extends GroupableInfo {
   /**
    * Get the formats of the table's cells.
    */
   public TableFormatAttr getFormatAttr();

   /**
    * Set the formats of the table's cells.
    */
   public void setFormatAttr(TableFormatAttr attr);

   /**
    * Get the highlights of the table's cells.
    */
   public TableHighlightAttr getHighlightAttr();

   /**
    * Set the highlights of the table's cells.
    */
   public void setHighlightAttr(TableHighlightAttr attr);

   /**
    * Set the fields a highlight at a path may test.
    */
   public void setHLFields(TableDataPath path, Field[] fields);

   /**
    * Get the fields a highlight at a path may test.
    */
   public Field[] getHLFields(TableDataPath path);

   /**
    * Get the paths that have highlight fields.
    */
   public Enumeration getHLTableDataPaths();

   /**
    * Remove all highlight fields.
    */
   public void clearHLFields();

   /**
    * Set all data paths of the table.
    */
   public void setAllTableDataPaths(TableDataPath[] paths);

   /**
    * Get all data paths of the table.
    */
   public TableDataPath[] getAllTableDataPaths();

   /**
    * Check if the data is embedded in the element.
    */
   public boolean isEmbedded();

   /**
    * Set whether the data is embedded in the element.
    */
   public void setEmbedded(boolean embed);
}
