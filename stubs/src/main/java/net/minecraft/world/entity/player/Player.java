// Stand-in for Minecraft's Player (host, not rebuilt): game profile, inventory and hands, abilities, console chat/action-bar messages, tick with Forge's PlayerTickEvent, attack (AttackEntityEvent), interactions (PlayerInteractEvent), sleeping (PlayerSleepInBedEvent).
package net.minecraft.world.entity.player;

import java.util.Optional;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        this.m_21204_().put(Attributes.f_22283_, Attributes.f_22283_.m_22082_());
    }

    public GameProfile m_36316_() { return gameProfile; } // getGameProfile
    public Inventory m_150109_() { return inventory; } // getInventory
    public Abilities m_150110_() { return abilities; } // getAbilities
    public void m_6885_() {} // onUpdateAbilities (the server side tells the client)
    public boolean m_7500_() { return false; } // isCreative
    @Override public boolean m_5833_() { return false; } // isSpectator
    public boolean m_7578_() { return false; } // isLocalPlayer
    public boolean m_6047_() { return m_20089_() == Pose.CROUCHING; } // isCrouching
    @Override public float m_6431_(Pose pose, net.minecraft.world.entity.EntityDimensions dims) { return super.m_6431_(pose, dims); } // getStandingEyeHeight (public on players)
    @Override public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) { // isInvulnerableTo: abilities count too
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }
    @Override protected boolean flying() { return abilities.f_35935_; }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); } // getName
    @Override public Component m_5446_() { return m_7755_(); } // getDisplayName

    public void m_5661_(Component message, boolean actionBar) { // displayClientMessage: printed to the console
        System.out.println((actionBar ? "[actionbar] " : "") + message.getString());
    }

    // --- equipment from the inventory ---
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.f_41583_;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) { // drop: the stack falls at the player's feet
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }

    public boolean canReach(BlockPos pos, double padding) { // Forge: the block's centre lies within block reach (+ padding) of the eyes
        var reach = net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getValue(net.minecraft.resources.ResourceLocation.m_135820_("forge:block_reach"));
        double r = (reach != null && m_21051_(reach) != null ? m_21133_(reach) : 4.5) + padding;
        double dx = pos.m_123341_() + 0.5 - m_20185_(), dy = pos.m_123342_() + 0.5 - m_20188_(), dz = pos.m_123343_() + 0.5 - m_20189_();
        return dx * dx + dy * dy + dz * dz < r * r;
    }

    // --- tick: Forge's PlayerTickEvent around the living tick ---
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        f_19794_ = m_5833_(); // noPhysics follows spectator mode each tick, before the move
        super.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    protected void m_6153_() { f_20919_++; } // tickDeath: a dead player stays until respawned

    // --- attack and interactions ---
    public void m_5706_(Entity target) { // attack: Forge's AttackEntityEvent, then the attack damage attribute hurts the target
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        if (damage > 0 && target.m_6469_(m_269291_().m_269075_(this), damage)) m_21335_(target);
    }

    public InteractionResult m_36157_(Entity target, InteractionHand hand) { // interactOn: Forge's EntityInteract first
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return target.m_6096_(this, hand);
    }

    // host: a right click on the air (RightClickItem with an item in hand, else RightClickEmpty)
    public InteractionResult useInAir(InteractionHand hand) {
        if (m_21120_(hand).m_41619_()) {
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(this, hand));
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(this, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return InteractionResult.PASS;
    }

    // host: a right click on a block face (Forge's RightClickBlock)
    public InteractionResult useOnBlock(InteractionHand hand, BlockPos pos, net.minecraft.world.phys.BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(this, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return InteractionResult.PASS;
    }

    // host: go to bed at pos; Forge's PlayerSleepInBedEvent may refuse (null: asleep)
    public BedSleepingProblem startSleepInBed(BlockPos pos) {
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(this, Optional.of(pos));
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResultStatus() != null) return event.getResultStatus();
        m_5802_(pos);
        return null;
    }

    // --- NBT ---
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        abilities.m_35945_(tag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Inventory")) inventory.m_36035_(tag.m_128437_("Inventory", 10));
        if (tag.m_128441_("SelectedItemSlot")) inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        abilities.m_35950_(tag);
    }

    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }
}
