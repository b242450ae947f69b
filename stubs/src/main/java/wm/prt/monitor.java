// Stand-in for the process engine's monitor services: the quality-of-service settings of each model
// version, kept in memory for the run.
package wm.prt;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;

public final class monitor {
	private static final Map<String, IData> QOS = new HashMap<String, IData>();

	public static final void changeModelQoS(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IData change = IDataUtil.getIData(c, "wm.prt.model:QoSChange");
		IDataCursor qc = change == null ? null : change.getCursor();
		String id = qc == null ? null : IDataUtil.getString(qc, "ModelID");
		if (id == null) {
			IDataUtil.put(c, "status", "ERROR");
			IDataUtil.put(c, "message", "wm.prt.model:QoSChange with a ModelID is required");
			return;
		}
		synchronized (QOS) {
			QOS.put(id + ":" + IDataUtil.getString(qc, "ModelVersion"), IDataUtil.clone(change));
		}
		IDataUtil.put(c, "status", "SUCCESS");
		IDataUtil.put(c, "message", "QoS of " + id + " changed");
	}

	public static final void refreshModelQoS(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		String key = IDataUtil.getString(c, "ModelID") + ":" + IDataUtil.getString(c, "ModelVersion");
		IData qos;
		synchronized (QOS) {
			qos = QOS.get(key);
		}
		IDataUtil.put(c, "status", qos == null ? "ERROR" : "SUCCESS");
		if (qos == null) {
			IDataUtil.put(c, "message", "No QoS settings for " + key);
		} else {
			IDataUtil.put(c, "QoS", IDataUtil.clone(qos));
		}
	}
}
