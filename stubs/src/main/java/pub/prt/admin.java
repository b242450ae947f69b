// Stand-in for the process engine's package scan: checks that the package is there and logs the scan.
package pub.prt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;

public final class admin {
	public static final void scanPackage(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String packageName = IDataUtil.getString(c, "Package");
		File dir = packageName == null ? null : Server.getResources().getPackageDir(packageName);
		if (dir == null || !dir.isDirectory()) {
			throw new ServiceException("No such package: " + packageName);
		}
		Server.log("package " + packageName + " scanned");
	}
}
