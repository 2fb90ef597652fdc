/*
 * Stand-in for the drag-and-drop example package com.blahti.example.drag, written from its callers
 * in this project: a view that drags can start from. The drop itself is handled by
 * DragController.DragListener in this version.
 */
package com.blahti.example.drag;

/**
 * Empty here, unlike the library's DragSource, which declares the calls a drag makes to its
 * source.
 */
public interface DragSource {
}
