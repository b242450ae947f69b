/*
 * Runs the deployer-side operations for business process assets on this server: delivering,
 * verifying, listing, activating, checkpointing, rolling back, deactivating and finding
 * references. Each public operation reads its request document from a namespaced pipeline key such
 * as "tns:Checkpoint", does its work, and writes a reply under the matching "...Response" key.
 * Delivered and checkpointed artifacts are stored through a file-based PersistenceManager. Process
 * definitions are read from and written to the ProcessAudit database through
 * ProcessAuditJDBCConnection. Progress and failures collect in the static messages list. Several
 * operations reset that list on entry, then turn it into IData messages with a success flag that
 * is false when any ErrorMessage was added. Nearly all working state lives in static fields that
 * one helper sets and a later one reads, so overlapping calls share and overwrite it.
 */
package wm.designer.deployer;

import com.softwareag.deployer.common.persistence.CheckpointedArtifact;
import com.softwareag.deployer.common.persistence.DeliveredArtifact;
import com.softwareag.deployer.common.persistence.PersistenceException;
import com.softwareag.deployer.common.persistence.PersistenceManager;
import com.softwareag.deployer.common.persistence.factory.PersistenceManagerFactory;
import com.webmethods.core.xml.XmlFile;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetImplementation;
import com.webmethods.deployer.common.acdl.AcdlAssetImplementationDetail;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAssetBuildDatum;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.webmethods.process.metadatadeployer.MetadataDeployer;
import com.webmethods.process.metadatadeployer.ProcessAuditJDBCConnection;
import com.webmethods.process.model.IBusinessProcessDiagram;
import com.webmethods.process.model.impl.BusinessProcessDiagram;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.Base64;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import wm.designer.Debug;
import wm.designer.Modeler;
import wm.designer.ModelerConstants;
import wm.designer.ModelerUtils;

/** WM SPI implementation class */
public final class spiImpl implements ModelerConstants {

	/**
	 * Path of the .process file that getBpdFromAssetArtifact writes under the processes config
	 * directory. deployMetadata and setQoS pass it to MetadataDeployer. testCheckpoint clears it
	 * before deploying, so the deployer then gets a null path.
	 */
	private static String bpdFilePath = null;
	/**
	 * Second segment of the file-safe process id, for example "Order" for "pkg/Order"; importModel
	 * provisions under this name.
	 */
	private static String bpdModelName = null;
	/**
	 * First segment of the file-safe process id, for example "pkg" for "pkg/Order"; importModel
	 * uses it as the project.
	 */
	private static String bpdModelPackage = null;
	private static String proId = null;
	/**
	 * Taken from the "processId" implementation detail of the composite's first asset.
	 * getBpdFromAssetArtifact nulls it first, so a composite without that detail makes
	 * getBpdFromComposite throw instead of reusing the previous artifact's id.
	 */
	private static String processId = null;
	/**
	 * Fallback asset name that ResponseMessage.getMessageAsIData writes when a message was built
	 * without its own asset name.
	 */
	private static String processAssetName = null; // fullName
	/**
	 * Display name of the composite's first asset, read as slash-separated. getProcessName takes
	 * the text after the last '/', and getBpdFromCompositePE takes the text before the first '/'
	 * as the project.
	 */
	private static String processAssetDisplayName = null;
	/**
	 * JPG and SVG images read from files beside the unzipped .process file; both are null when the
	 * binary is plain XML or when the image file is absent.
	 */
	private static byte[] processImageJPG = null;
	private static byte[] processImageSVG = null;
	/**
	 * Value of the composite's "build.version" build datum. MetadataDeployer receives it, and it
	 * stays at the previous composite's value when the datum is missing.
	 */
	private static String abeBuildVersion = null; //ABE Version

	/**
	 * Selects the deployment branch: "dboprocess" goes through the model repository calls, while
	 * any other value uses QoS and a package rescan. It starts as "bpmprocess" and is overwritten
	 * from each composite, checkpoint request or checkpoint property set. It is also reported as
	 * assetType on every message.
	 */
	private static String implementationType = "bpmprocess";
	/**
	 * Composite name of the artifact being checkpointed or rolled back; it goes into rollback
	 * messages and the checkpoint properties.
	 */
	private static String compositeName = null;
	/**
	 * Only these two namespace strings are accepted by the operations that check productNamespace;
	 * any other value makes them skip their work.
	 */
	private static final String BPM_TYPE = "BPM";
	private static final String PROCESS_TYPE = "ProcessModel";
	
	/**
	 * Messages for the reply of the operation in progress. It is replaced by a new list at the
	 * start of DeployObjectsWithACDLImpl, ActivateCheckpoint, DeleteAssets, ActivateDeployment and
	 * Checkpoint, and helpers append to whichever list is current.
	 */
	private static List<ResponseMessage> messages = null;
	/**
	 * Created once by getPersistenceManager and reused for every later delivery and checkpoint
	 * call.
	 */
	private static PersistenceManager pm = null;
	/**
	 * Absolute path of the "replicate" directory behind pm; it is quoted in the checkpoint success
	 * message.
	 */
	private static String deploymentDirName = null;

	private static ByteArrayOutputStream bmodelDef = new ByteArrayOutputStream();

	/**
	 * Kinds of file a composite binary may hold; getFileType returns the file suffix or, for
	 * CONFIG, the plain name.
	 */
	public enum FileType {
		CONFIG("config"),
		IPROCESS(".iprocess"),
		PROCESS(".process");
		
		private String fileType = null;
		FileType(String type) {
			this.fileType = type;
		}
		public String getFileType() {
			return this.fileType;
		}
	}
	
	/**
	 * First asset of the most recently loaded composite. DeployObjectsWithACDLImpl reads its
	 * properties right after getBpdFromAssetArtifact sets it.
	 */
	private static AcdlAsset processAsset = null;
	
	// key maps used for copying to/from ResultSet and IData documents
	private static Map<String, String> keyMapTransDef = new HashMap<String, String>();
	/**
	 * Like keyMapTransDef, each map is filled only by initKeyMap; a column missing from its map
	 * becomes a null key in the row map passed to the insert methods.
	 */
	private static Map<String, String> keyMapStepDef = new HashMap<String, String>();
	private static Map<String, String> keyMapImageDef = new HashMap<String, String>();
	private static Map<String, String> keyMapCustomDef = new HashMap<String, String>();
	private static Map<String, String> keyMapProcessDef = new HashMap<String, String>();


	/** Shared instance */
	static final spiImpl _instance = new spiImpl();

	/**
	 * Creates a new instance of this class
	 * 
	 * @return new instance.
	 */
	static spiImpl _newInstance() {
		// Each call returns a separate object, but all state is static, so instances share it.
		return new spiImpl();
	}

	/**
	 * casts the object 'o' to the type of this class
	 * 
	 * @param o POJO
	 * @return Object cast to the type of this class
	 */
	static spiImpl _cast(Object o) {
		// Throws ClassCastException when o is not an spiImpl; null passes through as null.
		return (spiImpl) o;
	}

	/**
	 * Deploys the delivered asset artifacts with their ACDL.
	 * 
	 * @param pipeline input
	 * @throws ServiceException 
	 */
	public static final void DeployObjectsWithACDLImpl(IData pipeline) throws ServiceException {

		// Started fresh so that messages from an earlier operation do not appear in this reply;
		// getBpdFromAssetArtifact, deployMetadata and reportError append to this list.
		messages = new ArrayList<ResponseMessage>();
		
		IDataCursor pipelineCursor = pipeline.getCursor();

		IData deployObjectsWithACDLRequest = IDataUtil.getIData(pipelineCursor, "tns:DeployObjectsWithACDLRequest");
		// The request is taken out of the pipeline before the reply is added, so only the response
		// key remains for the caller.
		IDataUtil.remove(pipelineCursor, "tns:DeployObjectsWithACDLRequest");
		// A missing flag means a real deployment.
		boolean simulate = IDataUtil.getBoolean(pipelineCursor, "simulate", false);
		pipelineCursor.destroy();

		IDataCursor requestCursor = deployObjectsWithACDLRequest.getCursor();

		IData[] assetArtifacts = IDataUtil.getIDataArray(requestCursor, "dx:assetArtifacts");

		requestCursor.destroy();

		// With no artifacts nothing is deployed and the reply carries an empty message array.
		if (null != assetArtifacts) {
			try {
				// One connection serves every artifact in the request.
				ProcessAuditJDBCConnection conn = getLocalProcessAuditConnection();

				for (IData assetArtifact : assetArtifacts) {
					// Sets processAsset, processAssetDisplayName, implementationType, processId
					// and bpdFilePath as side effects, and the statements below read them, so this
					// call must come first for each artifact.
					IBusinessProcessDiagram bpd = getBpdFromAssetArtifact(assetArtifact);
					deployMetadata(bpd, conn, simulate);

					// Provisioning to central storage runs only for real "dboprocess" deployments,
					// and only after the metadata is in the database.
					if ("dboprocess".equalsIgnoreCase(spiImpl.implementationType) && !simulate) {
						importModel(bpd, bpdFilePath);
					}

					// Properties of the composite's first asset carry the runtime settings applied
					// below.
					List<AcdlAssetProperty> props = processAsset.getProperties();

					// defaults
					String logLevel = "5";
					// Step ID to flag value; setQoS later keeps only steps whose value is "true",
					// ignoring case.
					Map<String, String> resubmits = new HashMap<String, String>();

					// A simulation records its outcome without applying any property.
					if (simulate) {
						ResponseMessage m = new ResponseMessage(getProcessName(processAssetDisplayName), "Simulated: " + processAssetDisplayName);
						messages.add(m);
					} else {

						// Only the first value of each property is used, and properties with empty
						// value lists are skipped. Example: loggingLevel ["7"] sets logLevel to
						// "7", which setQoS caps to "5". Any other name, for example "step12"
						// ["true"], is taken as a step ID.
						for (AcdlAssetProperty prop : props) {
							if (prop.getName().equals("executionEnabled")) {
								if (!prop.getValues().isEmpty()) {
									setExecutionEnabled(bpd, conn, spiImpl.implementationType, Boolean.parseBoolean(prop.getValues().get(0)));
								}
							} else if (prop.getName().equals("trackingEnabled")) {
								if (!prop.getValues().isEmpty()) {
									setTrackingEnabled(bpd, conn, Boolean.parseBoolean(prop.getValues().get(0)));
								}
							} else if (prop.getName().equals("loggingLevel")) {
								if (!prop.getValues().isEmpty()) {
									logLevel = prop.getValues().get(0);
								}
							} else { // assume the property name is an stepID for enabling resubmission
								if (!prop.getValues().isEmpty()) {
									resubmits.put(prop.getName(), prop.getValues().get(0));
								}
							}
						}

						// QoS settings and the package rescan apply only to non-dbo processes.
						if (!"dboprocess".equalsIgnoreCase(spiImpl.implementationType)) {
							// setQoS for non dbo processes
							setQoS(bpd, logLevel, resubmits, conn);
							// Rescans the process package so the server picks up the newly written
							// process; processId here is the one getBpdFromComposite set for this
							// artifact.
							ModelerUtils.scanPackage(bpd.getPackageName(), spiImpl.processId, bpd.getProcessVersion());
						}

						ResponseMessage m = new ResponseMessage(getProcessName(processAssetDisplayName), "Deployed: " + processAssetDisplayName);
						messages.add(m);
					}
				}
			}
			catch (Exception e) {
				// An exception ends the loop, so later artifacts in the same request are not
				// deployed; the error is tagged with the display name of the artifact last loaded.
				reportError(processAssetDisplayName, "DeployObjectsWithACDLImpl", e);
			}
		}

		// Unlike the other operations, this reply holds only the message list and no "successful"
		// flag.
		IData[] idataMessages = new IData[messages.size()];
		int i = 0;
		for (ResponseMessage message : messages) {
			idataMessages[i] = message.getMessageAsIData();
			i++;
		}

		IData response = IDataFactory.create();
		IDataCursor responseCursor = response.getCursor();
		IDataUtil.put(responseCursor, "dx:acdlMessages", idataMessages);
		responseCursor.destroy();

		pipelineCursor = pipeline.getCursor();
		// ActivateDeployment reads back the messages list itself rather than this reply.
		IDataUtil.put(pipelineCursor, "tns:DeployObjectsWithACDLResponse", response);
		pipelineCursor.destroy();
	}

	/**
	 * Returns the text after the last '/', for example "Order" for "proj/folder/Order". It returns
	 * null for null, empty or slash-free names, so the message then carries a null asset name.
	 */
	private static String getProcessName(String processAssetDisplayName) {
		
		String processName = null;
		if (processAssetDisplayName != null && !processAssetDisplayName.isEmpty()) {
			int index = processAssetDisplayName.lastIndexOf("/");
			if (index != -1) {
				processName = processAssetDisplayName.substring(index+1);
			}
		}
		return processName;
	}
	
	/**
	 * Wraps the caller's pipeline as the "tns:ActivateCheckpoint" request and runs the rollback;
	 * the reply is written into the wrapper document.
	 */
	public static final void testRollback(IData pipeline) {
		IData activateCheckpointIData = IDataFactory.create();
		IDataCursor cursor = activateCheckpointIData.getCursor();
		IDataUtil.put(cursor, "tns:ActivateCheckpoint", pipeline);
		cursor.destroy();

		ActivateCheckpoint(activateCheckpointIData);
	}

	/**
	 * Wraps the caller's pipeline as the "tns:DeleteCheckpoint" request, so the pipeline must hold
	 * "checkpointId".
	 */
	public static final void testDeleteCheckpoint(IData pipeline) throws Exception {
		IData deleteCheckpoint = IDataFactory.create();
		IDataCursor cursor = deleteCheckpoint.getCursor();
		IDataUtil.put(cursor, "tns:DeleteCheckpoint", pipeline);
		cursor.destroy();

		DeleteCheckpoint(deleteCheckpoint);
	}

	/**
	 * Builds a VerifyAssets request holding one asset identifier copied from the caller's
	 * pipeline, then copies the reply back. The "type" entry defaults to "activate" when missing
	 * or empty, and it is set before the copy so the identifier includes it.
	 */
	public static final void testVerifyAssets(IData pipeline) throws Exception {

		IData verifyAsset = IDataFactory.create();
		IDataCursor cursor = verifyAsset.getCursor();
		IDataUtil.put(cursor, "productNamespace", spiImpl.BPM_TYPE);

		IDataCursor pipeCursor = pipeline.getCursor();
		String type = IDataUtil.getString(pipeCursor, "type");
		
		if (type == null || (type != null && type.length() == 0)) {
			IDataUtil.put(pipeCursor, "type", "activate");
		}
		else {
			IDataUtil.put(pipeCursor, "type", type);
		}
		pipeCursor.destroy();

		IData[] assets = new IData[1];
		assets[0] = IDataUtil.clone(pipeline);
		IDataUtil.put(cursor, "tns:assetIdentifiers", assets);
		cursor.destroy();

		IData pipe = IDataFactory.create();
		cursor = pipe.getCursor();
		IDataUtil.put(cursor, "tns:VerifyAssets", verifyAsset);
		cursor.destroy();
		
		VerifyAssets(pipe);

		IDataCursor responseCursor = pipe.getCursor();
		IData response = IDataUtil.getIData(responseCursor, "tns:VerifyAssetsResponse");
		responseCursor.destroy();

		IDataCursor pipelineCursor = pipeline.getCursor();
		IDataUtil.put(pipelineCursor, "tns:VerifyAssetsResponse", response);
		pipelineCursor.destroy();
		
	}
	
	/**
	 * Removes a checkpoint in two stages: first the deploy rows in the database, then the
	 * checkpointed files. A database failure propagates to the caller and leaves the files in
	 * place, while a file failure is only logged.
	 */
	public static final void DeleteCheckpoint(IData pipeline) throws Exception {
		
		IDataCursor pipelineCursor = pipeline.getCursor();
		IData checkPointIData = IDataUtil.getIData(pipelineCursor, "tns:DeleteCheckpoint");
		pipelineCursor.destroy();
		
		IDataCursor checkPointCursor = checkPointIData.getCursor();
		String checkpointID = IDataUtil.getString(checkPointCursor, "checkpointId");
		checkPointCursor.destroy();
		
		ProcessAuditJDBCConnection conn = getLocalProcessAuditConnection();
		conn.deleteFromProcessDeployTable(checkpointID);
		
		try {
			PersistenceManager fileManager = getPersistenceManager();
			fileManager.deleteCheckpointedArtifacts(checkpointID);	
		}
		catch (Exception e) {
			logError("DeleteCheckpoint", e);
		}
		
	}

	/**
	 * Wraps the caller's pipeline as the "tns:DeleteDeliveredArtifacts" request, so the pipeline
	 * must hold "deploymentId".
	 */
	public static final void testDeleteDeliveredArtifacts(IData pipeline) {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "tns:DeleteDeliveredArtifacts", pipeline);
		cursor.destroy();
		
		DeleteDeliveredArtifacts(data);
	}
	

	/**
	 * Reads the ACDL and process files named in the pipeline, Base64-encodes each, and delivers
	 * them as a single artifact under the given deploymentId. File errors are logged and nothing
	 * is delivered.
	 */
	public static final void testDeliverArtifacts(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		
		String acdlFilename = IDataUtil.getString(cursor, "acdlFile");
		String processFilename = IDataUtil.getString(cursor, "processFile");
		String deploymentId = IDataUtil.getString(cursor, "deploymentId");
		String productNamespace = spiImpl.BPM_TYPE;
		cursor.destroy();
		
		File acdlFile = new File(acdlFilename);
		File processFile = new File(processFilename);
		
		FileInputStream acdlIn = null;
		FileInputStream processIn = null;
		try {
			acdlIn = new FileInputStream(acdlFile);
			processIn = new FileInputStream(processFile);
			
			// The buffer is sized from available() and filled by one read call.
			int available = acdlIn.available();
			byte acdlBytes[] = new byte[available];
			acdlIn.read(acdlBytes);
			available = processIn.available();
			byte processBytes[] = new byte[available];
			processIn.read(processBytes);
			
			IData deliverAssetData = IDataFactory.create();
			IData[] artifacts = new IData[1];
			
			IData artifactsData = IDataFactory.create();
			cursor = artifactsData.getCursor();
			
			// DeliverArtifacts Base64-decodes these strings back to bytes through
			// getArtifactStream.
			IDataUtil.put(cursor, "acdl", new String(getBase64(acdlBytes)));
			IDataUtil.put(cursor, "binary", new String (getBase64(processBytes)));
			
			cursor.destroy();
			
			cursor = deliverAssetData.getCursor();
			artifacts[0] = artifactsData;
			IDataUtil.put(cursor, "artifacts", artifacts);
			IDataUtil.put(cursor, "productNamespace", productNamespace);
			IDataUtil.put(cursor, "deploymentId", deploymentId);
			cursor.destroy();	
			
			IData deliverAssetPipe = IDataFactory.create();
			
			cursor = deliverAssetPipe.getCursor();
			IDataUtil.put(cursor, "tns:DeliverArtifacts", deliverAssetData);
			cursor.destroy();
			
			DeliverArtifacts(deliverAssetPipe);			
		}
		catch(FileNotFoundException e) {
			logError("testDeliverArtifacts", e);
		}
		catch (IOException e) {
			logError("testDeliverArtifacts", e);
		}
		finally {
			if (acdlIn != null) {
				try {
					acdlIn.close();
				} catch (IOException e) {}
			}
			if (processIn != null) {
				try {
					processIn.close();
				} catch (IOException e) {}
			}
		}
		
	}
	
	
	/**
	 * Builds a Checkpoint request for one artifact, reading the process file and ACDL from disk,
	 * and can deploy the metadata first. Checkpoint takes the model version from the
	 * "compositeName" value, so acdlFile must end in a ".(version)" suffix, such as
	 * "pkg_Order.(2)".
	 */
	public static final void testCheckpoint(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		
		String acdlFilename = IDataUtil.getString(cursor, "acdlFile");
		String processFilename = IDataUtil.getString(cursor, "processFile");
		String checkpointId = IDataUtil.getString(cursor, "checkpointId");
		boolean deploy = IDataUtil.getBoolean(cursor, "deploy", false);
		String productNamespace = spiImpl.BPM_TYPE;
		cursor.destroy();
		
		File acdlFile = new File(acdlFilename);
		File processFile = new File(processFilename);
		
		FileInputStream acdlIn = null;
		FileInputStream processIn = null;
		
		// The outer request document is filled through cursor across the whole try block and is
		// only wrapped into checkpointPipe at the end.
		IData checkpointPipe = IDataFactory.create();
		IData tnsCheckpoint = IDataFactory.create();
		cursor = tnsCheckpoint.getCursor();
		IDataUtil.put(cursor, "productNamespace", productNamespace);
		IDataUtil.put(cursor, "checkpointId", checkpointId);
		
		try {
			
			IData[] artifacts = new IData[1];
			artifacts[0] = IDataFactory.create();
			IDataCursor artifactCursor = artifacts[0].getCursor();
			IDataUtil.put(artifactCursor, "compositeName", acdlFilename);
			IDataUtil.put(artifactCursor, "productNamespace", productNamespace);
			
			acdlIn = new FileInputStream(acdlFile);
			processIn = new FileInputStream(processFile);
			
			int available = acdlIn.available();
			byte acdlBytes[] = new byte[available];
			acdlIn.read(acdlBytes);
			
			IData[] assets = new IData[2];
			assets[0] = IDataFactory.create();
			IDataCursor assetCursor = assets[0].getCursor();
			
			IBusinessProcessDiagram bpd = null;
			//another way to get AcdlCompositeAsset
			AcdlManager am = new AcdlManager();
			// Loads the composite from the file path instead of from a Base64 stream as the
			// delivery path does.
			AcdlCompositeAsset composite = am.loadFromFile(acdlFilename);
			
			// Sets implementationType and processId as side effects; both are written into the
			// request below.
			bpd = getBpdFromComposite(composite, new ByteArrayInputStream(processIn.readAllBytes()));
			IDataUtil.put(artifactCursor, "compositeType", spiImpl.implementationType);

			if (deploy) {
				// Clearing the path means MetadataDeployer is built without a .process file path
				// for this direct deployment.
				bpdFilePath = null;
				deployMetadata(bpd, getLocalProcessAuditConnection(), false);
			}
			
			// The two identifiers reuse "type" to carry a value: the model version under id
			// "ModelVer" and the process id under id "processId".
			assetCursor = assets[0].getCursor();
			IDataUtil.put(assetCursor, "id", "ModelVer");
			IDataUtil.put(assetCursor, "type", bpd.getProcessVersion());
			assetCursor.destroy();
			
			assets[1] = IDataFactory.create();
			assetCursor = assets[1].getCursor();
			IDataUtil.put(assetCursor, "id", "processId");
			IDataUtil.put(assetCursor, "type", spiImpl.processId);			
			assetCursor.destroy();
			
			IDataUtil.put(artifactCursor, "assets", assets);
			artifactCursor.destroy();
			
			IDataUtil.put(cursor, "artifacts", artifacts);
			cursor.destroy();	
			
			cursor = checkpointPipe.getCursor();			
			IDataUtil.put(cursor, "tns:Checkpoint", tnsCheckpoint);
			cursor.destroy();
			
			// Checkpoint resets the message list and writes "tns:CheckpointResponse", which is
			// copied back to the caller's pipeline.
			Checkpoint(checkpointPipe);

			IDataCursor responseCursor = checkpointPipe.getCursor();
			IData response = IDataUtil.getIData(responseCursor, "tns:CheckpointResponse");
			responseCursor.destroy();

			IDataCursor pipelineCursor = pipeline.getCursor();
			IDataUtil.put(pipelineCursor, "tns:CheckpointResponse", response);
			pipelineCursor.destroy();
						
		} catch (Exception e) {
			logError("testCheckpoint", e);
		} finally {
			if (acdlIn != null) {
				try {
					acdlIn.close();
				} catch (IOException e) {}
			}
			if (processIn != null) {
				try {
					processIn.close();
				} catch (IOException e) {}
			}
		}		
	}
	
	/**
	 * Adds the keys shared by all key maps
	 * @param keyMap
	 */
	private static final void addSimilarKeys(Map<String, String> keyMap) {
		
		// Every key map starts with these three identity columns, so each row map carries procID,
		// modelversion and deploymentversion keys.
		keyMap.put("PROCESSKEY", "procID");
		keyMap.put("MODELVERSION", "modelversion");
		keyMap.put("DEPLOYMENTVERSION", "deploymentversion");
		
	}
	
	/**
	 * Must run before the process*Data routines, which look up each column's key here. Calling it
	 * again puts the same pairs again, so repeated calls leave the maps unchanged.
	 */
	private static final void initKeyMap() {
		
		addSimilarKeys(keyMapTransDef);
		
		// get tansition definition key mapping
		keyMapTransDef.put("SOURCESTEPID","nodeID");
		keyMapTransDef.put("TARGETSTEPID","tarNodeID");
		keyMapTransDef.put("SOURCEX","srcX");
		keyMapTransDef.put("SOURCEY","srcY");
		keyMapTransDef.put("TARGETX","tarX");
		keyMapTransDef.put("TARGETY","tarY");
		keyMapTransDef.put("VISUALTYPE","lineStyle");
		keyMapTransDef.put("TYPE","isDataConn");
		keyMapTransDef.put("LABEL","connLabel");
		keyMapTransDef.put("CONDITION_","condString");
		keyMapTransDef.put("LEVELCHANGE","levelChange");
		
		addSimilarKeys(keyMapStepDef);
		
		// get step definition key mapping
		keyMapStepDef.put("STEPID","nodeID");
		keyMapStepDef.put("STEPLABEL","nodeLabel");
		keyMapStepDef.put("DESCRIPTION","nodeDesc");
		keyMapStepDef.put("TYPE","type");
		keyMapStepDef.put("IS_START","startNodes");
		keyMapStepDef.put("IS_STOP","stopNodes");
		keyMapStepDef.put("ICON","stepIcon");
		keyMapStepDef.put("ICON_X","stepDimX");
		keyMapStepDef.put("ICON_Y","stepDimY");
		keyMapStepDef.put("ICON_WIDTH","stepDimW");
		keyMapStepDef.put("ICON_HEIGHT","stepDimH");
		keyMapStepDef.put("SERVER","serverDesc");
		keyMapStepDef.put("COMPONENT","component");
		keyMapStepDef.put("SUBPROCESSKEY","key");
		keyMapStepDef.put("INLINESTEPID","parentNodeId");
		keyMapStepDef.put("REFSTEPID","refStepId");
		
		addSimilarKeys(keyMapProcessDef);
		
		keyMapProcessDef.put("PROCESSLABEL","label");
		keyMapProcessDef.put("PROCESSPATH","path");
		keyMapProcessDef.put("DESCRIPTION","description");
		keyMapProcessDef.put("CREATEDBY","creator");
		keyMapProcessDef.put("SINGLESTOP","singleStop");
		keyMapProcessDef.put("STOPCOUNT","stopNodeSize");
		keyMapProcessDef.put("TYPE","processType");
		keyMapProcessDef.put("TRACKINGENABLED","trackingenabled");
		keyMapProcessDef.put("LOGGINGLEVEL","minLogLevel");
		keyMapProcessDef.put("VOLATILETRACKING","volTracking");
		keyMapProcessDef.put("VOLATILETRANSITIONS","volTransitions");
		keyMapProcessDef.put("OPTIMIZELOCALLY","optimizeLocally");
		keyMapProcessDef.put("PROCESSFILE","processFile");
		keyMapProcessDef.put("ABEBUILDVERSION","abeBuildVersion");
		
		addSimilarKeys(keyMapCustomDef);
		
		keyMapCustomDef.put("STEPID","nodeID");
		keyMapCustomDef.put("DOCUMENTTYPE","docType");
		keyMapCustomDef.put("DOCUMENTNAME","docName");
		keyMapCustomDef.put("FIELDNAME","fieldName");
		keyMapCustomDef.put("FIELDALIAS","fieldAlias");
		keyMapCustomDef.put("FIELDTYPE","fieldType");
		keyMapCustomDef.put("TYPE","dataItemType");
		keyMapCustomDef.put("INPUTFIELD","isInput");
		
		addSimilarKeys(keyMapImageDef);
		keyMapImageDef.put("STEPID","stepID");			
		keyMapImageDef.put("PROCESSIMAGE","image");
		keyMapImageDef.put("TYPE","imageType");
		keyMapImageDef.put("WIDTH","imageWidth");
		keyMapImageDef.put("HEIGHT","imageHeight");
		
	}
	
	/**
	 * Rolls back to a checkpoint: it restores the audit tables from the checkpointed deployment
	 * version and then restores the dbo storage state. The reply's success flag reflects any
	 * ErrorMessage added along the way.
	 */
	public static final void ActivateCheckpoint(IData pipeline) {

		messages = new ArrayList<ResponseMessage>();
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		IData activateCheckPointIData = IDataUtil.getIData(pipelineCursor, "tns:ActivateCheckpoint");
		pipelineCursor.destroy();
		
		IDataCursor checkPointCursor = activateCheckPointIData.getCursor();
		String checkpointID = IDataUtil.getString(checkPointCursor, "checkpointId");
		
		// Header entry so the reply always holds at least one message.
		ResponseMessage m = new ResponseMessage("Rollback");
		messages.add(m);

		try {
			// The returned connection is not kept; this call only makes a database lookup failure
			// end the rollback early through the catch below.
			getLocalProcessAuditConnection();

			// set up the column-to-key maps
            initKeyMap();
	
			// Audit-table assets are restored before dbo storage assets. Passing false means the
			// changes are committed rather than rolled back.
			activateCheckpointedAssets(checkpointID, false);
			activateCheckpointedDBOStorageAssets(checkpointID, false);
		}
		catch (Exception e) {
			// logError adds no message, so a failure caught here alone does not set "successful"
			// to false.
			logError("ActivateCheckpoint", e);
		}
		
		IData[] idataMessages = new IData[messages.size()];
		int i = 0;
		boolean success = true;
		for (ResponseMessage message : messages) {
			if (message instanceof ErrorMessage) {
				success = false;
			}
			idataMessages[i] = message.getMessageAsIData();
			i++;
		}
		
		IData response = IDataFactory.create();
		IDataCursor responseCursor = response.getCursor();
		IDataUtil.put(responseCursor, "successful", success);
		IDataUtil.put(responseCursor, "messages", idataMessages);
		responseCursor.destroy();
		
		pipelineCursor = pipeline.getCursor();
		IDataUtil.put(pipelineCursor, "tns:ActivateCheckpointResponse", response);
		pipelineCursor.destroy();
		
	}
	
	/**
	 * Copies each transition row of the checkpointed version into a map whose keys come from
	 * keyMapTransDef. Coordinates are read as double, visual type and level change as int, the
	 * type flag as boolean, and the rest as strings. The DEPLOYMENTVERSION column is replaced by
	 * deployVer, the new version chosen by processProcessDefData. Every row is read before any
	 * insert. A SQLException is reported and rethrown, so the caller rolls back.
	 */
	private static void processTransDefData(ResultSet transDefData, ProcessAuditJDBCConnection conn, int deployVer) throws SQLException {
		// get transition definitions for the process
		String columns[] = ProcessAuditJDBCConnection.TRANS_DEF_COL;
		List<Map> processTransDefList = new ArrayList<Map>();
		try {
			
			while (transDefData.next()) {
				Map<String, Object> transitionDef = new HashMap();
				for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
	
					String column = columns[columnIndex];
	
					if ("DEPLOYMENTVERSION".equals(column)) {
						continue;
					}
	
					if ("SOURCEX".equals(column)){
						transitionDef.put(keyMapTransDef.get(column), transDefData.getDouble(column));
					} else if ("SOURCEY".equals(column)){
						transitionDef.put(keyMapTransDef.get(column), transDefData.getDouble(column));
					} else if ("TARGETX".equals(column)){
						transitionDef.put(keyMapTransDef.get(column), transDefData.getDouble(column));
					} else if ("TARGETY".equals(column)){
						transitionDef.put(keyMapTransDef.get(column), transDefData.getDouble(column));
					} else if ("VISUALTYPE".equals(column)){
						transitionDef.put(keyMapTransDef.get(column), transDefData.getInt(column));
					} else if ("TYPE".equals(column)){
						transitionDef.put(keyMapTransDef.get(column), transDefData.getBoolean(column));
					} else if ("LEVELCHANGE".equals(column)){
						transitionDef.put(keyMapTransDef.get(column), transDefData.getInt(column));
					} else {
						transitionDef.put(keyMapTransDef.get(column), transDefData.getString(column));
					}
				}			
				// Stamps the new deployment version so the copied rows form a new deployment
				// instead of duplicating the old one.
				transitionDef.put("deploymentversion", deployVer);
				processTransDefList.add(transitionDef);
			}
	
			// write the lists of definitions to the local database
			for (Map transitionDef : processTransDefList) {
				conn.insertToTransDefTable(transitionDef);
			}
			
			// A success message is added only when at least one row was copied.
			if (!processTransDefList.isEmpty()) {
				ResponseMessage m = new ResponseMessage("Rollback: " + spiImpl.compositeName + "(WMSTEPTRANSITIONDEFINITION) successful");
				messages.add(m);
			}
		}
		catch (SQLException e) {
			reportError("processTransDefData", e);
			throw e;
		}
	}
	
	/**
	 * Same pattern as processTransDefData for step rows. Step type is read as int, the start and
	 * stop flags as boolean, the icon as raw bytes, and its geometry as double. Rows are restamped
	 * with deployVer and inserted one by one after all are read.
	 */
	private static void processProcessStepDefData(ResultSet processStepDefData, ProcessAuditJDBCConnection conn, int deployVer) throws SQLException {
		// get step definitions and convert values
        String columns[] = ProcessAuditJDBCConnection.STEP_DEF_COL;
        List<Map> processStepDefList = new ArrayList<Map>();
        try {
			while (processStepDefData.next()) {
			    Map<String, Object> stepDef = new HashMap();
			    for (int lp = 0; lp < columns.length; lp++) {
	
			        String column = columns[lp];
	
			        if ("DEPLOYMENTVERSION".equals(column)) {
			            continue;
			        }
	
			        if ("TYPE".equals(column)){
			            stepDef.put(keyMapStepDef.get(column), processStepDefData.getInt(column));
			        } else if ("IS_START".equals(column)){
			            stepDef.put(keyMapStepDef.get(column), processStepDefData.getBoolean(column));
			        } else if ("IS_STOP".equals(column)){
			            stepDef.put(keyMapStepDef.get(column), processStepDefData.getBoolean(column));
			        } else if ("ICON".equals(column)){
			            // get icon image
			            stepDef.put(keyMapStepDef.get(column), processStepDefData.getBytes(column));
			        } else if ("ICON_X".equals(column)){
			            stepDef.put(keyMapStepDef.get(column), processStepDefData.getDouble(column));
			        } else if ("ICON_Y".equals(column)){
			            stepDef.put(keyMapStepDef.get(column), processStepDefData.getDouble(column));
			        } else if ("ICON_WIDTH".equals(column)){
			            stepDef.put(keyMapStepDef.get(column), processStepDefData.getDouble(column));
			        } else if ("ICON_HEIGHT".equals(column)){
			            stepDef.put(keyMapStepDef.get(column), processStepDefData.getDouble(column));
			        } else {
			            stepDef.put(keyMapStepDef.get(column), processStepDefData.getString(column));
			        }
			    }
			    stepDef.put("deploymentversion", deployVer);
			    processStepDefList.add(stepDef);
			}
	
			// write the step definitions to the local database
			for (Map stepDef : processStepDefList) {
				conn.insertToStepDefTable(stepDef);
			}
			
			if (!processStepDefList.isEmpty()) {
				ResponseMessage m = new ResponseMessage("Rollback: " + spiImpl.compositeName + "(WMSTEPDEFINITION) successful");
				messages.add(m);
			}
		}
        catch (SQLException e) {
        	reportError("processProcessStepDefData", e);
        	throw e;
        }
	}
	
	/**
	 * Copies process image rows, reading the image as bytes and type, width and height as int,
	 * restamps them with deployVer and inserts each one.
	 */
	private static void processProcessImageData(ResultSet processImageData, ProcessAuditJDBCConnection conn, int deployVer) throws SQLException {
		String columns[] = ProcessAuditJDBCConnection.PROCESS_IMAGE_COL;

		List<Map> processImageList = new ArrayList<Map>();
		
		try {
			while (processImageData.next()) {
				Map<String, Object> processImage = new HashMap();
				for (int lp = 0; lp < columns.length; lp++) {
					
					String column = columns[lp];
		
					if ("DEPLOYMENTVERSION".equals(column)) { 
						continue;
					}
		
					if ("PROCESSIMAGE".equals(column)){
						processImage.put(keyMapImageDef.get(column), processImageData.getBytes(column));
					} else if ("TYPE".equals(column)){
						processImage.put(keyMapImageDef.get(column), processImageData.getInt(column));
					} else if ("WIDTH".equals(column)){
						processImage.put(keyMapImageDef.get(column), processImageData.getInt(column));
					} else if ("HEIGHT".equals(column)){
						processImage.put(keyMapImageDef.get(column), processImageData.getInt(column));
					} else {
						processImage.put(keyMapImageDef.get(column), processImageData.getString(column));
					}
				}
		  		processImage.put("deploymentversion", deployVer);
		  		processImageList.add(processImage);
			}
	
			// write icon images to local database
			for (Map processImage : processImageList) {
		      conn.insertToProcessImageTable(processImage);
		    }
	
			if (!processImageList.isEmpty()){
				ResponseMessage m = new ResponseMessage("Rollback: " + spiImpl.compositeName + "(WMPROCESSIMAGE) successful");
				messages.add(m);
			}
		  
		} catch (SQLException e) {
			reportError("processProcessImageData", e);
			throw e;
		}
	}
	
	/**
	 * Copies process definition rows and returns the new deployment version that the other tables
	 * must use. For each row the version is the last deployed version of procID plus one, for
	 * example 4 becomes 5, or 1 when that lookup throws. The deployment time becomes the current
	 * time, and the enabled state is read from readConn, or 0 when that read throws. The return
	 * value is the version of the last row, and 0 when there were no rows, which the caller takes
	 * as nothing restored.
	 */
	private static int processProcessDefData(ResultSet processDefData, ProcessAuditJDBCConnection conn, ProcessAuditJDBCConnection readConn) throws SQLException {
		
		int deployVer = 0;
		
		String columns[] = ProcessAuditJDBCConnection.PROCESS_DEF_COL;
		String procID = "";
		String modelVersion = "";

		List<Map> processDefList = new ArrayList<Map>();
		try {
			while (processDefData.next()) {
				Map<String, Object> processDef = new HashMap();
				for (int lp = 0; lp < columns.length; lp++) {
	
					String column = columns[lp];
	
					// Procedure ID and model version are read once per row, on the first column,
					// because the version and enabled lookups after the loop need them.
					if (lp == 0) {
						modelVersion = processDefData.getString("MODELVERSION");
						procID = processDefData.getString("PROCESSKEY");
					}
	
					if ("SINGLESTOP".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getBoolean(column));
					} else if ("STOPCOUNT".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getInt(column));
					} else if ("TYPE".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getInt(column));
					} else if ("TRACKINGENABLED".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getInt(column));
					} else if ("TOOLVERSION".equals(column)){
						//not needed
					} else if ("LOGGINGLEVEL".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getInt(column));
					} else if ("VOLATILETRACKING".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getBoolean(column));
					} else if ("VOLATILETRANSITIONS".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getBoolean(column));
					} else if ("OPTIMIZELOCALLY".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getBoolean(column));
					} else if ("PROCESSFILE".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getBytes(column));
					} else if ("DEPLOYMENTVERSION".equals(column)) {
						// set after the column loop
					} else if ("DEPLOYMENTTIME".equals(column)) {
						// The zone affects only the Calendar fields; getTimeInMillis gives the
						// same epoch value in any zone.
						TimeZone tz = TimeZone.getTimeZone("GMT");
						Calendar calendar = Calendar.getInstance(tz);
						processDef.put("deployTime", new Timestamp(calendar.getTimeInMillis()));
					} else if ("ENABLED".equals(column)) {
						// set after the column loop
					} else if ("ABEBUILDVERSION".equals(column)){
						processDef.put(keyMapProcessDef.get(column), processDefData.getString(column));
					} else {
						processDef.put(keyMapProcessDef.get(column), processDefData.getString(column));
					}
				}
				// Looked up through readConn, a separate connection from the one doing the
				// inserts.
				try {
					deployVer = readConn.getLastDeploymentVersion(procID) + 1;
					processDef.put("deploymentversion", deployVer);
				} catch (SQLException e) {
					deployVer = 1;
					processDef.put("deploymentversion", deployVer);
				}
				// get the original enabled status of the process
				try {
					processDef.put("enabled", readConn.isProcessEnabled(procID, modelVersion));
				} catch (SQLException e) {
					processDef.put("enabled", new Integer(0));
				}
				processDefList.add(processDef);
			}			
	
			// write definitions to the local database
			for (Map processDef : processDefList) {
				conn.insertToProcessDefTable(processDef);
			}
	
			if (!processDefList.isEmpty()) {
				ResponseMessage m = new ResponseMessage("Rollback: " + spiImpl.compositeName + "(WMPROCESSDEFINITION) successful");
				messages.add(m);
			}
			// Reached only after every row is inserted, so a failing insert leaves the caller with
			// no version to continue with.
			return deployVer;
		} catch (SQLException e) {
			reportError("processProcessDefData", e);
			throw e;
		}
	}
	
	/**
	 * Copies custom tracking field rows, reading type and input flag as int, and hands the whole
	 * list to one insert call. Unlike the other tables, the success message is added even when
	 * there were no rows.
	 */
	private static void processCustomDefData(ResultSet customDefData, ProcessAuditJDBCConnection conn, int deployVer) throws SQLException {
		
		// get custom tracking fields definitions and convert values		
		List<Map> customFieldsList = new LinkedList<Map>();
		String columns[] = ProcessAuditJDBCConnection.CUSTOM_DEF_COL;
	
		try {
			while (customDefData.next()) {
				Map<String, Object> customFieldDef = new HashMap();
				for (int lp = 0; lp < columns.length; lp++) {
					
					String column = columns[lp];
					
					if ("DEPLOYMENTVERSION".equals(column)) {
						continue;
					}
					
					if ("TYPE".equals(column)){
						customFieldDef.put(keyMapCustomDef.get(column), customDefData.getInt(column));
					} else if ("INPUTFIELD".equals(column)){
						customFieldDef.put(keyMapCustomDef.get(column), customDefData.getInt(column));
					} else {
						customFieldDef.put(keyMapCustomDef.get(column), customDefData.getString(column));
					}
				}
				customFieldDef.put("deploymentversion", deployVer);
				customFieldsList.add(customFieldDef);
			}
			
			// write definitions to the local database
			conn.insertToCustomDefTable(customFieldsList);
			
			ResponseMessage m = new ResponseMessage("Rollback: " + spiImpl.compositeName + "(WMCUSTOMFIELDDEFINITION) successful");
			messages.add(m);
		}
		catch (SQLException e) {
			reportError("processCustomDefData", e);
			throw e;
		}
	}
	
	/**
	 * Builds a DeleteAssets request from one identifier copied from the caller's pipeline and
	 * copies the reply back.
	 */
	public static final void testDeleteAssets(IData pipeline) {
		IData assetIData = IDataFactory.create();
		IDataCursor cursor = assetIData.getCursor();

		//possible params: productNamespace, tns:assetIdentifiers, id, type
		IDataUtil.put(cursor, "productNamespace", spiImpl.BPM_TYPE);

		IData[] assets = new IData[1];
		assets[0] = IDataUtil.clone(pipeline);
		IDataUtil.put(cursor, "tns:assetIdentifiers", assets);

		cursor.destroy();

		IData deleteAssetsIData = IDataFactory.create();
		cursor = deleteAssetsIData.getCursor();
		IDataUtil.put(cursor, "tns:DeleteAssets", assetIData);
		cursor.destroy();

		DeleteAssets(deleteAssetsIData);

		IDataCursor responseCursor = deleteAssetsIData.getCursor();
		IData response = IDataUtil.getIData(responseCursor, "tns:DeleteAssetsResponse");
		responseCursor.destroy();

		IDataCursor pipelineCursor = pipeline.getCursor();
		IDataUtil.put(pipelineCursor, "tns:DeleteAssetsResponse", response);
		pipelineCursor.destroy();
	}

	/**
	 * Deactivates process models. For each identifier it lists the matching deployed models, calls
	 * the disable service on each one, and reports each model's previous status. Nothing, not even
	 * a reply, is written when the namespace is not one of the two accepted values.
	 */
	public static final void DeleteAssets(IData pipeline) {

		IDataCursor cursor = pipeline.getCursor();
		messages = new ArrayList<ResponseMessage>();
		
		IData deleteAssetsIData = IDataUtil.getIData(cursor, "tns:DeleteAssets");
		cursor.destroy();

		cursor = deleteAssetsIData.getCursor();

		String productNamespace = IDataUtil.getString(cursor, "productNamespace");
		IData[] artifacts = IDataUtil.getIDataArray(cursor, "tns:assetIdentifiers");

		if (spiImpl.BPM_TYPE.equals(productNamespace) || spiImpl.PROCESS_TYPE.equals(productNamespace)) {

			for (IData artifact : artifacts) {

				cursor = artifact.getCursor();

				// Lists the assets through the same request path as a caller would; the list reply
				// is written into the identifier document itself and read back just below.
				testListAssets(artifact);

				String id = IDataUtil.getString(cursor, "id");

				IData response = IDataUtil.getIData(cursor, "tns:ListAssetsResponse");

				cursor.destroy();

				cursor = response.getCursor();

				IData[] assets = IDataUtil.getIDataArray(cursor, "tns:assets");

				cursor.destroy();

				// An identifier that matches no deployed model counts as a failure.
				if (assets != null && assets.length > 0) {
					for (IData asset : assets) {
						if (asset != null) {
							IData disableProcess = IDataFactory.create();
							cursor = asset.getCursor();

							String assetID = IDataUtil.getString(cursor, "id");
							String status = IDataUtil.getString(cursor, "status");
							// Asset IDs from ListAssets have the form "processId:version", so
							// "pkg/Order:2" gives model "pkg/Order" and version "2".
							String process[] = assetID.split(":");
							cursor.destroy();

							cursor = disableProcess.getCursor();
							IDataUtil.put(cursor, "ProcessModelID", process[0]);
							IDataUtil.put(cursor, "ProcessModelVersion", process[1]);
							cursor.destroy();

							try {
								// Disable is called whatever the listed status; the status only
								// chooses the message. An already disabled model gives a warning,
								// and an unknown status gives an error.
								Service.doInvoke("wm.prt.model", "disableProcessForExecution", disableProcess);
								if ("disabled".equals(status)) {
									WarningMessage m = new WarningMessage("DeleteAsset: Model already disabled " + id);
									messages.add(m);
								} else if ("enabled".equals(status)) {
									ResponseMessage m = new ResponseMessage("DeleteAsset: Deactivated" + id);
									messages.add(m);
								} else {
									ErrorMessage error = new ErrorMessage("Failed: Deactivation of " + id);
									messages.add(error);
								}
							} catch (Exception e) {
								reportError("DeleteAssets", e);
								ErrorMessage error = new ErrorMessage("Failed: Deactivation of " + id);
								messages.add(error);
							}
						}
					}
				} else {
					ErrorMessage error = new ErrorMessage("Failed: Deactivation of " + id);
					messages.add(error);
				}
			}
			
			IData[] idataMessages = new IData[messages.size()];
			int i = 0;
			boolean success = true;
			for (ResponseMessage message : messages) {
				if (message instanceof ErrorMessage) {
					success = false;
				}
				idataMessages[i] = message.getMessageAsIData();
				i++;
			}
			
			IData response = IDataFactory.create();
			IDataCursor responseCursor = response.getCursor();
			IDataUtil.put(responseCursor, "successful", success);
			IDataUtil.put(responseCursor, "messages", idataMessages);
			responseCursor.destroy();
			
			IDataCursor pipelineCursor = pipeline.getCursor();
			IDataUtil.put(pipelineCursor, "tns:DeleteAssetsResponse", response);
			pipelineCursor.destroy();
		}
	}

	/**
	 * Removes the stored artifacts of one deployment. On success it writes an empty reply
	 * document; on a persistence failure it reports the error and writes no reply.
	 */
	public static final void DeleteDeliveredArtifacts(IData pipeline) {
		
		try {
			PersistenceManager fileManager = getPersistenceManager();
			IDataCursor cursor = pipeline.getCursor();
			IData deleteDeliveredArtifactsIData = IDataUtil.getIData(cursor, "tns:DeleteDeliveredArtifacts");
			cursor.destroy();
			
			cursor = deleteDeliveredArtifactsIData.getCursor();
			String deploymentID = IDataUtil.getString(cursor, "deploymentId");
			cursor.destroy();
			
			fileManager.deleteDeliveredArtifacts(deploymentID);
			cursor = pipeline.getCursor();
			IDataUtil.put(cursor, "tns:DeleteDeliveredArtifactsResponse", IDataFactory.create());
			cursor.destroy();
		}
		catch (PersistenceException e) {
			reportError("DeleteDeliveredArtifacts", e);
		}
	}

	/**
	 * Encodes raw bytes as Base64 text bytes, the form used in the request and reply documents.
	 */
	private static final byte[] getBase64(byte[] data) {
		return Base64.encode(data);
	}

	/**
	 * Turns a Base64 string into an in-memory stream of the decoded bytes. It returns null for
	 * null input or when decoding fails; a decode failure is also reported as an ErrorMessage.
	 */
	private static final InputStream getArtifactStream(String file) {
		InputStream stream = null;
			try {
				if (file != null){
					stream = new ByteArrayInputStream(Base64.decode(file.getBytes()));
				}
			} catch (Exception e) {
				reportError("getArtifactStream", e);
			}
		return stream;
	}

	/**
	 * Builds a ListAssets request from one identifier copied from the caller's pipeline and copies
	 * "tns:ListAssetsResponse" back; DeleteAssets calls this with each of its identifiers.
	 */
	public static final void testListAssets(IData pipeline) {
		IData assetIData = IDataFactory.create();
		IDataCursor cursor = assetIData.getCursor();

		//possible params: productNamespace, tns:assetIdentifiers, id, type
		IDataUtil.put(cursor, "productNamespace", spiImpl.BPM_TYPE);

		IData[] assets = new IData[1];
		assets[0] = IDataUtil.clone(pipeline);
		IDataUtil.put(cursor, "tns:assetIdentifiers", assets);

		cursor.destroy();

		IData listAssetsIData = IDataFactory.create();
		cursor = listAssetsIData.getCursor();
		IDataUtil.put(cursor, "tns:ListAssets", assetIData);
		cursor.destroy();

		ListAssets(listAssetsIData);

		IDataCursor responseCursor = listAssetsIData.getCursor();
		IData response = IDataUtil.getIData(responseCursor, "tns:ListAssetsResponse");
		responseCursor.destroy();

		IDataCursor pipelineCursor = pipeline.getCursor();
		IDataUtil.put(pipelineCursor, "tns:ListAssetsResponse", response);
		pipelineCursor.destroy();
	}

	/**
	 * Lists the last deployed version of each process, returned by the AuditLogAccess service, as
	 * asset entries. Each entry has type ProcessModel, id "processId:version", name and fullName
	 * "label_version", the build version, its path segments, a null parent, and a status when the
	 * enabled lookup returns one. When identifiers are given, an entry is kept for each identifier
	 * with the same id or with no id. Any exception is only logged, and then no reply is written.
	 */
	public static final void ListAssets(IData pipeline) {

		IData input, result;
		IDataCursor resultCur;
		String processName;

		IDataCursor cursor = pipeline.getCursor();

		try {

			IData listAssetsIData = IDataUtil.getIData(cursor, "tns:ListAssets");

			cursor.destroy();

			cursor = listAssetsIData.getCursor();

			String productNamespace = IDataUtil.getString(cursor, "productNamespace");
			IData[] artifacts = IDataUtil.getIDataArray(cursor, "tns:assetIdentifiers");

			cursor.destroy();

			if (spiImpl.BPM_TYPE.equals(productNamespace) || spiImpl.PROCESS_TYPE.equals(productNamespace)) {
				input = IDataFactory.create();

				result = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "getLastDeployedProcessList", input);

				resultCur = result.getCursor();
				IData[] processList = (IData[])IDataUtil.get(resultCur, "processList");
				resultCur.destroy();

				List<IData> objectKeys = new ArrayList<IData>();

				for (int i = 0; i < processList.length; i++) {

					IDataCursor processCursor = processList[i].getCursor();
					IData returnObject = IDataFactory.create();
				    cursor = returnObject.getCursor();
					processName = (String) IDataUtil.get(processCursor, "processLabel");
					cursor.insertAfter("type", spiImpl.PROCESS_TYPE);
					String processId = (String) IDataUtil.get(processCursor, "processId");
					String processVersion = (String) IDataUtil.get(processCursor, "processVersion");
					// Example: process "pkg/Order" at version "3" gives id "pkg/Order:3", which
					// DeleteAssets and GetAssetReferences split at the colon.
					String uniqueId = processId + ":" + processVersion;
					cursor.insertAfter("id", uniqueId);
					cursor.insertAfter("name", processName + "_" + processVersion);
					
					String abeBuildVersion = (String)IDataUtil.get(processCursor , "abeBuildVersion");
					cursor.insertAfter("version", abeBuildVersion);
					
					String path = IDataUtil.getString(processCursor, "processPath");
					String pathArray[] = null;
					if (null != path && !"".equals(path)) {
						// StringTokenizer skips empty segments, so "a//b/" gives ["a", "b"]; a
						// null or empty path gives an empty array.
						StringTokenizer tokens = new StringTokenizer(path, "/");
						pathArray = new String[tokens.countTokens()];
						int tokenIndex = 0;
						while(tokens.hasMoreTokens()) {
							String nextToken = tokens.nextToken();
							pathArray[tokenIndex] = nextToken;
							tokenIndex++;
						}
					} else {
						pathArray = new String[0];
					}
					cursor.insertAfter("path", pathArray);
					cursor.insertAfter("parentId", null);
					cursor.insertAfter("fullName", processName + "_" + processVersion);

					IData processData = IDataFactory.create();
					IDataCursor processDataCursor = processData.getCursor();
					IDataUtil.put(processDataCursor, "procID", processId);
					processDataCursor.destroy();							
					IData enabledData = Service.doInvoke("wm.designer.metadata.AuditLogAccess", "isProcessEnabled", processData);
					IDataCursor enabledCursor = enabledData.getCursor();							
					String enabled = IDataUtil.getString(enabledCursor, "enabled");
					if (enabled != null && enabled.length() > 0) {
						// An enabled value of 0 maps to "disabled" and any other number to
						// "enabled"; a missing or empty value leaves the status key out.
						String status = Integer.valueOf(enabled).intValue() == 0 ? "disabled" : "enabled";
						enabledCursor.destroy();
						cursor.insertAfter("status", status);						
					}

					// An entry can be added more than once when several identifiers match it, for
					// example two identifiers without ids.
					if (artifacts != null && artifacts.length > 0 ) {
							for (IData artifact : artifacts) {
								IDataCursor artifactCursor = artifact.getCursor();
								String id = IDataUtil.getString(artifactCursor, "id");
								if (id != null && id.length() > 0) {
									if (processId != null && processId.equals(id)) {
										objectKeys.add(returnObject);
									}
								} else {
									objectKeys.add(returnObject);
								}
								artifactCursor.destroy();
							}
					} else {
						objectKeys.add(returnObject);
					}
					
					cursor.destroy();
					processCursor.destroy();
				}

				IDataCursor outputPipeline = pipeline.getCursor();
				IData assets = IDataFactory.create();
				cursor = assets.getCursor();
				
				IData[] assetArray = new IData[objectKeys.size()];
				objectKeys.toArray(assetArray);
				
				IDataUtil.put(cursor, "tns:assets", assetArray);
				cursor.destroy();

				IDataUtil.put(outputPipeline, "tns:ListAssetsResponse", assets);
				outputPipeline.destroy();
			}
		}
		catch (Exception e) {
			logError("ListAssets", e);
		}
	}

	public static final void Execute( IData pipeline) {
		
	}
	
	/**
	 * Replies to a ping. For the two accepted types the reply lists the namespace and the designer
	 * package version; any other type gets an empty reply, and a missing "tns:Ping" gets no reply
	 * at all.
	 */
	public static final void Ping(IData pipeline) {

		IDataCursor cursor = pipeline.getCursor();

		IData pingIData = IDataUtil.getIData(cursor, "tns:Ping");
		
		cursor.destroy();
		
		if ( pingIData != null) {
			
			cursor = pingIData.getCursor();
			
			String type = IDataUtil.getString(cursor, "type");
			
			cursor.destroy();

			IData pingResponse = IDataFactory.create();

			if (spiImpl.BPM_TYPE.equals(type) || spiImpl.PROCESS_TYPE.equals(type)) {
				
				IData version = IDataFactory.create();
				cursor = version.getCursor();
				IDataUtil.put(cursor, "namespace", type);
				IDataUtil.put(cursor, "version", ModelerUtils.getPackageVersion("WmDesigner"));
				cursor.destroy();

				IData[] productDetails = new IData[1];
				productDetails[0] = version;
				
				cursor = pingResponse.getCursor();
				IDataUtil.put(cursor, "productDetails", productDetails);
				cursor.destroy();
			}

			cursor = pipeline.getCursor();
			IDataUtil.put(cursor, "tns:PingResponse", pingResponse);
			cursor.destroy();
		}
	}

	/**
	 * Reports for each asset identifier whether the asset exists.
	 * 
	 * @param pipeline
	 */
	public static final void VerifyAssets(IData pipeline) {
		// A "checkpoint" asset exists if its deploy data is found;
		// an "activate" asset exists if its delivered process XML can be decoded.

		IDataCursor cursor = pipeline.getCursor();
		// Any exception, including a missing request, ends verification with only a log entry and
		// no reply.
		try {
			IData verifyAssetsIData = IDataUtil.getIData(cursor, "tns:VerifyAssets");
			cursor.destroy();

			cursor = verifyAssetsIData.getCursor();
			
			String productNamespace = IDataUtil.getString(cursor, "productNamespace");
			IData[] artifacts =  IDataUtil.getIDataArray(cursor, "tns:assetIdentifiers");
			// Sized to the number of identifiers, but filled only for the accepted namespaces;
			// otherwise the reply holds nulls.
			IData[] assetArray = new IData[artifacts.length];
			
			if (spiImpl.BPM_TYPE.equals(productNamespace) || spiImpl.PROCESS_TYPE.equals(productNamespace)) {
				
				IBusinessProcessDiagram bpd = null;
				int assetIndex = 0;

				for (IData artifact : artifacts) {
				  
				  cursor = artifact.getCursor();
				  String type = IDataUtil.getString(cursor, "type");
				  String id = IDataUtil.getString(cursor, "id");
				  boolean exists = false;
				  
				  // using id as verify keys...
				  if ("checkpoint".equals(type)) {
				  
					ProcessAuditJDBCConnection conn = getLocalProcessAuditConnection();
							
					// Stores with checkpoint support answer from the deploy data table; other
					// stores fall back to the checkpoint files.
					if(conn.checkACDLCheckpointSupport()) {
						// check whether deploy data exists on the DB
						Map<String, Object> deployMap = conn.getProcessDeployData(id);
						
						if (deployMap != null && deployMap.size() > 0) {
							exists = true;
						}
					} else {
						// revert to checking checkpoint store
						exists = !getPersistenceManager().retrieveCheckpointedArtifacts(id).isEmpty();
						initKeyMap();
						activateCheckpointedAssets(id, true);
					}				  					
				  }
				  else if ("activate".equals(type)) {
					PersistenceManager fileManager = getPersistenceManager();
					List<DeliveredArtifact> deliveredArtifacts = fileManager.retrieveDeliveredArtifacts(id);
					
					
					// Each artifact with non-empty ACDL and binary streams is tried in turn, and
					// the last one decides exists; an artifact that fails to parse sets it back to
					// false.
					if (deliveredArtifacts != null && !deliveredArtifacts.isEmpty()) {
						for (DeliveredArtifact deliveredArtifact : deliveredArtifacts) {
							InputStream acdl = deliveredArtifact.getACDL();
							InputStream binary = deliveredArtifact.getArtifactBinary();
							if ( acdl != null && acdl.available() > 0 && binary != null && binary.available() > 0) {
								try {
									bpd = new BusinessProcessDiagram();
									bpd.loadXmlInputStream(binary);
									exists = true;
								}
								catch (Exception e) {
									exists = false;
								}
							}
						}
					}			  
				  }

				  // The result is written into the caller's identifier document, and that same
				  // document is returned in the reply.
				  IDataUtil.put(cursor, "exists", exists);
				  cursor.destroy();
				  assetArray[assetIndex++] = artifact;
				}
			}

			IData response = IDataFactory.create();
			cursor = response.getCursor();
			IDataUtil.put(cursor, "tns:assetInfo",  assetArray);
			cursor.destroy();
			cursor = pipeline.getCursor();
			IDataUtil.put(cursor, "tns:VerifyAssetsResponse", response);
			cursor.destroy();
		}
		catch (Exception e) {
			logError("VerifyAssets", e);
		}
	}

	/**
	 * Persists the delivered artifacts for a deployment.
	 * 
	 * @param pipeline
	 */
	public static final void DeliverArtifacts(IData pipeline) {
		// Decodes each artifact's Base64 "acdl" and "binary" strings into streams and stores them
		// together under the deploymentId. Other namespaces are ignored. A persistence failure is
		// reported but nothing is returned to the caller.
		IDataCursor cursor = pipeline.getCursor();
		try {
			IData deliverArtifactsIData = IDataUtil.getIData(cursor, "tns:DeliverArtifacts");
			cursor.destroy();

			cursor = deliverArtifactsIData.getCursor();
			
			String productNamespace = IDataUtil.getString(cursor, "productNamespace");
			String deploymentID = IDataUtil.getString(cursor, "deploymentId");
			IData[] artifacts = IDataUtil.getIDataArray(cursor, "artifacts");			
			cursor.destroy();
				
			List<DeliveredArtifact> deliveredArtifactList = new ArrayList<DeliveredArtifact>();			
			if (spiImpl.BPM_TYPE.equals(productNamespace) || spiImpl.PROCESS_TYPE.equals(productNamespace)) {
				
				for (IData artifact : artifacts) {
					cursor = artifact.getCursor();
					InputStream acdlStream = getArtifactStream(IDataUtil.getString(cursor, "acdl"));
					InputStream artifactBinary = getArtifactStream(IDataUtil.getString(cursor, "binary"));
					DeliveredArtifact deliveredArtifact = new DeliveredArtifact(acdlStream, artifactBinary, null);
					deliveredArtifactList.add(deliveredArtifact);
					cursor.destroy();
				}	
				
				PersistenceManager fileManager = getPersistenceManager();
				fileManager.persistDeliveredArtifacts(deploymentID, deliveredArtifactList);	
			}
		}
		catch (PersistenceException e) {
			reportError("DeliverArtifacts", e);
		}
		finally {
			if (cursor != null) {
				cursor.destroy();
			}			
		}
	}

	/**
	 * Looks up references for each BPM or ProcessModel asset. An id containing ':' is taken as a
	 * deployed "processId:version" and handed to Modeler.GetDependencies; any other id is taken as
	 * a deployment ID whose delivered ACDL is parsed by BPMParser. The reply key is overwritten
	 * per asset and per artifact, so the last one processed is what the caller sees.
	 */
	public static final void GetAssetReferences(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();

		IData assetRef = IDataUtil.getIData(cursor, "tns:GetAssetReferences");
		cursor.destroy();

		cursor = assetRef.getCursor();
		IData[] assets = IDataUtil.getIDataArray(cursor, "assets");
		cursor.destroy();

		for (IData asset : assets) {
			cursor = asset.getCursor();
			String type = IDataUtil.getString(cursor, "type");
			if (spiImpl.BPM_TYPE.equals(type) || spiImpl.PROCESS_TYPE.equals(type)) {
				String id = IDataUtil.getString(cursor, "id");
				cursor.destroy();
				
				// The colon marks an id produced by ListAssets, for example "pkg/Order:3".
				if (id != null && id.contains(":")) {
							
					try {
						IData getDependency = IDataFactory.create();
						IData objectKey = IDataFactory.create();
						
						cursor = objectKey.getCursor();
						IDataUtil.put(cursor, "type", spiImpl.PROCESS_TYPE);
						IDataUtil.put(cursor, "id", id);
						cursor.destroy();
						
						cursor = getDependency.getCursor();
						IDataUtil.put(cursor, "objectKey", objectKey);
						cursor.destroy();
						
						Modeler.GetDependencies(getDependency);
						
						cursor = pipeline.getCursor();
						IDataUtil.put(cursor, "tns:GetAssetReferencesResponse", getDependency);
						cursor.destroy();
						
					} catch (ServiceException e){
						logError("GetAssetReferences", e);
					}					
				} else  {
					try {
						PersistenceManager fileManager = getPersistenceManager();
						List<DeliveredArtifact> artifacts = fileManager.retrieveDeliveredArtifacts(id);						
						for (DeliveredArtifact artifact : artifacts) {
							InputStream stream = artifact.getACDL();
							SAXParserFactory spf = SAXParserFactory.newInstance();
							spf.setNamespaceAware(true);
							BPMParser parser = new BPMParser();
							try {
								// do not resolve external entities from delivered ACDL
								spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
								spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								SAXParser saxParser = spf.newSAXParser();
								XMLReader xmlReader = saxParser.getXMLReader();
								xmlReader.setContentHandler(parser);
								InputSource inputSource = new InputSource(stream);
								xmlReader.parse(inputSource);
								IData assetReferences = IDataFactory.create();
								cursor = assetReferences.getCursor();
								IDataUtil.put(cursor, "assetReferences", parser.getAssetReferences());
								cursor.destroy();

								cursor = pipeline.getCursor();
								IDataUtil.put(cursor, "tns:GetAssetReferencesResponse", assetReferences);
								cursor.destroy();
								

							} catch ( IOException e ) {
								logError("GetAssetReferences", e);
							} catch (ParserConfigurationException e) {
								logError("GetAssetReferences", e);
							} catch (SAXException e) {
								logError("GetAssetReferences", e);
							} finally {
								try {
									if (stream != null) {
										stream.close();
									}
								} catch (IOException e) {}
							}
						}
					} catch (PersistenceException e) {
						logError("GetAssetReferences", e);
					}					
				}
			}
		}
	}
	
	/**
	 * Marks the caller's pipeline as type "BPM", sends a copy of it as the only asset, and places
	 * the whole request document, reply included, under "results".
	 */
	public static final void testGetAssetReferences(IData pipeline) {
		
		IData assetRef = IDataFactory.create();
		IData[] asset = new IData[1];
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put(cursor, "type", "BPM");

		asset[0] = IDataUtil.clone(pipeline);

		cursor = assetRef.getCursor();
		IDataUtil.put(cursor, "assets", asset);

		IData assetRefIData = IDataFactory.create();

		cursor.destroy();
		cursor = assetRefIData.getCursor();
		IDataUtil.put(cursor, "tns:GetAssetReferences", assetRef);
		cursor.destroy();

		GetAssetReferences(assetRefIData);
		
		cursor = pipeline.getCursor();
		IDataUtil.put(cursor, "results", assetRefIData);
		cursor.destroy();

	}
		
	/**
	 * Wraps the caller's pipeline as the "tns:ActivateDeployment" request, so it must hold
	 * "deploymentId" and may hold "simulate".
	 */
	public static final void testActivateDeployment(IData pipeline) {
		
		IData deployIData = IDataFactory.create();
		
		IDataCursor cursor = deployIData.getCursor();
		IDataUtil.put(cursor, "tns:ActivateDeployment", pipeline);
		cursor.destroy();
		
		ActivateDeployment(deployIData);

		IDataCursor responseCursor = deployIData.getCursor();
		IData response = IDataUtil.getIData(responseCursor, "tns:ActivateDeploymentResponse");
		responseCursor.destroy();

		IDataCursor pipelineCursor = pipeline.getCursor();
		IDataUtil.put(pipelineCursor, "tns:ActivateDeploymentResponse", response);
		pipelineCursor.destroy();
	}
	
	/**
	 * Activates a delivered deployment. It reads each stored artifact, Base64-encodes its ACDL and
	 * binary into the "acdlFile" and "assetBinaryFile" fields, and runs DeployObjectsWithACDLImpl
	 * on them. DeployObjectsWithACDLImpl starts a new message list, so the reply built here
	 * reflects that call's messages, or only this method's own errors if the call was never
	 * reached.
	 */
	public static final void ActivateDeployment(IData pipeline) {
		
		messages = new ArrayList<ResponseMessage>();
		
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		IData activateDeployment = IDataUtil.getIData(pipelineCursor, "tns:ActivateDeployment");
		pipelineCursor.destroy();
		
		IDataCursor cursor = activateDeployment.getCursor();
		boolean simulate = IDataUtil.getBoolean(cursor, "simulate");
		String deploymentID = IDataUtil.getString(cursor, "deploymentId");
		
		try {
			PersistenceManager fileManager = getPersistenceManager();
			List<DeliveredArtifact> artifacts = fileManager.retrieveDeliveredArtifacts(deploymentID);
			int size = artifacts.size();
			int artifactIndex = 0;

			IData[] artifactsIData = new IData[size];
			
			InputStream acdlIn = null;
			InputStream processIn = null;
			
			for (DeliveredArtifact artifact : artifacts) {
				
				try {
					acdlIn = artifact.getACDL();
					processIn = artifact.getArtifactBinary();
					
					// Each stream is read into a buffer sized from available(), using one read
					// call.
					int available = acdlIn.available();
					byte acdlBytes[] = new byte[available];
					acdlIn.read(acdlBytes);
					available = processIn.available();
					byte processBytes[] = new byte[available];
					processIn.read(processBytes);
					
					IData artifactsData = IDataFactory.create();
					
					cursor = artifactsData.getCursor();
					byte[] acdlEncode = getBase64(acdlBytes);
					byte[] processEncode = getBase64(processBytes);
					
					String acdlString = new String(acdlEncode);
					String processString = new String(processEncode);
					
					IDataUtil.put(cursor, "acdlFile", acdlString);
					IDataUtil.put(cursor, "assetBinaryFile", processString);
					
					cursor.destroy();
					
					artifactsIData[artifactIndex++] = artifactsData;
				}
				finally {
					if (acdlIn != null) {
						acdlIn.close();
					}
					if (processIn != null) {
						processIn.close();
					}
				}			
			}
			
			IData deliverAssetData = IDataFactory.create();
			cursor = deliverAssetData.getCursor();
			IDataUtil.put(cursor, "dx:assetArtifacts", artifactsIData);
			IDataUtil.put(cursor, "productNamespace", spiImpl.BPM_TYPE);
			IDataUtil.put(cursor, "deploymentId", deploymentID);
			cursor.destroy();	
			
			IData deploymentPipe = IDataFactory.create();	
			cursor = deploymentPipe.getCursor();
			IDataUtil.put(cursor, "tns:DeployObjectsWithACDLRequest", deliverAssetData);
			IDataUtil.put(cursor, "simulate", simulate);
			cursor.destroy();
			
			// Passes simulate through, so a simulated activation deploys nothing and only records
			// "Simulated" messages.
			DeployObjectsWithACDLImpl(deploymentPipe);
		}
		catch (Exception e) {
			reportError("ActivateDeployment", e);
		}
		
		IData[] idataMessages = new IData[messages.size()];
		int i = 0;
		boolean success = true;
		for (ResponseMessage message : messages) {
			if (message instanceof ErrorMessage) {
				success = false;
			}
			idataMessages[i] = message.getMessageAsIData();
			i++;
		}
		
		IData response = IDataFactory.create();
		IDataCursor responseCursor = response.getCursor();
		IDataUtil.put(responseCursor, "successful", success);
		IDataUtil.put(responseCursor, "messages", idataMessages);
		responseCursor.destroy();
		
		pipelineCursor = pipeline.getCursor();
		IDataUtil.put(pipelineCursor, "tns:ActivateDeploymentResponse", response);
		pipelineCursor.destroy();
		
	}

	/**
	 * Saves a checkpoint for each artifact. The model version and procedure ID are parsed from the
	 * composite name, and the receipt and model state are stored under checkpointID. Other
	 * namespaces, or a missing artifact list, produce a reply with no messages and "successful"
	 * true.
	 */
	public static final void Checkpoint(IData pipeline) {
		
		messages = new ArrayList<ResponseMessage>();
		
		IDataCursor pipelineCursor = pipeline.getCursor();
		IData checkPointIData = IDataUtil.getIData(pipelineCursor, "tns:Checkpoint");
		pipelineCursor.destroy();
		
		IDataCursor checkPointCursor = checkPointIData.getCursor();
		String checkpointID = IDataUtil.getString(checkPointCursor, "checkpointId");
		String productNamespace = IDataUtil.getString(checkPointCursor, "productNamespace");
		IData[] artifacts = IDataUtil.getIDataArray(checkPointCursor, "artifacts");
		checkPointCursor.destroy();

		if ((spiImpl.BPM_TYPE.equals(productNamespace) || spiImpl.PROCESS_TYPE.equals(productNamespace)) && artifacts != null) {
			try {			
				ProcessAuditJDBCConnection conn = getLocalProcessAuditConnection();

				for (IData artifact : artifacts) {

					String procID = "";
					String modelVer = "";

					IDataCursor artifactCursor = artifact.getCursor();
					// These static fields are read later by createCheckpointedAssets and stored in
					// the checkpoint properties.
					spiImpl.compositeName = IDataUtil.getString(artifactCursor, "compositeName");
					spiImpl.implementationType =  IDataUtil.getString(artifactCursor, "compositeType");
					String compositeId = spiImpl.compositeName;
					artifactCursor.destroy();

					// Example: "pkg_Order.(2)" has ".(" at index 9, so modelVer is "2" (between
					// index 11 and the last character) and procID is "pkg_Order" with every '_'
					// turned into '/', giving "pkg/Order". An underscore inside a project or
					// process name is turned into '/' too.
					int lastDot = compositeId.lastIndexOf(".(");
					if (lastDot < 0) {
						RuntimeException e = new RuntimeException("Could not determine model version. ACDL file may need to be rebuilt. Please rebuild the BPM composites from source using the current Asset Build Environment.");
						reportError(spiImpl.compositeName, "Checkpoint", e);
					} else {

						modelVer = compositeId.substring(lastDot + 2, compositeId.length()-1);
						procID = compositeId.substring(0,lastDot);
						procID = procID.replaceAll("_","/");

						createCheckpointedAssets(checkpointID, procID, modelVer, conn);
					}
					// Checkpointing only reads from the database, so whatever the connection holds
					// is discarded after each artifact.
					conn.rollback();
				}	
			}
			catch (Exception e) {
				reportError(spiImpl.compositeName, "Checkpoint", e);
			}
		}
		
		IData[] idataMessages = new IData[messages.size()];
		int i = 0;
		boolean success = true;
		for (ResponseMessage message : messages) {
			if (message instanceof ErrorMessage) {
				success = false;
			}
			idataMessages[i] = message.getMessageAsIData();
			i++;
		}
		
		IData response = IDataFactory.create();
		IDataCursor responseCursor = response.getCursor();
		IDataUtil.put(responseCursor, "successful", success);
		IDataUtil.put(responseCursor, "messages", idataMessages);
		responseCursor.destroy();
		
		pipelineCursor = pipeline.getCursor();
		IDataUtil.put(pipelineCursor, "tns:CheckpointResponse", response);
		pipelineCursor.destroy();		
		
	}

	/**
	 * Restores central storage for "dboprocess" checkpoints. If the stored "mdef" data holds no
	 * "ModelDef" entry, the version is removed from the repository, and also from provisioning
	 * when it was recorded as not provisioned. The recorded active version is then activated
	 * again. Each artifact is committed, or rolled back when sim is true.
	 */
	private static void activateCheckpointedDBOStorageAssets(String checkpointID, boolean sim) {
		try {
			IData modelDefData = null;
			PersistenceManager fileManager = getPersistenceManager();
			List<CheckpointedArtifact> checkpointAssets = fileManager.retrieveCheckpointedArtifacts(checkpointID);
			ProcessAuditJDBCConnection conn = getLocalProcessAuditConnection();

			getLocalProcessAuditConnection();
			
			for (CheckpointedArtifact checkpointAsset : checkpointAssets) {
				Properties prop = checkpointAsset.getExtendedProperties();
				InputStream binary = checkpointAsset.getArtifactBinary();
				String id = checkpointAsset.getArtifactId();

				String processKey = prop.getProperty("procID");
				String modelVer = prop.getProperty("modelVer");
				spiImpl.implementationType = prop.getProperty("implementationType");
				spiImpl.compositeName = prop.getProperty("compositeName");
				String activeVersion = prop.getProperty("activeVersion");
				String isProvisioned = prop.getProperty("isProvisioned");
				
				if (spiImpl.implementationType.equals("dboprocess")) 
				{
					int size = 0;
					if (binary != null) {
						size = binary.available();
					}
					byte assetBinary[] = new byte[size];
					if (size > 0) {
						binary.read(assetBinary);
					}

					// Only the "mdef" artifact written by createCheckpointedAssets holds encoded
					// model data; receipt and placeholder artifacts skip this step.
					if (size > 0 && assetBinary != null && id.equals("mdef")) {
						IDataXMLCoder coder = new IDataXMLCoder("UTF-8");
						modelDefData = coder.decodeFromBytes(assetBinary);

						IDataCursor cur = modelDefData.getCursor();
						if (IDataUtil.getString(cur, "ModelDef") == null) {
							// The procedure ID has the form "project/process", so "pkg/Order"
							// gives project "pkg" and process "Order".
							ModelerUtils.removeDeployedModelVersionFromRepository(processKey.split("/")[0], processKey.split("/")[1], modelVer);
							if (isProvisioned.equals("false")) {
								ModelerUtils.removeDeployedModelVersionFromProvision(processKey.split("/")[0], processKey.split("/")[1], modelVer);
							}
						}
					}

					// set activeVersion
					if (activeVersion != null && !activeVersion.equals("")) {
						ModelerUtils.activateModel(processKey, activeVersion, true);
					}

					ModelerUtils.refreshCentralStorage();

					if (!sim) {
						conn.commit();
					} else {
						conn.rollback();
					}
				}
			}
		} catch (Exception e) {
			reportError(spiImpl.compositeName, "activateCheckpointedAssets", e);			
		}
	}

	/**
	 * Restores the audit tables for each checkpointed artifact. When the recorded deployment
	 * version is above zero, that version's definition, image, step, custom field and transition
	 * rows are copied as a new deployment version, and the generation receipt is written back.
	 * When nothing could be restored, the model is disabled for execution and tracking.
	 * Non-simulated "bpmprocess" rollbacks end with a package rescan.
	 */
	private static void activateCheckpointedAssets(String checkpointID, boolean sim) {
		try {
			PersistenceManager fileManager = getPersistenceManager();
			List<CheckpointedArtifact> checkpointAssets = fileManager.retrieveCheckpointedArtifacts(checkpointID);
			
			ProcessAuditJDBCConnection conn = getLocalProcessAuditConnection();
			// A second connection, used by processProcessDefData only for the version and enabled
			// lookups.
			ProcessAuditJDBCConnection readConn = getLocalProcessAuditConnection();
			
			for (CheckpointedArtifact checkpointAsset : checkpointAssets) {
				Properties prop = checkpointAsset.getExtendedProperties();
				InputStream binary = checkpointAsset.getArtifactBinary();
				String id = checkpointAsset.getArtifactId();

				
				String processKey = prop.getProperty("procID");
				spiImpl.compositeName = prop.getProperty("compositeName");
				ResponseMessage m = new ResponseMessage("Rollback: " + spiImpl.compositeName);
				messages.add(m);
				String modelVer = prop.getProperty("modelVer");
				spiImpl.implementationType = prop.getProperty("implementationType");
				
				// A missing or non-numeric "deploymentversion" property throws, which ends the
				// whole loop through the outer catch and only logs it.
				int deployVer = Integer.valueOf(prop.getProperty("deploymentversion"));
				int deploymentVer = 0;
			  
				if (deployVer > 0) {
					try {
						
						conn.testDBConn(); // verify db connection works
						
						// The definition rows are copied first because they decide the new version
						// number; the other tables are stamped with that number.
						deploymentVer = processProcessDefData(conn.getProcessDefData(processKey, modelVer, deployVer), conn, readConn);
						processProcessImageData(conn.getProcessImageData(processKey, modelVer, deployVer), conn, deploymentVer);
						processProcessStepDefData(conn.getProcessStepDefData(processKey, modelVer, deployVer), conn, deploymentVer);
						processCustomDefData(conn.getCustomDefData(processKey, modelVer, deployVer), conn, deploymentVer);
						processTransDefData(conn.getProcessTransDefData(processKey, modelVer, deployVer), conn, deploymentVer);

						// Write generation receipt
						int size = 0;
						if (binary != null) {
							size = binary.available();						
						}
						byte assetBinary[] = new byte[size];
						if (size > 0) {
							binary.read(assetBinary);
						}
						
						
						// The "db" artifact holds the generation receipt saved at checkpoint time;
						// it is written back for the same procedure ID and model version.
						if (size > 0 && assetBinary != null && id.equals("db")) {
							Map<String, Object> receiptMap = new HashMap();
							receiptMap.put("procID", processKey);
							receiptMap.put("modelVersion", modelVer);
							receiptMap.put("receipt", assetBinary);
							conn.addGenerationReceipt(receiptMap);
						}
						
						if (!sim) {
							conn.commit();
						} 
						else {
							conn.rollback();
						}
						
					} catch (Exception e) {						
						// Any failure undoes every table for this artifact, and the zero version
						// sends the model to the disable branch below.
						conn.rollback();
						deploymentVer = 0;
						reportError(spiImpl.compositeName, "activateCheckpointedAssets", e);
					}
				}			
				
				// Reached when the checkpoint recorded version 0, the copy failed, or no
				// definition rows existed. Example: a model first deployed after the checkpoint
				// has no earlier version, so it is disabled instead.
				if (deployVer <= 0 || deploymentVer <= 0) {
					// nothing was restored: disable the current model
		
					IData disableModel = IDataFactory.create();
					IDataCursor cursor = disableModel.getCursor();
					IDataUtil.put(cursor, "ProcessModelID", processKey);
					IDataUtil.put(cursor, "ProcessModelVersion", modelVer);
					cursor.destroy();
					
					NSName DISABLE_PROCESS = NSName.create("wm.prt.model:disableProcessForExecution");
					NSName ENABLE_PROCESS = NSName.create("wm.prt.model:enableProcessForExecution");
					
					try {
						// disable the ipe process
						Service.doThreadInvoke(DISABLE_PROCESS, disableModel);
						// disable the tracking
						ModelerUtils.TrackingEnableOrDisable(false, processKey, modelVer);

						// for simulation, re-enable the ipe process and tracking
						if (sim){
							// A simulation enables the model and tracking again, so only the
							// messages remain.
							Service.doThreadInvoke(ENABLE_PROCESS, disableModel);
							ModelerUtils.TrackingEnableOrDisable(true, processKey, modelVer);						
						}
					}
					catch (Exception e){
						reportError(spiImpl.compositeName, "activateCheckpointedAssets", e);
					}
				}
				if (!sim && spiImpl.implementationType.equals("bpmprocess")) {
					// rescan the process package (a simulation leaves it as it is)
					String packageName = processKey.split("/")[0];
					ModelerUtils.scanPackage(packageName, processKey, modelVer);
				}
			}
		} catch (Exception e) {
			logError("activateCheckpointedAssets", e);			
		}
	}

	/**
	 * Stores the state needed to roll back one model. The saved properties hold the procedure ID,
	 * model version, last deployment version ("0" when that lookup fails), implementation type and
	 * composite name. Artifacts are the generation receipt as "db" when one exists, and for
	 * "dboprocess" the encoded repository data as "mdef" with active version and provisioning
	 * state. Any failure is reported under procID.
	 */
	private static void createCheckpointedAssets(String checkpointID, String procID, String modelVer, ProcessAuditJDBCConnection conn) {
		try {
			conn.testDBConn();
			PersistenceManager fileManager = getPersistenceManager();

			// read generation receipt
			byte[] receipt = conn.getGenerationReceipt(procID, modelVer);

			Properties prop = new Properties();			
			prop.put("procID", procID);
			prop.put("modelVer", modelVer);
			
			try {
			  prop.put("deploymentversion", String.valueOf(conn.getLastDeploymentVersion(procID)));
			}
			catch (SQLException e) {
				logError("createCheckpointedAssets", e);
			  prop.put("deploymentversion", "0"); 
			}
			prop.put("implementationType", spiImpl.implementationType);
			prop.put("compositeName", spiImpl.compositeName);
			
			List<CheckpointedArtifact> artifactList = new ArrayList<CheckpointedArtifact>();
			
			// Models without a receipt get no "db" artifact, so no receipt is written back when
			// rolling back.
			if (receipt != null) {
				InputStream inputStream = new ByteArrayInputStream(receipt);
				CheckpointedArtifact genReceipt = new CheckpointedArtifact("db", false, inputStream, prop);
				artifactList.add(genReceipt);
			}
			
			if (spiImpl.implementationType.equals("dboprocess")) {
				String projectName = procID.split("/")[0];
				String processName = procID.split("/")[1];
				
				IData dboRepoData = ModelerUtils.readFromCentralStorage(projectName, processName,
						modelVer);
				IDataXMLCoder coder = new IDataXMLCoder("UTF-8");
				InputStream inStream = new ByteArrayInputStream(coder.encodeToBytes(dboRepoData));

				String activeVersion = ModelerUtils.readCurrentlyActiveFromCentralStorage(projectName, processName, modelVer);
				if (activeVersion == null) {
					prop.put("activeVersion", "");
				} else {
					prop.put("activeVersion", activeVersion);
				}
				
				String isModelProvisioned = ModelerUtils.isModelProvisionedInCentralStorage(projectName, processName, modelVer);
				if (isModelProvisioned == null) {
					prop.put("isProvisioned", "");
				} else {
					prop.put("isProvisioned", isModelProvisioned);
				}

				CheckpointedArtifact modelDefArtifact = new CheckpointedArtifact("mdef", false, inStream, prop);	
				artifactList.add(modelDefArtifact);				
			}
			
			//Need to have at least one artifact in list to persist
			if (artifactList.size() < 1) {
								
				// The placeholder exists only to carry the properties; its content is not read
				// when restoring.
				InputStream is = new ByteArrayInputStream("Empty".getBytes());
				CheckpointedArtifact modelDefArtifact = new CheckpointedArtifact("onlyprop", false, is, prop);
				artifactList.add(modelDefArtifact);
			}
			
			fileManager.persistCheckpointedArtifacts(checkpointID, artifactList);
			
			// write success to message response
			ResponseMessage m = new ResponseMessage("Checkpoint persisted to: " + deploymentDirName);
			m.assetName = procID;
			messages.add(m);
		}
		catch (Exception e) {
			reportError(procID, "createCheckpointedAssets", e);
		}		
	}

	/**
	 * Decodes the artifact's Base64 "assetBinaryFile" and "acdlFile", builds the diagram, and
	 * writes it as a .process file and the composite as an .acdl file. Example: process id
	 * "pkg/Order" gives "processes/pkg/Order.process" under the designer config directory, with
	 * bpdModelPackage "pkg" and bpdModelName "Order". Decode errors are recorded and rethrown.
	 * Later errors are only recorded, so the caller can receive null or a diagram whose files were
	 * not written.
	 */
	private static final IBusinessProcessDiagram getBpdFromAssetArtifact(IData assetArtifact) throws Exception {
		IBusinessProcessDiagram bpd = null;
		// Cleared so the check in getBpdFromComposite fails instead of reusing the previous
		// artifact's id.
		spiImpl.processId = null;
		if (assetArtifact != null) {
			IDataCursor assetArtifactCursor = assetArtifact.getCursor();								
			String assetBinaryFile = IDataUtil.getString(assetArtifactCursor, "assetBinaryFile");
			String acdlFile = IDataUtil.getString(assetArtifactCursor, "acdlFile");				
			assetArtifactCursor.destroy();

			InputStream assetBinaryAsStream = null;
			InputStream assetBinaryAsStreamForDef = null;
			InputStream acdlAsStream = null;
			try {
				if (assetBinaryFile != null) {
					assetBinaryAsStream = new ByteArrayInputStream(Base64.decode(assetBinaryFile.getBytes()));
					assetBinaryAsStreamForDef = assetBinaryAsStream;
				}
			
				if (acdlFile != null) {
					acdlAsStream = new ByteArrayInputStream(Base64.decode(acdlFile.getBytes()));
				}

			} catch (Exception e) {
				ErrorMessage m = new ErrorMessage(e.getMessage());
				messages.add(m);
				try {
					if (assetBinaryAsStream != null) {
						assetBinaryAsStream.close();
					}
				}
				catch (IOException e1) {}
				try {
					if (acdlAsStream != null) {
						acdlAsStream.close();
					}
				}
				catch (IOException e1) {}
				throw e;
			}			
			
			try {
				AcdlManager am = new AcdlManager();
				AcdlCompositeAsset composite = am.loadFromInputStream(acdlAsStream);
				bpd = getBpdFromComposite(composite, assetBinaryAsStream);

				// persist to .process file
				File desConfigDir = Server.getResources().getPackageConfigDir("WmDesigner");
				File desProcessDir = new File(desConfigDir, "processes");
				String processIdAsFile = makeProcessIdFileSafe(bpd.getProcessId());
				// Splitting on the platform separator undoes makeProcessIdFileSafe; an id without
				// '/' leaves one segment and names[1] throws, which the catch below records.
				String[] names = processIdAsFile.split(Pattern.quote(File.separator));
				bpdModelName = names[1];
				bpdModelPackage = names[0];
				bpdFilePath = desProcessDir + File.separator + processIdAsFile + ".process";
				String acdlFileName = desProcessDir + File.separator + processIdAsFile + ".acdl";
				
				File bpdFile = new File(bpdFilePath);
				File parentDir = bpdFile.getParentFile();
				// Creates the project subdirectory, for example "processes/pkg", before the file
				// inside it.
				parentDir.mkdirs();
				bpdFile.createNewFile();

				bpd.setUseCurrentModelVersion(false);
				bpd.saveToFile(bpdFile);
				
				am.saveToFile(acdlFileName, composite);
				
			} catch (Throwable e) {
				e.printStackTrace();
				
				ErrorMessage m = new ErrorMessage(e.getMessage());
				messages.add(m);			
			} finally {
				try {
					if (assetBinaryAsStream != null) {
						assetBinaryAsStream.close();
					}
				}
				catch (IOException e1) {}
				try {
					if (acdlAsStream != null) {
						acdlAsStream.close();
					}
					
				}
				catch (IOException e1) {}
			}
		}
		return bpd;
	}
	
	/**
	 * Provisions the model named by bpdModelPackage and bpdModelName and refreshes central
	 * storage, so getBpdFromAssetArtifact must have run for the same artifact first. Failures are
	 * printed and rethrown.
	 */
	public static void importModel(IBusinessProcessDiagram bpd, String bpdfile) throws Exception {
		
        try {
                        
            ModelerUtils.provisionToCentralStorage(bpdModelPackage, bpdModelName);
            ModelerUtils.refreshCentralStorage();			
        } 
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
	}

	/**
	 * Reads the composite's first asset, its "build.version" datum, its "processId" implementation
	 * detail and the implementation type into static fields, then builds the diagram from the
	 * binary. A missing or empty process id throws before the binary is read.
	 */
	private static final IBusinessProcessDiagram getBpdFromComposite(AcdlCompositeAsset composite, InputStream binStream) throws XmlFile.XmlFileSerializationException, ParseException {
		processAsset = composite.getAssets().get(0);
		processAssetDisplayName = processAsset.getDisplayName();

		// The first "build.version" entry wins; without one, abeBuildVersion keeps its previous
		// value.
		for (int i = 0; i < composite.getBuildData().size(); i ++) {
			if (composite.getBuildData().get(i).getName().equals("build.version")) {
				abeBuildVersion = composite.getBuildData().get(i).getValue();
				break;
			}
		}

		List<AcdlAssetImplementationDetail> details = processAsset.getImplementation().getImplementationDetails();
		for (AcdlAssetImplementationDetail detail : details) {
			if (detail.getName().equals("processId")) {
				spiImpl.processId = detail.getValue();
				break;
			}
		}
		
		AcdlAssetImplementation impl = composite.getImplementation();
		spiImpl.implementationType = impl.getType();

		if (spiImpl.processId == null || spiImpl.processId.length() == 0) {
			throw new RuntimeException("Could not resolve process ID. ACDL file may need to be rebuilt. Please rebuild the BPM composites from source using the current Asset Build Environment.");
		} else {
			return getBpdFromCompositePE(binStream);
		}
	}
	
	
	/**
	 * Builds the diagram for a Process Engine composite
	 * 
	 * @param binStream
	 * @return
	 * @throws XmlFile.XmlFileSerializationException
	 * @throws ParseException 
	 */
	private static final IBusinessProcessDiagram getBpdFromCompositePE(InputStream binStream) throws XmlFile.XmlFileSerializationException, ParseException {
			
		// Unique per millisecond under the designer config directory, and removed in the finally
		// block whatever the outcome.
		String tmpDir = getTmpDir();
		String processFile = null;
		
		IBusinessProcessDiagram bpd = new BusinessProcessDiagram();
		try {
			// Binaries that hold no .process or .iprocess entry are read as plain process XML,
			// which requires the stream to have been reset to its start.
			processFile = unzipBinStream(binStream, tmpDir, spiImpl.FileType.PROCESS);
			
			if (processFile == null) {
				binStream.reset();
				bpd.loadXmlInputStream(binStream);
				spiImpl.processImageJPG = null;
				spiImpl.processImageSVG = null;
				String msg = "This composite was built with an older version of the Asset Build Environment. " +
						"This composite can still be deployed successfully, but it should be rebuilt from source " +
						"with the current version of the Asset Build Environment for best results.";
				WarningMessage m = new WarningMessage(spiImpl.processAssetDisplayName, msg);
				messages.add(m);			
			} 
			else {
				bpd.loadFromFilePath(processFile, null);
				
				// load process image file
				File processImageFileJPG = getProcessImageFile(processFile,".jpg");
				File processImageFileSVG = getProcessImageFile(processFile,".svg");
				
				spiImpl.processImageJPG = loadProcessImageFile(processImageFileJPG);
				spiImpl.processImageSVG = loadProcessImageFile(processImageFileSVG);
			}
			// The id from the ACDL replaces whatever the process file contained.
			bpd.setProcessId(spiImpl.processId);
			// Example: display name "pkg/folder/Order" gives project "pkg". A name without '/'
			// throws here, and the catch wraps it as a serialization error.
			bpd.setCurrentProject(spiImpl.processAssetDisplayName.substring(0, spiImpl.processAssetDisplayName.indexOf('/')));
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure reaches the caller as an XmlFileSerializationException wrapping the
			// cause.
			throw new XmlFile.XmlFileSerializationException(e);
		}finally {
			deleteDir(tmpDir);
		}
		
		return bpd;
	}
	
	/**
	 * Swaps the ".process" suffix for the given one, for example "/tmp1/Order.process" becomes
	 * "/tmp1/Order.jpg".
	 */
	private static File getProcessImageFile(String processFilePath, String extention){		
		File processImageFile = new File(processFilePath.replace(".process", extention));
		return processImageFile;
	}
	
	/**
	 * Returns null when the file does not exist; otherwise reads it into a buffer of the file's
	 * length with one read call.
	 */
	private static byte[] loadProcessImageFile(File file) throws IOException{		
		byte[] buffer = null;
		if(!file.exists()){
			return null;
		}
		buffer = new byte[(int) file.length()];
		try (FileInputStream fis = new FileInputStream(file)) {
            fis.read(buffer);
        }
		return buffer;
	}
	
	/**
	 * Example: "pkg/Order" becomes "pkg\Order" where the separator is a backslash and stays
	 * unchanged where it is '/'.
	 */
	private static final String makeProcessIdFileSafe(String id) {
		return id.replace("/", File.separator);
	}
	

	/**
	 * The timestamp suffix, for example "tmp1700000000000", keeps directories from different calls
	 * apart.
	 */
	private static String getTmpDir() {
		File desConfigDir = Server.getResources().getPackageConfigDir("WmDesigner");
		long now = new Date().getTime();
		File desTmpDir = new File(desConfigDir, "tmp" + now);
		return desTmpDir.getAbsolutePath();
	}

	/**
	 * Deletes only the directory's direct entries and then the directory. A subdirectory that
	 * still has content is not removed, and then the final delete returns false.
	 */
	private static boolean deleteDir(String dirName) {
		File dirFile = new File(dirName);
		if (dirFile.exists()) {
			File[] files = dirFile.listFiles();
		    for (File file : files) {
		        file.delete();
		    }
		}
		return dirFile.delete();
	}
	
	/**
	 * Extracts every entry of the zip stream into targetDir and returns the path of the last
	 * .process or .iprocess entry, or null when there is none. The stream is then reset to its
	 * start so the caller can read it again as plain XML.
	 */
	private static String unzipBinStream(InputStream binStream, String targetDir, spiImpl.FileType type) throws IOException {
		
		File destDirFile = new File(targetDir);			
		if (!destDirFile.exists()) {
			// mkdir creates one level only, so the parent config directory must already exist.
			destDirFile.mkdir();
		}
		
		String fileName = null;
		String targetFile;
		
		String destDirPath = destDirFile.getCanonicalPath() + File.separator;
		
		// The large read limit lets reset return to the start after the zip reader has consumed
		// the stream.
		binStream.mark(1000000000); //need for reuse after unzipping
		ZipInputStream zis = new ZipInputStream(binStream);
		ZipEntry entry = zis.getNextEntry();
		while (entry != null) {
			targetFile = targetDir + File.separator + entry.getName();
			
			// An entry name such as "../x" resolves outside the target directory, so extraction
			// stops with an IOException before any such file is written.
			if (!new File(targetFile).getCanonicalPath().startsWith(destDirPath)) {
				zis.close();
				throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
			}
			
			if (targetFile.endsWith(".process") || targetFile.endsWith(".iprocess")) {
				fileName = targetFile;
			}
			
			// Entries are written under targetDir using their full names; a name with subfolders
			// needs those folders to exist already.
			extractFile(zis, targetFile);
			zis.closeEntry();
			entry = zis.getNextEntry();
		}
		zis.close();
		binStream.reset();
		
		return fileName;
	}
	
	/**
	 * Copies the current zip entry into targetFile in 1024-byte chunks until the entry ends,
	 * overwriting any existing file.
	 */
	private static void extractFile(ZipInputStream zis, String targetFile) throws IOException {
		
		try (FileOutputStream fos = new FileOutputStream(targetFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos)) {
			byte[] bytesIn = new byte[1024];
			int read = 0;
			while ((read = zis.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		}
	}

	/**
	 * Creates the file store on first use under the designer package's "replicate" directory and
	 * reuses it afterwards.
	 */
	private static PersistenceManager getPersistenceManager() throws PersistenceException {
		if (pm == null) {
			File baseDir = new File(Server.getResources().getPackageDir("WmDesigner"), "replicate");
			deploymentDirName = baseDir.getAbsolutePath();
			pm = PersistenceManagerFactory.createFilePersistenceManager(deploymentDirName);			
		}
		return pm;
	}
	
	/**
	 * Builds a MetadataDeployer from the diagram and the static file path, images and build
	 * version, then sets the engine type from implementationType. After the connection test it
	 * either simulates, recording a success or failure message, or deploys to the database.
	 * Exceptions are reported and rethrown to the caller.
	 */
	private static final void deployMetadata(IBusinessProcessDiagram bpd, ProcessAuditJDBCConnection conn, boolean simulate) throws Exception {

		try {
			
			MetadataDeployer md = new MetadataDeployer(bpd, spiImpl.bpdFilePath, spiImpl.processImageJPG, spiImpl.processImageSVG, conn, null);
			md.setDeployerCall(true);
			md.loadModelFile();
			md.setAbeBuildVersion(spiImpl.abeBuildVersion);
                        
			if ("bpmprocess".equalsIgnoreCase(implementationType)) {
                md.setPRTProcessType();
            }
			if ("dboprocess".equalsIgnoreCase(implementationType)) {
				md.setIPEProcessType();
			}
			
			md.testJDBCConnection();

			if (simulate) {
				boolean result = md.localJDBCSimulate();
				if (result) {
					ResponseMessage message = new ResponseMessage("Successfully Simulated: ActivateDeployment" + bpd.getProcessName());
					messages.add(message);
				} else {
					ErrorMessage message = new ErrorMessage("Failed Simulation: ActivateDeployment" + bpd.getProcessName());
					messages.add(message);
				}
			} else {
				md.localJDBCDeploy();
			}
		}
		catch (Exception e) {
			reportError("deployMetadata", e);
			throw e;
		}
	}
	
	/*
	 * Enable or disable execution of the process.
	 */
	private static final void setExecutionEnabled(IBusinessProcessDiagram bpd, ProcessAuditJDBCConnection conn, String implementationType, boolean enable) throws Exception {
		
		// "dboprocess" models are activated or deactivated in the model repository; all other
		// types go through the process audit connection.
		if ("dboprocess".equalsIgnoreCase(implementationType)) {			
			ModelerUtils.activateModel(bpd.getProcessId(), bpd.getProcessVersion(), enable);
		} else {
			ModelerUtils.setProcessExecutionEnabled(bpd, conn, enable);
		}
	}
	
	/**
	 * Turns process tracking on or off through the audit connection.
	 */
	private static final void setTrackingEnabled(IBusinessProcessDiagram bpd, ProcessAuditJDBCConnection conn, boolean enable) throws Exception {
		ModelerUtils.setProcessTrackingEnabled(bpd, conn, enable);
	}	
	/*
	 * Set QoS logging level.
	 */
	public static final void setQoS(IBusinessProcessDiagram bpd, String logLevel, Map<String,String> resubmits, ProcessAuditJDBCConnection conn) throws Exception {
	        
		// Sends a QoS change for the diagram's model and version to the changeModelQoS service.
		// The request sets the logging level, capped at 5, transition logging off, the deployer's
		// event logging level and the steps to enable for resubmission. A reply status of "ERROR",
		// in any case, becomes an exception carrying the reply's message.
		IDataCursor c;
		IData output = null;
		IData[] rsub = null;
		Exception e = null;
		String status;
		
        IData input = IDataFactory.create();
        c=input.getCursor();
        IData qos=IDataFactory.create();
        IDataUtil.put(c, "wm.prt.model:QoSChange", qos);
        c.destroy();
        
        // Only steps flagged "true" are sent; when none are, the EnableResubmission key is left
        // out.
        if (!resubmits.isEmpty()) {
        	List<IData> temp = new ArrayList<IData>();
        	Set<String> keys = resubmits.keySet();
        	for (String key: keys) {
        		if (resubmits.get(key).equalsIgnoreCase("true")) {
        	        IData step = IDataFactory.create();
        	        c=step.getCursor();
        	        IDataUtil.put(c, "StepID", key);
        	        IDataUtil.put(c, "EnableResubmissionValue", "true");
        	        c.destroy();
        			temp.add(step);
        		}
        	}
        	
        	if (!temp.isEmpty()) {
        		rsub = temp.toArray(new IData[temp.size()]);
        	}
        }
        
        c=qos.getCursor();
        IDataUtil.put(c,"ModelID", bpd.getProcessId());
        IDataUtil.put(c,"ModelVersion", bpd.getProcessVersion());
        // Example: "7" is sent as "5", "3" as "3".
        IDataUtil.put(c,"LoggingLevel", getMinLogLevel(logLevel));
        IDataUtil.put(c,"LogTransitions", "false");
        MetadataDeployer md=new MetadataDeployer(bpd, bpdFilePath,  conn, null);
        IDataUtil.put(c,"EventLoggingLevel", md.getEventLoggingLevel());
        if (rsub != null) {
        	IDataUtil.put(c, "EnableResubmission", rsub);
        }
        c.destroy();
        
        output=Service.doInvoke("wm.prt.monitor", "changeModelQoS", input);
        
        c=output.getCursor();
        status=IDataUtil.getString(c, "status");
        if ("ERROR".equalsIgnoreCase(status)) {
            e = new Exception(IDataUtil.getString(c, "message"));
        }
        c.destroy();
        
        if (e != null) throw e;
    }
	
	/**
	 * Caps a numeric level at 5, so 8 becomes 5 and 3 stays 3.
	 */
	private static int getMinLogLevel(int eventLogLevel) {
		if (eventLogLevel > 5) {
			return 5;
		}
		return eventLogLevel;
	}
	
	
	/**
	 * Caps a numeric level string at "5". A non-numeric value, for example "high", is returned
	 * unchanged after its parse error is printed, and null stays null.
	 */
	private static String getMinLogLevel(String logLevel) {
		String newLogLevel = logLevel;
		if (logLevel != null) {			
			try {
				if (Integer.parseInt(logLevel) > 5){
					newLogLevel = Integer.toString(5);
				}
			}catch(Throwable t) {
				 t.printStackTrace();
			}
		}
        return newLogLevel;
	}
	
    /**
     * Looks up the ProcessAudit function's database settings through the getDbInfo admin service
     * and opens a ProcessAuditJDBCConnection from them. It returns null when the service returns
     * nothing or a false status. The descriptive driver label from the lookup is matched by
     * substring to a driver class name, and any other label leaves the driver null. Exceptions are
     * added as ErrorMessages and rethrown.
     */
    public static final ProcessAuditJDBCConnection getLocalProcessAuditConnection() throws Exception {
        ProcessAuditJDBCConnection conn = null;

		Namespace ns = Namespace.current();
        IData pipeline=IDataFactory.create();
        ValuesEmulator.put(pipeline, "functionName", "ProcessAudit");
        BaseService service=Namespace.getService(NSName.create("wm.administrator.util", "getDbInfo"));
        
        String url, driver, username, pword;
        boolean status;

        IDataCursor c = null;
        Properties dbProps = null;
        
        try {
            pipeline = ns.invoke(service, pipeline);
        
            if (pipeline == null) {
                return null;
            }

            status = IDataUtil.getBoolean(pipeline.getCursor(), "status");
            if (!status) {
                return null;
            }

            c = pipeline.getCursor();

            url = IDataUtil.getString(c, "url");
            driver = IDataUtil.getString(c, "driver");

            if (driver.contains("JDBC SQL")) {
                driver = "com.wm.dd.jdbc.sqlserver.SQLServerDriver";
            }
            else if (driver.contains("JDBC Oracle")) {
                driver = "com.wm.dd.jdbc.oracle.OracleDriver";
            }
            else if (driver.contains("JDBC DB2")) {
                driver = "com.wm.dd.jdbc.db2.DB2Driver";
            }
            else if (driver.contains("JDBC Sybase")) {
                driver = "com.wm.dd.jdbc.sybase.SybaseDriver";
            }
            else if (driver.contains("DataDirect Connect JDBC MySQL Driver")) {
                driver = "com.wm.dd.jdbc.mysql.MySQLDriver";
            }
            else if (driver.contains("MySQL Database Java Connector Driver")) {
                driver = "com.mysql.jdbc.Driver";
            }
            else if (driver.contains("DataDirect Connect JDBC PostgreSQL Driver")) {
                driver = "com.wm.dd.jdbc.postgresql.PostgreSQLDriver";
            }
            else{
                driver = null;
            }

            username = IDataUtil.getString(c, "userName");
            pword = IDataUtil.getString(c, "password");

            dbProps = new Properties();
            dbProps.setProperty("driver", driver);
            dbProps.setProperty("url", url);
            dbProps.setProperty("user", username);
            dbProps.setProperty("password", pword);

            conn = new ProcessAuditJDBCConnection(dbProps);

        } catch (Exception e) {
			// The error reaches the reply through messages as well as propagating to the caller.
			ErrorMessage m = new ErrorMessage(e.getMessage());
			messages.add(m);			
			
            throw e;
        }
        finally {
        	if (c != null) {
        		c.destroy();
        	}
        }
        
        return conn;
    }
    
	/**
	 * Log an error with its stack trace
	 * @param methodName
	 * @param e
	 */
	private static final void logError(String methodName, Exception e) {
		// Logs without an asset prefix.
		logError(null, methodName, e);
	}

	/**
	 * Log an error with its stack trace
	 * @param assetName
	 * @param methodName
	 * @param e
	 */
	private static final void logError(String assetName, String methodName, Exception e) {
		// Example: asset "pkg/Order", method "Checkpoint" gives "[pkg/Order] Checkpoint: "
		// followed by the exception and its stack trace.
		String asset = "";
		if (assetName != null) {
			asset = "[" + assetName + "] ";
		}
		Debug.logError(1, 120, asset + methodName + ": " + e + "\n" + Debug.stackTraceToString(e));
	}

	/**
	 * Handle the error, and return an error message to
	 * the calling system via the prescribed interface.
	 * @param methodName
	 * @param e
	 */
	private static final void reportError(String methodName, Exception e) {
		// Reports without an asset name; getMessageAsIData then falls back to processAssetName.
		reportError(null, methodName, e);
	}

	/**
	 * Handle the error, and return an error message to
	 * the calling system via the prescribed interface.
	 * @param assetName
	 * @param methodName
	 * @param e
	 */
	private static final void reportError(String assetName, String methodName, Exception e) {
		// Logs the error and adds an ErrorMessage, which makes the reply's "successful" flag false
		// in the operations that compute one.
		logError(assetName, methodName, e);
		ErrorMessage m = new ErrorMessage(assetName, e.getMessage());
		messages.add(m);
	}
	
	/**
	 * One reply entry. Its timestamp is fixed as ISO 8601 text when the entry is built, while its
	 * asset type is read only when the entry is turned into IData.
	 */
	static class ResponseMessage {
		String assetName = null;
		String message = null;
		String timestamp = null;
	
		ResponseMessage(String message) {
			this(null, message);
		}
		
		ResponseMessage(String assetName, String message) {
			this.assetName = assetName;
			this.message = message;
			this.timestamp = (new ISO8601DateTimeCoder()).encode(new Date());
		}
		
		String getType() {
			return MESSAGE.toString();
		}
		
		IData getMessageAsIData() {
			IData acdlMessage = IDataFactory.create();
			IDataCursor c = acdlMessage.getCursor();
			
			IDataUtil.put(c, "type", getType());
			IDataUtil.put(c, "text", message);
			IDataUtil.put(c, "timestamp", timestamp);
			// A message without its own asset name takes the static processAssetName at conversion
			// time.
			IDataUtil.put(c, "assetName", assetName != null ? assetName : spiImpl.processAssetName);
			// Taken from the current implementationType, so every message in a reply shows the
			// type of the artifact handled last.
			IDataUtil.put(c, "assetType", spiImpl.implementationType);
			
			c.destroy();
			
			return acdlMessage;
		}
	}
	
	/**
	 * Same content as ResponseMessage but tagged with the WARNING type; it does not change the
	 * reply's success flag.
	 */
	static class WarningMessage extends ResponseMessage {
		
		WarningMessage(String assetName, String message) {
			super(assetName, message);
		}
		
		WarningMessage(String message) {
			super(message);
		}
		
		@Override
		String getType() {
			return WARNING.toString();
		}
	}
	
	/**
	 * Tagged with the ERROR type; the operations that compute "successful" set it to false when
	 * any entry is of this class.
	 */
	static class ErrorMessage extends ResponseMessage {
		
		ErrorMessage(String assetName, String message) {
			super(assetName, message);
		}
		
		ErrorMessage(String message) {
			super(message);
		}
		
		@Override
		String getType() {
			return ERROR.toString();
		}
	}
}
