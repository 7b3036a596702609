/*
 * Creates and holds one instance each of the font, format, palette, XF series, block and shared
 * string elements used while writing a workbook. Each is stored in a private map under a string
 * key and returned, cast, by its typed getter. The constructor fills the map once, and the XF
 * series receives this holder as its constructor argument.
 */
package fendato.report.io.excel;

import java.util.HashMap;
import java.util.Vector;

public class BiffElementsHolder {
    public BiffElementsHolder(Vector palette) {
        super();

        init(palette);
    }

    private void init(Vector palette) {
        put(FONTS, new FontSeriesBiffElement());
        put(FORMATS, new FormatSeriesBiffElement());
        put(PALETTE, new PaletteBiffElement(palette));
        put(XFS, new XFSeriesBiffElement(this));
        put(BLOCKS, BlockElement.createBlockElement());
        put(SST, new SSTBiffElement());
    }

    /**
     * Replaces the map with an empty one. Only the constructor calls init, so every getter returns
     * null after this.
     */
    protected void clear() {
        holder = new HashMap();
    }

    private void put(Object key, BiffElement value) {
        holder.put(key, value);
    }

    /**
     * Returns null for a missing key, and the typed getters cast that null without error.
     */
    private BiffElement get(Object key) {
        return (BiffElement)holder.get(key);
    }

    public FontSeriesBiffElement getFontSeriesBiffElement() {
        return (FontSeriesBiffElement)get(FONTS);
    }

    public FormatSeriesBiffElement getFormatSeriesBiffElement() {
        return (FormatSeriesBiffElement)get(FORMATS);
    }

    public PaletteBiffElement getPaletteBiffElement() {
        return (PaletteBiffElement)get(PALETTE);
    }

    public XFSeriesBiffElement getXFSeriesBiffElement() {
        return (XFSeriesBiffElement)get(XFS);
    }

    public BlockElement getBlockElement() {
        return (BlockElement)get(BLOCKS);
    }

    public SSTBiffElement getSSTBiffElement() {
        return (SSTBiffElement)get(SST);
    }

    private static final String FONTS = "FontSeries";
    private static final String FORMATS = "FormatSeries";
    private static final String PALETTE = "Palette";
    private static final String XFS = "XFSeries";
    private static final String BLOCKS = "Blocks";
    private static final String SST = "SST";
    private HashMap holder = new HashMap();
}
