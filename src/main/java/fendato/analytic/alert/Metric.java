package fendato.analytic.alert;

import fendato.report.internal.RuntimeAssetEngine;
import fendato.sree.SreeLog;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Metric is a measure that is an aggregate of one or more target cells.
 * Any number of targets may be associated with a metric. If drill-down is
 * enabled on the metric, a detail report can be specified.
 */
public class Metric implements XMLSerializable {
    /**
     * Prorating method: no prorating.
     */
    public static final int PRORATE_NONE = 0;
    /**
     * Prorating method: use simple average.
     */
    public static final int PRORATE_AVERAGE = 1;
    /**
     * Prorating method: use minimum value.
     */
    public static final int PRORATE_MINIMUM = 2;
    /**
     * Prorating method: use maximum value.
     */
    public static final int PRORATE_MAXIMUM = 3;
    /**
     * Prorating method: use first value.
     */
    public static final int PRORATE_FIRST = 4;
    /**
     * Prorating method: use last value.
     */
    public static final int PRORATE_LAST = 5;
    /**
     * Prorating method: use regression.
     */
    public static final int PRORATE_REGRESSION = 6;

    /**
     * Constructor.
     */
    public Metric() {
        super();

        // Detail parameters are keyed by name, so a later parameter with the same name replaces
        // the earlier one.
        parameterMap = new HashMap();
    }

    /**
     * Get the metric name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Set the metric name.
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Get the metric description.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Set the metric description.
     */
    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the asset entry identifier for the worksheet that contains
     * this metric.
     */
    public final String getAsset() {
        return asset;
    }

    /**
     * Set the asset entry identifier for the worksheet that contains
     * this metric.
     */
    public final void setAsset(String asset) {
        this.asset = asset;
        // Setting the asset, measure or date series marks the binding valid again. parseXML relies
        // on this and restores the stored flag last.
        this.assetValid = true;
    }

    /**
     * Get the measure that the metric is based on.
     */
    public final DataRef getMeasure() {
        return measure;
    }

    /**
     * Set the measure that the metric is based on.
     */
    public final void setMeasure(DataRef measure) {
        this.measure = measure;
        this.assetValid = true;
    }

    /**
     * Get the date field used for prorating.
     */
    public final DataRef getDateSeries() {
        return dateSeries;
    }

    /**
     * Set the date field used for prorating.
     */
    public final void setDateSeries(DataRef dateSeries) {
        this.dateSeries = dateSeries;
        this.assetValid = true;
    }

    /**
     * Get the date field group level.
     */
    public int getDateGrouping() {
        // Returns 0 when there is no asset, date series, repository or worksheet. Otherwise the
        // worksheet is looked up on every call.
        int grouping = 0;

        if (getAsset() == null || getDateSeries() == null) {
            return grouping;
        }

        AssetRepository engine = getAssetRepository();

        if (engine == null) {
            return grouping;
        }

        Worksheet ws = getWorksheet(engine);

        if (ws == null) {
            return grouping;
        }

        // The worksheet's primary assembly is assumed to be a TableAssembly.
        TableAssembly table = (TableAssembly) ws.getPrimaryAssembly();
        GroupRef gref = table.getAggregateInfo().getGroup(getDateSeries());

        if (gref != null) {
            grouping = gref.getDateGroup();
        }

        return grouping;
    }

    /**
     * Get the identifier of the detail report.
     */
    public final String getDetailReport() {
        return detailReport;
    }

    /**
     * Set the identifier of the detail report.
     */
    public void setDetailReport(String report) {
        this.detailReport = report;
        // Parameters belong to the old report, so any change of report, including to null, drops
        // them all.
        parameterMap.clear();
    }

    /**
     * Clear all detail parameters.
     */
    public void clearParameters() {
        parameterMap.clear();
    }

    /**
     * Get the specified detail parameter of this report.
     */
    public DetailParameter getDetailParameter(String name) {
        // Parameter access requires a detail report. Without one, an IllegalStateException is
        // thrown.
        if (detailReport == null) {
            throw new IllegalStateException(noDetailReportSetError);
        }

        return (DetailParameter) parameterMap.get(name);
    }

    /**
     * Get all detail parameters.
     */
    public Enumeration getDetailParameters() {
        if (detailReport == null) {
            throw new IllegalStateException(noDetailReportSetError);
        }

        return Collections.enumeration(parameterMap.values());
    }

    /**
     * Set a detail parameter.
     */
    public void setDetailParameter(DetailParameter param) {
        if (detailReport == null) {
            throw new IllegalStateException(noDetailReportSetError);
        }

        // A null parameter is ignored, and an empty parameter removes its name rather than being
        // stored.
        if (param instanceof EmptyDetailParameter) {
            parameterMap.remove(param.getName());
        } else if (param != null) {
            parameterMap.put(param.getName(), param);
        }
    }

    /**
     * Get the prorating method used on the date field.
     */
    public final int getProratingMethod() {
        return proratingMethod;
    }

    /**
     * Set the prorating method used on the date field.
     */
    public final void setProratingMethod(int proratingMethod) {
        // No range check is made, so any int is kept. parseXML falls back to PRORATE_NONE for a
        // missing or non-numeric value.
        this.proratingMethod = proratingMethod;
    }

    /**
     * Write the metric.
     */
    public void writeXML(PrintWriter writer) {
        writer.print("<metric");

        if (getName() != null) {
            writer.print(" name=\"");
            writer.print(Tool.escape(getName()));
            writer.print("\"");
        }

        if (getAsset() != null) {
            writer.print(" asset=\"");
            writer.print(Tool.escape(getAsset()));
            writer.print("\"");
        }

        // assetValid is always written so parseXML can restore it.
        writer.print(" assetValid=\"");
        writer.print(isAssetValid());
        writer.println("\">");

        if (getDescription() != null) {
            writer.print("<description><![CDATA[");
            writer.print(getDescription());
            writer.println("]]></description>");
        }

        if (getMeasure() != null) {
            writer.println("<measure>");
            getMeasure().writeXML(writer);
            writer.println("</measure>");
        }

        if (getDateSeries() != null) {
            writer.print("<dateSeries proratingMethod=\"");
            writer.print(getProratingMethod());
            writer.println("\">");
            getDateSeries().writeXML(writer);
            writer.println("</dateSeries>");
        }

        if (getDetailReport() != null) {
            writer.print("<detailReport replet=\"");
            writer.print(Tool.escape(getDetailReport()));
            writer.println("\">");

            // The order follows the HashMap, so the order of the parameters in the output is not
            // fixed.
            for (Enumeration e = getDetailParameters(); e.hasMoreElements();) {
                ((DetailParameter) e.nextElement()).writeXML(writer);
            }

            writer.println("</detailReport>");
        }

        writer.println("</metric>");
    }

    /**
     * Parse and load the metric.
     */
    public void parseXML(Element tag) throws Exception {
        String tmp;
        Element elem;

        setName(Tool.getAttribute(tag, "name"));
        // setAsset, setMeasure and setDateSeries each force assetValid to true. The stored flag is
        // applied at the very end, so that step must stay last.
        setAsset(Tool.getAttribute(tag, "asset"));

        if ((elem = Tool.getChildNodeByTagName(tag, "description")) != null) {
            setDescription(Tool.getValue(elem));
        }

        if ((elem = Tool.getChildNodeByTagName(tag, "measure")) != null) {
            if ((elem = Tool.getChildNodeByTagName(elem, "dataRef")) != null) {
                String cls_name = Tool.getAttribute(elem, "class");

                if (cls_name == null) {
                    // A dataRef with no class attribute defaults to AttributeRef.
                    cls_name = "fendato.uql.erm.AttributeRef";
                }

                Class cls = Class.forName(cls_name);
                DataRef ref = (DataRef) cls.newInstance();

                ref.parseXML(elem);
                setMeasure(ref);
            } else {
                setMeasure(null);
            }
        } else {
            setMeasure(null);
        }

        if ((elem = Tool.getChildNodeByTagName(tag, "dateSeries")) != null) {
            if ((tmp = Tool.getAttribute(elem, "proratingMethod")) != null) {
                try {
                    setProratingMethod(Integer.parseInt(tmp));
                } catch (NumberFormatException ex) {
                    setProratingMethod(PRORATE_NONE);
                }
            } else {
                setProratingMethod(PRORATE_NONE);
            }

            if ((elem = Tool.getChildNodeByTagName(elem, "dataRef")) != null) {
                String cls_name = Tool.getAttribute(elem, "class");

                if (cls_name == null) {
                    cls_name = "fendato.uql.erm.AttributeRef";
                }

                Class cls = Class.forName(cls_name);
                DataRef ref = (DataRef) cls.newInstance();

                ref.parseXML(elem);
                setDateSeries(ref);
            } else {
                setDateSeries(null);
            }
        } else {
            setProratingMethod(PRORATE_NONE);
            setDateSeries(null);
        }

        if ((elem = Tool.getChildNodeByTagName(tag, "detailReport")) != null) {
            if ((tmp = Tool.getAttribute(elem, "replet")) != null) {
                // Setting the report first clears any earlier parameters before the new ones are
                // added.
                setDetailReport(tmp);

                NodeList list = Tool.getChildNodesByTagName(elem,
                    "detailParameter");

                for (int i = 0; i < list.getLength(); i++) {
                    elem = (Element) list.item(i);

                    // Unlike dataRef, a detailParameter has no default class, so its class
                    // attribute is required.
                    Class cls = Class.forName(Tool.getAttribute(elem, "class"));
                    DetailParameter param = (DetailParameter) cls.newInstance();

                    param.parseXML(elem);
                    setDetailParameter(param);
                }
            } else {
                setDetailReport(null);
            }
        } else {
            setDetailReport(null);
        }

       // A missing attribute, or any value other than "false", counts as valid.
       setAssetValid(!"false".equals(Tool.getAttribute(tag, "assetValid")));
    }

    /**
     * Get the worksheet that the metric is bound to.
     */
    public Worksheet getWorksheet(AssetRepository engine) {
        if (getAsset() == null) {
            throw new IllegalStateException("The asset is not set.");
        }

        AssetEntry entry = AssetEntry.createAssetEntry(getAsset());
        Worksheet ws = null;

        try {
            // A failed lookup is logged, and null is returned instead of throwing.
            ws = (Worksheet) engine.getSheet(entry, null, false, false);
        } catch (Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }

        return ws;
    }

    /**
     * Get the asset repository.
     */
    public AssetRepository getAssetRepository() {
        AssetRepository engine = AssetUtil.getAssetRepository(false);

        if (engine == null) {
            SreeLog.print("Asset repository not available", SreeLog.WARNING);

            return null;
        }

        return new RuntimeAssetEngine(engine, null);
    }

    /**
     * Check if the metric is valid.
     */
    public boolean isValid() {
        // A date series and a detail report are optional. Only the flag, the asset and the measure
        // are required.
        return assetValid && asset != null && measure != null;
    }

    /**
     * Check if the asset is valid.
     * This flag is set to false if the asset is modified, so
     * it doesn't need to be looked up every time.
     * @return boolean
     */
    public boolean isAssetValid() {
        return assetValid;
    }

    /**
     * Set whether the asset is valid.
     * This flag is set to false if the asset is modified, so it doesn't
     * need to be looked up every time.
     * @param v true to valid the asset.
     */
    public void setAssetValid(boolean v) {
        this.assetValid = v;
    }

    /**
     * Check if the asset has been removed.
     * @return boolean
     */
    public boolean isAssetRemoved() {
        // The repository is consulted only when the flag is false, so a valid asset is never
        // reported removed. Any exception during the lookup counts as removed.
        boolean assetRemoved = false;
        
        if (!isAssetValid()) {
            try {
                AssetEntry entry = AssetEntry.createAssetEntry(getAsset());
                getAssetRepository().getSheet(entry, null, false, false);
            }
            catch (Exception ignore) {
                assetRemoved = true;
            }
        }
        
        return assetRemoved;
    }
    
    /**
     * Check if the asset has been modified.
     * @return boolean
     */
    public boolean isAssetModified() {
        // Modified means flagged invalid but still loadable. This costs a repository lookup.
        return !isAssetValid() && !isAssetRemoved();
    }
    
    /**
     * Get the hash code of the metric.
     */
    @Override
    public int hashCode() {
        // Hash and equality use only the name, so two metrics with the same name are equal
        // whatever else differs. A null name hashes to 0.
        int n = 0;

        if (getName() != null) {
            n = getName().hashCode();
        }

        return n;
    }

    /**
     * Check if the metric is equal to the specified object.
     */
    @Override
    public boolean equals(Object obj) {
        boolean b = false;

        if (obj instanceof Metric) {
            Metric metric = (Metric) obj;

            b = getName() == null ? metric.getName() == null :
                getName().equals(metric.getName());
        }

        return b;
    }

    private String name = null;
    private String description = null;
    private String asset = null;
    private DataRef measure = null;
    private DataRef dateSeries = null;
    private String detailReport = null;
    private HashMap parameterMap = null;
    private int proratingMethod = PRORATE_NONE;
    private boolean assetValid = true;
    private String noDetailReportSetError = 
        Catalog.getCatalog().getString("No detail report is set");
}
