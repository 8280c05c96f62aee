/*
 * Plays a scripted intro cutscene in six timed phases: fading text, a ground band with clouds,
 * flashes and rising particle streaks, a scrolling backdrop with three vehicles and animated
 * effects, the ground band again with a vehicle descending into it, and a title image sliding in.
 * Ten calls to loadStep create the arrays, images and starting positions while drawProgress shows
 * how far loading has got. After that, update moves every object in fixed-point units with 9
 * fractional bits and switches phases by elapsed time, and render draws the current phase from
 * that shared state. Phase durations are measured from phaseStart, which is public so that its
 * first value can be set from outside.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CutsceneScreen {

	/**
	 * Time, on the same clock as update's now argument, at which the current phase began; update
	 * resets it at each phase change.
	 */
	public int phaseStart;

	/**
	 * A fixed seed gives the same sequence each time the class is loaded, and the field is static,
	 * so every instance draws from one generator.
	 */
	private static Random random = new Random(0xb1);

	/**
	 * Number of loadStep calls made so far; loading is complete at 10, and drawProgress uses it as
	 * the fill fraction.
	 */
	private int step = 0;

	/**
	 * Stays null until update first runs in phase 1, so it also marks whether textLines has been
	 * built.
	 */
	private Font font = null;

	/**
	 * Wrapped lines of both strings, with every line of the first string before those of the
	 * second.
	 */
	private String[] textLines;

	// positions and speeds below are fixed-point values with 9 fractional bits
	private int[] vehicleX;

	/**
	 * Slots 0 to 2 are the vehicles of phases 3 and 4, and slot 3 is the vehicle that descends in
	 * phase 5.
	 */
	private int[] vehicleY;

	private int[] vehicleVx;

	/**
	 * Velocities are added once per unit of dt, in the same fixed-point units as the positions.
	 */
	private int[] vehicleVy;

	/**
	 * Slot 0 is drawn for vehicle 0, slot 1 for vehicles 1 and 2, and slot 2 is a two-frame strip
	 * for the phase-5 vehicle.
	 */
	private Image[] vehicleImages;

	/**
	 * Two-frame strips drawn over the vehicles, indexed like the vehicle image.
	 */
	private Image[] characterFrames;

	/**
	 * Two-frame strip drawn above and to the left of the phase-5 vehicle.
	 */
	private Image flagImage;

	/**
	 * Tiled along the bottom edge of the ground band and jolted while flashTimers[6] is running.
	 */
	private Image bottomTile;

	// 0..300 ms into the text fade, the title slide or the white flash of the current phase
	private int transition;

	/**
	 * 0 until the last loadStep sets it to 1, then 1 to 6; render draws nothing in phase 0.
	 */
	private int phase;

	/**
	 * Remaining time of each flash; slot 6 is a full-width strip started when the phase-5 vehicle
	 * crosses the band's bottom edge, and slots 0 to 5 are spot flashes at fixed offsets.
	 */
	private int[] flashTimers;

	/**
	 * Accumulated dt wrapped at 1000; it drives the character and spark frame timing.
	 */
	private int animTick;

	private int[] flashX;

	private int[] flashY;

	/**
	 * Cycles 0 to 6, but slot 6 is skipped when it comes up, so random spawning never starts the
	 * full-width flash.
	 */
	private int flashIndex;

	private Image[] cloudImages;

	private int[] cloudX;

	private int[] cloudY;

	private int[] cloudType;

	/**
	 * Set as (type + 2) * (4 to 6), so 8 to 24 units per dt.
	 */
	private int[] cloudSpeed;

	private Image[] flashImages;

	/**
	 * Its height defines a band centred vertically on screen that the ground phases draw into and
	 * clip to.
	 */
	private Image groundTile;

	private Image titleImage;

	/**
	 * Three-frame strip.
	 */
	private Image sparkImage;

	/**
	 * Two-frame strip whose frame is picked at random on each draw.
	 */
	private Image glowImage;

	private int[] particleX;

	private int[] particleY;

	private int[] particleLife;

	private int[] particleVx;

	private int[] particleVy;

	/**
	 * Next slot of the 30-slot particle ring; a new streak starts only when this slot is dead.
	 */
	private int particleIndex;

	/**
	 * Layer slots 0 to 3 draw image 0, slot 4 draws image 1 and slot 5 draws image 2.
	 */
	private Image[] backgroundLayers;

	private int[] effectX;

	private int[] effectY;

	private int[] effectTimer;

	private int[] effectType;

	/**
	 * Fixed-point centres; X and Y change by the same speed, so the layers drift diagonally.
	 */
	private int[] layerX;

	private int[] layerY;

	private int[] layerSpeed;

	private int[] layerOffset;

	/**
	 * 300 for every slot; render divides by it, so it must stay non-zero.
	 */
	private int[] effectDuration;

	/**
	 * Indexed by effect type; types 0 to 2 are chosen at random, and type 3 is set once when phase
	 * 3 ends.
	 */
	private Image[] effectImages;

	/**
	 * All arrays and images are created by loadStep, not here.
	 */
	public CutsceneScreen() {
	}

	/**
	 * Reports that loading is complete, not that the cutscene has ended; the end comes from
	 * update's return value.
	 */
	public final boolean isFinished() {
		if (step >= 10) {
			return true;
		}
		return false;
	}


	/**
	 * The bar is half the screen wide and an eighth of that tall, centred, and filled (w - 3) *
	 * step / 10 wide; for a 240-pixel screen w is 120, the bar 15 high, and after 4 steps the fill
	 * is 117 * 4 / 10 = 46 pixels.
	 */
	public final void drawProgress(Graphics g) {
		int y;
		int w = GameMIDlet.screenWidth / 2;
		int progress = (w - 3) * step / 10;
		int barHeight = w / 8;

		int x = (GameMIDlet.screenWidth - w) / 2;
		y = (GameMIDlet.screenHeight - barHeight) / 2;

		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		g.setColor(0x000000);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w, barHeight);
		g.fillRect(x + 2, y + 2, progress, barHeight - 3);
	}


	// Loads the resources in ten steps so the progress bar can be drawn between them.
	public final void loadStep() {
		// Later cases use arrays made in case 0 and images from earlier cases (case 9 reads
		// groundTile and backgroundLayers[1]), so the steps must run in order; calls after the
		// tenth only increment step.
		switch (step) {
		case 0:
			this.vehicleX = new int[4];
			this.vehicleY = new int[4];
			this.vehicleVx = new int[4];
			this.vehicleVy = new int[4];
			this.effectX = new int[5];
			this.effectY = new int[5];
			this.effectTimer = new int[5];
			this.effectDuration = new int[5];
			this.effectType = new int[5];
			this.cloudX = new int[10];
			this.cloudY = new int[10];
			this.cloudSpeed = new int[10];
			this.cloudType = new int[10];
			this.particleX = new int[30];
			this.particleY = new int[30];
			this.particleLife = new int[30];
			this.particleVx = new int[30];
			this.particleVy = new int[30];
			this.layerX = new int[6];
			this.layerY = new int[6];
			this.layerSpeed = new int[6];
			this.layerOffset = new int[6];
			this.vehicleImages = new Image[4];
			this.flashTimers = new int[7];
			this.flashX = new int[7];
			this.flashY = new int[7];
			this.effectImages = new Image[4];

			for (int i = 0; i < 7; i++) {
				this.flashTimers[i] = 0;
			}
			this.flashImages = new Image[7];
			break;
		case 1:
			cloudImages = new Image[3];
			cloudImages[0] = ResourceLoader.getImage(19);
			cloudImages[1] = ResourceLoader.getImage(20);
			cloudImages[2] = ResourceLoader.getImage(21);
			break;
		case 2:
			backgroundLayers = new Image[3];
			backgroundLayers[0] = ResourceLoader.getImage(28);
			backgroundLayers[1] = ResourceLoader.getImage(31);
			break;
		case 3:
			backgroundLayers[2] = ResourceLoader.getImage(32);
			effectImages[0] = ResourceLoader.getImage(22);
			break;
		case 4:
			effectImages[1] = ResourceLoader.getImage(23);
			effectImages[2] = ResourceLoader.getImage(24);
			effectImages[3] = ResourceLoader.getImage(33);
			break;
		case 5:
			vehicleImages[0] = ResourceLoader.getImage(25);
			vehicleImages[1] = ResourceLoader.getImage(26);
			vehicleImages[2] = ResourceLoader.getImage(27);
			break;
		case 6:
			groundTile = ResourceLoader.getImage(10);
			titleImage = ResourceLoader.getImage(9);
			sparkImage = ResourceLoader.getImage(35);
			glowImage = ResourceLoader.getImage(34);
			break;
		case 7:
			characterFrames = new Image[2];
			characterFrames[0] = ResourceLoader.getImage(29);
			characterFrames[1] = ResourceLoader.getImage(30);
			flagImage = ResourceLoader.getImage(12);
			bottomTile = ResourceLoader.getImage(36);
			break;
		case 8:
			flashImages[6] = ResourceLoader.getImage(11);
			flashImages[0] = ResourceLoader.getImage(13);
			break;
		case 9:
			flashImages[1] = ResourceLoader.getImage(14);
			flashImages[2] = ResourceLoader.getImage(15);
			flashImages[3] = ResourceLoader.getImage(16);
			flashImages[4] = ResourceLoader.getImage(17);
			flashImages[5] = ResourceLoader.getImage(18);

			// Every layer starts at a quarter of the screen width on both axes; shift binds looser
			// than arithmetic, so each whole sum is shifted. For a 240 by 320 screen the base is
			// 60, slot 0 moves to (60 + 3 * 240 / 6, 60 + 320 / 4) = (180, 140) and slot 1 to
			// (260, 220); slot 4 stays at the base and slot 5 is pushed down and right by one
			// image height.
			for (int i = 0; i < 6; i++) {
				this.layerX[i] = (GameMIDlet.screenWidth << 9) / 4;
				this.layerY[i] = this.layerX[i];
				if (i == 5) {
					this.layerX[i] += this.backgroundLayers[1].getHeight() << 9;
					this.layerY[i] += this.backgroundLayers[1].getHeight() << 9;
				}
				if (i < 4) {
					this.layerSpeed[i] = -20 + i * 2;
					this.layerOffset[i] = -60 + i * 6;
					this.layerY[i] += ((i + 1) * GameMIDlet.screenHeight / 4 << 9);
					this.layerX[i] += ((i % 2 * 2 + 3) * GameMIDlet.screenWidth / 6 << 9);
				} else {
					this.layerSpeed[i] = -10;
					this.layerOffset[i] = -30;
				}
			}

			for (int i = 0; i < 30; i++) {
				this.particleLife[i] = 0;
			}
			for (int i = 0; i < 5; i++) {
				// Effects start idle, since their timers are 0, and appear later when update's
				// random check spawns them.
				this.effectX[i] = randomBelow(GameMIDlet.screenWidth);
				this.effectY[i] = randomBelow(GameMIDlet.screenHeight);
				this.effectTimer[i] = 0;
				this.effectType[i] = randomBelow(3);
				this.effectDuration[i] = 300;
			}

			for (int i = 0; i < 10; i++) {
				// Each cloud starts inside its own tenth of the width, shifted right by up to a
				// twentieth, and vertically between a quarter and half of the way down the ground
				// band.
				this.cloudX[i] = GameMIDlet.screenWidth * i / 10 + randomBelow(GameMIDlet.screenWidth / 10 / 2);
				this.cloudX[i] <<= 9;
				this.cloudY[i] = (GameMIDlet.screenHeight - this.groundTile.getHeight()) / 2 + this.groundTile.getHeight() / 4 + randomBelow(this.groundTile.getHeight() / 4);
				this.cloudY[i] <<= 9;
				this.cloudType[i] = randomBelow(3);
				this.cloudSpeed[i] = (this.cloudType[i] + 2) * (4 + randomBelow(3));
			}

			// Vehicle 0 drifts slowly down and right, while vehicles 1 and 2 rise to the left.
			this.vehicleX[0] = GameMIDlet.screenWidth / 4 << 9;
			this.vehicleY[0] = GameMIDlet.screenHeight / 3 << 9;
			this.vehicleX[1] = GameMIDlet.screenWidth / 9 << 9;
			this.vehicleY[1] = GameMIDlet.screenHeight / 2 << 9;
			this.vehicleX[2] = 2 * GameMIDlet.screenWidth / 3 << 9;
			this.vehicleY[2] = GameMIDlet.screenHeight / 2 << 9;
			this.vehicleVx[0] = 1;
			this.vehicleVy[0] = 3;
			this.vehicleVx[1] = -4;
			this.vehicleVy[1] = -12;
			this.vehicleVx[2] = -3;
			this.vehicleVy[2] = -9;
			// Marks loading as done and starts phase 1; phaseStart is left as it is.
			this.phase = 1;
			break;
		default:
			break;
		}
		this.step++;
	}

	/**
	 * Returns 0 to n - 1 by retrying until nextInt() % n is not negative, because Java's remainder
	 * keeps the sign of the dividend; n of 0 or less gives 0. For n = 3, -7 gives -1 and is
	 * rejected, and 8 gives 2.
	 */
	public final int randomBelow(int n) {
		if (n <= 0) {
			return 0;
		}
		int v = -1;
		while (v < 0) {
			v = random.nextInt() % n;
		}
		return v;
	}

	/**
	 * Phase changes are checked first, so the rest of a call that switches phase sees phaseTime 0.
	 * Returns true once phase 6 has lasted over 2000, and again on every later call.
	 */
	public final boolean update(final int dt, final int now) {
		boolean finished = false;
		int clampedDt = dt;
		int phaseTime = now - phaseStart;
		animTick += dt;

		if (animTick >= 1000) {
			animTick -= 1000;
		}

		// The clamp only guards the division below; motion still uses the raw dt.
		if (clampedDt < 1) {
			clampedDt = 1;
		}

		// Larger steps get a smaller range so spawns per unit of time stay roughly even: dt = 40
		// gives one chance in 10, and any dt of 134 or more hits the floor of 2.
		int spawnChance = 400 / clampedDt;
		if (spawnChance < 2) {
			spawnChance = 2;
		}

		// Phases last 4000, 3500, 2000, 3000 and 3000, then phase 6 runs for 2000 before update
		// reports the end.
		switch (this.phase) {
			case 1:
				if (phaseTime > 4000) {
					phaseTime = 0;
					this.phase = 2;
					this.phaseStart = now;
				}
				break;
			case 2:
				if (phaseTime > 3500) {
					phaseTime = 0;
					this.phase = 3;
					this.phaseStart = now;
				}
				break;
			case 3:
				if (phaseTime > 2000) {
					phaseTime = 0;
					this.phase = 4;
					// Vehicle 0 turns to move straight left, and effect slot 0 becomes a
					// single-frame type-3 sprite at the vehicle's bottom centre for twice the
					// usual duration.
					this.vehicleVx[0] = -3;
					this.vehicleVy[0] = 0;
					this.phaseStart = now;
					this.effectX[0] = (this.vehicleX[0] >> 9) + this.vehicleImages[0].getWidth() / 2;
					this.effectY[0] = (this.vehicleY[0] >> 9) + this.vehicleImages[0].getHeight();
					this.effectTimer[0] = this.effectDuration[0] * 2;
					this.effectType[0] = 3;
				}
				break;
			case 4:
				if (phaseTime > 3000) {
					phaseTime = 0;
					// Starts a quarter of the tile width in and a third of the way down the ground
					// band, moving right and down.
					this.vehicleX[3] = this.groundTile.getWidth() / 4 << 9;
					this.vehicleY[3] = (this.groundTile.getHeight() / 3 + (GameMIDlet.screenHeight - this.groundTile.getHeight()) / 2) << 9;
					this.vehicleVx[3] = 18;
					this.vehicleVy[3] = 20;
					this.phase = 5;
					this.phaseStart = now;
				}
				break;
			case 5:
				if (phaseTime > 3000) {
					phaseTime = 0;
					this.phase = 6;
					// Resetting to 0 starts the title a full screen width left of its centred
					// spot.
					this.transition = 0;
					this.phaseStart = now;
				}
				break;
			case 6:
				if (phaseTime > 2000) {
					finished = true;
				}
				break;
		}

		if (this.phase != 3 && this.phase != 4) {
			if (this.phase == 1) {
				// Text is wrapped only once; later calls reuse textLines.
				if (this.font == null) {
					this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					String[] lines1 = Renderer.wrapText(ResourceLoader.getString(156), GameMIDlet.screenWidth, this.font);
					String[] lines2 = Renderer.wrapText(ResourceLoader.getString(157), GameMIDlet.screenWidth, this.font);

					this.textLines = new String[lines1.length + lines2.length];
					for (int i = 0; i < lines1.length + lines2.length; i++) {
						if (i < lines1.length) {
							this.textLines[i] = lines1[i];
						} else {
							this.textLines[i] = lines2[i - lines1.length];
						}
					}
				}

				// Fades in over the first 300 and out over the last 300: phaseTime 100 gives 200
				// and 3850 gives 150, and render turns 0 into full white text.
				if (phaseTime > 3700) {
					this.transition = 300 - (4000 - phaseTime);
				} else if (phaseTime < 300) {
					this.transition = 300 - phaseTime;
				} else {
					this.transition = 0;
				}
			} else if (this.phase == 6) {
				if (phaseTime < 300) {
					this.transition = phaseTime;
				} else {
					this.transition = 300;
				}
			} else if (this.phase == 2 || this.phase == 5) {
				// A live particle in the next slot blocks new streaks until it dies.
				if (this.particleLife[this.particleIndex] <= 0 && randomBelow(spawnChance) == 0) {
					// The head particle plus streak - 1 trailing ones; a streak of 0 or 1 gives
					// only the head.
					int streak = randomBelow(12);
					int idx = this.particleIndex;

					this.particleX[idx] = randomBelow(GameMIDlet.screenWidth) << 9;
					// Heads start on the bottom edge of the ground band, with vx -35 to 34 and vy
					// -70 to -36, so they rise.
					this.particleY[idx] = (GameMIDlet.screenHeight - (GameMIDlet.screenHeight - this.groundTile.getHeight()) / 2) << 9;
					this.particleLife[idx] = 700 + randomBelow(400);
					this.particleVx[idx] = randomBelow(70) - 35;
					this.particleVy[idx] = -35 - randomBelow(35);
					this.particleIndex++;
					if (this.particleIndex >= 30) {
						this.particleIndex = 0;
					}

					for (int i = 1; i < streak; i++) {
						// Each trail particle sits i * 50 dt-units behind the head along its
						// velocity, lives 30 longer per step, and has its speed scaled by 28/30 to
						// 32/30.
						this.particleX[this.particleIndex] = this.particleX[idx] - i * 50 * this.particleVx[idx];
						this.particleY[this.particleIndex] = this.particleY[idx] - i * 50 * this.particleVy[idx];
						this.particleLife[this.particleIndex] = this.particleLife[idx] + i * 30;
						this.particleVx[this.particleIndex] = (30 + randomBelow(5) - 2) * this.particleVx[idx] / 30;
						this.particleVy[this.particleIndex] = (30 + randomBelow(5) - 2) * this.particleVy[idx] / 30;
						this.particleIndex++;
						if (this.particleIndex >= 30) {
							this.particleIndex = 0;
						}
					}

					// This sits inside the spawn branch, so transition changes only on calls that
					// spawn; in phase 5 it climbs over the last 300, and render whitens the screen
					// while it is positive.
					if (phaseTime < 300 && this.phase == 2) {
						this.transition = phaseTime;
					} else if (this.phase == 5 && phaseTime > 2700) {
						this.transition = 300 - (3000 - phaseTime);
					} else {
						this.transition = 0;
					}
				}

				for (int i = 0; i < 30; i++) {
					if (this.particleLife[i] > 0) {
						this.particleX[i] += this.particleVx[i] * dt;
						this.particleY[i] += this.particleVy[i] * dt;
						this.particleLife[i] -= dt;
					}
				}

				if (this.phase == 5) {
					int prevY = this.vehicleY[3] >> 9;
					// The bottom edge of the ground band; the check below fires only on the call
					// where the vehicle's top first crosses it.
					int targetY = (GameMIDlet.screenHeight + this.groundTile.getHeight()) / 2;

					this.vehicleX[3] += this.vehicleVx[3] * dt;
					this.vehicleY[3] += this.vehicleVy[3] * dt;

					if ((this.vehicleY[3] >> 9) > targetY && prevY <= targetY) {
						this.flashTimers[6] = 1000;
					}
				}

				for (int i = 0; i < 10; i++) {
					// Clouds move right; once past the right edge they get a new type and speed
					// and move back by the width, up to an eighth more and their image width, so
					// they re-enter from off the left.
					this.cloudX[i] += this.cloudSpeed[i] * dt;
					if (this.cloudX[i] >> 9 > GameMIDlet.screenWidth) {
						this.cloudType[i] = randomBelow(3);
						this.cloudSpeed[i] = (this.cloudType[i] + 2) * (4 + randomBelow(3));
						this.cloudX[i] -= (GameMIDlet.screenWidth + randomBelow(GameMIDlet.screenWidth / 8) + this.cloudImages[this.cloudType[i]].getWidth()) << 9;
					}
				}

				if (randomBelow(spawnChance) == 0) {
					if (this.flashIndex != 6) {
						this.flashTimers[this.flashIndex] = 200;
						// The offsets below are added to the band's top edge for Y, but X stays
						// relative to the left of the screen.
						int baseY = (GameMIDlet.screenHeight - this.groundTile.getHeight()) / 2;
						int ix = 0;
						int iy = 0;

						switch (this.flashIndex) {
							case 0: ix = 69; iy = 113; break;
							case 1: ix = 8;  iy = 97;  break;
							case 2: ix = 89; iy = 85;  break;
							case 3: ix = 41; iy = 60;  break;
							case 4: ix = 8;  iy = 29;  break;
							case 5: ix = 69; iy = 5;   break;
						}

						iy += baseY;
						this.flashX[this.flashIndex] = ix;
						this.flashY[this.flashIndex] = iy;

						if (ix + this.groundTile.getWidth() < GameMIDlet.screenWidth) {
							// only draws from the random generator
							randomBelow(2);
						}
					}

					// Advances even when no flash was started, so slot 6 takes up one turn in
					// seven.
					this.flashIndex++;
					if (this.flashIndex >= 7) {
						this.flashIndex = 0;
					}
				}

				// Timers count down to 0 or below, which render treats as off.
				for (int i = 0; i < 7; i++) {
					if (this.flashTimers[i] > 0) {
						this.flashTimers[i] -= dt;
					}
				}
			}
		} else {
			// Phases 3 and 4 move the vehicles, the layers and the effects instead of the ground
			// scene.
			for (int i = 0; i < 3; i++) {
				this.vehicleX[i] += this.vehicleVx[i] * dt;
				this.vehicleY[i] += this.vehicleVy[i] * dt;
			}

			for (int i = 0; i < 6; i++) {
				this.layerX[i] += this.layerSpeed[i] * dt;
				this.layerY[i] += this.layerSpeed[i] * dt;
			}

			for (int i = 0; i < 5; i++) {
				if (this.effectTimer[i] > 0) {
					this.effectTimer[i] -= dt;
				} else if (randomBelow(spawnChance) == 0) {
					this.effectX[i] = randomBelow(GameMIDlet.screenWidth);
					this.effectY[i] = randomBelow(GameMIDlet.screenHeight);
					this.effectTimer[i] = this.effectDuration[i];
					this.effectType[i] = randomBelow(3);
				}
			}
		}

		return finished;
	}

	/**
	 * Draws the current phase from the state that update and loadStep keep.
	 */
	public final void render(Graphics g, GameMIDlet app) {
		int drawX;
		int alpha;
		int h;
		int dirX;
		int dirY;
		int typeIndex;
		int vIdx;

		if (this.phase == 6) {
			// transition 0 puts the title a full screen width left of centre, and 300 centres it;
			// for a 240-pixel screen and a 200-pixel title, 150 gives 20 - 120 = -100.
			drawX = (GameMIDlet.screenWidth - this.titleImage.getWidth()) / 2 - GameMIDlet.screenWidth * (300 - this.transition) / 300;
			int y = (GameMIDlet.screenHeight - this.titleImage.getHeight()) / 2;

			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.drawImage(this.titleImage, drawX, y, Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (this.phase == 1) {
			alpha = 255 - 255 * this.transition / 300;
			g.setColor(0x000000);
			g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			// Grey level from black to white, following the fade computed in update.
			g.setColor(alpha, alpha, alpha);

			if (this.font != null) {
				g.setFont(this.font);
				// Centres the block vertically, with 2 pixels between lines.
				int y = (GameMIDlet.screenHeight - this.textLines.length * (this.font.getHeight() + 2)) / 2;

				for (int i = 0; i < this.textLines.length; i++) {
					g.drawString(this.textLines[i], (GameMIDlet.screenWidth - this.font.stringWidth(this.textLines[i])) / 2, y, Graphics.TOP | Graphics.LEFT);
					y += this.font.getHeight() + 2;
				}
			}
		} else if (this.phase == 2 || this.phase == 5) {
			int groundY = (GameMIDlet.screenHeight - this.groundTile.getHeight()) / 2;

			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			// Clouds, flashes, particles and the bottom tiles are all clipped to the ground band.
			g.setClip(0, groundY, GameMIDlet.screenWidth, this.groundTile.getHeight());

			for (int x = 0; x < GameMIDlet.screenWidth; x += this.groundTile.getWidth()) {
				g.drawImage(this.groundTile, x, groundY, Graphics.TOP | Graphics.LEFT);
			}

			for (int i = 0; i < 7; i++) {
				if (this.flashTimers[i] <= 0) {
					continue;
				}

				if (i == 6) {
					for (int x = 0; x < GameMIDlet.screenWidth; x += this.flashImages[i].getWidth()) {
						g.drawImage(this.flashImages[i], x, groundY + this.groundTile.getHeight() - this.flashImages[i].getHeight(), Graphics.TOP | Graphics.LEFT);
					}
				} else if (this.flashTimers[6] <= 0 || i > 3) {
					g.drawImage(this.flashImages[i], this.flashX[i], this.flashY[i], Graphics.TOP | Graphics.LEFT);
				}
			}

			for (int i = 0; i < 10; i++) {
				drawX = this.cloudX[i] >> 9;
				int cloudY = this.cloudY[i] >> 9;
				g.drawImage(this.cloudImages[this.cloudType[i]], drawX, cloudY, Graphics.TOP | Graphics.LEFT);
			}

			if (this.phase == 5) {
				drawX = this.vehicleX[3] >> 9;
				int vehicleY = this.vehicleY[3] >> 9;
				// A random frame on each draw makes the vehicle and flag flicker between their two
				// frames.
				vIdx = randomBelow(2);
				h = this.vehicleImages[2].getHeight();

				// Cutting the height at the band's bottom edge makes the vehicle look as if it
				// sinks in; the clip also keeps one half-width frame.
				if (vehicleY + h > groundY + this.groundTile.getHeight()) {
					h = groundY + this.groundTile.getHeight() - vehicleY;
				}

				if (h > 0) {
					g.setClip(drawX, vehicleY, this.vehicleImages[2].getWidth() / 2, h);
					g.drawImage(this.vehicleImages[2], drawX - vIdx * (this.vehicleImages[2].getWidth() / 2), vehicleY, Graphics.TOP | Graphics.LEFT);
				}

				int flagW = this.flagImage.getWidth() / 2;
				h = this.flagImage.getHeight();
				int flagX = drawX - flagW;
				int flagY = vehicleY - h;

				if (flagY + h > groundY + this.groundTile.getHeight()) {
					h = groundY + this.groundTile.getHeight() - flagY;
				}

				if (h > 0) {
					g.setClip(flagX, flagY, flagW, h);
					g.drawImage(this.flagImage, flagX - vIdx * flagW, flagY, Graphics.TOP | Graphics.LEFT);
				}

				// Restores the band clip that the vehicle and flag clips replaced.
				g.setClip(0, groundY, GameMIDlet.screenWidth, this.groundTile.getHeight());
			}

			for (int i = 0; i < 30; i++) {
				if (this.particleLife[i] <= 0) {
					continue;
				}

				int px = this.particleX[i] >> 9;
				int py = this.particleY[i] >> 9;
				dirX = this.particleVx[i] >> 9;
				dirY = this.particleVy[i] >> 9;

				// Particles whose end would reach the band's bottom edge are skipped.
				if (py + dirY >= groundY + this.groundTile.getHeight()) {
					continue;
				}

				alpha = 255;

				// Fades out over the last 200 of life; blue stays at half of red and green.
				if (this.particleLife[i] <= 200) {
					alpha = 255 * this.particleLife[i] / 200;
				}

				g.setColor(alpha, alpha, alpha * 128 / 255);
				g.drawLine(px, py, px + dirX, py + dirY);
			}

			int shake = 0;
			if (this.flashTimers[6] > 0) {
				// Two draws per call while shaking, one discarded and one setting an offset of 0
				// to 2 pixels.
				randomBelow(2); // advances the random generator
				shake = randomBelow(3);
			}

			for (int x = shake; x < GameMIDlet.screenWidth; x += this.bottomTile.getWidth()) {
				g.drawImage(this.bottomTile, x, shake + groundY + this.groundTile.getHeight() - this.bottomTile.getHeight(), Graphics.TOP | Graphics.LEFT);
			}

			if (this.transition > 0 && this.phase == 5) {
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			}
		} else if (this.phase == 3 || this.phase == 4) {
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.setColor(0xC02);
			g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

			// Draws layer slots 5 down to 0, so slot 0 ends on top; positions are image centres.
			for (int i = 5; i >= 0; i--) {
				int layerIdx = 0;
				if (i >= 4) {
					layerIdx = i - 3;
				}
				if (layerIdx < 0) {
					layerIdx = 0;
				}
				g.drawImage(this.backgroundLayers[layerIdx], this.layerX[i] >> 9, this.layerY[i] >> 9, Graphics.HCENTER | Graphics.VCENTER);
			}

			for (int i = 0; i < 5; i++) {
				if (this.effectTimer[i] <= 0) {
					continue;
				}

				typeIndex = this.effectType[i];
				int frames = 3;

				if (typeIndex == 1) {
					frames = 2;
				} else if (typeIndex == 3) {
					frames = 1;
				}

				// For a three-frame effect lasting 300, timer 300 gives frame 0, 150 gives 1 and 1
				// gives 2.
				int frame = frames * (this.effectDuration[i] - this.effectTimer[i]) / this.effectDuration[i];
				int frameW = this.effectImages[typeIndex].getWidth() / frames;
				int frameH = this.effectImages[typeIndex].getHeight();

				// The clip shows one frame-wide window, and the strip is shifted left by frame
				// widths so the chosen frame lands in it.
				g.setClip(this.effectX[i], this.effectY[i], frameW, frameH);
				g.drawImage(this.effectImages[typeIndex], this.effectX[i] - frame * frameW, this.effectY[i], Graphics.TOP | Graphics.LEFT);
			}

			// Back to front, so vehicle 0 is drawn last and on top.
			for (int i = 2; i >= 0; i--) {
				drawX = this.vehicleX[i] >> 9;
				int vehicleY = this.vehicleY[i] >> 9;
				vIdx = i;

				if (vIdx > 1) {
					vIdx = 1;
				}

				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.drawImage(this.vehicleImages[vIdx], drawX, vehicleY, Graphics.TOP | Graphics.LEFT);

				int characterX = drawX;
				int characterY = vehicleY;

				if (vIdx == 0) {
					// Places the character at a fixed spot inside its vehicle image.
					characterX += 37;
					characterY += 47;
				} else {
					characterX += 23;
					characterY += 30;
				}

				int charW = this.characterFrames[vIdx].getWidth() / 2;
				int charH = this.characterFrames[vIdx].getHeight();
				// Switches between the two frames every 100 of animTick.
				int frame = this.animTick % 200 / 100;

				g.setClip(characterX, characterY, charW, charH);
				g.drawImage(this.characterFrames[vIdx], characterX - charW * frame, characterY, Graphics.TOP | Graphics.LEFT);

				// Spark and glow appear only on vehicle 0 during phase 4, while it moves left.
				if (this.phase == 4 && vIdx == 0) {
					int sparkW = this.sparkImage.getWidth() / 3;
					int sparkH = this.sparkImage.getHeight();
					// Cycles three frames over each 500 of animTick.
					int sparkFrame = 3 * (this.animTick % 500) / 500;
					int sparkX = drawX + 51 - sparkW / 2;
					int sparkY = vehicleY + 56 - 2 * sparkH / 3;

					g.setClip(sparkX, sparkY, sparkW, sparkH);
					g.drawImage(this.sparkImage, sparkX - sparkW * sparkFrame, sparkY, Graphics.TOP | Graphics.LEFT);

					int glowW = this.glowImage.getWidth() / 2;
					int glowH = this.glowImage.getHeight();
					int glowFrame = randomBelow(2);
					int glowX = drawX + 51 - glowW + 4;
					int glowY = vehicleY + 56 - glowH - 3;

					g.setClip(glowX, glowY, glowW, glowH);
					g.drawImage(this.glowImage, glowX - glowW * glowFrame, glowY, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Letterbox bars cover the top and bottom eighths of the screen.
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight / 8);
			g.fillRect(0, 7 * GameMIDlet.screenHeight / 8, GameMIDlet.screenWidth, GameMIDlet.screenHeight / 8);
		}
	}
}
