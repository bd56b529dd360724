package com.elvaza.utils;

import java.util.Locale;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;

/**
 * Recognises a common question by its words, so that the answer can be shown before the question
 * is sent. The first type whose words are found wins.
 */
public class AnswerParser {

	public static AnswerType parse(String message) {
		if (message == null)
			return AnswerType.UNKNOWN;
		String m = message.toLowerCase(Locale.getDefault());
		if (containsAny(m, "невидим", "оффлайн", "офлайн", "offline", "не в сети"))
			return AnswerType.OFFLINE;
		if (containsAny(m, "музык", "аудио", "песн", "трек")
				&& containsAny(m, "фон", "сверн", "свёрн", "останавлива", "выключа"))
			return AnswerType.BACKGROUND_MUSIC;
		if (containsAny(m, "уведомлен", "оповещен"))
			return AnswerType.NOTIFICATIONS;
		if (containsAny(m, "кэш", "кеш", "много места", "памят"))
			return AnswerType.CACHE;
		return AnswerType.UNKNOWN;
	}

	private static boolean containsAny(String text, String... words) {
		for (String w : words)
			if (text.contains(w))
				return true;
		return false;
	}

	/**
	 * Null for UNKNOWN.
	 */
	public static String getAnswer(AnswerType type) {
		switch (type) {
			case OFFLINE:
				return "Режим невидимки включается в настройках: «Обновление данных» → «Статус «в сети»». "
						+ KApplication.current.getString(R.string.offline_explain);
			case BACKGROUND_MUSIC:
				return "Время прослушивания музыки, пока приложение свёрнуто, ограничено. Когда лимит исчерпан, воспроизведение в фоне останавливается. Откройте приложение, чтобы продолжить слушать.";
			case NOTIFICATIONS:
				return "Проверьте, что уведомления включены в настройках приложения (раздел «Уведомления»), а в системных настройках телефона приложению разрешены уведомления и работа в фоне. Для мгновенной доставки сообщений посмотрите раздел «Обновление данных» → «Мгновенные сообщения».";
			case CACHE:
				return "Загруженные картинки и данные хранятся в кэше на устройстве. Его размер задаётся, а сам кэш очищается в настройках, раздел «Кэш и резервная копия».";
			default:
				return null;
		}
	}
}
