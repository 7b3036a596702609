package fendato.analytic.web.alert;

import fendato.report.Presenter;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * StatusPresenter, presenter for alert target status.
 */
public class StatusPresenter implements Presenter
{
	/**
	 * Paint the specified object.
	 * @param g graphic context.
	 * @param val object value.
	 * @param x left position.
	 * @param y upper position.
	 * @param w width of box.
	 * @param h height of box.
	 */
	public void paint(Graphics g, Object val, int x, int y, int w, int h) {
		// The value must be a Number, or the cast throws; 0 draws nothing.
		int status = ((Number) val).intValue();

		if(status != 0) {
			String file = null;

			// Only statuses 1 to 4 select an image; any other nonzero value leaves file null.
			if(status == 1) {
				file = "/fendato/analytic/web/alert/passed.gif";
			}
			else if(status == 3) {
				file = "/fendato/analytic/web/alert/failed.gif";
			}
			else if(status == 2) {
				file = "/fendato/analytic/web/alert/accept.gif";
			}
			else if(status == 4) {
				file = "/fendato/analytic/web/alert/error.gif";
			}
			else if(status == 0) {
				file = "/fendato/analytic/web/alert/scheduled.gif";
			}

			Image img = Tool.getImage(getClass(), file);
			// Waits for the image to load because drawImage gets a null observer and will not
			// repaint once loading finishes.
			Tool.waitForImage(img);
			g.drawImage(img, x, y, w, h, null);
		}
	}

	/**
	 * Get the preferred size of the presenter.
	 * @param val value which will be rendered.
	 * @return preferred size of the presenter.
	 */
	public Dimension getPreferredSize(Object val) {
		// Fixed 11x11 regardless of value; with isFill false the icon keeps this size.
		return new Dimension(11, 11);
	}

	/**
	 * Check if this presenter should render the object.
	 * @param val object to be rendered.
	 * @return true if can render.
	 */
	public boolean isPresenterOf(Object val) {
		return val instanceof Integer;
	}

	/**
	 * Return true to enable auto fill, otherwise the cell is
	 * displayed with its preferred size.
	 * @return true if fill the cell.
	 */
	public boolean isFill() {
		return false;
	}

	/**
	 * Set the font for the presenter.
	 * @param font presenter font.
	 */
	public void setFont(Font font) {
		// do nothing
	}

	/**
	 * Get the name of this presenter.
	 * @return name of the present.
	 */
	public String getDisplayName() {
		return "Target Status Presenter";
	}

	/**
	 * Check if the presenter requires raw data.
	 * @return true if requires raw data.
	 */
	public boolean isRawDataRequired() {
		return true;
	}

	/**
	 * Check if the class is assignable to the presenter.
	 * @param cls the specified class.
	 * @return true if is assignable to the specified class.
	 */
	public boolean isPresenterOf(Class cls) {
	    // True for Integer and for any supertype of it, such as Number or Object.
	    return cls.isAssignableFrom(Integer.class);
	}

	/**
	 * Set the background of the table cell.
	 * @param bg cell background.
	 */
	public void setBackground(Color bg) {
		this.bg = bg;
	}

	/**
	 * Get the background of the table cell.
	 * @return presenter background.
	 */
	public Color getBackground() {
		return bg;
	}

	private Color bg = null;
}
