// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import org.bukkit.entity.minecart.ExplosiveMinecart;

/** The kinds of entity: the vanilla mobs and the other entities the plug-in meets. */
public enum EntityType {
	// mob
	ALLAY(Allay.class),
	ARMADILLO(Armadillo.class),
	AXOLOTL(Axolotl.class),
	BAT(Bat.class),
	BEE(Bee.class),
	BLAZE(Blaze.class),
	BOGGED(Bogged.class),
	BREEZE(Breeze.class),
	CAMEL(Camel.class),
	CAT(Cat.class),
	CAVE_SPIDER(CaveSpider.class),
	CHICKEN(Chicken.class),
	COD(Cod.class),
	COW(Cow.class),
	CREAKING(Creaking.class),
	CREEPER(Creeper.class),
	DOLPHIN(Dolphin.class),
	DONKEY(Donkey.class),
	DROWNED(Drowned.class),
	ELDER_GUARDIAN(ElderGuardian.class),
	ENDER_DRAGON(EnderDragon.class),
	ENDERMAN(Enderman.class),
	ENDERMITE(Endermite.class),
	EVOKER(Evoker.class),
	FOX(Fox.class),
	FROG(Frog.class),
	GHAST(Ghast.class),
	GIANT(Giant.class),
	GLOW_SQUID(GlowSquid.class),
	GOAT(Goat.class),
	GUARDIAN(Guardian.class),
	HAPPY_GHAST(HappyGhast.class),
	HOGLIN(Hoglin.class),
	HORSE(Horse.class),
	HUSK(Husk.class),
	ILLUSIONER(Illusioner.class),
	IRON_GOLEM(IronGolem.class),
	LLAMA(Llama.class),
	MAGMA_CUBE(MagmaCube.class),
	MOOSHROOM(MushroomCow.class),
	MULE(Mule.class),
	OCELOT(Ocelot.class),
	PANDA(Panda.class),
	PARROT(Parrot.class),
	PHANTOM(Phantom.class),
	PIG(Pig.class),
	PIGLIN(Piglin.class),
	PIGLIN_BRUTE(PiglinBrute.class),
	PILLAGER(Pillager.class),
	POLAR_BEAR(PolarBear.class),
	PUFFERFISH(PufferFish.class),
	RABBIT(Rabbit.class),
	RAVAGER(Ravager.class),
	SALMON(Salmon.class),
	SHEEP(Sheep.class),
	SHULKER(Shulker.class),
	SILVERFISH(Silverfish.class),
	SKELETON(Skeleton.class),
	SKELETON_HORSE(SkeletonHorse.class),
	SLIME(Slime.class),
	SNIFFER(Sniffer.class),
	SNOW_GOLEM(Snowman.class),
	SPIDER(Spider.class),
	SQUID(Squid.class),
	STRAY(Stray.class),
	STRIDER(Strider.class),
	TADPOLE(Tadpole.class),
	TRADER_LLAMA(TraderLlama.class),
	TROPICAL_FISH(TropicalFish.class),
	TURTLE(Turtle.class),
	VEX(Vex.class),
	VILLAGER(Villager.class),
	VINDICATOR(Vindicator.class),
	WANDERING_TRADER(WanderingTrader.class),
	WARDEN(Warden.class),
	WITCH(Witch.class),
	WITHER(Wither.class),
	WITHER_SKELETON(WitherSkeleton.class),
	WOLF(Wolf.class),
	ZOGLIN(Zoglin.class),
	ZOMBIE(Zombie.class),
	ZOMBIE_HORSE(ZombieHorse.class),
	ZOMBIE_VILLAGER(ZombieVillager.class),
	ZOMBIFIED_PIGLIN(PigZombie.class),
	// altro
	AREA_EFFECT_CLOUD(AreaEffectCloud.class),
	ARMOR_STAND(ArmorStand.class),
	ARROW(Arrow.class),
	BLOCK_DISPLAY(BlockDisplay.class),
	EGG(Egg.class),
	END_CRYSTAL(EnderCrystal.class),
	ENDER_PEARL(EnderPearl.class),
	ITEM(Item.class),
	LIGHTNING_BOLT(LightningStrike.class),
	LINGERING_POTION(ThrownPotion.class),
	SNOWBALL(Snowball.class),
	SPECTRAL_ARROW(SpectralArrow.class),
	SPLASH_POTION(ThrownPotion.class),
	TEXT_DISPLAY(TextDisplay.class),
	TNT(TNTPrimed.class),
	TNT_MINECART(ExplosiveMinecart.class),
	TRIDENT(Trident.class),
	WITHER_SKULL(WitherSkull.class),
	PLAYER(Player.class, false),
	/**
	 * Only some of the public enum's constants are declared, so values() and valueOf here lack
	 * FIREBALL, FISHING_BOBBER and PAINTING, which the public enum has; nor is there getKey, which
	 * the public enum has.
	 */
	UNKNOWN(null, false);

	private final Class<? extends Entity> classe;
	private final boolean independente;

	EntityType(Class<? extends Entity> classe) {
		this(classe, true);
	}

	EntityType(Class<? extends Entity> classe, boolean independente) {
		this.classe = classe;
		this.independente = independente;
	}

	/** The entity's interface, or null (UNKNOWN). */
	public Class<? extends Entity> getEntityClass() {
		return classe;
	}

	/** Whether it can be spawned on its own. */
	public boolean isSpawnable() {
		return independente;
	}

	public boolean isAlive() {
		return classe != null && LivingEntity.class.isAssignableFrom(classe);
	}
}
