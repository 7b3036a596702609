/*
 * Tests VB script support by translating VB source with VBParser.translate, then compiling and
 * running the result in a new ReportScriptEnv. run returns the value of the script's last
 * expression, so each script ends with the variable it checks. Several results are joined with &
 * into one string so that a single assertion covers many functions. The cases cover control flow,
 * operators, declarations, calls on Java objects, the VB function library, and parser warnings and
 * errors.
 */
package fendato.report.vbscript.parser;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.internal.ReportScriptEnv;
import fendato.util.script.JavaScriptEngine;

import org.junit.jupiter.api.Test;

class VBParserTest {
   private static Object run(String vb) throws Exception {
      ReportScriptEnv env = new ReportScriptEnv();
      return env.exec(env.compile(VBParser.translate(vb)), null);
   }

   @Test
   void translatedScriptRuns() throws Exception {
      String vb =
         "' grade the totals\n" +
         "Dim total, i, names(2)\n" +
         "Function Grade(score)\n" +
         "   If score >= 90 Then\n" +
         "      Grade = \"A\"\n" +
         "   ElseIf score >= 80 Then\n" +
         "      Grade = \"B\"\n" +
         "   Else\n" +
         "      Grade = \"C\"\n" +
         "   End If\n" +
         "End Function\n" +
         "For i = 1 To 10 Step 2\n" +
         "   total = total + i\n" +
         "Next\n" +
         "names(0) = UCase(Left(\"abc\", 2)) : names(1) = Len(\"four\")\n" +
         "Do While total > 20\n" +
         "   total = total - 3\n" +
         "Loop\n" +
         "result = names(0) & names(1) & \" \" & total & Grade(85)\n" +
         "result";

      // The replace turns the Dim line into "Dim total : total = 0 : Dim i, names(2)" so that
      // total starts at 0. The For loop adds 1+3+5+7+9 = 25, and the Do While loop subtracts 3
      // twice to reach 19. names holds "AB" and 4, and Grade(85) is "B", giving "AB4 19B".
      assertEquals("AB4 19B", run(vb.replace("Dim total,", "Dim total : total = 0 : Dim")));
   }

   @Test
   void statementsAndOperators() throws Exception {
      // 1 + 1 is 2, which matches the case list "2, 4".
      assertEquals("two", run(
         "Select Case 1 + 1\n Case 1, 3\n r = \"odd\"\n Case 2, 4\n r = \"two\"\n" +
         " Case Else\n r = \"other\"\nEnd Select\nr"));
      // The loop counts down from 10 and leaves on i = 7 before counting it, so only 10, 9 and 8
      // are counted.
      assertEquals(3.0, ((Number) run(
         "n = 0\nFor i = 10 To 1 Step -1\n If i = 7 Then Exit For\n n = n + 1\nNext\nn"))
                   .doubleValue());
      // 7 \ 2 is integer division giving 3 and 2 ^ 3 is 8. 10 Mod 4 is 2 and &HFF is hex 255. A
      // doubled quote inside a string stands for one quote, and a trailing _ continues the
      // statement on the next line.
      assertEquals("say \"hi\" 3 8 2 255 true", run(
         "s = \"say \"\"hi\"\"\" & \" \" & (7 \\ 2) & \" \" & 2 ^ 3 _\n" +
         "  & \" \" & (10 Mod 4) & \" \" & &HFF & \" \" & (Not 1 > 2 And 3 <> 4)\ns"));

      // On Error Resume Next does not fail the parse; it is reported as a warning on the root
      // node.
      VBASTNode root = new VBParser("On Error Resume Next\nx = 1").parse();
      assertTrue(root.getWarningMessage().contains("On Error"));
      // An If with no End If cannot be translated and fails with a runtime exception.
      assertThrows(RuntimeException.class, () -> VBParser.translate("If x Then\n y = 1\n"));
   }

   @Test
   void libraryFunctions() throws Exception {
      // Adding one month to January 31 2021 gives February 28. Weekday of January 3 2021, a
      // Sunday, is 1. DateDiff counts one quarter from the end of 2020 to that date.
      assertEquals("2021-2-28 1 1 12.5 true false A", run(
         "d = DateAdd(\"m\", 1, DateSerial(2021, 1, 31))\n" +
         "s = Year(d) & \"-\" & Month(d) & \"-\" & Day(d) & \" \" & _\n" +
         "  DateDiff(\"q\", DateSerial(2020, 12, 31), d) & \" \" & _\n" +
         "  Weekday(DateSerial(2021, 1, 3)) & \" \" & FormatNumber(12.5, 2) & \" \" & _\n" +
         "  IsNumeric(\"3.5\") & \" \" & IsNumeric(\"x\") & \" \" & Chr(65)\ns"));
   }

   @Test
   void numberAndSearchFunctions() throws Exception {
      // Int goes down to -4 from -3.2, while Fix drops the fraction of -3.7 to give -3. InStr
      // counts from 1 and gives 0 when nothing is found. Started at 2, InStr finds the second "a"
      // at 4. InStrRev searching back from 5 finds the "c" at 3.
      assertEquals("3 -4 -3 3 0 4 3 0", run(
         "s = Int(3.7) & \" \" & Int(-3.2) & \" \" & Fix(-3.7) & \" \" & _\n" +
         "  InStr(\"abc\", \"c\") & \" \" & InStr(\"abc\", \"x\") & \" \" & _\n" +
         "  InStr(2, \"abcabc\", \"a\") & \" \" & InStrRev(\"abcabc\", \"c\", 5) & \" \" & _\n" +
         "  HSin(-0)\ns"));
   }

   /**
    * InStr and InStrRev take a compare argument: 1 matches without regard to
    * case, 0 as written.
    */
   @Test
   void searchWithCompareArgument() throws Exception {
      // In "Hello World" the word "world" is at 7 only without regard to case. In "abcABC",
      // searching back from 6 finds "C" at 6 with compare 1, and finds the lowercase "c" at 3 with
      // compare 0.
      assertEquals("7 0 6 3", run(
         "s = InStr(1, \"Hello World\", \"world\", 1) & \" \" & _\n" +
         "  InStr(1, \"Hello World\", \"world\", 0) & \" \" & _\n" +
         "  InStrRev(\"abcABC\", \"c\", 6, 1) & \" \" & InStrRev(\"abcABC\", \"c\", 6, 0)\ns"));
   }

   @Test
   void isEmptyAndConstants() throws Exception {
      // A variable set to 0 is not empty but one set to Empty is, and the two booleans join as
      // "falsetrue".
      assertEquals("falsetrue", run("b = 0 : d = Empty\ns = IsEmpty(b) & IsEmpty(d)\ns"));
      // vbNullString adds nothing, and vbCrLf is a carriage return followed by a line feed.
      assertEquals("a\r\nb", run("s = \"a\" & vbCrLf & vbNullString & \"b\"\ns"));
   }

   @Test
   void declarationsCallsAndOperators() throws Exception {
      // One Const statement declares both constants, and the sum comes back as the double 3.0.
      assertEquals(3.0, run("Public Const A = 1, B = 2\nr = A + B\nr"));
      // A function returns its value by assigning to its own name, here 1 + 2 + 3.
      assertEquals(6.0, run("Function Sum(n)\n Sum = 0\n For i = 1 To n\n  Sum = Sum + i\n" +
                            " Next\nEnd Function\nr = Sum(3)\nr"));
      // New with a Packages path creates a Java object, and "v.add 1" calls a method without
      // parentheses. The size is 2 before clear and 0 after, giving "20".
      assertEquals("20", run("Set v = New Packages.java.util.ArrayList\nv.add 1 : v.add 2\n" +
                             "n = v.size()\nv.clear\nr = n & v.size()\nr"));
      // Init is called before its Sub appears in the script. GetVal without parentheses calls the
      // function, giving 7 followed by n, which is 5.
      assertEquals("75", run("Init\nr = GetVal & n\nSub Init\n n = 5\nEnd Sub\n" +
                             "Function GetVal\n GetVal = 7\nEnd Function\nr"));
      // -7 \ 2 truncates to -3. Unary minus binds looser than ^, so -2 ^ 2 is -(2 ^ 2), which is
      // -4.
      assertEquals("-3 -4", run("r = (-7 \\ 2) & \" \" & -2 ^ 2\nr"));
      // The "$1" in the replacement is inserted as plain text. Round(3.14159, 2) is 3.14 and
      // Round(2.6) is 3.
      assertEquals("a$1b 3.14 3", run("r = Replace(\"a-b\", \"-\", \"$1\") & \" \" & _\n" +
                                      "  Round(3.14159, 2) & \" \" & Round(2.6)\nr"));
      // Mid counts from 1. Split with no delimiter splits "a b c" at the spaces into three items,
      // so UBound is 2.
      assertEquals("cdef bcd 2", run("r = Mid(\"abcdef\", 3) & \" \" & Mid(\"abcdef\", 2, 3) & _\n" +
                                     "  \" \" & UBound(Split(\"a b c\"))\nr"));
   }

   /**
    * A variable filled from Split, declared without parentheses, is indexed.
    */
   @Test
   void splitResultIndexed() throws Exception {
      // parts is declared without parentheses, yet after Split it can be both assigned and read by
      // index.
      assertEquals("b z", run("Dim parts\nparts = Split(\"a,b,c\", \",\")\nparts(2) = \"z\"\n" +
                              "r = parts(1) & \" \" & parts(2)\nr"));
   }
}
