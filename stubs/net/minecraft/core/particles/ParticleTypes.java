// Stand-in for Minecraft's ParticleTypes: the particle this mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleOptions f_123797_ = new ParticleOptions("f_123797_");

    private ParticleTypes() {
    }
}
