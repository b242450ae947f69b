// Stand-in for the central storage of DBO models: the active version of each model, which must be
// in the repository to be activated.
package pub.dbo.model;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import pub.dbo.repository;

public final class admin {
	public static final void getActiveVersion(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String active = repository.ACTIVE.get(repository.model(c));
		if (active == null) {
			IDataUtil.remove(c, "ModelVersion");
		} else {
			IDataUtil.put(c, "ModelVersion", active);
		}
	}

	public static final void activate(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		IData read = com.wm.data.IDataUtil.clone(pipeline);
		repository.read(read);
		if (IDataUtil.getString(read.getCursor(), "ModelDef") == null) {
			throw new ServiceException("Not in the repository: " + repository.version(c));
		}
		repository.ACTIVE.put(repository.model(c), IDataUtil.getString(c, "ModelVersion"));
	}

	public static final void deactivate(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		repository.ACTIVE.remove(repository.model(c), IDataUtil.getString(c, "ModelVersion"));
	}
}
