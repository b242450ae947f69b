/*
 * Constant names shared across the designer code: node type names, polling and listener type
 * codes, sync modes, message text pieces, metadata property keys and message type codes. Members
 * of an interface are implicitly public static final, so any class can read them as ISConstants.X
 * or inherit them by implementing the interface.
 */
package wm.designer;

public interface ISConstants
{
 	/**
 	 * Each type name is a distinct case-sensitive string, so "Document" does not equal "document"
 	 * in an equals check.
 	 */
 	public static final String DOCUMENT                    = "Document";
 	public static final String FLOW_SERVICE                = "FlowService";
 	public static final String JAVA_SERVICE                = "JavaService";
 	public static final String C_SERVICE                   = "CService";
 	public static final String FLAT_FILE_SCHEMA            = "FlatFileSchema";
 	public static final String FLAT_FILE_DICTIONARY        = "FlatFileDictionary";
 	public static final String TRIGGER                     = "Trigger";
 	public static final String SPECIFICATION               = "Specification";
    public static final String SCHEMA                      = "Schema";
 	public static final String ADAPTER_CONNECTION          = "AdapterConnection";
 	public static final String ADAPTER_SERVICE	           = "AdapterService";
 	public static final String ADAPTER_NOTIFICATION        = "AdapterNotification";
 	public static final String ADAPTER_LISTENER			   = "AdapterListener";
 	public static final String WEB_SERVICE		           = "WebService";
 	public static final String MAINFRAME_TRANSACTION_SERVICE = "MainframeTransactionService";
 	public static final String MAINFRAME_TRANSACTION_GROUP_SERVICE = "MainframeTransactionGroupService";
 	public static final String MAINFRAME_HOSTPOOL              = "MainframeHostPool";
 	public static final String MAINFRAME_3270                  = "Mainframe3270Pool";

 	/**
 	 * UNKNOWN has the same value as ModelerConstants.UNKNOWN; a class implementing both interfaces
 	 * must qualify UNKNOWN, ENABLED, PACKAGE and PORT, because both declare those names and a bare
 	 * reference is ambiguous.
 	 */
 	public static final String UNKNOWN			           = "Unknown";
    public static final String MANIFEST                    = "manifest.v3";
 	public static final String PACKAGE_FILE                = "ISPackageFile";
 	public static final String COMPONENT                   = "ISComponent";
 	public static final String EXTENDED_SETTING            = "ExtendedSetting";
 	public static final String RULE_SERVICE                = "BlazeRuleService";

    /**
     * Plain int codes 0, 1 and 2, so switch statements can use them as case labels.
     */
    public static final int NO_TYPE                        = 0;
    public static final int POLLING_TYPE                   = 1;

 	public static final int LISTENER_TYPE

                   = 2;
    public static final String SYNC_NEW_DOCS               = "new";
    public static final String SYNC_ALL_DOCS			      = "all";
    public static final String SYNC_NO_DOCS                = "none";

    public static final String GROUP                    = "Group";
 	public static final String IS_FILE                  = "File";
 	public static final String PACKAGE                  = "Package";
 	public static final String PORT                     = "Port";
 	public static final String SCHEDULED_SERVICE        = "ScheduledService";
 	public static final String ACL                      = "ACL";
 	public static final String USER                     = "User";

     /**
      * The spaces at the ends of these two values are part of them, so ERROR_WHILE_INVOKING +
      * "a:b" + ON_SERVER + "h1" gives "Error while invoking a:b on server h1" with no extra
      * separators.
      */
     public static final String ERROR_WHILE_INVOKING        = "Error while invoking ";
     public static final String ON_SERVER                   = " on server ";
     public static final String NAME                        = "name";

     /** namespace node meta-data properties */
    public static final String MODEL_VERSION               = "ProcessModelVersion";
    /**
     * ENABLED here is "Enabled" with a capital E, while ModelerConstants.ENABLED is "enabled"; map
     * keys are case-sensitive, so the two never match each other.
     */
    public static final String MODEL_ID                    = "ProcessModelID";
    public static final String ENABLED                     = "Enabled";

    /** message types */
    public static final String MESSAGE_TYPE_ERROR          = "0";
    /**
     * These codes are the strings "0" to "8", not numbers, and each is one lower than the Integer
     * code with the same meaning in ModelerConstants (there ERROR is 1 and DELETE is 9), so values
     * from the two sets cannot be compared directly.
     */
    public static final String MESSAGE_TYPE_WARNING        = "1";
    public static final String MESSAGE_TYPE_MESSAGE        = "2";
    public static final String MESSAGE_TYPE_ADD	           = "3";
    public static final String MESSAGE_TYPE_UPDATE         = "4";
    public static final String MESSAGE_TYPE_IMPORT         = "5";
    public static final String MESSAGE_TYPE_EXTRACT        = "6";
    public static final String MESSAGE_TYPE_MISSING        = "7";
    public static final String MESSAGE_TYPE_DELETE         = "8";
}
