/*
 * Turns properties gathered through setProperty into a FilterAttrHolder. It asks FilterAttrFactory
 * for the element's default holder, then fills that holder's SourceAttr and AggregateAttr from the
 * stored keys. The "query" property is split at its first slash into a prefix and a source name.
 * Properties must be set before createFilterAttrHolder runs, because they are read only then.
 */
package fendato.report.internal.binding.old;

import fendato.report.ReportElement;
import fendato.report.internal.BindableElement;
import fendato.report.internal.binding.AggregateAttr;
import fendato.report.internal.binding.FilterAttrFactory;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SourceInfo;

import java.util.Properties;

/**
 * TextFilterAttr4_4 is used to map the filter attribute into FilterAttrHolder, which
 * is the new structure for filter attribute.
 */
public class TextFilterAttr4_4 implements FilterAttr4_4 {
    public FilterAttrHolder createFilterAttrHolder(ReportElement binding) {
        if(binding instanceof BindableElement) {
            FilterAttrHolder holder = FilterAttrFactory.getDefaultAttrHolder((BindableElement)
                binding);
            SourceAttr attr = (SourceAttr)
                holder.getFilterAttr(SourceAttr.name());

            copyProperty(attr, "__HINT_MAX_ROWS__");
            copyProperty(attr, "__HINT_TIMEOUT__");
            // A missing query property yields null here, which gives type NORMAL and a SourceInfo
            // with null source and prefix.
            String query = getProperty("query");
            int type = getTypeFromQuery(query);
            // The prefix set inside createSourceInfo replaces any prefix that SourceInfo.setSource
            // derives from the suffix.
            SourceInfo sinfo = createSourceInfo(query);

            attr.setType(type);
            attr.setSourceInfo(sinfo);

            AggregateAttr aa = (AggregateAttr)
                holder.getFilterAttr(AggregateAttr.name());

            copyProperty(aa, "aggregate");
            copyProperty(aa, "xnodepath");

            return holder;
        }

        // Elements that are not BindableElement get no holder.
        return null;
    }

    public void setProperty(String key, String value) {
        prop.setProperty(key, value);
    }

    public String getProperty(String key) {
        return prop.getProperty(key);
    }

    /**
     * For example, "parameter/p1" has prefix "parameter" and maps to PARAMETER, while "q1" has no
     * prefix and maps to NORMAL.
     */
    private int getTypeFromQuery(String query) {
        String prefix = getPrefix(query);

        if(prefix != null && prefix.equals("parameter")) {
            return SourceAttr.PARAMETER;
        }

        return SourceAttr.NORMAL;
    }

    private SourceInfo createSourceInfo(String query) {
        SourceInfo sinfo = new SourceInfo();

        sinfo.setSource(getSuffix(query));
        sinfo.setPrefix(getPrefix(query));

        return sinfo;
    }

    /**
     * The condition requires a slash after position 0, so "/q" gives no prefix, and getSuffix then
     * returns "/q" whole.
     */
    private String getPrefix(String string) {
        String res = null;

        if(string != null) {
            int slocs = string.indexOf('/');

            if(slocs > 0) {
                res = string.substring(0, slocs);
            }
        }

        return res;
    }

    private String getSuffix(String string) {
        String res = null;

        if(string != null) {
            int slocs = string.indexOf('/');

            if(slocs > 0) {
                res = string.substring(slocs + 1);
            }
            else {
                res = string;
            }
        }

        return res;
    }

    /**
     * Only keys that are present are copied, so an absent key leaves the attribute's current value
     * unchanged.
     */
    private void copyProperty(SourceAttr attr, String key) {
        if(getProperty(key) != null) {
            attr.setProperty(key, getProperty(key));
        }
    }

    private void copyProperty(AggregateAttr attr, String key) {
        if(getProperty(key) != null) {
            attr.setProperty(key, getProperty(key));
        }
    }

    /**
     * Properties rejects a null key or value with a NullPointerException.
     */
    Properties prop = new Properties();
}
