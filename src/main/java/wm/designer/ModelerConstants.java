/*
 * Constants for the process model tooling: pipeline and map key names, folder and service names,
 * status codes, path pieces, XML value tags for substitutable connection fields, and deploy result
 * codes. Several constants share one value, and some keys differ from close relatives only in
 * spelling, so the exact constant matters when reading or writing a map. All members are
 * implicitly public static final.
 */
package wm.designer;

import java.io.File;

public interface ModelerConstants
{
	/**
	 * A compile-time constant, so code guarded by if (trace) never runs while it is false, and
	 * classes that read it keep the value they were built with until they are rebuilt.
	 */
	public static final boolean trace = false;
	public static final String PROCESS_KEY  = "processKey";
	public static final String PROCESS_TYPE = "processType";
	public static final String PROCESS_ID = "procID";
	public static final String PROCESS_MODEL = "ProcessModel";
	public static final String BAM_PROCESS = "BamProcess";
	public static final String WM_DESIGNER = "WmDesigner";
	/**
	 * Dotted folder-style names, each followed by short names, held as separate strings rather
	 * than one joined name.
	 */
	public static final String ADMIN_UTIL = "wm.administrator.util";
	public static final String GET_ALIAS_INFO_SVC = "getAliasInfo";
	public static final String GET_ALIAS_INFO_MWS_SVC = "getAliasMWSInfo";
	public static final String AUDIT_LOG_ACCESS = "wm.designer.metadata.AuditLogAccess";

	public static final String SERVER_PACKAGES = "wm.server.packages";
	public static final String PACKAGE_INFO_SVC = "packageInfo";
	public static final String PACKAGE_LIST_SVC = "packageList";

    public static final String ADMIN_USER = "wm.administrator.user";
    public static final String GET_LOGICAL_SERVER_SVC = "getLogicalServer";


	/**
	 * Status and message codes as boxed Integer values 0 to 9; they lie within the range
	 * Integer.valueOf caches, but equals is still the right way to compare Integer objects. ERROR
	 * here is 1, one above the "0" in ISConstants.MESSAGE_TYPE_ERROR.
	 */
	public static final Integer SUCCESS = 0;
	public static final Integer ERROR = 1;
	public static final Integer WARNING = 2;
	public static final Integer MESSAGE = 3;
	public static final Integer ADD = 4;
	public static final Integer UPDATE = 5;
	public static final Integer IMPORT = 6;
	public static final Integer EXTRACT = 7;
	public static final Integer MISSING = 8;
	public static final Integer DELETE = 9;
	public static final String DESIGN_SERVER_ALIAS = "An_Alias_for_Design_Server";
	public static final String INTERFACE = "interface";
	public static final String NODE_NSNAME = "node_nsName";
	public static final String NODE_TYPE = "node_type";
	public static final String PACKAGE = "package";
	public static final String PACKAGES = "packages";
	public static final String LOGICAL_SERVER = "logicalServer";
	public static final String PHYSICAL_SERVER = "physicalServer";
	public static final String IS_SERVER_TYPE = "IS";
	public static final String ENABLED = "enabled";
	public static final String SERVER_NAME = "serverName";
	public static final String UNKNOWN = "Unknown";

	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String MISSING_FLAG = "missing";
	public static final String SEQUENCE = "sequence";
	public static final String OBJECTDATA = "objectData";
	public static final String MESSAGES = "messages";
	public static final String OBJECTS = "objects";
	public static final String STATUS_KEY = "status";
	public static final String MESSAGE_KEY = "message";

	/**
	 * TYPE_KEY, MESSAGE_TYPE, OBJECT_TYPE and TYPE_NAME_KEY all hold "type", so within one map
	 * they name the same entry and overwrite one another.
	 */
	public static final String TYPE_KEY = "type";
	public static final String MESSAGE_TEXT = "text";
	public static final String MESSAGE_TIMESTAMP = "timestamp";
	public static final String MESSAGE_TYPE = "type";
	public static final String VERSION_KEY = "version";
	public static final String BUILD_KEY = "build";
	public static final String SERVER_KEY = "serverIdentifier";
	public static final String ALIAS_KEY = "alias";
	public static final String ALIAS_INFO_KEY = "aliasInfo";
	public static final String ALIAS_INFO_HOST_KEY = "host";
	public static final String ALIAS_INFO_PORT_KEY = "port";
	public static final String ALIAS_INFO_USER_KEY = "user";
	/**
	 * The alias-info keys and the connection-info keys agree on host, port and user but not on the
	 * rest: the password is "pass" here and "password" below, and SSL is "ssl" here and "useSSL"
	 * below, so copying between the two maps needs those two names mapped.
	 */
	public static final String ALIAS_INFO_PASSWORD_KEY = "pass";
	public static final String ALIAS_INFO_SSL_KEY = "ssl";
	public static final String CONN_INFO_HOST_KEY = "host";
	public static final String CONN_INFO_PORT_KEY = "port";
	public static final String CONN_INFO_USER_KEY = "user";
	public static final String CONN_INFO_PASSWORD_KEY = "password";
	public static final String CONN_INFO_SSL_KEY = "useSSL";
	public static final String OBJECT_KEY = "objectKey";
	public static final String OBJECT_TYPE = "type";

	public static final String ID_KEY = "id";
	public static final String NAME_KEY = "name";
	public static final String TYPE_NAME_KEY = "type";
	public static final String PARENT_ID_KEY = "parentId";
	public static final String FULL_NAME_KEY = "fullName";

	public static final String TASK_TYPE = "Task";
	/**
	 * The leading colon is part of the value, so appending it to a name x gives "x:MWS_ID".
	 */
	public static final String MWS_ID = ":MWS_ID";
	public static final String IS_DOCUMENT_TYPE = "Document";
	public static final String TN_DOCUMENT_TYPE = "TNDocumentType";
	public static final String FRAG_FILE_TYPE = "ISPackageFile";
	public static final String BUSINESS_CALENDAR_TYPE = "BusinessCalendar";
	public static final String BUSINESS_CALENDAR_NAME = "BusinessCalendarAlias";
	/**
	 * The trailing dot is part of the prefix, so a calendar name x becomes "buscal.x" when
	 * appended.
	 */
	public static final String BUSINESS_CALENDAR_PREFIX = "buscal.";
	/**
	 * Fixed forward slashes with a trailing slash, unlike JCR_FILE_REL_PATH below, which uses the
	 * platform separator.
	 */
	public static final String FRAG_FILE_REL_PATH = "config/wmprt/";
	public static final String COLON = ":";
	public static final String PROCESS_PATH_DELIMITER = "/";

	public static final String JCR_FILENAME = "jcrFilename";
	public static final String WM_HOME = "WM_HOME";
	/**
	 * Built with File.separator at each end: on Unix-like systems this is
	 * /IntegrationServer/packages/WmPRT/config/ and on Windows the same with backslashes, so a
	 * base directory without a trailing separator can go before it and a file name after it.
	 */
	public static final String JCR_FILE_REL_PATH = File.separator + "IntegrationServer" +
													File.separator + "packages" +
													File.separator + "WmPRT" +
													File.separator + "config" +
													File.separator;

	/**
	 * Upper-case extension; on case-sensitive file systems a name ending in .jcr does not match
	 * it.
	 */
	public static final String JCR_FILE_EXT = ".JCR";
	public static final String EFORM_TYPE = "eform";
	public static final String EMPTY_STRING = "";
	public static final String VARSUB_ITEMS = "varsubItems";
	public static final String VARSUBS = "dx:varsubs";
	public static final String FRIENDLY_NAME = "friendlyName";
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String PATH = "path";
	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";
	public static final String IS_HOST = "isHost";
	public static final String IS_PORT = "isPort";
	public static final String IS_LOGIN = "isLogin";
	public static final String IS_PASSWORD = "isPassword";
	public static final String LISTENING_PATH = "listeningPath";
	public static final String TEMPLATE_PATH = "templatePath";
	public static final String OVERWRITE = "overwrite";
	/**
	 * Opening tags whose name attribute repeats the key constants above; each pairs with
	 * END_VALUE, so HOST_VALUE_START + "h1" + END_VALUE gives <value name="host">h1</value>. The
	 * backslashes only escape the quotes in Java and are not in the text.
	 */
	public static final String FRIENDLY_NAME_VALUE_START = "<value name=\"friendlyName\">";
	public static final String HOST_VALUE_START = "<value name=\"host\">";
	public static final String PORT_VALUE_START = "<value name=\"port\">";
	public static final String PATH_VALUE_START = "<value name=\"path\">";
	public static final String LOGIN_VALUE_START = "<value name=\"login\">";
	public static final String PASSWORD_VALUE_START = "<value name=\"password\">";
	public static final String LISTENING_PATH_START = "<value name=\"listeningPath\">";
	public static final String TEMPLATE_PATH_START = "<value name=\"templatePath\">";
	public static final String IS_HOST_START = "<value name=\"isHost\">";
	public static final String IS_PORT_START = "<value name=\"isPort\">";
	public static final String IS_LOGIN_START = "<value name=\"isLogin\">";
	public static final String IS_PASSWORD_START = "<value name=\"isPassword\">";
	public static final String END_VALUE = "</value>";
	/**
	 * NONE is -1, outside the field codes 0 to 7; the four codes HOST_TYPE to PASSWORD_TYPE (0 to
	 * 3) are as many as VAR_SUBBABLE_JCR_FIELD_COUNT.
	 */
	public static final int NONE = -1;
	public static final int HOST_TYPE = 0;
	public static final int PORT_TYPE = 1;
	public static final int LOGIN_TYPE = 2;
	public static final int PASSWORD_TYPE = 3;
	public static final int IS_HOST_TYPE = 4;
	public static final int IS_PORT_TYPE = 5;
	public static final int IS_LOGIN_TYPE = 6;
	public static final int IS_PASSWORD_TYPE = 7;

	/**
	 * Deploy result codes run from -1 for an exception up to 2 for success; the eform codes below
	 * reuse the values -1 and 2.
	 */
	public static final int PROCESS_MODEL_DEPLOY_EXCEPTION = -1;
	public static final int PROCESS_MODEL_DEPLOY_CONTINUE = 0;
	public static final int PROCESS_MODEL_DEPLOY_SIMULATE = 1;
    public static final int PROCESS_MODEL_DEPLOY_SUCCESS = 2;
	public static final int EFORM_ROLLBACK_EXCEPTION = -1;
	public static final int EFORM_DEPLOY_SUCCESS = 2;
	public static final int VAR_SUBBABLE_JCR_FIELD_COUNT = 4;
	public static final String VARSUB_FIELDS = "varSubFields";

	public static final String WM_PRT_EFORMS = "wm.prt.eforms";
	public static final String WM_ECONTENT = "wm.econtent.econtent";
	public static final String EFORM_REPOSITORY_MANAGER = "eformRepositoryManager";
	public static final String CONNECTION_PROPERTIES = "connectionProperties";
	public static final String PROJECT_PROPERTIES = "pluginProjectProperties";
	public static final String EXECUTION_ENABLED = "executionEnabled";
	public static final String TRACKING_ENABLED = "trackingEnabled";
	public static final String LOGGING_LEVEL = "loggingLevel";
	public static final String ENCODING = "encoding";
	/**
	 * UTF-8 is a charset every Java platform must support, so Charset.forName with this name does
	 * not fail.
	 */
	public static final String DEFAUT_ENCODING = "UTF-8";
	public static final String PROP_KEY = "key";
	public static final String PROP_VALUE = "value";
	
	
	/**
	 * Lower-case type names with no separator, distinct from the mixed-case ProcessModel and
	 * BamProcess values above.
	 */
	public static final String BPM_IMPLEMENTATIONTYPE="bpmprocess" ;
			public static final String DBO_IMPLEMENTATIONTYPE= "dboprocess";
			public static final String BAM_IMPLEMENTATIONTYPE= "bamprocess";
}
