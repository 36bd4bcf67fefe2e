// Stand-in runtime for the Paper server (the host is not served here): a living entity.
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A living entity: health and attributes, timed potion effects, what it holds, death. */
public class Creature extends Being implements LivingEntity {
	private double health = 20;
	private final Map<Attribute, Trait> traits = new EnumMap<>(Attribute.class);
	private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
	/** The tick each effect ends at. */
	private final Map<PotionEffectType, Long> ends = new HashMap<>();
	private Player killer;
	private ItemStack hand;
	private final Gear gear = new Gear();

	public Creature(UUID id, EntityType type, Location at) {
		super(id, type, at);
	}

	@Override
	double width() {
		return 0.6;
	}

	@Override
	double height() {
		return 1.95;
	}

	double eyeHeight() {
		return height() * 0.85;
	}

	/** The base value of an attribute for this kind. */
	double base(Attribute a) {
		switch (a) {
			case MAX_HEALTH: return 20;
			case MOVEMENT_SPEED: return 0.25;
			case ATTACK_DAMAGE: return 2;
			case FOLLOW_RANGE: return 32;
			case JUMP_STRENGTH: return 0.42;
			case SCALE: return 1;
			default: return 0;
		}
	}

	@Override
	public AttributeInstance getAttribute(Attribute attribute) {
		// Any attribute gets an instance from the fixed base() values, whatever the kind, where
		// the server returns null for an attribute the entity does not have.
		return traits.computeIfAbsent(attribute, a -> new Trait(a, base(a)));
	}

	double maxHealth() {
		return getAttribute(Attribute.MAX_HEALTH).getValue();
	}

	@Override
	public double getHealth() {
		return Math.min(health, maxHealth());
	}

	/** As on the server: 0 to the max health; 0 kills. */
	@Override
	public void setHealth(double health) {
		if (health < 0 || health > maxHealth())
			throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + "(" + health + ")");
		this.health = health;
		if (health == 0 && !dead) die(new Hit(null));
	}

	@Override
	public void damage(double amount) {
		damage(amount, null);
	}

	/** Fires the damage event; what it leaves comes off the health, and at 0 the creature dies. */
	@Override
	public void damage(double amount, Entity source) {
		if (isDead() || immune()) return;
		Hit hit = new Hit(source);
		// as the server does: where the world's pvp rule is off, a player cannot hurt another (arrows too)
		if (self instanceof Player && hit.getCausingEntity() instanceof Player && hit.getCausingEntity() != self
				&& Boolean.FALSE.equals(getWorld().getGameRuleValue(GameRules.PVP))) return;
		EntityDamageEvent e = source == null ? new EntityDamageEvent(self, DamageCause.CUSTOM, hit, amount)
				: new EntityDamageByEntityEvent(source, self,
						source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, hit, amount);
		Bukkit.getPluginManager().callEvent(e);
		if (e.isCancelled()) return;
		lastDamage = e;
		// The event's final damage comes straight off the health. Armour, effects and the
		// hurt-time immunity between hits are not applied as they are on the server.
		health = Math.max(0, getHealth() - e.getFinalDamage());
		if (health == 0 && hit.getCausingEntity() instanceof Player p) killer = p;
		if (health == 0) die(hit);
	}

	boolean immune() {
		return invulnerable;
	}

	/** Fires EntityDeathEvent; unless cancelled the drops fall and the creature is gone. */
	void die(DamageSource source) {
		dead = true;
		// The drops start empty, where the server fills them with the creature's loot and
		// equipment.
		EntityDeathEvent e = new EntityDeathEvent((LivingEntity) self, source, new ArrayList<>());
		Bukkit.getPluginManager().callEvent(e);
		if (e.isCancelled()) {
			dead = false;
			health = Math.max(health, 1);
			return;
		}
		for (ItemStack d : e.getDrops()) getWorld().dropItemNaturally(getLocation(), d);
		remove();
	}

	@Override
	public Location getEyeLocation() {
		return getLocation().add(0, eyeHeight(), 0);
	}

	@Override
	public Block getTargetBlockExact(int maxDistance) {
		Location eye = getEyeLocation();
		RayTraceResult r = getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance, FluidCollisionMode.NEVER, true);
		return r == null ? null : r.getHitBlock();
	}

	@Override
	public boolean hasLineOfSight(Entity other) {
		if (other.getWorld() != getWorld()) return false;
		Location eye = getEyeLocation();
		Location to = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation();
		Vector d = to.toVector().subtract(eye.toVector());
		double len = d.length();
		return len < 1e-6 || getWorld().rayTraceBlocks(eye, d.normalize(), len, FluidCollisionMode.NEVER, true) == null;
	}

	/** Drops the effects whose time is up. */
	private void expire() {
		long now = Bukkit.getCurrentTick();
		ends.entrySet().removeIf(e -> {
			if (e.getValue() > now) return false;
			effects.remove(e.getKey());
			return true;
		});
	}

	@Override
	public boolean addPotionEffect(PotionEffect effect) {
		int d = effect.getDuration();
		// An effect always replaces one of the same type and no EntityPotionEffectEvent fires,
		// where the server keeps a stronger or longer effect and fires that event.
		effects.put(effect.getType(), effect);
		ends.put(effect.getType(), d < 0 ? Long.MAX_VALUE : (long) Bukkit.getCurrentTick() + d);
		return true;
	}

	@Override
	public boolean hasPotionEffect(PotionEffectType type) {
		expire();
		return effects.containsKey(type);
	}

	@Override
	public PotionEffect getPotionEffect(PotionEffectType type) {
		expire();
		// The effect comes back as it was added, its duration not counted down as on the server.
		return effects.get(type);
	}

	/** The effects still running. */
	public List<PotionEffect> getActivePotionEffects() {
		expire();
		return new ArrayList<>(effects.values());
	}

	@Override
	public void removePotionEffect(PotionEffectType type) {
		effects.remove(type);
		ends.remove(type);
	}

	/**
	 * Ignored here, as are item pickup and the drop chance below.
	 */
	@Override
	public void setRemoveWhenFarAway(boolean remove) {
	}

	@Override
	public EntityEquipment getEquipment() {
		return gear;
	}

	/** What it holds in the main hand, never null. */
	ItemStack hand() {
		return hand == null ? new ItemStack(org.bukkit.Material.AIR) : hand;
	}

	void hand(ItemStack item) {
		hand = item == null ? null : item.clone();
	}

	@Override
	public void setCanPickupItems(boolean pickup) {
	}

	@Override
	public boolean isGliding() {
		return false;
	}

	@Override
	public boolean isRiptiding() {
		return false;
	}

	@Override
	public boolean isClimbing() {
		String m = feet(0).getType().name();
		return m.equals("LADDER") || m.endsWith("VINE") || m.endsWith("VINES") || m.equals("SCAFFOLDING");
	}

	@Override
	public Player getKiller() {
		return killer;
	}

	@Override
	public void setKiller(Player killer) {
		this.killer = killer;
	}

	/** Where damage came from: the entity that dealt it (a projectile's shooter caused it), or none. */
	record Hit(Entity source) implements DamageSource {
		@Override
		public Entity getCausingEntity() {
			return source instanceof Projectile p && p.getShooter() instanceof Entity shooter ? shooter : source;
		}

		@Override
		public Entity getDirectEntity() {
			return source;
		}
	}

	/** What the creature holds. */
	final class Gear implements EntityEquipment {

		@Override
		public void setItemInMainHand(ItemStack item) {
			hand(item);
		}

		public ItemStack getItemInMainHand() {
			return hand();
		}

		@Override
		public void setItemInMainHandDropChance(float chance) {
		}
	}

	/** One attribute: base value and modifiers, worked out as the game does. */
	static final class Trait implements AttributeInstance {
		private final Attribute attribute;
		private double base;
		private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

		Trait(Attribute attribute, double base) {
			this.attribute = attribute;
			this.base = base;
		}

		@Override
		public double getBaseValue() {
			return base;
		}

		@Override
		public void setBaseValue(double value) {
			base = value;
		}

		@Override
		public void addTransientModifier(AttributeModifier modifier) {
			if (modifiers.containsKey(modifier.getKey())) throw new IllegalArgumentException("Modifier is already applied");
			modifiers.put(modifier.getKey(), modifier);
		}

		@Override
		public void removeModifier(NamespacedKey key) {
			modifiers.remove(key);
		}

		@Override
		public double getValue() {
			double v = base;
			for (AttributeModifier m : modifiers.values())
				if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
			double r = v;
			for (AttributeModifier m : modifiers.values())
				if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) r += v * m.getAmount();
			for (AttributeModifier m : modifiers.values())
				if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) r *= 1 + m.getAmount();
			// The value is not clamped to the attribute's range as it is on the server.
			return r;
		}
	}
}
