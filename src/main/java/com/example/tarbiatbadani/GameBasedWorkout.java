/*
 * Defines a catalogue of game-themed workout programs and the timed phases that make them up, with
 * one static factory method per audience (children and seniors). Each factory builds a fresh list
 * and creates each workout with a header: id, category, total minutes, intensity label and RPE
 * range. It then appends phases one by one through addPhase, in run order: warm-up, main block,
 * cool-down. A phase carries a name, a length and display text, and its optional image, exercise,
 * instruction and music fields stay null or empty in the built-in catalogue. A phase counts as
 * rest if its type is "rest" or its name contains the rest word, and the image getters prefer the
 * first entry of the phase's image list over its single image fields.
 */
package com.example.tarbiatbadani;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable workout record whose header fields have no setters and are fixed at construction; only
 * the phase list, through addPhase or getPhases, and the two music fields, through their setters,
 * change afterwards.
 */
public class GameBasedWorkout {
    /**
     * Key of the form child_N or senior_N in the built-in catalogue; the constructor stores it as
     * given and nothing in this class checks that ids are unique.
     */
    private String id;
    private String name;
    private String category;
    /**
     * For all seven children's programs this equals the sum of the phase lengths, for example 162
     * one-minute phases in child_1, but the value is stored as passed and is never recomputed when
     * phases are added or a phase's duration changes.
     */
    private int duration; // in minutes
    /**
     * Free-form label rather than an enum; the catalogue uses only "medium" and "low".
     */
    private String intensity;
    /**
     * Paired with rpeMax as a range; the constructor does not check that rpeMin is not above
     * rpeMax, and the catalogue uses 4–6, 3–5 and 2–4.
     */
    private int rpeMin; // Minimum RPE
    private int rpeMax; // Maximum RPE
    private String description;
    /**
     * Phases in run order; the base constructor creates it, so addPhase never meets a null list.
     */
    private List<WorkoutPhase> phases;
    /**
     * Display text describing the reward mechanic; this class only stores and returns it.
     */
    private String gamificationFeature;
    /**
     * Key such as "forest_warrior" or "ninja"; this class only stores and returns it.
     */
    private String iconName;
    /**
     * Null unless the twelve-argument constructor or setBackgroundMusicUrl supplies it, and every
     * catalogue workout leaves it null.
     */
    private String backgroundMusicUrl; // URL of the music track
    private String backgroundMusicName; // Name of the music track

    /**
     * Base constructor used by the whole catalogue; it assigns every header field as given, with
     * no validation, and starts with an empty phase list and no music.
     */
    public GameBasedWorkout(String id, String name, String category, int duration,
                           String intensity, int rpeMin, int rpeMax, String description,
                           String gamificationFeature, String iconName) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.duration = duration;
        this.intensity = intensity;
        this.rpeMin = rpeMin;
        this.rpeMax = rpeMax;
        this.description = description;
        this.gamificationFeature = gamificationFeature;
        this.iconName = iconName;
        // A fresh list per instance, so phases added to one workout never appear in another.
        this.phases = new ArrayList<>();
        this.backgroundMusicUrl = null;
        this.backgroundMusicName = null;
    }
    
    public GameBasedWorkout(String id, String name, String category, int duration,
                           String intensity, int rpeMin, int rpeMax, String description,
                           String gamificationFeature, String iconName, 
                           String backgroundMusicUrl, String backgroundMusicName) {
        // Delegation must be the first statement of a Java constructor; it sets the header, the
        // empty phase list and the null music, and the next two lines then overwrite the music
        // fields with the given values, which may themselves be null.
        this(id, name, category, duration, intensity, rpeMin, rpeMax, description, gamificationFeature, iconName);
        this.backgroundMusicUrl = backgroundMusicUrl;
        this.backgroundMusicName = backgroundMusicName;
    }

    // Getters
    public String getId() { return id; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public int getDuration() { return duration; }
    public String getIntensity() { return intensity; }
    public int getRpeMin() { return rpeMin; }
    public int getRpeMax() { return rpeMax; }
    public String getDescription() { return description; }
    /**
     * Returns the internal list itself, not a copy, so callers that add, remove or reorder entries
     * change this workout's phases directly.
     */
    public List<WorkoutPhase> getPhases() { return phases; }
    public String getGamificationFeature() { return gamificationFeature; }
    public String getIconName() { return iconName; }
    public String getBackgroundMusicUrl() { return backgroundMusicUrl; }
    public String getBackgroundMusicName() { return backgroundMusicName; }
    
    /**
     * Replaces only the URL; the track name keeps its old value unless setBackgroundMusicName is
     * also called, so the pair can end up out of step.
     */
    public void setBackgroundMusicUrl(String url) { this.backgroundMusicUrl = url; }
    public void setBackgroundMusicName(String name) { this.backgroundMusicName = name; }

    /**
     * Appends at the end, so phases run in call order; null or duplicate phases are accepted, and
     * one WorkoutPhase added twice would appear twice and share its state.
     */
    public void addPhase(WorkoutPhase phase) {
        this.phases.add(phase);
    }

    // Generate workout data for children
    public static List<GameBasedWorkout> getChildrenWorkouts() {
        // Each call builds a new list with new workout and phase objects, so changes a caller
        // makes to one returned list never reach the next call's result; workouts are appended in
        // order child_1 to child_7.
        List<GameBasedWorkout> workouts = new ArrayList<>();

        // Workout 1: جنگجوی جنگل
        GameBasedWorkout workout1 = new GameBasedWorkout(
            "child_1",
            "جنگجوی جنگل",
            "children",
            162,
            "medium",
            4,
            6,
            "مسیر حرکتی ماجراجویی با پرش، دویدن، تعادل و جمع‌آوری امتیاز",
            "جمع‌آوری میوه‌های طلایی - مدال جنگجوی جنگل",
            "forest_warrior"
        );
        
        // Warm-up - دویدن درجا با آهنگ
        workout1.addPhase(new WorkoutPhase(
            "دویدن درجا با آهنگ",
            1.0,
            "🏃 دویدن درجا با آهنگ (۱ دقیقه):\n\n" +
            "• در جای خود بدوید و دست‌ها را تکان دهید\n" +
            "• نفس عمیق بکشید و بدن را گرم کنید\n" +
            "• با ریتم موسیقی هماهنگ شوید"
        ));
        
        // Bunny hops (3 rounds)
        for (int i = 1; i <= 3; i++) {
            // Each iteration creates a separate phase whose name and text include the counter i,
            // which gives three distinct one-minute entries; Java writes i in ASCII digits, while
            // the literal text around it uses Persian digits.
            workout1.addPhase(new WorkoutPhase(
                "خرگوش - تکرار " + i,
                1.0,
                "🐰 خرگوش - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• پرش‌های کوچک به جلو و عقب (۳۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه\n" +
                "• نفس عمیق بکشید"
            ));
        }
        
        // Crab walks (3 rounds)
        for (int i = 1; i <= 3; i++) {
            // Same three-round pattern as the loop above.
            workout1.addPhase(new WorkoutPhase(
                "خرچنگ - تکرار " + i,
                1.0,
                "🦀 خرچنگ - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• راه رفتن به پهلو با دست‌ها و پاها (۳۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه\n" +
                "• نفس عمیق بکشید"
            ));
        }
        
        // Bear crawls (3 rounds)
        for (int i = 1; i <= 3; i++) {
            // Third animal block; with the single warm-up phase these blocks add 1 + 3 + 3 + 3 =
            // 10 one-minute phases before the main rounds.
            workout1.addPhase(new WorkoutPhase(
                "خرس - تکرار " + i,
                1.0,
                "🐻 خرس - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• راه رفتن روی دست‌ها و پاها (۳۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه\n" +
                "• نفس عمیق بکشید"
            ));
        }
        
        // Main workout: 5 rounds
        for (int round = 1; round <= 5; round++) {
            // Jumps (10 per round)
            for (int i = 1; i <= 10; i++) {
                // These loops sit inside the round loop, so every round appends jumps, tiger
                // cycles, hill step-ups, bridge crossings and fruit pick-ups in that fixed order:
                // 10 + 6 + 3 + 3 + 5 = 27 phases per round.
                workout1.addPhase(new WorkoutPhase(
                    "دور " + round + " - پرش " + i,
                    1.0,
                    "🍃 دور " + round + " - پرش " + i + " (۱ دقیقه):\n\n" +
                    "• روی دایره‌های فرضی روی زمین بپرید\n" +
                    "• هر پرش = یک برگ طلایی جمع شده\n" +
                    "• استراحت ۱۰ ثانیه"
                ));
            }
            
            // Tiger escape (6 cycles per round)
            for (int i = 1; i <= 6; i++) {
                // The name carries both counters, so round 2, cycle 4 joins 2 and 4 into the text,
                // and all 30 tiger phases across the five rounds are distinct.
                workout1.addPhase(new WorkoutPhase(
                    "دور " + round + " - فرار از ببر - چرخه " + i,
                    1.0,
                    "🐅 دور " + round + " - فرار از ببر - چرخه " + i + " (۱ دقیقه):\n\n" +
                    "• دویدن سریع ۱۰ ثانیه (ببر نزدیک است!)\n" +
                    "• راه رفتن ۱۰ ثانیه (ببر دور شد)"
                ));
            }
            
            // Hill step-ups (3 per round)
            for (int i = 1; i <= 3; i++) {
                // Three step-up phases per round, 15 across the whole main block.
                workout1.addPhase(new WorkoutPhase(
                    "دور " + round + " - بالا رفتن از تپه - تکرار " + i,
                    1.0,
                    "⛰️ دور " + round + " - بالا رفتن از تپه - تکرار " + i + " (۱ دقیقه):\n\n" +
                    "• Step-up روی جعبه یا سکو (۳۰ ثانیه)\n" +
                    "• استراحت ۱۰ ثانیه"
                ));
            }
            
            // Balance bridge (3 per round)
            for (int i = 1; i <= 3; i++) {
                // Unlike the step-ups above, the bridge phases carry no rest line in their text.
                workout1.addPhase(new WorkoutPhase(
                    "دور " + round + " - پل لرزان - رفت و برگشت " + i,
                    1.0,
                    "🌉 دور " + round + " - پل لرزان - رفت و برگشت " + i + " (۱ دقیقه):\n\n" +
                    "• راه رفتن روی یک خط مستقیم (تعادل)\n" +
                    "• دست‌ها را باز نگه دارید"
                ));
            }
            
            // Fruit pick-up (5 per round)
            for (int i = 1; i <= 5; i++) {
                // Last block of a round; after five rounds the main section holds 5 × 27 = 135
                // phases, which brings the running count to 10 + 135 = 145.
                workout1.addPhase(new WorkoutPhase(
                    "دور " + round + " - میوه " + i,
                    1.0,
                    "🍎 دور " + round + " - میوه " + i + " (۱ دقیقه):\n\n" +
                    "• برداشتن اشیا از زمین (خم شدن)\n" +
                    "• دویدن به نقطه برگشت و گذاشتن"
                ));
            }
        }

        // Cool-down: stretches and breathing
        for (int i = 1; i <= 3; i++) {
            // Cool-down starts here: four stretch loops of three and one breathing loop of five
            // give 3 + 3 + 3 + 3 + 5 = 17 phases.
            workout1.addPhase(new WorkoutPhase(
                "کشش دست‌ها به بالا - تکرار " + i,
                1.0,
                "🧘 کشش دست‌ها به بالا - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• کشش دست‌ها به بالا (۲۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        // A separate loop rather than one merged with the arm stretches, so all three forward
        // bends run after all three arm stretches instead of alternating with them.
        for (int i = 1; i <= 3; i++) {
            workout1.addPhase(new WorkoutPhase(
                "خم شدن به جلو - تکرار " + i,
                1.0,
                "🧘 خم شدن به جلو - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• خم شدن به جلو و لمس انگشتان پا (۲۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        // The left-leg stretches run before the right-leg loop below; swapping the two loops swaps
        // the run order.
        for (int i = 1; i <= 3; i++) {
            workout1.addPhase(new WorkoutPhase(
                "کشش پا - چپ - تکرار " + i,
                1.0,
                "🧘 کشش پا - چپ - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• کشش پا چپ (۲۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        // Right-leg loop; identical to the left-leg loop above except for the side named in the
        // text.
        for (int i = 1; i <= 3; i++) {
            workout1.addPhase(new WorkoutPhase(
                "کشش پا - راست - تکرار " + i,
                1.0,
                "🧘 کشش پا - راست - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• کشش پا راست (۲۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        // Five breathing phases end the workout: 145 + 17 = 162 one-minute phases, equal to the
        // 162 passed as its duration.
        for (int i = 1; i <= 5; i++) {
            workout1.addPhase(new WorkoutPhase(
                "تنفس عمیق - تکرار " + i,
                1.0,
                "🌬️ تنفس عمیق - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• نفس عمیق از بینی (۴ شماره)\n" +
                "• نگه داشتن نفس (۴ شماره)\n" +
                "• بازدم از دهان (۴ شماره)"
            ));
        }

        // The list holds a reference to the workout, so the phases stay reachable and changeable
        // through getPhases after the list is returned.
        workouts.add(workout1);

        // Workout 2: نینجای کوچک
            GameBasedWorkout workout2 = new GameBasedWorkout(
                "child_2",
                "نینجای کوچک",
                "children",
                57,
                "medium",
                4,
                6,
            "چالش‌های سرعت، چابکی و دقت در قالب ۶ مرحله",
            "کمربند نینجایی رنگی - رتبه‌بندی سرعت",
            "ninja"
        );
        
        // Warm-up
        workout2.addPhase(new WorkoutPhase(
            "دویدن درجا",
            1.0,
            "🏃 دویدن درجا (۱ دقیقه):\n\n" +
            "• در جای خود بدوید\n" +
            "• دست‌ها را تکان دهید\n" +
            "• بدن را گرم کنید"
        ));
        
        // Warm-up for child_2 mixes single phases and short loops: 1 + 1 + 3 + 3 + 3 + 1 = 12
        // one-minute phases.
        workout2.addPhase(new WorkoutPhase(
            "چرخش دست‌ها و پاها",
            1.0,
            "🌀 چرخش دست‌ها و پاها (۱ دقیقه):\n\n" +
            "• دست‌ها را به صورت دایره‌ای بچرخانید\n" +
            "• پاها را به صورت دایره‌ای بچرخانید\n" +
            "• هر طرف ۳۰ ثانیه"
        ));
        // The counter i in the name keeps the three arm stretches distinct within this workout.
        for (int i = 1; i <= 3; i++) {
            workout2.addPhase(new WorkoutPhase(
                "کشش دست‌ها به بالا - تکرار " + i,
                1.0,
                "🤸 کشش دست‌ها به بالا - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• کشش دست‌ها به بالا (۲۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        
        // Left-leg stretches come before the right-leg loop that follows.
        for (int i = 1; i <= 3; i++) {
            workout2.addPhase(new WorkoutPhase(
                "کشش پا - چپ - تکرار " + i,
                1.0,
                "🤸 کشش پا - چپ - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• کشش پا چپ (۲۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        // Right-leg counterpart of the loop above.
        for (int i = 1; i <= 3; i++) {
            workout2.addPhase(new WorkoutPhase(
                "کشش پا - راست - تکرار " + i,
                1.0,
                "🤸 کشش پا - راست - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• کشش پا راست (۲۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        // Closes the warm-up at 12 minutes.
        workout2.addPhase(new WorkoutPhase(
            "نفس عمیق و آماده شدن",
            1.0,
            "🌬️ نفس عمیق و آماده شدن (۱ دقیقه):\n\n" +
            "• نفس عمیق بکشید\n" +
            "• آماده شوید برای چالش‌های نینجا"
        ));
        
        // Main workout
        // Sprint zigzag: 4 reps
        for (int i = 1; i <= 4; i++) {
            // Main block: 4 zigzag + 6 dodge + 10 throw + 6 balance + 4 tunnel + 10 long-jump
            // phases = 40 one-minute phases.
            workout2.addPhase(new WorkoutPhase(
                "دویدن زیگزاگی - تکرار " + i,
                1.0,
                "⚡ دویدن زیگزاگی - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• بین موانع فرضی به شکل زیگزاگ بدوید (۳۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        
        // Six dodge repetitions, each a one-minute phase with the same text apart from the
        // counter.
        for (int i = 1; i <= 6; i++) {
            workout2.addPhase(new WorkoutPhase(
                "جاخالی دادن از موانع - تکرار " + i,
                1.0,
                "🎯 جاخالی دادن از موانع - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• به چپ و راست بپرید (جاخالی) (۲۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        // Every fifth throw gets a longer rest
        for (int i = 1; i <= 10; i++) {
            // The ternary sets the rest per throw: i % 5 == 0 holds only for throws 5 and 10,
            // which get 30 seconds, while throws 1–4 and 6–9 get 10. The phase still lasts one
            // minute either way, and only the text changes.
            workout2.addPhase(new WorkoutPhase(
                "پرتاب توپ به هدف - پرتاب " + i,
                1.0,
                "🏀 پرتاب توپ به هدف - پرتاب " + i + " (۱ دقیقه):\n\n" +
                "• پرتاب توپ به سبد یا هدف فرضی\n" +
                "• استراحت " + (i % 5 == 0 ? "۳۰" : "۱۰") + " ثانیه\n"
            ));
        }
        // Alternates between the left and the right leg
        for (int i = 1; i <= 6; i++) {
            // Odd i picks the left-leg line and even i the right-leg line, so repetitions 1, 3 and
            // 5 are left and 2, 4 and 6 are right, three per leg.
            workout2.addPhase(new WorkoutPhase(
                "تعادل روی یک پا - تکرار " + i,
                1.0,
                "⚖️ تعادل روی یک پا - تکرار " + i + " (۱ دقیقه):\n\n" +
                (i % 2 == 1 ? "• روی پای چپ بایستید (۱۵ ثانیه)\n" : "• روی پای راست بایستید (۱۵ ثانیه)\n") +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        // Four crawl repetitions, one minute each.
        for (int i = 1; i <= 4; i++) {
            workout2.addPhase(new WorkoutPhase(
                "خزیدن تونلی - تکرار " + i,
                1.0,
                "🐍 خزیدن تونلی - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• روی دست‌ها و زانوها خزیدن (۳۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        
        // Long jumps: 10 reps, longer rest after every fifth
        for (int i = 1; i <= 10; i++) {
            // Same every-fifth test as the throws but with a 20-second rest: jumps 5 and 10 get 20
            // seconds, the other eight get 10.
            workout2.addPhase(new WorkoutPhase(
                "پرش‌های بلند - پرش " + i,
                1.0,
                "🚀 پرش‌های بلند - پرش " + i + " (۱ دقیقه):\n\n" +
                "• پرش‌های بلند به جلو\n" +
                (i % 5 == 0 ? "• استراحت ۲۰ ثانیه\n" : "• استراحت ۱۰ ثانیه\n")
            ));
        }

        // Cool-down
        workout2.addPhase(new WorkoutPhase(
            "حرکات کششی",
            3.0,
            "🧘 حرکات کششی ملایم (۳ دقیقه):\n\n" +
            "• کشش تمام عضلات\n" +
            "• حرکات آرام و کنترل‌شده"
        ));
        // Cool-down is two longer phases of 3.0 and 2.0 minutes, so the workout totals 12 + 40 + 5
        // = 57 minutes over 54 phases, matching the declared 57.
        workout2.addPhase(new WorkoutPhase(
            "تنفس عمیق",
            2.0,
            "🌬️ تنفس عمیق (۲ دقیقه):\n\n" +
            "• نفس عمیق بکشید\n" +
            "• آرامش پیدا کنید"
        ));

        // Second entry of the returned list.
        workouts.add(workout2);

        // Workout 3: نجات سیاره آبی
            GameBasedWorkout workout3 = new GameBasedWorkout(
                "child_3",
                "نجات سیاره آبی",
                "children",
                35,
                "medium",
                4,
                6,
            "فعالیت‌های هوازی با داستان فضایی",
            "نجات ۵ سیاره = ۵ ستاره پیشرفت",
            "planet"
        );
        
        // Warm-up
        workout3.addPhase(new WorkoutPhase(
            "چرخش دست‌ها به صورت دایره‌ای",
            1.0,
            "🌀 چرخش دست‌ها به صورت دایره‌ای (۱ دقیقه):\n\n" +
            "• دست‌ها را به صورت دایره‌ای بچرخانید\n" +
            "• شبیه حرکت در فضا"
        ));
        // Warm-up of four phases lasting 1 + 1 + 2 + 1 = 5 minutes.
        workout3.addPhase(new WorkoutPhase(
            "راه رفتن آهسته در فضا",
            1.0,
            "🚶 راه رفتن آهسته در فضا (۱ دقیقه):\n\n" +
            "• راه رفتن آهسته و آرام\n" +
            "• شبیه‌سازی حرکت در فضا"
        ));
        // A 2.0-minute phase; the minute count in the description is literal text, so changing the
        // number passed here does not change what the text says.
        workout3.addPhase(new WorkoutPhase(
            "حرکات کششی ملایم",
            2.0,
            "🤸 حرکات کششی ملایم (۲ دقیقه):\n\n" +
            "• کشش دست‌ها و پاها\n" +
            "• آماده شدن برای ماموریت"
        ));
        // Last warm-up phase.
        workout3.addPhase(new WorkoutPhase(
            "نفس عمیق",
            1.0,
            "🌬️ نفس عمیق (۱ دقیقه):\n\n" +
            "• نفس عمیق بکشید\n" +
            "• آماده شوید برای نجات سیاره‌ها"
        ));
        
        // Main workout: slow walk and sprint for each of 3 planets
        for (int round = 1; round <= 3; round++) {
            // Each pass of the round loop appends a two-minute slow walk and then a one-minute
            // sprint, so three rounds add 6 phases and 9 minutes in strict walk–sprint
            // alternation.
            workout3.addPhase(new WorkoutPhase(
                "سیاره " + round + " - راه رفتن آهسته",
                2.0,
                "🛸 سیاره " + round + " - راه رفتن آهسته (۲ دقیقه):\n\n" +
                "• راه رفتن آهسته (شبیه‌سازی حرکت در فضا)\n" +
                "• نفس عمیق بکشید"
            ));
            // The sprint is built after the walk in the same iteration, which is what keeps the
            // pairs in order.
            workout3.addPhase(new WorkoutPhase(
                "سیاره " + round + " - دویدن سریع",
                1.0,
                "⚡ سیاره " + round + " - دویدن سریع (۱ دقیقه):\n\n" +
                "• دویدن سریع (فرار از خطر)\n" +
                "• سریع و قوی!"
            ));
        }
        
        // Star jumps: 6 reps
        for (int i = 1; i <= 6; i++) {
            // Six one-minute star-jump phases.
            workout3.addPhase(new WorkoutPhase(
                "پرش روی ستاره‌ها - تکرار " + i,
                1.0,
                "⭐ پرش روی ستاره‌ها - تکرار " + i + " (۱ دقیقه):\n\n" +
                "• پرش از یک ستاره به ستاره دیگر (فرضی) (۳۰ ثانیه)\n" +
                "• استراحت ۱۰ ثانیه"
            ));
        }
        
        // Energy transfer: 10 reps
        for (int i = 1; i <= 10; i++) {
            // Ten one-minute transfers, bringing the main block to 9 + 6 + 10 = 25 minutes.
            workout3.addPhase(new WorkoutPhase(
                "انتقال انرژی - انتقال " + i,
                1.0,
                "⚡ انتقال انرژی - انتقال " + i + " (۱ دقیقه):\n\n" +
                "• برداشتن اجسام سبک و دویدن\n" +
                "• انتقال از نقطه A به B"
            ));
        }
        // Cool-down begins with a 3.0-minute stretch.
        workout3.addPhase(new WorkoutPhase(
            "حرکات کششی آرام",
            3.0,
            "🌌 حرکات کششی آرام (۳ دقیقه):\n\n" +
            "• کشش تمام عضلات\n" +
            "• حرکات آرام"
        ));
        // Final phase: 5 + 25 + 5 = 35 minutes, the duration given for child_3.
        workout3.addPhase(new WorkoutPhase(
            "تنفس عمیق و آرام",
            2.0,
            "🌬️ تنفس عمیق و آرام (۲ دقیقه):\n\n" +
            "• نفس عمیق بکشید\n" +
            "• آرامش پیدا کنید"
        ));
        // Third entry of the returned list.
        workouts.add(workout3);

        // Workout 4: مسابقه گنج
            GameBasedWorkout workout4 = new GameBasedWorkout(
                "child_4",
                "مسابقه گنج",
                "children",
                30,
                "medium",
                4,
                6,
            "تمرینات ترکیبی با جستجوی سرنخ‌ها",
            "صندوق گنج پایانی با پاداش دیجیتال",
            "treasure"
        );
        
        // Warm-up
        workout4.addPhase(new WorkoutPhase(
            "دویدن درجا",
            1.0,
            "🏃 دویدن درجا (۱ دقیقه):\n\n" +
            "• در جای خود بدوید\n" +
            "• بدن را گرم کنید"
        ));
        // Warm-up totals 1 + 2 + 2 = 5 minutes.
        workout4.addPhase(new WorkoutPhase(
            "حرکات کششی",
            2.0,
            "🤸 حرکات کششی (۲ دقیقه):\n\n" +
            "• کشش دست‌ها و پاها\n" +
            "• آماده شدن"
        ));
        // Last warm-up phase before the clues.
        workout4.addPhase(new WorkoutPhase(
            "آماده شدن برای ماجراجویی",
            2.0,
            "🎯 آماده شدن برای ماجراجویی (۲ دقیقه):\n\n" +
            "• نفس عمیق بکشید\n" +
            "• آماده شوید برای جستجوی گنج"
        ));
        
        // Main workout: 10 clues, each with a different exercise
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۱ - دویدن به نقطه A",
            2.0,
            "🔍 سرنخ ۱ - دویدن به نقطه A (۲ دقیقه):\n\n" +
            "• دویدن به نقطه A و برگشت\n" +
            "• سرنخ را پیدا کنید!"
        ));
        // Each clue is a separate call with its own exercise text; all ten last 2.0 minutes, 20
        // minutes in all.
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۲ - دویدن به نقطه B",
            2.0,
            "🔍 سرنخ ۲ - دویدن به نقطه B (۲ دقیقه):\n\n" +
            "• دویدن به نقطه B و برگشت\n" +
            "• سرنخ را پیدا کنید!"
        ));
        // The clue number in the name is literal text, not a loop counter.
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۳ - ۱۰ پرش",
            2.0,
            "🔍 سرنخ ۳ - ۱۰ پرش (۲ دقیقه):\n\n" +
            "• ۱۰ پرش انجام دهید\n" +
            "• سرنخ را پیدا کنید!"
        ));
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۴ - پرش به چپ و راست",
            2.0,
            "🔍 سرنخ ۴ - پرش به چپ و راست (۲ دقیقه):\n\n" +
            "• ۱۰ پرش به چپ و راست\n" +
            "• سرنخ را پیدا کنید!"
        ));
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۵ - پرش به جلو و عقب",
            2.0,
            "🔍 سرنخ ۵ - پرش به جلو و عقب (۲ دقیقه):\n\n" +
            "• ۱۰ پرش به جلو و عقب\n" +
            "• سرنخ را پیدا کنید!"
        ));
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۶ - خزیدن به جلو",
            2.0,
            "🔍 سرنخ ۶ - خزیدن به جلو (۲ دقیقه):\n\n" +
            "• خزیدن به جلو ۱۰ متر\n" +
            "• سرنخ را پیدا کنید!"
        ));
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۷ - خزیدن به عقب",
            2.0,
            "🔍 سرنخ ۷ - خزیدن به عقب (۲ دقیقه):\n\n" +
            "• خزیدن به عقب ۱۰ متر\n" +
            "• سرنخ را پیدا کنید!"
        ));
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۸ - Step-up",
            2.0,
            "🔍 سرنخ ۸ - Step-up (۲ دقیقه):\n\n" +
            "• Step-up ۱۰ بار\n" +
            "• سرنخ را پیدا کنید!"
        ));
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۹ - بالا رفتن از پله",
            2.0,
            "🔍 سرنخ ۹ - بالا رفتن از پله (۲ دقیقه):\n\n" +
            "• بالا رفتن از پله ۱۰ بار\n" +
            "• سرنخ را پیدا کنید!"
        ));
        // Last clue; because the numbers are written by hand, inserting a clue means renumbering
        // the later names and texts by hand as well.
        workout4.addPhase(new WorkoutPhase(
            "سرنخ ۱۰ - ترکیب همه حرکات",
            2.0,
            "🔍 سرنخ ۱۰ - ترکیب همه حرکات (۲ دقیقه):\n\n" +
            "• ترکیب همه حرکات\n" +
            "• آخرین سرنخ را پیدا کنید!"
        ));
        
        // Cooldown
        workout4.addPhase(new WorkoutPhase(
            "حرکات کششی",
            3.0,
            "🎁 حرکات کششی (۳ دقیقه):\n\n" +
            "• کشش تمام عضلات\n" +
            "• گنج پیدا شد!"
        ));
        // The name contains the rest word, so isRestPhase reports this celebration phase as rest
        // even though its type is never set; the workout totals 5 + 20 + 5 = 30 minutes.
        workout4.addPhase(new WorkoutPhase(
            "استراحت و جشن گرفتن",
            2.0,
            "🎉 استراحت و جشن گرفتن (۲ دقیقه):\n\n" +
            "• استراحت کنید\n" +
            "• جشن بگیرید!"
        ));

        // Fourth entry of the returned list.
        workouts.add(workout4);

        // Workout 5: ربات بساز
            GameBasedWorkout workout5 = new GameBasedWorkout(
                "child_5",
                "ربات بساز",
                "children",
                22,
                "low",
                3,
                5,
            "تمرینات قدرتی سبک",
            "هر حرکت = یک قطعه ربات - ربات کامل در پایان",
            "robot"
        );
        
        // Warm-up
        workout5.addPhase(new WorkoutPhase(
            "حرکات سبک برای گرم کردن",
            3.0,
            "🔧 حرکات سبک برای گرم کردن (۳ دقیقه):\n\n" +
            "• حرکات سبک دست‌ها و پاها\n" +
            "• بدن را گرم کنید"
        ));
        // Warm-up totals 3 + 2 = 5 minutes.
        workout5.addPhase(new WorkoutPhase(
            "آماده شدن برای ساخت",
            2.0,
            "🎯 آماده شدن برای ساخت (۲ دقیقه):\n\n" +
            "• نفس عمیق بکشید\n" +
            "• آماده شوید برای ساخت ربات"
        ));
        
        // Main workout: each exercise builds one robot part (4 parts per round)
        // Squats
        for (int round = 1; round <= 3; round++) {
            // Each round appends the four robot-part phases in a fixed order (squat, plank, lunge,
            // ball toss), so three rounds give 12 one-minute phases and the part numbers 1–4
            // repeat each round.
            workout5.addPhase(new WorkoutPhase(
                "دور " + round + " - اسکات (قطعه ۱)",
                1.0,
                "🦵 دور " + round + " - اسکات (قطعه ۱) (۱ دقیقه):\n\n" +
                "• پاها به عرض شانه، بنشینید و بایستید\n" +
                "• ۱۰-۱۵ بار تکرار\n" +
                "• قطعه ۱ ربات ساخته شد!"
            ));
            
            // Planks
            workout5.addPhase(new WorkoutPhase(
                "دور " + round + " - پلانک (قطعه ۲)",
                1.0,
                "💪 دور " + round + " - پلانک (قطعه ۲) (۱ دقیقه):\n\n" +
                "• روی دست‌ها و انگشتان پا\n" +
                "• بدن صاف نگه دارید (۱۰-۲۰ ثانیه)\n" +
                "• تکرار ۳ بار\n" +
                "• قطعه ۲ ربات ساخته شد!"
            ));
            
            // Lunges
            workout5.addPhase(new WorkoutPhase(
                "دور " + round + " - لانج (قطعه ۳)",
                1.0,
                "🏃 دور " + round + " - لانج (قطعه ۳) (۱ دقیقه):\n\n" +
                "• یک پا جلو، پایین بروید و بلند شوید\n" +
                "• ۱۰ بار هر پا\n" +
                "• قطعه ۳ ربات ساخته شد!"
            ));
            
            // Ball toss and catch
            workout5.addPhase(new WorkoutPhase(
                "دور " + round + " - پرتاب‌گرفتن توپ (قطعه ۴)",
                1.0,
                "🏀 دور " + round + " - پرتاب‌گرفتن توپ (قطعه ۴) (۱ دقیقه):\n\n" +
                "• پرتاب توپ به بالا و گرفتن\n" +
                "• ۱۰-۱۵ بار تکرار\n" +
                "• قطعه ۴ ربات ساخته شد!"
            ));
        }
        
        // Cooldown
        workout5.addPhase(new WorkoutPhase(
            "حرکات کششی",
            3.0,
            "✅ حرکات کششی (۳ دقیقه):\n\n" +
            "• کشش تمام عضلات\n" +
            "• ربات کامل شد!"
        ));
        // Rest-named closing phase, counted as rest by isRestPhase through its name; the workout
        // adds up to 5 + 12 + 5 = 22 minutes, its declared duration.
        workout5.addPhase(new WorkoutPhase(
            "استراحت و تماشای ربات",
            2.0,
            "🤖 استراحت و تماشای ربات (۲ دقیقه):\n\n" +
            "• استراحت کنید\n" +
            "• ربات کامل شما را تماشا کنید!"
        ));
        // Fifth entry of the returned list.
        workouts.add(workout5);

        // Workout 6: قهرمانان آتشنشان
        GameBasedWorkout workout6 = new GameBasedWorkout(
            "child_6",
            "قهرمانان آتشنشان",
            "children",
            30,
            "medium",
            4,
            6,
            "تمرینات سرعتی و هیجانی",
            "درجه آتشنشانی دیجیتال - آلارم‌های صدا",
            "firefighter"
        );
        
        // Warm-up
        workout6.addPhase(new WorkoutPhase(
            "دویدن درجا",
            1.0,
            "🏃 دویدن درجا (۱ دقیقه):\n\n" +
            "• در جای خود بدوید\n" +
            "• بدن را گرم کنید"
        ));
        // Warm-up totals 1 + 2 + 2 = 5 minutes.
        workout6.addPhase(new WorkoutPhase(
            "حرکات کششی",
            2.0,
            "🤸 حرکات کششی (۲ دقیقه):\n\n" +
            "• کشش دست‌ها و پاها\n" +
            "• آماده شدن"
        ));
        // Last warm-up phase.
        workout6.addPhase(new WorkoutPhase(
            "آماده شدن برای ماموریت",
            2.0,
            "🚒 آماده شدن برای ماموریت (۲ دقیقه):\n\n" +
            "• نفس عمیق بکشید\n" +
            "• آماده شوید!"
        ));
        
        // Main workout: four 5-minute missions
        workout6.addPhase(new WorkoutPhase(
            "حمل توپ (شبیه سطل آب)",
            5.0,
            "💧 حمل توپ (شبیه سطل آب) (۵ دقیقه):\n\n" +
            "🚨 آلارم! آتش سوزی!\n\n" +
            "• حمل توپ یا جسم سبک و دویدن\n" +
            "• ۳۰ ثانیه دویدن، ۱۰ ثانیه استراحت\n" +
            "• تکرار ۶ بار"
        ));
        // The main block is four 5.0-minute missions, 20 minutes in total; the repetitions and
        // rests inside each text are not separate phases, so each mission is a single entry in
        // getPhases.
        workout6.addPhase(new WorkoutPhase(
            "دویدن رفت‌وبرگشت",
            5.0,
            "🏃 دویدن رفت‌وبرگشت (۵ دقیقه):\n\n" +
            "• دویدن سریع به نقطه A و برگشت\n" +
            "• ۱۰ بار رفت و برگشت\n" +
            "• استراحت ۲۰ ثانیه بین هر ۵ بار"
        ));
        // Third mission, also 5.0 minutes.
        workout6.addPhase(new WorkoutPhase(
            "عبور از مانع",
            5.0,
            "🚧 عبور از مانع (۵ دقیقه):\n\n" +
            "• خزیدن زیر مانع فرضی\n" +
            "• پرش از روی مانع\n" +
            "• ۱۰ بار تکرار"
        ));
        // Fourth and last mission.
        workout6.addPhase(new WorkoutPhase(
            "خاموش کردن آتش",
            5.0,
            "💨 خاموش کردن آتش (۵ دقیقه):\n\n" +
            "• پرتاب توپ به هدف (خاموش کردن آتش)\n" +
            "• ۱۰ پرتاب انجام دهید\n" +
            "• استراحت ۲۰ ثانیه بین هر ۵ پرتاب"
        ));
        
        // Cooldown
        workout6.addPhase(new WorkoutPhase(
            "حرکات کششی",
            3.0,
            "✅ حرکات کششی (۳ دقیقه):\n\n" +
            "• کشش تمام عضلات\n" +
            "• ماموریت موفق!"
        ));
        // Rest-named phase that isRestPhase treats as rest; the workout totals 5 + 20 + 5 = 30
        // minutes.
        workout6.addPhase(new WorkoutPhase(
            "استراحت و جشن گرفتن",
            2.0,
            "🎉 استراحت و جشن گرفتن (۲ دقیقه):\n\n" +
            "• استراحت کنید\n" +
            "• جشن بگیرید!"
        ));
        // Sixth entry of the returned list.
        workouts.add(workout6);

        // Workout 7: شهر ورزشی
            GameBasedWorkout workout7 = new GameBasedWorkout(
                "child_7",
                "شهر ورزشی",
                "children",
                30,
                "medium",
                4,
                6,
            "هیجان چندمرحله‌ای با ۷ مرحله",
            "نقشه پیشرفت - سطح‌بندی (Level 1-10)",
            "city"
        );
        
        // Warm-up
        workout7.addPhase(new WorkoutPhase(
            "حرکات سبک",
            2.0,
            "🏙️ حرکات سبک (۲ دقیقه):\n\n" +
            "• حرکات سبک دست‌ها و پاها\n" +
            "• بدن را گرم کنید"
        ));
        // Warm-up totals 2 + 3 = 5 minutes.
        workout7.addPhase(new WorkoutPhase(
            "آماده شدن برای سفر",
            3.0,
            "🎯 آماده شدن برای سفر (۳ دقیقه):\n\n" +
            "• نفس عمیق بکشید\n" +
            "• آماده شوید برای سفر در شهر"
        ));
        
        // Main workout: 7 stages
        // Stage 1: دوچرخه مجازی
        workout7.addPhase(new WorkoutPhase(
            "دوچرخه مجازی",
            3.0,
            "🚴 دوچرخه مجازی (۳ دقیقه):\n\n" +
            "• دراز کشیدن و پا زدن در هوا\n" +
            "• ۳۰ ثانیه پا زدن، ۱۰ ثانیه استراحت\n" +
            "• تکرار ۳ بار"
        ));
        
        // Stage 2: جاده دویدن
        workout7.addPhase(new WorkoutPhase(
            "جاده دویدن",
            3.0,
            "🏃 جاده دویدن (۳ دقیقه):\n\n" +
            "• دویدن درجا یا در مسیر\n" +
            "• ۴۵ ثانیه دویدن، ۱۵ ثانیه استراحت\n" +
            "• تکرار ۲ بار"
        ));
        
        // Stage 3: تونل خزیدن
        workout7.addPhase(new WorkoutPhase(
            "تونل خزیدن",
            3.0,
            "🐍 تونل خزیدن (۳ دقیقه):\n\n" +
            "• خزیدن روی دست‌ها و زانوها\n" +
            "• ۳۰ ثانیه خزیدن، ۱۰ ثانیه استراحت\n" +
            "• تکرار ۳ بار"
        ));
        
        // Stage 4: پل تعادل
        workout7.addPhase(new WorkoutPhase(
            "پل تعادل",
            3.0,
            "⚖️ پل تعادل (۳ دقیقه):\n\n" +
            "• راه رفتن روی خط مستقیم\n" +
            "• دست‌ها را باز نگه دارید\n" +
            "• ۵ بار رفت و برگشت"
        ));
        
        // Stage 5: پرش از رودخانه
        workout7.addPhase(new WorkoutPhase(
            "پرش از رودخانه",
            3.0,
            "🚀 پرش از رودخانه (۳ دقیقه):\n\n" +
            "• پرش‌های بلند به جلو\n" +
            "• ۱۰ پرش انجام دهید\n" +
            "• استراحت ۲۰ ثانیه بین هر ۵ پرش"
        ));
        
        // Stage 6: جمع‌آوری سکه
        workout7.addPhase(new WorkoutPhase(
            "جمع‌آوری سکه",
            3.0,
            "💰 جمع‌آوری سکه (۳ دقیقه):\n\n" +
            "• خم شدن و برداشتن اشیا\n" +
            "• ۱۰ سکه جمع کنید\n" +
            "• استراحت ۱۰ ثانیه بین هر ۵ سکه"
        ));
        
        // Stage 7: رسیدن به قلعه
        workout7.addPhase(new WorkoutPhase(
            "رسیدن به قلعه",
            2.0,
            "🏰 رسیدن به قلعه (۲ دقیقه):\n\n" +
            "• دویدن سریع به سمت قلعه\n" +
            "• جشن بگیرید!"
        ));
        
        // Cooldown
        workout7.addPhase(new WorkoutPhase(
            "حرکات کششی",
            3.0,
            "🎉 حرکات کششی (۳ دقیقه):\n\n" +
            "• کشش تمام عضلات\n" +
            "• به قلعه رسیدید!"
        ));
        // The stages add six 3.0-minute phases and one 2.0-minute phase, 20 minutes, so with 5 for
        // warm-up and 5 for cool-down the total is the declared 30; this rest-named phase counts
        // as rest in isRestPhase.
        workout7.addPhase(new WorkoutPhase(
            "استراحت و جشن",
            2.0,
            "🎊 استراحت و جشن (۲ دقیقه):\n\n" +
            "• استراحت کنید\n" +
            "• جشن بگیرید!"
        ));

        // Seventh and last children's workout.
        workouts.add(workout7);

        // Returns a mutable ArrayList of seven workouts that the caller owns.
        return workouts;
    }

    // Static method for seniors workouts
    public static List<GameBasedWorkout> getSeniorsWorkouts() {
        // Built the same way as the children's list, with ids senior_1 to senior_7, category
        // "seniors", intensity "low" throughout and RPE ranges of 3–5 or 2–4.
        List<GameBasedWorkout> workouts = new ArrayList<>();
        
        // 1. پیاده‌روی در باغ ایرانی
        GameBasedWorkout workout1 = new GameBasedWorkout(
            "senior_1",
            "پیاده‌روی در باغ ایرانی",
            "seniors",
            30,
            "low",
            3, 5,
            "تمرکز بر تعادل و تحرک با جمع‌آوری گل",
            "ثبت تعداد گل‌های جمع‌آوری‌شده - موسیقی آرامش‌بخش",
            "garden"
        );
        // Integer literals such as 2 widen to double in the phase constructor, so 2 becomes 2.0
        // minutes; this one-line form puts name, length and text in a single call.
        workout1.addPhase(new WorkoutPhase("حرکات ملایم دست‌ها و پاها", 2, "🌸 حرکات ملایم دست‌ها و پاها (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        // Second two-minute warm-up phase.
        workout1.addPhase(new WorkoutPhase("قدم زدن آهسته درجا", 2, "🚶 قدم زدن آهسته درجا (۲ دقیقه):\n\n• قدم زدن آهسته\n• آماده شدن"));
        // One-minute breathing phase ends the warm-up at 5 minutes.
        workout1.addPhase(new WorkoutPhase("نفس عمیق", 1, "🌬️ نفس عمیق (۱ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید"));
        // Three two-minute walking rounds, with names numbered by the loop counter.
        for (int i = 1; i <= 3; i++) {
            workout1.addPhase(new WorkoutPhase("پیاده‌روی در مسیر - دور " + i, 2, "🚶 پیاده‌روی در مسیر - دور " + i + " (۲ دقیقه):\n\n• قدم زدن آهسته و آرام\n• لذت ببرید از باغ"));
        }
        // A single five-minute phase; the ten repetitions and their rests exist only in its text.
        workout1.addPhase(new WorkoutPhase("برداشت گل", 5, "🌷 برداشت گل (۵ دقیقه):\n\n• خم شدن ملایم و برداشتن گل (فرضی)\n• ۱۰ گل جمع کنید\n• استراحت ۲۰ ثانیه بین هر ۳ گل"));
        // Four-minute phase with its repetitions described in text only.
        workout1.addPhase(new WorkoutPhase("دورزدن درخت‌ها", 4, "🌳 دورزدن درخت‌ها (۴ دقیقه):\n\n• قدم زدن به چپ و راست (دور زدن درخت)\n• ۱۰ بار تکرار\n• استراحت ۱۵ ثانیه بین هر ۵ بار"));
        workout1.addPhase(new WorkoutPhase("عبور از پل", 4, "🌉 عبور از پل (۴ دقیقه):\n\n• راه رفتن آهسته روی خط مستقیم (پل)\n• حفظ تعادل\n• ۵ بار رفت و برگشت"));
        // Cool-down starts with a three-minute stretch.
        workout1.addPhase(new WorkoutPhase("حرکات کششی ملایم", 3, "🧘 حرکات کششی ملایم (۳ دقیقه):\n\n• کشش تمام عضلات\n• آرامش پیدا کنید"));
        // The closing phase name lacks the rest word, so isRestPhase returns false for it unless
        // its type is later set to rest.
        workout1.addPhase(new WorkoutPhase("تنفس عمیق و آرام", 2, "🌬️ تنفس عمیق و آرام (۲ دقیقه):\n\n• نفس عمیق بکشید\n• آرامش کامل"));
        // First seniors' entry.
        workouts.add(workout1);

        // 2. سفر دور دنیا
        GameBasedWorkout workout2 = new GameBasedWorkout(
            "senior_2",
            "سفر دور دنیا",
            "seniors",
            30,
            "low",
            3, 5,
            "حرکات ریتمیک و کششی",
            "باز شدن کشورهای جدید - کارت سفر دیجیتال",
            "world"
        );
        // Warm-up totals 2 + 3 = 5 minutes.
        workout2.addPhase(new WorkoutPhase("حرکات سبک دست‌ها و پاها", 2, "✈️ حرکات سبک دست‌ها و پاها (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout2.addPhase(new WorkoutPhase("آماده شدن برای سفر", 3, "🎯 آماده شدن برای سفر (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای سفر"));
        // Two two-minute rounds for the first country; the longer single phases follow.
        for (int i = 1; i <= 2; i++) {
            workout2.addPhase(new WorkoutPhase("ایران - قدم‌برداری ریتمیک - دور " + i, 2, "🇮🇷 ایران - قدم‌برداری ریتمیک - دور " + i + " (۲ دقیقه):\n\n• قدم زدن با ریتم موسیقی\n• لذت ببرید"));
        }
        // Five-minute phase whose stretch repetitions are described in text only.
        workout2.addPhase(new WorkoutPhase("هند - حرکات کششی", 5, "🇮🇳 هند - حرکات کششی (۵ دقیقه):\n\n• کشش دست‌ها به بالا (۲۰ ثانیه)\n• کشش پاها (۲۰ ثانیه)\n• تکرار ۳ بار"));
        workout2.addPhase(new WorkoutPhase("برزیل - تقلید رقص سامبا", 5, "🇧🇷 برزیل - تقلید رقص سامبا (۵ دقیقه):\n\n• حرکات ریتمیک ساده\n• ۳۰ ثانیه حرکت، ۱۰ ثانیه استراحت\n• تکرار ۶ بار"));
        // Two more two-minute rounds, numbered by i.
        for (int i = 1; i <= 2; i++) {
            workout2.addPhase(new WorkoutPhase("ژاپن - حرکات آرام - دور " + i, 2, "🇯🇵 ژاپن - حرکات آرام - دور " + i + " (۲ دقیقه):\n\n• حرکات ملایم و کنترل‌شده\n• آرامش پیدا کنید"));
        }
        workout2.addPhase(new WorkoutPhase("حرکات کششی", 3, "🏠 حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• بازگشت به خانه"));
        // Named exactly with the rest word, so isRestPhase treats it as rest; a closing phase with
        // this name also ends senior_3 through senior_7.
        workout2.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
        // Second seniors' entry.
        workouts.add(workout2);

        // 3. تعادل طلایی
        GameBasedWorkout workout3 = new GameBasedWorkout(
            "senior_3",
            "تعادل طلایی",
            "seniors",
            30,
            "low",
            3, 5,
            "پیشگیری از سقوط - بهبود قدرت پایین‌تنه",
            "امتیاز برای ثبات بیشتر - جملات انگیزشی AI",
            "balance"
        );
        // Warm-up totals 2 + 3 = 5 minutes.
        workout3.addPhase(new WorkoutPhase("حرکات ملایم", 2, "⚖️ حرکات ملایم (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout3.addPhase(new WorkoutPhase("آماده شدن", 3, "🎯 آماده شدن (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای تمرین تعادل"));
        // Four five-minute balance and strength phases form the main block, 20 minutes in total.
        workout3.addPhase(new WorkoutPhase("تعادل یک‌پا", 5, "⚖️ تعادل یک‌پا (۵ دقیقه):\n\n• روی یک پا بایستید (۱۰-۱۵ ثانیه)\n• پا را عوض کنید (۱۰-۱۵ ثانیه)\n• تکرار ۵ بار هر پا\n• استراحت ۲۰ ثانیه بین هر تکرار"));
        workout3.addPhase(new WorkoutPhase("راه رفتن پاشنه-پنجه", 5, "👣 راه رفتن پاشنه-پنجه (۵ دقیقه):\n\n• ۵ قدم روی پاشنه\n• ۵ قدم روی پنجه\n• تکرار ۳ بار\n• استراحت ۳۰ ثانیه بین هر تکرار"));
        workout3.addPhase(new WorkoutPhase("برداشتن اجسام", 5, "📦 برداشتن اجسام (۵ دقیقه):\n\n• خم شدن ملایم و برداشتن جسم\n• ۱۰ بار تکرار\n• استراحت ۲۰ ثانیه بین هر ۵ بار"));
        workout3.addPhase(new WorkoutPhase("قدم‌برداری جانبی", 5, "↔️ قدم‌برداری جانبی (۵ دقیقه):\n\n• قدم زدن به چپ و راست\n• ۱۰ قدم به هر طرف\n• تکرار ۳ بار"));
        // Cool-down stretch before the rest phase.
        workout3.addPhase(new WorkoutPhase("حرکات کششی", 3, "✅ حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• تعادل بهبود یافت!"));
        workout3.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
        // Third seniors' entry; its phases add up to 5 + 20 + 5 = 30 minutes.
        workouts.add(workout3);

        // 4. آشپزخانه سلامت
        GameBasedWorkout workout4 = new GameBasedWorkout(
            "senior_4",
            "آشپزخانه سلامت",
            "seniors",
            30,
            "low",
            2, 4,
            "تمرین در حال انجام کارهای روزمره",
            "امتیاز برای تکمیل غذا - دستور پخت سالم",
            "kitchen"
        );
        // Warm-up totals 2 + 3 = 5 minutes.
        workout4.addPhase(new WorkoutPhase("حرکات سبک دست‌ها", 2, "🍳 حرکات سبک دست‌ها (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout4.addPhase(new WorkoutPhase("آماده شدن", 3, "🎯 آماده شدن (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای آشپزی"));
        // Five-minute phase whose six repetitions are described only in the text.
        workout4.addPhase(new WorkoutPhase("همزدن (حرکت دایره‌ای دست‌ها)", 5, "🥄 همزدن (حرکت دایره‌ای دست‌ها) (۵ دقیقه):\n\n• حرکات دایره‌ای با دست‌ها (شبیه همزدن)\n• ۳۰ ثانیه همزدن، ۱۰ ثانیه استراحت\n• تکرار ۶ بار"));
        workout4.addPhase(new WorkoutPhase("برداشتن قابلمه (حرکت قدرتی سبک)", 5, "🍲 برداشتن قابلمه (حرکت قدرتی سبک) (۵ دقیقه):\n\n• بلند کردن دست‌ها به بالا (برداشتن قابلمه)\n• ۱۰ بار تکرار\n• استراحت ۲۰ ثانیه بین هر ۵ بار"));
        // Two two-minute walking rounds placed between the lifting phase and the carrying phase.
        for (int i = 1; i <= 2; i++) {
            workout4.addPhase(new WorkoutPhase("قدم زدن داخل آشپزخانه - دور " + i, 2, "🚶 قدم زدن داخل آشپزخانه - دور " + i + " (۲ دقیقه):\n\n• قدم زدن آهسته درجا یا در مسیر\n• لذت ببرید"));
        }
        // Last main-block phase.
        workout4.addPhase(new WorkoutPhase("انتقال مواد غذایی", 5, "📦 انتقال مواد غذایی (۵ دقیقه):\n\n• برداشتن و گذاشتن اشیا (انتقال مواد)\n• ۱۰ بار تکرار\n• استراحت ۲۰ ثانیه بین هر ۵ بار"));
        workout4.addPhase(new WorkoutPhase("حرکات کششی", 3, "✅ حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• غذا آماده شد!"));
        // Rest-named closing phase, detected by isRestPhase.
        workout4.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• لذت ببرید"));
        // Fourth seniors' entry.
        workouts.add(workout4);

        // 5. راه رفتن همراه پرنده‌ها
        GameBasedWorkout workout5 = new GameBasedWorkout(
            "senior_5",
            "راه رفتن همراه پرنده‌ها",
            "seniors",
            30,
            "low",
            2, 4,
            "هوازی سبک با تصاویر پرندگان",
            "جمع‌آوری ۱۰ پرنده - باز شدن گونه‌های جدید",
            "birds"
        );
        // Warm-up totals 2 + 3 = 5 minutes.
        workout5.addPhase(new WorkoutPhase("حرکات سبک", 2, "🐦 حرکات سبک (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout5.addPhase(new WorkoutPhase("آماده شدن", 3, "🎯 آماده شدن (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای پیاده‌روی با پرندگان"));
        // The loop counter i also numbers the bird collected in the text, 1 to 3.
        for (int i = 1; i <= 3; i++) {
            workout5.addPhase(new WorkoutPhase("قدم‌برداری - دور " + i, 2, "🚶 قدم‌برداری - دور " + i + " (۲ دقیقه):\n\n• قدم زدن آهسته و آرام\n• پرنده " + i + " جمع شد!"));
        }
        // Seven-minute phase; the whole-number literal 7 widens to 7.0.
        workout5.addPhase(new WorkoutPhase("باز کردن دست‌ها (انعطاف‌پذیری)", 7, "🦅 باز کردن دست‌ها (انعطاف‌پذیری) (۷ دقیقه):\n\n• باز کردن دست‌ها به طرفین (شبیه بال پرنده)\n• ۲۰ ثانیه باز نگه داشتن، ۱۰ ثانیه استراحت\n• تکرار ۱۰ بار\n• ۲ پرنده جمع شد!"));
        // Six-minute phase with its eight repetitions described in text only.
        workout5.addPhase(new WorkoutPhase("چرخش‌های ملایم", 6, "🌀 چرخش‌های ملایم (۶ دقیقه):\n\n• چرخش ملایم بالاتنه به چپ و راست\n• ۳۰ ثانیه چرخش، ۱۰ ثانیه استراحت\n• تکرار ۸ بار"));
        workout5.addPhase(new WorkoutPhase("حرکات کششی", 3, "✅ حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• ۱۰ پرنده جمع شد!"));
        // Rest-named closing phase.
        workout5.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
        // Fifth seniors' entry.
        workouts.add(workout5);

        // 6. صدای خاطره‌ها
        GameBasedWorkout workout6 = new GameBasedWorkout(
            "senior_6",
            "صدای خاطره‌ها",
            "seniors",
            30,
            "low",
            2, 4,
            "تمرینات ریتمیک ملایم با موسیقی",
            "انتخاب موسیقی خاطره‌انگیز - نمایش پیشرفت ریتم",
            "music"
        );
        // The warm-up here is 3 + 2 minutes, the reverse split of the other seniors' warm-ups.
        workout6.addPhase(new WorkoutPhase("حرکات سبک با موسیقی", 3, "🎵 حرکات سبک با موسیقی (۳ دقیقه):\n\n• حرکات سبک و آرام\n• با موسیقی هماهنگ شوید"));
        workout6.addPhase(new WorkoutPhase("آماده شدن", 2, "🎯 آماده شدن (۲ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای حرکات ریتمیک"));
        // Three two-minute rhythm rounds numbered by i.
        for (int i = 1; i <= 3; i++) {
            workout6.addPhase(new WorkoutPhase("قدم‌زدن با ریتم - دور " + i, 2, "🚶 قدم‌زدن با ریتم - دور " + i + " (۲ دقیقه):\n\n• قدم زدن هماهنگ با ریتم موسیقی\n• لذت ببرید"));
        }
        // Seven-minute phase whose ten repetitions live only in its text.
        workout6.addPhase(new WorkoutPhase("حرکات دست هماهنگ", 7, "👋 حرکات دست هماهنگ (۷ دقیقه):\n\n• تکان دادن دست‌ها با ریتم\n• ۳۰ ثانیه حرکت، ۱۰ ثانیه استراحت\n• تکرار ۱۰ بار"));
        workout6.addPhase(new WorkoutPhase("خم و راست شدن ملایم", 6, "🔄 خم و راست شدن ملایم (۶ دقیقه):\n\n• خم شدن ملایم به جلو و راست شدن\n• ۲۰ ثانیه حرکت، ۱۰ ثانیه استراحت\n• تکرار ۱۲ بار"));
        workout6.addPhase(new WorkoutPhase("حرکات کششی", 3, "🎼 حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• پایان موسیقی"));
        // Rest-named closing phase.
        workout6.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
        // Sixth seniors' entry.
        workouts.add(workout6);

        // 7. دهکده سلامت
        GameBasedWorkout workout7 = new GameBasedWorkout(
            "senior_7",
            "دهکده سلامت",
            "seniors",
            30,
            "low",
            3, 5,
            "تمرینات عملکردی در قالب داستان",
            "ساخت دهکده شخصی - تشویق کلامی AI",
            "village"
        );
        // Warm-up totals 2 + 3 = 5 minutes.
        workout7.addPhase(new WorkoutPhase("حرکات ملایم", 2, "🏘️ حرکات ملایم (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout7.addPhase(new WorkoutPhase("آماده شدن", 3, "🎯 آماده شدن (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای ساخت دهکده"));
        // Six three-minute functional phases run in this order, from the hand-strength phase to
        // the watering phase, 18 minutes in total.
        workout7.addPhase(new WorkoutPhase("بازکردن درب (تقویت دست)", 3, "🚪 بازکردن درب (تقویت دست) (۳ دقیقه):\n\n• حرکات باز و بسته کردن دست (شبیه باز کردن درب)\n• ۲۰ بار تکرار\n• استراحت ۳۰ ثانیه بین هر ۱۰ بار"));
        workout7.addPhase(new WorkoutPhase("نشستن-برخاستن کنترل‌شده", 3, "🪑 نشستن-برخاستن کنترل‌شده (۳ دقیقه):\n\n• نشستن و برخاستن از صندلی (فرضی)\n• ۱۰ بار تکرار\n• استراحت ۲۰ ثانیه بین هر ۵ بار"));
        workout7.addPhase(new WorkoutPhase("قدم‌برداری دور میدان دهکده", 3, "🚶 قدم‌برداری دور میدان دهکده (۳ دقیقه):\n\n• قدم زدن آهسته\n• لذت ببرید از دهکده"));
        workout7.addPhase(new WorkoutPhase("تعادل روی پل کوچک", 3, "⚖️ تعادل روی پل کوچک (۳ دقیقه):\n\n• راه رفتن آهسته روی خط مستقیم (پل)\n• ۵ بار رفت و برگشت\n• استراحت ۲۰ ثانیه بین هر ۲ بار"));
        workout7.addPhase(new WorkoutPhase("حمل سبد سبک", 3, "🧺 حمل سبد سبک (۳ دقیقه):\n\n• بلند کردن و حمل جسم سبک\n• ۱۰ بار تکرار\n• استراحت ۱۵ ثانیه بین هر ۵ بار"));
        workout7.addPhase(new WorkoutPhase("آب دادن به گل‌ها (حرکات بالاتنه)", 3, "💧 آب دادن به گل‌ها (حرکات بالاتنه) (۳ دقیقه):\n\n• حرکات دست به بالا و پایین (شبیه آب دادن)\n• ۱۵ بار تکرار\n• استراحت ۱۰ ثانیه بین هر ۵ بار"));
        workout7.addPhase(new WorkoutPhase("حرکات کششی", 3, "✅ حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• دهکده کامل شد!"));
        // Rest-named closing phase.
        workout7.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
        // Seventh seniors' entry.
        workouts.add(workout7);

        // Returns seven workouts in order senior_1 to senior_7, as a new list on every call.
        return workouts;
    }

    // Nested classes
    // Workout phase model class
    public static class WorkoutPhase {
        /**
         * Defaults to false and changes only through setCustomized; no constructor sets it.
         */
        private boolean customized;
        /**
         * Defaults to 0 until setPhaseId is called, so every catalogue phase reports id 0.
         */
        private int phaseId;
        /**
         * Null by default; getPhaseType reports null as "exercise", and isRestPhase compares the
         * value to "rest" ignoring case.
         */
        private String phaseType;
        /**
         * Stays 0 unless setRestExtraSeconds is used; nothing in this class adds it to duration.
         */
        private int restExtraSeconds;
        private String name;
        /**
         * Uses the same unit as the workout duration, as the children's totals show, and is held
         * as a double so fractional lengths are possible.
         */
        private double duration;
        private String description;
        private String imageUrl; // URL to the image (used when no image list is set)
        private String imageName; // Name of the image file (used when no image list is set)
        /**
         * Never null after construction or setImages; when it is non-empty, its first entry
         * overrides imageUrl and imageName in their getters.
         */
        private List<PhaseImage> images; // List of images for this phase
        private String exerciseType;
        /**
         * Null in every catalogue phase; only the longer constructors and setInstructions set it.
         */
        private String instructions; // Instructions text for the user
        private String backgroundMusicUrl; // URL to the phase-specific background music
        private String backgroundMusicName; // Name of the phase-specific background music file

        /**
         * Basic constructor used by the whole catalogue; phaseId stays 0, customized false,
         * phaseType null and restExtraSeconds 0.
         */
        public WorkoutPhase(String name, double duration, String description) {
            this.name = name;
            this.duration = duration;
            this.description = description;
            // With both single-image fields null and an empty list, getImageUrl and getImageName
            // return null for a catalogue phase.
            this.imageUrl = null;
            this.imageName = null;
            // An empty list rather than null, so callers of getImages can iterate it without a
            // null check.
            this.images = new ArrayList<>();
            this.exerciseType = null;
            this.instructions = null;
            this.backgroundMusicUrl = null; // Optional phase-specific background music
            this.backgroundMusicName = null; // Optional phase-specific background music file name
        }

        /**
         * Adds a single image and exercise metadata on top of the basic constructor; the image
         * list still starts empty, so getImageUrl returns the imageUrl given here until setImages
         * supplies entries.
         */
        public WorkoutPhase(String name, double duration, String description, String imageUrl, String imageName,
                String exerciseType, String instructions) {
            this(name, duration, description); // Call the basic constructor
            this.imageUrl = imageUrl;
            this.imageName = imageName;
            this.exerciseType = exerciseType;
            this.instructions = instructions;
        }

        /**
         * Widest constructor: it chains through the seven-argument one and only then sets
         * phase-level music, so the earlier assignments all happen first.
         */
        public WorkoutPhase(String name, double duration, String description, String imageUrl, String imageName,
                String exerciseType, String instructions, String backgroundMusicUrl, String backgroundMusicName) {
            this(name, duration, description, imageUrl, imageName, exerciseType, instructions); // Call existing
                                                                                               // constructor
            this.backgroundMusicUrl = backgroundMusicUrl;
            this.backgroundMusicName = backgroundMusicName;
        }

        public String getName() {
            return name;
        }

        public double getDuration() {
            return duration;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Example: with images [A, B] it returns A's URL even if imageUrl was also set; with an
         * empty list it falls back to the imageUrl field, which may be null.
         */
        public String getImageUrl() {
            // Return first image if available, otherwise fall back to single image
            if (images != null && !images.isEmpty()) {
                // Uses list position 0 as given; the list is not sorted by imageOrder here.
                return images.get(0).getImageUrl();
            }
            return imageUrl;
        }

        /**
         * Uses the same condition as getImageUrl, so for a given list state the URL and the name
         * come from the same source: both from the first entry or both from the single fields.
         */
        public String getImageName() {
            // Return first image if available, otherwise fall back to single image
            if (images != null && !images.isEmpty()) {
                return images.get(0).getImageName();
            }
            return imageName;
        }

        /**
         * Returns the stored list itself; entries added through it change what getImageUrl and
         * getImageName return.
         */
        public List<PhaseImage> getImages() {
            return images;
        }

        public String getExerciseType() {
            return exerciseType;
        }

        public String getInstructions() {
            return instructions;
        }

        public String getBackgroundMusicUrl() {
            return backgroundMusicUrl;
        }

        public String getBackgroundMusicName() {
            return backgroundMusicName;
        }

        public int getPhaseId() {
            return phaseId;
        }

        public boolean isCustomized() {
            return customized;
        }

        /**
         * Never returns null.
         */
        public String getPhaseType() {
            // Null maps to "exercise"; any value that has been set is returned unchanged.
            return phaseType != null ? phaseType : "exercise";
        }

        public boolean isRestPhase() {
            // The literal comes first, so a null phaseType simply fails the match instead of
            // throwing, and "REST" or "Rest" also match.
            if ("rest".equalsIgnoreCase(phaseType)) {
                return true;
            }
            // Fallback test on the name, which runs whatever phaseType holds: any name containing
            // the Persian rest word counts, so closing rest and celebration phases are rest with
            // no type set, while phases that mention rest only in their description are not.
            return name != null && name.contains("استراحت");
        }

        public int getRestExtraSeconds() {
            return restExtraSeconds;
        }

        /**
         * Changes only this phase; the owning workout's duration and the minute count written in
         * the description are not updated.
         */
        public void setDuration(double duration) {
            this.duration = duration;
        }

        /**
         * Only way to give a phase a non-zero id.
         */
        public void setPhaseId(int phaseId) {
            this.phaseId = phaseId;
        }

        public void setCustomized(boolean customized) {
            this.customized = customized;
        }

        /**
         * Setting "exercise" does not stop a rest-named phase from being reported as rest, because
         * isRestPhase still checks the name.
         */
        public void setPhaseType(String phaseType) {
            this.phaseType = phaseType;
        }

        /**
         * Stored only; no getter in this class combines it with duration.
         */
        public void setRestExtraSeconds(int restExtraSeconds) {
            this.restExtraSeconds = restExtraSeconds;
        }

        /**
         * Has no effect on getImageUrl while the image list is non-empty.
         */
        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Likewise hidden behind the first list entry whenever the image list is non-empty.
         */
        public void setImageName(String imageName) {
            this.imageName = imageName;
        }

        /**
         * A null argument becomes a new empty list, which keeps images from ever being null; a
         * non-null list is stored by reference, so later changes to it show through the getters.
         */
        public void setImages(List<PhaseImage> images) {
            this.images = images != null ? images : new ArrayList<>();
        }

        public void setExerciseType(String exerciseType) {
            this.exerciseType = exerciseType;
        }

        public void setInstructions(String instructions) {
            this.instructions = instructions;
        }

        public void setBackgroundMusicUrl(String backgroundMusicUrl) {
            this.backgroundMusicUrl = backgroundMusicUrl;
        }

        public void setBackgroundMusicName(String backgroundMusicName) {
            this.backgroundMusicName = backgroundMusicName;
        }

        // Nested class for phase images
        public static class PhaseImage {
            /**
             * Stored as given; nothing here relates it to the phase's phaseId.
             */
            private int id;
            private String imageUrl;
            private String imageName; // Name of the image file
            private int imageOrder; // Position of the image within the phase

            /**
             * Plain value holder; imageOrder is stored, but the phase getters pick by list
             * position, so an intended order only applies if the list is arranged that way before
             * setImages.
             */
            public PhaseImage(int id, String imageUrl, String imageName, int imageOrder) {
                this.id = id;
                this.imageUrl = imageUrl;
                this.imageName = imageName;
                this.imageOrder = imageOrder;
            }

            public int getId() {
                return id;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public String getImageName() {
                return imageName;
            }

            /**
             * Read-only, like every PhaseImage field: the class has no setters, so its values are
             * fixed once it is built.
             */
            public int getImageOrder() {
                return imageOrder;
            }
        }
    }
}
