package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The stand-in backend's state (users, transactions, bundles) and its rules. Not thread-safe:
 * BackendServer calls it under one lock. Field names match the app's model classes, and enum
 * values are kept as the constant names (e.g. "API", "APPROVED") that Gson reads into the app's
 * enums. Fields the app does not know (password, dealer) are read from the seed; password is never
 * sent back.
 */
final class Store {
    static final long DAY = 86_400_000L;
    /** Mobile-money numbers (MTN and Orange), as PhoneDialer.detectCarrier tells them. */
    static final Pattern MOMO = Pattern.compile("69\\d{7}|65[568]\\d{6}|67\\d{7}|65[0-4]\\d{6}|68[0-3]\\d{6}");
    static final Pattern CAMTEL = Pattern.compile("(243|242|620)\\d{6}");
    static final String GUEST = "customer";
    static final Set<String> ADMINS = Set.of("OWNER", "ADMIN", "SUPERVISOR");
    static final Set<String> GATEWAYS = Set.of("GATEWAY", "ORANGE", "MTN", "AGENT");

    /** The app's User, plus password and the id of the user's dealer (null when none). */
    static final class Account {
        String id, authentication = "", role = "NONE", phone, email, password, dealer;
        double discount, balance, commission;
        long lastPaymentDate;
        int batteryLevel, networkRssi;
        boolean charging;
        transient boolean guest;
    }

    /** The app's Transaction. Only transfers made through POST transaction/ are live (move on when polled). */
    static final class Tx {
        long id, date, amount, gatewayBalance;
        String userId, destination, status, source, dealerId = "", gatewayId = "", operatorId = "", reason = "", service = "CREDIT";
        boolean cashRemoval;
        transient boolean live;
    }

    /** An HTTP refusal: status code and a short message. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    private static final class Seed {
        List<Account> users = List.of();
        List<Tx> transactions = List.of();
        JsonArray bundles = new JsonArray();
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Map<String, Account> users = new LinkedHashMap<>();
    final List<Tx> txs = new ArrayList<>();
    JsonArray bundles;
    private long nextId;

    /** Loads the seed. A negative date or lastPaymentDate there means that many ms before now. */
    Store(Path seed) throws IOException {
        Seed s = gson.fromJson(Files.readString(seed, StandardCharsets.UTF_8), Seed.class);
        long now = System.currentTimeMillis();
        for (Account a : s.users) {
            if (a.lastPaymentDate < 0) a.lastPaymentDate += now;
            users.put(a.id, a);
        }
        for (Tx t : s.transactions) {
            if (t.date < 0) t.date += now;
            txs.add(t);
            nextId = Math.max(nextId, t.id);
        }
        nextId++;
        bundles = s.bundles;
    }

    // ---- credentials -------------------------------------------------------------------------

    /** The caller for "Basic <token>": Base64 of name:password, or a guest's "customer:<number>" (Base64 or plain). */
    Account login(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String token = header.substring(6).trim(), plain;
        try {
            plain = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            plain = token;
        }
        int colon = plain.indexOf(':');
        if (colon < 0) return null;
        String name = plain.substring(0, colon), password = plain.substring(colon + 1);
        if (name.equals(GUEST)) {
            if (!password.matches("\\d{9}")) return null;
            Account g = new Account();
            g.id = password;
            g.role = "CUSTOMER";
            g.guest = true;
            return g;
        }
        // Only guests may send their credentials unencoded.
        Account a = users.get(name);
        return a != null && !plain.equals(token) && Objects.equals(a.password, password) ? a : null;
    }

    static boolean admin(Account a) {
        return ADMINS.contains(a.role);
    }

    static boolean dealer(Account a) {
        return "DEALER".equals(a.role);
    }

    /** A user as the app reads it; only the caller's own record carries its credentials. */
    JsonObject json(Account a, boolean self) {
        JsonObject o = gson.toJsonTree(a).getAsJsonObject();
        o.remove("password");
        o.addProperty("authentication", self ? Base64.getEncoder().encodeToString((a.id + ":" + a.password).getBytes(StandardCharsets.UTF_8)) : "");
        return o;
    }

    // ---- users -------------------------------------------------------------------------------

    /** user/api_list/: owners see every other user but gateways, dealers their own users; then the one filter given. */
    List<Account> userList(Account p, Map<String, String> q) {
        if (!admin(p) && !dealer(p)) throw new Fail(403, "not allowed");
        List<Account> out = new ArrayList<>();
        for (Account a : users.values()) {
            if (a == p || GATEWAYS.contains(a.role) || !admin(p) && !p.id.equals(a.dealer)) continue;
            if ("true".equals(q.get("apis")) && !"API".equals(a.role)) continue;
            if ("true".equals(q.get("dealers")) && !dealer(a)) continue;
            if ("true".equals(q.get("customers")) && !"CUSTOMER".equals(a.role)) continue;
            if (q.containsKey("dealer") && !q.get("dealer").equals(a.dealer)) continue;
            out.add(a);
        }
        return out;
    }

    List<Account> gateways(Account p) {
        if (!admin(p)) throw new Fail(403, "not allowed");
        return users.values().stream().filter(a -> GATEWAYS.contains(a.role)).toList();
    }

    /** user/add/: owners add API users, dealers and customers; dealers add API users and customers of their own, up to their own discount. */
    Account add(Account p, JsonObject b) {
        if (!admin(p) && !dealer(p)) throw new Fail(403, "not allowed");
        String id = str(b, "id"), password = str(b, "password"), role = str(b, "role").toUpperCase(Locale.ENGLISH);
        double discount = b.has("discount") ? num(b, "discount") : 0;
        if (id.isEmpty() || id.contains(":") || password.isEmpty()) throw new Fail(400, "id and password needed");
        if (users.containsKey(id) || id.equals(GUEST)) throw new Fail(403, "user exists");
        if (!role.equals("API") && !role.equals("CUSTOMER") && !(admin(p) && role.equals("DEALER"))) throw new Fail(400, "bad role");
        if (discount < 0 || discount > (admin(p) ? 100 : p.discount)) throw new Fail(400, "bad discount");
        Account a = new Account();
        a.id = id;
        a.password = password;
        a.role = role;
        a.discount = discount;
        a.phone = str(b, "phone");
        a.email = str(b, "email");
        a.dealer = dealer(p) ? p.id : null;
        users.put(id, a);
        return a;
    }

    /** user/discount/: owners set any user's discount (0-100); a dealer sets its own users', up to its own. */
    Account discount(Account p, JsonObject b) {
        Account a = users.get(str(b, "id"));
        if (a == null) throw new Fail(404, "no such user");
        double d = num(b, "discount");
        boolean allowed = admin(p) || dealer(p) && p.id.equals(a.dealer) && d <= p.discount;
        if (!allowed || d < 0 || d > 100) throw new Fail(403, "not allowed");
        a.discount = d;
        return a;
    }

    /** user/update/: the caller's own name (its login; may be renamed to a free one), password, phone, email. */
    Account update(Account p, JsonObject b) {
        String name = str(b, "name"), password = str(b, "password");
        if (name.isEmpty() || name.contains(":") || password.isEmpty()) throw new Fail(400, "name and password needed");
        if (!name.equals(p.id)) {
            if (users.containsKey(name) || name.equals(GUEST)) throw new Fail(403, "name taken");
            String old = p.id;
            users.remove(old);
            p.id = name;
            users.put(name, p);
            for (Account a : users.values()) if (old.equals(a.dealer)) a.dealer = name;
            for (Tx t : txs) {
                if (old.equals(t.userId)) t.userId = name;
                if (old.equals(t.destination)) t.destination = name;
                if (old.equals(t.dealerId)) t.dealerId = name;
                if (old.equals(t.gatewayId)) t.gatewayId = name;
            }
        }
        p.password = password;
        p.phone = str(b, "phone");
        p.email = str(b, "email");
        return p;
    }

    // ---- transactions ------------------------------------------------------------------------

    static boolean involves(Tx t, String id) {
        return id.equals(t.userId) || id.equals(t.destination);
    }

    boolean visible(Account p, Tx t) {
        if (admin(p)) return true;
        if (GATEWAYS.contains(p.role)) return p.id.equals(t.gatewayId);
        return involves(t, p.id) || dealer(p) && p.id.equals(t.dealerId);
    }

    /** Money in: a user's balance topped up (by cash or mobile money), or a guest's mobile-money payment. */
    boolean payment(Tx t) {
        return !t.cashRemoval && ("MOMO".equals(t.source) || users.containsKey(t.destination));
    }

    /** transaction/history/: the caller's visible transactions, newest first, narrowed by the query. */
    List<Tx> history(Account p, Map<String, String> q) {
        String user = q.get("user");
        long date = q.containsKey("date") ? Long.parseLong(q.get("date")) : -1;
        boolean last = "true".equals(q.get("last"));
        List<Tx> out = new ArrayList<>();
        for (Tx t : txs) {
            if (!visible(p, t)) continue;
            if (user != null && !involves(t, user) && !user.equals(t.gatewayId)) continue;
            if (date != -1 && (t.date < date || t.date >= date + DAY)) continue;
            if (!last) {
                boolean kind = "true".equals(q.get("income")) || "true".equals(q.get("payments")) ? payment(t)
                        : "true".equals(q.get("cashRemoval")) ? t.cashRemoval
                        : !t.cashRemoval && !payment(t);
                if (!kind) continue;
            }
            out.add(t);
        }
        out.sort(Comparator.comparingLong((Tx t) -> t.date).thenComparingLong(t -> t.id).reversed());
        return last && out.size() > 1 ? out.subList(0, 1) : out;
    }

    Tx find(Account p, long id) {
        for (Tx t : txs) if (t.id == id && visible(p, t)) return t;
        throw new Fail(404, "no such transaction");
    }

    /**
     * POST transaction/. A destination that is a mobile-money number (and no cash removal) is the
     * payer: a guest's payment for the Camtel number in its credentials, or a top-up of the
     * caller's balance. Otherwise the caller pays: a Camtel number gets credit, a user id a top-up,
     * and cashRemoval pays the amount out to the destination.
     */
    Tx create(Account p, JsonObject b) {
        long amount = (long) num(b, "amount");
        String dest = str(b, "destination");
        boolean cash = b.has("cashRemoval") && b.get("cashRemoval").getAsBoolean();
        if (amount <= 0 || dest.isEmpty()) throw new Fail(400, "amount and destination needed");
        boolean momo = !cash && MOMO.matcher(dest).matches();
        if (p.guest && !momo) throw new Fail(400, "a guest pays from a mobile-money number");
        Tx t = new Tx();
        t.date = System.currentTimeMillis();
        t.amount = amount;
        t.status = "IDLE";
        t.cashRemoval = cash;
        t.live = true;
        Account target = users.get(dest);
        if (momo) {
            t.userId = dest;
            t.destination = p.id;
            t.source = "MOMO";
            t.dealerId = Objects.requireNonNullElse(p.dealer, "");
        } else {
            t.userId = p.id;
            t.destination = dest;
            t.source = cash || target != null ? "CASH" : "MAIN";
            t.dealerId = Objects.requireNonNullElse(target != null ? target.dealer : p.dealer, "");
        }
        if (cost(t) > p.balance) throw new Fail(422, "balance too low");
        t.id = nextId++;
        txs.add(t);
        return t;
    }

    /**
     * What the payer's balance loses: a Camtel transfer the amount less the payer's discount, a
     * cash removal the amount plus it (the inverse of ApiFragment's cap balance / (1 + discount)),
     * a top-up of another user the amount (nothing for owners), a mobile-money payment nothing.
     */
    double cost(Tx t) {
        Account payer = users.get(t.userId);
        if (payer == null || "MOMO".equals(t.source)) return 0;
        if (t.cashRemoval) return t.amount * (1 + payer.discount / 100);
        if (users.containsKey(t.destination)) return admin(payer) ? 0 : t.amount;
        return t.amount * (1 - payer.discount / 100);
    }

    /** One poll of a live transfer: IDLE, then CONFIRM (mobile-money payer) or PENDING, then APPROVED or CANCEL. */
    void step(Tx t) {
        if (!t.live) return;
        if ("IDLE".equals(t.status)) {
            boolean known = t.cashRemoval || "MOMO".equals(t.source) || users.containsKey(t.destination) || CAMTEL.matcher(t.destination).matches();
            if (!known) cancel(t, "user does not exist");
            else t.status = "MOMO".equals(t.source) ? "CONFIRM" : "PENDING";
        } else if ("PENDING".equals(t.status) || "CONFIRM".equals(t.status)) {
            approve(t);
        }
    }

    private void approve(Tx t) {
        Account payer = users.get(t.userId), dest = users.get(t.destination);
        double cost = cost(t);
        if (payer != null && payer.balance < cost) {
            cancel(t, "insufficient funds");
            return;
        }
        if (payer != null) payer.balance -= cost;
        if (dest != null) {
            dest.balance += t.amount;
            Account d = dest.dealer == null ? null : users.get(dest.dealer);
            // The dealer earns the discount gap on its users' top-ups that it did not make itself,
            // as TransactionsFragment counts a dealer's income.
            if (d != null && !d.id.equals(t.userId)) d.commission += Math.max(0, t.amount * (d.discount - dest.discount) / 100);
        }
        List<Account> gws = users.values().stream().filter(a -> "GATEWAY".equals(a.role)).toList();
        if (!gws.isEmpty()) {
            Account g = gws.get((int) (t.id % gws.size()));
            t.gatewayId = g.id;
            if (payment(t)) g.lastPaymentDate = System.currentTimeMillis();
            else if (!t.cashRemoval) g.balance -= t.amount;
            t.gatewayBalance = (long) g.balance;
        }
        t.operatorId = "OP" + t.id;
        t.status = "APPROVED";
    }

    /** transaction/{id}?cancel=true: a transfer not yet final becomes CANCEL; an approved one cannot. */
    void cancel(Tx t, String reason) {
        if ("APPROVED".equals(t.status) || "DONE".equals(t.status)) throw new Fail(409, "already " + t.status);
        if (!"CANCEL".equals(t.status)) t.reason = reason;
        t.status = "CANCEL";
    }

    private static double num(JsonObject b, String key) {
        if (!b.has(key) || !b.get(key).isJsonPrimitive() || !b.getAsJsonPrimitive(key).isNumber()) throw new Fail(400, key + " must be a number");
        return b.get(key).getAsDouble();
    }

    private static String str(JsonObject b, String key) {
        return b.has(key) && !b.get(key).isJsonNull() ? b.get(key).getAsString().trim() : "";
    }
}
