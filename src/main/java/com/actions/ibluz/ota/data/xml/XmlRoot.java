package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <root>}: the partition table of an OTA update, one {@code <part>} each.
 */
@Root(name = "root")
public class XmlRoot {

	/**
	 * Required, unlike the subs of a part.
	 */
	@ElementList(inline = true, entry = "part")
	private List<XmlPartConfig> xmlPartConfigs;

	/**
	 * Simple creates the object through this constructor by reflection, then fills the list.
	 */
	private XmlRoot() {
	}

	public XmlRoot(List<XmlPartConfig> xmlPartConfigs) {
		this.xmlPartConfigs = xmlPartConfigs;
	}

	public List<XmlPartConfig> getXmlPartConfigs() {
		return xmlPartConfigs;
	}
}
