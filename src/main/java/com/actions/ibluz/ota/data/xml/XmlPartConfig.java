package com.actions.ibluz.ota.data.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * {@code <part id="" description="">} with one {@code <param>} and the files of the part, one
 * {@code <sub>} each.
 */
@Root(name = "part")
public class XmlPartConfig {

	/**
	 * Under Simple's defaults, id, description and param are required, and a part missing any of
	 * them fails to read.
	 */
	@Attribute(name = "id")
	private int id;

	@Attribute(name = "description")
	private String description;

	@Element(name = "param")
	private XmlPartParam xmlPartParam;

	/**
	 * inline: the <sub> elements sit directly inside <part>, with no wrapping list element.
	 */
	@ElementList(inline = true, entry = "sub", required = false)
	private List<XmlPartSub> xmlPartSubs;

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public XmlPartParam getXmlPartParam() {
		return xmlPartParam;
	}

	/**
	 * @return the files of the part, null when it has no {@code <sub>}
	 */
	public List<XmlPartSub> getXmlPartSubs() {
		return xmlPartSubs;
	}
}
