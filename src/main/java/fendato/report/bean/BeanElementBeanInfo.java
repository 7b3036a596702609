/*
 * Adds BeanName and LineAfter to the base's ID and Visible.
 */
package fendato.report.bean;

public class BeanElementBeanInfo extends BaseBeanInfo
{
	public BeanElementBeanInfo()
	{
		super();

		addProperty("BeanName", null);
		addProperty("LineAfter", null);
	}
}
