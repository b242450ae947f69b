/*
 * Scans the "model" folder in a package's config directory, where each subfolder is a project
 * holding one folder per process model, and deploys every model that has never been deployed or
 * whose .process file is newer than its recorded deploy time. scanAndUpload reads the package
 * name, has scanForModels build a ScanResult of project names and ProcessModelInfo entries, then
 * loads, deploys, configures and enables each model. A failure on one model is logged and recorded
 * without stopping the rest. The outcome is written back to the pipeline as status, modelsUploaded
 * and modelsWithErrors.
 */
package wm.designer.metadata;

import com.webmethods.core.xml.XMLSerializerInfo;
import com.webmethods.process.metadatadeployer.MetadataDeployer;
import com.webmethods.process.metadatadeployer.ProcessAuditJDBCConnection;
import com.webmethods.process.model.IBusinessProcessConfig;
import com.webmethods.process.model.IBusinessProcessDiagram;
import com.webmethods.process.model.impl.BusinessProcessDiagram;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import wm.designer.ModelerUtils;
import wm.designer.deployer.spiImpl;

/**
 * Service methods to access files in an Integration Server package
 * relating to BPM model deployment.
 */
public class PackageAccess {

    // Constants
    
    private static final String MODEL_DIR = "model";    // name of folder containing desired model data
    /**
     * Every logged line is this text with %s replaced by the message.
     */
    private static final String MESSAGE_FORMAT = "WmDesigner.scanAndUpload ERROR: %s";

    /**
     * Scan the given package for model data and upload it 
     * to the model database.
     * 
     * @param pipeline
     * @throws ServiceException 
     */
    public static final void scanAndUpload(IData pipeline) throws ServiceException {
        
        // Both lists are written to the pipeline on each return path, even when they are empty.
        List<String> modelsUploaded = new ArrayList<>();
        List<String> modelsWithErrors = new ArrayList<>();

        IDataCursor pipeCursor = pipeline.getCursor();
        String packageName = IDataUtil.getString(pipeCursor, "package");
        
        File configDir = Server.getResources().getPackageConfigDir(packageName);
        File modelsDir = new File(configDir, MODEL_DIR);

        // A package without a model folder is not an error, so the service reports SUCCESS with
        // two empty lists.
        if (!modelsDir.exists()) {
            // if models directory does not exist, there aren't any models to import
            IDataUtil.put(pipeCursor, "status", "SUCCESS");
            IDataUtil.put(pipeCursor, "modelsUploaded", modelsUploaded);
            IDataUtil.put(pipeCursor, "modelsWithErrors", modelsWithErrors);
            // The cursor is destroyed here as well, because this early return skips the cleanup at
            // the end of the method.
            pipeCursor.destroy();
            return;
        }
        
        ScanResult result = scanForModels(modelsDir);
        
        // Projects come out in the order the scan first saw them, which follows the order
        // listFiles returns.
        for (String projectName : result.getProjectNames()) {
            List<ProcessModelInfo> pmList = result.getProjectModels(projectName);
            for(ProcessModelInfo pmi : pmList) {
                // Build full process id
                String processId = projectName + "/" + pmi.getProcessName();
                // Only a missing .process file makes a model invalid, so missing images do not
                // block deployment.
                if (!pmi.isValid()) {
                    logError("One or more required files is missing for model: " + processId);
                    modelsWithErrors.add(processId);
                    continue;
                }
                String processFile = pmi.getProcessFile().getAbsolutePath();
                // The file's modification time is compared with the stored deploy time below. For
                // example, a file modified at 3000 against a deploy time of 2000 is redeployed,
                // and one modified at 1000 is skipped.
                long processFileTimestamp = pmi.getProcessFile().lastModified();
                IBusinessProcessDiagram bpd = new BusinessProcessDiagram();
            	// If the diagram fails to load, no database work is attempted for that model.
            	try {
					// load model file
					bpd.loadFromFilePath(processFile, new XMLSerializerInfo());
				} catch(Exception e) {
                    logError("Error loading business process diagram for model: " + processId, e);
                    modelsWithErrors.add(processId);
                    continue;
				}
                try {
					String processVersion = bpd.getProcessVersion();
					// A connection is fetched for each model and is shared by the deploy-time
					// lookup, deployment, QoS and enabling calls.
					ProcessAuditJDBCConnection conn = spiImpl.getLocalProcessAuditConnection();
					// If model has not been deployed or has been modified since last deploy,
					// then deploy it and set options.  
					Optional<Long> deployTimeStamp = conn.getProcessDeployTime(processId, processVersion);
					// An absent deploy time means the model was never deployed under this id and
					// version.
					if (!deployTimeStamp.isPresent() || processFileTimestamp > deployTimeStamp.get()) {
		                // The id and project are set from the folder layout before deploying, so
		                // the model is recorded as project/process whatever the loaded diagram
		                // held.
		                bpd.setProcessId(processId);
		                bpd.setCurrentProject(projectName);
			            // upload model data to model database
		                byte[] imageJPG = loadImageFile(pmi.getProcessImageFileJPG());
		                byte[] imageSVG = loadImageFile(pmi.getProcessImageFileSVG());
			            MetadataDeployer md = new MetadataDeployer(bpd, processFile, imageJPG, imageSVG, conn, null);
		                md.setDeployerCall(true);
                    	md.setPRTProcessType();
			            md.localJDBCDeploy();
			            // get options from model and set them (including enabled option)
			            IBusinessProcessConfig cfg = bpd.getBusinessProcessConfig();
			            // Options are read from the loaded model and applied only after
			            // localJDBCDeploy, using the same connection.
			            Map<String, String> resubmits = getStepResubmitMap(cfg.getStepsEnabledForResubmitInTarget());
			            String level = String.valueOf(cfg.getMinimumLoggingLevel());
			            spiImpl.setQoS(bpd, level, resubmits, conn);
		                // A deployed model is always enabled for execution.
		                ModelerUtils.setProcessExecutionEnabled(bpd, conn, true);
		                // Models that are already up to date are added to neither list.
		                modelsUploaded.add(processId);
					}
				} catch(Exception e) {
                    logError("Error uploading metadata and setting options for process model: " + processId, e);
                    modelsWithErrors.add(processId);
				}
            }
        }
        
        // A single failed model turns the whole result into FAILURES, even when others were
        // uploaded.
        IDataUtil.put(pipeCursor, "status", (modelsWithErrors.isEmpty() ? "SUCCESS" : "FAILURES"));
        IDataUtil.put(pipeCursor, "modelsUploaded", modelsUploaded);
        IDataUtil.put(pipeCursor, "modelsWithErrors", modelsWithErrors);
        pipeCursor.destroy();

    }

    /**
     * Every entry under modelsDir is treated as a project and every entry inside a project as a
     * model, named after its folder. A plain file at either level lists as empty, so it adds
     * nothing at that level.
     */
    private static ScanResult scanForModels(File modelsDir) {
        ScanResult result = new ScanResult();
        File[] processProjectList = getFilesOrEmptyList(modelsDir);
        for (File processProjectDir : processProjectList) {
            File[] processModelList = getFilesOrEmptyList(processProjectDir);
            for (File processModelDir : processModelList) {
                result.addModelFiles(processProjectDir.getName(), processModelDir.getName(), processModelDir);
            }
        }
        return result;
    }

    /**
     * listFiles returns null for a path that is not a directory or cannot be read, and an empty
     * array takes its place so callers can loop without checks.
     */
    private static File[] getFilesOrEmptyList(File dir) {
        File[] list = dir.listFiles();
        return list != null ? list : new File[0];
    }
    
    /**
     * The buffer is sized from the file's length and filled by one read; an absent file yields
     * null instead of an exception.
     */
    private static byte[] loadImageFile(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        byte[] buffer = new byte[(int)file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            fis.read(buffer);
        }
        return buffer;
    }

    /**
     * Each entry is split on colons, with the first field as the key and the third as the value;
     * the second is dropped. For example, "stepA:x:true" maps stepA to true.
     */
    private static Map<String, String> getStepResubmitMap(List<String> stepList) {
    	Map<String, String> resubmits = new HashMap<>();
    	for(String stepInfo : stepList) {
    		String[] stepSettings = stepInfo.split(":");
    		resubmits.put(stepSettings[0], stepSettings[2]);
    	}
    	return resubmits;
    }

    /**
     * Builds the path without checking that the file exists. For example, name Order with
     * ".process" gives the model folder's Order.process.
     */
    private static File getProcessFileWithExtension(String processModelName, File processModelDir, String extension) {
        return new File(processModelDir, processModelName + extension);
    }
    
    // Log utility methods

    private static void logError(String message) {
        System.out.println(String.format(MESSAGE_FORMAT, message));
        System.out.flush();
    }
    
    /**
     * The message goes to standard output and the stack trace to standard error.
     */
    private static void logError(String message, Exception exception) {
        System.out.println(String.format(MESSAGE_FORMAT, message));
        exception.printStackTrace();
        System.out.flush();
    }
    
    /**
     * Groups model entries by project. projectNames keeps first-seen order, because the HashMap
     * does not.
     */
    private static final class ScanResult {
        
        private final List<String> projectNames = new ArrayList<>();
        private final Map<String, List<ProcessModelInfo>> processInfo = new HashMap<>();
        
        void addModelFiles(String processProject, String processName, File processModelDir) {
            // record each project only once
            if (!processInfo.containsKey(processProject)) {
                projectNames.add(processProject);
            }
            ProcessModelInfo pmi = new ProcessModelInfo();
            pmi.setProcessName(processName);
            pmi.setProcessFile(getProcessFileWithExtension(processName, processModelDir, ".process"));
            pmi.setProcessImageJPG(getProcessFileWithExtension(processName, processModelDir, ".jpg"));
            pmi.setProcessImageSVG(getProcessFileWithExtension(processName, processModelDir, ".svg"));
            List<ProcessModelInfo> processModelList = processInfo.computeIfAbsent(processProject, x->new ArrayList<>());
            processModelList.add(pmi);
        }
        
        List<String> getProjectNames() {
            // Callers get a read-only view, so they cannot change projectNames.
            return Collections.unmodifiableList(projectNames);
        }

        List<ProcessModelInfo> getProjectModels(String projectName) {
            // Returns the stored list itself, not a copy.
            return processInfo.get(projectName);
        }
    }

    /**
     * Holds the name and derived file paths for one model folder; any of these files may be
     * absent.
     */
    private static final class ProcessModelInfo {
        
        private String processName;
        private File processFile;
        private File processImageFileJPG;
        private File processImageFileSVG;

        public ProcessModelInfo() {
        }
        
        public void setProcessName(String processName) {
            this.processName = processName;
        }

        public void setProcessFile(File processFile) {
            this.processFile = processFile;
        }
        
        public void setProcessImageJPG(File processImageFileJPG) {
            this.processImageFileJPG = processImageFileJPG;
        }
                
        public void setProcessImageSVG(File processImageFileSVG) {
            this.processImageFileSVG = processImageFileSVG;
        }
        
        public String getProcessName() {
            return processName;
        }
        
        public File getProcessFile() {
            return processFile;
        }
        
        public File getProcessImageFileJPG() {
            return processImageFileJPG;
        }
        
        public File getProcessImageFileSVG() {
            return processImageFileSVG;
        }
        
        public boolean isValid() {
            // only the .process file is checked
            return processFile.exists();
        }        
    }
    
}
