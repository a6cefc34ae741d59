/*
 * Serves two roles chosen by constructor: a scrolling tile map drawn into an off-screen buffer,
 * and a translucent text-menu panel. In map mode loadMap reads a map's size, tile bytes and gate
 * records from packed resources. drawTiles paints tiles from a strip image into frameBuffer, and
 * handleKey scrolls by shifting the buffer and redrawing only the newly exposed strip; paintMenu,
 * when state is 1, shows the buffer above a 33 px bar. In menu mode scrollX is the selected item
 * index and mapWidth the extra gap between rows, and setArea must precede painting the panel.
 * getTile and setTile read and write tile or overlay cells by pixel position.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.ui.base.BaseCanvas;
import engine.ui.base.ScreenListener;

/**
 * * 地图以及 菜单
 */
public class MapCanvas extends BaseCanvas implements ScreenListener {
    //外部图形缓冲
    private Image frameBuffer=null;
    //滚动图形缓冲
    private Image shiftBuffer=null;
    //帧图形画笔
    private Graphics frameGraphics=null;
    //滚动图形画笔
    private Graphics shiftGraphics=null;
    //x下标
    public int scrollX=0;
    //y下标
    public int scrollY=0;
    //地图编号
    public int mapIndex;
    //地图数据
    public byte[] tiles;
    public byte[] overlay;
    //地图宽、高
    public int mapWidth;
    public int mapHeight;
    //地块图片
    public Image tileImage=null;
    //屏幕宽、高
    private final static int SCREEN_WIDTH=176;
    private final static int SCREEN_HEIGHT=208;
    //地块边长
    public final static int TILE_SIZE=24;
    //越界时返回的地块
    public final static byte BLANK_TILE=14;
    public int hitSprite;
    public boolean showLevels;
    public byte[] gateData;
    /**
     * Values written as a<<16|b pack one number in the high 16 bits and another in the low 16
     * bits.
     */
    public final static int[][] links={
            {0,1,14,19<<16|4},
            {1,2,1<<16,1<<16|8},
            {1,4,18<<16|8,18<<16},
            {2,3,1<<16,1<<16|28},
            {3,6,6,9<<16|1},
            {4,5,17,19<<16|17},
            {6,7,17,24<<16|17},
            {7,8,1,19<<16|1},
            {8,9,1<<16|23,1<<16},
            {8,12,1<<16,1<<16|8},
            {8,15,12,19<<16|12},
            {9,14,7,19<<16|7},
            {9,10,9<<16|8,4<<16},
            {10,11,4<<16|23,14<<16},
            {13,15,1<<16,1<<16|13},
    };


    /**
     * Byte start positions per map: row 0 indexes map.png and row 1 indexes gate.png. Each row has
     * one more entry than mapNames, so entry mapNo+1 marks where map mapNo ends; for example map
     * 0's gate data runs from 0 to 30, which is five 6-byte records.
     */
    public final static int[][] offsets={
            {0,208,416,624,1232,1640,2048,2256,2764,3272,3480,3738,4346,4554,4762,5070,5378,5458},
            {0,30,108,186,336,450,546,570,714,864,894,954,1116,1140,1164,1272,1374,1380},
    };

    //地图名:
    public static final String[] mapNames={"名剑庄","幽悠谷","热雨草原","热焰旱地","唤灵雪山","灵鹫大地","龙潭","极地冰川","夜萤草原","水晶部落","鬼冢谷","鬼煞地狱","战神村","勇者大陆","神圣地带","死亡沙漠","新手村"};
    public final static int[] mapFlags={0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0};
    //地图开启标记
    public static int[] mapStates={1,6<<16,9<<16,12<<16};
    public final int[][] arrivals={
            {3<<16|2,-2},
            {3<<16|7,-3},
            {3<<16|4,-3},
            {14<<16|1,-3},
    };

    //父类游戏界面
    private GameScreen host;
    /**
     * Menu-mode entries; paintMenu and currentItem print each one with toString.
     */
    private Vector items=new Vector();
    /**
     * ARGB fill for the panel interior, sized by setArea to (width-6)*(height-6).
     */
    private int[] pixels;
    public boolean horizontal; //True-item in a row; false-item in a column

    /**
     * Map-mode constructor. The frame and shift buffers are created at full size at once, and
     * handleKey treats this instance as the map because of the BKMAP name.
     */
    public MapCanvas(Image tileImage) {
        super("BKMAP", 3, "BKMAP", SCREEN_WIDTH, SCREEN_HEIGHT, 1, false);
        createBuffers(false);
        this.tileImage=tileImage;
    }

    /**
     * 读图
      * @param mapNo
     */
    public void loadMap(int mapNo) {
        mapIndex = mapNo;
        // mapStates entries hold a map index in the high 16 bits, and bit 0 marks that map as
        // opened, so loading map 6 turns 6<<16 into 6<<16|1. The first entry, 1, is map 0 already
        // marked.
        for (int i = 0; i < mapStates.length; i++) {
            if (mapIndex == mapStates[i] >> 16) {
                mapStates[i] |= 1;
            }
        }
        InputStream is = getClass().getResourceAsStream("/map.png");
        mapHeight = 0;
        mapWidth = 0;
        tiles = null;
        overlay = null;
        System.gc();
        try {
            // Each map record starts with the width and then the height in pixels, each a 4-byte
            // little-endian int; mapNo 2, for example, skips 416 bytes before reading them.
            is.skip(offsets[0][mapNo]);
            for(int i=0;i<4;i++){
                mapWidth+=is.read()<<(i*8);
            }
            for(int i=0;i<4;i++){
                mapHeight+=is.read()<<(i*8);
            }
            // One byte per 24x24 tile, stored row by row; a 480x360 map gives 20*15 = 300 bytes.
            tiles = new byte[mapWidth * mapHeight / 24 / 24];
            overlay = new byte[tiles.length];
            is.read(tiles);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -10 is the empty overlay value, the same value getTile returns for an out-of-range
        // overlay cell.
        for(int i=0;i<overlay.length;i++){
            overlay[i]=-10;
        }
        // Holds this map's 6-byte gate records plus three spare zeroed records; for map 0 that is
        // (5+3)*6 = 48 bytes, of which 30 are read.
        gateData=new byte[(offsets[1][mapNo+1]/6-offsets[1][mapNo]/6+3)*6];
        is = getClass().getResourceAsStream("/gate.png");
        try {
            // Skips to the first whole 6-byte record of this map.
            is.skip(offsets[1][mapIndex]/6*6);
            is.read(gateData, 0, (offsets[1][mapNo + 1]/6-offsets[1][mapNo]/6)*6);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新
     *
     * @param isFlush
     */
    public void refresh(boolean isFlush) {
        // Redraws the whole buffer from the current scroll position. Nine columns (216 px) and ten
        // rows (240 px) still cover the 176x175 buffer when the view starts mid-tile.
        drawTiles(0,0,scrollX, scrollY, 9, 10);
        requestRepaint(isFlush, 1);
    }

    private void drawTiles(int dx,int dy,int dxImage,int dyImage,int columns,int rows){
        // Snaps screen position dx to the tile grid relative to the scroll; with scrollX 30 and dx
        // 0 this is 24-30 = -6, so the first column starts 6 px off-screen.
        int startX = (scrollX+dx)/TILE_SIZE * TILE_SIZE-scrollX;
        int startY = (scrollY+dy)/TILE_SIZE * TILE_SIZE-scrollY;
        for(int j=0;j<rows;j++){
            for(int i=0;i<columns;i++){
                // Row-major index of the tile at map pixel (dxImage, dyImage) moved by (i, j)
                // tiles; mapWidth/TILE_SIZE is the number of tiles per row.
                int offset = (dyImage / TILE_SIZE + j) * (mapWidth/TILE_SIZE) + dxImage / TILE_SIZE + i;
                if(offset<tiles.length){
                    byte value=tiles[offset];
                    frameGraphics.setClip(startX+i*TILE_SIZE,startY+j*TILE_SIZE,TILE_SIZE,TILE_SIZE);
                    // tileImage is a horizontal strip of 24 px tiles, so shifting it left by value
                    // tiles under a one-cell clip shows tile number value; value 3 shows strip
                    // pixels 72-95.
                    frameGraphics.drawImage(tileImage, startX+(i-value)*TILE_SIZE, startY+j*TILE_SIZE, Graphics.LEFT|Graphics.TOP);
                }
            }
        }
    }

    public void paintMenu(Graphics graphics) {
        // Map view: the buffer is shown only above the bottom 33 px, and without a buffer
        // (low-memory mode) nothing is drawn there.
        if(state==1){
            graphics.setClip(0,0,width,height-33);
            if(frameBuffer!=null){
                graphics.drawImage(frameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }else{
            graphics.setClip(x,y,width+1,height+1);
            // Fills the inset interior from pixels with alpha blending; the scan length width-6
            // matches the row size setArea used.
            DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, width
                    - 6, x + 3, y + 3, width - 6, height - 6, 0, 8888);
            graphics.setColor(0xffffff);
            graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
            graphics.drawRect(x,y, width, height);
            int count = items.size();
            if (count > 0) {
                // The row step is font height + 3 plus mapWidth, which the menu constructor sets
                // to 1; with a 12 px font the rows are 16 px apart.
                int h = graphics.getFont().getHeight() + 3;
                int x = this.x + (4) * 2;
                int y = this.y + (4) * 2;
                for (int i=0;i<count;i++) {
                    // The white copy sits one pixel down-right of the black text drawn over it and
                    // shows as a light edge.
                    graphics.setColor(0xffffff);
                    graphics.drawString(items.elementAt(i).toString(), x, y, Graphics.LEFT
                            | Graphics.TOP);
                    graphics.setColor(0);
                    graphics.drawString(items.elementAt(i).toString(), x-1, y-1, Graphics.LEFT
                            | Graphics.TOP);
                    y += h + mapWidth;
                }
                graphics.setColor(0xcccccc);
                // Grey bar behind the selected row, placed with the same row step (mapWidth+h) as
                // the loop above.
                graphics.fillRect(this.x + 4 + 1, this.y + 7
                        + scrollX * (mapWidth+h), width - 10, h + mapWidth / 2);
                graphics.setColor(0);
                // The selected label is redrawn as a black shadow one pixel right and down, then
                // in orange on top.
                graphics.drawString(items.elementAt(scrollX).toString(), x+1,this.y + 9
                        + scrollX * (mapWidth+h), Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xf7b655);
                graphics.drawString(items.elementAt(scrollX).toString(), x, this.y + 8
                        + scrollX * (mapWidth+h), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 处理按键
     *
     * @param key
     * @param gameAction
     */
    public int handleKey(int key, int gameAction) {
        if(name.equals("BKMAP")){
            // 地图模式下 key 为滚动步长, gameAction 为滚动方向
            int span=1;
            // The clip is reset so the buffer shifts below cover the whole frame before drawTiles
            // clips each cell.
            frameGraphics.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
            switch(gameAction){
                case Canvas.LEFT:
                    if(scrollX>0){
                        int tempX=scrollX;
                        scrollX-=key;
                        int offset;
                        // Clamped at the left edge; scrollX 5 with step 8 gives offset 5 and
                        // scrollX 0, so the frame moves only as far as the view did.
                        if(scrollX<0)
                        {
                            offset=tempX;
                            scrollX=0;
                        }else{
                            offset=key;
                        }
                        // The frame is copied through shiftBuffer and drawn back offset pixels to
                        // the right.
                        shiftGraphics.drawImage(frameBuffer,0,0,Graphics.LEFT|Graphics.TOP);
                        frameGraphics.drawImage(shiftBuffer, offset, 0, Graphics.LEFT|Graphics.TOP);
                        // A strip offset px wide spans two tile columns when it is wider than what
                        // is left of the first visible column up to the next tile edge, and then
                        // both columns are redrawn.
                        if((TILE_SIZE-scrollX%TILE_SIZE)<offset){
                            span=2;
                        }
                        drawTiles(0, 0, scrollX, scrollY, span, 9);
                    }
                    break;
                case Canvas.RIGHT:
                    {
                        int tempX=scrollX;
                        scrollX+=key;
                        int offset;
                        // Clamped at the right edge; with mapWidth 480, scrollX 300 and step 8
                        // this gives scrollX 304 and offset 4.
                        if(scrollX+SCREEN_WIDTH>mapWidth){
                            scrollX=mapWidth-SCREEN_WIDTH;
                            offset=scrollX-tempX;
                        }else{
                            offset=key;
                        }
                        // Shifts the frame left within its own buffer, without going through
                        // shiftBuffer.
                        frameGraphics.drawImage(frameBuffer, -offset, 0, Graphics.LEFT|Graphics.TOP);
                        if(((scrollX-offset)+SCREEN_WIDTH)%TILE_SIZE>0){
                            span=2;
                        }
                        // Draws the exposed right strip at screen x 176-offset, which is map x
                        // scrollX-offset+176, the old right edge.
                        drawTiles(SCREEN_WIDTH-offset,0,scrollX-offset+SCREEN_WIDTH,scrollY,span, 9);
                    }
                    break;
                case Canvas.UP:
                    if(scrollY>0){
                        scrollY-=key;
                        int offset;
                        if(scrollY<0)
                        {
                            // Same clamp as for LEFT: scrollY went negative by the excess, so
                            // offset becomes the distance actually moved.
                            offset=key+scrollY;
                            scrollY=0;
                        }else{
                            offset=key;
                        }
                        shiftGraphics.drawImage(frameBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
                        frameGraphics.drawImage(shiftBuffer, 0, offset, Graphics.LEFT|Graphics.TOP);
                        if((TILE_SIZE-scrollY%TILE_SIZE)<offset){
                            span=2;
                        }
                        drawTiles(0,0,scrollX,scrollY,9, span);
                    }
                    break;
                case Canvas.DOWN:
                    {
                        int tempY=scrollY;
                        scrollY+=key;
                        int offset;
                        // Clamps to the bottom edge of the map area above the 33 px bar.
                        if(scrollY+SCREEN_HEIGHT-33>mapHeight){
                            scrollY=mapHeight-SCREEN_HEIGHT+33;
                            offset=scrollY-tempY;
                        }else{
                            offset=key;
                        }
                        frameGraphics.drawImage(frameBuffer, 0, -offset, Graphics.LEFT|Graphics.TOP);
                        if(((scrollY-offset)+SCREEN_HEIGHT-33)%TILE_SIZE>0){
                            span=2;
                        }
                        // The exposed bottom strip starts at screen y 175-offset, which is the old
                        // bottom edge in map coordinates.
                        drawTiles(0,SCREEN_HEIGHT-33-offset,scrollX,scrollY-offset+SCREEN_HEIGHT-33,9, span);
                    }
                    break;
                default:
                    // Other actions return 0 with no repaint; each handled direction returns 1,
                    // even when the view is already at an edge.
                    return 0;
            }
        }else{
            // Menu instance: the raw key is compared with both negative codes and Canvas
            // constants, and scrollX holds the selected index.
            switch(key){
                case -7:
                    // -7 resets the selection to the first item before handing the menu to the
                    // host.
                    scrollX=0;
                    host.handleDialogResult(this);
                    break;
                case -6:
                case -5:
                case Canvas.FIRE:
                    host.handleDialogResult(this);
                    break;
                case -4:
                case Canvas.RIGHT:
                    // In a row layout only left and right move the selection, wrapping at both
                    // ends; mapIndex records the last direction, 2 for right and 1 for left.
                    if(horizontal)
                    {
                        mapIndex=2;
                        if (scrollX<items.size()-1)
                            scrollX++;
                        else
                            scrollX=0;
                    }
                    break;
                case -3:
                case Canvas.LEFT:
                    if(horizontal)
                    {
                        mapIndex=1;
                        if (scrollX>0)
                            scrollX--;
                        else
                            scrollX=items.size()-1;
                    }
                    break;
                case -2:
                case Canvas.DOWN:
                    // In a column layout only up and down move the selection.
                    if(!horizontal)
                    {
                        if (scrollX<items.size()-1)
                            scrollX++;
                        else
                            scrollX=0;
                    }
                    break;
                case -1:
                case Canvas.UP:
                    if(!horizontal)
                    {
                        if (scrollX>0)
                            scrollX--;
                        else
                            scrollX=items.size()-1;
                    }
                    break;
            }

        }
        requestRepaint(true, 1);
        return 1;
    }

    /**
     * 释放系统资源
     */
    public void release() {
        tileImage=null;
        frameBuffer=null;
        frameGraphics=null;
        overlay =null;
        tiles=null;
        pixels=null;
        if(items!=null){
            items.removeAllElements();
        }
        items=null;
    }

    /**
     * 创建缓冲区
     */
    public void createBuffers(boolean lowMem) {
        // Drops the old buffers before creating new ones; in low-memory mode both stay null and
        // the map view paints nothing.
        frameBuffer = null;
        frameGraphics = null;
        shiftBuffer=null;
        frameGraphics=null;
        if (!lowMem) {
            // Both buffers are 176x175, the screen minus the 33 px bar.
            frameBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT - 33);
            frameGraphics = frameBuffer.getGraphics();
            shiftBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT - 33);
            shiftGraphics = shiftBuffer.getGraphics();
        }
        System.gc();
    }

    /**
     * 获取地图块的值
     *
     * @param x
     * @param y
     * @return
     */
    public byte getTile(int x, int y,boolean isOverLay) {
        // Converts pixel coordinates to a row-major tile index; x 50 and y 30 on a 240 px wide map
        // give 1*10 + 2 = 12.
        int idx = y/TILE_SIZE *(mapWidth/TILE_SIZE) + x/TILE_SIZE;
        // Out-of-range cells read as -10 in the overlay and as BLANK_TILE (14) in the tile layer.
        if (idx < 0 || idx >= tiles.length) {
            if(isOverLay){
                return -10;
            }
            return BLANK_TILE;
        }
        if(isOverLay){
            return overlay[idx];
        }
        return tiles[idx];
    }

    /**
     * 将一个块设置为另一个值
     *
     * @param x
     * @param y
     * @param oldTile
     * @param newTile
     */
    public void setTile(int x, int y, byte oldTile, byte newTile,boolean isOverLay) {
        int idx = y/TILE_SIZE *(mapWidth/TILE_SIZE) + x/TILE_SIZE;
        if (idx < 0 || idx >= tiles.length) {
            return;
        }
        // Compare-and-set: the cell changes only if it still holds oldTile, and otherwise, or when
        // out of range, nothing happens.
        if (isOverLay && overlay[idx] == oldTile) {
            overlay[idx] = newTile;
        } else if (!isOverLay&&tiles[idx] == oldTile) {
            tiles[idx] = newTile;
        }
    }

    public MapCanvas(GameScreen host) {
        super("TEXTMENU", 3, "TEXTMENU", SCREEN_WIDTH, SCREEN_HEIGHT, 4640, false);
        this.host = host;
        // mapWidth serves here as the extra gap between menu rows, 1 px.
        mapWidth=1;
    }

    public void setArea(int _x, int _y, int _w, int _h)
    {
        x = _x;
        y = _y;
        width = _w;
        height = _h;
        // The interior is inset 3 px on each side, and 0x88888888 is grey at about half alpha.
        pixels=new int[(width-6)*(height-6)];
        for( int i = 0; i < pixels.length; i++ )
            pixels[i]=0x88888888;
    }

    public void setItems(String[] values)
    {
        // A null array keeps the current items.
        if( values != null )
        {
            this.items.removeAllElements();
            for( int i = 0; i < values.length; i++ )
                this.items.addElement(values[i]);
        }
    }

    public String currentItem()
    {
        // Reads the entry at scrollX, which handleKey keeps within 0..size-1 while items is
        // non-empty.
        return items.elementAt(scrollX).toString();
    }

}
