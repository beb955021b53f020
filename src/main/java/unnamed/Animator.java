package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;

public final class Animator {

	public Sprite sprite;
	public int baseX;
	public int baseY;
	public int frame;
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean animated;
	public int mode;
	public int pendingMode;
	public int sequence;
	public int pendingSequence;
	public int frameIndex;
	public int pendingFrame;
	public int frameStartTime;
	public int direction;
	public int[] worldPosition;
	public int[] velocity;
	public boolean visible;
	public boolean drawnWhenCovered;
	public int coverFlags;
	public int coverCellX;
	public int coverCellY;
	public int[] collisionShapes;
	public int restitution;
	public int type;
	public int spareB;
	public int spareC;
	public int spareD;

	private Animator(Sprite sprite, int frame, boolean animated) {
		this.sprite = sprite;
		this.animated = animated;
		if (animated) {
			// Animated sprites start at frame index 0 in mode 1, which is a forward loop.
			play(frame, 1, 0, true);
		} else {
			sequence = -1;
			this.frame = frame;
		}
		if (this.sprite != null) {
			setPosition(0, 0);
		}
	}

	public final void setPosition(int ax, int ay) {
		this.baseX = ax;
		this.baseY = ay;
		updatePosition();
	}

	// Recomputes the bounds from the base position and the current frame.
	private void updatePosition() {
		short[] pool = Sprite.shortPool;

		// each frame takes 7 shorts: {x, y, width, height, ...}
		if (sprite != null) {
			// Bounds come from the 7-short sequence record at info[2], so the frame sets both
			// offset and size.
			int fb = sprite.getInfo()[2] + frame * 7;
			x = baseX + pool[fb + 0];
			y = baseY + pool[fb + 1];
			width = pool[fb + 2];
			height = pool[fb + 3];
		} else {
			x = baseX;
			y = baseY;
		}
	}

	private void setMode(int mode) {
		this.mode = mode;
		switch (mode) {
			case 3 :
			case 4 :
				// Modes 3 and 4 step backwards, 0 to 2 step forwards, and any other mode has no
				// step.
				this.direction = ( -1);
				break;
			case 0 :
			case 1 :
			case 2 :
				this.direction = (1);
				break;
			default :
				this.direction = (0);
		}
	}

	/**
	 * Starts a sequence now when {@code immediate} is set, else queues it to start when the
	 * running sequence reaches an end.
	 */
	public final void play(int newSequence, int newMode, int startIndex, boolean immediate) {
		if (immediate) {
			pendingSequence = (-1);
			sequence = newSequence;
			frameIndex = startIndex;
			// frameStartTime marks the start of the current frame; frame durations are added to it in
			// advance.
			frameStartTime = GolfMidlet.getGame().getScaledFrameTick();
			setMode(newMode);
			int frameListDs = sprite.getInfo()[4];
			// Each sequence has a 2-short header {frame list start, frame count}, and each frame
			// entry takes 3 shorts: frame, duration and a flag.
			short idx = Sprite.shortPool[frameListDs + newSequence * 2 + 0];
			frame = Sprite.shortPool[idx + startIndex * 3 + 0];
		} else {
			pendingSequence = newSequence;
			pendingMode = newMode;
			pendingFrame = startIndex;
		}
	}

	/**
	 * Steps through every frame whose frameStartTime has passed, handling the sequence end per mode and
	 * starting a queued sequence there.
	 */
	public final void advance() {
		if (!animated) {
			return;
		}
		int nowMs = GolfMidlet.getGame().getScaledFrameTick();
		int frameListDs = sprite.getInfo()[4];
		int seqBase = frameListDs + sequence * 2;
		short[] pool = Sprite.shortPool;
		short count = pool[seqBase + 1];
		short seqDs = pool[seqBase + 0];

		int frameIndex = this.frameIndex;
		// Catching up over several past frames at once keeps the timing right after a long gap.
		while (true) {
			int t = pool[seqDs + frameIndex * 3 + 1] + frameStartTime;
			// Taking the difference instead of comparing values keeps the order correct when the
			// clock wraps past int range.
			if (t - nowMs > 0) {
				this.frameIndex = frameIndex;
				frame = pool[seqDs + frameIndex * 3 + 0];
				updatePosition();
				return;
			}
			frameIndex += direction;
			boolean atEdge = false;
			switch (mode) {
				case 0 : // forward, stop on the last frame
					if (frameIndex >= count) {
						frameIndex = count - 1;
						atEdge = true;
					}
					break;
				case 1 : // forward loop
					if (frameIndex >= count) {
						frameIndex = 0;
						atEdge = true;
					}
					break;
				case 2 : // bounce
					if (frameIndex <= 0) {
						frameIndex = 0;
						direction = 1;
						atEdge = true;
						break;
					}
					if (frameIndex >= count - 1) {
						frameIndex = count - 1;
						direction = -1;
						atEdge = true;
					}
					break;
				case 3 : // backward, stop on the first frame
					if (frameIndex < 0) {
						frameIndex = 0;
						atEdge = true;
					}
					break;
				case 4 : // backward loop
					if (frameIndex < 0) {
						frameIndex = count - 1;
						atEdge = true;
					}
					break;
				default :
					// With an unknown mode the step is 0, so every pass counts as an edge; without
					// a queued sequence it loops until the frame's frameStartTime is still ahead.
					atEdge = true;
					break;
			}
			if (atEdge && pendingSequence != -1) {
				play(pendingSequence, pendingMode, pendingFrame, true);
				updatePosition();
				return;
			}
			// Frame frameStartTime is carried forward from the frame's end rather than from now, so lateness
			// does not add up.
			frameStartTime = t;
		}
	}

	public final void setVisible(boolean visible) {
		if (this.visible != visible) {
			updateCover(1, -1, -1);
			this.visible = visible;
		}
	}

	/** Records the new state and its coordinates; returns a code derived from the state. */
	public final int updateCover(int flags, int cellX, int cellY) {
		int out;
		if (drawnWhenCovered) {
			// When drawnWhenCovered, moving into state 4 (ignoring bits 0x12) moves to the next frame
			// once, and leaving it moves back one.
			if ((flags & ~0x12) == 4) {
				if ((coverFlags & ~0x12) != 4) {
					frame++;
				}
				out = (2);
			} else {
				if ((coverFlags & ~0x12) == 4) {
					frame--;
				}
				out = (1);
			}
		} else {
			out = (flags & ~2) == 4 ? 0 : 1;
		}
		coverFlags = flags;
		coverCellX = cellX;
		coverCellY = cellY;
		return out;
	}

	public Animator(Sprite sprite, int frame, boolean animated, int objectType, boolean drawCovered) {
		this(sprite, frame, animated);
		coverFlags = 1;
		type = objectType;
		worldPosition = new int[3];
		velocity = new int[3];
		visible = true;
		drawnWhenCovered = drawCovered;
	}

}
