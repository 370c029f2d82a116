/* Stand-in for the Paper server API (see README.md): whoever runs a command: a player or the console. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
