/*
 * Runs a one-shot UDP NAT probe on its own thread. run records the start tick on the shared
 * PhoneCore, calls detectNat, then resets that tick and clears the core's reference to this
 * thread. detectNat picks a local port from the core's settings and binds a DatagramSocket near
 * it. It may first wait for the Mediaench component, then sends STUN requests to one or two
 * servers and parses each text reply for the public ip:port. Results go back into PhoneCore fields
 * such as natCheckState, natMatch, publicIp, publicPort and natCheckFailed. requestStop is meant
 * for another thread: it sets a volatile flag and closes the socket so blocked calls fail and the
 * loops exit.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * NAT检查线程
 * 
 * @see PhoneCore 内核
 */
public class NatCheckThread extends Thread {
	/**
	 * 定义<本地地址>
	 */
	InetAddress localAddress = null;

	/**
	 * 定义<内核>
	 */
	PhoneCore phone = null;

	/**
	 * 定义<终止NAT检查>
	 */
	volatile boolean stopRequested = false;

	/**
	 * 定义<DatagramSocket>
	 */
	DatagramSocket socket = null;

	/**
	 * 定义<跳过Mediaench>
	 */
	boolean skipMediaench = false;

	/**
	 * NAT检查线程
	 * 
	 * @see PhoneCore 内核
	 */
	public NatCheckThread(PhoneCore aPhone) {
		/* 设置此对象的名称，命名为NAT检查 */
		setName("Natcheck");
		phone = aPhone;
	}

	/**
	 * NAT检查属性的运行
	 */
	@Override
	public void run() {
		try {
			phone.registerThread("natcheck");
			// 若 <内核> 非空:
			if (phone != null) {
				// 记录开始时间
				phone.natCheckStartTime = PhoneCore.getTickCount();
			}
			// 检测NAT
			detectNat();
			// 若 <内核> 非空:
			if (phone != null) {
				// After detectNat returns, the start tick is replaced with 1 and the core's
				// reference to this thread is dropped; any Throwable is swallowed by the catch
				// below so the thread ends without reporting.
				phone.natCheckStartTime = 1;
				phone.natCheckThread = null;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * 终止检查
	 */
	public void requestStop() {
		try {
			// The flag is set before the socket is closed, so the bind and STUN loops, which check
			// stopRequested after a failing call, exit instead of retrying.
			stopRequested = true;
			if (socket != null) {
				log(5, "EVENT,udp nat terminated");
				try {
					// Closing makes a blocked socket.receive in detectNat throw; its catch turns
					// that into an empty packet, and the next stopRequested check ends the STUN
					// loop.
					socket.close();
				} catch (Throwable t2) {
				}
				socket = null;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * 记录日志
	 */
	void log(int level, String s) {
		// Levels 0 and 1 are always written; higher levels only when they do not exceed
		// phone.logLevel.
		if (phone != null && (level <= 1 || level <= phone.logLevel)) {
			String line = s + " [stun natcheck]";
			phone.writeLog(level, line);
			return;
		}
	}

	/**
	 * 检测NAT：绑定本地UDP端口，向stun服务器发包并分析应答
	 */
	public void detectNat() {
		// 状态存储 = 1
		int status = 1;
		try {
			socket = null;
			// stun步骤 = 0
			int step = 0;
			try {
				step = 1;
				phone.natCheckState = 1;
				// 端口来源
				int portSource;
				int port;
				// Port choice follows a fixed priority: random, forced (over 70 and not 16100),
				// auto (over 70), last used (over 1024), then forced or auto with any positive
				// value, preferred, public, and finally a random port; portSource records the
				// branch for logging. Example: forcedLocalPort 50, autoLocalPort 0, lastLocalPort
				// 5060 gives port 5060 with source 4.
				if (phone.useRandomPort) {
					port = phone.randomInt(10000, 20000);
					portSource = 1;
				} else if (phone.forcedLocalPort > 70 && phone.forcedLocalPort != 16100) {
					port = phone.forcedLocalPort;
					portSource = 2;
				} else if (phone.autoLocalPort > 70) {
					port = phone.autoLocalPort;
					portSource = 3;
				} else if (phone.lastLocalPort > 1024) {
					port = phone.lastLocalPort;
					portSource = 4;
				} else if (phone.forcedLocalPort > 0 && phone.forcedLocalPort != 16100) {
					port = phone.forcedLocalPort;
					portSource = 5;
				} else if (phone.autoLocalPort > 0) {
					port = phone.autoLocalPort;
					portSource = 6;
				} else if (phone.preferredLocalPort > 0) {
					port = phone.preferredLocalPort;
					portSource = 7;
				} else if (phone.publicPort > 0) {
					port = phone.publicPort;
					portSource = 8;
				} else {
					if (phone.allowHighPorts || PhoneCore.highPortsEnabled) {
						port = phone.randomInt(10000, 63000);
						portSource = 9;
					} else {
						port = phone.randomInt(10000, 20000);
						portSource = 10;
					}
					// 若p为奇数
					if (port % 2 != 0) {
						port++;
					}
				}
				step = 2;
				// 若p为奇数
				if (port % 2 != 0) {
					port++;
				}
				// natCheckPort shows the port being tried during the bind loop and is -12 outside
				// it.
				phone.natCheckPort = -12;
				boolean bound = false;
				boolean bindFailed = false;
				// 循环(p, p + 30, p+2)：尝试绑定端口
				for (int p = port; p < port + 30; p += 2) {
					step = 101;
					try {
						step = 102;
						phone.natCheckPort = p;
						// Only the first candidate gets the reuse-address path; if it fails, bound
						// is still false, so the plain DatagramSocket(p) below retries the same
						// port at once, and later candidates use only the plain constructor.
						if (p == port) {
							try {
								step = 103;
								// The socket is created unbound because setReuseAddress must be
								// applied before bind to take effect.
								socket = new DatagramSocket(null);
								try {
									socket.setReuseAddress(true);
								} catch (Throwable t) {
								}
								step = 104;
								InetSocketAddress bindAddress = new InetSocketAddress(p);
								step = 105;
								socket.bind(bindAddress);
								step = 106;
								if (phone.debugLevel >= 3) {
									log(3, "EVENT,udp nat bind to port " + PhoneCore.intToString(p) + " (lst: " + PhoneCore.intToString(port) + " byf: " + PhoneCore.intToString(portSource) + ")");
								}
								port = p;
								bound = true;
								break;
							} catch (Throwable t) {
								if (phone.debugLevel >= 5) {
									phone.logError(5, "udp nat bind inner (" + PhoneCore.intToString(p) + "/" + PhoneCore.intToString(port) + "/" + PhoneCore.intToString(portSource) + " " + PhoneCore.intToString(step) + ")", t);
								}
								if (socket != null) socket.close();
								bindFailed = true;
							}
						}
						if (!bound) {
							step = 107;
							socket = new DatagramSocket(p);
							step = 108;
							if (phone.debugLevel >= 3) {
								log(3, "EVENT,udp nat bind to port " + PhoneCore.intToString(p) + " (lst: " + PhoneCore.intToString(port) + " byf: " + PhoneCore.intToString(portSource) + ")");
							}
							port = p;
							bound = true;
							break;
						}
					} catch (Throwable t) {
						if (phone.debugLevel >= 3) {
							phone.logError(3, "udp nat bind (" + PhoneCore.intToString(p) + "/" + PhoneCore.intToString(port) + "/" + PhoneCore.intToString(portSource) + " " + PhoneCore.intToString(step) + ")", t);
						}
						bindFailed = true;
					}
					// requestStop ends the port search here; if nothing was bound yet the method
					// then returns through the branch below.
					if (stopRequested) {
						break;
					}
				}
				// This success line is logged only when at least one bind attempt failed before a
				// later one succeeded.
				if (bindFailed && bound && phone.debugLevel >= 3) {
					log(3, "EVENT,udp nat bind succ to port " + PhoneCore.intToString(port) + " (byf: " + PhoneCore.intToString(portSource) + ")");
				}
				// 若绑定失败：
				if (!bound) {
					socket = null;
					phone.natCheckState = 3;
					phone.natCheckPort = -12;
					return;
				}
				// The bound port is saved as both current and last local port, so a later check
				// can reuse it through the lastLocalPort branch when no higher-priority setting
				// applies.
				if (port > 0) {
					phone.localPort = port;
					phone.lastLocalPort = port;
				}
				step = 3;
				try {
					step = 4;
					// 若 <mediaench级别> > 0 且 启用mediaench：
					if (PhoneCore.mediaenchLevel > 0 && phone.isMediaenchEnabled()) {
						step = 5;
						long start_tick = PhoneCore.getTickCount();
						if (phone.mediaench == null) {
							phone.mediaench = new Mediaench(phone, 0, true);
						}
						int mediaenchfailcount = phone.getIntSetting("stat_mediaenchfailcount", 0);
						if (mediaenchfailcount >= 17) {
							phone.mediaenchWaitTime = 0;
						}
						boolean firsttry = true;
						if (phone.mediaenchWaitTime > 0 && !skipMediaench && mediaenchfailcount < 4) {
							step = 6;
							int maxWaits = phone.mediaenchWaitTime / 100;
							// 每次等待100毫秒，直到mediaench加载或超时
							for (int p = 0; p < maxWaits && PhoneCore.getTickCount() - start_tick <= phone.mediaenchWaitTime && phone.mediaench.state < 2; p++) {
								if (firsttry) {
									firsttry = false;
									if (phone.debugLevel >= 4) {
										log(4, "EVENT,waiting for mediaench to load and init");
									}
								}
								// A false return from sleepMs ends the wait early.
								if (!PhoneCore.sleepMs(100L)) {
									break;
								}
							}
						}
						step = 7;
						// A state of 5 or more counts as success and resets the stored failure
						// count; otherwise the count is raised by one while it is below 7.
						if (phone.mediaench.state >= 5) {
							if (phone.debugLevel >= 4) {
								log(4, "EVENT,mediaench upnp ok " + PhoneCore.intToString(phone.mediaench.state) + " " + PhoneCore.intToString(Mediaench.loadResult));
							}
							if (mediaenchfailcount > 0) {
								phone.setIntSetting("stat_mediaenchfailcount", 0);
							}
						} else {
							if (phone.debugLevel >= 4) {
								log(4, "EVENT,mediaench upnp fail " + PhoneCore.intToString(phone.mediaench.state) + " " + PhoneCore.intToString(Mediaench.loadResult));
							}
							if (mediaenchfailcount < 7) {
								phone.setIntSetting("stat_mediaenchfailcount", mediaenchfailcount + 1);
							}
						}
					}
				} catch (Throwable t) {
					// Mediaench errors are only logged; the STUN probe runs regardless.
					phone.logError(2, "upnp nat inin (" + PhoneCore.intToString(step) + ")", t);
				}
				step = 8;
				byte[] stunRequest = PhoneCore.toBytes("GG2");
				// Replies longer than 1550 bytes are ignored below, so the 1600-byte buffer leaves
				// room to tell oversize datagrams apart.
				byte[] buf = new byte[1600];
				long start_tick = PhoneCore.getTickCount();
				int answerCount = 0;
				// Each receive blocks at most 1200 ms; a timeout throws and becomes an empty
				// packet below.
				socket.setSoTimeout(1200);
				status = 0;
				// 首个应答的服务器地址
				String originalMatch = "";
				// 首个应答中的公网地址
				String matchedWith = "";
				// An empty stunServer is resolved from the server domain, with a fixed fallback
				// address when the result is not a valid IP.
				if (phone.stunServer.length() < 1) {
					phone.stunServer = phone.resolveHost("mnt." + phone.serverDomain);
					if (!phone.isValidIp(phone.stunServer)) {
						phone.stunServer = "203.0.113.10";
					}
				}
				step = 9;
				// 尝试STUN (5)
				for (int i = 0; i < 5; i++) {
					step = 10;
					if (stopRequested) {
						break;
					}
					if (PhoneCore.stunAddress.length() > 1) {
						step = 11;
						if (phone.hasPort(PhoneCore.stunAddress)) {
							PhoneCore.stunPort = phone.extractPort(PhoneCore.stunAddress, PhoneCore.stunPort);
							PhoneCore.stunAddress = phone.stripPort(PhoneCore.stunAddress);
						}
						// 发包->stunip:stunport
						socket.send(new DatagramPacket(stunRequest, stunRequest.length, InetAddress.getByName(PhoneCore.stunAddress), PhoneCore.stunPort));
						step = 12;
						if (PhoneCore.stunAddress2.length() > 1) {
							if (phone.hasPort(PhoneCore.stunAddress2)) {
								PhoneCore.stunPort2 = phone.extractPort(PhoneCore.stunAddress2, PhoneCore.stunPort2);
								PhoneCore.stunAddress2 = phone.stripPort(PhoneCore.stunAddress2);
							}
							// 发包->stunip2:stunport2
							socket.send(new DatagramPacket(stunRequest, stunRequest.length, InetAddress.getByName(PhoneCore.stunAddress2), PhoneCore.stunPort2));
							step = 13;
						}
					} else {
						step = 14;
						boolean sendOk = false;
						String gotstunip = phone.resolveHost(phone.stunServer);
						if (stopRequested) {
							break;
						}
						step = 1401;
						if (!phone.isValidIp(gotstunip)) {
							gotstunip = "203.0.113.10";
						}
						step = 1402;
						// originalMatch holds the address of the last server whose answer was
						// recorded; the first server is skipped when it equals stunServer, so a
						// later reply can come from a different server for comparison.
						if (!originalMatch.equals(phone.stunServer)) {
							step = 1408;
							sendOk = true;
							InetAddress stunAddress = InetAddress.getByName(gotstunip);
							step = 1409;
							if (stunAddress == null) {
								step = 1423;
							}
							socket.send(new DatagramPacket(stunRequest, stunRequest.length, stunAddress, PhoneCore.stunPort));
						}
						step = 1403;
						String gotstunip2 = phone.resolveHost("voipserver.provider.example");
						if (stopRequested) {
							break;
						}
						step = 1404;
						if (!phone.isValidIp(gotstunip2)) {
							gotstunip2 = "203.0.113.11";
						}
						step = 1405;
						// When the recorded server equals the second fallback literal, that server
						// is not asked again; from the third round on, the first server's address
						// is sent to on stunPort2 instead. If no send happens in a round, the loop
						// ends.
						if (!originalMatch.equals("203.0.113.11")) {
							sendOk = true;
							step = 1406;
							InetAddress stunAddress = InetAddress.getByName(gotstunip2);
							step = 1410;
							if (stunAddress == null) {
								step = 1421;
							}
							socket.send(new DatagramPacket(stunRequest, stunRequest.length, stunAddress, PhoneCore.stunPort2));
						} else if (i > 1 && !originalMatch.equals("203.0.113.10")) {
							sendOk = true;
							step = 1407;
							InetAddress stunAddress = InetAddress.getByName(gotstunip);
							step = 1411;
							if (stunAddress == null) {
								step = 1422;
							}
							socket.send(new DatagramPacket(stunRequest, stunRequest.length, stunAddress, PhoneCore.stunPort2));
						}
						step = 15;
						// 若未发送：跳出
						if (!sendOk) {
							break;
						}
					}
					if (stopRequested) {
						break;
					}
					step = 16;
					DatagramPacket udpresponce = null;
					try {
						udpresponce = new DatagramPacket(buf, buf.length);
						socket.receive(udpresponce);
					} catch (Throwable t) {
						// A timeout or closed socket leaves a zero-length packet, handled below as
						// no answer.
						udpresponce.setLength(0);
					}
					// The loop also stops when the core is terminating or 10 s have passed since
					// the sends began.
					if (stopRequested || phone.terminating || PhoneCore.getTickCount() - start_tick > 10000L) {
						break;
					}
					if (udpresponce != null) {
						step = 17;
						if (udpresponce.getLength() > 0) {
							phone.lastReceiveTime = PhoneCore.getTickCount();
							phone.noAnswerCount = 0;
						}
						if (udpresponce.getLength() > 1550) {
							// 过长的应答被忽略
						} else if (udpresponce.getLength() < 1) {
							// Empty reads keep the loop going until 5 s have passed.
							if (PhoneCore.getTickCount() - start_tick > 5000L) {
								break;
							}
							// 延时1 毫秒
							PhoneCore.sleepMs(1L);
						} else {
							step = 18;
							status = 1;
							String serverip = phone.addressToString(udpresponce.getAddress());
							int serverport = udpresponce.getPort();
							String response = PhoneCore.bytesToString(udpresponce.getData(), 0, udpresponce.getLength());
							step = 19;
							// 应答格式：... is ip:port;[k1= ...;k2=...]
							int isPos = response.indexOf(" is ");
							if (isPos > 0) {
								step = 20;
								String ipisport = response.substring(isPos + 4);
								String natip = ipisport.substring(0, ipisport.indexOf(':'));
								String natportText = ipisport.substring(ipisport.indexOf(':') + 1, ipisport.indexOf(';'));
								step = 21;
								// An optional ';k1= ' field up to ';k2=' is decoded into
								// 'year-month'. It is used only for years 2021 to 2069 and months
								// 0 to 13, and schedules serverDateCheckTime 1000 * randomRange(5,
								// 186) ms ahead. Parse errors are ignored.
								int ntpos = ipisport.indexOf(";k1= ");
								if (ntpos > 0) {
									try {
										String ntdata = ipisport.substring(ntpos + 5, ipisport.indexOf(";k2="));
										ntdata = phone.decode(ntdata);
										int year = PhoneCore.parseInt(ntdata.substring(0, ntdata.indexOf('-')), 0);
										int month = PhoneCore.parseInt(ntdata.substring(ntdata.indexOf('-') + 1), 99);
										if (year > 2020 && year < 2070 && month >= 0 && month < 14) {
											phone.serverYear = year;
											phone.serverMonth = month;
											phone.serverDateCheckTime = PhoneCore.getTickCount() + 1000 * phone.randomRange(5, 186);
										}
									} catch (Throwable t) {
									}
								}
								step = 22;
								natip = phone.normalizeAddress(natip, 10, false);
								int natport = PhoneCore.parseInt(natportText, 0);
								step = 23;
								// Only a positive port and a valid IP that is neither loopback nor
								// local count as an answer; other replies are skipped and the loop
								// continues.
								if (natport > 0 && natip.length() > 3 && phone.isValidIp(natip) && !phone.isLoopbackAddress(natip) && !phone.isLocalAddress(natip)) {
									step = 24;
									answerCount++;
									phone.stunPublicIp = natip;
									phone.stunPublicPort = natport;
									phone.addPublicAddress(natip);
									if (phone.debugLevel >= 6) {
										log(6, "EVENT,stun answer received for local: " + phone.formatAddress(phone.getLocalIp(), port) + " as extern: " + phone.formatAddress(natip, natport) + " from server: " + phone.formatAddress(serverip, serverport));
									} else if (phone.debugLevel >= 5) {
										log(5, "EVENT,stun answer received for local: " + phone.formatAddress(phone.getLocalIp(), port) + " as extern: " + phone.formatAddress(natip, natport) + " from server port: " + PhoneCore.intToString(serverport));
									}
									step = 25;
									// With natDetectMode 0 or less, or mode 1 or 3 when the mapped
									// port differs from the local port, the loop ends on this
									// answer. A differing port sets natMatch 0 and clears natFlag
									// 1; an equal port, possible only in mode 0 or less, ends
									// without changes.
									if (PhoneCore.natDetectMode <= 0 || PhoneCore.natDetectMode != 2 && PhoneCore.natDetectMode < 4 && natport != port) {
										if (natport != port) {
											if (phone.debugLevel >= 3) {
												log(3, "EVENT,udp nat not simmetric. local: " + phone.formatAddress(phone.getLocalIp(), port) + " public: " + phone.formatAddress(natip, natport) + " oldchanged: " + phone.formatAddress(phone.publicIp, phone.publicPort));
											}
											phone.natMatch = 0;
											if (PhoneCore.natFlag == 1) {
												PhoneCore.natFlag = 0;
											}
											break;
										}
										if (phone.debugLevel >= 3) {
											log(3, "EVENT,udp nat skip stun detect");
										}
										break;
									}
									step = 26;
									// 若应答地址与已更改的公网地址相同：
									if (natport == phone.publicPort && natip.equalsIgnoreCase(phone.publicIp)) {
										if (natport == port && originalMatch.length() > 0 && !originalMatch.equals(serverip) && matchedWith.equals(phone.formatAddress(natip, natport))) {
											phone.natMatch = 2;
										} else if (PhoneCore.natDetectMode == 2 && originalMatch.length() > 0 && !originalMatch.equals(serverip) && matchedWith.equals(phone.formatAddress(natip, natport))) {
											phone.natMatch = 2;
										} else if (PhoneCore.natDetectMode == 3 && natport == port) {
											phone.natMatch = 2;
										} else if (PhoneCore.natDetectMode >= 4) {
											phone.natMatch = 1;
										}
										if (phone.debugLevel >= 3) {
											log(3, "EVENT,stun addr is same as already changed addr: " + phone.formatAddress(phone.publicIp, phone.publicPort) + " match: " + PhoneCore.intToString(phone.natMatch));
										}
									} else {
										// 两台服务器应答一致时确认公网地址
										if (PhoneCore.natDetectMode >= 3 || originalMatch.length() > 0 && !originalMatch.equals(serverip) && matchedWith.equals(phone.formatAddress(natip, natport))) {
											step = 27;
											// publicIp is only filled when it is under 3
											// characters, and publicPort only when under 3 and the
											// mode or a forced local port allows the mapped port.
											if (phone.publicIp.length() < 3) {
												phone.detectedPublicIp = natip;
												phone.publicIp = natip;
											}
											if (phone.publicPort < 3 && (PhoneCore.natDetectMode == 2 || PhoneCore.natDetectMode >= 4 || port == phone.forcedLocalPort)) {
												phone.detectedPublicPort = natport;
												phone.publicPort = natport;
											}
											if (natip.equalsIgnoreCase(phone.publicIp)) {
												phone.natMatch = 1;
												if ((natport == port || phone.publicPort == natport) && originalMatch.length() > 0 && !originalMatch.equals(serverip) && matchedWith.equals(phone.formatAddress(natip, natport))) {
													phone.natMatch = 2;
												}
											}
											// Unless ports are random, the bound port becomes the
											// preferred port for later checks.
											if (!phone.useRandomPort) {
												phone.preferredLocalPort = port;
											}
											step = 28;
											phone.addPublicAddress(natip);
											phone.addPublicAddress(phone.formatAddress(natip, natport));
											if (phone.debugLevel >= 3) {
												log(3, "EVENT,udp nat detected public: " + phone.formatAddress(natip, natport) + " match: " + PhoneCore.intToString(phone.natMatch) + " private: " + phone.formatAddress(phone.getLocalIp(), port) + " public: " + phone.formatAddress(phone.publicIp, phone.publicPort));
											}
											break;
										}
										if (PhoneCore.natDetectMode >= 4) {
											step = 29;
											if (phone.publicIp.length() < 4) {
												phone.detectedPublicIp = natip;
												phone.publicIp = natip;
												phone.addPublicAddress(natip);
											}
											if (PhoneCore.natDetectMode >= 5 && phone.publicPort < 4) {
												phone.detectedPublicPort = natport;
												phone.publicPort = natport;
											}
											if (natip.equalsIgnoreCase(phone.publicIp)) {
												phone.natMatch = 1;
											}
										} else if (matchedWith.length() > 0 && !matchedWith.equals(phone.formatAddress(natip, natport))) {
											// A later reply whose ip:port differs from the
											// recorded one marks the mapping unstable: natMatch 0,
											// natFlag 1 cleared, and the loop ends.
											step = 30;
											if (phone.debugLevel >= 3) {
												log(3, "EVENT,udp nat not stable. local: " + phone.formatAddress(phone.getLocalIp(), port) + " public: " + phone.formatAddress(natip, natport) + " oldchanged: " + phone.formatAddress(phone.publicIp, phone.publicPort));
											}
											phone.natMatch = 0;
											if (PhoneCore.natFlag == 1) {
												PhoneCore.natFlag = 0;
											}
											break;
										}
									}
									step = 31;
									// 原匹配 = serverip
									originalMatch = serverip;
									matchedWith = phone.formatAddress(natip, natport);
									if (phone.debugLevel >= 3) {
										log(3, "EVENT,udp nat from first server " + matchedWith);
									}
								}
							}
						}
					}
				}
				// State 2 is set whether or not an answer was accepted, unless an exception ended
				// the check first.
				phone.natCheckState = 2;
				phone.natCheckPort = -12;
			} catch (Throwable t) {
				if (phone != null) {
					phone.logError(2, "udp nat in (" + PhoneCore.intToString(step) + ") ", t);
				}
				// 无权限绑定端口
				if (!stopRequested && phone != null && t != null && t.getMessage() != null && t.getMessage().indexOf("cess deni") > 0) {
					phone.accessDenied = true;
				}
			}
			// The socket is closed after normal completion and after caught errors, but the early
			// return when no port bound skips this.
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Throwable t) {
			if (phone != null) {
				phone.logError(2, "udp nat ex ", t);
			}
		}
		// 未收到任何应答
		if (status == 0 && phone != null) {
			try {
				phone.natCheckFailed = true;
				phone.natCheckPort = -12;
			} catch (Throwable t) {
			}
		}
	}
}
