/*
 * Starts the stand-ins for every remote server the app calls (the vendor's cloud and older tracking platforms, its
 * TCP data center, video and update servers, the news, violation, base-station and image hosts, and the SMTP server
 * of the mail jobs), none of which can be reached from here, on 127.0.0.1, and points TrackingApiConfig at them.
 */
package com.galravio.stub;

import com.galravio.application.TrackingApiConfig;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import jakarta.mail.internet.MimeMessage;


/**
 * 平台替身：HTTP 服务、TCP 中心与 SMTP 服务，启动后改写 TrackingApiConfig 中的地址。
 * SMTP 为 GreenMail（jakarta.mail，与应用的 javax.mail 互不相干）。
 */
public class StubServers {
	private static final String HOST = "127.0.0.1";
	private static final String[] CONTEXTS = {"/login/", "/app/", "/http/", "/common/", "/invite", "/update", "/video",
			"/news", "/news-feed", "/illegal", "/LbsMulti", "/company/", "/tracking/"};

	private static HttpServer httpServer;
	private static TcpCenter tcpCenter;
	private static GreenMail greenMail;

	/** 启动全部替身（只启动一次），并把 TrackingApiConfig 指向它们 */
	public static synchronized void start() {
		if (httpServer == null) {
			launch();
		}
		String base = "http://" + HOST + ":" + httpServer.getAddress().getPort() + "/";
		TrackingApiConfig.TRACKING_HTTP_URL = base;
		TrackingApiConfig.TRACKING_COMMON_URL = base + "common/";
		TrackingApiConfig.TRACKING_COMMON_CENTER = HOST + ":" + tcpCenter.getPort();
		TrackingApiConfig.TRACKING_COMMON_VIDEO = base + "video";
		TrackingApiConfig.BOYUN_UPDATE_URL = base + "update";
		TrackingApiConfig.TRACKING_INVITE_URL = base + "invite";
		TrackingApiConfig.LBS_URL = base;
		TrackingApiConfig.VEH_INFO_URL = base + "app/App/getVehInfo.json?";
		TrackingApiConfig.NEWS_URL = base + "news/api";
		TrackingApiConfig.CLOUD_NEWS_URL = base + "news-feed/api";
		TrackingApiConfig.ILLEGAL_URL = base + "illegal/";
		TrackingApiConfig.COMPANY_APP_URL = base + "company/";
		TrackingApiConfig.TRACKING_APP_URL = base + "tracking/";
		TrackingApiConfig.MAIL_HOST = HOST;
		TrackingApiConfig.MAIL_PORT = String.valueOf(greenMail.getSmtp().getPort());
	}

	private static void launch() {
		try {
			// Port 0 takes any free port, unlike the fixed addresses of the real hosts, so start()
			// rewrites TrackingApiConfig afterwards.
			httpServer = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
			httpServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "stub-http");
				thread.setDaemon(true);
				return thread;
			}));
			mount(false);
			httpServer.start();
			tcpCenter = new TcpCenter();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		greenMail = new GreenMail(new ServerSetup(0, HOST, ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.setUser("sender@mail.example", "sender_account", "YOUR_MAIL_PASSWORD");
		greenMail.start();
	}

	/** 重新载入 stubs/data 的数据（丢弃所有改动、视频会话和收到的邮件） */
	public static synchronized void reset() {
		start();
		LegacyData.reload();
		mount(true);
		try {
			greenMail.purgeEmailFromAllMailboxes();
		} catch (FolderException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SMTP 替身收到的邮件，测试从中读取 */
	public static synchronized MimeMessage[] receivedMessages() {
		start();
		return greenMail.getReceivedMessages();
	}

	/** 以新的处理器（从数据文件载入）挂载全部上下文 */
	private static void mount(boolean remove) {
		if (remove) {
			for (String context : CONTEXTS) {
				httpServer.removeContext(context);
			}
		}
		HttpHandler cloudApi = new CloudApi();
		HttpHandler legacyApi = new LegacyApi();
		HttpHandler imageApi = new ImageApi();
		HttpHandler[] handlers = {cloudApi, cloudApi, cloudApi, legacyApi, legacyApi, new UpdateApi(), new VideoApi(),
				new NewsApi("news"), new NewsApi("news-feed"), new IllegalApi(), new LbsApi(), imageApi, imageApi};
		for (int i = 0; i < CONTEXTS.length; i++) {
			httpServer.createContext(CONTEXTS[i], handlers[i]);
		}
	}

	/** HTTP 替身的根地址 "http://127.0.0.1:<端口>/" */
	public static synchronized String baseUrl() {
		if (httpServer == null) {
			start();
		}
		return "http://" + HOST + ":" + httpServer.getAddress().getPort() + "/";
	}

	/** TCP 中心地址 "127.0.0.1:<端口>" */
	public static synchronized String centerAddress() {
		if (httpServer == null) {
			start();
		}
		return HOST + ":" + tcpCenter.getPort();
	}
}
