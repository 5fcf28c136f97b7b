/*
 * Turns Android views, and a map fragment, into engine control wrappers keyed by their Android id,
 * and hands them back under whichever control interface the caller asks for. Views are registered
 * through addControl, which picks a wrapper from the runtime type, or through one of the dedicated
 * add methods when the caller already knows the kind. The typed accessors then look the id up and
 * cast the stored wrapper. The id map is the only shared state: resetControls walks every stored
 * wrapper, while the alert, loading and progress factories build fresh objects that are never
 * stored.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ComboBoxControl;
import com.raldelio.ondagocommon.ui.control.DateTimePickerControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.HorizontalLayoutControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.ImageGalleryControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LinearLayoutControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.MapControl;
import com.raldelio.ondagocommon.ui.control.NativeControl;
import com.raldelio.ondagocommon.ui.control.PictogramListControl;
import com.raldelio.ondagocommon.ui.control.RatingControl;
import com.raldelio.ondagocommon.ui.control.RectangleAreaSelectorControl;
import com.raldelio.ondagocommon.ui.control.SearchControl;
import com.raldelio.ondagocommon.ui.control.SeekBarControl;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.raldelio.ondagocommon.ui.control.SingleSelectorControl;
import com.raldelio.ondagocommon.ui.control.SwitchControl;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;
import com.raldelio.ondagocommon.ui.control.VerticalLayoutControl;
import com.raldelio.ondagocommon.ui.control.VideoControl;
import com.raldelio.ondagocommon.ui.control.WebControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.mapbox.mapboxsdk.maps.MapView;
import com.zaltavik.ondago.engine.ui.control.map.MapViewControlImpl;
import com.zaltavik.ondago.engine.ui.control.mapbox.MapboxMapControlImpl;
import com.zaltavik.ondago.engine.ui.control.verticalscrolllayout.VerticalScrollLayoutControlImpl;
import com.zaltavik.ondago.engine.ui.control.view.DateTimePicker;
import com.zaltavik.ondago.engine.ui.control.view.RectangleAreaSelectorView;
import com.zaltavik.ondago.engine.ui.control.view.SingleSelectorView;
import com.zaltavik.ondago.engine.ui.control.view.imagegallery.ImageGalleryView;
import com.zaltavik.ondago.engine.ui.view.FrameButton;
import com.zaltavik.ondago.ui.component.ThreeStateSwitch;
import com.xw.repo.BubbleSeekBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages all the controls for a UI.
 */
public class NativeControlImplManager {
    /**
     * One wrapper per Android id; registering the same id again replaces the earlier wrapper,
     * because a HashMap keeps one value per key. A lookup for an id that was never registered
     * returns null, and the typed accessors pass that null on.
     */
    private Map<Integer, NativeControl> controlsByIds = new HashMap<>();

    /**
     * Adds a control to the UI.
     */
    public void addControl(Integer androidId, Object view) {
        // The chain is order-sensitive because the first matching instanceof wins, so each
        // subclass has to be tested before its superclass. For example, EditText and Button extend
        // TextView, ImageButton extends ImageView, and SeekBar and RatingBar extend ProgressBar;
        // moving the TextView or ProgressBar test higher would wrap those views in the wrong
        // control. The parameter is Object rather than View so that a SupportMapFragment, which is
        // not a view, can be registered as well.
        if(view instanceof MapView) {
            controlsByIds.put(androidId, new MapboxMapControlImpl((MapView) view));
        } else if(view instanceof SingleSelectorView) {
            controlsByIds.put(androidId, new SingleSelectorControlImpl((SingleSelectorView) view));
        } else if(view instanceof SwitchCompat) {
            controlsByIds.put(androidId, new SwitchCompatControlImpl((SwitchCompat) view));
        } else if(view instanceof ThreeStateSwitch) {
            controlsByIds.put(androidId, new ThreeStateSwitchControlImpl((ThreeStateSwitch) view));
        } else if(view instanceof Switch) {
            controlsByIds.put(androidId, new SwitchControlImpl((Switch) view));
        } else if(view instanceof SearchView) {
            controlsByIds.put(androidId, new SearchViewTextInputControlImpl((SearchView) view));
        } else if(view instanceof Button) {
            controlsByIds.put(androidId, new ButtonControlImpl((Button) view));
        } else if(view instanceof EditText) {
            controlsByIds.put(androidId, new TextInputControlImpl((EditText) view));
        } else if(view instanceof TabLayout) {
            controlsByIds.put(androidId, new TabLayoutTabControlImpl((TabLayout) view));
        } else if(view instanceof TabHost) {
            controlsByIds.put(androidId, new TabHostTabControlImpl((TabHost) view));
        } else if(view instanceof ImageButton) {
            controlsByIds.put(androidId, new ImageButtonControlImpl((ImageButton) view));
        } else if(view instanceof ImageView) {
            controlsByIds.put(androidId, new ImageControlImpl((ImageView) view));
        } else if(view instanceof TextView) {
            controlsByIds.put(androidId, new LabelControlImpl((TextView) view));
        } else if(view instanceof Spinner) {
            controlsByIds.put(androidId, new ComboBoxControlImpl((Spinner) view));
        } else if(view instanceof ListView) {
            controlsByIds.put(androidId, new SimpleListControlImpl((ListView) view));
        } else if(view instanceof WebView) {
            controlsByIds.put(androidId, new WebControlImpl((WebView) view));
        } else if(view instanceof DateTimePicker) {
            controlsByIds.put(androidId, new DateTimePickerControlImpl((DateTimePicker) view));
        } else if(view instanceof ImageGalleryView) {
            controlsByIds.put(androidId, new ImageGalleryControlImpl((ImageGalleryView) view));
        } else if(view instanceof RatingBar) {
            controlsByIds.put(androidId, new RatingControlImpl((RatingBar) view));
        } else if(view instanceof RectangleAreaSelectorView) {
            controlsByIds.put(androidId, new RectangleAreaSelectorControlImpl((RectangleAreaSelectorView) view));
        } else if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout)view;
            // Orientation picks the wrapper: HORIZONTAL gives a horizontal layout control, and
            // every other value, which in practice is VERTICAL, gives a vertical one.
            if (layout.getOrientation() == LinearLayout.HORIZONTAL) {
                controlsByIds.put(androidId, new HorizontalLayoutControlImpl(layout));
            } else {
                controlsByIds.put(androidId, new VerticalLayoutControlImpl(layout));
            }
        } else if(view instanceof ViewGroup) {
            controlsByIds.put(androidId, new GroupControlImpl((ViewGroup) view));
        } else if(view instanceof SeekBar) {
            controlsByIds.put(androidId, new SeekBarControlImpl((SeekBar) view));
        } else if(view instanceof BubbleSeekBar) {
            controlsByIds.put(androidId, new BubbleSeekBarControlImpl((BubbleSeekBar) view));
        } else if(view instanceof ProgressBar) {
            controlsByIds.put(androidId, new ProgressBarLoadingIndicatorControlImpl((ProgressBar) view));
        } else if(view instanceof FrameButton) {
            controlsByIds.put(androidId, new FrameButtonControlImpl((FrameButton) view));
        } else if(view instanceof SupportMapFragment) {
            controlsByIds.put(androidId, new MapViewControlImpl((SupportMapFragment) view));
        } else if(view instanceof VideoView) {
            controlsByIds.put(androidId, new VideoControlImpl((VideoView) view));
        } else {
            // A null view matches none of the instanceof tests. It therefore reaches this line,
            // where view.getClass() throws a NullPointerException instead of this RuntimeException
            // with the type name.
            throw new RuntimeException("Unsupported control type: " + view.getClass().getName());
        }
        // Each wrapper created here is reset straight after it is stored, so a newly registered
        // control starts from its reset state. The other add methods skip this step.
        controlsByIds.get(androidId).reset();
    }

    /**
     * Adds a list control to the UI.
     */
    public void addListControl(Integer androidId, View view) {
        // Only ListView and RecyclerView are accepted; any other view falls through both tests,
        // nothing is stored, and a later listControl lookup for that id returns null. A ListView
        // registered here gets a ListControlImpl, whereas addControl would give it a
        // SimpleListControlImpl.
        if (view instanceof ListView) {
            controlsByIds.put(androidId, new ListControlImpl<>((ListView)view));
        } else if (view instanceof RecyclerView) {
            controlsByIds.put(androidId, new RecyclerViewListControlImpl<>((RecyclerView)view));
        }
    }

    /**
     * Adds a group control to the UI.
     */
    public void addGroupControl(Integer androidId, View view) {
        // A ViewGroup becomes a group wrapper. A ConstraintLayout Group is a View but not a
        // ViewGroup, so it reaches the second branch and gets its own wrapper. Any other view is
        // ignored without an error.
        if (view instanceof ViewGroup) {
            controlsByIds.put(androidId, new GroupControlImpl((ViewGroup)view));
        } else if (view instanceof Group) {
            controlsByIds.put(androidId, new ConstraintGroupControlImpl((Group)view));
        }
    }

    /**
     * Adds a vertical scroll layout control to the UI.
     */
    public void addVerticalScrollLayout(Integer androidId, View view) {
        // The cast requires a RecyclerView; any other view throws ClassCastException here, before
        // anything is stored.
        controlsByIds.put(androidId, new VerticalScrollLayoutControlImpl((RecyclerView)view));
    }

    /**
     * Adds a linear layout control to the UI.
     */
    public void addLinearLayoutControl(Integer androidId, LinearLayout view) {
        controlsByIds.put(androidId, new LinearLayoutControlImpl(view));
    }

    /**
     * Adds a pictogram list control to the UI.
     */
    public void addPictogramListControl(Integer androidId, View view) {
        // As above, a view that is not a LinearLayout fails the cast and leaves the map unchanged.
        controlsByIds.put(androidId, new PictogramListControlImpl((LinearLayout)view));
    }

    /**
     * Resets all the controls in the UI.
     */
    public void resetControls() {
        // Only wrappers held in the map are reset, in HashMap iteration order, which is
        // unspecified. Controls returned by the new... factories are never stored, so they are not
        // reached.
        for(NativeControl nc : controlsByIds.values()) {
            nc.reset();
        }
    }

    /**
     * Each typed accessor looks up the id and casts the result. An unknown id yields null, while a
     * stored wrapper that does not implement the requested interface throws ClassCastException at
     * the cast.
     */
    public LabelControl labelControl(Integer androidId) {
        return (LabelControl)controlsByIds.get(androidId);
    }


    public ButtonControl buttonControl(Integer androidId) {
        return (ButtonControl)controlsByIds.get(androidId);
    }


    /**
     * Returns the same interface as buttonControl; which wrapper comes back depends only on what
     * was registered under the id.
     */
    public ButtonControl imageButtonControl(Integer androidId) {
        return (ButtonControl)controlsByIds.get(androidId);
    }

    public TabControl tabControl(Integer androidId) {
        return (TabControl) controlsByIds.get(androidId);
    }


    public TextInputControl textInputControl(Integer androidId) {
        return (TextInputControl)controlsByIds.get(androidId);
    }


    public ImageControl imageControl(Integer androidId) {
        return (ImageControl) controlsByIds.get(androidId);
    }


    public ComboBoxControl comboBoxControl(Integer androidId) {
        return (ComboBoxControl) controlsByIds.get(androidId);
    }


    public SwitchControl switchControl(Integer androidId) {
        return (SwitchControl) controlsByIds.get(androidId);
    }


    public ThreeStateSwitchControl threeStateSwitchControl(Integer androidId) {
        return (ThreeStateSwitchControl) controlsByIds.get(androidId);
    }


    public SimpleListControl simpleListControl(Integer androidId) {
        return (SimpleListControl) controlsByIds.get(androidId);
    }


    public GroupControl groupControl(Integer androidId) {
        return (GroupControl) controlsByIds.get(androidId);
    }


    public WebControl webControl(Integer androidId) {
        return (WebControl) controlsByIds.get(androidId);
    }


    public ListControl listControl(Integer androidId) {
        return (ListControl) controlsByIds.get(androidId);
    }


    public MapControl mapControl(Integer androidId) { return (MapControl) controlsByIds.get(androidId); }

    public VideoControl videoControl(Integer androidId) { return (VideoControl) controlsByIds.get(androidId); }

    public HorizontalLayoutControl horizontalLayoutControl(Integer androidId) {
        return (HorizontalLayoutControl)controlsByIds.get(androidId);
    }

    public VerticalLayoutControl verticalLayoutControl(Integer androidId) {
        return (VerticalLayoutControl)controlsByIds.get(androidId);
    }

    public DateTimePickerControl dateTimePickerControl(Integer androidId) {
        return (DateTimePickerControl)controlsByIds.get(androidId);
    }

    public VerticalScrollLayoutControl verticalScrollLayoutControl(Integer androidId) {
        return (VerticalScrollLayoutControl)controlsByIds.get(androidId);
    }


    /**
     * Each factory in this group builds a new control per call and keeps no reference to it, so
     * the caller owns it and resetControls never touches it.
     */
    public AlertWithInputControlImpl newAlertWithInputControl(Context context) {
        return new AlertWithInputControlImpl(context);
    }


    public AlertWithOkButtonControlImpl newAlertWithOkButtonControl(Context context) {
        return new AlertWithOkButtonControlImpl(context);
    }


    public AlertWithYesNoButtonControl newAlertWithYesNoButtonControl(Context context) {
        return new AlertWithYesNoButtonControlImpl(context);
    }


    public AlertWithButtonsControl newAlertWithButtonsControl(Context context) {
        return new AlertWithButtonsControlImpl(context);
    }


    public LoadingIndicatorControlImpl newLoadingIndicatorControl(Context context) {
        return new LoadingIndicatorControlImpl(context);
    }

    /**
     * Returns the concrete wrapper class rather than an interface. A plain ProgressBar passed to
     * addControl ends up here, but SeekBar and RatingBar views do not, because earlier branches
     * match them first.
     */
    public ProgressBarLoadingIndicatorControlImpl loadingIndicatorControl(Integer androidId) {
        return (ProgressBarLoadingIndicatorControlImpl)controlsByIds.get(androidId);
    }

    public SeekBarControl seekBarControl(Integer androidId) {
        return (SeekBarControl) controlsByIds.get(androidId);
    }


    public ProgressIndicatorControlImpl newProgressIndicatorControl(Context context) {
        return new ProgressIndicatorControlImpl(context);
    }

    public SearchControl searchControl(Integer androidId) {
        return (SearchControl) controlsByIds.get(androidId);
    }


    public SingleSelectorControl singleSelectorControl(Integer androidId) {
        return (SingleSelectorControl) controlsByIds.get(androidId);
    }


    public ImageGalleryControl imageGalleryControl(Integer androidId) {
        return (ImageGalleryControl) controlsByIds.get(androidId);
    }

    public PictogramListControl pictogramListControl(Integer androidId) {
        return (PictogramListControl)controlsByIds.get(androidId);
    }

    public RatingControl ratingControl(Integer androidId) { return (RatingControl)controlsByIds.get(androidId); }

    public NewMapControl newMapControl(Integer androidId) { return (NewMapControl)controlsByIds.get(androidId); }


    public RectangleAreaSelectorControl rectangleAreaSelectorControl(Integer androidId) {
        return (RectangleAreaSelectorControl) controlsByIds.get(androidId);
    }

    /**
     * Pairs with addLinearLayoutControl. A LinearLayout passed to addControl is instead stored as
     * a horizontal or vertical layout control, which this cast may not accept.
     */
    public LinearLayoutControl linearLayoutControl(Integer androidId) { return (LinearLayoutControl)controlsByIds.get(androidId); }

}
