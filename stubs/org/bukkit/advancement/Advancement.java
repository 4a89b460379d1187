// Stand-in for Paper's API (not served here): an advancement a player completed.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

import org.bukkit.NamespacedKey;

public interface Advancement {

    NamespacedKey getKey();

    AdvancementDisplay getDisplay();
}
