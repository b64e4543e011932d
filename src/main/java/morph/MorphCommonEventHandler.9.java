package morph;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class MorphCommonEventHandler {

    private static void pandaSneze(Player player) {
        Level level = player.m_9236_();
        player.m_5496_(SoundEvents.f_12178_, 1.0F, 1.0F);

        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(5.0D),
                e -> (e != player && e.m_6084_()));
        for (LivingEntity e : nearby) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 3, 1));
            e.m_6469_(player.m_269291_().m_269333_(player), 1.0F);
        }
        player.m_5661_(Component.m_237115_("morph.ability.panda.sneeze"), true);
    }

    private static void allayLight(Player player) {
        Level level = player.m_9236_();
        // 让玩家获得夜视效果
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 20 * 30, 0));
        for (int i = 0; i < 50; i++) {
            double x = player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 10.0D;
            double y = player.m_20186_() + player.m_217043_().m_188500_() * 5.0D;
            double z = player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 10.0D;
            level.m_7106_(ParticleTypes.f_175827_, x, y, z, 0.0D, 0.1D, 0.0D);
        }
        player.m_5661_(Component.m_237115_("morph.ability.allay.light"), true);
    }

    private static void allayCollect(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return; // 服务端处理

        List<ItemEntity> items = level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(8.0D),
                e -> !e.m_32055_().m_41619_());
        int count = 0;
        for (ItemEntity item : items) {
            if (player.m_150109_().m_36054_(item.m_32055_())) {
                item.m_146870_();
                count++;
            }
        }
        player.m_5496_(SoundEvents.f_215677_, 1.0F, 1.0F);
        player.m_5661_(Component.m_237110_("morph.ability.allay.collect", new Object[] { count }), true);
    }

    private static void ironGolemGiveRose(Player player) {
        // 仅给出提示与音效
        player.m_5661_(Component.m_237115_("morph.ability.iron_golem.rose"), true);
        player.m_5496_(SoundEvents.f_12008_, 0.5F, 1.0F);
    }

        private static void drownedThrowTrident(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 20.0D);
        if (target != null) {
                    ThrownTrident trident = new ThrownTrident(level, player, new ItemStack(Items.f_42713_));
            trident.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());

            double dx = target.m_20185_() - trident.m_20185_();
            double dy = target.m_20227_(0.3333333333333333D) - trident.m_20186_();
            double dz = target.m_20189_() - trident.m_20189_();
            double horizDist = Math.sqrt(dx * dx + dz * dz);

            trident.m_6686_(dx, dy + horizDist * 0.2D, dz, 1.6F, 1.0F);
                    trident.m_5602_(player);
            level.m_7967_(trident);
                    markMorphShot(trident);
            player.m_5496_(SoundEvents.f_12520_, 1.0F, 1.0F);
            player.m_5661_(Component.m_237115_("morph.ability.drowned.trident"), true);
        }
    }

    private static void wolfHowl(Player player) {
        Level level = player.m_9236_();
        player.m_5496_(SoundEvents.f_12620_, 1.0F, 1.0F);

        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(10.0D),
                e -> (e != player && e.m_6084_() && !e.m_5833_()));
        for (LivingEntity e : nearby) {
            // 虚弱 + 缓慢
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 3, 2));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20 * 3, 1));
        }
        player.m_5661_(Component.m_237115_("morph.ability.wolf.howl"), true);
    }

    private static void catHiss(Player player) {
        Level level = player.m_9236_();
        player.m_5496_(SoundEvents.f_11789_, 1.0F, 1.0F);

        List<Creeper> creepers = level.m_6443_(Creeper.class, player.m_20191_().m_82400_(8.0D), e -> e
                .m_6084_());
        for (Creeper creeper : creepers) {
            creeper.m_6710_(null);
            // Push away
            creeper.m_20334_((creeper.m_20185_() - player.m_20185_()) * 0.5D, 0.3D,
                    (creeper.m_20189_() - player.m_20189_()) * 0.5D);
        }

        player.m_5661_(Component.m_237115_("morph.ability.cat.hiss"), true);
    }

    private static void polarClaw(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 4.0D);
        if (target != null) {
            // Damage + Knockback
            target.m_6469_(player.m_269291_().m_269333_(player), 6.0F);
            Vec3 knock = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.0D);
            target.m_20334_(knock.f_82479_, 0.5D, knock.f_82481_);

            player.m_5496_(SoundEvents.f_12285_, 1.0F, 1.0F);
            player.m_5661_(Component.m_237115_("morph.ability.polar.claw"), true);
        }
    }

    private static void phantomDive(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        // Dash downwards
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 1.4D, -1.1D, look.f_82481_ * 1.4D);
        player.f_19864_ = true; // sync the new velocity to the client

        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 3, 0, false, false));
        player.m_5496_(SoundEvents.f_12232_, 1.2F, 1.0F);

        // Scan for hits if diving
        LivingEntity target = findNearestTarget(player, 12.0D);
        if (target != null && player.m_20184_().f_82480_ < -0.5D) {
            target.m_6469_(player.m_269291_().m_269333_(player), 8.0F);
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 20 * 3, 0));
            player.m_5496_(SoundEvents.f_12228_, 1.0F, 1.0F);
            player.m_5661_(Component.m_237115_("morph.ability.phantom.dive_hit"), true);
        } else {
            player.m_5661_(Component.m_237115_("morph.ability.phantom.dive"), true);
        }
    }

    private static void ravagerRoar(Player player) {
        Level level = player.m_9236_();
        player.m_5496_(SoundEvents.f_12363_, 1.0F, 1.0F);

        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(12.0D),
                e -> (e != player && e.m_6084_() && !e.m_5833_()));
        for (LivingEntity e : nearby) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 5, 2));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20 * 5, 1));
            Vec3 knock = e.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.5D);
            e.m_20334_(knock.f_82479_, 0.3D, knock.f_82481_);
        }
        player.m_5661_(Component.m_237115_("morph.ability.ravager.roar"), true);
    }

    private static void illusionerClone(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        for (int i = 0; i < 3; i++) {
            net.minecraft.world.entity.monster.Vex vex = (net.minecraft.world.entity.monster.Vex) net.minecraft.world.entity.EntityType.f_20491_
                    .m_20615_(level);
            if (vex != null) {
                vex.m_6034_(
                        player.m_20185_() + (player.m_217043_().m_188500_() - 0.5D) * 4.0D,
                        player.m_20186_() + 2.0D,
                        player.m_20189_() + (player.m_217043_().m_188500_() - 0.5D) * 4.0D);
                vex.m_21561_(true);
                vex.m_33987_(20 * 10); // 10 sec life for illusion-ish

                // Try to target nearby enemy
                LivingEntity target = findNearestTarget(player, 16.0D);
                if (target != null) {
                    vex.m_6710_(target);
                }
                level.m_7967_(vex);
            }
        }
        player.m_5496_(SoundEvents.f_12052_, 1.0F, 1.0F);
        player.m_5661_(Component.m_237115_("morph.ability.illusioner.clone"), true);
    }

    private static void enderDragonFireball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 30.0D);
        Vec3 lookVec = player.m_20154_();

        DragonFireball fireball = new DragonFireball(net.minecraft.world.entity.EntityType.f_20561_, level);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());

        if (target != null) {
            Vec3 toTarget = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.5D);
            fireball.m_20256_(toTarget);
        } else {
            fireball.m_20256_(lookVec.m_82490_(1.5D));
        }

        fireball.m_5602_(player);
        level.m_7967_(fireball);
        markMorphShot(fireball);
        player.m_5496_(SoundEvents.f_11892_, 1.0F, 1.0F);
        player.m_5661_(Component.m_237115_("morph.ability.dragon.fireball"), true);
    }

    private static void witherShield(Player player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 5, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 20 * 5, 1, false, false));
        player.m_5496_(SoundEvents.f_12554_, 1.0F, 0.8F);
        player.m_5661_(Component.m_237115_("morph.ability.wither.shield"), true);
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(morphCap -> _lambda$onLivingDrops$40(event, morphCap));
    }

    @SubscribeEvent
    public static void onLivingHurt_SugarBoost(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        if (event.getAmount() <= 0.0F) return;

        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(morphCap -> _lambda$onLivingHurt_SugarBoost$41(player, morphCap));
    }

    @Nullable
    private static LivingEntity findNearestTarget(Player source, double maxDist) {
        Level level = source.m_9236_();
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, source.m_20191_().m_82400_(maxDist),
                e -> e != source && e.m_6084_() && !e.m_5833_() && !source.m_7307_(e));

        LivingEntity best = null;
        double bestDistSq = maxDist * maxDist;
        for (LivingEntity c : candidates) {
            double d = c.m_20280_(source);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = c;
            }
        }
        return best;
    }

    private static void shootArrowFromBow(Player player, boolean isStray) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        Vec3 viewVec = player.m_20252_(1.0F);
        Arrow arrow = (Arrow) net.minecraft.world.entity.EntityType.f_20548_.m_20615_(level);
        if (arrow == null)
            return;

        arrow.m_5602_(player); // Important: Set owner!
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        arrow.m_6686_(viewVec.f_82479_, viewVec.f_82480_, viewVec.f_82481_, 2.6F, 1.0F);
        arrow.m_36781_(2.5D);
        arrow.m_36762_(true);

        if (isStray) {
            arrow.m_36870_(new MobEffectInstance(MobEffects.f_19597_, 600, 1)); // Slowness effect on arrow
        }

        level.m_7967_(arrow);
        markMorphShot(arrow);
    }

    private static void pillagerShoot(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        Vec3 viewVec = player.m_20252_(1.0F);
        Arrow arrow = (Arrow) net.minecraft.world.entity.EntityType.f_20548_.m_20615_(level);
        if (arrow == null)
            return;

        arrow.m_5602_(player);
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        arrow.m_6686_(viewVec.f_82479_, viewVec.f_82480_, viewVec.f_82481_, 2.8F, 0.6F);
        arrow.m_36781_(3.0D);
        arrow.m_36762_(false);

        level.m_7967_(arrow);
        markMorphShot(arrow);
    }

    private static void llamaSpit(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        Vec3 viewVec = player.m_20252_(1.0F);
        net.minecraft.world.entity.projectile.LlamaSpit spit = (net.minecraft.world.entity.projectile.LlamaSpit) net.minecraft.world.entity.EntityType.f_20467_
                .m_20615_(level);
        if (spit == null)
            return;

        spit.m_5602_(player);
        spit.m_6034_(player.m_20185_(), player.m_20188_() - 0.2D, player.m_20189_());
        spit.m_20256_(viewVec.m_82490_(1.5D));
        level.m_7967_(spit);
        markMorphShot(spit);
    }

    private static void shootShulkerBullet(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 24.0D);
        net.minecraft.world.entity.projectile.ShulkerBullet bullet = (net.minecraft.world.entity.projectile.ShulkerBullet) net.minecraft.world.entity.EntityType.f_20522_
                .m_20615_(level);
        if (bullet == null)
            return;

        bullet.m_5602_(player);
        bullet.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        if (target != null) {
            // Attempt reflection-based targeting
            try {
                java.lang.reflect.Method setTargetMethod = net.minecraft.world.entity.projectile.ShulkerBullet.class
                        .getDeclaredMethod("setTarget", net.minecraft.world.entity.LivingEntity.class);
                setTargetMethod.setAccessible(true);
                setTargetMethod.invoke(bullet, target);
            } catch (Exception ex) {
                // fallback to alternate mapped name if present
                try {
                    java.lang.reflect.Method setTargetMethod = net.minecraft.world.entity.projectile.ShulkerBullet.class
                            .getDeclaredMethod("m_29918_", net.minecraft.world.entity.LivingEntity.class);
                    setTargetMethod.setAccessible(true);
                    setTargetMethod.invoke(bullet, target);
                } catch (Exception ignored) {}
            }

            Vec3 direction = target.m_20182_()
                    .m_82520_(0.0D, (double) (target.m_20206_() / 2.0F), 0.0D)
                    .m_82546_(bullet.m_20182_())
                    .m_82541_();
            bullet.m_20256_(direction.m_82490_(0.3D));
            player.m_5661_(
                    Component.m_237110_("morph.ability.shulker.lock_on", new Object[] { target.m_5446_().getString() }),
                    true);
        } else {
            Vec3 viewVec = player.m_20252_(1.0F);
            bullet.m_20256_(viewVec.m_82490_(0.5D));
        }

        level.m_7967_(bullet);
        markMorphShot(bullet);

        player.m_5496_(SoundEvents.f_12417_, 1.0F, 1.0F);
    }

    private static void evokerSummonFangs(Player player, boolean spam) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 12.0D);

        if (spam) {
            // Evoker表现：在目标周围多点同时生成尖牙，模拟Minecraft原生技能模式
            Vec3 center = (target != null) ? target.m_20182_() : player.m_20182_();
            for (int i = 0; i < 15; i++) {
                double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D;
                double radius = 0.8D + player.m_217043_().m_188500_() * 2.0D;
                double fx = center.f_82479_ + Math.cos(angle) * radius;
                double fz = center.f_82481_ + Math.sin(angle) * radius;
                EvokerFangs fangs = (EvokerFangs) net.minecraft.world.entity.EntityType.f_20569_.m_20615_(level);
                if (fangs != null) {
                    fangs.m_6034_(fx, center.f_82480_ + 0.1D, fz);
                    fangs.m_36938_(player);
                    level.m_7967_(fangs);
                }
            }
        } else {
            // 单次：沿玩家前方地面直线连续生成尖牙
            Vec3 look = player.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (flat.m_82556_() < 1.0E-6D) {
                // 如果正好俯仰直视（接近无水平方向），使用玩家yaw生成固定前向
                float yawRad = player.m_146908_() * ((float) Math.PI / 180F);
                flat = new Vec3(-net.minecraft.util.Mth.m_14031_(yawRad), 0.0D, net.minecraft.util.Mth.m_14089_(yawRad));
            } else {
                flat = flat.m_82541_();
            }
            for (int i = 1; i <= 3; i++) {
                // 沿直线等距生成
                Vec3 p = player.m_20182_().m_82549_(flat.m_82490_(i * 1.2D));
                EvokerFangs fangs = (EvokerFangs) net.minecraft.world.entity.EntityType.f_20569_.m_20615_(level);
                if (fangs != null) {
                    fangs.m_6034_(p.f_82479_, player.m_20186_() + 0.1D, p.f_82481_);
                    fangs.m_36938_(player);
                    level.m_7967_(fangs);
                }
            }
        }

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11865_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void shootBlazeFireball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;
        Vec3 viewVec = player.m_20252_(1.0F);

        SmallFireball fireball = (SmallFireball) net.minecraft.world.entity.EntityType.f_20527_.m_20615_(level);
        if (fireball == null)
            return;
        fireball.m_5602_(player);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        fireball.m_20256_(viewVec.m_82490_(1.2D));

        level.m_7967_(fireball);
        markMorphShot(fireball);
    }

    private static void shootGhastFireball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;
        Vec3 viewVec = player.m_20252_(1.0F);

        LargeFireball fireball = (LargeFireball) net.minecraft.world.entity.EntityType.f_20463_.m_20615_(level);
        if (fireball == null)
            return;
        fireball.m_5602_(player);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        fireball.m_20256_(viewVec.m_82490_(0.8D));

        level.m_7967_(fireball);
        markMorphShot(fireball);
    }

    private static void shootWitherSkull(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 20.0D);

        WitherSkull skull = (WitherSkull) net.minecraft.world.entity.EntityType.f_20498_.m_20615_(level);
        if (skull == null)
            return;
        skull.m_5602_(player);
        skull.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());

        if (target != null) {
            skull.m_20256_(target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.2D));
        } else {
            Vec3 viewVec = player.m_20252_(1.0F);
            skull.m_20256_(viewVec.m_82490_(1.2D));
        }

        level.m_7967_(skull);
        markMorphShot(skull);
    }

    private static void witchThrowPotion(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 16.0D);
        ThrownPotion potion = new ThrownPotion(level, player);
        potion.m_6034_(player.m_20185_(), player.m_20188_() - 0.2D, player.m_20189_());
        potion.m_37251_(player, player.m_146909_(), player.m_146908_(), -20.0F, 0.6F, 1.0F);

        ItemStack potionStack = new ItemStack(Items.f_42736_);
        CompoundTag tag = potionStack.m_41784_();
        ListTag list = new ListTag();

        if (target != null && target.m_21223_() > target.m_21233_() * 0.5F) {
            list.add(new MobEffectInstance(MobEffects.f_19614_, 160, 0).m_19555_(new CompoundTag()));
            list.add(new MobEffectInstance(MobEffects.f_19597_, 200, 1).m_19555_(new CompoundTag()));
        } else {
            list.add(new MobEffectInstance(MobEffects.f_19614_, 200, 1).m_19555_(new CompoundTag()));
        }

        tag.m_128365_("custom_potion_effects", list);
        potion.m_37446_(potionStack);
        level.m_7967_(potion);
        markMorphShot(potion);
    }

}
