// Replacement for the app's PHP web server, which this project does not have; written for this
// project. It serves every /api/*.php call of the app on https://127.0.0.1:443 for all host names
// (routing on the path only) and answers from what it stored, in memory, during this JVM's life.
// Badge definitions and the current app version record are read from stubs/server/server-data.json;
// the workout catalogue is the app's own GameBasedWorkout lists. Start: see main.
package appserver;

import com.example.tarbiatbadani.GameBasedWorkout;
import com.example.tarbiatbadani.GameBasedWorkout.WorkoutPhase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppServer {
    /** Made by the build (exec-maven-plugin, keytool); also the test JVM's trust store. */
    public static final String KEYSTORE = "target/server.p12";
    public static final String KEYSTORE_PASSWORD = "tarbiat";
    public static final String DATA_FILE = "stubs/server/server-data.json";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static AppServer running;

    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    static final class User {
        int id; String username, phone, passwordHash;
        final Map<String, String> profile = new HashMap<>();
        final Map<String, Integer> questionnaires = new HashMap<>(); // type -> submissions
        final Map<String, String> badges = new LinkedHashMap<>();     // badge_id -> earned_at
        final Map<Integer, double[]> customs = new HashMap<>();       // phase_id -> {minutes, rest s}
        final Map<Integer, String> customSession = new HashMap<>();   // phase_id -> source session
    }

    static final class Session {
        int id, seq, durationSeconds, durationMinutes, score, phasesCompleted, totalPhases;
        User user; String sessionId, workoutId, workoutName, category; LocalDate date;
    }

    static final class Feedback {
        int id, seq, phaseId; User user; String workoutId, sessionId, difficulty, notes; boolean pain;
        LocalDate date;
    }

    private final List<User> users = new ArrayList<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Session> sessionsById = new HashMap<>();
    private final Map<String, Feedback> feedback = new LinkedHashMap<>(); // user|session|phase[|notes]
    private final List<GameBasedWorkout> catalogue = new ArrayList<>();
    private final Map<String, GameBasedWorkout> workouts = new HashMap<>();
    private final Map<Integer, WorkoutPhase> phases = new HashMap<>();
    private final Map<Integer, String> phaseWorkout = new HashMap<>();
    private final JSONObject version;
    private final JSONArray badgeDefs;
    private int seq;

    AppServer(JSONObject data) throws JSONException {
        version = data.getJSONObject("app_version");
        badgeDefs = data.getJSONArray("badges");
        catalogue.addAll(GameBasedWorkout.getChildrenWorkouts());
        catalogue.addAll(GameBasedWorkout.getSeniorsWorkouts());
        int phaseId = 0;
        for (GameBasedWorkout w : catalogue) {
            workouts.put(w.getId(), w);
            for (WorkoutPhase p : w.getPhases()) {
                p.setPhaseId(++phaseId);
                p.setPhaseType(p.isRestPhase() ? "rest" : "exercise");
                phases.put(phaseId, p);
                phaseWorkout.put(phaseId, w.getId());
            }
        }
    }

    /** Starts the server from the project directory {@code base}; a second call returns the first server. */
    public static synchronized AppServer start(Path base) throws Exception {
        if (running != null) return running;
        AppServer app = new AppServer(new JSONObject(
                new String(Files.readAllBytes(base.resolve(DATA_FILE)), StandardCharsets.UTF_8)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(base.resolve(KEYSTORE))) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Runs the JDK's TLS class set-up now, before Robolectric puts Conscrypt first among the
        // security providers (the JDK's EC group table cannot be built through Conscrypt).
        ssl.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        running = app;
        return app;
    }

    /** {@code java appserver.AppServer [projectDir]}: serves until killed. */
    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "."));
        System.out.println("App server listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        int code = 200;
        JSONObject reply;
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath(), p);
            }
        } catch (ApiError e) {
            code = e.code;
            reply = error(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = error("خطای داخلی سرور");
        }
        try {
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static JSONObject error(String message) {
        try {
            return obj("status", "error", "message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/register.php": return register(p);
            case "/api/login.php": return login(p);
            case "/api/get_profile.php": return getProfile(p);
            case "/api/update_profile.php": return updateProfile(p);
            case "/api/update_account.php": return updateAccount(p);
            case "/api/change_password.php": return changePassword(p);
            case "/api/get_user_workout_stats.php": return workoutStats(p);
            case "/api/check_questionnaire_status.php": return questionnaireStatus(p);
            case "/api/submit_questionnaire.php": return submitQuestionnaire(p);
            case "/api/save_workout.php": return saveWorkout(p);
            case "/api/get_user_badges.php": return userBadges(p);
            case "/api/get_ranking.php": return ranking(p);
            case "/api/get_progress_chart.php": return progressChart(p);
            case "/api/get_smart_suggestions.php": return suggestions(p);
            case "/api/get_app_version.php": return obj("status", "success", "version", version);
            case "/api/get_workouts.php": return getWorkouts(p);
            case "/api/get_workout_details.php": return workoutDetails(p);
            case "/api/get_workout_recommendation.php": return obj("status", "success",
                    "recommendation", recommend(user(p), str(p, "current_workout_id")));
            case "/api/submit_phase_feedback.php": return phaseFeedback(p);
            case "/api/workout_ai_analysis.php": return analysis(p);
            case "/api/get_ai_report.php": return report(p);
            default: throw new ApiError(404, "مسیر یافت نشد");
        }
    }

    // ---- users and profiles ----

    private JSONObject register(Map<String, String> p) throws Exception {
        String username = str(p, "username"), phone = digits(str(p, "phone_number")).replaceAll("[^0-9]", "");
        String birth = digits(str(p, "birth_date")), password = p.getOrDefault("password", "");
        if (username.isEmpty() || str(p, "phone_number").isEmpty() || birth.isEmpty() || password.isEmpty()) {
            throw new ApiError(400, "لطفاً همه فیلدها را پر کنید");
        }
        checkPhone(phone);
        checkNewPassword(password, p.getOrDefault("confirm_password", ""));
        date(birth, "تاریخ تولد نامعتبر است");
        checkUnique(username, phone, null);
        User u = new User();
        u.id = users.size() + 1;
        u.username = username;
        u.phone = phone;
        u.passwordHash = hash(password);
        u.profile.put("birth_date", birth);
        users.add(u);
        return obj("status", "success", "message", "ثبت نام با موفقیت انجام شد", "username", username);
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        User u = find(str(p, "identifier"));
        if (u == null || !verify(p.getOrDefault("password", ""), u.passwordHash)) {
            throw new ApiError(401, "نام کاربری یا رمز عبور اشتباه است");
        }
        return obj("status", "success", "message", "ورود موفقیت‌آمیز بود", "username", u.username);
    }

    private JSONObject updateAccount(Map<String, String> p) throws Exception {
        User u = user(p);
        String username = str(p, "username"), phone = digits(str(p, "phone_number")).replaceAll("[^0-9]", "");
        if (username.isEmpty() && phone.isEmpty()) throw new ApiError(400, "نام کاربری یا شماره تلفن را وارد کنید");
        if (!phone.isEmpty()) checkPhone(phone);
        checkUnique(username, phone, u);
        if (!username.isEmpty()) u.username = username;
        if (!phone.isEmpty()) u.phone = phone;
        return obj("status", "success", "message", "اطلاعات حساب با موفقیت به‌روزرسانی شد", "username", u.username);
    }

    private JSONObject changePassword(Map<String, String> p) throws Exception {
        User u = user(p);
        if (!verify(p.getOrDefault("current_password", ""), u.passwordHash)) {
            throw new ApiError(401, "رمز عبور فعلی اشتباه است");
        }
        checkNewPassword(p.getOrDefault("new_password", ""), p.getOrDefault("confirm_password", ""));
        u.passwordHash = hash(p.get("new_password"));
        return obj("status", "success", "message", "رمز عبور با موفقیت تغییر کرد");
    }

    private static final String[] NUMBERS = {"height_cm", "weight_kg", "bmi"};
    private static final String[] TEXTS = {"gender", "medical_conditions", "medical_notes", "marital_status",
            "education_level", "residence_type", "occupation", "family_members", "economic_status",
            "exercise_days_per_week", "preferred_activities", "other_activity", "current_activity_level"};

    private JSONObject getProfile(Map<String, String> p) throws Exception {
        User u = user(p);
        JSONObject profile = obj("username", u.username, "phone_number", u.phone,
                "birth_date", u.profile.get("birth_date"), "iq_score_date", u.profile.get("iq_score_date"));
        for (String k : NUMBERS) {
            if (u.profile.containsKey(k)) profile.put(k, Double.parseDouble(u.profile.get(k)));
        }
        if (u.profile.containsKey("iq_score")) profile.put("iq_score", Integer.parseInt(u.profile.get("iq_score")));
        for (String k : TEXTS) {
            if (!u.profile.getOrDefault(k, "").isEmpty()) profile.put(k, u.profile.get(k));
        }
        return obj("status", "success", "profile", profile);
    }

    /** Changes only the fields sent; recomputes bmi from height and weight; stamps the IQ date. */
    private JSONObject updateProfile(Map<String, String> p) throws Exception {
        User u = user(p);
        Map<String, String> changes = new HashMap<>();
        for (String k : NUMBERS) {
            String v = digits(str(p, k));
            if (v.isEmpty()) continue;
            try {
                if (Double.parseDouble(v) < 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                throw new ApiError(400, "مقدار " + k + " نامعتبر است");
            }
            changes.put(k, v);
        }
        if (!str(p, "birth_date").isEmpty()) {
            changes.put("birth_date", date(digits(str(p, "birth_date")), "تاریخ تولد نامعتبر است").toString());
        }
        if (p.containsKey("iq_score")) {
            int iq;
            try {
                iq = Integer.parseInt(digits(str(p, "iq_score")));
            } catch (NumberFormatException e) {
                iq = -1;
            }
            if (iq < 0 || iq > 200) throw new ApiError(400, "امتیاز IQ باید عددی بین ۰ تا ۲۰۰ باشد");
            changes.put("iq_score", String.valueOf(iq));
            changes.put("iq_score_date", LocalDate.now().toString());
        }
        for (String k : TEXTS) {
            if (p.containsKey(k)) changes.put(k, str(p, k));
        }
        u.profile.putAll(changes);
        double h = num(u.profile.get("height_cm")), w = num(u.profile.get("weight_kg"));
        if (h > 0 && w > 0) u.profile.put("bmi", String.valueOf(round(w / Math.pow(h / 100, 2), 2)));
        JSONObject r = obj("status", "success", "message", "پروفایل با موفقیت به‌روزرسانی شد.");
        if (u.profile.containsKey("bmi")) r.put("bmi", Double.parseDouble(u.profile.get("bmi")));
        return r;
    }

    // ---- questionnaires ----

    private JSONObject questionnaireStatus(Map<String, String> p) throws Exception {
        User u = user(p);
        boolean breq3 = !u.questionnaires.containsKey("BREQ3"), eses = !u.questionnaires.containsKey("ESES");
        return obj("status", "success", "needs_questionnaire", breq3 || eses,
                "breq3", obj("needs_completion", breq3), "eses", obj("needs_completion", eses));
    }

    private JSONObject submitQuestionnaire(Map<String, String> p) throws Exception {
        User u = user(p);
        String type = str(p, "questionnaire_type");
        int count = "BREQ3".equals(type) ? 24 : "ESES".equals(type) ? 10 : 0, max = "BREQ3".equals(type) ? 5 : 4;
        if (count == 0) throw new ApiError(400, "نوع پرسشنامه نامعتبر است");
        try {
            JSONObject answers = new JSONObject(str(p, "answers"));
            if (answers.length() != count) throw new JSONException("count");
            for (int i = 1; i <= count; i++) {
                int a = answers.getInt(String.valueOf(i));
                if (a < 1 || a > max) throw new JSONException("range");
            }
        } catch (JSONException e) {
            throw new ApiError(400, "پاسخ‌های پرسشنامه ناقص یا نامعتبر است");
        }
        u.questionnaires.merge(type, 1, Integer::sum);
        return obj("status", "success", "message", "پرسشنامه با موفقیت ثبت شد");
    }

    // ---- workouts saved, badges, stats ----

    private JSONObject saveWorkout(Map<String, String> p) throws Exception {
        User u = user(p);
        String sid = str(p, "session_id");
        Session old = sessionsById.get(sid);
        if (old != null) {
            return obj("status", "success", "message", "این تمرین قبلاً ذخیره شده است",
                    "workout_log_id", old.id, "new_badges", new JSONArray());
        }
        Session s = new Session();
        s.user = u;
        s.workoutId = str(p, "workout_id");
        s.workoutName = str(p, "workout_name");
        s.category = str(p, "workout_category");
        if (!workouts.containsKey(s.workoutId)) throw new ApiError(400, "برنامه تمرینی نامعتبر است");
        if (!s.category.equals("children") && !s.category.equals("seniors")) {
            throw new ApiError(400, "دسته تمرین نامعتبر است");
        }
        s.date = date(digits(str(p, "workout_date")), "تاریخ تمرین نامعتبر است");
        try {
            s.durationSeconds = Integer.parseInt(digits(p.getOrDefault("duration_seconds", "0").trim()));
            s.durationMinutes = Integer.parseInt(digits(p.getOrDefault("duration_minutes", "0").trim()));
            s.score = Integer.parseInt(digits(p.getOrDefault("score", "0").trim()));
            s.phasesCompleted = Integer.parseInt(digits(p.getOrDefault("phases_completed", "0").trim()));
            s.totalPhases = Integer.parseInt(digits(p.getOrDefault("total_phases", "0").trim()));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "داده‌های تمرین نامعتبر است");
        }
        if (s.score < 0 || s.durationSeconds < 0 || s.durationMinutes < 0) throw new ApiError(400, "داده‌های تمرین نامعتبر است");
        s.id = sessions.size() + 1;
        s.seq = ++seq;
        s.sessionId = sid.isEmpty() ? "server-" + s.id : sid;
        sessions.add(s);
        sessionsById.put(s.sessionId, s);
        JSONArray earned = new JSONArray();
        for (int i = 0; i < badgeDefs.length(); i++) {
            JSONObject b = badgeDefs.getJSONObject(i);
            if (!u.badges.containsKey(b.getString("badge_id")) && qualifies(u, b, s.category)) {
                u.badges.put(b.getString("badge_id"), LocalDateTime.now().format(STAMP));
                earned.put(new JSONObject(b.toString()));
            }
        }
        return obj("status", "success", "message", "تمرین ذخیره شد", "workout_log_id", s.id, "new_badges", earned);
    }

    private boolean qualifies(User u, JSONObject badge, String category) throws JSONException {
        int need = badge.getInt("requirement_value");
        List<Session> mine = sessionsOf(u);
        switch (badge.getString("badge_type")) {
            case "workout_count": return mine.size() >= need;
            case "total_score": return totalScore(mine) >= need;
            case "streak": return streak(mine) >= need;
            case "perfect_completion":
                return mine.stream().filter(s -> s.totalPhases > 0 && s.score >= 100 * s.totalPhases).count() >= need;
            case "category_complete":
                return mine.stream().filter(s -> s.category.equals(category)).map(s -> s.workoutId).distinct().count() >= need;
            default: return false;
        }
    }

    private JSONObject workoutStats(Map<String, String> p) throws Exception {
        List<Session> mine = sessionsOf(user(p));
        List<Session> today = onDays(mine, LocalDate.now(), LocalDate.now());
        return obj("status", "success", "stats", obj("today_workouts_count", today.size(),
                "total_score", totalScore(mine), "today_score", totalScore(today)));
    }

    private JSONObject userBadges(Map<String, String> p) throws Exception {
        User u = user(p);
        JSONArray list = new JSONArray();
        for (int i = 0; i < badgeDefs.length(); i++) {
            JSONObject b = new JSONObject(badgeDefs.getJSONObject(i).toString());
            String at = u.badges.get(b.getString("badge_id"));
            b.put("is_earned", at != null);
            if (at != null) b.put("earned_at", at);
            list.put(b);
        }
        List<Session> mine = sessionsOf(u);
        int total = badgeDefs.length();
        return obj("status", "success", "badges", list,
                "stats", obj("earned_count", u.badges.size(), "total_count", total,
                        "progress_percentage", total == 0 ? 0.0 : round(u.badges.size() * 100.0 / total, 1)),
                "tracking", obj("total_workouts", mine.size(), "total_score", totalScore(mine),
                        "current_streak", streak(mine)));
    }

    /** Users with sessions in the category, by their score in it (competition ranking). */
    private List<JSONObject> rankingRows(String category) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (User u : users) {
            List<Session> in = new ArrayList<>();
            for (Session s : sessionsOf(u)) if (s.category.equals(category)) in.add(s);
            if (in.isEmpty()) continue;
            int score = totalScore(in);
            rows.add(obj("user_identifier", u.username, "username", u.username, "total_score", score,
                    "total_workouts", in.size(), "average_score", round((double) score / in.size(), 1)));
        }
        rows.sort(Comparator.comparingInt((JSONObject r) -> -r.optInt("total_score"))
                .thenComparingInt(r -> -r.optInt("total_workouts"))
                .thenComparing(r -> r.optString("username")));
        for (int i = 0; i < rows.size(); i++) {
            JSONObject r = rows.get(i), before = i > 0 ? rows.get(i - 1) : null;
            boolean tie = before != null && before.getInt("total_score") == r.getInt("total_score")
                    && before.getInt("total_workouts") == r.getInt("total_workouts");
            r.put("rank", tie ? before.getInt("rank") : i + 1);
        }
        return rows;
    }

    private JSONObject ranking(Map<String, String> p) throws Exception {
        String category = str(p, "category");
        if (!category.equals("children") && !category.equals("seniors")) throw new ApiError(400, "دسته‌بندی نامعتبر است");
        User me = find(str(p, "identifier"));
        JSONObject r = obj("status", "success", "category", category);
        JSONArray list = new JSONArray();
        for (JSONObject row : rankingRows(category)) {
            list.put(row);
            if (me != null && row.getString("user_identifier").equals(me.username)) r.put("current_user_rank", row);
        }
        return r.put("ranking", list);
    }

    private JSONObject progressChart(Map<String, String> p) throws Exception {
        List<Session> mine = sessionsOf(user(p));
        String period = p.getOrDefault("period", "weekly");
        int days = period.equals("weekly") ? 7 : period.equals("monthly") ? 30 : 0;
        if (days == 0) throw new ApiError(400, "بازه نامعتبر است");
        LocalDate end = LocalDate.now();
        JSONArray current = chartDays(mine, end.minusDays(days - 1), days);
        JSONObject r = obj("status", "success", "period", period, "current_period", obj("data", current));
        if ("1".equals(p.get("compare"))) {
            JSONArray previous = chartDays(mine, end.minusDays(2L * days - 1), days);
            r.put("previous_period", obj("data", previous));
            r.put("comparison", obj("workouts_change", change(current, previous, "workout_count"),
                    "score_change", change(current, previous, "total_score"),
                    "minutes_change", change(current, previous, "total_minutes")));
        }
        return r;
    }

    private JSONArray chartDays(List<Session> mine, LocalDate from, int days) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < days; i++) {
            LocalDate d = from.plusDays(i);
            List<Session> on = onDays(mine, d, d);
            out.put(obj("date", d.toString(), "total_score", totalScore(on), "workout_count", on.size(),
                    "total_minutes", on.stream().mapToInt(s -> s.durationMinutes).sum()));
        }
        return out;
    }

    private static double change(JSONArray cur, JSONArray prev, String key) throws JSONException {
        double c = 0, p = 0;
        for (int i = 0; i < cur.length(); i++) c += cur.getJSONObject(i).getInt(key);
        for (int i = 0; i < prev.length(); i++) p += prev.getJSONObject(i).getInt(key);
        return p == 0 ? (c > 0 ? 100.0 : 0.0) : round((c - p) / p * 100, 1);
    }

    private JSONObject suggestions(Map<String, String> p) throws Exception {
        User u = user(p);
        List<Session> mine = sessionsOf(u);
        LocalDate today = LocalDate.now();
        JSONArray out = new JSONArray();
        int streak = streak(mine);
        if (onDays(mine, today, today).isEmpty()) {
            out.put(streak > 0
                    ? suggestion("🔥", "زنجیره تمرین را حفظ کنید", streak + " روز پیاپی تمرین کرده‌اید؛ امروز هم یک تمرین انجام دهید تا زنجیره نشکند.", "high", "start_workout")
                    : suggestion("🏃", "امروز هنوز تمرین نکرده‌اید", "یک تمرین کوتاه امروز شما را به هدفتان نزدیک‌تر می‌کند.", "high", "start_workout"));
        }
        JSONObject next = null;
        double best = -1;
        for (int i = 0; i < badgeDefs.length(); i++) {
            JSONObject b = badgeDefs.getJSONObject(i);
            String type = b.getString("badge_type");
            int have = type.equals("workout_count") ? mine.size() : type.equals("total_score") ? totalScore(mine)
                    : type.equals("streak") ? streak : -1;
            double part = (double) have / b.getInt("requirement_value");
            if (have >= 0 && !u.badges.containsKey(b.getString("badge_id")) && part > best) {
                best = part;
                next = b;
            }
        }
        if (next != null && best >= 0.5) {
            out.put(suggestion("🏅", "نشان «" + next.getString("badge_name") + "» نزدیک است",
                    Math.round(best * 100) + "٪ از شرط این نشان را انجام داده‌اید: " + next.getString("badge_description"),
                    "medium", "view_badges"));
        }
        int thisWeek = onDays(mine, today.minusDays(6), today).stream().mapToInt(s -> s.durationMinutes).sum();
        int lastWeek = onDays(mine, today.minusDays(13), today.minusDays(7)).stream().mapToInt(s -> s.durationMinutes).sum();
        if (thisWeek < lastWeek) {
            out.put(suggestion("📉", "زمان تمرین این هفته کمتر شده", "این هفته " + thisWeek + " دقیقه تمرین کرده‌اید، هفته قبل " + lastWeek + " دقیقه.", "medium", "view_stats"));
        }
        if (!mine.isEmpty()) {
            String category = mine.get(mine.size() - 1).category;
            for (JSONObject row : rankingRows(category)) {
                if (row.getString("user_identifier").equals(u.username)) {
                    out.put(suggestion("🏆", "رتبه شما: " + row.getInt("rank"), "با امتیاز " + row.getInt("total_score") + " در رنکینگ " + (category.equals("children") ? "کودکان" : "سالمندان") + " هستید.", "low", "view_ranking"));
                }
            }
        }
        return obj("status", "success", "suggestions", out);
    }

    private static JSONObject suggestion(String icon, String title, String message, String priority, String action)
            throws JSONException {
        return obj("icon", icon, "title", title, "message", message, "priority", priority, "action", action);
    }

    // ---- workout catalogue, phase feedback, analysis, report ----

    private JSONObject workoutJson(GameBasedWorkout w) throws JSONException {
        return obj("workout_id", w.getId(), "name", w.getName(), "category", w.getCategory(),
                "duration", w.getDuration(), "intensity", w.getIntensity(), "rpe_min", w.getRpeMin(),
                "rpe_max", w.getRpeMax(), "description", w.getDescription(),
                "gamification_feature", w.getGamificationFeature(), "icon_name", w.getIconName(),
                "background_music_url", w.getBackgroundMusicUrl(), "background_music_name", w.getBackgroundMusicName());
    }

    private JSONObject getWorkouts(Map<String, String> p) throws Exception {
        String category = str(p, "category");
        if (!category.equals("children") && !category.equals("seniors")) throw new ApiError(400, "دسته‌بندی نامعتبر است");
        JSONArray list = new JSONArray();
        for (GameBasedWorkout w : catalogue) if (w.getCategory().equals(category)) list.put(workoutJson(w));
        return obj("status", "success", "workouts", list);
    }

    private JSONObject workoutDetails(Map<String, String> p) throws Exception {
        GameBasedWorkout w = workout(str(p, "workout_id"));
        User u = find(str(p, "identifier"));
        JSONArray list = new JSONArray();
        int order = 0;
        for (WorkoutPhase ph : w.getPhases()) {
            double[] c = u == null ? null : u.customs.get(ph.getPhaseId());
            list.put(obj("phase_id", ph.getPhaseId(), "phase_order", ++order, "name", ph.getName(),
                    "duration", c != null ? c[0] : ph.getDuration(), "original_duration", ph.getDuration(),
                    "description", ph.getDescription(), "instructions", ph.getInstructions(),
                    "phase_type", ph.getPhaseType(), "rest_extra_seconds", c != null ? (int) c[1] : 0,
                    "customized", c != null, "exercise_type", ph.getExerciseType(),
                    "image_url", ph.getImageUrl(), "image_name", ph.getImageName(), "images", new JSONArray()));
        }
        return obj("status", "success", "workout", workoutJson(w).put("phases", list));
    }

    private JSONObject phaseFeedback(Map<String, String> p) throws Exception {
        User u = user(p);
        // The classic 90-day programme sends phase_id 0, workout_id local_program_L<level>_day_<day> and
        // notes exercise:<name>: one entry per exercise, and no adaptation (it has no catalogue phases).
        String workoutId = str(p, "workout_id");
        boolean local = workoutId.matches("local_program_L\\d+_day_\\d+");
        GameBasedWorkout w = local ? null : workout(workoutId);
        int phaseId;
        try {
            phaseId = Integer.parseInt(str(p, "phase_id"));
        } catch (NumberFormatException e) {
            phaseId = 0;
        }
        if (local ? phaseId != 0 : !w.getId().equals(phaseWorkout.get(phaseId))) throw new ApiError(400, "مرحله تمرین نامعتبر است");
        String sid = str(p, "session_id"), difficulty = str(p, "difficulty");
        if (sid.isEmpty()) throw new ApiError(400, "شناسه جلسه الزامی است");
        if (!List.of("easy", "ok", "hard", "pain", "skipped").contains(difficulty)) {
            throw new ApiError(400, "سطح دشواری نامعتبر است");
        }
        String key = u.id + "|" + sid + "|" + phaseId + (local ? "|" + str(p, "notes") : "");
        Feedback f = feedback.get(key);
        boolean repeated = f != null;
        if (f == null) {
            f = new Feedback();
            f.id = feedback.size() + 1;
            f.seq = ++seq;
            f.user = u;
            f.sessionId = sid;
            f.phaseId = phaseId;
            f.workoutId = workoutId;
            f.date = LocalDate.now();
            feedback.put(key, f);
        }
        f.difficulty = difficulty;
        f.pain = difficulty.equals("pain") || "1".equals(str(p, "pain_flag")) || "true".equals(str(p, "pain_flag"));
        f.notes = p.get("notes");
        JSONObject adaptation = repeated || local ? null : adapt(u, phaseId, difficulty, sid);
        return obj("status", "success", "message", "بازخورد ثبت شد", "feedback_id", f.id,
                "adaptation", adaptation == null ? JSONObject.NULL : adaptation, "ai_used", false);
    }

    /** easy: ×1.1; hard: ×0.85 and ≥ 15 s extra rest; pain: ×0.7 and ≥ 30 s; kept in 0.5–1.5 × original. */
    private JSONObject adapt(User u, int phaseId, String difficulty, String sid) throws JSONException {
        double factor = difficulty.equals("easy") ? 1.1 : difficulty.equals("hard") ? 0.85 : difficulty.equals("pain") ? 0.7 : 1;
        if (factor == 1) return null;
        double original = phases.get(phaseId).getDuration();
        double[] c = u.customs.getOrDefault(phaseId, new double[] {original, 0});
        double minutes = round(Math.max(0.5 * original, Math.min(1.5 * original, c[0] * factor)), 2);
        int rest = Math.max((int) c[1], difficulty.equals("hard") ? 15 : difficulty.equals("pain") ? 30 : 0);
        u.customs.put(phaseId, new double[] {minutes, rest});
        u.customSession.put(phaseId, sid);
        String name = phases.get(phaseId).getName();
        String message = difficulty.equals("easy")
                ? "«" + name + "» برایتان آسان بود؛ دفعه بعد " + minutes + " دقیقه می‌شود."
                : "«" + name + "» دفعه بعد " + minutes + " دقیقه با " + rest + " ثانیه استراحت بیشتر می‌شود.";
        return obj("phase_id", phaseId, "original_duration_minutes", original, "new_duration_minutes", minutes,
                "rest_extra_seconds", rest, "message_fa", message);
    }

    private JSONObject analysis(Map<String, String> p) throws Exception {
        User u = user(p);
        GameBasedWorkout w = workout(str(p, "workout_id"));
        String sid = str(p, "session_id");
        Map<String, Integer> counts = new HashMap<>();
        for (Feedback f : feedback.values()) {
            if (f.user == u && f.sessionId.equals(sid)) counts.merge(f.difficulty, 1, Integer::sum);
        }
        StringBuilder summary = new StringBuilder("تمرین «" + w.getName() + "» به پایان رسید.");
        Session s = sessionsById.get(sid);
        if (s != null && s.user == u) {
            summary.append("\nامتیاز: ").append(s.score).append("، زمان: ").append(s.durationMinutes)
                    .append(" دقیقه، تکمیل: ").append(completion(s)).append("%");
        }
        summary.append("\nبازخورد مراحل: آسان ").append(counts.getOrDefault("easy", 0))
                .append("، مناسب ").append(counts.getOrDefault("ok", 0))
                .append("، سخت ").append(counts.getOrDefault("hard", 0))
                .append("، درد ").append(counts.getOrDefault("pain", 0))
                .append("، ردشده ").append(counts.getOrDefault("skipped", 0));
        int easy = counts.getOrDefault("easy", 0), hard = counts.getOrDefault("hard", 0);
        String advice = counts.containsKey("pain") ? "در این جلسه درد گزارش کردید؛ دفعه بعد آرام‌تر شروع کنید و در صورت ادامه درد با پزشک مشورت کنید."
                : hard > easy ? "چند مرحله برایتان سخت بود؛ زمان آن‌ها کوتاه‌تر و استراحت بیشتر شد."
                : easy > hard ? "مراحل برایتان آسان بود؛ دفعه بعد کمی طولانی‌تر تمرین می‌کنید."
                : "شدت تمرین برایتان مناسب بود؛ همین روند را ادامه دهید.";
        int saved = 0;
        for (String src : u.customSession.values()) if (src.equals(sid)) saved++;
        double h = num(u.profile.get("height_cm")), wt = num(u.profile.get("weight_kg"));
        JSONObject data = obj("workout_summary", summary.toString(), "recommendation_for_next_time", advice,
                "customizations_saved", saved,
                "user_metrics", obj("height_cm", h > 0 ? h : num(digits(str(p, "height_cm"))),
                        "weight_kg", wt > 0 ? wt : num(digits(str(p, "weight_kg")))),
                "next_workout_ai", false, "next_workout_recommendation", recommend(u, w.getId()));
        return obj("status", "success", "ai_used", false, "data", data);
    }

    private JSONObject report(Map<String, String> p) throws Exception {
        User u = user(p);
        LocalDate end = LocalDate.now(), start = end.minusDays(6);
        List<Session> week = onDays(sessionsOf(u), start, end);
        Map<String, Integer> counts = new HashMap<>();
        for (Feedback f : feedback.values()) {
            if (f.user == u && !f.date.isBefore(start) && !f.date.isAfter(end)) counts.merge(f.difficulty, 1, Integer::sum);
        }
        int minutes = week.stream().mapToInt(s -> s.durationMinutes).sum();
        int completion = (int) Math.round(week.stream().mapToInt(this::completion).average().orElse(0));
        int streak = streak(sessionsOf(u));
        JSONObject metrics = obj("workout_count", week.size(), "total_minutes", minutes,
                "total_seconds", week.stream().mapToInt(s -> s.durationSeconds).sum(), "total_score", totalScore(week),
                "avg_completion", completion, "streak", streak,
                "easy_feedback_count", counts.getOrDefault("easy", 0),
                "hard_feedback_count", counts.getOrDefault("hard", 0),
                "pain_feedback_count", counts.getOrDefault("pain", 0));
        String text = "📊 گزارش هفتگی تمرین شما\n\n"
                + "✅ تعداد تمرین: " + week.size() + " جلسه\n"
                + "⏱️ مجموع زمان: " + minutes + " دقیقه\n"
                + "🏆 مجموع امتیاز: " + totalScore(week) + "\n"
                + "📈 میانگین تکمیل: " + completion + "%\n"
                + "🔥 روزهای پیاپی تمرین: " + streak + "\n\n"
                + (week.isEmpty() ? "این هفته هنوز تمرینی ثبت نشده است. با یک تمرین کوتاه شروع کنید."
                : counts.getOrDefault("pain", 0) > 0 ? "در این هفته درد گزارش کرده‌اید؛ تمرین‌های سبک‌تر را انتخاب کنید."
                : "خوب پیش می‌روید؛ تمرین منظم را ادامه دهید.");
        return obj("status", "success", "report", obj("report_text", text,
                "note", "این گزارش از تمرین‌ها و بازخوردهای ذخیره‌شده شما در ۷ روز اخیر ساخته شده است.",
                "ai_enhanced", false, "period_start", start.toString(), "period_end", end.toString(),
                "metrics", metrics, "next_workout_recommendation", recommend(u, null)));
    }

    /** Next workout from the user's category and the feedback of their last session (api.md §4 C). */
    private JSONObject recommend(User u, String currentId) throws JSONException {
        List<Session> mine = sessionsOf(u);
        String category = ageCategory(u);
        if (category == null && !mine.isEmpty()) category = mine.get(mine.size() - 1).category;
        if (category == null && workouts.containsKey(currentId)) category = workouts.get(currentId).getCategory();
        if (category == null) category = "children";
        List<GameBasedWorkout> options = new ArrayList<>();
        for (GameBasedWorkout w : catalogue) {
            if (w.getCategory().equals(category) && !w.getId().equals(currentId)) options.add(w);
        }
        String lastSid = null;
        int lastSeq = 0;
        for (Session s : mine) if (s.seq > lastSeq) { lastSeq = s.seq; lastSid = s.sessionId; }
        for (Feedback f : feedback.values()) if (f.user == u && f.seq > lastSeq) { lastSeq = f.seq; lastSid = f.sessionId; }
        int easy = 0, hard = 0, ok = 0;
        boolean pain = false, painToday = false;
        String lastWorkout = currentId;
        for (Feedback f : feedback.values()) {
            if (f.user != u) continue;
            if (f.pain && f.date.equals(LocalDate.now())) painToday = true;
            if (!f.sessionId.equals(lastSid)) continue;
            lastWorkout = f.workoutId;
            pain |= f.pain;
            if (f.difficulty.equals("easy")) easy++;
            if (f.difficulty.equals("hard")) hard++;
            if (f.difficulty.equals("ok")) ok++;
        }
        if (sessionsById.containsKey(lastSid)) lastWorkout = sessionsById.get(lastSid).workoutId;
        Comparator<GameBasedWorkout> lighter = Comparator.comparingInt((GameBasedWorkout w) -> intensity(w))
                .thenComparingInt(GameBasedWorkout::getRpeMax).thenComparingInt(GameBasedWorkout::getDuration);
        GameBasedWorkout pick;
        String strategy, reason;
        Set<String> done = new HashSet<>();
        for (Session s : mine) done.add(s.workoutId);
        if (options.isEmpty()) return obj("workout_id", "", "strategy", "maintenance");
        if (pain || (hard > easy && hard >= ok)) {
            strategy = "recovery";
            pick = options.stream().min(lighter).get();
            reason = pain ? "در جلسه قبل درد گزارش کردید؛ یک تمرین سبک برای بازیابی پیشنهاد می‌شود."
                    : "جلسه قبل برایتان سخت بود؛ یک تمرین سبک‌تر پیشنهاد می‌شود.";
        } else if (easy > hard && easy >= ok) {
            strategy = "challenge";
            GameBasedWorkout base = workouts.get(lastWorkout);
            pick = options.stream().filter(w -> base == null || lighter.compare(w, base) > 0).min(lighter)
                    .orElse(options.stream().max(lighter).get());
            reason = "جلسه قبل برایتان آسان بود؛ وقت یک چالش تازه است.";
        } else if (options.stream().anyMatch(w -> !done.contains(w.getId()))) {
            strategy = "introduction";
            pick = options.stream().filter(w -> !done.contains(w.getId())).findFirst().get();
            reason = "این تمرین را هنوز انجام نداده‌اید.";
        } else {
            strategy = "variety";
            Map<String, Integer> lastDone = new HashMap<>();
            for (Session s : mine) lastDone.put(s.workoutId, s.seq);
            pick = options.stream().min(Comparator.comparingInt(w -> lastDone.getOrDefault(w.getId(), 0))).get();
            reason = "برای تنوع، تمرینی که مدتی است انجام نداده‌اید.";
        }
        int custom = 0;
        for (WorkoutPhase ph : pick.getPhases()) if (u.customs.containsKey(ph.getPhaseId())) custom++;
        boolean restDay = painToday && strategy.equals("recovery");
        return obj("workout_id", pick.getId(), "workout_name", pick.getName(), "strategy", strategy,
                "reason_fa", reason, "personalization_note",
                custom > 0 ? custom + " مرحله از این تمرین بر اساس بازخوردهای شما تنظیم شده است." : "",
                "message_fa", restDay ? "امروز درد گزارش کرده‌اید؛ بهتر است امروز استراحت کنید." : reason,
                "ai_generated", false, "rest_day_suggested", restDay);
    }

    // ---- helpers ----

    private static int intensity(GameBasedWorkout w) {
        return List.of("low", "medium", "high").indexOf(w.getIntensity());
    }

    private String ageCategory(User u) {
        try {
            int age = Period.between(LocalDate.parse(u.profile.get("birth_date")), LocalDate.now()).getYears();
            return age >= 7 && age <= 10 ? "children" : age >= 60 ? "seniors" : null;
        } catch (Exception e) {
            return null;
        }
    }

    private int completion(Session s) {
        return s.totalPhases <= 0 ? 0 : Math.min(100, (int) Math.round(s.score * 100.0 / (100.0 * s.totalPhases)));
    }

    private List<Session> sessionsOf(User u) {
        List<Session> out = new ArrayList<>();
        for (Session s : sessions) if (s.user == u) out.add(s);
        return out;
    }

    private static List<Session> onDays(List<Session> list, LocalDate from, LocalDate to) {
        List<Session> out = new ArrayList<>();
        for (Session s : list) if (!s.date.isBefore(from) && !s.date.isAfter(to)) out.add(s);
        return out;
    }

    private static int totalScore(List<Session> list) {
        return list.stream().mapToInt(s -> s.score).sum();
    }

    /** Consecutive days with a session, ending today, or yesterday when there is none today yet. */
    private static int streak(List<Session> list) {
        Set<LocalDate> days = new HashSet<>();
        for (Session s : list) days.add(s.date);
        LocalDate d = days.contains(LocalDate.now()) ? LocalDate.now() : LocalDate.now().minusDays(1);
        int n = 0;
        for (; days.contains(d); d = d.minusDays(1)) n++;
        return n;
    }

    private GameBasedWorkout workout(String id) {
        GameBasedWorkout w = workouts.get(id);
        if (w == null) throw new ApiError(404, "برنامه تمرینی یافت نشد");
        return w;
    }

    private User user(Map<String, String> p) {
        String id = str(p, "identifier");
        if (id.isEmpty()) throw new ApiError(400, "شناسه کاربر الزامی است");
        User u = find(id);
        if (u == null) throw new ApiError(404, "کاربر یافت نشد");
        return u;
    }

    /** By username, else by phone number (digits compared). */
    private User find(String id) {
        for (User u : users) if (u.username.equals(id)) return u;
        String phone = digits(id).replaceAll("[^0-9]", "");
        for (User u : users) if (!phone.isEmpty() && u.phone.equals(phone)) return u;
        return null;
    }

    private void checkUnique(String username, String phone, User self) {
        for (User u : users) {
            if (u == self) continue;
            if (u.username.equals(username)) throw new ApiError(409, "این نام کاربری قبلاً ثبت شده است");
            if (u.phone.equals(phone)) throw new ApiError(409, "این شماره تلفن قبلاً ثبت شده است");
        }
    }

    private static void checkPhone(String phone) {
        if (!phone.startsWith("0") || phone.length() < 10 || phone.length() > 11) {
            throw new ApiError(400, "لطفاً یک شماره تلفن معتبر وارد کنید");
        }
    }

    private static void checkNewPassword(String password, String confirm) {
        if (password.length() < 6) throw new ApiError(400, "رمز عبور باید حداقل ۶ کاراکتر باشد");
        if (!password.equals(confirm)) throw new ApiError(400, "رمز عبور و تکرار آن یکسان نیستند");
    }

    private static LocalDate date(String s, String message) {
        try {
            return LocalDate.parse(s);
        } catch (Exception e) {
            throw new ApiError(400, message);
        }
    }

    private static String hash(String password) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
    }

    private static boolean verify(String password, String stored) throws Exception {
        String[] parts = stored.split(":");
        return MessageDigest.isEqual(pbkdf2(password, Base64.getDecoder().decode(parts[0])),
                Base64.getDecoder().decode(parts[1]));
    }

    private static byte[] pbkdf2(String password, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
    }

    private static void parseForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        try {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                out.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "درخواست نامعتبر است");
        }
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    /** Persian and Arabic-Indic digits to ASCII. */
    private static String digits(String s) {
        StringBuilder b = new StringBuilder(s);
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (c >= '۰' && c <= '۹') b.setCharAt(i, (char) ('0' + c - '۰'));
            if (c >= '٠' && c <= '٩') b.setCharAt(i, (char) ('0' + c - '٠'));
        }
        return b.toString();
    }

    private static double num(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    /** A JSON object from key/value pairs; null values are left out. */
    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
