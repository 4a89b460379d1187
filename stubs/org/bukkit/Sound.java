// Stand-in for Paper's API (not served here): the sounds that chatX's config names by default.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP,
    UI_TOAST_CHALLENGE_COMPLETE
}
