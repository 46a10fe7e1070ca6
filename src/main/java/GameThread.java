/**
 * Runs the game loop on its own thread. It creates the scene and, while GameScreen.running holds,
 * checks whether the canvas is shown. While suspended is true it updates the scene, draws it and
 * waits for the repaint; otherwise it sleeps 500 ms per pass. At the end it opens any pending
 * message, stops all sound and destroys the MIDlet.
 */
final class GameThread extends Thread
{
 private final GameScreen canvas;

 private GameThread( GameScreen canvas, byte marker )
 {
  this.canvas = canvas;
 }

 public final void run()
 {
  GameScreen.running = true;
   GameScreen.scene = GameCore.getInstance(GameScreen.getMidlet());
   GameScreen.suspended = true;
   GameScreen.frameCount = 0;
  GameScreen.lastTime = System.currentTimeMillis();

  while (GameScreen.running)
  {
     if (!this.canvas.isShown())
       GameScreen.onHide();
       else {
      if (GameScreen.hidden)
        GameScreen.checkShown();

      if (GameScreen.isRestartPending()) {
        GameScreen.clearRestartPending(false);
        GameScreen.resume();
      }
     }

   if (GameScreen.suspended) {
    try
    {
     Thread.sleep(1L);
    }
    catch (InterruptedException e)
    {
     ;
    }

      if (GameScreen.isGraphicsReady()) {
        if (!GameScreen.isStopRequested()) {
          // A gap of more than 2000 ms since the last frame is treated as the screen having been
          // hidden.
          if (GameScreen.frameCount > 2000 && 
            !GameScreen.isStopRequested())
            GameScreen.onHide();

        }
        else
          GameScreen.clearStopRequest(false);
      }

      GameScreen.scene.update(GameScreen.frameCount);
      if (GameScreen.isKeyChanged()) {
        GameScreen.clearKeyChanged(false);
      }

      if ((GameScreen.isInitialized()) || (GameScreen.isDebug())) {
        GameScreen.clearSoftKeys(-193);
      }

      GameScreen.drawScene();
      this.canvas.repaint();
      this.canvas.serviceRepaints();
     long now = System.currentTimeMillis();
     // frameCount holds the milliseconds the last frame took and is passed to update on the next
     // pass.
     GameScreen.frameCount = (int)(now - GameScreen.lastTime);
     GameScreen.lastTime = now;
   } else {
    try
    {
     Thread.sleep(500L);
    }
    catch (InterruptedException e)
    {
     ;
    }
   }
  }

   if (GameScreen.getMessage() != null) {
   try
   {
       GameScreen.getMidlet().platformRequest(GameScreen.getMessage());
   }
   catch (Exception e)
   {
    ;
   }
  }
     Sound.stopAll();
       GameScreen.getMidlet().notifyDestroyed();
 }

 GameThread( GameScreen canvas )
 {
  this(canvas, (byte) 0);
 }
}
