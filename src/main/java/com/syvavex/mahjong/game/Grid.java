package com.syvavex.mahjong.game;

/**
 * Трансляция индексов плиток в трёхмерной сетке в пиксельные координаты на экране
 */
public class Grid {
	private final int OFFSET_PER_LEVEL_X = DisplayParameters.scale(6);
	private final int OFFSET_PER_LEVEL_Y = DisplayParameters.scale(6);
	
	private final float offsetX; 
	private final float offsetY; 
	private final float maxOffsetY;
	
	public Grid(int positionsPerLayerX, int positionsPerLayerY, int maxZ) {
		// Offsets centre the grid on the origin. With 10 positions along x the first column sits at
		// -5W + W/2, half a tile right of the left edge.
		offsetX = -(positionsPerLayerX * TileView.TILE_WIDTH/2) + TileView.TILE_WIDTH/2; 
		offsetY = -(positionsPerLayerY * TileView.TILE_HEIGHT/2) + TileView.TILE_HEIGHT/2;
		maxOffsetY = (positionsPerLayerY - 1) * TileView.TILE_HEIGHT;		
	}
	
	public TileView.Position getPositionOnScreen(int gridX, int gridY, int layer) {
		float x = gridX * TileView.TILE_WIDTH + OFFSET_PER_LEVEL_X*layer;
		// Y is flipped, so a higher gridY is drawn higher on screen. Each layer shifts by the
		// scaled 6 units right and down.
		float y = maxOffsetY - gridY * TileView.TILE_HEIGHT + layer * OFFSET_PER_LEVEL_Y;
		return new TileView.Position(x + offsetX, y + offsetY, 0);
	}
}
