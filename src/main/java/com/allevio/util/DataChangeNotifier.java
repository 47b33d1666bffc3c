package com.allevio.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide static broadcaster. The set holds each listener until it is removed or cleared, so
 * a registrant must call removeListener during cleanup or it will go on being notified.
 */
public class DataChangeNotifier {

    // All registered listeners (controllers, components, etc.)
    private static final Set<DataChangeListener> listeners = ConcurrentHashMap.newKeySet();

    private static final Logger logger = LoggerFactory.getLogger(DataChangeNotifier.class);

    /**
     * Interface that all data change listeners must implement
     */
    public interface DataChangeListener {
        /**
         * Called when data changes
         * 
         * @param changeType Type of change (PIECE_ADDED, PIECE_UPDATED, etc.)
         * @param entityId   ID of changed entity (null if not applicable)
         */
        void onDataChanged(String changeType, String entityId);
    }

    /**
     * Register a listener to receive data change notifications
     */
    public static void addListener(DataChangeListener listener) {
        // Null is ignored. The set compares with equals/hashCode, so registering the same listener
        // twice still notifies it only once per change.
        if (listener != null) {
            listeners.add(listener);
            logger.debug("Added listener: {}", listener.getClass().getSimpleName());
        }
    }

    /**
     * Remove a listener (call in cleanup code)
     */
    public static void removeListener(DataChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            logger.debug("Removed listener: {}", listener.getClass().getSimpleName());
        }
    }

    /**
     * Notify all listeners that data has changed
     * 
     * @param changeType Type of change from ChangeTypes
     * @param entityId   ID of changed entity (null for bulk changes)
     */
    public static void notifyChange(String changeType, String entityId) {
        // entityId may be null for bulk changes; the log line then leaves out the entity part.
        logger.debug("Broadcasting {} {}", changeType, entityId != null ? "for entity: " + entityId : "");

        // Notify all listeners
        for (DataChangeListener listener : listeners) {
            // Each listener is isolated: an exception is logged and the loop moves on to the rest.
            // The concurrent key set iterates without ConcurrentModificationException, so a
            // callback may add or remove listeners during a broadcast. Such changes may or may not
            // be seen by this loop.
            try {
                listener.onDataChanged(changeType, entityId);
            } catch (Exception e) {
                logger.error("❌ Error notifying listener {}: {}",
                        listener.getClass().getSimpleName(), e.getMessage());
            }
        }

        // The set is counted after the loop, so this number reflects registrations at that moment,
        // not necessarily how many listeners were called.
        logger.debug("Notified {} listeners", listeners.size());
    }

    /**
     * Get count of registered listeners
     */
    public static int getListenerCount() {
        return listeners.size();
    }

    /**
     * Clear all listeners
     */
    public static void clearAllListeners() {
        listeners.clear();
        logger.debug("Cleared all listeners");
    }

    /**
     * Constants for different types of data changes
     */
    public static class ChangeTypes {
        // Core data changes
        public static final String PIECE_ADDED = "PIECE_ADDED";
        /**
         * Each value equals its constant name. notifyChange accepts any String, so a listener only
         * reacts to values spelled exactly as they are here.
         */
        public static final String PIECE_UPDATED = "PIECE_UPDATED";
        public static final String PIECE_DELETED = "PIECE_DELETED";

        public static final String MOVEMENT_ADDED = "MOVEMENT_ADDED";
        public static final String MOVEMENT_UPDATED = "MOVEMENT_UPDATED";
        public static final String MOVEMENT_DELETED = "MOVEMENT_DELETED";

        public static final String FACTORY_RESET_PIECE = "FACTORY_RESET_PIECE";
        public static final String FACTORY_RESET_MOVEMENT = "FACTORY_RESET_MOVEMENT";

        public static final String PRACTICE_REVIEW_ADDED = "PRACTICE_REVIEW_ADDED";

        public static final String CONCERT_ADDED = "CONCERT_ADDED";
        public static final String CONCERT_UPDATED = "CONCERT_UPDATED";
        public static final String CONCERT_DELETED = "CONCERT_DELETED";

        public static final String SETTINGS_CHANGED = "SETTINGS_CHANGED";

        public static final String CONCERT_CATEGORIES_NEED_SYNC = "CONCERT_CATEGORIES_NEED_SYNC";

        public static final String PLAN_LOADED = "PLAN_LOADED";

        // Session changes
        public static final String PLAN_GENERATED = "PLAN_GENERATED";
        public static final String PRACTICE_ITEM_COMPLETED = "PRACTICE_ITEM_COMPLETED";

        public static final String LICENSE_STATUS_CHANGED = "LICENSE_STATUS_CHANGED";
    }
}
