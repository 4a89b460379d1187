// Stand-in for Paper's API (not served here): a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener {
}
