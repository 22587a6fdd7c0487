// Stand-in for the app's web service: a small working server on loopback, with its data in
// stubs/server/server-data.json.
package com.rentevio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's web service, which cannot be had: a small working server on loopback
 * only. The stores, their groups and accounts, gift offers, wrapping papers and the current app
 * version come from server-data.json beside it; users, visits and gifts are kept in memory, and
 * every answer is computed from them. Requests are POST /api/{Method} with a JSON object; answers
 * are {"Success": true, "Data": ...} or {"Success": false, "Message": ...}. GET /images/{file}
 * serves the pictures in images/.
 */
public class StubServer {

	private static final double METRES_PER_MILE = 1609.344;

	/** The data file as loaded; a test or the start may change it, e.g. the AppVersion. */
	public final JSONObject data;
	public final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
	public final List<JSONObject> visits = new ArrayList<JSONObject>();
	public final List<JSONObject> gifts = new ArrayList<JSONObject>();
	/** The mails the server would send, newest last. */
	public final List<String> mails = new ArrayList<String>();

	private final File folder;
	private final HttpServer http;
	private final Random random = new Random();
	private int nextUserId = 1;
	private int nextVisitId = 1;

	/**
	 * Loads folder/server-data.json and listens on a free loopback port.
	 */
	public StubServer(File folder) throws IOException, JSONException {
		this.folder = folder;
		data = new JSONObject(new String(Files.readAllBytes(new File(folder, "server-data.json").toPath()), "UTF-8"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/api/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String method = exchange.getRequestURI().getPath().substring("/api/".length());
				String reply;
				try {
					reply = call(method, new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"))).toString();
				} catch (JSONException e) {
					reply = refuse("Bad request: " + e.getMessage()).toString();
				}
				send(exchange, 200, reply.getBytes("UTF-8"));
			}
		});
		http.createContext("/images/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(new File(StubServer.this.folder, "images"), new File(exchange.getRequestURI().getPath()).getName());
				if (file.isFile())
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				else
					send(exchange, 404, new byte[0]);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** The server's base address, e.g. http://127.0.0.1:40123/ */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * Answers one request of the app's web service.
	 */
	public synchronized JSONObject call(String method, JSONObject req) throws JSONException {
		if (method.equals("SignIn"))
			return signIn(req);
		if (method.equals("OldSignIn")) {
			JSONObject user = users.get(req.optInt("LoginID"));
			return user == null ? refuse("This user is not known.") : ok(signedIn(user));
		}
		if (method.equals("RegisterUser"))
			return registerUser(req);
		if (method.equals("ForgotPassword"))
			return forgotPassword(req);
		if (method.equals("AppVersion"))
			return ok(new JSONObject().put("AppVersion", data.getDouble("AppVersion")));
		if (method.equals("NearbyLocations"))
			return ok(nearbyLocations(req.getDouble("Lat"), req.getDouble("Lng"), req.getDouble("RadiusInMiles")));

		JSONObject me = users.get(req.optInt("MobileUserID"));
		if (me == null)
			return refuse("Please sign in first.");
		int userId = me.getInt("MobileUserID");

		if (method.equals("UpdateNotificationCode")) {
			me.put("NotificationCode", req.getString("NotificationCode"));
			return ok(new JSONObject());
		}
		if (method.equals("RequestPrize"))
			return requestPrize(userId, req.getString("FlipCode"));
		if (method.equals("ActivePrizes")) {
			JSONArray active = new JSONArray();
			for (JSONObject visit : visits)
				if (visit.getInt("MobileUserID") == userId && !expired(visit))
					active.put(visit);
			return ok(active);
		}
		if (method.equals("RedeemPrize") || method.equals("BoastPrize"))
			return visitAction(method, userId, req);
		if (method.equals("ActiveGifts"))
			return ok(activeGifts(me));
		if (method.equals("OpenGift") || method.equals("RedeemGift") || method.equals("ShareGift"))
			return giftAction(method, me, req);
		if (method.equals("UserStats"))
			return ok(userStats(userId));
		if (method.equals("UserProfile")) {
			JSONObject profile = new JSONObject();
			for (String field : new String[] { "Name", "Gender", "PostalCode", "Birthday" })
				profile.put(field, me.opt(field));
			return ok(profile);
		}
		if (method.equals("AllowedGiftList"))
			return ok(allowedGiftList(me));
		if (method.equals("AllowedGiftToggle")) {
			me.getJSONObject("GiftAllowed").put(String.valueOf(req.getInt("GroupID")), req.getBoolean("GiftAllowed"));
			return ok(new JSONObject());
		}
		if (method.equals("WrappingPapers")) {
			JSONArray papers = new JSONArray();
			for (JSONObject paper : list(data, "WrappingPapers"))
				papers.put(new JSONObject().put("GiftWrappingPaperID", paper.getInt("GiftWrappingPaperID"))
						.put("Image", url() + "images/" + paper.getString("File")));
			return ok(papers);
		}
		return refuse("Unknown method " + method);
	}

	// Users

	private JSONObject signIn(JSONObject req) throws JSONException {
		JSONObject user;
		if (!req.isNull("FacebookID")) {
			user = userWith("FacebookID", req.getString("FacebookID"));
			if (user == null)
				return refuse("No account uses this Facebook login.");
		} else {
			user = userWith("Email", req.optString("Email"));
			if (user == null || !req.optString("Password").equals(user.optString("Password")))
				return refuse("The e-mail address or password is wrong.");
		}
		return ok(signedIn(user));
	}

	private JSONObject registerUser(JSONObject req) throws JSONException {
		if (!req.isNull("Email") && userWith("Email", req.getString("Email")) != null)
			return refuse("This e-mail address is already registered.");
		if (!req.isNull("FacebookID") && userWith("FacebookID", req.getString("FacebookID")) != null)
			return refuse("This Facebook account is already registered.");
		JSONObject user = new JSONObject(req.toString());
		user.remove("MobileUserID");
		user.put("MobileUserID", nextUserId++);
		user.put("GiftAllowed", new JSONObject());
		users.put(user.getInt("MobileUserID"), user);
		return ok(signedIn(user));
	}

	private JSONObject forgotPassword(JSONObject req) throws JSONException {
		JSONObject user = userWith("Email", req.optString("Email"));
		if (user == null)
			return refuse("No account uses this e-mail address.");
		String password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
		user.put("Password", password);
		String mail = "To " + user.getString("Email") + ": your new password is " + password;
		mails.add(mail);
		System.out.println("[stub server] mail " + mail);
		return ok(new JSONObject());
	}

	private JSONObject signedIn(JSONObject user) throws JSONException {
		return new JSONObject().put("MobileUserID", user.getInt("MobileUserID"))
				.put("SendNotificationCode", user.isNull("NotificationCode"));
	}

	/** The user whose field equals the value, ignoring case. */
	public synchronized JSONObject userWith(String field, String value) {
		for (JSONObject user : users.values())
			if (!user.isNull(field) && user.optString(field).equalsIgnoreCase(value))
				return user;
		return null;
	}

	// Stores

	private JSONObject nearbyLocations(double lat, double lng, double radiusInMiles) throws JSONException {
		JSONArray accounts = new JSONArray(), groups = new JSONArray(), locations = new JSONArray();
		List<Integer> groupIds = new ArrayList<Integer>(), accountIds = new ArrayList<Integer>();
		for (JSONObject location : list(data, "Locations")) {
			if (distanceInMetres(lat, lng, location.getDouble("Lat"), location.getDouble("Lng")) > radiusInMiles * METRES_PER_MILE)
				continue;
			JSONObject copy = new JSONObject(location.toString());
			copy.remove("Code");
			locations.put(copy);
			JSONObject group = find(data, "Groups", "GroupID", location.getInt("GroupID"));
			if (!groupIds.contains(group.getInt("GroupID"))) {
				groupIds.add(group.getInt("GroupID"));
				JSONArray prizeNames = new JSONArray();
				for (JSONObject prize : list(group, "Prizes"))
					prizeNames.put(prize.getString("Name"));
				groups.put(new JSONObject().put("GroupID", group.getInt("GroupID")).put("AccountID", group.getInt("AccountID"))
						.put("Name", group.getString("Name")).put("ShowInList", group.getBoolean("ShowInList"))
						.put("Tags", group.getJSONArray("Tags")).put("Prizes", prizeNames));
			}
			if (!accountIds.contains(group.getInt("AccountID"))) {
				accountIds.add(group.getInt("AccountID"));
				accounts.put(find(data, "Accounts", "AccountID", group.getInt("AccountID")));
			}
		}
		return new JSONObject().put("Accounts", accounts).put("Groups", groups).put("Locations", locations);
	}

	/** Great-circle distance on a sphere of the Earth's mean radius. */
	static double distanceInMetres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
	}

	private JSONObject locationWithCode(String code) throws JSONException {
		for (JSONObject location : list(data, "Locations"))
			if (location.getString("Code").equalsIgnoreCase(code))
				return location;
		return null;
	}

	// Visits

	private JSONObject requestPrize(int userId, String code) throws JSONException {
		JSONObject location = locationWithCode(code);
		if (location == null)
			return refuse("This code does not belong to any store.");
		String now = utc(new Date());
		for (JSONObject visit : visits)
			if (visit.getInt("MobileUserID") == userId && visit.getInt("LocationID") == location.getInt("LocationID")
					&& visit.getString("ScanUtc").substring(0, 10).equals(now.substring(0, 10)))
				return ok(visit);

		JSONObject group = find(data, "Groups", "GroupID", location.getInt("GroupID"));
		boolean winner = random.nextDouble() < group.getDouble("Odds");
		int visitId = nextVisitId++;
		JSONObject visit = new JSONObject().put("VisitID", visitId).put("MobileUserID", userId)
				.put("LocationID", location.getInt("LocationID")).put("LocationName", location.getString("Name"))
				.put("Winner", winner).put("Redeemed", false).put("MinutesAllowed", group.getInt("MinutesAllowed"))
				.put("ScanUtc", now).put("ServerUtc", now).put("RedemptionCode", String.format("RV-%05d", visitId));
		if (winner) {
			List<JSONObject> prizes = list(group, "Prizes");
			JSONObject prize = prizes.get(random.nextInt(prizes.size()));
			visit.put("Name", prize.getString("Name")).put("Condition", prize.getString("Condition")).put("Value", prize.getDouble("Value"));
		}
		visits.add(visit);
		return ok(visit);
	}

	private boolean expired(JSONObject visit) throws JSONException {
		long scanned = parseUtc(visit.getString("ScanUtc")).getTime();
		return System.currentTimeMillis() > scanned + visit.getInt("MinutesAllowed") * 60000L;
	}

	private JSONObject visitAction(String method, int userId, JSONObject req) throws JSONException {
		JSONObject visit = null;
		for (JSONObject v : visits)
			if (v.getInt("VisitID") == req.getInt("VisitID") && v.getInt("MobileUserID") == userId)
				visit = v;
		if (visit == null)
			return refuse("This visit is not yours.");
		if (method.equals("BoastPrize")) {
			visit.put("Boast", req.getString("Boast")).put("BoastedTo", req.getString("BoastedTo"));
			return ok(visit);
		}
		if (!visit.getBoolean("Winner"))
			return refuse("Only a winning visit can be redeemed.");
		if (expired(visit))
			return refuse("This prize has expired.");
		if (visit.getBoolean("Redeemed"))
			return refuse("This prize was already redeemed.");
		visit.put("Redeemed", true);
		return ok(visit);
	}

	// Gifts

	private boolean giftAllowed(JSONObject user, int groupId) throws JSONException {
		return user.getJSONObject("GiftAllowed").optBoolean(String.valueOf(groupId), true);
	}

	private JSONArray activeGifts(JSONObject me) throws JSONException {
		int userId = me.getInt("MobileUserID");
		SimpleDateFormat endFormat = new SimpleDateFormat("MM/dd/yyyy");
		for (JSONObject offer : list(data, "GiftOffers")) {
			boolean has = false;
			for (JSONObject gift : gifts)
				has |= gift.getInt("MobileUserID") == userId && gift.getInt("OfferID") == offer.getInt("OfferID") && gift.isNull("SharedByName");
			if (has || !giftAllowed(me, offer.getInt("GroupID")))
				continue;
			JSONObject group = find(data, "Groups", "GroupID", offer.getInt("GroupID"));
			Calendar end = Calendar.getInstance();
			end.add(Calendar.DAY_OF_MONTH, offer.getInt("Days") - 1);
			int visitId = nextVisitId++;
			JSONObject gift = new JSONObject(offer.toString());
			gift.remove("Days");
			gift.put("VisitID", visitId).put("MobileUserID", userId).put("AccountID", group.getInt("AccountID"))
					.put("Name", group.getString("Name")).put("SentFrom", group.getString("Name"))
					.put("RedemptionCode", String.format("GF-%05d", visitId)).put("StartUtc", utc(new Date()))
					.put("SentUtc", utc(new Date())).put("EndClockDate", endFormat.format(end.getTime()))
					.put("GiftStatusID", 1).put("SharedCount", 0).put("Opened", false);
			gifts.add(gift);
		}

		JSONArray active = new JSONArray();
		for (JSONObject gift : gifts) {
			Date end = parse(endFormat, gift.getString("EndClockDate"));
			if (gift.getInt("MobileUserID") == userId && gift.getInt("GiftStatusID") == 1
					&& end.getTime() + 24 * 3600000L > System.currentTimeMillis())
				active.put(gift);
		}
		return active;
	}

	private JSONObject giftAction(String method, JSONObject me, JSONObject req) throws JSONException {
		JSONObject gift = null;
		for (JSONObject g : gifts)
			if (g.getInt("VisitID") == req.getInt("VisitID") && g.getInt("MobileUserID") == me.getInt("MobileUserID"))
				gift = g;
		if (gift == null)
			return refuse("This gift is not yours.");

		if (method.equals("OpenGift")) {
			gift.put("Opened", true);
		} else if (method.equals("RedeemGift")) {
			JSONObject location = locationWithCode(req.getString("FlipCode"));
			if (location == null || location.getInt("GroupID") != gift.getInt("GroupID"))
				return refuse("This code is not one of the stores where the gift can be redeemed.");
			if (!gift.isNull("RedeemedUtc"))
				return refuse("This gift was already redeemed.");
			gift.put("RedeemedUtc", utc(new Date()));
		} else {
			JSONObject friend = req.optInt("RecipientID") > 0 ? users.get(req.getInt("RecipientID"))
					: userWith("FacebookID", req.optString("FacebookID"));
			if (friend == null)
				return refuse("Your friend does not use the app yet.");
			if (!gift.isNull("SharedByName") || gift.getInt("SharedCount") >= gift.getInt("ShareLimit"))
				return refuse("This gift cannot be shared any more.");
			JSONObject copy = new JSONObject(gift.toString());
			copy.remove("RedeemedUtc");
			int visitId = nextVisitId++;
			copy.put("VisitID", visitId).put("MobileUserID", friend.getInt("MobileUserID"))
					.put("RedemptionCode", String.format("GF-%05d", visitId)).put("SentUtc", utc(new Date()))
					.put("SharedCount", 0).put("Opened", false).put("ShareMessage", req.getString("Message"))
					.put("SharedByName", me.getString("Name"))
					.put("SharedByFacebookID", req.has("FromFacebookID") ? req.getString("FromFacebookID") : me.optString("FacebookID"));
			gifts.add(copy);
			gift.put("SharedCount", gift.getInt("SharedCount") + 1);
		}
		return ok(gift);
	}

	// Profile

	private JSONObject userStats(int userId) throws JSONException {
		int prizeCount = 0, winnerCount = 0, giftCount = 0, redeemedCount = 0;
		double redeemedValue = 0;
		for (JSONObject visit : visits) {
			if (visit.getInt("MobileUserID") == userId) {
				prizeCount++;
				if (visit.getBoolean("Winner"))
					winnerCount++;
			}
		}
		for (JSONObject gift : gifts) {
			if (gift.getInt("MobileUserID") == userId) {
				giftCount++;
				if (!gift.isNull("RedeemedUtc")) {
					redeemedCount++;
					redeemedValue += gift.getDouble("Value");
				}
			}
		}
		return new JSONObject().put("PrizeCount", prizeCount).put("PrizeWinnerCount", winnerCount)
				.put("PrizeWinnerPercent", prizeCount == 0 ? 0 : (double) winnerCount / prizeCount)
				.put("GiftTotalSentCount", giftCount).put("GiftTotalRedeemedCount", redeemedCount)
				.put("GiftTotalRedeemedValue", redeemedValue);
	}

	private JSONArray allowedGiftList(JSONObject me) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject group : list(data, "Groups")) {
			int count = 0;
			for (JSONObject location : list(data, "Locations"))
				if (location.getInt("GroupID") == group.getInt("GroupID"))
					count++;
			list.put(new JSONObject().put("GroupID", group.getInt("GroupID")).put("Name", group.getString("Name"))
					.put("LocationCount", count).put("GiftAllowed", giftAllowed(me, group.getInt("GroupID"))));
		}
		return list;
	}

	// Plumbing

	private static JSONObject ok(Object result) throws JSONException {
		return new JSONObject().put("Success", true).put("Data", result);
	}

	private static JSONObject refuse(String message) {
		try {
			return new JSONObject().put("Success", false).put("Message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<JSONObject> list(JSONObject parent, String name) throws JSONException {
		JSONArray array = parent.getJSONArray(name);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));
		return list;
	}

	private static JSONObject find(JSONObject parent, String name, String idField, int id) throws JSONException {
		for (JSONObject item : list(parent, name))
			if (item.getInt(idField) == id)
				return item;
		return null;
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	static String utc(Date date) {
		return utcFormat().format(date);
	}

	static Date parseUtc(String text) throws JSONException {
		return parse(utcFormat(), text);
	}

	private static Date parse(SimpleDateFormat format, String text) throws JSONException {
		try {
			return format.parse(text);
		} catch (java.text.ParseException e) {
			throw new JSONException("bad date " + text);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
