/*
 * Lets a caller receive messages one KMsg at a time through a single method.
 */
package org.quateria.cache.lib;

public interface HistoryCallback {

	void  onMessageReaded(KMsg message); 

}
