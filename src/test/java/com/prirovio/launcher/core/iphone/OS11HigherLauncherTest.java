/*
 * Drives the iPhone launcher against an external device tool, reached through a per-test shell
 * wrapper. Before each test, the wrapper script is written, pointed at a fresh home directory and
 * published in the launcher.mdb system property. Every launcher call in the test therefore goes
 * through the wrapper, which appends each request file to a calls log. The devices helper
 * atomically replaces the home's devices.json, and the ipa helper builds a minimal archive holding
 * only an Info.plist with a bundle id and a version. The tests cover the device listener job,
 * install and existence checks, and install failure messages and retries.
 */
package com.prirovio.launcher.core.iphone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.prirovio.launcher.core.DefaultMobileManager;
import com.prirovio.launcher.core.LauncherCore;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher on the stubs/mdb stand-in, its MDB_HOME and packages made here. */
class OS11HigherLauncherTest {

	@TempDir
	Path fDir;

	@BeforeEach
	void tool() throws Exception {
		// launcher.mdb: a wrapper that logs each request and runs the stand-in on this test's MDB_HOME
		Path wrapper = fDir.resolve("mdb");
		// The wrapper appends the file named by its second argument to calls, then execs stubs/mdb
		// with the same arguments and MDB_HOME set to this test's home, so each test's tool sees
		// only its own devices and installs.
		Files.writeString(wrapper, "#!/bin/sh\ncat \"$2\" >> '" + fDir.resolve("calls") + "'\nMDB_HOME='"
				+ Files.createDirectory(fDir.resolve("home")) + "' exec '" + new File("stubs/mdb").getAbsolutePath() + "' \"$@\"\n");
		// Without the execute bit, the launcher could not start the wrapper.
		wrapper.toFile().setExecutable(true);
		// The property is global, so it is set again before every test to point at that test's
		// wrapper.
		System.setProperty("launcher.mdb", wrapper.toString());
	}

	private void devices(String... names) throws Exception {
		String json = Stream.of(names).map(n -> "{\"udid\":\"u-" + n + "\",\"deviceName\":\"" + n + "\",\"version\":\"16.0\"}")
				.collect(Collectors.joining(",", "[", "]"));
		Path tmp = Files.writeString(fDir.resolve("devices.tmp"), json);
		// Writing to a temporary file and moving it atomically keeps the polling tool from reading
		// a half-written device list.
		Files.move(tmp, fDir.resolve("home/devices.json"), StandardCopyOption.ATOMIC_MOVE);
	}

	private String ipa(String name, String bundle, String version) throws Exception {
		Path ipa = fDir.resolve(name);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(ipa))) {
			zip.putNextEntry(new ZipEntry("Payload/Base.app/Info.plist"));
			// The plist holds the bundle id and version that the launcher compares in its
			// existence checks.
			zip.write(("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>CFBundleIdentifier</key><string>" + bundle
					+ "</string><key>CFBundleShortVersionString</key><string>" + version + "</string></dict></plist>").getBytes(UTF_8));
		}
		return ipa.toString();
	}

	@Test
	void listenerReportsDevicesAndRemovedOne() throws Exception {
		OS11HigherLauncher launcher = new OS11HigherLauncher();
		// No device list exists before listening starts, so null is expected.
		assertNull(launcher.getDeviceList());
		devices("A", "B");
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		launcher.setListener(new IOS13HigherLauncher.DeviceListener() {
			public void connected(Mobile mobile) {
				events.add("+" + mobile.getName());
			}

			public void disConnected(Mobile mobile) {
				events.add("-" + mobile.getName());
			}
		});
		launcher.listeningDeviceList();
		try {
			// Each poll waits up to 20 seconds for the polling job to report the next device, and
			// the devices arrive in file order.
			assertEquals("+A", events.poll(20, SECONDS));
			assertEquals("+B", events.poll(20, SECONDS));
			// Dropping B from the file makes a later poll report B as disconnected.
			devices("A");
			assertEquals("-B", events.poll(20, SECONDS));
			// The shared mobile list in LauncherCore is updated as well, so only A's udid remains.
			assertEquals("[u-A]", LauncherCore.getMobileList().stream().map(Mobile::getUuid).toList().toString());
		} finally {
			// the job reschedules itself; held in the queue, it can be cancelled
			Job.getJobManager().suspend();
			// Each job named iPhone device is retried every 10 ms until cancel succeeds, so no
			// listener job carries over into later tests.
			for (Job job : Job.getJobManager().find(null)) {
				while (job.getName().equals("iPhone device") && !job.cancel()) {
					Thread.sleep(10);
				}
			}
			// Resuming happens in the finally block, so other jobs run again even after a failed
			// assertion.
			Job.getJobManager().resume();
		}
	}

	@Test
	void installedAppExistsForItsBaseVersionOnly() throws Exception {
		devices("A");
		// a non-ASCII path is copied before the tool gets it
		String path = ipa("基座.ipa", "io.test.base", "1.2");
		new OS11HigherLauncher().installApplication(new Apps("io.test.base", path, "1.2"));
		// The copy lands under a dot-folder in java.io.tmpdir and keeps its original file name.
		assertTrue(new File(System.getProperty("java.io.tmpdir"), ".HBuilderX/基座.ipa").exists());
		// A different version of the same bundle does not count as installed.
		assertFalse(new OS11HigherLauncher().isAppExists(new Apps("io.test.base", path, "1.3")));
		OS11HigherLauncher launcher = new OS11HigherLauncher();
		assertTrue(launcher.isAppExists(new Apps("io.test.base", path, "1.2")));
		// a later check on the same launcher starts afresh
		assertFalse(launcher.isAppExists(new Apps("io.test.base", path, "1.3")));
	}

	@Test
	void missingBasePackageFailsWithItsMessage() {
		Apps app = new Apps("io.test.base", fDir.resolve("missing.ipa").toString(), "1.2");
		// With no file at the path, the install fails and the message starts with the prefix for
		// the default base package.
		OperateException e = assertThrows(OperateException.class, () -> new OS11HigherLauncher().installApplication(app));
		assertTrue(e.getMessage().startsWith("安装HBuilder基座App失败"), e.getMessage());
		// setCustom is static state, so it is reset in finally to keep later tests on the default
		// prefix.
		DefaultMobileManager.setCustom(true);
		try {
			e = assertThrows(OperateException.class, () -> new OS11HigherLauncher().installApplication(app));
			assertTrue(e.getMessage().startsWith("安装自定义基座App失败"), e.getMessage());
		} finally {
			DefaultMobileManager.setCustom(false);
		}
	}

	@Test
	void failedInstallIsRetriedOnceThenThrown() throws Exception {
		devices("A");
		// A file that is not a zip makes the install fail, and the message names the path it could
		// not read.
		String path = Files.writeString(fDir.resolve("bad.ipa"), "not a zip").toString();
		OperateException e = assertThrows(OperateException.class,
				() -> new OS11HigherLauncher().installApplication(new Apps("io.test.base", path, "1.2")));
		assertTrue(e.getMessage().contains("cannot read " + path), e.getMessage());
		// Splitting the log on installApp gives three pieces for two occurrences, which means one
		// attempt plus one retry.
		assertEquals(3, Files.readString(fDir.resolve("calls")).split("installApp").length);
	}
}
