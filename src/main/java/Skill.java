import java.util.Hashtable;

/**
 * A skill read from its text resource (/m01.r ... /m08.r, lines "key=value"): the menu texts, the
 * battle numbers and the effect animation that paint() moves across the battle screen while
 * GameCanvas.skillActive is set (phase 58).
 */
class Skill {
	/** Name (key name) and menu title text (key desc). */
	String name, description;
	/** Mana cost (mp), power (power) and effect (effect: 0 heals the player, anything else hits the enemy). */
	int manaCost, power, effectId;
	/** The effect animation (anim + ".asp" / ".png"); never null, empty if the files are missing. */
	SpriteSheet animation;
	/**
	 * mode 0 travels left from (startX, startY) by distance over steps steps, one step every
	 * ticksPerStep frames, without stopping; mode 1 travels the same way and then holds on the
	 * enemy; mode 2 stays on target (0 enemy, 1 midpoint, other player). tick and step are the
	 * running counters, written by GameCanvas. duration is the number of frames the effect lasts.
	 */
	int mode, tick, step, ticksPerStep, distance, steps, startX, startY, target, duration;

	/** Reads the skill at path. Missing keys get usable defaults, so this never fails. */
	Skill(String path) {
		Hashtable props = ResourcePack.readProperties(path);
		name = text(props, "name", "");
		description = text(props, "desc", name);
		manaCost = ResourcePack.intValue(props, "mp", 0);
		power = ResourcePack.intValue(props, "power", 0);
		effectId = ResourcePack.intValue(props, "effect", 1);
		mode = ResourcePack.intValue(props, "mode", 2);
		target = ResourcePack.intValue(props, "target", 0);
		startX = ResourcePack.intValue(props, "startX", 0);
		startY = ResourcePack.intValue(props, "startY", 0);
		distance = ResourcePack.intValue(props, "distance", 0);
		steps = Math.max(1, ResourcePack.intValue(props, "steps", 1));
		ticksPerStep = Math.max(1, ResourcePack.intValue(props, "tps", 1));
		duration = ResourcePack.intValue(props, "duration", 10);

		// Without an anim key the files are named after the skill itself: /m01.r uses /m01.asp and /m01.png.
		String base = path == null ? "" : path;
		if (base.endsWith(".r")) {
			base = base.substring(0, base.length() - 2);
		}
		String anim = text(props, "anim", base);
		if (anim.length() > 0 && anim.charAt(0) != '/') {
			anim = "/" + anim;
		}
		animation = new SpriteSheet(anim + ".asp", anim + ".png");
	}

	/** The value of key, or def when it is absent. */
	private static String text(Hashtable props, String key, String def) {
		Object value = props.get(key);
		return value == null ? def : (String) value;
	}
}
