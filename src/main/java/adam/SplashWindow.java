/*
 * Displays splash.gif, read from the working directory, in a fixed 320 by 160 window centred on
 * the screen. The constructor blocks until the image has loaded, ignoring any load error, and then
 * shows the window. killSplash waits up to two seconds on the window's monitor and then disposes
 * the window.
 */
package adam;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class SplashWindow extends JFrame
{
  Image img = Toolkit.getDefaultToolkit().getImage("splash.gif");

  public SplashWindow()
  {
    try
      {
        MediaTracker mediaTracker = new MediaTracker(this);
        mediaTracker.addImage(img, 0);
        mediaTracker.waitForID(0);
      } catch (Exception e)
	{
      }
    setSize( 320,160);
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    int width     = dim.width;
    int height    = dim.height;
    // Subtracting half the window size centres it: on a 1920 by 1080 screen the corner lands at
    // 800, 460.
    int x = width/2 - 160;
    int y = height/2 - 80;
    setLocation(x,y);
    setTitle("ADAM System Simulator v1.7, 5/3/2002");
    setResizable(false);
    show(); 
    repaint(); 
  }
  public void killSplash()
  {
    synchronized(this) 
      {
        try 
	  {
	    wait( 2000 ); // 2 seconds
          } 
	catch( InterruptedException i ) { }
      }
    dispose();
  }

  public void update( Graphics g )
  {
    repaint( g );
  }

  public void repaint( Graphics g )
  {
    g.drawImage(  img,  0,  0,  this);
  }
}
