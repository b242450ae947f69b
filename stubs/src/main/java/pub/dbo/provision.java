// Stand-in for the central storage of DBO models: the provisioned models. A refresh loads the
// definition that the designer keeps of each provisioned model (WmDesigner's
// config/processes/<project>/<model>.process) into the repository under its version, and drops
// the models that are no longer provisioned.
package pub.dbo;

import com.webmethods.process.model.impl.BusinessProcessDiagram;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class provision {
	public static final void add(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		synchronized (repository.MODELS) {
			repository.PROVISIONS.add(repository.model(c));
		}
		IDataUtil.put(c, "message", "Provisioned " + repository.model(c));
	}

	public static final void remove(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		synchronized (repository.MODELS) {
			boolean removed = repository.PROVISIONS.remove(repository.model(c));
			IDataUtil.put(c, "message", (removed ? "Removed the provision of " : "Not provisioned: ") + repository.model(c));
		}
	}

	public static final void refresh(IData pipeline) throws ServiceException {
		File processes = new File(Server.getResources().getPackageConfigDir("WmDesigner"), "processes");
		synchronized (repository.MODELS) {
			repository.MODELS.keySet().removeIf(key -> !repository.PROVISIONS.contains(key.substring(0, key.lastIndexOf('/'))));
			repository.ACTIVE.keySet().retainAll(repository.PROVISIONS);
			for (String model : repository.PROVISIONS) {
				File file = new File(processes, model + ".process");
				if (file.isFile()) {
					BusinessProcessDiagram bpd = new BusinessProcessDiagram();
					try {
						bpd.loadFromFilePath(file.getPath(), null);
					} catch (Exception e) {
						throw new ServiceException(e);
					}
					repository.MODELS.put(model + "/" + bpd.getProcessVersion(), bpd.toXml());
				}
			}
		}
	}

	public static final void list(IData pipeline) {
		List<IData> models = new ArrayList<IData>();
		synchronized (repository.MODELS) {
			for (String model : repository.PROVISIONS) {
				IData entry = IDataFactory.create();
				IDataCursor ec = entry.getCursor();
				ec.insertAfter("ProjectName", model.substring(0, model.indexOf('/')));
				ec.insertAfter("ModelName", model.substring(model.indexOf('/') + 1));
				models.add(entry);
			}
		}
		IDataUtil.put(pipeline.getCursor(), "Models", models.toArray(new IData[models.size()]));
	}
}
