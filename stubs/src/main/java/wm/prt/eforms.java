// Stand-in for the process engine's eform repositories: a repository is the file <friendlyName>.JCR
// in the WmPRT package's config folder, holding its settings in the XML form.
package wm.prt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class eforms {
	private static final String[] SETTINGS = {"friendlyName", "host", "port", "path", "login", "password", "listeningPath", "templatePath"};

	public static final void eformRepositoryManager(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String friendlyName = IDataUtil.getString(c, "friendlyName");
		if (friendlyName == null || friendlyName.trim().isEmpty()) {
			throw new ServiceException("friendlyName is required");
		}
		File dir = Server.getResources().getPackageConfigDir("WmPRT");
		File file = new File(dir, friendlyName + ".JCR");
		IData settings = IDataFactory.create();
		IDataCursor sc = settings.getCursor();
		for (String key : SETTINGS) {
			sc.insertAfter(key, IDataUtil.getString(c, key));
		}
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			new IDataXMLCoder().encode(out, settings);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}
}
