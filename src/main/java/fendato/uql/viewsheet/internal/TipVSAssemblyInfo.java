package fendato.uql.viewsheet.internal;

/**
 * TipVSAssemblyInfo is the info of an assembly that shows a tip over the
 * data a user points at: a text, or another viewsheet assembly.
 */
public interface TipVSAssemblyInfo {
   /**
    * No tip.
    */
   public static final int NONE_TIP = 0;
   /**
    * A tip of text.
    */
   public static final int TEXT_TIP = 1;
   /**
    * A tip that is another assembly, the tip view.
    */
   public static final int VIEW_TIP = 2;

   /**
    * Get the tip option, one of NONE_TIP, TEXT_TIP, VIEW_TIP.
    */
   public int getTipOption();

   /**
    * Set the tip option.
    */
   public void setTipOption(int option);

   /**
    * Get the name of the assembly shown as the tip view.
    */
   public String getTipView();

   /**
    * Set the name of the assembly shown as the tip view.
    */
   public void setTipView(String view);
}
