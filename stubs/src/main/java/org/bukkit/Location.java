/* Stand-in for the Paper server API (see README.md): a place in a world. */
package org.bukkit;

public record Location(World world) {}
