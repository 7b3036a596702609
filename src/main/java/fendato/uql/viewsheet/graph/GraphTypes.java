package fendato.uql.viewsheet.graph;

/**
 * GraphTypes lists the chart types of a viewsheet chart. A stacked type is
 * its plain type with the STACK flag (32) added.
 */
public final class GraphTypes {
   /**
    * The type is chosen from the fields bound to the chart.
    */
   public static final int CHART_AUTO = 0;
   /**
    * Bars.
    */
   public static final int CHART_BAR = 1;
   /**
    * 3D bars.
    */
   public static final int CHART_3D_BAR = 2;
   /**
    * A pie.
    */
   public static final int CHART_PIE = 3;
   /**
    * A 3D pie.
    */
   public static final int CHART_3D_PIE = 4;
   /**
    * Lines.
    */
   public static final int CHART_LINE = 5;
   /**
    * Areas.
    */
   public static final int CHART_AREA = 6;
   /**
    * Stock (high, low, close).
    */
   public static final int CHART_STOCK = 7;
   /**
    * Points.
    */
   public static final int CHART_POINT = 8;
   /**
    * A radar.
    */
   public static final int CHART_RADAR = 9;
   /**
    * A filled radar.
    */
   public static final int CHART_FILL_RADAR = 10;
   /**
    * Candles (high, low, open, close).
    */
   public static final int CHART_CANDLE = 11;
   /**
    * The flag of the stacked types.
    */
   public static final int STACK = 32;
   /**
    * Stacked bars.
    */
   public static final int CHART_STACK_BAR = STACK | CHART_BAR;
   /**
    * Stacked 3D bars.
    */
   public static final int CHART_3D_STACK_BAR = STACK | CHART_3D_BAR;
   /**
    * Stacked lines.
    */
   public static final int CHART_STACK_LINE = STACK | CHART_LINE;
   /**
    * Stacked areas.
    */
   public static final int CHART_STACK_AREA = STACK | CHART_AREA;

   private GraphTypes() {
   }

   /**
    * Check if a type stacks its values.
    */
   public static boolean isStack(int type) {
      return (type & STACK) != 0;
   }

   /**
    * Check if a type draws lines.
    */
   public static boolean isLine(int type) {
      return (type & ~STACK) == CHART_LINE;
   }

   /**
    * Check if a type draws areas.
    */
   public static boolean isArea(int type) {
      return (type & ~STACK) == CHART_AREA;
   }

   /**
    * Check if a type draws a pie.
    */
   public static boolean isPie(int type) {
      return type == CHART_PIE || type == CHART_3D_PIE;
   }

   /**
    * Check if a type draws a radar.
    */
   public static boolean isRadar(int type) {
      return type == CHART_RADAR || type == CHART_FILL_RADAR;
   }

   /**
    * Check if a type is drawn in polar coordinates (pies, radars).
    */
   public static boolean isPolar(int type) {
      return isPie(type) || isRadar(type);
   }
}
