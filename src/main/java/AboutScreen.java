import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Display an "About" information screen
 */
public class AboutScreen {
    private static String copyright = "Copyright 2002 Brightfield Games All Rights Reserved.\n";
    private Displayable owner;

     private AboutScreen() {

     }

     /**
      * Show the About information
      */
     public static void show(Display d) {
         Alert aboutAlert = new Alert("Brightfield Games");
         aboutAlert.setTimeout(Alert.FOREVER);
         // The logo is only attempted on displays with more than two colours.
         if (d.numColors() > 2) {
             // The large or small logo is picked to match the game's screen size, like the sprite
             // sheets.
             String imageName = (Bomb.game.largeScreen) ? ("/logo.png") : ("/logo_s.png");
             try {
                 aboutAlert.setImage(Image.createImage(imageName));
             } catch (IOException e) {
                 // No image if get here (Alert can get by without one...)
             }
         }
         aboutAlert.setString(copyright);
         d.setCurrent(aboutAlert);
     }
}
