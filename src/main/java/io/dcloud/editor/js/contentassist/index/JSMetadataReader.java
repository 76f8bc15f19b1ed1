/*
 * Parses one metadata XML document with DOM and turns each top-level element into either an alias
 * or a type, collecting them in two lists that the getters return as arrays. Types are read by
 * readType, which reads each child as a plain property or through readFunction and then fills the
 * fields all members share with readMember. Repeated loadXML calls on one reader add to the same
 * lists.
 */
package io.dcloud.editor.js.contentassist.index;

import io.dcloud.editor.js.contentassist.model.AliasElement;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.UserAgentElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * SDocML as read here (types and type lists are "|"-separated, every attribute but name/type optional):
 * <javascript>
 *   <class type="Uni" superclass="Object" desc="..." internal="true" deprecated="true">
 *     <property name="url" type="String" desc="..." internal="true" deprecated="true">
 *       <value name="GET" desc="..."/> <example>code</example> <browser platform="iOS" version="9"/>
 *     </property>
 *     <method name="request" desc="..."> (and <constructor>, same content)
 *       <parameter name="options" type="RequestOptions" usage="required" desc="..."><value .../></parameter>
 *       <return-type type="RequestTask" desc="..."/> (plus value/example/browser as for a property)
 *     </method>
 *   </class>
 *   <alias name="$" type="jQuery"/>
 * </javascript>
 */
/**
 * Reads one SDocML metadata file into types and aliases. A malformed file makes loadXML throw.
 */
public class JSMetadataReader {
	/**
	 * Grows with each loadXML call; nothing here clears it.
	 */
	private final List<TypeElement> fTypes = new ArrayList<>();
	private final List<AliasElement> fAliases = new ArrayList<>();

	public void loadXML(InputStream input, String source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A DOCTYPE makes parsing throw and entities are not expanded, so no external entity is
		// resolved.
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// The source string is passed as the system ID, which the parser uses in error messages
		// and for relative references.
		Element root = factory.newDocumentBuilder().parse(input, source).getDocumentElement();
		for (Element child : children(root)) {
			if ("alias".equals(child.getTagName())) {
				fAliases.add(new AliasElement(required(child, "name"), required(child, "type")));
			} else {
				fTypes.add(readType(child));
			}
		}
	}

	public TypeElement[] getTypes() {
		return fTypes.toArray(new TypeElement[0]);
	}

	public AliasElement[] getAliases() {
		return fAliases.toArray(new AliasElement[0]);
	}

	private TypeElement readType(Element e) {
		TypeElement type = new TypeElement(required(e, "type"));
		type.setDescription(attr(e, "desc"));
		type.setIsInternal(flag(e, "internal"));
		type.setIsDeprecated(flag(e, "deprecated"));
		// superclass="A | B" gives two parent types, A and B.
		split(attr(e, "superclass")).forEach(type::addParentType);
		for (Element child : children(e)) {
			// Every child that is not property is read as a function, including method,
			// constructor and any other tag.
			PropertyElement prop = "property".equals(child.getTagName()) ? new PropertyElement() : readFunction(child);
			// For a function this adds types from its own type attribute alongside the return
			// types readFunction collected.
			split(attr(child, "type")).forEach(prop::addType);
			readMember(child, prop);
			prop.setOwningType(type.getName());
			type.addProperty(prop);
		}
		return type;
	}

	private FunctionElement readFunction(Element e) {
		FunctionElement fn = new FunctionElement();
		fn.setIsConstructor("constructor".equals(e.getTagName()));
		for (Element child : children(e)) {
			if ("parameter".equals(child.getTagName())) {
				ParameterElement param = new ParameterElement();
				param.setName(required(child, "name"));
				param.setUsage(attr(child, "usage"));
				param.setDescription(attr(child, "desc"));
				split(attr(child, "type")).forEach(param::addType);
				for (Element v : children(child)) {
					// Every child element of the parameter is read as a value, whatever its tag.
					param.addValue(new ValueElement(required(v, "name"), attr(v, "desc")));
				}
				fn.addParameter(param);
			} else if ("return-type".equals(child.getTagName())) {
				split(required(child, "type")).forEach(fn::addReturnType);
			}
		}
		return fn;
	}

	/** Name, flags, description and the value/example/browser children shared by all members. */
	private void readMember(Element e, PropertyElement prop) {
		prop.setName(required(e, "name"));
		prop.setDescription(attr(e, "desc"));
		prop.setIsInternal(flag(e, "internal"));
		prop.setIsDeprecated(flag(e, "deprecated"));
		for (Element child : children(e)) {
			if ("value".equals(child.getTagName())) {
				prop.addValue(new ValueElement(required(child, "name"), attr(child, "desc")));
			} else if ("example".equals(child.getTagName())) {
				// Text is trimmed; an empty example is kept as an empty string.
				prop.addExample(child.getTextContent().trim());
			} else if ("browser".equals(child.getTagName())) {
				prop.addUserAgent(new UserAgentElement(required(child, "platform"), attr(child, "version")));
			}
		}
	}

	private static List<Element> children(Element e) {
		List<Element> result = new ArrayList<>();
		// Keeps only element children, skipping text, comments and whitespace.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String attr(Element e, String name) {
		// Tells an absent attribute (null) from an empty one, which getAttribute alone would both
		// return as empty.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static String required(Element e, String name) {
		String value = attr(e, name);
		// Present but empty counts as missing, so name="" throws like no name at all.
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("<" + e.getTagName() + "> needs the attribute " + name);
		}
		return value;
	}

	private static boolean flag(Element e, String name) {
		// Only the exact lowercase "true" sets a flag; "True" or "1" read as false.
		return "true".equals(attr(e, name));
	}

	private static List<String> split(String types) {
		// Trimmed, then split on | with the spaces around it, e.g. " String | Number " gives
		// String and Number; an empty attribute gives one empty string.
		return types == null ? List.of() : List.of(types.trim().split("\\s*\\|\\s*"));
	}
}
