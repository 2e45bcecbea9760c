// Part of the Paper server stand-in.
package org.bukkit.event;

public interface Listener {
}
