/*
 * Defines help-lookup keyword constants and the getKeywords contract for exceptions that point
 * into help; interface fields are implicitly public static final, so each implementing class can
 * use them unqualified when building its keyword result.
 */
package fendato.util;

/**
 * Each constant is a compile-time String constant, so its value is inlined into classes that use
 * it, and those classes must be recompiled if it changes.
 */
public interface HelpException {
   /**
    * Wrong keywords.
    */
   public String EXCEED_MAXTIME = "";
   public String CHANGE_FOLDER_WITH_DEPENDENCY = "";
   public String INVALID_SCOPE_DEPENDECY = "";
   public String INVALID_PARAMETER_DEPENDECY = "";
   public String DEPENDECY_CYCLE = "";
   public String USED_WORKSHEET = "";
   public String UNDEFINED_PRIMARY_ASSEMBLY = "";
   public String EXPIRED_SHEET = "expired sheet";
   public String INVALID_USER = "";
   public String WORKSHEET_LOCKED = "";
   public String INVALID_TABLE_COLUMN = "";
   public String INVALID_ENTRY = "";
   public String INVALID_STORAGE = "";
   public String NOT_CONTAINED_ENTRY = "";
   public String FOLDER_EXIST = "";
   public String SHEET_IN_USE = "";
   public String WORKSHEET_NOT_EXIST = "";
   public String WRONG_SCOPE_REFERENCED = "";
   public String FOLDER_REQUIRED = "";
   public String AUTHORITY_ERROR = "";
   public String WRONG_SCOPE_WORKSHEET_USED = "change folder scope asset";
   public String INVALID_DEPENDENCY_STORAGE = "";
   public String INVALID_DATERANGE = "";
   public String INVALID_SOURCE = "";
   public String TABLE_OPERATOR_COLUMN_NULL = "";
   public String INVALID_ATTACHED_ASSEMBLY = "";

   /**
    * Get the keywords to locate in help for this exception.
    * @return the keywords found.
    */
   public String getKeywords();
}
