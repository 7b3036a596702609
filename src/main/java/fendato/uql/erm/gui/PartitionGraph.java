package fendato.uql.erm.gui;

import javax.swing.JPanel;

/**
 * The diagram of the tables of a data model partition and the relationships
 * (joins) between them, which the Data Modeler shows; a join of it is edited
 * in rgraph.RelationDialog, owned by this diagram.
 */
public class PartitionGraph extends JPanel {
}
