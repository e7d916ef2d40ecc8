/*
 * Shifts a tile by a given offset. Only while that tile is being dragged does it also enlarge the
 * tile by 8 percent and lift it with a shadow.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragGraphicsLayerBlock(
    private val translation: Offset,
    private val isDragging: Boolean,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationX = translation.x
        graphicsLayer.translationY = translation.y
        if (isDragging) {
            graphicsLayer.scaleX = 1.08f
            graphicsLayer.scaleY = 1.08f
            graphicsLayer.shadowElevation = 16f
        }
    }
}
