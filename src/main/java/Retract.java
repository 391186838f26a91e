/*
 * Runs as an applet or as a standalone program. It places a DrawPanel in the centre, DrawControls
 * above it and three scrollbars around it. Scroll events set fields on the panel and then ask it
 * to regenerate and repaint. The retract and curve sliders reset each other, so only one of their
 * effects applies at a time. init creates the panel's off-screen image, so the applet must already
 * be displayable when init runs.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Scrollbar;

public class Retract extends Applet
{
public void init()
	{
        setLayout(new BorderLayout());
        dp=new DrawPanel();
        add("Center",dp);
        dp.applet=this;
        // The off-screen image takes the panel's w and h, which are fixed before any layout
        // happens.
        dp.workImage=createImage(dp.w,dp.h);
        dp.workGraphic=dp.workImage.getGraphics();
        add("North",new DrawControls(dp));
        htSlider=new Scrollbar(Scrollbar.VERTICAL);
        add("East",htSlider);
        // Sets value 60, visible amount 10, and a range from 1 to 100.
        htSlider.setValues(60,10,1,100);
        htSlider.setPageIncrement(10);

	curveSlider=new Scrollbar(Scrollbar.HORIZONTAL);
        add("South",curveSlider);
        // A range of 0..dp.w makes value/(max-min) a fraction from 0 to 1.
        curveSlider.setValues(0,0,0,dp.w);
        curveSlider.setPageIncrement(100);

	retractSlider=new Scrollbar(Scrollbar.VERTICAL);
        add("West",retractSlider);
        retractSlider.resize(dp.w,20);
        retractSlider.setValues(0,0,0,dp.w);
        retractSlider.setPageIncrement(100);

        validate();

	}

public void resize(int w,int h) {
    super.resize(w,h);
}


public boolean handleEvent(Event e)
        {
        switch (e.id)
                {
                        case Event.WINDOW_DESTROY:
                                System.exit(0);
                        return true;
                        case Event.SCROLL_LINE_UP:
                        case Event.SCROLL_LINE_DOWN:
                        case Event.SCROLL_PAGE_UP:
                        case Event.SCROLL_PAGE_DOWN:
                        case Event.SCROLL_ABSOLUTE:
			if (e.target==htSlider) {
			// With value 60, max 100 and min 1, this gives .5-.5*60/99, about 0.197; the ring
			// height falls as the slider value rises.
			dp.RingHeight=.5-.5*htSlider.getValue()/
			(htSlider.getMaximum()-htSlider.getMinimum());
			dp.generate_retract(); dp.repaint();
				}
			if (e.target==retractSlider) {
			// Moving the retract slider clears the curve parameter and returns the curve slider to
			// its minimum.
			dp.curveParam=0;
			curveSlider.setValue(curveSlider.getMinimum());
			dp.generate_retract(); dp.repaint();
				}
			if (e.target==curveSlider) {
			// Moving the curve slider returns the retract slider to its minimum and resets the
			// panel's retract_stage.
			retractSlider.setValue(retractSlider.getMinimum());
			dp.retract_stage=-250;
			// At the far end, curveParam wraps to 0. Otherwise, if dp.w were 400, a value of 100
			// would give 0.25.
			if (curveSlider.getValue()>=(curveSlider.getMaximum()-1))
			dp.curveParam=0;
			else
			dp.curveParam=(
				1.*curveSlider.getValue())/
			(
			curveSlider.getMaximum()-
			curveSlider.getMinimum()
				);
	    		dp.generate_curve();
			dp.repaint();
				}
			break;
                }
        // Scroll events are also passed on to the superclass after the panel has been updated.
        return super.handleEvent(e);
        }

public static void main(String[] arg)
        {
        Retract applet=new Retract();
        // The frame hands its WINDOW_DESTROY to the applet, whose handleEvent ends the program.
        Frame frame=new Frame("Retract") {
                public boolean handleEvent(Event e) {
                        // Only WINDOW_DESTROY goes to the applet; every other event gets the
                        // frame's default handling.
                        return e.id==Event.WINDOW_DESTROY ? applet.handleEvent(e) : super.handleEvent(e);
                }
        };
        frame.add("Center",applet);
        // init needs a displayable applet for createImage.
        frame.addNotify();
        applet.init();
        applet.start();
        // Room round the drawing area for the controls, the sliders and the frame's insets.
        frame.resize(applet.dp.w+60,applet.dp.h+120);
        frame.show();
        } 

DrawPanel dp;
Scrollbar htSlider;
Scrollbar retractSlider;
Scrollbar curveSlider;
}
