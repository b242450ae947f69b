// Replacement for the process model library: a process model read from its .process file.
package com.webmethods.process.model;

import com.webmethods.core.xml.XMLSerializerInfo;
import com.webmethods.core.xml.XmlFile;

import java.io.File;
import java.io.InputStream;

public interface IBusinessProcessDiagram {
	void loadFromFilePath(String path, XMLSerializerInfo info) throws XmlFile.XmlFileSerializationException;
	void loadXmlInputStream(InputStream in) throws XmlFile.XmlFileSerializationException;
	void saveToFile(File file) throws XmlFile.XmlFileSerializationException;
	String getProcessId();
	void setProcessId(String processId);
	String getProcessName();
	String getProcessVersion();
	String getPackageName();
	void setCurrentProject(String project);
	void setUseCurrentModelVersion(boolean useCurrent);
	IBusinessProcessConfig getBusinessProcessConfig();
}
