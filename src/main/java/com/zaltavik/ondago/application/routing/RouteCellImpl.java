/*
 * Android list cell for a route that shows a name line and a summary line as LabelControls for
 * shared code. Each accessor finds its text view by resource id on first use, registers it with
 * the cell's private NativeControlImplManager under that same id, and returns the manager's
 * control. Later calls skip the lookup because the cached field is already set.
 */
package com.zaltavik.ondago.application.routing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.routing.RouteCell;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

/**
 * Implements {@link RouteCell} for Android
 */
public class RouteCellImpl extends LinearLayout implements RouteCell {

	private TextView nameTextView;
	private TextView summaryTextView;
	private NativeControlImplManager controlManager;
	
	public RouteCellImpl(Context context) {
		super(context);
		setup();
	}
	
	public RouteCellImpl(Context context,
			AttributeSet attrs) {
		super(context, attrs, 0);
		setup();
	}
	
	private void setup(){
		controlManager = new NativeControlImplManager();
	}
	
	@Override
	public LabelControl nameLabel(){
		// Deferred to first use because the children only exist after the cell's layout has been
		// inflated into it; calling this earlier would register a null view.
		if(nameTextView == null){
			nameTextView = (TextView) findViewById(R.id.route_name_label);
			controlManager.addControl(R.id.route_name_label, nameTextView);
		}
		return controlManager.labelControl(R.id.route_name_label);
	}
	
	@Override
	public LabelControl summaryLabel(){
		// Same lazy pattern as nameLabel(), keyed by a separate id, so the two labels register
		// independently and either can be requested first.
		if(summaryTextView == null){
			summaryTextView = (TextView) findViewById(R.id.route_summary_label);
			controlManager.addControl(R.id.route_summary_label, summaryTextView);
		}
		return controlManager.labelControl(R.id.route_summary_label);
	}
}
