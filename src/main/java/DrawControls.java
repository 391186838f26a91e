/*
 * Builds a control strip for a DrawPanel with two radio-button groups: one picks what mouse drags
 * do and one picks a fineness value. When a checkbox is clicked, action reads its label and calls
 * the matching setter on the target panel. Each event is routed by comparing the checkbox's group
 * against the two stored group objects.
 */
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;

class DrawControls extends Panel
{
    /**
     * Compared by identity in action to tell mouse-mode clicks from fineness clicks.
     */
    CheckboxGroup mouse_group = new CheckboxGroup();
    CheckboxGroup  fineness_group = new CheckboxGroup();

    DrawPanel target;

    public DrawControls(DrawPanel target) {
	this.target = target;
	setLayout(new FlowLayout());
	setBackground(Color.lightGray);

	target.setForeground(Color.red);

	Checkbox cb;

        // Labels must match the strings tested in action exactly, or clicking the box does
        // nothing.
        add(cb=new Checkbox("Rotate",mouse_group,true));
	add(cb=new Checkbox("Translate",mouse_group,false));
        add(cb=new Checkbox("Scale",mouse_group,false));
        add(cb=new Checkbox("Spin",mouse_group,false));

        add(new Label("Fineness: "));
        add(cb=new Checkbox("1",fineness_group,false));
        // The constructor never calls setFineness, so the panel keeps its own starting fineness
        // until the user clicks a box.
        add(cb=new Checkbox("2",fineness_group,true));
        add(cb=new Checkbox("4",fineness_group,false));
        add(cb=new Checkbox("8",fineness_group,false));
        add(cb=new Checkbox("16",fineness_group,false));

	// Here cb refers to the "16" checkbox, so the target takes that checkbox's foreground,
	// replacing the red set above.
	target.setForeground(cb.getForeground());
	
        }

        public void paint(Graphics g) {
        // The lowered 3D border is drawn one pixel inside width and height so it stays within the
        // panel.
        Rectangle r= bounds();

        g.setColor(Color.lightGray);
        g.draw3DRect(0,0,r.width-1,r.height-1,false);
        }

        public boolean action(Event event,Object arg) {
        if (event.target instanceof Checkbox) {
        Checkbox cb=(Checkbox) (event.target);
        String label=cb.getLabel();
        // For example, clicking "8" matches the fineness group and then the "8" branch, which
        // calls setFineness(8).
        if (cb.getCheckboxGroup()==fineness_group){
                if (label.equals("1"))
                    target.setFineness(1);
                else if (label.equals("2"))
                    target.setFineness(2);
                else if (label.equals("4"))
                    target.setFineness(4);
                else if (label.equals("8"))
                    target.setFineness(8);
                else if (label.equals("16"))
                    target.setFineness(16);
	}
	else if (cb.getCheckboxGroup()==mouse_group){
                if (label.equals("Rotate"))
                	target.setMouseMode(DrawPanel.MM_ROTATE);
                else if (label.equals("Translate"))
                	target.setMouseMode(DrawPanel.MM_TRANSLATE);
                else if (label.equals("Scale"))
                	target.setMouseMode(DrawPanel.MM_SCALE);
                else if (label.equals("Spin"))
                	target.setMouseMode(DrawPanel.MM_SPIN);
	}
        }
        // Every action is reported as handled, including ones that do not come from a checkbox, so
        // none reaches the parent container.
        return true;
        }
}
