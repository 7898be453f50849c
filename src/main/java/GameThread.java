/*
 * Runs the game's endless main loop on its own thread, using the canvas's shared state to link
 * input, screen changes, play and drawing. Each pass reads at most one queued key and updates the
 * screen number, menu selection, options or direction. It then does one-time resource loading if
 * requested, draws the current screen into screenGraphics, and on screen 8 moves the player, trail
 * and enemies. Every pass ends with a repaint. Screen changes made early in a pass take effect
 * later in the same pass, so screens 6 and 7 run their setup and hand over to screen 8 without
 * waiting for another pass. The loop has no exit of its own; leaving the game goes through
 * SexyCutset.exitGame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Thread that drives the game from one run loop; it holds no state of its own except the canvas it
 * works on.
 */
final class GameThread extends Thread
{
    /**
     * Only stores the canvas; nothing runs until start() is called on the thread.
     */
    GameThread(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
    }
    
    /**
     * Each pass works in a fixed order: key handling, one-time loading, screen-specific drawing,
     * the movement step on screen 8, board and menu drawing, repaint, then the frame wait. Moving
     * a block can change which screen's code sees a new screen value in the same pass.
     */
    public final void run()
    {
        do
        {
            // The queue has ten slots, and 0 marks an empty slot, so a non-zero slot 0 means at
            // least one key is waiting.
            if(GameCanvas.state(canvas).keyBuffer[0] != 0)
            {
                // takes the newest queued key and drops the oldest one from the queue
                int last;
                // The loop has an empty body and walks down from slot 9 to the highest non-zero
                // slot. Because slot 0 was just seen to be non-zero, it always stops at an index
                // of 0 or more. For example, with slots holding A, B, 0, … it stops at index 1 and
                // reads B.
                for(last = 9; GameCanvas.state(canvas).keyBuffer[last] == 0; last--);
                int keyCode = GameCanvas.state(canvas).keyBuffer[last];
                
                // Slots 0 to 8 are rewritten, each from the slot after it, and slot 9 is cleared.
                for(int n = 0; n < 9; n++)
                    GameCanvas.state(canvas).keyBuffer[n] = GameCanvas.state(canvas).keyBuffer[n + 1];
                // After the shift the queue is one slot shorter. With A, B queued it becomes B, 0,
                // …, so B is still in slot 0 on the next pass.
                GameCanvas.state(canvas).keyBuffer[9] = 0;

                // Screen 12 keeps its own key handling, apart from the menu and play keys below.
                if(GameCanvas.state(canvas).screen == 12)
                {
                    // Key 1002 leaves screen 12 for screen 1 and resets the menu selection to its
                    // first item.
                    if(keyCode == 1002)
                    {
                        GameCanvas.state(canvas).selection = 0;
                        GameCanvas.state(canvas).screen = 1;
                        canvas.clearKeys();
                    }
                    // Keys 1003 and 1004 step levelIndex down or up by one. The drawing part of
                    // this same pass then loads and shows the picture for the new index.
                    switch(keyCode)
                    {
                        case 1003:
                            GameCanvas.state(canvas).levelIndex--;
                            break;
                        case 1004:
                            GameCanvas.state(canvas).levelIndex++;
                            break;
                        default: break;
                    }
                    // levelIndex wraps within 0 to 10: 10 plus one becomes 11 and then 0, and 0
                    // minus one becomes -1 and then 10.
                    if(GameCanvas.state(canvas).levelIndex > 10)
                        GameCanvas.state(canvas).levelIndex = 0;
                    if(GameCanvas.state(canvas).levelIndex < 0)
                        GameCanvas.state(canvas).levelIndex = 10;
                    
                } 
                else if(GameCanvas.state(canvas).screen == 13)
                {
                    // Any key on screen 13 blanks the screen and exits at once, without waiting
                    // for the delay to run out.
                    GameCanvas.state(canvas).screenGraphics.setColor(16777215);
                    // The fill covers the whole canvas, not just the board area.
                    GameCanvas.state(canvas).screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                    SexyCutset.exitGame();
                } 
                else
                {
                    // Every screen other than 12 and 13 is handled here by key code. One key may
                    // act both on play (screen 8) and on the menus, depending on the current
                    // screen.
                    switch(keyCode)
                    {
                        // Keys 1001 and 1007 share one handler; what they do depends on the
                        // current screen.
                        case 1001:
                        case 1007:
                            switch(GameCanvas.state(canvas).screen)
                            {
                                // Setting needsRedraw makes the menu-drawing block at the end of
                                // the pass build and draw the list for screen 2.
                                case 1:
                                    GameCanvas.state(canvas).screen = 2;
                                    GameCanvas.state(canvas).needsRedraw = true;
                                    break;
    
                                // Screen 2 acts on the selection index: 0 goes to screen 6, which
                                // starts a new game later in this pass. 2 opens screen 4 with its
                                // cursor on item 3, 3 goes to screen 11, 4 calls saveSettings, and
                                // 1 calls loadGame.
                                case 2:
                                    if(GameCanvas.state(canvas).selection == 0)
                                    {
                                        GameCanvas.state(canvas).screen = 6;
                                        canvas.clearKeys();
                                        break;
                                    }
                                    if(GameCanvas.state(canvas).selection == 2)
                                    {
                                        // Screen 4 shares the options handling with screen 5. Its
                                        // item 3 returns to screen 2 with selection 2, the entry
                                        // that opened it.
                                        GameCanvas.state(canvas).screen = 4;
                                        GameCanvas.state(canvas).selection = 3;
                                        GameCanvas.state(canvas).needsRedraw = true;
                                        break;
                                    }
                                    if(GameCanvas.state(canvas).selection == 3)
                                    {
                                        // Screen 11 is drawn by the block further down, which
                                        // centres creditsImage or falls back to text.
                                        GameCanvas.state(canvas).screen = 11;
                                        break;
                                    }
                                    if(GameCanvas.state(canvas).selection == 4)
                                    {
                                        canvas.saveSettings();
                                        break;
                                    }
                                    if(GameCanvas.state(canvas).selection == 1)
                                        canvas.loadGame();
                                    break;
    
                                // Screen 3 is reached only from screen 8, through keys 1001/1007
                                // or 1002. Its item 0 goes back to screen 8 with the board and
                                // enemies as they were.
                                case 3:
                                    if(GameCanvas.state(canvas).selection == 0)
                                    {
                                        GameCanvas.state(canvas).screen = 8;
                                        break;
                                    }
                                    if(GameCanvas.state(canvas).selection == 3)
                                    {
                                        // Item 3 opens the options as screen 5, so returning from
                                        // there lands back on screen 3 rather than screen 2.
                                        GameCanvas.state(canvas).screen = 5;
                                        GameCanvas.state(canvas).selection = 3;
                                        GameCanvas.state(canvas).needsRedraw = true;
                                        break;
                                    }
                                    if(GameCanvas.state(canvas).selection == 4)
                                    {
                                        // Going to screen 1 from here abandons the current board.
                                        // The next new game starts from startLevel and startLives
                                        // in the screen 6 block.
                                        GameCanvas.state(canvas).selection = 0;
                                        GameCanvas.state(canvas).screen = 1;
                                        canvas.clearKeys();
                                        break;
                                    }
                                    if(GameCanvas.state(canvas).selection == 2)
                                    {
                                        canvas.loadGame();
                                        break;
                                    }
                                    // Selection 1 returns to play only if saveGame() reports
                                    // true.
                                    if(GameCanvas.state(canvas).selection == 1 && canvas.saveGame())
                                        GameCanvas.state(canvas).screen = 8;
                                    break;
    
                                // Screens 4 and 5 run the same item logic. They differ only in
                                // where item 3 returns to and in whether the intro music is
                                // started or stopped.
                                case 4:
                                case 5:
                                    if(GameCanvas.state(canvas).selection == 1)
                                    {
                                        // updateMenuText is called after each change so the shown
                                        // option text matches the new value before the next menu
                                        // redraw.
                                        GameCanvas.state(canvas).vibraOn = !GameCanvas.state(canvas).vibraOn;
                                        GameCanvas.state(canvas).updateMenuText();
                                    }
                                    // While loadError is set, the first entry cannot be
                                    // toggled. The menu drawing also greys it out.
                                    if(GameCanvas.state(canvas).selection == 0 && !GameCanvas.state(canvas).loadError)
                                    {
                                        GameCanvas.state(canvas).soundOn = !GameCanvas.state(canvas).soundOn;
                                        // Turning music on when no player is allocated calls
                                        // clearKeys and loadMusic before the menu text is
                                        // updated.
                                        if(!GameCanvas.state(canvas).loadError && GameCanvas.state(canvas).soundOn && !GameCanvas.state(canvas).musicReady)
                                        {
                                            canvas.clearKeys();
                                            GameCanvas.state(canvas).loadMusic();
                                        }
                                        GameCanvas.state(canvas).updateMenuText();
                                        // Intro music is switched only on screen 4. On screen 5
                                        // the flag changes but no music is started or stopped
                                        // here.
                                        if(GameCanvas.state(canvas).screen == 4)
                                            if(GameCanvas.state(canvas).soundOn)
                                                GameCanvas.state(canvas).playIntroMusic();
                                            else
                                                GameCanvas.state(canvas).stopIntroMusic();
                                    }
                                    // This is the same step as key 1004 on this item, so both keys
                                    // step delay up by 10 and wrap from 90 to 0.
                                    if(GameCanvas.state(canvas).selection == 2)
                                    {
                                        // delay cycles 0, 10, …, 90, and then 0 again.
                                        GameCanvas.state(canvas).delay += 10;
                                        if(GameCanvas.state(canvas).delay > 90)
                                            GameCanvas.state(canvas).delay = 0;
                                        GameCanvas.state(canvas).updateMenuText();
                                    }
                                    // Each exit restores the selection that opened this screen:
                                    // screen 2 item 2 opened screen 4, and screen 3 item 3 opened
                                    // screen 5.
                                    if(GameCanvas.state(canvas).selection == 3)
                                    {
                                        if(GameCanvas.state(canvas).screen == 4)
                                        {
                                            // needsRedraw is set so that the menu of the screen
                                            // being returned to is rebuilt and drawn in this pass.
                                            GameCanvas.state(canvas).screen = 2;
                                            GameCanvas.state(canvas).selection = 2;
                                            GameCanvas.state(canvas).needsRedraw = true;
                                        }
                                        if(GameCanvas.state(canvas).screen == 5)
                                        {
                                            GameCanvas.state(canvas).screen = 3;
                                            GameCanvas.state(canvas).selection = 3;
                                            GameCanvas.state(canvas).needsRedraw = true;
                                        }
                                    }
                                    break;
    
                                case 8:
                                    // Screen 3 then gets the board drawn behind it by the board
                                    // block and its menu list built by the menu block, both
                                    // because needsRedraw is set.
                                    GameCanvas.state(canvas).screen = 3;
                                    GameCanvas.state(canvas).needsRedraw = true;
                                    break;
    
                                case 9:
                                    // Screen 7 builds the next level later in this same pass. The
                                    // level was already raised when the previous one was
                                    // completed.
                                    GameCanvas.state(canvas).screen = 7;
                                    canvas.clearKeys();
                                    break;
    
                                case 11:
                                    // Leaving screen 11 goes back to the main menu with the cursor
                                    // where it was.
                                    GameCanvas.state(canvas).screen = 2;
                                    GameCanvas.state(canvas).needsRedraw = true;
                                    break;
                                
                                default:
                                    break;
                            }
                            // The repaint is forced at once after a 1001/1007 key. Another repaint
                            // still follows at the end of the pass.
                            canvas.repaint();
                            canvas.serviceRepaints();
                            break;
    
                        // Key 1002 mostly steps back one screen. It is ignored on screens 1 and 8,
                        // and any screen not listed drops to screen 1.
                        case 1002:
                            switch(GameCanvas.state(canvas).screen)
                            {
                                case 1:
                                case 8:
                                    break;
    
                                case 3:
                                    // From screen 3 the key goes straight back to screen 8, the
                                    // same as choosing item 0.
                                    GameCanvas.state(canvas).screen = 8;
                                    break;
    
                                // On screens 4 and 5 this key does the same as choosing item 3: it
                                // returns to the screen and selection that opened them.
                                case 4:
                                    GameCanvas.state(canvas).screen = 2;
                                    GameCanvas.state(canvas).selection = 2;
                                    GameCanvas.state(canvas).needsRedraw = true;
                                    break;
    
                                case 5:
                                    GameCanvas.state(canvas).screen = 3;
                                    GameCanvas.state(canvas).selection = 3;
                                    GameCanvas.state(canvas).needsRedraw = true;
                                    break;
    
                                case 9:
                                    // On screen 9 this key acts like 1001/1007 and moves on to
                                    // build the next level.
                                    GameCanvas.state(canvas).screen = 7;
                                    canvas.clearKeys();
                                    break;
    
                                case 11:
                                    GameCanvas.state(canvas).screen = 2;
                                    GameCanvas.state(canvas).needsRedraw = true;
                                    break;
    
                                default:
                                    // This covers screen 2, screen 10 and any other screen. Screen
                                    // 1 is then drawn on the next pass, and its block loads the
                                    // title image if needed.
                                    GameCanvas.state(canvas).screen = 1;
                                    break;
                            }
                            break;
    
                        // Keys 1003 to 1006 set direction 3, 4, 1 and 2, whose steps are x-1, x+1,
                        // y-1 and y+1 in the movement code. The same key also adjusts delay on
                        // the options screens.
                        case 1003:
                            // no turning back into the player's own trail
                            if(GameCanvas.state(canvas).screen == 8 && (GameCanvas.state(canvas).direction != 4 || GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] != 2))
                                GameCanvas.state(canvas).direction = 3;
                            // Only option item 2 reacts to this key outside play. The step goes
                            // down by 10 and wraps from below 0 to 90.
                            if(GameCanvas.state(canvas).screen == 4 || GameCanvas.state(canvas).screen == 5)
                                if(GameCanvas.state(canvas).selection == 2)
                                {
                                    // delay cycles downward, from 0 back to 90.
                                    GameCanvas.state(canvas).delay -= 10;
                                    if(GameCanvas.state(canvas).delay < 0)
                                        GameCanvas.state(canvas).delay = 90;
                                    GameCanvas.state(canvas).updateMenuText();
                                }
                            break;
    
                        case 1004:
                            // The turn to direction 4 is refused only when the player is moving in
                            // direction 3 and stands on a trail cell (value 2). On the border a
                            // reverse turn is allowed.
                            if(GameCanvas.state(canvas).screen == 8 && (GameCanvas.state(canvas).direction != 3 || GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] != 2))
                                GameCanvas.state(canvas).direction = 4;
                            // Outside play, this key steps delay up by 10 on option item 2. For
                            // example, 90 becomes 100, which wraps to 0.
                            if(GameCanvas.state(canvas).screen == 4 || GameCanvas.state(canvas).screen == 5)
                                if(GameCanvas.state(canvas).selection == 2)
                                {
                                    GameCanvas.state(canvas).delay += 10;
                                    if(GameCanvas.state(canvas).delay > 90)
                                        GameCanvas.state(canvas).delay = 0;
                                    GameCanvas.state(canvas).updateMenuText();
                                }
                            break;
    
                        case 1005:
                            // The same guard as the keys above applies: the player cannot turn
                            // from direction 2 to 1 while standing on trail.
                            if(GameCanvas.state(canvas).screen == 8 && (GameCanvas.state(canvas).direction != 2 || GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] != 2))
                                GameCanvas.state(canvas).direction = 1;
                            // On all four menu screens this key moves the cursor up. menuItems
                            // holds the list last built by the menu-drawing block, which also sets
                            // the wrap limit.
                            if(GameCanvas.state(canvas).screen == 2 || GameCanvas.state(canvas).screen == 3 || GameCanvas.state(canvas).screen == 4 || GameCanvas.state(canvas).screen == 5)
                            {
                                GameCanvas.state(canvas).selection--;
                                // The cursor wraps from the top item to the last: with 5 items,
                                // selection 0 becomes -1 and then 4.
                                if(GameCanvas.state(canvas).selection < 0)
                                    GameCanvas.state(canvas).selection = GameCanvas.state(canvas).menuItems.length - 1;
                                GameCanvas.state(canvas).needsRedraw = true;
                            }
                            break;
    
                        case 1006:
                            // Direction 2 moves y+1. The turn is refused only when moving in
                            // direction 1 while standing on trail.
                            if(GameCanvas.state(canvas).screen == 8 && (GameCanvas.state(canvas).direction != 1 || GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] != 2))
                                GameCanvas.state(canvas).direction = 2;
                            if(GameCanvas.state(canvas).screen == 2 || GameCanvas.state(canvas).screen == 3 || GameCanvas.state(canvas).screen == 4 || GameCanvas.state(canvas).screen == 5)
                            {
                                GameCanvas.state(canvas).selection++;
                                // The cursor wraps from the last item to the first: with 5 items,
                                // selection 4 becomes 5 and then 0.
                                if(GameCanvas.state(canvas).selection >= GameCanvas.state(canvas).menuItems.length)
                                    GameCanvas.state(canvas).selection = 0;
                                GameCanvas.state(canvas).needsRedraw = true;
                            }
                            break;
    
                        default:
                            break;
                    }
                }
            }

            if(GameCanvas.state(canvas).loading)
            {
                // The flag is cleared first, so the fonts, images and grid below are created only
                // once per request.
                GameCanvas.state(canvas).loading = false;
                // pick the largest font whose sample text still fits the screen
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                String s = "(c)2004 NOVA";
                int textWidth = 0;
                for(int n = 0; n < s.length(); n++)
                    textWidth += font.charWidth(s.charAt(n));

                // Both the width of the sample text and seven font heights must fit in the board's
                // pixel size, which is twice the cell counts. For example, with gridHeight 60 the
                // board is 120 pixels high, so the font height must stay under about 17 pixels.
                if(textWidth < GameCanvas.state(canvas).gridWidth * 2 && font.getHeight() * 7 < GameCanvas.state(canvas).gridHeight * 2)
                {
                    GameCanvas.state(canvas).boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    GameCanvas.state(canvas).plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    GameCanvas.state(canvas).boldFontHeight = GameCanvas.state(canvas).boldFont.getHeight();
                    GameCanvas.state(canvas).plainFontHeight = GameCanvas.state(canvas).plainFont.getHeight();
                }
                // The large font is tested second, so it replaces the medium one whenever both
                // fit. If neither fits, boldFont and plainFont keep the values they had before.
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                textWidth = 0;
                for(int n = 0; n < s.length(); n++)
                    textWidth += font.charWidth(s.charAt(n));

                if(textWidth < GameCanvas.state(canvas).gridWidth * 2 && font.getHeight() * 7 < GameCanvas.state(canvas).gridHeight * 2)
                {
                    GameCanvas.state(canvas).boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    GameCanvas.state(canvas).plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    GameCanvas.state(canvas).boldFontHeight = GameCanvas.state(canvas).boldFont.getHeight();
                    GameCanvas.state(canvas).plainFontHeight = GameCanvas.state(canvas).plainFont.getHeight();
                }
                // The board image uses 2 pixels per grid cell, plus a 10-pixel strip at the bottom
                // that the HUD block later fills with the progress bar and life icons.
                GameCanvas.state(canvas).boardImage = Image.createImage(GameCanvas.state(canvas).gridWidth * 2, GameCanvas.state(canvas).gridHeight * 2 + 10);
                GameCanvas.state(canvas).boardGraphics = GameCanvas.state(canvas).boardImage.getGraphics();

                // Slots 0 to 3 hold one enemy kind and slots 4 to 7 the kind with type 2. The
                // frame calculation in the drawing block picks among the four slots of each kind
                // by the diagonal direction.
                canvas.enemyImages = new Image[8];
                try 
                {
                    // Each image is decoded from resourceBuffer and resourceLength, the shared
                    // fields that loadResource reports into. The decode therefore has to follow
                    // directly after the load it belongs to.
                    if(!canvas.loadResource("/p11.res"))
                        SexyCutset.exitGame();
                    canvas.enemyImages[0] = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength);
                    if(!canvas.loadResource("/p12.res"))
                        SexyCutset.exitGame();
                    canvas.enemyImages[1] = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength);
                    if(!canvas.loadResource("/p13.res"))
                        SexyCutset.exitGame();
                    canvas.enemyImages[2] = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength);
                    if(!canvas.loadResource("/p14.res"))
                        SexyCutset.exitGame();
                    canvas.enemyImages[3] = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength);
    
                    if(!canvas.loadResource("/p21.res"))
                        SexyCutset.exitGame();
                    canvas.enemyImages[4] = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength);
                    if(!canvas.loadResource("/p22.res"))
                        SexyCutset.exitGame();
                    canvas.enemyImages[5] = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength);
                    if(!canvas.loadResource("/p23.res"))
                        SexyCutset.exitGame();
                    canvas.enemyImages[6] = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength);
                    if(!canvas.loadResource("/p24.res"))
                        SexyCutset.exitGame();
                    canvas.enemyImages[7] = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength);
                }
                catch(Exception ex) { SexyCutset.exitGame(); }
                // The player sprite follows the same pattern as the enemy images: a failed load or
                // a decode error ends the game.
                if(!canvas.loadResource("/g.res"))
                    SexyCutset.exitGame();
                try { GameCanvas.state(canvas).playerImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); }
                catch(Exception ex) { SexyCutset.exitGame(); }
    
                if(!canvas.loadResource("/c.res"))
                    SexyCutset.exitGame();
                try { GameCanvas.state(canvas).creditsImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); }
                catch(Exception ex) { SexyCutset.exitGame(); }
    
                // lifeImage is drawn once per remaining life in the HUD strip.
                if(!canvas.loadResource("/l.res"))
                    SexyCutset.exitGame();
                try { GameCanvas.state(canvas).lifeImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); }
                catch(Exception ex) { SexyCutset.exitGame(); }
    
                // The three label images are loaded here along with the others. None of them is
                // drawn in this loop.
                if(!canvas.loadResource("/mt.res"))
                    SexyCutset.exitGame();
                try { GameCanvas.state(canvas).menuLabelImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); }
                catch(Exception ex) { SexyCutset.exitGame(); }
    
                if(!canvas.loadResource("/st.res"))
                    SexyCutset.exitGame();
                try { GameCanvas.state(canvas).selectLabelImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); }
                catch(Exception ex)
                { SexyCutset.exitGame(); }
    
                if(!canvas.loadResource("/bt.res"))
                    SexyCutset.exitGame();
                try { GameCanvas.state(canvas).backLabelImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); }
                catch(Exception ex)
                {  SexyCutset.exitGame(); }
    
                if(!canvas.loadResource("/nt.res"))
                    SexyCutset.exitGame();
                try { GameCanvas.state(canvas).nextLabelImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); } 
                catch(Exception ex)
                { SexyCutset.exitGame(); }
    
                // The grid is indexed [x][y] in cells, and each cell holds 0 for open field, 1 for
                // border or filled area, or 2 for trail. Screen 7 fills it for each level.
                GameCanvas.state(canvas).grid = new byte[GameCanvas.state(canvas).gridWidth][GameCanvas.state(canvas).gridHeight];
            }
            // Screen 13 keeps redrawing the centred title image on black until delay, counted down
            // once per pass, runs out.
            if(GameCanvas.state(canvas).screen == 13)
            {
                GameCanvas.state(canvas).screenGraphics.setColor(0);
                GameCanvas.state(canvas).screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                // The offsets centre the image on the screen.
                GameCanvas.state(canvas).screenGraphics.drawImage(GameCanvas.state(canvas).titleImage, (GameCanvas.state(canvas).screenWidth - GameCanvas.state(canvas).titleImage.getWidth()) / 2, (GameCanvas.state(canvas).screenHeight - GameCanvas.state(canvas).titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                
                while(System.currentTimeMillis() - GameCanvas.state(canvas).lastTick < 50L);
                // Each pass on screen 13 waits at least 50 ms and then uses up one unit of
                // delay. With delay 30 the exit comes after about 1.5 s. With 0 it comes
                // on the first pass.
                GameCanvas.state(canvas).lastTick = System.currentTimeMillis();
                if(GameCanvas.state(canvas).delay > 0)
                    GameCanvas.state(canvas).delay--;
                else
                    SexyCutset.exitGame();
            }
            // Screen 12 shows a completion text for levelIndex 0. For indices 1 to 10 it shows
            // that level's picture, and the left and right keys step through them.
            if(GameCanvas.state(canvas).screen == 12)
            {
                if(GameCanvas.state(canvas).levelIndex == 0)
                {
                    GameCanvas.state(canvas).screenGraphics.setColor(14845884);
                    GameCanvas.state(canvas).screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                    // outline: the text drawn at every neighbouring offset
                    for(int ox = -1; ox < 2; ox++)
                    
                        for(int oy = -1; oy < 2; oy++)
                        {
                            // The nine passes (ox and oy each from -1 to 1, centre included) draw
                            // the same lines in dark colours, one pixel apart. The later yellow
                            // pass on top leaves them as an outline.
                            Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                            GameCanvas.state(canvas).screenGraphics.setFont(titleFont);
                            GameCanvas.state(canvas).screenGraphics.setColor(127, 0, 0);
                            // The x value is the centre of each line.
                            GameCanvas.state(canvas).screenGraphics.drawString("Congratulation!", GameCanvas.state(canvas).screenWidth / 2 + ox, 6 + oy, Graphics.TOP | Graphics.HCENTER);
                            // Layout: a 6-pixel top margin, the title line and a 2-pixel gap.
                            // Later lines add a 7-pixel gap after the bold line and then one
                            // plainFontHeight per line.
                            int y = 6 + titleFont.getHeight() + 2;
                            GameCanvas.state(canvas).screenGraphics.setFont(GameCanvas.state(canvas).boldFont);
                            GameCanvas.state(canvas).screenGraphics.setColor(127, 0, 0);
                            GameCanvas.state(canvas).screenGraphics.drawString("Game is complete", GameCanvas.state(canvas).screenWidth / 2 + ox, y + oy, Graphics.TOP | Graphics.HCENTER);
                            y += GameCanvas.state(canvas).boldFontHeight + 7;
                            GameCanvas.state(canvas).screenGraphics.setFont(GameCanvas.state(canvas).plainFont);
                            GameCanvas.state(canvas).screenGraphics.setColor(0, 0, 127);
                            GameCanvas.state(canvas).screenGraphics.drawString("Use LEFT/RIGHT", GameCanvas.state(canvas).screenWidth / 2 + ox, y + oy, Graphics.TOP | Graphics.HCENTER);
                            y += GameCanvas.state(canvas).plainFontHeight;
                            GameCanvas.state(canvas).screenGraphics.setColor(0, 0, 127);
                            GameCanvas.state(canvas).screenGraphics.drawString("key for view", GameCanvas.state(canvas).screenWidth / 2 + ox, y + oy, Graphics.TOP | Graphics.HCENTER);
                            y += GameCanvas.state(canvas).plainFontHeight;
                            GameCanvas.state(canvas).screenGraphics.setColor(0, 0, 127);
                            GameCanvas.state(canvas).screenGraphics.drawString("all pictures", GameCanvas.state(canvas).screenWidth / 2 + ox, y + oy, Graphics.TOP | Graphics.HCENTER);
                        }
                    // This unshifted pass is drawn last, so the yellow text sits on top of the
                    // dark outline.
                    GameCanvas.state(canvas).screenGraphics.setColor(255, 255, 0);
                    Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    GameCanvas.state(canvas).screenGraphics.setFont(titleFont);
                    GameCanvas.state(canvas).screenGraphics.drawString("Congratulation!", GameCanvas.state(canvas).screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
                    int y = 6 + titleFont.getHeight() + 2;
                    GameCanvas.state(canvas).screenGraphics.setFont(GameCanvas.state(canvas).boldFont);
                    GameCanvas.state(canvas).screenGraphics.drawString("Game is complete", GameCanvas.state(canvas).screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    y += GameCanvas.state(canvas).boldFontHeight + 7;
                    GameCanvas.state(canvas).screenGraphics.setFont(GameCanvas.state(canvas).plainFont);
                    GameCanvas.state(canvas).screenGraphics.drawString("Use LEFT/RIGHT", GameCanvas.state(canvas).screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    y += GameCanvas.state(canvas).plainFontHeight;
                    GameCanvas.state(canvas).screenGraphics.drawString("key for view", GameCanvas.state(canvas).screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    y += GameCanvas.state(canvas).plainFontHeight;
                    GameCanvas.state(canvas).screenGraphics.drawString("all pictures", GameCanvas.state(canvas).screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            } 
            else
            {
                // The picture for a level is loaded only when levelIndex differs from loadedLevel.
                // Older images are dropped and gc is requested first to free heap. A missing or
                // bad file just leaves pictureImage null.
                if(GameCanvas.state(canvas).loadedLevel != GameCanvas.state(canvas).levelIndex)
                {
                    // loadedLevel is updated before the load, so a failed load is not retried on
                    // later passes for the same index.
                    canvas.clearKeys();
                    GameCanvas.state(canvas).loadedLevel = GameCanvas.state(canvas).levelIndex;
                    // Clearing titleImage makes screen 1 reload its background image the next time
                    // it is shown.
                    GameCanvas.state(canvas).titleImage = null;
                    GameCanvas.state(canvas).pictureImage = null;
                    Runtime.getRuntime().gc();
                    // The file name is built from the index: for example, levelIndex 3 loads
                    // "/3.res".
                    if(canvas.loadResource("/" + GameCanvas.state(canvas).levelIndex + ".res"))
                        try { GameCanvas.state(canvas).pictureImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); } 
                        catch(Exception ex) { GameCanvas.state(canvas).pictureImage = null; }
                    else
                        GameCanvas.state(canvas).pictureImage = null;
                }
                // The screen is cleared every pass. Without a picture only the flat background
                // colour remains.
                GameCanvas.state(canvas).screenGraphics.setColor(14845884);
                GameCanvas.state(canvas).screenGraphics.fillRect(0, 0, GameCanvas.state(canvas).screenWidth, GameCanvas.state(canvas).screenHeight);
                if(GameCanvas.state(canvas).pictureImage != null)
                {
                    // The offsets centre the picture. For example, a 128-pixel-wide image on a
                    // 176-pixel screen is drawn at x = 24.
                    GameCanvas.state(canvas).screenGraphics.drawImage(GameCanvas.state(canvas).pictureImage, (GameCanvas.state(canvas).screenWidth - GameCanvas.state(canvas).pictureImage.getWidth()) / 2, (GameCanvas.state(canvas).screenHeight - GameCanvas.state(canvas).pictureImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
          }

            // On every pass while on screen 1 with music on, any started player is stopped and
            // deallocated before playIntroMusic is called. Errors are ignored.
            if(GameCanvas.state(canvas).screen == 1)
            {
                if(GameCanvas.state(canvas).soundOn)
                {
                    try
                    {
                        if(GameCanvas.state(canvas).musicReady)
                        {
                            // Both players are checked only when musicReady is set; otherwise they
                            // are not touched here.
                            if(GameCanvas.state(canvas).nextLevelPlayer.getState() == Player.STARTED)
                            {
                                GameCanvas.state(canvas).nextLevelPlayer.stop();
                                GameCanvas.state(canvas).nextLevelPlayer.deallocate();
                            }
                            if(GameCanvas.state(canvas).gameOverPlayer.getState() == Player.STARTED)
                            {
                                GameCanvas.state(canvas).gameOverPlayer.stop();
                                GameCanvas.state(canvas).gameOverPlayer.deallocate();
                            }
                        }
                    }
                    catch(Exception ex) { }
                    // playIntroMusic is called on every pass spent on screen 1 while sound is on,
                    // not only on entry.
                    GameCanvas.state(canvas).playIntroMusic();
                }
                // The background image is loaded once and kept in titleImage until a level change
                // clears it. A decode failure ends the game.
                if(GameCanvas.state(canvas).titleImage == null)
                {
                    // pictureImage is dropped and gc requested before the title image is decoded,
                    // so the two large images are not both held.
                    GameCanvas.state(canvas).pictureImage = null;
                    Runtime.getRuntime().gc();

                    canvas.loadResource("/t.res");
                        
                    try { GameCanvas.state(canvas).titleImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); } 
                    catch(Exception exception) 
                    {
                        System.out.println("Exception: " + exception);
                        SexyCutset.exitGame();
                    }
                }
                if(GameCanvas.state(canvas).titleImage != null)
                {
                    // The title image is drawn at the top-left corner without centring, unlike the
                    // level pictures.
                    GameCanvas.state(canvas).screenGraphics.drawImage(GameCanvas.state(canvas).titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } 
                else
                {
                    GameCanvas.state(canvas).screenGraphics.setColor(0, 0, 0);
                    GameCanvas.state(canvas).screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                    Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    GameCanvas.state(canvas).screenGraphics.setFont(largeFont);
                    GameCanvas.state(canvas).screenGraphics.setColor(255, 255, 255);
                    // gridWidth and gridHeight are half the board's pixel size, so this point is
                    // the board centre.
                    GameCanvas.state(canvas).screenGraphics.drawString("Xonix", GameCanvas.state(canvas).gridWidth, GameCanvas.state(canvas).gridHeight, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
            // Screen 11 draws over whatever the previous screen left, because this block does not
            // clear the screen first.
            if(GameCanvas.state(canvas).screen == 11)
            {
                if(GameCanvas.state(canvas).creditsImage != null)
                {
                    // The credits image is centred the same way as the level pictures.
                    GameCanvas.state(canvas).screenGraphics.drawImage(GameCanvas.state(canvas).creditsImage, (GameCanvas.state(canvas).screenWidth - GameCanvas.state(canvas).creditsImage.getWidth()) / 2, (GameCanvas.state(canvas).screenHeight - GameCanvas.state(canvas).creditsImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } 
                else
                {
                    GameCanvas.state(canvas).screenGraphics.setFont(GameCanvas.state(canvas).boldFont);
                    GameCanvas.state(canvas).screenGraphics.setColor(255, 255, 0);
                    // The fallback text is drawn with boldFont, centred on the board.
                    GameCanvas.state(canvas).screenGraphics.drawString("mail@studio.example", GameCanvas.state(canvas).gridWidth, GameCanvas.state(canvas).gridHeight, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
            // Screen 6 lasts only part of one pass: it sets up a new game and hands over to screen
            // 7, whose block follows directly and builds level one in the same pass.
            if(GameCanvas.state(canvas).screen == 6)
            {
                if(GameCanvas.state(canvas).soundOn)
                    GameCanvas.state(canvas).stopIntroMusic();
                GameCanvas.state(canvas).screen = 7;
                // level and lives take the start values. The start values are then reset to 1 and
                // 3, so the next new game uses those unless something sets them again before it.
                GameCanvas.state(canvas).level = GameCanvas.state(canvas).startLevel;
                GameCanvas.state(canvas).lives = GameCanvas.state(canvas).startLives;
                GameCanvas.state(canvas).startLevel = 1;
                GameCanvas.state(canvas).startLives = 3;
            }
            if(GameCanvas.state(canvas).screen == 7)
            {
                // Any next-level tune still playing from the previous completion is stopped before
                // the new level is built.
                if(GameCanvas.state(canvas).musicReady)
                    if(GameCanvas.state(canvas).nextLevelPlayer.getState() == Player.STARTED)
                        try
                        {
                            GameCanvas.state(canvas).nextLevelPlayer.stop();
                            GameCanvas.state(canvas).nextLevelPlayer.deallocate();
                        }
                        catch(Exception ex) { }

                // After level 10 the completion screen starts at picture 0. saveGame is called
                // only for its effect, and its result is not used here.
                if(GameCanvas.state(canvas).level > 10)
                {
                    GameCanvas.state(canvas).levelIndex = 0;
                    // Only levels 1 to 10 exist. Completing level 10 raises level to 11, which
                    // sends the game to screen 12 instead of building a board.
                    canvas.saveGame();
                    GameCanvas.state(canvas).screen = 12;
                } 
                else
                {
                    // open field is 0, the 4-cell border is 1
                    for(int x = 4; x < GameCanvas.state(canvas).gridWidth - 4; x++)
                        for(int y = 4; y < GameCanvas.state(canvas).gridHeight - 4; y++)
                            GameCanvas.state(canvas).grid[x][y] = 0;

                    // Each value of n marks row n, row gridHeight-1-n, column n and column
                    // gridWidth-1-n as border. For example, with gridWidth 64, columns 0 to 3 and
                    // 60 to 63 become border and columns 4 to 59 stay open.
                    for(int n = 0; n < 4; n++)
                    {
                        for(int x = 0; x < GameCanvas.state(canvas).gridWidth; x++)
                        {
                            GameCanvas.state(canvas).grid[x][n] = 1;
                            GameCanvas.state(canvas).grid[x][GameCanvas.state(canvas).gridHeight - 1 - n] = 1;
                        }

                        for(int y = 0; y < GameCanvas.state(canvas).gridHeight; y++)
                        {
                            GameCanvas.state(canvas).grid[n][y] = 1;
                            GameCanvas.state(canvas).grid[GameCanvas.state(canvas).gridWidth - 1 - n][y] = 1;
                        }

                    }

            
                    // Both images are released and gc is requested before the level picture is
                    // decoded.
                    GameCanvas.state(canvas).titleImage = null;
                    GameCanvas.state(canvas).pictureImage = null;
                    Runtime.getRuntime().gc();
                    // The level's picture is loaded from a file named by the level number, such as
                    // "/5.res" for level 5. A failed load or decode leaves pictureImage null, so
                    // screen 9 shows its fallback box.
                    if(canvas.loadResource("/" + GameCanvas.state(canvas).level + ".res"))
                    try { GameCanvas.state(canvas).pictureImage = Image.createImage(GameCanvas.state(canvas).resourceBuffer, 0, GameCanvas.state(canvas).resourceLength); } 
                    catch(Exception ex)
                    {
                        System.out.println("Error opening file '" + GameCanvas.state(canvas).level + ".res'");
                        GameCanvas.state(canvas).pictureImage = null;
                    }
                    else
                        GameCanvas.state(canvas).pictureImage = null;
                    // The player starts in the middle column on row 3, the innermost border row,
                    // just above the open field. With gridWidth 64 that is x = 32.
                    GameCanvas.state(canvas).playerX = GameCanvas.state(canvas).gridWidth / 2;
                    GameCanvas.state(canvas).playerY = 3;
                    // Direction 0 gives dx = dy = 0, so the player stands still until a direction
                    // key is pressed. stoppedAtEdge set to true lets the first step go into the
                    // field.
                    GameCanvas.state(canvas).direction = 0;
                    canvas.stoppedAtEdge = true;
                    canvas.drawBoard();
                    // Each level passes two values to setLevelParams, rising from (1, 1) at level
                    // 1 to (5, 10) at level 10. Any other level leaves the previous values in
                    // place.
                    switch(GameCanvas.state(canvas).level)
                    {
                        case 1: canvas.setLevelParams(1, 1); break;
                        case 2:	canvas.setLevelParams(1, 2); break;
                        case 3:	canvas.setLevelParams(2, 2); break;
                        case 4:	canvas.setLevelParams(2, 3); break;
                        case 5:	canvas.setLevelParams(2, 4); break;
                        case 6:	canvas.setLevelParams(3, 5); break;
                        case 7:	canvas.setLevelParams(4, 6); break;
                        case 8:	canvas.setLevelParams(4, 7); break;
                        case 9:	canvas.setLevelParams(4, 8); break;
                        case 10: canvas.setLevelParams(5, 10); break;
                        default: break;
                    }
                    GameCanvas.state(canvas).filledPercent = 0;
                    // The level banner stays up while bannerTimer is above 0, and bannerTimer
                    // drops by one per pass on screen 8. With delay 30 that is at least about 2.1
                    // s.
                    GameCanvas.state(canvas).bannerTimer = 70;
                    canvas.repaintNow();
                    // Setting screen 8 here means the movement step below runs in this same pass.
                    GameCanvas.state(canvas).screen = 8;
                }
            }
            // Screen 9 shows the completed level's picture until a 1001/1007 or 1002 key sends the
            // game to screen 7 to build the next level.
            if(GameCanvas.state(canvas).screen == 9)
            {
                GameCanvas.state(canvas).screenGraphics.setColor(14845884);
                GameCanvas.state(canvas).screenGraphics.fillRect(0, 0, GameCanvas.state(canvas).screenWidth, GameCanvas.state(canvas).screenHeight);
                if(GameCanvas.state(canvas).pictureImage != null)
                {
                    GameCanvas.state(canvas).screenGraphics.drawImage(GameCanvas.state(canvas).pictureImage, (GameCanvas.state(canvas).screenWidth - GameCanvas.state(canvas).pictureImage.getWidth()) / 2, (GameCanvas.state(canvas).screenHeight - GameCanvas.state(canvas).pictureImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } 
                else
                {
                    GameCanvas.state(canvas).screenGraphics.setFont(GameCanvas.state(canvas).boldFont);
                    GameCanvas.state(canvas).screenGraphics.setColor(0, 0, 0);
                    // The fallback is a 70 by 14 black box with a white 68 by 12 box inside,
                    // centred on the board, with the text baseline at the board centre.
                    GameCanvas.state(canvas).screenGraphics.fillRect(GameCanvas.state(canvas).gridWidth - 35, GameCanvas.state(canvas).gridHeight - 11, 70, 14);
                    GameCanvas.state(canvas).screenGraphics.setColor(255, 255, 255);
                    GameCanvas.state(canvas).screenGraphics.fillRect(GameCanvas.state(canvas).gridWidth - 34, GameCanvas.state(canvas).gridHeight - 10, 68, 12);
                    GameCanvas.state(canvas).screenGraphics.setColor(0, 0, 0);
                    GameCanvas.state(canvas).screenGraphics.drawString("Complete!", GameCanvas.state(canvas).gridWidth, GameCanvas.state(canvas).gridHeight, Graphics.BASELINE | Graphics.HCENTER);
                }
            }

            if(GameCanvas.state(canvas).screen == 8)
            {
                // A trail cell the player is leaving is repainted on the board image as a 2 by 2
                // block at twice its cell coordinates, so the trail stays visible behind the
                // sprite.
                if(GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] == 2)
                {
                    GameCanvas.state(canvas).boardGraphics.setColor(255, 255, 255);
                    GameCanvas.state(canvas).boardGraphics.fillRect(GameCanvas.state(canvas).playerX * 2, GameCanvas.state(canvas).playerY * 2, 2, 2);
                }

                byte dx = 0;
                byte dy = 0;
                
                // Each direction moves one cell per pass: 1 is y-1, 2 is y+1, 3 is x-1 and 4 is
                // x+1. Any other value, including 0, leaves the player in place.
                if(GameCanvas.state(canvas).direction == 1)
                    dy = -1;
                else 
                    if(GameCanvas.state(canvas).direction == 2)
                        dy = 1;
                else 
                    if(GameCanvas.state(canvas).direction == 3)
                        dx = -1;
                else 
                    if(GameCanvas.state(canvas).direction == 4)
                        dx = 1;
            
                GameCanvas.state(canvas).playerX += dx;
                GameCanvas.state(canvas).playerY += dy;
                // A step past any edge of the grid is clamped back inside and stops the player by
                // setting direction 0.
                if(GameCanvas.state(canvas).playerX < 0)
                {
                    GameCanvas.state(canvas).playerX = 0;
                    GameCanvas.state(canvas).direction = 0;
                }
                if(GameCanvas.state(canvas).playerY < 0)
                {
                    GameCanvas.state(canvas).playerY = 0;
                    GameCanvas.state(canvas).direction = 0;
                }
                if(GameCanvas.state(canvas).playerX >= GameCanvas.state(canvas).gridWidth)
                {
                    GameCanvas.state(canvas).playerX = GameCanvas.state(canvas).gridWidth - 1;
                    GameCanvas.state(canvas).direction = 0;
                }
                if(GameCanvas.state(canvas).playerY >= GameCanvas.state(canvas).gridHeight)
                {
                    GameCanvas.state(canvas).playerY = GameCanvas.state(canvas).gridHeight - 1;
                    GameCanvas.state(canvas).direction = 0;
                }
                // leaving the border: the player stops at the edge first
                if(GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] == 0 && !canvas.stoppedAtEdge)
                {
                    // The step is undone by subtracting the same dx and dy. This puts the player
                    // back on the cell it just left.
                    GameCanvas.state(canvas).playerX -= dx;
                    GameCanvas.state(canvas).playerY -= dy;
                    GameCanvas.state(canvas).direction = 0;
                    canvas.stoppedAtEdge = true;
                }
                // Moving along border or filled cells clears stoppedAtEdge, so running from there
                // into open field stops the player once. A second key press is then needed to
                // enter the field.
                if(GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] == 1 && GameCanvas.state(canvas).direction != 0)
                    canvas.stoppedAtEdge = false;
                // Stepping onto the player's own trail costs a life. The whole trail is reset to
                // open field (2 becomes 0) before loseLife and drawBoard run.
                if(GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] == 2)
                {
                    if(GameCanvas.state(canvas).vibraOn)
                        canvas.vibrate();
                    canvas.clearKeys();
                    for(int x = 0; x < GameCanvas.state(canvas).gridWidth; x++)
                        for(int y = 0; y < GameCanvas.state(canvas).gridHeight; y++)
                            if(GameCanvas.state(canvas).grid[x][y] == 2)
                                GameCanvas.state(canvas).grid[x][y] = 0;

                    canvas.loseLife();
                    canvas.stoppedAtEdge = true;
                    canvas.drawBoard();
                }
            
                // A step onto open field lays trail and sets trailChanged. Any other cell is
                // recorded in lastX and lastY as the latest position off the field.
                if(GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] == 0)
                {
                    GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] = 2;
                    GameCanvas.state(canvas).trailChanged = true;
                } 
                else
                {
                    GameCanvas.state(canvas).lastX = GameCanvas.state(canvas).playerX;
                    GameCanvas.state(canvas).lastY = GameCanvas.state(canvas).playerY;
                }
                // The trail closes when the player has laid trail and is back on a border cell
                // (value 1). The scan finds the first interior trail cell and breaks, so
                // updateGrid runs at most once per closing, and only if such a cell lies inside
                // the 4-cell border.
                if(GameCanvas.state(canvas).trailChanged && GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] == 1)
                {
                    // The trail check is done with the player on a border or filled cell (value
                    // 1), so the nested condition below only matters if that cell is 0.
                    canvas.clearKeys();
                    if(GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] == 0)
                        GameCanvas.state(canvas).grid[GameCanvas.state(canvas).playerX][GameCanvas.state(canvas).playerY] = 2;
    
                    // The scan covers only cells inside the 4-cell frame, because trail can only
                    // be laid on open field.
                    for(int x = 4; x < GameCanvas.state(canvas).gridWidth - 4; x++)
                        for(int y = 4; y < GameCanvas.state(canvas).gridHeight - 4; y++)
                        {
                            if(GameCanvas.state(canvas).grid[x][y] != 2)
                                continue;

                            if(GameCanvas.state(canvas).soundOn)
                                GameCanvas.state(canvas).playBeep();
                            // updateGrid is called before drawBoard so that the board image shows
                            // the grid after it has been updated.
                            canvas.updateGrid();
                            canvas.drawBoard();
                            // filledPercent and targetPercent are compared here and drawn in the
                            // HUD bar. Reaching the target moves on to the next level and adds a
                            // life, up to 10.
                            if(GameCanvas.state(canvas).filledPercent >= GameCanvas.state(canvas).targetPercent)
                            {
                                // Lives are capped at 10. For example, 9 becomes 10, but 10 stays
                                // 10.
                                GameCanvas.state(canvas).level++;
                                if(GameCanvas.state(canvas).lives < 10)
                                    GameCanvas.state(canvas).lives++;
                                if(GameCanvas.state(canvas).soundOn)
                                    GameCanvas.state(canvas).playNextLevelMusic();
                                GameCanvas.state(canvas).screen = 9;
                            }
                            // The buzz plays only while the level continues. On completion the
                            // next-level tune was started above.
                            if(GameCanvas.state(canvas).screen != 9 && GameCanvas.state(canvas).soundOn)
                                GameCanvas.state(canvas).playBuzz();
                            break;
                        }
                    // After a closing the player stops on the border with stoppedAtEdge set, so
                    // the next direction key may step straight into the field.
                    GameCanvas.state(canvas).trailChanged = false;
                    GameCanvas.state(canvas).direction = 0;
                    canvas.stoppedAtEdge = true;

                }
                if(canvas.enemyDelay > 0)
                {
                    // enemyTick counts up and wraps to 0 on reaching enemyDelay, and the enemies
                    // move on each 0. With enemyDelay 3 they move every third pass; with 1 they
                    // move every pass; with 0 this block is skipped and they never move.
                    canvas.enemyTick++;
                    if(canvas.enemyTick >= canvas.enemyDelay)
                        canvas.enemyTick = 0;
                    if(canvas.enemyTick == 0)
                        for(int n = 0; n < GameCanvas.state(canvas).enemyCount; n++)
                            canvas.enemies[n].move();
                }
                // The HUD strip is redrawn only when redrawHud is set, and the flag is cleared
                // afterwards. Without the flag the strip keeps its old contents.
                if(GameCanvas.state(canvas).redrawHud)
                {
                    GameCanvas.state(canvas).boardGraphics.setColor(0, 0, 0);
                    GameCanvas.state(canvas).boardGraphics.fillRect(0, GameCanvas.state(canvas).boardImage.getHeight() - 10, GameCanvas.state(canvas).boardImage.getWidth(), 10);
                    GameCanvas.state(canvas).boardGraphics.setColor(198, 32, 3);
                    // The bar lengths scale with the board width minus 28. For a 128-pixel board
                    // that leaves 100 pixels: the outline is 97 pixels wide, a target of 75 gives
                    // a 73-pixel grey bar, and 40 filled gives a 38-pixel white bar drawn over it.
                    GameCanvas.state(canvas).boardGraphics.drawRect(1, GameCanvas.state(canvas).boardImage.getHeight() - 4, (99 * (GameCanvas.state(canvas).boardImage.getWidth() - 28)) / 100 - 2, 3);
                    GameCanvas.state(canvas).boardGraphics.setColor(127, 127, 127);
                    GameCanvas.state(canvas).boardGraphics.fillRect(2, GameCanvas.state(canvas).boardImage.getHeight() - 3, (GameCanvas.state(canvas).targetPercent * (GameCanvas.state(canvas).boardImage.getWidth() - 28)) / 100 - 2, 2);
                    GameCanvas.state(canvas).boardGraphics.setColor(255, 255, 255);
                    GameCanvas.state(canvas).boardGraphics.fillRect(2, GameCanvas.state(canvas).boardImage.getHeight() - 3, (GameCanvas.state(canvas).filledPercent * (GameCanvas.state(canvas).boardImage.getWidth() - 28)) / 100 - 2, 2);
                    // Life icons run from the left edge, one icon width plus 1 pixel apart, with
                    // their bottom edge 5 pixels above the bottom of the strip, so they sit just
                    // above the bar.
                    for(int n = 0; n < GameCanvas.state(canvas).lives; n++)
                        GameCanvas.state(canvas).boardGraphics.drawImage(GameCanvas.state(canvas).lifeImage, n * (GameCanvas.state(canvas).lifeImage.getWidth() + 1), (GameCanvas.state(canvas).boardImage.getHeight() - GameCanvas.state(canvas).lifeImage.getHeight()) - 5, Graphics.TOP | Graphics.LEFT);

                    GameCanvas.state(canvas).redrawHud = false;
                }
                if(GameCanvas.state(canvas).bannerTimer > 0)
                    GameCanvas.state(canvas).bannerTimer--;
            }


            // && binds tighter than ||, so screens 8 and 10 draw the board on every pass. Screens
            // 3 and 5 draw it only when needsRedraw is set, which puts the board behind their menu
            // box.
            if(GameCanvas.state(canvas).screen == 8 || GameCanvas.state(canvas).screen == 3 && GameCanvas.state(canvas).needsRedraw || GameCanvas.state(canvas).screen == 5 && GameCanvas.state(canvas).needsRedraw || GameCanvas.state(canvas).screen == 10)
            {
                GameCanvas.state(canvas).screenGraphics.setColor(14845884);
                GameCanvas.state(canvas).screenGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                GameCanvas.state(canvas).screenGraphics.drawImage(GameCanvas.state(canvas).boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // On screen 10 only the board is drawn. The sprites and the banner are left out,
                // and the Game Over box is added below.
                if(GameCanvas.state(canvas).screen != 10)
                {
                    // Sprites are centred on their cell's pixel position. For example, playerX 32
                    // with a 7-pixel-wide image gives x = 64 - 3 + 1 = 62.
                    GameCanvas.state(canvas).screenGraphics.drawImage(GameCanvas.state(canvas).playerImage, GameCanvas.state(canvas).playerX * 2 - GameCanvas.state(canvas).playerImage.getWidth() / 2 + 1, GameCanvas.state(canvas).playerY * 2 - GameCanvas.state(canvas).playerImage.getHeight() / 2 + 1, Graphics.TOP | Graphics.LEFT);
            
                    
                    for(int n = 0; n < GameCanvas.state(canvas).enemyCount; n++)
                    {
                        // image index from enemy kind and diagonal direction
                        int frame = 0;
                        int dx = canvas.enemies[n].dx;
                        int dy = canvas.enemies[n].dy;
                        if(canvas.enemies[n].type == 2)
                            frame += 4;
                        // The direction adds 0 for (-1,-1), 1 for (1,-1), 2 for (1,1) and 3 for
                        // (-1,1). Any other dx and dy keeps 0. Type 2 adds 4, so a type 2 enemy
                        // moving (1,1) uses image 6.
                        if(dx == 1 && dy == -1)
                            frame++;
                        if(dx == 1 && dy == 1)
                            frame += 2;
                        if(dx == -1 && dy == 1)
                            frame += 3;
                        
                        GameCanvas.state(canvas).screenGraphics.drawImage(canvas.enemyImages[frame], canvas.enemies[n].x * 2 - canvas.enemyImages[frame].getWidth() / 2 + 1, canvas.enemies[n].y * 2 - canvas.enemyImages[frame].getHeight() / 2 + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    if(GameCanvas.state(canvas).bannerTimer > 0)
                    {
                        GameCanvas.state(canvas).screenGraphics.setFont(GameCanvas.state(canvas).plainFont);
                        String s = "Level ";
                        // Levels below 10 get a leading zero, so level 7 is shown as "Level 07".
                        if(GameCanvas.state(canvas).level < 10)
                            s += "0";

                        s += GameCanvas.state(canvas).level;
                        // The text position is measured once per level and kept in textX and
                        // textY. textY centres the banner in the screen height minus the 10-pixel
                        // HUD strip.
                        if(GameCanvas.state(canvas).lastLevelShown != GameCanvas.state(canvas).level)
                        {
                            int textWidth = 0;
                            for(int k = 0; k < s.length(); k++)
                                textWidth += GameCanvas.state(canvas).plainFont.charWidth(s.charAt(k));

                            GameCanvas.state(canvas).textX = (GameCanvas.state(canvas).screenWidth - textWidth) / 2;
                            GameCanvas.state(canvas).textY = (GameCanvas.state(canvas).screenHeight - 10 - GameCanvas.state(canvas).plainFontHeight) / 2;
                            GameCanvas.state(canvas).lastLevelShown = GameCanvas.state(canvas).level;
                        }
                        // The text is drawn in black one pixel right and one pixel up, then in
                        // white on top, which gives it a shadow.
                        GameCanvas.state(canvas).screenGraphics.setColor(0);
                        GameCanvas.state(canvas).screenGraphics.drawString(s, GameCanvas.state(canvas).textX + 1, GameCanvas.state(canvas).textY - 1, Graphics.TOP | Graphics.LEFT);
                        GameCanvas.state(canvas).screenGraphics.setColor(16777215);
                        GameCanvas.state(canvas).screenGraphics.drawString(s, GameCanvas.state(canvas).textX, GameCanvas.state(canvas).textY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            if(GameCanvas.state(canvas).screen == 10)
            {	
                GameCanvas.state(canvas).screenGraphics.setFont(GameCanvas.state(canvas).boldFont);
                GameCanvas.state(canvas).screenGraphics.setColor(12984578);
                // The box is six bold-font heights wide and centred on gridWidth. For example,
                // with boldFontHeight 14 it spans from gridWidth - 42, 84 pixels wide and 18 high,
                // with its top at gridHeight - 12.
                GameCanvas.state(canvas).screenGraphics.fillRect(GameCanvas.state(canvas).gridWidth - GameCanvas.state(canvas).boldFontHeight * 3, (GameCanvas.state(canvas).gridHeight - GameCanvas.state(canvas).boldFontHeight) + 4 - 2, GameCanvas.state(canvas).boldFontHeight * 6, GameCanvas.state(canvas).boldFontHeight + 4);
                GameCanvas.state(canvas).screenGraphics.setColor(16777215);
                GameCanvas.state(canvas).screenGraphics.drawRect(GameCanvas.state(canvas).gridWidth - GameCanvas.state(canvas).boldFontHeight * 3, (GameCanvas.state(canvas).gridHeight - GameCanvas.state(canvas).boldFontHeight) + 4 - 2, GameCanvas.state(canvas).boldFontHeight * 6, GameCanvas.state(canvas).boldFontHeight + 4);
                
                GameCanvas.state(canvas).screenGraphics.setColor(16777215);
                GameCanvas.state(canvas).screenGraphics.drawString("Game Over", GameCanvas.state(canvas).gridWidth, (GameCanvas.state(canvas).gridHeight - GameCanvas.state(canvas).boldFontHeight) + 5, Graphics.TOP | Graphics.HCENTER);
            }


            // Menu screens are drawn only when needsRedraw is set, and the flag is cleared at the
            // end. Between redraws the last drawn frame stays in screenGraphics.
            if((GameCanvas.state(canvas).screen == 2 || GameCanvas.state(canvas).screen == 3 || GameCanvas.state(canvas).screen == 5 || GameCanvas.state(canvas).screen == 4) && GameCanvas.state(canvas).needsRedraw)
            {
                // Each redraw of screen 2 calls playIntroMusic again when sound is on.
                if(GameCanvas.state(canvas).screen == 2 && GameCanvas.state(canvas).soundOn)
                    GameCanvas.state(canvas).playIntroMusic();
                // Screens 2 and 4 are drawn over the title image. Screens 3 and 5 are drawn over
                // the board that was painted earlier in this pass.
                if((GameCanvas.state(canvas).screen == 2 || GameCanvas.state(canvas).screen == 4) && GameCanvas.state(canvas).titleImage != null)
                    GameCanvas.state(canvas).screenGraphics.drawImage(GameCanvas.state(canvas).titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                GameCanvas.state(canvas).screenGraphics.setFont(GameCanvas.state(canvas).boldFont);
                // menuKind records which list is in menuItems (1, 2 or 3). A list is copied and
                // measured only when the screen needs a different kind, and not on every redraw.
                if(GameCanvas.state(canvas).screen == 2 && GameCanvas.state(canvas).menuKind != 1)
                {
                    GameCanvas.state(canvas).menuItems = new String[GameCanvas.state(canvas).mainMenuItems.length];
                    GameCanvas.state(canvas).itemWidths = new int[GameCanvas.state(canvas).mainMenuItems.length];
                    for(int n = 0; n < GameCanvas.state(canvas).mainMenuItems.length; n++)
                        GameCanvas.state(canvas).menuItems[n] = GameCanvas.state(canvas).mainMenuItems[n];

                    GameCanvas.state(canvas).menuKind = 1;
                    GameCanvas.state(canvas).maxItemWidth = 0;
                    for(int n = 0; n < GameCanvas.state(canvas).menuItems.length; n++)
                    {
                        GameCanvas.state(canvas).itemWidths[n] = 0;
                        // Widths are summed one character at a time with boldFont, the same font
                        // the items are drawn with, so the box and highlight match the text.
                        for(int k = 0; k < GameCanvas.state(canvas).menuItems[n].length(); k++)
                            GameCanvas.state(canvas).itemWidths[n] += GameCanvas.state(canvas).boldFont.charWidth(GameCanvas.state(canvas).menuItems[n].charAt(k));

                        if(GameCanvas.state(canvas).itemWidths[n] > GameCanvas.state(canvas).maxItemWidth)
                            GameCanvas.state(canvas).maxItemWidth = GameCanvas.state(canvas).itemWidths[n];
                    }

                }
                
                // Screen 3 uses pauseMenuItems; its selection numbers in the key handler follow
                // this list's order.
                if(GameCanvas.state(canvas).screen == 3 && GameCanvas.state(canvas).menuKind != 2)
                {
                    GameCanvas.state(canvas).menuItems = new String[GameCanvas.state(canvas).pauseMenuItems.length];
                    GameCanvas.state(canvas).itemWidths = new int[GameCanvas.state(canvas).pauseMenuItems.length];
                    for(int n = 0; n < GameCanvas.state(canvas).pauseMenuItems.length; n++)
                        GameCanvas.state(canvas).menuItems[n] = GameCanvas.state(canvas).pauseMenuItems[n];

                    GameCanvas.state(canvas).menuKind = 2;
                    GameCanvas.state(canvas).maxItemWidth = 0;
                    for(int n = 0; n < GameCanvas.state(canvas).menuItems.length; n++)
                    {
                        GameCanvas.state(canvas).itemWidths[n] = 0;
                        for(int k = 0; k < GameCanvas.state(canvas).menuItems[n].length(); k++)
                            GameCanvas.state(canvas).itemWidths[n] += GameCanvas.state(canvas).boldFont.charWidth(GameCanvas.state(canvas).menuItems[n].charAt(k));

                        if(GameCanvas.state(canvas).itemWidths[n] > GameCanvas.state(canvas).maxItemWidth)
                            GameCanvas.state(canvas).maxItemWidth = GameCanvas.state(canvas).itemWidths[n];
                    }

                }
                // Screens 4 and 5 share optionItems, so moving between them keeps the same list
                // and does not rebuild it.
                if((GameCanvas.state(canvas).screen == 5 || GameCanvas.state(canvas).screen == 4) && GameCanvas.state(canvas).menuKind != 3)
                {
                    GameCanvas.state(canvas).menuItems = new String[GameCanvas.state(canvas).optionItems.length];
                    GameCanvas.state(canvas).itemWidths = new int[GameCanvas.state(canvas).optionItems.length];
                    for(int n = 0; n < GameCanvas.state(canvas).optionItems.length; n++)
                        GameCanvas.state(canvas).menuItems[n] = GameCanvas.state(canvas).optionItems[n];

                    GameCanvas.state(canvas).menuKind = 3;
                    GameCanvas.state(canvas).maxItemWidth = 0;
                    for(int n = 0; n < GameCanvas.state(canvas).menuItems.length; n++)
                    {
                        GameCanvas.state(canvas).itemWidths[n] = 0;
                        for(int k = 0; k < GameCanvas.state(canvas).menuItems[n].length(); k++)
                            GameCanvas.state(canvas).itemWidths[n] += GameCanvas.state(canvas).boldFont.charWidth(GameCanvas.state(canvas).menuItems[n].charAt(k));

                        if(GameCanvas.state(canvas).itemWidths[n] > GameCanvas.state(canvas).maxItemWidth)
                            GameCanvas.state(canvas).maxItemWidth = GameCanvas.state(canvas).itemWidths[n];
                    }

                }
                // The box is centred on the widest item and on the height of all the lines. The
                // box height is items × (font height + 1) + 5; for example, 5 items at height 14
                // give 80 pixels.
                int boxX = (GameCanvas.state(canvas).screenWidth - GameCanvas.state(canvas).maxItemWidth) / 2;
                int boxY = (GameCanvas.state(canvas).screenHeight - GameCanvas.state(canvas).boldFontHeight * GameCanvas.state(canvas).menuItems.length) / 2;
                int boxHeight = GameCanvas.state(canvas).menuItems.length * (GameCanvas.state(canvas).boldFontHeight + 1) + 5;
                GameCanvas.state(canvas).screenGraphics.setColor(0);
                // The panel is drawn three times: a black copy 4 pixels right and down as a
                // shadow, the coloured panel, and a white outline one pixel outside it.
                GameCanvas.state(canvas).screenGraphics.fillRect(boxX, boxY - 4, GameCanvas.state(canvas).maxItemWidth + 8, boxHeight);
                GameCanvas.state(canvas).screenGraphics.setColor(5667518);
                GameCanvas.state(canvas).screenGraphics.fillRect(boxX - 4, boxY - 8, GameCanvas.state(canvas).maxItemWidth + 8, boxHeight);
                GameCanvas.state(canvas).screenGraphics.setColor(16777215);
                GameCanvas.state(canvas).screenGraphics.drawRect(boxX - 5, boxY - 9, GameCanvas.state(canvas).maxItemWidth + 9, boxHeight);
                int selected = GameCanvas.state(canvas).selection;
                for(int n = 0; n < GameCanvas.state(canvas).menuItems.length; n++)
                {
                    // Each item is centred on its own width and placed one font height plus 1
                    // pixel below the one before.
                    int itemX = (GameCanvas.state(canvas).screenWidth - GameCanvas.state(canvas).itemWidths[n]) / 2;
                    int itemY = (GameCanvas.state(canvas).screenHeight - GameCanvas.state(canvas).boldFontHeight * GameCanvas.state(canvas).menuItems.length) / 2 + n * (GameCanvas.state(canvas).boldFontHeight + 1);
                    // The selected item gets a filled highlight and a white frame sized to that
                    // item's width, not to the box width.
                    if(n == selected)
                    {
                        GameCanvas.state(canvas).screenGraphics.setColor(13980831);
                        GameCanvas.state(canvas).screenGraphics.fillRect(itemX - 1, itemY - 6, GameCanvas.state(canvas).itemWidths[n] + 3, GameCanvas.state(canvas).boldFontHeight + 1);
                        GameCanvas.state(canvas).screenGraphics.setColor(16777215);
                        GameCanvas.state(canvas).screenGraphics.drawRect(itemX - 2, itemY - 7, GameCanvas.state(canvas).itemWidths[n] + 4, GameCanvas.state(canvas).boldFontHeight + 1);
                    }
                    // While loadError is set, item 0 on the options screens is drawn grey, to
                    // match the key handler, which then refuses to toggle sound.
                    if(GameCanvas.state(canvas).loadError && (GameCanvas.state(canvas).screen == 5 || GameCanvas.state(canvas).screen == 4) && n == 0)
                        GameCanvas.state(canvas).screenGraphics.setColor(127, 127, 127);
                    else
                        GameCanvas.state(canvas).screenGraphics.setColor(16777215);
                    // The text top is 5 pixels above itemY, which lines it up inside the highlight
                    // drawn 6 pixels above itemY.
                    GameCanvas.state(canvas).screenGraphics.drawString(GameCanvas.state(canvas).menuItems[n], itemX, itemY - 5, Graphics.TOP | Graphics.LEFT);
                }
                GameCanvas.state(canvas).needsRedraw = false;
            }
            // Every pass ends with a forced repaint, so what was drawn into screenGraphics in this
            // pass is shown before the wait.
            canvas.repaint();
            canvas.serviceRepaints();
            // frame delay while playing
            while(System.currentTimeMillis() - GameCanvas.state(canvas).lastTick < GameCanvas.state(canvas).delay && GameCanvas.state(canvas).screen == 8);
            // delay serves three purposes. On the options screens it is a value from 0 to 90
            // in steps of 10. During play (screen 8) it is the minimum frame time in milliseconds:
            // 30 gives about 33 frames a second, and 0 adds no wait. On screen 13 it is a count of
            // 50 ms ticks.
            GameCanvas.state(canvas).lastTick = System.currentTimeMillis();

        }while(true);
    }

    /**
     * The only field. All game state passes through this canvas, either in its own fields or in
     * the object returned by GameCanvas.state.
     */
    private final GameCanvas canvas;
}
