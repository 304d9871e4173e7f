package com.example.tarbiatbadani;

import java.util.ArrayList;
import java.util.List;

/**
 * Game-Based Workout Model
 * مدل تمرینات بازی‌محور
 */
public class GameBasedWorkout {

    // Static method for seniors workouts
    public static List<GameBasedWorkout> getSeniorsWorkouts() {
        // Builds a fresh list on every call, so a caller that adds to or removes from the result
        // does not change what later calls return. The seven workouts are appended in a fixed
        // order, with ids senior_1 through senior_7 and none repeated.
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
        // Each phase takes a title, a duration in minutes and a display text. The text restates
        // the title and the minutes in Persian digits, so changing the number alone leaves the
        // text showing the old value.
        workout1.addPhase(new WorkoutPhase("حرکات ملایم دست‌ها و پاها", 2, "🌸 حرکات ملایم دست‌ها و پاها (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout1.addPhase(new WorkoutPhase("قدم زدن آهسته درجا", 2, "🚶 قدم زدن آهسته درجا (۲ دقیقه):\n\n• قدم زدن آهسته\n• آماده شدن"));
        workout1.addPhase(new WorkoutPhase("نفس عمیق", 1, "🌬️ نفس عمیق (۱ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید"));
        // Three rounds of 2 minutes each, 6 minutes in all. The round number i is appended to both
        // the title and the text, so the three phases stay distinguishable.
        for (int i = 1; i <= 3; i++) {
            workout1.addPhase(new WorkoutPhase("پیاده‌روی در مسیر - دور " + i, 2, "🚶 پیاده‌روی در مسیر - دور " + i + " (۲ دقیقه):\n\n• قدم زدن آهسته و آرام\n• لذت ببرید از باغ"));
        }
        // The rep and rest counts in this text are display only. Nothing in this class checks that
        // 10 flowers, with a 20-second rest after every 3, fit into the stated 5 minutes.
        workout1.addPhase(new WorkoutPhase("برداشت گل", 5, "🌷 برداشت گل (۵ دقیقه):\n\n• خم شدن ملایم و برداشتن گل (فرضی)\n• ۱۰ گل جمع کنید\n• استراحت ۲۰ ثانیه بین هر ۳ گل"));
        workout1.addPhase(new WorkoutPhase("دورزدن درخت‌ها", 4, "🌳 دورزدن درخت‌ها (۴ دقیقه):\n\n• قدم زدن به چپ و راست (دور زدن درخت)\n• ۱۰ بار تکرار\n• استراحت ۱۵ ثانیه بین هر ۵ بار"));
        workout1.addPhase(new WorkoutPhase("عبور از پل", 4, "🌉 عبور از پل (۴ دقیقه):\n\n• راه رفتن آهسته روی خط مستقیم (پل)\n• حفظ تعادل\n• ۵ بار رفت و برگشت"));
        workout1.addPhase(new WorkoutPhase("حرکات کششی ملایم", 3, "🧘 حرکات کششی ملایم (۳ دقیقه):\n\n• کشش تمام عضلات\n• آرامش پیدا کنید"));
        workout1.addPhase(new WorkoutPhase("تنفس عمیق و آرام", 2, "🌬️ تنفس عمیق و آرام (۲ دقیقه):\n\n• نفس عمیق بکشید\n• آرامش کامل"));
        // The workout is appended only after all its phases are added, so the list never holds a
        // workout that is still being filled.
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
        workout2.addPhase(new WorkoutPhase("حرکات سبک دست‌ها و پاها", 2, "✈️ حرکات سبک دست‌ها و پاها (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout2.addPhase(new WorkoutPhase("آماده شدن برای سفر", 3, "🎯 آماده شدن برای سفر (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای سفر"));
        // Two rounds of 2 minutes, 4 minutes of rhythmic stepping, numbered 1 and 2.
        for (int i = 1; i <= 2; i++) {
            workout2.addPhase(new WorkoutPhase("ایران - قدم‌برداری ریتمیک - دور " + i, 2, "🇮🇷 ایران - قدم‌برداری ریتمیک - دور " + i + " (۲ دقیقه):\n\n• قدم زدن با ریتم موسیقی\n• لذت ببرید"));
        }
        workout2.addPhase(new WorkoutPhase("هند - حرکات کششی", 5, "🇮🇳 هند - حرکات کششی (۵ دقیقه):\n\n• کشش دست‌ها به بالا (۲۰ ثانیه)\n• کشش پاها (۲۰ ثانیه)\n• تکرار ۳ بار"));
        workout2.addPhase(new WorkoutPhase("برزیل - تقلید رقص سامبا", 5, "🇧🇷 برزیل - تقلید رقص سامبا (۵ دقیقه):\n\n• حرکات ریتمیک ساده\n• ۳۰ ثانیه حرکت، ۱۰ ثانیه استراحت\n• تکرار ۶ بار"));
        // Numbering restarts at 1 here because each loop declares its own i. Both round blocks in
        // this workout therefore show rounds 1 and 2.
        for (int i = 1; i <= 2; i++) {
            workout2.addPhase(new WorkoutPhase("ژاپن - حرکات آرام - دور " + i, 2, "🇯🇵 ژاپن - حرکات آرام - دور " + i + " (۲ دقیقه):\n\n• حرکات ملایم و کنترل‌شده\n• آرامش پیدا کنید"));
        }
        workout2.addPhase(new WorkoutPhase("حرکات کششی", 3, "🏠 حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• بازگشت به خانه"));
        workout2.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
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
        workout3.addPhase(new WorkoutPhase("حرکات ملایم", 2, "⚖️ حرکات ملایم (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout3.addPhase(new WorkoutPhase("آماده شدن", 3, "🎯 آماده شدن (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای تمرین تعادل"));
        // The per-leg timings and rest in this text are display only and are not checked against
        // the 5 minutes.
        workout3.addPhase(new WorkoutPhase("تعادل یک‌پا", 5, "⚖️ تعادل یک‌پا (۵ دقیقه):\n\n• روی یک پا بایستید (۱۰-۱۵ ثانیه)\n• پا را عوض کنید (۱۰-۱۵ ثانیه)\n• تکرار ۵ بار هر پا\n• استراحت ۲۰ ثانیه بین هر تکرار"));
        workout3.addPhase(new WorkoutPhase("راه رفتن پاشنه-پنجه", 5, "👣 راه رفتن پاشنه-پنجه (۵ دقیقه):\n\n• ۵ قدم روی پاشنه\n• ۵ قدم روی پنجه\n• تکرار ۳ بار\n• استراحت ۳۰ ثانیه بین هر تکرار"));
        workout3.addPhase(new WorkoutPhase("برداشتن اجسام", 5, "📦 برداشتن اجسام (۵ دقیقه):\n\n• خم شدن ملایم و برداشتن جسم\n• ۱۰ بار تکرار\n• استراحت ۲۰ ثانیه بین هر ۵ بار"));
        workout3.addPhase(new WorkoutPhase("قدم‌برداری جانبی", 5, "↔️ قدم‌برداری جانبی (۵ دقیقه):\n\n• قدم زدن به چپ و راست\n• ۱۰ قدم به هر طرف\n• تکرار ۳ بار"));
        workout3.addPhase(new WorkoutPhase("حرکات کششی", 3, "✅ حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• تعادل بهبود یافت!"));
        workout3.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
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
        workout4.addPhase(new WorkoutPhase("حرکات سبک دست‌ها", 2, "🍳 حرکات سبک دست‌ها (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout4.addPhase(new WorkoutPhase("آماده شدن", 3, "🎯 آماده شدن (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای آشپزی"));
        workout4.addPhase(new WorkoutPhase("همزدن (حرکت دایره‌ای دست‌ها)", 5, "🥄 همزدن (حرکت دایره‌ای دست‌ها) (۵ دقیقه):\n\n• حرکات دایره‌ای با دست‌ها (شبیه همزدن)\n• ۳۰ ثانیه همزدن، ۱۰ ثانیه استراحت\n• تکرار ۶ بار"));
        workout4.addPhase(new WorkoutPhase("برداشتن قابلمه (حرکت قدرتی سبک)", 5, "🍲 برداشتن قابلمه (حرکت قدرتی سبک) (۵ دقیقه):\n\n• بلند کردن دست‌ها به بالا (برداشتن قابلمه)\n• ۱۰ بار تکرار\n• استراحت ۲۰ ثانیه بین هر ۵ بار"));
        // Same pattern as the other round loops: 2 rounds × 2 minutes = 4 minutes, titled rounds 1
        // and 2.
        for (int i = 1; i <= 2; i++) {
            workout4.addPhase(new WorkoutPhase("قدم زدن داخل آشپزخانه - دور " + i, 2, "🚶 قدم زدن داخل آشپزخانه - دور " + i + " (۲ دقیقه):\n\n• قدم زدن آهسته درجا یا در مسیر\n• لذت ببرید"));
        }
        workout4.addPhase(new WorkoutPhase("انتقال مواد غذایی", 5, "📦 انتقال مواد غذایی (۵ دقیقه):\n\n• برداشتن و گذاشتن اشیا (انتقال مواد)\n• ۱۰ بار تکرار\n• استراحت ۲۰ ثانیه بین هر ۵ بار"));
        workout4.addPhase(new WorkoutPhase("حرکات کششی", 3, "✅ حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• غذا آماده شد!"));
        workout4.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• لذت ببرید"));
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
        workout5.addPhase(new WorkoutPhase("حرکات سبک", 2, "🐦 حرکات سبک (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout5.addPhase(new WorkoutPhase("آماده شدن", 3, "🎯 آماده شدن (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای پیاده‌روی با پرندگان"));
        // Here i also names the bird collected, so the three rounds read bird 1, bird 2 and bird 3
        // collected.
        for (int i = 1; i <= 3; i++) {
            workout5.addPhase(new WorkoutPhase("قدم‌برداری - دور " + i, 2, "🚶 قدم‌برداری - دور " + i + " (۲ دقیقه):\n\n• قدم زدن آهسته و آرام\n• پرنده " + i + " جمع شد!"));
        }
        // The bird totals in this and the later texts are fixed strings, not counted from the loop
        // above. Changing the loop count does not update them.
        workout5.addPhase(new WorkoutPhase("باز کردن دست‌ها (انعطاف‌پذیری)", 7, "🦅 باز کردن دست‌ها (انعطاف‌پذیری) (۷ دقیقه):\n\n• باز کردن دست‌ها به طرفین (شبیه بال پرنده)\n• ۲۰ ثانیه باز نگه داشتن، ۱۰ ثانیه استراحت\n• تکرار ۱۰ بار\n• ۲ پرنده جمع شد!"));
        workout5.addPhase(new WorkoutPhase("چرخش‌های ملایم", 6, "🌀 چرخش‌های ملایم (۶ دقیقه):\n\n• چرخش ملایم بالاتنه به چپ و راست\n• ۳۰ ثانیه چرخش، ۱۰ ثانیه استراحت\n• تکرار ۸ بار"));
        workout5.addPhase(new WorkoutPhase("حرکات کششی", 3, "✅ حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• ۱۰ پرنده جمع شد!"));
        workout5.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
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
        workout6.addPhase(new WorkoutPhase("حرکات سبک با موسیقی", 3, "🎵 حرکات سبک با موسیقی (۳ دقیقه):\n\n• حرکات سبک و آرام\n• با موسیقی هماهنگ شوید"));
        workout6.addPhase(new WorkoutPhase("آماده شدن", 2, "🎯 آماده شدن (۲ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای حرکات ریتمیک"));
        // 3 rounds × 2 minutes = 6 minutes of walking to the rhythm. Each round carries its number
        // in both title and text.
        for (int i = 1; i <= 3; i++) {
            workout6.addPhase(new WorkoutPhase("قدم‌زدن با ریتم - دور " + i, 2, "🚶 قدم‌زدن با ریتم - دور " + i + " (۲ دقیقه):\n\n• قدم زدن هماهنگ با ریتم موسیقی\n• لذت ببرید"));
        }
        workout6.addPhase(new WorkoutPhase("حرکات دست هماهنگ", 7, "👋 حرکات دست هماهنگ (۷ دقیقه):\n\n• تکان دادن دست‌ها با ریتم\n• ۳۰ ثانیه حرکت، ۱۰ ثانیه استراحت\n• تکرار ۱۰ بار"));
        workout6.addPhase(new WorkoutPhase("خم و راست شدن ملایم", 6, "🔄 خم و راست شدن ملایم (۶ دقیقه):\n\n• خم شدن ملایم به جلو و راست شدن\n• ۲۰ ثانیه حرکت، ۱۰ ثانیه استراحت\n• تکرار ۱۲ بار"));
        workout6.addPhase(new WorkoutPhase("حرکات کششی", 3, "🎼 حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• پایان موسیقی"));
        workout6.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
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
        workout7.addPhase(new WorkoutPhase("حرکات ملایم", 2, "🏘️ حرکات ملایم (۲ دقیقه):\n\n• حرکات سبک و آرام\n• بدن را گرم کنید"));
        workout7.addPhase(new WorkoutPhase("آماده شدن", 3, "🎯 آماده شدن (۳ دقیقه):\n\n• نفس عمیق بکشید\n• آماده شوید برای ساخت دهکده"));
        // This and the next six phases each run 3 minutes, 21 minutes together. Each is a single
        // phase rather than a loop, so every one has its own title and text.
        workout7.addPhase(new WorkoutPhase("بازکردن درب (تقویت دست)", 3, "🚪 بازکردن درب (تقویت دست) (۳ دقیقه):\n\n• حرکات باز و بسته کردن دست (شبیه باز کردن درب)\n• ۲۰ بار تکرار\n• استراحت ۳۰ ثانیه بین هر ۱۰ بار"));
        workout7.addPhase(new WorkoutPhase("نشستن-برخاستن کنترل‌شده", 3, "🪑 نشستن-برخاستن کنترل‌شده (۳ دقیقه):\n\n• نشستن و برخاستن از صندلی (فرضی)\n• ۱۰ بار تکرار\n• استراحت ۲۰ ثانیه بین هر ۵ بار"));
        workout7.addPhase(new WorkoutPhase("قدم‌برداری دور میدان دهکده", 3, "🚶 قدم‌برداری دور میدان دهکده (۳ دقیقه):\n\n• قدم زدن آهسته\n• لذت ببرید از دهکده"));
        workout7.addPhase(new WorkoutPhase("تعادل روی پل کوچک", 3, "⚖️ تعادل روی پل کوچک (۳ دقیقه):\n\n• راه رفتن آهسته روی خط مستقیم (پل)\n• ۵ بار رفت و برگشت\n• استراحت ۲۰ ثانیه بین هر ۲ بار"));
        workout7.addPhase(new WorkoutPhase("حمل سبد سبک", 3, "🧺 حمل سبد سبک (۳ دقیقه):\n\n• بلند کردن و حمل جسم سبک\n• ۱۰ بار تکرار\n• استراحت ۱۵ ثانیه بین هر ۵ بار"));
        workout7.addPhase(new WorkoutPhase("آب دادن به گل‌ها (حرکات بالاتنه)", 3, "💧 آب دادن به گل‌ها (حرکات بالاتنه) (۳ دقیقه):\n\n• حرکات دست به بالا و پایین (شبیه آب دادن)\n• ۱۵ بار تکرار\n• استراحت ۱۰ ثانیه بین هر ۵ بار"));
        workout7.addPhase(new WorkoutPhase("حرکات کششی", 3, "✅ حرکات کششی (۳ دقیقه):\n\n• کشش تمام عضلات\n• دهکده کامل شد!"));
        workout7.addPhase(new WorkoutPhase("استراحت", 2, "🧘 استراحت (۲ دقیقه):\n\n• استراحت کنید\n• آرامش پیدا کنید"));
        workouts.add(workout7);

        // The returned list always holds exactly the seven workouts built above, each already
        // filled with its phases.
        return workouts;
    }

}
