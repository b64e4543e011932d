// Stand-in for Minecraft's Mob (host, not rebuilt): target (Forge's LivingChangeTargetEvent), a hostile mob's search for the nearest player, navigation and move control toward a point, no-AI and persistence flags.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi;
    private boolean aggressive;
    private boolean persistenceRequired;
    protected final PathNavigation f_21344_; // navigation
    protected MoveControl f_21342_; // moveControl
    private final Sensing sensing;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.f_21344_ = new PathNavigation(this, level);
        this.sensing = new Sensing(this);
    }

    public LivingEntity m_5448_() { return target; } // getTarget
    protected net.minecraft.sounds.SoundEvent m_7515_() { return null; } // getAmbientSound: none unless the mob has one

    public void m_6710_(LivingEntity newTarget) { // setTarget through Forge's LivingChangeTargetEvent
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!MinecraftForge.EVENT_BUS.post(event)) target = event.getNewTarget();
    }

    public boolean m_21525_() { return noAi; } // isNoAi
    public void m_21557_(boolean noAi) { this.noAi = noAi; } // setNoAi
    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; } // setAggressive
    public boolean m_21532_() { return persistenceRequired; } // isPersistenceRequired
    public void m_21530_() { persistenceRequired = true; } // setPersistenceRequired
    public PathNavigation m_21573_() { return f_21344_; } // getNavigation
    public MoveControl m_21566_() { return f_21342_; } // getMoveControl
    public Sensing m_21574_() { return sensing; } // getSensing
    public void m_6863_(boolean baby) {} // setBaby: only ageable mobs have one
    public void m_21564_(float v) { f_20902_ = v; } // setZza
    public void m_21567_(float v) { f_20901_ = v; } // setYya
    public void m_21570_(float v) { f_20900_ = v; } // setXxa

    @Override
    public net.minecraft.world.InteractionResult m_6096_(Player player, net.minecraft.world.InteractionHand hand) { return m_6071_(player, hand); } // interact
    protected net.minecraft.world.InteractionResult m_6071_(Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; } // mobInteract

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) { // finalizeSpawn
        return data;
    }

    @Override
    public void m_8107_() { // aiStep: a hostile mob looks for the nearest player every 10 ticks, then walks its navigation
        if (!noAi && !m_9236_().f_46443_) {
            if (target != null && (!target.m_6084_() || target.m_9236_() != m_9236_())) m_6710_(null);
            if (target == null && m_6095_().m_20674_() == MobCategory.MONSTER && f_19797_ % 10 == 0) {
                Player nearest = nearestPlayer();
                if (nearest != null) m_6710_(nearest);
            }
            f_21344_.m_7638_();
            f_21342_.m_8126_();
        }
        super.m_8107_();
    }

    private Player nearestPlayer() {
        AttributeInstance range = m_21051_(Attributes.f_22277_);
        double max = range == null ? 16.0 : range.m_22135_();
        Player best = null;
        for (Player p : m_9236_().m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || p.m_7500_() || !m_6779_(p)) continue;
            double d = m_20280_(p);
            if (d <= max * max && (best == null || d < m_20280_(best))) best = p;
        }
        return best;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("NoAI", noAi);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("NoAI")) noAi = tag.m_128471_("NoAI");
        if (tag.m_128441_("PersistenceRequired")) persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
