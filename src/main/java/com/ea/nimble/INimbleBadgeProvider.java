package com.ea.nimble;

/**
 * Handed in by the game to set and read the app badge count in place of the badge notification.
 */
public interface INimbleBadgeProvider {
    Error setBadgeCount(int badgeCount, String title, String message);

    int getBadgeCount();
}
