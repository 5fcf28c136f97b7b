/*
 * Android list cell that shows one instruction line and hands it to shared code as a LabelControl.
 * The text view is found by resource id on the first call to instructionLabel() and registered
 * with this cell's own NativeControlImplManager, and every call returns the manager's control for
 * that id.
 */
package com.zaltavik.ondago.application.routing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.routing.InstructionCell;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

/**
 * Implements {@link InstructionCell} for Android
 */
public class InstructionCellImpl extends LinearLayout implements InstructionCell {
	
	private TextView instructionTextView;
	private NativeControlImplManager controlManager;

	public InstructionCellImpl(Context context) {
		super(context);
		setup();
	}
	
	public InstructionCellImpl(Context context,
			AttributeSet attrs) {
		super(context, attrs, 0);
		setup();
	}
	
	/**
	 * Each cell gets its own manager, so ids registered in one cell never clash with those of
	 * another cell built from the same layout.
	 */
	private void setup(){
		controlManager = new NativeControlImplManager();
	}
	
	@Override
	public LabelControl instructionLabel(){
		// The lookup is put off until the first request because child views are not yet attached
		// while the constructor runs; a non-null field marks the view as already registered.
		if(instructionTextView == null){
			instructionTextView = (TextView) findViewById(R.id.instruction_label);
			controlManager.addControl(R.id.instruction_label, instructionTextView);
		}
		return controlManager.labelControl(R.id.instruction_label);
	}
}
