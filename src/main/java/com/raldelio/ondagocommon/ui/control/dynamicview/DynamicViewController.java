/*
 * Loads a dynamic view definition by id, builds its control tree inside the host view's container,
 * and lets scripts in that view save the user's text input to Firebase. setup asks the datasource
 * for the model, creates a script context and registers a saveDynamicViewContent function on it.
 * It then has DynamicViewFactory build the controls. When a script calls that function, the
 * controller walks the container's control tree, collects identified text inputs into a JSON map
 * and checks mandatory fields. It then writes the map under the current view id and user id. Alert
 * texts for each outcome are read from script context values.
 */
package com.raldelio.ondagocommon.ui.control.dynamicview;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.client.routedesbieres.RouteDesBieresScriptContext;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.database.firebase.FirebaseQueryBuilder;
import com.raldelio.ondagocommon.datasource.DynamicViewDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.dynamicview.DynamicView;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.script.ScriptContext;
import com.raldelio.ondagocommon.script.ScriptExecutorFunctionProvider;
import com.raldelio.ondagocommon.script.ScriptFunction;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ContainerControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.NativeControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.user.UserManager;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.List;

public class DynamicViewController {
    private final DynamicViewControllerView view;
    private final DynamicViewFactory dynamicViewFactory;
    private final DynamicViewDatasource dynamicViewDatasource;
    private final AsyncManager asyncManager;
    private final AuthenticationManager authenticationManager;
    private final UserManager userManager;
    private final FirebaseManager firebaseManager;
    private final SettingsManager settingsManager;
    private final NavigationManager navigationManager;

    /**
     * Id of the view whose controls are shown, used as a path segment when saving. It is null
     * until a load succeeds. It already holds the new id while the new tree is being built.
     */
    private String dynamicViewId;

    public DynamicViewController(DynamicViewControllerView view,
                                 DynamicViewFactory dynamicViewFactory,
                                 DynamicViewDatasource dynamicViewDatasource,
                                 AsyncManager asyncManager,
                                 AuthenticationManager authenticationManager,
                                 UserManager userManager,
                                 FirebaseManager firebaseManager,
                                 SettingsManager settingsManager,
                                 NavigationManager navigationManager) {
        this.view = view;
        this.dynamicViewFactory = dynamicViewFactory;
        this.dynamicViewDatasource = dynamicViewDatasource;
        this.asyncManager = asyncManager;
        this.authenticationManager = authenticationManager;
        this.userManager = userManager;
        this.firebaseManager = firebaseManager;
        this.settingsManager = settingsManager;
        this.navigationManager = navigationManager;
    }

    /**
     * Asynchronous: the container changes only inside the datasource callback. A null model leaves
     * both the content and dynamicViewId untouched. A load failure clears the container but leaves
     * dynamicViewId unchanged.
     */
    public void setup(String dynamicViewId) {
        dynamicViewDatasource.loadDynamicView(dynamicViewId, new DynamicViewDatasource.DynamicViewLoadedCallback() {
            @Override
            public void handleSuccess(DynamicView dynamicView) {
                if (dynamicView != null) {
                    // Keep the previous id so it can be restored if building fails. The new id is
                    // stored first, so a save started while the tree is being built already
                    // targets it.
                    String shownDynamicViewId = DynamicViewController.this.dynamicViewId;
                    DynamicViewController.this.dynamicViewId = dynamicViewId;

                    if (dynamicView.getTitle() != null) {
                        // The title is a per-language value; the entry for the content display
                        // language is shown.
                        view.setTitle(dynamicView.getTitle().get(settingsManager.getContentDisplayLanguage()));
                    }

                    ScriptContext scriptContext = newScriptContext(dynamicView);

                    // The provider is attached before createControl, so the save function is
                    // registered before any script runs while the controls are being built.
                    scriptContext.setFunctionProvider(new FunctionProvider(dynamicView, view.dynamicViewContainer(), scriptContext));

                    NativeControl dynamicViewControl = dynamicViewFactory.createControl(dynamicView, scriptContext);

                    // The factory returns null for a model type it does not recognise. In that
                    // case the old controls stay on screen and the id reverts, so it still matches
                    // what is displayed.
                    if (dynamicViewControl != null) {
                        view.dynamicViewContainer().removeAllChildren();
                        view.dynamicViewContainer().addChild(dynamicViewControl);
                    } else {
                        DynamicViewController.this.dynamicViewId = shownDynamicViewId;
                    }
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                // On failure the old content is removed, leaving an empty container.
                view.dynamicViewContainer().removeAllChildren();
            }
        });
    }

    /**
     * Protected so a subclass can supply another context. Only the exact custom context id checked
     * here gets a RouteDesBieresScriptContext set up with the managers. Any other id, or none,
     * gets a plain ScriptContext.
     */
    protected ScriptContext newScriptContext(DynamicView dynamicView) {
        String customContextId = dynamicView.getCustomContextId();

        if (customContextId != null && "LaRouteDesBieresDeLEstDuQuebec".equals(customContextId)) {
            RouteDesBieresScriptContext context = new RouteDesBieresScriptContext();

            context.setup("LaRouteDesBieresDeLEstDuQuebec", asyncManager, authenticationManager, userManager, firebaseManager, settingsManager);

            return context;
        }

        return new ScriptContext();
    }

    /**
     * Binds the save function to one loaded model, its container and its context. A script running
     * in that context therefore saves the controls of that container, read at the moment of the
     * call.
     */
    private class FunctionProvider implements ScriptExecutorFunctionProvider {
        private final DynamicView dynamicView;
        private final GroupControl viewContainer;
        private final ScriptContext scriptContext;

        public FunctionProvider(DynamicView dynamicView, GroupControl viewContainer, ScriptContext scriptContext) {
            this.dynamicView = dynamicView;
            this.viewContainer = viewContainer;
            this.scriptContext = scriptContext;
        }

        @Override
        public List<ScriptFunction> getFunctions() {
            // handleCall takes no arguments, so the save relies only on the state bound in the
            // provider.
            return ArrayUtils.newList(new ScriptFunction("saveDynamicViewContent", new ScriptFunction.ScriptFunctionCallback() {
                @Override
                public void handleCall() {
                    saveDynamicViewContent(dynamicView, viewContainer, scriptContext);
                }
            }));
        }
    }

    /**
     * The record holds userId (only when signed in), timestamp in epoch milliseconds, and one
     * entry per identified text input. All of these share one flat map, so a later put with the
     * same key replaces an earlier value.
     */
    private void saveDynamicViewContent(DynamicView dynamicView, GroupControl viewContainer, ScriptContext scriptContext) {
        JSONMap jsonMap = new SimpleJSONMap();

        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();

        if (authenticatedUser != null) {
            jsonMap.put("userId", authenticatedUser.getUID());
        }

        jsonMap.put("timestamp", System.currentTimeMillis());
        // The walk collects every field even when a mandatory one is empty; the flag only decides
        // whether a write happens.
        boolean areMandatoryFieldsFilled = addDynamicViewFieldValueToJSON(viewContainer.getChildren(), jsonMap);

        // Missing mandatory input stops the save before any write. The alert appears only if the
        // context defines at least one of the two strings; otherwise the user gets no feedback.
        if (!areMandatoryFieldsFilled) {
            String title = (String) scriptContext.getValue("dynamic_view_save_missing_mandatory_field_title");
            String content = (String) scriptContext.getValue("dynamic_view_save_missing_mandatory_field_content");

            if (title != null || content != null) {
                view.alertControl().show(title, content);
            }
        } else if (authenticatedUser != null) {
            // With every mandatory field filled but no signed-in user, nothing is written and no
            // alert is shown. The record goes to /dynamicViewValues/<view id>/<uid>, so each user
            // has one path per view.
            FirebaseQuery query = FirebaseQueryBuilder.create()
                    .write("/dynamicViewValues/" + dynamicViewId + "/" + authenticatedUser.getUID(), jsonMap)
                    .build();

            firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
                @Override
                public void handleQuerySucceeded() {
                    // The close listener is set before the alert is shown, so dismissing the
                    // success alert navigates back. If neither text is defined, no alert appears
                    // and no navigation happens.
                    view.alertControl().setOnCloseListener(new AlertWithOkButtonControl.OnCloseListener() {
                        @Override
                        public void handleClose() {
                            navigationManager.navigateBack(null);
                        }
                    });

                    String title = (String) scriptContext.getValue("dynamic_view_save_completed_title");
                    String content = (String) scriptContext.getValue("dynamic_view_save_completed_content");

                    if (title != null || content != null) {
                        view.alertControl().show(title, content);
                    }
                }

                @Override
                public void handleQueryFailed(OndagoError error) {
                    // On failure, the failure texts are shown and the screen stays open; no close
                    // listener is set here.
                    String title = (String) scriptContext.getValue("dynamic_view_save_failed_title");
                    String content = (String) scriptContext.getValue("dynamic_view_save_failed_content");

                    if (title != null || content != null) {
                        view.alertControl().show(title, content);
                    }
                }
            });
        }
    }

    /**
     * Depth-first walk. Text inputs with an id add their text, which may be null. ContainerControl
     * children are recursed into, and other controls are ignored. Returns false if any identified
     * mandatory input is null or empty. For example, an empty mandatory input two containers deep
     * makes the innermost call return false, and that result propagates up. Inputs without an id
     * are neither saved nor checked.
     */
    private boolean addDynamicViewFieldValueToJSON(List<NativeControl> children, JSONMap jsonMap) {
        boolean areAllMandatoryFieldsFilled = true;

        if (children != null) {
            for (NativeControl child : children) {
                if (child instanceof TextInputControl) {
                    TextInputControl textInputControl = (TextInputControl) child;

                    String fieldId = textInputControl.getId();

                    if (fieldId != null) {
                        String value = textInputControl.getText();

                        if (textInputControl.isMandatory() && (value == null || value.isEmpty())) {
                            areAllMandatoryFieldsFilled = false;
                        }

                        jsonMap.put(fieldId, value);
                    }
                } else if (child instanceof ContainerControl) {
                    ContainerControl containerControl = (ContainerControl) child;

                    boolean areSubFieldsFilled = addDynamicViewFieldValueToJSON(containerControl.getChildren(), jsonMap);

                    // Once false, the flag stays false, so a later complete container cannot reset
                    // it.
                    if (areAllMandatoryFieldsFilled) {
                        areAllMandatoryFieldsFilled = areSubFieldsFilled;
                    }
                }
            }
        }

        return areAllMandatoryFieldsFilled;
    }

    /**
     * Host screen contract. dynamicViewContainer is called several times per load, and its result
     * is captured for saving, so it should return the same instance each time.
     */
    public interface DynamicViewControllerView {
        void setTitle(String text);
        GroupControl dynamicViewContainer();
        AlertWithOkButtonControl alertControl();
    }
}
