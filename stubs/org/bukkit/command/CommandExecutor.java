// Stand-in for Paper's API (not served here): what runs a plug-in's commands.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
