package fendato.report.chart.renderer;

/**
 * This class implements drawing pie charts in 3D.
 *
 */
public class Pie3DRenderer extends AbstractPieRenderer {
	/**
	 * Constructor of Pie3DRenderer.
	 */
	public Pie3DRenderer() {
		super();
	}

/**
 * Overrides the AbstractPieRenderer angle. PieRenderer returns 0 here.
 */
protected double getPieAngle(){
	return 60;
}

/**
	 * Return if pie is 3d.
	 * @return the true if pie is 3d
	 */
protected boolean isEffect3D(){
	return true;
}

}
