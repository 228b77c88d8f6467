package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the GameCanvas once and shows it. GameCanvas.run ends the game through
 * destroyApp.
 */
public class Start extends MIDlet{
	/**
	 * Static handle to the running MIDlet.
	 */
	static Start instance;
	GameCanvas canvas;

	public Start(){
		instance=this;
	}
	protected void startApp(){
		// startApp runs again after a pause, so the canvas is built once and then shown again.
		if(canvas==null){
			canvas=new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}
	protected void pauseApp(){
	}
	protected void destroyApp(boolean unconditional){
		notifyDestroyed();
	}
}
