// Replacement for the process model library. A .process file is a plain XML of this stand-in's own:
// <process id name project package version label loggingLevel description>
//   <step id label type start stop logicalServer component resubmit/> ...
//   <transition from to label condition/> ...
// </process>
package com.webmethods.process.model.impl;

import com.webmethods.core.xml.XMLSerializerInfo;
import com.webmethods.core.xml.XmlFile;
import com.webmethods.process.model.IBusinessProcessConfig;
import com.webmethods.process.model.IBusinessProcessDiagram;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BusinessProcessDiagram implements IBusinessProcessDiagram {
	private final Map<String, String> process = new LinkedHashMap<String, String>();
	private final List<Map<String, String>> steps = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> transitions = new ArrayList<Map<String, String>>();

	public void loadFromFilePath(String path, XMLSerializerInfo info) throws XmlFile.XmlFileSerializationException {
		try (InputStream in = new FileInputStream(path)) {
			loadXmlInputStream(in);
		} catch (IOException e) {
			throw new XmlFile.XmlFileSerializationException(e);
		}
	}

	public void loadXmlInputStream(InputStream in) throws XmlFile.XmlFileSerializationException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new XmlFile.XmlFileSerializationException(e);
		}
		if (!"process".equals(root.getTagName()) || root.getAttribute("id").isEmpty() || root.getAttribute("version").isEmpty()) {
			throw new XmlFile.XmlFileSerializationException("Not a process model: a <process> with an id and a version is expected");
		}
		process.clear();
		steps.clear();
		transitions.clear();
		copyAttributes(root, process);
		NodeList stepNodes = root.getElementsByTagName("step");
		for (int i = 0; i < stepNodes.getLength(); i++) {
			steps.add(copyAttributes((Element) stepNodes.item(i), new LinkedHashMap<String, String>()));
		}
		NodeList transitionNodes = root.getElementsByTagName("transition");
		for (int i = 0; i < transitionNodes.getLength(); i++) {
			transitions.add(copyAttributes((Element) transitionNodes.item(i), new LinkedHashMap<String, String>()));
		}
	}

	private static Map<String, String> copyAttributes(Element element, Map<String, String> into) {
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			into.put(element.getAttributes().item(i).getNodeName(), element.getAttributes().item(i).getNodeValue());
		}
		return into;
	}

	/** The model in its file form. */
	public String toXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		appendElement(sb, "process", process, ">\n");
		for (Map<String, String> step : steps) {
			appendElement(sb.append("  "), "step", step, "/>\n");
		}
		for (Map<String, String> transition : transitions) {
			appendElement(sb.append("  "), "transition", transition, "/>\n");
		}
		return sb.append("</process>\n").toString();
	}

	private static void appendElement(StringBuilder sb, String tag, Map<String, String> attributes, String end) {
		sb.append('<').append(tag);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			String value = attribute.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
			sb.append(' ').append(attribute.getKey()).append("=\"").append(value).append('"');
		}
		sb.append(end);
	}

	public void saveToFile(File file) throws XmlFile.XmlFileSerializationException {
		try {
			Files.write(file.toPath(), toXml().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new XmlFile.XmlFileSerializationException(e);
		}
	}

	public String getAttribute(String name) {
		String value = process.get(name);
		return value == null ? "" : value;
	}

	public List<Map<String, String>> getSteps() {
		return steps;
	}

	public List<Map<String, String>> getTransitions() {
		return transitions;
	}

	public String getProcessId() {
		return process.get("id");
	}

	public void setProcessId(String processId) {
		process.put("id", processId);
	}

	public String getProcessName() {
		return getAttribute("name");
	}

	/** The version the .process file holds. */
	public String getProcessVersion() {
		return process.get("version");
	}

	public String getPackageName() {
		return getAttribute("package");
	}

	public void setCurrentProject(String project) {
		process.put("project", project);
	}

	/** A model of this stand-in has one version, the one its file holds: there is no other to choose. */
	public void setUseCurrentModelVersion(boolean useCurrent) {
	}

	public IBusinessProcessConfig getBusinessProcessConfig() {
		return new IBusinessProcessConfig() {
			public int getMinimumLoggingLevel() {
				String level = getAttribute("loggingLevel");
				return level.isEmpty() ? 5 : Integer.parseInt(level);
			}

			public List<String> getStepsEnabledForResubmitInTarget() {
				List<String> list = new ArrayList<String>();
				for (Map<String, String> step : steps) {
					if ("true".equals(step.get("resubmit"))) {
						list.add(step.get("id") + ":" + step.get("label").replace(":", "") + ":true");
					}
				}
				return list;
			}
		};
	}
}
