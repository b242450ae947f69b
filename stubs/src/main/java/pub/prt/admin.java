// Stand-in for the process engine's package scan: lists the .process files the package holds.
package pub.prt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

public final class admin {
	public static final void scanPackage(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String packageName = IDataUtil.getString(c, "Package");
		File dir = packageName == null ? null : Server.getResources().getPackageDir(packageName);
		if (dir == null || !dir.isDirectory()) {
			throw new ServiceException("No such package: " + packageName);
		}
		try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			String[] models = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".process")).sorted().toArray(String[]::new);
			IDataUtil.put(c, "models", models);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		Server.log("package " + packageName + " scanned");
	}
}
