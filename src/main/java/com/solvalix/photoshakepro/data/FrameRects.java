package com.solvalix.photoshakepro.data;

import java.io.Serializable;

/**
 * One cell of a frame, given by the positions of its four split lines in the boundary list.
 */
public class FrameRects implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so FrameImageViewICon reads them directly. Each one is a position in
	 * FrameData's boundary list.
	 */
	int leftId;
	int topId;
	int rightId;
	int bottomId;

	public int getLeftId() {
		return leftId;
	}

	public void setLeftId(int leftId) {
		this.leftId = leftId;
	}

	public int getTopId() {
		return topId;
	}

	public void setTopId(int topId) {
		this.topId = topId;
	}

	public int getRightId() {
		return rightId;
	}

	public void setRightId(int rightId) {
		this.rightId = rightId;
	}

	public int getBottomId() {
		return bottomId;
	}

	public void setBottomId(int bottomId) {
		this.bottomId = bottomId;
	}
}
