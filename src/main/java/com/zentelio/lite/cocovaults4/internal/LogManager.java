package com.zentelio.lite.cocovaults4.internal;

import com.zentelio.lite.cocovaults4.Main;

import java.util.logging.Logger;

import org.bukkit.ChatColor;

/**
 * Writes the plugin's console lines through the plugin logger, which is safe to call from any
 * thread. Debug lines go out at FINE, below the console's level, so they reach only the server log.
 */
public class LogManager {

    private final Logger logger;

    public LogManager(Main plugin) {
        this.logger = plugin.getLogger();
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warning(String message) {
        logger.warning(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void success(String message) {
        // A colour code before the text tints the whole console line; spigotMC, polymart and
        // builtByBit differ from info only in their colour.
        logger.info(ChatColor.GREEN + message);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void spigotMC(String message) {
        logger.info(ChatColor.GOLD + message);
    }

    public void polymart(String message) {
        logger.info(ChatColor.AQUA + message);
    }

    public void builtByBit(String message) {
        logger.info(ChatColor.BLUE + message);
    }
}
