// Stand-in for Paper's API (not served here): a player or the console; sendMessage(Component) is Audience's.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
