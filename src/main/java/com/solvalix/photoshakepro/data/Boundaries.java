package com.solvalix.photoshakepro.data;

import java.io.Serializable;

/**
 * A split line of a frame. Direction 0 is a horizontal line (it splits the height), any other
 * value a vertical line (it splits the width); splitPercent is its place, 0 to 1.
 */
public class Boundaries implements Serializable {

	/**
	 * Changing this breaks reading of any form serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * FrameRects ids are positions in the boundary list, read with List.get, not this field.
	 */
	int index;
	int direction;
	float splitPercent;
	int movable;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public float getSplitPercent() {
		return splitPercent;
	}

	public void setSplitPercent(float splitPercent) {
		this.splitPercent = splitPercent;
	}

	public int getMovable() {
		return movable;
	}

	public void setMovable(int movable) {
		this.movable = movable;
	}
}
