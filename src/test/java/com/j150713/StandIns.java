package com.j150713;

import com.j150713.storage.Preference;
import com.j150713.utils.AndroidUtil;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import stub.StandInServer;

/** Base of the tests against the stand-in servers: started once a class; each test gets a new Host. */
public abstract class StandIns {
	protected static StandInServer server;
	protected Host host;

	@BeforeClass
	public static void startServers() throws Exception {
		server = new StandInServer(new File("stubs/data/ads.json")).start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		server.stop();
	}

	@Before
	public void newHost() throws Exception {
		host = new Host();
		server.dataFile = new File("stubs/data/ads.json");
		server.requests.clear();
		server.throttleMillis = 0;
		server.rangeFailStatus = 0;
	}

	/** Registered, with the stand-in's two ads (of four, one withdrawn and one without picture) received. */
	protected void fetchAds() throws InterruptedException {
		Preference.setAppUid(5);
		AndroidUtil.sendGetMessageCmd(host.app, false, false);
		host.await("ads", 10, () -> Preference.getReceivedAppInfos().size() == 2);
	}
}
