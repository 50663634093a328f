package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * {@code <sub name=""/>}: one file of a part.
 */
@Root(name = "sub")
public class XmlPartSub {

	/**
	 * Required: a <sub> without a name fails to read.
	 */
	@Attribute(name = "name")
	private String name;

	public String getName() {
		return name;
	}
}
