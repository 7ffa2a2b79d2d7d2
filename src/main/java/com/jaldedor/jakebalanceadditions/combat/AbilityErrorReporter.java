package com.jaldedor.jakebalanceadditions.combat;

import com.jaldedor.jakebalanceadditions.config.JbaSettings;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a Cursed Fate procedure in isolation so one crashing move cannot break the ability system.
 *
 * A throwing procedure is turned into a log line naming the failure, instead of an exception
 * that propagates out of the cast.
 */
public final class AbilityErrorReporter {

    /**
     * Holds only static members and is never instantiated.
     */
    private AbilityErrorReporter() {}

    private static final Logger LOGGER = LogManager.getLogger("JakeBalanceAdditions");
    /**
     * Keys are "procedure|exception class|message". The set is never cleared, so it grows with
     * each distinct failure. HashSet is not thread-safe, so every access synchronizes on it.
     */
    private static final Set<String> REPORTED = new HashSet<>();

    /**
     * @return true if the body ran cleanly, false if it threw.
     */
    public static boolean report(String procedureName, Entity caster, Runnable body) {
        try {
            body.run();
            return true;
        } catch (Throwable failure) {
            // A null message concatenates as "null", so the key stays stable. Messages that embed
            // changing values make a new key each time, and each new key prints a full trace.
            String key = procedureName + "|" + failure.getClass().getName() + "|" + failure.getMessage();
            boolean first;
            synchronized (REPORTED) {
                first = REPORTED.add(key);
            }

            // Only print the stack trace once per distinct failure. The ability can be cast many
            // times and each cast re-throws this; full traces on every cast fill the log.
            if (first) {
                LOGGER.error("=======================================================================");
                LOGGER.error("[JBA] Cursed Fate procedure '{}' FAILED. This is NOT Jake Balance", procedureName);
                LOGGER.error("[JBA] Additions -- the stack trace below names the mod responsible.");
                LOGGER.error("[JBA] A 'for invalid dist DEDICATED_SERVER' message means that mod");
                LOGGER.error("[JBA] touches a client-only class on a server, which kills the ability.");
                LOGGER.error("=======================================================================", failure);
            }

            // Only player casters get the chat line, and only while gate debug is on. Other
            // casters are reported in the log alone.
            if (JbaSettings.gateDebug() && caster instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237113_("§c[JBA] " + procedureName + " threw "
                        + failure.getClass().getSimpleName() + " -- see server log"), false);
            }
            return false;
        }
    }
}
