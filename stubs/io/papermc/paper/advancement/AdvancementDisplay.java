// Stand-in for Paper's API (not served here): an advancement's display; a hidden one (a recipe) has none.
package io.papermc.paper.advancement;

public interface AdvancementDisplay {
}
