/*
 * Maps 887 emoji character sequences to bundled PNG assets and optional spoken descriptions, and
 * turns matching text into image spans. A static initializer fills three parallel arrays indexed
 * alike, applies the saved "smiles_vk" choice through replaceVkSmiles, collects the first char of
 * every code for a quick pre-check and derives the pixel size of the images. getSmiledText runs
 * checkIfSmilesExist and then insertSmiles, which finds every occurrence of each code, optionally
 * rewrites the text, loads the bitmap through a ten-entry LruCache and sets an ImageSpan. The
 * shared blind flag is set lazily from the accessibility service and read by getReplaceString; it
 * decides whether rewritten text becomes a spoken description or a same-length placeholder. A
 * separate list of up to 30 recent codes is loaded once from preferences, updated newest first and
 * written back.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.ScaleTextView;

/**
 * Holds only static state and static methods, so every caller shares the same tables, cache, blind
 * flag and recent list for the life of the process.
 */
public class SmileHelper {
	
	/**
	 * Number of entries on each of five pages, taken in table order. The static block overwrites
	 * the -1 with the remainder: 887 - 225 - 121 - 232 - 106 = 203. So page 0 covers indices
	 * 0..224, page 1 covers 225..345, page 2 covers 346..577, page 3 covers 578..683 and page 4
	 * covers 684..886. Changing an earlier count or the table size moves every later boundary.
	 */
	public static int[] pages = {225, 121, 232, 106, -1};
	/**
	 * Char sequences searched for in text. Index i here belongs with resources[i] and strings[i],
	 * so entries must be added or moved in all three arrays together, and the pages counts must
	 * still sum to the array length.
	 */
	public static final String[] codes = new String[887];
	/**
	 * Asset base names. insertSmiles opens name + ".png" from the app's assets, and the same name
	 * is the bitmap cache key. final fixes only the array reference, so replaceVkSmiles can still
	 * rewrite ten slots at runtime.
	 */
	public static final String[] resources = new String[887];
	/**
	 * Spoken descriptions, read only through getReplaceString when blind is true. Many slots are
	 * never assigned and stay null, and the prefix alone is used for them.
	 */
	public static final String[] strings = new String[887];
	/**
	 * Distinct first chars of all codes, built once in the static block. For a two-char code this
	 * is its high surrogate, shared with many other emoji, so a hit here means only that a code
	 * may be present.
	 */
	private static char[] beginnings;

	/**
	 * Width and height in pixels for every emoji drawable. It is computed once from the message
	 * text size and ScaleTextView.scale in the static block, so later changes to either do not
	 * resize emojis.
	 */
	static int size;
	/**
	 * Stays null until insertSmiles first calls initBlind, then keeps that value for the process,
	 * so accessibility switched on or off later has no effect here. getReplaceString unboxes it,
	 * so it must be non-null before that method runs.
	 */
	public static Boolean blind = null;
	/**
	 * Lazily computed model check; null means not yet evaluated.
	 */
	private static Boolean is_riva = null;
	/**
	 * Holds at most ten decoded bitmaps keyed by resource name. sizeOf is not overridden, so
	 * LruCache counts each entry as one and the limit is a number of entries, not bytes. Because
	 * the key is the name, a slot renamed by replaceVkSmiles loads its own bitmap instead of
	 * reusing the old one.
	 */
	static final LruCache<String,Bitmap> cache = new LruCache<String,Bitmap>(10);
    /**
     * Word put before every spoken description in blind mode. For example, index 0 yields prefix +
     * " " + "смех".
     */
    public static String prefix="смайл";

	/**
	 * Runs once, when the class is first used, and its order matters. The table must be filled
	 * before replaceVkSmiles overwrites slots and before beginnings is gathered from codes.
	 * KApplication.current is dereferenced here for preferences and resources, so it must be set
	 * before anything touches SmileHelper; an exception here makes class initialization fail.
	 */
	static //формирование списка
	{
		// The table lines below use literal indices; i serves later only as the write position
		// into beginnings.
		int i=0;
		//последняя страница получает все оставшиеся смайлы
		pages[4] = 887 - pages[0] - pages[1] - pages[2] - pages[3];
		// Each line assigns the three parallel slots for one index: the char sequence, the asset
		// name and, where one is given, a description.
		codes[0]="\ud83d\ude04";resources[0]="smile135"; strings[0]="смех";
		codes[1]="\ud83d\ude03";resources[1]="smile02"; strings[1]="улыбка с открытым ртом";
		codes[2]="\ud83d\ude00";resources[2]="smile149"; strings[2]="смех";
		codes[3]="\ud83d\ude0a";resources[3]="smile01"; strings[3]="с улыбающимися глазами";
		codes[4]="\u263a";resources[4]="smile148"; strings[4]="улыбка";
		codes[5]="\ud83d\ude09";resources[5]="smile03"; strings[5]="подмигивание";
		codes[6]="\ud83d\ude0d";resources[6]="smile07"; strings[6]="влюблён";
		codes[7]="\ud83d\ude18";resources[7]="smile139"; strings[7]="воздушный поцелуй";
		codes[8]="\ud83d\ude1a";resources[8]="smile25"; strings[8]="поцелуй с закрытыми глазами";
		codes[9]="\ud83d\ude17";resources[9]="emoji_1f617"; strings[9]="поцелуй";
		codes[10]="\ud83d\ude19";resources[10]="smiled83dde19"; strings[10]="поцелуй";
		codes[11]="\ud83d\ude1c";resources[11]="smile05"; strings[11]="подмигивает с высунутым языком";
		codes[12]="\ud83d\ude1d";resources[12]="smile137"; strings[12]="смеётся с высунутым языком";
		codes[13]="\ud83d\ude1b";resources[13]="smile151"; strings[13]="с высунутым языком";
		codes[14]="\ud83d\ude33";resources[14]="smile23"; strings[14]="краснею";
		codes[15]="\ud83d\ude01";resources[15]="smiled83dde01"; strings[15]="усмешка";
		codes[16]="\ud83d\ude14";resources[16]="smile11"; strings[16]="задумчивый";
		codes[17]="\ud83d\ude0c";resources[17]="smile17"; strings[17]="облегчение";
		codes[18]="\ud83d\ude12";resources[18]="smile09"; strings[18]="печаль";
		codes[19]="\ud83d\ude1e";resources[19]="smile159"; strings[19]="разочарование";
		codes[20]="\ud83d\ude23";resources[20]="smile154"; strings[20]="настойчивый";
		codes[21]="\ud83d\ude22";resources[21]="smile12"; strings[21]="слёзы на глазах";
		codes[22]="\ud83d\ude02";resources[22]="smile136"; strings[22]="слёзы радости";
		codes[23]="\ud83d\ude2d";resources[23]="smile13"; strings[23]="громкий плач";
		codes[24]="\ud83d\ude2a";resources[24]="smile143"; strings[24]="сонный";
		codes[25]="\ud83d\ude25";resources[25]="smile150"; strings[25]="разочарован";
		codes[26]="\ud83d\ude30";resources[26]="smile21"; strings[26]="холодный пот";
		codes[27]="\ud83d\ude05";resources[27]="smile157"; strings[27]="радость в холодном поту";
		codes[28]="\ud83d\ude13";resources[28]="smiled83dde13"; strings[28]="грусть в холодном поту";
		codes[29]="\ud83d\ude29";resources[29]="smile14"; strings[29]="устал";
		codes[30]="\ud83d\ude2b";resources[30]="smile144"; strings[30]="очень устал";
		// From this index on, some entries set no description, leaving strings[i] null; blind mode
		// then speaks only the prefix for them.
		codes[31]="\ud83d\ude28";resources[31]="smile15"; strings[31]="испуг";
		codes[32]="\ud83d\ude31";resources[32]="smile163"; strings[32]="кричит от страха";
		codes[33]="\ud83d\ude20";resources[33]="smile18"; strings[33]="злой";
		codes[34]="\ud83d\ude21";resources[34]="smile19"; strings[34]="очень злой";
		codes[35]="\ud83d\ude24";resources[35]="smile153"; strings[35]="триумф";
		codes[36]="\ud83d\ude16";resources[36]="smile152"; strings[36]="смущение";
		codes[37]="\ud83d\ude06";resources[37]="smile04"; strings[37]="смех с зажмуренными глазами";
		codes[38]="\ud83d\ude0b";resources[38]="smile06"; strings[38]="улыбка";
		codes[39]="\ud83d\ude37";resources[39]="smile24"; strings[39]="болен";
		codes[40]="\ud83d\ude0e";resources[40]="smile08"; strings[40]="крутой";
		codes[41]="\ud83d\ude34";resources[41]="smile138"; strings[41]="сон";
		codes[42]="\ud83d\ude35";resources[42]="smile134"; strings[42]="глаза крестиками";
		codes[43]="\ud83d\ude32";resources[43]="smile22"; strings[43]="удивление";
		codes[44]="\ud83d\ude1f";resources[44]="smile140"; strings[44]="обеспокоен";
		codes[45]="\ud83d\ude26";resources[45]="smile133"; strings[45]="опечален";
		codes[46]="\ud83d\ude27";resources[46]="smile155"; strings[46]="страдаю";
		codes[47]="\ud83d\ude08";resources[47]="smile26"; strings[47]="добрый чертёнок";
		codes[48]="\ud83d\udc7f";resources[48]="smile145"; strings[48]="злой чертёнок";
		codes[49]="\ud83d\ude2e";resources[49]="smile158"; strings[49]="недоумение";
		codes[50]="\ud83d\ude2c";resources[50]="smile141"; strings[50]="усмешка";
		codes[51]="\ud83d\ude10";resources[51]="smile16"; strings[51]="нейтральный";
		codes[52]="\ud83d\ude15";resources[52]="smile131"; strings[52]="недоволен";
		codes[53]="\ud83d\ude2f";resources[53]="smile132"; strings[53]="недоумение";
		codes[54]="\ud83d\ude36";resources[54]="smile142"; strings[54]="рот на замок";
		codes[55]="\ud83d\ude07";resources[55]="smile20"; strings[55]="святой";
		codes[56]="\ud83d\ude0f";resources[56]="smile10"; strings[56]="ухмылка";
		codes[57]="\ud83d\ude11";resources[57]="smile156"; strings[57]="без эмоций";
		codes[58]="\ud83d\ude42";resources[58]="emoji_d83dde42"; strings[58]="улыбка";
		codes[59]="\ud83e\udd17";resources[59]="emoji_d83edd17"; strings[59]="обнимаю";
		codes[60]="\ud83e\udd14";resources[60]="emoji_d83edd14"; strings[60]="думаю";
		codes[61]="\ud83d\ude44";resources[61]="emoji_d83dde44"; strings[61]="вращаю глазами";
		codes[62]="\ud83e\udd10";resources[62]="emoji_d83edd10"; strings[62]="рот на замок";
		codes[63]="\ud83e\udd13";resources[63]="emoji_d83edd13"; strings[63]="ботаник";
		codes[64]="\u2639";resources[64]="emoji_2639"; strings[64]="хмурый";
		codes[65]="\ud83d\ude41";resources[65]="emoji_d83dde41"; strings[65]="слегка грустный";
		codes[66]="\ud83d\ude43";resources[66]="emoji_d83dde43"; strings[66]="вниз головой";
		codes[67]="\ud83e\udd12";resources[67]="emoji_d83edd12"; strings[67]="с градусником";
		codes[68]="\ud83e\udd15";resources[68]="emoji_d83edd15"; strings[68]="перевязанное лицо";
		codes[69]="\ud83e\udd11";resources[69]="emoji_d83edd11"; strings[69]="деньги";
		codes[70]="\ud83e\udd25";resources[70]="emoji_d83edd25"; strings[70]="вырос нос";
		codes[71]="\ud83e\udd27";resources[71]="emoji_d83edd27"; strings[71]="сморкаюсь";
		codes[72]="\ud83e\udd23";resources[72]="emoji_d83edd23"; strings[72]="Катаюсь по полу со смеху";
		codes[73]="\ud83e\udd24";resources[73]="emoji_d83edd24"; strings[73]="пускаю слюни";
		codes[74]="\ud83e\udd22";resources[74]="emoji_d83edd22"; strings[74]="тошнит";
		codes[75]="\ud83e\udd20";resources[75]="emoji_d83edd20"; strings[75]="ковбой";
		codes[76]="\ud83e\udd2b";resources[76]="emoji_d83edd2b"; strings[76]="тише";
		codes[77]="\ud83e\udd28";resources[77]="emoji_d83edd28"; strings[77]="с поднятой бровью";
		codes[78]="\ud83e\udd26";resources[78]="emoji_d83edd26"; strings[78]="фейспалм";
		codes[79]="\ud83e\udd37";resources[79]="emoji_d83edd37"; strings[79]="пожимаю плечами";
		codes[80]="\u2620";resources[80]="emoji_2620"; strings[80]="череп и кости";
		codes[81]="\ud83d\udc72";resources[81]="smiled83ddc72";
		codes[82]="\ud83d\udc73";resources[82]="smiled83ddc73";
		codes[83]="\ud83d\udc6e";resources[83]="smiled83ddc6e";
		codes[84]="\ud83d\udc77";resources[84]="emoji_1f477";
		codes[85]="\ud83d\udc82";resources[85]="smiled83ddc82";
		codes[86]="\ud83d\udc76";resources[86]="emoji_1f476"; strings[86]="ребёнок";
		codes[87]="\ud83d\udc66";resources[87]="smiled83ddc66"; strings[87]="мальчик";
		codes[88]="\ud83d\udc67";resources[88]="smiled83ddc67"; strings[88]="девочка";
		codes[89]="\ud83d\udc68";resources[89]="smiled83ddc68"; strings[89]="мужчина";
		codes[90]="\ud83d\udc69";resources[90]="smiled83ddc69"; strings[90]="женщина";
		codes[91]="\ud83d\udc74";resources[91]="smiled83ddc74"; strings[91]="дедушка";
		codes[92]="\ud83d\udc75";resources[92]="emoji_1f475"; strings[92]="бабушка";
		codes[93]="\ud83d\udc71";resources[93]="smiled83ddc71"; strings[93]="человек со светлыми волосами";
		codes[94]="\ud83d\udc7c";resources[94]="emoji_1f47c"; strings[94]="ангелочек";
		codes[95]="\ud83d\udc78";resources[95]="emoji_1f478"; strings[95]="принцесса";
		codes[96]="\ud83d\ude3a";resources[96]="smiled83dde3a"; strings[96]="улыбающийся кот";
		codes[97]="\ud83d\ude38";resources[97]="smiled83dde38"; strings[97]="улыбающийся кот";
		codes[98]="\ud83d\ude3b";resources[98]="smiled83dde3b"; strings[98]="влюблённый кот";
		codes[99]="\ud83d\ude3d";resources[99]="smiled83dde3d"; strings[99]="целующий кот";
		codes[100]="\ud83d\ude3c";resources[100]="smiled83dde3c"; strings[100]="ухмыляющийся кот";
		codes[101]="\ud83d\ude40";resources[101]="smiled83dde40"; strings[101]="испуганный кот";
		codes[102]="\ud83d\ude3f";resources[102]="smiled83dde3f"; strings[102]="плачущий кот";
		codes[103]="\ud83d\ude39";resources[103]="smiled83dde39"; strings[103]="кот со слезами радости";
		codes[104]="\ud83d\ude3e";resources[104]="smiled83dde3e"; strings[104]="злой кот";
		codes[105]="\ud83d\udc79";resources[105]="smile147"; strings[105]="Японский Огре";
		codes[106]="\ud83d\udc7a";resources[106]="smile165";
		codes[107]="\ud83d\ude48";resources[107]="smiled83dde48"; strings[107]="Обезьяна закрыла глаза";
		codes[108]="\ud83d\ude49";resources[108]="smiled83dde49"; strings[108]="Обезьяна закрыла уши";
		codes[109]="\ud83d\ude4a";resources[109]="smiled83dde4a"; strings[109]="Обезьяна закрыла рот";
		codes[110]="\ud83d\udc80";resources[110]="emoji_1f480"; strings[110]="череп";
		codes[111]="\ud83d\udc7d";resources[111]="smile146"; strings[111]="пришелец";
		codes[112]="\ud83d\udca9";resources[112]="smile161"; strings[112]="какашка";
		codes[113]="\ud83d\udd25";resources[113]="smiled83ddd25"; strings[113]="огонь";
		codes[114]="\u2728";resources[114]="emoji_2728"; strings[114]="звёзды";
		codes[115]="\ud83c\udf1f";resources[115]="smile35"; strings[115]="сверкающая звезда";
		codes[116]="\ud83d\udcab";resources[116]="emoji_1f4ab"; strings[116]="падающая звезда";
		codes[117]="\ud83d\udca5";resources[117]="smiled83ddca5"; strings[117]="взрыв";
		codes[118]="\ud83d\udca2";resources[118]="emoji_1f4a2";
		codes[119]="\ud83d\udca6";resources[119]="smile164"; strings[119]="капли";
		codes[120]="\ud83d\udca7";resources[120]="smiled83ddca7"; strings[120]="капля";
		codes[121]="\ud83d\udca4";resources[121]="emoji_1f4a4";
		codes[122]="\ud83d\udca8";resources[122]="smiled83ddca8"; strings[122]="пыль";
		codes[123]="\ud83d\udc42";resources[123]="smile116"; strings[123]="ухо";
		codes[124]="\ud83d\udc40";resources[124]="smile115"; strings[124]="глаза";
		codes[125]="\ud83d\udc43";resources[125]="smile117"; strings[125]="нос";
		codes[126]="\ud83d\udc45";resources[126]="smiled83ddc45"; strings[126]="язык";
		codes[127]="\ud83d\udc44";resources[127]="smiled83ddc44"; strings[127]="губы";
		codes[128]="\ud83d\udc4d";resources[128]="smile28"; strings[128]="большой палец вверх";
		codes[129]="\ud83d\udc4e";resources[129]="smile29"; strings[129]="большой палец вниз";
		codes[130]="\ud83d\udc4c";resources[130]="smile32"; strings[130]="окей";
		codes[131]="\ud83d\udc4a";resources[131]="smile169"; strings[131]="кулак";
		codes[132]="\u270a";resources[132]="smile270a"; strings[132]="сжатая ладонь";
		codes[133]="\u270c";resources[133]="smile31"; strings[133]="знак победы";
		codes[134]="\ud83d\udc4b";resources[134]="smiled83ddc4b"; strings[134]="машет рукой";
		codes[135]="\u270b";resources[135]="smile170"; strings[135]="ладонь";
		codes[136]="\ud83d\udc50";resources[136]="smiled83ddc50"; strings[136]="ладони";
		codes[137]="\ud83d\udc46";resources[137]="smile118"; strings[137]="палец вверх";
		codes[138]="\ud83d\udc47";resources[138]="smile119"; strings[138]="палец вниз";
		codes[139]="\ud83d\udc49";resources[139]="emoji_1f449"; strings[139]="палец вправо";
		codes[140]="\ud83d\udc48";resources[140]="smile120"; strings[140]="палец влево";
		codes[141]="\ud83d\ude4c";resources[141]="smiled83dde4c"; strings[141]="Поднял руки над собой";
		codes[142]="\ud83d\ude4f";resources[142]="smile171"; strings[142]="удар в ладоши";
		codes[143]="\u261d";resources[143]="smile30"; strings[143]="палец вверх";
		codes[144]="\ud83d\udc4f";resources[144]="smile168"; strings[144]="хлопаю";
		codes[145]="\ud83d\udcaa";resources[145]="smile125"; strings[145]="бицепс";
		codes[146]="\ud83d\udd95";resources[146]="smiled83ddd95"; strings[146]="средний палец";
		codes[147]="\ud83e\udd18";resources[147]="smiled83edd18"; strings[147]="жест рога";
		codes[148]="\ud83e\udd1e";resources[148]="emoji_d83edd1e"; strings[148]="перекрещенные пальцы";
		codes[149]="\ud83e\udd19";resources[149]="emoji_d83edd19"; strings[149]="позвони мне";
		codes[150]="\ud83d\udd96";resources[150]="emoji_d83ddd96"; strings[150]="вулканское приветствие";
		codes[151]="\ud83e\udd1d";resources[151]="emoji_d83edd1d"; strings[151]="рукопожатие";
		codes[152]="\u270d";resources[152]="emoji_270d"; strings[152]="пишущая рука";
		codes[153]="\ud83d\udd90";resources[153]="emoji_d83ddd90"; strings[153]="растопыренная ладонь";
		codes[154]="\ud83e\udd1b";resources[154]="emoji_d83edd1b"; strings[154]="кулак влево";
		codes[155]="\ud83e\udd33";resources[155]="emoji_d83edd33"; strings[155]="селфи";
		codes[156]="\ud83d\udeb6";resources[156]="smiled83ddeb6";
		codes[157]="\ud83c\udfc3";resources[157]="smiled83cdfc3"; strings[157]="бегу";
		codes[158]="\ud83d\udc83";resources[158]="smiled83ddc83";
		codes[159]="\ud83d\udd7a";resources[159]="emoji_d83ddd7a"; strings[159]="танцую";
		codes[160]="\ud83d\udc6b";resources[160]="smiled83ddc6b";
		codes[161]="\ud83d\udc6a";resources[161]="smiled83ddc6a";
		codes[162]="\ud83d\udc6c";resources[162]="smiled83ddc6c";
		codes[163]="\ud83d\udc6d";resources[163]="smiled83ddc6d";
		codes[164]="\ud83d\udc8f";resources[164]="smiled83ddc8f";
		codes[165]="\ud83d\udc91";resources[165]="smiled83ddc91";
		codes[166]="\ud83d\udc6f";resources[166]="smiled83ddc6f";
		codes[167]="\ud83d\ude46";resources[167]="smiled83dde46";
		codes[168]="\ud83d\ude45";resources[168]="smiled83dde45";
		codes[169]="\ud83d\udc81";resources[169]="smiled83ddc81";
		codes[170]="\ud83d\ude4b";resources[170]="smiled83dde4b";
		codes[171]="\ud83d\udc86";resources[171]="smiled83ddc86";
		codes[172]="\ud83d\udc87";resources[172]="smiled83ddc87";
		codes[173]="\ud83d\udc85";resources[173]="smiled83ddc85";
		codes[174]="\ud83d\udc70";resources[174]="smiled83ddc70";
		codes[175]="\ud83d\ude4e";resources[175]="smiled83dde4e";
		codes[176]="\ud83d\ude4d";resources[176]="emoji_1f64d";
		codes[177]="\ud83d\ude47";resources[177]="smiled83dde47";
		codes[178]="\ud83c\udfa9";resources[178]="smiled83cdfa9";
		codes[179]="\ud83d\udc51";resources[179]="smile121";
		codes[180]="\ud83d\udc52";resources[180]="smiled83ddc52";
		codes[181]="\ud83d\udc5f";resources[181]="smiled83ddc5f";
		codes[182]="\ud83d\udc5e";resources[182]="smiled83ddc5e";
		codes[183]="\ud83d\udc61";resources[183]="smiled83ddc61";
		codes[184]="\ud83d\udc60";resources[184]="smile122";
		codes[185]="\ud83d\udc62";resources[185]="smiled83ddc62";
		codes[186]="\ud83d\udc55";resources[186]="smiled83ddc55";
		codes[187]="\ud83d\udc54";resources[187]="smiled83ddc54";
		codes[188]="\ud83d\udc5a";resources[188]="smiled83ddc5a";
		codes[189]="\ud83d\udc57";resources[189]="smiled83ddc57";
		codes[190]="\ud83c\udfbd";resources[190]="smiled83cdfbd"; strings[190]="беговая футболка с лентой";
		codes[191]="\ud83d\udc56";resources[191]="smiled83ddc56";
		codes[192]="\ud83d\udc58";resources[192]="smiled83ddc58";
		codes[193]="\ud83d\udc59";resources[193]="smiled83ddc59";
		codes[194]="\ud83d\udcbc";resources[194]="smiled83ddcbc";
		codes[195]="\ud83d\udc5c";resources[195]="smile110";
		codes[196]="\ud83d\udc5d";resources[196]="smiled83ddc5d";
		codes[197]="\ud83d\udc5b";resources[197]="smiled83ddc5b";
		codes[198]="\ud83d\udc53";resources[198]="smiled83ddc53"; strings[198]="очки";
		codes[199]="\ud83c\udf80";resources[199]="smiled83cdf80"; strings[199]="бант";
		codes[200]="\ud83c\udf02";resources[200]="emoji_1f302";
		codes[201]="\ud83d\udc84";resources[201]="smiled83ddc84";
		codes[202]="\ud83d\udc9b";resources[202]="smiled83ddc9b";
		codes[203]="\ud83d\udc99";resources[203]="smiled83ddc99";
		codes[204]="\ud83d\udc9c";resources[204]="smiled83ddc9c";
		codes[205]="\ud83d\udc9a";resources[205]="smiled83ddc9a";
		codes[206]="\ud83d\udda4";resources[206]="emoji_d83ddda4"; strings[206]="чёрное сердце";
		codes[207]="\u2764";resources[207]="smile27"; strings[207]="сердце";
		codes[208]="\ud83d\udc94";resources[208]="smile58"; strings[208]="разбитое сердце";
		codes[209]="\ud83d\udc97";resources[209]="smiled83ddc97";
		codes[210]="\ud83d\udc93";resources[210]="smiled83ddc93";
		codes[211]="\ud83d\udc95";resources[211]="smiled83ddc95";
		codes[212]="\ud83d\udc96";resources[212]="smiled83ddc96";
		codes[213]="\ud83d\udc9e";resources[213]="smiled83ddc9e";
		codes[214]="\ud83d\udc98";resources[214]="smiled83ddc98"; strings[214]="стрела пронзает сердце";
		codes[215]="\u2763";resources[215]="smile2763"; strings[215]="сердце как восклицательный знак";
		codes[216]="\ud83d\udc8c";resources[216]="smiled83ddc8c";
		codes[217]="\ud83d\udc8b";resources[217]="smile160"; strings[217]="след от поцелуя";
		codes[218]="\ud83d\udc8d";resources[218]="smiled83ddc8d";
		codes[219]="\ud83d\udc8e";resources[219]="smiled83ddc8e";
		codes[220]="\ud83d\udc64";resources[220]="emoji_1f464";
		codes[221]="\ud83d\udc65";resources[221]="emoji_1f465";
		codes[222]="\ud83d\udcac";resources[222]="smile126";
		codes[223]="\ud83d\udc63";resources[223]="smiled83ddc63";
		codes[224]="\ud83d\udcad";resources[224]="smile59";
		// Index 225 is the first entry of page 1, because pages[0] is 225.
		codes[225]="\ud83d\udc36";resources[225]="smile60"; strings[225]="щенок";
		codes[226]="\ud83d\udc3a";resources[226]="smile107"; strings[226]="волк";
		codes[227]="\ud83d\udc31";resources[227]="smile61"; strings[227]="кот";
		codes[228]="\ud83d\udc2d";resources[228]="smile106"; strings[228]="мышь";
		codes[229]="\ud83d\udc39";resources[229]="smiled83ddc39"; strings[229]="хомяк";
		codes[230]="\ud83d\udc30";resources[230]="smiled83ddc30"; strings[230]="заяц";
		codes[231]="\ud83d\udc38";resources[231]="smiled83ddc38"; strings[231]="лягушка";
		codes[232]="\ud83d\udc2f";resources[232]="smile109"; strings[232]="лицо тигра";
		codes[233]="\ud83d\udc28";resources[233]="smile166"; strings[233]="коала";
		codes[234]="\ud83d\udc3b";resources[234]="smile53"; strings[234]="лицо медведя";
		codes[235]="\ud83d\udc37";resources[235]="smile62"; strings[235]="хрюша";
		codes[236]="\ud83d\udc3d";resources[236]="smile108"; strings[236]="свиной пятачок";
		codes[237]="\ud83d\udc2e";resources[237]="smile51"; strings[237]="голова коровы";
		codes[238]="\ud83d\udc17";resources[238]="smiled83ddc17";
		codes[239]="\ud83d\udc35";resources[239]="smiled83ddc35";
		codes[240]="\ud83d\udc12";resources[240]="smiled83ddc12";
		codes[241]="\ud83d\udc34";resources[241]="smiled83ddc34";
		codes[242]="\ud83d\udc11";resources[242]="smile63";
		codes[243]="\ud83d\udc18";resources[243]="smile57"; strings[243]="слон";
		codes[244]="\ud83d\udc3c";resources[244]="smile54"; strings[244]="лицо панды";
		codes[245]="\ud83d\udc27";resources[245]="smiled83ddc27"; strings[245]="пингвин";
		codes[246]="\ud83d\udc26";resources[246]="smiled83ddc26"; strings[246]="птица";
		codes[247]="\ud83d\udc24";resources[247]="smile114"; strings[247]="голова цыплёнка";
		codes[248]="\ud83d\udc25";resources[248]="smiled83ddc25"; strings[248]="цыплёнок";
		codes[249]="\ud83d\udc23";resources[249]="smile113"; strings[249]="цыплёнок в скорлупе";
		codes[250]="\ud83d\udc14";resources[250]="smile112"; strings[250]="курица";
		codes[251]="\ud83d\udc0d";resources[251]="smiled83ddc0d"; strings[251]="змея";
		codes[252]="\ud83d\udc22";resources[252]="smiled83ddc22"; strings[252]="черепаха";
		codes[253]="\ud83d\udc1b";resources[253]="smile101"; strings[253]="гусеница";
		codes[254]="\ud83d\udc1d";resources[254]="smile102"; strings[254]="пчела";
		codes[255]="\ud83d\udc1c";resources[255]="smile49"; strings[255]="муравей";
		codes[256]="\ud83d\udc1e";resources[256]="smiled83ddc1e"; strings[256]="божья коровка";
		codes[257]="\ud83d\udc0c";resources[257]="smile100"; strings[257]="улитка";
		codes[258]="\ud83d\udc19";resources[258]="smiled83ddc19"; strings[258]="осьминог";
		codes[259]="\ud83d\udc1a";resources[259]="smiled83ddc1a"; strings[259]="морская ракушка";
		codes[260]="\ud83d\udc20";resources[260]="smiled83ddc20"; strings[260]="тропическая рыба";
		codes[261]="\ud83d\udc1f";resources[261]="smile103"; strings[261]="рыба";
		codes[262]="\ud83d\udc2c";resources[262]="smile105"; strings[262]="дельфин";
		codes[263]="\ud83d\udc33";resources[263]="smiled83ddc33"; strings[263]="кит пускает фонтан";
		codes[264]="\ud83d\udc0b";resources[264]="smiled83ddc0b"; strings[264]="кит";
		codes[265]="\ud83d\udc04";resources[265]="smiled83ddc04"; strings[265]="корова";
		codes[266]="\ud83d\udc0f";resources[266]="smile48"; strings[266]="баран";
		codes[267]="\ud83d\udc00";resources[267]="smile99";
		codes[268]="\ud83d\udc03";resources[268]="smiled83ddc03";
		codes[269]="\ud83d\udc05";resources[269]="smile55";
		codes[270]="\ud83d\udc07";resources[270]="smiled83ddc07";
		codes[271]="\ud83d\udc09";resources[271]="smiled83ddc09";
		codes[272]="\ud83d\udc0e";resources[272]="smile47";
		codes[273]="\ud83d\udc10";resources[273]="smiled83ddc10"; strings[273]="козёл";
		codes[274]="\ud83d\udc13";resources[274]="smile56"; strings[274]="петух";
		codes[275]="\ud83d\udc15";resources[275]="smiled83ddc15";
		codes[276]="\ud83d\udc16";resources[276]="smiled83ddc16";
		codes[277]="\ud83d\udc01";resources[277]="smiled83ddc01";
		codes[278]="\ud83d\udc02";resources[278]="smiled83ddc02";
		codes[279]="\ud83d\udc32";resources[279]="smiled83ddc32";
		codes[280]="\ud83d\udc21";resources[280]="smiled83ddc21";
		codes[281]="\ud83d\udc0a";resources[281]="smiled83ddc0a";
		codes[282]="\ud83d\udc2b";resources[282]="smile50";
		codes[283]="\ud83d\udc2a";resources[283]="smile104";
		codes[284]="\ud83d\udc06";resources[284]="smiled83ddc06";
		codes[285]="\ud83d\udc08";resources[285]="smiled83ddc08"; strings[285]="кошка";
		codes[286]="\ud83d\udc29";resources[286]="smiled83ddc29";
		codes[287]="\ud83e\udd84";resources[287]="smiled83edd84";
		codes[288]="\ud83d\udd4a";resources[288]="emoji_d83ddd4a"; strings[288]="голубь мира";
		codes[289]="\ud83e\udd8a";resources[289]="emoji_d83edd8a"; strings[289]="лиса";
		codes[290]="\ud83e\udd81";resources[290]="emoji_d83edd81"; strings[290]="лев";
		codes[291]="\ud83d\udc3e";resources[291]="smiled83ddc3e"; strings[291]="следы от лап";
		codes[292]="\ud83d\udc90";resources[292]="smiled83ddc90"; strings[292]="букет цветов";
		codes[293]="\ud83c\udf38";resources[293]="smile79";
		codes[294]="\ud83c\udf37";resources[294]="smile78"; strings[294]="тюльпан";
		codes[295]="\ud83c\udf40";resources[295]="smiled83cdf40";
		codes[296]="\ud83c\udf39";resources[296]="smile39"; strings[296]="роза";
		codes[297]="\ud83e\udd40";resources[297]="emoji_d83edd40"; strings[297]="увядший цветок";
		codes[298]="\ud83c\udf3b";resources[298]="smile69";
		codes[299]="\ud83c\udf3a";resources[299]="smile68"; strings[299]="цветок гибискуса";
		codes[300]="\ud83c\udf41";resources[300]="smiled83cdf41";
		codes[301]="\ud83c\udf43";resources[301]="smiled83cdf43"; strings[301]="листья на ветру";
		codes[302]="\ud83c\udf42";resources[302]="smiled83cdf42"; strings[302]="падающие листья";
		codes[303]="\ud83c\udf3f";resources[303]="smiled83cdf3f";
		codes[304]="\ud83c\udf3e";resources[304]="smiled83cdf3e";
		codes[305]="\ud83c\udf44";resources[305]="smiled83cdf44"; strings[305]="гриб";
		codes[306]="\ud83c\udf35";resources[306]="smiled83cdf35";
		codes[307]="\ud83c\udf34";resources[307]="smiled83cdf34";
		codes[308]="\ud83c\udf32";resources[308]="smiled83cdf32";
		codes[309]="\ud83c\udf33";resources[309]="smiled83cdf33";
		codes[310]="\ud83c\udf30";resources[310]="smiled83cdf30";
		codes[311]="\ud83c\udf31";resources[311]="smiled83cdf31"; strings[311]="рассада";
		codes[312]="\ud83c\udf3c";resources[312]="smile70";
		codes[313]="\ud83c\udf10";resources[313]="emoji_1f310";
		codes[314]="\ud83c\udf1e";resources[314]="smiled83cdf1e"; strings[314]="солнце с лицом";
		codes[315]="\ud83c\udf1d";resources[315]="smiled83cdf1d";
		codes[316]="\ud83c\udf1a";resources[316]="emoji_1f31a";
		codes[317]="\ud83c\udf11";resources[317]="emoji_1f311";
		codes[318]="\ud83c\udf12";resources[318]="emoji_1f312";
		codes[319]="\ud83c\udf13";resources[319]="emoji_1f313";
		codes[320]="\ud83c\udf14";resources[320]="emoji_1f314";
		codes[321]="\ud83c\udf15";resources[321]="emoji_1f315";
		codes[322]="\ud83c\udf16";resources[322]="emoji_1f316";
		codes[323]="\ud83c\udf17";resources[323]="emoji_1f317";
		codes[324]="\ud83c\udf18";resources[324]="emoji_1f318";
		codes[325]="\ud83c\udf1c";resources[325]="emoji_1f31c";
		codes[326]="\ud83c\udf1b";resources[326]="emoji_1f31b";
		codes[327]="\ud83c\udf19";resources[327]="emoji_1f319";
		codes[328]="\ud83c\udf0d";resources[328]="emoji_1f30d";
		codes[329]="\ud83c\udf0e";resources[329]="emoji_1f30e";
		codes[330]="\ud83c\udf0f";resources[330]="emoji_1f30f";
		codes[331]="\ud83c\udf0b";resources[331]="emoji_1f30b";
		codes[332]="\ud83c\udf0c";resources[332]="emoji_1f30c";
		codes[333]="\ud83c\udf20";resources[333]="emoji_1f320";
		codes[334]="\u2b50";resources[334]="emoji_2b50";
		codes[335]="\u2600";resources[335]="smile67"; strings[335]="солнце";
		codes[336]="\u26c5";resources[336]="smile34"; strings[336]="солнце за облаками";
		codes[337]="\u2601";resources[337]="smile2601"; strings[337]="облако";
		codes[338]="\u26a1";resources[338]="smile26a1"; strings[338]="молния";
		codes[339]="\u2614";resources[339]="emoji_2614"; strings[339]="зонт";
		codes[340]="\u2744";resources[340]="smile162"; strings[340]="снежинка";
		codes[341]="\u26c4";resources[341]="smile66"; strings[341]="снеговик";
		codes[342]="\ud83c\udf00";resources[342]="emoji_1f300";
		codes[343]="\ud83c\udf01";resources[343]="emoji_1f301";
		codes[344]="\ud83c\udf08";resources[344]="emoji_1f308"; strings[344]="радуга";
		codes[345]="\ud83c\udf0a";resources[345]="emoji_1f30a";
		// Index 346 (225 + 121) is the first entry of page 2.
		codes[346]="\ud83c\udf8d";resources[346]="smiled83cdf8d";
		codes[347]="\ud83d\udc9d";resources[347]="smiled83ddc9d";
		codes[348]="\ud83c\udf8e";resources[348]="smiled83cdf8e"; strings[348]="японские куклы";
		codes[349]="\ud83c\udf92";resources[349]="smiled83cdf92";
		codes[350]="\ud83c\udf93";resources[350]="smiled83cdf93";
		codes[351]="\ud83c\udf8f";resources[351]="smiled83cdf8f";
		codes[352]="\ud83c\udf86";resources[352]="emoji_1f386";
		codes[353]="\ud83c\udf87";resources[353]="emoji_1f387";
		codes[354]="\ud83c\udf90";resources[354]="smiled83cdf90";
		codes[355]="\ud83c\udf91";resources[355]="emoji_1f391";
		codes[356]="\ud83c\udf83";resources[356]="smile90";
		codes[357]="\ud83d\udc7b";resources[357]="smile111";
		codes[358]="\ud83c\udf85";resources[358]="smiled83cdf85"; strings[358]="дед мороз";
		codes[359]="\ud83c\udf84";resources[359]="smile44";
		codes[360]="\ud83c\udf81";resources[360]="smile42"; strings[360]="подарок";
		codes[361]="\ud83c\udf8b";resources[361]="smiled83cdf8b";
		codes[362]="\ud83c\udf89";resources[362]="smiled83cdf89"; strings[362]="хлопушка";
		codes[363]="\ud83c\udf8a";resources[363]="smiled83cdf8a";
		codes[364]="\ud83c\udf88";resources[364]="smiled83cdf88"; strings[364]="воздушный шарик";
		codes[365]="\ud83c\udf8c";resources[365]="smiled83cdf8c";
		codes[366]="\ud83d\udd2e";resources[366]="smiled83ddd2e";
		codes[367]="\ud83c\udfa5";resources[367]="emoji_1f3a5";
		codes[368]="\ud83d\udcf7";resources[368]="smiled83ddcf7";
		codes[369]="\ud83d\udcf9";resources[369]="smiled83ddcf9";
		codes[370]="\ud83d\udcfc";resources[370]="smiled83ddcfc";
		codes[371]="\ud83d\udcbf";resources[371]="smiled83ddcbf";
		codes[372]="\ud83d\udcc0";resources[372]="smiled83ddcc0";
		codes[373]="\ud83d\udcbd";resources[373]="smiled83ddcbd";
		codes[374]="\ud83d\udcbe";resources[374]="smiled83ddcbe";
		codes[375]="\ud83d\udcbb";resources[375]="smiled83ddcbb";
		codes[376]="\ud83d\udcf1";resources[376]="smiled83ddcf1";
		codes[377]="\u260e";resources[377]="smile260e";
		codes[378]="\ud83d\udcde";resources[378]="emoji_1f4de";
		codes[379]="\ud83d\udcdf";resources[379]="smiled83ddcdf";
		codes[380]="\ud83d\udce0";resources[380]="smiled83ddce0";
		codes[381]="\ud83d\udce1";resources[381]="smiled83ddce1";
		codes[382]="\ud83d\udcfa";resources[382]="smiled83ddcfa";
		codes[383]="\ud83d\udcfb";resources[383]="smiled83ddcfb";
		codes[384]="\ud83d\udd0a";resources[384]="emoji_1f50a";
		codes[385]="\ud83d\udd09";resources[385]="emoji_1f509";
		codes[386]="\ud83d\udd08";resources[386]="emoji_1f508";
		codes[387]="\ud83d\udd07";resources[387]="emoji_1f507";
		codes[388]="\ud83d\udd14";resources[388]="smiled83ddd14";
		codes[389]="\ud83d\udce2";resources[389]="smiled83ddce2"; strings[389]="громкоговоритель";
		codes[390]="\ud83d\udce3";resources[390]="emoji_1f4e3";
		codes[391]="\u23f3";resources[391]="smile64";
		codes[392]="\u231b";resources[392]="emoji_231b";
		codes[393]="\u23f0";resources[393]="smile23f0";
		codes[394]="\u231a";resources[394]="emoji_231a";
		codes[395]="\ud83d\udd13";resources[395]="emoji_1f513";
		codes[396]="\ud83d\udd12";resources[396]="emoji_1f512";
		codes[397]="\ud83d\udd0f";resources[397]="emoji_1f50f";
		codes[398]="\ud83d\udd10";resources[398]="emoji_1f510";
		codes[399]="\ud83d\udd11";resources[399]="smiled83ddd11";
		codes[400]="\ud83d\udd0e";resources[400]="smiled83ddd0e";
		codes[401]="\ud83d\udca1";resources[401]="smile123";
		codes[402]="\ud83d\udd26";resources[402]="smiled83ddd26";
		codes[403]="\ud83d\udd06";resources[403]="smiled83ddd06";
		codes[404]="\ud83d\udd05";resources[404]="emoji_1f505";
		codes[405]="\ud83d\udd0c";resources[405]="emoji_1f50c";
		codes[406]="\ud83d\udd0b";resources[406]="emoji_1f50b";
		codes[407]="\ud83d\udd0d";resources[407]="emoji_1f50d";
		codes[408]="\ud83d\udec0";resources[408]="smiled83ddec0";
		codes[409]="\ud83d\udebf";resources[409]="smiled83ddebf";
		codes[410]="\ud83d\udebd";resources[410]="smiled83ddebd";
		codes[411]="\ud83d\udd27";resources[411]="smiled83ddd27";
		codes[412]="\ud83d\udd29";resources[412]="smiled83ddd29";
		codes[413]="\ud83d\udd28";resources[413]="smiled83ddd28";
		codes[414]="\ud83d\udeaa";resources[414]="smiled83ddeaa";
		codes[415]="\ud83d\udeac";resources[415]="smiled83ddeac";
		codes[416]="\ud83d\udca3";resources[416]="smile124";
		codes[417]="\ud83d\udd2b";resources[417]="smiled83ddd2b"; strings[417]="пистолет";
		codes[418]="\ud83d\udd2a";resources[418]="smiled83ddd2a";
		codes[419]="\ud83d\udc8a";resources[419]="smiled83ddc8a";
		codes[420]="\ud83d\udc89";resources[420]="smiled83ddc89";
		codes[421]="\ud83d\udcb0";resources[421]="smiled83ddcb0";
		codes[422]="\ud83d\udcb4";resources[422]="smiled83ddcb4";
		codes[423]="\ud83d\udcb5";resources[423]="smiled83ddcb5";
		codes[424]="\ud83d\udcb7";resources[424]="smiled83ddcb7";
		codes[425]="\ud83d\udcb6";resources[425]="smiled83ddcb6";
		codes[426]="\ud83d\udcb3";resources[426]="smiled83ddcb3";
		codes[427]="\ud83d\udcb8";resources[427]="smiled83ddcb8";
		codes[428]="\ud83d\udcf2";resources[428]="emoji_1f4f2";
		codes[429]="\ud83d\udce7";resources[429]="emoji_1f4e7";
		codes[430]="\ud83d\udce5";resources[430]="emoji_1f4e5";
		codes[431]="\ud83d\udce4";resources[431]="emoji_1f4e4";
		codes[432]="\u2709";resources[432]="smile2709";
		codes[433]="\ud83d\udce9";resources[433]="emoji_1f4e9";
		codes[434]="\ud83d\udce8";resources[434]="emoji_1f4e8";
		codes[435]="\ud83d\udcef";resources[435]="smiled83ddcef";
		codes[436]="\ud83d\udceb";resources[436]="emoji_1f4eb";
		codes[437]="\ud83d\udcea";resources[437]="emoji_1f4ea";
		codes[438]="\ud83d\udcec";resources[438]="emoji_1f4ec";
		codes[439]="\ud83d\udced";resources[439]="smiled83ddced";
		codes[440]="\ud83d\udcee";resources[440]="smiled83ddcee";
		codes[441]="\ud83d\udce6";resources[441]="emoji_1f4e6";
		codes[442]="\ud83d\udcdd";resources[442]="smiled83ddcdd";
		codes[443]="\ud83d\udcc4";resources[443]="smiled83ddcc4";
		codes[444]="\ud83d\udcc3";resources[444]="emoji_1f4c3";
		codes[445]="\ud83d\udcd1";resources[445]="smiled83ddcd1";
		codes[446]="\ud83d\udcca";resources[446]="smiled83ddcca";
		codes[447]="\ud83d\udcc8";resources[447]="smiled83ddcc8";
		codes[448]="\ud83d\udcc9";resources[448]="smiled83ddcc9";
		codes[449]="\ud83d\udcdc";resources[449]="smiled83ddcdc";
		codes[450]="\ud83d\udccb";resources[450]="smiled83ddccb";
		codes[451]="\ud83d\udcc5";resources[451]="smiled83ddcc5";
		codes[452]="\ud83d\udcc6";resources[452]="emoji_1f4c6";
		codes[453]="\ud83d\udcc7";resources[453]="smiled83ddcc7";
		codes[454]="\ud83d\udcc1";resources[454]="emoji_1f4c1";
		codes[455]="\ud83d\udcc2";resources[455]="emoji_1f4c2";
		codes[456]="\u2702";resources[456]="smile2702";
		codes[457]="\ud83d\udccc";resources[457]="smiled83ddccc";
		codes[458]="\ud83d\udcce";resources[458]="smiled83ddcce";
		codes[459]="\u2712";resources[459]="emoji_2712";
		codes[460]="\u270f";resources[460]="smile270f";
		codes[461]="\ud83d\udccf";resources[461]="emoji_1f4cf";
		codes[462]="\ud83d\udcd0";resources[462]="smiled83ddcd0";
		codes[463]="\ud83d\udcd5";resources[463]="smiled83ddcd5";
		codes[464]="\ud83d\udcd7";resources[464]="smiled83ddcd7";
		codes[465]="\ud83d\udcd8";resources[465]="smiled83ddcd8";
		codes[466]="\ud83d\udcd9";resources[466]="smiled83ddcd9";
		codes[467]="\ud83d\udcd3";resources[467]="smiled83ddcd3";
		codes[468]="\ud83d\udcd4";resources[468]="smiled83ddcd4";
		codes[469]="\ud83d\udcd2";resources[469]="smiled83ddcd2";
		codes[470]="\ud83d\udcda";resources[470]="smiled83ddcda";
		codes[471]="\ud83d\udcd6";resources[471]="smiled83ddcd6";
		codes[472]="\ud83d\udd16";resources[472]="smiled83ddd16";
		codes[473]="\ud83d\udcdb";resources[473]="emoji_1f4db";
		codes[474]="\ud83d\udd2c";resources[474]="smiled83ddd2c";
		codes[475]="\ud83d\udd2d";resources[475]="smiled83ddd2d";
		codes[476]="\ud83d\udcf0";resources[476]="smiled83ddcf0";
		codes[477]="\ud83c\udfa8";resources[477]="smiled83cdfa8";
		codes[478]="\ud83c\udfac";resources[478]="smiled83cdfac";
		codes[479]="\ud83c\udfa4";resources[479]="smiled83cdfa4"; strings[479]="микрофон";
		codes[480]="\ud83c\udfa7";resources[480]="smiled83cdfa7";
		codes[481]="\ud83c\udfbc";resources[481]="emoji_1f3bc"; strings[481]="нотный ряд";
		codes[482]="\ud83c\udfb5";resources[482]="emoji_1f3b5"; strings[482]="музыкальная нота";
		codes[483]="\ud83c\udfb6";resources[483]="emoji_1f3b6"; strings[483]="несколько музыкальных нот";
		codes[484]="\ud83c\udfb9";resources[484]="smiled83cdfb9"; strings[484]="музыкальная клавиатура";
		codes[485]="\ud83c\udfbb";resources[485]="smiled83cdfbb"; strings[485]="скрипка";
		codes[486]="\ud83c\udfba";resources[486]="smiled83cdfba"; strings[486]="музыкальный инструмент труба";
		codes[487]="\ud83c\udfb7";resources[487]="smile94"; strings[487]="саксофон";
		codes[488]="\ud83c\udfb8";resources[488]="smile95"; strings[488]="гитара";
		codes[489]="\ud83d\udc7e";resources[489]="emoji_1f47e";
		codes[490]="\ud83c\udfae";resources[490]="emoji_1f3ae";
		codes[491]="\ud83c\udccf";resources[491]="emoji_1f0cf";
		codes[492]="\ud83c\udfb4";resources[492]="smiled83cdfb4";
		codes[493]="\ud83c\udc04";resources[493]="emoji_1f004";
		codes[494]="\ud83c\udfb2";resources[494]="smile93";
		codes[495]="\ud83c\udfaf";resources[495]="smiled83cdfaf";
		codes[496]="\ud83c\udfc8";resources[496]="smiled83cdfc8";
		codes[497]="\ud83c\udfc0";resources[497]="smile97";
		codes[498]="\u26bd";resources[498]="smile33";
		codes[499]="\u26be";resources[499]="smile65";
		codes[500]="\ud83c\udfbe";resources[500]="smile96";
		codes[501]="\ud83c\udfb1";resources[501]="smile92";
		codes[502]="\ud83c\udfc9";resources[502]="smiled83cdfc9";
		codes[503]="\ud83c\udfb3";resources[503]="smiled83cdfb3";
		codes[504]="\u26f3";resources[504]="smile26f3";
		codes[505]="\ud83d\udeb5";resources[505]="smiled83ddeb5";
		codes[506]="\ud83d\udeb4";resources[506]="smiled83ddeb4";
		codes[507]="\ud83c\udfc1";resources[507]="smile45";
		codes[508]="\ud83c\udfc7";resources[508]="smiled83cdfc7";
		codes[509]="\ud83c\udfc6";resources[509]="smile46";
		codes[510]="\ud83c\udfbf";resources[510]="smiled83cdfbf";
		codes[511]="\ud83c\udfc2";resources[511]="smiled83cdfc2";
		codes[512]="\ud83c\udfca";resources[512]="smiled83cdfca";
		codes[513]="\ud83c\udfc4";resources[513]="smiled83cdfc4";
		codes[514]="\ud83c\udfa3";resources[514]="smiled83cdfa3";
		codes[515]="\u2615";resources[515]="smile2615"; strings[515]="кружка коффе";
		codes[516]="\ud83c\udf75";resources[516]="smiled83cdf75";
		codes[517]="\ud83c\udf76";resources[517]="smiled83cdf76";
		codes[518]="\ud83c\udf7c";resources[518]="smiled83cdf7c";
		codes[519]="\ud83c\udf7a";resources[519]="smile37";
		codes[520]="\ud83c\udf7b";resources[520]="smile38";
		codes[521]="\ud83e\udd42";resources[521]="emoji_d83edd42"; strings[521]="бокалы шампанского";
		codes[522]="\ud83c\udf78";resources[522]="smiled83cdf78";
		codes[523]="\ud83c\udf79";resources[523]="smiled83cdf79";
		codes[524]="\ud83c\udf77";resources[524]="smiled83cdf77";
		codes[525]="\ud83e\udd43";resources[525]="emoji_d83edd43"; strings[525]="бокал виски";
		codes[526]="\ud83c\udf74";resources[526]="smiled83cdf74"; strings[526]="вилка и нож";
		codes[527]="\ud83c\udf55";resources[527]="smile86";
		codes[528]="\ud83c\udf54";resources[528]="smile85";
		codes[529]="\ud83c\udf5f";resources[529]="smiled83cdf5f";
		codes[530]="\ud83c\udf57";resources[530]="smile88";
		codes[531]="\ud83c\udf56";resources[531]="smile87";
		codes[532]="\ud83c\udf5d";resources[532]="smiled83cdf5d";
		codes[533]="\ud83c\udf5b";resources[533]="smiled83cdf5b";
		codes[534]="\ud83c\udf64";resources[534]="smiled83cdf64";
		codes[535]="\ud83c\udf71";resources[535]="smiled83cdf71";
		codes[536]="\ud83c\udf63";resources[536]="smiled83cdf63";
		codes[537]="\ud83c\udf65";resources[537]="smiled83cdf65";
		codes[538]="\ud83c\udf59";resources[538]="emoji_1f359";
		codes[539]="\ud83c\udf58";resources[539]="emoji_1f358";
		codes[540]="\ud83c\udf5a";resources[540]="smiled83cdf5a";
		codes[541]="\ud83c\udf5c";resources[541]="smiled83cdf5c";
		codes[542]="\ud83c\udf72";resources[542]="smiled83cdf72";
		codes[543]="\ud83c\udf62";resources[543]="smiled83cdf62";
		codes[544]="\ud83c\udf61";resources[544]="smiled83cdf61";
		codes[545]="\ud83c\udf73";resources[545]="smiled83cdf73";
		codes[546]="\ud83c\udf5e";resources[546]="smiled83cdf5e";
		codes[547]="\ud83c\udf69";resources[547]="smile89";
		codes[548]="\ud83c\udf6e";resources[548]="smiled83cdf6e"; strings[548]="пудинг";
		codes[549]="\ud83c\udf66";resources[549]="smiled83cdf66";
		codes[550]="\ud83c\udf68";resources[550]="smiled83cdf68";
		codes[551]="\ud83c\udf67";resources[551]="smiled83cdf67";
		codes[552]="\ud83c\udf82";resources[552]="smile43"; strings[552]="праздничный торт";
		codes[553]="\ud83c\udf70";resources[553]="smiled83cdf70";
		codes[554]="\ud83c\udf6a";resources[554]="smiled83cdf6a";
		codes[555]="\ud83c\udf6b";resources[555]="smiled83cdf6b";
		codes[556]="\ud83c\udf6c";resources[556]="smiled83cdf6c";
		codes[557]="\ud83c\udf6d";resources[557]="smile77";
		codes[558]="\ud83c\udf2f";resources[558]="emoji_d83cdf2f"; strings[558]="шаурма";
		codes[559]="\ud83c\udf6f";resources[559]="smiled83cdf6f";
		codes[560]="\ud83c\udf4e";resources[560]="smile75";
		codes[561]="\ud83c\udf4f";resources[561]="smile76";
		codes[562]="\ud83c\udf4a";resources[562]="smile72";
		codes[563]="\ud83c\udf4b";resources[563]="smile73"; strings[563]="лимон";
		codes[564]="\ud83c\udf52";resources[564]="smile41"; strings[564]="вишня";
		codes[565]="\ud83c\udf47";resources[565]="smiled83cdf47"; strings[565]="виноград";
		codes[566]="\ud83c\udf49";resources[566]="smile81";
		codes[567]="\ud83c\udf53";resources[567]="smile84";
		codes[568]="\ud83c\udf51";resources[568]="smile83";
		codes[569]="\ud83c\udf48";resources[569]="smiled83cdf48";
		codes[570]="\ud83c\udf4c";resources[570]="smile36";
		codes[571]="\ud83c\udf50";resources[571]="smile82";
		codes[572]="\ud83c\udf4d";resources[572]="smile74";
		codes[573]="\ud83c\udf60";resources[573]="smiled83cdf60";
		codes[574]="\ud83c\udf46";resources[574]="smile80";
		codes[575]="\ud83c\udf45";resources[575]="smile40";
		codes[576]="\ud83c\udf3d";resources[576]="smile71";
		codes[577]="\u26b0";resources[577]="emoji_26b0"; strings[577]="гроб";
		// Index 578 (346 + 232) is the first entry of page 3.
		codes[578]="\ud83c\udfe0";resources[578]="emoji_1f3e0";
		codes[579]="\ud83c\udfe1";resources[579]="emoji_1f3e1";
		codes[580]="\ud83c\udfeb";resources[580]="emoji_1f3eb";
		codes[581]="\ud83c\udfe2";resources[581]="emoji_1f3e2";
		codes[582]="\ud83c\udfe3";resources[582]="emoji_1f3e3";
		codes[583]="\ud83c\udfe5";resources[583]="emoji_1f3e5";
		codes[584]="\ud83c\udfe6";resources[584]="smile98";
		codes[585]="\ud83c\udfea";resources[585]="emoji_1f3ea";
		codes[586]="\ud83c\udfe9";resources[586]="emoji_1f3e9";
		codes[587]="\ud83c\udfe8";resources[587]="emoji_1f3e8";
		codes[588]="\ud83d\udc92";resources[588]="smiled83ddc92";
		codes[589]="\u26ea";resources[589]="smile26ea";
		codes[590]="\ud83c\udfec";resources[590]="emoji_1f3ec";
		codes[591]="\ud83c\udfe4";resources[591]="emoji_1f3e4";
		codes[592]="\ud83c\udf07";resources[592]="emoji_1f307";
		codes[593]="\ud83c\udf06";resources[593]="emoji_1f306";
		codes[594]="\ud83c\udfef";resources[594]="emoji_1f3ef";
		codes[595]="\ud83c\udff0";resources[595]="emoji_1f3f0";
		codes[596]="\u26fa";resources[596]="emoji_26fa";
		codes[597]="\ud83c\udfed";resources[597]="emoji_1f3ed";
		codes[598]="\ud83d\uddfc";resources[598]="emoji_1f5fc";
		codes[599]="\ud83d\uddfe";resources[599]="emoji_1f5fe";
		codes[600]="\ud83d\uddfb";resources[600]="emoji_1f5fb";
		codes[601]="\ud83c\udf04";resources[601]="emoji_1f304";
		codes[602]="\ud83c\udf05";resources[602]="emoji_1f305";
		codes[603]="\ud83c\udf03";resources[603]="emoji_1f303";
		codes[604]="\ud83d\uddfd";resources[604]="emoji_1f5fd"; strings[604]="статуя свободы";
		codes[605]="\ud83c\udf09";resources[605]="emoji_1f309";
		codes[606]="\ud83c\udfa0";resources[606]="emoji_1f3a0";
		codes[607]="\ud83c\udfa1";resources[607]="emoji_1f3a1";
		codes[608]="\u26f2";resources[608]="emoji_26f2";
		codes[609]="\ud83c\udfa2";resources[609]="emoji_1f3a2";
		codes[610]="\ud83d\udea2";resources[610]="emoji_1f6a2";
		codes[611]="\u26f5";resources[611]="smile26f5";
		codes[612]="\ud83d\udea4";resources[612]="smiled83ddea4";
		codes[613]="\ud83d\udea3";resources[613]="smiled83ddea3";
		codes[614]="\u2693";resources[614]="emoji_2693";
		codes[615]="\ud83d\ude80";resources[615]="smiled83dde80";
		codes[616]="\u2708";resources[616]="smile2708";
		codes[617]="\ud83d\udcba";resources[617]="smiled83ddcba";
		codes[618]="\ud83d\ude81";resources[618]="smiled83dde81";
		// Flag entries are two surrogate pairs, four chars in all, which is exactly the length of
		// the "xxxx" placeholder used when non-blind text is rewritten.
		codes[619]="\ud83d\ude82";resources[619]="smiled83dde82";
		codes[620]="\ud83d\ude8a";resources[620]="smiled83dde8a";
		codes[621]="\ud83d\ude89";resources[621]="emoji_1f689";
		codes[622]="\ud83d\ude9e";resources[622]="smiled83dde9e";
		codes[623]="\ud83d\ude86";resources[623]="smiled83dde86";
		codes[624]="\ud83d\ude84";resources[624]="smiled83dde84";
		codes[625]="\ud83d\ude85";resources[625]="smiled83dde85";
		codes[626]="\ud83d\ude88";resources[626]="smiled83dde88";
		codes[627]="\ud83d\ude87";resources[627]="smiled83dde87";
		codes[628]="\ud83d\ude9d";resources[628]="smiled83dde9d";
		codes[629]="\ud83d\ude8b";resources[629]="emoji_1f68b";
		codes[630]="\ud83d\ude83";resources[630]="smiled83dde83";
		codes[631]="\ud83d\ude8e";resources[631]="smiled83dde8e";
		codes[632]="\ud83d\ude8c";resources[632]="smiled83dde8c";
		codes[633]="\ud83d\ude8d";resources[633]="smiled83dde8d";
		codes[634]="\ud83d\ude99";resources[634]="smiled83dde99";
		codes[635]="\ud83d\ude98";resources[635]="smiled83dde98";
		codes[636]="\ud83d\ude97";resources[636]="smiled83dde97";
		codes[637]="\ud83d\ude95";resources[637]="smiled83dde95";
		codes[638]="\ud83d\ude96";resources[638]="smiled83dde96";
		codes[639]="\ud83d\ude9b";resources[639]="smiled83dde9b";
		codes[640]="\ud83d\ude9a";resources[640]="smiled83dde9a";
		codes[641]="\ud83d\udea8";resources[641]="smiled83ddea8";
		codes[642]="\ud83d\ude93";resources[642]="smiled83dde93";
		codes[643]="\ud83d\ude94";resources[643]="smiled83dde94";
		codes[644]="\ud83d\ude92";resources[644]="smiled83dde92";
		codes[645]="\ud83d\ude91";resources[645]="smiled83dde91";
		codes[646]="\ud83d\ude90";resources[646]="smiled83dde90";
		codes[647]="\ud83d\udeb2";resources[647]="emoji_1f6b2";
		codes[648]="\ud83d\udea1";resources[648]="smiled83ddea1";
		codes[649]="\ud83d\ude9f";resources[649]="smiled83dde9f";
		codes[650]="\ud83d\udea0";resources[650]="smiled83ddea0";
		codes[651]="\ud83d\ude9c";resources[651]="smiled83dde9c";
		codes[652]="\ud83d\udc88";resources[652]="smiled83ddc88";
		codes[653]="\ud83d\ude8f";resources[653]="smiled83dde8f";
		codes[654]="\ud83c\udfab";resources[654]="smiled83cdfab";
		codes[655]="\ud83d\udea6";resources[655]="emoji_1f6a6";
		codes[656]="\ud83d\udea5";resources[656]="emoji_1f6a5";
		codes[657]="\u26a0";resources[657]="smile26a0";
		codes[658]="\ud83d\udea7";resources[658]="smiled83ddea7";
		codes[659]="\ud83d\udd30";resources[659]="emoji_1f530";
		codes[660]="\u26fd";resources[660]="smile26fd";
		codes[661]="\ud83c\udfee";resources[661]="emoji_1f3ee";
		codes[662]="\ud83c\udfb0";resources[662]="smiled83cdfb0";
		codes[663]="\u2668";resources[663]="emoji_2668";
		codes[664]="\ud83d\uddff";resources[664]="smiled83dddff";
		codes[665]="\ud83c\udfaa";resources[665]="smile91";
		codes[666]="\ud83c\udfad";resources[666]="smiled83cdfad";
		codes[667]="\ud83d\udccd";resources[667]="smiled83ddccd";
		codes[668]="\ud83d\udea9";resources[668]="emoji_1f6a9";
		codes[669]="\ud83c\uddef\ud83c\uddf5";resources[669]="smiled83cddefd83cddf5";
		codes[670]="\ud83c\uddf0\ud83c\uddf7";resources[670]="smiled83cddf0d83cddf7";
		codes[671]="\ud83c\udde9\ud83c\uddea";resources[671]="smiled83cdde9d83cddea";
		codes[672]="\ud83c\udde8\ud83c\uddf3";resources[672]="smiled83cdde8d83cddf3";
		codes[673]="\ud83c\uddfa\ud83c\uddf8";resources[673]="smiled83cddfad83cddf8";
		codes[674]="\ud83c\uddeb\ud83c\uddf7";resources[674]="smiled83cddebd83cddf7";
		codes[675]="\ud83c\uddea\ud83c\uddf8";resources[675]="smiled83cddead83cddf8";
		codes[676]="\ud83c\uddee\ud83c\uddf9";resources[676]="smiled83cddeed83cddf9";
		codes[677]="\ud83c\uddf7\ud83c\uddfa";resources[677]="smiled83cddf7d83cddfa"; strings[677]="россия";
		codes[678]="\ud83c\uddec\ud83c\udde7";resources[678]="smiled83cddecd83cdde7";
		// Asset names are used verbatim, so each name, with or without an underscore, must match
		// the PNG file name in assets exactly.
		codes[679]="\ud83c\uddfa\ud83c\udde6";resources[679]="emojid83cddfad83cdde6";
		codes[680]="\ud83c\udde7\ud83c\uddfe";resources[680]="emojid83cdde7d83cddfe"; strings[680]="белоруссия";
		codes[681]="\ud83c\uddf0\ud83c\uddff";resources[681]="emojid83cddf0d83cddff"; strings[681]="казахстан";
		codes[682]="\ud83c\uddee\ud83c\uddf1";resources[682]="emojid83cddeed83cddf1"; strings[682]="израиль";
		codes[683]="\ud83c\uddf9\ud83c\uddf7";resources[683]="emojid83cddf9d83cddf7"; strings[683]="турция";
		// Index 684 (578 + 106) is the first entry of the last page, which holds the remaining 203
		// entries. These keycap codes begin with a plain ASCII char, so that char enters
		// beginnings, and any message containing it passes checkIfSmilesExist and goes through the
		// full search.
		codes[684]="1\u20e3";resources[684]="emoji_0031";
		codes[685]="2\u20e3";resources[685]="emoji_0032";
		codes[686]="3\u20e3";resources[686]="emoji_0033";
		codes[687]="4\u20e3";resources[687]="emoji_0034";
		codes[688]="5\u20e3";resources[688]="emoji_0035";
		codes[689]="6\u20e3";resources[689]="emoji_0036";
		codes[690]="7\u20e3";resources[690]="emoji_0037";
		codes[691]="8\u20e3";resources[691]="emoji_0038";
		codes[692]="9\u20e3";resources[692]="emoji_0039";
		codes[693]="0\u20e3";resources[693]="emoji_0030";
		codes[694]="\ud83d\udd1f";resources[694]="emoji_1f51f";
		codes[695]="\ud83d\udd22";resources[695]="emoji_1f522";
		codes[696]="#\u20e3";resources[696]="emoji_0023";
		codes[697]="\ud83d\udd23";resources[697]="emoji_1f523";
		codes[698]="\u2b06";resources[698]="emoji_2b06"; strings[698]="стрелка вверх";
		codes[699]="\u2b07";resources[699]="emoji_2b07"; strings[699]="стрелка вниз";
		codes[700]="\u2b05";resources[700]="emoji_2b05"; strings[700]="стрелка влево";
		codes[701]="\u27a1";resources[701]="emoji_27a1"; strings[701]="стрелка вправо";
		codes[702]="\ud83d\udd20";resources[702]="emoji_1f520";
		codes[703]="\ud83d\udd21";resources[703]="emoji_1f521";
		codes[704]="\ud83d\udd24";resources[704]="emoji_1f524";
		codes[705]="\u2197";resources[705]="emoji_2197";
		codes[706]="\u2196";resources[706]="emoji_2196";
		codes[707]="\u2198";resources[707]="emoji_2198";
		codes[708]="\u2199";resources[708]="emoji_2199";
		codes[709]="\u2194";resources[709]="emoji_2194";
		codes[710]="\u2195";resources[710]="emoji_2195";
		codes[711]="\ud83d\udd04";resources[711]="emoji_1f504";
		codes[712]="\u25c0";resources[712]="emoji_25c0"; strings[712]="стрелка влево";
		codes[713]="\u25b6";resources[713]="emoji_25b6"; strings[713]="стрелка вправо";
		codes[714]="\ud83d\udd3c";resources[714]="emoji_1f53c"; strings[714]="стрелка вверх";
		codes[715]="\ud83d\udd3d";resources[715]="emoji_1f53d"; strings[715]="стрелка вниз";
		codes[716]="\u21a9";resources[716]="emoji_21a9";
		codes[717]="\u21aa";resources[717]="emoji_21aa";
		codes[718]="\u2139";resources[718]="emoji_2139";
		codes[719]="\u23ea";resources[719]="emoji_23ea";
		codes[720]="\u23e9";resources[720]="emoji_23e9";
		codes[721]="\u23eb";resources[721]="emoji_23eb";
		codes[722]="\u23ec";resources[722]="emoji_23ec";
		codes[723]="\u2935";resources[723]="emoji_2935";
		codes[724]="\u2934";resources[724]="emoji_2934";
		codes[725]="\ud83c\udd97";resources[725]="emoji_1f197"; strings[725]="окей";
		codes[726]="\ud83d\udd00";resources[726]="emoji_1f500";
		codes[727]="\ud83d\udd01";resources[727]="emoji_1f501";
		codes[728]="\ud83d\udd02";resources[728]="emoji_1f502";
		codes[729]="\ud83c\udd95";resources[729]="emoji_1f195";
		codes[730]="\ud83c\udd99";resources[730]="emoji_1f199";
		codes[731]="\ud83c\udd92";resources[731]="emoji_1f192";
		codes[732]="\ud83c\udd93";resources[732]="emoji_1f193";
		codes[733]="\ud83c\udd96";resources[733]="emoji_1f196";
		codes[734]="\ud83d\udcf6";resources[734]="emoji_1f4f6";
		codes[735]="\ud83c\udfa6";resources[735]="emoji_1f3a6";
		codes[736]="\ud83c\ude01";resources[736]="emoji_1f201";
		codes[737]="\ud83c\ude2f";resources[737]="emoji_1f22f";
		codes[738]="\ud83c\ude33";resources[738]="emoji_1f233";
		codes[739]="\ud83c\ude35";resources[739]="emoji_1f235";
		codes[740]="\ud83c\ude32";resources[740]="emoji_1f232";
		codes[741]="\ud83c\ude34";resources[741]="emoji_1f234";
		codes[742]="\ud83c\ude50";resources[742]="emoji_1f250";
		codes[743]="\ud83c\ude39";resources[743]="emoji_1f239";
		codes[744]="\ud83c\ude3a";resources[744]="emoji_1f23a";
		codes[745]="\ud83c\ude36";resources[745]="emoji_1f236";
		codes[746]="\ud83c\ude1a";resources[746]="emoji_1f21a";
		codes[747]="\ud83d\udebb";resources[747]="emoji_1f6bb";
		codes[748]="\ud83d\udeb9";resources[748]="emoji_1f6b9";
		codes[749]="\ud83d\udeba";resources[749]="emoji_1f6ba";
		codes[750]="\ud83d\udebc";resources[750]="emoji_1f6bc";
		codes[751]="\ud83d\udebe";resources[751]="emoji_1f6be";
		codes[752]="\ud83d\udeb0";resources[752]="emoji_1f6b0";
		codes[753]="\ud83d\udeae";resources[753]="emoji_1f6ae";
		codes[754]="\ud83c\udd7f";resources[754]="emoji_1f17f";
		codes[755]="\u267f";resources[755]="emoji_267f";
		codes[756]="\ud83d\udead";resources[756]="emoji_1f6ad";
		codes[757]="\ud83c\ude37";resources[757]="emoji_1f237";
		codes[758]="\ud83c\ude38";resources[758]="emoji_1f238";
		codes[759]="\ud83c\ude02";resources[759]="emoji_1f202";
		codes[760]="\u24c2";resources[760]="emoji_24c2";
		codes[761]="\ud83c\ude51";resources[761]="emoji_1f251";
		codes[762]="\u3299";resources[762]="emoji_3299";
		codes[763]="\u3297";resources[763]="emoji_3297";
		codes[764]="\ud83c\udd91";resources[764]="emoji_1f191";
		codes[765]="\ud83c\udd98";resources[765]="emoji_1f198";
		codes[766]="\ud83c\udd94";resources[766]="emoji_1f194";
		codes[767]="\ud83d\udeab";resources[767]="emoji_1f6ab";
		codes[768]="\ud83d\udd1e";resources[768]="smile167";
		codes[769]="\ud83d\udcf5";resources[769]="emoji_1f4f5";
		codes[770]="\ud83d\udeaf";resources[770]="emoji_1f6af";
		codes[771]="\ud83d\udeb1";resources[771]="emoji_1f6b1";
		codes[772]="\ud83d\udeb3";resources[772]="emoji_1f6b3";
		codes[773]="\ud83d\udeb7";resources[773]="emoji_1f6b7";
		codes[774]="\ud83d\udeb8";resources[774]="emoji_1f6b8";
		codes[775]="\u26d4";resources[775]="smile26d4";
		codes[776]="\u2733";resources[776]="emoji_2733";
		codes[777]="\u2747";resources[777]="emoji_2747";
		codes[778]="\u274e";resources[778]="emoji_274e";
		codes[779]="\u2705";resources[779]="emoji_2705";
		codes[780]="\u2734";resources[780]="emoji_2734";
		codes[781]="\ud83d\udc9f";resources[781]="smiled83ddc9f";
		codes[782]="\ud83c\udd9a";resources[782]="emoji_1f19a";
		codes[783]="\ud83d\udcf3";resources[783]="emoji_1f4f3";
		codes[784]="\ud83d\udcf4";resources[784]="emoji_1f4f4";
		codes[785]="\ud83c\udd70";resources[785]="emoji_1f170";
		codes[786]="\ud83c\udd71";resources[786]="emoji_1f171";
		codes[787]="\ud83c\udd8e";resources[787]="emoji_1f18e";
		codes[788]="\ud83c\udd7e";resources[788]="emoji_1f17e";
		codes[789]="\ud83d\udca0";resources[789]="emoji_1f4a0";
		codes[790]="\u27bf";resources[790]="emoji_27bf";
		codes[791]="\u267b";resources[791]="smile267b";
		codes[792]="\u2648";resources[792]="emoji_2648";
		codes[793]="\u2649";resources[793]="emoji_2649";
		codes[794]="\u264a";resources[794]="emoji_264a";
		codes[795]="\u264b";resources[795]="emoji_264b";
		codes[796]="\u264c";resources[796]="emoji_264c";
		codes[797]="\u264d";resources[797]="emoji_264d";
		codes[798]="\u264e";resources[798]="emoji_264e";
		codes[799]="\u264f";resources[799]="emoji_264f";
		codes[800]="\u2650";resources[800]="emoji_2650";
		codes[801]="\u2651";resources[801]="emoji_2651";
		codes[802]="\u2652";resources[802]="emoji_2652";
		codes[803]="\u2653";resources[803]="emoji_2653";
		codes[804]="\u26ce";resources[804]="emoji_26ce";
		codes[805]="\ud83d\udd2f";resources[805]="emoji_1f52f";
		codes[806]="\ud83c\udfe7";resources[806]="emoji_1f3e7";
		codes[807]="\ud83d\udcb9";resources[807]="emoji_1f4b9";
		codes[808]="\ud83d\udcb2";resources[808]="emoji_1f4b2";
		codes[809]="\ud83d\udcb1";resources[809]="emoji_1f4b1";
		codes[810]="\u00a9";resources[810]="emoji_00a9"; strings[810]="копирайт";
		codes[811]="\u00ae";resources[811]="emoji_00ae";
		codes[812]="\u2122";resources[812]="emoji_2122";
		codes[813]="\u303d";resources[813]="emoji_303d";
		codes[814]="\u3030";resources[814]="emoji_3030";
		codes[815]="\ud83d\udd1d";resources[815]="emoji_1f51d";
		codes[816]="\ud83d\udd1a";resources[816]="emoji_1f51a";
		codes[817]="\ud83d\udd19";resources[817]="emoji_1f519";
		codes[818]="\ud83d\udd1b";resources[818]="emoji_1f51b";
		codes[819]="\ud83d\udd1c";resources[819]="emoji_1f51c";
		codes[820]="\u274c";resources[820]="emoji_274c";
		codes[821]="\u2b55";resources[821]="emoji_2b55";
		codes[822]="\u2757";resources[822]="emoji_2757"; strings[822]="восклицательный знак";
		codes[823]="\u2753";resources[823]="emoji_2753"; strings[823]="вопросительный знак";
		codes[824]="\u2755";resources[824]="emoji_2755";
		codes[825]="\u2754";resources[825]="emoji_2754";
		codes[826]="\ud83d\udd03";resources[826]="emoji_1f503";
		codes[827]="\ud83d\udd5b";resources[827]="emoji_1f55b";
		codes[828]="\ud83d\udd67";resources[828]="emoji_1f567";
		codes[829]="\ud83d\udd50";resources[829]="emoji_1f550";
		codes[830]="\ud83d\udd5c";resources[830]="emoji_1f55c";
		codes[831]="\ud83d\udd51";resources[831]="emoji_1f551";
		codes[832]="\ud83d\udd5d";resources[832]="emoji_1f55d";
		codes[833]="\ud83d\udd52";resources[833]="emoji_1f552";
		codes[834]="\ud83d\udd5e";resources[834]="emoji_1f55e";
		codes[835]="\ud83d\udd53";resources[835]="emoji_1f553";
		codes[836]="\ud83d\udd5f";resources[836]="emoji_1f55f";
		codes[837]="\ud83d\udd54";resources[837]="emoji_1f554";
		codes[838]="\ud83d\udd60";resources[838]="emoji_1f560";
		codes[839]="\ud83d\udd55";resources[839]="emoji_1f555";
		codes[840]="\ud83d\udd56";resources[840]="emoji_1f556";
		codes[841]="\ud83d\udd57";resources[841]="emoji_1f557";
		codes[842]="\ud83d\udd58";resources[842]="emoji_1f558";
		codes[843]="\ud83d\udd59";resources[843]="emoji_1f559";
		codes[844]="\ud83d\udd5a";resources[844]="emoji_1f55a";
		codes[845]="\ud83d\udd61";resources[845]="emoji_1f561";
		codes[846]="\ud83d\udd62";resources[846]="emoji_1f562";
		codes[847]="\ud83d\udd63";resources[847]="emoji_1f563";
		codes[848]="\ud83d\udd64";resources[848]="emoji_1f564";
		codes[849]="\ud83d\udd65";resources[849]="emoji_1f565";
		codes[850]="\ud83d\udd66";resources[850]="emoji_1f566";
		codes[851]="\u2716";resources[851]="emoji_2716";
		codes[852]="\u2795";resources[852]="emoji_2795";
		codes[853]="\u2796";resources[853]="emoji_2796";
		codes[854]="\u2797";resources[854]="emoji_2797";
		codes[855]="\u2660";resources[855]="emoji_2660";
		codes[856]="\u2665";resources[856]="emoji_2665";
		codes[857]="\u2663";resources[857]="emoji_2663";
		codes[858]="\u2666";resources[858]="emoji_2666";
		codes[859]="\ud83d\udcae";resources[859]="emoji_1f4ae";
		codes[860]="\ud83d\udcaf";resources[860]="emoji_1f4af";
		codes[861]="\u2714";resources[861]="emoji_2714";
		codes[862]="\u2611";resources[862]="emoji_2611";
		codes[863]="\ud83d\udd18";resources[863]="emoji_1f518";
		codes[864]="\ud83d\udd17";resources[864]="emoji_1f517";
		codes[865]="\u27b0";resources[865]="emoji_27b0";
		codes[866]="\ud83d\udd31";resources[866]="smiled83ddd31";
		codes[867]="\ud83d\udd32";resources[867]="emoji_1f532";
		codes[868]="\ud83d\udd33";resources[868]="emoji_1f533";
		codes[869]="\u25fc";resources[869]="emoji_25fc";
		codes[870]="\u25fb";resources[870]="emoji_25fb";
		codes[871]="\u25fe";resources[871]="emoji_25fe";
		codes[872]="\u25fd";resources[872]="emoji_25fd";
		codes[873]="\u25aa";resources[873]="emoji_25aa";
		codes[874]="\u25ab";resources[874]="emoji_25ab";
		codes[875]="\ud83d\udd3a";resources[875]="emoji_1f53a";
		codes[876]="\u2b1c";resources[876]="emoji_2b1c";
		codes[877]="\u2b1b";resources[877]="emoji_2b1b";
		codes[878]="\u26ab";resources[878]="emoji_26ab";
		codes[879]="\u26aa";resources[879]="emoji_26aa";
		codes[880]="\ud83d\udd34";resources[880]="emoji_1f534";
		codes[881]="\ud83d\udd35";resources[881]="emoji_1f535";
		codes[882]="\ud83d\udd3b";resources[882]="emoji_1f53b";
		codes[883]="\ud83d\udd36";resources[883]="emoji_1f536";
		codes[884]="\ud83d\udd37";resources[884]="emoji_1f537";
		codes[885]="\ud83d\udd38";resources[885]="emoji_1f538";
		codes[886]="\ud83d\udd39";resources[886]="emoji_1f539";
		
		// Default preferences are read through the application object, because no Context is
		// passed to a static initializer.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		
		// Must run after the table lines, since it overwrites ten of the names they set. The
		// default of false keeps the table's own names.
		SmileHelper.replaceVkSmiles(sp.getBoolean("smiles_vk", false));
		
		// A set collapses the many codes that share a first char. 150 is only the initial
		// capacity, not a limit.
		Set<Character> beginnings_set = new HashSet<Character>(150);
		for (String code : codes){
			// Only charAt(0) is needed for the indexOf pre-check; every code must be non-empty or
			// this line throws.
			beginnings_set.add(code.charAt(0));
		}
		// Copied into a plain char array so checkIfSmilesExist can loop without boxing. The order
		// follows HashSet iteration and carries no meaning.
		beginnings = new char[beginnings_set.size()];
		i= 0;
		for (char beginning : beginnings_set){
			beginnings[i++]=beginning;
		}
		
		// getDimension returns pixels as a float, and the cast truncates it.
		size = (int)KApplication.current.getResources().getDimension(R.dimen.message_text_size);
        // Compound assignment on an int computes in double and truncates the result: 30 becomes 42
        // (x1.4), 19 becomes 26 (26.6 truncated), and 16 becomes 24 (x1.5). Text above 18 pixels
        // grows by the smaller factor.
        if (size > 18){
            size *=1.4;
        }
        else{
            size *=1.5;
        }
		
		// The scale is applied only when it is above 1, so a smaller text setting never shrinks
		// emojis below the base size; for example, 24 with a scale of 1.25 gives 30.
		if (ScaleTextView.scale > 1){
			size *= ScaleTextView.scale;
		}
	}
	
	/**
	 * Most-recent-first list of codes, null until getRecentSmiles loads it. After that, the same
	 * list object is returned and changed in place by setRecentSmileAndSave, so a caller holding
	 * it sees the updates.
	 */
	private static ArrayList<String> recent_smiles = null;
	
	/**
	 * Cheap pre-filter that returns true as soon as any code's first char appears in message. A
	 * false positive, such as an unlisted emoji sharing a high surrogate or a bare digit, only
	 * costs a full insertSmiles pass; false lets callers skip that pass entirely.
	 */
	private static boolean checkIfSmilesExist(String message){
		for (char beginning : beginnings){
			// indexOf(char) scans the whole message once per distinct first char, so the cost
			// grows with the message length times the size of beginnings.
			if (message.indexOf(beginning) != -1){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks once whether Build.MODEL ends in "S500C" and caches the result in is_riva;
	 * insertSmiles uses it together with the API level.
	 */
	private static boolean isRiva(){
		if (is_riva == null){
			is_riva = Build.MODEL.endsWith("S500C");
		}
		return is_riva;
	}
	
	/**
	 * Loads the list once from the "recent_smiles_codes" preference and returns the cached list on
	 * every later call. A missing or empty value gives an empty list.
	 */
	public static ArrayList<String> getRecentSmiles(Context context){
		if (recent_smiles == null){
			// Created before the try, so even when loading fails the field is non-null, possibly
			// partly filled, and it is not reloaded afterwards.
			recent_smiles = new ArrayList<String>();
			try{				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// Stored as one string of codes joined by ';', the format setRecentSmileAndSave
				// writes.
				String recent_smiles_str = sp.getString("recent_smiles_codes", "");
				if (Helper.isNotEmpty(recent_smiles_str)){					
					// split drops trailing empty strings, so "a;b" gives two entries; a code that
					// itself contained ';' would come back in pieces.
					String[] temp = recent_smiles_str.split(";");
					for (String str: temp){
						recent_smiles.add(str);							
					}					
				}
			}
			catch (Throwable ex) {
				// Errors are printed and reported, and the method still returns whatever was
				// loaded so far.
				ex.printStackTrace();
				Helper.reportError(ex);
			}			
		}
		return recent_smiles;
	}
	
	/**
	 * Builds a new list of code/asset pairs on each call, in the recent list's order. It does a
	 * linear scan of codes for every recent code, at most 30 x 887 comparisons. Recent codes no
	 * longer present in the table are silently dropped.
	 */
	public static ArrayList<ResCodePair> getRecentPairs(Context context){
		ArrayList<ResCodePair> result = new ArrayList<ResCodePair>();
		try{				
			ArrayList<String> recent = getRecentSmiles(context);
			for (String code : recent){
				// Uses the current resources[i], so a change made by replaceVkSmiles shows up in
				// the next call's pairs.
				for (int i=0; i<SmileHelper.codes.length; i++){
					if (SmileHelper.codes[i].equals(code)){
						ResCodePair code_p = new ResCodePair();
						code_p.code = code;
						code_p.res = SmileHelper.resources[i];
						result.add(code_p);
						// Stops at the first match; if two table entries held the same code, only
						// the earlier one would be used.
						break;
					}
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		// On an exception, the pairs built before it are still returned.
		return result;
	}
	
	/**
	 * Moves smile to the front, keeps at most 30 entries and writes the list back. The list is
	 * loaded first when needed, so the stored history is extended rather than replaced by a
	 * one-entry list.
	 */
	public static void setRecentSmileAndSave(Context context, String smile){
		try{
			if (recent_smiles == null){
				getRecentSmiles(context);
			}
			
			// remove(Object) deletes only the first equal entry. As long as codes arrive through
			// this method, each code appears at most once.
			if (recent_smiles.contains(smile)){
				recent_smiles.remove(smile);
			}
			// Position 0 is the newest; a repeat use moves an existing code back to the front.
			recent_smiles.add(0, smile);
			
			// subList(30, size).clear() removes the oldest entries from the backing list itself;
			// for example, a 31st use drops the entry at index 30.
			if (recent_smiles.size() > 30){
				recent_smiles.subList(30, recent_smiles.size()).clear();
			}
			
			String recent_smiles_str = "";
			// Joins the entries with ';' only between them, so the codes a, b and c become "a;b;c"
			// with no trailing separator.
			for (int i=0; i < recent_smiles.size(); i++){
				recent_smiles_str += recent_smiles.get(i);
				// Requiring both conditions stops a separator from being added after the last
				// entry and after the 30th entry.
				if (i < recent_smiles.size() - 1 && i < 29){
					recent_smiles_str += ";";
				}
				// Caps the output at 30 entries even if the list were longer; after the trim above
				// it never is.
				if (i>=29){
					break;
				}
			}
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// commit writes synchronously and blocks the calling thread until the preference file
			// is saved.
			sp.edit().putString("recent_smiles_codes",recent_smiles_str).commit();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	/**
	 * Returns whether accessibility is enabled on the device and logs the value. insertSmiles
	 * stores the result in blind the first time it runs.
	 */
	public static boolean initBlind(Context context){
		// A Context is required to reach the system service, which is why blind cannot be set in
		// the static block.
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
	    boolean isAccessibilityEnabled = am.isEnabled();
	    Log.i("Kate.SmileHelper", "isAccessibilityEnabled="+isAccessibilityEnabled);
	    return isAccessibilityEnabled;
	}

    /**
     * Reads "replace_smiles" on every call, default true, through KApplication.current. When it is
     * false, insertSmiles keeps the original characters but still places the images.
     */
    public static boolean addSmileDescriptions() {
        Context context = KApplication.current;
        SharedPreferences sp_main = PreferenceManager.getDefaultSharedPreferences(context);
        boolean add_descr= sp_main.getBoolean("replace_smiles",true);
        return add_descr;
    }

    /**
     * Scans msg for each code in table order and, for every hit, may rewrite text, then sets an
     * ImageSpan over the hit. msg must hold the same characters as text on entry, because indices
     * found in msg are applied to text. Text is rewritten only when four conditions hold: the
     * caller passes true, the model/API check allows it, the preference allows it, and either
     * blind is true or the API level is 15 or lower. Otherwise the original code stays under the
     * image.
     */
    public static void insertSmiles(Context context, String msg, Editable text, boolean replaceTextWithSmile) {
		try{
			// The first call decides blind for the rest of the process; getReplaceString depends
			// on it being set.
			if (blind == null){
				blind = initBlind(context);
			}
            // On a model ending in "S500C" running API 22, text is never rewritten.
            if (isRiva() && Build.VERSION.SDK_INT == 22){
				replaceTextWithSmile = false;
			}
            // Sighted users on API 16 and later keep the original characters under the span, so
            // copying the text still yields the emoji.
            if (!blind && Build.VERSION.SDK_INT > 15){
                replaceTextWithSmile = false;
            }
            // The user preference can switch rewriting off in every mode.
            if (!addSmileDescriptions()){
                replaceTextWithSmile = false;
            }
			// Codes are handled one at a time in table order, and each one searches the whole
			// current msg.
			for (int i=0; i < codes.length; i++){
				String code = codes[i];
				// start is the resume point for indexOf. It moves past each span just set, so the
				// same hit is not matched again and every later occurrence is still found.
				int start = 0;
				int index = 0;
				while ((index = msg.indexOf(code, start)) != -1){
					// For a blind user this is the prefix plus any description; otherwise it is
					// "xxxx".
					String replace = getReplaceString(i);
					if (replaceTextWithSmile){
						// In blind mode, the code is swapped for the whole description, so a
						// two-char code at index 0 becomes "смайл смех". Otherwise, only the first
						// code.length() chars of "xxxx" go in: a two-char code becomes "xx" and a
						// flag becomes "xxxx". Keeping the length the same keeps every later index
						// in msg valid, so codes may be at most four chars long.
						text.replace(index, index + code.length(), replace, 0, blind ? replace.length() : code.length());
						// The length changed, so msg is refreshed from text; later indexOf calls
						// then use positions in the rewritten text.
						if (blind){
							msg = text.toString();
						}
					}
					// A cache hit reuses the decoded bitmap; a miss reads resources[i] + ".png"
					// from assets and stores the result under that name.
					Bitmap bitmap = cache.get(resources[i]);
					if (bitmap == null){
						// A missing asset throws here, and the catch below ends the whole pass, so
						// later hits and later codes get no span.
						InputStream in = context.getAssets().open(resources[i]+".png");
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
						// Only hits reach this point, so the cache fills in order of use and
						// evicts the least recently used name when an eleventh is added.
						cache.put(resources[i], bitmap);
					}
					
					// A new drawable is made for each hit, so spans do not share bounds state even
					// when they share a cached bitmap.
					BitmapDrawable d = new BitmapDrawable(context.getResources(),bitmap);
					// Square bounds of size pixels; the ImageSpan draws the drawable in place of
					// the chars it covers.
					d.setBounds(0, 0, size, size);
					ImageSpan span = new ImageSpan(d);
					// The span must cover exactly the chars now at index: the description when
					// blind text was rewritten, otherwise the original code or its same-length
					// placeholder.
					if (replaceTextWithSmile && blind){
						start = index + replace.length();
					}
					else{
						start = index +code.length();
					}
					// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
					// image.
					text.setSpan(span, index, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		catch (Throwable ex){			
			ex.printStackTrace();
			// The report includes msg, which in blind mode may already hold partly rewritten text.
			Helper.reportError(ex, msg);
		}
	}
	
	/**
	 * Edits the given builder in place and returns the same object, with or without spans.
	 */
	public static SpannableStringBuilder getSmiledText(Context context, SpannableStringBuilder text) {		
		String msg = text.toString();
		// Skips the full per-code search when no code can be present.
		if (!checkIfSmilesExist(msg)){
			return text;
		}
		insertSmiles(context, msg, text, true);
		return text;
	}
	
	/**
	 * Returns the String itself when no code can be present; otherwise it returns a new
	 * SpannableStringBuilder with the spans. Callers get a CharSequence either way and must not
	 * assume it is spannable.
	 */
	public static CharSequence getSmiledText(Context context, String msg) {
		if (!checkIfSmilesExist(msg)){
			return msg;
		}
		// A builder is needed because spans and replace work only on a spannable, editable copy.
		SpannableStringBuilder text = new SpannableStringBuilder(msg);
		insertSmiles(context, msg, text, true);
		return text;
	}
	
	/**
	 * Simulates one press of the delete key on editText. Only ACTION_DOWN is dispatched, with no
	 * matching ACTION_UP. A null editText does nothing, and a failure during dispatch is reported
	 * instead of thrown.
	 */
	public static void sendBackspace(EditText editText){
		if (editText != null){
			try{
				editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));			
			}
			catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
	}
	
	/**
	 * Gives the text that takes the place of the code at position. blind must already be non-null,
	 * because the Boolean is unboxed at the if.
	 */
	public static String getReplaceString(int position){		
		// The non-blind placeholder. insertSmiles copies only as many chars of it as the code is
		// long.
		String replace = "xxxx";
		// In blind mode the result is the prefix, plus a space and strings[position] when one is
		// set; for example, position 81 has no description and yields the prefix alone.
		if (blind){
			replace = SmileHelper.prefix;
			if (strings[position] != null){
				replace += " "+strings[position];
			}		
		}
		return replace;
	}
	
	/**
	 * A code together with the asset name it maps to at the moment getRecentPairs built the pair.
	 */
	public static class ResCodePair {
		public String code;
		public String res;
	}
	/**
	 * Switches ten fixed slots between two sets of asset names. Both branches write the same
	 * indices, so calling with false restores the names the table assigns. The static block calls
	 * it with the saved "smiles_vk" value; a later call affects only images loaded afterwards,
	 * because spans already set keep their drawables.
	 */
	public static void replaceVkSmiles(boolean vk) {
		if (vk){
			// The "_vk" names need matching PNG files in assets, or insertSmiles stops at the
			// first hit on one of these slots.
			resources[1]="smile02_vk"; 
			resources[4]="smile148_vk"; 
			resources[11]="smile05_vk"; 
			resources[18]="smile09_vk"; 
			resources[21]="smile12_vk"; 
			resources[56]="smile10_vk"; 
			resources[57]="smile156_vk"; 
			resources[31]="smile15_vk"; 
			resources[43]="smile22_vk"; 
			resources[14]="smile23_vk";
		}
		else{
			// Each name here must equal the one the table assigns to the same index, or switching
			// back would leave a different image than at startup.
			resources[1]="smile02"; 
			resources[4]="smile148"; 
			resources[11]="smile05"; 
			resources[18]="smile09"; 
			resources[21]="smile12"; 
			resources[56]="smile10"; 
			resources[57]="smile156"; 
			resources[31]="smile15"; 
			resources[43]="smile22"; 
			resources[14]="smile23";
		}
	}
}
