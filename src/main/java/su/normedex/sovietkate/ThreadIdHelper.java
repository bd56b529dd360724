/*
 * Packs a chat id or a user id into one long thread id and unpacks it. Positive values up to
 * 2000000000 are chats, and user ids are stored negated. Negative user ids from 0 down to
 * MAX_NEGATIVE_USER_ID are shifted down by a further 1000000000. Example: user 5 becomes -5 and
 * user -3 becomes -1000000003, and both decode back through getUserId.
 */
package su.normedex.sovietkate;

//contains methods for combined-id

public class ThreadIdHelper {
	static int MAX_NEGATIVE_USER_ID = -2000000000;
	
	//returns 0 if threadId is not chat
	public static long getChatId(long threadId)
	{
		if (isUser(threadId)) return 0;
		else return threadId;
	}
	public static long getUserId(long threadId)
	{
		if (isUser(threadId)){
			if (threadId < -1000000000)
				return threadId+1000000000;
			else
				return -threadId;
		}
		else return 0;
	}	

	public static boolean isUser(long threadId)
	{
		return threadId < 0 || threadId > -MAX_NEGATIVE_USER_ID;
	}
	public static long makeThreadId(Long chatId, Long userId)
	{
		if (chatId != null && chatId > 0)
			return chatId;
		else if (userId != null) {
			if (userId < 0 && userId >= MAX_NEGATIVE_USER_ID) {
				return userId - 1000000000;
			}
			else
				return -userId;
		}
		else return 0;
	}
}
