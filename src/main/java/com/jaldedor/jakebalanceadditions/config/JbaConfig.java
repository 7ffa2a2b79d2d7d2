package com.jaldedor.jakebalanceadditions.config;

import com.jaldedor.jakebalanceadditions.maxbar.CustomUltBars;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * JSON persistence for the feature toggles and multipliers in {@link JbaSettings}, plus
 * the learned domain-ability ids, the learned domain technique names, and the custom
 * ult-slot assignments ({@link com.jaldedor.jakebalanceadditions.maxbar.CustomUltBars}).
 * <p>
 * One file, {@code config/jakebalanceadditions.json}, read at {@link #load()} and written
 * by {@link #save()} (or {@link #saveIfDirty()}). Unparsable entries are skipped rather
 * than failing the whole load, and anything missing keeps its default.
 */
public final class JbaConfig {

    private JbaConfig() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "jakebalanceadditions.json";
    /** Set once {@link #load()} has run; gates {@link #saveIfDirty()} so the file is
     *  never overwritten before it has been read. */
    private static volatile boolean loaded;
    private static volatile boolean dirty;

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /** Called by {@link JbaSettings} setters — marks pending changes without writing
     *  to disk. */
    public static void markDirty() {
        dirty = true;
    }

    /** Read settings + learned abilities from disk; creates the file on first run. */
    public static synchronized void load() {
        // Set before the file is read, so a setting changed later is saved even when the file
        // failed to parse.
        loaded = true;
        Path path = file();
        if (!Files.exists(path)) {
            // First run: write out the file so there is a template to edit.
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // A root that is not a JSON object throws here. The catch then keeps whatever values
            // were already in memory.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Every setter below calls markDirty, so loading alone marks the config dirty. The
            // flag is cleared again once all entries are applied.
            JbaSettings.setUltBarsEnabled(bool(root, "ultBarsEnabled", true));
            JbaSettings.setDomainBarEnabled(bool(root, "domainBarEnabled", true));
            JbaSettings.setHitStunEnabled(bool(root, "hitStunEnabled", true));
            JbaSettings.setLevelHealthEnabled(bool(root, "levelHealthEnabled", true));
            JbaSettings.setModEnabled(bool(root, "modEnabled", true));
            // Out-of-range or non-finite multipliers are clamped by the JbaSettings setters, not
            // here.
            JbaSettings.setUltMultiplier(number(root, "ultMultiplier", 1.0));
            JbaSettings.setDomainMultiplier(number(root, "domainMultiplier", 1.0));
            JbaSettings.setHitStunMultiplier(number(root, "hitStunMultiplier", 1.0));

            List<Integer> ids = new ArrayList<>();
            if (root.has("learnedDomainAbilities") && root.get("learnedDomainAbilities").isJsonArray()) {
                for (JsonElement element : root.getAsJsonArray("learnedDomainAbilities")) {
                    try {
                        // Entries that are not numbers are dropped one by one, and the remaining
                        // ids are still kept.
                        ids.add(element.getAsInt());
                    } catch (RuntimeException ignored) {
                        // A bad hand-edited entry should not lose the rest.
                    }
                }
            }
            List<String> techniques = new ArrayList<>();
            if (root.has("learnedDomainTechniques") && root.get("learnedDomainTechniques").isJsonArray()) {
                for (JsonElement element : root.getAsJsonArray("learnedDomainTechniques")) {
                    try {
                        techniques.add(element.getAsString());
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            // Called even when both keys are absent, in which case it gets two empty lists.
            MaxMoveBarManager.restoreLearnedDomains(ids, techniques);

            if (root.has("customUltBars") && root.get("customUltBars").isJsonArray()) {
                for (JsonElement element : root.getAsJsonArray("customUltBars")) {
                    try {
                        JsonObject entry = element.getAsJsonObject();
                        String slotId = entry.get("slot").getAsString();
                        // A slot id that matches no custom bar type is ignored. A missing
                        // abilityId, label or colour field throws, so the whole entry is skipped.
                        // requiresMaxOutput is optional and defaults to false.
                        for (MaxMoveBarType type : MaxMoveBarType.values()) {
                            if (type.isCustom() && type.id().equals(slotId)) {
                                CustomUltBars.assign(type, new CustomUltBars.Assignment(
                                        entry.get("abilityId").getAsInt(),
                                        entry.get("label").getAsString(),
                                        entry.get("fillColor").getAsInt(),
                                        entry.get("outlineColor").getAsInt(),
                                        entry.has("requiresMaxOutput") && entry.get("requiresMaxOutput").getAsBoolean()));
                            }
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            // Reached only after every entry has been applied. It undoes the dirty marks left by
            // the setters above.
            dirty = false;
        } catch (IOException | RuntimeException e) {
            // A broken config must not take the client down. Nothing is pending, so the file is
            // left for the user to mend until a setting changes.
            dirty = false;
        }
    }

    /** Write the current settings + learned abilities to disk. */
    public static synchronized void save() {
        try {
            // Cleared before the snapshot, so a change made while it is written stays pending.
            dirty = false;
            JsonObject root = new JsonObject();
            // Written for people editing the file. load() never reads it back.
            root.addProperty("_comment", "Jake Balance Additions. learnedDomainAbilities is "
                    + "filled in automatically the first time each kit casts a Domain Expansion; "
                    + "you can also add ids by hand or with /jba domainbar addability <id>.");
            root.addProperty("ultBarsEnabled", JbaSettings.ultBarsEnabled());
            root.addProperty("domainBarEnabled", JbaSettings.domainBarEnabled());
            root.addProperty("hitStunEnabled", JbaSettings.hitStunEnabled());
            root.addProperty("levelHealthEnabled", JbaSettings.levelHealthEnabled());
            root.addProperty("modEnabled", JbaSettings.modEnabled());
            root.addProperty("ultMultiplier", JbaSettings.ultMultiplier());
            root.addProperty("domainMultiplier", JbaSettings.domainMultiplier());
            root.addProperty("hitStunMultiplier", JbaSettings.hitStunMultiplier());
            JsonArray ids = new JsonArray();
            for (int id : MaxMoveBarManager.learnedDomainAbilities()) {
                ids.add(id);
            }
            root.add("learnedDomainAbilities", ids);
            JsonArray techniques = new JsonArray();
            for (String technique : MaxMoveBarManager.learnedDomainTechniques()) {
                techniques.add(technique);
            }
            root.add("learnedDomainTechniques", techniques);

            JsonArray custom = new JsonArray();
            CustomUltBars.all().forEach((type, assignment) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("slot", type.id());
                entry.addProperty("abilityId", assignment.abilityId);
                entry.addProperty("label", assignment.label);
                entry.addProperty("fillColor", assignment.fillColor);
                entry.addProperty("outlineColor", assignment.outlineColor);
                entry.addProperty("requiresMaxOutput", assignment.requiresMaxOutput);
                custom.add(entry);
            });
            root.add("customUltBars", custom);

            Path path = file();
            // The Forge config directory may not exist yet.
            Files.createDirectories(path.getParent());
            // The writer replaces the existing file contents.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException | RuntimeException e) {
            // Non-fatal: the settings stay in memory, and dirty is set again so saveIfDirty
            // tries again.
            dirty = true;
        }
    }

    /** Persist only if there is something unsaved AND a load already happened. */
    public static void saveIfDirty() {
        // Read without the lock, while save() itself is synchronized. A load that never ran blocks
        // any write.
        if (dirty && loaded) {
            save();
        }
    }

    /**
     * A missing key or a value of the wrong type both give the fallback.
     */
    private static boolean bool(JsonObject root, String key, boolean fallback) {
        try {
            return root.has(key) ? root.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Same rule as bool: a missing key or a value that is not a number gives the fallback.
     */
    private static double number(JsonObject root, String key, double fallback) {
        try {
            return root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
