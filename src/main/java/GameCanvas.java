import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas
{

    boolean stoppedAtEdge;
    GameThread gameThread;
    Image enemyImages[];
    Ball enemies[];
    int enemyDelay;
    int enemyTick;
    boolean trapped;
    private final SexyCutset sexyCutset;


    GameCanvas(SexyCutset sexycutset)

    {
        sexyCutset = sexycutset;
        stoppedAtEdge = false;
        // The thread is only created here; it is started from paint while loading.
        gameThread = new GameThread(this);
        enemyDelay = 1;
        enemyTick = 0;
    }



    public final void keyPressed(int keyCode)

    {
        int key = 0;
        if(sexyCutset.loading)
            return;
        // Every test below overwrites key, so the last match wins: name-based softkey, "*" and "#"
        // matches override the game-action mapping.
        String keyName = getKeyName(keyCode);
        if(keyCode == KEY_STAR)
            key = 1002;
        if(keyCode == KEY_POUND)
            key = 1001;
        if(getGameAction(keyCode) == LEFT)
            key = 1003;
        if(getGameAction(keyCode) == RIGHT)
            key = 1004;
        if(getGameAction(keyCode) == UP)
            key = 1005;
        if(getGameAction(keyCode) == DOWN)
            key = 1006;
        if(getGameAction(keyCode) == FIRE)
            key = 1007;
        if(getGameAction(keyCode) == GAME_A)
            key = 1002;
        if(getGameAction(keyCode) == GAME_C)
            key = 1001;
        if(getGameAction(keyCode) == GAME_B)
            key = 1002;
        if(getGameAction(keyCode) == GAME_D)
            key = 1001;
        if(keyName.indexOf("Softkey1") >= 0)
            key = 1002;
        if(keyName.indexOf("Softkey2") >= 0)
            key = 1001;
        if(keyName.indexOf("Softkey 1") >= 0)
            key = 1002;
        if(keyName.indexOf("Softkey 4") >= 0)
            key = 1001;
        if(keyName.indexOf("Left softkey") >= 0)
            key = 1002;
        if(keyName.indexOf("Right softkey") >= 0)
            key = 1001;
        if(keyName.indexOf("Left Soft Key") >= 0)
            key = 1002;
        if(keyName.indexOf("Right Soft Key") >= 0)
            key = 1001;
        if(keyName.indexOf("SOFT1") >= 0)
            key = 1002;
        if(keyName.indexOf("SOFT2") >= 0)
            key = 1001;
        if(keyName.indexOf("Send") >= 0)
            key = 1001;
        if(keyName.indexOf("*") >= 0)
            key = 1002;
        if(keyName.indexOf("#") >= 0)
            key = 1001;
        if(key != 0) {
            // The buffer is zero-terminated and fills from slot 0 upward, so a non-zero last slot
            // means all 10 are taken; the key is then dropped, not queued.
            if(sexyCutset.keyBuffer[9] == 0) {
                int j;
                for(j = 0; sexyCutset.keyBuffer[j] != 0; j++);
                sexyCutset.keyBuffer[j] = key;
            } else {
                System.out.println("Keybuffer overflow!");
            }
        }
    }

    public final boolean loadResource(String name)

    {
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(name);
            int read = 0;
            sexyCutset.resourceLength = 0;
            // Reads one byte per call into resourceBuffer at resourceLength. If the resource outruns the
            // array, the read throws and the method returns false, as it also does for a missing
            // resource.
            while((read = inputstream.read(sexyCutset.resourceBuffer, sexyCutset.resourceLength, 1)) > 0)
                sexyCutset.resourceLength += read;
            inputstream.close();
        } catch(Exception e)
        {
            return false;
        }
        return true;
    }

    public final void paint(Graphics g)
    {
        if(sexyCutset.loading)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            sexyCutset.keyBuffer = new int[10];
            clearKeys();
            sexyCutset.resSize = 1;
            try
            {
                InputStream inputstream = getClass().getResourceAsStream("/t.res");
                while(inputstream.read() >= 0)
                    sexyCutset.resSize++;
                inputstream.close();
            } catch(Exception e)
            {
                SexyCutset.exitGame();
            }
            // Sizes one shared buffer for both /t.res and /w.res: the byte count of /t.res plus 1,
            // then plus half again (1000 bytes gives 1001, then 1501). /w.res must fit in that, or
            // loadResource fails and exitGame is called.
            sexyCutset.resSize += sexyCutset.resSize / 2;
            sexyCutset.resourceBuffer = new byte[sexyCutset.resSize];
            if(!loadResource("/t.res"))
                SexyCutset.exitGame();
            try
            {
                sexyCutset.titleImage = Image.createImage(sexyCutset.resourceBuffer, 0, sexyCutset.resourceLength);
            } catch(Exception e)
            {
                System.out.println("Exception: " + e);
                SexyCutset.exitGame();
            }
            // The board is 2*gridWidth by 2*gridHeight+10 pixels, with the extra 10 rows as a
            // strip for the bottom images. A 176x208 title on a 176x208 screen gives gridWidth 88
            // and gridHeight 99. Both are clamped so the board never exceeds the canvas.
            sexyCutset.gridWidth = sexyCutset.titleImage.getWidth() / 2;
            sexyCutset.gridHeight = (sexyCutset.titleImage.getHeight() - 10) / 2;
            if(sexyCutset.gridWidth * 2 > getWidth())
                sexyCutset.gridWidth = getWidth() / 2;

            if(sexyCutset.gridHeight * 2 + 10 > getHeight())
                sexyCutset.gridHeight = (getHeight() - 10) / 2;

            if(!loadResource("/w.res"))
                SexyCutset.exitGame();
            try
            {
                sexyCutset.waitImage = Image.createImage(sexyCutset.resourceBuffer, 0, sexyCutset.resourceLength);
            } catch(Exception e)
            {
                System.out.println("Exception: " + e);
                SexyCutset.exitGame();
            }
            sexyCutset.redraw = true;
            sexyCutset.backImage = Image.createImage(sexyCutset.gridWidth * 2, sexyCutset.gridHeight * 2 + 10);
            sexyCutset.screenGraphics = sexyCutset.backImage.getGraphics();
            sexyCutset.screenHeight = sexyCutset.backImage.getHeight();
            sexyCutset.screenWidth = sexyCutset.backImage.getWidth();
            gameThread.start();
        }
        if(sexyCutset.redraw)
        {
            sexyCutset.screenGraphics.drawImage(sexyCutset.waitImage, sexyCutset.gridWidth * 2 - sexyCutset.waitImage.getWidth() - 1, 1, Graphics.TOP | Graphics.LEFT);
            sexyCutset.redraw = false;
        }
        int x = getWidth() / 2 - sexyCutset.gridWidth;
        // Centres the board vertically. The -5 is half of the 10-pixel strip, because the board is
        // 2*gridHeight+10 tall.
        int y = getHeight() / 2 - sexyCutset.gridHeight - 5;
        g.drawImage(sexyCutset.backImage, x, y, Graphics.TOP | Graphics.LEFT);
        // y is now the board's bottom edge; the images below are drawn upward from it with
        // TOP|LEFT anchoring.
        y += sexyCutset.screenHeight;
        if((sexyCutset.screen == 8 || sexyCutset.screen == 1) && sexyCutset.menuLabelImage != null)
            g.drawImage(sexyCutset.menuLabelImage, (x + sexyCutset.screenWidth) - sexyCutset.menuLabelImage.getWidth(), y - sexyCutset.menuLabelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        if(sexyCutset.screen == 3 || sexyCutset.screen == 2 || sexyCutset.screen == 4 || sexyCutset.screen == 5)
        {
            if(sexyCutset.selectLabelImage != null)
                g.drawImage(sexyCutset.selectLabelImage, (x + sexyCutset.screenWidth) - sexyCutset.selectLabelImage.getWidth(), y - sexyCutset.selectLabelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            if(sexyCutset.backLabelImage != null)
                g.drawImage(sexyCutset.backLabelImage, x, y - sexyCutset.backLabelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if((sexyCutset.screen == 10 || sexyCutset.screen == 12) && sexyCutset.backLabelImage != null)
            g.drawImage(sexyCutset.backLabelImage, x, y - sexyCutset.backLabelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        if(sexyCutset.screen == 9 && sexyCutset.nextLabelImage != null)
            g.drawImage(sexyCutset.nextLabelImage, (x + sexyCutset.screenWidth) - sexyCutset.nextLabelImage.getWidth(), y - sexyCutset.nextLabelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    final void vibrate()
    {
        sexyCutset.display.vibrate(100);
    }
    public final void setLevelParams(int borderEnemies, int fieldEnemies)

    {
        // The first borderEnemies enemies are kind 2, the remaining fieldEnemies are kind 1.
        sexyCutset.enemyCount = borderEnemies + fieldEnemies;
        enemies = new Ball[sexyCutset.enemyCount];
        sexyCutset.random = new Random();
        for(int n = 0; n < borderEnemies; n++)
            enemies[n] = new Ball(this, 2);

        for(int n = 0; n < fieldEnemies; n++)
            enemies[borderEnemies + n] = new Ball(this, 1);

    }
    public final void drawBoard()
    {
        sexyCutset.boardGraphics.setColor(14845884);
        sexyCutset.boardGraphics.fillRect(0, 0, sexyCutset.boardImage.getWidth(), sexyCutset.boardImage.getHeight());
        if(sexyCutset.pictureImage != null)
            sexyCutset.boardGraphics.drawImage(sexyCutset.pictureImage, (sexyCutset.boardImage.getWidth() - sexyCutset.pictureImage.getWidth()) / 2, (sexyCutset.boardImage.getHeight() - 10 - sexyCutset.pictureImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        sexyCutset.boardGraphics.setColor(5667518);
        // Each grid cell is a 2x2 pixel block. Open cells (0) are painted over the picture, so
        // claimed cells let the picture show through. The 4-cell border is never drawn.
        for(int i = 4; i < sexyCutset.gridWidth - 4; i++)
        {
            for(int j = 4; j < sexyCutset.gridHeight - 4; j++)
                if(sexyCutset.grid[i][j] == 0)
                    sexyCutset.boardGraphics.fillRect(i * 2, j * 2, 2, 2);

        }

        sexyCutset.redrawHud = true;
    }
    public final void loseLife()
    {
        // Losing a life. Going below 0 ends the game on screen 10. Otherwise the player goes back
        // to its last border cell (lastX, lastY) and the round restarts with bannerTimer 70.
        sexyCutset.lives--;
        if(sexyCutset.lives < 0)
        {
            if(sexyCutset.soundOn)
                sexyCutset.playGameOverMusic();
            sexyCutset.bannerTimer = 0;
            sexyCutset.screen = 10;
        } else
        {
            if(sexyCutset.soundOn)
                sexyCutset.playWarning();
            sexyCutset.playerX = sexyCutset.lastX;
            sexyCutset.playerY = sexyCutset.lastY;
            sexyCutset.direction = 0;
            stoppedAtEdge = true;
            sexyCutset.bannerTimer = 70;
        }
    }
    public final void updateGrid()

    {
        // Kind-1 enemies mark their cell -1 so fillRegion can tell an enemy is inside the region
        // it fills.
        for(int n = 0; n < sexyCutset.enemyCount; n++)
            if(enemies[n].type == 1)
                sexyCutset.grid[enemies[n].x][enemies[n].y] = -1;

        for(int x = 4; x < sexyCutset.gridWidth - 4; x++)
        {
            for(int y = 4; y < sexyCutset.gridHeight - 4; y++)
            {
                // Cells above 0 are claimed or already filled this pass. Open cells (0) and enemy
                // cells (-1) next to a trail cell (2) seed a fill.
                if(sexyCutset.grid[x][y] > 0)
                    continue;
                if(sexyCutset.grid[x + 1][y] == 2 || sexyCutset.grid[x - 1][y] == 2 || sexyCutset.grid[x][y + 1] == 2 || sexyCutset.grid[x][y - 1] == 2)
                {
                    trapped = false;
                    fillRegion(x, y);
                    // a region holding an enemy stays open, any other is claimed
                    for(int x1 = 4; x1 < sexyCutset.gridWidth - 4; x1++)
                    {
                        for(int y1 = 4; y1 < sexyCutset.gridHeight - 4; y1++)
                            if(sexyCutset.grid[x1][y1] == 3)
                            {
                                // Regions holding an enemy become 4, not 0, so later iterations
                                // skip them instead of filling them again; the final pass turns
                                // them back to 0.
                                if(!trapped)
                                    sexyCutset.grid[x1][y1] = 1;
                                else
                                    sexyCutset.grid[x1][y1] = 4;
                            }

                    }

                }
            }

        }

        int claimed = 0;
        int cells = 0;
        for(int x = 4; x < sexyCutset.gridWidth - 4; x++)
        {
            for(int y = 4; y < sexyCutset.gridHeight - 4; y++)
            {
                // Clears the temporary -1 and 4 marks and turns the trail into claimed cells
                // before counting.
                switch(sexyCutset.grid[x][y])
                {
                    case -1:
                    case 4:
                        sexyCutset.grid[x][y] = 0;
                        break;

                    case 2:
                        sexyCutset.grid[x][y] = 1;
                        break;

                    default:
                        break;
                }
                if(sexyCutset.grid[x][y] == 1)
                    claimed++;
                cells++;
            }

        }

        // Integer percentage of claimed interior cells. For gridWidth 88 and gridHeight 99 the
        // interior is 80x91 = 7280 cells, so 1820 claimed gives 25. Requires both sizes above 8,
        // or cells is 0 and the division throws.
        sexyCutset.filledPercent = claimed * 100 / cells;
    }
    // scanline flood fill of open cells, marking them 3
    public final void fillRegion(int x, int y)

    {
        int left;
        int right;
        // The scans stop only at a positive cell, so the ring around the interior must hold
        // positive values. Enemy cells (-1) count as open and join the region.
        for(left = right = x; sexyCutset.grid[left - 1][y] <= 0; left--);
        for(; sexyCutset.grid[right + 1][y] <= 0; right++);
        for(int n = left; n <= right; n++)
        {
            if(sexyCutset.grid[n][y] == -1)
                trapped = true;
            sexyCutset.grid[n][y] = 3;
        }

        // Recurses into the rows above and below. Cells already marked 3 are skipped, so each span
        // is filled once.
        for(int n = left; n <= right; n++)
        {
            if(sexyCutset.grid[n][y - 1] <= 0)
                fillRegion(n, y - 1);
            if(sexyCutset.grid[n][y + 1] <= 0)
                fillRegion(n, y + 1);
        }

    }

    final void saveSettings()
    {
        repaintNow();
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Xonix", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Record layout: two booleans, then one int, 6 bytes in all. Record id 1 is taken to
            // be the one first added to the store.
            dataoutputstream.writeBoolean(sexyCutset.soundOn);
            dataoutputstream.writeBoolean(sexyCutset.vibraOn);
            dataoutputstream.writeInt(sexyCutset.delay);
            dataoutputstream.flush();
            byte record[] = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, record, 0, record.length);
            else
                recordstore.addRecord(record, 0, record.length);
            recordstore.closeRecordStore();
        } catch(Exception e)
        {
            System.out.print("Error save parameters");
        }
        if(sexyCutset.musicReady)
        {
            sexyCutset.stopIntroMusic();
            try
            {
                // Started players are stopped before being deallocated and closed.
                if(sexyCutset.nextLevelPlayer.getState() == Player.STARTED)
                    sexyCutset.nextLevelPlayer.stop();
                if(sexyCutset.gameOverPlayer.getState() == Player.STARTED)
                    sexyCutset.gameOverPlayer.stop();
                sexyCutset.introPlayer.deallocate();
                sexyCutset.nextLevelPlayer.deallocate();
                sexyCutset.gameOverPlayer.deallocate();
                sexyCutset.introPlayer.close();
                sexyCutset.nextLevelPlayer.close();
                sexyCutset.gameOverPlayer.close();
            } catch(Exception e)
            {
                System.out.println("Stop player error!");
            }
        }
        // Drops the large images and asks for collection before loading /rec.png, to lower peak
        // memory.
        sexyCutset.titleImage = null;
        sexyCutset.pictureImage = null;
        Runtime.getRuntime().gc();
        try
        {
            sexyCutset.titleImage = Image.createImage("/rec.png");
        } catch(Exception e)
        {
            SexyCutset.exitGame();
        }
        sexyCutset.screen = 13;
        // Set after the record is written, so the stored delay is the value held before this call.
        sexyCutset.delay = 80;
        clearKeys();
    }
    public final void clearKeys()
    {
        for(int i = 0; i < 10; i++)
            sexyCutset.keyBuffer[i] = 0;

    }
    public final void loadGame()

    {
        repaintNow();
        try
        {
            RecordStore recordstore;
            // Expects two ints. The defaults apply only when an exception occurs; an empty store
            // leaves startLevel and startLives unchanged.
            if((recordstore = RecordStore.openRecordStore("XonixSave", true)).getNumRecords() > 0)
            {
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
                sexyCutset.startLevel = datainputstream.readInt();
                sexyCutset.startLives = datainputstream.readInt();
            }
            recordstore.closeRecordStore();
        } catch(Exception e)
        {
            System.out.print("Error loading game!");
            sexyCutset.startLevel = 1;
            sexyCutset.startLives = 3;
        }
        sexyCutset.selection = 0;
        sexyCutset.screen = 6;
        repaintNow();
    }
    public final boolean saveGame()

    {
        repaintNow();
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("XonixSave", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Writes two ints, level then lives; loadGame reads them back in that order.
            dataoutputstream.writeInt(sexyCutset.level);
            dataoutputstream.writeInt(sexyCutset.lives);
            dataoutputstream.flush();
            byte record[] = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, record, 0, record.length);
            else
                recordstore.addRecord(record, 0, record.length);
            recordstore.closeRecordStore();
            sexyCutset.gameSaved = true;
            return true;
        } catch(Exception e)
        {
            System.out.print("Error save game!");
            // gameSaved is set even on failure; only the return value tells the caller whether the
            // write succeeded.
            sexyCutset.gameSaved = true;
            return false;
        }
    }
    public final void repaintNow()
    {
        // serviceRepaints blocks until paint has run, so the screen is updated before the slow
        // record-store work that follows.
        sexyCutset.redraw = true;
        repaint();
        serviceRepaints();
    }

    static final SexyCutset state(GameCanvas gamecanvas)
    {
        return gamecanvas.sexyCutset;
    }
}
