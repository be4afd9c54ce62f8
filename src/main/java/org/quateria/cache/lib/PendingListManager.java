package org.quateria.cache.lib;

import java.util.ArrayList;

import org.quateria.kalimamq.message.KMessage;

public class PendingListManager {

    /*
        A message from the leader that is already in the client list moves to the store
        pending map, otherwise it is added to the leader list.
        A message from a client that is already in the leader list moves to the store
        pending map, otherwise it is added to the client list.
        Returns the messages that can be stored now, or null.
    */

    public static ArrayList<KMsg> process (KMsg kMsg, MemCache memCache, boolean fromLeader) {

        if (fromLeader) {
            if (kMsg.getType() == KMessage.LEADER_PUB ) {
                // LEADER_PUB messages are passed on directly
                ArrayList<KMsg> res = new ArrayList<KMsg>();
                res.add(kMsg);
                return res;
            }

            // if msg was in client list.
            if (memCache.wasClientPending(kMsg )) {
                memCache.removeClientPending(kMsg);
                memCache.getStorePendingMap().put(kMsg.getSequence(), kMsg);

                if (canSendStorePending(memCache)) {
                    return getListToStore (memCache);
                }
            }
            else {
                // no, it was not so add to leader list
                memCache.getLeaderPending().add(kMsg);
            }
        }
        else {
            // message was sent by a client
            if (memCache.wasLeaderPending(kMsg)) {
                KMsg msg = memCache.removeLeaderPending(kMsg);
                // a ttld message counts as pending without being in the leader list
                if (msg == null) msg = kMsg;

                memCache.getStorePendingMap().put(msg.getSequence(), msg);

                if (canSendStorePending(memCache)) {
                    return getListToStore (memCache);
                }
            }
            else {
                // if no so add to client list
                memCache.getClientPending().add(kMsg);
            }
        }

        return null;
    }

    // the store pending map can be written when the leader pending list is empty or when
    // the lowest sequence in the store pending map is below the sequence of the first
    // message in the leader pending list.

    private static boolean canSendStorePending(MemCache memCache) {

        long minSequenceInStorePending = memCache.getLowestSequenceInStorePendingMap();

        if (memCache.getLeaderPending().isEmpty()) {
            return true;
        }

        KMsg kMsg = KMsg.setMessage(memCache.getLeaderPending().iterator().next());

        if (minSequenceInStorePending < kMsg.getSequence())
            return true;
        else
            return false;
    }

    private static ArrayList<KMsg> getListToStore(MemCache memCache) {
        // build a list of the consecutive messages, in sequence order, that can be written to store
        // remove them from the store pending map as you go

        ArrayList<KMsg> toStore = new ArrayList<KMsg>();

        boolean sequenceOK = true;
        long lastSequence = -1;
        while (sequenceOK && !memCache.getStorePendingMap().isEmpty() ) {
            KMsg kMsg = KMsg.setMessage(memCache.getStorePendingMap().firstEntry().getValue());
            if (lastSequence == -1  || kMsg.getSequence() == lastSequence+1) {
                lastSequence = kMsg.getSequence();
                toStore.add(kMsg);

                memCache.getStorePendingMap().remove(kMsg.getSequence());
            }
            else {
                // stop at the first gap in the sequence
                break;
            }
        }
        return toStore;
    }

}
