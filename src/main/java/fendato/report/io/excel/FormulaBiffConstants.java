package fendato.report.io.excel;

/**
 * A class that states the BIFF constant values
 *
 *
 */
public final class FormulaBiffConstants {
   /**
    * all aggregate names
    */
   public static final int COUNT = 0x00;
   /**
    * Aggregate codes. Some names share one value, so a switch over this set cannot list all of
    * them as separate cases.
    */
   public static final int SUM = 0x04;
   public static final int AVERAGE = 0x05;
   public static final int MIN = 0x06;
   public static final int MAX = 0x07;
   public static final int STDEV = 0x0C;
   public static final int VAR = 0x2E;
   public static final int COUNTA = 0xA9;
   public static final int PRODUCT = 0xB7;
   public static final int MEDIAN = 0xE3;
   public static final int CORREL = 0x133;
   public static final int COVAR = 0x134;
   public static final int MODE = 0x14A;
   public static final int LARGE = 0x145;
   public static final int SMALL = 0x146;
   public static final int PERCENTILE = 0x148;
   public static final int CONCATENATE = 0x150;
   public static final int STDEVP = 0x193;
   public static final int VARP = 0x194;
      
   /**
    * 0xFFFF marks "no function id". NMODE and WAVERAGE carry the same value, so the value alone
    * cannot tell them apart.
    */
   public static final int UNSUPPORTED = 0xFFFF;
   /**
    * aggregates without a supported function id
    */
   public static final int NMODE = 0xFFFF;           //currently not supported!
   public static final int WAVERAGE = 0xFFFF;   //currently not supported!

   //ptgs
   public static final int PTG_FUNC = 0x21;
   public static final int PTG_FUNCVAR = 0x22;
   public static final int PTG_AREA = 0x25;
   public static final int PTG_MEMAREA = 0x26;
   /**
    * Each V variant is its base token plus 0x20, e.g. 0x21 + 0x20 = 0x41. PTG_AREAA is 0x25 + 0x40
    * = 0x65.
    */
   public static final int PTG_FUNCV = 0x41;
   public static final int PTG_FUNCVARV = 0x42;
   public static final int PTG_AREAA = 0x65;
   public static final int PTG_PARA = 0x1e;
   
   /**
    * the current BIFF version (e.g. 5, 8)
    */
   public static void setVersion(int nBiff) {
      // Static, so it affects every user in the JVM. It is kept apart from
      // BiffConstants.getVersion, which the record factories consult.
      biffVersion = nBiff;
   }

   /**
    * get the current BIFF version (e.g. 5, 8)
    */
   public static int getVersion()
    {
        return biffVersion;
    }

   /**
    * get the variable: generateType
    */
   public static String getGenerateType()
    {
        return generateType;
    }

   /**
    * set the variable: generateType
    */
   public static void setGenerateType(String generateType)
    {
        FormulaBiffConstants.generateType = generateType;
    }
   
   /**
    * Starts at 5 until setVersion is called.
    */
   private static int biffVersion = 5;          //version of BIFF that is currently in use
    private static String generateType = "";
}
