package com.brivitra.patientengagement.core.utilities.tooltips;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

import java.util.HashMap;

/**
 * Class that manages handling the way tooltips are displayed
 */
public class ToolTipManager {
    /**
     * Created eagerly when the class loads, so every static method below can use _instance without
     * a null check.
     */
    private static ToolTipManager _instance = new ToolTipManager();

    //Available tooltip classes
    private ToolTip[] toolTips = {
            new WebSessionManagerToolTip(),
            new LocaleToolTip()
    };
    //Corresponds to the indexes in the list above. Which ToolTip classes active
    private boolean[] toolTipsEnabled = new boolean[] {false, false};

    //Stores the last place on the screen that each tooltip has resided
    private HashMap<Class<? extends ToolTipView>, Point> toolPoint = new HashMap<>();

    private ToolTipManager() {
    }

    /**
     * Returns array of titles for each tooltip class created in this class.
     */
    public static CharSequence[] getToolTips() {
        // Titles are listed in the same order as the toolTips array; a title's position is the
        // index passed to setToolTipActive.
        return new CharSequence[] {
                "Web Session Manager",
                "Locales"
        };
    }

    /**
     * Retrieves which tooltips are enabled
     */
    public static boolean[] getActiveToolTips() {
        // Returns the backing array itself, so writes to the returned array change which tooltips
        // are enabled.
        return _instance.toolTipsEnabled;
    }

    /**
     * Sets whether the tooltip is enabled
     * @param index Index of the tooltip
     * @param b Whether active
     */
    public static void setToolTipActive(int index, boolean b) {
        // An index outside 0 to 1 throws ArrayIndexOutOfBoundsException.
        _instance.toolTipsEnabled[index] = b;
    }

    /**
     * Given an activity, create all the enabled tooltips and add them as child views in
     * the given activity. This will not create the tooltips if the build is not an internal build
     * @param activity Activity to set the tooltips to
     */
    public static void createToolTips(Activity activity) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Tooltips are also shown when no application API is registered, not only on internal
        // builds.
        if(applicationComponentAPI == null || applicationComponentAPI.isInternalBuild()) {
            for (int i = 0; i < _instance.toolTips.length; i++) {
                if(_instance.toolTipsEnabled[i]) {
                    ToolTipView toolTipView = _instance.toolTips[i].getToolView(activity);
                    if (toolTipView != null) {
                        addToolView(activity, toolTipView);
                    }
                } else {
                    // Disabled tooltips are still asked for their view, so that a view attached by
                    // an earlier call can be detached from its parent.
                    ToolTipView toolTipView = _instance.toolTips[i].getToolView(activity);
                    if(toolTipView.getParent() != null) {
                        ViewGroup parent = (ViewGroup)toolTipView.getParent();
                        parent.removeView(toolTipView);
                    }
                }
            }
        }
    }

    /**
     * Adds a tooltip view to the Activity
     * @param activity
     * @param toolTipView
     */
    private static void addToolView(Activity activity, ToolTipView toolTipView) {
        // The search starts above the content view and returns the nearest FrameLayout ancestor,
        // never the content view itself.
        FrameLayout mainFrame = getParentFramelayout(activity.findViewById(android.R.id.content));
        // If the view is already in this frame, it is left alone and onSetUpLayout does not run
        // again.
        if (mainFrame != null && mainFrame != toolTipView.getParent()) {
            // A view can have only one parent; addView on a view that is still attached elsewhere
            // throws IllegalStateException.
            if (toolTipView.getParent() != null) {
                ViewGroup parentView = (ViewGroup) toolTipView.getParent();
                parentView.removeView(toolTipView);
            }
            mainFrame.addView(toolTipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Elevation plus bringToFront keeps the tooltip drawn above the activity's own views.
            toolTipView.setElevation(24f);
            toolTipView.bringToFront();
            // Runs each time the view moves into a different frame, not only once per view.
            toolTipView.onSetUpLayout();
        }
    }

    /**
     * Given a view, determine the frame layout it is a part of
     * @param view
     */
    private static FrameLayout getParentFramelayout(View view) {
        // Returns null when the chain reaches a parent that is not a View, for example the view
        // root, before any FrameLayout is found.
        if (view != null && view.getParent() != null && view.getParent() instanceof View) {
            View parentView = (View) view.getParent();
            if (parentView instanceof FrameLayout) {
                return (FrameLayout) parentView;
            } else {
                return getParentFramelayout(parentView);
            }
        }
        return null;
    }

    /**
     * Interface for ToolTip classes.
     */
    public interface ToolTip {
        /**
         * Returns the ToolTipView that should be added to the activity if this
         * ToolTip class has been activated
         * @param context
         */
        ToolTipView getToolView(Context context);
    }

    /**
     * Base class of a tooltip. This tooltip is automatically added to whichever activity
     * ToolTipManager.createToolTips is called on, allowing this view to float above your
     * views and remain on every page of the application.
     *
     * This class handles creating the onDestroy and onResume call backs as well as allowing the tool tip to be dragged
     */
    public abstract static class ToolTipView extends FrameLayout implements LifecycleObserver {

        /**
         * Registers for lifecycle callbacks only when the context is a LifecycleOwner; otherwise
         * the ON_RESUME and ON_DESTROY methods never run.
         */
        public ToolTipView(Context context) {
            super(context);
            if (context instanceof LifecycleOwner) {
                ((LifecycleOwner) context).getLifecycle().addObserver(this);
            }
        }

        /**
         * Initializes the layout of the ToolTipView. Call this in the constructor
         * of the implementing class
         * @param layoutID
         */
        protected void setLayout(int layoutID) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the root's XML layout params are dropped and
            // WRAP_CONTENT is supplied on the next line.
            View view = inflater.inflate(layoutID, null, false);
            addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setToLastPoint();
        }

        /**
         * Using the hash map of points stored of where each tooltip was last at,
         * set the object at that location
         */
        private void setToLastPoint() {
            // Positions are keyed by concrete subclass, so all instances of one tooltip type share
            // a single saved location.
            Point p = _instance.toolPoint.get(getClass());
            if (p != null) {
                setPoint(p.x, p.y);
            }
        }

        /**
         * Method to be called on when setting up various onclick/onTouch listeners of the button
         * on the inflated xml
         */
        abstract void onSetUpLayout();

        /**
         * Restores the saved position when the owning activity resumes.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void startCamera() {
            setToLastPoint();
        }

        /**
         * Offset from the finger's raw screen position to the view's position, captured on
         * ACTION_DOWN. Keeping it stops the view from jumping so its corner is under the finger.
         */
        float dX, dY;
        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            final int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Example: view at x 100 and touch at raw x 130 gives dX -30; a later move to
                    // raw x 200 places the view at 170.
                    dX = getX() - motionEvent.getRawX();
                    dY = getY() - motionEvent.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float newX = motionEvent.getRawX() + dX;
                    float newY = motionEvent.getRawY() + dY;

                    // Remove view at the point and put it at a different point in the map
                    setPoint(newX, newY);
                    _instance.toolPoint.remove(getClass());
                    // The position is truncated to int pixels when stored.
                    _instance.toolPoint.put(getClass(), new Point((int) newX, (int) newY));
                    break;
                }
                // Returning true on ACTION_DOWN is what lets ACTION_MOVE events arrive. Up, cancel
                // and other actions are reported as not handled.
                default:
                    return false;
            }
            return true;
        }

        /**
         * Set the point the view will reside
         * @param x
         * @param y
         */
        private void setPoint(float x, float y) {
            // Duration 0 moves the view immediately through its x and y properties.
            this.animate()
                    .x(x)
                    .y(y)
                    .setDuration(0)
                    .start();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            //Templated method
        }
    }
}
