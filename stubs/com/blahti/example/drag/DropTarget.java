/*
 * Stand-in for the drag-and-drop example package com.blahti.example.drag, written from its callers
 * in this project: a view that takes drops, registered with DragController.addDropTarget.
 */
package com.blahti.example.drag;

/**
 * Empty here, unlike the library's DropTarget, which declares the enter, over, exit and drop calls
 * a target gets.
 */
public interface DropTarget {
}
