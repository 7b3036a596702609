package fendato.report.chart.renderer;

/**
 * This class implements drawing pie charts.
 *
 */
public class PieRenderer extends AbstractPieRenderer {
	/**
	 * Constructor of PieRenderer.
	 */
	public PieRenderer() {
		super();
	}

/**
 * The flat pie returns 0, while Pie3DRenderer returns 60.
 */
protected double getPieAngle(){
	return 0;
}

/**
	 * Return if pie is 3d.
	 * @return the true if pie is 3d
	 */
	protected boolean isEffect3D(){
		return false;
	}

}
