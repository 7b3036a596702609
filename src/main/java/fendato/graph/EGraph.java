package fendato.graph;

import fendato.graph.element.GraphElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * EGraph is the definition of a graph: its elements, from which a graph is
 * laid out (VGraph) over a data set.
 */
public class EGraph implements Serializable {
   /**
    * Add an element.
    */
   public void addElement(GraphElement elem) {
      elements.add(elem);
   }

   /**
    * Get the number of elements.
    */
   public int getElementCount() {
      return elements.size();
   }

   /**
    * Get an element.
    */
   public GraphElement getElement(int idx) {
      return elements.get(idx);
   }

   private List<GraphElement> elements = new ArrayList<>();
}
