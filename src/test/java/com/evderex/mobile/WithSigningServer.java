package com.evderex.mobile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import standin.StandIns;

/** Base of the tests that run against the signing-server stand-in: started once per class, a device inited per test. */
public abstract class WithSigningServer {
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandIns.startSigningServer();
		// A new server process has keys of its own: forget what an earlier one said.
		DYMobile.serverInfos.clear();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StandIns.stop(server);
	}

	@Before
	public void initDevice() {
		SignCalls.initDevice(null);
	}

	@After
	public void destroy() {
		if (DYMobile.getInstance().isInitialized()) {
			DYMobile.getInstance().destroy();
		}
	}
}
