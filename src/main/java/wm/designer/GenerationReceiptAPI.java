package wm.designer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wm.designer.model.LogicalServer;

/**
 * Reads a generation receipt: its root element carries the package the process
 * was generated into, and one logicalServer element for each logical server it
 * was generated for, with the physical server alias and type.
 */
public class GenerationReceiptAPI {

  public static String getPackageName(Element receipt) {
    String packageName = receipt.getAttribute("package");
    return packageName.length() == 0 ? null : packageName;
  }

  public static Set<LogicalServer> getLogicalToPhysicalMap(Element receipt) {
    Set<LogicalServer> servers = new LinkedHashSet<LogicalServer>();
    NodeList list = receipt.getElementsByTagName("logicalServer");
    for (int i = 0; i < list.getLength(); i++) {
      Element server = (Element) list.item(i);
      servers.add(new LogicalServer(server.getAttribute("name"), server.getAttribute("physicalServer"), server.getAttribute("type")));
    }
    return servers;
  }
}
