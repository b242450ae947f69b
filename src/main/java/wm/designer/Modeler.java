/*
 * Lists what a deployed process model depends on. GetDependencies parses the object key's id into
 * a process key and version, and getReceipt loads that version's generation receipt as a DOM
 * document through the audit-log service. For each logical server the receipt names,
 * addPackageNodes adds the nodes of the receipt's package on that server's physical alias. A
 * missing key, a malformed id or a missing receipt is recorded as a message rather than thrown. On
 * each of those paths the messages and the dependency array are both written back to the pipeline.
 */
package wm.designer;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import wm.designer.model.LogicalServer;

/**
 * Designer services for process models.
 */
public final class Modeler implements ModelerConstants {

  static final Modeler _instance = new Modeler();

  static Modeler _newInstance() { return new Modeler(); }

  static Modeler _cast(Object o) { return (Modeler)o; }

  /**
   * Lists what a process model depends on: the nodes of the process's package
   * on each logical server its generation receipt names. Input objectKey with
   * id "processKey:version"; output objects (the dependencies) and messages.
   */
  public static final void GetDependencies(IData pipeline) throws ServiceException {
    List<IData> messages = new ArrayList<IData>();
    ArrayList dependencies = new ArrayList();

    IDataCursor pipelineCursor = pipeline.getCursor();
    IData objectKey = IDataUtil.getIData(pipelineCursor, OBJECT_KEY);
    // This cursor is closed early, and a new one is opened after the messages are written to put
    // the objects output.
    pipelineCursor.destroy();

    if (objectKey == null) {
      ModelerUtils.logNullObjectKey(messages);
    } else {
      IDataCursor keyCursor = objectKey.getCursor();
      String id = IDataUtil.getString(keyCursor, ID_KEY);
      keyCursor.destroy();
      // Yields [key, version]. An id without ":version" gets the latest deployed version, and a
      // null id gives two empty strings.
      String[] keyAndVersion = ModelerUtils.parseIdAsKeyAndVersion(id);
      // For example, a null id parses to ["", ""] and is reported as a bad id, so the receipt is
      // never looked up.
      if (keyAndVersion[0].length() == 0 || keyAndVersion[1] == null || keyAndVersion[1].length() == 0) {
        ModelerUtils.logBadObjectId(messages, id);
      } else {
        Document receipt = getReceipt(keyAndVersion[0], keyAndVersion[1]);
        if (receipt == null) {
          ModelerUtils.logModelNotFoundError(messages, id);
        } else {
          String packageName = GenerationReceiptAPI.getPackageName(receipt.getDocumentElement());
          // The set is a LinkedHashSet whose equality is by server name, so a name repeated in the
          // receipt is visited once, in receipt order.
          for (LogicalServer server : GenerationReceiptAPI.getLogicalToPhysicalMap(receipt.getDocumentElement())) {
            addPackageNodes(packageName, server, dependencies);
          }
          // Success is reported even when the receipt lists no servers or the package has no
          // nodes.
          ModelerUtils.logSuccessfulExtract(messages, id);
        }
      }
    }

    ModelerUtils.writeMessagesToPipeline(pipeline, messages);
    pipelineCursor = pipeline.getCursor();
    // The objects key is written on every path, including as an empty array when nothing was
    // found.
    IDataUtil.put(pipelineCursor, OBJECTS, ModelerUtils.listToIDataArray(dependencies));
    pipelineCursor.destroy();
  }

  /**
   * Returns null when no receipt exists, because AuditLogAccess then leaves domModel out of its
   * output.
   */
  private static Document getReceipt(String processKey, String processVersion) throws ServiceException {
    IData input = IDataFactory.create();
    IDataCursor inCursor = input.getCursor();
    IDataUtil.put(inCursor, PROCESS_ID, processKey);
    IDataUtil.put(inCursor, "processVersion", processVersion);
    inCursor.destroy();
    IData output = Service.doInvoke(AUDIT_LOG_ACCESS, "getGenerationReceiptAsDomDocument", input);
    IDataCursor outCursor = output.getCursor();
    Object domModel = IDataUtil.get(outCursor, "domModel");
    outCursor.destroy();
    return (Document) domModel;
  }

  /**
   * Services are added through addServiceDependency with the physical alias. Every other node gets
   * a key built from its name and type. Either way, the dependency is filed under the logical
   * server's name.
   */
  private static void addPackageNodes(String packageName, LogicalServer server, ArrayList dependencies) {
    String alias = server.getPhysicalAlias();
    for (Object item : ModelerUtils.getNodeList(packageName, null, alias)) {
      IData node = (IData) item;
      IDataCursor nodeCursor = node.getCursor();
      String name = IDataUtil.getString(nodeCursor, NODE_NSNAME);
      String nodeType = IDataUtil.getString(nodeCursor, NODE_TYPE);
      nodeCursor.destroy();
      // A missing node type is not "service", so that node takes the general branch.
      if ("service".equals(nodeType)) {
        ModelerUtils.addServiceDependency(name, packageName, alias, server.getName(), dependencies);
      } else {
        IData key = ModelerUtils.createDependencyKey(name, ModelerUtils.getNodeType(node), name, packageName);
        ModelerUtils.addDependency(key, server.getName(), dependencies);
      }
    }
  }
}
