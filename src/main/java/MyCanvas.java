/*
 * Side-scrolling game screen: the key handlers set a horizontal direction and a jump impulse, and
 * paint advances the physics one step per frame and then draws the sky, a parallax strip, clouds,
 * ground tiles and the character. Paint requests the next repaint itself, so painting drives the
 * frame loop. The character stays at a fixed screen column while x scrolls the scenery.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MyCanvas extends Canvas implements CommandListener {
    
    private Command commandExit;
    private Cliffhanger main;
    Random random = new Random();    
    private int[] feld = new int[3];
    /**
     * richtungX holds -1, 0 or 1 from the keys; the beschleunigung fields are per-frame
     * velocities; laufrichtung selects the sprite rows (0 right, 1 left).
     */
    private int x = 0, y = 0, richtungX = 0, richtungY = 0, laufrichtung = 0, beschleunigungX = 0, beschleunigungY = 0, screendesign = 0, p = 0, i = 0, anim = 0, timer = 0, tmenu = 0;
    private int Xmax = getWidth(), Ymax = getHeight(), Xhalf = getWidth()/2, Yhalf = getHeight()/2;
    private Image i_hammel = null, i_titel = null, i_wolke = null, i_fg = null, i_bg = null;
    
    public void setHammel(Graphics g, int xpos, int ypos, int picnum) { //Spielfigur zeichnen, picnum -1 = Sprungframe
        g.setClip(xpos, ypos, 31, 31);
        // Frame -1 sits at sheet column 9 (279 = 9 * 31). Other frames are shifted by 18 for the
        // left-facing rows, so picnum 3 facing left gives index 21: column 3, row 2, offset (-93,
        // -62).
        if (picnum == -1) {g.drawImage(i_hammel,xpos - 279,ypos - laufrichtung * 62,  g.LEFT  | g.TOP);}
        else { g.drawImage(i_hammel, xpos - 31 * ((picnum + laufrichtung * 18)% 9), ypos - 31 * ((picnum + laufrichtung * 18)/9), g.LEFT  | g.TOP);} //9 Pics pro Zeile
    }

    public void setLandscape(Graphics g, int xpos, int ypos, int picnum) { //Landschaftskachel zeichnen
        g.setClip(xpos, ypos, 50, 50);
        // The 50 by 50 clip shows one tile, so picnum 1 uses column 1 of row 0.
        g.drawImage(i_fg,xpos - 50 * (picnum% 3),ypos - 50 * (picnum/3), g.LEFT  | g.TOP);         //3 Pics pro Zeile
    }

    public MyCanvas(Cliffhanger main) {
        
        this.main = main;
        commandExit = new Command("Exit", Command.EXIT, 1);
        addCommand(commandExit);
        setCommandListener(this);
        setFullScreenMode(true);
        //Bilder laden
        try{i_hammel = Image.createImage("/sprite.png");}catch(Exception e){System.out.println("Couldn't initialize data");}  
        try{i_fg = Image.createImage("/fg.png");}catch(Exception e){System.out.println("Couldn't initialize data");}      
        try{i_bg = Image.createImage("/bg.png");}catch(Exception e){System.out.println("Couldn't initialize data");}
    }

    protected void sizeChanged(int w, int h) { //Neue Größe übernehmen, z.B. nach dem Umschalten in den Vollbildmodus
        Xmax = w; Ymax = h; Xhalf = w/2; Yhalf = h/2;
    }

    protected void paint(Graphics g) {

        long time = System.currentTimeMillis();
         // Wraps so the counter cannot overflow.
         timer =  (timer+1)% 100000;
         // Velocity ramps by one per frame up to 5 while a key is held, so it reaches full speed
         // after five frames, and decays back to 0 once released.
         if((richtungX ==  1) && (beschleunigungX <  5) ){beschleunigungX++; laufrichtung = 0;}
         if((richtungX == -1) && (beschleunigungX > -5) ){beschleunigungX--; laufrichtung = 1;}
         if( richtungX ==  0){if (beschleunigungX > 0)beschleunigungX--; if (beschleunigungX < 0)beschleunigungX++;} 
    
         // Cycles 0 to 89 with x, giving frames 0 to 17 after dividing by 5. The offset keeps the
         // remainder non-negative, so x = -7 gives 99993 % 90 = 3.
         anim =  (x+100000)% 90;
         
         // Gravity adds 1 per frame while airborne, and anim -5 becomes frame -1 below.
         if (y < Ymax - 40){beschleunigungY++; anim = -5;} //Falls sich die Figur in der Luft befindet, dann benutze den Sprungframe
         if (y > Ymax - 40){y = Ymax - 40; beschleunigungY = 0;} //Wenn auf dem Boden, soll Y immer auf der gleichen Höhe bleiben
             
         y += beschleunigungY; x += beschleunigungX; //Position aktualisieren
        
        //Hintergrund
        switch(screendesign)
        {   
            case 0:  g.setColor(107, 173, 255); break;
            case 1:  g.setColor(0, 0, 0); break;
            default: g.setColor(107, 173, 255); break;       
        }
        g.fillRect(0, 0, getWidth(), getHeight());
        //Parallax
        g.setClip(Xmax - (timer + x) % (Xmax * 100)/20 % (Xmax  + 100), Ymax - 100, 100, 36);
        g.drawImage(i_bg, Xmax - (timer + x) % (Xmax * 100)/20 % (Xmax  + 100) - ( 100 * screendesign), Ymax - 100 - 64, g.LEFT  | g.TOP);
        
        //Wolken
        for(p = -1; p < Xmax/100 + 2;   p++){
            g.setClip(p * 100 - x/6 % 100 , Ymax - 54, 100, 64);
            g.drawImage(i_bg, p * 100 - x/6 % 100 - ( 100 * screendesign), Ymax - 54, g.LEFT  | g.TOP); //von links nach rechts
        } 
        for(p = -1; p < Xmax/50 + 2;   p++){ //Boden über die ganze Breite kacheln
            setLandscape(g, p * 50 - x % 50, Ymax - 14, 1);
        } 
        setHammel(g, Xhalf - 30, y, anim / 5);  //Spielfigur pos: Xhalf - 30, y: y, anim: 18 Frames

        // Holds each frame to at least 25 ms, which caps the rate at 40 per second.
        while (System.currentTimeMillis() - time < 25) {} //40FPS
        repaint(); 
    }

    public void commandAction(Command c, Displayable d) {
        if (c == commandExit) {
            main.exitMIDlet();
        }
    }
    
     protected void keyPressed(int keyCode) {
       switch(getGameAction(keyCode)){     
            case   LEFT: richtungX = -1;      break;
            case  RIGHT: richtungX =  1;      break;
            // Jumps start only exactly at ground level; rising slows by 1 per frame, so a full
            // jump climbs 15+14+...+1 = 120 pixels.
            case     UP: if (y == Ymax - 40)beschleunigungY = -15; break;
            }
    }

    protected void keyReleased(int keyCode) {
       switch(getGameAction(keyCode)){ 
            // Releasing either direction stops horizontal input, even if the other key is still
            // held.
            case     LEFT: richtungX = 0;     break;
            case    RIGHT: richtungX = 0;     break;
            // Halving shortens a jump when UP is released early: -10 becomes -5.
            case       UP: beschleunigungY = beschleunigungY / 2;     break;
        }
    }
}
