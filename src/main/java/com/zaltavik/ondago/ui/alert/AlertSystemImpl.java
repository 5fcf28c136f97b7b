/*
 * Implements AlertSystem for Android. Toast alerts are built as SuperActivityToast objects on the
 * current activity and shown on the main thread, and the create methods return dialog-style
 * controls. showToastAlert returns an AlertImpl holding the toast, which the caller later passes
 * to dismissAlert to close it. The current activity is read from the OndagoApplication singleton
 * on every call, so an alert or control is bound to whichever activity was current when it was
 * made.
 */
package com.zaltavik.ondago.ui.alert;

import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.alert.AlertSystem;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithSingleSelectorControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.ui.control.AlertWithButtonsControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithCoordinatesInputControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithInputControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithSingleSelectorControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithYesNoButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.LoadingIndicatorControlImpl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;

@Deprecated
public class AlertSystemImpl implements AlertSystem
{
    /**
     * Wraps the toast so dismissAlert can reach it through the generic Alert type.
     */
    private static class AlertImpl implements AlertManager.Alert
    {
        private SuperActivityToast toast;

        public AlertImpl( SuperActivityToast toast )
        {
            this.toast = toast;
        }

        public SuperActivityToast getToast()
        {
            return toast;
        }
    }

    @Override
    public AlertManager.Alert showToastAlert( String message, AlertManager.Duration duration, AlertManager.Style style )
    {

        final BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();

        // Stays null when there is no current activity, so the caller gets null and no toast is
        // built.
        AlertImpl result = null;

        if ( activity != null )
        {
            SuperActivityToast toast;

            if ( style == AlertManager.Style.PROGRESS )
            {
                // Type 3 is the progress toast type
                toast = new SuperActivityToast( activity, 3 );
            }
            else
            {
                toast = new SuperActivityToast( activity );
            }

            toast.setText( message );

            // Durations are in milliseconds
            switch ( duration )
            {
                case SHORT:
                {
                    toast.setDuration( 2000 );
                    break;
                }
                case MEDIUM:
                {
                    toast.setDuration( 2750 );
                    break;
                }
                case LONG:
                {
                    toast.setDuration( 3500 );
                    break;
                }
                // INFINITE sets indeterminate instead of a duration, so closing the toast is left
                // to dismissAlert.
                case INFINITE:
                {
                    toast.setIndeterminate( true );
                    break;
                }
                // Any other value falls back to the same length as MEDIUM.
                default:
                {
                    toast.setDuration( 2750 );
                    break;
                }
            }

            switch ( style )
            {
                // PROGRESS already chose the toast type at creation and also gets an indeterminate
                // progress indicator here; other styles need no extra setup.
                case PROGRESS:
                {
                    toast.setProgressIndeterminate( true );
                    break;
                }

                default:
                {
                    break;
                }
            }

            // A final copy for the anonymous Runnable to capture.
            final SuperActivityToast fToast = toast;

            // Showing is posted to the main looper, so this method can be called from a background
            // thread; the handle is returned before the toast actually appears.
            AsyncUtils.runOnMainThread( new Runnable()
            {
                @Override
                public void run()
                {
                    fToast.show();
                }
            }, activity );

            result = new AlertImpl( fToast );
        }

        return result;
    }

    @Override
    public void dismissAlert( final AlertManager.Alert alert )
    {
        // Alerts of other types, and null, fail the instanceof check and are ignored.
        if ( alert instanceof AlertImpl )
        {
            // The activity serves only as the Context for reaching the main looper; if there is
            // none, runOnMainThread drops the request and the toast is not dismissed.
            final BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();

            AsyncUtils.runOnMainThread( new Runnable()
            {
                @Override
                public void run()
                {
                    ( ( AlertImpl ) alert ).getToast().dismiss();
                }
            }, activity );

        }
    }

    @Override
    public AlertWithOkButtonControl createAlertWithOkButton()
    {
        // Each control factory binds to the activity that is current at the moment of the call.
        return new AlertWithOkButtonControlImpl( OndagoApplication.sharedInstance().getCurrentActivity() );
    }

    @Override
    public AlertWithYesNoButtonControl createAlertWithYesNoButtons()
    {
        return new AlertWithYesNoButtonControlImpl( OndagoApplication.sharedInstance().getCurrentActivity() );
    }

    @Override
    public AlertWithButtonsControl createAlertWithButtons()
    {
        return new AlertWithButtonsControlImpl( OndagoApplication.sharedInstance().getCurrentActivity() );
    }

    @Override
    public LoadingIndicatorControl createLoadingIndicatorControl()
    {
        return new LoadingIndicatorControlImpl( OndagoApplication.sharedInstance().getCurrentActivity() );
    }

    @Override
    public < VALUE_TYPE > AlertWithSingleSelectorControl< VALUE_TYPE > createAlertWithSingleSelectorControl()
    {
        // This control is built without an activity reference.
        return new AlertWithSingleSelectorControlImpl< VALUE_TYPE >();
    }

    @Override
    public AlertWithInputControl createAlertWithInputControl( boolean forPassword )
    {
        AlertWithInputControlImpl alert = new AlertWithInputControlImpl( OndagoApplication.sharedInstance().getCurrentActivity() );
        // Only the password flag is set here, while the max-length variant below sets only the
        // length.
        alert.setForPassword( forPassword );
        return alert;
    }

    @Override
    public AlertWithInputControl createAlertWithMaxLengthInputControl( int maxLength )
    {
        AlertWithInputControlImpl alert = new AlertWithInputControlImpl( OndagoApplication.sharedInstance().getCurrentActivity() );
        alert.setMaxLength( maxLength );
        return alert;
    }

    @Override
    public AlertWithInputControl createAlertWithCoordinatesInputControl()
    {
        return new AlertWithCoordinatesInputControlImpl( OndagoApplication.sharedInstance().getCurrentActivity() );
    }
}
