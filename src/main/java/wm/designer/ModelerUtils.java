package wm.designer;

import com.webmethods.process.metadatadeployer.ProcessAuditJDBCConnection;
import com.webmethods.process.model.IBusinessProcessDiagram;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;
import com.wm.lang.ns.NSNode;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import wm.designer.model.LogicalServer;

/**
 * Static helpers for designer services: thin wrappers around IS service invokes, dependency
 * records and localized message records. Two static caches live here: package versions, each
 * kept from its first successful result, and the TN export of the server last asked.
 */
public class ModelerUtils implements ModelerConstants {

  /** Logging support */
  private static Logger logger = Logger.getLogger(ModelerUtils.class);

  //Resource bundle for globalization
  private static final ResourceBundle resourceBundle = ModelerUtils.getBundle("wm.designer.ModelerMessages");

  /**Caching map for package versions**/
  private static Map<String, String> packageVersionHash = Collections.synchronizedMap(new HashMap<String,String>());

  //Cached TN export data used by getTNDocId(), and the server alias it was exported from
  private static IData tnData = null;
  private static String tnAlias = null;

  // Map for translating node type info returned by server into our official type
  // descriptor values. 
  private static final Map<String,String> NODE_TYPE_MAP;
  static {
    // Keys are the raw type strings from wm.server.ns: plain node types such as "record", or
    // "svc_type/svc_subtype" for services. Values are the designer type names. A key absent here
    // makes getNodeType return "Unknown", which addServiceDependency treats as "do not add".
    NODE_TYPE_MAP = new HashMap<String,String>(23);
    // "Document"
    NODE_TYPE_MAP.put("record", "Document");
    // "FlowService"
    NODE_TYPE_MAP.put("flow/default", "FlowService");
    // The default and unknown subtypes of a service kind map to the same designer type.
    NODE_TYPE_MAP.put("flow/unknown", "FlowService");
    // "JavaService"
    NODE_TYPE_MAP.put("java/unknown", "JavaService");
    NODE_TYPE_MAP.put("java/default", "JavaService");
    // "CService"
    NODE_TYPE_MAP.put("java/c", "CService");
    // "Trigger"
    NODE_TYPE_MAP.put("webMethods/trigger", "Trigger");
    // "FlatFileSchema"
    NODE_TYPE_MAP.put("Flat File Schema", "FlatFileSchema");
    // "FlatFileDictionary"
    NODE_TYPE_MAP.put("Document Part Holder", "FlatFileDictionary");
    // "Schema"
    NODE_TYPE_MAP.put("schema", "Schema");
    //"Specification" Flow service
    NODE_TYPE_MAP.put("spec/unknown", "Specification");
    NODE_TYPE_MAP.put("spec/default", "Specification");
    //"Web Service"
    NODE_TYPE_MAP.put("flow/webservice", "WebService");
    // "AdapterNotification"
    NODE_TYPE_MAP.put("AdapterRuntimeNotification", "AdapterNotification");
    // "AdapterService"
    NODE_TYPE_MAP.put("AdapterService/unknown", "AdapterService");
    // getNodeType builds service keys as svc_type + "/" + svc_subtype. Java string concatenation
    // turns a null subtype into the text "null", so this entry matches adapter services that have
    // no subtype.
    NODE_TYPE_MAP.put("AdapterService/null", "AdapterService");
    NODE_TYPE_MAP.put("AdapterService/default", "AdapterService");
    // "AdapterConnection"
    NODE_TYPE_MAP.put("ConnectionData", "AdapterConnection");
    // "AdapterListener"
    NODE_TYPE_MAP.put("AdapterRuntimeListener", "AdapterListener");
    //mainframetran/unknown
    NODE_TYPE_MAP.put("mainframetran/unknown", "MainframeTransactionService");
    //mainframegroup/unknown
    NODE_TYPE_MAP.put("mainframegroup/unknown", "MainframeTransactionGroupService");
    // "MainframeHostPool"
    NODE_TYPE_MAP.put("mainframepool", "MainframeHostPool");
    //Mainframe3270Pool
    NODE_TYPE_MAP.put("mainframe3270", "Mainframe3270Pool");
    NODE_TYPE_MAP.put("rule/blaze", "BlazeRuleService");
  }

  /**
   * Helper method to print out the keys and values in an IData.
   * For each key that has an IData or IData array as its value, this method
   * recurses to process the nested IData objects.  The 'indent' and 'indentPad' logic
   * is used to display the arrays of different levels in the proper positions, to
   * given a visual cue for which is nesting which.
   *
   * @param idata The IData object to display.
   * @param indent The level of indentation, for when this method recurses, based on array nesting.
   * @param title A text string displayed at the beginning.
   */
  public static void printIData( IData idata, int indent, String title ) {
    // The title line prints only at the outermost call; recursive calls pass an indent of 2 or
    // more.
    if (indent==0){
    System.out.println("\n>>> printIData: " + title);
    }

    if (idata == null)
    {
      return;
    }

    IDataCursor cursor = idata.getCursor();
    while(cursor.hasMoreData()) {
        cursor.next();
        String key = cursor.getKey();
        int stringlen = key.length();

        Object obj = cursor.getValue();
        if (obj == null) {
            // Keys are set to a fixed width so values line up. "abc" gets 17 spaces to reach 20
            // characters, while a 25-character key is cut to its first 19.
            if (stringlen > 20)
            {
              key = key.substring(0, 19);
            }
            else{
              key += indentPad(20-stringlen);
            }
            System.out.println("> " + indentPad(indent) + key + ": <null>");

        } else if (obj instanceof IData) {
            System.out.println("> " + indentPad(indent)
                               + key + " (" + obj.getClass().getName()
                               + ")");
            // Each nesting level moves two columns further in.
            printIData( (IData)obj, indent+2, "");

        } else if (obj instanceof IData[]) {
            IData[] objArray = (IData[])obj;
            for (int i = 0; i < objArray.length; i++) {
                System.out.println("> " + indentPad(indent)
                                   + key + "[" + i + "] ("
                                   + objArray[i].getClass().getName()
                                   + ")");
                printIData( objArray[i], indent+2, "" );
            }
        }
        else if (obj instanceof ISMemDataImpl) {
            System.out.println("> " + indentPad(indent)
                               + key + " (" + obj.getClass().getName()
                               + ")");
            printIData( ((ISMemDataImpl)obj).copy(), indent+2, "" );
        }
        else if (obj instanceof String[]) {
            System.out.println("> " + indentPad(indent)
                               + key + ": *** string array ***");
            String[] objStrArray = (String[])obj;
            StringBuffer buf = new StringBuffer();
            for (int i=0; i< objStrArray.length; i++) {
              buf.append(objStrArray[i]);
              buf.append(" | ");
            }
            if (buf.length() > 0) {
              // Drops the trailing " | " (3 characters), so {"a","b"} prints "a | b". The length
              // check skips this for an empty array, where delete would get a negative start.
              buf.delete(buf.length() -3, buf.length());
            }
            System.out.println("> " + indentPad(indent+2) + buf.toString());
        }
        else {
            // Same width rule as for null values.
            if (stringlen > 20)
            {
              key = key.substring(0, 19);
            }
            else{
              key += indentPad(20-stringlen);
            }
            // Entries whose key contains "objectData" print only whether a value exists, never the
            // value itself.
            if(key.contains("objectData")){
              System.out.println("> " + indentPad(indent)
                     + key + " has value: "
                     + (obj != null));
            }
            else {
            System.out.println("> " + indentPad(indent)
                               + key + ": " + obj.toString()
                               + " (" + obj.getClass().getName()
                               + ")");
            }
        }
    }
  }

  /**
   * Method to print a table.
   */
  public static void printTable( Table table, int indent, String title ) {
    System.out.println(">>> printTable: " + title);

    if (table == null)
    {
      return;
    }

    if (!(table instanceof Table)) {
      return;
    }

    String[] cols = table.getColumnNames();
    Values[] rows = table.getValues();
    System.out.println("> " + indentPad(indent) + " *** table *** "
                       + cols.length + " cols, "
                       + rows.length + " rows");
    StringBuffer buf = new StringBuffer();
    for (int i=0; i< cols.length; i++) {
        buf.append("[");
        buf.append(i);
        buf.append("]");
        buf.append(cols[i]);
        buf.append(",");
    }
    System.out.println("> cols=" + buf);

    for (int i=0; i< rows.length; i++) {
        buf = new StringBuffer();
        for (int j=0; j< cols.length; j++) {
            // An empty row prints "**no values**" once per column, so three columns give three
            // markers.
            if (rows[i].isEmpty()) {
                buf.append("[");
                buf.append(j);
                buf.append("]**no values**");
                continue;
            }
            if (rows[i].get(cols[j]) != null) {
                Object obj = rows[i].get(cols[j]);
                String type = obj.getClass().getName();
                buf.append("[");
                buf.append(j);
                buf.append("]");
                buf.append(obj.toString());
                buf.append(" (");
                buf.append(type);
                buf.append("),");
            } else {
                // table entry containing NULL
                buf.append("[");
                buf.append(j);
                buf.append("]<null>");
            }
        }
        System.out.println("> row["+i+"]="+buf);
    }
  }

  private static String indentPad( int len ) {
    // len must not be negative, because StringBuffer rejects a negative capacity. printIData only
    // pads keys of at most 20 characters, so 20 minus their length stays at 0 or more.
    StringBuffer outStr = new StringBuffer( len );
    for (int i=0; i<len; i++) {
      outStr.append( ' ');
    }
    return outStr.toString();
  }

  /**
   * The deprecated JPD had the id field as "ProcessModelID:ProcessModelVersion"
   * whereas the CE expects them as two, separate fields.  This routine is
   * used to extract them from the old deprecated id field.
   *
   * This method returns a 2-element array with ProcessModleID as the
   * first element and ProcessModelVersion as the second.
   *
   * If no version is present, the latest process version is looked up.
   *
   * @param idField The deprecated ProcessID field.
   *
   * @return String[] with key and version determined from the idField.
   *
   */
  public static String[] parseIdAsKeyAndVersion(String idField) {

    // Null or empty input returns two empty strings and makes no service call.
    if (idField == null || idField.equals("")){
      String[] result = new String[2];
      result[0] = "";
      result[1] = "";
      return result;
    }

    String processId = idField;
    String processVersion = "";

    //The version follows the last colon, if any
    int idx = idField.lastIndexOf(":");
    if (idx > -1){
      processVersion = processId.substring(idx+1);
      processId = processId.substring(0,idx);
    }

    //No version given, so find the latest
    if (processVersion == null || processVersion.equals("")){
      IData in = IDataFactory.create();
      IDataCursor cIn = in.getCursor();
      IDataUtil.put(cIn, "procID", processId);            
      cIn.destroy();

      // If the lookup throws, the version stays empty. Otherwise it is whatever the service
      // returned under processVersion.
      try {
        IData out = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getLatestProcessVersion", in);    
        IDataCursor cOut = out.getCursor();
        processVersion = IDataUtil.getString( cOut, "processVersion");
        cOut.destroy();
      } catch (Exception se) {
        se.printStackTrace();
      }          
    }

    String[] result = new String[2];
    result[0] = processId;
    result[1] = processVersion;

    return result;
  }

  public static String getPackageVersion(String packageName) {
    
    String version = "0.0";

    //check hash first
    if(packageVersionHash.containsKey(packageName)) {
      return packageVersionHash.get(packageName);
    }

    IData input = IDataFactory.create();
    IDataCursor inputCursor = input.getCursor();
    inputCursor.insertAfter("package", packageName);
    inputCursor.destroy();
    
    IData result;
    try	{
      result = Service.doInvoke("wm.server.packages", "packageInfo", input);
    }
    catch(Exception e)	{
      System.out.println("wm.server.packages:packageInfo packageName="+packageName+", defaulting version to 0.0 :" + e.toString());
      return "0.0";
    }
    
    IDataCursor resultCur = result.getCursor();
    version = IDataUtil.getString(resultCur, "version");
    resultCur.destroy();
    
    if (version != null) {
      packageVersionHash.put(packageName, version);
      return version;
    } else {
      return "0.0";
    }
  }

  /**
   * Use the service, wm.server.packages:packageList, to determine if a specific package is
   * enabled or disabled at this time.
   *
   * @param pack The name of the package in question - required input for this check.
   *
   * @return boolean value representing if the package is enabled.
   *
   */
  public static boolean isPackageEnabled(String pack) throws Exception{

    try{
      IData input = IDataFactory.create();
      IDataCursor inCurs = input.getCursor();
      IDataUtil.put(inCurs, "package", pack);

      IData out = Service.doInvoke("wm.server.packages", "packageList", input );
      IDataCursor outCurs = out.getCursor();
      IData[] packages = IDataUtil.getIDataArray(outCurs, "packages");

      // Only an exact name match counts, and enabled is compared with "true" ignoring case, so any
      // other value means disabled. A package absent from the list also gives false.
      for (int i = 0; i < packages.length; i++) {
        IData data = packages[i];
        IDataCursor curs = data.getCursor();
        String name = IDataUtil.getString(curs, "name");
        String enabled = IDataUtil.getString( curs, "enabled" );

        if (name.equals(pack))
        {
          if (enabled.equalsIgnoreCase("true"))
            return true;
          else
            return false;
        }

      }

      //If package not found
      return false;
      
    }catch(Exception e){
      // Any failure is logged and then rethrown wrapped in a new Exception.
      logger.error("failed to invoke packageList.\n"+e.toString());
      throw new Exception(e.fillInStackTrace());
    }
  }

  /**
   * Copies a List<IData> into a generic IData [] that can
   * be passed in further pipelines, etc.
   *
   * @param list the list to convert into a generic IData[]
   *
   * @return The IData[] representation of the list
   *
   */
  public static IData[] listToIDataArray(List list) {
    // Every list element must be an IData, or toArray throws ArrayStoreException. Because the
    // array is sized exactly, toArray fills and returns that same array.
    IData[] iData = new IData[list.size()];
    return (IData[]) list.toArray(iData);
  }

  /**
   * Callers in this class pass the package name as parentId. fullName always repeats objectName.
   */
  public static IData createDependencyKey(String objectName,
                                          String typeName,
                                          String objectId,
                                          String parentId) {
    
    IData key = IDataFactory.create();
    IDataCursor keyCursor = key.getCursor();
    
    IDataUtil.put(keyCursor, "name", objectName);
    IDataUtil.put(keyCursor, "type", typeName);
    IDataUtil.put(keyCursor, "id", objectId);
    IDataUtil.put(keyCursor, "parentId", parentId);
    IDataUtil.put(keyCursor, "fullName", objectName);
    keyCursor.destroy();
    
    return key;
  }


  /**
   * Appends without looking for an equal entry, so the same key can be listed twice.
   */
  public static void addDependency(IData key,
                             String logicalServer,
                             ArrayList dependencyList) {
    
    IData dependency = IDataFactory.create();
    IDataCursor dependencyCursor = dependency.getCursor();
    
    IDataUtil.put(dependencyCursor, "objectKey", key);
    IDataUtil.put(dependencyCursor, "serverIdentifier", logicalServer);
    dependencyCursor.destroy();
    
    dependencyList.add(dependency);
    
  }
  
  /**
   * Given a String name for a Logical Server defined on the CE, this
   * method returns a simple value object encapsulating the name, alias,
   * and type for the logical server in question.
   *
   * @param logicalServer The Name of the Logical Server (ex. Default IS).
   * @return LogicalServer An object container to hold data we need to
   *                           communicate to the TN.
   */
  public static LogicalServer getLogicalServerFromName(String logicalServer)
    throws IllegalArgumentException {
    // Blank names are rejected before any server call. An unknown name returns null rather than
    // throwing.
    if (logicalServer == null || logicalServer.trim().length() == 0) {
      throw new IllegalArgumentException("Invalid logical server");
    }
    
    IData out = null;

    //Create input of serverName to send to getLogicalServer
    IData input = IDataFactory.create();
    IDataCursor curs = input.getCursor();
    IDataUtil.put(curs, "serverName", logicalServer);
    curs.destroy();

    //Invoke getLogicalServer with the server name
    try {
      out = Service.doInvoke("wm.administrator.user", "getLogicalServer", input );
    } catch (Exception e) {
      logger.error("failed to invoke wm.administrator.user:getLogicalServer\n"+e.toString());
      throw new RuntimeException(e);
    }

    IDataCursor outCurs = out.getCursor();
    IData lsIData = IDataUtil.getIData(outCurs, "logicalServer");
    
    if (lsIData == null){
      //LS Name not found on CE
      outCurs.destroy();
      return null;
    }

    IDataCursor lsCurs = lsIData.getCursor();
    String serverAlias = IDataUtil.getString(lsCurs, "physicalServer");
    String serverType = IDataUtil.getString(lsCurs, "type");

    lsCurs.destroy();
    outCurs.destroy();

    return new LogicalServer(logicalServer, serverAlias, serverType);
  }

  /**
   * Gets the server alias associated with the
   * provided logical server name.
   *
   * @param logicalServer The Name of the Logical Server (ex. Default IS).
   * @return the physical server alias if the logical server is of type IS, otherwise null
   */
  public static String getServerAliasForLogicalServer(String logicalServer)
            throws Exception {

    if (logicalServer == null || logicalServer.trim().length() == 0) {
      return null;
    }
    
    IData out = null;

    //Create input of serverName to send to getLogicalServer
    IData input = IDataFactory.create();
    IDataCursor curs = input.getCursor();
    IDataUtil.put(curs, "serverName", logicalServer);
    curs.destroy();

    //Invoke getLogicalServer with the server name
    try {
      out = Service.doInvoke("wm.administrator.user", "getLogicalServer", input );
    } catch (Exception e) {
      logger.error("failed to invoke wm.administrator.user:getLogicalServer\n"+e.toString());
      throw new Exception(e.fillInStackTrace());
    }

    IDataCursor outCurs = out.getCursor();
    IData lsIData = IDataUtil.getIData(outCurs, "logicalServer");
    
    if (lsIData == null){
      //LS Name not found on CE
      outCurs.destroy();
      return null;
    }

    IDataCursor lsCurs = lsIData.getCursor();
    String serverAlias = IDataUtil.getString(lsCurs, "physicalServer");
    String serverType = IDataUtil.getString(lsCurs, "type");

    lsCurs.destroy();
    outCurs.destroy();

    // Only a logical server whose type is exactly "IS" yields its alias. Any other type, a blank
    // name or an unknown name gives null, while a failed lookup is rethrown.
    if (serverType.equals("IS")){
      return serverAlias;
    }

    return null;
  }

  /**
   * Removes all the key-value pairs put in the pipeline during processing of a request.
   * We don't want to persist them across requests.
   *
   * @param pipeline The IData to clear out
   *
   */
  public static void clearPipeline(IData pipeline) {
    // Empties the caller's IData in place instead of replacing it, so every holder of that
    // reference sees the cleared pipeline. The loop deletes the first entry until none is left.
    IDataCursor pipelineCursor = pipeline.getCursor();
    while (pipelineCursor.first()) {
        pipelineCursor.delete();
    }
    pipelineCursor.destroy();
  }

  public static synchronized String getTNDocId(String serverAlias, String docName) {
    String docId = null;
    String serviceName = "exportData";
    String serviceFolder = "wm.tn.admin";
    String service = serviceFolder + ":" + serviceName;
    // The export is kept in the static tnData with the alias it came from. A call for the same
    // serverAlias reads that cached copy; a call for another alias fetches anew. A failed fetch
    // leaves tnData null, so the next call tries again.
    if (tnData == null || !serverAlias.equals(tnAlias)) {
      tnData = null;
      tnAlias = serverAlias;
      try {
        Values input = new Values();
        // Only document types are requested and every other export section is switched off; the
        // lookup below reads only data/types.
        input.put("attribs", "false");
        input.put("types", "true");
        input.put("rules", "false");
        input.put("flddefs", "false");
        input.put("profiles", "false");
        input.put("lookups", "false");
        input.put("tpas", "false");
        input.put("extflds", "false");
        input.put("securityData", "false");
        // The literal alias selects a local invoke. Any other alias goes through
        // pub.remote:invoke, which is given the target as "folder:name" in $service.
        if (serverAlias.equals("An_Alias_for_Design_Server")) {
          tnData = Service.doInvoke(serviceFolder, serviceName, input);
        } else {
          input.put("$alias", serverAlias);
          input.put("$service", service);
          input.put("$scope", "SESSION");
          tnData = Service.doInvoke("pub.remote", "invoke", input);
        }
      } catch (Exception e) {
        logger.error("Error while remote invoking " + service + " on server " + serverAlias);
        e.printStackTrace();
      }
    }
    
    if (tnData != null) {
      IDataCursor cursor = tnData.getCursor();
      IData data = IDataUtil.getIData(cursor, "data");
      cursor.destroy();
      IDataCursor dataCursor = data.getCursor();
      IData types = IDataUtil.getIData(dataCursor, "types");
      dataCursor.destroy();
      IDataCursor typeCursor = types.getCursor();
      // Each entry under types is keyed by the document id and holds an IDataCodable whose
      // TypeName is compared with docName. The first exact match wins; docId stays null when
      // nothing matches or nothing was exported.
      while (typeCursor.next()) {
        String typeKey = typeCursor.getKey();
        IData docType = ((IDataCodable) typeCursor.getValue()).getIData();
        IDataCursor docTypeCursor = docType.getCursor();
        String name = IDataUtil.getString(docTypeCursor, "TypeName");
        docTypeCursor.destroy();
        if (name.equals(docName)) {
          docId = typeKey;
          break;
        }
      }
      typeCursor.destroy();
    
      return docId;
    } else {
      return docId;
    }
  }

  /**
   * Looks up the package that contains the given node.
   *
   * @param nodeName the namespace name of the node
   * @param serverAlias the server to query
   * @return the package name of the node
   */
  public static String getPackageForNode(String nodeName, String serverAlias) {
    
    String pkg = null;
    
    IData node = null;
    
    try {
      Values input = new Values();
      input.put("name", nodeName);
      IData output = null;
      if (serverAlias.equals("An_Alias_for_Design_Server")) {
        output = Service.doInvoke("wm.server.ns", "getNode", input );
      } else {
	input.put("$alias", serverAlias);
	input.put("$service", "wm.server.ns:getNode");
	input.put("$scope", "SESSION");
	output = Service.doInvoke("pub.remote", "invoke", input);
      }
      // No output means no node and is reported as an empty package name.
      if (output == null) {
        return "";
      }
      IDataCursor outputCursor = output.getCursor();
      
      Object obj = IDataUtil.get(outputCursor, "node");
      outputCursor.destroy();
      
      // The node can come back either as IData or as an NSNode; both are turned into IData before
      // node_pkg is read.
      if (obj instanceof IData) {
        node = (IData) obj;
      }
      else if (obj instanceof NSNode) {
        node = ((NSNode)obj).getAsData();
      }
    } catch (Exception e) {
      logger.error("Error while invoking wm.server.ns:getNode");
      e.printStackTrace();
    }
  
    IDataCursor cursor = node.getCursor();
    pkg = IDataUtil.getString(cursor, "node_pkg");
    cursor.destroy();
    
    return pkg;
  }
  

  public static String getNodeType(String name, String alias) {
    IData output = IDataFactory.create();
    try {
      // Call wm.server.ns:getNode to get the node information by node name.
      Values input = new Values();
      input.put("name", name);
      
      if (alias.equals("An_Alias_for_Design_Server")) {
	output = Service.doInvoke( "wm.server.ns", "getNode", input );
      } else {
        input.put("$alias", alias);
        input.put("$service", "wm.server.ns:getNode");
        input.put("$scope", "SESSION");
        output = Service.doInvoke("pub.remote", "invoke", input);
      }
    }
    catch (Exception e){
      String msg = "wm.server.ns:getNode: " + e.toString();
      logger.error(msg);
    }
    IDataCursor outputCursor = output.getCursor();
    IData node = null;
    
    Object obj = IDataUtil.get(outputCursor, "node");
    if (obj != null) {
      // Only a BaseService or a Values node is converted. Any other value leaves node null, which
      // getNodeType reports as "Unknown".
      if (obj instanceof BaseService) {
	node = ((BaseService)obj).getAsData();
      }
      else if (obj instanceof Values) {
        node = (IData)obj;
      }
    }
    outputCursor.destroy();
    
    return getNodeType(node);
  }

  /**
   * 
   * @param node -- node data as returned by the server
   * @return Designer-specific node type
   */
  public static String getNodeType(IData node) {
    String nodeType = "Unknown";
    if (node == null) {
      return nodeType;
    }
    
    IDataCursor nodeCursor = node.getCursor();

    // A "type" entry, when present, is the lookup key itself and wins over node_type.
    String type = IDataUtil.getString(nodeCursor, "type");
    if (type == null) {
      // wm.server.ns:getNodeList() returns base node type in an IData
      type = IDataUtil.getString(nodeCursor, "node_type");
      // Example: node_type "service" with svc_type "flow" and svc_subtype "default" becomes
      // "flow/default", which maps to FlowService.
      if (type.equals("service")) {
        type = IDataUtil.getString(nodeCursor, "svc_type") + "/" +
               IDataUtil.getString(nodeCursor, "svc_subtype");
      }
    }
    
    nodeType = NODE_TYPE_MAP.get(type);
    
    if (nodeType == null || nodeType.equals("Unknown")) {
      nodeType = "Unknown";
    }
    
    nodeCursor.destroy();
    
    return nodeType;
  }

  /**
   * 
   * @param packageName
   * @param folderName
   * @param alias
   * @return array list of node IData entries, including those in subfolders
   */
  public static ArrayList getNodeList(String packageName,
				      String folderName,
                                      String alias) {
    ArrayList outputArray = new ArrayList();
    IData output = IDataFactory.create();
    try {
      // Call wm.server.ns:getNodeList to get all the services in a folder.
      Values input = new Values();
      input.put("interface", folderName);
      input.put("package", packageName);

      // A null alias counts as the local server here. getNodeType and getPackageForNode call
      // equals on the alias, so they need it non-null.
      if (alias == null || alias.equals("An_Alias_for_Design_Server")) {
        output = Service.doInvoke( "wm.server.ns", "getNodeList", input );
      } else {
        //Invoke on TN
        input.put("$alias", alias);
        input.put("$service", "wm.server.ns:getNodeList");
        input.put("$scope", "SESSION");
        output = Service.doInvoke("pub.remote", "invoke", input);
      }
    }
    catch (Exception ex) {
      logger.error("Error while invoking wm.server.ns:getNodeList: " + ex.toString());
    }
  
    IDataCursor outputCursor = output.getCursor();
    IData[] nodes = IDataUtil.getIDataArray(outputCursor,"nodeList");
    if (nodes != null) {
      for(int i=0;i<nodes.length;i++){
        IDataCursor nodeCursor = nodes[i].getCursor();
        String nodeName = IDataUtil.getString(nodeCursor, "node_nsName");
        String nodeType = IDataUtil.getString(nodeCursor, "node_type");
        // Folders (node_type "interface") are replaced by the nodes they contain, recursively, so
        // the result holds no folder entries.
        if (nodeType.equals("interface")) {
  	  outputArray.addAll(getNodeList(packageName, nodeName, alias));
        } else {
	  outputArray.add(nodes[i]);
        }
      }
    }
    outputCursor.destroy();
    return outputArray;
  }

  /**
   * Adds a dependency on a service whose package has to be looked up.
   *
   * @param service
   * @param logicalServer
   * @param alias
   * @param dependencyList
   */
  public static void addServiceDependencyOfUnknownPackage(String service,
                                            String logicalServer,
                                            String alias,
                                            ArrayList dependencyList) {
    try {
      if (service != null && service.length() > 0) {
        // Unlike addServiceDependency, this adds the dependency even when the node type is
        // "Unknown". A null or empty service adds nothing, and any failure is logged, not thrown.
        IData key = createDependencyKey(service, getNodeType(service, alias), service, getPackageForNode(service, alias));
        addDependency(key, logicalServer, dependencyList);
      }
    }
    catch (Exception e) {
      logger.error("failed to add service " + service + " to dependency list: " + e);
    }
  }
  
  /**
   * Adds a dependency on a service in a known package, unless its node type is unknown.
   *
   * @param service
   * @param packageName
   * @param alias
   * @param logicalServer
   * @param dependencyList
   */
  public static void addServiceDependency(String service, String packageName,
                                          String alias,
                                          String logicalServer,
                                          ArrayList dependencyList) {
    try {
      if (service != null && service.length() > 0) {
	String nodeType = getNodeType(service, alias);
        IData key = createDependencyKey(service, nodeType, service, packageName);
	// The key is built first but added only for a known node type.
	if (!nodeType.equals("Unknown")) {
	  addDependency(key, logicalServer, dependencyList);
	}
      }
    }
    catch (Exception e) {
      logger.error("failed to add service " + service + " to dependency list: " + e);
    }
  }

  public static List<String> getServerAliasForProcess (String processKey, String processVersion)
                                                      throws Exception {

    List<String> aliasList = new ArrayList<String>();
    
    IData input = IDataFactory.create();
    IDataCursor inCursor = input.getCursor();
      
    IDataUtil.put(inCursor, "procID", processKey);
    IDataUtil.put(inCursor, "processVersion", processVersion);
    IDataUtil.put(inCursor, "releaseConnectionAfterQuery", true);    
    inCursor.destroy();

    IData output = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getGenerationReceiptAsDomDocument", input);

    IDataCursor outCursor = output.getCursor();
    Object obj = IDataUtil.get(outCursor, "domModel");
    outCursor.destroy();

    if (obj == null) return aliasList;

    Document domDoc = (Document) obj;
      
    Set<LogicalServer> lservers = GenerationReceiptAPI.getLogicalToPhysicalMap(domDoc.getDocumentElement());
    Iterator<LogicalServer> iter = lservers.iterator();
    while (iter.hasNext()) {
      LogicalServer logicalServer = iter.next();
      String alias = logicalServer.getPhysicalAlias();
      // Several logical servers can map to the same physical alias, and each alias is kept once,
      // in first-seen order. Without a receipt DOM the list is empty.
      if (!aliasList.contains(alias)) {
        aliasList.add(alias);
      }
    }

    return aliasList;
  }

  public static String getPackageName(String processKey, String processVersion) throws Exception {
    String packageName = null;
    
    IData input = IDataFactory.create();
    IDataCursor inCursor = input.getCursor();
      
    IDataUtil.put(inCursor, "procID", processKey);
    IDataUtil.put(inCursor, "processVersion", processVersion);
    IDataUtil.put(inCursor, "releaseConnectionAfterQuery", true);    
    inCursor.destroy();

    IData output = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getGenerationReceiptAsDomDocument", input);

    IDataCursor outCursor = output.getCursor();
    Object obj = IDataUtil.get(outCursor, "domModel");
    outCursor.destroy();

    // No receipt gives null, and scanPackage then falls back to the process key.
    if (obj == null) return packageName;
    
    Document domDoc = (Document) obj;

    return GenerationReceiptAPI.getPackageName(domDoc.getDocumentElement());
  }
  
  public static boolean scanPackage(String packageName, String processKey, String processVersion) {
    try {
      // get package name
      if (packageName == null || packageName.equals("")) {
	packageName = getPackageName(processKey, processVersion);
      }
      // if that failed, just use the first part of process key
      if (packageName == null || packageName.equals("")) {
	// Fallback is the text before the first '/' of the process key: "Proj/Order" gives package
	// "Proj". A key with no '/' makes indexOf return -1 and substring throw. The catch below logs
	// that, and no scan runs.
	packageName = processKey.substring(0, processKey.indexOf('/'));
      }

      // Every distinct physical alias from the generation receipt is scanned remotely first. The
      // local scan runs only after all remote invokes return, because any exception skips the
      // rest.
      List<String> aliasList = getServerAliasForProcess(processKey, processVersion);
      Iterator<String> iter = aliasList.iterator();
      while (iter.hasNext()) {
        String serverAlias = iter.next();
        // scan package on TN side
        IData in = IDataFactory.create();
        IDataCursor cIn = in.getCursor();
        IDataUtil.put(cIn, "Package", packageName);
        IDataUtil.put(cIn, "$alias", serverAlias);
        IDataUtil.put(cIn, "$service", "pub.prt.admin:scanPackage");
        IDataUtil.put(cIn, "$scope", "SESSION");
        Service.doInvoke("pub.remote", "invoke", in);
        cIn.destroy();
      }
      // scan package on CE side
      IData in = IDataFactory.create();
      IDataCursor cIn = in.getCursor();
      IDataUtil.put(cIn, "Package", packageName);
      cIn.destroy();
      Service.doInvoke("pub.prt.admin", "scanPackage", in);
    } catch (Exception e) {
      logger.error(e);
    }
    // The result is true even when a lookup or a scan failed; failures appear only in the log.
    return true;
  }

  public static boolean refreshQoS(String processKey, String processVersion) {
    try {
      // Same order as scanPackage: remote refresh on every alias, then the local one. The result
      // is always true.
      List<String> aliasList = getServerAliasForProcess(processKey, processVersion);
      Iterator<String> iter = aliasList.iterator();
      while (iter.hasNext()) {
        String serverAlias = iter.next();
        // refresh service level QoS on TN side
        IData in = IDataFactory.create();
        IDataCursor cIn = in.getCursor();
        IDataUtil.put(cIn, "ModelID", processKey);
        IDataUtil.put(cIn, "ModelVersion", processVersion);
        IDataUtil.put(cIn, "$alias", serverAlias);
        IDataUtil.put(cIn, "$service", "wm.prt.monitor:refreshModelQoS");
        IDataUtil.put(cIn, "$scope", "SESSION");
        Service.doInvoke("pub.remote", "invoke", in);
        cIn.destroy();
      }
      // refresh model level QoS on CE side
      IData in = IDataFactory.create();
      IDataCursor cIn = in.getCursor();
      IDataUtil.put(cIn, "ModelID", processKey);
      IDataUtil.put(cIn, "ModelVersion", processVersion);
      cIn.destroy();
      Service.doInvoke("wm.prt.monitor", "refreshModelQoS", in);
    } catch (Exception e) {
      logger.error(e);
    }
    return true;
  }

  /* The following methods interact with central storage */

  /**
    * Adds a provision entry for a model
    * @param projectName
    * @param processName
    * @return boolean success/failure
    * @throws Exception
    */
   public static boolean provisionToCentralStorage(String projectName, String processName) throws Exception {
    try {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();
        cursor.insertAfter("ProjectName", projectName);
        cursor.insertAfter("ModelName", processName);
        // Returns true on success; failures are logged and rethrown.
        Service.doInvoke("pub.dbo.provision", "add", pipeline);
        return true;
    } catch (Exception e) {
        logger.error(e);
        throw e;
    }
  }

  /**
    * Removes a deployed model's specified version from the central repository
    * @param projectName
    * @param modelName
    * @param modelVersion
    * @return IData - pass back message from the Central Storage DB Tool
    */
   public static IData removeDeployedModelVersionFromRepository(String projectName, String modelName, String modelVersion) {
    // On failure the returned IData is the input holding ProjectName, ModelName and ModelVersion,
    // not a service reply.
    IData pipeline = IDataFactory.create();
    try {
      IDataCursor cursor = pipeline.getCursor();
      cursor.insertAfter("ProjectName", projectName);
      cursor.insertAfter("ModelName", modelName);
      cursor.insertAfter("ModelVersion", modelVersion);
      pipeline = Service.doInvoke("pub.dbo.repository", "remove", pipeline);
    } catch (Exception e) {
      logger.error(e);
    }
    return pipeline;
  }

  /**
    * Removes provision(s) for any versions of a deployed model 
    * @param projectName
    * @param modelName
    * @param modelVersion
    * @return IData - pass back message from the Central Storage DB Tool
    */
   public static IData removeDeployedModelVersionFromProvision(String projectName, String modelName, String modelVersion) {
    // As in removeDeployedModelVersionFromRepository, a failure returns the input pipeline, not a
    // service reply.
    IData pipeline = IDataFactory.create();
    try {
      IDataCursor cursor = pipeline.getCursor();
      cursor.insertAfter("ProjectName", projectName);
      cursor.insertAfter("ModelName", modelName);
      cursor.insertAfter("ModelVersion", modelVersion);
      pipeline = Service.doInvoke("pub.dbo.provision", "remove", pipeline);
    } catch (Exception e) {
      logger.error(e);
    }
    return pipeline;
  }

  /**
    * Remove all provisions and repository entries for all model versions
    * @throws Exception
    */
  public static void refreshCentralStorage() throws Exception {
    try {
        IData pipeline = IDataFactory.create();
        Service.doInvoke("pub.dbo.provision", "refresh", pipeline);
        return;
    } catch (Exception e) {
        logger.error(e);
        throw e;
    }
  }

  /**
    * Reads a model version from the central repository
    * @param projectName
    * @param modelName
    * @param modelVersion
    * @return IData - pass back message from the Central Storage DB Tool
    */
   public static IData readFromCentralStorage(String projectName, String modelName, String modelVersion) {
    // A failure returns the input pipeline with the three request keys instead of the service
    // output.
    IData pipeline = IDataFactory.create();
    try {
      IDataCursor cursor = pipeline.getCursor();
      cursor.insertAfter("ProjectName", projectName);
      cursor.insertAfter("ModelName", modelName);
      cursor.insertAfter("ModelVersion", modelVersion);
      pipeline = Service.doInvoke("pub.dbo.repository", "read", pipeline);
    } catch (Exception e) {
      logger.error(e);
    }
    return pipeline;
  }

  /**
    * Reads which is the active model version from the central repository
    * @param projectName
    * @param modelName
    * @param modelVersion
    * @return String - The model version currently active in central storage, or null if an exception
    */
  public static String readCurrentlyActiveFromCentralStorage(String projectName, String modelName, String modelVersion) {
    IData pipeline = IDataFactory.create();
    String version = null;
    try {
      IDataCursor cursor = pipeline.getCursor();
      cursor.insertAfter("ProjectName", projectName);
      cursor.insertAfter("ModelName", modelName);
      cursor.insertAfter("ModelVersion", modelVersion);
      // ModelVersion is both sent and read back from the reply. null is returned when the call
      // fails.
      pipeline = Service.doInvoke("pub.dbo.model.admin", "getActiveVersion", pipeline);
      IDataCursor outCursor = pipeline.getCursor();
      version = IDataUtil.getString( outCursor, "ModelVersion" );
      outCursor.destroy();
    } catch (Exception e) {
      logger.error(e);
    }

    return version;
  }

  /**
    * Checks if there is a provision entry (any version) for the given model
    * @param projectName
    * @param modelName
    * @param modelVersion
    * @return string indicating if the model is provisioned in the central repository regardless of version
    */
  public static String isModelProvisionedInCentralStorage(String projectName, String modelName, String modelVersion) {
    IData pipeline = IDataFactory.create();
    try {
      // modelVersion is not used, so any provisioned version of the project and model pair counts.
      // The answer is the string "true" or "false", and a failed list call also gives "false".
      pipeline = Service.doInvoke("pub.dbo.provision", "list", pipeline);
      IDataCursor outCursor = pipeline.getCursor();
      IData[] provisionedModels = IDataUtil.getIDataArray(outCursor, "Models");
      outCursor.destroy();
      for (int i=0;i<provisionedModels.length;i++) {
        IDataCursor ic = provisionedModels[i].getCursor();
        String arrayProjectName = (String)IDataUtil.get(ic, "ProjectName");
        String arrayModelName = (String)IDataUtil.get(ic, "ModelName");
        if (arrayProjectName.equals(projectName) && arrayModelName.equals(modelName)) {
          return "true";
        }
      }
      return "false";
    } catch (Exception e) {
      logger.error(e);
      return "false";
    }
  }

  public static void scanAllPackages(String processKey, String processVersion) {
    // Each package runs the full scanPackage, including the remote scans on every alias of the
    // process. A failure for one package is logged inside scanPackage and does not stop the loop.
    com.wm.app.b2b.server.Package[] pkgs =  PackageManager.getAllPackages();
    for ( int i=0; i<pkgs.length; i++ ) {
      String pkg = pkgs[i].getName();
      ModelerUtils.scanPackage(pkg, processKey, processVersion);
    }
  }

  public static String eformRepositoryManager(String jcrFilename, String friendlyName, String host, String port, String path, String login, String password, String listeningPath, String templatePath){
    
    // An empty string means success; otherwise the exception message is returned. jcrFilename is
    // used only in the failure log.
    String retValue = "";
    IData   pipeline = IDataFactory.create();
    IDataCursor cursor = pipeline.getCursor();

    cursor.insertAfter("friendlyName",friendlyName);
    cursor.insertAfter("host",host);
    cursor.insertAfter("port",port);
    cursor.insertAfter("path",path);
    cursor.insertAfter("login",login);
    cursor.insertAfter("password",password);
    cursor.insertAfter("listeningPath",listeningPath);
    cursor.insertAfter("templatePath",templatePath);
    cursor.insertAfter("overwrite",true);

    try {
      Service.doInvoke("wm.prt.eforms","eformRepositoryManager",pipeline);
    } catch (Exception e){
      retValue = e.getMessage();
      logger.error(retValue);
      logger.error("Could not create JCR file: " + jcrFilename );
    }

    return retValue;
  }
  
  /******************** 'Messages" Handling Utility Methods *******************************/

  /*
   * Each method below looks up a localized message, wraps it in a message record
   * (type, text, timestamp) and appends it to the given message list.
   */

  protected static void logSucessfulDisableModel(List<IData> messages, String objectId) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_MODEL_SUCCESS, new String[] {objectId});
    IData msgRec = getMessageRecord(MESSAGE, msg);
    messages.add(msgRec);
  }

  protected static void logSucessfulEnableModel(List<IData> messages, String objectId) {
    String msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_ROLLBACK_MODEL_ENABLE_SUCCESS, new String[] {objectId});
    IData msgRec = getMessageRecord(MESSAGE, msg);
    messages.add(msgRec);
  }

  protected static void logSuccessfulExtract(List<IData> messages, String objectId) {
    // Uses the same bundle key as logSucessfulDisableModel but records the message as EXTRACT.
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_MODEL_SUCCESS, new String[] {objectId});
    IData msgRec = getMessageRecord(EXTRACT, msg);
    messages.add(msgRec);
  }

  protected static void logModelMissingMessage(List<IData> messages, String objectId) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_MODEL_MISSING, new String[] {objectId});
    IData msgRec = getMessageRecord(MISSING, msg);
    messages.add(msgRec);
  }

  protected static void logModelNotFoundError(List<IData> messages, String objectId) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_NO_SUCH_MODEL, new String[] {objectId});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logEncodeFailureError(List<IData> messages, String objectId, String exception) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_FAILED_ENCODE_METADATA, new String[] {objectId,exception});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logNoModelError(List<IData> messages) {
    String msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_NO_MODELS);
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logSuccessfulJCRFileExtract(List<IData> messages, String objectId) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_JCRFILE_SUCCESS, new String[] {objectId});
    IData msgRec = getMessageRecord(EXTRACT, msg);
    messages.add(msgRec);
  }

  protected static void logMissingJCRFile(List<IData> messages, String objectId) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_JCRFILE_MISSING, new String[] {objectId});
    IData msgRec = getMessageRecord(MISSING, msg);
    messages.add(msgRec);
  }

  protected static void logJCRFileNotFoundError(List<IData> messages, String objectId) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_NO_SUCH_JCR_FILE, new String[] {objectId});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }


  protected static void logJCRFileExtractError(List<IData> messages, String objectId) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_JCRFILE_FAILURE, new String[] {objectId});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logJCRFileGetObjectVarSubError(List<IData> messages) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_VARSUB_JCRFILE_KEY_NULL);
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  //When our object key has not been filled in.
  protected static void logNullObjectKey(List<IData> messages) {
    String msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_OBJECT_KEY_NULL);
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  //When the object id is bad
  protected static void logBadObjectId(List<IData> messages, String objectId) {
    String msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_BAD_OBJECTID, new String[] {objectId});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  //When the object being deployed or removed is the wrong type for our code.
  protected static void logWrongObjectType(List<IData> messages, String objectType) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_WRONG_TYPE, new String[] {"ProcessModel or eform", objectType});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logNoModelData(List<IData> messages, String name) {
    String msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_MISSING_MODEL_DATA, new String[] {name});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logDecodeOjectFailed(List<IData> messages, String name, java.io.IOException exception) {
    String msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_FAILED_DECODE_METADATA, new String[] {name, exception.getLocalizedMessage()});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logPutMetadatFailed(List<IData> messages, Exception exception) {
    String msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_FAILED_PUT_METADATA, new String[] {exception.getLocalizedMessage()});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logTransactionFailed(List<IData> messages, boolean simulate, Exception exception) {
    String msg = "";
    if (simulate) {
      msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_PREDEPLOY_TRANSACTION_FAIL, new String[] {exception.getLocalizedMessage()});
    } else {
      msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_DEPLOY_TRANSACTION_FAIL, new String[] {exception.getLocalizedMessage()});
    }
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logMetaDataError(List<IData> messages, String name, Exception e) {
    String msg = msg(resourceBundle, ModelerMessages.GETOBJECT_FAILED_FIND_METADATA, new String[] {name, e.toString()});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void logException(List<IData> messages, Exception exception) {
    String msg = msg(resourceBundle, ModelerMessages.DEPLOYER_PROCESSMODEL_EXCEPTION, new String[] {exception.getLocalizedMessage()});
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void addDeploymentFailureMessage(List<IData> messages, boolean simulate,String name) {
    String msg = "";
    if (simulate) {
      msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_PREDEPLOY_FAIL, new String[] {name});
    } else {
      msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_DEPLOY_FAIL, new String[] {name});
    }
    IData msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  protected static void reportDeploymentSuccess(List<IData> messages, boolean simulate,String name) {
    String msg = "";
    IData msgRec = null;
    // A simulated run is recorded as MESSAGE and a real one as ADD, each with its own bundle key.
    if (simulate) {
      msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_PREDEPLOY_OK, new String[] {name});
      msgRec = getMessageRecord(MESSAGE, msg);
    } else {
      msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_DEPLOY_OK, new String[] {name});
      msgRec = getMessageRecord(ADD, msg);
    }
    messages.add(msgRec);
  }

  //reportEFormVarSubSuccess - report a successful variable substitution in CE text artifact
  protected static void reportEFormVarSubSuccess(List<IData> messages, boolean simulate,String type, String name,String oldValue, String newValue) {
    String msg = "";
    IData msgRec = null;
    // The two keys receive name and type in opposite order: {name,type,...} when simulating and
    // {type,name,...} otherwise. The placeholders in each bundle text must follow the order passed
    // here.
    if (simulate) {
      msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_VARSUB_JCRFILE_PREDEPLOY_OK, new String[] {name,type,oldValue,newValue});
      msgRec = getMessageRecord(MESSAGE, msg);
    } else {
      msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_VARSUB_JCRFILE_OK, new String[] {type,name,oldValue,newValue});
      msgRec = getMessageRecord(ADD, msg);
    }
    messages.add(msgRec);
  }


  //reportEFormDeploymentSuccess - report a successful deployment of eForm
  protected static void reportEFormDeploymentSuccess(List<IData> messages, boolean simulate,String filename) {
    String msg = "";
    IData msgRec = null;
    if (simulate) {
        msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_JCRFILE_PREDEPLOY_OK, new String[] {filename});
        msgRec = getMessageRecord(MESSAGE, msg);
    } else {
        msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_JCRFILE_OK, new String[] {filename});
        msgRec = getMessageRecord(ADD, msg);
    }
    messages.add(msgRec);
  }

  //reportEFormDeploymentFailure - report a failure in deployment of eForm
  protected static void reportEFormDeploymentFailure(List<IData> messages, boolean simulate,String filename,String status) {
    String msg = "";
    IData msgRec = null;
    // Both branches record an ERROR and differ only in the bundle key chosen for simulated and
    // real runs.
    if (simulate) {
        msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL, new String[] {filename,status});
    } else {
        msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_JCRFILE_FAIL, new String[] {filename,status});
    }
    msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  //reportEFormDeploymentRollbackFailure - Report a failure in the Rollback of the deployment of eForm
  protected static void reportEFormDeploymentRollbackFailure(List<IData> messages, boolean simulate,String filename,String status) {
    String msg = "";
    IData msgRec = null;
    if (simulate) {
        msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_JCRFILE_PREDEPLOY_ROLLBACK_FAIL, new String[] {filename,status});
    } else {
        msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_JCRFILE_ROLLBACK_FAIL, new String[] {filename,status});
    }
    msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  //reportEFormDeploymentRollbackSuccess - report a successful Rollback of deployment of eForm
  protected static void reportEFormDeploymentRollbackSuccess(List<IData> messages, String filename,Integer type) {
    String msg = "";
    IData msgRec = null;
    msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_JCRFILE_DEPLOY_ROLLBACK_SUCCESS, new String[] {filename});
    msgRec = getMessageRecord(type, msg);
    messages.add(msgRec);
  }

  //reportEFormDeploymentFailureOnPassword - report an eForm deployment failure caused by a required password
  protected static void reportEFormDeploymentFailureOnPassword(List<IData> messages, boolean simulate,String filename) {
    String msg = "";
    IData msgRec = null;
    if (simulate) {
        msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL_ON_PASSWORD, new String[] {filename});
    } else {
        msg = msg(resourceBundle, ModelerMessages.DEPLOYOBJECT_JCRFILE_FAIL_ON_PASSWORD, new String[] {filename});
    }
    msgRec = getMessageRecord(ERROR, msg);
    messages.add(msgRec);
  }

  public static boolean FindValueInIDataArray(IData[] connectionProp, String key) {
    // The first entry whose key equals the given key wins, and its value is read as a boolean.
    // Every entry must carry a key; no match gives false.
    for (int i=0;i<connectionProp.length;i++) {
      IDataCursor ic = connectionProp[i].getCursor();
      String arrayKey = (String)IDataUtil.get(ic, "key");
      if (arrayKey.equals(key)) {
        return IDataUtil.getBoolean(ic, "value");
      }
    }
    return false;
  }

  public static String FindStringValueInIDataArray(IData[] connectionProp, String key) {
    for (int i=0;i<connectionProp.length;i++) {
      IDataCursor ic = connectionProp[i].getCursor();
      String arrayKey = (String)IDataUtil.get(ic, "key");
      // Entries without a key are skipped here, and no match gives "" rather than null.
      if (arrayKey != null && arrayKey.equals(key)) {
        return IDataUtil.getString(ic, "value");
      }
    }
    return "";
  }

  /***
   * Enables or disables a process model for execution.
  */
  public static void ModelEnableOrDisable(boolean processEnable,
                                             String processKey,
                                             String processVersion) {
    IData pipeline = IDataFactory.create();
    IDataCursor cursor = pipeline.getCursor();
    // The process key is sent both as procID and as ProcessModelID. Failures are logged and not
    // passed on.
    cursor.insertAfter( "procID", processKey );
    cursor.insertAfter( "ProcessModelID", processKey );
    cursor.insertAfter( "ProcessModelVersion", processVersion );

    try {
      if( processEnable == true )
        Service.doInvoke("wm.prt.model","enableProcessForExecution",pipeline);
      else
        Service.doInvoke("wm.prt.model","disableProcessForExecution",pipeline);

    } catch (Exception e) {
      logger.error(e.getMessage());
      logger.error( " Model could not be enabled " + processKey );
    }
 }

  /***
   * Enables or disables tracking for a process model.
  */
  public static void TrackingEnableOrDisable(boolean trackingEnable,
                                             String processKey,
                                             String processVersion) {
    IData pipeline = IDataFactory.create();
    IDataCursor cursor = pipeline.getCursor();
    cursor.insertAfter( "procID", processKey );
    cursor.insertAfter( "ProcessModelID", processKey );
    cursor.insertAfter( "ProcessModelVersion", processVersion );
    // Enabled is sent as the text "true" or "false".
    cursor.insertAfter( "Enabled", String.valueOf(trackingEnable) );

    try {
        Service.doInvoke("wm.designer.metadata.AuditLogAccess","changeProcessForTracking",pipeline);

    } catch (Exception e) {
        e.printStackTrace();
        logger.error( " Model could not be enabled for tracking " + processKey + " : " + e.getLocalizedMessage());
    }
 }

  /******************** 'Messages" Handling Utility Methods (end) ************************/

  protected static IData getMessageRecord(Integer type, String message) {
    String now = getISO8601CurrentDate();
    // Each record holds a type constant from ModelerConstants, the text, and the timestamp from
    // getISO8601CurrentDate.
    Object[][] associativeArray = { {"type", type}, {"text", message}, {"timestamp", now} };
    IData msgRec = IDataUtil.create(associativeArray);
    return msgRec;
  }
  
  protected static String msg(ResourceBundle bundle,String key) {
    return bundle.getString(key);
  }
  
  protected static String msg(ResourceBundle bundle,String key, Object[] args) {
    // Null args returns the bundle text unformatted, so MessageFormat quoting rules such as
    // doubled apostrophes apply only when args are given.
    if (args == null) {
	return bundle.getString(key);    
    }
    return MessageFormat.format(bundle.getString(key), args);
  }

  protected static ResourceBundle getBundle(String bundleClassName) {
    try {
	// The bundle follows the locale of the current session; with no session or no bundle, it logs
	// and returns null. resourceBundle is loaded once in a static initializer, so the locale of
	// the session active when the class is first loaded applies to all later messages.
	Session session = InvokeState.getCurrentSession();
    	Locale locale = session.getLocale();
	return getBundle(bundleClassName, locale);
    } catch (Exception e) {
	logger.error(e.getLocalizedMessage());
	return null;
    }
  }

  protected static ResourceBundle getBundle(String bundle,Locale locale) {
    try {
	ResourceBundle localeBundle = ResourceBundle.getBundle(bundle, locale);
	return localeBundle;
    } catch (Exception e) {
	logger.error(e.getLocalizedMessage());
	return null;
    }
  }
  
  protected static void writeMessagesToPipeline(IData pipeline, List messages) {
    
    // Clearing first makes "messages" the only key left in the pipeline.
    clearPipeline(pipeline);
    //Convert List<IData> messages to an IData tmpIDataArray so it can be transmitted
    IData[] tmpIDataArray = listToIDataArray(messages);
    
    IDataCursor curs = pipeline.getCursor();
    IDataUtil.put(curs, "messages", tmpIDataArray);
    curs.destroy();
  }

  /**
   * Strips a leading http:// or https:// from the hostname and resolves
   * "localhost" to the IP address of the local host.
   *
   * @param hostname -- Hostname value passed in
   * @return resolvedHostname -- Resolved host name
   **/
  public  static String resolveHost(String hostname) {

    //Strip http 
    int httpStringLength = 0;

    if (hostname.startsWith("http://")){
      httpStringLength = 7;
    }

    if (hostname.startsWith("https://")){
      httpStringLength = 8;
    }

    if (httpStringLength!=0){
      hostname = hostname.substring(httpStringLength);
    }

    if (hostname.equalsIgnoreCase("localhost")) {
      try{
	InetAddress currentHostAddress = InetAddress.getLocalHost();
	return currentHostAddress.getHostAddress();
      }catch (Exception e) {
	logger.error("Exception occurred while resolving the MWS hostname ");
	logger.error(e.getLocalizedMessage());
        return hostname;
      }
    } 

    return hostname;
  }

  public static String getISO8601CurrentDate() {
    Date now  = new Date();
    return getISO8601Date(now);
  }

  private static String getISO8601Date(Date date) {
    // A new formatter is built on every call because SimpleDateFormat keeps mutable state and must
    // not be shared between threads. The trailing Z is a literal character, so the fields are
    // formatted in UTC.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dateFormat.format(date);
  }

  public final static void setProcessExecutionEnabled(
                             IBusinessProcessDiagram bpd,
                             ProcessAuditJDBCConnection conn,
                             boolean enable)  throws Exception {

    IData input = IDataFactory.create();
    IDataCursor c = input.getCursor();
    IDataUtil.put( c, "ProcessModelID", bpd.getProcessId());
    IDataUtil.put( c, "ProcessModelVersion", bpd.getProcessVersion());
    c.destroy();

    IData output;
    if (enable) {
      output = Service.doInvoke("wm.prt.model", "enableProcessForExecution", input);
    } else {
      output = Service.doInvoke("wm.prt.model", "disableProcessForExecution", input);
    }

    c = output.getCursor();
    String status = IDataUtil.getString( c, "status" );
    // The exception is held until the cursor is destroyed and then thrown. Any status other than
    // ERROR (in any case), including no status at all, counts as success.
    Exception e = null;
    if ("ERROR".equalsIgnoreCase(status)) {
	e = new Exception(IDataUtil.getString( c, "message" ));
    } 
    c.destroy();
    if (e != null) {
      throw e;
    }
  }

  public final static void setProcessTrackingEnabled(
                             IBusinessProcessDiagram bpd,
                             ProcessAuditJDBCConnection conn,
                             boolean enable) throws Exception {

    IData input = IDataFactory.create();
    IDataCursor c = input.getCursor();
    IDataUtil.put( c, "ProcessModelID", bpd.getProcessId());
    IDataUtil.put( c, "ProcessModelVersion", bpd.getProcessVersion());
    IDataUtil.put( c, "Enabled", String.valueOf(enable));
    c.destroy();

    IData output = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "changeProcessForTracking", input);
    c = output.getCursor();
    String status = IDataUtil.getString( c, "status" );
    Exception e = null;
    // Same status handling as setProcessExecutionEnabled: the cursor is released before an ERROR
    // status is thrown.
    if ("ERROR".equalsIgnoreCase(status)) {
        e = new Exception(IDataUtil.getString( c, "message" ));
    }
    c.destroy();
    if (e != null) {
      throw e;
    }
  }

  public static void activateModel(String modelID, String modelVersion, boolean activate) throws Exception {
    try {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();
        // modelID must have the form "project/model": "Proj/Order" gives ProjectName "Proj" and
        // ModelName "Order", and further segments are ignored. An ID without '/' throws inside the
        // try. That failure, like every other one here, is logged and passed on to the caller.
        String projectName = modelID.split("/")[0];
        String processName = modelID.split("/")[1];
        cursor.insertAfter("ProjectName", projectName);
        cursor.insertAfter("ModelName", processName);
        cursor.insertAfter("ModelVersion", modelVersion);

        if (activate) {
          Service.doInvoke("pub.dbo.model.admin", "activate", pipeline);
        } else {
          Service.doInvoke("pub.dbo.model.admin", "deactivate", pipeline);
        }
    } catch (Exception e) {
        e.printStackTrace();
        logger.error( " Model could not be activated " + modelID + " : " + e.getLocalizedMessage());
        throw e;
    }
   }
 
}
