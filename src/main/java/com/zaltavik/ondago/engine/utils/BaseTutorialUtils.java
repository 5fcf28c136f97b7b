/*
 * Builds a NativeTutorialPage from a TutorialPage. Each set text field is resolved to a string
 * through the engine's resource manager, and each set image field is resolved to a resource id
 * through the engine's bitmap factory. Both come from the OndagoApplication singleton, so the
 * engine must be set up before toUIPage is called.
 */
package com.zaltavik.ondago.engine.utils;

import com.raldelio.ondagocommon.application.tutorial.base.TutorialPage;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.shared.mobile.application.base.tutorial.NativeTutorialPage;

/**
 * Converts a TutorialPage to a native UI tutorial page.
 */
@Deprecated
public class BaseTutorialUtils
{
    public static NativeTutorialPage toUIPage( TutorialPage basePage )
    {
        ResourceManager resourceManager = OndagoApplication.sharedInstance().getEngine().resourceManager();
        GenericBitmapFactory bitmapFactory = OndagoApplication.sharedInstance().getEngine().genericBitmapFactory();
        NativeTutorialPage uiPage = new NativeTutorialPage();

        // Each field is copied only when its source value is non-null; null fields keep whatever
        // the new NativeTutorialPage holds by default.
        if ( basePage.getTitle() != null )
        {
            uiPage.setTitle( resourceManager.getString( basePage.getTitle() ) );
        }

        if ( basePage.getDescription() != null )
        {
            uiPage.setDescription( resourceManager.getString( basePage.getDescription() ) );
        }

        if ( basePage.getActionButtonLabel() != null )
        {
            uiPage.setActionButtonLabel( resourceManager.getString( basePage.getActionButtonLabel() ) );
        }

        if ( basePage.getMainImage() != null )
        {
            // The cast assumes the factory returns a GenericBitmapImpl; any other GenericBitmap
            // type throws ClassCastException. The same create, cast and getResourceId step repeats
            // for the other three images.
            uiPage.setMainImage( ( ( GenericBitmapImpl ) bitmapFactory.createFromResource( basePage.getMainImage() ) ).getResourceId() );
        }

        if ( basePage.getStepImage() != null )
        {
            uiPage.setStepImage( ( ( GenericBitmapImpl ) bitmapFactory.createFromResource( basePage.getStepImage() ) ).getResourceId() );
        }

        if ( basePage.getLeftActionButtonImage() != null )
        {
            uiPage.setLeftActionButtonImage( ( ( GenericBitmapImpl ) bitmapFactory.createFromResource( basePage.getLeftActionButtonImage() ) ).getResourceId() );
        }

        if ( basePage.getRightActionButtonImage() != null )
        {
            uiPage.setRightActionButtonImage( ( ( GenericBitmapImpl ) bitmapFactory.createFromResource( basePage.getRightActionButtonImage() ) ).getResourceId() );
        }

        return uiPage;
    }
}
