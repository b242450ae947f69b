package host;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test helper: invokes services in a host session, as the host does. */
public final class HostSession {
	static {
		Server.startSession();
	}

	private HostSession() {
	}

	/** A pipeline of key, value pairs. */
	public static IData pipeline(Object... pairs) {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		for (int i = 0; i < pairs.length; i += 2) {
			c.insertAfter((String) pairs[i], pairs[i + 1]);
		}
		return data;
	}

	public static IData invoke(String service, Object... pairs) throws Exception {
		return Service.doInvoke(NSName.create(service), pipeline(pairs));
	}

	public static Object get(IData data, String key) {
		return IDataUtil.get(data.getCursor(), key);
	}

	public interface Action {
		void run() throws Exception;
	}

	/** What is written to standard error (to standard output when out is true) while the action runs. */
	public static String captured(boolean out, Action action) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream original = out ? System.out : System.err;
		PrintStream capture = new PrintStream(bytes, true);
		if (out) {
			System.setOut(capture);
		} else {
			System.setErr(capture);
		}
		try {
			action.run();
		} finally {
			if (out) {
				System.setOut(original);
			} else {
				System.setErr(original);
			}
		}
		return bytes.toString();
	}
}
