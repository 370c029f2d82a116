/* Stand-in for the Paper server API (see README.md): the order in which handlers run. */
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGHEST
}
