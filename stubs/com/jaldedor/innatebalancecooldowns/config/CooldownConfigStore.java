// Stand-in for the companion cooldown mod's CooldownConfigStore: cooldowns configured per technique,
// ability and variant, which the host side fills.
package com.jaldedor.innatebalancecooldowns.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CooldownConfigStore {
    public enum Variant {
        BASE, CHANT, FLOW, MAX;

        public String id() {
            return name().toLowerCase();
        }
    }

    public record Entry(String technique, int abilityId, Variant variant, double cooldown) {
    }

    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    private CooldownConfigStore() {
    }

    public static List<Entry> entries() {
        return List.copyOf(ENTRIES);
    }

    /** Host side: configures a cooldown in seconds. */
    public static void put(Entry entry) {
        ENTRIES.add(entry);
    }

    /** Host side: forgets every configured cooldown. */
    public static void clear() {
        ENTRIES.clear();
    }

    /** The variants the cast's flags ask for, most specific first, then base; -1 if none is configured. */
    public static double getBestCooldown(String technique, int abilityId, boolean chant, boolean flow, boolean maxOutput) {
        List<Variant> wanted = new ArrayList<>();
        if (maxOutput) wanted.add(Variant.MAX);
        if (flow) wanted.add(Variant.FLOW);
        if (chant) wanted.add(Variant.CHANT);
        wanted.add(Variant.BASE);
        for (Variant variant : wanted) {
            for (Entry entry : ENTRIES) {
                if (entry.technique().equals(technique) && entry.abilityId() == abilityId && entry.variant() == variant) {
                    return entry.cooldown();
                }
            }
        }
        return -1.0;
    }
}
