/*
 * English message texts for the process model extract and deploy steps, served as a
 * ListResourceBundle. Keys are short dotted number strings declared as constants, and the contents
 * table pairs each key with a MessageFormat pattern whose {0} and {1} placeholders take names,
 * values and exception text. Callers obtain the bundle through getBundle and look up a pattern
 * with one of the key constants.
 */
package wm.designer;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * ListResourceBundle builds its lookup from getContents, so every key constant needs a row in
 * contents, or getString with that key throws MissingResourceException.
 */
public class ModelerMessages extends ListResourceBundle {
    /**
     * Loads the bundle by this class's name for the default locale; a locale-specific subclass
     * such as ModelerMessages_de would be chosen first if present, with this class as fallback.
     * ResourceBundle caches loaded bundles, so repeated calls are cheap.
     */
    public static ResourceBundle getBundle() {
	return ResourceBundle.getBundle(ModelerMessages.class.getName());
    }

    /**
     * Platform line separator, read once when the class loads: "\n" on Unix-like systems and
     * "\r\n" on Windows.
     */
    public static final String newline = System.getProperty("line.separator");

    // This is where all the message keys are defined.
    // The values themselves are stored in the contents
    // array below

    public static final String GETOBJECT_FAILED_FIND_METADATA = "8.101";
    public static final String GETOBJECT_FAILED_ENCODE_METADATA = "8.102";
    public static final String GETOBJECT_NO_SUCH_MODEL = "8.105";
    /**
     * Keys are compared as strings, so "8.1051" is a key of its own and is unrelated to "8.105"
     * apart from its text.
     */
    public static final String GETOBJECT_MODEL_MISSING = "8.1051";
    public static final String GETOBJECT_MODEL_SUCCESS = "8.108";
    public static final String GETOBJECT_WRONG_TYPE = "8.109";
	/**
	 * No pattern contains an apostrophe; under MessageFormat a single quote starts quoted text, so
	 * one added to a pattern must be written twice to appear in the output.
	 */
	public static final String DEPLOYOBJECT_OBJECT_KEY_NULL = "8.115";
	public static final String DEPLOYOBJECT_FAILED_DECODE_METADATA = "8.116";
    public static final String DEPLOYOBJECT_FAILED_PUT_METADATA = "8.119";
    public static final String DEPLOYOBJECT_PREDEPLOY_OK = "8.121";
    public static final String DEPLOYOBJECT_DEPLOY_OK = "8.122";
    public static final String DEPLOYOBJECT_PREDEPLOY_FAIL = "8.123";
    public static final String DEPLOYOBJECT_DEPLOY_FAIL = "8.124";
    public static final String DEPLOYOBJECT_MISSING_MODEL_DATA = "8.125";
    public static final String DEPLOYOBJECT_NO_MODELS = "8.126";
	public static final String DEPLOYOBJECT_BAD_OBJECTID = "8.128";
    public static final String DEPLOYOBJECT_PREDEPLOY_TRANSACTION_FAIL = "8.129";
	public static final String DEPLOYOBJECT_DEPLOY_TRANSACTION_FAIL = "8.130";
	public static final String GETOBJECT_JCRFILE_SUCCESS = "8.145";
	public static final String GETOBJECT_JCRFILE_MISSING = "8.146";
	public static final String GETOBJECT_JCRFILE_FAILURE = "8.147";
	/**
	 * Takes four arguments: host, a.JCR, old and new give: The "host" value in "a.JCR" has been
	 * changed from "old" to "new".
	 */
	public static final String DEPLOYOBJECT_VARSUB_JCRFILE_OK = "8.148";
	public static final String DEPLOYOBJECT_VARSUB_JCRFILE_PREDEPLOY_OK = "8.149";
	public static final String DEPLOYOBJECT_JCRFILE_OK = "8.150";
	public static final String DEPLOYOBJECT_JCRFILE_FAIL_ON_PASSWORD = "8.151";
	public static final String DEPLOYOBJECT_JCRFILE_PREDEPLOY_OK = "8.152";
	public static final String DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL_ON_PASSWORD = "8.153";
	/**
	 * These four patterns have no placeholders and read as the plain words host, port, login and
	 * password, the same words as ModelerConstants.HOST, PORT, LOGIN and PASSWORD.
	 */
	public static final String JCRFILE_HOST = "8.154";
	public static final String JCRFILE_PORT = "8.155";
	public static final String JCRFILE_LOGIN = "8.156";
	public static final String JCRFILE_PASSWORD = "8.157";
	public static final String GETOBJECT_VARSUB_JCRFILE_KEY_NULL = "8.158";
	/**
	 * A separate key from DEPLOYOBJECT_BAD_OBJECTID, although both patterns have the same text.
	 */
	public static final String GETOBJECT_VARSUB_BAD_OBJECTID = "8.159";
	public static final String DEPLOYER_PROCESSMODEL_EXCEPTION = "8.160";
	public static final String DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL = "8.161";
	/**
	 * The ..._FAIL and ..._ROLLBACK_FAIL patterns take the file name as {0} and an exception
	 * message as {1}; if a call passes fewer arguments, MessageFormat leaves the unfilled
	 * placeholder, such as {1}, in the output.
	 */
	public static final String DEPLOYOBJECT_JCRFILE_FAIL = "8.162";
	public static final String DEPLOYOBJECT_JCRFILE_ROLLBACK_FAIL = "8.163";
	public static final String DEPLOYOBJECT_JCRFILE_PREDEPLOY_ROLLBACK_FAIL = "8.164";
	public static final String GETOBJECT_NO_SUCH_JCR_FILE = "8.165";
	public static final String DEPLOYOBJECT_JCRFILE_DEPLOY_ROLLBACK_SUCCESS = "8.166";
	public static final String DEPLOYOBJECT_ROLLBACK_MODEL_ENABLE_SUCCESS = "8.167";

    /**
     * Returns a copy of contents; an array clone is shallow, so the caller gets a new outer array
     * holding the same inner key-value rows, and replacing a row in the copy leaves contents
     * unchanged.
     */
    @Override
	protected Object[][] getContents() {
	return contents.clone();
    }

    // This is where the values are defined.
    // The keys are defined above
    static final Object[][] contents = {
	{GETOBJECT_FAILED_FIND_METADATA, "Failed to find meta data for Process Model: \"{0}\": \"{1}\""},
	{GETOBJECT_FAILED_ENCODE_METADATA, "Failed to encode meta data for Process Model: \"{0}\": {1}"},
	{GETOBJECT_NO_SUCH_MODEL, "No such Process Model: \"{0}\"."},
	{GETOBJECT_MODEL_MISSING, " Model \"{0}\" added to missing list."},
    {GETOBJECT_MODEL_SUCCESS, "Extracted Process Model \"{0}\"."},
	{GETOBJECT_WRONG_TYPE, "Wrong type of data found.  Expected a \"{0}\" type, but found a \"{1}\" type."},
	{DEPLOYOBJECT_OBJECT_KEY_NULL, "Missing objectKey is NULL.  Cannot Deploy."},
	{DEPLOYOBJECT_FAILED_DECODE_METADATA, "While decoding the meta data for Process Model: \"{0}\": {1}"},
    {DEPLOYOBJECT_FAILED_PUT_METADATA, "Error writing data to the database: {0}"},
    {DEPLOYOBJECT_PREDEPLOY_OK, "Would have deployed Process Model: \"{0}\"."},
    {DEPLOYOBJECT_DEPLOY_OK, "Deployed Process Model: \"{0}\"."},
    {DEPLOYOBJECT_PREDEPLOY_FAIL, "Would have failed to deploy Process Model: \"{0}\"."},
    {DEPLOYOBJECT_DEPLOY_FAIL, "Failed to deploy Process Model: \"{0}\"."},
    {DEPLOYOBJECT_MISSING_MODEL_DATA, "Missing data for Process Model: \"{0}\"."},
    {DEPLOYOBJECT_NO_MODELS, "No deployable Process Models."},
	{DEPLOYOBJECT_BAD_OBJECTID, "Bad objectId field: \"{0}\"."},
    {DEPLOYOBJECT_PREDEPLOY_TRANSACTION_FAIL, "Database rollback during simulation failed: \"{0}\"."},
    {DEPLOYOBJECT_DEPLOY_TRANSACTION_FAIL, "Database commit during deployment failed: \"{0}\"."},
	{GETOBJECT_JCRFILE_SUCCESS, "Extracted JCR file: \"{0}\"."},
	{GETOBJECT_JCRFILE_MISSING, "JCR file is missing: \"{0}\"."},
	{GETOBJECT_JCRFILE_FAILURE, "Could not extract JCR file: \"{0}\"."},
	{DEPLOYOBJECT_VARSUB_JCRFILE_OK, "The \"{0}\" value in \"{1}\" has been changed from \"{2}\" to \"{3}\"."},
	{DEPLOYOBJECT_VARSUB_JCRFILE_PREDEPLOY_OK, "Would have made a substitution in the file \"{0}\" by changing the value for \"{1}\" from \"{2}\" to \"{3}\"."},
	{DEPLOYOBJECT_JCRFILE_OK, "The file \"{0}\" has been deployed."},
	{DEPLOYOBJECT_JCRFILE_FAIL_ON_PASSWORD, "The file \"{0}\" could not be deployed because the password value has not been variable substituted."},
	{DEPLOYOBJECT_JCRFILE_PREDEPLOY_OK, "The file \"{0}\" would be deployed."},
	{DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL_ON_PASSWORD, "The file \"{0}\" would not be deployed because the password value has not been variable substituted."},
	{JCRFILE_HOST, "host"},
	{JCRFILE_PORT, "port"},
	{JCRFILE_LOGIN, "login"},
	{JCRFILE_PASSWORD, "password"},
	{GETOBJECT_VARSUB_JCRFILE_KEY_NULL, "The objectKey is NULL, and thus variable substitution information cannot be retrieved."},
	{GETOBJECT_VARSUB_BAD_OBJECTID, "Bad objectId field: \"{0}\"."},
	{DEPLOYER_PROCESSMODEL_EXCEPTION, "Process Model deployment failed due to exception: \"{0}\"."},
	{DEPLOYOBJECT_JCRFILE_FAIL, "The file \"{0}\" could not be deployed because the call to eformRepositoryManager had the following exception message: \"{1}\"."},
	{DEPLOYOBJECT_JCRFILE_PREDEPLOY_FAIL, "The file \"{0}\" would not be deployed because the call to eformRepositoryManager had the following exception message: \"{1}\"."},
	{DEPLOYOBJECT_JCRFILE_ROLLBACK_FAIL, "The file \"{0}\" could not be deployed because of the following exception message: \"{1}\"."},
	{DEPLOYOBJECT_JCRFILE_PREDEPLOY_ROLLBACK_FAIL, "The file \"{0}\" would not be deployed because of the following exception message: \"{1}\"."},
	{GETOBJECT_NO_SUCH_JCR_FILE, "No such JCR file \"{0}\"."},
	{DEPLOYOBJECT_JCRFILE_DEPLOY_ROLLBACK_SUCCESS, "The file \"{0}\" has been rolled back."},
	{DEPLOYOBJECT_ROLLBACK_MODEL_ENABLE_SUCCESS, "Rollback enabled version active during checkpoint \"{0}\"."}
    };
}
