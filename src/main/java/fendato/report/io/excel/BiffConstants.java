/*
 * Shared constants and settings for writing BIFF workbook streams: version numbers, 16-bit record
 * type identifiers, and static settings for the BIFF version and a generate type. The version
 * chosen with setVersion decides the record size limit returned by getMaxRecordLength. Because the
 * fields are static, a setting applies to every caller in the same class loader until it is
 * changed.
 */
package fendato.report.io.excel;

/**
 * Constants used in creating a BIFF file.
 */

public final class BiffConstants {
    /**
     * Constants for BIFF versions (each version has its own record codes).
     */
    public static final int BIFF2 = 2;
    /**
     * Each version constant equals its BIFF version number, so 5 means BIFF5; there is no constant
     * for 6.
     */
    public static final int BIFF3 = 3;
    public static final int BIFF4 = 4;
    public static final int BIFF5 = 5;
    public static final int BIFF7 = 7;
    public static final int BIFF8 = 8;

    /**
     * BIFF Record IDs.
     */
    public static final short NULL = 0x0000;
    /**
     * Record identifiers are the 16-bit type codes written at the start of every record. Each
     * value here fits in a positive short, so storing them as short needs no sign handling.
     */
    public static final short D1904 = 0x0022;
    public static final short BACKUP = 0x0040;
    public static final short BLANK = 0x0201;
    /**
     * BOF opens each substream, the workbook globals or a sheet, and EOF closes it, so every BOF
     * written needs a matching EOF.
     */
    public static final short BOF = 0x0809;
    public static final short BOOLERR = 0x0205;
    public static final short BOOKBOOL = 0x00DA;
    /**
     * The four margin records use consecutive codes, from LEFTMARGIN 0x0026 through BOTTOMMARGIN
     * 0x0029.
     */
    public static final short BOTTOMMARGIN = 0x0029;
    public static final short BOUNDSHEET = 0x0085;
    public static final short CALCCOUNT = 0x000C;
    public static final short CALCMODE = 0x000D;
    public static final short CF = 0x01B1;
    public static final short CONDFMT = 0x01B0;
    public static final short CODENAME = 0x0042;
    public static final short CODEPAGE = 0x0042;
    public static final short COLINFO = 0x007D;
    /**
     * CONTINUE follows a record whose data exceeds getMaxRecordLength and carries the rest of that
     * data. For example, a BIFF8 record with 10000 data bytes splits into 8224 bytes plus a
     * CONTINUE of 1776 bytes.
     */
    public static final short CONTINUE = 0x003C;
    public static final short COORDLIST = 0x00A9;
    public static final short COUNTRY = 0x008C;
    public static final short CRN = 0x005A;
    public static final short DBCELL = 0x00D7;
    public static final short DCON = 0x0050;
    public static final short DCONBIN = 0x01B5;
    public static final short DCONNAME = 0x0052;
    public static final short DCONREF = 0x0051;
    public static final short DEFAULTROWHEIGHT = 0x0225;
    public static final short DEFCOLWIDTH = 0x0055;
    public static final short DELMENU = 0x00C3;
    public static final short DELTA = 0x0010;
    public static final short DIMENSIONS = 0x0200;
    public static final short DOCROUTE = 0x00B8;
    public static final short DSF = 0x0161;
    public static final short DV = 0x01BE;
    public static final short DVAL = 0x01B2;
    public static final short EDG = 0x0088;
    public static final short EOF = 0x000A;
    public static final short EXTERNCOUNT = 0x0016;
    public static final short EXTERNNAME = 0x0223;
    public static final short EXTERNSHEET = 0x0017;
    /**
     * EXTSST follows the SST and stores offsets into it, so strings can be located without
     * scanning the whole table.
     */
    public static final short EXTSST = 0x00FF;
    public static final short FILEPASS = 0x002F;
    public static final short FILESHARING = 0x005B;
    public static final short FILESHARING2 = 0x01A5;
    public static final short FILTERMODE = 0x009B;
    public static final short FNGROUPCOUNT = 0x009C;
    public static final short FNGROUPNAME = 0x009A;
    public static final short FONT = 0x0031;
    public static final short FOOTER = 0x0015;
    public static final short FORMAT = 0x041E;
    public static final short FORMULA = 0x0406;
    public static final short GCW = 0x00AB;
    public static final short GRIDSET = 0x0082;
    public static final short GUTS = 0x0080;
    public static final short HCENTER = 0x0083;
    public static final short HEADER = 0x0014;
    public static final short HIDEOBJ = 0x008D;
    public static final short HLINK = 0x01B8;
    public static final short HORIZONTALPAGEBREAKS = 0x001B;
    public static final short IMDATA = 0x007F;
    public static final short INDEX = 0x020B;
    public static final short INTERFACEEND = 0x00E2;
    public static final short INTERFACEHDR = 0x00E1;
    public static final short ITERATION = 0x0011;
    public static final short LABEL = 0x0204;
    /**
     * A LABELSST cell refers to a string by its zero-based index in the SST instead of holding the
     * text. LABEL holds the text inline.
     */
    public static final short LABELSST = 0x00FD;
    public static final short LEFTMARGIN = 0x0026;
    public static final short LHNGRAPH = 0x0095;
    public static final short LHRECORD = 0x0094;
    public static final short LPR = 0x0098;
    public static final short MERGE = 0x00E5;
    public static final short MMS = 0x00C1;
    public static final short MSODRAWING = 0x00EC;
    public static final short MSODRAWINGGROUP = 0x00EB;
    public static final short MSODRAWINGSELECTION = 0x00ED;
    public static final short MULBLANK = 0x00BE;
    /**
     * MULRK packs the RK values of several adjacent cells in one row into a single record, as
     * MULBLANK does for empty cells.
     */
    public static final short MULRK = 0x00BD;
    public static final short NAME = 0x0218;
    public static final short NOTE = 0x001C;
    public static final short NUMBER = 0x0203;
    public static final short OBJ = 0x005D;
    public static final short OBJPROTECT = 0x0063;
    public static final short OBPROJ = 0x00D3;
    public static final short OLESIZE = 0x00DE;
    public static final short PALETTE = 0x0092;
    public static final short PANE = 0x0041;
    public static final short PARAMQRY = 0x00DC;
    public static final short PASSWORD = 0x0013;
    public static final short PLS = 0x004D;
    public static final short PRECISION = 0x000E;
    public static final short PRINTGRIDLINES = 0x002B;
    public static final short PRINTHEADERS = 0x002A;
    public static final short PROTECT = 0x0012;
    public static final short PROT4REV = 0x01AF;
    public static final short PROT4REVPASS = 0x01BC;
    public static final short QSI = 0x01AD;
    public static final short RECIPNAME = 0x00B9;
    public static final short REFMODE = 0x000F;
    public static final short REFRESHALL = 0x01B7;
    public static final short RIGHTMARGIN = 0x0027;
    /**
     * RK stores a number in 4 bytes, either as an integer or as the upper 32 bits of a double,
     * optionally scaled by 100.
     */
    public static final short RK = 0x027E;
    public static final short ROW = 0x0208;
    public static final short RSTRING = 0x00D6;
    public static final short SAVERECALC = 0x005F;
    public static final short SCENARIO = 0x00AF;
    public static final short SCENMAN = 0x00AE;
    public static final short SCENPROTECT = 0x00DD;
    public static final short SCL = 0x00A0;
    public static final short SELECTION = 0x001D;
    public static final short SETUP = 0x00A1;
    public static final short SHRFMLA = 0x00BC;
    public static final short SORT = 0x0090;
    public static final short SOUND = 0x0096;
    /**
     * SST holds each distinct string once in the workbook globals. Its data often runs past the
     * record limit and continues in CONTINUE records.
     */
    public static final short SST = 0x00FC;
    public static final short STANDARDWIDTH = 0x0099;
    public static final short STRING = 0x0207;
    public static final short STYLE = 0x0293;
    public static final short SUB = 0x0091;
    public static final short SUPBOOK = 0x01AE;
    /**
     * The SX-prefixed codes are pivot table records.
     */
    public static final short SXDB = 0x00C6;
    public static final short SXDBEX = 0x0122;
    public static final short SXDI = 0x00C5;
    public static final short SXEX = 0x00F1;
    public static final short SXEXT = 0x00DC;
    public static final short SXFDBTYPE = 0x01BB;
    public static final short SXFILT = 0x00F2;
    public static final short SXFORMAT = 0x00FB;
    public static final short SXFORMULA = 0x0103;
    public static final short SXFMLA = 0x00F9;
    public static final short SXIDSTM = 0x00D5;
    public static final short SXIVD = 0x00B4;
    public static final short SXLI = 0x00B5;
    public static final short SXNAME = 0x00F6;
    public static final short SXPAIR = 0x00F8;
    public static final short SXPI = 0x00B6;
    public static final short SXRULE = 0x00F0;
    public static final short SXSTRING = 0x00CD;
    public static final short SXSELECT = 0x00F7;
    public static final short SXTBL = 0x00D0;
    public static final short SXTBPG = 0x00D2;
    public static final short SXTBRGIITM = 0x00D1;
    public static final short SXVD = 0x00B1;
    public static final short SXVDEX = 0x0100;
    public static final short SXVI = 0x00B2;
    public static final short SXVIEW = 0x00B0;
    public static final short SXVS = 0x00E3;
    public static final short TABID = 0x013D;
    public static final short TABIDCONF = 0x00EA;
    public static final short TABLE = 0x0236;
    public static final short TEMPLATE = 0x0060;
    public static final short TOPMARGIN = 0x0028;
    public static final short TOOLBARHDR = 0x00BF;
    public static final short TOOLBAREND = 0x00C0;
    public static final short TXO = 0x01B6;
    public static final short UDDESC = 0x00DF;
    public static final short UNCALCED = 0x005E;
    public static final short USERBVIEW = 0x01A9;
    public static final short USERSVIEWBEGIN = 0x01AA;
    public static final short USERSVIEWEND = 0x01AB;
    public static final short USESELFS = 0x0160;
    public static final short VCENTER = 0x0084;
    public static final short VERTICALPAGEBREAKS = 0x001A;
    public static final short WINDOW1 = 0x003D;
    public static final short WINDOW2 = 0x023E;
    public static final short WINDOWPROTECT = 0x0019;
    public static final short WRITEACCESS = 0x005C;
    public static final short WRITEPROT = 0x0086;
    public static final short WSBOOL = 0x0081;
    public static final short XCT = 0x0059;
    /**
     * XF records define cell formats, and each cell refers to one of them by index.
     */
    public static final short XF = 0x00E0;
    public static final short XL5MODIFY = 0x0162;

    /**
     * Accepts any int. Only BIFF8 changes getMaxRecordLength; every other value, including unknown
     * ones, gives the smaller limit.
     */
    public static void setVersion(int version) {
        biffVersion = version;
    }

    public static int getVersion() {
        return biffVersion;
    }

    /**
     * Returns whatever setGenerateType stored; nothing in this class reads it.
     */
    public static String getGenerateType() {
        return generateType;
    }

    public static void setGenerateType(String type) {
        generateType = type;
    }

    /**
     * Returns the maximum number of data bytes in one record, not counting the record header: 8224
     * for BIFF8 and 2080 otherwise, so with the default BIFF5 it returns 2080.
     */
    public static int getMaxRecordLength() {
        if(biffVersion == BIFF8) {
            return 8224;
        }
        else {
            return 2080;
        }
    }

    /**
     * Stays BIFF5 until setVersion is called.
     */
    private static int biffVersion = BIFF5;
    private static String generateType = "";
}
