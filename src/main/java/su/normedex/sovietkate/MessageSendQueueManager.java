/*
 * Keeps one send queue per combination of uid, the current session's mid and user_id in a static
 * map, creating it on first request with that user's session.
 */
package su.normedex.sovietkate;

import java.util.HashMap;

public class MessageSendQueueManager {
    private static HashMap<String, MessageSendQueue> map=new HashMap<String, MessageSendQueue>();
    public static MessageSendQueue getQueue(long uid, long user_id){
        String key=uid+"_"+KApplication.session.getMid()+"_"+user_id;
        if (map.containsKey(key))
            return map.get(key);
        MessageSendQueue queue=new MessageSendQueue(KApplication.getSession(user_id));
        map.put(key, queue);
        return queue;
    }
}
