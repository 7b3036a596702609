package fendato.report.chart.internal;

import fendato.report.chart.ShapeContainer;

import java.awt.Shape;

/**
 * EmptyShapeContainer is used when we need to create a ShapeContainer
 * but don't actually put anything in it.
 */
public class EmptyShapeContainer extends ShapeContainer {
   /**
    * Don't do anything.
    */
   public void addShape(int category, int series, Shape shape) {
   }

}
