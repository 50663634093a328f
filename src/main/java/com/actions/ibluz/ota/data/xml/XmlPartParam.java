package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * {@code <param size="" backup=""/>}: the part's size in bytes and whether it is backed up.
 */
@Root(name = "param")
public class XmlPartParam {

	@Attribute(name = "size")
	private int size;

	/**
	 * Required, as size is, under Simple's defaults.
	 */
	@Attribute(name = "backup")
	private boolean backup;

	public int getSize() {
		return size;
	}

	public boolean needBackUp() {
		return backup;
	}
}
