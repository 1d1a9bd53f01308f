/*
 * A collapsible panel section: a 25-pixel header above a content area, whose reported height
 * shrinks toward the header alone as it is minimized. The inner GroupToggleAnimator runs a Swing
 * Timer that moves minimizePercent between 0 and 1. On each tick it revalidates the owning
 * VRPanel, which re-reads getPrefferedHeight to stack the groups. isMinimized flips only when that
 * animation finishes. ScrollViewAnimator scrolls a scroll pane's viewport toward a component over
 * a fixed time, and uses a group's final height while the group is still animating.
 * animateToggleMinimize starts the toggle before scrolling so that this height correction applies.
 */
package cz.quanenor.virtualrig.ui.vrlook.components;

import cz.quanenor.virtualrig.tools.Log;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.VirtualRigApp;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupContent;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupHeader;
import cz.quanenor.virtualrig.ui.vrlook.components.internal.VRGroupItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Timer;

public class VRGroup extends JPanel
{
    /**
     * Owning panel; its revalidate on each animation tick re-runs the layout that sizes and stacks
     * this group.
     */
    VRPanel panel;
    VRGroupHeader header;
    VRGroupContent content;
    String title;
    /**
     * Holds the state from before any running animation: finishAnimation flips it, so during an
     * animation it still holds the starting state.
     */
    boolean isMinimized;
    GroupToggleAnimator _toggleAnimator;
    public List<VRGroupItem> getGroupItems(){return content.getGroupItems();}

    public VRGroup(VRPanel panel, String title, boolean isMinimized)
    {
        this.isMinimized=isMinimized;
        this.panel=panel;
        
        // create
        header=new VRGroupHeader(this);
        header.setTitle(title);
        content=new VRGroupContent();
        
        _toggleAnimator=new GroupToggleAnimator(this);
        
        // assemble
        add(header);
        add(content);
        
        // The header fills the top 25 pixels. The content sits below at its own full preferred
        // height, whatever this group's current height, so while minimizing it is clipped by the
        // bounds VRPanel assigns rather than resized. The fixed 8x8 sizes are not used for
        // stacking, because VRPanel sizes groups from getPrefferedHeight.
        setLayout(new LayoutManager(){

            @Override
            public void addLayoutComponent(String name, Component comp)
            {}

            @Override
            public void removeLayoutComponent(Component comp)
            {}

            @Override
            public Dimension preferredLayoutSize(Container parent)
            {
                return new Dimension(8,8);
            }

            @Override
            public Dimension minimumLayoutSize(Container parent)
            {
                return new Dimension(8,8);
            }

            @Override
            public void layoutContainer(Container parent)
            {
                header.setBounds(0,0,parent.getWidth(),25);
                content.setBounds(0,25,parent.getWidth(),content.getPrefferedHeight());
            }
            
        });
        
        // Starting minimized skips the animation: a percent of 1 makes getPrefferedHeight return
        // only the header's 25 pixels, and the button shows the minimized state.
        if(isMinimized)
        {
            _toggleAnimator.minimizePercent=1;
            header.getMinMaxButton().setSelected(true);
        }
    }
    public VRGroup(VRPanel panel, String title)
    {
        this(panel, title,false);
    }
    
    public VRGroupItem addItem(String name, JComponent component)
    {
        Utils.setVisible(component,true);
        return content.addItem(name, component);
    }
    
    public void addItem(VRGroupItem item)
    {
        Utils.setVisible(item,true);
        content.addItem(item);
    }
    
    public VRGroupItem addItemWithoutLabel(JComponent component)
    {
        Utils.setVisible(component, true);
        return content.addItemWithoutLabel(component);
    }
    
    public void removeItem(int index)
    {
        content.removeItem(index);
        // Revalidates so the layout picks up the shorter content.
        revalidate();
    }
    
    public void removeItem(VRGroupItem item)
    {
        content.removeItem(item);
        revalidate();
    }
    
    /**
     * Height used by VRPanel: the 25-pixel header plus the content scaled by how much of it is
     * shown. With content 200 pixels tall and minimizePercent 0.5 it gives 25 + 100 = 125; fully
     * minimized it gives 25.
     */
    public int getPrefferedHeight()
    {
        return 25 + (int)(content.getPrefferedHeight()*(1-_toggleAnimator.getAnimationPercent()));
    }
    
    public boolean isAnimating()
    {
        return _toggleAnimator.isAnimating();
    }
    
    /**
     * Animates minimizing or restoring by moving minimizePercent in steps every 20 ms. The
     * direction comes from the owner's isMinimized at each tick: false collapses (0 toward 1),
     * true expands (1 toward 0).
     */
    class GroupToggleAnimator implements ActionListener
    {
        VRGroup group;
        float minimizePercent;
        static final int _animationTime=410; // time of animation in milis
        static final int _timePerFrame=20; // milis per one animation update
        /**
         * 410 / 20 in integer arithmetic gives 20 ticks, so progress reaches 1 once 400 ms have
         * elapsed.
         */
        static final int _animationTicks=_animationTime / _timePerFrame; // number of animation ticks
        long _timeStart;
        Timer _timer;
        boolean isAnimating;
        /**
         * The button's enabled state is captured at start and restored on finish, because the
         * button is disabled while the group animates.
         */
        boolean _wasButtonEnabled;
        
        public GroupToggleAnimator(VRGroup owner)
        {
            group=owner;
            minimizePercent=0;
            isAnimating=false;
            _timer=null;
            _wasButtonEnabled=true;
        }
        
        protected float getAnimationPercent()
        {
            return minimizePercent;
        }
        public boolean isAnimating()
        {
            return isAnimating;
        }
        
        /**
         * Restarting while a timer runs first finishes the current run, which flips isMinimized,
         * so the new run animates from the flipped state. The min/max button stays disabled until
         * finishAnimation restores its saved state.
         */
        public void startAnimation()
        {
            isAnimating=true;
            if(_timer!=null)finishAnimation();
            // Set again because the finishAnimation call above clears it.
            isAnimating=true;
            _timeStart=System.currentTimeMillis();
            _timer=new Timer(_timePerFrame,this);
            _timer.start();
            _wasButtonEnabled=group.header.getMinMaxButton().isEnabled();
            group.header.getMinMaxButton().setEnabled(false);
        }
        
        /**
         * Stops the timer and flips isMinimized only if a timer was running; the button's enabled
         * state is restored either way.
         */
        public void finishAnimation()
        {
            if(_timer!=null)
            {
                _timer.stop();
                _timer=null;
                // toggles isMinimized, also when the animation is cut short
                group.isMinimized=!group.isMinimized; 
                isAnimating=false;

            }
            group.header.getMinMaxButton().setEnabled(_wasButtonEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Progress counts whole ticks: elapsed ms divided by 20 in integer arithmetic, times
            // 1/20. After 210 ms that is tick 10, giving 0.5; values past 1 are clamped.
            float animationPercent=(int)((e.getWhen()-_timeStart)/_timePerFrame) * (1/(float)_animationTicks);
            if(animationPercent>1)animationPercent=1;
            // isMinimized still holds the starting state here, so true means expanding, and the
            // percent falls from 1 to 0.
            if(isMinimized)
            {
                minimizePercent=1-animationPercent;
            }
            else
            {
                minimizePercent=animationPercent;
            }
            // Revalidating the whole panel re-runs its layout, so this group's new height and the
            // positions of the groups below it update on each tick.
            panel.revalidate();
            
            // Finishing at 1 flips isMinimized to the state just reached.
            if(animationPercent>=1)finishAnimation();
        }
    }
    
    /**
     * Scrolls a scroll pane's viewport so that a component comes into view, over 34 ticks of 15 ms
     * each (510 ms). It moves linearly from the starting view position by offsets computed up
     * front.
     */
    class ScrollViewAnimator implements ActionListener
    {
        static final int _animationTime=510; // time of animation in milis
        static final int _timePerFrame=15; // milis per one animation update
        static final int _animationTicks=_animationTime / _timePerFrame; // number of animation ticks
        long _timeStart;
        boolean isAnimating;
        JScrollPane _scrollPane;
        JComponent _component;
        boolean _horizontalScroll,_verticalScroll;
        int _scrollXstart,_scrollYstart,_scrollWidth,_scrollHeight;
        Timer _timer;
        public ScrollViewAnimator()
        {
            isAnimating=false;
            _timer=null;
            _scrollPane=null;
            _component=null;
        }
        
        public boolean isAnimating()
        {
            return isAnimating;
        }
        
        public void startAnimation(JScrollPane scrollPane, JComponent component,boolean horizontal,boolean vertical)
        {
            // A component outside the scroll pane is only logged; the animation still proceeds
            // with that component's coordinates.
            if(!scrollPane.isAncestorOf(component))
            {
                Log.write("ScrollViewAnimator : component not a child of scrollPane!");
            }
            _scrollPane=scrollPane;
            _component=component;
            _horizontalScroll=horizontal;
            _verticalScroll=vertical;
            isAnimating=true;
            if(_timer!=null)finishAnimation();
            JViewport scrollViewport=_scrollPane.getViewport();
            // The start position is captured once; each tick sets the position relative to it
            // rather than stepping from the current position.
            _scrollXstart=scrollViewport.getViewPosition().x;
            _scrollYstart=scrollViewport.getViewPosition().y;
            Point componentPosition=component.getLocation();
            int componentWidth=component.getWidth();
            int componentHeight=component.getHeight();            
            
            Dimension scrollViewPortSize=scrollViewport.getViewSize();
            // For a group in the middle of a toggle, its height and the view's height are changed
            // to their values after the animation. An expanding group (isMinimized still true)
            // gains its content's preferred height, and a collapsing one loses it.
            if(component instanceof VRGroup)
            {
                VRGroup thisGroup=(VRGroup)component;
                int heightChange;
                if(!thisGroup.isAnimating())heightChange=0;
                else if(thisGroup.isMinimized)heightChange=thisGroup.content.getPrefferedHeight();
                else heightChange=-thisGroup.content.getPrefferedHeight();
                componentHeight+=heightChange;
                scrollViewPortSize.height+=heightChange;
            }
            
            // Horizontal offset: zero if the component already fits inside the visible area. If it
            // is wider than the visible area, scroll to its left edge. Otherwise scroll to its
            // left edge, unless that lies beyond the furthest scrollable position, in which case
            // scroll to the end.
            if(horizontal)
            {
                if(componentPosition.x>=scrollViewport.getViewPosition().x && 
                   componentPosition.x+componentWidth<=scrollViewport.getViewPosition().x+scrollViewport.getExtentSize().width)
                    _scrollWidth=0;
                else if(componentWidth>scrollViewport.getExtentSize().width) // if the component is wider than the visible area, move to its left edge
                    _scrollWidth=componentPosition.x-_scrollXstart;
                else // otherwise move the component on the boundary
                    if(componentPosition.x>=scrollViewPortSize.width-scrollViewport.getExtentSize().width) // if it lies at the right end of the view
                        _scrollWidth=scrollViewPortSize.width-scrollViewport.getExtentSize().width-_scrollXstart;
                    else
                        _scrollWidth=componentPosition.x-_scrollXstart;
            }
            else _scrollWidth=0;
            // The vertical offset follows the same rules. Example: view height 1000, visible
            // height 400, start at 0. A component at y 700 with height 100 is past the last scroll
            // position, 600, so the offset is 600; one at y 450 gets 450, which puts its top at
            // the viewport's top.
            if(vertical)
            {
                if(componentPosition.y>=scrollViewport.getViewPosition().y && 
                   componentPosition.y+componentHeight<=scrollViewport.getViewPosition().y+scrollViewport.getExtentSize().height)
                    _scrollHeight=0;
                else if(componentHeight>scrollViewport.getExtentSize().height) // if the component is taller than the visible area, move to its top edge
                    _scrollHeight=componentPosition.y-_scrollYstart;
                else // otherwise move the component on the boundary
                    if(componentPosition.y>=scrollViewPortSize.height-scrollViewport.getExtentSize().height) // if it lies at the bottom end of the view
                        _scrollHeight=scrollViewPortSize.height-scrollViewport.getExtentSize().height-_scrollYstart;
                    else
                        _scrollHeight=componentPosition.y-_scrollYstart;
                
            }
            else _scrollHeight=0;
            
            _timeStart=System.currentTimeMillis();
            _timer=new Timer(_timePerFrame,this);
            _timer.start();
        }
        
        public void finishAnimation()
        {
            if(_timer!=null)
            {
                _timer.stop();
                _timer=null;
                isAnimating=false;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Position is linear in whole ticks: an offset of 340 gives 10 pixels per tick, so
            // after 170 ms (tick 11) the view has moved 110. The clamp stops overshoot once ticks
            // pass 34, and the timer stops when both axes reach their totals. With both offsets
            // zero, the first tick ends the animation.
            float scrollWidthPerTick=_scrollWidth/(float)_animationTicks;
            float scrollHeightPerTick=_scrollHeight/(float)_animationTicks;            
            int currentTick=(int)((e.getWhen()-_timeStart)/_timePerFrame);
            int currentScrollWidth=(int)(currentTick*scrollWidthPerTick); 
            int currentScrollHeight=(int)(currentTick*scrollHeightPerTick); 
            if(Math.abs(currentScrollWidth)>Math.abs(_scrollWidth))currentScrollWidth=_scrollWidth;
            if(Math.abs(currentScrollHeight)>Math.abs(_scrollHeight))currentScrollHeight=_scrollHeight;
            
            _scrollPane.getViewport().setViewPosition(new Point(_scrollXstart+currentScrollWidth,_scrollYstart+currentScrollHeight)); 

            if(Math.abs(currentScrollWidth)>=Math.abs(_scrollWidth) && Math.abs(currentScrollHeight)>=Math.abs(_scrollHeight))
                finishAnimation();
        }
    }

    /**
     * The button is set to the target state before starting. startAnimation must come before
     * scrollToView so the scroll calculation sees the group as animating and uses its final
     * height.
     */
    public void animateToggleMinimize(boolean scrollViewPort)
    {
        header.getMinMaxButton().setSelected(!isMinimized);
        _toggleAnimator.startAnimation();
        if(scrollViewPort)scrollToView();
    }
    /**
     * Switches at once, without animation; asking for the current state does nothing. Both this
     * group and the panel are revalidated so the panel restacks the groups with the new height.
     */
    public void setMinimized(boolean minimize)
    {
        if(minimize==isMinimized)return;
        else
        {
            isMinimized=minimize;
            header.getMinMaxButton().setSelected(minimize);
            _toggleAnimator.minimizePercent=minimize?1:0;
            
            revalidate();panel.revalidate();
        }
    }
    /**
     * Scrolls only vertically, in the main frame's left scroll pane.
     */
    public void scrollToView()
    {
        ScrollViewAnimator scrollAnimation=new ScrollViewAnimator();
        scrollAnimation.startAnimation(
                VirtualRigApp.getMainFrame().getScrollPaneLeft(),
                                                this, false, true);
    }
    
    public boolean isMinimized()
    {
        return isMinimized;
    }
    
    
    
}
