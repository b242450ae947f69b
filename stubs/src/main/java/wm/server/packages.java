// Stand-in for the host's package services: each folder under ./packages with a manifest.v3 (in the
// XML form: enabled yes/no, version, build) is a package.
package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class packages {
	/** The manifest of a package, or null when it has none. */
	static IData manifest(String packageName) throws ServiceException {
		File file = new File(Server.getResources().getPackageDir(packageName), "manifest.v3");
		if (packageName == null || !file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return new IDataXMLCoder().decode(in);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	public static final void packageInfo(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String name = IDataUtil.getString(c, "package");
		IData manifest = manifest(name);
		if (manifest == null) {
			throw new ServiceException("No such package: " + name);
		}
		IDataCursor mc = manifest.getCursor();
		IDataUtil.put(c, "version", IDataUtil.getString(mc, "version"));
		IDataUtil.put(c, "build", IDataUtil.getString(mc, "build"));
	}

	public static final void packageList(IData pipeline) throws ServiceException {
		List<IData> list = new ArrayList<IData>();
		for (com.wm.app.b2b.server.Package pkg : com.wm.app.b2b.server.PackageManager.getAllPackages()) {
			IData manifest = manifest(pkg.getName());
			if (manifest != null) {
				IData entry = IDataFactory.create();
				IDataCursor ec = entry.getCursor();
				ec.insertAfter("name", pkg.getName());
				ec.insertAfter("enabled", String.valueOf("yes".equals(IDataUtil.getString(manifest.getCursor(), "enabled"))));
				list.add(entry);
			}
		}
		IDataUtil.put(pipeline.getCursor(), "packages", list.toArray(new IData[list.size()]));
	}
}
