/*
 * Stand-in for the campus card system's server (the app's POST /<Endpoint>.aspx calls), the
 * dormitory platform (GET /kailu/appI/api/login2) and a card terminal (POST /Terminal/Pay): one
 * program on the JDK's HTTP server, bound to 127.0.0.1. Its state lives in memory, seeded from
 * seed.txt beside this file; every answer is computed from that state.
 */
package com.lanmenix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class CardServer implements HttpHandler {
	private static final Pattern FIELD = Pattern.compile("<(\\w+)>(.*?)</\\1>|<(\\w+)\\s*/>", Pattern.DOTALL);
	// deal kind, FeeName, Type of QueryDealRec (1 recharge, 2 wallet transfer, 3 consume, 4 other)
	private static final String[][] KINDS = {{"C", "消费", "3"}, {"R", "现金充值", "1"}, {"B", "银行转账", "1"},
			{"S", "补助", "4"}, {"TI", "钱包转入", "2"}, {"TO", "钱包转出", "2"}, {"K", "后勤充值", "4"}};
	private static final String[] WALLET_ROW = {"AccNum", "AccName", "WalletNum", "WalletName", "MonDBCurr", "IsOpen"};

	private HttpServer http;
	private ExecutorService pool;
	private String url;
	private final Map<String, String> settings = new HashMap<>();
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	private final Map<String, Map<String, String>> orders = new HashMap<>();
	private final Map<String, String> randoms = new HashMap<>();
	private final Random random = new Random();
	private byte[] updateFile;
	private int seq;

	public static CardServer start(int port) throws IOException {
		CardServer server = new CardServer();
		server.load();
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.http.createContext("/", server);
		server.pool = Executors.newCachedThreadPool();
		server.http.setExecutor(server.pool);
		server.http.start();
		server.url = "http://127.0.0.1:" + server.http.getAddress().getPort();
		return server;
	}

	public String getUrl() {
		return url;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The balance (MonDBCurr, e.g. "12.50") of a wallet, null when there is none. */
	public synchronized String balance(String accNum, String walletNum) {
		Map<String, String> w = find("wallet", "AccNum", accNum, "WalletNum", walletNum);
		return w == null ? null : w.get("MonDBCurr");
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getUrl());
	}

	private void load() throws IOException {
		InputStream in = CardServer.class.getResourceAsStream("seed.txt");
		if (in == null) {
			in = new FileInputStream("stubs/server/com/lanmenix/stub/seed.txt");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		Map<String, String[]> columns = new HashMap<>();
		for (String line; (line = reader.readLine()) != null; ) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.matches("\\w+:.*")) {
				columns.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).split("\\|"));
				continue;
			}
			String[] parts = line.split("\\|", -1);
			String[] names = columns.get(parts[0]);
			Map<String, String> m = new HashMap<>();
			for (int i = 0; i < names.length; i++) {
				String value = i + 1 < parts.length ? parts[i + 1] : "";
				if (value.startsWith("@")) {
					value = png(Integer.parseInt(value.substring(1), 16));
				}
				if (value.startsWith("~")) {
					value = LocalDate.now().plusDays(Integer.parseInt(value.substring(1))).toString();
				}
				m.put(names[i], value);
			}
			if (m.containsKey("Day")) {
				String date = LocalDate.now().plusDays(Integer.parseInt(m.get("Day"))).toString();
				m.put("Date", date);
				m.put("At", date + " " + (m.containsKey("Time") ? m.get("Time") : ""));
				if (parts[0].equals("car")) {
					m.put("ExpiryDate", date.replace('-', '/') + " 08:00:00");
				}
				if (parts[0].equals("notice")) {
					m.put("Time", date);
				}
			}
			m.put("Seq", String.valueOf(seq++));
			if (parts[0].equals("set")) {
				settings.putAll(m);
			} else if (parts[0].equals("user")) {
				users.put(m.get("UserNumber"), m);
			} else {
				list(parts[0]).add(m);
			}
		}
		reader.close();
		for (Map<String, String> car : list("car")) {
			car.put("AccName", users.get(car.get("User")).get("AccName"));
		}
		// A seeded deal's MonCard is the balance after it, counted back from the wallet's balance.
		for (Map<String, String> w : list("wallet")) {
			w.put("AccName", card(w.get("AccNum")).get("AccName"));
			long balance = cents(w.get("MonDBCurr"));
			for (Map<String, String> d : newest("deal")) {
				if (d.get("AccNum").equals(w.get("AccNum")) && d.get("WalletNum").equals(w.get("WalletNum"))) {
					d.put("MonCard", yuan(balance));
					balance -= cents(d.get("MonDeal"));
				}
			}
		}
		updateFile = new byte[Integer.parseInt(settings.get("UpdateSize"))];
		for (int i = 0; i < updateFile.length; i++) {
			updateFile[i] = (byte) (i < 4 ? "PK\3\4".charAt(i) : i * 31 + 7);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "text/xml; charset=utf-8";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		byte[] out;
		synchronized (this) {
			if (path.equals("/download/update.apk")) {
				out = updateFile;
				type = "application/vnd.android.package-archive";
			} else if (path.equals("/kailu/appI/api/login2")) {
				out = dormLogin(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			} else {
				out = answer(path.substring(1), parse(body.toString("UTF-8"))).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The children of <Request>, unescaped; a missing name reads as "". */
	private static Map<String, String> parse(String xml) {
		int start = xml.indexOf("<Request>");
		int end = xml.lastIndexOf("</Request>");
		if (start >= 0 && end > start) {
			xml = xml.substring(start + 9, end);
		}
		Map<String, String> map = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				String value = super.get(key);
				return value == null ? "" : value;
			}
		};
		for (Matcher m = FIELD.matcher(xml); m.find(); ) {
			if (m.group(1) == null) {
				map.put(m.group(3), "");
			} else {
				map.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
						.replace("&apos;", "'").replace("&amp;", "&"));
			}
		}
		return map;
	}

	private String answer(String endpoint, Map<String, String> q) {
		Resp r = new Resp();
		String code = "1";
		String msg;
		try {
			msg = dispatch(endpoint, q, r);
		} catch (Fail f) {
			code = f.code;
			msg = f.getMessage();
			r = new Resp();
		} catch (Exception e) {
			code = "0";
			msg = "请求无效：" + e;
			r = new Resp();
		}
		StringBuilder sb = new StringBuilder("<Response>");
		el(sb, "ResultCode", code);
		el(sb, "Msg", msg);
		return sb.append(r.fields).append(r.rows).append("</Response>").toString();
	}

	private String dispatch(String endpoint, Map<String, String> q, Resp r) throws Exception {
		Map<String, String> u;
		Map<String, String> w;
		Map<String, String> c;
		long amount;
		switch (endpoint) {
			case "LogIn.aspx":
				u = users.get(q.get("UserNumber"));
				need(u != null && (q.get("AccType").isEmpty() || q.get("AccType").equals(u.get("AccType"))), "账号不存在");
				check(u, "Password", q.get("Password"));
				if (u.get("DeviceID").isEmpty()) {
					u.put("DeviceID", q.get("DeviceID"));
				}
				if (!u.get("DeviceID").equals(q.get("DeviceID"))) {
					throw new Fail("3", "该账号已绑定其他设备，请验证后更换设备");
				}
				opt(u, "登录");
				r.put("AccNum", mainCard(u).get("AccNum")).copy(u, "AccName", "LostDate", "CustomerID", "AgentID", "CardTemplet");
				return "登录成功";
			case "QueryAccInfo.aspx":
				u = user(q);
				r.copy(u, "AccName", "PerCode", "ClsName", "FullPath", "BankName", "BankCard", "PostName", "PolityName");
				for (Map<String, String> card : list("card")) {
					if (card.get("User").equals(u.get("UserNumber"))) {
						r.row(card, "AccNum", "AccName", "AccType", "AccStatus", "CardType", "LostDate", "CardID");
					}
				}
				return "成功";
			case "QueryAccPhoto.aspx":
				r.copy(user(q), "Photo");
				return "成功";
			case "AddAccPhoto.aspx":
				u = user(q);
				String photo = q.get("Photo").replaceAll("\\s", "");
				try {
					need(Base64.getDecoder().decode(photo).length > 0, "照片数据无效");
				} catch (IllegalArgumentException e) {
					throw fail("照片数据无效");
				}
				u.put("Photo", photo);
				opt(u, "上传照片");
				return "上传成功";
			case "GetCommonFunction.aspx":
				r.copy(user(q), "CommonFunction");
				return "成功";
			case "SetCommonFunction.aspx":
				user(q).put("CommonFunction", q.get("CommonFunction"));
				return "设置成功";
			case "QueryVersion.aspx":
				r.put("Version", settings.get("Version")).put("FileSize", String.valueOf(updateFile.length))
						.put("FileID", url + "/download/update.apk");
				return "成功";
			case "QueryNotice.aspx":
				List<Map<String, String>> notices = newest("notice");
				int size = q.get("PageSize").isEmpty() ? 10 : Integer.parseInt(q.get("PageSize"));
				int page = q.get("PageIndex").isEmpty() ? 1 : Integer.parseInt(q.get("PageIndex"));
				for (int i = Math.max(0, (page - 1) * size); i < Math.min(notices.size(), page * size); i++) {
					r.row(notices.get(i), "Title", "Time", "Content");
				}
				return "成功";
			case "GetRandomNum.aspx":
				u = user(q);
				String number;
				do {
					number = String.format("%08d", random.nextInt(100000000));
				} while (randoms.containsKey(number));
				randoms.put(number, u.get("UserNumber"));
				r.put("RandomNum", number);
				return "成功";
			case "GetOrderNum.aspx":
				r.put("OrderNum", order(user(q), "0"));
				return "成功";
			case "GetOrderInfo.aspx":
			case "GetRechargeStatus.aspx":
				Map<String, String> o = orders.get(q.get("OrderNum"));
				need(o != null, "订单不存在");
				r.put(endpoint.startsWith("GetOrder") ? "Recflag" : "Status", o.get("Recflag"));
				return "成功";
			case "GetCarInfo.aspx":
			case "QueryOptRecord.aspx":
			case "QueryDoorAuth.aspx":
				u = user(q);
				String kind = endpoint.startsWith("GetCar") ? "car" : endpoint.startsWith("QueryOpt") ? "opt" : "door";
				String[] names = kind.equals("car") ? new String[]{"CarCode", "AccName", "AdmitFlag", "Remark", "ExpiryDate"}
						: kind.equals("opt") ? new String[]{"Date", "Time", "OptName"} : new String[]{"DoorName", "DoorAddr"};
				for (Map<String, String> m : kind.equals("opt") ? newest(kind) : list(kind)) {
					if (m.get("User").equals(u.get("UserNumber"))) {
						r.row(m, names);
					}
				}
				return "成功";
			case "QueryAccWallet.aspx":
			case "QueryOutWallet.aspx":
				u = user(q);
				for (Map<String, String> wallet : list("wallet")) {
					if (owns(u, wallet) && (endpoint.startsWith("QueryAcc") || "1".equals(wallet.get("Out")))) {
						r.row(wallet, WALLET_ROW);
					}
				}
				return "成功";
			case "QueryInWallet.aspx":
				u = user(q);
				w = find("wallet", "AccNum", q.get("OutAccNum"), "WalletNum", q.get("OutWalletNum"));
				need(w != null && owns(u, w) && "1".equals(w.get("Out")), "该钱包不能转出");
				need(!targets(w).isEmpty(), "该钱包没有可转入的钱包");
				for (Map<String, String> target : targets(w)) {
					r.row(target, WALLET_ROW);
				}
				return "成功";
			case "QueryAccAuth.aspx":
				u = user(q);
				r.put("AccStatus", mainCard(u).get("AccStatus")).copy(u, "BankTransState", "UnLostState");
				return "成功";
			case "WalletTransfer.aspx":
				w = find("wallet", "AccNum", q.get("OutAccNum"), "WalletNum", q.get("OutWalletNum"));
				Map<String, String> in = find("wallet", "AccNum", q.get("InAccNum"), "WalletNum", q.get("InWalletNum"));
				need(w != null && in != null, "钱包不存在");
				u = users.get(card(w.get("AccNum")).get("User"));
				check(u, "PayPassword", q.get("Password"));
				need("1".equals(w.get("Out")) && targets(w).contains(in), "不能向该钱包转账");
				amount = amount(q.get("Amount"));
				addDeal(w, "TO", -amount, in.get("AccName"));
				addDeal(in, "TI", amount, w.get("AccName"));
				opt(u, "钱包转账");
				return "转账成功";
			case "BankTransfer.aspx":
				u = user(q);
				check(u, "PayPassword", q.get("Password"));
				need(!u.get("BankCard").isEmpty() && !"0".equals(u.get("BankTransState")), "该账户不能自助充值");
				addDeal(mainWallet(u), "B", amount(q.get("Amount")), u.get("BankName"));
				opt(u, "银行卡充值");
				r.put("OrderNum", order(u, "1"));
				return "充值成功";
			case "GetKailuInfo.aspx":
				w = mainWallet(user(q));
				r.put("Server", url + "/kailu").put("PrjID", settings.get("PrjID")).copy(w, "WalletName")
						.put("WalletMoney", w.get("MonDBCurr"));
				return "成功";
			case "RechargeKailu.aspx":
				u = user(q);
				check(u, "PayPassword", q.get("Password"));
				Map<String, String> dorm = find("dorm", "PhoneNum", u.get("PhoneNum"));
				need(dorm != null && dorm.get("AccID").equals(q.get("AccID")), "宿舍账户不符");
				need(q.get("LoginCode").equals(dorm.get("LoginCode")), "宿舍平台登录已失效");
				amount = amount(q.get("Amount"));
				addDeal(mainWallet(u), "K", -amount, "后勤生活充值");
				dorm.put("AccMoney", String.valueOf(Long.parseLong(dorm.get("AccMoney")) + amount * 10));
				opt(u, "后勤生活充值");
				return "充值成功";
			case "ReportLost.aspx":
				c = card(q.get("AccNum"));
				need(c != null, "卡片不存在");
				u = users.get(c.get("User"));
				check(u, "PayPassword", q.get("Password"));
				boolean lock = q.get("Status").equals("1");
				need(lock || q.get("Status").equals("2"), "操作类型无效");
				need(c.get("AccStatus").equals(lock ? "1" : "2"), lock ? "该卡不是有效状态" : "该卡未挂失");
				need(lock || "1".equals(u.get("UnLostState")), "您没有自助解挂的权限");
				c.put("AccStatus", lock ? "2" : "1");
				opt(u, lock ? "挂失" : "解挂");
				return lock ? "挂失成功" : "解挂成功";
			case "ModifyPwd.aspx":
				u = user(q);
				need(q.get("Type").matches("[12]"), "密码类型无效");
				String key = q.get("Type").equals("1") ? "Password" : "PayPassword";
				need(u.get(key).equals(q.get("OldPassword")), "原密码错误");
				need(!q.get("NewPassword").isEmpty(), "新密码不能为空");
				u.put(key, q.get("NewPassword"));
				opt(u, key.equals("Password") ? "修改登录密码" : "修改支付密码");
				return "修改成功";
			case "QueryMonthBill.aspx":
				monthBill(user(q), q.get("Month").replace("-", ""), r);
				return "成功";
			case "QueryPhoneNum.aspx":
			case "BindPhone.aspx":
				u = users.get(q.get("UserNumber"));
				need(u != null, "账号不存在");
				check(u, "Password", q.get("Password"));
				if (endpoint.startsWith("QueryPhone")) {
					r.copy(u, "PhoneNum");
					return "成功";
				}
				u.put("DeviceID", q.get("DeviceID"));
				opt(u, "绑定设备");
				return "绑定成功";
			case "DelPhoneMac.aspx":
				u = user(q);
				u.put("DeviceID", "");
				opt(u, "解绑设备");
				return "解绑成功";
			case "QueryDealRec.aspx":
				dealRecords(user(q), q, r);
				return "成功";
			case "Terminal/Pay":
				return pay(q, r);
			default:
				throw fail("未知接口：" + endpoint);
		}
	}

	/** No filter: Type "0" or "", dates "0" or "" (else yyyy-MM-dd or yyyyMMdd), WalletAccNum "-1" or "", WalletNum "0" or "". */
	private void dealRecords(Map<String, String> u, Map<String, String> q, Resp r) {
		String begin = q.get("BeginDate").replace("-", "");
		String end = q.get("EndDate").replace("-", "");
		for (Map<String, String> d : newest("deal")) {
			String day = d.get("At").substring(0, 10).replace("-", "");
			if (!owns(u, d) || !any(q.get("Type")) && !q.get("Type").equals(kind(d)[2])
					|| !any(begin) && day.compareTo(begin) < 0 || !any(end) && day.compareTo(end) > 0
					|| !any(q.get("WalletAccNum")) && !q.get("WalletAccNum").equals(d.get("AccNum"))
					|| !any(q.get("WalletNum")) && !q.get("WalletNum").equals(d.get("WalletNum"))) {
				continue;
			}
			Map<String, String> row = new HashMap<>(d);
			row.put("Month", day.substring(0, 6));
			row.put("Date", day.substring(6));
			row.put("Time", d.get("At").substring(11));
			row.put("FeeName", kind(d)[1]);
			row.put("WalletName", find("wallet", "AccNum", d.get("AccNum"), "WalletNum", d.get("WalletNum")).get("WalletName"));
			r.row(row, "Month", "Date", "Time", "FeeName", "MonDeal", "WalletName", "MonCard", "Source", "OtherName", "OtherMoney");
		}
	}

	/** Income and expenses of the month's deals, the income by kind and the expenses by dealer (Source). */
	private void monthBill(Map<String, String> u, String month, Resp r) {
		Map<String, Long> sums = new LinkedHashMap<>();
		for (String name : new String[]{"Income", "Expenses", "R", "B", "S", "TI"}) {
			sums.put(name, 0L);
		}
		Map<String, Long> dealers = new LinkedHashMap<>();
		for (Map<String, String> d : newest("deal")) {
			if (!owns(u, d) || !d.get("At").replace("-", "").startsWith(month)) {
				continue;
			}
			long money = cents(d.get("MonDeal"));
			add(sums, money > 0 ? "Income" : "Expenses", Math.abs(money));
			if (money > 0 && sums.containsKey(d.get("Kind"))) {
				add(sums, d.get("Kind"), money);
			}
			if (money < 0) {
				add(dealers, d.get("Source"), -money);
			}
		}
		r.put("Income", yuan(sums.get("Income"))).put("Expenses", yuan(sums.get("Expenses")))
				.put("Recharge", yuan(sums.get("R"))).put("BankTrans", yuan(sums.get("B")))
				.put("Subsidy", yuan(sums.get("S"))).put("WalletTrans", yuan(sums.get("TI")));
		for (Map.Entry<String, Long> dealer : dealers.entrySet()) {
			Map<String, String> row = new HashMap<>();
			row.put("DealerName", dealer.getKey());
			row.put("Money", yuan(dealer.getValue()));
			r.row(row, "DealerName", "Money");
		}
	}

	private static void add(Map<String, Long> sums, String key, long money) {
		sums.put(key, (sums.containsKey(key) ? sums.get(key) : 0) + money);
	}

	/** The card terminal: checks and decrypts a payment code, then pays its order from the main wallet. */
	private String pay(Map<String, String> q, Resp r) throws Exception {
		String code = q.get("QrCode");
		int cut = code.lastIndexOf(',');
		int sum = 0;
		need(cut > 0, "付款码格式错误");
		String cipherText = code.substring(0, cut);
		for (byte b : cipherText.getBytes("GB2312")) {
			sum += b & 0xFF;
		}
		need(String.valueOf(sum & 0xFFFF).equals(code.substring(cut + 1).trim()), "付款码校验失败");
		String[] p = null;
		Map<String, String> u = null;
		for (Map<String, String> keyOwner : users.values()) {
			String text = decrypt(keyOwner.get("CustomerID") + ":" + keyOwner.get("AgentID"), cipherText);
			String[] f = text == null ? new String[0] : text.split(",", -1);
			Map<String, String> c = f.length == 10 && f[0].equals("1") && f[1].equals("1") ? card(f[4]) : null;
			u = c == null ? null : users.get(c.get("User"));
			if (u != null && u.get("AgentID").equals(f[2]) && u.get("CustomerID").equals(f[3])) {
				p = f;
				break;
			}
		}
		need(p != null, "付款码无效");
		Map<String, String> main = mainCard(u);
		Map<String, String> o = orders.get(p[8]);
		Map<String, String> w = mainWallet(u);
		need(main.get("AccNum").equals(p[4]) && main.get("CardID").equals(p[5]), "卡号不符");
		need("1".equals(main.get("AccStatus")), "卡片已挂失");
		need(o != null && u.get("UserNumber").equals(o.get("User")) && "0".equals(o.get("Recflag")), "订单无效或已处理");
		need(u.get("UserNumber").equals(randoms.get(p[9])), "付款码已失效");
		long amount = amount(q.get("Amount"));
		if (cents(w.get("MonDBCurr")) < amount) {
			o.put("Recflag", "2");
		}
		need(cents(w.get("MonDBCurr")) >= amount, "余额不足");
		addDeal(w, "C", -amount, settings.get("Terminal"));
		o.put("Recflag", "1");
		r.put("OrderNum", p[8]).copy(u, "AccName").put("MonDBCurr", w.get("MonDBCurr"));
		return "支付成功";
	}

	private static String decrypt(String keyText, String base64) {
		try {
			byte[] key = MessageDigest.getInstance("MD5").digest(keyText.getBytes("US-ASCII"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), "GB2312");
		} catch (Exception e) {
			return null;
		}
	}

	/** The dormitory platform's login (TelPhone: a phone number or, as the app sends, an AccNum of the phone's owner): error_code 0 with the balance and a new loginCode, 5 when the phone has no account. */
	private String dormLogin(String query) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.indexOf('=') > 0) {
				q.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			}
		}
		String phone = String.valueOf(q.get("TelPhone"));
		Map<String, String> c = card(phone);
		if (c != null) {
			phone = users.get(c.get("User")).get("PhoneNum");
		}
		Map<String, String> d = find("dorm", "PhoneNum", phone);
		if (!settings.get("PrjID").equals(q.get("PrjID"))) {
			return "{\"error_code\":2,\"message\":\"项目不存在\"}";
		}
		if (d == null) {
			return "{\"error_code\":5,\"message\":\"该手机号未绑定宿舍账户\"}";
		}
		d.put("LoginCode", Long.toHexString(random.nextLong()));
		return "{\"error_code\":0,\"message\":\"成功\",\"data\":{\"AccMoney\":" + d.get("AccMoney") + ",\"GivenAccMoney\":"
				+ d.get("GivenAccMoney") + ",\"loginCode\":\"" + d.get("LoginCode") + "\",\"AccID\":\"" + d.get("AccID") + "\"}}";
	}

	private List<Map<String, String>> list(String kind) {
		if (!tables.containsKey(kind)) {
			tables.put(kind, new ArrayList<Map<String, String>>());
		}
		return tables.get(kind);
	}

	/** The records of a kind, newest (At, then Seq) first. */
	private List<Map<String, String>> newest(String kind) {
		List<Map<String, String>> l = new ArrayList<>(list(kind));
		Collections.sort(l, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				int c = b.get("At").compareTo(a.get("At"));
				return c != 0 ? c : Integer.parseInt(b.get("Seq")) - Integer.parseInt(a.get("Seq"));
			}
		});
		return l;
	}

	private Map<String, String> find(String kind, String... keyValues) {
		for (Map<String, String> m : list(kind)) {
			boolean match = true;
			for (int i = 0; i < keyValues.length; i += 2) {
				match &= keyValues[i + 1].equals(m.get(keyValues[i]));
			}
			if (match) {
				return m;
			}
		}
		return null;
	}

	private Map<String, String> card(String accNum) {
		return find("card", "AccNum", accNum);
	}

	/** The user who owns the request's AccNum (a main or secondary account). */
	private Map<String, String> user(Map<String, String> q) {
		Map<String, String> c = card(q.get("AccNum"));
		need(c != null, "账户不存在");
		return users.get(c.get("User"));
	}

	private Map<String, String> mainCard(Map<String, String> u) {
		return find("card", "User", u.get("UserNumber"), "AccType", "0");
	}

	private Map<String, String> mainWallet(Map<String, String> u) {
		return find("wallet", "AccNum", mainCard(u).get("AccNum"), "WalletNum", "1");
	}

	private boolean owns(Map<String, String> u, Map<String, String> walletOrDeal) {
		return card(walletOrDeal.get("AccNum")).get("User").equals(u.get("UserNumber"));
	}

	private List<Map<String, String>> targets(Map<String, String> w) {
		List<Map<String, String>> l = new ArrayList<>();
		for (String t : w.get("To").split(",")) {
			if (!t.isEmpty()) {
				l.add(find("wallet", "AccNum", t.split(":")[0], "WalletNum", t.split(":")[1]));
			}
		}
		return l;
	}

	private String order(Map<String, String> u, String recflag) {
		String number = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", seq++ % 10000);
		Map<String, String> o = new HashMap<>();
		o.put("User", u.get("UserNumber"));
		o.put("Recflag", recflag);
		orders.put(number, o);
		return number;
	}

	private static void check(Map<String, String> u, String key, String given) {
		need(u.get(key).equals(given), key.equals("Password") ? "密码错误" : "支付密码错误");
	}

	private void opt(Map<String, String> u, String name) {
		Map<String, String> m = record(now());
		m.put("User", u.get("UserNumber"));
		m.put("Date", m.get("At").substring(0, 10));
		m.put("Time", m.get("At").substring(11));
		m.put("OptName", name);
		list("opt").add(m);
	}

	private void addDeal(Map<String, String> w, String kind, long money, String source) {
		long balance = cents(w.get("MonDBCurr")) + money;
		need(balance >= 0, "余额不足");
		w.put("MonDBCurr", yuan(balance));
		Map<String, String> d = record(now());
		d.put("AccNum", w.get("AccNum"));
		d.put("WalletNum", w.get("WalletNum"));
		d.put("Kind", kind);
		d.put("MonDeal", yuan(money));
		d.put("MonCard", yuan(balance));
		d.put("Source", source);
		list("deal").add(d);
	}

	private Map<String, String> record(String at) {
		Map<String, String> m = new HashMap<>();
		m.put("At", at);
		m.put("Seq", String.valueOf(seq++));
		return m;
	}

	private static String[] kind(Map<String, String> deal) {
		for (String[] k : KINDS) {
			if (k[0].equals(deal.get("Kind"))) {
				return k;
			}
		}
		throw new IllegalStateException(deal.get("Kind"));
	}

	private static boolean any(String filter) {
		return filter.isEmpty() || filter.equals("0") || filter.equals("-1");
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	private static long cents(String yuan) {
		try {
			return new BigDecimal(yuan.trim()).setScale(2).movePointRight(2).longValueExact();
		} catch (RuntimeException e) {
			throw fail("金额格式不正确");
		}
	}

	private static long amount(String yuan) {
		long c = cents(yuan);
		need(c > 0, "金额必须大于0");
		return c;
	}

	private static String yuan(long cents) {
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}

	/** A small PNG of one colour with a white stripe, as Base64. */
	private static String png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(96, 60, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 96; x++) {
				image.setRGB(x, y, y > 40 && y < 48 ? 0xFFFFFF : rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	private static void el(StringBuilder sb, String name, String value) {
		String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		sb.append('<').append(name).append('>').append(v).append("</").append(name).append('>');
	}

	private static void need(boolean ok, String msg) {
		if (!ok) {
			throw fail(msg);
		}
	}

	private static Fail fail(String msg) {
		return new Fail("0", msg);
	}

	private static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** The scalar fields and the rows of one answer. */
	private static class Resp {
		final StringBuilder fields = new StringBuilder();
		final StringBuilder rows = new StringBuilder();

		Resp put(String name, String value) {
			el(fields, name, value);
			return this;
		}

		Resp copy(Map<String, String> m, String... names) {
			for (String name : names) {
				put(name, m.get(name));
			}
			return this;
		}

		void row(Map<String, String> m, String... names) {
			rows.append("<Row>");
			for (String name : names) {
				el(rows, name, m.get(name));
			}
			rows.append("</Row>");
		}
	}
}
