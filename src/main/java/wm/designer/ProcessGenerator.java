/*
 * Turns a pipeline description of processes into generated processes. generateProcess reads the
 * ProcessConfig structure into Process objects, each holding a table of logical server connection
 * specs, then sets up logging and hands each process in turn to one ProcessGenerationManager.
 * generateProcessFromFile passes a config file path straight to the manager instead.
 */
package wm.designer;

import com.webmethods.process.generatortool.ISConnectionSpec;
import com.webmethods.process.generatortool.Process;
import com.webmethods.process.generatortool.ProcessGenerationManager;
import com.webmethods.process.generatortool.console.GenerationConsoleUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class ProcessGenerator

{
    // fields

    static final ProcessGenerator _instance=new ProcessGenerator();

    // methods
    static ProcessGenerator _newInstance() { return new ProcessGenerator(); }

    /**
     * A plain cast: it throws ClassCastException for an object of another type and returns null
     * for null.
     */
    static ProcessGenerator _cast(Object o) { return (ProcessGenerator)o; }

	/**
	 * All input is read and converted in the first loop, before initializeLogs and before any
	 * generation, so a malformed pipeline fails before any process is generated.
	 */
	public static final void generateProcess (IData pipeline)
        throws Throwable
    {
		IDataCursor pipelineCursor = pipeline.getCursor();
	    IData processConfig = IDataUtil.getIData(pipelineCursor, "ProcessConfig");
	    IDataCursor processConfigCursor = processConfig.getCursor();
	    List<Process> processesList = new ArrayList<Process>();
	    IData processesData = IDataUtil.getIData( processConfigCursor, "Processes" );
	    IDataCursor processesCursor = processesData.getCursor();
	    IData[] processes = IDataUtil.getIDataArray( processesCursor, "Process" );
	    // The log directory is set here, before initializeLogs is called after the loop.
	    GenerationConsoleUtil.setLogDir(IDataUtil.getString (processConfigCursor, "logDir"));
		for (int j =0; j < processes.length; j++)
		{
			Process process = new Process();
			IDataCursor processCursor = processes[j].getCursor();
			process.setProcessName(IDataUtil.getString(processCursor, "ProcessName"));
			process.setProcessProj(IDataUtil.getString(processCursor, "ProcessProject"));
			process.setProcessFilePath(IDataUtil.getString (processCursor, "ProcessFile"));
			IData[] logicalServers = IDataUtil.getIDataArray(processCursor , "IntegrationServer");

			// logical server name -> connection spec
			Properties serverList = new Properties();
			// Keyed by logical server name: a later entry with the same Name replaces an earlier
			// one, and an entry without a Name throws NullPointerException because Properties, as
			// a Hashtable, refuses null keys.
			for (int i=0; i<logicalServers.length; ++i){
				IDataCursor serverCursor = logicalServers[i].getCursor();
				ISConnectionSpec serverInfo = new ISConnectionSpec();
				serverInfo.setLogicalServerName(IDataUtil.getString(serverCursor, "Name"));
				serverInfo.setHost(IDataUtil.getString(serverCursor, "Host"));
				serverInfo.setPort(IDataUtil.getString(serverCursor, "Port"));
				serverInfo.setUser(IDataUtil.getString(serverCursor, "UserID"));
				serverInfo.setPwd(IDataUtil.getString(serverCursor, "Pwd"));
				// Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" or a
				// missing UseSSL all give false.
				serverInfo.setUseSSL(Boolean.valueOf(IDataUtil.getString( serverCursor, "UseSSL")));
				serverList.put(serverInfo.getLogicalServerName(), serverInfo);
			}
			process.setLogicalServers(serverList);
			processesList.add(process);
		}
	   	GenerationConsoleUtil.initializeLogs();
		ProcessGenerationManager manager = new ProcessGenerationManager();
	    String message = "Success";
	    // Processes are generated one by one. On the first failure the loop stops, processes
	    // already generated stay, and the Throwable is rethrown, so the Failed: text never reaches
	    // the pipeline and message is written only as Success.
	    try {
	    	for(Process process: processesList){
	    		manager.generateProcess(process);
	    	}
	    } catch (Throwable t){
	    	message = "Failed:"+t.getMessage();
	    	throw t;
	    }
	    IDataUtil.put(pipelineCursor, "message", message);
	}

	public static final void generateProcessFromFile (IData pipeline)
	    throws Throwable
	{
		IDataCursor pipelineCursor = pipeline.getCursor();
		String configFile = IDataUtil.getString(pipelineCursor, "configFile");
		String[] args = {"-configFile", configFile};
		ProcessGenerationManager manager = new ProcessGenerationManager();
		// Passes the path as command-line style arguments, -configFile then the path; unlike
		// generateProcess, nothing is put back into the pipeline.
		manager.generateProcessFromFile(args);
	}
}
