/*
 * Shows one tab of external HTML content in a WebView, with the content chosen by the content
 * display language. newInstance packs the resource and an optional map object into the arguments,
 * onCreate reads them back, and onViewCreated sets up the WebView and loads the page. A URL
 * resource, or a file with no map object, is loaded directly. A file with a map object is read as
 * text, its url, phone and email tokens become links, other tokens are resolved against the
 * object, two float styles are flattened, and the result is loaded with the file's folder as base.
 * Clicked links are routed through the engine's navigation manager.
 */
package com.zaltavik.ondago.activity.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.MapObject;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.tundra.TundraWebViewClient;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.utils.FileUtils;

import com.raldelio.ondagocommon.model.MultiValue;

public class HtmlTabFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, onCreate and onSaveInstanceState.
     */
    private static final String PARAM_RESOURCE = "resource";
    private static final String PARAM_MAP_OBJECT = "mapObject";

    private ExternalResource resource;
    private MapObject mapObject;

    public HtmlTabFragment() {
        // Required empty public constructor
    }

    /**
     * Both values are stored as Serializable so the system can rebuild the fragment from its
     * arguments alone. mapObject may be null, and null selects the direct file load in
     * onViewCreated.
     */
    public static HtmlTabFragment newInstance(ExternalResource resource, MapObject mapObject) {
        HtmlTabFragment fragment = new HtmlTabFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_RESOURCE, resource);
        args.putSerializable(PARAM_MAP_OBJECT, mapObject);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            resource = (ExternalResource) getArguments().getSerializable(PARAM_RESOURCE);
            mapObject = (MapObject) getArguments().getSerializable(PARAM_MAP_OBJECT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentActivity activity = getActivity();

        final OndagoEngine engine = OndagoEngine.newInstance(activity);

        WebView webView = (WebView) getView().findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        webView.setWebViewClient(new TundraWebViewClient(activity) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
                    engine.navigationManager().navigateToURL(urlString, false);
                    return true;
                }
                else if (urlString.startsWith("ondago://")) {
                    // A new engine is built from the fragment's activity at click time, not the
                    // one captured when the view was made.
                    OndagoEngine engine = OndagoEngine.newInstance(HtmlTabFragment.this.getActivity());
                    engine.navigationManager().navigateTo(urlString, false);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, urlString);
            }
        });

        // A resource that is neither a URL nor a filename leaves the WebView empty.
        if (resource.isUrl()) {
            MultiValue<String> resourceURL = resource.getValue();

            webView.loadUrl(resourceURL.get(engine.settingsManager().getContentDisplayLanguage()));
        } else if (resource.isFilename()) {
            MultiValue<String> resourceEntry = resource.getValue();

            String filePath = "file:///" + resource.getBasePath() + resourceEntry.get(engine.settingsManager().getContentDisplayLanguage());

            if (mapObject != null) {
                String content = FileUtils.readTextFile(filePath);
                // Table cells whose content starts with a url or email token get word-break so
                // long addresses wrap. This must run before the token regexes below, because they
                // remove the "${url=" and "${email=" markers it matches.
                content = content.replace("<td>${url=", "<td style=\"word-break: break-all\">${url=")
                        .replace("<td>${email=", "<td style=\"word-break: break-all\">${email=");
                // Without DOTALL, ".*?" stays on one line and is reluctant, so a token ends at the
                // first "}" after it. For example, "${phone=123}" becomes "<a
                // href="tel:123">123</a>".
                content = content.replaceAll("\\$\\{url=(.*?)\\}", "<a href=\"$1\">$1</a>")
                        .replaceAll("\\$\\{phone=(.*?)\\}", "<a href=\"tel:$1\">$1</a>")
                        .replaceAll("\\$\\{email=(.*?)\\}", "<a href=\"mailto:$1\">$1</a>");
                // The engine resolves the remaining tokens from mapObject after the link tokens
                // have already become anchors.
                content = engine.tokenResolver().resolveHTMLTokens(mapObject, content);

                // Drop the float layout of the .left style, keeping its text centered
                content = content.replace(".left {\n" +
                        "            float: left;\n" +
                        "            width: 50%;\n" +
                        "            text-align: center;\n" +
                        "        }", ".left { text-align: center; }");

                // Drop the float layout of the .right style
                content = content.replace(".right {\n" +
                        "            float: right;\n" +
                        "            width: calc(50% - 5px);\n" +
                        "        }", ".right { }");

                webView.loadDataWithBaseURL(filePath.substring(0, filePath.lastIndexOf("/") + 1), content, "text/html", "utf-8", null);
            }
            else {
                webView.loadUrl(filePath);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_html_tab, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // After a state save the arguments no longer carry the map object. A recreated fragment
        // therefore sees mapObject null and loads the file directly, without token handling.
        mapObject = null;
        getArguments().remove(PARAM_MAP_OBJECT);

        super.onSaveInstanceState(outState);
    }

}
