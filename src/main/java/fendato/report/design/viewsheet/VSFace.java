package fendato.report.design.viewsheet;

import fendato.report.ReportLog;
import fendato.report.internal.table.TableFormat;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.internal.OutputVSAssemblyInfo;
import fendato.uql.viewsheet.internal.RangeOutputVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.InputStream;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * VSFace paints a range output assembly (a gauge, a thermometer, a sliding
 * scale or a cylinder) in one of its faces. The faces of each kind are read
 * from a properties resource beside its painter: "faces" lists the face ids,
 * and each face gives its default size ("ID.size", WIDTHxHEIGHT), its colors
 * ("ID.NAME", #rrggbb) and the numbers its painter reads.
 */
public abstract class VSFace extends VSImageable {
   /**
    * The range shown when the assembly gives none.
    */
   private static final double DEFAULT_MIN = 0;
   private static final double DEFAULT_MAX = 100;

   /**
    * Create a painter of a face.
    * @param face the face id.
    * @param faces the faces of the kind of assembly.
    */
   protected VSFace(int face, Properties faces) {
      this.face = face;
      this.faces = faces;
   }

   /**
    * Get the face id.
    */
   public int getFace() {
      return face;
   }

   /**
    * The default size of the face.
    */
   public Dimension getDefaultSize() {
      String size = getProperty("size", "100x100");
      int idx = size.indexOf('x');

      try {
         return new Dimension(Integer.parseInt(size.substring(0, idx).trim()),
                              Integer.parseInt(size.substring(idx + 1).trim()));
      }
      catch(Exception ex) {
         return new Dimension(100, 100);
      }
   }

   /**
    * Get a property of the face.
    * @param name the property name without the face id.
    * @param def the value if the face doesn't give it.
    */
   protected String getProperty(String name, String def) {
      return getProperty(faces, face, name, def);
   }

   /**
    * Get a color of the face.
    */
   protected Color getColor(String name, Color def) {
      Color color = Tool.getColorFromHexString(getProperty(name, null));
      return color == null ? def : color;
   }

   /**
    * Get a number of the face.
    */
   protected double getNumber(String name, double def) {
      return toDouble(getProperty(name, null), def);
   }

   /**
    * Get the color of the labels and ticks: the foreground of the format,
    * else that of the face.
    */
   protected Color getForeground() {
      VSFormat fmt = getFormat();

      if(fmt != null && fmt.getForeground() != null) {
         return fmt.getForeground();
      }

      return getColor("foreground", Color.black);
   }

   /**
    * Get the font of the labels: that of the format, else a small font.
    */
   protected Font getFont() {
      VSFormat fmt = getFormat();

      if(fmt != null && fmt.getFont() != null) {
         return fmt.getFont();
      }

      return new Font(VSAssemblyInfo.DEFAULT_FONT, Font.PLAIN, 10);
   }

   /**
    * Get the low end of the range shown.
    */
   protected double getMin() {
      VSAssemblyInfo info = getAssemblyInfo();

      return info instanceof RangeOutputVSAssemblyInfo ?
         toDouble(((RangeOutputVSAssemblyInfo) info).getMin(), DEFAULT_MIN) :
         DEFAULT_MIN;
   }

   /**
    * Get the high end of the range shown.
    */
   protected double getMax() {
      VSAssemblyInfo info = getAssemblyInfo();

      return info instanceof RangeOutputVSAssemblyInfo ?
         toDouble(((RangeOutputVSAssemblyInfo) info).getMax(), DEFAULT_MAX) :
         DEFAULT_MAX;
   }

   /**
    * Get the value shown, the low end of the range if the assembly has no
    * value.
    */
   protected double getValue() {
      VSAssemblyInfo info = getAssemblyInfo();
      Object value = info instanceof OutputVSAssemblyInfo ?
         ((OutputVSAssemblyInfo) info).getValue() : null;

      return toDouble(value, getMin());
   }

   /**
    * Get where a value stands in the range, from 0 (the low end) to 1 (the
    * high end); values out of the range stand at its ends.
    */
   protected double getRatio(double value) {
      double min = getMin();
      double max = getMax();

      if(max <= min) {
         return 0;
      }

      return Math.max(0, Math.min(1, (value - min) / (max - min)));
   }

   /**
    * Get the values of the major ticks: round steps from the low end to the
    * high end of the range, both ends included.
    */
   protected double[] getTicks() {
      double min = getMin();
      double max = getMax();

      if(max <= min) {
         return new double[] {min};
      }

      double raw = (max - min) / 5;
      double mag = Math.pow(10, Math.floor(Math.log10(raw)));
      double norm = raw / mag;
      double step = (norm < 1.5 ? 1 : norm < 3 ? 2 : norm < 7 ? 5 : 10) * mag;
      List ticks = new ArrayList();
      ticks.add(Double.valueOf(min));

      for(double v = Math.floor(min / step + 1) * step; v < max - step / 1e6;
          v += step)
      {
         ticks.add(Double.valueOf(v));
      }

      ticks.add(Double.valueOf(max));
      double[] arr = new double[ticks.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Double) ticks.get(i)).doubleValue();
      }

      return arr;
   }

   /**
    * Format a value for a label, with the format of the assembly if it has
    * one.
    */
   protected String format(double value) {
      VSFormat fmt = getFormat();
      Format format = fmt == null || fmt.getFormat() == null ? null :
         TableFormat.getFormat(fmt.getFormat(), fmt.getFormatExtent());

      if(format != null) {
         try {
            return format.format(Double.valueOf(value));
         }
         catch(Exception ex) {
            // not a number format, written plain
         }
      }

      if(value == Math.rint(value) && Math.abs(value) < 1e15) {
         return Long.toString((long) value);
      }

      return Double.toString(Math.round(value * 100) / 100.0);
   }

   /**
    * Draw a label centered at a point.
    */
   protected void drawCentered(Graphics2D g, String str, double x, double y) {
      FontMetrics fm = g.getFontMetrics();
      g.drawString(str, (float) (x - fm.stringWidth(str) / 2.0),
                   (float) (y + (fm.getAscent() - fm.getDescent()) / 2.0));
   }

   /**
    * Read the faces of a kind of assembly from a properties resource.
    * @param resource the resource path.
    * @return the faces, none if the resource can't be read.
    */
   protected static Properties loadFaces(String resource) {
      Properties faces = new Properties();

      try {
         InputStream input = VSFace.class.getResourceAsStream(resource);

         if(input != null) {
            faces.load(input);
            input.close();
         }
         else {
            ReportLog.print("Faces not found: " + resource);
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex);
      }

      return faces;
   }

   /**
    * Get the face ids listed in the faces of a kind of assembly.
    */
   protected static String[] getFaceIDs(Properties faces) {
      return Tool.split(faces.getProperty("faces", ""), ',');
   }

   /**
    * Create the default format of a face: its foreground, background and
    * font ("ID.font", name-style-size).
    */
   protected static VSFormat createFormat(Properties faces, int face) {
      VSFormat fmt = new VSFormat();
      fmt.setForeground(Tool.getColorFromHexString(
         getProperty(faces, face, "foreground", null)));
      fmt.setBackground(Tool.getColorFromHexString(
         getProperty(faces, face, "background", null)));
      String font = getProperty(faces, face, "font", null);
      fmt.setFont(font == null ? null : Font.decode(font));

      return fmt;
   }

   /**
    * Get a property of a face.
    */
   private static String getProperty(Properties faces, int face, String name,
                                     String def)
   {
      String val = faces.getProperty(face + "." + name);
      return val == null ? def : val.trim();
   }

   /**
    * Convert a number, or a string holding one, to a double.
    */
   private static double toDouble(Object val, double def) {
      if(val instanceof Number) {
         return ((Number) val).doubleValue();
      }

      try {
         return val == null ? def : Double.parseDouble(val.toString().trim());
      }
      catch(NumberFormatException ex) {
         return def;
      }
   }

   private int face;
   private Properties faces;
}
