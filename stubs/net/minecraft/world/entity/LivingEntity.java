// Stand-in for Minecraft's LivingEntity: health and its max-health attribute.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth = new AttributeInstance(Attributes.f_22276_);
    private float health = 20.0f;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Attributes other than max health give null in this stub, while Minecraft gives an instance
     * for each attribute its entity type registers.
     */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attribute == Attributes.f_22276_ ? maxHealth : null;
    }

    public float m_21223_() {
        return health;
    }

    public float m_21233_() {
        return (float) maxHealth.m_22115_();
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0f, Math.min(m_21233_(), health));
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0f;
    }
}
