import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas
{

    boolean roundStarted;
    GameThread gameThread;
    Image images[];
    Sprite sprites[];
    int stage;
    int lastStage;
    boolean trapped;
    private final SexyCutset sexyCutset;


    GameCanvas(SexyCutset sexycutset)

    {
        sexyCutset = sexycutset;
        roundStarted = false;
        // The thread is only created here; it is started from paint while loading.
        gameThread = new GameThread(this);
        stage = 1;
        lastStage = 0;
    }



    public final void keyPressed(int i)

    {
        char key = 0;
        if(sexyCutset.loading)
            return;
        // Every test below overwrites key, so the last match wins: name-based softkey, "*" and "#"
        // matches override the game-action mapping.
        String s = getKeyName(i);
        if(getGameAction(i) == 42)
            key = 1002;
        if(getGameAction(i) == 35)
            key = 1001;
        if(getGameAction(i) == 2)
            key = 1003;
        if(getGameAction(i) == 5)
            key = 1004;
        if(getGameAction(i) == 1)
            key = 1005;
        if(getGameAction(i) == 6)
            key = 1006;
        if(getGameAction(i) == 8)
            key = 1007;
        if(getGameAction(i) == 9)
            key = 1002;
        if(getGameAction(i) == 11)
            key = 1001;
        if(getGameAction(i) == 10)
            key = 1002;
        if(getGameAction(i) == 12)
            key = 1001;
        if(s.indexOf("Softkey1") >= 0)
            key = 1002;
        if(s.indexOf("Softkey2") >= 0)
            key = 1001;
        if(s.indexOf("Softkey 1") >= 0)
            key = 1002;
        if(s.indexOf("Softkey 4") >= 0)
            key = 1001;
        if(s.indexOf("Left softkey") >= 0)
            key = 1002;
        if(s.indexOf("Right softkey") >= 0)
            key = 1001;
        if(s.indexOf("Left Soft Key") >= 0)
            key = 1002;
        if(s.indexOf("Right Soft Key") >= 0)
            key = 1001;
        if(s.indexOf("SOFT1") >= 0)
            key = 1002;
        if(s.indexOf("SOFT2") >= 0)
            key = 1001;
        if(s.indexOf("Send") >= 0)
            key = 1001;
        if(s.indexOf("*") >= 0)
            key = 1002;
        if(s.indexOf("#") >= 0)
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

    public final boolean loadResource(String s)

    {
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            int j = 0;
            sexyCutset.resLength = 0;
            // Reads one byte per call into resBytes at resLength. If the resource outruns the
            // array, the read throws and the method returns false, as it also does for a missing
            // resource.
            while((j = inputstream.read(sexyCutset.resBytes, sexyCutset.resLength, 1)) > 0)
                sexyCutset.resLength += j;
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
            } catch(Exception e)
            {
                SexyCutset.fatalError();
            }
            // Sizes one shared buffer for both /t.res and /w.res: the byte count of /t.res plus 1,
            // then plus half again (1000 bytes gives 1001, then 1501). /w.res must fit in that, or
            // loadResource fails and fatalError is called.
            sexyCutset.resSize += sexyCutset.resSize / 2;
            sexyCutset.resBytes = new byte[sexyCutset.resSize];
            if(!loadResource("/t.res"))
                SexyCutset.fatalError();
            try
            {
                sexyCutset.titleImage = Image.createImage(sexyCutset.resBytes, 0, sexyCutset.resLength);
            } catch(Exception e)
            {
                System.out.println("Exception: " + e);
                SexyCutset.fatalError();
            }
            // The board is 2*halfWidth by 2*halfHeight+10 pixels, with the extra 10 rows as a
            // strip for the bottom images. A 176x208 title on a 176x208 screen gives halfWidth 88
            // and halfHeight 99. Both are clamped so the board never exceeds the canvas.
            sexyCutset.halfWidth = sexyCutset.titleImage.getWidth() / 2;
            sexyCutset.halfHeight = (sexyCutset.titleImage.getHeight() - 10) / 2;
            if(sexyCutset.halfWidth * 2 > getWidth())
                sexyCutset.halfWidth = getWidth() / 2;

            if(sexyCutset.halfHeight * 2 + 10 > getHeight())
                sexyCutset.halfHeight = (getHeight() - 10) / 2;

            if(!loadResource("/w.res"))
                SexyCutset.fatalError();
            try
            {
                sexyCutset.hudImage = Image.createImage(sexyCutset.resBytes, 0, sexyCutset.resLength);
            } catch(Exception e)
            {
                System.out.println("Exception: " + e);
                SexyCutset.fatalError();
            }
            sexyCutset.needsRedraw = true;
            sexyCutset.boardImage = Image.createImage(sexyCutset.halfWidth * 2, sexyCutset.halfHeight * 2 + 10);
            sexyCutset.boardGraphics = sexyCutset.boardImage.getGraphics();
            sexyCutset.boardHeight = sexyCutset.boardImage.getHeight();
            sexyCutset.boardWidth = sexyCutset.boardImage.getWidth();
            gameThread.start();
        }
        if(sexyCutset.needsRedraw)
        {
            sexyCutset.boardGraphics.drawImage(sexyCutset.hudImage, sexyCutset.halfWidth * 2 - sexyCutset.hudImage.getWidth() - 1, 1, 20);
            sexyCutset.needsRedraw = false;
        }
        int i = getWidth() / 2 - sexyCutset.halfWidth;
        // Centres the board vertically. The -5 is half of the 10-pixel strip, because the board is
        // 2*halfHeight+10 tall.
        int k = getHeight() / 2 - sexyCutset.halfHeight - 5;
        g.drawImage(sexyCutset.boardImage, i, k, 20);
        // k is now the board's bottom edge; the images below are drawn upward from it with
        // TOP|LEFT anchoring (20).
        k += sexyCutset.boardHeight;
        if((sexyCutset.screen == 8 || sexyCutset.screen == 1) && sexyCutset.scoreImage != null)
            g.drawImage(sexyCutset.scoreImage, (i + sexyCutset.boardWidth) - sexyCutset.scoreImage.getWidth(), k - sexyCutset.scoreImage.getHeight(), 20);
        if(sexyCutset.screen == 3 || sexyCutset.screen == 2 || sexyCutset.screen == 4 || sexyCutset.screen == 5)
        {
            if(sexyCutset.livesImage != null)
                g.drawImage(sexyCutset.livesImage, (i + sexyCutset.boardWidth) - sexyCutset.livesImage.getWidth(), k - sexyCutset.livesImage.getHeight(), 20);
            if(sexyCutset.levelImage != null)
                g.drawImage(sexyCutset.levelImage, i, k - sexyCutset.levelImage.getHeight(), 20);
        }
        if((sexyCutset.screen == 10 || sexyCutset.screen == 12) && sexyCutset.levelImage != null)
            g.drawImage(sexyCutset.levelImage, i, k - sexyCutset.levelImage.getHeight(), 20);
        if(sexyCutset.screen == 9 && sexyCutset.bonusImage != null)
            g.drawImage(sexyCutset.bonusImage, (i + sexyCutset.boardWidth) - sexyCutset.bonusImage.getWidth(), k - sexyCutset.bonusImage.getHeight(), 20);
    }
    final void vibrate()
    {
        sexyCutset.display.vibrate(100);
    }
    public final void initSprites(int i, int j)

    {
        // The first i sprites are kind 2, the remaining j are kind 1.
        sexyCutset.spriteCount = i + j;
        sprites = new Sprite[sexyCutset.spriteCount];
        sexyCutset.random = new Random();
        for(int k = 0; k < i; k++)
            sprites[k] = new Sprite(this, 2);

        for(int l = 0; l < j; l++)
            sprites[i + l] = new Sprite(this, 1);

    }
    public final void drawBoard()
    {
        sexyCutset.bufferGraphics.setColor(14845884);
        sexyCutset.bufferGraphics.fillRect(0, 0, sexyCutset.bufferImage.getWidth(), sexyCutset.bufferImage.getHeight());
        if(sexyCutset.logoImage != null)
            sexyCutset.bufferGraphics.drawImage(sexyCutset.logoImage, (sexyCutset.bufferImage.getWidth() - sexyCutset.logoImage.getWidth()) / 2, (sexyCutset.bufferImage.getHeight() - 10 - sexyCutset.logoImage.getHeight()) / 2, 20);
        sexyCutset.bufferGraphics.setColor(5667518);
        // Each grid cell is a 2x2 pixel block. Open cells (0) are painted over the logo, so
        // claimed cells let the logo show through. The 4-cell border is never drawn.
        for(int i = 4; i < sexyCutset.halfWidth - 4; i++)
        {
            for(int j = 4; j < sexyCutset.halfHeight - 4; j++)
                if(sexyCutset.grid[i][j] == 0)
                    sexyCutset.bufferGraphics.fillRect(i * 2, j * 2, 2, 2);

        }

        sexyCutset.gridReady = true;
    }
    public final void nextLevel()
    {
        // Losing a life. Going below 0 ends the game on screen 10. Otherwise the stage and speed
        // are restored and the round restarts with timer 70.
        sexyCutset.lives--;
        if(sexyCutset.lives < 0)
        {
            if(sexyCutset.soundOn)
                sexyCutset.playGameOverSound();
            sexyCutset.timer = 0;
            sexyCutset.screen = 10;
        } else
        {
            if(sexyCutset.soundOn)
                sexyCutset.playLoseLifeSound();
            sexyCutset.stageNow = sexyCutset.savedStage;
            sexyCutset.gameSpeed = sexyCutset.baseSpeed;
            sexyCutset.ticks = 0;
            roundStarted = true;
            sexyCutset.timer = 70;
        }
    }
    public final void updateGrid()

    {
        // Kind-1 sprites mark their cell -1 so fillRegion can tell a sprite is inside the region
        // it fills.
        for(int i = 0; i < sexyCutset.spriteCount; i++)
            if(sprites[i].kind == 1)
                sexyCutset.grid[sprites[i].col][sprites[i].row] = -1;

        for(int j = 4; j < sexyCutset.halfWidth - 4; j++)
        {
            for(int l = 4; l < sexyCutset.halfHeight - 4; l++)
            {
                // Cells above 0 are claimed or already filled this pass. Open cells (0) and sprite
                // cells (-1) next to a trail cell (2) seed a fill.
                if(sexyCutset.grid[j][l] > 0)
                    continue;
                if(sexyCutset.grid[j + 1][l] == 2 || sexyCutset.grid[j - 1][l] == 2 || sexyCutset.grid[j][l + 1] == 2 || sexyCutset.grid[j][l - 1] == 2)
                {
                    trapped = false;
                    fillRegion(j, l);
                    // a region holding a sprite stays open, any other is claimed
                    for(int j1 = 4; j1 < sexyCutset.halfWidth - 4; j1++)
                    {
                        for(int l1 = 4; l1 < sexyCutset.halfHeight - 4; l1++)
                            if(sexyCutset.grid[j1][l1] == 3)
                            {
                                // Regions holding a sprite become 4, not 0, so later iterations
                                // skip them instead of filling them again; the final pass turns
                                // them back to 0.
                                if(!trapped)
                                    sexyCutset.grid[j1][l1] = 1;
                                else
                                    sexyCutset.grid[j1][l1] = 4;
                            }

                    }

                }
            }

        }

        int j2 = 0;
        int k2 = 0;
        for(int i3 = 4; i3 < sexyCutset.halfWidth - 4; i3++)
        {
            for(int i2 = 4; i2 < sexyCutset.halfHeight - 4; i2++)
            {
                // Clears the temporary -1 and 4 marks and turns the trail into claimed cells
                // before counting.
                switch(sexyCutset.grid[i3][i2])
                {
                    case -1:
                    case 4:
                        sexyCutset.grid[i3][i2] = 0;
                        break;

                    case 2:
                        sexyCutset.grid[i3][i2] = 1;
                        break;

                    default:
                        break;
                }
                if(sexyCutset.grid[i3][i2] == 1)
                    j2++;
                k2++;
            }

        }

        // Integer percentage of claimed interior cells. For halfWidth 88 and halfHeight 99 the
        // interior is 80x91 = 7280 cells, so 1820 claimed gives 25. Requires both halves above 8,
        // or k2 is 0 and the division throws.
        sexyCutset.percentFilled = j2 * 100 / k2;
    }
    // scanline flood fill of open cells, marking them 3
    public final void fillRegion(int i, int j)

    {
        int k;
        int l;
        // The scans stop only at a positive cell, so the ring around the interior must hold
        // positive values. Sprite cells (-1) count as open and join the region.
        for(k = l = i; sexyCutset.grid[k - 1][j] <= 0; k--);
        for(; sexyCutset.grid[l + 1][j] <= 0; l++);
        for(int i1 = k; i1 <= l; i1++)
        {
            if(sexyCutset.grid[i1][j] == -1)
                trapped = true;
            sexyCutset.grid[i1][j] = 3;
        }

        // Recurses into the rows above and below. Cells already marked 3 are skipped, so each span
        // is filled once.
        for(int j1 = k; j1 <= l; j1++)
        {
            if(sexyCutset.grid[j1][j - 1] <= 0)
                fillRegion(j1, j - 1);
            if(sexyCutset.grid[j1][j + 1] <= 0)
                fillRegion(j1, j + 1);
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
            dataoutputstream.writeBoolean(sexyCutset.vibrationOn);
            dataoutputstream.writeInt(sexyCutset.speed);
            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            else
                recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        } catch(Exception e)
        {
            System.out.print("Error save parameters");
        }
        if(sexyCutset.playersCreated)
        {
            sexyCutset.stopSound();
            try
            {
                // 400 is Player.STARTED. Started players are stopped before being deallocated and
                // closed.
                if(sexyCutset.playerA.getState() == 400)
                    sexyCutset.playerA.stop();
                if(sexyCutset.playerB.getState() == 400)
                    sexyCutset.playerB.stop();
                sexyCutset.playerC.deallocate();
                sexyCutset.playerA.deallocate();
                sexyCutset.playerB.deallocate();
                sexyCutset.playerC.close();
                sexyCutset.playerA.close();
                sexyCutset.playerB.close();
            } catch(Exception e)
            {
                System.out.println("Stop player error!");
            }
        }
        // Drops the large images and asks for collection before loading /rec.png, to lower peak
        // memory.
        sexyCutset.titleImage = null;
        sexyCutset.logoImage = null;
        Runtime.getRuntime().gc();
        try
        {
            sexyCutset.titleImage = Image.createImage("/rec.png");
        } catch(Exception e)
        {
            SexyCutset.fatalError();
        }
        sexyCutset.screen = 13;
        // Set after the record is written, so the stored speed is the value held before this call.
        sexyCutset.speed = 80;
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
                byte abyte0[] = recordstore.getRecord(1);
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                sexyCutset.startLevel = datainputstream.readInt();
                sexyCutset.startLives = datainputstream.readInt();
                recordstore.closeRecordStore();
            }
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
            // Writes two ints, score then lives; loadGame reads them back in that order.
            dataoutputstream.writeInt(sexyCutset.score);
            dataoutputstream.writeInt(sexyCutset.lives);
            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            else
                recordstore.addRecord(abyte0, 0, abyte0.length);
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
        sexyCutset.needsRedraw = true;
        repaint();
        serviceRepaints();
    }

    static final SexyCutset getSexyCutset(GameCanvas gamecanvas)
    {
        return gamecanvas.sexyCutset;
    }
}
