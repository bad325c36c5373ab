package com.renmeno.eam;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Agent 가 처리할 서버시스템을 체크한다.
 *
 */
public class SSOServerChecker {

	/**
	 * Every request path is the marker file name plus an action query, appended after a parent
	 * path that init() has made end in '/'.
	 */
	public static final String FILE_REGISTER = "__tmax_eam_server__"
			+ "?tmaxsso_action=token_registration";

	public static final String FILE_DISTRIBUTOR = "__tmax_eam_server__"
			+ "?tmaxsso_action=token_distribution";

	public static final String FILE_DISPOSER = "__tmax_eam_server__"
			+ "?tmaxsso_action=token_deletion";

	public static final String HANDSHAKE = "__tmax_eam_server__"
			+ "?tmaxsso_action=handshake";

	public static final String CHECK_REGISTRATION = "__tmax_eam_server__"
			+ "?tmaxsso_action=check_registration";

	public static final String FILE_UPDATOR = "__tmax_eam_server__"
			+ "?tmaxsso_action=token_updation";

	private String masterParentPath;

	private String slaveParentPath;

	private String register;

	private String distributor;

	private String disposer;

	private String handshake;

	private String name;

	private String checkreg;

	private String updator;

	private boolean needHandshake = true;

	private Logger logger;

	private CryptoKeyManager cryptoKeyManager;

	private String serverUID;

	private String checkAgentName;

	public void setCheckAgentName(String checkAgentName) {
		this.checkAgentName = checkAgentName;
	}

	private Timer timer;

	private long interval;

	/**
	 * 초기화
	 * 
	 * @param name String
	 * @param masterParentPath String
	 * @param slaveParentPath String
	 * @param interval long
	 * @param cryptoKeyManager CryptoKeyManager
	 * @param logger Logger
	 */
	public void init(String name, String masterParentPath,
			String slaveParentPath, long interval,
			CryptoKeyManager cryptoKeyManager, Logger logger) {
		// masterParentPath must not be null, because endsWith is called on it unchecked.
		this.name = name;
		this.masterParentPath = masterParentPath;
		if (!this.masterParentPath.endsWith("/")) {
			this.masterParentPath += "/";
		}
		this.slaveParentPath = slaveParentPath;
		if (this.slaveParentPath != null) {
			// A blank slave path counts as no slave, so run() will not fall back to it.
			if (this.slaveParentPath.trim().length() == 0) {
				this.slaveParentPath = null;
			} else if (!this.slaveParentPath.endsWith("/")) {
				this.slaveParentPath += "/";
			}
		}
		this.logger = logger;
		this.interval = interval;
		this.cryptoKeyManager = cryptoKeyManager;
		// One check runs at once, so the paths are set before start() is called, since the timer's
		// first run waits a full interval.
		run();
	}

	/**
	 *  서버 상태를 주기적으로 체크하는 타이머를 시작한다.
	 */
	public void start() {
		timer = new Timer();
		// Delay and period are both interval, so checks repeat every interval milliseconds after
		// the one in init().
		timer.schedule(new CheckTask(this), interval, interval);
		debug(Common.format(1000063, null));
	}

	/**
	 * 서버 체크 타이머를 중지하고 요청 Path 를 지운다.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			debug(Common.format(1000064, null));
		}
		// Only the token paths are cleared here; handshake and checkreg keep their last values
		// until the next run().
		disposer = null;
		distributor = null;
		register = null;
		updator = null;
	}

	/**
	 * Token 등록 Path 얇기
	 * 
	 * @return String
	 */
	public String getRegister() {
		return register;
	}

	/**
	 * Token Batch 요청 Path 얇기
	 * 
	 * @return String
	 */
	public String getDistributor() {
		return distributor;
	}

	/**
	 * Token 삭제 처리 Path 얇기
	 * 
	 * @return String
	 */
	public String getDisposer() {
		return disposer;
	}

	/**
	 * 서버의 Token Update Path 를 얇는다
	 * 
	 * @return String
	 */
	public String getUpdator() {
		return updator;
	}

	/**
	 * 서버의 handshaking Path 를 얇는다(동적인 Key를 교류하는 것).
	 * 
	 * @return String
	 */
	public String getHandshake() {
		return handshake;
	}

	/**
	 * Service Provider 의 등록상태를 체크하는 Path 를 얇는다.
	 * 
	 * @return String
	 */
	public String getCheckRegistration() {
		return checkreg;
	}

	/**
	 * 서버 Handshake 사용 여부를 얇는다.
	 * 
	 * @return boolean
	 */
	public boolean isNeedHandshake() {
		return needHandshake;
	}

	/**
	 * 서버 Handshake 사용 여부를 설정한다.
	 * 
	 * @param need boolean
	 */
	public void needHandshake(boolean need) {
		this.needHandshake = need;
	}

	/**
	 * EAM 디버그 로그수준의 로그를 남긴다.
	 * 
	 * @param msg String
	 */
	private void debug(String msg) {
		logger.log(Logger.DEBUG, name + "(tmaxssochecker)", true,
				Logger.RUNTIME, msg);
	}

	/**
	 * EAM Fatal 로그수준의 로그를 남긴다.
	 * 
	 * @param msg String
	 */
	private void fatal(String msg) {
		logger.log(Logger.FATAL, name + "(tmaxssochecker)", false,
				Logger.RUNTIME, msg);
	}

	/**
	 * 마스터 서버를, 응답이 없으면 슬레이브 서버를 체크하여 요청 Path 를 설정한다.
	 */
	private void run() {
		// The master is tried first on every tick, so traffic returns to it as soon as it answers
		// again.
		if (checkServer(masterParentPath + "__tmax_eam_server__")) {
			register = masterParentPath + FILE_REGISTER;
			distributor = masterParentPath + FILE_DISTRIBUTOR;
			disposer = masterParentPath + FILE_DISPOSER;
			handshake = masterParentPath + HANDSHAKE;
			checkreg = masterParentPath + CHECK_REGISTRATION;
			// needHandshake is left as checkServer set it: still true after a handshake that
			// failed, so that the handshake is tried again.
			updator = masterParentPath + FILE_UPDATOR;
		} else {
			if (slaveParentPath != null
					&& checkServer(slaveParentPath
							+ "__tmax_eam_server__")) {
				register = slaveParentPath + FILE_REGISTER;
				distributor = slaveParentPath + FILE_DISTRIBUTOR;
				disposer = slaveParentPath + FILE_DISPOSER;
				handshake = slaveParentPath + HANDSHAKE;
				checkreg = slaveParentPath + CHECK_REGISTRATION;
				updator = slaveParentPath + FILE_UPDATOR;
			} else {
				// With neither server up, every getter returns null and needHandshake becomes
				// true. The next successful check then redoes the key exchange.
				register = null;
				distributor = null;
				disposer = null;
				handshake = null;
				checkreg = null;
				needHandshake = true;
				updator = null;
			}
		}
	}

	/**
	 * 해당 url 의 서버가 살아있는지 확인하고, 필요하면 handshake 를 수행한다.
	 * 
	 * @param serverUrl String
	 * @return boolean 서버가 정상 응답하면 true
	 */
	private boolean checkServer(String serverUrl) {
		try {
			String url = serverUrl;
			// If the URL already carries a query, the alive flag is joined with '&'; otherwise it
			// starts the query with '?'.
			if (url.indexOf('?') > 0) {
				url += "&check=alive";
			} else {
				url += "?check=alive";
			}
			HttpConnection conn = HttpConnection.getContent(url, false);
			// Any 2xx status counts as alive; other codes and exceptions both end in false.
			if (conn.getCode() / 100 == 2) {
				// The body is the server's clock in milliseconds. A MAC that fails verification,
				// or no MAC at all, is only logged and the server is still accepted.
				String time = new String(conn.getBody());
				if (conn.getMacValue() != null) {
					if (!conn.isMacVerified()) {
						logger
								.log(
										Logger.FATAL,
										name + "(tmaxssochecker)",
										true,
										Logger.RUNTIME,
										Common
												.format(
														1200113,
														new Object[] { time }));
					}
				} else {
					logger
							.log(
									Logger.WARN,
									name + "(tmaxssochecker)",
									true,
									Logger.RUNTIME,
									Common
											.format(
													1180014,
													new Object[] { time }));
				}
				debug(Common.format(1000066, new Object[] { serverUrl }));
				try {
					// The value stored is server time minus local time. For example, a body of
					// 1000500 read at local 1000000 gives an offset of 500.
					Common.initTime(Long.parseLong(time)
							- System.currentTimeMillis());
				} catch (NumberFormatException e) {
					System.out.println("[TMAXEAM]"
							+ Common.format(1000000,
									new Object[] { Common.toString(e) }));
					debug("file name : SSOServerChecker.java ");
					debug("function name : _run(String)");
				}
				String uid = conn.getServerUID();
				// The first UID seen is only recorded. A handshake runs only on a later UID change
				// or when needHandshake is set, with the server that answered here.
				String handshakePath = serverUrl.substring(0, serverUrl.lastIndexOf('/') + 1) + HANDSHAKE;
				if (serverUID == null) {
					serverUID = uid;
				} else if (!serverUID.equals(uid) || needHandshake) {
					try {
						if ((EAMAgentConf.fixed == false && checkAgentName
								.equals(EAMFilter.getEAMFilterName()))
								|| checkAgentName.equals(EAMFilter
										.getEAMFilterName2())) {
							cryptoKeyManager.initClient(
									EAMAgentConf.thisHost,
									handshakePath,
									EAMAgentConf.algorithm,
									EAMAgentConf.keysize);
							cryptoKeyManager.clientHandshake(logger);
						} else if (SSOAPIConf.fixed == false
								&& checkAgentName.equals(SSOTokenManager
										.getSSOTokenManagerName())) {
							cryptoKeyManager.initClient(
									SSOAPIConf.thisHost,
									handshakePath,
									SSOAPIConf.algorithm, SSOAPIConf.keysize);
							cryptoKeyManager.clientHandshake(logger);
						}
						// This step runs even when neither agent branch matched, so the UID is
						// accepted without a key exchange.
						serverUID = uid;
						needHandshake = false;
					} catch (Exception e) {
						fatal(Common.format(1000000,
								new Object[] { Common.toString(e) }));
						fatal(Common.format(1200020, null));
						// A failed handshake still reports the server alive but leaves serverUID
						// and needHandshake unchanged, so the exchange is retried on the next
						// tick.
						return true;
					}
				}
				return true;
			} else {
				debug(Common.format(1000067, new Object[] { serverUrl }));
			}
		} catch (Exception e) {
			debug(Common.format(1000067, new Object[] { serverUrl }));
		}
		return false;
	}

	/**
	 * HA 설정된 서버의 상태를 매회 새로 설정한다.
	 */
	private static class CheckTask extends TimerTask {

		SSOServerChecker checker;

		CheckTask(SSOServerChecker checker) {
			this.checker = checker;
		}

		@Override
        public void run() {
			checker.run();
		}
	}

}
