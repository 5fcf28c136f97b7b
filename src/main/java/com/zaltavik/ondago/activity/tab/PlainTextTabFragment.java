/*
 * Shows a tab's text in a scrollable TextView after resolving tokens against an optional map
 * object. newInstance stores the text and map object in the arguments, and onCreate restores them.
 * onViewCreated resolves the tokens, turns line breaks into HTML breaks and renders the result
 * with Html.fromHtml. When the text is null, the view is left as inflated.
 */
package com.zaltavik.ondago.activity.tab;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raldelio.ondagocommon.model.MapObject;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;

public class PlainTextTabFragment extends Fragment {

    private static final String PARAM_PLAIN_TEXT = "plain_text";
    private static final String PARAM_MAP_OBJECT = "mapObject";

    private String plainText;
    private MapObject mapObject;

    public PlainTextTabFragment() {
        // Required empty public constructor
    }

    public static PlainTextTabFragment newInstance(String plainText, MapObject mapObject) {
        PlainTextTabFragment fragment = new PlainTextTabFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_PLAIN_TEXT, plainText);
        args.putSerializable(PARAM_MAP_OBJECT, mapObject);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            plainText = getArguments().getString(PARAM_PLAIN_TEXT);
            mapObject = (MapObject) getArguments().getSerializable(PARAM_MAP_OBJECT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (plainText != null) {
            final TextView plainTextTextView = (TextView) getView().findViewById(R.id.plainTextTextView);
            // ScrollingMovementMethod lets the TextView scroll its own content.
            plainTextTextView.setMovementMethod(new ScrollingMovementMethod());

            String resolvedPlainText = OndagoEngine.newInstance(getContext()).tokenResolver().resolveHTMLTokens(mapObject, plainText);
            // Each \r and each \n is replaced on its own, so "a\r\nb" becomes "a<br /><br />b".
            // The breaks must be explicit because Html.fromHtml treats raw newlines as spaces.
            resolvedPlainText = resolvedPlainText.replaceAll("\\r", "<br />");
            resolvedPlainText = resolvedPlainText.replaceAll("\\n", "<br />");
            plainTextTextView.setText(Html.fromHtml(resolvedPlainText));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_plain_text_tab, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // As in the HTML tab, the saved arguments drop the map object, so after recreation tokens
        // are resolved with a null mapObject.
        mapObject = null;
        getArguments().remove(PARAM_MAP_OBJECT);

        super.onSaveInstanceState(outState);
    }

}
