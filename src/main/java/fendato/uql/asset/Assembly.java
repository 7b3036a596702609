package fendato.uql.asset;

import fendato.util.XMLSerializable;

import java.awt.Dimension;
import java.awt.Point;

/**
 * An assembly is one named part of a sheet, such as a table of a
 * worksheet. It has a place and a size in the grid of its sheet.
 */
public interface Assembly extends XMLSerializable, Cloneable {
   /**
    * Get the name of the assembly, unique in its sheet.
    */
   public String getName();

   /**
    * Get the absolute name of the assembly: its name, qualified by the
    * embedded sheet it belongs to.
    */
   public String getAbsoluteName();

   /**
    * Get the entry of the assembly: its absolute name and type.
    */
   public AssemblyEntry getAssemblyEntry();

   /**
    * Get the type of the assembly; a worksheet table is 4, viewsheet
    * assemblies are 100 and above.
    */
   public int getAssemblyType();

   /**
    * Check if the assembly is shown in its sheet.
    */
   public boolean isVisible();

   /**
    * Get the position of the assembly in the grid of its sheet.
    */
   public Point getPosition();

   /**
    * Set the position of the assembly in the grid of its sheet.
    */
   public void setPosition(Point pos);

   /**
    * Get the size of the assembly in grid cells.
    */
   public Dimension getSize();

   /**
    * Get the info of the assembly, the properties it is written with.
    */
   public AssetObject getInfo();

   /**
    * Clone the assembly.
    */
   public Object clone();
}
