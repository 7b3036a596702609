package fendato.uql.builder;

import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.uql.XDomain;
import fendato.widget.STree;

import java.awt.BorderLayout;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The <tt>DomainProperty</tt> class is a base class which is responsible
 * for the UQL query domain's property editor.
 * 
 */
public abstract class DomainProperty extends PropertyPane {
   /**
    * Constructor - The constructor is responsible for creating and initializing
    * UI/data objects.
    */
   public DomainProperty() {
      // initialize cube tree
      cubeTree = new STree();
      // CubeComparator orders nodes by their type string, then by full path. Within a cube this
      // puts dimensions ("dimemsion") before levels, measure folders and measures, so changing the
      // type constants changes the display order.
      cubeTree.setComparator(new CubeComparator());
      // Node paths below are built by joining names with '^', so this separator must match; a
      // cube, dimension, level, folder or measure name that contains '^' becomes extra path
      // levels.
      cubeTree.setSeparator('^');
      cubeTree.setSorting(1);
      cubeTree.setEditable(false);
   }

   /**
    * Add UI components.
    */
   @Override
   protected void layoutUIComponent() {
      // one inner panel for holding UI component on the property dialog box.
      JPanel panel = null;
      JScrollPane scroll = null;
      setLayout(new BorderLayout(5, 5));
      panel = new JPanel();
      // The subclass fills the panel before it is placed at the top, above the scrolling tree.
      addUIComponent(panel);
      scroll = new JScrollPane(cubeTree);
      add(panel, BorderLayout.NORTH);
      add(scroll, BorderLayout.CENTER);
   }

   /**
    * Add domain specific UI components.
    */
   protected abstract void addUIComponent(JPanel panel);

   /**
    * @return domain associated with this property
    */
   public XDomain getDomain() {
      return domain;
   }

   /**
    * Set domain associated with this property
    * @param domain XDomain object
    */
   public void setDomain(XDomain domain) {
      this.domain = domain;
   }

   /**
    * Populate the property pane with values in domain.
    */
   public void populate() {
      loadCubeTrees();
   }

   /**
    * Load the cube information tree.
    */
   private void loadCubeTrees() {
      loadCubeTrees(domain, cubeTree);
   }

   /**
    * Load the cube information tree.
    */
   private static void loadCubeTrees(XDomain domain, STree cubeTree) {
      Enumeration cubes = null;
      // Clear first so calling populate again does not add duplicate nodes.
      cubeTree.removeAll();
      
      // A null domain or null cube enumeration leaves the tree empty but still sorted.
      if(domain != null) {
         cubes = domain.getCubes();

         if(cubes != null) {
            while(cubes.hasMoreElements()) {
               XCube cube = (XCube) cubes.nextElement();
               String cubename = cube.getName();

               // cube
               cubeTree.add(cubename).setUserData(new String[] { CUBE,
                  cubename });
               cubeTree.setEditable(cubename, false);
               cubeTree.setIcon(cubename, cubeicon);
               loadCube(cube, cubeTree);
           }
         }
      }
      // Sorting happens once, after every node is added, using the mode set in the constructor.
      cubeTree.getRoot().sort(cubeTree.getSorting());
   }

   /**
    * Load the specific cube information within the STree.
    */
   private static void loadCube(XCube cube, STree cubeTree) {
      Enumeration dims = null; // dimension iterator
      XDimension dim = null; // dimension info.
      XCubeMember field = null;
      XCubeMember meas = null; // measure info.
      String cubename = cube.getName();

      // dimension(s)
      dims = cube.getDimensions();

      if(dims != null) {
         while(dims.hasMoreElements()) {
            dim = (XDimension) dims.nextElement();

            String dimname = cubename + "^" + dim.getName();

            cubeTree.add(dimname).setUserData(new String[] { DIMENSION,
               dimname });
            cubeTree.setEditable(dimname, false);
            cubeTree.setIcon(dimname, dimicon);
            int detailcnt = dim.getLevelCount();

            // dimension detail(s)
            for(int j = 0; j < detailcnt; j++) {
               field = dim.getLevelAt(j);

               // A level path nests under its dimension, e.g. "Sales^Time^Year".
               String fieldname = dimname + "^" + field.getName();

               cubeTree.add(fieldname).setUserData(new String[] { LEVEL,
                  fieldname });
               cubeTree.setEditable(fieldname, false);
               cubeTree.setIcon(fieldname, dtlicon);
            }
         }
      }

      // measure(s)
      Enumeration measures = cube.getMeasures();

      if(measures != null) {
         while(measures.hasMoreElements()) {
            meas = (XCubeMember) measures.nextElement();

            String folderName = meas.getFolder();

            String measfolder = null;

            // create folder node if needed
            if(folderName != null && folderName.length() > 0) {
               // cubename + folder path
               measfolder = cubename + "^" + folderName;

               // Assumed to create the folder node when it does not exist; several measures in one
               // folder only reset the same node's data.
               cubeTree.findNode(measfolder, true).setUserData(
                  new String[] { MEASURE_FOLDER, measfolder });
               cubeTree.setEditable(measfolder, false);
               cubeTree.setIcon(measfolder, msricon);
            }

            // prefix folder name to measure name
            String measname = cubename + "^" +
               ((folderName != null && folderName.length() > 0) ?
               folderName + "^" : "") + meas.getName();

            cubeTree.add(measname).setUserData(new String[] { MEASURE, measname });
            cubeTree.setEditable(measname, false);
            cubeTree.setIcon(measname, msricon);
         }
      }

      // Expand each cube one level so its dimensions and measures are visible.
      cubeTree.expand(cubename, 1);
   }

    private static class CubeComparator implements Comparator {
        /**
         * Compare two tree nodes by their user data (node type, then path).
         * Nodes without user data sort first.
         * @param o1 the first object.
         * @param o2 the second object.
         * @return negative, zero or positive as o1 sorts before, with or
         * after o2.
         */
        public int compare(Object o1, Object o2) {
            STree.Node node1 = (STree.Node) o1;
            STree.Node node2 = (STree.Node) o2;
            // All user data set in this class is a two-element {type, path} array; compare relies
            // on both indexes existing.
            String[] data1 = (String[]) node1.getUserData();
            String[] data2 = (String[]) node2.getUserData();

            // Nodes without user data sort before nodes that have it; two such nodes compare
            // equal.
            if(data1 == null || data2 == null) {
                return compareNullObject(data1, data2);
            }

            int result = compareSingle(data1[0], data2[0]);

            if(result == 0) {
                return compareSingle(data1[1], data2[1]);
            }

            return result;
        }

        private int compareSingle(String data1, String data2) {
            if(data1 == null || data2 == null) {
                return compareNullObject(data1, data2);
            }

            return data1.compareTo(data2);
        }

        private int compareNullObject(Object obj1, Object obj2) {
            return (obj1 == null && obj2 == null) ? 0 :
                (obj1 == null ? -1 : 1);
        }
    }

   private static Icon cubeicon = new ImageIcon(DomainProperty.class.getResource("/fendato/uql/builder/images/cube.gif"));
   private static Icon dimicon = new ImageIcon(DomainProperty.class.getResource("/fendato/uql/builder/images/dimension.gif"));
   private static Icon dtlicon = new ImageIcon(DomainProperty.class.getResource("/fendato/uql/builder/images/detail.gif"));
   private static Icon msricon = new ImageIcon(DomainProperty.class.getResource("/fendato/uql/builder/images/measure.gif"));

   private static String CUBE = "cube";
   private static String DIMENSION = "dimemsion";
   private static String LEVEL = "level";
   private static String MEASURE_FOLDER = "measfolder";
   private static String MEASURE = "measure";

   /**
    * Tree for displaying cube information.
    */
   private STree cubeTree = new STree();

   /**
    * Domain associated with this property
    */
   private XDomain domain;
}
