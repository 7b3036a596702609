package fendato.report.css;

import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.BaseElement;
import fendato.report.internal.ElementIterator;
import fendato.util.DataSpace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * This class provides services for applying CSS decoration to a report.
 * <pre>
 * ReportSheet sheet = ....;
 * CSSProcessor processor = new CSSProcessor();
 * processor.applyCSS(sheet);
 * </pre>
 *
 */
public class CSSProcessor {
    /**
     * Create a CSSProcessor instance.
     */
    public CSSProcessor()
    {
    }

    /**
     * Apply CSS style to a report.
     * @param report the specified report sheet.
     */
    public void applyCSS(ReportSheet report) {
        // The report's own CSS location wins; the global property is only a fallback.
        InputStream stream = getInputStream(report.getCSSLocation());

        try {
            if(stream == null) {
                // the report sheet's css location could not be opened,
                // so fall back to the css.location property
                stream =
                    getInputStream(ReportEnv.getProperty("css.location"));
            }

            if(stream == null) {
                ReportLog.print("Could not find the specified CSS file, style not applied.",
                                ReportLog.WARNING);
                return;
            }

            // A new parser per call, so the style sheet reflects only this stream.
            parser = new CSSParser();
            parser.parse(stream);

            Enumeration elements = ElementIterator.elements(report);
            styleSheet = parser.getStyleSheet();

            while (elements.hasMoreElements()) {
                ReportElement element = (ReportElement) elements.nextElement();

                if (!(element instanceof BaseElement) || ((BaseElement)element).getParent() != null) {
                    // only top level base elements are processed, each
                    // together with its complete tree of children
                    continue;
                }

                // First apply all style to child element so that the
                // child inherited style from parent element.
                CSSStyle parentStyle = styleSheet.getStyle(element);

                Enumeration children = ElementIterator.elements(element);

                while (children.hasMoreElements()) {
                    ReportElement child = (ReportElement) children.nextElement();
                    // the child's own style takes precedence, unspecified
                    // properties are inherited from the parent style
                    CSSStyle  style = styleSheet.getStyle(child);
                    style = (parentStyle == null) ? style :
                            CSSStyle.mergeStyles(style, parentStyle);
                    applyStyle(child, style);
                }

                // finally appy style
                applyStyle(element, parentStyle);
            }
        }
        finally {
            // Runs on every exit, including the early return when no stream could be opened; the
            // stream may then be null.
            DataSpace.getDataSpace().releaseInputStream(stream);
        }
    }

    /**
     * Open input stream for specified CSS location.
     */
    public InputStream getInputStream(String location) {
        // Tries, in order, a file path, a class resource, a URL, then the data space. The first
        // that opens wins, and null is returned when all fail.
        InputStream stream = null;

        if(location == null) {
            // A null location never reaches the lookups.
            return null;
        }

        File file = new File(location);

        try {
            // First try to use location as file name
            stream = new FileInputStream(file);
            return stream;
        }
        catch(Exception ex1) {
        }

        try {
            // try location as resource name
            stream = getClass().getResourceAsStream(location);

            if(stream != null) {
                return stream;
            }
            else {
                // fall throw to continue
                throw new NullPointerException();
            }
        }
        catch(Exception ex2) {
        }

        try {
            // try location as URL location
            URL url = new URL(location);
            stream = url.openStream();
            return stream;
        }
        catch(Exception ex3) {
        }

        try {
            // finally try the location in the data space
            stream = DataSpace.getDataSpace().getInputStream(null, location);
        }
        catch(Exception ex4) {
            stream = null;
        }

        return stream;
    }

    /**
     * CSSApplyer elements get the whole style. Others get only background, foreground and font,
     * and only the non-null ones, so unset properties keep the element's current values.
     */
    private void applyStyle(ReportElement element, CSSStyle style) {
        // apply style to report element if style is found
        if (style != null) {
            if (element instanceof CSSApplyer) {
                ((CSSApplyer) element).applyCSSStyle(style);
            }
            else {
                if (style.getBackground() != null) {
                    element.setBackground(style.getBackground());
                }

                if (style.getForeground() != null) {
                    element.setForeground(style.getForeground());
                }

                if (style.getFont() != null) {
                    element.setFont(style.getFont());
                }
            }
        }
    }

    private CSS styleSheet = null;
    private CSSParser parser = null;
}
