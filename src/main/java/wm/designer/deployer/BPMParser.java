package wm.designer.deployer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the references of the assets in an ACDL file:
 * each reference element of an asset gives its name, type and id, with the
 * display name of the asset that holds it.
 */
public class BPMParser extends DefaultHandler {

	private final List<IData> references = new ArrayList<IData>();
	private String assetName = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String element = localName.length() > 0 ? localName : qName;
		if ("asset".equals(element)) {
			assetName = attributes.getValue("displayName");
		} else if ("reference".equals(element) && assetName != null) {
			IData reference = IDataFactory.create();
			IDataCursor c = reference.getCursor();
			c.insertAfter("name", attributes.getValue("name"));
			c.insertAfter("type", attributes.getValue("type"));
			c.insertAfter("id", attributes.getValue("id"));
			c.insertAfter("assetName", assetName);
			c.destroy();
			references.add(reference);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("asset".equals(localName.length() > 0 ? localName : qName)) {
			assetName = null;
		}
	}

	public IData[] getAssetReferences() {
		return references.toArray(new IData[references.size()]);
	}
}
