// Stand-in for the host's XML form of a pipeline (DESIGN.md): <value name="k">text</value> for a
// string, <record name="k"> for a record, <array name="k" type="value|record"> for an array (a list
// too, as values), <null name="k"/> for null; any other object is written with its string form.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IDataXMLCoder {
	private final String encoding;

	public IDataXMLCoder() {
		this("UTF-8");
	}

	public IDataXMLCoder(String encoding) {
		this.encoding = encoding;
	}

	public byte[] encodeToBytes(IData data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encode(out, data);
		return out.toByteArray();
	}

	public void encode(OutputStream out, IData data) throws IOException {
		// The root element here is IData, while the host's coder writes an IDataXMLCoder root and
		// tags each record with its Java class, so XML from the host and from this stub do not
		// share one form.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<IData>\n");
		writeEntries(sb, data, "  ");
		sb.append("</IData>\n");
		out.write(sb.toString().getBytes(encoding));
		out.flush();
	}

	public IData decodeFromBytes(byte[] bytes) throws IOException {
		return decode(new ByteArrayInputStream(bytes));
	}

	public IData decode(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			return readRecord(root);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Not a pipeline in XML form: " + e.getMessage(), e);
		}
	}

	private static void writeEntries(StringBuilder sb, IData data, String indent) {
		if (data == null) {
			return;
		}
		IDataCursor c = data.getCursor();
		while (c.next()) {
			writeValue(sb, c.getKey(), c.getValue(), indent);
		}
	}

	private static void writeValue(StringBuilder sb, String key, Object value, String indent) {
		String name = key == null ? "" : " name=\"" + escape(key) + "\"";
		if (value == null) {
			sb.append(indent).append("<null").append(name).append("/>\n");
		} else if (value instanceof IData) {
			sb.append(indent).append("<record").append(name).append(">\n");
			writeEntries(sb, (IData) value, indent + "  ");
			sb.append(indent).append("</record>\n");
		} else if (value instanceof Object[]) {
			String type = value instanceof IData[] ? "record" : "value";
			sb.append(indent).append("<array").append(name).append(" type=\"").append(type).append("\">\n");
			for (Object item : (Object[]) value) {
				writeValue(sb, null, item, indent + "  ");
			}
			sb.append(indent).append("</array>\n");
		} else if (value instanceof List) {
			writeValue(sb, key, ((List<?>) value).toArray(new String[0]), indent);
		} else {
			sb.append(indent).append("<value").append(name).append(">").append(escape(value.toString())).append("</value>\n");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static IData readRecord(Element element) {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		for (Element child : children(element)) {
			c.insertAfter(child.getAttribute("name"), readValue(child));
		}
		return data;
	}

	private static Object readValue(Element element) {
		switch (element.getTagName()) {
		case "null":
			return null;
		case "record":
			return readRecord(element);
		case "array":
			List<Element> items = children(element);
			Object[] array = "record".equals(element.getAttribute("type")) ? new IData[items.size()] : new String[items.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = readValue(items.get(i));
			}
			return array;
		default:
			return element.getTextContent();
		}
	}
}
