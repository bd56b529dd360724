/*
 * Classifies post text as spam by running it through an ordered list of fixed prefix and substring
 * rules, a regex for bracketed mention links, and a user word list read from shared preferences.
 * isSpam is the entry point: it calls checkRules, which returns -1 for no match, -2 for a user
 * keyword hit, or a positive rule number. Only positive rule numbers go on to a sampled error
 * report. The hide-spam flag and the keyword list are read lazily from default shared preferences
 * and cached in static fields until setHideSpamEnabled or resetWordsCache changes them. When
 * KApplication.is_dev is set, checkRules also logs a running average of its own run time.
 */
package com.elvaza.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;

public class SpamHelper {
    /**
     * User-supplied spam words, null until first needed; checkRules fills it from the
     * "new_spam_words" preference, and resetWordsCache sets it back to null so the next check
     * reloads it.
     */
    private static String[] keywords;

    /**
     * Boxed so that null can mean "not read yet", which tells isHideSpamEnabled to load the
     * preference once.
     */
    private static Boolean hide_spam = null;
    /**
     * Reads "key_hide_news_spam" on the first call only, defaulting to true when the preference is
     * absent, and serves the cached value afterwards.
     */
    public static boolean isHideSpamEnabled(){
    	if(hide_spam == null)
    		hide_spam = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_hide_news_spam", true);
    	return hide_spam;
    }
    /**
     * Changes only the cached value; the preference itself is not written here, so the next
     * process start reads the stored preference again.
     */
    public static void setHideSpamEnabled(boolean enabled){
    	hide_spam = enabled;
    }

	/**
	 * Returns true for any rule or keyword hit, including -2, but reportMatch is called only for
	 * positive rule numbers; for example a keyword hit (-2) hides the post without a report, while
	 * rule 11 may be reported.
	 */
	public static boolean isSpam(String text) {
        int ruleID = checkRules(text);
        if (ruleID == -1)
            return false;
        if (ruleID != -2)
            reportMatch(ruleID);
        return true;
	}

    /**
     * Running total of checkRules durations in microseconds; with count it gives the average
     * logged in developer mode.
     */
    private static int sum;
    /**
     * Number of timed checkRules calls, the divisor for sum.
     */
    private static int count;
	
	/**
	 * Tests rules in source order and returns the number of the first one that matches, so an
	 * earlier rule wins when a text fits several; -1 means no match and -2 means a user keyword
	 * matched.
	 */
	private static int checkRules(String text){
        // Taken before the early returns, but only calls that reach the try block are timed,
        // because the returns above it skip the finally.
        long start = System.nanoTime();

        // Null or empty text is never spam and skips all rules.
        if(text==null || text.length()==0) return -1;
		
        // These prefix rules run before the length cap below, so they still catch texts longer
        // than 3300 characters.
        if(text.startsWith("БИЗНЕС ИДЕЯ: ВЫЕЗД")) return 166;
        if(text.startsWith("Бизнес-идея: Выезд")) return 179;
        if(text.startsWith("👄 PERFECT SMILE")) return 386;
        if(text.startsWith("Ваши зубы далеки")) return 389;
        if(text.startsWith("Эти 2 минуты текста")) return 415;
		
        // Texts over 3300 characters skip every later rule, including the user keyword list, and
        // count as not spam.
        if(text.length()>3300) return -1;

        try {
            // Two-stage rule: the text needs one word from this first group and also one phrase
            // from the inner group; a text with only one of the two returns nothing here and falls
            // through to the later rules.
            if(text.contains("розыгрыш") ||
                    text.contains("Разыгрываем") ||
                    text.contains("достанется") ||
                    text.contains("достанутся") ||
                    text.contains("дарит") ||
                    text.contains("Выиграй") ||
                    text.contains("дарим") ||
                    text.contains("ДАРИМ") ||
                    text.contains("приз") ||
                    text.contains("онкурс")){
                // Any one phrase from this second group, found together with a word from the first
                // group, yields rule 11.
                if(text.contains("Вступи в группу") ||
                        text.contains("делать репост ") ||
                        text.contains("Делай репост") ||
                        text.contains("епост этой зап") ||
                        text.contains(" за репост") ||
                        text.contains("Поделиться этой записью") ||
                        text.contains("случайному подписчику") ||
                        text.contains("случайным подписчикам") ||
                        text.contains("случайному участнику") ||
                        text.contains("подписчиком")){
                    return 11;
                }
            }

            // Product-name rule that also needs one of three order words; the name alone is not
            // enough.
            if(text.contains("Titan Gel")||text.contains("Titan gel")){
                if(text.contains("Зaк")||text.contains("ЗАКАЗАТЬ")||text.contains("заказать"))
                    return 12;
            }

            // Substring rules like this one match anywhere in the text, while the startsWith rules
            // below match only at the very beginning, so leading whitespace defeats them.
            if(text.contains("Black Mask")||text.contains("BLACK MASK")){
                return 14;
            }
            if(text.contains("Регистрируйтесь по ссылке")){
                return 16;
            }
            if(text.contains("часы в ПОДАРОК")){
                return 17;
            }
            if(text.startsWith("Нaд")){
                return 145;
            }
            if(text.contains("Chokolate Slim")){
                return 31;
            }
            if(text.contains("Магнитный корректор осанки")){
                return 32;
            }
            // Both substrings must be present and then at least one order word; all three checks
            // are plain case-sensitive contains calls.
            if(text.contains("литные") && text.contains("часы")){
                if(text.contains("Закажи") || text.contains("ЗАКАЖИ") || text.contains("Заказать") || text.contains("заказ")){
                    return 34;
                }
            }
            if(text.contains("Fast Hair Straightener")){
                return 36;
            }
            if(text.contains("Ab Gymnic")){
                return 37;
            }
            if(text.contains("Продолжение доступно всем")){
                return 40;
            }
            if(text.contains("Baellery") || text.contains("Baellerry") || text.contains("Baelerry")
                    || text.contains("Luminor Panerai")
                    || text.contains("Shark Sport")
                    || text.contains("CarWallet")
                    || text.contains("BAELLERRY-Business")){
                return 43;
            }
            if(text.contains("Продолжение доступно подписчикам")){
                return 45;
            }
            // The surrounding spaces make these whole-word matches, so the word at the very start
            // or end of the text, or next to punctuation, is not caught.
            if(text.contains(" член ") || text.contains(" члена ")){
                if(text.contains("yвeлич") || text.contains("увелич"))
                    return 76;
            }
            if(text.contains("часы со скидкой")){
                return 77;
            }
            if(text.contains("Wild Alligator")){
                return 82;
            }
            if(text.startsWith("Мужики, это шок")){
                return 83;
            }
            // Needs both the price substring with its leading space and the product name anywhere
            // in the text.
            if(text.contains(" 6990") && text.contains("iPhone")){
                return 86;
            }
            if(text.startsWith("Пaр")){
                return 91;
            }
            if(text.startsWith("Дeв")){
                return 92;
            }
            if(text.startsWith("ЭТО ДОЛЖНО БЫТЬ У КАЖДОГО!")){
                return 222;
            }
            if(text.startsWith("Вcем")){
                return 111;
            }
            if(text.startsWith("Гoлы")){
                return 114;
            }
            if(text.startsWith("\"Супергерои\" из Голливуда")){
                return 115;
            }
            if(text.startsWith("Cко")){
                return 116;
            }
            if(text.startsWith("Сколько лайков заслуживает")){
                return 117;
            }
            if(text.startsWith("1 лайк =")){
                return 119;
            }
            if(text.startsWith("Если ты не гомо")){
                return 121;
            }
            if(text.startsWith("Игp")){
                return 133;
            }
            if(text.startsWith("На днях, известный")){
                return 188;
            }
            if(text.startsWith("⌚ Долгожданная р")){
                return 189;
            }
            if(text.startsWith("НОВИНКА🔥")){
                return 193;
            }
            if(text.startsWith("Красивые и од")){
                return 211;
            }
            if(text.startsWith("Привет!\nПожалуйста, зайди в игру ")){
                return 217;
            }
            if(text.startsWith("Друзья ответили, ч")){
                return 223;
            }
            if(text.contains("свяжется по репосту")){
                return 227;
            }
            if(text.startsWith("У тебя есть новые ")){
                return 231;
            }
            if(text.startsWith("💪 Тренажер мио")){
                return 235;
            }
            if(text.startsWith("Друзья не переходите с")){
                return 237;
            }
            if(text.startsWith("Добро пожаловать! Чтобы начать пользоваться")){
                return 238;
            }
            if(text.startsWith("Пpив")){
                return 239;
            }
            if(text.startsWith("💥 Бp")){
                return 244;
            }
            if(text.startsWith("Мужики, распродаем о")){
                return 249;
            }
            if(text.startsWith("Как платить за ЭЛ")){
                return 252;
            }
            if(text.startsWith("\"Займер\" - э")){
                return 261;
            }
            if(text.startsWith("❗Эта вещь пригод")){
                return 271;
            }
            if(text.startsWith("🔥 Жидкое ст")){
                return 272;
            }
            if(text.startsWith("История о том, как я н")){
                return 279;
            }
            if(text.startsWith("Мы точно сошли с у")){
                return 283;
            }
            if(text.startsWith("Для тех, кому не с к")){
                return 285;
            }
            if(text.startsWith("Как я смогла помен")){
                return 289;
            }
            if(text.startsWith("Работать за еду всю жизнь -")){
                return 290;
            }
            if(text.startsWith("🔞🙊 Устрой")){
                return 298;
            }
            if(text.startsWith("🎁 Sony X")){
                return 303;
            }
            if(text.startsWith("Мои поклонники!")){
                return 305;
            }
            if(text.startsWith("Узнай своих пок")){
                return 306;
            }
            if(text.startsWith("Игра, которая скоро б")){
                return 312;
            }
            if(text.startsWith("Куда инвестировать? З")){
                return 318;
            }
            // Requires the lowercase fragment plus either spelling of the model prefix; the two
            // spellings differ only in case because contains is case-sensitive.
            if(text.contains("rainer") &&(text.contains("EMS-T")||
                    text.contains("Ems-t"))){
                return 332;
            }
            if(text.startsWith("+100 рублей н")){
                return 337;
            }
            if(text.startsWith("Регистрируйся и н")){
                return 339;
            }
            if(text.startsWith("Месяц назад заказывал i")){
                return 340;
            }
            // Both the percentage and the short-link domain must occur; either one alone does not
            // match.
            if(text.contains("53%") && text.contains("vk.cc")){
                return 341;
            }
            if(text.startsWith("БУКМЕКЕРЫ ПР")){
                return 343;
            }
            if(text.startsWith("👍Очередной б")){
                return 344;
            }
            if(text.startsWith("Зарабатывай с N-")){
                return 345;
            }
            if(text.startsWith("[club121585285|")){
                return 346;
            }
            if(text.startsWith("Ищешь крутую и м")){
                return 348;
            }
            if(text.startsWith("Не нужно открывать св")){
                return 352;
            }
            if(text.startsWith("Я несколько раз пок")){
                return 354;
            }
            if(text.startsWith("🔥 ХИТ 2017")){
                return 355;
            }
            if(text.startsWith("Через 25 минут пр")){
                return 356;
            }
            if(text.startsWith("Вот мы и вырвались за город ж")){
                return 357;
            }
            if(text.contains("Fly Bra")){
                return 358;
            }
            if(text.startsWith("Высшее образование для вс")){
                return 360;
            }
            if(text.startsWith("iPhone и Samsung в ид")){
                return 361;
            }
            if(text.startsWith("Кайфуешь от попул")){
                return 363;
            }
            if(text.startsWith("Не вздумай покупать н")){
                return 365;
            }
            if(text.startsWith("Больше не нужно искать с")){
                return 367;
            }
            if(text.startsWith("⚠Хватит стр")){
                return 368;
            }
            if(text.startsWith("🔥 👄 САМЫЙ ПР")){
                return 369;
            }
            if(text.startsWith("Я научилась правильно к")){
                return 371;
            }
            if(text.startsWith("✨Тебе пора з")){
                return 372;
            }
            if(text.startsWith("Мечтаете о стройном теле,")){
                return 375;
            }
            if(text.startsWith("Почему это один из с")){
                return 376;
            }
            if(text.startsWith("Нужны фирменные вещи?")){
                return 377;
            }
            if(text.startsWith("Всем привет! Меня зовут Ал")){
                return 378;
            }
            if(text.startsWith("Всем привет! Я - Але")){
                return 383;
            }
            if(text.startsWith("Ещё 2.5 года назад")){
                return 384;
            }
            if(text.startsWith("Идет набор на заочку")){
                return 385;
            }
            if(text.startsWith("Инновационные вин")){
                return 387;
            }
            if(text.startsWith("[club16503264")){
                return 388;
            }
            if(text.startsWith("🎶Колонка J")){
                return 390;
            }
            if(text.startsWith("🔥ХИТ 2018")){
                return 392;
            }
            if(text.contains("Power Belt")){
                return 393;
            }
            if(text.startsWith("👀 Готова прид")){
                return 395;
            }
            if(text.startsWith("Распродажа брендового м")){
                return 396;
            }
            if(text.startsWith("🎧Колонка JBL")){
                return 397;
            }
            if(text.startsWith("🎵 Портативная к")){
                return 398;
            }
            if(text.startsWith("🎧 ХИТ 2018")){
                return 399;
            }
            if(text.startsWith("Не успели поступить в в")){
                return 400;
            }
            if(text.startsWith("Эмиратский холдинг инв")){
                return 401;
            }
            if(text.startsWith("Эксперты рассказали, к")){
                return 402;
            }
            if(text.startsWith("Ах*еть ка")){
                return 403;
            }
            if(text.startsWith("Нужны крутые вещи?")){
                return 404;
            }
            if(text.startsWith("Urban Classics. Ж")){
                return 405;
            }
            if(text.startsWith("Как изменить свою ж")){
                return 406;
            }
            if(text.startsWith("#Глицер")){
                return 407;
            }
            if(text.startsWith("Азино777 оф")){
                return 408;
            }
            if(text.startsWith("СИДИШЬ БЕЗ БАБОК?")){
                return 409;
            }
            if(text.startsWith("«Займер»")){
                return 410;
            }
            if(text.startsWith("Ураааа🔥")){
                return 411;
            }
            if(text.startsWith("😱Мужики, это Космос")){
                return 412;
            }
            if(text.startsWith("Привет всем, друзья! В посл")){
                return 413;
            }
            if(text.startsWith("💥Устанавливаются без")){
                return 414;
            }
            if(text.startsWith("KAK ПOБEДИTЬ ")){
                return 416;
            }
            if(text.startsWith("🔥🏆Сергей К")){
                return 417;
            }
            if(text.startsWith("ХВАТИТ СИДЕТЬ У Р")){
                return 418;
            }
            if(text.startsWith("Набор на Заочное и Д")){
                return 419;
            }
            if(text.startsWith("УХОЖУ ИЗ БИЗНЕСА. С")){
                return 420;
            }
            if(text.startsWith("Какого числа у тебя д")){
                return 421;
            }
            if(text.startsWith("1) Сначала меня ув")){
                return 422;
            }
            if(text.startsWith("Не знаешь как зараб")){
                return 423;
            }
            if(text.startsWith("😃Комплект ф")){
                return 424;
            }
            if(text.startsWith("КОЛОНКА JBL CHARGE2+ р")){
                return 425;
            }
            if(text.startsWith("Не сдал Экзам")){
                return 426;
            }
            if(text.startsWith("🔥 Бp")){
                return 427;
            }
            if(text.startsWith("НЕ УСПЕЛИ ПОСТУПИТЬ")){
                return 428;
            }
            if(text.startsWith("FREDDY PUS")){
                return 429;
            }

            // The regex runs only on texts shorter than 590 characters; longer texts skip it and
            // go straight to the keyword list.
            if (text.length() < 590 && match(text, readMorePattern)) {
                return 141;
            }

            // First use after start or after resetWordsCache loads the list; later calls reuse the
            // cached array.
            if(keywords==null){
                String words = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("new_spam_words", "");
                // An empty preference becomes an empty array rather than a one-element array
                // holding "", so the loop below has nothing to test. For "foo,bar" the array is
                // {"foo","bar"}.
                if(words.length()!=0)
                    keywords = words.split(",");
                else
                    keywords = new String[]{};
            }
            // Empty entries, such as the middle one in "foo,,bar", are skipped, since every text
            // contains the empty string and would otherwise be flagged.
            for(String w : keywords){
                if(w.length()!=0 && text.contains(w))
                    return -2;
            }
        } catch (Throwable e) {
            // Any exception or error during the checks is logged and reported with the text, and
            // the method then falls through to return -1, so a failing check counts as not spam.
            e.printStackTrace();
            Helper.reportError(e, text);
        } finally {
            // Runs for every exit from the try block, including the rule returns, so each timed
            // call adds to sum and count.
            if (KApplication.is_dev) {
                long dur = System.nanoTime() - start;
                // Nanoseconds are divided by 1000 to give microseconds; for example a 2,500,000 ns
                // call adds 2500 to sum.
                sum += dur / 1000;
                count++;
                // count was just incremented, so the division never sees zero; with sum 7500 after
                // 3 calls the log shows avg = 2500 mks.
                Log.i("Kate.SpamHelper", "avg = " + sum / count + " mks, dur = " + (dur / 1000) + " mks");
            }
        }

        return -1;
	}

    /**
     * Call after the "new_spam_words" preference changes so that the next checkRules call rereads
     * it.
     */
    public static void resetWordsCache(){
        keywords = null;
    }

    // Mention links whose text lures to "continue reading", "subscribe" or "see the photos/answer"
    static Pattern readMorePattern = Pattern.compile("\\[\\w*\\|[^\\]\\[]*(?:п[рp]од[оo]лжени[еe]|[пπ][оo]лн[оo][сc]тью|ПОДПИШИ|П[оo]дпис|в и[сc]точнике|(Узнать|Смотреть) (ответ|(все )?ФОТО)).*\\]",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Uses find, so the pattern may match anywhere in s rather than the whole string. For
     * "[club1|Читать продолжение]" the pattern matches: \w* takes "club1", the bracket-free run
     * takes "Читать ", the alternative takes "продолжение", and the closing "]" ends it.
     */
    public static boolean match(String s, Pattern pattern) {
        Matcher m = pattern.matcher(s);
        return m.find();
    }

    /**
     * Reports only when the nanosecond clock modulo 10000 is 9995 or more, that is 5 of 10000
     * possible remainders, so roughly one match in 2000 is sent, with the rule number as the
     * message.
     */
    static void reportMatch(int id) {
        if (System.nanoTime() % 10000 < 9995)
            return; // stop report spam
        Helper.reportError(new Exception("spam match"), Integer.toString(id), true);
    }
}
