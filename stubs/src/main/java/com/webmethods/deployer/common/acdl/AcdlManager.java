// Replacement for the deployer's ACDL library. An ACDL file is a plain XML of this stand-in's own:
// <composite name="...">
//   <implementation type="bpmprocess|dboprocess"/>
//   <buildData name="build.version" value="..."/>
//   <asset displayName="Project/Process">
//     <implementation type="..."><detail name="processId" value="Project/Process"/></implementation>
//     <property name="executionEnabled"><value>true</value></property>
//     <reference name="..." type="..." id="..."/>
//   </asset>
// </composite>
package com.webmethods.deployer.common.acdl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AcdlManager {
	public AcdlCompositeAsset loadFromFile(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return loadFromInputStream(in);
		}
	}

	public AcdlCompositeAsset loadFromInputStream(InputStream in) throws IOException {
		byte[] text = in.readAllBytes();
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			root = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(text)).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Not an ACDL file: " + e.getMessage(), e);
		}
		if (!"composite".equals(root.getTagName())) {
			throw new IOException("Not an ACDL file: <composite> expected");
		}
		List<AcdlAsset> assets = new ArrayList<AcdlAsset>();
		List<AcdlCompositeAssetBuildDatum> buildData = new ArrayList<AcdlCompositeAssetBuildDatum>();
		AcdlAssetImplementation implementation = new AcdlAssetImplementation(null, new ArrayList<AcdlAssetImplementationDetail>());
		for (Element child : children(root, null)) {
			if ("asset".equals(child.getTagName())) {
				assets.add(asset(child));
			} else if ("buildData".equals(child.getTagName())) {
				buildData.add(new AcdlCompositeAssetBuildDatum(child.getAttribute("name"), child.getAttribute("value")));
			} else if ("implementation".equals(child.getTagName())) {
				implementation = implementation(child);
			}
		}
		if (assets.isEmpty()) {
			throw new IOException("The ACDL composite " + root.getAttribute("name") + " has no asset");
		}
		return new AcdlCompositeAsset(implementation, buildData, assets, text);
	}

	private static AcdlAsset asset(Element element) {
		AcdlAssetImplementation implementation = new AcdlAssetImplementation(null, new ArrayList<AcdlAssetImplementationDetail>());
		List<AcdlAssetProperty> properties = new ArrayList<AcdlAssetProperty>();
		for (Element child : children(element, null)) {
			if ("implementation".equals(child.getTagName())) {
				implementation = implementation(child);
			} else if ("property".equals(child.getTagName())) {
				List<String> values = new ArrayList<String>();
				for (Element value : children(child, "value")) {
					values.add(value.getTextContent());
				}
				properties.add(new AcdlAssetProperty(child.getAttribute("name"), values));
			}
		}
		return new AcdlAsset(element.getAttribute("displayName"), implementation, properties);
	}

	private static AcdlAssetImplementation implementation(Element element) {
		List<AcdlAssetImplementationDetail> details = new ArrayList<AcdlAssetImplementationDetail>();
		for (Element detail : children(element, "detail")) {
			details.add(new AcdlAssetImplementationDetail(detail.getAttribute("name"), detail.getAttribute("value")));
		}
		return new AcdlAssetImplementation(element.getAttribute("type"), details);
	}

	private static List<Element> children(Element element, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** Writes the composite as it was read. */
	public void saveToFile(String path, AcdlCompositeAsset composite) throws IOException {
		File file = new File(path);
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), composite.getText());
	}
}
