// Stand-in for the host's namespace services: a package's nodes are the folders of its ns folder
// that hold a node.ndf (in the XML form: node_type, and svc_type, svc_subtype for services). A
// folder "a.b" lies in ns/a/b; a node "a.b:c" in ns/a/b/c.
package wm.server;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ns {
	/** The node in that folder of a package's ns folder, or null. */
	private static Values node(String packageName, File dir, String folderName) throws ServiceException {
		File ndf = new File(dir, "node.ndf");
		if (!ndf.isFile()) {
			return null;
		}
		Values node = new Values();
		try (InputStream in = new FileInputStream(ndf)) {
			IDataCursor c = new IDataXMLCoder().decode(in).getCursor();
			while (c.next()) {
				node.put(c.getKey(), c.getValue());
			}
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		boolean folder = "interface".equals(node.get("node_type"));
		String prefix = folderName == null || folderName.isEmpty() ? "" : folderName + (folder ? "." : ":");
		node.put("node_nsName", prefix + dir.getName());
		node.put("node_pkg", packageName);
		return node;
	}

	private static File dirOf(String packageName, String nsName) {
		return new File(Server.getResources().getPackageDir(packageName), "ns/" + nsName.replace('.', '/').replace(':', '/'));
	}

	public static final void getNode(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String name = IDataUtil.getString(c, "name");
		if (name != null && !name.isEmpty()) {
			int split = Math.max(name.lastIndexOf(':'), name.lastIndexOf('.'));
			String folder = split < 0 ? "" : name.substring(0, split);
			for (com.wm.app.b2b.server.Package pkg : PackageManager.getAllPackages()) {
				Values node = node(pkg.getName(), dirOf(pkg.getName(), name), folder);
				if (node != null && name.equals(node.get("node_nsName"))) {
					IDataUtil.put(c, "node", node);
					return;
				}
			}
		}
		throw new ServiceException("No such node: " + name);
	}

	public static final void getNodeList(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String packageName = IDataUtil.getString(c, "package");
		String folder = IDataUtil.getString(c, "interface");
		if (packageName == null || !Server.getResources().getPackageDir(packageName).isDirectory()) {
			throw new ServiceException("No such package: " + packageName);
		}
		File[] dirs = dirOf(packageName, folder == null ? "" : folder).listFiles(File::isDirectory);
		List<IData> nodes = new ArrayList<IData>();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				Values node = node(packageName, dir, folder);
				if (node != null) {
					nodes.add(node);
				}
			}
		}
		IDataUtil.put(c, "nodeList", nodes.toArray(new IData[nodes.size()]));
	}
}
