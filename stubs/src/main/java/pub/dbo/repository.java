// Stand-in for the central storage of DBO models, in memory for the run: the model definitions by
// project, model and version (this class), the provisioned models (provision) and the active
// version of each model (model.admin).
package pub.dbo;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class repository {
	static final Map<String, String> MODELS = new TreeMap<String, String>();
	static final Set<String> PROVISIONS = new LinkedHashSet<String>();
	public static final Map<String, String> ACTIVE = new HashMap<String, String>();

	/** "project/model", from ProjectName and ModelName. */
	public static String model(IDataCursor c) throws ServiceException {
		String project = IDataUtil.getString(c, "ProjectName");
		String model = IDataUtil.getString(c, "ModelName");
		if (project == null || model == null) {
			throw new ServiceException("ProjectName and ModelName are required");
		}
		return project + "/" + model;
	}

	public static String version(IDataCursor c) throws ServiceException {
		return model(c) + "/" + IDataUtil.getString(c, "ModelVersion");
	}

	public static final void read(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		synchronized (MODELS) {
			String definition = MODELS.get(version(c));
			if (definition != null) {
				IDataUtil.put(c, "ModelDef", definition);
			}
		}
	}

	public static final void remove(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		synchronized (MODELS) {
			boolean removed = MODELS.remove(version(c)) != null;
			IDataUtil.put(c, "message", (removed ? "Removed " : "Not in the repository: ") + version(c));
		}
	}
}
