/*
 * Checks the mixin configs against the compiled classes: the main one must list exactly the @Mixin
 * classes of its package, seventeen in all, and the dist-fix one only its own mixin and plugin.
 * Both sides become sorted name sets before they are compared.
 */
package com.jaldedor.jakebalanceadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldedor.jakebalanceadditions.distfix.CursedFateDistFixPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

class ResourcesTest {
    /**
     * Matched against ASM's invisibleAnnotations, the annotations kept in the class file but not
     * at run time.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    private static JsonObject config(String name) throws IOException {
        try (InputStream in = ResourcesTest.class.getResourceAsStream("/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static Set<String> listed(JsonObject config) {
        // The TreeSet drops duplicates, so a name listed twice in the config counts once in the
        // size check below.
        Set<String> names = new TreeSet<>();
        for (JsonElement name : config.getAsJsonArray("mixins")) {
            names.add(name.getAsString());
        }
        return names;
    }

    /** Names of the classes in a package folder that carry @Mixin (read from the class files). */
    private static Set<String> mixinClasses(String pkg) throws Exception {
        Path folder = Path.of(ResourcesTest.class.getResource("/" + pkg.replace('.', '/')).toURI());
        Set<String> names = new TreeSet<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                ClassNode node = new ClassNode();
                // Each entry in the folder is parsed as a class file; SKIP_CODE omits method
                // bodies, as only annotations are read.
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                boolean mixin = node.invisibleAnnotations != null
                        && node.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals(MIXIN));
                // A file without @Mixin passes only if its name has a $, as nested classes such as
                // Outer$Inner do.
                assertTrue(mixin || file.getFileName().toString().contains("$"), file + " has no @Mixin");
                if (mixin) {
                    // Cuts the internal name after its last slash, so a/b/FooMixin becomes
                    // FooMixin, the form the config lists.
                    names.add(node.name.substring(node.name.lastIndexOf('/') + 1));
                }
            }
        }
        return names;
    }

    @Test
    void theMainConfigListsEveryMixinOfItsPackage() throws Exception {
        JsonObject main = config("jakebalanceadditions.mixins.json");
        // Fails in both directions: a class the config does not list, or a listed name with no
        // @Mixin class.
        assertEquals(mixinClasses(main.get("package").getAsString()), listed(main));
        assertEquals(17, listed(main).size());
    }

    @Test
    void theDistFixHasAConfigOfItsOwnWithItsPlugin() throws Exception {
        JsonObject dist = config("jakebalanceadditions.distfix.mixins.json");
        assertEquals(Set.of("CursedFateDistFixMixin"), listed(dist));
        assertEquals(CursedFateDistFixPlugin.class.getName(), dist.get("plugin").getAsString());
    }
}
