/*
 * Translates the argument-free VBScript Date function to a JavaScript expression for the current
 * moment.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the Date() function
 */
public class VBFunctionNodeDate extends VBFunctionNode {
  public VBFunctionNodeDate() 
  {
    super(104,"Date");
    returnType = 8;
  }
  public String convertToJS() 
  {
    return "new Date()";
  }
}
