/*
 * Supplies JavaBeans property descriptors for report element beans. The constructor finds a Def
 * class from the runtime subclass name, loads it, and registers ID and Visible. Subclass
 * constructors then add their own properties through addProperty. Descriptors stay sorted by name,
 * and getPropertyDescriptors hands out an array copy.
 */
package fendato.report.bean;

import fendato.report.ReportLog;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Vector;

public class BaseBeanInfo extends SimpleBeanInfo
{
	public BaseBeanInfo()
	{
		// The runtime class name is used, so each subclass resolves its own Def class.
		String clsname = getClass().getName();
		int index = clsname.lastIndexOf('.');
		String clsName = clsname.substring(index + 1);
		// Example: BeanElementBeanInfo gives BeanElement, so the lookup is
		// fendato.report.internal.BeanElementDef.
		clsName = clsName.substring(0, clsName.length() - 8); // cut off 'BeanInfo'
		clsName = "fendato.report.internal." + clsName + "Def";

		try
		{
			// If loading fails, the error is only logged and clazz stays null.
			clazz = Class.forName(clsName);
		}
		catch(Exception ex)
		{
			ReportLog.print(ex, ReportLog.ERROR);
		}

		addProperty("ID", null);
		addProperty("Visible", "AsCheckboxPropertyEditor");
	}

	public void addProperty(String name, String editorName)
	{
		try
		{
			// Dropping a same-named entry lets a subclass redefine a base property.
			for(int i = 0; i < props.size(); i++) {
				if(name.equals(((PropertyDescriptor) props.get(i)).getName())) {
					props.remove(i);
					break;
				}
			}
			
			ElementPropertyDescriptor d =
				new ElementPropertyDescriptor(name, clazz, editorName);

			if(props.size() > 0)
			{
				int i = 0;

				// keep the descriptors sorted by name
				while(i < props.size())
				{
					PropertyDescriptor d1 = (PropertyDescriptor) props.elementAt(i);

					// Example: LineAfter into [ID, Visible] stops at Visible, giving index 1.
					if(name.compareTo(d1.getName()) < 0)
						break;

					i++;
				}

				props.insertElementAt(d, i);
			}
			else
			{
				props.addElement(d);
			}
		}
		catch(Exception ex)
		{
			ReportLog.print(ex, ReportLog.ERROR);
		}
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors()
	{
		PropertyDescriptor[] descriptor = new PropertyDescriptor[props.size()];
		props.copyInto(descriptor);
		return descriptor;
	}

	private Vector props = new Vector();
	private Class clazz = null;
}
