/*
 * A stand-in for the app's media site, used by the start and the tests (the real site can't be
 * had). It holds the site's tables in memory, loaded from /mediasite/site-data.txt, and answers
 * every JSON/<name>.php request of the app from them, in the form its callers parse; what the app
 * sends changes the tables. It holds no Z-card and no balance of its own: only the test hooks put
 * them there. Any other path serves generated files: a solid-colour PNG for an image, a silent WAV
 * for audio or video.
 */
package mediasite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class MediaSite {

	private static final String[] CONTENT = {"content_id", "person_id", "title", "category", "type", "isalbum", "pic", "upload_time", "released_time", "free", "status"};

	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	private Map<String, String> req;
	private final List<String> queries = new ArrayList<>();
	private HttpServer server;
	private ExecutorService pool;

	public static MediaSite start() throws IOException {
		MediaSite site = new MediaSite();
		site.load();
		site.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		site.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "mediasite");
			t.setDaemon(true);
			return t;
		});
		site.server.setExecutor(site.pool);
		site.server.createContext("/", site::handle);
		site.server.start();
		return site;
	}

	public String baseUrl() {
		return siteUrl() + "/";
	}

	/** The site sits in a folder: the app joins baseUrl and a path that starts with "/", and the JDK server refuses a path that starts with "//". */
	public String siteUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/site";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public synchronized List<Map<String, String>> rows(String table) {
		return t(table).stream().map(LinkedHashMap::new).collect(Collectors.toList());
	}

	/** Each JSON call so far as its URL carried it: the name, then "?" and the query (a form body is not in it). */
	public synchronized List<String> queries() {
		return new ArrayList<>(queries);
	}

	public synchronized void addCard(String cardNumber, String currency, String amount) {
		insert("cards", "card_id", "card_number", cardNumber, "currency", currency, "amount", amount, "used_by", "");
	}

	public synchronized void setBalance(String memberId, String amount) {
		Map<String, String> b = find("balances", "member_id", memberId);
		if (b == null)
			b = insert("balances", "balance_id", "member_id", memberId, "currency", t("currencies").get(0).get("currency"));
		b.put("amount", amount);
	}

	/** A member as a sign-up leaves it: subscribed to the free plan. */
	public synchronized String addMember(String username, String password, String email) {
		String id = newMember(username, email, password, "0000-00-00", "m", "").get("member_id");
		req = new HashMap<>(Map.of("mem_id", id, "newsubsn", "free", "discnt", "0", "purchase_id", "-1", "mnth_paid", "0"));
		answer("subscribe");
		return id;
	}

	// ---- tables ----

	private void load() throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				MediaSite.class.getResourceAsStream("/mediasite/site-data.txt"), StandardCharsets.UTF_8))) {
			String table = null, line;
			String[] header = null;
			while ((line = in.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				if (line.startsWith("[")) {
					table = line.substring(1, line.length() - 1);
					header = null;
				} else if (header == null) {
					header = line.split("\\|");
				} else {
					String[] values = line.split("\\|", -1);
					Map<String, String> row = new LinkedHashMap<>();
					for (int i = 0; i < header.length; i++)
						row.put(header[i], values[i]);
					t(table).add(row);
				}
			}
		}
	}

	private List<Map<String, String>> t(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	private List<Map<String, String>> where(String table, Predicate<Map<String, String>> test) {
		return t(table).stream().filter(test).collect(Collectors.toList());
	}

	private List<Map<String, String>> where(String table, String col, String value) {
		return where(table, r -> r.get(col).equals(value));
	}

	private Map<String, String> find(String table, String col, String value) {
		List<Map<String, String>> found = where(table, col, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Adds a row whose first column, idCol, gets the next free number; the rest are name, value pairs. */
	private Map<String, String> insert(String table, String idCol, String... pairs) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put(idCol, String.valueOf(t(table).stream().mapToLong(r -> Long.parseLong(r.get(idCol))).max().orElse(0) + 1));
		for (int i = 0; i < pairs.length; i += 2)
			row.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
		t(table).add(row);
		return row;
	}

	/** Copies the named columns of a row; "to=from" renames one. */
	private static Map<String, String> pick(Map<String, String> row, String... cols) {
		Map<String, String> out = new LinkedHashMap<>();
		for (String col : cols) {
			String[] names = col.split("=");
			out.put(names[0], row.get(names[names.length - 1]));
		}
		return out;
	}

	private Map<String, String> content(String id) {
		return find("media_details", "content_id", id);
	}

	private Map<String, String> location(String id) {
		return find("media_location", "location_id", id);
	}

	private Map<String, String> member(String id) {
		return find("members", "member_id", id);
	}

	/** A performer row with its albumnum counted from the catalogue. */
	private Map<String, String> performer(String id) {
		Map<String, String> p = new LinkedHashMap<>(find("performers", "person_id", id));
		p.put("albumnum", String.valueOf(where("media_details", r -> r.get("person_id").equals(id) && !r.get("isalbum").equals("no")).size()));
		return p;
	}

	private List<Map<String, String>> artists() {
		return where("performers", "person_type", "artist").stream().map(p -> performer(p.get("person_id"))).collect(Collectors.toList());
	}

	/** The "flat-27" row of a song: its content owner, its content and the song itself. */
	private Map<String, String> flat(Map<String, String> loc) {
		Map<String, String> c = content(loc.get("content_id"));
		Map<String, String> row = pick(performer(c.get("person_id")), "pid=person_id", "name", "person_type", "p_pic=pic", "description", "contact", "albumnum");
		row.putAll(pick(c, "content_id", "cp_id=person_id", "title", "category", "type", "isalbum", "c_pic=pic", "upload_time", "released_time", "free", "status"));
		row.putAll(pick(loc, "location_id", "lc_id=content_id", "lp_id=person_id", "specific_title", "duration", "file", "likes", "shares", "playes"));
		return row;
	}

	private List<Map<String, String>> songs(Predicate<Map<String, String>> contentTest) {
		return where("media_location", l -> contentTest.test(content(l.get("content_id"))));
	}

	private Map<String, String> subscription(String memberId) {
		List<Map<String, String>> subs = where("subscriptions", "member_id", memberId);
		return subs.isEmpty() ? null : subs.get(subs.size() - 1);
	}

	private Map<String, String> newMember(String username, String email, String password, String birthDate, String sex, String fbId) {
		return insert("members", "member_id", "username", username, "email", email, "password", password, "birth_date", birthDate,
				"sex", sex, "fb_id", fbId, "online", "yes", "renew", "yes");
	}

	private boolean taken(String col, String value, String exceptMember) {
		return !where("members", r -> r.get(col).equalsIgnoreCase(value) && !r.get("member_id").equals(exceptMember)).isEmpty();
	}

	// ---- money ----

	/** The currency row with this id or code, else the default (first) one. */
	private Map<String, String> currency(String idOrCode) {
		return t("currencies").stream().filter(c -> c.get("currency").equals(idOrCode) || c.get("name").equals(idOrCode))
				.findFirst().orElse(t("currencies").get(0));
	}

	private Map<String, String> currencyOfIp(String ipnum) {
		return t("currencies").stream().filter(c -> String.valueOf(ipToLong(c.get("ip"))).equals(ipnum))
				.findFirst().orElse(t("currencies").get(0));
	}

	private static long ipToLong(String ip) {
		long n = 0;
		for (String part : ip.split("\\."))
			n = n * 256 + Integer.parseInt(part);
		return n;
	}

	private double convert(double amount, String from, String to) {
		return amount * num(currency(to).get("rate")) / num(currency(from).get("rate"));
	}

	/** Takes amount (in currency) from the member's balance; false when there is none or too little. */
	private boolean charge(String memberId, double amount, String currency) {
		Map<String, String> b = find("balances", "member_id", memberId);
		if (b == null)
			return false;
		double cost = convert(amount, currency, b.get("currency")), left = num(b.get("amount")) - cost;
		if (left < -0.000001)
			return false;
		b.put("amount", money(left));
		return true;
	}

	private static String money(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	// ---- requests ----

	private String a(String name) {
		return req.getOrDefault(name, "").trim();
	}

	private static String today() {
		return LocalDate.now().toString();
	}

	/** The answer to JSON/<name>.php, or null for an unknown name. */
	private String answer(String name) {
		String today = today();
		switch (name) {
		// catalogue
		case "getBanners":
			return json(t("banners"));
		case "getFeaturedAlbums":
			return json(t("featured").stream().map(f -> {
				Map<String, String> c = content(f.get("content_id")), row = pick(c, "content_id", "title", "pic");
				row.put("name", find("performers", "person_id", c.get("person_id")).get("name"));
				return row;
			}).collect(Collectors.toList()));
		case "getArtistCount":
			return json(List.of(Map.of("count", String.valueOf(artists().size()))));
		case "getArtists":
			return json(t("performers").stream().map(p -> performer(p.get("person_id"))).collect(Collectors.toList()));
		case "getArtistsForSearch":
			return json(artists().stream().filter(p -> like(p.get("name"))).collect(Collectors.toList()));
		case "getAlbumsOrSinglesFromArtist":
			return json(where("media_details", c -> c.get("person_id").equals(a("id")) || c.get("isalbum").equals("collection")
					&& !where("media_location", l -> l.get("content_id").equals(c.get("content_id")) && l.get("person_id").equals(a("id"))).isEmpty()));
		case "getSongsFromCollectionByArtist":
			return json(songs(c -> c.get("isalbum").equals("collection")).stream().filter(l -> l.get("person_id").equals(a("id"))).collect(Collectors.toList()));
		case "getSongsFromAlbum":
			return json(where("media_location", "content_id", a("id")));
		case "getSingles":
			return json(songs(c -> c.get("person_id").equals(a("id")) && c.get("isalbum").equals("no") && c.get("type").equals("audio")));
		case "getSongsByCategory":
			String order = Map.of("top_played", "playes", "top_liked", "likes", "new_release", "released_time").get(a("cat"));
			if (order == null)
				return json(List.of());
			return json(songs(c -> c.get("type").equals("audio") && c.get("category").equals("song") && c.get("status").equals("ready"))
					.stream().map(this::flat)
					.sorted(Comparator.comparing((Map<String, String> r) -> order.equals("released_time") ? r.get(order) : String.format("%012d", Long.parseLong(r.get(order)))).reversed())
					.limit(25).collect(Collectors.toList()));
		case "getAlbumSongsFromContentID":
			return json(where("media_location", "content_id", a("conid")).stream().map(this::flat).collect(Collectors.toList()));
		case "getDetailsFromSong":
			return json(where("media_location", "location_id", a("id")).stream().map(this::flat).collect(Collectors.toList()));
		case "getVideosByCategory":
			return json(songs(c -> c.get("type").equals("video") && c.get("category").equals(a("cat"))).stream()
					.map(l -> pick(flat(l), "name", "content_id", "specific_title", "pic=c_pic", "file", "location_id")).collect(Collectors.toList()));
		case "getSongsForSearch":
			return json(songs(c -> c.get("type").equals("audio")).stream().filter(l -> like(l.get("specific_title"))).map(l -> {
				Map<String, String> row = pick(flat(l), "name", "content_id", "title", "duration", "pic=c_pic", "file", "likes", "location_id", "specific_title", "playes");
				row.put("name", find("performers", "person_id", l.get("person_id")).get("name")); // who sings it, also in a collection
				return row;
			}).collect(Collectors.toList()));
		case "getAlbumsForSearch":
			return json(where("media_details", c -> c.get("type").equals("audio") && !c.get("isalbum").equals("no") && like(c.get("title"))).stream().map(c -> {
				Map<String, String> row = pick(c, CONTENT);
				row.put("displayname", find("performers", "person_id", c.get("person_id")).get("name"));
				return row;
			}).collect(Collectors.toList()));

		// events
		case "getAllEvents":
			return json(t("events"));
		case "getEventFromId":
			return json(where("events", "event_id", a("eid")));
		case "inserteventpurchase": {
			Map<String, String> event = find("events", "event_id", a("evntid"));
			int tickets = (int) num(a("num"));
			if (member(a("memid")) == null || event == null || !(tickets > 0))
				return "0";
			double cost = num(event.get("price")) * tickets;
			if (!charge(a("memid"), cost, event.get("currency")))
				return "-1";
			return insert("event_purchases", "ep_id", "member_id", a("memid"), "event_id", a("evntid"), "num", String.valueOf(tickets),
					"paidby", a("paidby"), "email", a("email"), "username", a("username"), "amount", money(cost),
					"currency", event.get("currency"), "date", today).get("ep_id");
		}

		// members
		case "insertMember": {
			if (a("username").isEmpty() || a("comm").isEmpty())
				return "0";
			boolean user = taken("username", a("username"), ""), mail = taken("email", a("email"), "");
			if (user || mail)
				return user && mail ? "-1" : user ? "-2" : "-3";
			Map<String, String> m = newMember(a("username"), a("email"), a("comm"), a("bdate"), a("sx"), "");
			m.put("version", a("version"));
			m.put("device", a("device"));
			return m.get("member_id");
		}
		case "insertFBData": {
			if (a("id").isEmpty())
				return "-1";
			Map<String, String> m = find("members", "fb_id", a("id"));
			if (m == null && !a("email").isEmpty() && (m = where("members", r -> r.get("email").equalsIgnoreCase(a("email"))).stream().findFirst().orElse(null)) != null)
				m.put("fb_id", a("id"));
			if (m == null) {
				String bday = decode(a("bday"));
				m = newMember(a("name").isEmpty() ? "fb" + a("id") : a("name"), a("email"), "", bday.isEmpty() ? "0000-00-00" : bday,
						a("gender").startsWith("m") ? "m" : "f", a("id"));
				m.put("pic", a("pic"));
				m.put("device", a("dvctpe"));
			}
			m.put("online", "yes");
			return m.get("member_id");
		}
		case "login": {
			Map<String, String> m = where("members", r -> (r.get("username").equalsIgnoreCase(a("username")) || r.get("email").equalsIgnoreCase(a("username")))
					&& !r.get("password").isEmpty() && r.get("password").equals(a("comm"))).stream().findFirst().orElse(null);
			if (m == null)
				return "-1";
			m.put("online", "yes");
			return m.get("member_id");
		}
		case "getProfileInfo": {
			Map<String, String> m = member(a("memid"));
			if (m == null)
				return json(List.of());
			Map<String, String> s = subscription(a("memid")), row = pick(m, "username", "email", "birth_date", "sex");
			row.put("type", s == null ? "free" : s.get("type"));
			row.put("subsn_date", s == null ? "0000-00-00" : s.get("subsn_date"));
			row.put("subsn_exp_date", s == null ? "0000-00-00" : s.get("subsn_exp_date"));
			return json(List.of(row));
		}
		case "editProfile": {
			Map<String, String> m = member(a("mem_id"));
			if (m == null || a("uname").isEmpty())
				return "0";
			if (taken("username", a("uname"), a("mem_id")))
				return "-1";
			if (taken("email", a("email"), a("mem_id")))
				return "-2";
			m.putAll(Map.of("username", a("uname"), "email", a("email"), "sex", a("sex"), "birth_date", a("bdate")));
			return "1";
		}
		case "changePassword": {
			Map<String, String> m = member(a("mem_id"));
			if (m == null || a("newpass").isEmpty())
				return "0";
			if (!m.get("password").equals(a("oldpass")))
				return "-1";
			m.put("password", a("newpass"));
			return "1";
		}
		case "setOffline":
			if (member(a("memid")) == null)
				return "0";
			member(a("memid")).put("online", "no");
			return "1";

		// likes and streams
		case "likeItem": {
			Map<String, String> loc = location(a("item"));
			if (loc == null || member(a("likedby")) == null)
				return "0";
			if (where("likes", r -> r.get("item").equals(a("item")) && r.get("liked_by").equals(a("likedby"))).isEmpty()) {
				insert("likes", "like_id", "item", a("item"), "liked_by", a("likedby"), "liked_from", a("likedfrom"), "date", today);
				loc.put("likes", String.valueOf(Long.parseLong(loc.get("likes")) + 1));
			}
			return "1";
		}
		case "unlikeItem": {
			Map<String, String> loc = location(a("item"));
			if (loc == null)
				return "0";
			if (t("likes").removeIf(r -> r.get("item").equals(a("item")) && r.get("liked_by").equals(a("unlikedby"))))
				loc.put("likes", String.valueOf(Math.max(0, Long.parseLong(loc.get("likes")) - 1)));
			return "1";
		}
		case "isLikedByMe":
			return where("likes", r -> r.get("item").equals(a("item")) && r.get("liked_by").equals(a("memid"))).isEmpty() ? "0" : "1";
		case "newstream": {
			Map<String, String> loc = location(a("loc_id"));
			if (loc == null)
				return "0";
			loc.put("playes", String.valueOf(Long.parseLong(loc.get("playes")) + 1));
			insert("streams", "stream_id", "location_id", a("loc_id"), "member_id", a("mem_id"), "date", today);
			return "1";
		}

		// playlists
		case "getPlayList":
			return json(where("playlists", "member_id", a("mem_id")), "play_id", "playlist_name");
		case "add_playlist":
			if (member(a("mem_id")) == null || a("name").isEmpty())
				return "0";
			if (!where("playlists", r -> r.get("member_id").equals(a("mem_id")) && r.get("playlist_name").equalsIgnoreCase(a("name"))).isEmpty())
				return "-3";
			insert("playlists", "play_id", "member_id", a("mem_id"), "playlist_name", a("name"));
			return "1";
		case "getPlayListItems":
			return json(where("playlist_items", "play_id", a("id")).stream().map(i -> flat(location(i.get("location_id")))).collect(Collectors.toList()));
		case "add_playlist_item": {
			if (find("playlists", "play_id", a("p_id")) == null)
				return "0";
			List<String> ids = new ArrayList<>();
			for (Matcher m = Pattern.compile("\\d+").matcher(a("loc_id")); m.find() && (a("ismass").equals("mass") || ids.isEmpty()); )
				ids.add(m.group());
			ids.removeIf(id -> location(id) == null);
			for (String id : ids)
				if (where("playlist_items", r -> r.get("play_id").equals(a("p_id")) && r.get("location_id").equals(id)).isEmpty())
					insert("playlist_items", "item_id", "play_id", a("p_id"), "location_id", id);
			return ids.isEmpty() ? "0" : "1";
		}
		case "deletePlaylistItem":
			return t("playlist_items").removeIf(r -> r.get("play_id").equals(a("p_id")) && r.get("location_id").equals(a("m_id"))) ? "1" : "0";
		case "editPlaylistName": {
			Map<String, String> pl = find("playlists", "play_id", a("p_id"));
			if (pl == null || a("name").isEmpty())
				return "0";
			if (!where("playlists", r -> r.get("member_id").equals(pl.get("member_id")) && !r.get("play_id").equals(a("p_id"))
					&& r.get("playlist_name").equalsIgnoreCase(a("name"))).isEmpty())
				return "-3";
			pl.put("playlist_name", a("name"));
			return "1";
		}
		case "deletePlaylist":
			t("playlist_items").removeIf(r -> r.get("play_id").equals(a("p_id")));
			return t("playlists").removeIf(r -> r.get("play_id").equals(a("p_id"))) ? "1" : "0";

		// money
		case "MYIP":
			return t("currencies").get(0).get("ip") + "%%IPV4";
		case "getCurrency": {
			Map<String, String> c = currencyOfIp(a("ipnum")), b = find("balances", "member_id", a("memid"));
			Map<String, String> row = pick(c, "currency", "sign", "name");
			row.put("account_currency", b == null ? c.get("currency") : b.get("currency"));
			row.putAll(pick(c, "country", "countryshort"));
			row.put("currency_rate", String.valueOf(convert(1, row.get("account_currency"), c.get("currency"))));
			row.putAll(pick(c, "song_price", "album_price"));
			return json(List.of(row));
		}
		case "newAccBalance":
			if (member(a("memid")) == null)
				return "0";
			if (find("balances", "member_id", a("memid")) == null)
				insert("balances", "balance_id", "member_id", a("memid"), "currency", currencyOfIp(a("ipnum")).get("currency"), "amount", "0");
			return "1";
		case "account_balance": {
			Map<String, String> b = find("balances", "member_id", a("mem_id"));
			return b == null ? "-1" : b.get("amount");
		}
		case "addzcard": {
			Map<String, String> card = find("cards", "card_number", a("cardnum"));
			if (card == null || !card.get("used_by").isEmpty())
				return "0";
			if (member(a("m_id")) == null)
				return "-1";
			Map<String, String> cur = currency(card.get("currency")), b = find("balances", "member_id", a("m_id"));
			if (b == null)
				b = insert("balances", "balance_id", "member_id", a("m_id"), "currency", cur.get("currency"), "amount", "0");
			b.put("amount", money(num(b.get("amount")) + convert(num(card.get("amount")), cur.get("currency"), b.get("currency"))));
			card.put("used_by", a("m_id"));
			return "1%%" + cur.get("name") + "%%" + card.get("amount");
		}
		case "purchase": {
			String type = a("item_type");
			boolean known = type.equals("song") ? location(a("item_id")) != null : type.equals("album") ? content(a("item_id")) != null : type.equals("subscription");
			double price = num(a("price"));
			if (member(a("m_id")) == null || !known || !(price >= 0))
				return "0";
			if (!charge(a("m_id"), price, a("currency")))
				return "-1";
			return insert("purchases", "purchase_id", "member_id", a("m_id"), "item_id", a("item_id"), "item_type", type, "purchased_by", a("purchased_by"),
					"proof_id", a("proof_id"), "currency", a("currency"), "price", a("price"), "exchange_rate", a("exchange_rate"), "date", today).get("purchase_id");
		}
		case "getSongPurchases":
			return json(where("purchases", r -> r.get("member_id").equals(a("mem_id")) && !r.get("item_type").equals("subscription")), "item_id", "item_type");

		// subscriptions
		case "getCurrentSubscription": {
			Map<String, String> s = subscription(a("memid"));
			return json(s == null ? List.of() : List.of(s), "s_id", "subsn_type", "subsn_discount", "subsn_date", "subsn_exp_date",
					"stream_counter_secs", "stream_counter_start_date", "status", "type");
		}
		case "getStreamLimit":
			return json(t("stream_limit"));
		case "StreamTimeCounter": {
			Map<String, String> s = find("subscriptions", "s_id", a("subsnid"));
			double secs = num(a("time"));
			if (s == null || !(secs >= 0))
				return "0";
			s.put("stream_counter_secs", String.valueOf(Long.parseLong(s.get("stream_counter_secs")) + (long) secs));
			return "1";
		}
		case "getCurrentDate":
			return today;
		case "resetSubscriptionStreamCounter": {
			Map<String, String> s = find("subscriptions", "s_id", a("subsnid"));
			if (s == null)
				return "0";
			s.put("stream_counter_secs", "0");
			s.put("stream_counter_start_date", today);
			return "1%%" + today;
		}
		case "expireSubscription": {
			Map<String, String> s = find("subscriptions", "s_id", a("subsnid"));
			if (s == null)
				return "0";
			s.put("status", "expired");
			return "1";
		}
		case "getSubscriptionPrice":
			return json(where("subscription_prices", "currency", a("currency")), "sign", "price");
		case "getSubscriptionDiscount":
			return json(t("discounts"), "discount_rate", "discount_month", "sd_id");
		case "subscribe": {
			Map<String, String> current = subscription(a("mem_id"));
			String kind = a("newsubsn");
			if (member(a("mem_id")) == null)
				return "0";
			if (kind.equals("unknownfacebook")) {
				if (current != null)
					return "1";
				kind = "free";
			}
			if (!kind.equals("free") && !kind.equals("premium"))
				return "0";
			// paid months add to a premium subscription still running
			LocalDate from = LocalDate.now();
			if (current != null && current.get("type").equals("premium") && current.get("status").equals("ongoing")
					&& current.get("subsn_exp_date").compareTo(today) > 0)
				from = LocalDate.parse(current.get("subsn_exp_date"));
			String expiry = kind.equals("free") ? "0000-00-00" : from.plusMonths(Math.max(1, (int) Math.max(0, num(a("mnth_paid"))))).toString();
			if (current != null && current.get("status").equals("ongoing"))
				current.put("status", "ended");
			insert("subscriptions", "s_id", "member_id", a("mem_id"), "subsn_type", kind.equals("free") ? "2" : "1", "subsn_discount", a("discnt"),
					"subsn_date", today, "subsn_exp_date", expiry, "stream_counter_secs", "0", "stream_counter_start_date", today,
					"status", "ongoing", "type", kind, "purchase_id", a("purchase_id"), "months", a("mnth_paid"));
			return "1";
		}
		case "getsubsnrenew":
			return member(a("memid")) == null ? "no" : member(a("memid")).get("renew");
		case "autorenew":
			if (member(a("memid")) == null)
				return "0";
			member(a("memid")).put("renew", a("renew").equals("no") ? "no" : "yes");
			return "1";
		default:
			return null;
		}
	}

	private boolean like(String value) {
		return value.toLowerCase().contains(a("name").toLowerCase());
	}

	/** {"Response":[{...}]} of the rows, with only the given keys if any; a value never holds "&". */
	private static String json(List<Map<String, String>> rows, String... keys) {
		StringBuilder out = new StringBuilder("{\"Response\":[");
		for (Map<String, String> row : rows) {
			out.append(out.charAt(out.length() - 1) == '[' ? "{" : ",{");
			for (String key : keys.length > 0 ? Arrays.asList(keys) : row.keySet())
				out.append('"').append(key).append("\":\"").append(String.valueOf(row.get(key)).replace("&", "and")
						.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",");
			out.setCharAt(out.length() - 1, '}');
		}
		return out.append("]}").toString();
	}

	// ---- http ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/site/", "/");
			byte[] body;
			String type;
			if (path.startsWith("/JSON/") && path.endsWith(".php")) {
				Map<String, String> params = params(ex.getRequestURI().getRawQuery());
				params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				String answer;
				synchronized (this) {
					queries.add(path.substring(6, path.length() - 4) + "?" + ex.getRequestURI().getRawQuery());
					req = params;
					answer = answer(path.substring(6, path.length() - 4));
				}
				body = answer == null ? null : (answer + "\n").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				body = media(path);
				type = path.matches("(?i).*\\.(jpe?g|png|gif)") ? "image/png" : "audio/wav";
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty())
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		return params;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** A generated file for the path: a PNG of one colour for an image, a silent WAV for audio or video. */
	private byte[] media(String path) throws IOException {
		if (path.matches("(?i).*\\.(jpe?g|png|gif)")) {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 64 * 64; i++)
				image.setRGB(i % 64, i / 64, path.hashCode() & 0xFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		}
		if (!path.matches("(?i).*\\.(mp3|mp4|wav|m4a|3gp)"))
			return null;
		Map<String, String> song;
		synchronized (this) {
			song = find("media_location", "file", path);
		}
		int samples = 8000 * (song == null ? 3 : Integer.parseInt(song.get("duration")));
		ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
		Arrays.fill(wav.array(), 44, 44 + samples, (byte) 128); // 8-bit samples are unsigned: 128 is silence
		return wav.array();
	}
}
