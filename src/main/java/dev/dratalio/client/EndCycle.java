package dev.dratalio.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratalio.ClientConfig;
import dev.dratalio.DratalioSounds;
import dev.dratalio.abyss.Voyagers;
import dev.dratalio.client.ui.Draw;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.space.EndCycleClock;
import dev.dratalio.space.Planets;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * "La Fin te fuit" - the Abyss's fixed timeline, end to end.
 *
 * On a 22800-tick clock: at {@link #START} the light rises in the sky
 * and the song starts, while the space music fades out just before it.
 * At {@link #FLASH} the wave sweeps over the screen, the screen holds
 * black and then fades back in.
 *
 * This class also owns the in-sky light, a dark disc with a lit rim
 * whose flicker follows a quickening heartbeat.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class EndCycle {

	private EndCycle() {
	}

	/** Length of one cycle in ticks. */
	private static final long CYCLE = 22_800;

	/** The light starts rising and the song starts. */
	private static final long START = 21_400;
	/** The wave. */
	private static final long FLASH = 22_638;

	private static long lastTime = Long.MIN_VALUE;

	/** Ticks over which the space music fades out before {@link #START}. */
	private static final long DUCK = 200;
	/** Ticks for the light to reach full presence after {@link #START}. */
	private static final long RISE = 600;
	/** Angular radius of the disc in degrees, before growth. */
	private static final float RADIUS = 16f;
	/** Direction of the light in the sky. */
	private static final Vector3f DIR = new Vector3f(0.45f, 0.32f, -0.83f).normalize();
	/** Direction of the light when drawn in the local sky. */
	private static final Vector3f LOCAL_DIR = new Vector3f(0.25f, 0.55f, -0.8f).normalize();
	private static final int RIM = 0xF2F1EE;

	/** Duration of the wave sweeping over the screen. */
	private static final long SPREAD_MS = 1300;
	/** Full black after the sweep. */
	private static final long HOLD_MS = 500;
	/** Fade back from black. */
	private static final long FADE_MS = 2500;

	/** Clock offset, set by the server. */
	private static long offset;

	/** Survivors fled: passed on to the clock. */
	private static boolean calm;

	private static long forced = -1;

	/** The wave hit while in a space dimension: start a voyager once it
	 *  has swept over. */
	private static boolean wakeAfter;

	private static long flashAt = -1;
	private static Track track;

	private static float screenX = 0.5f;
	private static float screenY = 0.3f;
	private static float screenR = 0.15f;
	/** Whether the light was in front of the camera when last located. */
	private static boolean screenFront;

	/** Song mix when heard on Terra. */
	private static final float TERRA_LEVEL = 0.5f;
	private static final float TERRA_FADE = 100f;

	/**
	 * Where the song may be heard from right now: 0 = nowhere,
	 * 0.5 = on Terra, 1 = here in space.
	 */
	private static float place() {
		if (!enabled()) return 0f;
		if (SpaceMusic.here()) return 1f;
		return SpaceMusic.onTerra() ? TERRA_LEVEL : 0f;
	}

	/** The mod's music is yielding for the song right now. */
	public static boolean silencing() {
		return track != null && SpaceMusic.onTerra() && SpaceMusic.modMusic() > 0;
	}

	/** Clock state broadcast by the server. */
	public static void setClock(long value, boolean fled, long forced) {
		offset = value;
		calm = fled;
		EndCycle.forced = forced;
		// Resetting lastTime makes the next tick only record the new clock, so a server-set offset
		// does not register as a crossing of START or FLASH.
		lastTime = Long.MIN_VALUE;
	}

	/** The light and the wave show in space and on the planets. */
	static boolean visibleHere(ClientLevel level) {
		return Planets.systemBySpace(level.dimension()) != null
				|| Planets.byDimension(level.dimension()).isPresent();
	}

	/** Ticks into the current cycle, or 0 when the cycle is not active. */
	static long phase(ClientLevel level) {
		long t = level.getGameTime() + offset;
		if (!active(t)) return 0;
		// floorMod keeps the phase in the range 0..CYCLE-1 even when the game time plus the offset
		// is negative.
		return Math.floorMod(t, CYCLE);
	}

	private static boolean active(long t) {
		return EndCycleClock.active(calm, forced, Math.floorDiv(t, CYCLE));
	}

	private static boolean enabled() {
		return ClientConfig.ASTRE_VISUALS.get();
	}

	/** Factor for the space music: fades out over {@link #DUCK} ticks
	 *  before {@link #START} and stays silent until the cycle wraps. */
	public static float spaceMusic() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !enabled()) return 1f;
		long t = phase(mc.level);
		if (t >= START) return 0f;
		// This is a linear fade from 1 at 21_200 down to 0 at START. For example, at t = 21_300
		// the result is 0.5.
		if (t >= START - DUCK) return 1f - (t - (float) (START - DUCK)) / DUCK;
		return 1f;
	}

	/**
	 * The light's presence: 0 outside its window, easing up to 1 over
	 * {@link #RISE} ticks along an S-curve.
	 */
	private static float presence(ClientLevel level, float partial) {
		double t = phase(level) + partial;
		// The window closes 156 ticks before the cycle wraps, at 22_644. That is 6 ticks after
		// FLASH, so the disc lasts until just after the wave starts.
		if (t < START || t >= CYCLE - 156) return 0f;
		double k = Math.min(1.0, (t - START) / RISE);
		return (float) (k * k * (3 - 2 * k));
	}

	/** Did we sweep OVER this epoch's {@code at}? */
	private static boolean crossed(long before, long now, long at) {
		// Counts how many times the timeline passed `at` modulo CYCLE, using floor division so
		// negative clock values still work. It is true only when `now` reached or passed one more
		// occurrence of `at` than `before` did. For example, before = 21_399 and now = 21_400 with
		// at = START gives -1 then 0, so the result is true.
		return Math.floorDiv(now - at, CYCLE) > Math.floorDiv(before - at, CYCLE);
	}

	@SubscribeEvent
	public static void onTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) {
			lastTime = Long.MIN_VALUE;
			return;
		}

		long now = mc.level.getGameTime() + offset;
		long before = lastTime;
		lastTime = now;

		/* Forget the song once it has stopped or the sound manager lost it. */
		if (track != null
				&& (track.isStopped()
						|| track.age > 40 && !mc.getSoundManager().isActive(track)))
			track = null;

		/* Only react to small forward steps of the clock. */
		if (before == Long.MIN_VALUE
				|| now < before
				|| now - before > 40
				|| !active(now)) {
			return;
		}
		if (!enabled()) return;

		if (crossed(before, now, START)
				&& place() > 0 && SpaceMusic.modMusic() > 0 && track == null) {
			track = new Track();
			mc.getSoundManager().play(track);
		}

		if (crossed(before, now, FLASH) && visibleHere(mc.level)) {
			mc.getSoundManager().play(new Blast());
			flashAt = Util.getMillis();
			// This is recorded now, before the dimension can change during the sweep. It is read
			// in onGui once the sweep ends.
			wakeAfter = Planets.systemBySpace(mc.level.dimension()) != null;
		}
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		if (track != null) Minecraft.getInstance().getSoundManager().stop(track);
		track = null;
		lastTime = Long.MIN_VALUE;
		flashAt = -1;
		wakeAfter = false;
		calm = false;
		forced = -1;
	}

	/** The wave's sound. */
	private static final class Blast extends AbstractTickableSoundInstance {
		Blast() {
			super(DratalioSounds.ABYSS_WAVE.get(), SoundSource.AMBIENT,
					SoundInstance.createUnseededRandom());
			looping = false;
			delay = 0;
			relative = true;
			attenuation = Attenuation.NONE;
			x = 0d;
			y = 0d;
			z = 0d;
			volume = 1f;
		}

		@Override
		public void tick() {
		}
	}

	/** The song, its volume following {@link #place()} and the mod's music volume. */
	private static final class Track extends AbstractTickableSoundInstance {
		int age;
		/**
		 * The song starts at full mix in space but at zero elsewhere, rising by 0.01 per tick. At
		 * that rate it reaches TERRA_LEVEL 0.5 after 50 ticks.
		 */
		private float mix = SpaceMusic.here() ? 1f : 0f;

		Track() {
			super(DratalioSounds.MUSIC_LA_FIN_TE_FUIT.get(), SoundSource.AMBIENT,
					SoundInstance.createUnseededRandom());
			looping = false;
			delay = 0;
			relative = true;
			attenuation = Attenuation.NONE;
			x = 0d;
			y = 0d;
			z = 0d;
			volume = 0.6f * mix * SpaceMusic.modMusic();
		}

		@Override
		public boolean canStartSilent() {
			return true;
		}

		@Override
		public void tick() {
			age++;
			float target = EndCycle.place();
			/* Rises by 0.01 per tick, falls over 60 ticks. */
			mix = target > mix ? Math.min(target, mix + 0.01f) : Math.max(target, mix - 1f / 60f);
			// The song stops only once it has fully faded out and it still cannot be heard from
			// here. A brief drop of the target while mix is above zero only lowers the volume.
			if (mix <= 0 && target <= 0) {
				stop();
				return;
			}
			volume = 0.6f * mix * SpaceMusic.modMusic();
		}
	}

	/** Angle around the disc from which the rim is lit. */
	private static final float LIGHT = (float) Math.toRadians(215);
	/** Ring radii as multiples of the disc's angular radius. */
	private static final float[] HALO = {
			1.000f, 1.006f, 1.012f, 1.030f, 1.060f, 1.100f, 1.160f, 1.250f, 1.380f, 1.550f, 1.800f, 2.100f, 2.500f
	};
	private static final int SEGMENTS = 160;

	private static final int DARK = 0x000000;
	private static final int DARK_LIT = 0x080808;
	/** Heartbeat period in ticks at {@link #START} and at {@link #FLASH}. */
	private static final double BEAT_START = 70.0;
	private static final double BEAT_END = 18.0;
	/** Speed at which the rim's flicker crawls around the disc, per tick. */
	private static final double CRAWL = 0.004;
	private static float crawl;

	private static final int WAVE_SEGMENTS = 180;
	private static final int WAVE_RINGS = 12; // transparent ring over the inner edge

	/** How lit the rim is at angle {@code t}: a lobe toward {@link #LIGHT}
	 *  with a crawling flicker, scaled by the heartbeat. */
	private static float lit(float t, float pulse) {
		float c = (float) Math.pow(Math.max(0.0, Math.cos(t - LIGHT)), 1.6);
		float n = 0.1f * (float) Math.sin(3.0 * t + 1.3 + crawl)
				+ 0.07f * (float) Math.sin(7.0 * t + 0.4 - crawl * 1.7)
				+ 0.05f * (float) Math.sin(13.0 * t + 2.1 + crawl * 2.9);
		return Math.max(0f, Math.min(1f, (c + n * c * 1.25f) * pulse));
	}

	/**
	 * The beat period shrinks linearly from {@link #BEAT_START} to
	 * {@link #BEAT_END} ticks between {@link #START} and {@link #FLASH};
	 * x is the fractional beat count (the integral of 1/period), and each
	 * beat is a double bump.
	 */
	private static float heartbeat(double elapsed, double k) {
		double total = FLASH - START;
		double slope = (BEAT_END - BEAT_START) / total;
		double period = BEAT_START + slope * elapsed;
		// Solves for the fractional beat count x = ln(period / BEAT_START) / slope. The slope is
		// negative (-52 over 1238 ticks), so x grows as the period shrinks. At the start, period
		// is 70 and x is 0. At FLASH, period is 18 and x = ln(18/70) / -0.042 ≈ 32 beats.
		double x = Math.log(period / BEAT_START) / slope;
		x -= Math.floor(x);
		double b = Math.exp(-Math.pow((x - 0.06) / 0.035, 2.0))
				+ 0.6 * Math.exp(-Math.pow((x - 0.24) / 0.04, 2.0));
		return (float) (0.72 + (0.4 + 0.25 * k) * b);
	}

	/** Dark shadow around the disc, fading out by 2.5 radii. */
	private static float shadow(float k) {
		float f = Math.max(0f, 1f - (k - 1f) / 1.5f);
		return 0.8f * f * f;
	}

	/** Glow falloff outside the disc. */
	private static float halo(float k) {
		return (float) (Math.exp(-(k - 1.0) * 9.0) * 0.85 + Math.exp(-(k - 1.0) * 2.2) * 0.28);
	}

	/** Draws the light into the sky and records where it sits on screen. */
	static void drawInSky(Matrix4f view, Matrix4f proj, boolean local) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !visibleHere(mc.level) || !enabled()) return;
		float a = presence(mc.level, 0f);
		// While the wave is spreading, the disc is still projected so the wave can start from it,
		// even after presence has dropped to 0.
		boolean flashing = flashAt > 0 && Util.getMillis() - flashAt < SPREAD_MS;
		if (a <= 0 && !flashing) return;

		Vector3f dir = new Vector3f(local ? LOCAL_DIR : DIR);
		double p = phase(mc.level);
		// k goes from 0 at START to 1 at FLASH. The disc grows quadratically from 0.85 to 1.2
		// times RADIUS.
		double k = Math.max(0.0, Math.min(1.0, (p - START) / (FLASH - START)));
		float grow = 0.85f + 0.35f * (float) (k * k);
		float r = (float) Math.toRadians(RADIUS) * grow;
		/* Still located while the wave runs, so it starts from the disc. */
		locate(view, proj, dir, r);
		if (a <= 0) return;

		float pulse = heartbeat(Math.max(0.0, p - START), k);
		// The value is wrapped to one turn so the sine arguments in lit() stay small in a float.
		crawl = (float) (p * CRAWL % (Math.PI * 2));

		Matrix4fStack mv = RenderSystem.getModelViewStack();
		mv.pushMatrix();
		// The model-view is replaced by the bare view matrix, so the points 100 blocks out stay
		// fixed in the sky as the camera turns. It is restored at the end.
		mv.set(view);
		RenderSystem.applyModelViewMatrix();
		SpaceRenderer.translucent();
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		BufferBuilder bb = Tesselator.getInstance()
				.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

		Vector3f u = new Vector3f(dir)
				.cross(Math.abs(dir.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f))
				.normalize();
		Vector3f v = new Vector3f(dir).cross(u).normalize();

		/* Dark shadow rings. */
		for (int ring = 0; ring + 1 < HALO.length; ring++) {
			float s0 = shadow(HALO[ring]) * a;
			float s1 = shadow(HALO[ring + 1]) * a;
			for (int i = 0; i < SEGMENTS; i++) {
				float t0 = (float) (i * Math.PI * 2 / SEGMENTS);
				float t1 = (float) ((i + 1) * Math.PI * 2 / SEGMENTS);
				quad(bb, at(dir, u, v, r * HALO[ring], t0), at(dir, u, v, r * HALO[ring + 1], t0),
						at(dir, u, v, r * HALO[ring + 1], t1), at(dir, u, v, r * HALO[ring], t1),
						DARK, s0, s1, s1, s0);
			}
		}

		/* Lit halo rings. */
		for (int ring = 0; ring + 1 < HALO.length; ring++) {
			float k0 = HALO[ring];
			float k1 = HALO[ring + 1];
			for (int i = 0; i < SEGMENTS; i++) {
				float t0 = (float) (i * Math.PI * 2 / SEGMENTS);
				float t1 = (float) ((i + 1) * Math.PI * 2 / SEGMENTS);
				float l0 = lit(t0, pulse);
				float l1 = lit(t1, pulse);
				float a00 = haloAlpha(k0, l0) * a;
				float a01 = haloAlpha(k0, l1) * a;
				float a10 = haloAlpha(k1, l0) * a;
				float a11 = haloAlpha(k1, l1) * a;
				quad(bb, at(dir, u, v, r * k0, t0), at(dir, u, v, r * k1, t0), at(dir, u, v, r * k1, t1),
						at(dir, u, v, r * k0, t1), RIM, a00, a10, a11, a01);
			}
		}

		/* The disc: dark centre, edge faintly tinted where lit. */
		Vector3f center = new Vector3f(dir).mul(100f);
		for (int i = 0; i < SEGMENTS; i++) {
			float t0 = (float) (i * Math.PI * 2 / SEGMENTS);
			float t1 = (float) ((i + 1) * Math.PI * 2 / SEGMENTS);
			Vector3f m0 = at(dir, u, v, r * 0.55f, t0);
			Vector3f m1 = at(dir, u, v, r * 0.55f, t1);
			vertex(bb, center, DARK, a);
			vertex(bb, m0, DARK, a);
			vertex(bb, m1, DARK, a);
			int c0 = mix(DARK, DARK_LIT, lit(t0, pulse));
			int c1 = mix(DARK, DARK_LIT, lit(t1, pulse));
			Vector3f e0 = at(dir, u, v, r, t0);
			Vector3f e1 = at(dir, u, v, r, t1);
			vertex(bb, m0, DARK, a);
			vertex(bb, e0, c0, a);
			vertex(bb, e1, c1, a);
			vertex(bb, m0, DARK, a);
			vertex(bb, e1, c1, a);
			vertex(bb, m1, DARK, a);
		}

		/* Inner glow just inside the rim. */
		for (int i = 0; i < SEGMENTS; i++) {
			float t0 = (float) (i * Math.PI * 2 / SEGMENTS);
			float t1 = (float) ((i + 1) * Math.PI * 2 / SEGMENTS);
			float g0 = 0.28f * lit(t0, pulse) * a;
			float g1 = 0.28f * lit(t1, pulse) * a;
			quad(bb, at(dir, u, v, r * 0.93f, t0), at(dir, u, v, r, t0), at(dir, u, v, r, t1),
					at(dir, u, v, r * 0.93f, t1), RIM, 0f, g0, g1, 0f);
		}

		BufferUploader.drawWithShader(bb.buildOrThrow());
		SpaceRenderer.opaque();
		mv.popMatrix();
		RenderSystem.applyModelViewMatrix();
	}

	/** Halo alpha, with the innermost rings also showing the rim itself. */
	private static float haloAlpha(float k, float l) {
		// Only the first three rings, with radius 1.012 or less, carry the rim at full lit
		// strength. Beyond that only the glow falloff remains.
		float edge = k <= 1.012f ? l : 0f;
		return Math.min(1f, halo(k) * l + edge);
	}

	private static int mix(int a, int b, float k) {
		int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * k);
		int g = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * k);
		int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
		// Channels are interpolated separately and recombined with no alpha byte, since vertex()
		// takes alpha on its own.
		return r << 16 | g << 8 | bl;
	}

	/** Projects the disc to the screen, as fractions of the screen size. */
	private static void locate(Matrix4f view, Matrix4f proj, Vector3f dir, float r) {
		Vector4f c = new Matrix4f(proj).mul(view)
				.transform(new Vector4f(dir.x * 100f, dir.y * 100f, dir.z * 100f, 1f));
		// When w is at or below zero, the disc is behind the camera. The last screen position is
		// then kept, and the wave spreads from above the screen instead.
		screenFront = c.w > 0.001f;
		if (!screenFront) return;
		screenX = (c.x / c.w + 1f) * 0.5f;
		screenY = (1f - c.y / c.w) * 0.5f;
		// This is the disc's screen radius as a fraction of screen height: tan of the angular
		// radius times the projection's y scale, halved from NDC to the screen.
		screenR = (float) Math.tan(r) * proj.m11() * 0.5f;
	}

	/** Point at {@code angle} from {@code dir}, turned by {@code t} around it, 100 blocks out. */
	private static Vector3f at(Vector3f dir, Vector3f u, Vector3f v, float angle, float t) {
		float s = (float) Math.sin(angle);
		float c = (float) Math.cos(angle);
		// The point is rotated `angle` away from dir toward the u/v plane, so rings stay at a
		// constant angular radius.
		return new Vector3f(dir).mul(c)
				.add(new Vector3f(u).mul((float) Math.cos(t) * s))
				.add(new Vector3f(v).mul((float) Math.sin(t) * s))
				.mul(100f);
	}

	private static void vertex(BufferBuilder bb, Vector3f p, int rgb, float alpha) {
		bb.addVertex(p.x, p.y, p.z)
				.setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF,
						Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f));
	}

	private static void quad(BufferBuilder bb, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, int rgb,
			float a0, float a1, float a2, float a3) {
		vertex(bb, p0, rgb, a0);
		vertex(bb, p1, rgb, a1);
		vertex(bb, p2, rgb, a2);
		vertex(bb, p0, rgb, a0);
		vertex(bb, p2, rgb, a2);
		vertex(bb, p3, rgb, a3);
	}

	/** The wave spreading from the light, then black, then the fade back. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onGui(RenderGuiEvent.Post event) {
		if (flashAt < 0) return;
		long t = Util.getMillis() - flashAt;
		GuiGraphics g = event.getGuiGraphics();
		int w = g.guiWidth();
		int h = g.guiHeight();
		// The HUD is covered first so the wave and the black screen sit over it.
		Ui.coverHud(g);

		if (t < SPREAD_MS) {
			float k = t / (float) SPREAD_MS;
			float e = k * k * (3f - 2f * k);
			/* Spread from the disc, or from above the screen when it is behind us. */
			float cx = screenFront ? screenX * w : w * 0.5f;
			float cy = screenFront ? screenY * h : -h * 0.3f;
			float r0 = screenFront ? screenR * h : 0f;
			// far is the distance to the farthest screen corner. This makes the wave, plus its
			// soft band, cover the whole screen when e reaches 1.
			float far = (float) Math.max(Math.max(Math.hypot(cx, cy), Math.hypot(w - cx, cy)),
					Math.max(Math.hypot(cx, h - cy), Math.hypot(w - cx, h - cy)));
			float soft = h * 0.25f;
			float r = r0 + e * (far + soft * 1.2f - r0);
			wave(g, cx, cy, r, soft, t / 1000f);
			return;
		}

		if (wakeAfter) {
			wakeAfter = false;
			// The voyager is chosen only once, on the first frame after the sweep. If it takes
			// over, the black fade here is dropped and that frame is filled black.
			WakeEffect.startVoyager(Voyagers.ECHOES[(int) (Math.random() * Voyagers.ECHOES.length)]);
			if (WakeEffect.active()) {
				flashAt = -1;
				g.fill(0, 0, w, h, 0xFF000000);
				return;
			}
		}

		long u = t - SPREAD_MS;
		if (u < HOLD_MS) {
			g.fill(0, 0, w, h, 0xFF000000);
		} else if (u < HOLD_MS + FADE_MS) {
			float k = (u - HOLD_MS) / (float) FADE_MS;
			// The fade is quadratic, so it clears fast at first and eases out. Halfway through
			// FADE_MS, alpha is 0.25.
			g.fill(0, 0, w, h, argb((1f - k) * (1f - k), 0));
		} else {
			flashAt = -1;
		}
	}

	/**
	 * Black disc of radius {@code r - soft} with a rippling border, and a
	 * {@code soft}-wide gradient ring fading to transparent outside it.
	 */
	private static void wave(GuiGraphics g, float cx, float cy, float r, float soft, float time) {
		if (r <= 0) return;
		VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
		Matrix4f m = g.pose().last().pose();
		float inner = r - soft;

		/* One colour per ring boundary, smoothstepped from black to clear. */
		int[] col = new int[WAVE_RINGS + 1];
		for (int k = 0; k <= WAVE_RINGS; k++) {
			float x = k / (float) WAVE_RINGS;
			float f = x * x * (3 - 2 * x);
			col[k] = argb(1f - f, 0);
		}

		/* The ripple grows in as the disc gets larger than the soft band. */
		float swell = Math.max(0, Math.min(1, (r - soft) / (2f * soft)));
		float amp = soft * 0.15f * swell;

		for (int j = 0; j < WAVE_SEGMENTS; j++) {
			double a0 = Math.PI * 2 * j / WAVE_SEGMENTS;
			double a1 = Math.PI * 2 * (j + 1) / WAVE_SEGMENTS;
			float c0 = (float) Math.cos(a0);
			float s0 = (float) Math.sin(a0);
			float c1 = (float) Math.cos(a1);
			float s1 = (float) Math.sin(a1);

			float w0 = amp * ripple(a0, time);
			float w1 = amp * ripple(a1, time);

			/* Black wedge out to the rippled inner border. */
			float i0 = Math.max(0, inner + w0);
			// Clamped at zero so a ripple dip never flips the wedge through the centre.
			float i1 = Math.max(0, inner + w1);
			if (i0 > 0 || i1 > 0) {
				Draw.quad(vc, m,
						cx, cy,
						cx + c0 * i0, cy + s0 * i0,
						cx + c1 * i1, cy + s1 * i1,
						cx, cy, // the strip collapses at the centre
						0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000);
			}

			/* Gradient rings outside of it - same ripple, so the whole band
			 * moves as one. */
			for (int k = 0; k < WAVE_RINGS; k++) {
				float x0 = k / (float) WAVE_RINGS;
				float x1 = (k + 1) / (float) WAVE_RINGS;
				float p00 = Math.max(0, inner + soft * x0 + w0);
				float p01 = Math.max(0, inner + soft * x0 + w1);
				float p10 = Math.max(0, inner + soft * x1 + w0);
				float p11 = Math.max(0, inner + soft * x1 + w1);

				/* Collapsed onto the centre: nothing to draw. */
				if (p10 <= 0 && p11 <= 0) continue;

				Draw.quad(vc, m,
						cx + c0 * p00, cy + s0 * p00,
						cx + c0 * p10, cy + s0 * p10,
						cx + c1 * p11, cy + s1 * p11,
						cx + c1 * p01, cy + s1 * p01,
						col[k], col[k + 1], col[k + 1], col[k]);
			}
		}

		// The buffered GUI geometry is flushed now so it draws before anything that is layered
		// later.
		g.flush();
	}

	/** Blended angular ripple, cheap - three sines around the circle. */
	private static float ripple(double angle, float time) {
		return (float) (0.5 * Math.sin(3 * angle + 1.3 * time)
				+ 0.3 * Math.sin(5 * angle - 0.9 * time + 1.7)
				+ 0.2 * Math.sin(8 * angle + 2.1 * time + 4.2));
	}

	private static int argb(float a, int rgb) {
		// Alpha is clamped to the range 0..255, so callers may pass a value slightly outside 0..1.
		int alpha = Math.max(0, Math.min(255, Math.round(a * 255)));
		return alpha << 24 | (rgb & 0xFFFFFF);
	}
}
