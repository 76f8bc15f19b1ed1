package com.prirovio.launcher.core.iphone;

import com.google.gson.JsonPrimitive;
import com.prirovio.core.utils.IOUtil;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.tools.LauncherTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Base of the iOS launchers: runs the device tool (the launcher.mdb setting) on JSON request files
 * and holds the state the launchers share.
 */
public abstract class IOS13HigherLauncher {

	/** Told when a device is plugged in or out. */
	public interface DeviceListener {
		void connected(Mobile mobile);

		void disConnected(Mobile mobile);
	}

	protected Mobile mobileTarget;
	protected DeviceListener listener;
	protected boolean isDelete;
	protected boolean isExist;
	protected boolean isReRun;
	protected Job m_OS11Job;
	/** Package paths the tool cannot take: any non-ASCII character. */
	protected Pattern pattern = Pattern.compile("[^\\x00-\\x7F]");
	/** Passed to every tool run, so the tool can tie its runs to this launcher. */
	protected String cancelToken = UUID.randomUUID().toString();

	public void setListener(DeviceListener listener) {
		this.listener = listener;
	}

	/** Keeps polling the device list, reporting changes to the listener. */
	public abstract void listeningDeviceList();

	public abstract boolean isAppExists(Apps app) throws OperateException;

	public abstract void installApplication(Apps app) throws OperateException;

	/**
	 * Runs the tool on the request and returns its standard output; a non-zero exit throws with its
	 * standard error.
	 */
	protected String executeMDB(String json) throws OperateException {
		File req = null;
		try {
			req = getRequestFile(json);
			Process p = new ProcessBuilder(getMdbFile(), "-req", req.getAbsolutePath().replace('\\', '/'),
					"-cancelToken", cancelToken).start();
			Future<String> err = readLater(p.getErrorStream());
			String out = readLater(p.getInputStream()).get();
			if (p.waitFor() != 0) {
				throw new OperateException(err.get().trim());
			}
			return out;
		} catch (IOException | ExecutionException e) {
			throw new OperateException(e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new OperateException(e.getMessage());
		} finally {
			if (req != null) {
				req.delete();
			}
		}
	}

	/**
	 * Reads the stream to its end on a thread of its own, then closes it, so a tool writing to both
	 * its pipes never waits on the one not read yet.
	 */
	protected Future<String> readLater(InputStream stream) {
		FutureTask<String> task = new FutureTask<String>(() -> {
			try (InputStream in = stream) {
				return IOUtil.read(in);
			}
		});
		new Thread(task).start();
		return task;
	}

	/** "key":"value", both JSON-escaped. */
	protected String buildItem(String key, String value) {
		return buildKey(key) + new JsonPrimitive(value);
	}

	protected String buildKey(String key) {
		return new JsonPrimitive(key) + ":";
	}

	/** Writes the request to a new temporary file. */
	protected File getRequestFile(String json) throws IOException {
		File file = File.createTempFile("mdb-req", ".json");
		Files.writeString(file.toPath(), json);
		return file;
	}

	protected String getMdbFile() {
		return System.getProperty("launcher.mdb", "stubs/mdb");
	}

	protected void printlnToConsole(String message, Exception e) {
		LauncherTools.showStatusLine(message);
	}
}
