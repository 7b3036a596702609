package fendato.analytic.olap.oracle.gui;

import fendato.analytic.olap.oracle.OracleDomain;
import fendato.report.ReportLog;
import fendato.uql.builder.DomainProperty;
import fendato.uql.util.OlapMessage;
import fendato.util.Catalog;
import fendato.util.gui.GuiTool;
import fendato.util.internal.Property2Panel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * An OracleProperty is the GUI component that handles the property settings
 * for a Oracle domain. The Oracle domain requires little connection information.
 * In this case we offer a facility to retrieve the metadata objects from the
 * data source.
 */
public class OracleProperty extends DomainProperty {
	/**
	 * Constructor of <tt>OracleProperty</tt>
	 */
	public OracleProperty() {
		// Field initializers such as catalog and refreshSchemaButton run only after super()
		// returns. Layout therefore has to happen in the constructor body, not earlier.
		super();
		// layout UI components
		layoutUIComponent();
	}

	/**
	 * Add component to the specified JPanel.
	 * @param panel  specified JPanel.
	 */
	protected void addUIComponent(JPanel panel) {
		// set UI layout
		panel.setLayout(new BorderLayout());

		// create parent panel to maintain the components in simple layout
		Property2Panel parent = new Property2Panel();

		// add parent panel to provide a padding
		panel.add(parent, BorderLayout.CENTER);

		// the refresh button sits between the two notes
		parent.add(catalog.getString("Oracle Olap Datasource"),
				new Object[][]
		        { {catalog.getString("viewer.oracleProp.noPropDisplay")},
		          {refreshSchemaButton},
		          {catalog.getString("viewer.common.olap.oracleNote")} });
		// The listener is attached each time this method runs.
		refreshSchemaButton.addActionListener(actionListener);
	}

	/**
	 * Populate the Schema Refresh button with correct text for the status.
	 */
	public void populate() {
		// Once the domain holds cubes, the label switches to "Refresh Metadata" and is never
		// switched back here.
		if(((OracleDomain) getDomain()).getCubes() != null &&
		   getDomain().getCubes().hasMoreElements()) {
			refreshSchemaButton.setText(catalog.getString("Refresh Metadata"));
		}
		super.populate();
	}

	/**
	 * Verify whether the property settings are valid. The metadata in an
	 * Oracle domain is stored in the domain, so we verify whether the
	 * metadata has been retrieved before allowing the user to continue.
	 * @param showMessageDialog true to show message dialog when invalid.
	 * @return true if all ok, otherwise false.
	 */
	public boolean verify(boolean showMessageDialog) {
		// A null or empty cube enumeration means the metadata has not been retrieved yet.
		Enumeration cubes= ((OracleDomain) getDomain()).getCubes();

		// OK if we already have the metadata.
		if(cubes != null && cubes.hasMoreElements()) {
			return true;
		}

		// invalid metadata
		if(showMessageDialog) {
			GuiTool.showMessageDialog(this,
				catalog.getString("viewer.oracleProp.needRefreshOLAP"),
				catalog.getString("No Metadata"),
				JOptionPane.INFORMATION_MESSAGE);
		}
		return false;
	}

	/**
	 * Verify whether the property settings are valid.
	 * @return true if all ok, otherwise false.
	 */
	public boolean verify() {
		return verify(true);
	}

	/**
	 * Retrieves all the metadata objects in the data source
	 * and creates them in the domain for later retrieval
	 * @return true when succeed in retrieve metadata.
	 */
	private boolean retrieveMetadata() {
		// try retrieving them now
		try {
			((OracleDomain) getDomain()).refreshCubes(true);
			// super.populate() is called rather than this.populate(), so the button label is
			// updated only after the cube check below.
			super.populate();
		}
		// catch messages indicating failure
		catch(OlapMessage error) {
			// An OlapMessage ends the attempt without a dialog from this method.
			return false;
		}
		// catch any other exception
		catch(Throwable e) {
			// Exceptions get the localized error text. Other Throwables, such as Errors, are shown
			// through toString().
			if(e instanceof Exception) {
				GuiTool.showMessageDialog(this,
					catalog.getString("viewer.common.olap.schemaRefreshError",
						e.getMessage()),
					catalog.getString("ERROR"),
					JOptionPane.ERROR_MESSAGE);
			}
			else {
				GuiTool.showMessageDialog(this, e.toString());
			}
			ReportLog.print(e, ReportLog.ERROR);
			return false;
		}

		// successfully found the cubes ?
		if(((OracleDomain) getDomain()).getCubes() == null ||
		   !((OracleDomain) getDomain()).getCubes().hasMoreElements()) {
			// Finding no cubes still returns true below, so the listener signals a change even
			// then.
			GuiTool.showMessageDialog(this,
				catalog.getString("viewer.common.olap.cubesNotFound"),
				catalog.getString("ERROR"),
				JOptionPane.ERROR_MESSAGE);
		}
		else {
			GuiTool.showMessageDialog(this,
				catalog.getString("viewer.common.olap.metadataRetrieved"),
				catalog.getString("Success"),
				JOptionPane.INFORMATION_MESSAGE);
			refreshSchemaButton.setText(catalog.getString("Refresh Metadata"));
		}
		
		return true;
	}

	/**
	 * retrieveMetadata catches every Throwable, so the wait cursor is always reset afterwards.
	 */
	private final ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// set cursor to wait
			setCursor(new Cursor(Cursor.WAIT_CURSOR));

			// start schema retrieve
			boolean schemaRetrieved = retrieveMetadata();

			// reset cursor to normal
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

			// notify the wizard that things changed
			if(schemaRetrieved) {
				valueChanged();
			}
		}
	};

	private Catalog catalog = Catalog.getCatalog();
	private JButton refreshSchemaButton =
			new JButton(catalog.getString("Retrieve Metadata"));
}
