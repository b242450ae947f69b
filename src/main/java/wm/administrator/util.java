/*
 * Helper services for the administration pipeline. Most read their inputs with a pipeline cursor,
 * call a server service or a JDBC, calendar, resource bundle or password API, and write results
 * back into the same pipeline under fixed keys, releasing the cursor at the end. The locale-aware
 * services use the 'locale' input, then the session's locale, then the JVM default. The JDBC
 * helpers chain a functional alias to a pool configuration and then to a driver configuration,
 * returning null at any missing link.
 */
package wm.administrator;

import com.webmethods.sc.calendar.CalendarSystemFactory;
import com.webmethods.sc.calendar.ICalendar;
import com.webmethods.sc.calendar.ICalendarManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.util.validator.InputValidator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.security.WmSecureString;

import java.sql.SQLException;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import wm.designer.ModelerUtils;

public final class util
{
    /**
     * Outbound password handle; getAliasMWSInfo passes the same string literally.
     */
    static final String OPE_HANDLE = "wm.is.admin.wmtaskclient";
    private static final boolean trace = false;
    static final util _instance;
    
    static util _newInstance() {
        return new util();
    }
    
    static util _cast(final Object o) {
        return (util)o;
    }
    
    /**
     * Reorders the keys of 'record' by the collation rules of the locale. With collateInPlace
     * 'true' in any case, the caller's record is reordered; otherwise a clone is sorted and
     * returned as 'collatedRecord'. Without a record the method returns and writes nothing.
     */
    public static final void collateRecordKeys(final IData pipeline) throws ServiceException {
        IData record = null;
        boolean collateInPlace = false;
        final IDataCursor pc = pipeline.getCursor();
        Locale locale;
        if (pc.first("locale")) {
            locale = (Locale)pc.getValue();
        }
        else {
            final Session s = InvokeState.getCurrentSession();
            if (s != null) {
                locale = s.getLocale();
            }
            else {
                locale = Locale.getDefault();
            }
        }
        if (pc.first("collateInPlace")) {
            collateInPlace = ((String)pc.getValue()).equalsIgnoreCase("true");
        }
        if (pc.first("record")) {
            if (collateInPlace) {
                record = (IData)pc.getValue();
            }
            else {
                record = IDataUtil.clone((IData)pc.getValue());
            }
        }
        if (record == null) {
            return;
        }
        final Collator c = Collator.getInstance(locale);
        // TERTIARY strength treats case and accent differences as distinct, and full decomposition
        // makes composed and decomposed accented characters compare alike.
        c.setStrength(Collator.TERTIARY);
        c.setDecomposition(Collator.FULL_DECOMPOSITION);
        int i = 0;
        final IDataCursor idc1 = record.getCursor();
        final IDataCursor idc2 = record.getCursor();
        // swap entries in place so the keys end up in collation order (a record without keys has none to swap)
        if (idc1.first()) do {
            int j = 0;
            idc2.first();
            // Compares the entry at i with each earlier entry from the first and swaps whenever it
            // sorts before that entry; keys are reread on each pass. For c,b,a: at i=1 the swap
            // gives b,c,a; at i=2, a swaps with b giving a,c,b, then b swaps with c giving a,b,c.
            do {
                final String key1 = idc1.getKey();
                final Object value1 = idc1.getValue();
                final String key2 = idc2.getKey();
                final Object value2 = idc2.getValue();
                // Equal keys are never swapped, so duplicate keys keep their relative order.
                if (!key1.equals(key2) && c.compare(key1, key2) < 0) {
                    idc1.setKey(key2);
                    idc1.setValue(value2);
                    idc2.setKey(key1);
                    idc2.setValue(value1);
                }
            } while (++j < i && idc2.next());
            ++i;
        } while (idc1.next());
        idc1.destroy();
        idc2.destroy();
        // In-place mode has reordered the caller's own record, so only the copy needs to be
        // returned.
        if (!collateInPlace) {
            pc.insertAfter("collatedRecord", record);
        }
        pc.destroy();
    }
    
    /**
     * Returns the connection settings of a remote server alias from
     * wm.server.remote:getAliasValues as separate top-level pipeline entries, with 'port' and
     * 'timeout' turned into strings.
     */
    public static final void getAliasInfo(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        String alias = "";
        if (pc.first("alias")) {
            alias = (String)pc.getValue();
        }
        IData aliasValues = null;
        IData tmpPipe = IDataFactory.create();
        IDataCursor tmpc = tmpPipe.getCursor();
        try {
            tmpc.insertAfter("alias", alias);
            Service.doInvoke("wm.server.remote", "getAliasValues", tmpPipe);
        }
        catch (Exception e) {
            throw new ServiceException(e.fillInStackTrace());
        }
        // The result is read from tmpPipe through the cursor opened before the call, so it relies
        // on the service writing its outputs into the pipeline it was given.
        if (tmpc.first("aliasValues")) {
            aliasValues = (IData)tmpc.getValue();
        }
        tmpc.destroy();
        // For an unknown alias or no result, the caller's pipeline is returned unchanged.
        if (aliasValues == null) {
            pc.destroy();
            return;
        }
        tmpc = aliasValues.getCursor();
        // A new cursor starts before the first entry, so next() visits each alias setting once and
        // copies it into the caller's pipeline.
        while (tmpc.next()) {
            final String key = tmpc.getKey();
            final Object value = tmpc.getValue();
            if (key.equals("port")) {
                pc.insertAfter(key, ((Integer)value).toString());
            }
            else if (key.equals("timeout")) {
                // The pattern '0.#' drops a zero fraction and keeps one decimal place: 30.0
                // becomes '30' and 12.5 stays '12.5'.
                pc.insertAfter(key, new DecimalFormat("0.#").format(value));
            }
            else {
                pc.insertAfter(key, value);
            }
        }
        tmpc.destroy();
        pc.destroy();
    }
    
    /**
     * Builds the host, port, user and pass outputs for the task client from
     * wm.task.taskclient:getConfig and the outbound password store. host and port appear only when
     * a URL is configured, and user only when a user is configured; pass is always written.
     */
    public static final void getAliasMWSInfo(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        String alias = "";
        if (pc.first("alias")) {
            alias = (String)pc.getValue();
        }
        String aliasURL = null;
        String aliasUser = null;
        final IData tmpPipe = IDataFactory.create();
        final IDataCursor tmpc = tmpPipe.getCursor();
        try {
            tmpc.insertAfter("alias", alias);
            Service.doInvoke("wm.task.taskclient", "getConfig", tmpPipe);
        }
        catch (Exception e) {
            throw new ServiceException(e.fillInStackTrace());
        }
        if (tmpc.first("taskclienturl")) {
            aliasURL = (String)IDataUtil.get(tmpc, "taskclienturl");
        }
        if (tmpc.first("taskclientuser")) {
            aliasUser = (String)IDataUtil.get(tmpc, "taskclientuser");
        }
        tmpc.destroy();
        if (aliasURL != null) {
            // The URL is split at the last colon, so a scheme colon is not taken for the port
            // separator. A URL ending in ':8585/' gives port '8585' once the slash is trimmed, and
            // the host is everything before that colon.
            String URL = aliasURL.substring(0, aliasURL.lastIndexOf(':'));
            String port = aliasURL.substring(aliasURL.lastIndexOf(':') + 1, aliasURL.length());
            if (port.endsWith("/")) {
                port = port.substring(0, port.lastIndexOf('/'));
            }
            try {
                // The port is parsed only to check that it is numeric; its string form is what
                // goes into the pipeline.
                Integer.parseInt(port);
            }
            catch (NumberFormatException e2) {
                throw new ServiceException(e2);
            }
            URL = ModelerUtils.resolveHost(URL);
            pc.insertAfter("host", URL);
            pc.insertAfter("port", port);
        }
        if (aliasUser != null) {
            pc.insertAfter("user", aliasUser);
        }
        String password = null;
        try {
            // Looks up the stored task client credential under the handle held in OPE_HANDLE.
            final WmSecureString cred = OutboundPasswordManager.retrievePassword("wm.is.admin.wmtaskclient");
            if (cred != null) {
                password = cred.toString();
            }
        }
        catch (Exception e3) {
            e3.printStackTrace();
            throw new ServiceException(e3.fillInStackTrace());
        }
        if (password != null) {
            pc.insertAfter("pass", password);
        }
        else {
            // With no stored credential, a fixed fallback value is returned as 'pass'.
            pc.insertAfter("pass", "manage");
        }
        pc.destroy();
    }
    
    /**
     * Formats a localized message from the WmAdminBundle resource bundle, putting 'values' into
     * the pattern found under 'key'.
     */
    public static final void getBundleMessage(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        String key = "";
        String[] values = null;
        if (pc.first("key")) {
            key = (String)pc.getValue();
        }
        if (pc.first("values")) {
            values = (String[])pc.getValue();
        }
        Locale locale;
        if (pc.first("locale")) {
            locale = (Locale)pc.getValue();
        }
        else {
            final Session session = InvokeState.getCurrentSession();
            if (session != null) {
                locale = session.getLocale();
            }
            else {
                locale = Locale.getDefault();
            }
        }
        try {
            final ResourceBundle localeBundle = ResourceBundle.getBundle("wm.administrator.resources.WmAdminBundle", locale);
            final String msg = localeBundle.getString(key);
            // A pattern 'Server {0} is down' with values ['A'] gives 'Server A is down'.
            pc.insertAfter("message", MessageFormat.format(msg, (Object[])values));
        }
        catch (Exception e) {
            // A missing bundle or key, or a bad pattern, puts the exception's message into
            // 'message' and raises no error.
            pc.insertAfter("message", e.getMessage());
        }
        pc.destroy();
    }
    
    /**
     * Returns the name of the user the current service runs as, under 'currentUsername'.
     */
    public static final void getCurrentUser(final IData pipeline) throws ServiceException {
        final IDataCursor ihc = pipeline.getCursor();
        final String currentUsername = Service.getUser().getName();
        ihc.insertAfter("currentUsername", currentUsername);
        ihc.destroy();
    }
    
    /**
     * Resolves a functional alias to its connection pool and returns the pool's url, driver alias,
     * user id and password, plus a status of true.
     */
    public static final void getDbInfo(final IData pipeline) throws ServiceException {
        final IDataCursor ic = pipeline.getCursor();
        String functionName = null;
        if (ic.first("functionName")) {
            functionName = (String)ic.getValue();
        }
        boolean status = true;
        try {
            final IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
            final IJDBCFunctionConfig functionalConfig = admin.getFunctionConfig(functionName);
            final String poolName = functionalConfig.getConnPoolAlias();
            final IJDBCConnPoolConfig poolConfig = admin.getConnPoolConfig(poolName);
            ic.insertAfter("url", poolConfig.getURL());
            ic.insertAfter("driver", poolConfig.getDriverAlias());
            ic.insertAfter("userName", poolConfig.getUserid());
            ic.insertAfter("password", poolConfig.getPassword());
            // status is replaced if it is already present, so the pipeline never holds two status
            // entries; here it is a Boolean, unlike the string status of isLogicalServerNameValid.
            if (ic.first("status")) {
                ic.setValue(status);
            }
            else {
                ic.insertAfter("status", status);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            status = false;
            if (ic.first("status")) {
                ic.setValue(status);
            }
            else {
                ic.insertAfter("status", status);
            }
            // status false is written before rethrowing, for callers that inspect the pipeline
            // after a failed invoke.
            throw new ServiceException(e);
        }
        finally {
            ic.destroy();
        }
    }
    
    /**
     * Writes status 'true' or 'false' for a logical server name. An absent name counts as valid; a
     * name the validator cannot turn into ASCII, or one that contains any listed character, is
     * invalid.
     */
    public static final void isLogicalServerNameValid(final IData pipeline) throws ServiceException {
        final IDataCursor ic = pipeline.getCursor();
        String serverName = null;
        String status = "true";
        if (ic.first("name")) {
            serverName = (String)ic.getValue();
        }
        if (serverName != null) {
            final InputValidator validator = InputValidator.getInstance();
            final String asciiString = validator.validateAscii(serverName);
            if (asciiString != null) {
                // Underscore, digits, letters and spaces are not in this set, so 'Server_1' passes
                // and 'Server-1' fails on '-'.
                final String illegalChars = "-#&@^!%*:$./\\`';,~+=)(|}{][><\"";
                for (int i = 0; i < illegalChars.length(); ++i) {
                    if (asciiString.indexOf(illegalChars.charAt(i)) >= 0) {
                        status = "false";
                        break;
                    }
                }
                if (status.equals("true")) {
                    // Only a name that passes is replaced in the pipeline, by the ASCII form the
                    // validator returned.
                    ic.first("name");
                    ic.setValue(asciiString);
                }
            }
            else {
                status = "false";
            }
        }
        if (ic.first("status")) {
            ic.setValue(status);
        }
        else {
            ic.insertAfter("status", status);
        }
        ic.destroy();
    }
    
    /**
     * Returns true only when the pool behind the ProcessAudit functional alias uses the PostgreSQL
     * driver class named below, compared ignoring case. Any exception, including one caused by a
     * null result from the lookups, gives false.
     */
    public static boolean isPostgresqlDB() {
        try {
            final IJDBCDriverConfig config = getDriverConfig(getPoolConfig("ProcessAudit"));
            if (!config.getDriverClass().equalsIgnoreCase("com.wm.dd.jdbc.postgresql.PostgreSQLDriver")) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error while checking if the DB used is postgreSQL =" + e.getMessage());
            return false;
        }
    }
    
    /**
     * Returns null when the pool admin, the function config or a non-empty pool alias is missing,
     * so callers must check the result.
     */
    public static IJDBCConnPoolConfig getPoolConfig(final String functionalAlias) throws SQLException {
        IJDBCConnPoolConfig poolConfig = null;
        final IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
        if (poolAdmin == null) {
            return null;
        }
        final IJDBCFunctionConfig functionConfig = poolAdmin.getFunctionConfig(functionalAlias);
        if (functionConfig == null) {
            return null;
        }
        final String poolAlias = functionConfig.getConnPoolAlias();
        if (!neitherNullNorEmpty(poolAlias)) {
            return null;
        }
        poolConfig = poolAdmin.getConnPoolConfig(poolAlias);
        return poolConfig;
    }
    
    /**
     * True for any non-null string with at least one character.
     */
    public static boolean neitherNullNorEmpty(final String string) {
        boolean result = false;
        if (string != null && !string.equals("")) {
            result = true;
        }
        return result;
    }
    
    /**
     * A null pool config, or no pool admin, gives null; otherwise the result is the driver config
     * named by the pool's driver alias.
     */
    public static IJDBCDriverConfig getDriverConfig(final IJDBCConnPoolConfig poolConfig) throws SQLException {
        IJDBCDriverConfig driverConfig = null;
        final IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
        if (poolAdmin == null) {
            return null;
        }
        if (poolConfig == null) {
            return null;
        }
        driverConfig = poolAdmin.getDriverConfig(poolConfig.getDriverAlias());
        return driverConfig;
    }
    
    /**
     * Returns the aliases of the calendars in the corporate calendar folder as 'AliasList', one
     * record per calendar holding 'CalendarAlias', plus a Boolean status.
     */
    public static final void getCalendarList(final IData pipeline) throws ServiceException {
        boolean status = true;
        final IDataCursor pc = pipeline.getCursor();
        try {
            List<ICalendar> calendars = null;
            final ICalendarManager cal = CalendarSystemFactory.getCalendarSystem().getCalendarManager();
            calendars = cal.listCalendars("folder.calendar.corporate");
            if (calendars != null) {
                final IData[] calList = new IData[calendars.size()];
                int i = 0;
                for (final ICalendar calItem : calendars) {
                    final String aliasName = calItem.getAlias();
                    final IData calIData = IDataFactory.create();
                    final IDataCursor dc = calIData.getCursor();
                    dc.insertAfter("CalendarAlias", aliasName);
                    calList[i++] = calIData;
                    dc.destroy();
                }
                pc.insertAfter("AliasList", calList);
            }
            else {
                // A null list is reported as status false; an empty list still gives an empty
                // AliasList and a status of true.
                status = false;
            }
            if (pc.first("status")) {
                pc.setValue(status);
            }
            else {
                pc.insertAfter("status", status);
            }
        }
        catch (Exception e) {
            // Errors are logged and reported through status only; unlike getDbInfo, nothing is
            // rethrown.
            status = false;
            e.printStackTrace();
            if (pc.first("status")) {
                pc.setValue(status);
            }
            else {
                pc.insertAfter("status", status);
            }
        }
        finally {
            pc.destroy();
        }
    }
    
    static {
        _instance = new util();
    }
}
