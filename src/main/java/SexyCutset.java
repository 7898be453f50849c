/*
 * Holds the game's settings, menu labels, images, grid and player state as fields, and drives the
 * startup, sound and settings side of the MIDlet. On first start, startApp reads the stored sound,
 * vibration and delay settings from a record store, and loads music only if sound is on. It then
 * refreshes the option labels and shows the canvas. loadMusic prepares three MIDI players. A
 * failure turns sound off and keeps musicReady false, so every play and stop method skips the
 * players. Short effects use single tones that are built on each call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SexyCutset extends javax.microedition.midlet.MIDlet {

   protected boolean vibraOn = true;
   protected boolean soundOn = true;

   protected Player introPlayer;
   protected Player nextLevelPlayer;
   protected Player gameOverPlayer;

   protected java.io.InputStream introStream;
   protected java.io.InputStream nextLevelStream;
   protected java.io.InputStream gameOverStream;

   protected String mainMenuItems []= {
      "New game",
      "Load game",
      "Options",
      "Credits",
      "Quit game"
   };

   protected String pauseMenuItems []= {
      "Resume",
      "Save game",
      "Load game",
      "Options",
      "Abort game"
   };

   /**
    * Entries 0 to 2 are overwritten by updateMenuText, so their order must stay Sound, Vibra,
    * Delay.
    */
   protected String optionItems [] = {
      "Sound: ON",
      "Vibra: ON",
      "Delay:",
      "Return"
   };

   int unusedInt;

   protected int screen=1;
   protected int [] keyBuffer;
   protected byte [] resourceBuffer;
   protected int scratchInt;
   /**
    * Shown in the options as delay/10, so the default 40 reads "Delay: 4"; it is also read back
    * from the settings record.
    */
   protected int delay = 40;
   protected Graphics boardGraphics;
   protected Image backImage;
   protected int screenX;
   protected int screenY;
   protected Graphics screenGraphics;
   protected Image boardImage;
   protected Image ballImage;
   protected Image playerImage;
   protected Image fillImage;
   protected Image lifeImage;
   protected Image titleImage;
   protected Image pictureImage;
   protected Image fontImage;
   protected Image cellImage;
   protected Image waitImage, creditsImage, menuLabelImage, backLabelImage, nextLabelImage;
   protected int gridWidth = 50;
   protected int gridHeight = 35;

   protected byte grid[][];
   protected Image spriteImage;
   protected int playerX=0;
   protected int playerY;
   protected int level;
   protected int lives;
   protected int filledPercent;
   protected int startLevel=1;
   protected int startLives = 3;
   protected int enemyCount;
   protected int bannerTimer;
   protected int direction, lastX, lastY, levelIndex, loadedLevel, lastLevelShown, textX, textY, selection,
      maxItemWidth, screenWidth, screenHeight, resourceLength, resSize;
   protected Image selectLabelImage;

   protected int frame;


   protected Random random;

   protected boolean redraw = true;
   protected boolean inGame = false;
   protected boolean trailChanged, gameSaved, redrawHud;

   protected int cutCount;


   protected int targetPercent=85;




   protected boolean paused;
   protected int keyState;
   protected int subState;
   protected int tickCount;
   protected int pauseIndex=0;
   protected boolean loading=true;

   protected int menuKind=0;
   protected int menuPos=0;
   protected String menuItems[];
   protected int itemWidths[];
   protected int soundTick=0;
   protected boolean needsRedraw=true;


   /**
    * Assigned only in startApp; both exitGame and destroyApp call notifyDestroyed through it.
    */
   protected static MIDlet midlet;
   protected Display display;
   protected boolean loadError=false;

   /**
    * Becomes true only when all three players loaded, so a partly loaded set is never started or
    * stopped.
    */
   protected boolean musicReady=false;


   protected int valueR=0, valueI=0;

   protected long lastTick;
   protected Font boldFont;
   protected Font plainFont;

   protected int boldFontHeight;
   protected int plainFontHeight;

   GameCanvas view;

   /**
    * Small system fonts are fetched once and their heights cached. The canvas is built here so
    * that startApp can show it right away.
    */
   public SexyCutset() {
      boldFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      plainFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      boldFontHeight=boldFont.getHeight();
      plainFontHeight=plainFont.getHeight();

      view = new GameCanvas(this);



   }




   /**
    * Each player has its own try block, so one missing file does not stop the others from loading.
    * Any failure still sets loadError and soundOn to false. The intro gets loop count -1 and plays
    * forever, the others play once.
    */
   final void loadMusic() {
      //intro.mid

      try {
         introStream = this.getClass().getResourceAsStream("intro.mid");
         introPlayer = Manager.createPlayer(introStream, "audio/midi");
         introPlayer.realize();
         introPlayer.setLoopCount(-1);  // Играем бесконечно
      }
      catch (Exception e) { System.out.print("'intro.mid' load error!"); e.printStackTrace(); loadError=true; soundOn=false;}

      try {
         nextLevelStream = this.getClass().getResourceAsStream("nextlev.mid");
         nextLevelPlayer = Manager.createPlayer(nextLevelStream, "audio/midi");
         nextLevelPlayer.realize();
         nextLevelPlayer.setLoopCount(1);  // Однократно
      }
      catch (Exception e) { System.out.print("'nextlev.mid' load error!"); e.printStackTrace(); loadError=true; soundOn=false;}

      try {
         gameOverStream = this.getClass().getResourceAsStream("gameover.mid");
         gameOverPlayer = Manager.createPlayer(gameOverStream, "audio/midi");
         gameOverPlayer.realize();
         gameOverPlayer.setLoopCount(1);  // Однократно
      }
      catch (Exception e) { System.out.print("'gameover.mid' load error!"); e.printStackTrace(); loadError=true; soundOn=false;}

      if(!loadError) musicReady=true;

      updateMenuText();  // так как при ошибке загрузки меняется метка пункта "Sound"
   }


   /**
    * Plays MIDI note 102 for 150 ms at volume 100; any failure is ignored because the beep is
    * optional.
    */
   final void playBeep() {
      try {
         Manager.playTone(102, 150, 100);
      }
      catch (Exception e) {;}
   }

   final void playBuzz() {
      try { Manager.playTone(90, 150, 100); }
      catch (Exception e) {;}
   }

   /**
    * Blocks the caller for about 600 ms: three 100 ms tones at notes 96, 92 and 88 (100 minus 4,
    * 8, 12), each followed by a 100 ms sleep.
    */
   final void playWarning() {
      for (int i=1;i<4;i++) {
         try { Manager.playTone(100-i*4, 100, 100); }
         catch (Exception e) {;}
         try { Thread.sleep(100); }
         catch (InterruptedException e) {;}
      }
   }


   /**
    * prefetch comes before start; errors are printed and dropped, so gameplay continues without
    * the tune.
    */
   final void playNextLevelMusic() {
      if(musicReady) {
         try {
            nextLevelPlayer.prefetch();
            nextLevelPlayer.start();
         }
         catch (Exception e) { System.out.println("NextLevelMusPlayer.start() error!"); return;}
      }
   }

   final void playGameOverMusic() {
      if(musicReady) {
         try {
            gameOverPlayer.prefetch();
            gameOverPlayer.start();
         }
         catch (Exception e) { System.out.println("GameOverMusPlayer.start() error!"); return;}
      }
   }

   /**
    * Starts only when the player is not already STARTED, so repeated calls do not restart the
    * looping intro from the top.
    */
   final void playIntroMusic() {
      if(musicReady) {
         try {
            if(introPlayer.getState()!=Player.STARTED) {
               introPlayer.prefetch();
               introPlayer.start();
            }
         }
         catch (Exception e) { System.out.println("IntroMusPlayer.start() error!"); return;}
      }
   }

   /**
    * After stopping, deallocate frees the player's resources; playIntroMusic prefetches again
    * before the next start.
    */
   final void stopIntroMusic() {
      if(musicReady) {
         try {
            if(introPlayer.getState()==Player.STARTED) {
               introPlayer.stop();
               introPlayer.deallocate();
            }
         }
         catch (Exception e) { System.out.println("IntroMusPlayer.stop() error!"); return;}
      }
   }





   protected final void startApp() {
      System.out.print("SexyCutset v1.1.0");
      System.out.println("  MIDP2 version");
      System.out.println("(c)2004 ExampleSoft");
      System.out.println("Code: Ivan Petrov (ivan@studio.example)");
      System.out.println("Graphics: Oleg Sidorov (oleg@studio.example)");
      System.out.println("Music: Pavel Orlov (pavel@studio.example)");

      // A resume calls startApp again: the settings and the players of the first start are kept.
      if(display != null) {
         display.setCurrent(view);
         return;
      }

      // Opening with create set to true makes the store if it is absent, so a first run finds zero
      // records and keeps the field defaults. Record 1 is read as two booleans and an int, in that
      // order. If reading fails partway, the fields already read keep their new values.
      try {
         RecordStore rs;
         rs=RecordStore.openRecordStore("Xonix", true);

         if(rs.getNumRecords()>0) {
            DataInputStream inpStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

            soundOn=inpStream.readBoolean();
            vibraOn=inpStream.readBoolean();
            delay=inpStream.readInt();
         }
         rs.closeRecordStore();
      }
      catch(Exception e) {System.out.println("Error open parameters");}

      // With sound off, the players are never created and musicReady stays false, so the play
      // methods do nothing.
      if (soundOn) {
         loadMusic();
         playIntroMusic();
      }



      // Needed even when loadMusic already ran, because with sound off loadMusic is skipped, and
      // the stored vibration and delay values must still reach the labels.
      updateMenuText();

      // exitGame() relies on this static being set here.
      midlet = this;
      display = Display.getDisplay( midlet );
      // Full-screen mode is set before the canvas becomes current, so it is first shown without
      // the system title area.
      view.setFullScreenMode(true);
      display.setCurrent(view);
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp( boolean unconditional ) {
      display.setCurrent(null);
      midlet.notifyDestroyed();
   }

   public static final void exitGame() {
      midlet.notifyDestroyed();
   }


   /**
    * Rebuilds the three option labels from the current flags and sets needsRedraw so the menu is
    * repainted. The delay label uses integer division: both 40 and 45 show "Delay: 4".
    */
   public final void updateMenuText() {
      if(soundOn) {
         optionItems[0]="Sound: ON";
      }
      else {
         optionItems[0]="Sound: OFF";
      }

      if(vibraOn) {
         optionItems[1]="Vibra: ON";
      }
      else {
         optionItems[1]="Vibra: OFF";
      }

      optionItems[2]="Delay: "+String.valueOf(delay/10);
      needsRedraw=true;
      // menuKind 0 makes the settings menu rebuild with the new labels.
      menuKind=0;
   }

}
