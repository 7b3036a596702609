/*
 * Turns a named VB constant into JavaScript text. The node type picks a group, then the lowercased
 * name picks a literal within that group. Names not recognized in groups 159 to 162 pass through
 * as their trimmed, lowercased text. Type 163 always gives null, and any other type gives an empty
 * string.
 */
package fendato.report.vbscript.parser;

public class VBTerminalNodeConstant extends VBTerminalNode {
   public VBTerminalNodeConstant(int t, String val) {
      // The type t selects the constant group used by convertToJS, and val keeps the name as
      // written in the source.
      super(t,val);
   }

   /**
    * Convert VB constant to JavaScript
    */
   public String convertToJS() {
      String finalCode = "";
      // Lowercasing here makes every comparison below ignore case, so vbTrue and VBTRUE both
      // match, but it also means any fallback output comes out lowercase.
      String val = value.toLowerCase();

      switch(type) {
         case 158:
            if(val.equals("vbtrue") == true) {
               finalCode = "-1";
            } else if(val.equals("vbfalse") == true) {
               finalCode = "0";
            } else {
               // Any name other than vbtrue or vbfalse lands here, so this group never passes the
               // source text through, unlike groups 159 to 162.
               finalCode = "-2";
            }
            break;

         case 159:
            if(val.equals("vbblack") == true) {
               finalCode = "0x00";
            } else if(val.equals("vbred") == true) {
               finalCode = "0xFF";
            } else if(val.equals("vbgreen") == true) {
               finalCode = "0xFF00";
            } else if(val.equals("vbyellow") == true) {
               finalCode = "0xFFFF";
            } else if(val.equals("vbblue") == true) {
               finalCode = "0xFF0000";
            } else if(val.equals("vbmagenta") == true) {
               finalCode = "0xFF00FF";
            } else if(val.equals("vbcyan") == true) {
               finalCode = "0xFFFF00";
            } else if(val.equals("vbwhite") == true) {
               finalCode = "0xFFFFFF";
            } else {
               // Unmatched names fall back to the trimmed lowercase text, so a value of " VbPink "
               // becomes vbpink.
               finalCode = val.trim();
            }
            break;

         case 160:
            if(val.equals("vbsunday") == true) {
               finalCode = "1";
            } else if(val.equals("vbmonday") == true) {
               finalCode = "2";
             } else if(val.equals("vbtuesday") == true) {
               finalCode = "3";
            } else if(val.equals("vbwednesday") == true) {
               finalCode = "4";
            } else if(val.equals("vbthursday") == true) {
               finalCode = "5";
            } else if(val.equals("vbfriday") == true) {
               finalCode = "6";
            } else if(val.equals("vbsaturday") == true) {
               finalCode = "7";
            } else if(val.equals("vbusesystemdayofweek") == true) {
               // The last four names reuse the numbers 0 to 3, so vbfirstjan1 yields the same 1 as
               // vbsunday, and the output alone can't tell them apart.
               finalCode = "0";
            } else if(val.equals("vbfirstjan1") == true) {
               finalCode = "1";
            } else if(val.equals("vbfirstfourdays") == true) {
               finalCode = "2";
            } else if(val.equals("vbfirstfullweek") == true) {
               finalCode = "3";
            } else {
               finalCode = val.trim();
            }
            break;

         case 161:
            if(val.equals("vbgeneraldate") == true) {
               // Date formats map to 0 through 4 in the order listed.
               finalCode = "0";
            } else if(val.equals("vblongdate") == true) {
               finalCode = "1";
            } else if(val.equals("vbshortdate") == true) {
               finalCode = "2";
            } else if(val.equals("vblongtime") == true) {
               finalCode = "3";
            } else if(val.equals("vbshorttime") == true) {
               finalCode = "4";
            } else {
               finalCode = val.trim();
            }
            break;

         case 162:
            // These are emitted as Chr calls joined with +, so vbCrLf becomes (Chr(13) + Chr(10)).
            if(val.equals("vbcr") == true) {
               finalCode = "Chr(13)";
            } else if(val.equals("vbcrlf") == true) {
               finalCode = "(Chr(13) + Chr(10))";
            } else if(val.equals("vbformfeed") == true) {
               finalCode = "Chr(12)";
            } else if(val.equals("vblf") == true) {
               finalCode = "Chr(10)";
            } else if(val.equals("vbnewline") == true) {
               // vbnewline yields exactly the same text as vbcrlf.
               finalCode = "(Chr(13) + Chr(10))";
            } else if(val.equals("vbnullchar") == true) {
               finalCode = "Chr(0)";
            } else if(val.equals("vbnullstring") == true) {
               // vbNullString gives a quoted empty string.
               finalCode = "\"\"";
            } else if(val.equals("vbtab") == true) {
               finalCode = "Chr(9)";
            } else if(val.equals("vbverticaltab") == true) {
               finalCode = "Chr(11)";
            } else {
               finalCode = val.trim();
            }
            break;

         case 163:
            // Every name of type 163 becomes null, whatever its text.
            finalCode = "null";
            break;

         default:
            // Unknown types leave finalCode as the empty string, so the node emits nothing.
            break;
      }

      return finalCode;
   }
}
