package Jallanor;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a tile map of one or more layers and draws it into a viewport. One layer can be drawn
 * through an offscreen image that covers part of the map.
 */
public class TileMap {
    private GameCanvas
    canvas;
    
    public int
    // Size of the map measured in tiles
    mapWidth,
    mapHeight;
    
    public static final int
    tileWidth = 16,
    tileHeight = 16;
    
    private int
    layerCount;
    
    public byte
    // Tile indexes arranged [layer][x][y]
    tiles[][][],
    // Sectors of 2x2 tiles that have been drawn on layer 0
    visited[][];
    
    public int
    // Index of the tileset image held by the canvas
    imageIndex,
    
    // Number of tiles in each row of the tileset image
    tilesPerRow;
    
    private int
    // Screen position and pixel size of the viewport the map is drawn into
    viewX,
    viewY,
    viewWidth,
    viewHeight;
    
    public int
    bufferTilesWide,
    bufferTilesHigh,
    bufferWidth,
    bufferHeight,
    scrollX,
    scrollY;
    
    private Image
    buffer;
    
    public Graphics
    bufferGraphics;
    
    private int
    activeLayer;
    
    private long
    lastUpdateTime;
    
    // dirty forces the offscreen buffer to be re-rendered, bufferReady is
    // set once the offscreen buffer exists
    public boolean
    dirty,
    bufferReady;
    
    // Up to three flat blocks can be defined
    private final static int
    MAX_FLAT_BLOCKS = 3;
    
    // Tiles listed in flatIds are filled with the matching colour from
    // flatColors instead of being drawn from the tileset image.
    private int
    flatCount,
    flatColors[];
    
    private short
    flatIds[];
    
    int
    fillRed,
    fillGreen,
    fillBlue;
    
    public TileMap(GameCanvas cv, int x, int y, int x2, int y2)
    {
        canvas = cv;
        
        tilesPerRow = 0;
        flatCount = 0;
        mapWidth = 0;
        mapHeight = 0;
        layerCount = 0;
        tiles = null;
        visited = null;
        
        setViewport(x, y, x2, y2);
        
        flatColors = new int[MAX_FLAT_BLOCKS];
        flatIds = new short[MAX_FLAT_BLOCKS];
        
        fillRed =
        fillGreen =
        fillBlue = -1;
    }
    
    // Set the area in which to render the map to
    public void setViewport(int x1, int y1, int x2, int y2)
    {
        if (x1 < 0) x1 = 0;
        if (y1 < 0) y1 = 0;
        if (x2 > canvas.screenWidth) x2 = canvas.screenWidth;
        if (y2 > canvas.screenHeight) y2 = canvas.screenHeight;
        
        viewX = x1;
        viewY = y1;
        // x2 and y2 are inclusive, so 0 to 175 gives a width of 176.
        viewWidth = x2 - x1 + 1;
        viewHeight = y2 - y1 + 1;
    }
    
    // Load the map information, this includes how wide and high it is, and
    // stores the tiles in a 3D array arranged [layer][x][y].  If a "/map"
    // resource exists and layers is not zero, map number idx is read from
    // that stream instead of the named file.
    //
    // Returns: the number of layers if loading is successful, -1 if the file
    // can't be found and -2 if the stream couldn't be read.
    public int loadMap(String map_filename, int idx, int layers)
    {
        int
        x = 0,
        y = 0;
        
        byte
        file[];
        
        int
        file_size = 4;
        
        Class ownerClass = getClass();
        
        // Any existing buffer is dropped first, since it holds tiles of the previous map.
        clearBuffer();
        
        // In the stream, each map is two shorts (width, height) followed by layers*width*height
        // tile bytes. Every map is taken to have the layer count the caller passes.
        if (canvas.resourceExists("/map") && layers != 0)
        {
            layerCount = layers;
            
            DataInputStream map_stream = new DataInputStream(ownerClass.getResourceAsStream("/map"));
            
            //seek to map
            try
            {
                mapWidth = map_stream.readShort ();
                mapHeight = map_stream.readShort();
                
                // Maps are numbered from 1. Each pass skips one earlier map's tile bytes and then
                // reads the next map's header.
                for (int l=1; l!=idx; l++)
                {
                    long
                    page = layerCount * mapWidth * mapHeight,
                    skipped;
                    
                    // skip may move fewer bytes than asked, so it repeats until the whole map has
                    // been passed.
                    while (page > 0)
                    {
                        skipped = map_stream.skip(page);
                        page -= skipped;
                    }
                    
                    mapWidth = map_stream.readShort ();
                    mapHeight = map_stream.readShort();
                }
                
                
                System.out.println("Loading stream map " + map_filename + " ("+layerCount+","+mapWidth+","+mapHeight+")");
                
                // Read the tiles, which the file stores in order
                // [layer][y][x].
                System.gc();
                file = new byte [layerCount*mapWidth*mapHeight];
                map_stream.readFully(file, 0, layerCount*mapWidth*mapHeight);
                map_stream.close();
            }
            catch (IOException e)
            {
                try { map_stream.close(); }
                catch (Exception e1) { }
                
                System.out.println("Unable to load " + map_filename + " from map stream");
                return -2;
            }
            
        }
        else
        {
            file_size = canvas.resourceSize(map_filename);
            
            // resourceSize reports a missing file as -1.
            if (file_size == -1) return -1;
            
            // Read in the file's contents
            
            // Open file into DataInputStream for direct reading of primitives
            // and strings.
            DataInputStream map_stream = new DataInputStream(ownerClass.getResourceAsStream(map_filename));
            
            try
            {
                // Read in the mapWidth and mapHeight of the map
                mapWidth = map_stream.readShort();
                mapHeight = map_stream.readShort();
                
                // Divide the size of the file minus 4 for mapWidth and mapHeight,
                // divide by the size of the map, and this is the number of
                // layers
                layerCount = (file_size - 4) / (mapWidth * mapHeight);
                
                System.out.println("Loading map " + map_filename + " ("+layerCount+","+mapWidth+","+mapHeight+")");
                
                // Read the tiles, which the file stores in order
                // [layer][y][x].
                file = new byte [layerCount*mapWidth*mapHeight];
                map_stream.readFully(file);
                map_stream.close();
            }
            catch (Exception e)
            {
                try { map_stream.close(); }
                catch (Exception e1) {}
                System.out.println("Unable to load map " + map_filename);
                return -2;
            }
        }
        
        
        //Create 3D array
        tiles = null;
        tiles = new byte [layerCount][mapWidth][mapHeight];
        // One byte per 2x2 sector. The +1 keeps the last column of an odd width in range, e.g.
        // width 15 uses indices 0 to 7.
        visited = new byte [mapWidth/2+1][mapHeight/2+1];
        
        // Split into tiles
        int file_seek = 0;
        
        for(int l=0; l<layerCount; l++)
        {
            // The inner loop runs over x to follow the file's row order while storing into [x][y].
            for(y=0; y<mapHeight; y++)
            {
                for(x=0; x<mapWidth; x++)
                {
                    tiles[l][x][y] = file[file_seek];
                    file_seek++;
                }
            }
        }
        
        if (visited != null)
            for (y=0; y<mapHeight/2; y++)
                for (x=0; x<mapWidth/2; x++)
                    visited[x][y] = (byte)0;
        file = null;
        System.gc();
        
        return layerCount;
    }
    
    public boolean loadTileset(String image_filename, int idx)
    {
        imageIndex = idx;
        canvas.loadBob(imageIndex, image_filename);
        
        if (canvas.bobs[imageIndex] != null)
        {
            // Tile n is found at column n % tilesPerRow, row n / tilesPerRow of this image.
            tilesPerRow = canvas.bobs[imageIndex].getWidth() / tileWidth;
            return true;
        }
        
        return false;
    }
    
    public void fillBackground()
    {
        // -1 in fillRed, as set by the constructor, means no fill colour.
        if (fillRed == -1)
            return;
        
        canvas.graphics.setColor(fillRed, fillGreen, fillBlue);
        canvas.graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
    }
    
    public void setFillColor(int red, int green, int blue)
    {
        fillRed = red;
        fillGreen = green;
        fillBlue = blue;
    }
    
    /**
     * Renders one layer into the offscreen buffer starting at tile sx,sy, and stores the clamped
     * origin in scrollX and scrollY.
     */
    public void renderBuffer(int sx, int sy, int layer)
    {
        lastUpdateTime = canvas.elapsedTime();
        scrollX = sx;
        scrollY = sy;
        
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        // Keeps the buffer's right and bottom edges one tile inside the map. With a map 40 wide
        // and a buffer 24 wide, sx is clamped to at most 15.
        if (sx + bufferTilesWide >= mapWidth) sx = mapWidth - bufferTilesWide - 1;
        if (sy + bufferTilesHigh >= mapHeight) sy = mapHeight - bufferTilesHigh - 1;
        
        scrollX = sx;
        scrollY = sy;
        int
        rx = scrollX + bufferTilesWide,
        ry = scrollY + bufferTilesHigh;
        
        // Clear to the fill colour, black if none is set, so empty tiles keep no old pixels
        bufferGraphics.setColor(0);
        if (fillRed != -1)
            bufferGraphics.setColor(fillRed, fillGreen, fillBlue);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        
        // Render each tile into the offscreen buffer.
        for (int y = scrollY; y < ry; ++y)
        {
            for (int x = scrollX; x < rx; ++x)
            {
                // Tiles are bytes, so values above 127 read back negative and are skipped like 0.
                short tile = tiles[layer][x][y];
                
                // Zero represents an empty tile and is ignored
                if (tile > 0)
                {
                    bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                    
                    int x1 = (x - scrollX) * tileWidth;
                    int y1 = (y - scrollY) * tileHeight;
                    
                    if (applyFlatColor(tile, true, bufferGraphics))
                    {
                        // Neighbouring tiles of the same flat colour are merged into one
                        // rectangle, stopping at the buffer's right edge.
                        int runLength = 0;
                        while(x+runLength < rx && tiles[layer][x+runLength][y] == tile) runLength++;
                        
                        bufferGraphics.fillRect(x1, y1, tileWidth*runLength, tileHeight);
                        
                        // Skip forward by runLength,
                        // "-1" is because next tile will +1 it
                        x += runLength - 1;
                    }
                    else
                    {
                        // The clip exposes only this tile's cell, and the whole tileset is drawn
                        // shifted so the wanted tile lands in it. Tile 10 with 8 per row is drawn
                        // shifted 32 left and 16 up.
                        bufferGraphics.setClip(x1, y1, tileWidth, tileHeight);
                        bufferGraphics.drawImage(canvas.bobs[imageIndex], x1 - (tile % tilesPerRow) * tileWidth,
                        y1 - (tile / tilesPerRow) * tileHeight, Graphics.LEFT|Graphics.TOP);
                    }
                }
            }
        }
        
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        dirty = false;
    }
    
    // Draws the viewed area of the map at the given pixel scroll position,
    // on the given layer.
    public void drawViewport(int pixel_scroll_x, int pixel_scroll_y, int layer)
    {
        boolean useBuffer = layer == activeLayer && bufferReady;
        
        // The range starts one tile before the first visible tile and ends three past the visible
        // count, so partly visible tiles are covered. A scroll of 40 pixels starts at tile 1.
        int
        x1 = pixel_scroll_x / tileWidth - 1,
        y1 = pixel_scroll_y / tileHeight - 1,
        rx,
        ry;
        
        if (x1 < 0) x1 = 0;
        if (y1 < 0) y1 = 0;
        rx = x1 + viewWidth / tileWidth + 3;
        if (rx > mapWidth) rx = mapWidth;
        ry = y1 + viewHeight / tileHeight + 3;
        if (ry > mapHeight) ry = mapHeight;
        
        if (useBuffer)
        {
            // Re-renders only in these game states. It does so when dirty, or when the view comes
            // within 4 tiles of the buffer's edge and a second has passed since the last render.
            // The new origin centres the buffer on the drawn range: x1 10, rx 24 and a 24-wide
            // buffer give origin 5.
            if ((MainPRG.gameState == 0 || MainPRG.gameState == 0x4000 || MainPRG.gameState == 0x400) &&
            (((scrollX + bufferTilesWide < x1 + 4 || scrollX > rx - 4 || scrollY + bufferTilesHigh < y1 + 4 || scrollY > ry - 4)
            && canvas.elapsedTime() - lastUpdateTime > 1000) || dirty))
            {
                // If the view is out of the buffered image then re-render
                // it.
                renderBuffer((rx + x1 - bufferTilesWide) / 2, (ry + y1 - bufferTilesHigh) / 2, layer);
            }
        }
        
        // Render map tiles
        canvas.graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        
        int
        sx = scrollX,
        rsx = scrollX + bufferTilesWide,
        sy = scrollY,
        rsy = scrollY + bufferTilesHigh;
        
        boolean bufferDrawn = false;
        
        // Render only the visible area.
        for (int y = y1; y < ry; ++y)
        {
            // Only layer 0 marks sectors, and every tile in the drawn range counts, empty or not.
            for (int x = x1; x < rx; ++x)
            {
                // Flag this portion of the map as discovered ONLY when it is
                // actually rendered.
                if (layer == 0)
                    visited[x/2][y/2] = 1;
                
                // Zeros represent empty tiles, these are skipped.
                short tile = tiles[layer][x][y];
                if (tile > 0)
                {
                    // If the buffer is being used, render using it, otherwise check
                    // to see if we need to draw a flat-filled block.
                    if (  useBuffer
                    && x > sx && x < rsx
                    && y > sy && y < rsy)
                    {
                        // Only tiles strictly inside the buffer use it, so its first row and
                        // column are drawn one by one. The whole buffer image is drawn once, at
                        // the first such tile.
                        if (!bufferDrawn)
                        {
                            bufferDrawn = true;
                            
                            // Draw the whole buffer at one time rather than drawing individual
                            // tiles on top.
                            canvas.graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                            // This places the buffer's first tile at its map position in screen
                            // pixels, offset into the viewport and back by the scroll.
                            int bx = sx * tileWidth + viewX - pixel_scroll_x,
                            by = sy * tileHeight + viewY - pixel_scroll_y;
                            canvas.graphics.drawImage(buffer, bx, by, Graphics.LEFT|Graphics.TOP);
                        }
                    }
                    else
                    {
                        // If we're not drawing the block from the buffer, then either draw it
                        // using applyFlatColor (which sets the drawing colour) or use
                        // drawImage which draws an actual block.
                        int
                        x2 = x * tileWidth + viewX - pixel_scroll_x,
                        y2 = y * tileHeight + viewY - pixel_scroll_y;
                        
                        // Draw this tile, whether we're actually drawing a flat-filled
                        // block, or a graphical one, is determined by applyFlatColor()
                        if(applyFlatColor(tile, true, canvas.graphics))
                        {
                            // Runs stop at rx, the end of the drawn range.
                            canvas.graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                            // Draw the flat block and get on with it.
                            int runLength = 0;
                            while (x+runLength < rx && tiles[layer][x+runLength][y] == tile) runLength++;
                            
                            canvas.graphics.fillRect(x2, y2, tileWidth*runLength, tileHeight);
                            
                            // Skip forward by runLength,
                            // "-1" is because next tile will +1 it
                            x += runLength - 1;
                        }
                        else
                        {
                            // Splat the tile graphic to the screen, clipping it at the edges
                            // of the image.
                            canvas.graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                            // Intersecting the viewport clip with the tile cell keeps a tile on
                            // the view's edge from spilling outside it.
                            canvas.graphics.clipRect(x2, y2, tileWidth, tileHeight);
                            canvas.graphics.drawImage(canvas.bobs[imageIndex], x2 - (tile % tilesPerRow) * tileWidth,
                            y2 - (tile / tilesPerRow) * tileHeight, Graphics.LEFT|Graphics.TOP);
                        }
                    }
                }
            }
        }
        
        // Resets the clip to the whole screen so later drawing isn't limited to the viewport.
        canvas.graphics.setClip(0, 0, canvas.screenWidth+1, canvas.screenHeight+1);
    }
    
    // Convert a position measured by tiles into one measured by pixels
    public int tileToPixelX(int pos) { return pos*tileWidth; }
    public int tileToPixelY(int pos) { return pos*tileHeight; }
    // Give width and height measured in pixels
    public int getPixelWidth() { return mapWidth*tileWidth; }
    public int getPixelHeight() { return mapHeight*tileHeight; }
    public int getViewWidth() { return viewWidth; }
    public int getViewHeight() { return viewHeight; }
    // Get tile at this co-ordinate on the map
    public int getTile(int map_x, int map_y, int layer)
    {
        byte tile;
        try
        {
            // Coordinates are in pixels, and a position outside the map or a layer out of range
            // gives -1. Division truncates toward zero, so -15 to -1 still map to tile 0.
            tile = tiles[layer][map_x/tileWidth][map_y/tileHeight];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            tile = -1;
        }
        return tile;
    }
    
    // Change a tile on the map, whatever it was underneath doesn't matter
    public void setTile(int tile_index, int map_x, int map_y, int layer)
    {
        try
        {
            // Coordinates are in pixels. Writes outside the map are ignored, and the index is
            // stored as a byte.
            tiles[layer][map_x/tileWidth][map_y/tileHeight] = (byte)tile_index;
        }
        catch (ArrayIndexOutOfBoundsException e) { }
    }
    
    // Returns the number of layers
    public int getLayerCount() { return layerCount; }
    
    // Add a tile to the list of tiles that are painted as a flat colour,
    // rather than drawing a tile graphic.
    public boolean addFlatBlock(short tile, int color)
    {
        // Only 3 blocks are allowed
        if (flatCount == MAX_FLAT_BLOCKS)
        {
            System.out.println("Maximum number of flat block reached");
            return false;
        }
        
        // A tile listed twice keeps the first entry's colour, since applyFlatColor returns on the
        // first match.
        flatColors[flatCount] = color;
        flatIds[flatCount++] = tile;
        return true;
    }
    
    // Returns true if this tile is drawn as a flat colour instead of a tile
    // graphic, and optionally sets that colour on the given Graphics.
    private boolean applyFlatColor(short tile, boolean setColor, Graphics g)
    {
        int groupCount;
        
        // Check to see if the tile is flat-filled with a solid colour.  If
        // it is, set the colour for drawing it.
        for (groupCount = 0; groupCount < flatCount; ++groupCount)
        {
            if (flatIds[groupCount] == tile)
            {
                // With setColor false this only tests whether the tile is flat.
                if (setColor)
                    g.setColor(flatColors[groupCount]);
                return true;
            }
        }
        
        return false;
    }
    
    public void unload()
    {
        tiles = null;
        visited = null;
        flatColors = null;
        flatIds = null;
        
        clearBuffer();
        System.gc();
    }
    
    public void createBuffer(int layer, int zoneWidth, int zoneHeight)
    {
        Runtime rt = Runtime.getRuntime();
        
        clearBuffer();
        
        // With less than 15000 free bytes no buffer is made, and drawViewport draws every tile
        // directly.
        if (rt.freeMemory() < 15000)
            return;
        
        int
        tilesWide = 24,
        tilesHigh = 12;
        
        // No extra border tiles around the buffer
        final int border = 0;
        
        int
        bufferTilesWideF = tilesWide + border,
        bufferTilesHighF = tilesHigh + border;
        
        // If the buffer would be less than 5x8 then disable the buffer to save
        // resources.
        if (bufferTilesWideF * bufferTilesHighF < 40)
        {
            buffer = null;
            System.gc();
            return;
        }
        
        // In some rare cases the bufferTilesWideF or bufferTilesHighF will be
        // the same size as the map - since this isn't what we wanted (we
        // wanted a smaller buffer) then knock one from the size.
        if (bufferTilesWideF >= mapWidth)
            bufferTilesWideF = mapWidth - 1;
        if (bufferTilesHighF >= mapHeight)
            bufferTilesHighF  = mapHeight - 1;
        
        // dirty makes the first drawViewport on this layer render the buffer before it is used.
        dirty = true;
        bufferTilesWide = bufferTilesWideF;
        bufferTilesHigh = bufferTilesHighF;
        activeLayer = layer;
        
        // At 24x12 tiles the buffer is 384x192 pixels.
        bufferWidth = bufferTilesWide * tileWidth;
        bufferHeight = bufferTilesHigh * tileHeight;
        
        buffer = Image.createImage(bufferWidth, bufferHeight);
        
        if(buffer == null)
            return;
        
        bufferGraphics = buffer.getGraphics();
        
        System.out.println("Map buffer offscreen: "+bufferTilesWide+","+bufferTilesHigh);
        
        scrollX = -1;
        scrollY = -1;
        lastUpdateTime = -1;
        bufferReady = true;
    }
    
    // Clear all memory buffers
    public void clearBuffer()
    {
        // With bufferReady false and activeLayer -1, drawViewport no longer uses the buffer for
        // any layer.
        bufferGraphics = null;
        System.gc();
        
        buffer = null;
        System.gc();
        
        activeLayer = -1;
        bufferReady = false;
    }
}
