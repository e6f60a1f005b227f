// Stand-in for the parcel portal endpoint (the one URL in Config that every screen posts to), for
// tests and local runs. JDK only; keeps a small seeded state in memory and computes each answer
// from that state and the request. Run: java stubs/server/PortalServer.java [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Requests enter through handle, which merges query, form or multipart fields into one map. Then,
 * holding this object's lock, it either renders an HTML page or routes the action field through
 * dispatch to one method that reads or changes the in-memory state, and json serializes the Map or
 * List that comes back. Every answer carries status 200, and failures are JSON objects with a
 * single error key. The public accessors for tests take the same lock, so they never see a request
 * half applied.
 */
public final class PortalServer {

    /**
     * handle is registered on "/", so any path reaches it; this path matters only in the URL that
     * url() builds for the app.
     */
    public static final String PATH = "/eboxweb/ws/app/appfunctions-v2.php";
    /**
     * Page size of get_packages_v2: Ana's 25 visible packages give pages of 10, 10 and 5.
     */
    static final int PER_PAGE = 10;

    // ---- state -------------------------------------------------------------------------------

    record Country(String iso, String name, int code, String taxName, double taxPct, String unit,
                   String currency, int rewardsMinimum, String phone) {
        /**
         * A positive percentage turns on the duty and tax lines in quote and the tax flag 1 in
         * check-cal-tax and calc-v2.
         */
        boolean hasTax() { return taxPct > 0; }
    }
    record Store(int id, String country, String name, String state, String city, String address,
                 String phone, String email, String schedule) {}
    /**
     * code is the key of statuses and the value of Pkg.status; progress is sent as progress_bar.
     */
    record Status(String code, String name, int progress) {}
    /**
     * perUnit is money per billable unit of the country's weight unit, and minimum is the lowest
     * freight. Handling is added to every quote, while delivery is listed as an optional extra and
     * never added to the total.
     */
    record Rate(double perUnit, double minimum, double handling, double delivery) {}
    /**
     * An id of 0 marks an article still in setup, which calc-articles sends without its id and
     * articulo_id fields.
     */
    record Article(int id, String name, double dutyPct) {}
    record Provider(int id, String name) {}
    /**
     * points is both the price of the coupon and the key that get_points_to_generate offers and
     * generate_coupon expects back as text.
     */
    record Denomination(int points, double amount) {}
    /**
     * amount is already formatted money text, such as "US$ 5.00", not a number.
     */
    record Coupon(String amount, String transactionId, String generated) {}
    /**
     * size is the byte count of the file part, since parseMultipart decodes one char per byte.
     */
    record Upload(String field, String fileName, int size) {}

    /**
     * active is false for a mailbox that was never registered, and its password stays null until
     * registro sets one. The int flags hold 1 for enabled and are sent unchanged at login; of
     * them, the server itself acts on appAccess, pointsOn, prealert and delivery.
     */
    static final class User {
        int userId; String customerId, email, password, country, firstName, lastName, address;
        int planId, storeId, appAccess = 1, points;
        boolean active = true;
        int payment = 1, calc = 1, track = 1, delivery = 1, prealert = 1, pointsOn = 1, referral = 1;
        /**
         * Kept oldest first; get_points reverses the order when it lists them.
         */
        final List<Coupon> coupons = new ArrayList<>();
        String fullName() { return firstName + " " + lastName; }
    }

    /**
     * guia is the text "null", not Java null, for pre-alerts. peso is in the owner's country unit,
     * valor is the declared value and amount is the total to pay. isPayment is 1 when paid, -1
     * when a payment order is pending and 0 otherwise. hidden packages drop out of the app's list.
     */
    static final class Pkg {
        int id; String owner, guia, ref, status, desc, courier, sender, created, updated;
        double peso, valor, amount; int isPayment, valueUpdated, updateMail = 1, providerId;
        boolean hidden; String fileName; int fileSize;
    }

    /**
     * Insertion order is the order of the country lists.
     */
    private final Map<String, Country> countries = new LinkedHashMap<>();
    /**
     * storesOf keeps this order, so each country's stores are listed in seed order.
     */
    private final List<Store> stores = new ArrayList<>();
    private final Map<String, Status> statuses = new LinkedHashMap<>();
    /**
     * quote falls back to the country's plan 1 when a plan has no rate of its own.
     */
    private final Map<String, Rate> rates = new LinkedHashMap<>();          // key "ISO:plan"
    private final Map<String, List<Article>> articles = new LinkedHashMap<>();
    /**
     * Each list is in ascending points, so get_points_to_generate offers the cheapest coupon
     * first.
     */
    private final Map<String, List<Denomination>> denominations = new LinkedHashMap<>();
    private final List<Provider> providers = new ArrayList<>();
    private final List<String> descriptions = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    /**
     * Keyed by package id; get_packages_v2 sorts by id itself, so insertion order only shows in
     * packagesOf.
     */
    private final Map<Integer, Pkg> packages = new LinkedHashMap<>();
    /**
     * Only the last token per customer is kept, because save_token overwrites it.
     */
    private final Map<String, String> tokens = new LinkedHashMap<>();      // customer id -> token
    /**
     * Seeded packages use fixed ids up to 2102. Pre-alerts from the app get 5001, 5002 and so on
     * through ++nextPackageId, and coupons get 700100, 700101 and so on through nextCoupon++, one
     * counter shared by all users.
     */
    private int nextPackageId = 5000, nextCoupon = 700100;

    private HttpServer http;

    // ---- API for tests and the command line --------------------------------------------------

    /** Starts on 127.0.0.1 at the given port (0 = a free one). */
    public static PortalServer start(int port) throws IOException {
        PortalServer s = new PortalServer();
        // Seeding runs before the socket opens, so the very first request already sees the full
        // state.
        s.seed();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // With no executor set, the JDK's HttpServer runs handlers on its own dispatcher thread.
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    /** The endpoint URL the app posts to. */
    public String url() {
        // Reads the port from the bound socket, so after start(0) it gives the port the system
        // picked.
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for exchanges still in progress.
        http.stop(0);
    }

    /** The push token last stored for a customer, or null. */
    public synchronized String tokenOf(String customerId) {
        return tokens.get(customerId);
    }

    /** A customer's points balance, or -1 for an unknown customer. */
    public synchronized int pointsOf(String customerId) {
        // No country is passed, so the customer id is looked up, ignoring case, across all
        // countries.
        User u = byCustomer(customerId, null);
        return u == null ? -1 : u.points;
    }

    /** Every package of a customer, hidden ones too, as the app sees them plus hidden/file_name/file_size. */
    public synchronized List<Map<String, Object>> packagesOf(String customerId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Pkg p : packages.values()) {
            if (!p.owner.equals(customerId)) continue;
            // Starts from pkgJson's map and adds three fields the app never receives. Hidden
            // packages are included, in the order they were seeded or saved.
            Map<String, Object> m = pkgJson(p);
            m.put("hidden", p.hidden);
            m.put("file_name", p.fileName);
            m.put("file_size", p.fileSize);
            out.add(m);
        }
        return out;
    }

    /** Adds an article still being set up (no id yet); the article list sends it without one. */
    public synchronized void addArticleInSetup(String iso, String name) {
        // The list is copied first because the seeded lists come from List.of, which cannot be
        // changed. The iso must already have a list, as DO and PA do after seeding.
        List<Article> list = new ArrayList<>(articles.get(iso));
        list.add(new Article(0, name, 0));
        articles.put(iso, list);
    }

    /** Adds a country still being set up (no name yet); the country lists carry an error element in its place. */
    public synchronized void addCountryInSetup(String iso) {
        // Its null name makes getCountries emit an error element in its place. It has no stores,
        // rates, articles or denominations.
        countries.put(iso, new Country(iso, null, 0, "", 0, "kg", "US$", 500, ""));
    }

    public static void main(String[] args) throws IOException {
        // Uses port 8080 when no argument is given, and prints the endpoint URL for the app.
        PortalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    // ---- seed --------------------------------------------------------------------------------

    private void seed() {
        // The numeric code is what login sends as "country". DO bills in pounds with an 18 percent
        // tax, while PA bills in kilograms with none.
        countries.put("DO", new Country("DO", "DOMINICAN REPUBLIC", 214, "VAT", 18, "lb", "US$", 500, "+1 809 555 0100"));
        countries.put("PA", new Country("PA", "PANAMA", 591, "", 0, "kg", "US$", 500, "+507 555 0100"));

        stores.add(new Store(1, "DO", "Central Store", "Distrito Nacional", "Santo Domingo", "Av. Principal 100, Piantini", "+1 809 555 0101", "central.do@portal.test", "Mon-Fri 8:00-18:00, Sat 9:00-13:00"));
        stores.add(new Store(2, "DO", "North Store", "Santiago", "Santiago de los Caballeros", "Calle del Sol 45", "+1 809 555 0102", "north.do@portal.test", "Mon-Fri 8:30-17:30"));
        stores.add(new Store(3, "DO", "East Store", "La Altagracia", "Punta Cana", "Plaza Bavaro, local 12", "+1 809 555 0103", "east.do@portal.test", "Mon-Sat 9:00-17:00"));
        stores.add(new Store(11, "PA", "City Store", "Panama", "Panama City", "Via Espana 200, Bella Vista", "+507 555 0111", "city.pa@portal.test", "Mon-Fri 8:00-18:00"));
        stores.add(new Store(12, "PA", "West Store", "Chiriqui", "David", "Calle Central 12", "+507 555 0112", "west.pa@portal.test", "Mon-Fri 9:00-17:00, Sat 9:00-12:00"));

        // This order is the order get_status lists the statuses in, with progress rising from 10
        // to 100.
        for (Status s : List.of(new Status("PR", "Pre-alerted", 10), new Status("RW", "Received at warehouse", 25),
                new Status("UP", "Missing value", 30), new Status("TR", "In transit", 50),
                new Status("AD", "In customs", 70), new Status("RS", "Ready at store", 90),
                new Status("EN", "Delivered", 100)))
            statuses.put(s.code(), s);

        // DO has rates for plans 1 and 2 and PA only for plan 1, so a PA user on another plan is
        // quoted at PA:1.
        rates.put("DO:1", new Rate(2.75, 5.00, 1.50, 3.00));
        rates.put("DO:2", new Rate(2.25, 4.00, 1.50, 3.00));
        rates.put("PA:1", new Rate(6.00, 8.00, 2.00, 4.50));

        articles.put("DO", List.of(new Article(1, "Electronics", 20), new Article(2, "Clothing", 20),
                new Article(3, "Books", 0), new Article(4, "Shoes", 25), new Article(5, "Toys", 10)));
        // PA's article list is empty, so calc-articles answers [] there, and calc-v2 with an
        // articleid answers Unknown article.
        articles.put("PA", List.of());

        denominations.put("DO", List.of(new Denomination(500, 5), new Denomination(1000, 10), new Denomination(2500, 25)));
        denominations.put("PA", List.of(new Denomination(500, 5), new Denomination(1000, 10)));

        String[] provs = {"Big Online Market", "Electro Outlet", "Fashion Depot", "Home Goods Co", "Book Corner", "Other store"};
        // Provider ids are 1 to 6 in this order; seedPackage picks a provider by index modulo 6.
        for (int i = 0; i < provs.length; i++) providers.add(new Provider(i + 1, provs[i]));
        descriptions.addAll(List.of("Books", "Clothing", "Cosmetics", "Documents", "Electronics", "Shoes", "Toys", "Vitamins"));

        // The arguments are id, customer id, e-mail, password, country, first and last name, plan
        // and store.
        User ana = user(101, "EBX1001", "ana@example.com", "ana12345", "DO", "Ana", "Perez", 1, 1);
        ana.points = 1250;
        ana.coupons.add(new Coupon("US$ 5.00", "700001", "2024-02-10"));
        ana.coupons.add(new Coupon("US$ 10.00", "700002", "2024-03-22"));
        User pedro = user(102, "EBX1002", "pedro@example.com", "pedro12345", "DO", "Pedro", "Gomez", 1, 2);
        // Pedro can log in, because login only reports app_access, but verify_user then rejects
        // his session.
        pedro.appAccess = 0;
        // Nora and Sofia have no password and are inactive. Login and password recovery refuse
        // them until registro sets a password and activates them.
        inactive(user(103, "EBX1003", "nueva@example.com", null, "DO", "Nora", "Vidal", 2, 3));
        User luis = user(201, "EBX2001", "luis@example.com", "luis12345", "PA", "Luis", "Rios", 1, 11);
        luis.points = 300;
        User maria = user(202, "EBX2002", "maria@example.com", "maria12345", "PA", "Maria", "Soto", 1, 12);
        // Of these four switches the server enforces prealert, which blocks save_file pre-alerts,
        // and pointsOn, which blocks the points actions; calc and payment are only reported.
        maria.prealert = 0; maria.pointsOn = 0; maria.calc = 0; maria.payment = 0;
        inactive(user(203, "EBX2003", "sofia@example.com", null, "PA", "Sofia", "Mora", 1, 11));

        // Oldest first (id 1001) to newest (1025); the list shows newest first, so page 1 holds
        // the pre-alerts, the packages missing their value and two with an amount to pay.
        String[] anaSt = {"EN", "EN", "EN", "EN", "EN", "EN", "EN", "EN", "EN", "EN", "AD", "TR", "TR",
                "RW", "RS", "RS", "RS", "TR", "RW", "UP", "UP", "UP", "RW", "PR", "PR"};
        // The index i, not the id, drives the provider, courier, description, weight, value and
        // dates of each package.
        for (int i = 0; i < anaSt.length; i++) seedPackage(ana, 1001 + i, anaSt[i], i);
        // These lines must follow seedPackage, which zeroes valor, updateMail and valueUpdated for
        // every UP package; with updateMail 1, save_file refuses a second value for package 1020.
        packages.get(1020).updateMail = 1;                 // an UP whose value was already sent
        packages.get(1020).valueUpdated = 1;
        packages.get(1020).valor = 80;
        // 1015 is RS with an amount. Since isPayment is -1 and not 1, total_a_pagar still shows
        // the amount, but package_for_pay leaves it out because it takes only isPayment 0.
        packages.get(1015).isPayment = -1;                 // payment order pending
        String[] luisSt = {"EN", "TR", "RS", "UP", "PR"};
        for (int i = 0; i < luisSt.length; i++) seedPackage(luis, 2001 + i, luisSt[i], i);
        // Indices 2 and 3 only set dates, weight, value and the cycling fields; they need not
        // follow the ids.
        seedPackage(maria, 2101, "RW", 2);
        seedPackage(maria, 2102, "EN", 3);
    }

    /**
     * Builds the address from the id and the title-cased country name: Ana, id 101, gets 10 + 101
     * % 50 = 11, giving "Calle 11 #101, Dominican Republic". The country must already be seeded.
     * Users are appended to the list, so login keeps the last match and byCustomer the first.
     */
    private User user(int id, String cid, String email, String pass, String iso, String first, String last, int plan, int store) {
        User u = new User();
        u.userId = id; u.customerId = cid; u.email = email; u.password = pass; u.country = iso;
        u.firstName = first; u.lastName = last; u.planId = plan; u.storeId = store;
        u.address = "Calle " + (10 + id % 50) + " #" + id + ", " + title(countries.get(iso).name());
        users.add(u);
        return u;
    }

    private void inactive(User u) { u.active = false; }

    /**
     * Fills a package from its index i. For Ana's 1001, at i 0, the provider is 1, the courier
     * "Air Courier", the description "Books", the ref "TRKDO1001", the guia "DO401001", the weight
     * 1.5 lb and the value 20.
     */
    private void seedPackage(User u, int id, String status, int i) {
        Country c = countries.get(u.country);
        Pkg p = new Pkg();
        p.id = id; p.owner = u.customerId; p.status = status;
        p.providerId = providers.get(i % providers.size()).id();
        p.courier = List.of("Air Courier", "Ground Express", "Postal Service").get(i % 3);
        p.sender = providers.get(i % providers.size()).name();
        p.desc = descriptions.get(i % descriptions.size());
        p.ref = String.format(Locale.ROOT, "TRK%s%04d", u.country, id);
        p.created = LocalDate.of(2024, 1, 5).plusDays(i * 3L).toString();
        p.updated = LocalDate.of(2024, 1, 6).plusDays(i * 3L).toString();
        p.guia = status.equals("PR") ? "null" : String.format(Locale.ROOT, "%s%06d", u.country, 400000 + id);
        // The raw weight cycles over seven steps of 1.25 from 1.5. Kilogram countries divide it by
        // 2.2 and round, so Luis's 2001, at i 0, weighs round2(1.5 / 2.2) = 0.68 kg. Pre-alerts
        // weigh 0.
        double w = 1.5 + (i % 7) * 1.25;
        p.peso = status.equals("PR") ? 0 : (c.unit().equals("kg") ? round2(w / 2.2) : w);
        p.valor = 20 + i * 7.5;
        if (status.equals("UP")) { p.valor = 0; p.updateMail = 0; p.valueUpdated = 0; }
        // Only RS and AD packages owe money, and the amount is exactly what calc-v2 would quote
        // for that weight and value with no article.
        if (status.equals("RS") || status.equals("AD")) p.amount = quote(u, p.peso, null, p.valor).total;
        // Delivered packages are marked paid, though with amount 0 they owe nothing anyway.
        if (status.equals("EN")) p.isPayment = 1;
        packages.put(id, p);
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        // The reply is JSON unless the request turns out to be a GET without an action.
        String type = "application/json; charset=utf-8", out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> f = new LinkedHashMap<>();
            // Query fields go in first, so a body field of the same name replaces one from the
            // query.
            parseForm(ex.getRequestURI().getRawQuery(), f);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Upload file = null;
            // A multipart body is split by parseMultipart, which also returns the first file part.
            // Any other body, whatever its Content-Type, is read as URL-encoded form.
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
                file = parseMultipart(body, ct, f);
            else
                parseForm(new String(body, StandardCharsets.UTF_8), f);
            // A GET that does carry an action is still dispatched as an action.
            if (f.get("action") == null && ex.getRequestMethod().equals("GET")) {
                type = "text/html; charset=utf-8";
                // Both branches hold this object's lock, so actions run one at a time against the
                // shared maps and lists.
                synchronized (this) { out = page(f); }
            } else {
                synchronized (this) { out = json(dispatch(f.getOrDefault("action", ""), f, file)); }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException, such as a bad percent escape in URLDecoder or a multipart body
            // with no boundary, becomes an error object with status 200 rather than an HTTP
            // failure.
            out = json(err("The request could not be processed: " + e.getMessage()));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is that of the UTF-8 bytes, not of the string's chars, so non-ASCII text is
        // counted right.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /**
     * Splits on & and then on the first =. A pair without = gets the value "", empty pairs are
     * skipped and a repeated key keeps its last value. For example "a=1&b&a=x+y" gives a = "x y"
     * and b = "".
     */
    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    /** Reads a multipart/form-data body: fields go into the map, the (first) file part is returned. */
    private static Upload parseMultipart(byte[] body, String contentType, Map<String, String> into) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            // Takes the boundary parameter with its quotes removed; if there are two, the last one
            // wins.
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new IllegalArgumentException("multipart body without a boundary");
        // Because every byte becomes one char, indexes are byte offsets and file sizes are byte
        // counts; text fields are turned back into UTF-8 by utf8.
        String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        String delim = "--" + boundary;
        Upload file = null;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            // With boundary X, "--X\r\n...\r\n\r\n1\r\n--X--" yields one part with content "1".
            // The jump to next + 2 then lands on "--X--", whose trailing "--" stops the loop here.
            if (all.startsWith("--", start)) break;                     // closing delimiter
            int headEnd = all.indexOf("\r\n\r\n", start);
            int next = all.indexOf("\r\n" + delim, start);
            // A part with no blank line after its headers, or with no delimiter after its content,
            // ends parsing and keeps what was read so far.
            if (headEnd < 0 || next < 0) break;
            String head = all.substring(start, headEnd);
            String content = all.substring(headEnd + 4, next);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            // A part counts as a file whenever its Content-Disposition has filename, even an empty
            // one. Only the first file is kept, and later file parts are dropped rather than
            // stored as fields.
            if (fileName != null) {
                if (file == null) file = new Upload(name, utf8(fileName), content.length());
            } else if (name != null) {
                into.put(name, utf8(content));
            }
            // Skips the CRLF so the next round starts exactly at that delimiter.
            pos = next + 2;
        }
        return file;
    }

    /**
     * Only the Content-Disposition line is searched. Each trimmed piece must start with key=, so
     * asking for name does not match filename=, and every quote in the value is removed.
     */
    private static String attr(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    /**
     * Turns the chars back into their original bytes and reads those as UTF-8, so the two chars
     * "Ã©", which come from bytes C3 A9, become "é".
     */
    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** HTML for the links the portal hands out (register page, country info); not an action. */
    private String page(Map<String, String> f) {
        // register is read first, so it wins when both are given. No parameter, or an iso that is
        // not a country, becomes "" or a miss and falls through to the usage text.
        Country c = countries.get(up(f.getOrDefault("register", f.get("info"))));
        if (c != null && f.containsKey("register"))
            return "<html><body><h1>Open a mailbox in " + title(c.name()) + "</h1><p>Registration is done at a store: "
                    + storesOf(c.iso()).size() + " stores, call " + c.phone() + ".</p></body></html>";
        if (c != null)
            return "<html><body><h1>" + title(c.name()) + "</h1><p>Customer service " + c.phone() + "</p></body></html>";
        return "<html><body><p>Parcel portal stand-in: POST form fields with an action to " + url() + "</p></body></html>";
    }

    // ---- actions -----------------------------------------------------------------------------

    private Object dispatch(String action, Map<String, String> f, Upload file) {
        // Each case returns the Map or List that handle passes to json. Both a POST without an
        // action, which arrives as "", and an unknown action give error objects.
        switch (action) {
            case "get_countries": return getCountries(false);
            case "get_url_of_register": return getCountries(true);
            case "login": return login(f);
            case "verify_user": return verifyUser(f);
            case "recuperar_pass": return recoverPassword(f);
            case "registro_step1": return registerStep1(f);
            case "registro": return register(f);
            case "get_status": return getStatus(f);
            case "get_additional_info": return additionalInfo(f);
            case "get_packages_v2": return getPackages(f);
            case "hideprealert": return hidePrealert(f);
            case "check-cal-tax": return checkTax(f);
            case "calc-articles": return calcArticles(f);
            case "calc-v2": return calculate(f);
            case "get_points": return getPoints(f);
            case "get_points_to_generate": return pointsToGenerate(f);
            case "generate_coupon": return generateCoupon(f);
            case "get_proveedores": return getProviders();
            case "get_description": return getDescriptions();
            case "get_stores": return getStores(f);
            case "save_token": return saveToken(f);
            case "save_file": return saveFile(f, file);
            case "": return err("No action was given.");
            default: return err("Unknown action: " + action + ".");
        }
    }

    /**
     * A country with a null name becomes an error element inside the list, not an error reply.
     * get_countries sends iso2 and name, and get_url_of_register sends iso, name and a link to
     * this server's register page such as url() + "?register=DO".
     */
    private List<Object> getCountries(boolean withRegisterUrl) {
        List<Object> out = new ArrayList<>();
        for (Country c : countries.values())
            out.add(c.name() == null ? err("Country " + c.iso() + " is not set up yet.")
                    : withRegisterUrl ? obj("iso", c.iso(), "name", c.name(), "url", url() + "?register=" + c.iso())
                    : obj("iso2", c.iso(), "name", c.name()));
        return out;
    }

    /**
     * The checks run in a fixed order, so the first failing rule picks the message: missing
     * fields, unknown country, no such e-mail in that country, inactive mailbox, wrong password.
     * The e-mail is trimmed and compared ignoring case, while the password must match exactly.
     */
    private Object login(Map<String, String> f) {
        String email = f.getOrDefault("login_email", "").trim(), pass = f.getOrDefault("login_password", "");
        Country c = countries.get(up(f.get("country")));
        if (email.isEmpty() || pass.isEmpty()) return err("E-mail and password are required.");
        if (c == null) return err("Please choose a valid country.");
        User u = null;
        for (User x : users) if (x.email.equalsIgnoreCase(email) && x.country.equals(c.iso())) u = x;
        if (u == null) return err("There is no account with that e-mail in " + title(c.name()) + ".");
        if (!u.active) return err("This mailbox is not active yet. Activate it first.");
        if (!u.password.equals(pass)) return err("Wrong password.");
        Map<String, Object> m = obj("user_id", u.userId, "customer_id", u.customerId, "email", u.email,
                "first_name", u.firstName, "fullname", u.fullName(), "address", u.address, "country", c.code(),
                "plan_id", u.planId, "store_id", u.storeId, "default_password", 1, "app_access", u.appAccess,
                "payment_enable", u.payment, "calc_enable", u.calc, "track_enable", u.track,
                "delivery_enable", u.delivery, "prealert_enable", u.prealert, "points_enable", u.pointsOn,
                "referral_enable", u.referral, "sales_tax_name", c.taxName(), "medSys", c.unit());
        m.put("ebox_address", obj("line1", u.fullName() + " " + u.customerId, "line2", "1200 Harbor Way, Unit 5",
                "line3", "Suite " + u.customerId, "line4", "Miami, FL 33122"));
        return m;
    }

    /**
     * A session check: the customer, and the iso when given, must match an active user, pass must
     * equal the stored password exactly, and appAccess must be 1.
     */
    private Object verifyUser(Map<String, String> f) {
        User u = byCustomer(f.get("customer_id"), f.get("iso"));
        if (u == null || !u.active) return err("Your account was not found. Please sign in again.");
        if (!u.password.equals(f.get("pass"))) return err("Your password has changed. Please sign in again.");
        if (u.appAccess != 1) return err("Your account no longer has access to the app.");
        return obj("success", "Session valid.", "customer_id", u.customerId);
    }

    /**
     * Sends nothing and only reports. It answers for the first user with that e-mail in the
     * country, and an inactive mailbox gets the activation message instead.
     */
    private Object recoverPassword(Map<String, String> f) {
        String email = f.getOrDefault("email", "").trim();
        Country c = countries.get(up(f.get("country")));
        if (email.isEmpty()) return err("E-mail is required.");
        if (c == null) return err("Please choose a valid country.");
        for (User u : users) {
            if (!u.email.equalsIgnoreCase(email) || !u.country.equals(c.iso())) continue;
            if (!u.active) return err("This mailbox is not active yet. Activate it first.");
            return obj("success", "We sent the instructions to reset your password to " + u.email + ".");
        }
        return err("There is no account with that e-mail in " + title(c.name()) + ".");
    }

    /**
     * An active mailbox answers default_password 1 and no terms. An inactive one answers 0 plus
     * the five terms that registro expects to be accepted as acepto_1 to acepto_5.
     */
    private Object registerStep1(Map<String, String> f) {
        Country c = countries.get(up(f.get("country")));
        if (c == null) return err("Please choose a valid country.");
        User u = byCustomer(up(f.get("idebox")), c.iso());
        if (u == null) return err("There is no mailbox " + f.getOrDefault("idebox", "") + " in " + title(c.name()) + ".");
        if (u.active) return obj("default_password", 1, "customer_id", u.customerId);
        return obj("default_password", 0, "customer_id", u.customerId, "terms", terms(c));
    }

    /**
     * registro checks only that five acceptance fields are "1", not which text each one refers to.
     */
    private List<Object> terms(Country c) {
        String n = title(c.name());
        return List.of("I accept the general conditions of the mailbox service in " + n + ".",
                "I accept that parcels are shipped at the rates published for " + n + ".",
                "I accept that customs duties and taxes of " + n + " are paid by me.",
                "I accept that parcels not collected within 60 days may be returned.",
                "I accept to receive notices about my parcels by e-mail and in the app.");
    }

    /**
     * Activates a seeded inactive mailbox, such as Nora's EBX1003, once all five conditions are
     * "1" and the password has at least six chars and matches its confirmation. A second registro
     * then fails because the mailbox is already active.
     */
    private Object register(Map<String, String> f) {
        Country c = countries.get(up(f.get("country")));
        if (c == null) return err("Please choose a valid country.");
        User u = byCustomer(up(f.get("user_id")), c.iso());
        if (u == null) return err("There is no mailbox " + f.getOrDefault("user_id", "") + " in " + title(c.name()) + ".");
        if (u.active) return err("This mailbox is already active.");
        for (int i = 1; i <= 5; i++)
            if (!"1".equals(f.get("acepto_" + i))) return err("All the conditions must be accepted.");
        String pass = f.getOrDefault("login_password", "");
        if (pass.length() < 6) return err("The password must have at least 6 characters.");
        if (!pass.equals(f.get("login_password_conf"))) return err("The passwords do not match.");
        u.password = pass;
        u.active = true;
        return obj("success", "Your mailbox " + u.customerId + " is now active.", "email", u.email);
    }

    /**
     * The country only has to exist; every country gets the same seven statuses.
     */
    private Object getStatus(Map<String, String> f) {
        if (!countries.containsKey(up(f.get("country")))) return err("Please choose a valid country.");
        List<Object> out = new ArrayList<>();
        for (Status s : statuses.values()) out.add(obj("status_code", s.code(), "status_name", s.name()));
        return out;
    }

    /**
     * An HTML fragment with the service phone, one list item per store of the country, and a link
     * to page()'s info page for the country.
     */
    private Object additionalInfo(Map<String, String> f) {
        Country c = countries.get(up(f.get("country")));
        if (c == null) return err("Please choose a valid country.");
        StringBuilder html = new StringBuilder("<p>Customer service: " + c.phone() + "</p><ul>");
        for (Store s : storesOf(c.iso())) html.append("<li>").append(s.name()).append(", ").append(s.city()).append("</li>");
        html.append("</ul><p><a href=\"").append(url()).append("?info=").append(c.iso()).append("\">More information</a></p>");
        return obj("data", html.toString());
    }

    /**
     * user_id here is the customer id, as in every lookup through byCustomer.
     */
    private Object getPackages(Map<String, String> f) {
        User u = byCustomer(f.get("user_id"), f.get("country"));
        if (u == null) return err("Customer not found.");
        String status = f.getOrDefault("status", "").trim();
        List<Pkg> mine = new ArrayList<>(), shown = new ArrayList<>();
        for (Pkg p : packages.values()) if (p.owner.equals(u.customerId) && !p.hidden) mine.add(p);
        // Newest first by id, so Ana's page 1 holds ids 1025 down to 1016.
        mine.sort(Comparator.comparingInt((Pkg p) -> p.id).reversed());
        for (Pkg p : mine) if (status.isEmpty() || p.status.equals(status)) shown.add(p);
        // last is at least 1 even with nothing to show. For 25 packages it is (25 + 9) / 10 = 3,
        // and page 3 holds list positions 20 to 24, which are ids 1005 to 1001, with next_page 0
        // and prev_page 2.
        int total = shown.size(), last = Math.max(1, (total + PER_PAGE - 1) / PER_PAGE);
        // A missing, non-numeric, zero or negative page becomes 1. A page past the last one
        // answers empty data but still echoes that page number.
        int page = Math.max(1, parseInt(f.get("page"), 1));
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(total, page * PER_PAGE); i++) data.add(pkgJson(shown.get(i)));
        List<Object> forPay = new ArrayList<>();
        // Unlike data, this ignores the status filter and the page. For Ana it gives the guias of
        // 1017, 1016 and 1011; 1015 is pending with isPayment -1, and EN packages have no amount.
        for (Pkg p : mine) if (p.amount > 0 && p.isPayment == 0) forPay.add(p.guia);
        return obj("total", total, "per_page", PER_PAGE, "current_page", page, "last_page", last,
                "next_page", page < last ? page + 1 : 0, "prev_page", page > 1 ? page - 1 : 0,
                "payment_enable", u.payment, "package_for_pay", forPay, "data", data);
    }

    /**
     * The owner's country supplies the currency. total_a_pagar is money text while an amount is
     * due, for example "US$ 38.34", and the text "0" otherwise; peso and valor go out as numbers
     * through num.
     */
    private Map<String, Object> pkgJson(Pkg p) {
        Status s = statuses.get(p.status);
        Country c = countries.get(byCustomer(p.owner, null).country);
        boolean due = p.amount > 0 && p.isPayment != 1;
        return obj("store_data_id", p.id, "guia", p.guia, "referencia", p.ref, "siglas_estatus", p.status,
                "idebox", p.owner, "descripcion", p.desc, "peso", p.peso, "valor", p.valor, "courier", p.courier,
                "remitente", p.sender, "fechapro", p.created, "lastupd", p.updated, "nombre_estatus", s.name(),
                "progress_bar", s.progress(), "total_a_pagar", due ? money(c, p.amount) : "0",
                "is_payment", p.isPayment, "value_updated", p.valueUpdated, "update_mail", p.updateMail);
    }

    /**
     * sdid is the package id. A package is refused when it is unknown, already hidden, owned in
     * another country or not a pre-alert. Hiding cannot be undone here, and a hidden pre-alert no
     * longer counts as a duplicate tracking number in save_file.
     */
    private Object hidePrealert(Map<String, String> f) {
        Pkg p = packages.get(parseInt(f.get("sdid"), -1));
        if (p == null || p.hidden) return err("Pre-alert not found.");
        if (!byCustomer(p.owner, null).country.equals(up(f.get("country")))) return err("Pre-alert not found in this country.");
        if (!p.status.equals("PR")) return err("Only pre-alerts can be hidden.");
        p.hidden = true;
        return obj("success", "The pre-alert " + p.ref + " was hidden.");
    }

    private Object checkTax(Map<String, String> f) {
        Country c = countries.get(up(f.get("country")));
        if (c == null) return err("Please choose a valid country.");
        // percent is a double written through num, so DO sends 18 and PA sends 0.
        return obj("tax", c.hasTax() ? 1 : 0, "sales_tax_name", c.taxName(), "percent", c.taxPct());
    }

    private Object calcArticles(Map<String, String> f) {
        Country c = countries.get(up(f.get("country")));
        if (c == null) return err("Please choose a valid country.");
        List<Object> out = new ArrayList<>();
        for (Article a : articles.get(c.iso()))
            out.add(a.id() == 0 ? obj("articulo", a.name(), "duty", a.dutyPct())
                    : obj("id", a.id(), "articulo_id", a.id(), "articulo", a.name(), "duty", a.dutyPct()));
        return out;
    }

    private Object calculate(Map<String, String> f) {
        User u = byCustomer(f.get("user_id"), f.get("country"));
        if (u == null) return err("Customer not found.");
        Country c = countries.get(u.country);
        // A missing or unparsable weight becomes -1 and is refused, while a missing cost counts as
        // 0.
        double weight = parseDouble(f.get("weight"), -1), cost = parseDouble(f.get("cost"), 0);
        if (weight <= 0) return err("The weight must be a number greater than 0.");
        if (cost < 0) return err("The cost must not be negative.");
        Article art = null;
        // The article is optional, but once articleid is sent it must match one of the country's
        // articles; an empty or non-numeric value parses to -1 and is refused.
        if (f.containsKey("articleid")) {
            for (Article a : articles.get(c.iso())) if (a.id() == parseInt(f.get("articleid"), -1)) art = a;
            if (art == null) return err("Unknown article.");
        }
        return obj("tax", c.hasTax() ? 1 : 0, "data", quote(u, weight, art, cost).lines);
    }

    /**
     * lines are the title and value rows sent as data; total is the Payment Amount as a number,
     * which seedPackage stores as the amount to pay.
     */
    record Quote(List<Object> lines, double total) {}

    /** Freight from billable weight and the plan's rate, plus handling, duty and the country's tax. */
    private Quote quote(User u, double weight, Article art, double cost) {
        Country c = countries.get(u.country);
        // Uses the user's plan rate, or the country's plan 1 rate when that plan has none.
        Rate r = rates.getOrDefault(c.iso() + ":" + u.planId, rates.get(c.iso() + ":1"));
        // Weight is rounded up to whole units, with at least 1. DO at 0.4 lb bills 1 lb, and 1 x
        // 2.75 is below the minimum, so freight is 5.00.
        double billable = Math.max(1, Math.ceil(weight));
        double freight = round2(Math.max(r.minimum(), billable * r.perUnit()));
        List<Object> lines = new ArrayList<>();
        lines.add(line("Billable weight", num(billable) + " " + c.unit()));
        lines.add(line("Rate", money(c, r.perUnit()) + " per " + c.unit()));
        lines.add(line("Freight", money(c, freight)));
        lines.add(line("Handling", money(c, r.handling())));
        double total = freight + r.handling();
        if (c.hasTax()) {
            double duty = art != null ? round2(cost * art.dutyPct() / 100) : 0;
            if (art != null) lines.add(line("Duty " + art.name() + " (" + num(art.dutyPct()) + "%)", money(c, duty)));
            // Tax is taken on freight, handling, declared cost and duty together. For package
            // 1011, at 5.25 lb and a value of 95, billable weight is 6 and freight 16.5; tax is
            // (16.5 + 1.5 + 95) x 18 / 100 = 20.34, so the total is 38.34.
            double tax = round2((freight + r.handling() + cost + duty) * c.taxPct() / 100);
            lines.add(line(c.taxName() + " (" + num(c.taxPct()) + "%)", money(c, tax)));
            total += duty + tax;
        }
        // PA has no tax, so Luis at 2.3 kg pays 3 x 6.00 freight plus 2.00 handling, a total of
        // 20.00.
        total = round2(total);
        lines.add(line("Payment Amount", money(c, total)));
        // The delivery fee comes after the Payment Amount line and is not part of the total; it is
        // listed only for users with delivery enabled.
        if (u.delivery == 1) lines.add(line("Home delivery (optional)", money(c, r.delivery())));
        return new Quote(lines, total);
    }

    private static Map<String, Object> line(String title, String value) { return obj("title", title, "value", value); }

    private Object getPoints(Map<String, String> f) {
        User u = byCustomer(f.get("user_id"), f.get("country"));
        if (u == null) return err("Customer not found.");
        if (u.pointsOn != 1) return err("Points are not enabled for this account.");
        // The rewards minimum is that of the user's country, 500 for both seeded countries.
        Map<String, Object> m = obj("points", u.points, "rewards_minimum", countries.get(u.country).rewardsMinimum());
        // The coupons go out as an object keyed "0", "1" and so on, newest first. For Ana, "0" is
        // 700002 and "1" is 700001.
        Map<String, Object> cs = new LinkedHashMap<>();                 // an empty object when there are none
        for (int i = 0; i < u.coupons.size(); i++) {
            Coupon c = u.coupons.get(u.coupons.size() - 1 - i);          // newest first
            cs.put(Integer.toString(i), obj("amount", c.amount(), "transaction_id", c.transactionId(), "generated", c.generated()));
        }
        m.put("coupons", cs);
        return m;
    }

    private Object pointsToGenerate(Map<String, String> f) {
        User u = byCustomer(f.get("user_id"), f.get("country"));
        if (u == null) return err("Customer not found.");
        Country c = countries.get(u.country);
        if (u.pointsOn != 1) return err("Points are not enabled for this account.");
        // Below the country minimum the reply is an error, not an empty list.
        if (u.points < c.rewardsMinimum()) return err("You need at least " + c.rewardsMinimum() + " points to generate a coupon; you have " + u.points + ".");
        List<Object> data = new ArrayList<>();
        for (Denomination d : denominations.get(c.iso()))
            if (d.points() <= u.points) data.add(obj("key", Integer.toString(d.points()), "value", money(c, d.amount()) + " (" + d.points() + " points)"));
        return obj("data", data);
    }

    private Object generateCoupon(Map<String, String> f) {
        User u = byCustomer(f.get("user_id"), f.get("country"));
        if (u == null) return err("Customer not found.");
        if (u.pointsOn != 1) return err("Points are not enabled for this account.");
        Country c = countries.get(u.country);
        Denomination d = null;
        // coupon_val must equal a denomination's points as text, such as "1000". Any denomination
        // of the country counts, and only its own points are checked, not the rewards minimum.
        for (Denomination x : denominations.get(c.iso())) if (Integer.toString(x.points()).equals(f.get("coupon_val"))) d = x;
        if (d == null) return err("Unknown coupon value.");
        if (u.points < d.points()) return err("Not enough points: the coupon takes " + d.points() + ", you have " + u.points + ".");
        // Ana redeeming 1000 of 1250 points keeps 250, and the first coupon generated after
        // startup gets transaction id 700100.
        u.points -= d.points();
        Coupon coupon = new Coupon(money(c, d.amount()), Integer.toString(nextCoupon++), LocalDate.now().toString());
        u.coupons.add(coupon);
        return obj("success", "Coupon " + coupon.transactionId() + " for " + coupon.amount() + " generated; "
                + u.points + " points left.", "transaction_id", coupon.transactionId(), "points", u.points);
    }

    private Object getProviders() {
        List<Object> out = new ArrayList<>();
        // codproveedor is the provider id that save_file expects back as proveedor.
        for (Provider p : providers) out.add(obj("codproveedor", p.id(), "nombre", p.name()));
        return out;
    }

    private Object getDescriptions() {
        List<Object> out = new ArrayList<>();
        // The ids are list positions 1 to 8 and are not stored anywhere; save_file takes
        // descriptions as text.
        for (int i = 0; i < descriptions.size(); i++) out.add(obj("id", i + 1, "name", descriptions.get(i)));
        return out;
    }

    private Object getStores(Map<String, String> f) {
        Country c = countries.get(up(f.get("country")));
        if (c == null) return err("Please choose a valid country.");
        List<Object> out = new ArrayList<>();
        // Stores come in seed order, so DO gives Central, North and East Store.
        for (Store s : storesOf(c.iso()))
            out.add(obj("id", s.id(), "name", s.name(), "state", s.state(), "city", s.city(), "address", s.address(),
                    "phone", s.phone(), "email", s.email(), "schedule", s.schedule()));
        return out;
    }

    private Object saveToken(Map<String, String> f) {
        String token = f.getOrDefault("token", "").trim();
        // The customer is checked before the token, and country is not checked.
        User u = byCustomer(f.get("customer_id"), null);
        if (u == null) return err("Customer not found.");
        if (token.isEmpty()) return err("The token is empty.");
        tokens.put(u.customerId, token);
        return obj("success", "Token saved for " + u.customerId + ".");
    }

    /**
     * The checks common to both types come first: customer and country, a numeric user_id equal to
     * that customer's userId (101 for EBX1001), a non-empty file part and a finite value above 0.
     * Only then does type pick pre-alert or missing value.
     */
    private Object saveFile(Map<String, String> f, Upload file) {
        User u = byCustomer(f.get("customer_id"), f.get("country"));
        if (u == null) return err("Customer not found.");
        if (parseInt(f.get("user_id"), -1) != u.userId) return err("The user does not match the customer.");
        if (file == null || file.size() == 0) return err("The invoice file is missing.");
        double value = parseDouble(f.get("valor"), -1);
        if (value <= 0) return err("The value must be a number greater than 0.");
        String type = f.getOrDefault("type", "");
        if (type.equals("prealert")) {
            if (u.prealert != 1) return err("Pre-alerts are not enabled for this account.");
            String ref = f.getOrDefault("referencia", "").trim();
            if (ref.isEmpty()) return err("The tracking number is required.");
            // A duplicate is a visible package of the same customer with the same tracking number,
            // ignoring case.
            for (Pkg p : packages.values())
                if (p.owner.equals(u.customerId) && !p.hidden && p.ref.equalsIgnoreCase(ref))
                    return err("There is already a package with tracking number " + ref + ".");
            Provider prov = null;
            for (Provider x : providers) if (x.id() == parseInt(f.get("proveedor"), -1)) prov = x;
            if (prov == null) return err("Please choose the store the parcel comes from.");
            // descripcion must be a JSON array of strings; anything else, or an array of only
            // blank strings, reads as empty and is refused.
            List<String> items = parseStringArray(f.getOrDefault("descripcion", ""));
            if (items.isEmpty()) return err("At least one product description is required.");
            Pkg p = new Pkg();
            // Gets the next id from 5001 on, with guia "null" like the seeded pre-alerts; courier
            // and sender are both set to the provider's name.
            p.id = ++nextPackageId; p.owner = u.customerId; p.status = "PR"; p.guia = "null"; p.ref = ref;
            p.desc = String.join(", ", items); p.valor = value; p.providerId = prov.id();
            p.courier = prov.name(); p.sender = prov.name();
            p.created = p.updated = LocalDate.now().toString();
            p.fileName = file.fileName(); p.fileSize = file.size();
            packages.put(p.id, p);
            return obj("success", "Pre-alert " + ref + " saved with " + items.size() + " product(s).", "store_data_id", p.id);
        }
        if (type.equals("falta_valor")) {
            // Only an UP package of this customer that has not had its value sent is accepted,
            // such as Ana's 1021 or 1022. The first success sets updateMail, so a second upload is
            // refused.
            Pkg p = packages.get(parseInt(f.get("store_data_id"), -1));
            if (p == null || !p.owner.equals(u.customerId)) return err("Package not found.");
            if (!p.status.equals("UP")) return err("This package is not missing its value.");
            if (p.updateMail == 1) return err("The value of this package was already sent.");
            p.valor = value; p.updateMail = 1; p.valueUpdated = 1; p.updated = LocalDate.now().toString();
            p.fileName = file.fileName(); p.fileSize = file.size();
            return obj("success", "The invoice for package " + p.guia + " was received.");
        }
        return err("Unknown file type: " + type + ".");
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The user with this customer id (and country, when given). */
    private User byCustomer(String customerId, String iso) {
        if (customerId == null) return null;
        for (User u : users)
            if (u.customerId.equalsIgnoreCase(customerId.trim()) && (iso == null || u.country.equalsIgnoreCase(iso.trim()))) return u;
        return null;
    }

    private List<Store> storesOf(String iso) {
        List<Store> out = new ArrayList<>();
        for (Store s : stores) if (s.country().equals(iso)) out.add(s);
        return out;
    }

    private static Map<String, Object> err(String message) { return obj("error", message); }

    /**
     * Takes alternating keys and values, which need an even count and String keys. LinkedHashMap
     * keeps the written order for the JSON, and a repeated key keeps its first place with its last
     * value.
     */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * null becomes "", which matches no country, so lookups simply miss.
     */
    private static String up(String s) { return s == null ? "" : s.trim().toUpperCase(Locale.ROOT); }

    /**
     * Lower-cases and capitalizes each space-separated word, so "DOMINICAN REPUBLIC" becomes
     * "Dominican Republic"; runs of spaces are kept.
     */
    private static String title(String s) {
        StringBuilder b = new StringBuilder();
        for (String w : s.toLowerCase(Locale.ROOT).split(" "))
            b.append(b.length() > 0 ? " " : "").append(w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
        return b.toString();
    }

    private static int parseInt(String s, int dflt) {
        // null, blank and non-numeric input all give the default, since NullPointerException and
        // NumberFormatException are both caught as RuntimeException.
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    private static double parseDouble(String s, double dflt) {
        // Besides null and bad text, "NaN" and "Infinity", which Double.parseDouble accepts, also
        // give the default.
        try { double d = Double.parseDouble(s.trim()); return Double.isFinite(d) ? d : dflt; } catch (RuntimeException e) { return dflt; }
    }

    /**
     * Rounds to cents with Math.round, so 1.5 / 2.2 = 0.6818... becomes 68.18, rounds to 68 and
     * ends as 0.68.
     */
    private static double round2(double d) { return Math.round(d * 100) / 100.0; }

    /**
     * Locale.ROOT keeps the decimal point a dot, so DO with 5 gives "US$ 5.00".
     */
    private static String money(Country c, double v) { return String.format(Locale.ROOT, "%s %.2f", c.currency(), v); }

    /**
     * Drops trailing zeros without exponent notation, so 3.0 gives "3", 2.75 gives "2.75" and 18.0
     * gives "18". It serves both labels and every double written as JSON.
     */
    private static String num(double d) { return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(); }

    /** Reads a JSON array of strings such as ["Books","Toys"] (what Gson makes of a list). */
    private static List<String> parseStringArray(String s) {
        List<String> out = new ArrayList<>();
        s = s.trim();
        if (!s.startsWith("[")) return out;
        int i = 1;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    char x = s.charAt(i);
                    if (x == '\\' && i + 1 < s.length()) {
                        char e = s.charAt(++i);
                        if (e == 'u' && i + 4 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                        else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    } else b.append(x);
                }
                if (!b.toString().isBlank()) out.add(b.toString().trim());
            }
            // After a string, i sits on its closing quote, and this step moves past it; otherwise
            // it steps over the current unquoted char.
            i++;
        }
        return out;
    }

    /**
     * Builds the whole reply text from the Maps, Lists, Strings and numbers the actions return.
     */
    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    /**
     * Doubles go through num, so 1.0 prints 1, while other numbers and booleans use toString. Maps
     * become objects with String.valueOf keys and Lists become arrays; any other object is written
     * as its quoted toString.
     */
    private static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof String s) quoteJson(b, s);
        else if (v instanceof Double d) b.append(num(d));
        else if (v instanceof Number || v instanceof Boolean) b.append(v);
        else if (v instanceof Map<?, ?> m) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) b.append(',');
                first = false;
                quoteJson(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List<?> l) {
            b.append('[');
            for (int i = 0; i < l.size(); i++) { if (i > 0) b.append(','); write(b, l.get(i)); }
            b.append(']');
        } else quoteJson(b, v.toString());
    }

    private static void quoteJson(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            }
        }
        b.append('"');
    }
}
