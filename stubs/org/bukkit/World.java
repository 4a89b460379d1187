// Stand-in for Paper's API (not served here): a world, compared with equals only.
package org.bukkit;

public interface World {
}
