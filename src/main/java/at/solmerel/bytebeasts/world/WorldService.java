/*
 * Generates, places and times the rifts a player can hunt, deriving each one from seeded Random
 * draws keyed by hashed strings of position cells, time windows and ids, so calls within one
 * window rebuild the same rifts. fieldRifts is the main path: it rolls the window's anchor,
 * generates the current and previous windows band by band through generateWindow and generateBand,
 * layers on surge, guarantee and echo effects, then caps the list and sorts it by distance. Room
 * charges, echoes and the home cache serve players without a precise fix, while pinned signals
 * (tutorial, beast trace, expedition lead) are placed on or near the player. A PlayerData given to
 * attach or to the public methods that take one is shared state: it supplies the rank and holds
 * the anchor, pinned rifts and expedition lead. Without it, anchor state lives in memory fields.
 * Each seeded Random is drawn in a fixed order, so reordering calls changes every result.
 */
package at.solmerel.bytebeasts.world;

import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.CurrentTimeMillisSupplier;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import text.Strings;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * World/location and rift math. Every OS access goes through {@link WorldPlatform}; the
 * debug-build gate for remote scanning and home mode (no precise location outside debug builds)
 * are plain boolean checks against the platform.
 */
public class WorldService
{
	/** Outer reach of generated field rifts. */
	private static final int FIELD_RANGE_METERS = 1100;
	/**
	 * Scales a band's maximum distance, capped at the field range, before 40 m are added;
	 * generateBand drops rifts beyond that reach, and signalRangeFor uses the same formula for
	 * unknown bands: round(1100 × 1.3) + 40 = 1470 m.
	 */
	private static final float MAX_RANGE_SLACK = 1.3f;
	/**
	 * fieldRifts keeps at most this many playable rifts, nearest first; the tracked rift is added
	 * even when the limit is already reached.
	 */
	private static final int MAX_VISIBLE_RIFTS = 8;
	/**
	 * Rifts above the player's rank are collected separately and capped here, so locked previews
	 * cannot push out playable ones.
	 */
	private static final int MAX_LOCKED_RIFTS = 3;
	/** Chance to preview a higher-rank rift as locked. */
	private static final float LOCKED_PREVIEW_CHANCE = 0.10f;
	/** 30 minutes per encounter window. */
	public static final long WINDOW_MS = 30L * 60L * 1000L;
	/** Random extra lifetime of a field rift on top of its base lifetime. */
	private static final long RIFT_LIFETIME_JITTER_MS = 20L * 60L * 1000L;
	/**
	 * Base lifetime of 40 minutes plus up to 20 of jitter outlives the 30-minute window, so a rift
	 * stays alive 10 to 30 minutes into the next window; fieldRifts regenerates the previous
	 * window to show those.
	 */
	private static final long RIFT_LIFETIME_MS = 40L * 60L * 1000L;
	/**
	 * isTrackedAlive keeps a tracked rift this long past its expiry, and a beast trace lives twice
	 * this past its event's end.
	 */
	public static final long TRACK_GRACE_MS = 10L * 60L * 1000L;
	/**
	 * Field events roll per 15-minute window; traceEncounter also divides an event's end time by
	 * this to get the window number it stores.
	 */
	private static final long FIELD_EVENT_WINDOW_MS = 15L * 60L * 1000L;
	/**
	 * An expedition lead expires this long after the creation time stored with it in the player
	 * data.
	 */
	public static final long EXPEDITION_LEAD_TTL_MS = 48L * 60L * 60L * 1000L;
	/**
	 * Tile size in degrees for biome, weather and tileId; 0.003 degrees of latitude is about 334
	 * m.
	 */
	private static final double TILE_SIZE = 0.003d;
	/**
	 * needsGuarantee looks for a playable rift within this many meters of the anchor.
	 */
	public static final int GUARANTEE_RADIUS_METERS = 250;
	/**
	 * Room rifts pay 65% of the normal reward; each day offers charges 1 to 3, whose completion is
	 * looked up by roomRiftId.
	 */
	public static final float ROOM_REWARD_MULTIPLIER = 0.65f;
	public static final int ROOM_CHARGES_PER_DAY = 3;
	/**
	 * Day number as year × 1000 + day of year in the system zone: day 45 of year y gives y × 1000
	 * + 45. Day of year never exceeds 366, so keys never collide and they rise over the years.
	 */
	public static long dayKey() {
		LocalDate d = LocalDate.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault());
		return d.getYear() * 1000L + d.getDayOfYear();
	}
	/**
	 * Maps an hour to MORNING (5–8), DAY (9–17), DUSK (18–21) or NIGHT; every other value,
	 * negatives and values above 23 included, gives NIGHT.
	 */
	public static String daypartAt(int hour) {
		if (hour >= 5 && hour < 9) return "MORNING";
		if (hour >= 9 && hour < 18) return "DAY";
		if (hour >= 18 && hour < 22) return "DUSK";
		return "NIGHT";
	}
	/**
	 * Next local midnight in epoch millis; atStartOfDay resolves the start of day in the zone, so
	 * days whose local length differs from 24 hours still end at their real midnight.
	 */
	private static long endOfToday() {
		LocalDate d = LocalDate.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault());
		return d.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
	/**
	 * Display range per band name, ignoring case: WHISPER 1100 / 5 = 220, LOCAL 470, ROAMING 1010,
	 * and any other name, null included, 1470, which equals the DEEP reach in generateBand.
	 */
	public static int signalRangeFor(String band) {
		if ("WHISPER".equalsIgnoreCase(band)) return FIELD_RANGE_METERS / 5;
		if ("LOCAL".equalsIgnoreCase(band)) return 470;
		if ("ROAMING".equalsIgnoreCase(band)) return 1010;
		return Math.round(FIELD_RANGE_METERS * MAX_RANGE_SLACK) + 40;
	}
	/**
	 * Arguments follow HuntBand's constructor: tile size in degrees, cell radius, base chance,
	 * minimum and maximum distance in meters, and minimum and maximum scan radius. WHISPER tiles
	 * are 0.00065 degrees, about 72 m north-south.
	 */
	private static final HuntBand WHISPER =
			new HuntBand("WHISPER", 0.00065d, 2, 0.030f, 0, 170, 45, 60);
	private static final HuntBand LOCAL =
			new HuntBand("LOCAL", 0.0015d, 2, 0.045f, 70, 360, 40, 55);
	private static final HuntBand ROAMING =
			new HuntBand("ROAMING", 0.0036d, 2, 0.040f, 180, 780, 38, 50);
	/**
	 * DEEP scans only one cell out, 3 × 3 tiles of 0.0075 degrees, at an 11% base chance, and
	 * within a window its rifts sit at least 450 m from the anchor.
	 */
	private static final HuntBand DEEP =
			new HuntBand("DEEP", 0.0075d, 1, 0.110f, 450, 1100, 34, 48);
	/**
	 * The class reads the time only through now(), so swapping this supplier shifts every window,
	 * daypart, weather roll and expiry computed here. Because it is static, the change applies to
	 * every WorldService instance at once.
	 */
	public static LongSupplier clock = new CurrentTimeMillisSupplier();
	/** Region names per biome group, picked by seed. */
	private static final Map<String, String[]> REGION_NAMES = Map.of(
			"urban", new String[] {"Transit Grid", "Glass District", "Old Quarter", "Signal Block"},
			"forest", new String[] {"Green Pocket", "Rootline", "Canopy Edge", "Moss Corridor"},
			"water", new String[] {"Water Edge", "Canal Reach", "Blue Margin", "Floodplain"},
			"meadow", new String[] {"Open Field", "Wild Verge", "Wind Meadow", "Sunlit Reach"},
			"stone", new String[] {"Stone Belt", "Quarry Line", "High Ground", "Basalt Reach"});
	public static long now() { return clock.getAsLong(); }
	public enum HomeReason { NONE, NO_PERMISSION, PERMISSION_BLOCKED, SERVICES_OFF, COARSE_ONLY, NO_FIX }
	/** Where this window's field is anchored, and whether the anchor owes a guaranteed rift. */
	public static final class Anchor {
		final double lat;
		final double lon;
		final boolean guarantee; // anchor tile has no reachable rift nearby → owes a guaranteed rift
		/**
		 * Copied from the current anchor when a new window rolls; a three-argument construction
		 * leaves it, the longitude and the flag at 0, 0 and false.
		 */
		final double previousLat; // anchor of the previous window
		final double previousLon;
		/**
		 * True only when the previous anchor belonged to the window directly before this one and
		 * owed a guarantee, which lets fieldRifts rebuild that guarantee rift while it still
		 * lives.
		 */
		final boolean previousGuarantee;

		/**
		 * Builds an anchor with no previous one; needsGuarantee and the previous-guarantee step of
		 * fieldRifts use it.
		 */
		public Anchor(double lat, double lon, boolean guarantee) {
			this(lat, lon, guarantee, 0d, 0d, false);
		}

		public Anchor(double lat, double lon, boolean guarantee, double previousLat, double previousLon,
				boolean previousGuarantee) {
			this.lat = lat;
			this.lon = lon;
			this.guarantee = guarantee;
			this.previousLat = previousLat;
			this.previousLon = previousLon;
			this.previousGuarantee = previousGuarantee;
		}
	}
	private final WorldPlatform platform;

	/**
	 * Player state shared by most methods: attach sets it, and every public method given a
	 * non-null player replaces it. While null, rank() returns 1 and anchors live in the memory
	 * fields below.
	 */
	private PlayerData data;
	/** Anchor state kept in memory while no player data is attached. */
	private long memoryAnchorWindow = Long.MIN_VALUE;
	private double memoryAnchorLat;
	private double memoryAnchorLon;
	private boolean memoryAnchorGuarantee;
	private double memoryPrevLat;
	private double memoryPrevLon;
	private boolean memoryPrevGuarantee;

	public WorldService(WorldPlatform platform) {
		this.platform = platform;
	}

	/** Rolls this window's anchor once per window and returns it together with the previous one. */
	private Anchor anchorFor(long window, WorldLocation p, int playerRank) {
		if (data != null) {
			// The anchor is the player's position at the first call in a window; later calls in
			// that window reuse it even after the player moves, which keeps the distance rings and
			// the guarantee decision fixed for the window.
			if (data.fieldAnchorWindow != window) {
				// When one or more windows passed without a call, the old guarantee is dropped, so
				// only a guarantee from the directly preceding window can be rebuilt.
				boolean consecutive = data.fieldAnchorWindow == window - 1;
				data.fieldPrevAnchorLat = data.fieldAnchorLat;
				data.fieldPrevAnchorLon = data.fieldAnchorLon;
				data.fieldPrevAnchorGuarantee = consecutive && data.fieldAnchorGuarantee;
				data.fieldAnchorWindow = window;
				data.fieldAnchorLat = p.latitude;
				data.fieldAnchorLon = p.longitude;
				// needsGuarantee regenerates a whole window, so running it only when the window
				// changes keeps later calls cheap.
				data.fieldAnchorGuarantee = needsGuarantee(window, p.latitude, p.longitude,
						playerRank);
			}
			return new Anchor(data.fieldAnchorLat, data.fieldAnchorLon, data.fieldAnchorGuarantee,
					data.fieldPrevAnchorLat, data.fieldPrevAnchorLon, data.fieldPrevAnchorGuarantee);
		}
		// The same roll as above, kept in this object's fields when no player data is attached.
		if (memoryAnchorWindow != window) {
			boolean consecutive = memoryAnchorWindow == window - 1;
			memoryPrevLat = memoryAnchorLat;
			memoryPrevLon = memoryAnchorLon;
			memoryPrevGuarantee = consecutive && memoryAnchorGuarantee;
			memoryAnchorWindow = window;
			memoryAnchorLat = p.latitude;
			memoryAnchorLon = p.longitude;
			memoryAnchorGuarantee = needsGuarantee(window, p.latitude, p.longitude,
					playerRank);
		}
		return new Anchor(memoryAnchorLat, memoryAnchorLon, memoryAnchorGuarantee,
				memoryPrevLat, memoryPrevLon, memoryPrevGuarantee);
	}
	/** Rolls a rare phenomenon (major rift, anomaly, unknown signal or beast trace) onto a new encounter. */
	private void applyLivingTraits(RiftEncounter encounter, Random random, HuntBand band) {
		if (encounter == null || random == null || band == null) return;
		// A single roll in 0 to 999 decides at most one phenomenon, with branches checked in
		// order. For ROAMING or DEEP at a rank allowing major rifts, 0–5 is a major rift (0.6%)
		// and 6–17 an anomaly. WHISPER skips anomalies, so its 0–91 are unknown signals (9.2%).
		// Rolls 92–135 become beast traces except on DEEP, which gains nothing at 92 or above.
		int roll = random.nextInt(1000);
		if (("ROAMING".equals(band.name) || "DEEP".equals(band.name)) && roll < 6
				&& BattleRules.majorRiftsAllowed(rank())) {
			encounter.phenomenon = "MAJOR_RIFT";
			encounter.majorRift = true;
			encounter.majorPhaseCount = 3;
			encounter.hiddenIdentity = true;
			encounter.timeCritical = true;
			encounter.stability = "VOLATILE";
			encounter.rewardMultiplier = 1.85f;
			// A major rift can be scanned from at least 72 m even when the band rolled a smaller
			// radius.
			encounter.scanRadiusMeters = Math.max(72, encounter.scanRadiusMeters);
			return;
		}
		if (!"WHISPER".equals(band.name) && roll < 18) {
			encounter.phenomenon = "ANOMALY";
			encounter.hiddenIdentity = true;
			encounter.timeCritical = true;
			encounter.stability = "VOLATILE";
			encounter.rewardMultiplier = 1.35f;
			return;
		}
		if (roll < 92) {
			encounter.phenomenon = "UNKNOWN";
			encounter.hiddenIdentity = true;
			return;
		}
		if (!"DEEP".equals(band.name) && roll < 136) {
			encounter.phenomenon = "BEAST_TRACE";
			encounter.hiddenIdentity = true;
			encounter.rewardMultiplier = 1.1f;
		}
	}
	/**
	 * Daypart for the local hour of an instant; generateWindow passes the window start, so all
	 * rifts of a window share one daypart.
	 */
	private static String daypartAtMillis(long epochMillis) {
		return daypartAt(LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis),
				ZoneId.systemDefault()).getHour());
	}
	/**
	 * A definition without dayparts, or a null request, matches anything; otherwise one listed
	 * entry must equal the request or be ANY, ignoring case.
	 */
	private static boolean daypartMatches(RiftDefinition d, String daypart) {
		if (d.dayparts == null || d.dayparts.isEmpty() || daypart == null) return true;
		for (String allowed : d.dayparts) {
			if (allowed != null && (allowed.equalsIgnoreCase("ANY") ||
					allowed.equalsIgnoreCase(daypart))) return true;
		}
		return false;
	}
	public static String daypartNow() {
		return daypartAt(LocalDateTime.ofInstant(Instant.ofEpochMilli(now()),
				ZoneId.systemDefault()).getHour());
	}
	/**
	 * Haversine great-circle distance on a sphere with mean radius 6 371 000 m.
	 */
	public static double distanceMeters(double aLat, double aLon, double bLat, double bLon) {
		double earth = 6371000d;
		double phi1 = Math.toRadians(aLat);
		double phi2 = Math.toRadians(bLat);
		double deltaPhi = Math.toRadians(bLat - aLat);
		double deltaLambda = Math.toRadians(bLon - aLon);
		double value = Math.sin(deltaPhi / 2) * Math.sin(deltaPhi / 2)
				+ Math.cos(phi1) * Math.cos(phi2)
				* Math.sin(deltaLambda / 2) * Math.sin(deltaLambda / 2);
		double ratio = 2 * Math.atan2(Math.sqrt(value), Math.sqrt(1 - value));
		return earth * ratio;
	}
	/**
	 * Initial great-circle bearing from the first point to the second, clockwise from north; atan2
	 * yields −180 to 180, and adding 360 then taking the remainder maps it to 0 up to but not
	 * including 360.
	 */
	public static double bearingDegrees(double aLat, double aLon, double bLat, double bLon) {
		double startPhi = Math.toRadians(aLat);
		double endPhi = Math.toRadians(bLat);
		double deltaLambda = Math.toRadians(bLon - aLon);
		double y = Math.sin(deltaLambda) * Math.cos(endPhi);
		double x = Math.cos(startPhi) * Math.sin(endPhi)
				- Math.sin(startPhi) * Math.cos(endPhi) * Math.cos(deltaLambda);
		return (Math.toDegrees(Math.atan2(y, x)) + 360d) % 360d;
	}
	/**
	 * Normalizes any angle, negatives included, and rounds to the nearest 45-degree sector: 350
	 * gives 7.78, rounded 8, and 8 % 8 = 0 is n; 22 rounds to n and 23 to ne. The label is looked
	 * up per direction with the upper-case abbreviation as second argument.
	 */
	public static String cardinal(float degrees) {
		String[] directions = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
		float normalized = (degrees % 360f + 360f) % 360f;
		int index = Math.round(normalized / 45f) % directions.length;
		return Strings.get("world.dir." + directions[index],
				directions[index].toUpperCase(Locale.ROOT));
	}
	/**
	 * floor rather than a cast keeps negative coordinates in the right cell: −0.001 / 0.003 =
	 * −0.33 floors to −1, whereas a cast would give 0 and merge the two cells on either side of
	 * zero.
	 */
	private static long cell(double value, double tileSize) {
		return (long)Math.floor(value / tileSize);
	}
	/**
	 * Copies the encounter field by field; reference fields such as the definition are shared, not
	 * cloned. A field added to RiftEncounter must also be copied here, or copies lose it.
	 */
	private static RiftEncounter copy(RiftEncounter original) {
		RiftEncounter c = new RiftEncounter();
		c.definition = original.definition;
		c.definitionId = original.definitionId;
		c.requiredRank = original.requiredRank;
		c.tileId = original.tileId;
		c.daypart = original.daypart;
		c.biomeTag = original.biomeTag;
		c.regionName = original.regionName;
		c.stability = original.stability;
		c.weather = original.weather;
		c.huntProfile = original.huntProfile;
		c.scanRadiusMeters = original.scanRadiusMeters;
		c.drifting = original.drifting;
		c.driftRadiusMeters = original.driftRadiusMeters;
		c.distanceMeters = original.distanceMeters;
		c.bearingDegrees = original.bearingDegrees;
		c.baseTargetLatitude = original.baseTargetLatitude;
		c.baseTargetLongitude = original.baseTargetLongitude;
		c.targetLatitude = original.targetLatitude;
		c.targetLongitude = original.targetLongitude;
		c.expiresAt = original.expiresAt;
		c.seed = original.seed;
		c.window = original.window;
		c.phenomenon = original.phenomenon;
		c.hiddenIdentity = original.hiddenIdentity;
		c.roomRift = original.roomRift;
		c.echoRift = original.echoRift;
		c.timeCritical = original.timeCritical;
		c.rewardMultiplier = original.rewardMultiplier;
		c.forcedBeastId = original.forcedBeastId;
		c.majorRift = original.majorRift;
		c.majorPhaseCount = original.majorPhaseCount;
		return c;
	}
	/**
	 * Fills an encounter from a definition and a band, drawing from the caller's Random in fixed
	 * order: scan radius, drift chance, drift radius only if drifting, then applyLivingTraits.
	 * Callers may overwrite expiry, radius and drift afterwards.
	 */
	private RiftEncounter createEncounter(RiftDefinition definition, String tileId, String daypart,
			double baseTargetLatitude, double baseTargetLongitude, long seed, long window, HuntBand band,
			Random random) {
		RiftEncounter encounter = new RiftEncounter();
		encounter.setDefinition(definition);
		encounter.tileId = tileId;
		encounter.daypart = daypart;
		encounter.huntProfile = band.name;
		// Uniform over the band's inclusive range: WHISPER draws 45 + nextInt(16), giving 45 to 60
		// m; max(1, …) keeps the nextInt bound positive.
		encounter.scanRadiusMeters = band.minScanRadiusMeters
				+ random.nextInt(Math.max(1, band.maxScanRadiusMeters - band.minScanRadiusMeters + 1));
		boolean farBand = "ROAMING".equals(band.name) || "DEEP".equals(band.name);
		// Far bands drift 13% of the time, near ones 3.5%.
		encounter.drifting = random.nextFloat() < (farBand ? 0.13f : 0.035f);
		// Drift radius is 6 + nextInt(min(16, scan / 3) − 5): a 45 m scan radius gives bound 10
		// and 6 to 15 m, a 60 m one is capped at 16 and gives 6 to 16 m. The draw is skipped when
		// not drifting, so later draws shift between the two cases.
		encounter.driftRadiusMeters = encounter.drifting
				? 6 + random.nextInt(Math.max(1, Math.min(16, encounter.scanRadiusMeters / 3) - 5)) : 0;
		encounter.baseTargetLatitude = baseTargetLatitude;
		encounter.baseTargetLongitude = baseTargetLongitude;
		encounter.targetLatitude = baseTargetLatitude;
		encounter.targetLongitude = baseTargetLongitude;
		encounter.seed = seed;
		encounter.window = window;
		// Default expiry 40 minutes after the window start, without jitter; generateBand replaces
		// it with its jittered value.
		encounter.expiresAt = window * WINDOW_MS + RIFT_LIFETIME_MS;
		encounter.biomeTag = biomeForTile(tileLat(baseTargetLatitude), tileLon(baseTargetLongitude));
		encounter.regionName = regionName(encounter.biomeTag, seed);
		encounter.stability = stabilityFor(seed + 31L);
		// Weather at the window start; negative windows, such as the tutorial's −1 or the
		// expedition trace's −2, are clamped to epoch zero.
		encounter.weather = weatherAt(baseTargetLatitude, baseTargetLongitude, Math.max(0L, window) * WINDOW_MS);
		applyLivingTraits(encounter, random, band);
		return encounter;
	}
	/** Per-area spawn multipliers for each hunt band, rolled per window. */
	private FieldPattern fieldPattern(WorldLocation location, long window) {
		long hash = stableHash("field-pattern:" + cell(location.latitude, 0.02d) + ":"
				+ cell(location.longitude, 0.02d) + ":" + window);
		// floorMod keeps the roll in 0 to 99 for negative hashes. Rolls 0–23 (24%) favor near
		// bands, 24–69 (46%) are mixed, 70–91 (22%) favor far bands, and 92–99 (8%) spawn no
		// WHISPER or LOCAL rifts. Cells are 0.02 degrees, so players close together share a
		// pattern.
		int roll = (int)Math.floorMod(hash, 100);
		if (roll < 24) return new FieldPattern(2.25f, 1.35f, 0.7f, 0.25f);
		if (roll < 70) return new FieldPattern(0.75f, 1.2f, 1.05f, 0.55f);
		if (roll < 92) return new FieldPattern(0.05f, 0.3f, 1.6f, 1.05f);
		return new FieldPattern(0f, 0f, 0.35f, 2.2f);
	}
	/** Scans the band's tile grid around the player and adds every rift that rolls in and is reachable. */
	private void generateBand(List<RiftEncounter> out, WorldLocation location, Anchor anchor, String daypart,
			long window, int playerRank, HuntBand band, float multiplier, boolean respectAnchor, long notBefore,
			String prefix) {
		// A zero multiplier skips the band before any Random is created.
		if (multiplier <= 0f) return;
		long latCell = cell(location.latitude, band.tileSize);
		long lonCell = cell(location.longitude, band.tileSize);
		// Reach around the player: WHISPER round(170 × 1.3) + 40 = 261 m, LOCAL 508 m, ROAMING
		// 1054 m, DEEP 1470 m.
		int reach = Math.round(Math.min(FIELD_RANGE_METERS, band.maxDistanceMeters) * MAX_RANGE_SLACK) + 40;
		// Scans (2 × cellRadius + 1)² tiles around the player's tile: 25 for most bands, 9 for
		// DEEP.
		for (int dLat = -band.cellRadius; dLat <= band.cellRadius; dLat++) {
			for (int dLon = -band.cellRadius; dLon <= band.cellRadius; dLon++) {
				long tileLatCell = latCell + dLat;
				long tileLonCell = lonCell + dLon;
				String tileId = prefix + band.name + ":" + tileLatCell + ":" + tileLonCell;
				// Seeded only by tile id and window, so every call in a window rebuilds the same
				// rift on a tile, wherever the player stands in the grid; the prefix gives surge
				// tiles their own seeds.
				long seed = stableHash(tileId + ":" + window);
				Random random = new Random(seed);
				// Spawn chance is base chance times pattern multiplier, capped at 94%: LOCAL in a
				// 1.35 pattern gives 0.045 × 1.35 ≈ 6.1%.
				if (random.nextFloat() > Math.min(0.94f, band.baseChance * multiplier)) continue;
				// Places the rift in the middle 76% of its tile on each axis, at least 12% of a
				// tile away from every edge.
				double latitude = (tileLatCell + 0.12d + random.nextDouble() * 0.76d) * band.tileSize;
				double longitude = (tileLonCell + 0.12d + random.nextDouble() * 0.76d) * band.tileSize;
				// The jitter is drawn before the filters below, so each surviving tile consumes
				// the same draws whichever filters ran.
				long expiresAt = WINDOW_MS * window + RIFT_LIFETIME_MS
						+ (long)(random.nextFloat() * RIFT_LIFETIME_JITTER_MS);
				// Drops rifts already expired at notBefore; fieldRifts passes now, so leftovers of
				// the previous window vanish once their jittered lifetime ends.
				if (expiresAt <= notBefore) continue;
				// Within the current window, rifts nearer the anchor than the band minimum are
				// dropped, forming rings: WHISPER from 0 m, LOCAL from 70, ROAMING from 180, DEEP
				// from 450. The previous window and surges pass respectAnchor false.
				if (respectAnchor && anchor != null && (int)Math.round(distanceMeters(anchor.lat, anchor.lon,
						latitude, longitude)) < band.minDistanceMeters) continue;
				if ((int)Math.round(distanceMeters(location.latitude, location.longitude,
						latitude, longitude)) > reach) continue;
				// Weighted by the biome of the rift's own tile; locked previews are allowed here.
				RiftDefinition definition = pickDefinition(random, playerRank, daypart,
						biomeForTile(tileLat(latitude), tileLon(longitude)), true);
				if (definition == null) continue;
				RiftEncounter encounter = createEncounter(definition, tileId, daypart, latitude, longitude,
						seed, window, band, random);
				// Restores the jittered expiry that createEncounter overwrote.
				encounter.expiresAt = expiresAt;
				// Distance and bearing are taken from the given location, which is the anchor
				// itself when needsGuarantee calls.
				updateLivePosition(encounter, location);
				out.add(encounter);
			}
		}
	}
	/**
	 * Adds a second layer of WHISPER and LOCAL rifts under a SURGE: prefix, ignoring the anchor
	 * rings, each ending with the event and marked time-critical. It uses the current daypart, not
	 * the window start's.
	 */
	private void generateSurge(List<RiftEncounter> out, WorldLocation location, FieldEvent event,
			int playerRank, long now) {
		long window = now / WINDOW_MS;
		String daypart = daypartNow();
		List<RiftEncounter> surge = new ArrayList<RiftEncounter>();
		generateBand(surge, location, null, daypart, window, playerRank, WHISPER, 0.9f, false, now, "SURGE:");
		generateBand(surge, location, null, daypart, window, playerRank, LOCAL, 0.9f, false, now, "SURGE:");
		for (RiftEncounter encounter : surge) {
			encounter.expiresAt = event.expiresAt;
			encounter.timeCritical = true;
		}
		out.addAll(surge);
	}
	/**
	 * Runs the four bands in fixed order with one area pattern and the daypart of the window's
	 * start.
	 */
	private void generateWindow(List<RiftEncounter> out, WorldLocation location, Anchor anchor, long window,
			int playerRank, boolean respectAnchor, long notBefore) {
		FieldPattern pattern = fieldPattern(location, window);
		String daypart = daypartAtMillis(WINDOW_MS * window);
		generateBand(out, location, anchor, daypart, window, playerRank, WHISPER, pattern.whisperMultiplier,
				respectAnchor, notBefore, "");
		generateBand(out, location, anchor, daypart, window, playerRank, LOCAL, pattern.localMultiplier,
				respectAnchor, notBefore, "");
		generateBand(out, location, anchor, daypart, window, playerRank, ROAMING, pattern.roamingMultiplier,
				respectAnchor, notBefore, "");
		generateBand(out, location, anchor, daypart, window, playerRank, DEEP, pattern.deepMultiplier,
				respectAnchor, notBefore, "");
	}
	/** A calm rift a short walk from the anchor, for windows whose anchor has nothing reachable nearby. */
	private RiftEncounter guaranteeRift(Anchor anchor, long window, int playerRank) {
		// Cells of 0.01 degrees, so anchors in the same cell and window yield the same guarantee
		// rift.
		long latCell = cell(anchor.lat, 0.01d);
		long lonCell = cell(anchor.lon, 0.01d);
		long seed = stableHash("guarantee:" + latCell + ":" + lonCell + ":" + window);
		Random random = new Random(seed);
		// 90 + nextInt(111) puts the rift 90 to 200 m from the anchor at a whole-degree bearing.
		double meters = 90d + random.nextInt(111);
		double angle = Math.toRadians(random.nextInt(360));
		// 111320 m per degree of latitude; longitude degrees shrink with cos(latitude), clamped at
		// 0.2 so offsets stay finite near the poles. 150 m due east at latitude 60 is 150 /
		// (111320 × 0.5) ≈ 0.0027 degrees.
		double latitude = anchor.lat + Math.cos(angle) * meters / 111320d;
		double longitude = anchor.lon + Math.sin(angle) * meters
				/ (111320d * Math.max(0.2d, Math.cos(Math.toRadians(anchor.lat))));
		long windowStart = window * WINDOW_MS;
		String daypart = daypartAtMillis(windowStart);
		RiftDefinition definition = pickDefinition(random, playerRank, daypart,
				biomeForTile(tileLat(latitude), tileLon(longitude)), false);
		if (definition == null) return null;
		RiftEncounter encounter = createEncounter(definition, "GUARANTEE:" + latCell + ":" + lonCell, daypart,
				latitude, longitude, seed, window, LOCAL, random);
		// Lives one hour from its window start, so a previous window's guarantee stays live for
		// the first 30 minutes of the next window.
		encounter.expiresAt = windowStart + 60L * 60L * 1000L;
		// At least 50 m scan radius and never drifting.
		encounter.scanRadiusMeters = Math.max(50, encounter.scanRadiusMeters);
		encounter.drifting = false;
		encounter.driftRadiusMeters = 0;
		return encounter;
	}
	/** True when this window has no playable rift within the guarantee radius of the given point. */
	private boolean needsGuarantee(long window, double latitude, double longitude, int playerRank) {
		// Simulates the window as if the player stood on the anchor; notBefore is the window
		// start, before which no generated rift can expire.
		WorldLocation location = new WorldLocation(latitude, longitude, 5f, now());
		Anchor anchor = new Anchor(latitude, longitude, false);
		List<RiftEncounter> generated = new ArrayList<RiftEncounter>();
		generateWindow(generated, location, anchor, window, playerRank, true, WINDOW_MS * window);
		for (RiftEncounter encounter : generated) {
			// Distances here are measured from the anchor, because generateBand positioned the
			// rifts relative to this location.
			if (encounter.requiredRank <= playerRank && encounter.distanceMeters <= GUARANTEE_RADIUS_METERS)
				return false;
		}
		return true;
	}
	private RiftDefinition pickDefinition(Random random, int playerRank, String daypart,
			String biome, boolean allowLockedPreview) {
		// Both draws happen even when previews are off, keeping the Random in step so the caller's
		// later draws do not depend on that flag; one token serves whichever list is used.
		float lockedPreview = random.nextFloat();
		int token = random.nextInt(1 << 20);
		if (allowLockedPreview && lockedPreview < LOCKED_PREVIEW_CHANCE) {
			// Locked previews come from definitions one to three levels above the rank; when any
			// exist, about 10% of spawned tiles show a rift the player cannot yet enter.
			List<RiftDefinition> locked = previewDefinitions(playerRank, daypart);
			if (!locked.isEmpty())
				return weightedPick(locked, biome, token);
		}
		List<RiftDefinition> eligible = eligibleDefinitions(playerRank, daypart, biome);
		if (eligible.isEmpty())
			return null;
		return weightedPick(eligible, biome, token);
	}

	/** Puts the encounter right on the player's position, facing the current heading. */
	private void placeOnPlayer(RiftEncounter r, WorldLocation playerLocation) {
		// Without a location the encounter is placed at latitude 0, longitude 0.
		double lat = playerLocation == null ? 0d : playerLocation.latitude;
		double lon = playerLocation == null ? 0d : playerLocation.longitude;
		r.baseTargetLatitude = lat;
		r.baseTargetLongitude = lon;
		r.targetLatitude = lat;
		r.targetLongitude = lon;
		r.distanceMeters = 0;
		// Using the device heading as bearing makes a compass point straight ahead at a rift at
		// distance 0.
		r.bearingDegrees = platform.getHeadingDegrees();
	}
	/**
	 * Keeps definitions with minLevel above max(1, rank) and at most rank + 3 that fit the
	 * daypart, in id order: rank 2 gives levels 3 to 5.
	 */
	private List<RiftDefinition> previewDefinitions(int playerRank, String daypart) {
		List<RiftDefinition> preview = new ArrayList<RiftDefinition>();
		for (RiftDefinition d : sortedRiftDefinitions()) {
			if (d.minLevel <= Math.max(1, playerRank)) continue;
			if (d.minLevel > playerRank + 3) continue;
			if (daypartMatches(d, daypart)) preview.add(d);
		}
		return preview;
	}
	/**
	 * Hunter rank of the attached player, at least 1; 1 without player data.
	 */
	private int rank() {
		return data == null ? 1 : Math.max(1, data.hunterRank());
	}
	/**
	 * Picks a name group by substring of the biome, urban for null or unmatched values, then one
	 * of its four names by seed; floorMod keeps negative seeds in range.
	 */
	private static String regionName(String biome, long seed) {
		String group = "urban";
		if (biome != null && biome.contains("FOREST")) group = "forest";
		else if (biome != null && biome.contains("WATER")) group = "water";
		else if (biome != null && biome.contains("MEADOW")) group = "meadow";
		else if (biome != null && biome.contains("STONE")) group = "stone";
		String[] names = REGION_NAMES.get(group);
		return names[(int)Math.floorMod(seed, names.length)];
	}
	public static final float ECHO_REWARD_MULTIPLIER = 0.60f;
	public static final long ECHO_WINDOW_MS = 3L * 60L * 60L * 1000L;
	/**
	 * Seed depends only on day and charge, so a charge yields the same definition and stability
	 * all day; the rift sits on the player and expires at local midnight. Without a location,
	 * biome falls back to URBAN and weather to CLEAR.
	 */
	private RiftEncounter roomRiftCharge(long day, int charge, int playerRank) {
		WorldLocation p = platform.getLocation();
		long seed = roomSeed(day, charge);
		Random random = new Random(seed);
		String daypart = daypartNow();
		String biome = p == null ? "URBAN" : biomeFor(p);
		RiftDefinition definition = pickDefinition(random, playerRank, daypart, biome, false);
		if (definition == null)
			return null;
		RiftEncounter encounter = new RiftEncounter();
		encounter.setDefinition(definition);
		encounter.tileId = "ROOM:" + day + ":" + charge;
		encounter.daypart = daypart;
		encounter.biomeTag = biome;
		encounter.regionName = "Local Resonance";
		// 22% of room rifts are unstable, and one in six hide their identity below.
		encounter.stability = random.nextInt(100) < 22 ? "UNSTABLE" : "QUIET";
		encounter.weather = p == null ? "CLEAR" : weatherAt(p.latitude, p.longitude, now());
		encounter.huntProfile = "ROOM";
		encounter.scanRadiusMeters = 999;
		placeOnPlayer(encounter, p);
		encounter.seed = seed;
		encounter.window = day;
		encounter.expiresAt = endOfToday();
		encounter.phenomenon = "ROOM_RIFT";
		encounter.roomRift = true;
		encounter.rewardMultiplier = ROOM_REWARD_MULTIPLIER;
		encounter.hiddenIdentity = random.nextInt(6) == 0;
		return encounter;
	}
	/**
	 * Joins the tile id, window and seed that roomRiftCharge gives a charge; completions are
	 * looked up under this string, so both sides must stay in step.
	 */
	private static String roomRiftId(long day, int charge) {
		return "ROOM:" + day + ":" + charge + ":" + day + ":" + roomSeed(day, charge);
	}
	private static long roomSeed(long day, int charge) {
		return stableHash("room-rift:" + day + ":" + charge);
	}
	/**
	 * Null or whitespace-only input becomes UNKNOWN, anything else upper case in the root locale;
	 * stepping by code point treats supplementary characters as one.
	 */
	private static String safeType(String value) {
		if (value == null) return "UNKNOWN";
		for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i))) {
			int code = value.codePointAt(i);
			if (!Character.isWhitespace(code)) return value.toUpperCase(Locale.ROOT);
		}
		return "UNKNOWN";
	}
	/**
	 * A fresh list sorted by id, so picks by index or cursor do not depend on the map's iteration
	 * order.
	 */
	private List<RiftDefinition> sortedRiftDefinitions() {
		List<RiftDefinition> definitions = new ArrayList<RiftDefinition>(ResourceLoader.rifts.values());
		definitions.sort(Comparator.comparing(definition -> definition.id));
		return definitions;
	}
	// Sort keys of the lambdas in this class, as called by WorldMapper and WorldIntMapper:
	// rift definitions and beasts by id, encounters by distance (fieldRifts sorts twice).
	static String riftDefinitionId(RiftDefinition definition) { return definition.id; }
	static String beastId(Beast beast) { return beast.id; }
	static int encounterDistanceKey(RiftEncounter r) { return r.distanceMeters; }
	static int encounterDistanceSortKey(RiftEncounter r) { return r.distanceMeters; }
	/**
	 * 0–54 QUIET (55%), 55–87 UNSTABLE (33%), 88–99 VOLATILE (12%); floorMod handles negative
	 * seeds.
	 */
	private static String stabilityFor(long seed) {
		int roll = (int)Math.floorMod(seed, 100);
		if (roll < 55) return "QUIET";
		if (roll < 88) return "UNSTABLE";
		return "VOLATILE";
	}
	/**
	 * 64-bit polynomial hash with multiplier 31; overflow wraps, so results may be negative, which
	 * is why callers reduce them with floorMod. The same string gives the same value on every run.
	 */
	public static long stableHash(String value) {
		long result = 1125899906842597L;
		for (int i = 0; i < value.length(); i++)
			result = result * 31L + value.charAt(i);
		return result;
	}
	/**
	 * Tiles of TILE_SIZE degrees, floored like cell, shared by biome, weather and tileId.
	 */
	private long tileLat(double latitude) {
		return (long)Math.floor(latitude / TILE_SIZE);
	}
	private long tileLon(double longitude) {
		return (long)Math.floor(longitude / TILE_SIZE);
	}
	/**
	 * Seeded by the event id, so a given event always yields the same trace definition and offset,
	 * 85 to 179 m from the position passed in.
	 */
	private RiftEncounter traceEncounter(WorldLocation position, FieldEvent event) {
		long seed = stableHash("trace:" + event.id);
		Random random = new Random(seed);
		double distance = 85d + random.nextInt(95);
		double angle = Math.toRadians(random.nextInt(360));
		double latOffset = distance * Math.cos(angle) / 111320d;
		double lonOffset = distance * Math.sin(angle)
				/ (111320d * Math.max(0.2d, Math.cos(Math.toRadians(position.latitude))));
		String daypart = daypartNow();
		String biome = biomeForTile(tileLat(position.latitude + latOffset),
				tileLon(position.longitude + lonOffset));
		RiftDefinition definition = pickDefinition(random, rank(), daypart, biome, false);
		if (definition == null) return null;
		RiftEncounter trace = createEncounter(definition, "TRACE:" + event.id, daypart,
				position.latitude + latOffset, position.longitude + lonOffset, seed,
				event.expiresAt / FIELD_EVENT_WINDOW_MS, LOCAL, random);
		trace.phenomenon = "BEAST_TRACE";
		trace.hiddenIdentity = true;
		trace.majorRift = false;
		// Reward clamped to 1.10–1.35 whatever applyLivingTraits rolled; the major flag is cleared
		// above.
		trace.rewardMultiplier = Math.max(1.10f, Math.min(1.35f, trace.rewardMultiplier));
		trace.scanRadiusMeters = Math.max(58, trace.scanRadiusMeters);
		trace.drifting = false;
		trace.driftRadiusMeters = 0;
		// Lives 20 minutes past the event's end; weather is re-read at the current time instead of
		// the window start.
		trace.expiresAt = event.expiresAt + TRACK_GRACE_MS * 2L;
		trace.weather = weatherAt(position.latitude + latOffset, position.longitude + lonOffset, now());
		return trace;
	}
	/**
	 * Biome matches weigh 3, others 1. With weights 3, 1, 1 (total 5), token 7 gives cursor 2,
	 * which drops below zero at the first entry; token 9 gives cursor 4, which reaches −1 only at
	 * the third.
	 */
	private static RiftDefinition weightedPick(List<RiftDefinition> definitions, String biome, int token) {
		int[] weights = new int[definitions.size()];
		int total = 0;
		for (int i = 0; i < definitions.size(); ++i) {
			weights[i] = biomeMatches(definitions.get(i), biome) ? 3 : 1;
			total += weights[i];
		}
		int cursor = Math.floorMod(token, Math.max(1, total));
		for (int i = 0; i < definitions.size(); ++i) {
			cursor -= weights[i];
			if (cursor < 0) return definitions.get(i);
		}
		return definitions.get(0);
	}
	/**
	 * When there is no precise fix, exactly one of this and isHomeMode is true, decided by the
	 * build type.
	 */
	public boolean allowsRemoteScan() {
		return platform.isDebugBuild() && !platform.hasPreciseLocation();
	}
	public void attach(PlayerData player) {
		this.data = player;
	}
	/**
	 * Forced beast first when it exists; otherwise a draw weighted by SpawnRules over all beasts
	 * in id order. The Random is seeded from the encounter's seed, so the same encounter, rank and
	 * beast set always give the same beast.
	 */
	public Beast beastFor(RiftEncounter encounter) {
		if (encounter == null || ResourceLoader.beasts.isEmpty()) return null;
		encounter.resolve();
		if (encounter.definition == null) return null;
		if (encounter.forcedBeastId != null && !encounter.forcedBeastId.isBlank()) {
			Beast pinned = ResourceLoader.beasts.get(encounter.forcedBeastId);
			if (pinned != null) return pinned;
		}
		List<Beast> candidates = new ArrayList<Beast>(ResourceLoader.beasts.values());
		candidates.sort(Comparator.comparing(beast -> beast.id));
		FieldConditions conditions = new FieldConditions(encounter.regionName, encounter.biomeTag,
				encounter.daypart, encounter.weather == null || encounter.weather.isBlank()
				? "CLEAR" : encounter.weather);
		Random random = new Random(encounter.seed ^ 0x5DEECE66DL);
		int[] weights = new int[candidates.size()];
		int total = 0;
		for (int i = 0; i < candidates.size(); ++i) {
			int weight = SpawnRules.weight(candidates.get(i), encounter, conditions, rank());
			weights[i] = weight;
			total += weight;
		}
		// If every weight is zero, falls back to the first CHILD-stage beast by id, else the first
		// beast.
		if (total <= 0) {
			for (Beast b : candidates)
				if ("CHILD".equalsIgnoreCase(b.baseStage)) return b;
			return candidates.get(0);
		}
		int cursor = random.nextInt(total);
		for (int i = 0; i < candidates.size(); ++i) {
			cursor -= weights[i];
			if (cursor < 0) return candidates.get(i);
		}
		return candidates.get(0);
	}
	public String biomeFor(WorldLocation position) {
		return biomeForTile(tileLat(position.latitude), tileLon(position.longitude));
	}
	private String biomeForTile(long tileLatitude, long tileLongitude) {
		String[] biomes = {"URBAN", "FOREST", "WATER", "MEADOW", "STONE"};
		// Biome depends only on the tile, so it never changes over time; floorMod keeps negative
		// hashes in range and each of the five biomes is equally likely.
		return biomes[(int)Math.floorMod(stableHash(tileLatitude + ":" + tileLongitude), biomes.length)];
	}
	/**
	 * ANY matches every biome; null tags or a null biome never match.
	 */
	private static boolean biomeMatches(RiftDefinition definition, String biome) {
		if (definition.tags == null || biome == null) return false;
		for (String tag : definition.tags)
			if (tag != null && (tag.equalsIgnoreCase("ANY") || tag.equalsIgnoreCase(biome)))
				return true;
		return false;
	}
	/**
	 * Region name is reseeded from tile and day of year, so it changes at local midnight; without
	 * a location fixed defaults are returned.
	 */
	public FieldConditions currentConditions() {
		WorldLocation position = platform.getLocation();
		if (position == null) {
			return new FieldConditions("Unknown Field", "URBAN", daypartNow(), "CLEAR");
		}
		String biome = biomeFor(position);
		long region = stableHash(tileId(position) + ":" + LocalDateTime.ofInstant(Instant.ofEpochMilli(now()),
				ZoneId.systemDefault()).getDayOfYear());
		return new FieldConditions(regionName(biome, region), biome, daypartNow(),
				weatherAt(position.latitude, position.longitude, now()));
	}
	public FieldEvent currentFieldEvent() {
		WorldLocation position = platform.getLocation();
		if (position == null) return null;
		long window = now() / FIELD_EVENT_WINDOW_MS;
		long latCell = cell(position.latitude, 0.01d);
		long lonCell = cell(position.longitude, 0.01d);
		long hash = stableHash("field-event:" + latCell + ":" + lonCell + ":" + window);
		// Roll in 0 to 99 per 0.01-degree cell and 15-minute window; 24 or above means no event
		// (76%). Below: 0–4 data cache with 8 to 20 reward bytes, 5–9 beast trace, 10–14 rift
		// surge, 15–19 signal echo, 20–23 static interference. Each event ends with its window.
		int roll = (int)Math.floorMod(hash, 100);
		if (roll >= 24) return null;
		FieldEvent event = new FieldEvent();
		event.id = "FIELD:" + latCell + ":" + lonCell + ":" + window + ":" + roll;
		event.expiresAt = (window + 1) * FIELD_EVENT_WINDOW_MS;
		String key;
		if (roll < 5) {
			event.kind = FieldEvent.Kind.DATA_CACHE;
			event.rewardBytes = 8 + (int)Math.floorMod(hash, 13);
			key = "cache";
		} else if (roll < 10) {
			event.kind = FieldEvent.Kind.BEAST_TRACE;
			key = "trace";
		} else if (roll < 15) {
			event.kind = FieldEvent.Kind.RIFT_SURGE;
			key = "surge";
		} else if (roll < 20) {
			event.kind = FieldEvent.Kind.SIGNAL_ECHO;
			key = "echo";
		} else {
			event.kind = FieldEvent.Kind.STATIC_INTERFERENCE;
			key = "static";
		}
		event.title = Strings.get("world.event." + key + ".title");
		event.detail = Strings.get("world.event." + key + ".detail");
		return event;
	}
	public List<RiftEncounter> echoRifts(PlayerData player) {
		if (player != null) data = player;
		List<RiftEncounter> echoes = new ArrayList<RiftEncounter>();
		if (ResourceLoader.rifts.isEmpty()) return echoes;
		WorldLocation here = platform.getLocation();
		long now = now();
		long window = now / ECHO_WINDOW_MS;
		// One or two echoes per three-hour window; seeds depend only on window and index, while
		// the position only sets biome and weather.
		int count = 1 + (int)Math.floorMod(stableHash("echo-count:" + window), 2);
		String daypart = daypartNow();
		String biome = here == null ? "URBAN" : biomeFor(here);
		for (int i = 1; i <= count; i++) {
			long echoSeed = stableHash("echo:" + window + ":" + i);
			Random random = new Random(echoSeed);
			RiftDefinition d = pickDefinition(random, rank(), daypart, biome, false);
			if (d == null) continue;
			RiftEncounter echo = new RiftEncounter();
			echo.setDefinition(d);
			echo.tileId = "ECHO:" + window + ":" + i;
			echo.daypart = daypart;
			echo.biomeTag = biome;
			echo.regionName = "Faint Echo";
			echo.stability = random.nextInt(100) < 30 ? "UNSTABLE" : "QUIET";
			echo.weather = here == null ? "CLEAR" : weatherAt(here.latitude, here.longitude, now);
			echo.huntProfile = "HOME";
			echo.scanRadiusMeters = 999;
			placeOnPlayer(echo, here);
			echo.seed = echoSeed;
			echo.window = window;
			echo.expiresAt = (window + 1) * ECHO_WINDOW_MS;
			echo.phenomenon = "ECHO";
			echo.echoRift = true;
			echo.hiddenIdentity = random.nextInt(4) == 0;
			echo.rewardMultiplier = ECHO_REWARD_MULTIPLIER;
			echoes.add(echo);
		}
		return echoes;
	}
	/**
	 * Three tiers: definitions up to max(1, rank) matching the daypart; if none, the same without
	 * daypart; if still none, all definitions sharing the lowest minLevel, which may exceed the
	 * rank. Empty only when no definitions are loaded.
	 */
	public List<RiftDefinition> eligibleDefinitions(int playerRank, String daypart, String biome) {
		List<RiftDefinition> all = sortedRiftDefinitions();
		List<RiftDefinition> result = new ArrayList<RiftDefinition>();
		for (RiftDefinition d : all) {
			if (d.minLevel > Math.max(1, playerRank)) continue;
			if (daypartMatches(d, daypart)) result.add(d);
		}
		if (result.isEmpty()) {
			for (RiftDefinition d : all)
				if (d.minLevel <= Math.max(1, playerRank))
					result.add(d);
		}
		if (result.isEmpty() && !all.isEmpty()) {
			int minimum = Integer.MAX_VALUE;
			for (RiftDefinition d : all) minimum = Math.min(minimum, d.minLevel);
			for (RiftDefinition d : all)
				if (d.minLevel == minimum) result.add(d);
		}
		return result;
	}
	private static final String STARTER_DEFINITION = "moss_signal";
	/** The target is latched once and kept in the save, so it stays in place between calls. */
	public RiftEncounter expeditionLead(PlayerData p) {
		if (p == null || !p.hasExpeditionLead()) return null;
		WorldLocation here = platform.getLocation();
		if (here == null || ResourceLoader.rifts.isEmpty()) return null;
		// The origin from expeditionTrace depends on the current time, so it is drawn once, stored
		// in the player data and saved; later calls rebuild the lead from the stored coordinates.
		if (!p.pendingExpeditionTracePinned) {
			RiftEncounter origin = expeditionTrace(p.pendingExpeditionTraceBeastId,
					p.pendingExpeditionTraceRiftType);
			if (origin == null) return null;
			p.pendingExpeditionTracePinned = true;
			p.pendingExpeditionTraceLatitude = origin.baseTargetLatitude;
			p.pendingExpeditionTraceLongitude = origin.baseTargetLongitude;
			p.save();
		}
		RiftEncounter lead = expeditionTraceAt(p.pendingExpeditionTraceBeastId,
				p.pendingExpeditionTraceRiftType,
				p.pendingExpeditionTraceLatitude,
				p.pendingExpeditionTraceLongitude);
		if (lead == null) return null;
		// The tile id carries the lead's nonce, so separate leads for the same beast get different
		// tile ids.
		lead.tileId = "EXPEDITION_TRACE:" + p.pendingExpeditionTraceBeastId + ":"
				+ p.pendingExpeditionTraceNonce;
		lead.expiresAt = p.pendingExpeditionTraceCreatedAt + EXPEDITION_LEAD_TTL_MS;
		// A completed lead is cleared and nothing is returned; the check runs after the tile id
		// has been rewritten.
		if (p.isRiftCompleted(lead.id())) { p.clearExpeditionLead(); return null; }
		// In home mode the lead moves onto the player with a 999 m scan radius.
		if (isHomeMode()) {
			lead.huntProfile = "HOME";
			lead.scanRadiusMeters = 999;
			placeOnPlayer(lead, here);
		}
		return lead;
	}
	public RiftEncounter expeditionTrace(String beastId, String riftTypeId) {
		WorldLocation here = platform.getLocation();
		if (here == null || ResourceLoader.rifts.isEmpty()
				|| beastId == null || beastId.isBlank())
			return null;
		// The seed includes the current time, so each call yields a new point; expeditionLead
		// stores the first one.
		long seed = stableHash("expedition-trace-origin:" + beastId + ":" + safeType(riftTypeId)
				+ ":" + tileId(here) + ":" + now());
		Random random = new Random(seed);
		// 72 + nextInt(74) gives 72 to 145 m from the player.
		double meters = 72d + random.nextInt(74);
		double angle = Math.toRadians(random.nextInt(360));
		double latOffset = meters * Math.cos(angle) / 111320d;
		double lonOffset = meters * Math.sin(angle)
				/ (111320d * Math.max(0.2d, Math.cos(Math.toRadians(here.latitude))));
		return expeditionTraceAt(beastId, riftTypeId, here.latitude + latOffset,
				here.longitude + lonOffset);
	}
	public RiftEncounter expeditionTraceAt(String beastId, String riftTypeId,
			double latitude, double longitude) {
		WorldLocation here = platform.getLocation();
		if (here == null || ResourceLoader.rifts.isEmpty()
				|| beastId == null || beastId.isBlank())
			return null;
		// doubleToLongBits ties the seed to the exact coordinates, so stored coordinates rebuild
		// the same encounter.
		long seed = stableHash("expedition-trace:" + beastId + ":" + safeType(riftTypeId)
				+ ":" + Double.doubleToLongBits(latitude) + ":"
				+ Double.doubleToLongBits(longitude));
		Random random = new Random(seed);
		int rank = rank();
		RiftDefinition definition = null;
		// First eligible definition in id order whose type equals the requested one, ignoring case
		// and daypart (null matches all).
		for (RiftDefinition candidate : eligibleDefinitions(rank, null, null)) {
			if (candidate.type != null && candidate.type.equalsIgnoreCase(riftTypeId)) {
				definition = candidate;
				break;
			}
		}
		if (definition == null) {
			List<RiftDefinition> eligible = eligibleDefinitions(rank, daypartNow(), null);
			if (eligible.isEmpty()) return null;
			// No type match: picks among daypart-eligible definitions by beast id hash, stable for
			// a given beast and list.
			definition = eligible.get((int)Math.floorMod(stableHash(beastId), eligible.size()));
		}
		RiftEncounter encounter = createEncounter(definition, "EXPEDITION_TRACE:" + beastId, daypartNow(),
				latitude, longitude, seed, -2L, LOCAL, random);
		encounter.phenomenon = "EXPEDITION_TRACE";
		encounter.majorRift = false;
		encounter.majorPhaseCount = 1;
		encounter.hiddenIdentity = true;
		encounter.forcedBeastId = beastId;
		encounter.rewardMultiplier = Math.max(1.12f, Math.min(1.35f, encounter.rewardMultiplier));
		encounter.scanRadiusMeters = Math.max(62, encounter.scanRadiusMeters);
		// Never expires on its own; expeditionLead replaces this with the stored lead lifetime.
		encounter.expiresAt = Long.MAX_VALUE;
		encounter.drifting = false;
		encounter.driftRadiusMeters = 0;
		updateLivePosition(encounter, here);
		return encounter;
	}
	public List<RiftEncounter> fieldRifts(PlayerData player) {
		if (player != null) this.data = player;
		WorldLocation playerPosition = platform.getLocation();
		if (playerPosition == null || ResourceLoader.rifts.isEmpty()) return Collections.emptyList();
		long now = now();
		long window = now / WINDOW_MS;
		int rank = rank();
		// The anchor is rolled before generation; on the first call of a window this runs
		// needsGuarantee.
		Anchor home = anchorFor(window, playerPosition, rank);
		FieldEvent fieldEvent = currentFieldEvent();
		List<RiftEncounter> buckets = new ArrayList<RiftEncounter>();
		// The current window respects the anchor rings; the previous window ignores them, and only
		// rifts alive at now survive.
		generateWindow(buckets, playerPosition, home, window, rank, true, now);
		generateWindow(buckets, playerPosition, null, window - 1, rank, false, now);
		if (fieldEvent != null && fieldEvent.kind == FieldEvent.Kind.RIFT_SURGE)
			generateSurge(buckets, playerPosition, fieldEvent, rank, now);
		if (home.guarantee) {
			RiftEncounter guarantee = guaranteeRift(home, window, rank);
			if (guarantee != null) {
				updateLivePosition(guarantee, playerPosition);
				buckets.add(guarantee);
			}
		}
		// A signal echo turns one rift, picked by hashing the event id over the list built so far,
		// into a hidden signal with reward at least 1.05; anomalies, traces and major rifts keep
		// their phenomenon. The index depends on how many rifts were added before this step.
		if (fieldEvent != null && fieldEvent.kind == FieldEvent.Kind.SIGNAL_ECHO && !buckets.isEmpty()) {
			long selected = Math.floorMod(stableHash(fieldEvent.id), buckets.size());
			RiftEncounter choice = buckets.get((int)selected);
			choice.hiddenIdentity = true;
			if (!choice.isAnomaly() && !choice.isTrace() && !choice.isMajorRift())
				choice.phenomenon = "UNKNOWN";
			choice.rewardMultiplier = Math.max(choice.rewardMultiplier, 1.05f);
		}
		if (home.previousGuarantee) {
			RiftEncounter previousGuarantee = guaranteeRift(new Anchor(home.previousLat,
					home.previousLon, true), window - 1, rank);
			// The previous guarantee is added only while its one-hour life lasts.
			if (previousGuarantee != null && previousGuarantee.expiresAt > now) {
				updateLivePosition(previousGuarantee, playerPosition);
				buckets.add(previousGuarantee);
			}
		}
		RiftEncounter trackedRift = data == null ? null : data.trackedRift();
		String trackedRiftId = trackedRift == null ? null : trackedRift.id();
		// Sorting nearest first makes the caps below keep the closest rifts.
		Collections.sort(buckets, Comparator.comparingInt(r -> r.distanceMeters));
		List<RiftEncounter> visible = new ArrayList<RiftEncounter>();
		List<RiftEncounter> locked = new ArrayList<RiftEncounter>();
		for (RiftEncounter bucket : buckets) {
			// The player's stored tracked rift replaces the regenerated one and is always kept,
			// even when the visible list is full.
			if (trackedRiftId != null && trackedRiftId.equals(bucket.id())) {
				// Re-derive the live position so the sort/compass/distance all use the current fix.
				updateLivePosition(trackedRift, playerPosition);
				visible.add(trackedRift);
				continue;
			}
			if (bucket.requiredRank > rank) {
				if (locked.size() < MAX_LOCKED_RIFTS) locked.add(bucket);
				continue;
			}
			if (visible.size() < MAX_VISIBLE_RIFTS) visible.add(bucket);
		}
		// Locked previews are appended and the whole list is sorted by distance again.
		visible.addAll(locked);
		Collections.sort(visible, Comparator.comparingInt(r -> r.distanceMeters));
		return visible;
	}
	public String getDaypart() {
		return daypartNow();
	}
	public FieldEvent homeCache() {
		long window = now() / ECHO_WINDOW_MS;
		// One cache per three-hour window, the same for every position, paying 5 to 10 reward
		// bytes.
		long h = stableHash("home-cache:" + window);
		FieldEvent event = new FieldEvent();
		event.id = "HOMECACHE:" + window;
		event.kind = FieldEvent.Kind.DATA_CACHE;
		event.title = Strings.get("world.event.cache.title");
		event.detail = Strings.get("world.event.cache.detail");
		event.expiresAt = (window + 1) * ECHO_WINDOW_MS;
		event.rewardBytes = 5 + (int)Math.floorMod(h, 6);
		return event;
	}
	public HomeReason homeReason() {
		// Checked in order, so the first failing condition names the reason; NO_FIX means every
		// check passed but no precise fix is present.
		if (platform.hasPreciseLocation()) return HomeReason.NONE;
		if (!platform.hasLocationPermission()) {
			return platform.isLocationPermissionPermanentlyDenied()
					? HomeReason.PERMISSION_BLOCKED : HomeReason.NO_PERMISSION;
		}
		if (platform.isLocationServiceDisabled()) return HomeReason.SERVICES_OFF;
		if (!platform.hasFineLocationPermission()) return HomeReason.COARSE_ONLY;
		return HomeReason.NO_FIX;
	}
	/** Pinned signals first, then field rifts, then the tracked rift while it is still alive. */
	public List<RiftEncounter> huntSignals(PlayerData player) {
		List<RiftEncounter> signals = new ArrayList<RiftEncounter>(pinnedSignals(player));
		Set<String> ids = new HashSet<String>();
		// Ids already present keep field rifts and the tracked rift from being added twice.
		for (RiftEncounter s : signals) ids.add(s.id());
		for (RiftEncounter signal : fieldRifts(player))
			if (ids.add(signal.id())) signals.add(signal);
		RiftEncounter tracked = player == null ? null : player.trackedRift();
		if (tracked != null && !ids.contains(tracked.id()) && isTrackedAlive(tracked, player)) {
			updateLivePosition(tracked);
			signals.add(tracked);
		}
		return signals;
	}
	public boolean isHomeMode() {
		return !platform.hasPreciseLocation() && !platform.isDebugBuild();
	}
	/** A tracked rift stays alive until completed, or for a short grace period past its expiry. */
	public boolean isTrackedAlive(RiftEncounter rift, PlayerData player) {
		if (rift == null) return false;
		if (player != null && player.isRiftCompleted(rift.id())) return false;
		// Returning before adding the grace avoids overflowing Long.MAX_VALUE into a negative
		// expiry.
		if (rift.expiresAt == Long.MAX_VALUE) return true;
		return now() < rift.expiresAt + TRACK_GRACE_MS;
	}
	public RiftEncounter majorRoomRift(int rank) {
		// Built from today's first charge, so it shares that charge's definition; the seed is
		// XORed with a fixed constant, and the result never expires.
		RiftEncounter encounter = roomRiftCharge(dayKey(), 1, Math.max(1, rank));
		if (encounter == null) return null;
		encounter.tileId += ":MAJOR";
		encounter.seed ^= 0x4D414A4F52L;
		encounter.phenomenon = "MAJOR_RIFT";
		encounter.majorRift = true;
		encounter.majorPhaseCount = 3;
		encounter.hiddenIdentity = true;
		encounter.timeCritical = false;
		encounter.stability = "VOLATILE";
		encounter.rewardMultiplier = 1.35f;
		encounter.regionName = "Major Local Breach";
		encounter.expiresAt = Long.MAX_VALUE;
		return encounter;
	}
	public long millisUntilRefresh() {
		// Ten minutes into a window gives 20 minutes.
		return WINDOW_MS - (now() % WINDOW_MS);
	}
	/** Local resonance charges replenish at the day boundary. */
	public long millisUntilRoomRecharge() {
		return Math.max(0L, endOfToday() - now());
	}
	@Deprecated
	public long millisUntilRoomRefresh() {
		return millisUntilRoomRecharge();
	}
	public List<RiftEncounter> nearbyRifts() {
		List<RiftEncounter> playable = new ArrayList<RiftEncounter>();
		// Empty in home mode; otherwise the field rifts at or below the rank, tracked rift
		// included, nearest first.
		if (isHomeMode()) return playable;
		int rank = rank();
		for (RiftEncounter r : fieldRifts(data))
			if (r.requiredRank <= rank) playable.add(r);
		return playable;
	}
	/** Signals that stay pinned: the tutorial rift, the current beast trace and an expedition lead. */
	public List<RiftEncounter> pinnedSignals(PlayerData player) {
		if (player != null) data = player;
		List<RiftEncounter> signals = new ArrayList<RiftEncounter>();
		if (player == null) return signals;
		WorldLocation position = platform.getLocation();
		if (position == null || ResourceLoader.rifts.isEmpty()) return signals;
		boolean homeMode = isHomeMode();
		// The tutorial rift is pinned only at onboarding stage 2 and until completed.
		if (player.onboardingStage == 2) {
			RiftEncounter starter = starterRift(player);
			if (starter != null && !player.isRiftCompleted(starter.id()))
				signals.add(starter);
		}
		FieldEvent fieldEvent = currentFieldEvent();
		// Beast traces appear only outside home mode; pinned under an event-specific key, so the
		// same encounter is reused until the event changes.
		if (!homeMode && fieldEvent != null && fieldEvent.kind == FieldEvent.Kind.BEAST_TRACE) {
			String key = "trace:" + fieldEvent.id;
			RiftEncounter trace = player.pinnedRift(key);
			if (trace == null) {
				trace = traceEncounter(position, fieldEvent);
				if (trace != null) player.pinRift(key, trace);
			}
			if (trace != null && !player.isRiftCompleted(trace.id())) {
				updateLivePosition(trace, position);
				signals.add(trace);
			}
		}
		RiftEncounter expedition = expeditionLead(player);
		if (expedition != null) signals.add(expedition);
		return signals;
	}
	public WorldPlatform platform() {
		return platform;
	}
	/** First uncompleted charge today, so completing one activates the next. */
	public RiftEncounter roomRift(PlayerData player) {
		if (player != null) data = player;
		if (ResourceLoader.rifts.isEmpty()) return null;
		long day = dayKey();
		int charge = 1;
		// The else belongs to the inner if: each completed charge sets 3 and the loop goes on, the
		// first uncompleted one wins, and when all three are completed the third is returned
		// again.
		if (player != null)
			for (int i = 1; i <= ROOM_CHARGES_PER_DAY; i++)
				if (!player.isRiftCompleted(roomRiftId(day, i))) { charge = i; break; }
			else charge = ROOM_CHARGES_PER_DAY;
		return roomRiftCharge(day, charge, player != null ? Math.max(1, player.hunterRank()) : 1);
	}
	public int roomRiftChargesLeft(PlayerData player) {
		// Counts today's charges 1 to 3 not yet completed; all three when there is no player.
		if (player == null) return ROOM_CHARGES_PER_DAY;
		long day = dayKey();
		int left = 0;
		for (int i = 1; i <= ROOM_CHARGES_PER_DAY; i++)
			if (!player.isRiftCompleted(roomRiftId(day, i))) left++;
		return left;
	}
	/** Prefers the moss signal rift for the first hunt, else the first eligible rank-1 rift. */
	public RiftDefinition starterDefinition() {
		RiftDefinition preferred = ResourceLoader.rifts.get(STARTER_DEFINITION);
		// The preferred definition is used only when rank 1 may enter it.
		if (preferred != null && preferred.minLevel <= 1) return preferred;
		List<RiftDefinition> eligible = eligibleDefinitions(1, null, null);
		if (eligible.isEmpty()) return null;
		return eligible.get(0);
	}
	/**
	 * The tutorial rift: placed a short walk away when precise location is available and the
	 * tutorial is not set to local, otherwise right on the player.
	 */
	public RiftEncounter starterRift(PlayerData player) {
		if (player != null) data = player;
		WorldLocation position = platform.getLocation();
		RiftDefinition definition = starterDefinition();
		if (position == null || definition == null) return null;
		// Automatic tutorial rifts sit on the player instead of a short walk away.
		boolean automatic = player == null
				|| player.tutorialRiftLocal
				|| !platform.hasPreciseLocation();
		// A fixed seed shared by every player's tutorial rift.
		long seed = stableHash("bytebeasts:first-rift");
		RiftEncounter encounter = player == null ? null : player.pinnedRift("tutorial");
		if (encounter == null) {
			encounter = new RiftEncounter();
			encounter.setDefinition(definition);
			encounter.tileId = "TUTORIAL";
			encounter.window = -1L;
			encounter.seed = seed;
			encounter.daypart = daypartNow();
			encounter.biomeTag = biomeFor(position);
			encounter.regionName = regionName(encounter.biomeTag, seed);
			encounter.stability = "QUIET";
			encounter.weather = weatherAt(position.latitude, position.longitude, now());
			encounter.huntProfile = "WHISPER";
			encounter.scanRadiusMeters = 24;
			encounter.expiresAt = Long.MAX_VALUE;
			encounter.phenomenon = "RIFT";
			if (!automatic) {
				Random random = new Random(stableHash("tutorial:" + now()));
				// 25 + nextInt(11) gives 25 to 35 m; only this placed version is pinned, automatic
				// ones are rebuilt each call.
				double meters = 25d + random.nextInt(11);
				double angle = Math.toRadians(random.nextInt(360));
				encounter.baseTargetLatitude = position.latitude
						+ Math.cos(angle) * meters / 111320d;
				encounter.baseTargetLongitude = position.longitude
						+ Math.sin(angle) * meters
						/ (111320d * Math.max(0.2d, Math.cos(Math.toRadians(position.latitude))));
				if (player != null) player.pinRift("tutorial", encounter);
			}
		}
		encounter.resolve();
		if (encounter.definition == null) encounter.setDefinition(definition);
		// A pinned rift whose base coordinates are exactly 0, 0 counts as unplaced and falls
		// through to the on-player version.
		if (!automatic && (encounter.baseTargetLatitude != 0d || encounter.baseTargetLongitude != 0d)) {
			updateLivePosition(encounter, position);
			return encounter;
		}
		// Works on a copy, so placing it on the player leaves the pinned rift's stored target and
		// profile intact.
		encounter = copy(encounter);
		encounter.huntProfile = "HOME";
		encounter.scanRadiusMeters = 999;
		placeOnPlayer(encounter, position);
		return encounter;
	}
	public String tileId(WorldLocation position) {
		return tileLat(position.latitude) + ":" + tileLon(position.longitude);
	}
	/** Recomputes live heading and distance of an encounter; local encounters sit on the player. */
	public void updateLivePosition(RiftEncounter r) {
		WorldLocation p = platform.getLocation();
		if (p == null || r == null) return;
		// Local encounters follow the player rather than a fixed target.
		if (r.isLocal()) { placeOnPlayer(r, p); return; }
		updateLivePosition(r, p);
	}
	public String weatherAt(double latitude, double longitude, long epochMillis) {
		LocalDateTime timestamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
		// Same tile and day share a base seed, and adding hour / 3 shifts the roll every three
		// hours. Rolls 0–17 RAIN, 18–26 STORM, 27–42 CLOUDY, 43–61 MIST only at night, else CLEAR:
		// a roll of 50 gives MIST at night and CLEAR by day.
		long seed = stableHash(tileLat(latitude) + ":" + tileLon(longitude) + ":" + timestamp.getDayOfYear());
		String daypart = daypartAt(timestamp.getHour());
		int roll = (int)Math.floorMod(seed + timestamp.getHour() / 3, 100);
		if (roll < 18) return "RAIN";
		if (roll < 27) return "STORM";
		if (roll < 43) return "CLOUDY";
		if ("NIGHT".equals(daypart) && roll < 62) return "MIST";
		return "CLEAR";
	}
	private void updateLivePosition(RiftEncounter r, WorldLocation p) {
		double targetLatitude = r.baseTargetLatitude;
		double targetLongitude = r.baseTargetLongitude;
		if (r.drifting && r.driftRadiusMeters > 0) {
			// Drifting rifts circle their base point: the angle starts at seed mod 360 degrees and
			// advances one degree every 12 seconds, one lap every 72 minutes. Longitude scaling
			// uses the player's latitude.
			double phase = Math.floorMod(r.seed, 360);
			double angle = Math.toRadians((phase + now() / 12000d) % 360d);
			double northMeters = Math.sin(angle) * r.driftRadiusMeters;
			double eastMeters = Math.cos(angle) * r.driftRadiusMeters;
			targetLatitude += northMeters / 111320d;
			targetLongitude += eastMeters
					/ (111320d * Math.max(0.2d, Math.cos(Math.toRadians(p.latitude))));
		}
		r.targetLatitude = targetLatitude;
		r.targetLongitude = targetLongitude;
		double distance = distanceMeters(p.latitude, p.longitude, targetLatitude, targetLongitude);
		r.distanceMeters = (int)Math.round(distance);
		r.bearingDegrees = (float)bearingDegrees(p.latitude, p.longitude, targetLatitude, targetLongitude);
	}
	@Deprecated
	public RiftEncounter roomRift(int playerRank) {
		// With attached data this uses the per-charge logic; without it, always today's first
		// charge.
		if (data != null) return roomRift(data);
		return roomRiftCharge(dayKey(), 1, Math.max(1, playerRank));
	}
	@Deprecated
	public RiftEncounter starterRift() {
		return starterRift(data);
	}

	/** Spawn multipliers for each hunt band in one area and window. */
	public static final class FieldPattern {
		/**
		 * A multiplier of zero makes generateBand skip that band entirely.
		 */
		final float whisperMultiplier;
		final float localMultiplier;
		final float roamingMultiplier;
		final float deepMultiplier;

		public FieldPattern(float whisperMultiplier, float localMultiplier, float roamingMultiplier,
				float deepMultiplier) {
			this.whisperMultiplier = whisperMultiplier;
			this.localMultiplier = localMultiplier;
			this.roamingMultiplier = roamingMultiplier;
			this.deepMultiplier = deepMultiplier;
		}
	}

	/** Tuning for one distance band of field rifts. */
	public static final class HuntBand {
		final String name;
		final double tileSize;
		/**
		 * Number of tiles scanned in each direction from the player's tile.
		 */
		final int cellRadius;
		/**
		 * Spawn probability before the pattern multiplier and the 94% cap.
		 */
		final float baseChance;
		/**
		 * Minimum distance from the window's anchor, applied only when respectAnchor is set.
		 */
		final int minDistanceMeters;
		/**
		 * Capped by FIELD_RANGE_METERS before the slack and 40 m are added to form the reach.
		 */
		final int maxDistanceMeters;
		final int minScanRadiusMeters;
		final int maxScanRadiusMeters;

		public HuntBand(String name, double tileSize, int cellRadius, float baseChance, int minDistanceMeters,
				int maxDistanceMeters, int minScanRadiusMeters, int maxScanRadiusMeters) {
			this.name = name;
			this.tileSize = tileSize;
			this.cellRadius = cellRadius;
			this.baseChance = baseChance;
			this.minDistanceMeters = minDistanceMeters;
			this.maxDistanceMeters = maxDistanceMeters;
			this.minScanRadiusMeters = minScanRadiusMeters;
			this.maxScanRadiusMeters = maxScanRadiusMeters;
		}
	}
}
