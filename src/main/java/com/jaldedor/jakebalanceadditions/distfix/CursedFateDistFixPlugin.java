package com.jaldedor.jakebalanceadditions.distfix;

import java.util.List;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Replaces references to the client class {@code net.minecraft.client.player.AbstractClientPlayer}
 * in the targeted Cursed Fate classes with {@code net.minecraft.world.entity.player.Player}:
 * field, method and local-variable descriptors and signatures, thrown and caught exception
 * types, and type, method, field and invokedynamic instructions with their bootstrap arguments.
 * <p>
 * The pass only runs on a {@link Dist#DEDICATED_SERVER} and can be switched off with
 * {@code -Djba.distfix=false}.
 */
public class CursedFateDistFixPlugin implements IMixinConfigPlugin {

	/** Client symbol to replace. */
	private static final String CLIENT_INTERNAL = "net/minecraft/client/player/AbstractClientPlayer";
	/** The server-side replacement. */
	private static final String SAFE_INTERNAL = "net/minecraft/world/entity/player/Player";
	/** {@code Lnet/...AbstractClientPlayer;} descriptor form. */
	private static final String CLIENT_DESC = "L" + CLIENT_INTERNAL + ";";
	/**
	 * Used to replace whole descriptors, as for field types and local-variable types.
	 */
	private static final String SAFE_DESC = "L" + SAFE_INTERNAL + ";";

	/** Applies only on a dedicated server and when the kill switch is not engaged. */
	private boolean active;
	/** How many classes had at least one reference rewritten (for diagnostics). */
	private int patched;

	@Override
	public void onLoad(String mixinPackage) {
		boolean dedicated = Dist.DEDICATED_SERVER == FMLLoader.getDist();
		// Only the value "false", in any letter case, turns the pass off. An absent or any other
		// value leaves it on.
		boolean allowed = !"false".equalsIgnoreCase(System.getProperty("jba.distfix", "true"));
		this.active = dedicated && allowed;
		// Logs only when the pass would have run on a dedicated server but was switched off.
		if (dedicated && !allowed) {
			System.out.println("[JBA dist-fix] disabled by -Djba.distfix=false");
		}
	}

	@Override
	public String getRefMapperConfig() {
		// No refmap is needed because the mixin is declared with remap = false.
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// The same answer for every target, so the whole target list is patched or none of it is.
		return this.active;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// This plugin contributes no extra mixin classes.
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		if (!this.active || targetClass == null) {
			return;
		}
		try {
			// The node is edited in place. If an exception stops the rewrite partway, the edits
			// made before it stay.
			int changes = rewrite(targetClass);
			if (changes > 0) {
				// Counts classes, not reference sites.
				this.patched++;
				System.out.println("[JBA dist-fix] " + targetClassName + ": rewrote "
						+ changes + " client-player reference(s) (" + this.patched + " classes patched)");
			}
		} catch (Throwable t) {
			// Never let a transform failure take the game down — log and skip.
			System.out.println("[JBA dist-fix] skipped " + targetClassName + ": " + t);
		}
	}

	/**
	 * Rewrite every reference to the client symbol in {@code node} to {@code Player}.
	 *
	 * @return the number of individual reference sites replaced
	 */
	private int rewrite(ClassNode node) {
		int changes = 0;

		// Fields: descriptor + generic signature.
		if (node.fields != null) {
			for (FieldNode field : node.fields) {
				// Field types are replaced only on an exact descriptor match.
				if (CLIENT_DESC.equals(field.desc)) {
					field.desc = SAFE_DESC;
					changes++;
				}
				if (field.signature != null && field.signature.contains(CLIENT_INTERNAL)) {
					field.signature = field.signature.replace(CLIENT_INTERNAL, SAFE_INTERNAL);
					changes++;
				}
			}
		}

		// Methods: descriptor, generic signature, throws, catch types, locals, and
		// instructions that reference the client symbol.
		for (MethodNode method : node.methods) {
			// contains and replace cover every parameter and the return type at once. Example:
			// (Lnet/minecraft/client/player/AbstractClientPlayer;F)V becomes
			// (Lnet/minecraft/world/entity/player/Player;F)V. That counts as one change however
			// many occurrences it had.
			if (method.desc != null && method.desc.contains(CLIENT_INTERNAL)) {
				method.desc = method.desc.replace(CLIENT_INTERNAL, SAFE_INTERNAL);
				changes++;
			}
			if (method.signature != null && method.signature.contains(CLIENT_INTERNAL)) {
				method.signature = method.signature.replace(CLIENT_INTERNAL, SAFE_INTERNAL);
				changes++;
			}
			if (method.exceptions != null) {
				for (int i = 0; i < method.exceptions.size(); i++) {
					if (CLIENT_INTERNAL.equals(method.exceptions.get(i))) {
						method.exceptions.set(i, SAFE_INTERNAL);
						changes++;
					}
				}
			}
			// Exception handlers that catch the client class.
			if (method.tryCatchBlocks != null) {
				for (TryCatchBlockNode tc : method.tryCatchBlocks) {
					if (CLIENT_INTERNAL.equals(tc.type)) {
						tc.type = SAFE_INTERNAL;
						changes++;
					}
				}
			}
			if (method.localVariables != null) {
				for (LocalVariableNode local : method.localVariables) {
					if (CLIENT_DESC.equals(local.desc)) {
						local.desc = SAFE_DESC;
						changes++;
					}
					if (local.signature != null && local.signature.contains(CLIENT_INTERNAL)) {
						local.signature = local.signature.replace(CLIENT_INTERNAL, SAFE_INTERNAL);
						changes++;
					}
				}
			}

			InsnList instructions = method.instructions;
			if (instructions == null) {
				continue;
			}
			// Iterates over an array copy. Nodes are only edited in place, and none are added or
			// removed.
			for (AbstractInsnNode insn : instructions.toArray()) {
				if (insn instanceof TypeInsnNode type) {
					if (CLIENT_INTERNAL.equals(type.desc)) {
						type.desc = SAFE_INTERNAL;
						changes++;
					}
				} else if (insn instanceof MethodInsnNode call) {
					// Calls owned by the client class are redirected, so the same name and
					// descriptor are then looked up on Player.
					if (CLIENT_INTERNAL.equals(call.owner)) {
						call.owner = SAFE_INTERNAL;
						changes++;
					}
					if (call.desc != null && call.desc.contains(CLIENT_INTERNAL)) {
						call.desc = call.desc.replace(CLIENT_INTERNAL, SAFE_INTERNAL);
						changes++;
					}
				} else if (insn instanceof FieldInsnNode field) {
					if (CLIENT_INTERNAL.equals(field.owner)) {
						field.owner = SAFE_INTERNAL;
						changes++;
					}
					if (field.desc != null && field.desc.contains(CLIENT_INTERNAL)) {
						field.desc = field.desc.replace(CLIENT_INTERNAL, SAFE_INTERNAL);
						changes++;
					}
				} else if (insn instanceof InvokeDynamicInsnNode indy) {
					// The descriptor, and the method types and handles among the bootstrap
					// arguments, which name a lambda body whose descriptor was rewritten above.
					if (indy.desc != null && indy.desc.contains(CLIENT_INTERNAL)) {
						indy.desc = indy.desc.replace(CLIENT_INTERNAL, SAFE_INTERNAL);
						changes++;
					}
					for (int i = 0; indy.bsmArgs != null && i < indy.bsmArgs.length; i++) {
						Object arg = indy.bsmArgs[i];
						if (arg instanceof Type && arg.toString().contains(CLIENT_INTERNAL)) {
							indy.bsmArgs[i] = Type.getType(arg.toString().replace(CLIENT_INTERNAL, SAFE_INTERNAL));
							changes++;
						} else if (arg instanceof Handle h && (h.getOwner() + h.getDesc()).contains(CLIENT_INTERNAL)) {
							indy.bsmArgs[i] = new Handle(h.getTag(), CLIENT_INTERNAL.equals(h.getOwner()) ? SAFE_INTERNAL : h.getOwner(),
									h.getName(), h.getDesc().replace(CLIENT_INTERNAL, SAFE_INTERNAL), h.isInterface());
							changes++;
						}
					}
				}
			}
		}

		// A count of edited properties rather than individual string occurrences. preApply uses it
		// only to decide whether to log.
		return changes;
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
