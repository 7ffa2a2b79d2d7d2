/*
 * Checks that the dist-fix mixin plugin replaces each reference to the client player class in a
 * target class with the common Player class on a dedicated server. It also checks that the class
 * is left untouched on a client, or when the jba.distfix property is FALSE. procedure() builds the
 * target class with the client class in fields, signatures, throws, instructions, an
 * invokedynamic, a catch block and a local variable. apply() drives the plugin, and text() prints
 * the class so references can be counted as plain text. The dist and the property are global, so
 * reset() restores both after each test.
 */
package com.jaldedor.jakebalanceadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jakebalanceadditions.distfix.CursedFateDistFixPlugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.util.TraceClassVisitor;

class DistFixTest {
    private static final String CLIENT = "net/minecraft/client/player/AbstractClientPlayer";
    private static final String TARGET = "cursedfate.procedures.TrueRedStartProcedure";
    private static final String MIXIN = "com.jaldedor.jakebalanceadditions.distfix.CursedFateDistFixMixin";

    @AfterEach
    void reset() {
        // Client is the dist the second test relies on for its first half without setting it.
        FMLLoader.setDist(Dist.CLIENT);
        System.clearProperty("jba.distfix");
    }

    /** A class holding every kind of reference to the client player class. */
    private static ClassNode procedure() {
        ClassNode node = new ClassNode();
        node.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "cursedfate/procedures/TrueRedStartProcedure", null, "java/lang/Object", null);
        node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE, "player", "L" + CLIENT + ";", null, null));
        node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE, "players", "Ljava/util/List;", "Ljava/util/List<L" + CLIENT + ";>;", null));
        // The method signature and the throws array carry the client class too, so the rewrite
        // must reach method metadata as well as the descriptor.
        MethodNode method = new MethodNode(Opcodes.ACC_STATIC, "execute", "(L" + CLIENT + ";F)V",
                "(L" + CLIENT + ";F)V", new String[] {CLIENT});
        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();
        method.instructions.add(start);
        method.instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, CLIENT));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CLIENT, "getSkin", "()L" + CLIENT + ";"));
        method.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, CLIENT, "self", "L" + CLIENT + ";"));
        // The invokedynamic holds the client class in its own descriptor, in both Type bootstrap
        // arguments and in the implementation handle's descriptor; the metafactory handle's
        // descriptor holds none.
        method.instructions.add(new InvokeDynamicInsnNode("run", "(L" + CLIENT + ";)Ljava/lang/Runnable;",
                new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory", "()V", false),
                Type.getType("(L" + CLIENT + ";)V"),
                new Handle(Opcodes.H_INVOKESTATIC, node.name, "lambda$execute$0", "(L" + CLIENT + ";)V", false),
                Type.getType("(L" + CLIENT + ";)V")));
        method.instructions.add(end);
        method.instructions.add(new InsnNode(Opcodes.RETURN));
        method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, end, CLIENT));
        method.localVariables = List.of(new LocalVariableNode("p", "L" + CLIENT + ";", "L" + CLIENT + ";", start, end, 0));
        node.methods.add(method);
        return node;
    }

    private static String text(ClassNode node) {
        StringWriter out = new StringWriter();
        node.accept(new TraceClassVisitor(new PrintWriter(out)));
        return out.toString();
    }

    private static boolean apply(ClassNode node) {
        CursedFateDistFixPlugin plugin = new CursedFateDistFixPlugin();
        // Calls run in the order onLoad, shouldApplyMixin, preApply. preApply runs even when
        // shouldApplyMixin says no, so the client case also proves that preApply alone changes
        // nothing there.
        plugin.onLoad("com.jaldedor.jakebalanceadditions.distfix");
        boolean applies = plugin.shouldApplyMixin(TARGET, MIXIN);
        plugin.preApply(TARGET, node, MIXIN, null);
        return applies;
    }

    @Test
    void onADedicatedServerEveryClientPlayerReferenceBecomesPlayer() {
        FMLLoader.setDist(Dist.DEDICATED_SERVER);
        ClassNode node = procedure();
        // split with limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts: "aXbX" split on "X" gives three pieces, which is two matches.
        int before = text(node).split(CLIENT, -1).length - 1;
        assertTrue(apply(node));
        String after = text(node);
        assertFalse(after.contains("AbstractClientPlayer"), after);
        // The rewrite is one for one: each client reference counted before must reappear as a
        // Player reference, and procedure() adds no Player reference of its own.
        assertEquals(before, after.split("net/minecraft/world/entity/player/Player", -1).length - 1);
    }

    @Test
    void onAClientOrWhenSwitchedOffNothingChanges() {
        ClassNode client = procedure();
        String original = text(client);
        assertFalse(apply(client));
        assertEquals(original, text(client));

        FMLLoader.setDist(Dist.DEDICATED_SERVER);
        // Dedicated server but switched off: the uppercase FALSE must still disable the fix.
        System.setProperty("jba.distfix", "FALSE");
        ClassNode off = procedure();
        assertFalse(apply(off));
        // Compared with the client run's text, since procedure() builds the same class each time.
        assertEquals(original, text(off));
    }
}
