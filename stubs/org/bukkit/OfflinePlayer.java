// Stand-in for Paper's API (not served here): a player who may have left.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
